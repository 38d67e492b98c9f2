/*
 * Static helpers for Android state checks and for text handling: network and location-provider
 * availability, accent stripping through a lookup table, joining a list into a string and making
 * text italic. The table is built once when the class loads, and sansAccent indexes it by
 * character code minus MIN.
 */
package com.dortario.utillib;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import java.util.ArrayList;
import java.util.Vector;

public class Utils
{
	/**
	 * Returns true when the active network is connected or connecting. Otherwise it returns true
	 * only if wifi is enabled and its network state reads CONNECTED. Any exception while reading
	 * the active network is logged and counted as not connected.
	 */
	public static boolean isNetworkConnected(Context context)   
	{  
		ConnectivityManager conman;  
		boolean isNetworkAvailable = false;

		conman = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);  

		//First check the active network  
		if(conman!=null)
		{
			try
			{  
				NetworkInfo networkInfo = conman.getActiveNetworkInfo();
				if(networkInfo !=null)
					isNetworkAvailable = networkInfo .isConnectedOrConnecting();  
			}catch(Exception e){  
				MyLogs.e("Network Avail Error", e.getMessage());  
			}  
		}

		//If no active network is connected, check for wifi availability  
		if (!isNetworkAvailable) { 
			WifiManager connec = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

			// A device without wifi hardware, or without a connectivity manager, gives no wifi info.
			NetworkInfo wifiInfo = (conman != null) ? conman.getNetworkInfo(ConnectivityManager.TYPE_WIFI) : null;

			// All four checks must pass; the state is compared by its text form, ignoring case.
			if (connec != null && wifiInfo != null && connec.isWifiEnabled() && wifiInfo.getState().toString().equalsIgnoreCase("CONNECTED"))  
				isNetworkAvailable = true;  
			else  
				isNetworkAvailable = false;  
		}  

		return isNetworkAvailable;  
	} 


	/**
	 * Together the four values cover each on/off pair of the GPS and network providers.
	 */
	public static final int LOCATION_PROVIDER_DISABLED = 0;
	public static final int LOCATION_PROVIDER_NETWORK_ONLY = 1;
	public static final int LOCATION_PROVIDER_GPS_ONLY = 2;
	public static final int LOCATION_PROVIDER_GPS_NETWORK = 3;

	// Tester les différents providers pour voir lesquels sont activés
	public static int getLocationProviderStatus(Context context) {
		// Each provider is checked on its own and the pair maps to one constant; for example, GPS
		// on and network off gives LOCATION_PROVIDER_GPS_ONLY (2).
		LocationManager manager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		boolean gpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean networkEnabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		
		if ( !gpsEnabled && !networkEnabled ) {
			return (LOCATION_PROVIDER_DISABLED);
		} else if ( !gpsEnabled && networkEnabled ) {
			return (LOCATION_PROVIDER_NETWORK_ONLY);
		} else if ( gpsEnabled && !networkEnabled ) { 
			return (LOCATION_PROVIDER_GPS_ONLY);
		} else {
			return (LOCATION_PROVIDER_GPS_NETWORK);
		}
	}

	/**
	 * Inclusive bounds of the codes that sansAccent looks up in map. A code c maps to entry c -
	 * MIN, so indices 0 to 63 are reachable.
	 */
	private static final int MAX = 0xff;
	private static final int MIN =0xc0;

	private static final Vector<String> map = initMap();

	/**
	 * Appends entries in a fixed order so that each position lines up with one code counted from
	 * MIN. The block order and the repeat counts carry the mapping, and changing either shifts
	 * every later entry; for example, the single "AE" sits at index 6 after six "A" entries.
	 */
	private static Vector<String> initMap() {
		Vector<String> Result = new Vector<String>();
		{
			String car = new String("A");
			Result.add(car);
			Result.add(car);
			Result.add(car);
			Result.add(car);
			Result.add(car);
			Result.add(car);
		}
		{
			String car = new String("AE");
			Result.add(car);
		}

		{
			String car = new String("C");
			Result.add(car);
		}

		{
			String car = new String("E");
			Result.add(car);
			Result.add(car);
			Result.add(car);
			Result.add(car);
		}

		{
			String car = new String("I");
			Result.add(car);
			Result.add(car);
			Result.add(car);
			Result.add(car);
		}	

		{
			String car = new String("D");
			Result.add(car);
		}

		{
			String car = new String("N");
			Result.add(car);
		}	

		{
			String car = new String("O");
			Result.add(car);
			Result.add(car);
			Result.add(car);
			Result.add(car);
			Result.add(car);
		}

		{
			String car = new String("*");
			Result.add(car);
		}	

		{
			String car = new String("O");
			Result.add(car);
		}	

		{
			String car = new String("U");
			Result.add(car);
			Result.add(car);
			Result.add(car);
			Result.add(car);
		}	

		{
			String car = new String("Y");
			Result.add(car);
		}	

		{
			String car = new String("Þ");
			Result.add(car);
		}	
		{
			String car = new String("B");
			Result.add(car);
		}	

		{
			String car = new String("a");
			Result.add(car);
			Result.add(car);
			Result.add(car);
			Result.add(car);
			Result.add(car);
			Result.add(car);
		}
		{
			String car = new String("ae");
			Result.add(car);
		}

		{
			String car = new String("c");
			Result.add(car);
		}

		{
			String car = new String("e");
			Result.add(car);
			Result.add(car);
			Result.add(car);
			Result.add(car);
		}

		{
			String car = new String("i");
			Result.add(car);
			Result.add(car);
			Result.add(car);
			Result.add(car);
		}	

		{
			String car = new String("d");
			Result.add(car);
		}

		{
			String car = new String("n");
			Result.add(car);
		}	

		{
			String car = new String("o");
			Result.add(car);
			Result.add(car);
			Result.add(car);
			Result.add(car);
			Result.add(car);
		}

		{
			String car = new String("/");
			Result.add(car);
		}	

		{
			String car = new String("o");
			Result.add(car);
		}	

		{
			String car = new String("u");
			Result.add(car);
			Result.add(car);
			Result.add(car);
			Result.add(car);
		}	

		{
			String car = new String("y");
			Result.add(car);
		}	

		{
			String car = new String("þ");
			Result.add(car);
		}	
		{
			String car = new String("y");
			Result.add(car);
			Result.add(car);
		}	

		return Result;
	}

	/**
	 * Walks the original string by index and edits a copy. Each code in MIN..MAX is replaced with
	 * its table entry, and codes 0x152 and 0x153 become "OE" and "oe"; other characters are kept.
	 * Expects a non-null string.
	 */
	public static String sansAccent(String chaine) {
		StringBuffer Result = new StringBuffer(chaine);
		int size=Result.length();
		// Replacements may be longer than one char, so positions in Result drift from those in chaine
		int offset = 0;
		for(int bcl=0;bcl<size;bcl++) {
			int carVal = chaine.charAt(bcl);
			if ( (carVal>=MIN) && (carVal<=MAX) )  {
				String newVal = (String)map.get(((carVal)-MIN));
				// Example: code 0xC6 gives index 6, the "AE" entry, so one char becomes two and
				// offset grows by 1; a later char at bcl 3 is then edited at position 4.
				Result.replace(bcl+offset,bcl+offset+1,newVal);
				offset += newVal.length()-1;
			} else if ( carVal == 0x152 ) {
				Result.replace(bcl+offset,bcl+offset+1,"OE");
				offset++;
			} else if ( carVal == 0x153 ) {
				Result.replace(bcl+offset,bcl+offset+1,"oe");
				offset++;
			}
		}
		return Result.toString();
	}	

	/**
	 * Joins the elements' string forms with glueString between them. For example, ["a","b","c"]
	 * with ", " gives "a, b, c"; an empty list gives "", and a one-element list gives that element
	 * alone.
	 */
	public static String implodeArray(ArrayList inputArray, String glueString) {
		String output = "";
		if (inputArray.size() > 0) {
			StringBuilder sb = new StringBuilder();
			sb.append(inputArray.get(0));
			for (int i=1; i<inputArray.size(); i++) {
				sb.append(glueString);
				sb.append(inputArray.get(i));
			}
			output = sb.toString();
		}
		return output;
	}

	/**
	 * Wraps the text in a SpannableString with one italic span from 0 to its full length, passing
	 * 0 as the span flags.
	 */
	public static CharSequence setTextStyleItalic(CharSequence text) {
		StyleSpan style = new StyleSpan(android.graphics.Typeface.ITALIC);
		SpannableString str = new  SpannableString(text);
		str.setSpan(style, 0, text.length(), 0);
		return str;
	}

}

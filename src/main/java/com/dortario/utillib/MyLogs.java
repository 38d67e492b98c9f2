/*
 * Static logging entry points whose two-argument methods all have empty bodies, so every call here
 * produces no output. The one-argument forms pass LOG_TAG in the method-name slot. t wraps its
 * text in asterisks and forwards to e rather than to the two-argument t.
 */
package com.dortario.utillib;

public final class MyLogs {

	private static final String LOG_TAG = "DORTARIO";

	public static final boolean ON 		= false;
	public static final boolean ALL 	= true;

	public static final int DEBUG 		= 0;
	public static final int INFO 		= 1;
	public static final int ERROR 		= 2;
	public static final int TITLE 		= 3;

	public static void d(final String methode, String log){
	}

	public static void d(final String log) {
		d(MyLogs.LOG_TAG, log);
	}

	public static void e(final String methode, final String log){
	}

	public static void e(final String log){
		e(MyLogs.LOG_TAG, log);
	}
	public static void i(final String methode, final String log){
	}	

	public static void i(final String log){
		i(MyLogs.LOG_TAG, log);				
	}
	public static void t(final String methode, final String log){
	}

	public static void t(final String log){
		e(MyLogs.LOG_TAG, "************" + log +"***************" );		
	}
}

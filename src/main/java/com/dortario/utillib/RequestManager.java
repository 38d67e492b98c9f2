/*
 * Sends HTTP POST requests through the Apache HttpClient and returns the response body as a
 * string. Callers build a Request with a URL, an optional user agent and a charset choice, add
 * form fields with setPostContent, then call launchHTTP, which picks plain or gzip decoding. Both
 * private senders share the same setup: a new client per call with 5-second connect and read
 * timeouts, and a check that the status is 200. Each I/O or protocol failure is wrapped in a
 * ServerErrorException that carries only a short message.
 */
package com.dortario.utillib;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class RequestManager {

	/**
	 * Reads the body as text lines and concatenates them with no separator, so line breaks in the
	 * response are lost; for example, the lines "a" and "b" come back as "ab".
	 */
	private static String getResponse(String url, List<NameValuePair> postContent, String user_agent , boolean isIso) throws TimeoutException,
	ServerErrorException{
		HttpPost httpRequest = new HttpPost(url);
		HttpParams httpParameters = new BasicHttpParams();

		// Both timeouts are in milliseconds. A timeout raises an IOException subclass, so it ends
		// as a ServerErrorException with the IOException message.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
		HttpConnectionParams.setSoTimeout(httpParameters, 5000);

		HttpClient httpClient = new DefaultHttpClient(httpParameters);
		// A null or empty user agent keeps the client's default.
		if(user_agent != null && !user_agent.equals("")) 
			httpClient.getParams().setParameter(
					CoreProtocolPNames.USER_AGENT, user_agent);
		try {
			// Without form fields the request is still a POST, only with no body.
			if(postContent != null) {
				httpRequest.setEntity(new UrlEncodedFormEntity(postContent));
			}

			HttpResponse httpResponse = httpClient.execute(httpRequest);

			int statusCode = httpResponse.getStatusLine().getStatusCode();
			// Any status other than 200, including other 2xx codes, fails with the code in the
			// message, for example "Error : 404". The error body is read into a buffer before the
			// throw.
			if(statusCode != HttpURLConnection.HTTP_OK) {
				ByteArrayOutputStream ostream = new ByteArrayOutputStream();
				httpResponse.getEntity().writeTo(ostream);
				throw new ServerErrorException("Error : " + statusCode);
			}

			InputStream is = httpResponse.getEntity().getContent();

			BufferedReader reader = null;
			// The caller picks the charset; the response's own charset header is not consulted.
			if(isIso)
				reader = new BufferedReader(new InputStreamReader(is, "ISO-8859-1"),8192);
			else
				reader = new BufferedReader(new InputStreamReader(is, "UTF-8"),8192);
			String str="";
			String line = null;
			while ((line = reader.readLine()) != null)
			{
				str += line;
			}
			is.close();

			return  str;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new ServerErrorException("Error : UnsupportedEncodingException");
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			throw new ServerErrorException("Error : ClientProtocolException");
		}catch (IOException e) {
			e.printStackTrace();
			throw new ServerErrorException("Error : IOException");
		}
	}

	/**
	 * Same request and status handling as getResponse, but the body is gunzipped and copied in
	 * chunks of 10240 chars, so line breaks are kept. A body that is not gzip data fails in the
	 * GZIPInputStream constructor with an IOException.
	 */
	private static String getGzipResponse(String url, List<NameValuePair> postContent, String user_agent , boolean isIso) throws TimeoutException,
	ServerErrorException{
		MyLogs.d("URL Requete : " + url);
		HttpPost httpRequest = new HttpPost(url);
		HttpParams httpParameters = new BasicHttpParams();

		HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
		HttpConnectionParams.setSoTimeout(httpParameters, 5000);

		HttpClient httpClient = new DefaultHttpClient(httpParameters);
		if(user_agent != null && !user_agent.equals("")) 
			httpClient.getParams().setParameter(
					CoreProtocolPNames.USER_AGENT, user_agent);
		try {
			if(postContent != null) {
				httpRequest.setEntity(new UrlEncodedFormEntity(postContent));
			}

			HttpResponse httpResponse = httpClient.execute(httpRequest);

			int statusCode = httpResponse.getStatusLine().getStatusCode();
			if(statusCode != HttpURLConnection.HTTP_OK) {
				ByteArrayOutputStream ostream = new ByteArrayOutputStream();
				httpResponse.getEntity().writeTo(ostream);
				throw new ServerErrorException("Error : " + statusCode);
			}

			InputStream is = httpResponse.getEntity().getContent();

			// Decompress the body and read it as ISO-8859-1 or UTF-8 text, as the request asks.
			GZIPInputStream gzis = new GZIPInputStream(is);
			InputStreamReader isr = new InputStreamReader(gzis, isIso ? "ISO-8859-1" : "UTF-8");
			StringWriter sw = new StringWriter();
			char[] buffer = new char[1024*10];
			int len;
			while ((len = isr.read(buffer)) > 0) {
				sw.write(buffer, 0, len);
			}
			sw.close();
			isr.close();
			is.close();
			return sw.toString();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new ServerErrorException("Error : UnsupportedEncodingException");
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			throw new ServerErrorException("Error : ClientProtocolException");
		}catch (IOException e) {
			e.printStackTrace();
			throw new ServerErrorException("Error : IOException");
		}
	}

	/**
	 * Thrown for statuses other than 200 and for wrapped encoding, protocol and I/O failures.
	 */
	public static class ServerErrorException extends Exception {
		private static final long serialVersionUID = -3249523097433444480L;
		public ServerErrorException() { super(); }
		public ServerErrorException(String message) { super(message); }
		public ServerErrorException(String message, Throwable cause) { super(message, cause); }
		public ServerErrorException(Throwable cause) { super(cause); }
	}	

	/**
	 * Holds the settings for one call. Each launch builds a new client and connection from these
	 * fields.
	 */
	public static class Request{

		String mUrl ;
		String mUserAgent;
		List<NameValuePair> mPostContent=null;
		boolean mIsResponseIso = false;

		public Request(String url, String user_agent , boolean isIso){
			mUrl = url;
			mIsResponseIso = isIso;
			mUserAgent = user_agent;
		}
		/**
		 * Creates the list on first use; repeated keys are all kept and sent in the order added.
		 */
		public void setPostContent(String key, String value) {
			if (mPostContent == null ) mPostContent = new ArrayList<NameValuePair>();
			mPostContent.add(new BasicNameValuePair(key, value));
		}

		/**
		 * Passing true expects a gzip-compressed body; a plain body then fails as an IOException.
		 */
		public String launchHTTP( boolean isGzipResponse ) throws TimeoutException, ServerErrorException{
			return ((!isGzipResponse) ? getResponse(mUrl, mPostContent, mUserAgent, mIsResponseIso) :
				getGzipResponse(mUrl, mPostContent, mUserAgent, mIsResponseIso));
		}
	}
}

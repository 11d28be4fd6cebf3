/*
 * Wraps one HttpURLConnection for a single request. The constructor validates and configures it
 * without connecting. Callers may then write a body, connect, read the status or body, or save the
 * body to a file, and finally disconnect.
 */
package com.pelvinor.utility;

import android.annotation.SuppressLint;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("checked")
public class HttpRequest {
	private String url = null;
	private String method = null;
	private HttpURLConnection connection = null;
	
	/**
	 * Throws a plain Exception for a null or empty URL or method. Timeouts are in milliseconds.
	 */
	public HttpRequest(String _url, String _method, int connectTimeout, int readTimeout) throws Exception {
		if (_url == null || _url.length()<= 0)
			throw new Exception("CustomHttpURLConnection -> Url is a null pointer / invalid ");
		if(_method == null || _method.length() <= 0)
			throw new Exception("CustomHttpURLConnection -> Http Method is a null pointer / invalid ");
		url = _url; 
		method = _method;
		
		URL httpUrl = new URL(url);
		HttpURLConnection conn = (HttpURLConnection) httpUrl.openConnection();
		conn.setRequestMethod(method);
		conn.setConnectTimeout(connectTimeout);
		conn.setReadTimeout(readTimeout);
		conn.setUseCaches(true);
		
		connection = conn;
	}
	
	@SuppressWarnings("unchecked")
	public void writeBody(Object body) throws IOException {
		connection.setDoOutput(true);
		connection.setRequestProperty("charset", "utf-8");
        if (body instanceof String) {
        	connection.setRequestMethod(method);
        	connection.getOutputStream().write(((String)body).getBytes(Charset.forName("UTF-8")));
        } else {
			OutputStream os = connection.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
		    writer.write(encodeForm((HashMap<String, String>) body));

		    writer.flush();
		    writer.close();
		    os.close();			
		}
	}
	
	public void connect() throws IOException {
		connection.connect();
	}
	
	/**
	 * For example, {a="b c"} becomes "a=b+c" and a value "&" becomes "%26". Pairs follow HashMap
	 * iteration order, not insertion order.
	 */
	private String encodeForm(HashMap<String,String> data) throws UnsupportedEncodingException {
		StringBuilder result = new StringBuilder();
	    boolean first = true;

	    for(Map.Entry<String,String> entry : data.entrySet()) {
	        if (first) {
	            first = false;
	        }
	        else {
	            result.append("&");
	        }

	        result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
	        result.append("=");
	        result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
	    }
	    
	    return result.toString();
	}
	
	public int getResponseCode() throws IOException {
		return connection.getResponseCode();
	}
	
	/**
	 * Returns "" for any status other than 200. Lines are joined without separators, so newlines
	 * in the body are lost.
	 */
	public String readResponseBody() throws IOException {
		String json = "";
		if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
			BufferedReader in = new BufferedReader(
					new InputStreamReader(
					connection.getInputStream()));
			
			try {
				String line;
				while ((line = in.readLine()) != null) { 
					json += line; 
				}
			} finally {
				in.close();
			}

			return json;
		}
		return "";
	}
	
	/**
	 * Parent folders are created only when the file does not exist yet. An unparseable length
	 * header throws NumberFormatException before the file is opened.
	 */
	public void downloadTo(File myFile) throws Exception {
		if (!myFile.exists()) {
			myFile.getParentFile().mkdirs();
		}

        int expectedContentLength = -1;
        List<String> expectedContentLengthH = connection.getHeaderFields().get("content-Length");
        if (expectedContentLengthH != null && !expectedContentLengthH.isEmpty()) {
        	String lenStr = expectedContentLengthH.get(0);
        	if (lenStr != null) {
        		expectedContentLength = Integer.parseInt(lenStr);
        	}
        }
        
        FileOutputStream fos = new FileOutputStream(myFile);
        byte[] buffer = new byte[1024];
        int len1 = 0;
        
        InputStream inputStream = null;
        try {
            inputStream = connection.getInputStream();

            int totalBytesRead = 0;
            // Stops as soon as read returns 0 or less, not only at end of stream.
            while ((len1 = inputStream.read(buffer)) > 0) {
                fos.write(buffer, 0, len1);
                totalBytesRead += len1;
            }

            fos.flush();
        } finally {
            try {
                fos.close();
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
        }

        // Example: a length header of 2048 with 1500 bytes written throws, and the partial file
        // stays on disk. Without the header, no check is made.
        if (expectedContentLength != -1 && myFile.length() < expectedContentLength) {
        	throw new Exception("Incomplete Download Exception");
        }
	}

	public void disconnect() {
		connection.disconnect();
	}
}

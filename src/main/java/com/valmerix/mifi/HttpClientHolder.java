/*
 * Builds one HTTP client on the first call and returns that same instance afterwards; synchronized
 * keeps concurrent first calls from creating two. Connecting and each socket read time out after
 * 30 seconds.
 */
package com.valmerix.mifi;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The one HTTP client the app shares, with connect and read timeouts.
 */
class HttpClientHolder {

	private static HttpClient client = null;

	static synchronized HttpClient getClient() {
		if (client == null) {
			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, 30000);
			HttpConnectionParams.setSoTimeout(params, 30000);
			client = new DefaultHttpClient(params);
		}
		return client;
	}
}

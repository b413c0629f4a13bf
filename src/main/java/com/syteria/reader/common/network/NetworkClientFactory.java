package com.syteria.reader.common.network;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;

/**
 * Makes the HTTP clients of the reader: thread-safe connections, 30 s timeouts, and the asking
 * class's name in the User-Agent.
 */
public class NetworkClientFactory {

	private static final NetworkClientFactory instance = new NetworkClientFactory();

	public static NetworkClientFactory getInstance() {
		return instance;
	}

	public DefaultHttpClient createHttpClient(String name) {
		DefaultHttpClient client = new DefaultHttpClient(new org.apache.http.impl.conn.PoolingClientConnectionManager());
		HttpConnectionParams.setConnectionTimeout(client.getParams(), 30000);
		HttpConnectionParams.setSoTimeout(client.getParams(), 30000);
		client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "qanzonereader/" + name);
		return client;
	}
}

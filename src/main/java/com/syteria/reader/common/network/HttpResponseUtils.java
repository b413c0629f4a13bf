package com.syteria.reader.common.network;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public final class HttpResponseUtils {

	private HttpResponseUtils() {
	}

	/** Reads the rest of the body so the connection can be used again. */
	public static void releaseResponse(HttpResponse response) {
		if (response == null || response.getEntity() == null)
			return;
		try {
			EntityUtils.consume(response.getEntity());
		} catch (java.io.IOException e) {
			e.printStackTrace();
		}
	}
}

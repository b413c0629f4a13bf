/*
 * Caches HTTP responses in memory through the base cache and, when a storage is given, on disk.
 * Keys are built from a request's line and headers. On a memory miss, load falls back to
 * readResponse, which rebuilds a response from a file and inserts it. writeEntry stores responses
 * that were not read from disk, and removeEntry evicts their files. With a null storage, every
 * disk step returns early and only the in-memory cache is used.
 */
package com.syteria.reader.common.bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

import com.syteria.reader.common.network.HttpResponseUtils;

public class HttpResponseCache extends AbstractCache<HttpResponse> {

	/**
	 * mStorage
	 */
	private final CacheStorage mStorage;

	/**
	 * mOperations
	 */
	private final CacheOperations<HttpResponse> mOperations = new CacheOperations<HttpResponse>() {
		@Override
		public HttpResponse create(Object[] params) {
			// The cached value is the first parameter, returned unchanged; these asserts run only
			// when assertions are enabled.
			assert (params.length > 0);
			HttpResponse response = (HttpResponse) params[0];
			assert (response != null);
			assert (response.getStatusLine() != null);
			return response;
		}

		@Override
		public boolean matches(HttpResponse value, Object[] params) {
			// Any cached response is accepted for any parameters.
			return true;
		}
	};

	/**
	 * HttpResponseCache
	 * 
	 * @param name
	 * @param capacity
	 * @param storage
	 */
	public HttpResponseCache(String name, int capacity, CacheStorage storage) {
		super(name, capacity, null);
		mStorage = storage;
	}

	/**
	 * load
	 * 
	 * @param key
	 * @param params
	 * @return
	 */
	public CacheEntry<HttpResponse> load(RequestKey key, Object... params) {
		// Passing mOperations makes create take params[0] as the response to cache.
		return super.load(key, mOperations, params);
	}

	/**
	 * load
	 * 
	 * @param key
	 * @return
	 */
	public CacheEntry<HttpResponse> load(RequestKey key) {
		return super.get(key);
	}

	/**
	 * load in super
	 * 
	 * @param key2
	 * @param allowStale
	 * @return
	 */
	@Override
	protected CacheEntry<HttpResponse> load(CacheKey key2, boolean allowStale) {
		RequestKey key = (RequestKey) key2;

		// The base lookup always allows stale entries so that a memory hit is found; the caller's
		// allowStale is applied here instead. A stale hit with allowStale false returns null
		// without reading the disk.
		CacheEntry<HttpResponse> entry = super.load(key2, true);

		if (entry != null) {
			if (allowStale || !entry.stale) {
				return entry;
			} else {
				return null;
			}
		}

		if (entry == null) {
			// Disk is read only on a memory miss. A stored response is inserted with itself as the
			// create parameter, so later loads find it in memory.
			HttpResponse response = readResponse(new StoredRequestKey(key));
			if (response != null) {
				entry = insert(key2, mOperations, response);
			}
		}

		return entry;
	}

	/**
	 * write the entry's response to storage
	 */
	@Override
	protected void writeEntry(CacheEntry<HttpResponse> entry) {
		RequestKey key = (RequestKey) entry.key;
		HttpResponse response = (HttpResponse) entry.value;
		// Responses rebuilt by readResponse are CachedHttpResponse instances, so this skips
		// rewriting a file that was just read.
		if (!(response instanceof CachedHttpResponse)) {
			writeResponse(new StoredRequestKey(key), response);
		}
	}

	/**
	 * remove the entry's response from storage
	 */
	@Override
	protected void removeEntry(CacheEntry<HttpResponse> entry) {
		RequestKey key = (RequestKey) entry.key;
		remove(new StoredRequestKey(key));
	}

	/**
	 * isValid
	 */
	@Override
	protected boolean isCacheable(HttpResponse value, boolean allowStale) {
		// releaseResponse is called on every value, and every value is accepted.
		HttpResponseUtils.releaseResponse(value);
		return true;
	}

	/**
	 * we don't get memory size of response
	 */
	@Override
	protected int sizeOf(HttpResponse value) {
		return 0;
	}

	/**
	 * readResponse
	 * 
	 * @param key
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private HttpResponse readResponse(StoredRequestKey key) {
		assert (key != null);

		if (mStorage == null) {
			return null;
		}

		HttpResponse response = null;
		// A null entry means nothing is stored for this key. Once an entry is opened, the finally
		// block releases it on every path.
		CacheEntry<File> entry = mStorage.openForRead(key);
		if (entry == null) {
			return null;
		}

		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try {
			fis = new FileInputStream(entry.value);
			ois = new ObjectInputStream(fis);
			// Fields must be read in the order writeResponse writes them: protocol version, status
			// code, reason phrase, header pairs, body.
			ProtocolVersion protocolVersion = (ProtocolVersion) ois.readObject();
			int statusCode = ois.readInt();
			String reason = (String) ois.readObject();
			String[][] headers = (String[][]) ois.readObject();
			byte[] body = (byte[]) ois.readObject();

			StatusLine statusLine = new BasicStatusLine(protocolVersion, statusCode, reason);

			Header[] headers1 = new Header[headers.length];
			for (int i = 0; i < headers1.length; i++) {
				headers1[i] = new BasicHeader(headers[i][0], headers[i][1]);
			}

			ByteArrayEntity entity = null;
			// A zero-length body gives a response with no entity, which is how a response without
			// an entity was written.
			if (body.length > 0) {
				entity = new ByteArrayEntity(body);
			}

			// Streams are closed and nulled here so the finally block does not close them a second
			// time.
			try {
				ois.close();
			} catch (Exception e) {
			}
			ois = null;

			try {
				fis.close();
			} catch (Exception e) {
			}
			fis = null;

			response = new CachedHttpResponse(statusLine);
			response.setHeaders(headers1);
			if (entity != null) {
				response.setEntity(entity);
			}

			return response;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (ois != null) {
				try {
					ois.close();
				} catch (Exception e) {
				}
				ois = null;
			}

			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
				}
				fis = null;
			}
			mStorage.release(entry);
		}
		return null;
	}

	/**
	 * write response to storage
	 * 
	 * @param key
	 * @param response
	 * @return
	 */
	private boolean writeResponse(StoredRequestKey key, HttpResponse response) {
		assert (key != null);
		assert (response != null);

		if (mStorage == null) {
			return false;
		}

		CacheEntry<File> entry = mStorage.openForWrite(key);
		if (entry == null) {
			return false;
		}

		boolean result = true;
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;

		try {
			StatusLine statusLine = response.getStatusLine();
			ProtocolVersion protocolVersion = statusLine.getProtocolVersion();
			Header[] allHeaders = response.getAllHeaders();
			String[][] headers = new String[allHeaders.length][2];
			for (int i = 0; i < headers.length; i++) {
				headers[i][0] = allHeaders[i].getName();
				headers[i][1] = allHeaders[i].getValue();
			}
			HttpEntity origEntity = response.getEntity();
			// A response with no entity is stored with an empty body.
			byte[] body = new byte[0];

			if (origEntity != null) {
				ByteArrayOutputStream baos = null;
				try {
					baos = new ByteArrayOutputStream(1024);
					// The whole body is copied into memory; 1024 is only the starting buffer size.
					origEntity.writeTo(baos);
					body = baos.toByteArray();
				} catch (Exception e) {
					result = false;
					e.printStackTrace();
				} finally {
					if (baos != null) {
						try {
							baos.close();
						} catch (Exception e) {
						}
						baos = null;
					}
				}
			}
			// If copying the body failed, false is returned before the file is opened, so nothing
			// is written.
			if (!result) {
				return result;
			}

			try {
				fos = new FileOutputStream(entry.value);
				oos = new ObjectOutputStream(fos);
				// This field order is the format that readResponse expects.
				oos.writeObject(protocolVersion);
				oos.writeInt(statusLine.getStatusCode());
				oos.writeObject(statusLine.getReasonPhrase());
				oos.writeObject(headers);
				oos.writeObject(body);
			} catch (Exception e) {
				result = false;
				e.printStackTrace();
			} finally {
				if (oos != null) {
					try {
						oos.close();
					} catch (Exception e) {
					}
					oos = null;
				}
				if (fos != null) {
					try {
						fos.close();
					} catch (Exception e) {
					}
					fos = null;
				}
			}
			return result;
		} finally {
			mStorage.release(entry);
		}
	}

	/**
	 * remove response from storage
	 * 
	 * @param key
	 */
	private void remove(StoredRequestKey key) {
		assert (key != null);

		if (mStorage == null) {
			return;
		}

		mStorage.evict((CacheKey) key);
	}

	/**
	 * containsHeader
	 * 
	 * @param headers
	 * @param header
	 * @return
	 */
	private static boolean containsHeader(String[][] headers, String[] header) {
		for (int i = 0; i < headers.length; i++) {
			if (headers[i][0].equals(header[0]) && headers[i][1].equals(header[1])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Marks responses that were rebuilt from storage, so writeEntry can skip them.
	 */
	private static class CachedHttpResponse extends BasicHttpResponse {

		/**
		 * CachedHttpResponse
		 * 
		 * @param statusLine
		 */
		public CachedHttpResponse(StatusLine statusLine) {
			super(statusLine);
		}
	}

	/**
	 * StoredRequestKey
	 */
	private static class StoredRequestKey extends CacheStorage.StorageKey {

		private static final long serialVersionUID = 1L;

		/**
		 * mRequestLine
		 */
		private final String mRequestLine;

		/**
		 * mRequestHeaders
		 */
		private final String[][] mRequestHeaders;

		/**
		 * StoredRequestKey
		 * 
		 * @param key
		 */
		public StoredRequestKey(RequestKey key) {
			// The storage base key gets only the request line, while equals also compares the
			// headers.
			super(key.mRequestLine);
			mRequestLine = key.mRequestLine;
			mRequestHeaders = key.mRequestHeaders;
		}

		/**
		 * equals
		 */
		@Override
		public boolean equals(Object o) {
			// Keys are equal when their request lines match, their header counts match, and each
			// header pair here is found in the other key, in any order. For example, [A:1, B:2]
			// equals [B:2, A:1].
			if (o instanceof StoredRequestKey) {
				StoredRequestKey other = (StoredRequestKey) o;
				if (!mRequestLine.equals(other.mRequestLine)) {
					return false;
				}
				if (mRequestHeaders.length != other.mRequestHeaders.length) {
					return false;
				}
				for (int i = 0; i < mRequestHeaders.length; i++) {
					if (!containsHeader(other.mRequestHeaders, mRequestHeaders[i])) {
						return false;
					}
				}
				return true;
			}
			return false;
		}
	}

	/**
	 * RequestKey
	 */
	public static class RequestKey extends CacheKey implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * mRequestLine
		 */
		private final String mRequestLine;

		/**
		 * mRequestHeaders
		 */
		private final String[][] mRequestHeaders;

		/**
		 * RequestKey
		 * 
		 * @param request
		 */
		public RequestKey(HttpRequest request) {
			// The request line and headers are copied into strings when the key is built, so later
			// changes to the request do not alter the key.
			mRequestLine = request.getRequestLine().toString();
			Header[] headers = request.getAllHeaders();
			mRequestHeaders = new String[headers.length][2];
			for (int i = 0; i < headers.length; i++) {
				mRequestHeaders[i][0] = headers[i].getName();
				mRequestHeaders[i][1] = headers[i].getValue();
			}
		}

		/**
		 * hashCode
		 */
		@Override
		public int hashCode() {
			// Only the request line is hashed, which matches equals, because equal keys have equal
			// lines. Keys that differ only in headers share a hash.
			return mRequestLine.hashCode();
		}

		/**
		 * equals
		 */
		@Override
		public boolean equals(Object o) {
			if (o instanceof RequestKey) {
				RequestKey other = (RequestKey) o;
				if (!mRequestLine.equals(other.mRequestLine)) {
					return false;
				}
				if (mRequestHeaders.length != other.mRequestHeaders.length) {
					return false;
				}
				for (int i = 0; i < mRequestHeaders.length; i++) {
					if (!containsHeader(other.mRequestHeaders, mRequestHeaders[i])) {
						return false;
					}
				}
				return true;
			}
			return false;
		}
	}

}

package com.syteria.reader.common.webservice;

/**
 * How a loader may answer from a cache: USE_CACHE_IF_FRESH lets a fresh cached response (by its
 * HTTP cache headers) stand for a new request.
 */
public enum CachePolicy {
	USE_CACHE_IF_FRESH
}

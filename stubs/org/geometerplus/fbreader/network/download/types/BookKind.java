// Stand-in for the org.geometerplus reader engine (not available): what a download is.
package org.geometerplus.fbreader.network.download.types;

public enum BookKind {
	Book
}

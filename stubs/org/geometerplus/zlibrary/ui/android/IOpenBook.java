// Stand-in for the org.geometerplus reader engine (not available): the interface of the service
// that prepares a book for opening, with its in-process binder.
package org.geometerplus.zlibrary.ui.android;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IOpenBook extends IInterface {
	String showMessage() throws RemoteException;

	void openBookPath(String path, String title, String author, String format) throws RemoteException;

	abstract class Stub extends Binder implements IOpenBook {
		private static final String DESCRIPTOR = "org.geometerplus.zlibrary.ui.android.IOpenBook";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IOpenBook asInterface(IBinder binder) {
			return binder == null ? null : (IOpenBook) binder.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}

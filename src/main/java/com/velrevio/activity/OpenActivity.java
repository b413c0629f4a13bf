/*
 * Shows progress while a bound service prepares a book, then passes the prepared file to the
 * reader. launch stores the book arguments in static fields and starts this screen. onCreate
 * starts a 500 ms timer and binds OpenService, and once the service connects it is asked to open
 * that path. Each timer tick copies the service's status message into infoView and shows how many
 * milliseconds it has stayed unchanged. A broadcast with the "openlinksbooks" action carries the
 * book id and final path, which go to ReaderLauncher.openBookFile.
 */
package com.velrevio.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.widget.TextView;

import com.velrevio.OpenService;
import com.velrevio.ReaderLauncher;

import java.util.Timer;
import java.util.TimerTask;

import org.galvovik.position.PositionStore;
import org.geometerplus.zlibrary.ui.android.IOpenBook;
import org.geometerplus.zlibrary.ui.android.R;

public class OpenActivity extends Activity {

	public static void launch(Activity activity, String path, String title,
			String platformid, String userid) {
		PositionStore.clearCache();
		// The arguments travel in static fields rather than intent extras, so they must be set
		// before onServiceConnected reads them.
		bookPath = path;
		bookTitle = title;
		bookAuthor = platformid;
		bookFormat = userid;
		Intent intent = new Intent();
		intent.setClass(activity, OpenActivity.class);
		activity.startActivity(intent);
		// The calling activity is finished, so this screen replaces it.
		activity.finish();
	}

	private TextView infoView;
	private TextView timeView;
	private IntentFilter openFilter = new IntentFilter(
			"openlinksbooks");
	private static String bookPath;
	OpenReceiver receiver;
	private static String bookAuthor;
	private static String bookFormat;
	private static String bookTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.links_open);

		infoView = (TextView) findViewById(R.id.txtInfor);
		timeView = (TextView) findViewById(R.id.txtTime);
		// Fires after 1 ms and then every 500 ms until onDestroy cancels the timer.
		timer.schedule(timerTask, 1, 500);
		// Posting the bind defers it until onCreate has returned and the main looper runs the
		// task.
		handler.post(new Runnable() {
			@Override
			public void run() {
				Intent ilink = new Intent(OpenActivity.this, OpenService.class);
				bindService(ilink, connection, Context.BIND_AUTO_CREATE);
			}
		});
	}

	@Override
	public void onBackPressed() {
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The null check stops a repeated onStart from registering a second receiver; onDestroy
		// unregisters it and clears the field.
		if (receiver == null) {
			receiver = new OpenReceiver();
			this.registerReceiver(receiver, openFilter);
		}

	}

	Timer timer = new Timer();
	TimerTask timerTask = new TimerTask() {
		@Override
		public void run() {
			Message message = new Message();
			message.what = 1;
			handler.sendMessage(message);
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		timer.cancel();
		unbindService(connection);
		if (receiver != null) {
			this.unregisterReceiver(receiver);
			receiver = null;

		}
	}

	private class OpenReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("openlinksbooks".equals(action)) {
				String bookId = intent.getStringExtra("bookid");
				String bookPath = intent.getStringExtra("path");
				// Uses the path from the broadcast, not the one given to launch, together with the
				// title kept from launch.
				ReaderLauncher.openBookFile(OpenActivity.this, bookPath, bookTitle, bookId);
			}
			if ("openlinksbooks_msg".equals(action)) {
				intent.getStringExtra("bookid");
				String msg = intent.getStringExtra("msg");
				infoView.setText(msg);
			}
		}

	}

	Handler handler = new Handler() {
		private long lastChangeTime;

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Ticks that arrive before the service connects do nothing.
			if (bookService != null) {
				try {
					long count = 0;
					// Example: if the message changes and then stays the same for three more
					// ticks, the label goes 0, about 500, 1000 and 1500毫秒; any new message resets
					// it to 0.
					if (!bookService.showMessage().equals(
							infoView.getText().toString())) {
						lastChangeTime = System.currentTimeMillis();
					} else
						count = System.currentTimeMillis() - lastChangeTime;
					timeView.setText(count + "毫秒");
					infoView.setText(bookService.showMessage());
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	};

	public IOpenBook bookService;
	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			bookService = IOpenBook.Stub.asInterface(service);
			try {
				// The service receives the four static values in the order path, title, author,
				// format.
				bookService.openBookPath(bookPath, bookTitle, bookAuthor,
						bookFormat);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the field stops the handler from polling a service that has gone away.
			bookService = null;
		}
	};

}

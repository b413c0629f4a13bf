package com.velrevio;

import android.app.Activity;

/**
 * Who is reading, and where the reader's shares go.
 */
public class LinksContext {

	public interface ShareHandler {
		void share(Activity activity, String imagePath, String text);
	}

	/** The reader's notes are kept under this user; the notes tab lists user "0". */
	public static String userId = "0";

	/** When set, a share goes here with a screenshot of the page instead of to the share sheet. */
	public static ShareHandler shareHandler;
}

/*
 * Displays the text of a saved-messages file in a scrollable view where the text can be selected,
 * or a fixed message when no URI extra is given.
 */
package com.fenvevan.ui.activities;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fenvevan.R;
import com.fenvevan.util.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Shows a saved-messages file (application/mxit-msgs) given as the String extra "messages_uri".
 * The file starts with 'M','X','M' and a version byte; version 4 is encrypted and is not shown.
 * The text after the header is shown as it is.
 */
public class ShowSavedMessagesActivity extends Activity {

	/**
	 * Compared with the fourth header byte; a file with this version byte is refused.
	 */
	private static final int VERSION_ENCRYPTED = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Converts 16 dp to pixels using the screen density.
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		TextView text = new TextView(this);
		text.setPadding(padding, padding, padding, padding);
		text.setTextIsSelectable(true);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(text);
		setContentView(scroll);

		String uri = getIntent().getStringExtra("messages_uri");
		text.setText(uri == null ? getString(R.string.saved_messages_none) : readMessages(Uri.parse(uri)));
	}

	/**
	 * Reads the whole stream into memory first, then checks the header; each failure returns its
	 * own string resource instead of throwing.
	 */
	private CharSequence readMessages(Uri uri) {
		byte[] data;
		try {
			InputStream in = getContentResolver().openInputStream(uri);
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) > 0) {
					out.write(buffer, 0, read);
				}
				data = out.toByteArray();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			LogUtils.e("Unable to read saved messages " + uri, e);
			return getString(R.string.saved_messages_unreadable);
		}
		// A file shorter than four bytes is refused; a four-byte file with a valid header gives
		// empty text.
		if (data.length < 4 || data[0] != 'M' || data[1] != 'X' || data[2] != 'M') {
			return getString(R.string.saved_messages_not_a_file);
		}
		if (data[3] == VERSION_ENCRYPTED) {
			return getString(R.string.saved_messages_encrypted);
		}
		// Skips the four header bytes and decodes the rest as UTF-8.
		return new String(data, 4, data.length - 4, Charset.forName("UTF-8"));
	}
}

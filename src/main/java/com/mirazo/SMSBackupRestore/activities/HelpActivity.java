/*
 * Shows the help page bundled in the app's assets in a WebView, under a title that holds the app
 * version, and records a screen view event each time the screen starts.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.os.Bundle;
import android.webkit.WebView;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.analytics.SnowplowTrackEvent;
import com.mirazo.SMSBackupRestore.utilities.ApplicationHelper;

public class HelpActivity extends CustomActionBarActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.help);

		// The first format argument is left empty and the second gets the version.
		setTitle(String.format(this.getString(R.string.help_title), "", ApplicationHelper.getVersion(this)));

		WebView wv = (WebView) this.findViewById(R.id.help_webview);
		wv.loadUrl("file:///android_asset/Help.html");
	}

	@Override
	protected void onStart() {
		super.onStart();
		SnowplowTrackEvent.trackScreenViewEvent(this, "Help", "help");
	}

}

/*
 * Shows a debug report, passed in as a serialized DebugHelper, and lets the user email it.
 * onCreate reads the helper from the PhoneService.DEBUG_HELPER extra and shows its HTML in a
 * WebView. It also builds a full HTML page and a plain-text form of the report, and the send
 * button passes both strings to emailDebugReport.
 */
package com.braledex.dead2me;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import com.braledex.dead2me.helpers.DebugHelper;
import com.braledex.dead2me.services.PhoneService;

public class DebugActivity extends AbstractActivity {

	private static final String tag = "DebugHelper";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_debug);
		DebugHelper helper = (DebugHelper) getIntent().getSerializableExtra(PhoneService.DEBUG_HELPER);
		WebView webViewText = (WebView)findViewById(R.id.debug_text);
		Button sendButton = (Button)findViewById(R.id.submit_button);
		final String text = helper.toString();
		// The HTML is wrapped in a full page with a UTF-8 content-type meta tag for the email's
		// HTML part.
		final String html = "<html><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><body>" + helper.toHtml() + "</body></html>";
		webViewText.getSettings().setDefaultTextEncodingName("utf-8");
		// The view and the email's HTML part show helper.toHtml(), while the email gets
		// helper.toString() as its plain text.
		webViewText.loadDataWithBaseURL(null, helper.toHtml(), "text/html", "utf-8", null);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				emailDebugReport(html,text);
			}
		});
	}

	public void emailDebugReport(String html, String text) {
		Intent i = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type limits the chooser to apps that handle email messages.
		i.setType("message/rfc822");
		i.putExtra(Intent.EXTRA_EMAIL  , new String[]{"reports@mailhost.example"});
		i.putExtra(Intent.EXTRA_SUBJECT, "Dead2Me Debug Report");
		// HTML version of the email
		i.putExtra(android.content.Intent.EXTRA_HTML_TEXT, html);
		// Plain text version of the email
		i.putExtra(android.content.Intent.EXTRA_TEXT, text);
		try {
			startActivity(Intent.createChooser(i, "Send mail..."));
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(DebugActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		}
	}

}

/*
 * Shows the help_text string resource as HTML in a WebView, wrapped in a page that declares UTF-8
 * and loaded with UTF-8 encoding.
 */
package com.braledex.dead2me;

import android.os.Bundle;
import android.webkit.WebView;

public class HelpActivity extends AbstractActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_page);
		WebView webViewText = (WebView)findViewById(R.id.help_text);
		String html = "<html><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><body>" + getString(R.string.help_text) + "</body></html>";
		webViewText.getSettings().setDefaultTextEncodingName("utf-8");
		webViewText.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);

	}
	
}

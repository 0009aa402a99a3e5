/*
 * Shows a web page inside this activity. The launching intent supplies the page address, header
 * title, an optional close-button label and a notification id, with fallbacks when they are
 * absent. The WebView runs JavaScript and keeps every link inside itself. Load progress shows in
 * the window title bar. The activity closes when a loaded address ends in one of the two result
 * page names. A positive notification id in the starting intent or in any later intent cancels
 * that notification.
 */
package com.zentetro.ui;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.zentetro.R;
import com.zentetro.widgets.SbImageButton;

public class WebClient extends Activity {

    private static final String THIS_FILE = "WEB CLIENT";
	final Activity activity = this;
	private WebView mWeb;
	private TextView mWebTitle;
	private String mTitle;
	private SbImageButton mBtnNavi;
	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.mContext = this;

		// Window features must be requested before setContentView; Android throws if this call
		// comes after content has been added.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.web_client_activity);
		
		// Prepare UI elements
		this.mWebTitle = (TextView) findViewById(R.id.web_title);
		this.mBtnNavi = (SbImageButton) findViewById(R.id.btn_web_navi);
			
		// Webview init
		this.mWeb = (WebView) findViewById(R.id.web_view);
		WebSettings set = this.mWeb.getSettings();
		set.setJavaScriptEnabled(true);
		set.setAllowFileAccess(false); //This is default value, Programmatically added for preventing.
													// sameoriginpolicy in other wild
		this.mWeb.clearCache(true);

		this.mWeb.setVerticalScrollbarOverlay(true);
		this.mWeb.setBackgroundColor(Color.TRANSPARENT);
		
		this.mWeb.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// WebChromeClient reports progress as 0 to 100, but Activity.setProgress takes 0
				// to 10000, hence the factor: 45 becomes 4500. The title says loading until
				// progress hits 100, then becomes the app name.
				activity.setTitle(R.string.loading);
				activity.setProgress(progress * 100);
				if (progress == 100) {
					activity.setTitle(R.string.app_name);
				}
			}
		});

		this.mWeb.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			}
	
			/**
			 * Indicate to the UI that a new page has finished.
			 * @param url The Url that has finished loading.
			 */
			public void onPageFinished(WebView view, String url) {
				// The match is on the whole address string, so a query or fragment after the page
				// name stops it: "…/ok.php?x=1" does not end with "ok.php" and leaves the activity
				// open.
				super.onPageFinished(view, url);
				// Result page reached, finish activity
				if (url.endsWith("ok.php"))
					finish();
				if (url.endsWith("fail.php")) {
					finish();
				}
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {			
				// Loading the address here and returning true keeps every navigation in this
				// WebView instead of passing it to another app.
				view.loadUrl(url);
				return true;
			}
		});
		
		this.mWeb.requestFocus(View.FOCUS_DOWN);
		this.mWeb.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the view gives it focus if it lacks it. Returning false still lets the
				// WebView handle the same event for scrolling and clicks.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});

		// Get extras
		String url = null;
		String title = "CallService";
		String link = "http://m.callservice.example/index.html";
		Intent intent = getIntent();
		url = intent.getStringExtra("url");
		this.mTitle = intent.getStringExtra("title");
		String button = intent.getStringExtra("button");
		// getIntExtra falls back to 0 when no id was sent, and only ids above 0 cancel a
		// notification.
		int notification_id = intent.getIntExtra("id", 0);
		
		if(notification_id>0) {
			NotificationManager notificationManager =
				    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(notification_id);
		}
		
		if (url == null)
			url = link;
		if (this.mTitle == null)
			this.mTitle = title;

        // With no label the button is hidden but still takes its layout space, because INVISIBLE
        // does not remove it. The label also serves as the close button's text.
        if(button == null)
            this.mBtnNavi.setVisibility(View.INVISIBLE);
        else{
            this.mBtnNavi.setState(button, SbImageButton.LABEL_GRAVITY_CENTER, R.drawable.btn_web_navi_normal, R.drawable.btn_web_navi_pressed, R.drawable.btn_web_navi_normal);
            // Close button
            this.mBtnNavi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

		// Set title & url
		this.mWebTitle.setText(mTitle);
		this.mWeb.loadUrl(url);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A repeated launch only cancels the notification; the page, the title and the intent
		// returned by getIntent stay those of the first launch.
		if(intent != null) {
			int notification_id = intent.getIntExtra("id", 0);
			if(notification_id>0) {
				NotificationManager notificationManager =
					    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(notification_id);
			}
		}
	}
}

/*
 * Shows one web page, passed in the launching intent, inside an in-app browser screen with back,
 * forward and refresh buttons and a Close item in the action bar. onCreate wires up the layout's
 * views and installs a WebViewClient whose page-start and page-finish callbacks keep the buttons'
 * enabled states in step with the WebView history. It then loads the URL, or logs and finishes
 * when none was given. The hardware back key and the back button both step through WebView history
 * before leaving.
 */
package com.peltabex.mediation.vast.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.peltabex.mediation.common.R;
import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.util.StringUtil;

import java.net.MalformedURLException;
import java.net.URL;

public class InAppBrowserActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "InAppBrowserActivity";

    /**
     * Intent extra key under which the caller passes the URL to open; a null or empty value closes
     * the activity right after creation.
     */
    public static final String DISPLAY_URL = "display_url";

    private WebView mWebview;
    private ImageButton mBackButton;
    private ImageButton mForwardButton;
    private ImageButton mRefreshButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be requested before setContentView, since window features cannot be added once
        // content is set; the getActionBar calls below rely on it.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        setContentView(R.layout.activity_in_app_browser);

        // Remove Title
        getActionBar().setTitle("");

        // Remove Icon
        getActionBar().setLogo(new ColorDrawable(0));

        mWebview = (WebView) findViewById(R.id.webview);

        mBackButton = (ImageButton) findViewById(R.id.back_button);
        // Both history buttons start disabled because a fresh WebView has no history;
        // updateButtons enables them as pages load.
        mBackButton.setEnabled(false);
        mBackButton.setOnClickListener(this);

        mForwardButton = (ImageButton) findViewById(R.id.forward_button);
        mForwardButton.setEnabled(false);
        mForwardButton.setOnClickListener(this);

        mRefreshButton = (ImageButton) findViewById(R.id.refressh_button);
        mRefreshButton.setOnClickListener(this);

        mWebview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String targetUrl, Bitmap favicon) {
                super.onPageStarted(view, targetUrl, favicon);
                // Runs on page start as well as page finish, so the buttons reflect a new history
                // entry before the page has fully loaded.
                updateButtons();

                try {
                    URL url = new URL(targetUrl);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                updateButtons();
                // Replaces the blank title set in onCreate with the loaded page's own title.
                getActionBar().setTitle(view.getTitle());
            }
        });

        String url = getIntent().getStringExtra(DISPLAY_URL);
        if (StringUtil.isNullOrEmpty(url)) {
            FuseLog.e(TAG, "Could not display InAppBrowser with url: " + url);
            // Nothing is loaded here; the screen closes at once.
            finish();
        } else {
            mWebview.loadUrl(url);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item is matched later by its title text, so this string and the one in
        // onMenuItemSelected must stay identical.
        menu.add("Close").setIcon(R.drawable.ic_close_white_24dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (item.getTitle().equals("Close")) {
            finish();
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public void onBackPressed() {
        // If there is no earlier page, back falls through to the default handling and leaves the
        // activity.
        if (mWebview.canGoBack()) {
            mWebview.goBack();
        } else {
            super.onBackPressed();
        }
    }

    private void updateButtons() {
        // Both flags are read straight from the WebView, so they match whatever the last
        // navigation left.
        mBackButton.setEnabled(mWebview.canGoBack());
        mForwardButton.setEnabled(mWebview.canGoForward());
    }

    @Override
    public void onClick(View view) {
        // Each button is recognised by identity against the stored fields; clicks from any other
        // view do nothing.
        if (view == mForwardButton) {
            if (mWebview.canGoForward()) {
                mWebview.goForward();
            }
        } else if (view == mBackButton) {
            if (mWebview.canGoBack()) {
                mWebview.goBack();
            }
        } else if (view == mRefreshButton) {
            mWebview.reload();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}

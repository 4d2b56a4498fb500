/*
 * Shows one web page in a WebView, taking its address from the "url" extra. Its title and
 * back-text string resources come from the "title" and "from" int extras, which default to
 * web_view_title and about. A tinted spinner shows while the page loads and is hidden when the
 * page finishes. On a certificate error the handler is cancelled, so that load does not go on.
 */
package com.taltalia.everyday;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.taltalia.everyday.user.fitting.R;
import com.taltalia.everyday.util.AppUtils;

public class WebViewActivity extends CommonActionBarActivity {

    private ProgressBar progressBar;

    private void initProgressBar(){
        progressBar = findViewById(R.id.web_progress_bar);
        // SRC_IN paints the spinner's drawable in the app's progress color while keeping its
        // shape.
        progressBar.getIndeterminateDrawable().setColorFilter(
                AppUtils.getColor(R.color.progress_bar_main_color, this.getApplicationContext()),
                PorterDuff.Mode.SRC_IN);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Takes a View so it can serve as a click handler; it simply closes the screen.
     */
    public void back(View view) {
        finish();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview);

        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        int title = intent.getIntExtra("title", R.string.web_view_title);
        int from = intent.getIntExtra("from",R.string.about);

        setTitle(title);
        setBackText(from);

        initProgressBar();

        WebView contentView = findViewById(R.id.wv_content);
        contentView.getSettings().setJavaScriptEnabled(true);
        contentView.getSettings().setDomStorageEnabled(true);
        contentView.loadUrl(url);
        contentView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {

                hideProgressBar();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }
        });

    }
}

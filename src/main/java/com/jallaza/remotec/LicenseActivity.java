/*
 * Shows the bundled open-source license page from app assets in a WebView. A progress view stays
 * up until one second after the page finishes, then uiHandler swaps it for the WebView.
 */
package com.jallaza.remotec;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class LicenseActivity extends AppCompatActivity {
    private WebView webView;
    private View progressView;

    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 10001) {
                progressView.setVisibility(View.INVISIBLE);
                synchronized (webView) {
                    webView.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);

        progressView = findViewById(R.id.license_progress);

        webView = (WebView)findViewById(R.id.license);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The 1000 ms delay holds the progress view briefly after loading before message
                // 10001 reveals the page.
                uiHandler.sendEmptyMessageDelayed(10001, 1000);
            }
        });
        webView.loadUrl("file:///android_asset/open_source_licenses.html");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending message 10001 is dropped before destroy, so the handler never touches a
        // destroyed WebView.
        uiHandler.removeCallbacksAndMessages(null);
        synchronized (webView) {
            webView.destroy();
        }
    }
}

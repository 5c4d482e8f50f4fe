/*
 * Shows a web page whose title and URL arrive as the page_title and page_url intent extras.
 */
package com.zenvolix.mypharmacy;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/*
 *显示文章、日志、药品的网页
 */
public class WebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        ((TextView) findViewById(R.id.txtPageTitle)).setText(getIntent().getStringExtra("page_title"));

        WebView webView = (WebView) findViewById(R.id.webView);
        //页内链接仍在本页打开
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("page_url"));
    }

    public void BtnBack_Click(View view) {
        // Closes only this screen, returning to whichever activity started it.
        finish();
    }
}

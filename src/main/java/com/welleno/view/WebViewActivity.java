package com.welleno.view;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import com.welleno.R;
import com.welleno.helper.MooHelper;
import com.welleno.helper.UtilsWebViewJS;

import java.util.Map;

/**
 * Shows a page of the site. The page talks back through UtilsWebViewJS, which sets this screen's
 * result and closes it.
 */
public class WebViewActivity extends BaseActivity {
    public static final String DATA_URL = "data_url";
    public static final String DATA_TITLE = "data_title";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getIntent().getStringExtra(DATA_TITLE));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        WebView webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(new UtilsWebViewJS(this), "Android");
        webView.loadUrl(getIntent().getStringExtra(DATA_URL));

        // A push's page opens once: opened from its notification, the payload saved for the
        // launcher goes; a payload of another page stays.
        Map<String, String> push = MooHelper.getInstance().getPushNotificationData(this);
        if (push != null && !getIntent().getStringExtra(DATA_URL).equals(push.get("notification_url"))) {
            MooHelper.getInstance().setPushNotificationData(this, push);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

package com.welleno.helper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.welleno.view.WebViewActivity;

public class UtilsWebViewJS {
    Activity aActivity;

    public UtilsWebViewJS(Activity a_activity) {
        aActivity = a_activity;
    }

    @JavascriptInterface
    public void selectCheckoutPayment(String gateway_id, String gateway_name) {
        try{
            aActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("gateway_id", gateway_id);
                    returnIntent.putExtra("gateway_name", gateway_name);
                    aActivity.setResult(Activity.RESULT_OK, returnIntent);
                    aActivity.finish();
                }
            });
        } catch (Exception e){ }
    }

    @JavascriptInterface
    public void openABAMobileBank(final String url) {
        try{
            aActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        aActivity.startActivity(intent);
                    } catch (Exception e) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=com.paygo24.ibank"));
                        aActivity.startActivity(intent);
                    }
                }
            });
        } catch (Exception e){ }
    }

    @JavascriptInterface
    public void backAndRefesh() {
        // the host is expected to be a WebViewActivity
        WebViewActivity mWebViewActivity = (WebViewActivity) this.aActivity;
        this.aActivity.setResult(153);
        this.aActivity.finish();
    }

    @JavascriptInterface
    public void backOnly() {
        this.aActivity.finish();
    }
}

/*
 * Exposes methods that JavaScript in a WebView page can call to end or redirect the host Activity.
 * The page can return a chosen payment gateway, open a payment link in another app, or close the
 * Activity with or without result code 153. These calls arrive on a WebView thread, so Intent and
 * result work in the first two methods is posted with runOnUiThread.
 */
package com.welleno.helper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.welleno.view.WebViewActivity;

public class UtilsWebViewJS {
    Activity activity;

    public UtilsWebViewJS(Activity activity) {
        this.activity = activity;
    }

    /**
     * The gateway values go back to the caller under the extras "gateway_id" and "gateway_name",
     * together with RESULT_OK.
     */
    @JavascriptInterface
    public void selectCheckoutPayment(String gateway_id, String gateway_name) {
        try{
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("gateway_id", gateway_id);
                    returnIntent.putExtra("gateway_name", gateway_name);
                    activity.setResult(Activity.RESULT_OK, returnIntent);
                    activity.finish();
                }
            });
        } catch (Exception e){ }
    }

    @JavascriptInterface
    public void openABAMobileBank(final String url) {
        try{
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // When no installed app can handle the url, startActivity throws, and the
                    // catch opens a store listing through a market: URI instead.
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=com.paygo24.ibank"));
                        activity.startActivity(intent);
                    }
                }
            });
        } catch (Exception e){ }
    }

    @JavascriptInterface
    public void backAndRefesh() {
        // the host is expected to be a WebViewActivity
        WebViewActivity mWebViewActivity = (WebViewActivity) this.activity;
        this.activity.setResult(153);
        this.activity.finish();
    }

    /**
     * No result is set here, so the caller gets Android's default RESULT_CANCELED, which tells
     * this apart from backAndRefesh.
     */
    @JavascriptInterface
    public void backOnly() {
        this.activity.finish();
    }
}

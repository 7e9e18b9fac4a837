/*
 * Builds one shared Retrofit instance on the first call and returns it afterwards. The instance
 * has 120-second read and connect timeouts, sets a fixed User-Agent header on every request, and
 * logs the user out when a response comes back 401.
 */
package com.welleno.services;

import android.content.Context;

import com.welleno.R;
import com.welleno.data.Token;
import com.welleno.helper.MooHelper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RestAPIClient {
    private static Retrofit retrofit = null;

    public static Retrofit getClient(final Context context) {
        // Computed on every call but used only while retrofit is still null, so contexts passed
        // later cannot change the base URL.
        String apiSiteUrl = context.getResources().getString(R.string.url_site) + "/";

        if (retrofit == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .readTimeout(120, TimeUnit.SECONDS)
                    .connectTimeout(120, TimeUnit.SECONDS);

            // The interceptor keeps the context from the first call and uses it for the URL lookup
            // and for logout.
            builder.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request original = chain.request();
                    Request request = original.newBuilder()
                            .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) " +
                                    "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/85.0.4183.102 Safari/537.36 mooAndroidPos/1.0")
                            .method(original.method(), original.body())
                            .build();

                    Response mooResponse = chain.proceed(request);
                    // A 401 on any call but the file upload ends the logged-in session
                    String fileUploadUrl = context.getResources().getString(R.string.url_site) + "/api/file";
                    // The empty-token check skips logout when no session exists, for example when
                    // a failed login returns 401.
                    if ((mooResponse.code() == 401) && !Token.getInstance().getAccessToken().isEmpty() && !mooResponse.request().url().toString().equals(fileUploadUrl)) {
                        MooHelper.getInstance().logout(context, true);
                    }
                    return mooResponse;
                }
            });

            // The base URL ends in a slash because the APIService paths are relative and Retrofit
            // requires it.
            retrofit = new Retrofit.Builder()
                    .baseUrl(apiSiteUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(builder.build())
                    .build();
        }
        return retrofit;
    }
}

/*
 * Holds the access and refresh token pair, restores it from StorePreferences under "TOKEN", and
 * refreshes it through the REST API once it has expired. Callers get a usable token by subscribing
 * to makeSureNotExpires, which reads from accessTokenOnChanged; a value of "" there marks a
 * refresh in progress. set and setNoChange load a token from JSON, and toJSON gives the form that
 * is stored.
 */
package com.welleno.data;

import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.welleno.helper.StorePreferences;
import com.welleno.services.APIService;
import com.welleno.services.RestAPIClient;
import com.welleno.view.LoginActivity;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Predicate;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Token {

    public static final String TAG = "TOKEN";
    private static Token instance;
    private String accessToken = "";
    private Integer expiresIn = 0;
    private String refreshToken = "";
    private String gcmToken = "";
    /**
     * Creation time in seconds since the epoch. It is null until a token is loaded, which is when
     * makeSureNotExpires reads it back from storage.
     */
    private Long created;
    /**
     * True while a refresh runs: the server takes a refresh token once, so calls made meanwhile
     * wait for its new token instead of starting another refresh.
     */
    private volatile boolean refreshing = false;
    /**
     * Replays its latest value to each new subscriber: the current access token, or "" while a
     * refresh runs.
     */
    BehaviorSubject<String> accessTokenOnChanged = BehaviorSubject.create();

    public static synchronized Token getInstance() {

        if (instance == null) {
            instance = new Token();
        }

        return instance;
    }

    /**
     * Fields are assigned in order, so a missing "access_token" changes nothing, and a missing
     * "expires_in" updates only the access token. On success the new token is emitted, which
     * releases callers waiting in makeSureNotExpires.
     */
    public void set(JSONObject token) {

        try {
            this.accessToken = token.getString("access_token");
            this.expiresIn = token.getInt("expires_in");
            this.refreshToken = token.optString("refresh_token");
            this.created = token.optLong("created");
            // optLong gives 0 when "created" is absent, so the token is taken as created now.
            // Example: expires_in 3600 read at second 1000 expires at 4600.
            if (this.created == 0) {
                this.created = System.currentTimeMillis() / 1000;
            }
            accessTokenOnChanged.onNext(this.accessToken);
        } catch (Exception e) {
        }
    }

    /**
     * Parses the same way as set but emits nothing, so a token loaded this way does not reach or
     * release subscribers.
     */
    public void setNoChange(JSONObject token) {

        try {
            this.accessToken = token.getString("access_token");
            this.expiresIn = token.getInt("expires_in");
            this.refreshToken = token.optString("refresh_token");
            this.created = token.optLong("created");
            if (this.created == 0) {
                this.created = System.currentTimeMillis() / 1000;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Gives the JSON stored under "TOKEN". gcmToken is not included, and a JSONException yields
     * "".
     */
    public String toJSON() {

        JSONObject result = new JSONObject();
        try {
            result.put("access_token", accessToken);
            result.put("expires_in", expiresIn);
            result.put("refresh_token", refreshToken);
            result.put("created", created);
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
        return result.toString();
    }

    public synchronized Observable<String> makeSureNotExpires(Context context) {

        // The stored token is read back only when these fields are unset. An empty or unparsable
        // stored value leaves them as they were.
        if (created == null || expiresIn == null) {
            String json = StorePreferences.getInstance().get("TOKEN", "");

            if (!json.isEmpty()) {
                try {
                    JSONObject tokenFromStorage = new JSONObject(json);
                    this.setNoChange(tokenFromStorage);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Both values are in seconds: created 1000 with expiresIn 3600 gives 4600, which is
        // compared with the current time in seconds.
        Long expiresTime = created + expiresIn;

        // Refreshes only when both tokens are present, expiry has passed and no refresh is running.
        // Emitting "" first makes subscribers wait for the new token.
        if (!refreshing && !accessToken.isEmpty() && !refreshToken.isEmpty() && (expiresTime < (System.currentTimeMillis() / 1000))) {
            refreshing = true;
            accessTokenOnChanged.onNext("");

            APIService apiService = RestAPIClient.getClient(context).create(APIService.class);

            Call<JsonObject> call = apiService.refreshToken("refresh_token", refreshToken);

            call.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    refreshing = false;

                    // A response with no body ends the session: the login screen opens as a new
                    // task with "logout" set to 1, and no token is emitted to waiting callers.
                    if (response.body() == null) {
                        Intent intent = new Intent(context, LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK); //FLAG_ACTIVITY_NEW_TASK required if starting from non-activity
                        intent.putExtra("logout", 1);
                        context.startActivity(intent);
                    } else {
                        JSONObject token = null;
                        try {
                            token = new JSONObject(response.body().toString());
                            // set emits the new token, which releases waiting callers. The token
                            // is then persisted so that a later start can restore it.
                            Token.this.set(token);
                            StorePreferences.getInstance().put("TOKEN", Token.this.toJSON());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    // No answer at all: the waiting calls go on with the token they have, and a
                    // later call may refresh again.
                    refreshing = false;
                    accessTokenOnChanged.onNext(accessToken);
                }
            });


        }

        // Passes the first non-empty token, then completes; the "" of a running refresh is held
        // back, so subscribers wait for the new token. A still-valid token completes immediately.
        return accessTokenOnChanged.takeUntil((accessToken -> !accessToken.isEmpty())).filter(new Predicate<String>() {
            @Override
            public boolean test(String accessToken) {
                return !accessToken.isEmpty();
            }
        });
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setGcmToken(String gcmToken) {
        this.gcmToken = gcmToken;
    }

    public String getGcmToken() {
        return gcmToken;
    }

    /**
     * Resets fields in memory only; the stored "TOKEN" entry and the subject's last value stay as
     * they are.
     */
    public void clear() {
        accessToken = "";
        expiresIn = 0;
        refreshToken = "";
        created = Long.valueOf(0);
        gcmToken = "";
    }
}

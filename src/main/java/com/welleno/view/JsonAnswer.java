package com.welleno.view;

import android.content.Context;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.welleno.R;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A JSON answer of the backend for the sign-in and store screens: a success goes to onAnswer, an
 * error shows the server's "message".
 */
abstract class JsonAnswer implements Callback<JsonObject> {
    private final Context context;

    JsonAnswer(Context context) {
        this.context = context.getApplicationContext();
    }

    abstract void onAnswer(JSONObject answer) throws Exception;

    @Override
    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        try {
            if (response.isSuccessful()) {
                onAnswer(new JSONObject(response.body().toString()));
            } else {
                toast(context, new JSONObject(response.errorBody().string()).optString("message"));
            }
        } catch (Exception e) {
            toast(context, context.getString(R.string.something_went_wrong));
        }
    }

    @Override
    public void onFailure(Call<JsonObject> call, Throwable t) {
        toast(context, context.getString(R.string.something_went_wrong));
    }

    static void toast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}

package com.welleno.view;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.welleno.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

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

    /**
     * Fills the spinner with the names of an answer's "states" ({id: name}) and ids with their ids.
     */
    static void fillStates(Spinner spinner, List<String> ids, JSONObject answer) throws Exception {
        JSONObject states = answer.getJSONObject("states");
        List<String> names = new ArrayList<>();
        ids.clear();
        for (Iterator<String> it = states.keys(); it.hasNext(); ) {
            String id = it.next();
            ids.add(id);
            names.add(states.getString(id));
        }
        spinner.setAdapter(new ArrayAdapter<>(spinner.getContext(), R.layout.support_simple_spinner_dropdown_item, names));
    }

    static void toast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}

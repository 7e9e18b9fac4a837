package com.welleno.view;

import android.app.ProgressDialog;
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
 * A JSON answer of the backend: a success goes to onAnswer; a refusal shows the server's "message"
 * (or that something went wrong), unless the answer is quiet.
 */
public abstract class JsonAnswer implements Callback<JsonObject> {
    private final Context context;
    private final ProgressDialog progress;
    private final boolean quiet;

    public JsonAnswer(Context context) {
        this(context, null, false);
    }

    /**
     * progress, when not null, closes as soon as the call ends; a quiet answer fails silently.
     */
    public JsonAnswer(Context context, ProgressDialog progress, boolean quiet) {
        this.context = context.getApplicationContext();
        this.progress = progress;
        this.quiet = quiet;
    }

    protected abstract void onAnswer(JSONObject answer) throws Exception;

    @Override
    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        if (progress != null) progress.dismiss();
        String message;
        try {
            if (response.isSuccessful()) {
                onAnswer(new JSONObject(response.body().toString()));
                return;
            }
            message = new JSONObject(response.errorBody().string()).getString("message");
        } catch (Exception e) {
            message = context.getString(R.string.something_went_wrong);
        }
        if (!quiet) toast(context, message);
    }

    @Override
    public void onFailure(Call<JsonObject> call, Throwable t) {
        if (progress != null) progress.dismiss();
        if (!quiet) toast(context, context.getString(R.string.something_went_wrong));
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

package com.welleno.view.helper;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.JsonObject;
import com.welleno.R;
import com.welleno.data.Token;
import com.welleno.services.APIService;
import com.welleno.services.RestAPIClient;
import com.welleno.view.BaseActivity;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.function.Consumer;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A form that loads from and saves to the backend: a progress dialog while a call runs, and the
 * server's message when it refuses one.
 */
public abstract class FormActivity extends BaseActivity {

    protected ProgressDialog progress;

    protected abstract void save();

    protected abstract void delete();

    /**
     * Shows the form under a toolbar with an up arrow and wires its save button and its delete
     * button, which asks first and shows only when editing. Returns the id to edit, or null for a
     * new record.
     */
    protected Integer initForm(int layout, String idExtra, int newTitle, int editTitle) {
        setContentView(layout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Integer id = getIntent().hasExtra(idExtra) ? getIntent().getIntExtra(idExtra, 0) : null;
        getSupportActionBar().setTitle(id == null ? newTitle : editTitle);

        findViewById(R.id.btnSave).setOnClickListener(v -> save());
        View btnDelete = findViewById(R.id.btnDelete);
        btnDelete.setVisibility(id == null ? View.GONE : View.VISIBLE);
        btnDelete.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setMessage(R.string.catalogue_delete_confirm)
                .setPositiveButton(R.string.yes, (d, w) -> delete())
                .setNegativeButton(R.string.no, null)
                .show());
        return id;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Calls with a token that has not expired. */
    protected void withToken(Consumer<String> call) {
        Token.getInstance().makeSureNotExpires(this).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(s -> {
                    if (!s.isEmpty()) call.accept(Token.getInstance().getAccessToken());
                });
    }

    protected APIService api() {
        return RestAPIClient.getClient(getApplicationContext()).create(APIService.class);
    }

    protected void showProgress(int title) {
        progress = new ProgressDialog(this);
        progress.setTitle(getString(title));
        progress.setMessage(getString(R.string.please_wait));
        progress.setCancelable(false);
        progress.show();
    }

    protected void toast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Hands a successful answer to done. A modal answer closes the progress dialog and shows the
     * server's message on failure; a quiet one fails silently.
     */
    protected abstract class Answer implements Callback<JsonObject> {
        private final boolean modal;

        protected Answer(boolean modal) {
            this.modal = modal;
        }

        protected abstract void done(JSONObject body) throws Exception;

        @Override
        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
            if (modal) progress.dismiss();
            try {
                done(new JSONObject(response.body().toString()));
            } catch (Exception e) {
                if (!modal) return;
                String message = getString(R.string.something_went_wrong);
                try {
                    message = new JSONObject(response.errorBody().string()).getString("message");
                } catch (Exception ignored) {
                }
                toast(message);
            }
        }

        @Override
        public void onFailure(Call<JsonObject> call, Throwable t) {
            if (!modal) return;
            progress.dismiss();
            toast(getString(R.string.something_went_wrong));
        }
    }
}

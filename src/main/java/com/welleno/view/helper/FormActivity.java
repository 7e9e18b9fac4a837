package com.welleno.view.helper;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.welleno.R;
import com.welleno.data.Token;
import com.welleno.services.APIService;
import com.welleno.services.RestAPIClient;
import com.welleno.view.BaseActivity;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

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

        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        View btnDelete = findViewById(R.id.btnDelete);
        btnDelete.setVisibility(id == null ? View.GONE : View.VISIBLE);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(FormActivity.this)
                        .setMessage(R.string.catalogue_delete_confirm)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                delete();
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .show();
            }
        });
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

    /**
     * Runs call on the main thread once the token has not expired; call reads
     * Token.getInstance().getAccessToken().
     */
    protected void withToken(Consumer<String> call) {
        Token.getInstance().makeSureNotExpires(getApplicationContext())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(call);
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
}

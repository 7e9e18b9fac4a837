/*
 * Sets a new password for a phone number that was checked by SMS code, with the phone and code
 * arriving as intent extras. The send button hides the keyboard, validates the two password
 * fields, and only then starts the network work. The reset is two chained Retrofit calls: the
 * first fetches a token from the "key" field of its JSON response, and the second sends that token
 * with an MD5 hash of the API key plus the token, the phone, the code and the password. One
 * non-cancelable progress dialog is shown before the first call and hidden on every ending path of
 * both callbacks. Success shows a toast and closes the screen; every failure shows a generic error
 * toast and leaves the screen open.
 */
package com.welleno.view;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.JsonObject;
import com.welleno.R;
import com.welleno.helper.MooHelper;
import com.welleno.services.APIService;
import com.welleno.services.RestAPIClient;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The screen's caller must supply "phone" and "code" extras; each screen instance holds at most
 * one loading dialog.
 */
public class ChangePassActivity extends BaseActivity {
    private EditText ePass, eVerifyPass;
    private TextView tPassError, tVerifyPassError;
    public ActionBar ab;
    public ProgressBar pProgressBar;
    public View vContent, vSuccessful;
    /**
     * Created on the first showLoading and reused by later calls.
     */
    ProgressDialog loadingProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pass);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        // The title string is the forgot-password one, shared with that flow.
        toolbar.setTitle(R.string.forgot_password);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        ePass = findViewById(R.id.input_password) ;
        tPassError = findViewById(R.id.password_error_message) ;
        eVerifyPass = findViewById(R.id.input_verify_password) ;
        tVerifyPassError = findViewById(R.id.verify_password_error_message) ;

        vContent = findViewById(R.id.forgot_content);
        pProgressBar = findViewById(R.id.forgot_progress);

        Bundle extras = getIntent().getExtras();
        // getExtras() returns null for an intent without extras, which would throw here. The
        // launching intent must therefore carry both keys.
        final String phone = extras.getString("phone");
        final String code = extras.getString("code");

        Button btnSend = findViewById(R.id.send);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // phone and code are captured once in onCreate, and every press reuses them.
                onReset(phone,code);
            }
        });

    }

    /**
     * Non-cancelable, so the user cannot dismiss it while a request is in flight; each callback
     * path is responsible for hiding it.
     */
    public void showLoading(){
        if(loadingProgress == null){
            loadingProgress = new ProgressDialog(this);
        }
        loadingProgress.setTitle(getString(R.string.loading));
        loadingProgress.setMessage(getString(R.string.please_wait));
        loadingProgress.setCancelable(false);
        loadingProgress.show();
    }

    /**
     * Assumes showLoading ran first; otherwise loadingProgress is still null.
     */
    public void hideLoading(){
        loadingProgress.dismiss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void onReset(final String phone, final String code) {
        boolean valid = true;
        InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getWindow().getDecorView();
        // The keyboard is closed first, so error messages below aren't hidden behind it.
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        String pass = ePass.getText().toString().trim();
        // Both values are trimmed, so whitespace-only input counts as empty and "  abc" matches
        // "abc".
        String verifypass = eVerifyPass.getText().toString().trim();

        if (pass.isEmpty()) {
            valid = false;
            tPassError.setText(getResources().getString(R.string.login_error_password));
            tPassError.setVisibility(View.VISIBLE);
        } else {
            tPassError.setText(null);
            tPassError.setVisibility(View.GONE);
        }

        // Both fields are checked independently, so both error messages can show at once.
        if(verifypass.isEmpty()){
            valid = false;
            tVerifyPassError.setText(getResources().getString(R.string.error_verify_password));
            tVerifyPassError.setVisibility(View.VISIBLE);
        } else {
            tVerifyPassError.setText(null);
            tVerifyPassError.setVisibility(View.GONE);
        }

        // The match check runs only when both fields are filled. This keeps it from replacing the
        // "verify password" message on an empty field. For example, "abc" against "abd" shows the
        // mismatch text under the second field.
        if(valid){
            if(!verifypass.equals(pass)) {
                valid = false;
                tVerifyPassError.setText(getResources().getString(R.string.error_verify_password_match));
                tVerifyPassError.setVisibility(View.VISIBLE);
            } else {
                tVerifyPassError.setText(null);
                tVerifyPassError.setVisibility(View.GONE);
            }
        }


        if (valid) {
            // The trimmed password is what gets sent, not the raw field text.
            requestForgotPassword(phone,code, pass);
        }
    }

    private void requestForgotPassword(final String phone, final String code, final String pass) {
        showLoading();
        // The only argument is the country from MooHelper; the response must be a JSON object with
        // a string "key".
        RestAPIClient.getClient(getApplicationContext())
                .create(APIService.class).requestForgotPassword(MooHelper.getInstance().getISO3Country(getApplicationContext()))
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        try {

                            // body() is null on an HTTP error status, so that case and a missing
                            // "key" both land in the catch below.
                            JSONObject jsonObject = new JSONObject(response.body().toString());
                            String token = jsonObject.getString("key");

                            // The dialog stays up across this second request; changePassword hides
                            // it on all of its own paths.
                            changePassword(token, phone, code, pass);

                        } catch (Exception e) {
                            hideLoading();
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable throwable) {
                        // Network or conversion failure of the token request.
                        hideLoading();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    public void changePassword(String token, final String phone, final String code, final String pass) {
        // The hash is the MD5 of the API key with the token appended, so it changes with every
        // token fetched.
        String hashKey = MooHelper.md5(MooHelper.getInstance().getApiKey() + token);

        RestAPIClient.getClient(getApplicationContext())
                .create(APIService.class).changeSmsPassword(hashKey, token, phone, code, pass, pass, MooHelper.getInstance().getISO3Country(getApplicationContext()))
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        try {
                            // A refusal, such as a wrong or expired code, changed nothing: it goes
                            // to the catch, which hides the dialog and shows the error toast.
                            if (!response.isSuccessful()) throw new IllegalStateException(response.message());
                            // The toast uses the application context, so it still shows after
                            // finish() closes this screen.
                            hideLoading();
                            Toast.makeText(getApplicationContext(), R.string.change_password_text_successful, Toast.LENGTH_SHORT).show();
                            finish();

                        } catch (Exception e) {
                            hideLoading();
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable throwable) {
                        // A transport failure of the change request also leaves the screen open,
                        // so the user can press send again, which fetches a fresh token.
                        hideLoading();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    }
                });
    }
}

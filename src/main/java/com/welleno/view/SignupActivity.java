/*
 * Builds the sign-up form and fills its state spinner from the server when the screen opens. A
 * click on the sign-up button checks every field before anything is sent. Sending takes two calls
 * in order: getSignupKey fetches a key, then signup posts the form with that key and an md5 token
 * built from it. Field errors show on the fields themselves, and a server refusal comes through
 * JsonAnswer as a toast. A created account shows a toast and the screen closes.
 */
package com.welleno.view;

import android.os.Bundle;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import com.hbb20.CountryCodePicker;
import com.welleno.R;
import com.welleno.helper.MooHelper;
import com.welleno.model.SignupItem;
import com.welleno.services.APIService;
import com.welleno.services.RestAPIClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Creates an account. The form is signed with the key of the register call; on success the user
 * goes back to the login form to log in with it.
 */
public class SignupActivity extends BaseActivity {
    private EditText inputName, inputEmail, inputPhone, inputPassword, inputVerifyPassword;
    private CountryCodePicker inputCc;
    private Spinner spinnerState;
    /**
     * Holds the state ids in spinner order, refilled by fillStates, so index i here belongs to
     * spinner position i. The selected position therefore picks the state_id that is sent.
     */
    private final ArrayList<String> stateIds = new ArrayList<>();
    private APIService apiService;
    /**
     * The single value from getISO3Country, sent with the state request, the key request and the
     * form, so all three calls use the same one.
     */
    private String language;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.signin_signup);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        inputName = findViewById(R.id.input_name);
        inputEmail = findViewById(R.id.input_email);
        inputPhone = findViewById(R.id.input_phone);
        inputPassword = findViewById(R.id.input_password);
        inputVerifyPassword = findViewById(R.id.input_verify_password);
        inputCc = findViewById(R.id.input_cc);
        inputCc.registerCarrierNumberEditText(inputPhone);
        spinnerState = findViewById(R.id.spinnerState);
        apiService = RestAPIClient.getClient(getApplicationContext()).create(APIService.class);
        language = MooHelper.getInstance().getISO3Country(getApplicationContext());

        // The call runs asynchronously. If it fails, or has not answered by the time of sign-up,
        // stateIds stays empty and signup sends an empty state_id.
        apiService.getState(language).enqueue(new JsonAnswer(this) {
            @Override
            protected void onAnswer(JSONObject answer) throws Exception {
                fillStates(spinnerState, stateIds, answer);
            }
        });

        findViewById(R.id.btnSignup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validate()) signup();
            }
        });
    }

    /**
     * Checks every field instead of stopping at the first failure, so each wrong field shows its
     * error at once. Returns true only when no check failed. Passwords are compared after
     * trimming, so "abc " and "abc" match.
     */
    private boolean validate() {
        boolean good = true;
        if (inputName.getText().toString().trim().isEmpty()) {
            inputName.setError(getString(R.string.signin_name_required));
            good = false;
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(inputEmail.getText().toString().trim()).matches()) {
            inputEmail.setError(getString(R.string.login_error_email));
            good = false;
        }
        // The picker judges the number typed in inputPhone, the field registered with it in
        // onCreate.
        if (!inputCc.isValidFullNumber()) {
            inputPhone.setError(getString(R.string.login_error_phone));
            good = false;
        }
        String password = inputPassword.getText().toString().trim();
        if (password.isEmpty()) {
            inputPassword.setError(getString(R.string.login_error_password));
            good = false;
        } else if (!password.equals(inputVerifyPassword.getText().toString().trim())) {
            inputVerifyPassword.setError(getString(R.string.error_verify_password_match));
            good = false;
        }
        return good;
    }

    private void signup() {
        apiService.getSignupKey(language).enqueue(new Callback<SignupItem>() {
            @Override
            public void onResponse(Call<SignupItem> call, Response<SignupItem> response) {
                // A non-2xx answer or a body that did not parse both leave body null, and then the
                // form is not sent.
                if (response.body() == null) {
                    JsonAnswer.toast(SignupActivity.this, getString(R.string.something_went_wrong));
                    return;
                }
                String key = response.body().getKey();
                // Fields are read when the key arrives, not at the click, so edits made while the
                // key request runs are what gets sent.
                String password = inputPassword.getText().toString().trim();
                Map<String, String> params = new HashMap<>();
                params.put("key", key);
                // The token is the md5 of the API key followed by the key. For example, API key
                // "A" and key "k" hash "Ak", so the token changes with every key.
                params.put("security_token", MooHelper.md5(MooHelper.getInstance().getApiKey() + key));
                params.put("name", inputName.getText().toString().trim());
                params.put("email", inputEmail.getText().toString().trim());
                params.put("phone", inputCc.getFullNumber());
                params.put("password", password);
                // Both entries carry the same value, since validate already required them to
                // match.
                params.put("password2", password);
                // The spinner position is read at send time. The empty check covers a state list
                // that never loaded.
                params.put("state_id", stateIds.isEmpty() ? "" : stateIds.get(spinnerState.getSelectedItemPosition()));
                params.put("language", language);
                apiService.signup(params).enqueue(new JsonAnswer(SignupActivity.this) {
                    @Override
                    protected void onAnswer(JSONObject answer) {
                        JsonAnswer.toast(SignupActivity.this, getString(R.string.signin_account_created));
                        finish();
                    }
                });
            }

            @Override
            public void onFailure(Call<SignupItem> call, Throwable t) {
                JsonAnswer.toast(SignupActivity.this, getString(R.string.something_went_wrong));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen the same way the back button does.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

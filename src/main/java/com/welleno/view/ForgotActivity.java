package com.welleno.view;

import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.hbb20.CountryCodePicker;
import com.welleno.R;
import com.welleno.helper.MooHelper;
import com.welleno.services.APIService;
import com.welleno.services.RestAPIClient;

import org.json.JSONObject;

/**
 * Password reset: a code is sent by SMS (or e-mail) and confirmed, then ChangePassActivity sets
 * the new password with that phone (or e-mail) and code.
 */
public class ForgotActivity extends BaseActivity {
    private CountryCodePicker inputCc;
    private EditText inputCode, inputEmail;
    private APIService apiService;
    private String language;
    /**
     * Where the last code went: null before one is sent.
     */
    private String address;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.forgot_password);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        inputCc = findViewById(R.id.input_cc);
        inputCc.registerCarrierNumberEditText(findViewById(R.id.input_phone));
        inputCode = findViewById(R.id.input_code);
        inputEmail = findViewById(R.id.input_email);
        apiService = RestAPIClient.getClient(getApplicationContext()).create(APIService.class);
        language = MooHelper.getInstance().getISO3Country(getApplicationContext());

        findViewById(R.id.btnSendCode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inputCc.isValidFullNumber()) {
                    sms(inputCc.getFullNumber(), "");
                } else {
                    JsonAnswer.toast(ForgotActivity.this, getString(R.string.login_error_phone));
                }
            }
        });
        findViewById(R.id.btnSendEmail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                email();
            }
        });
        findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = inputCode.getText().toString().trim();
                if (address == null || code.isEmpty()) {
                    inputCode.setError(getString(R.string.signin_code_required));
                } else if (address.contains("@")) {
                    changePassword(code);
                } else {
                    sms(address, code);
                }
            }
        });
    }

    /**
     * An empty code asks for an SMS; a code is checked, then the new password is asked for.
     */
    private void sms(final String phone, final String code) {
        apiService.requestSmsForgotPassword(language).enqueue(new JsonAnswer(this) {
            @Override
            protected void onAnswer(JSONObject answer) throws Exception {
                String key = answer.getString("key");
                apiService.confirmSmsForgotPassword(MooHelper.md5(MooHelper.getInstance().getApiKey() + key), key, phone, code, "1", language)
                        .enqueue(new JsonAnswer(ForgotActivity.this) {
                            @Override
                            protected void onAnswer(JSONObject answer) {
                                address = phone;
                                if (code.isEmpty()) {
                                    toast(ForgotActivity.this, answer.optString("message"));
                                } else {
                                    changePassword(code);
                                }
                            }
                        });
            }
        });
    }

    private void email() {
        final String email = inputEmail.getText().toString().trim();
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            JsonAnswer.toast(this, getString(R.string.login_error_email));
            return;
        }
        apiService.requestForgotPassword(language).enqueue(new JsonAnswer(this) {
            @Override
            protected void onAnswer(JSONObject answer) throws Exception {
                String key = answer.getString("key");
                apiService.confirmForgotPassword(MooHelper.md5(MooHelper.getInstance().getApiKey() + key), key, email, language)
                        .enqueue(new JsonAnswer(ForgotActivity.this) {
                            @Override
                            protected void onAnswer(JSONObject answer) {
                                address = email;
                                toast(ForgotActivity.this, answer.optString("message"));
                            }
                        });
            }
        });
    }

    private void changePassword(String code) {
        Intent intent = new Intent(this, ChangePassActivity.class);
        intent.putExtra("phone", address);
        intent.putExtra("code", code);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

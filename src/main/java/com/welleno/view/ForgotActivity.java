package com.welleno.view;

import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.hbb20.CountryCodePicker;
import com.welleno.R;
import com.welleno.helper.MooHelper;
import com.welleno.services.APIService;
import com.welleno.services.RestAPIClient;

import org.json.JSONObject;

/**
 * Password reset. By phone: a code is sent by SMS and confirmed, then ChangePassActivity sets the
 * new password with that phone and code. By e-mail: the server mails a reset link.
 */
public class ForgotActivity extends BaseActivity {
    private CountryCodePicker inputCc;
    private EditText inputCode, inputEmail;
    private APIService apiService;
    private String language;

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

        findViewById(R.id.btnSendCode).setOnClickListener(v -> sms(""));
        findViewById(R.id.btnConfirm).setOnClickListener(v -> {
            String code = inputCode.getText().toString().trim();
            if (code.isEmpty()) {
                inputCode.setError(getString(R.string.signin_code_required));
            } else {
                sms(code);
            }
        });
        findViewById(R.id.btnSendEmail).setOnClickListener(v -> email());
    }

    /**
     * An empty code asks for an SMS; a code confirms it and moves on to the new password.
     */
    private void sms(final String code) {
        if (!inputCc.isValidFullNumber()) {
            toast(getString(R.string.login_error_phone));
            return;
        }
        final String phone = inputCc.getFullNumber();
        apiService.requestSmsForgotPassword(language).enqueue(new JsonAnswer(ForgotActivity.this) {
            @Override
            void onAnswer(JSONObject answer) throws Exception {
                String key = answer.getString("key");
                apiService.confirmSmsForgotPassword(MooHelper.md5(MooHelper.getInstance().getApiKey() + key), key, phone, code, "1", language)
                        .enqueue(new JsonAnswer(ForgotActivity.this) {
                            @Override
                            void onAnswer(JSONObject answer) {
                                if (code.isEmpty()) {
                                    toast(getString(R.string.signin_code_sent));
                                    return;
                                }
                                Intent intent = new Intent(ForgotActivity.this, ChangePassActivity.class);
                                intent.putExtra("phone", phone);
                                intent.putExtra("code", code);
                                startActivity(intent);
                                finish();
                            }
                        });
            }
        });
    }

    private void email() {
        final String email = inputEmail.getText().toString().trim();
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            toast(getString(R.string.login_error_email));
            return;
        }
        apiService.requestForgotPassword(language).enqueue(new JsonAnswer(ForgotActivity.this) {
            @Override
            void onAnswer(JSONObject answer) throws Exception {
                String key = answer.getString("key");
                apiService.confirmForgotPassword(MooHelper.md5(MooHelper.getInstance().getApiKey() + key), key, email, language)
                        .enqueue(new JsonAnswer(ForgotActivity.this) {
                            @Override
                            void onAnswer(JSONObject answer) {
                                toast(answer.optString("message", getString(R.string.signin_email_sent)));
                            }
                        });
            }
        });
    }

    private void toast(String text) {
        JsonAnswer.toast(this, text);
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

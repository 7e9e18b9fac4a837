/*
 * Signs a user in by email or by phone number plus password, then sends them to the screen their
 * account state calls for. onCreate first carries out a logout request by clearing the local
 * singletons, preferences and database. It then restores a saved token and skips the form when
 * that token parses. The login button runs validate, which fills the value fields that the request
 * reads. The response is routed by flags in the returned token. One route goes through
 * getStaffStore, which records the staff flags and store choice that onCreate and the store
 * selection screen read later.
 */
package com.welleno.view;

import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.hbb20.CountryCodePicker;
import com.welleno.R;
import com.welleno.data.Cart;
import com.welleno.data.Categories;
import com.welleno.data.Token;
import com.welleno.data.Viewer;
import com.welleno.db.DbHelper;
import com.welleno.helper.GcmManager;
import com.welleno.helper.MooHelper;
import com.welleno.helper.StorePreferences;
import com.welleno.model.StoreItem;
import com.welleno.services.APIService;
import com.welleno.services.RestAPIClient;
import com.welleno.view.home.MainActivity;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends BaseActivity {

    private EditText eEmail, ePhone, ePassword;
    private TextView tErrorEmail, tErrorPhone, tErrorPassword;
    private CountryCodePicker codeText;
    /**
     * False means phone mode. Only the radio listener changes it, and validate picks its branch
     * from it, so the form counts as phone login until the first radio button is checked.
     */
    private Boolean input_email = false;
    /**
     * Filled by validate on each login tap and read by the request right after it. Email mode
     * blanks phoneValue, while phone mode puts the number in both fields.
     */
    private String emailValue = "", phoneValue = "", passwordValue = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        // Must follow setContentView, because it looks up the radio buttons and the phone views in
        // the inflated layout.
        initLoginType();

        eEmail = findViewById(R.id.email);
        tErrorEmail = findViewById(R.id.email_error_message);

        ePassword = findViewById(R.id.password);
        tErrorPassword = findViewById(R.id.password_error_message);

        ePhone = findViewById(R.id.input_phone);
        tErrorPhone = findViewById(R.id.phone_error_message);

        codeText = findViewById(R.id.input_cc);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            // This runs before the saved token check below, so a logout request clears the cart,
            // token, viewer, categories, preferences and database first.
            if (extras.getInt("logout", 0) != 0) {

                StorePreferences.getInstance().deleteAll();

                Cart.getInstance().clear();
                Token.getInstance().clear();
                Viewer.getInstance().clear();

                Categories.getInstance().clear();
                DbHelper db = new DbHelper(this);
                db.clear();
            }

            // This extra only shows a message; nothing is cleared unless "logout" is also set.
            if (extras.getInt("force_logout", 0) != 0)
                Toast.makeText(LoginActivity.this, getResources().getString(R.string.account_delete_error), Toast.LENGTH_SHORT).show();
        }

        // check token
        String tokenString = StorePreferences.getInstance().get("TOKEN", "");
        // The token is written by a successful login below. If it does not parse, the stack trace
        // is printed and the login form stays in use.
        if (!tokenString.isEmpty()) {
            try {
                JSONObject tokenObject = new JSONObject(tokenString);
                Token.getInstance().set(tokenObject);

                // A staff account with no chosen store must pick one before it reaches the main
                // screen; getStaffStore sets both values.
                if(MooHelper.getInstance().getIsStaff(getApplicationContext()) && MooHelper.getInstance().getSelectStore(getApplicationContext()) == null){
                    Intent intent = new Intent(LoginActivity.this, SelectStoreActivity.class);
                    startActivity(intent);
                    // finish only schedules the close, so the rest of onCreate still runs and
                    // wires the listeners.
                    finish();
                }else {
                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Button btn_login = findViewById(R.id.login);
        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(validate()) {
                    APIService mService = RestAPIClient.getClient(getBaseContext()).create(APIService.class);
                    // In phone mode the first argument holds "+" and the full number while the
                    // second holds the full number, so both carry the phone.
                    Call<JsonObject> mCall = mService.login(emailValue, phoneValue, passwordValue);

                    mCall.enqueue(new Callback<JsonObject>() {
                        @Override
                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                            try {

                                // Only 200 counts as success. Any other code shows the server's
                                // "message" field from the error body. Parse errors show that
                                // something went wrong; network failures end without any feedback.
                                if (response.code() == 200) {

                                    // get login info
                                    JSONObject tokenObject = new JSONObject(response.body().toString());
                                    // The token singleton is filled from the body and then written
                                    // back to preferences, which lets the token check in onCreate
                                    // skip this form on the next launch.
                                    Token.getInstance().set(tokenObject);

                                    StorePreferences.getInstance().put("TOKEN", Token.getInstance().toJSON());

                                    // GCM - Save Device Token on BE for notification
                                    GcmManager gcmMgr = new GcmManager(LoginActivity.this);
                                    gcmMgr.initGCM();

                                    // Hides the soft keyboard from whichever view has focus before
                                    // the screen is left; nothing is done when no view is focused.
                                    View view = getCurrentFocus();
                                    if (view != null) {
                                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                    }

                                    // check if confirm_account is neccessary >> redirect again
                                    if (tokenObject.has("confirmed_account") && tokenObject.getString("confirmed_account").equals("0")) {
                                        Intent i = new Intent(getApplicationContext(), ConfirmAccountActivity.class);

                                        // CLEAR_TASK with NEW_TASK empties the back stack, so Back
                                        // cannot return to the login form.
                                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(i);
                                        finish();
                                    } else if (tokenObject.has("allow_epos") && tokenObject.getString("allow_epos").equals("true")) {

                                        // Expects has_own_store whenever user_type is "user".
                                        // Without it, getString throws into the catch below, which
                                        // says that something went wrong, and no screen opens.
                                        if (tokenObject.has("user_type") && tokenObject.getString("user_type").equals("user") && tokenObject.getString("has_own_store").equals("0")) {

                                            // Stores a renewal flag through MooHelper before the
                                            // subscription screen opens.
                                            MooHelper.getInstance().setRenewExpiredProcess(getApplicationContext(), true);

                                            Intent i = new Intent(getApplicationContext(), SubscriptionActivity.class);
                                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);

                                            startActivity(i);
                                            finish();
                                        }else {

                                            // getStaffStore opens the next screen itself once the
                                            // store list arrives.
                                            getStaffStore();
                                        }
                                    } else if (tokenObject.has("user_type") && tokenObject.getString("user_type").equals("user")) {

                                        Intent i = new Intent(getApplicationContext(), SubscriptionActivity.class);

                                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(i);
                                        finish();
                                    } else {

                                        // Only tokens that match none of the checks above end up
                                        // here.
                                        Intent i = new Intent(getApplicationContext(), CreateStoreActivity.class);

                                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(i);
                                        finish();
                                    }

                                } else {
                                    // An error body that is not JSON throws into the catch, which
                                    // shows the generic message.
                                    JSONObject error = new JSONObject(response.errorBody().string());

                                    Toast.makeText(LoginActivity.this, error.optString("message"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                Toast.makeText(LoginActivity.this, getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<JsonObject> call, Throwable t) {

                        }
                    });
                }
            }
        });

        findViewById(R.id.signup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The login screen is not finished, so Back from sign-up returns to it.
                Intent intent = new Intent(LoginActivity.this, SignupActivity.class);
                startActivity(intent);
            }
        });

        TextView link_forgot = findViewById(R.id.link_forgot);

        link_forgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(LoginActivity.this, ForgotActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Links the phone field to the country code picker and switches the form between email and
     * phone input. Both radio buttons share one listener, which also keeps input_email in step
     * with the visible section.
     */
    private void initLoginType() {

        EditText phone = findViewById(R.id.input_phone);
        CountryCodePicker cc = findViewById(R.id.input_cc);
        // After this link, the picker's getFullNumber and isValidFullNumber read what is typed in
        // the phone field.
        cc.registerCarrierNumberEditText(phone);

        RadioButton radioEmail = findViewById(R.id.radio_a);
        RadioButton radioPhone = findViewById(R.id.radio_b);

        CompoundButton.OnCheckedChangeListener radioListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // If the state is 'on'
                if (isChecked) {

                    View contentPhone = findViewById(R.id.content_phone);
                    View contentEmail = findViewById(R.id.content_email);

                    // Unchecking the other button also calls this listener, but with isChecked
                    // false, so only the newly checked button changes the layout.
                    if ((buttonView.getId() == R.id.radio_a)) {

                        contentPhone.setVisibility(View.GONE);
                        contentEmail.setVisibility(View.VISIBLE);

                        input_email = true;

                    } else {
                        input_email = false;

                        contentPhone.setVisibility(View.VISIBLE);
                        contentEmail.setVisibility(View.GONE);
                    }
                }
            }
        };
        radioEmail.setOnCheckedChangeListener(radioListener);
        radioPhone.setOnCheckedChangeListener(radioListener);
    }

    /**
     * Reads all three inputs into the value fields, checks the fields that the current mode needs,
     * and shows or hides each error label. Returns true only when every check passes.
     */
    public Boolean validate() {

        emailValue = eEmail.getText().toString().trim();
        passwordValue = ePassword.getText().toString().trim();
        // Read in both modes, but the email branch blanks it afterwards.
        phoneValue = codeText.getFullNumber();

        Boolean good = true;

        if (input_email) {

            if (emailValue.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(emailValue).matches()) {

                tErrorEmail.setText(getResources().getString(R.string.login_error_email));
                tErrorEmail.setVisibility(View.VISIBLE);

                good = false;
            } else {
                tErrorEmail.setText(null);
                tErrorEmail.setVisibility(View.GONE);
            }
            phoneValue = "";

        } else {

            // The picker checks the typed number against the selected country.
            if (!codeText.isValidFullNumber()) {

                tErrorPhone.setText(getResources().getString(R.string.login_error_phone));
                tErrorPhone.setVisibility(View.VISIBLE);

                good = false;
            } else {

                tErrorPhone.setText(null);
                tErrorPhone.setVisibility(View.GONE);

                // For example, if getFullNumber returns "441234567890", the email value sent is
                // "+441234567890".
                emailValue = "+"+codeText.getFullNumber();
            }
        }

        // The password is trimmed first, so a password of spaces alone counts as empty.
        if (passwordValue.isEmpty()) {

            tErrorPassword.setText(getResources().getString(R.string.login_error_password));
            tErrorPassword.setVisibility(View.VISIBLE);

            good = false;
        } else {

            tErrorPassword.setText(null);
            tErrorPassword.setVisibility(View.GONE);
        }

        // Every check runs even after one fails, so all error labels show at once.
        return good;
    }

    /**
     * Fetches the stores linked to the account and picks the next screen from how many come back.
     */
    private void getStaffStore(){

        // With no connection this returns without a message, so the user stays on the form with
        // the token already saved.
        if(!MooHelper.getInstance().checkInternet(LoginActivity.this))
            return;

        // The token check runs on a new thread, and the result is delivered on the main thread, so
        // accept can start activities and show toasts.
        Token.getInstance().makeSureNotExpires(this)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Throwable {

                        APIService mService = RestAPIClient.getClient(getApplicationContext()).create(APIService.class);
                        // The access token is read from the singleton after the check has run, not
                        // from the emitted string.
                        Call<JsonArray> mCall = mService.getStaffStore(Token.getInstance().getAccessToken());

                        mCall.enqueue(new Callback<JsonArray>() {
                            @Override
                            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {

                                try{
                                    // A TypeToken keeps the generic element type that Gson needs
                                    // to build StoreItem objects.
                                    Type listType = new TypeToken<List<StoreItem>>(){}.getType();
                                    ArrayList<StoreItem> list = new Gson().fromJson(response.body().toString(),listType);

                                    // More than one store: the list is saved and the user picks
                                    // one. Exactly one: that store is chosen automatically. None:
                                    // the user goes to the main screen without staff state. A null
                                    // body throws into the catch, which says that something went
                                    // wrong, and nothing opens.
                                    if(list.size()>1){
                                        // The list is saved for SelectStoreActivity, and no store
                                        // is chosen yet, so the check in onCreate also routes here
                                        // on a later launch.
                                        MooHelper.getInstance().setStaffStore(getApplicationContext(),list);
                                        MooHelper.getInstance().setIsStaff(getApplicationContext(),true);

                                        Intent intent = new Intent(LoginActivity.this, SelectStoreActivity.class);
                                        startActivity(intent);
                                        finish();
                                    }else{
                                        if(list.size() == 1){
                                            MooHelper.getInstance().setIsStaff(getApplicationContext(),true);
                                            MooHelper.getInstance().setSelectStore(getApplicationContext(), list.get(0));
                                        }

                                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                                        // Passes the same button_login extra that
                                        // SelectStoreActivity sends.
                                        intent.putExtra("button_login", true);
                                        startActivity(intent);

                                        finish();
                                    }

                                }catch(Exception ex){
                                    Toast.makeText(LoginActivity.this, getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                }

                            }

                            @Override
                            public void onFailure(Call<JsonArray> call, Throwable t) {

                            }
                        });
                    }
                });
    }
}

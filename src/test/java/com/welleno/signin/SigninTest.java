/*
 * Robolectric tests that drive the sign-in screens through their real views against the Backend
 * class: sign-up, login by phone or email, account confirmation, password reset, store choice for
 * staff, token refresh and logout. Each test starts from TestSupport.freshStart and then builds
 * only the activities it needs. The helpers fill fields by view id, click buttons, and poll with
 * TestSupport.waitUntil until an asynchronous answer shows. started and logIn take the next
 * started-activity intent off the application shadow, so each started screen is taken once, in the
 * order the app started them. Codes sent by SMS or email are read back with Backend.lastCode.
 */
package com.welleno.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.welleno.R;
import com.welleno.TestSupport;
import com.welleno.backend.Backend;
import com.welleno.data.Cart;
import com.welleno.data.Token;
import com.welleno.db.DbHelper;
import com.welleno.helper.MooHelper;
import com.welleno.helper.StorePreferences;
import com.welleno.services.APIService;
import com.welleno.services.RestAPIClient;
import com.welleno.view.ChangePassActivity;
import com.welleno.view.ConfirmAccountActivity;
import com.welleno.view.CreateStoreActivity;
import com.welleno.view.ForgotActivity;
import com.welleno.view.LoginActivity;
import com.welleno.view.SelectStoreActivity;
import com.welleno.view.SignupActivity;
import com.welleno.view.SplashActivity;
import com.welleno.view.SubscriptionActivity;
import com.welleno.view.home.MainActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** The sign-in jobs, each from its start against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class SigninTest {
    /**
     * The number for sign-up and phone login. The Backend keys its codes by "+91" followed by this
     * number, as the lastCode calls show.
     */
    private static final String PHONE = "9876543210";
    private Application app;

    @Before
    public void setUp() {
        // Runs before the application is read or any screen or API client is built.
        TestSupport.freshStart();
        app = RuntimeEnvironment.getApplication();
    }

    /** The next screen that the app starts, which must be of this class. */
    private Intent started(Class<?> screen) {
        // Peeking first leaves the intent in place while waiting, because the start comes only
        // after an asynchronous answer.
        TestSupport.waitUntil(screen.getSimpleName(), () -> shadowOf(app).peekNextStartedActivity() != null);
        // Taking the intent removes it, so a later call sees the screen started after this one.
        Intent next = shadowOf(app).getNextStartedActivity();
        // Compares full class names, so the test fails if another screen started, for example
        // MainActivity where SubscriptionActivity was expected.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    private void toast(String text) {
        // Matches the text exactly. An older toast with other text keeps the wait going, but
        // nothing resets the latest toast, so a repeated text matches at once.
        TestSupport.waitUntil("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Sets the text directly, with no key events, before the button click reads it.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * A null email logs in by phone with PHONE. The intent of whichever screen starts is returned
     * without a class check, so each caller asserts the route it expects.
     */
    private Intent logIn(String emailOrNull, String password) {
        // The form of a device on which nobody is signed in.
        StorePreferences.getInstance().delete("TOKEN");
        // setup runs the activity through create, start and resume, so its views exist before they
        // are filled.
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        if (emailOrNull != null) {
            // Switches the form to the email field. Without this click the phone field is used, as
            // the field-check test shows.
            login.findViewById(R.id.radio_a).performClick();
            type(login, R.id.email, emailOrNull);
        } else {
            type(login, R.id.input_phone, PHONE);
        }
        type(login, R.id.password, password);
        login.findViewById(R.id.login).performClick();
        // Waits for the answer's screen the same way started does, but takes it without checking
        // its class.
        TestSupport.waitUntil("login answer", () -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Registers a new account through SignupActivity with PHONE and the password "secret1". The
     * account is done once the screen finishes.
     */
    private void signUp(String email) {
        Activity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        // The states arrive asynchronously, so typing and submitting wait until the state spinner
        // has at least one entry.
        TestSupport.waitUntil("states", () -> ((Spinner) signup.findViewById(R.id.spinnerState)).getCount() > 0);
        type(signup, R.id.input_name, "Bob");
        type(signup, R.id.input_email, email);
        type(signup, R.id.input_phone, PHONE);
        type(signup, R.id.input_password, "secret1");
        type(signup, R.id.input_verify_password, "secret1");
        signup.findViewById(R.id.btnSignup).performClick();
        TestSupport.waitUntil("sign-up", signup::isFinishing);
    }

    /**
     * Logs in through the API without any screen. Retrofit gives a null body for a refused answer,
     * so a wrong password yields null and a right one yields the answer's JSON text.
     */
    private String session(String email, String password) throws Exception {
        JsonObject answer = RestAPIClient.getClient(app).create(APIService.class).login(email, "", password).execute().body();
        return answer == null ? null : answer.toString();
    }

    @Test
    public void signUpLogInByPhoneAndConfirmBySms() {
        signUp("bob@shop.test");
        // A freshly signed-up account that has not been confirmed is routed by login to the
        // confirmation screen.
        assertEquals(ConfirmAccountActivity.class.getName(), logIn(null, "secret1").getComponent().getClassName());

        Activity confirm = Robolectric.buildActivity(ConfirmAccountActivity.class).setup().get();
        confirm.findViewById(R.id.btnSendSms).performClick();
        toast(app.getString(R.string.signin_code_sent));
        // The code is the last one the Backend issued for the phone number with its "+91" prefix.
        type(confirm, R.id.input_code, Backend.lastCode("+91" + PHONE));
        confirm.findViewById(R.id.btnConfirm).performClick();
        started(SubscriptionActivity.class);
    }

    @Test
    public void confirmByEmail() {
        signUp("carl@shop.test");
        logIn("carl@shop.test", "secret1");
        Activity confirm = Robolectric.buildActivity(ConfirmAccountActivity.class).setup().get();
        confirm.findViewById(R.id.btnSendEmail).performClick();
        toast(app.getString(R.string.signin_code_sent));
        // A code that was not issued is refused with the server's message. The screen stays open,
        // so a second try with the real code still works.
        type(confirm, R.id.input_code, "000000");
        confirm.findViewById(R.id.btnConfirm).performClick();
        toast("Invalid or expired code");
        type(confirm, R.id.input_code, Backend.lastCode("carl@shop.test"));
        confirm.findViewById(R.id.btnConfirm).performClick();
        started(SubscriptionActivity.class);
    }

    @Test
    public void logInByEmailStoresTokenAndGoesToMain() {
        Backend.addUser("ann@shop.test", "secret1", "Ann's shop");
        Intent next = logIn("ann@shop.test", "secret1");
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The button_login extra marks the arrival at the main screen from the login button.
        assertTrue(next.getBooleanExtra("button_login", false));
        // The stored TOKEN is a JSON text that holds the access token that Token now has in
        // memory.
        assertTrue(StorePreferences.getInstance().get("TOKEN", "").contains(Token.getInstance().getAccessToken()));
        // An owner on the Free plan: a relaunch goes to the main screen.
        Robolectric.buildActivity(SplashActivity.class).setup();
        started(MainActivity.class);
    }

    @Test
    public void logInRoutesByTheAnswer() {
        // A null store name makes accounts without a store. One of them is then marked as paid.
        Backend.addUser("new@shop.test", "secret1", null);
        Backend.addUser("paid@shop.test", "secret1", null);
        Backend.setPaid("paid@shop.test", true);
        // Unpaid with no store leads to the plans. Paid with no store leads to store creation.
        assertEquals(SubscriptionActivity.class.getName(), logIn("new@shop.test", "secret1").getComponent().getClassName());
        // The token is stored, yet a relaunch routes by the account too.
        Robolectric.buildActivity(SplashActivity.class).setup();
        started(SubscriptionActivity.class);
        assertEquals(CreateStoreActivity.class.getName(), logIn("paid@shop.test", "secret1").getComponent().getClassName());
    }

    @Test
    public void logInFormChecksEachFieldAndShowsTheServersMessage() {
        Backend.addUser("ann@shop.test", "secret1", "Ann's shop");
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // "12" is too short for a phone, and the password is empty, so both error texts are
        // filled.
        type(login, R.id.input_phone, "12");
        login.findViewById(R.id.login).performClick();
        assertEquals(app.getString(R.string.login_error_phone), ((TextView) login.findViewById(R.id.phone_error_message)).getText().toString());
        assertEquals(app.getString(R.string.login_error_password), ((TextView) login.findViewById(R.id.password_error_message)).getText().toString());

        login.findViewById(R.id.radio_a).performClick();
        type(login, R.id.email, "ann@");
        type(login, R.id.password, "secret1");
        login.findViewById(R.id.login).performClick();
        // "ann@" is not a valid email, so its error shows, while the password error is hidden
        // because "secret1" is accepted.
        assertEquals(View.VISIBLE, login.findViewById(R.id.email_error_message).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.password_error_message).getVisibility());

        type(login, R.id.email, "ann@shop.test");
        type(login, R.id.password, "wrong1");
        login.findViewById(R.id.login).performClick();
        // Here the form passes its own checks and the server refuses it, so its message is toasted
        // and no token is stored.
        toast("Invalid username or password");
        assertEquals("", StorePreferences.getInstance().get("TOKEN", ""));
    }

    @Test
    public void forgotPasswordBySms() throws Exception {
        signUp("bob@shop.test");
        Activity forgot = Robolectric.buildActivity(ForgotActivity.class).setup().get();
        type(forgot, R.id.input_phone, PHONE);
        forgot.findViewById(R.id.btnSendCode).performClick();
        // The toast names the full number, with its "+91" prefix.
        toast("A code was sent to +91" + PHONE);
        type(forgot, R.id.input_code, Backend.lastCode("+91" + PHONE));
        forgot.findViewById(R.id.btnConfirm).performClick();

        // Built from the intent that ForgotActivity started, so it carries the phone and code
        // extras that the change needs.
        Activity change = Robolectric.buildActivity(ChangePassActivity.class, started(ChangePassActivity.class)).setup().get();
        type(change, R.id.input_password, "newpass1");
        type(change, R.id.input_verify_password, "newpass1");
        change.findViewById(R.id.send).performClick();
        TestSupport.waitUntil("password changed", change::isFinishing);
        // Afterwards only the new password opens a session.
        assertTrue(session("bob@shop.test", "newpass1") != null);
        assertNull(session("bob@shop.test", "secret1"));
    }

    @Test
    public void aRefusedPasswordChangeKeepsTheScreenAndThePassword() throws Exception {
        signUp("bob@shop.test");
        // The code "000000" was never issued, so the server refuses the change.
        Intent intent = new Intent(app, ChangePassActivity.class).putExtra("phone", "+91" + PHONE).putExtra("code", "000000");
        Activity change = Robolectric.buildActivity(ChangePassActivity.class, intent).setup().get();
        type(change, R.id.input_password, "newpass1");
        type(change, R.id.input_verify_password, "newpass1");
        change.findViewById(R.id.send).performClick();
        toast(app.getString(R.string.something_went_wrong));
        // The refused screen stays open so the user can try again, and the old password still
        // works.
        assertFalse(change.isFinishing());
        assertTrue(session("bob@shop.test", "secret1") != null);
    }

    @Test
    public void staffPicksOneOfSeveralStoresAndARelaunchAsksAgainUntilThen() {
        // Staff with two stores: login must ask which one to use.
        Backend.addStaff("sam@shop.test", "secret1", "North", "South");
        Intent picker = logIn("sam@shop.test", "secret1");
        assertEquals(SelectStoreActivity.class.getName(), picker.getComponent().getClassName());
        // A relaunch goes through SplashActivity, which again routes to the picker while no store
        // has been chosen.
        Robolectric.buildActivity(SplashActivity.class).setup();
        started(SelectStoreActivity.class);

        Activity select = Robolectric.buildActivity(SelectStoreActivity.class, picker).setup().get();
        ((Spinner) select.findViewById(R.id.spinnerStoreList)).setSelection(1);
        // The spinner's selection listener is delivered on the main looper, so the looper is idled
        // before Continue reads the choice.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        select.findViewById(R.id.btnContinue).performClick();
        started(MainActivity.class);
        // Position 1 is the second store given, "South".
        assertEquals("South", MooHelper.getInstance().getSelectStore(app).getName());
    }

    @Test
    public void staffWithOneStoreGetsItWithoutAsking() {
        // With only one store, login goes straight to the main screen and selects it.
        Backend.addStaff("sam@shop.test", "secret1", "North");
        assertEquals(MainActivity.class.getName(), logIn("sam@shop.test", "secret1").getComponent().getClassName());
        assertEquals("North", MooHelper.getInstance().getSelectStore(app).getName());
    }

    /**
     * Stores a token created 7200 s ago with a 3600 s lifetime, so it expired an hour before the
     * check. The created value is in seconds.
     */
    private void storeExpiredToken(String refreshToken) throws Exception {
        StorePreferences.getInstance().put("TOKEN", new JSONObject().put("access_token", "old").put("expires_in", 3600)
                .put("refresh_token", refreshToken).put("created", System.currentTimeMillis() / 1000 - 7200).toString());
    }

    @Test
    public void anExpiredTokenIsRefreshedBeforeTheWaitingCallsGoOn() throws Exception {
        Backend.addUser("ann@shop.test", "secret1", "Ann's shop");
        // The refresh token comes from a real session, so the Backend accepts the refresh.
        storeExpiredToken(new JSONObject(session("ann@shop.test", "secret1")).getString("refresh_token"));
        List<String> tokens = new CopyOnWriteArrayList<>();
        // Three calls at once, as the sync jobs make them: one refresh, and all wait for its token.
        for (int i = 0; i < 3; i++) {
            // Each subscription emits one access token into the thread-safe list.
            Token.getInstance().makeSureNotExpires(app).subscribe(tokens::add);
        }
        TestSupport.waitUntil("the tokens", () -> tokens.size() == 3);
        // The first token is a new one, and the first and third are equal, so the callers shared
        // one refreshed token.
        assertNotEquals("old", tokens.get(0));
        assertEquals(tokens.get(0), tokens.get(2));
        // After the looper is idle, no login screen has been started, so the refresh did not log
        // the user out.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).peekNextStartedActivity());
        // The refreshed token is accepted by the me call and has replaced the one in storage.
        assertEquals(200, RestAPIClient.getClient(app).create(APIService.class).me(tokens.get(0), "").execute().code());
        assertTrue(StorePreferences.getInstance().get("TOKEN", "").contains(tokens.get(0)));
    }

    @Test
    public void aRefusedRefreshGoesBackToLogin() throws Exception {
        // The Backend does not know the refresh token "unknown", so the refresh is refused.
        storeExpiredToken("unknown");
        Token.getInstance().makeSureNotExpires(app).subscribe();
        // The login screen is started with the logout extra set to 1.
        assertEquals(1, started(LoginActivity.class).getIntExtra("logout", 0));
    }

    @Test
    public void logOutWipesTheSession() throws Exception {
        Backend.addUser("new@shop.test", "secret1", null);
        logIn("new@shop.test", "secret1");
        // Leaves a cached FAQ entry and a customer id of 5, so the checks can see both being
        // wiped.
        DbHelper.getInstance(app).updateKey("faq", "[]");
        Cart.getInstance().setCustomerId(5);
        Activity plans = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        plans.onOptionsItemSelected(new RoboMenuItem(R.id.action_logout));

        // The checks come after the login screen is built from the started intent, so they cover
        // what the logout and that screen's setup clear together.
        Robolectric.buildActivity(LoginActivity.class, started(LoginActivity.class)).setup();
        assertEquals("", StorePreferences.getInstance().get("TOKEN", ""));
        assertEquals("", Token.getInstance().getAccessToken());
        assertNull(DbHelper.getInstance(app).getDataByKey("faq"));
        assertEquals(0, (int) Cart.getInstance().getCustomerId());
    }

    @Test
    public void aRefusedTokenLogsOutWithItsMessage() throws Exception {
        Backend.addUser("new@shop.test", "secret1", null);
        // Sets in memory an access token that the Backend does not accept.
        Token.getInstance().set(new JSONObject().put("access_token", "revoked").put("expires_in", 3600).put("refresh_token", "r"));
        // Building this screen sends a call with the token, and the refusal starts the login
        // screen.
        Robolectric.buildActivity(CreateStoreActivity.class).setup();
        Intent login = started(LoginActivity.class);
        // The login screen gets force_logout set to 1, and its setup toasts account_delete_error.
        assertEquals(1, login.getIntExtra("force_logout", 0));
        Robolectric.buildActivity(LoginActivity.class, login).setup();
        assertEquals(app.getString(R.string.account_delete_error), ShadowToast.getTextOfLatestToast());
    }
}

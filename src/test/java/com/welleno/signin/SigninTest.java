package com.welleno.signin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.welleno.R;
import com.welleno.TestSupport;
import com.welleno.backend.Backend;
import com.welleno.view.LoginActivity;
import com.welleno.view.home.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SigninTest {

    @Before
    public void setUp() {
        TestSupport.freshStart();
    }

    private static Intent started(Class<?> screen) {
        TestSupport.waitUntil(screen.getSimpleName(), () -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(screen.getName());
        });
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void logInByEmail() {
        Backend.addUser("ann@shop.test", "secret1", "Ann's shop");
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.radio_a).performClick();
        ((EditText) login.findViewById(R.id.email)).setText("ann@shop.test");
        ((EditText) login.findViewById(R.id.password)).setText("secret1");
        login.findViewById(R.id.login).performClick();
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) { shadowOf(android.os.Looper.getMainLooper()).idle(); try { Thread.sleep(50);} catch (Exception e) {} }
        System.out.println("DBG token=" + com.welleno.helper.StorePreferences.getInstance().get("TOKEN", "") + " toast=" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast()
            + " next=" + shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() + " err=" + ((android.widget.TextView) login.findViewById(R.id.email_error_message)).getText()
            + " " + ((android.widget.TextView) login.findViewById(R.id.password_error_message)).getText());
        started(MainActivity.class);
    }
}

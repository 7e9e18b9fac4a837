/*
 * Starts the app through its launcher screen under Robolectric and checks where it routes. Without
 * a stored token it goes to the login screen, and with one it goes to the main screen. The second
 * test also sends a push that carries a URL through the messaging service. It checks that the page
 * opens exactly once, either from the tapped notification or on the next start on top of the main
 * screen. Each test begins from TestSupport.freshStart, and the application captured in setUp
 * records every activity start that the assertions inspect.
 */
package com.welleno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.google.firebase.messaging.RemoteMessage;
import com.welleno.backend.Backend;
import com.welleno.helper.StorePreferences;
import com.welleno.services.APIService;
import com.welleno.services.MyFirebaseMessagingService;
import com.welleno.services.RestAPIClient;
import com.welleno.view.LoginActivity;
import com.welleno.view.SplashActivity;
import com.welleno.view.WebViewActivity;
import com.welleno.view.home.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start in its host: the launcher routes, and the first screen is drawn to
 * target/screenshots/start.png (the README's start command runs this class).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {
    /**
     * Robolectric's application; its shadow queues each started activity's intent, which launch
     * and the assertions pop.
     */
    private Application app;

    @Before
    public void setUp() {
        // Must run before anything touches the app, so the backend and the app's singletons are
        // reset and no earlier test's state leaks in.
        TestSupport.freshStart();
        app = RuntimeEnvironment.getApplication();
    }

    /** Starts the launcher and returns the last screen that it opens. */
    private Intent launch() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The launcher opens its next screen asynchronously, so the main looper is run until an
        // intent is queued; peeking leaves the queue untouched.
        TestSupport.waitUntil("the next screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        // Popping removes the most recently started intent, so a later pop yields the one started
        // before it; storedTokenGoesStraightToMain relies on this when a page opens above the main
        // screen.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void firstStartShowsLogin() throws Exception {
        Intent next = launch();
        // No token is stored after freshStart, so the first start must route to login.
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        Activity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        View decor = login.getWindow().getDecorView();
        // The decor view was laid out by setup() within the configured screen, 360 by 640 dp at
        // xhdpi, which is 2 px per dp and so 720 by 1280 pixels.
        Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(picture));
        File file = new File("target/screenshots/start.png");
        // Creates target/screenshots if absent; otherwise opening the output stream would fail.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // compress returns false when encoding fails; the quality of 100 has no effect for the
            // lossless PNG format.
            assertTrue(picture.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
    }

    @Test
    public void storedTokenGoesStraightToMain() throws Exception {
        // The user exists only on the backend replacement; the real API client signs in against
        // it, and the response body is stored as the TOKEN preference, as a sign-in would leave
        // it.
        Backend.addUser("ann@shop.test", "secret1", "Ann's shop");
        StorePreferences.getInstance().put("TOKEN", RestAPIClient.getClient(app)
                .create(APIService.class).login("ann@shop.test", "", "secret1").execute().body().toString());
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());

        // A push with a URL, its notification tapped: the page opens, and the next start does not open it again.
        String url = app.getString(R.string.url_site) + "/news";
        // The push's data carries the page URL and a message; the builder's argument is only the
        // recipient.
        RemoteMessage push = new RemoteMessage.Builder("x").addData("notification_url", url).addData("message", "News").build();
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(push);
        // The first posted notification; its content intent is what a tap would fire.
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        // Starting the page from the notification's saved intent stands for the tap.
        Robolectric.buildActivity(WebViewActivity.class, shadowOf(shown.contentIntent).getSavedIntent()).setup();
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
        // Nothing else was started, so the tap used up the pending URL.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Not tapped: the next start opens its page on top, the one after the main screen alone.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(push);
        // This time the page is started after the main screen, so it is the intent popped first.
        Intent page = launch();
        assertEquals(url, page.getStringExtra(WebViewActivity.DATA_URL));
        // The main screen was started before the page and sits beneath it.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
        // The URL was consumed by that start, so the following start queues only the main screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}

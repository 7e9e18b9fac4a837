package com.welleno;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.squareup.picasso.PicassoProvider;
import com.welleno.backend.Backend;
import com.welleno.data.Cart;
import com.welleno.data.Categories;
import com.welleno.data.Coupons;
import com.welleno.data.Customers;
import com.welleno.data.Products;
import com.welleno.data.Token;
import com.welleno.data.Viewer;
import com.welleno.db.DbHelper;
import com.welleno.helper.MooHelper;
import com.welleno.services.RestAPIClient;
import com.welleno.view.home.MainActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * What every test of the app needs: the backend replacement running and empty, the app's
 * process-wide singletons as a fresh start leaves them, and a way to wait for work that Retrofit
 * finishes on OkHttp's threads.
 */
public final class TestSupport {

    private static final List<ActivityController<MainActivity>> MAINS = new ArrayList<>();

    private TestSupport() {
    }

    /** Call from @Before: a fresh backend and a freshly started app process. */
    public static void freshStart() {
        // A new process has no sync jobs running: main screens of an earlier test stop theirs.
        for (ActivityController<MainActivity> main : MAINS) {
            if (!main.get().isDestroyed()) {
                main.destroy();
            }
        }
        MAINS.clear();
        Backend.start();
        Backend.reset();
        // Retrofit picks its callback thread once, by the VM's name: the main looper, as on a device.
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, TestSupport.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
        // A new process starts without the singletons that an earlier test left behind.
        for (Class<?> type : new Class<?>[]{Token.class, Cart.class, Viewer.class, Categories.class,
                Products.class, Customers.class, Coupons.class, MooHelper.class, DbHelper.class,
                RestAPIClient.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                        && !field.getType().isPrimitive()) {
                    try {
                        field.setAccessible(true);
                        field.set(null, null);
                    } catch (ReflectiveOperationException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        // Robolectric does not create manifest providers, and Picasso.get() needs this one.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /**
     * Starts the main screen and waits out its sync jobs' first run, 3 s after the start, which
     * replaces the local customers and coupons with the downloaded ones.
     */
    public static ActivityController<MainActivity> startMain(Intent intent) {
        long started = System.currentTimeMillis();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MAINS.add(main);
        waitUntil("the sync jobs' first run", () -> System.currentTimeMillis() - started > 4500);
        return main;
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}

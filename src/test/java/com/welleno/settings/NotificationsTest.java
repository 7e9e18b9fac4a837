/*
 * Drives NotificationActivity against the Backend replacement, with orders created through the
 * orders package's Shop supplying the notifications. Push tests call MyFirebaseMessagingService
 * directly with built RemoteMessages. count pages through the backend independently of the screen,
 * to confirm what opening, deleting and clearing did. layout and scrollToEnd stand in for real
 * layout and flinging, since the screen loads more rows when its scroll listener sees the list
 * settle. Push tests read the posted Notification from the shadow NotificationManager and follow
 * the intent its tap would send.
 */
package com.welleno.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.welleno.R;
import com.welleno.TestSupport;
import com.welleno.backend.Backend;
import com.welleno.data.Token;
import com.welleno.orders.Shop;
import com.welleno.services.MyFirebaseMessagingService;
import com.welleno.view.NotificationActivity;
import com.welleno.view.SplashActivity;
import com.welleno.view.WebViewActivity;
import com.welleno.view.home.MainActivity;
import com.welleno.view.order.OrderDetailActivity;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The notifications screen against the backend, and push messages as the host hands them over. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    @Before
    public void setUp() {
        // Each test then signs in for itself.
        TestSupport.freshStart();
    }

    /** The backend's notifications, unread only or all, read page by page as the screen loads them. */
    private static int count(boolean unreadOnly) {
        // n keeps growing across pages; the loop ends at the first empty page.
        int n = 0;
        try {
            for (int page = 1; ; page++) {
                // Pages are numbered from 1, and each call is a blocking request.
                JsonArray notes = Shop.api().getNotification(Token.getInstance().getAccessToken(), "eng", page).execute().body();
                if (notes.size() == 0) return n;
                for (JsonElement note : notes) {
                    // With unreadOnly, only notes whose unread flag is true are counted; otherwise
                    // every note is.
                    if (!unreadOnly || note.getAsJsonObject().get("unread").getAsBoolean()) n++;
                }
            }
        } catch (IOException e) {
            // Rethrown unchecked so that count can be called inside waitUntil lambdas.
            throw new UncheckedIOException(e);
        }
    }

    private static void layout(ListView list) {
        list.measure(0, 0);
        // A fixed 480 by 800 area, so that the visible rows exist as children for getChildAt.
        list.layout(0, 0, 480, 800);
    }

    /** Scrolls to the last row and lets the list settle, as a fling to the end does. */
    private static void scrollToEnd(ListView list) {
        // Selects the last row, lays the list out, then reports the idle scroll state, which is
        // when the screen checks whether to load the next page.
        list.setSelection(list.getCount() - 1);
        layout(list);
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** Twelve orders' notifications, and their screen showing its first page. */
    private static NotificationActivity firstPageOfTwelve() throws Exception {
        Shop.signIn();
        for (int i = 1; i <= 12; i++) {
            // Order ids run o1 to o12 and codes run 101 to 1012.
            Shop.order("o" + i, "10" + i, "Cash", 1, 100 - i);
        }
        NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.list_result);
        // Row 0 is not a notification (its click further down clears them all), so 11 rows are the
        // first page before the other notes load.
        TestSupport.waitUntil("first page", () -> list.getAdapter() != null && list.getCount() == 11);
        return screen;
    }

    @Test
    public void pagesOpenAnOrderDeleteAndClear() throws Exception {
        NotificationActivity screen = firstPageOfTwelve();
        ListView list = screen.findViewById(R.id.list_result);
        scrollToEnd(list);
        // 13 rows are row 0 plus all 12 notes.
        TestSupport.waitUntil("second page", () -> list.getCount() == 13);
        // Scrolling at the end again loads nothing more: the count stays at 13.
        scrollToEnd(list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(13, list.getCount());

        list.setSelection(0);
        layout(list);
        // Row 1 is the newest note, for order o12; opening it marks it read, so unread drops from
        // 12 to 11.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("o12", open.getStringExtra(OrderDetailActivity.DATA_ORDER_ID));
        TestSupport.waitUntil("marked read", () -> count(true) == 11);

        // A long press on row 2 offers two choices; the one at position 1 deletes the note, taking
        // the backend to 11 notes and the list to 12 rows.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(2), 2, 2);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, dialog.getItems().size());
        RecyclerView choices = dialog.getRecyclerView();
        // Lays out the dialog's list so that the choice at position 1 has a holder to click.
        choices.measure(0, 0);
        choices.layout(0, 0, 480, 800);
        choices.findViewHolderForAdapterPosition(1).itemView.performClick();
        TestSupport.waitUntil("deleted", () -> count(false) == 11);
        assertEquals(12, list.getCount());

        layout(list);
        // Row 0's click removes every note on the backend, and the empty state appears.
        list.getChildAt(0).performClick();
        TestSupport.waitUntil("cleared", () -> count(false) == 0);
        assertTrue(screen.findViewById(R.id.text_no_result).isShown());
    }

    @Test
    public void aNextPageMissedOfflineIsLoadedOnTheNextScroll() throws Exception {
        NotificationActivity screen = firstPageOfTwelve();
        ListView list = screen.findViewById(R.id.list_result);
        // Keeps the live network so it can be restored; with no active network, the scroll toasts
        // internet_error instead of loading.
        ConnectivityManager network = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        scrollToEnd(list);
        assertEquals(screen.getString(R.string.internet_error), ShadowToast.getTextOfLatestToast());
        shadowOf(network).setActiveNetworkInfo(online);
        // The page missed while offline is requested by the next scroll.
        scrollToEnd(list);
        TestSupport.waitUntil("second page", () -> list.getCount() == 13);
    }

    @Test
    public void aFailedFirstPageSaysSoAndShowsTheEmptyState() throws Exception {
        Shop.signIn();
        // Makes the endpoint the screen reads fail, so the first load toasts something_went_wrong
        // and leaves the empty state showing.
        Backend.fail("GET api/notification/me/show", -1);
        NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        TestSupport.waitUntil("the failure", () -> screen.getString(R.string.something_went_wrong).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(screen.findViewById(R.id.text_no_result).isShown());
    }

    /**
     * data holds key and value pairs in turn, and an odd count throws at data[i + 1]. The result
     * is the notification the manager holds under id 0.
     */
    private static Notification push(String... data) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("x");
        for (int i = 0; i < data.length; i += 2) {
            message.addData(data[i], data[i + 1]);
        }
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(message.build());
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(0);
    }

    private static Intent tap(Notification notification) {
        // The intent saved in the notification's content PendingIntent is what a tap on it would
        // launch.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void pushForAnOrderOpensItAndPushWithAUrlOpensThePage() throws Exception {
        Shop.signIn();
        Shop.order("o1", "1001", "Cash", 1, 0);
        // The message contains bold tags, which the content text shows stripped: "New order
        // #1001".
        Notification order = push("notification_action", "create_order", "notification_param", "o1",
                "message", "New order <b>#1001</b>");
        assertEquals("New order #1001", shadowOf(order).getContentText().toString());
        OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class, tap(order)).setup().get();
        TestSupport.waitUntil("order shown", () -> "1001".equals(Shop.text(detail, R.id.code)));

        // A page under the site's own base URL opens in WebViewActivity with the URL passed as an
        // extra.
        String url = detail.getString(R.string.url_site) + "/news";
        Intent page = tap(push("notification_url", url, "message", "News"));
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(url, page.getStringExtra(WebViewActivity.DATA_URL));
    }

    @Test
    public void pushWithNoTokenInMemoryOpensTheOrderThroughTheLauncher() throws Exception {
        Shop.signIn();
        // With the in-memory token cleared, a tap goes through SplashActivity. The launcher starts
        // the order's detail and then MainActivity, in that order, before it finishes.
        Token.getInstance().clear();
        Intent tap = tap(push("notification_action", "create_order", "notification_param", "o7", "message", "New order"));
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, tap).setup().get();
        TestSupport.waitUntil("the launcher's start", splash::isFinishing);
        Intent order = shadowOf(splash).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), order.getComponent().getClassName());
        assertEquals("o7", order.getStringExtra(OrderDetailActivity.DATA_ORDER_ID));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}

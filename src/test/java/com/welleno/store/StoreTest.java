/*
 * Robolectric tests, with native graphics, for plan choice with coupons, payment gateways, store
 * creation and editing, the profile with its FAQ, saving the store QR code, and changing the cover
 * through a web page. signIn adds a user to the Backend and logs in through the API, setting Token
 * and the stored TOKEN the way the login screen leaves them. Tests then build screens and compare
 * what they show, or what the API returns, with what is expected. started takes the next
 * started-activity intent off the application shadow. toast resets the latest toast after a match,
 * so the same text can be waited for again.
 */
package com.welleno.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.welleno.R;
import com.welleno.TestSupport;
import com.welleno.backend.Backend;
import com.welleno.data.Token;
import com.welleno.data.Viewer;
import com.welleno.helper.MooHelper;
import com.welleno.helper.StorePreferences;
import com.welleno.helper.UtilsWebViewJS;
import com.welleno.model.Faq;
import com.welleno.model.StoreItem;
import com.welleno.services.APIService;
import com.welleno.services.RestAPIClient;
import com.welleno.view.CreateStoreActivity;
import com.welleno.view.GatewayActivity;
import com.welleno.view.SplashActivity;
import com.welleno.view.SubscriptionActivity;
import com.welleno.view.SubscriptionSuccessfulActivity;
import com.welleno.view.WebViewActivity;
import com.welleno.view.home.MainActivity;
import com.welleno.view.home.QrCodeActivity;
import com.welleno.view.home.adapter.FaqAdapter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** The store, profile and subscription jobs, each from its start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoreTest {
    /**
     * The server's message for an attempt while the account is unpaid. The gateway test waits for
     * it three times.
     */
    private static final String UNPAID = "Payment not completed";
    private Application app;
    /**
     * One API client per test, built in setUp, for signIn and direct checks.
     */
    private APIService api;

    @Before
    public void setUp() {
        TestSupport.freshStart();
        app = RuntimeEnvironment.getApplication();
        api = RestAPIClient.getClient(app).create(APIService.class);
    }

    /** Signs in as the login screen leaves it: the token set and stored. */
    private String signIn(String email, String storeName) throws Exception {
        // A null store name creates an account without a store.
        Backend.addUser(email, "secret1", storeName);
        JsonObject answer = api.login(email, "", "secret1").execute().body();
        // Converts the Gson answer into an org.json object for Token.
        Token.getInstance().set(new JSONObject(answer.toString()));
        StorePreferences.getInstance().put("TOKEN", Token.getInstance().toJSON());
        // The access token is returned for API calls and URL checks.
        return Token.getInstance().getAccessToken();
    }

    private Intent started(Class<?> screen) {
        TestSupport.waitUntil(screen.getSimpleName(), () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    private static void toast(String text) {
        TestSupport.waitUntil("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
        // Resetting after a match makes a second wait for the same text, such as UNPAID, see a new
        // toast rather than the old one.
        ShadowToast.reset();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private Activity plans() {
        Activity plans = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        // The plans load asynchronously. planContent becoming visible marks that they are in.
        TestSupport.waitUntil("plans", () -> plans.findViewById(R.id.planContent).getVisibility() == View.VISIBLE);
        return plans;
    }

    @Test
    public void choosePlanWithACoupon() throws Exception {
        signIn("new@shop.test", null);
        Activity plans = plans();
        // The Backend offers two plans.
        assertEquals(2, ((Spinner) plans.findViewById(R.id.inputPlan)).getCount());

        plans.findViewById(R.id.btnApplyCoupon).performClick();
        // Submitting an empty coupon field gives coupon_is_required. An unknown code gives the
        // server's message.
        toast(app.getString(R.string.coupon_is_required));
        ((EditText) plans.findViewById(R.id.inputCoupon)).setText("NOPE");
        plans.findViewById(R.id.btnApplyCoupon).performClick();
        toast("Coupon not found");
        ((EditText) plans.findViewById(R.id.inputCoupon)).setText("WELCOME10");
        plans.findViewById(R.id.btnApplyCoupon).performClick();
        TestSupport.waitUntil("coupon", () -> plans.findViewById(R.id.groupCouponDetail).getVisibility() == View.VISIBLE);
        // A $1.00 discount leaving $8.99 means the chosen plan costs $9.99.
        assertEquals("$1.00", text(plans, R.id.textDiscountValue));
        assertEquals("$8.99", text(plans, R.id.textFinalValue));

        plans.findViewById(R.id.btnNext).performClick();
        Intent gateway = started(GatewayActivity.class);
        // The gateway intent carries the coupon and the plan JSON, with is_trial true for the
        // selected plan.
        assertTrue(gateway.getStringExtra(GatewayActivity.DATA_COUPON).contains("WELCOME10"));
        assertTrue(gateway.getStringExtra(GatewayActivity.DATA_TRIAL_PLAN).contains("\"is_trial\":true"));
    }

    @Test
    public void gatewayKeepsAnUnpaidUserAndLetsAPaidOneCreateTheStore() throws Exception {
        signIn("new@shop.test", null);
        plans().findViewById(R.id.btnNext).performClick();
        Activity gateway = Robolectric.buildActivity(GatewayActivity.class, started(GatewayActivity.class)).setup().get();
        RadioGroup gateways = gateway.findViewById(R.id.gatewayList);
        // The gateways are added to the RadioGroup asynchronously. Two buttons mean both have
        // arrived.
        TestSupport.waitUntil("gateways", () -> gateways.getChildCount() == 2);

        gateway.findViewById(R.id.btnPurchase).performClick();
        // While the account is unpaid, both purchase and trial answer UNPAID.
        toast(UNPAID);
        gateway.findViewById(R.id.btnTrial).performClick();
        toast(UNPAID);
        // check takes a view id, so 2 and 1 are the radio button ids. The gateway with id 2 shows
        // a QR code to pay by.
        gateways.check(2);
        gateway.findViewById(R.id.btnPurchase).performClick();
        TestSupport.waitUntil("payway QR", () -> gateway.findViewById(R.id.imgQrCode).getVisibility() == View.VISIBLE);
        gateway.findViewById(R.id.btnCheckStatus).performClick();
        toast(UNPAID);
        // An unpaid status check starts no screen and keeps the gateway open.
        assertNull(shadowOf(app).peekNextStartedActivity());
        assertFalse(gateway.isFinishing());

        // Once the Backend marks the account as paid, purchase through gateway 1 succeeds.
        Backend.setPaid("new@shop.test", true);
        gateways.check(1);
        gateway.findViewById(R.id.btnPurchase).performClick();
        Activity done = Robolectric.buildActivity(SubscriptionSuccessfulActivity.class, started(SubscriptionSuccessfulActivity.class)).setup().get();
        TestSupport.waitUntil("viewer's name", () -> text(done, R.id.name).equals("new"));
        done.findViewById(R.id.btnContinue).performClick();
        // A paid account without a store continues to store creation.
        started(CreateStoreActivity.class);
    }

    @Test
    public void renewModeHidesLogoutAndFreeAndRestartsAfterPayment() throws Exception {
        signIn("ann@shop.test", "Ann's shop");
        RoboMenu menu = new RoboMenu(app);
        plans().onCreateOptionsMenu(menu);
        // In normal mode the plans menu offers logout.
        assertNotNull(menu.findItem(R.id.action_logout));

        // With the renew flag set, the plans screen has no logout item and hides the free plan.
        MooHelper.getInstance().setRenewProcess(app, true);
        Activity renew = plans();
        menu = new RoboMenu(app);
        renew.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(R.id.action_logout));
        assertEquals(View.GONE, renew.findViewById(R.id.btnFree).getVisibility());

        // In renew mode, Continue on the success screen restarts through SplashActivity instead of
        // going to store creation.
        Robolectric.buildActivity(SubscriptionSuccessfulActivity.class).setup().get().findViewById(R.id.btnContinue).performClick();
        started(SplashActivity.class);
    }

    @Test
    public void freePlanCreatesTheStore() throws Exception {
        String token = signIn("new@shop.test", null);
        plans().findViewById(R.id.btnFree).performClick();
        Intent intent = started(CreateStoreActivity.class);
        // When reached from the free plan, the form allows going back.
        assertTrue(intent.getBooleanExtra(CreateStoreActivity.DATA_ALLOW_BACK, false));
        Activity form = Robolectric.buildActivity(CreateStoreActivity.class, intent).setup().get();
        // Waits until all five states have loaded into the spinner.
        TestSupport.waitUntil("form", () -> ((Spinner) form.findViewById(R.id.spinnerState)).getCount() == 5);

        File picture = new File(app.getCacheDir(), "shop.png");
        // Writes an 8 by 8 PNG into the cache to serve as the picked picture.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", picture);
        form.findViewById(R.id.imgStore).performClick();
        // The click starts a picker. Its intent is answered with the file's URI as if it had been
        // chosen.
        shadowOf(form).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Picasso hands its results over after a delay on Robolectric's clock.
        TestSupport.waitUntil("uploaded image", () -> {
            // Each poll advances the main looper by 250 ms so the delayed image delivery can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return ((ImageView) form.findViewById(R.id.imgStore)).getDrawable() != null;
        });

        ((EditText) form.findViewById(R.id.input_name)).setText("New shop");
        ((EditText) form.findViewById(R.id.input_address)).setText("1 Main street");
        ((Spinner) form.findViewById(R.id.spinnerState)).setSelection(2);
        // Saving restarts through SplashActivity, and a new splash then routes to the main screen,
        // since the store now exists.
        form.findViewById(R.id.btnSave).performClick();
        started(SplashActivity.class);
        Robolectric.buildActivity(SplashActivity.class).setup();
        started(MainActivity.class);

        JSONObject me = new JSONObject(api.me(token, "").execute().body().toString());
        // The API confirms the free membership and the store fields. Spinner position 2 was saved
        // as state_id 3, and the image was uploaded under /files/.
        assertTrue(me.getBoolean("is_free_member"));
        JSONObject store = me.getJSONObject("select_store");
        assertEquals("New shop", store.getString("name"));
        assertEquals(3, store.getInt("state_id"));
        assertTrue(store.getString("image").contains("/files/"));
    }

    private MainActivity profile() {
        // Waits for the viewer to load before opening the profile from the drawer menu.
        MainActivity main = TestSupport.startMain(null).get();
        TestSupport.waitUntil("viewer", () -> Viewer.getInstance().getId() != null);
        ((NavigationView) main.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.profileFragment, 0);
        // The profile counts as shown once its store name view matches the viewer's selected
        // store.
        TestSupport.waitUntil("profile", () -> main.findViewById(R.id.textStoreName) != null
                && text(main, R.id.textStoreName).equals(Viewer.getInstance().getSelectStore().getName()));
        return main;
    }

    @Test
    public void editTheStoreFromTheProfile() throws Exception {
        signIn("ann@shop.test", "Ann's shop");
        MainActivity main = profile();
        main.findViewById(R.id.btnEditStore).performClick();
        // The form is built from the started intent and waits until the store's current name has
        // loaded into it.
        Activity form = Robolectric.buildActivity(CreateStoreActivity.class, started(CreateStoreActivity.class)).setup().get();
        TestSupport.waitUntil("store", () -> text(form, R.id.input_name).equals("Ann's shop"));
        ((EditText) form.findViewById(R.id.input_name)).setText("Ann's corner");
        form.findViewById(R.id.btnSave).performClick();
        TestSupport.waitUntil("saved", form::isFinishing);
        // Once the form has finished, the profile must refresh to the new name.
        TestSupport.waitUntil("profile", () -> text(main, R.id.textStoreName).equals("Ann's corner"));
    }

    @Test
    public void profileShowsTheStorePlanAndFaq() throws Exception {
        signIn("ann@shop.test", "Ann's shop");
        MainActivity main = profile();
        // The Free plan is named first, and the partner reminder is visible.
        assertTrue(text(main, R.id.textPackageName).startsWith("Free"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.partnerReminder).getVisibility());

        RecyclerView faqs = main.findViewById(R.id.faqs);
        // The Backend provides three FAQ entries.
        TestSupport.waitUntil("faq", () -> faqs.getAdapter() != null && faqs.getAdapter().getItemCount() == 3);
        // Without a measure and layout pass the RecyclerView creates no child rows, and
        // getChildAt(0) would be null.
        faqs.measure(0, 0);
        faqs.layout(0, 0, 1000, 2000);
        View first = faqs.getChildAt(0);
        // Each click on a row toggles its answer between visible and gone.
        first.performClick();
        assertEquals(View.VISIBLE, first.findViewById(R.id.content).getVisibility());
        first.performClick();
        assertEquals(View.GONE, first.findViewById(R.id.content).getVisibility());

        main.findViewById(R.id.btnBackOffice).performClick();
        // The back office button opens an ACTION_VIEW intent, and the web button opens url_site.
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        main.findViewById(R.id.btnLaunchWeb).performClick();
        assertEquals(app.getString(R.string.url_site), shadowOf(app).getNextStartedActivity().getDataString());
        main.findViewById(R.id.upgrade_membership).performClick();
        started(SubscriptionActivity.class);
        // Upgrading from the profile sets the renew flag before the plans open.
        assertTrue(MooHelper.getInstance().getRenewProcess(app));
    }

    @Test
    public void aRecycledFaqRowShowsItsOwnQuestionCollapsed() {
        // Two FAQ entries are parsed directly, with no screen or server.
        FaqAdapter adapter = new FaqAdapter(app, new Gson().fromJson("[{\"name\":\"Q1\",\"content\":\"A1\"},{\"name\":\"Q2\",\"content\":\"A2\"}]",
                new TypeToken<ArrayList<Faq>>() {}.getType()));
        // A FrameLayout is given as the parent for inflating the row.
        RecyclerView.ViewHolder row = adapter.createViewHolder(new FrameLayout(app), 0);
        adapter.bindViewHolder(row, 0);
        // Row 0 is expanded, then the same holder is bound to item 1, which must show collapsed.
        row.itemView.performClick();
        adapter.bindViewHolder(row, 1);
        assertEquals(View.GONE, row.itemView.findViewById(R.id.content).getVisibility());
    }

    @Test
    public void theStoreQrIsShownAndSaved() throws Exception {
        signIn("ann@shop.test", "Ann's shop");
        // Storage permissions are granted up front, so saving goes ahead without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The saved file is named "qr_code_", then the store name, then ".png", in the public
        // Pictures folder.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "qr_code_Ann's shop.png");
        // Creates the Pictures folder so the file can be written into it.
        saved.getParentFile().mkdirs();
        MainActivity main = profile();
        TestSupport.waitUntil("qr", () -> ((ImageView) main.findViewById(R.id.imgStoreQrcode)).getDrawable() != null);
        main.findViewById(R.id.btnDownloadQrcode).performClick();
        // delete returns true only if the file existed, which proves the profile saved it. It also
        // clears the file for the second save.
        assertTrue(saved.delete());

        // The QR download menu item opens QrCodeActivity.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_qr_download));
        Activity qr = Robolectric.buildActivity(QrCodeActivity.class, started(QrCodeActivity.class)).setup().get();
        assertNotNull(((ImageView) qr.findViewById(R.id.imgStoreQrcode)).getDrawable());
        qr.findViewById(R.id.btnDownloadQrcode).performClick();
        assertTrue(saved.exists());
        // The second save from QrCodeActivity is reported with qr_code_saved.
        assertEquals(app.getString(R.string.qr_code_saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aQrThatCannotBeWrittenIsNotReportedSaved() throws Exception {
        signIn("ann@shop.test", "Ann's shop");
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A folder of the file's name: the file cannot be created.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "qr_code_Ann's shop.png");
        // Creates a directory at the file's path, so writing the image fails.
        saved.mkdirs();
        MainActivity main = profile();
        TestSupport.waitUntil("qr", () -> ((ImageView) main.findViewById(R.id.imgStoreQrcode)).getDrawable() != null);
        main.findViewById(R.id.btnDownloadQrcode).performClick();
        // Keeps the profile's toast before reset, so the two screens' messages can be told apart.
        String fromProfile = ShadowToast.getTextOfLatestToast();

        ShadowToast.reset();
        Activity qr = Robolectric.buildActivity(QrCodeActivity.class).setup().get();
        qr.findViewById(R.id.btnDownloadQrcode).performClick();
        // Removes the directory, which is empty, after both attempts.
        assertTrue(saved.delete());
        assertEquals(app.getString(R.string.something_went_wrong), fromProfile);
        assertEquals(app.getString(R.string.something_went_wrong), ShadowToast.getTextOfLatestToast());
        // After a failed save the button stays enabled for a retry.
        assertTrue(qr.findViewById(R.id.btnDownloadQrcode).isEnabled());
    }

    @Test
    public void aDeniedStoragePermissionSavesNothing() throws Exception {
        signIn("ann@shop.test", "Ann's shop");
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "qr_code_Ann's shop.png");
        saved.getParentFile().mkdirs();
        profile();
        Activity qr = Robolectric.buildActivity(QrCodeActivity.class).setup().get();
        qr.findViewById(R.id.btnDownloadQrcode).performClick();
        String[] asked = shadowOf(qr).getLastRequestedPermission().requestedPermissions;
        // Answers the screen's request with code 100 and both permissions denied. No file may
        // appear.
        qr.onRequestPermissionsResult(100, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertFalse(saved.exists());
    }

    @Test
    public void aStoreQrThatIsNoImageIsNotSaved() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The selected store is set directly, with no sign-in. Saving its qr_code value must fail
        // with something_went_wrong.
        Viewer.getInstance().setSelectStore(new Gson().fromJson("{\"name\":\"Ann's shop\",\"qr_code\":\"AAAA\"}", StoreItem.class));
        Activity qr = Robolectric.buildActivity(QrCodeActivity.class).setup().get();
        qr.findViewById(R.id.btnDownloadQrcode).performClick();
        assertEquals(app.getString(R.string.something_went_wrong), ShadowToast.getTextOfLatestToast());
        assertTrue(qr.findViewById(R.id.btnDownloadQrcode).isEnabled());
    }

    @Test
    public void changeTheCoverThroughThePage() throws Exception {
        String token = signIn("ann@shop.test", "Ann's shop");
        MainActivity main = profile();
        main.findViewById(R.id.btnEditCover).performClick();
        Intent page = started(WebViewActivity.class);
        Activity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        WebView view = web.findViewById(R.id.webView);
        // The page URL names the store id and carries the access token as a query parameter.
        assertTrue(shadowOf(view).getLastLoadedUrl().contains("/stores/change_cover/" + Viewer.getInstance().getSelectStore().getId() + "?access_token=" + token));

        String cover = app.getString(R.string.url_site) + "/files/cover.png";
        // Saves the new cover through the API, as the page would before calling back.
        api.saveStore(token, "eng", "{\"name\":\"Ann's shop\",\"cover\":\"" + cover + "\"}").execute();
        ((UtilsWebViewJS) shadowOf(view).getJavascriptInterface("Android")).backAndRefesh();
        // The bridge finishes the screen with result code 153, and the same code is handed to the
        // main screen.
        assertEquals(153, shadowOf(web).getResultCode());
        assertTrue(web.isFinishing());

        // Delivering the result to the main screen must bring the viewer's store cover to the
        // saved URL.
        shadowOf(main).receiveResult(page, 153, null);
        TestSupport.waitUntil("new cover", () -> cover.equals(Viewer.getInstance().getSelectStore().getCover()));
    }
}

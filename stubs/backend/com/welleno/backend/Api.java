// Stands in for the app's backend: the in-memory state and the answer of every call that
// services/APIService.java makes. Every answer is computed from what the app sent before; the
// only seeded data is content (states, countries, FAQ, plans, gateways, plan coupons). Answer
// names follow the app's readers; for screens that choose their own names, a comment above the
// handler lists them (they equal the request's parameter names).
package com.welleno.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.welleno.backend.Backend.Req;
import com.welleno.helper.MooHelper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import javax.imageio.ImageIO;

/**
 * Each handler takes the app's request, usually starts with auth to find the signed-in user, and
 * either returns the JSON answer or throws Fail; stored records are Gson objects shaped like the
 * answers, so most handlers answer with a deepCopy, which keeps later edits of the answer away
 * from the stored record.
 */
final class Api {
    /**
     * Thrown by a handler to refuse a call; status is the refusal's code here: 400 for a bad login
     * or refresh, 401 for a bad token, 403 for a forbidden act, 404 for an unknown record, 422 for
     * a bad field.
     */
    static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * One account: store is the own store's id or null, staff lists ids of stores worked in, plan
     * and coupon hold ids from PACKAGES and PLAN_COUPONS as strings, and paidAt is in epoch
     * milliseconds; paid is set only by the setPaid hook.
     */
    static final class User {
        int id, stateId;
        /**
         * pendingPhone holds a normalized number that the signed-in sms call sent a code to, until
         * confirm_phone moves it into phone.
         */
        String name = "", email = "", phone = "", password = "", avatar = "", plan = "", coupon = "", pendingPhone = "";
        boolean phoneOk, emailOk, paid, free;
        long paidAt;
        Integer store;
        final List<Integer> staff = new ArrayList<>();
        final Set<String> gcm = new LinkedHashSet<>();
    }

    /**
     * EXPIRES is in seconds, so access tokens live an hour; PAGE and NOTE_PAGE are page sizes of
     * customer_list and notifications, BATCH caps each express_product_list answer, and
     * FREE_PRODUCTS caps the products of a free-plan store.
     */
    static final int EXPIRES = 3600, PAGE = 20, NOTE_PAGE = 10, BATCH = 50, FREE_PRODUCTS = 50;
    /**
     * Codes stay valid 300000 ms, five minutes; signupKey reports the same span as 300 seconds and
     * 5 minutes.
     */
    static final long CODE_MS = 5 * 60_000L;
    /**
     * The order statuses that create_order keeps (any other becomes COMPLETED) and that
     * change_order_status accepts.
     */
    static final List<String> STATUSES = List.of("NEW", "PENDING", "PAID", "PROCESSING", "DISPATCH", "DELIVERY",
            "SHIPPED_OUT", "COMPLETED", "CANCELLED", "REFUNDED");
    /**
     * States and countries are sent as maps keyed by position plus one, so "Phnom Penh" is id 1;
     * state_id and country_id values refer to these keys.
     */
    static final String[] STATES = {"Phnom Penh", "Siem Reap", "Battambang", "Kampot", "Kandal"};
    static final String[] COUNTRIES = {"Cambodia", "Thailand", "Vietnam", "Laos"};
    /**
     * Each new store gets one category per entry, in this order, so "General" is the first
     * category and the fallback for products.
     */
    static final String[] CATEGORIES = {"General", "Food", "Drinks"};
    static final String[][] FAQ = {
            {"How do I add a product?", "Open <b>Items</b> and tap the add button."},
            {"How do I sell on credit?", "Choose a customer and the <b>Pay later</b> payment type at checkout."},
            {"How do I print receipts?", "Pair a printer in <b>Settings</b> &gt; <b>Printer</b>."}};
    /**
     * Plans sit inside packages; plan ids are strings unique across packages, which plan and
     * planPackage rely on. Plan 13 is the only trial: the only plan select_trial_package accepts
     * and one that purchase_package and payway/process refuse.
     */
    static final JsonArray PACKAGES = JsonParser.parseString("["
            + "{\"id\":1,\"title\":\"Single store\",\"plans\":["
            + "{\"id\":\"11\",\"title\":\"1 month\",\"price\":9.99,\"plan_duration\":1,\"plan_type\":\"month\",\"trial_price\":0,\"trial_duration\":0,\"trial_duration_type\":\"\",\"is_trial\":false},"
            + "{\"id\":\"12\",\"title\":\"12 months\",\"price\":99.0,\"plan_duration\":12,\"plan_type\":\"month\",\"trial_price\":0,\"trial_duration\":0,\"trial_duration_type\":\"\",\"is_trial\":false},"
            + "{\"id\":\"13\",\"title\":\"14-day trial\",\"price\":0,\"plan_duration\":0,\"plan_type\":\"day\",\"trial_price\":0,\"trial_duration\":14,\"trial_duration_type\":\"day\",\"is_trial\":true}]},"
            + "{\"id\":2,\"title\":\"Multi store\",\"plans\":["
            + "{\"id\":\"21\",\"title\":\"1 month\",\"price\":29.99,\"plan_duration\":1,\"plan_type\":\"month\",\"trial_price\":0,\"trial_duration\":0,\"trial_duration_type\":\"\",\"is_trial\":false},"
            + "{\"id\":\"22\",\"title\":\"12 months\",\"price\":299.0,\"plan_duration\":12,\"plan_type\":\"month\",\"trial_price\":0,\"trial_duration\":0,\"trial_duration_type\":\"\",\"is_trial\":false}]}]").getAsJsonArray();
    static final JsonArray GATEWAYS = JsonParser.parseString("["
            + "{\"id\":\"1\",\"name\":\"Credit card\",\"type\":\"card\"},"
            + "{\"id\":\"2\",\"name\":\"Bank QR\",\"type\":\"payway\"}]").getAsJsonArray();
    /**
     * Plan coupons, matched by code in get_coupon_detail and by id, compared as a string with
     * User.coupon, in payway/process; percent takes value percent off, fixed takes value off.
     */
    static final JsonArray PLAN_COUPONS = JsonParser.parseString("["
            + "{\"id\":1,\"name\":\"Welcome\",\"code\":\"WELCOME10\",\"value\":10,\"type\":\"percent\"},"
            + "{\"id\":2,\"name\":\"Five off\",\"code\":\"FIVEOFF\",\"value\":5,\"type\":\"fixed\"}]").getAsJsonArray();

    /**
     * One SecureRandom serves tokens, keys, file names, transaction ids and codes.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Where the server listens: the base of the test hooks' store pages. */
    private static final String LOCAL = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + Backend.PORT;

    /**
     * Accounts by id in creation order, the order userBy and notifyStore scan them in.
     */
    final Map<Integer, User> users = new LinkedHashMap<>();
    /**
     * Access token to {user id, expiry in epoch seconds}; entries are never removed, auth just
     * refuses them once expired.
     */
    final Map<String, long[]> sessions = new HashMap<>();
    /**
     * Refresh token to user id; each is removed when used, so a refresh token works once.
     */
    final Map<String, Integer> refreshTokens = new HashMap<>();
    /**
     * Keys handed out by GET register, sms and forgot; signup consumes its key, while
     * checkSecurity only requires the key to be present.
     */
    final Set<String> keys = new HashSet<>();
    /**
     * Normalized phone or e-mail to {six-digit code, expiry in epoch milliseconds}; a new code for
     * the same address replaces the old one.
     */
    final Map<String, String[]> codes = new HashMap<>();
    /**
     * Records by numeric id, each with a store_id; every id comes from seq, so no two records of
     * any kind share one.
     */
    final Map<Integer, JsonObject> stores = new LinkedHashMap<>(), categories = new LinkedHashMap<>(),
            products = new LinkedHashMap<>(), coupons = new LinkedHashMap<>(), customers = new LinkedHashMap<>();
    /**
     * Orders by the id the app chose (web orders get "web" plus a number), so uploading the same
     * id again replaces the order.
     */
    final Map<String, JsonObject> orders = new LinkedHashMap<>();
    /**
     * Product id to a change counter bumped by each setStock call; productList resends a product
     * whenever its counter differs from the one last handed to that device.
     */
    final Map<Integer, Integer> versions = new HashMap<>();
    /**
     * Key "device_key|store id" to product id to the counter value that device last received.
     */
    final Map<String, Map<Integer, Integer>> handed = new HashMap<>();
    /**
     * Notifications in creation order; notifications reads it from the end to give newest first.
     */
    final List<JsonObject> notes = new ArrayList<>();
    /**
     * Uploaded bytes by stored file name, the last segment of the url that upload answers.
     */
    final Map<String, byte[]> files = new HashMap<>();
    /**
     * Pending payway payments by tran_id, kept so getQRcode can check amount, hash and owner
     * against them.
     */
    final Map<String, JsonObject> payments = new HashMap<>();
    /**
     * One counter for every generated id, order code and file-name prefix; it starts at 0, so ids
     * start at 1 and never equal 0 or the -1 that nz gives for no store.
     */
    private int seq;

    /**
     * Keys are "METHOD path"; GET api/user/forgot shares smsKey with GET api/user/sms, and the
     * package and gateway lists are copied so an answer cannot alter the seeded arrays.
     */
    static Map<String, BiFunction<Api, Req, JsonElement>> routes() {
        Map<String, BiFunction<Api, Req, JsonElement>> m = new HashMap<>();
        m.put("GET api/user/register", Api::signupKey);
        m.put("POST api/user/register", Api::signup);
        m.put("GET api/user/get_state", Api::states);
        m.put("POST api/auth/token", Api::token);
        m.put("GET api/user/me", Api::me);
        m.put("GET api/user/sms", Api::smsKey);
        m.put("POST api/user/sms", Api::sms);
        m.put("POST api/user/confirm_phone", Api::confirmPhone);
        m.put("POST api/user/send_confirm_email_code", Api::sendEmailCode);
        m.put("POST api/user/confirm_email_code", Api::confirmEmail);
        m.put("GET api/user/forgot", Api::smsKey);
        m.put("POST api/user/forgot", Api::forgot);
        m.put("POST api/user/forgot_sms", Api::forgotSms);
        m.put("POST api/user/me/gcm/token", (a, r) -> a.gcm(r, true));
        m.put("POST api/user/me/gcm/token/delete", (a, r) -> a.gcm(r, false));
        m.put("POST api/file", Api::upload);
        m.put("GET users/item", Api::items);
        m.put("GET api/faqs/get_list", Api::faq);
        m.put("GET api/stores/edit_store", Api::editStore);
        m.put("POST api/stores/save_store", Api::saveStore);
        m.put("POST api/stores/save_exchange_rate", Api::saveExchangeRate);
        m.put("GET api/store_staffs/get_staff_stores", Api::staffStores);
        m.put("GET api/store_staffs/check_allow_epos", Api::checkAllowEpos);
        m.put("GET api/store_categories/get_category", Api::categoryList);
        m.put("GET api/store_products/express_product_list", Api::productList);
        m.put("GET api/store_products/express_inventory_list", Api::inventoryList);
        m.put("GET api/store_products/create_product", Api::createProduct);
        m.put("POST api/store_products/save_product", Api::saveProduct);
        m.put("POST api/store_products/delete_product", Api::deleteProduct);
        m.put("GET api/store_products/suggest_product_by_code", Api::suggestByCode);
        m.put("GET api/store_products/suggest_products_by_name", Api::suggestByName);
        m.put("GET api/store_products/coupon_list", Api::couponList);
        m.put("GET api/store_products/create_coupon", Api::createCoupon);
        m.put("POST api/store_products/save_coupon", Api::saveCoupon);
        m.put("POST api/store_products/delete_coupon", Api::deleteCoupon);
        m.put("GET api/store_customers/customer_list", Api::customerList);
        m.put("GET api/store_customers/create_customer", Api::createCustomer);
        m.put("POST api/store_customers/save_customer", Api::saveCustomer);
        m.put("POST api/store_customers/delete_customer", Api::deleteCustomer);
        m.put("POST api/store_orders/create_order", Api::createOrder);
        m.put("GET api/store_orders/express_order_list", Api::orderList);
        m.put("GET api/store_orders/get_order", Api::getOrder);
        m.put("POST api/store_orders/mark_as_paid", Api::markAsPaid);
        m.put("POST api/store_orders/change_order_status", Api::changeOrderStatus);
        m.put("GET api/store_orders/sale_report", Api::saleReport);
        m.put("GET api/notification/me/show", Api::notifications);
        m.put("POST api/notification/0", Api::markRead);
        m.put("POST api/notification/me/delete", Api::deleteNotification);
        m.put("GET api/notification/me/clear", Api::clearNotifications);
        m.put("GET api/subscription/get_package", (a, r) -> { a.auth(r); return PACKAGES.deepCopy(); });
        m.put("GET api/subscription/get_gateway", (a, r) -> { a.auth(r); return GATEWAYS.deepCopy(); });
        m.put("GET api/subscription/get_coupon_detail", Api::planCoupon);
        m.put("POST api/subscription/purchase_package", Api::purchase);
        m.put("POST api/subscription/select_trial_package", Api::trial);
        m.put("POST api/payway/process", Api::paywayProcess);
        m.put("POST api/payway/getQRcode", Api::paywayQr);
        m.put("GET api/payway/checkStatus", (a, r) -> a.billing(a.auth(r)));
        return m;
    }

    // ---------------------------------------------------------------- test hooks

    void setPaid(String email, boolean paid) {
        // Test hook and the only place that makes an account paid; paidAt becomes now, so me()
        // counts the plan from this moment, and an unknown plan falls back to "11" so me() finds a
        // plan for any paid owner.
        User u = userBy(email);
        if (u == null) throw new IllegalArgumentException("No user " + email);
        u.paid = paid;
        u.paidAt = System.currentTimeMillis();
        if (plan(u.plan) == null) u.plan = "11";
    }

    String lastCode(String address) {
        // Looked up after the same normalizing sendCode uses, so any spelling of the phone finds
        // its code; null when none is pending.
        String[] c = codes.get(norm(address));
        return c == null ? null : c[0];
    }

    int addUser(String email, String password, String storeName) {
        // The account's name is the part of the e-mail before '@', and it starts confirmed by
        // e-mail.
        User u = newUser(email, "", password, email.replaceAll("@.*", ""));
        u.emailOk = true;
        if (storeName != null) {
            u.free = true;
            // With a store name it also gets a free-plan store whose links use the loopback
            // address of this server.
            u.store = newStore(u.id, storeName, LOCAL);
        }
        return u.id;
    }

    int addStaff(String email, String password, String... storeNames) {
        User u = newUser(email, "", password, email.replaceAll("@.*", ""));
        u.emailOk = true;
        // Each named store is new with owner_id 0, which matches no account, so me() finds no
        // owner there and leaves the subscription fields empty.
        for (String name : storeNames) u.staff.add(newStore(0, name, LOCAL));
        return u.id;
    }

    void addWebOrder(String email, double total, String status) {
        User u = userBy(email);
        if (u == null || u.store == null) throw new IllegalArgumentException("No store of " + email);
        // Gson's parser is lenient here, so the unquoted names and single quotes read as plain
        // JSON; is_epos 0 and is_paid 1 make it the kind of order me() counts into credit.
        JsonObject o = JsonParser.parseString("{payment_type:'Cash',discount:'0.00',cashier:{id:0,name:'',email:''},"
                + "order_detail:[],customer_id:0,billing_name:'Sokha',billing_phone:'012345678',billing_address:'',"
                + "coupon_code:'',is_paid:1,is_epos:0}").getAsJsonObject();
        // The same seq value gives both the id ("web" plus the number) and the code.
        String id = "web" + ++seq;
        o.addProperty("id", id);
        o.addProperty("store_id", u.store);
        o.addProperty("code", String.valueOf(seq));
        // Dates are epoch seconds kept as strings, the form orderList and saleReport parse.
        o.addProperty("date", String.valueOf(System.currentTimeMillis() / 1000));
        // sub_total, total and total_cash all carry the given amount, so the order has no
        // discount.
        for (String k : new String[]{"sub_total", "total", "total_cash"}) o.addProperty(k, String.valueOf(total));
        o.addProperty("order_status", status);
        o.addProperty("exchange_rate", String.valueOf(stores.get(u.store).get("exchange_rate").getAsDouble()));
        orders.put(id, o);
    }

    // ---------------------------------------------------------------- accounts

    /** SignupItem's fields; key is the one that signup must send back. */
    JsonElement signupKey(Req r) {
        JsonObject o = new JsonObject();
        for (String f : new String[]{"require_gender", "show_gender_signup", "enable_unspecified_gender", "birthday_require",
                "show_birthday_signup", "disable_registration", "enable_registration_code", "show_username_signup", "require_username"})
            o.addProperty(f, false);
        // The key is remembered in keys until signup uses it; each GET hands out a new one.
        o.addProperty("key", newKey());
        o.add("account_types", new JsonObject());
        o.add("states", stateMap());
        o.add("grade_levels", new JsonObject());
        // otp_time is CODE_MS in seconds and otp_minutes in minutes: 300000 ms gives "300" and
        // "5".
        o.addProperty("otp_time", String.valueOf(CODE_MS / 1000));
        o.addProperty("otp_minutes", String.valueOf(CODE_MS / 60_000));
        return o;
    }

    /** Answer: {"states": {id: name}}. */
    JsonElement states(Req r) {
        JsonObject o = new JsonObject();
        o.add("states", stateMap());
        return o;
    }

    /**
     * Fields: key (from GET register), name (or first_name and last_name), email and/or phone,
     * password, state_id (optional). Answer: the login answer (see token) plus id and message;
     * the new account is unconfirmed until its phone or e-mail code comes back.
     */
    JsonElement signup(Req r) {
        // The key must be one handed out earlier; it is removed only after every check below
        // passes, so a refused form can be sent again with the same key.
        if (!keys.contains(r.get("key"))) throw new Fail(403, "Invalid registration key");
        String email = r.get("email").trim(), phone = r.get("phone").trim(), password = r.get("password");
        String name = r.get("name").trim();
        // Without name, first and last names are joined and trimmed: "Dara" and "" give "Dara".
        if (name.isEmpty()) name = (r.get("first_name").trim() + " " + r.get("last_name").trim()).trim();
        if (name.isEmpty()) throw new Fail(422, "Name is required");
        if (email.isEmpty() && phone.isEmpty()) throw new Fail(422, "Email or phone is required");
        // The pattern wants exactly one '@', no spaces, and a dot somewhere after the '@'.
        if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(422, "Invalid email");
        // norm keeps "+" and the digits, so at least six digits are needed: "012 345" becomes
        // "+012345", 7 characters.
        if (!phone.isEmpty() && norm(phone).length() < 7) throw new Fail(422, "Invalid phone number");
        if (password.length() < 6) throw new Fail(422, "Password must have at least 6 characters");
        // password2 is compared only when it is sent.
        if (!r.get("password2").isEmpty() && !password.equals(r.get("password2"))) throw new Fail(422, "Passwords do not match");
        // Duplicates are found through userBy, which normalizes, so a differently cased e-mail or
        // differently spaced phone still counts as taken.
        if (!email.isEmpty() && userBy(email) != null) throw new Fail(422, "This email is already registered");
        if (!phone.isEmpty() && userBy(phone) != null) throw new Fail(422, "This phone number is already registered");
        keys.remove(r.get("key"));
        User u = newUser(email, phone, password, name);
        // state_id is 0 when absent or not a number, since num gives 0.
        u.stateId = (int) num(r.get("state_id"));
        // The new account is signed in at once; routing reports confirmed_account "0" until a
        // phone or e-mail code comes back.
        JsonObject o = login(u);
        o.addProperty("id", u.id);
        o.addProperty("message", "Account created");
        return o;
    }

    /**
     * Login (username = e-mail or "+digits", or phone; password) and refresh
     * (grant_type=refresh_token, refresh_token). Answer: access_token, token_type, expires_in,
     * refresh_token, created, confirmed_account, allow_epos, user_type, has_own_store.
     */
    JsonElement token(Req r) {
        // The refresh token is removed before the check, so it works once even when its account is
        // gone; the answer carries a new token pair.
        if ("refresh_token".equals(r.get("grant_type"))) {
            Integer id = refreshTokens.remove(r.get("refresh_token"));
            if (id == null || !users.containsKey(id)) throw new Fail(400, "Invalid refresh token");
            return login(users.get(id));
        }
        String name = r.get("username").trim();
        // An empty username falls back to the phone field; userBy normalizes either, so "012 345
        // 678" matches a stored "+012345678".
        User u = userBy(name.isEmpty() ? r.get("phone") : name);
        // An unknown account and a wrong password give the same 400 answer.
        if (u == null || !u.password.equals(r.get("password"))) throw new Fail(400, "Invalid username or password");
        return login(u);
    }

    /** GET api/user/sms and GET api/user/forgot: {"key"} (plus "phone" when signed in). */
    JsonElement smsKey(Req r) {
        JsonObject o = new JsonObject();
        o.addProperty("key", newKey());
        // The phone is added only when an access token is sent, and then auth must accept it, so a
        // stale token fails the whole call with 401.
        if (!r.get("access_token").isEmpty()) o.addProperty("phone", auth(r).phone);
        return o;
    }

    /**
     * Signed in (access_token in the query): sends a code to "phone" (default: the account's
     * phone), which confirm_phone checks. Else the forgot flow: security_token, key, phone and,
     * when code is empty, a code is sent; when code is given it is checked (forgot_sms takes it
     * again). Answer: {"result":"1","message"}.
     */
    JsonElement sms(Req r) {
        // With a token the number is remembered as pendingPhone and the code goes to it;
        // confirm_phone later checks the code against that same number.
        if (!r.get("access_token").isEmpty()) {
            User u = auth(r);
            // An empty phone means the account's stored number, already normalized by newUser.
            String phone = r.get("phone").isEmpty() ? u.phone : norm(r.get("phone"));
            if (phone.isEmpty()) throw new Fail(422, "Phone is required");
            User other = userBy(phone);
            // A number held by another account is refused; the caller's own number passes.
            if (other != null && other != u) throw new Fail(422, "This phone number is already registered");
            u.pendingPhone = phone;
            return sendCode(phone);
        }
        // Without a token this is the forgot flow, which needs a valid security token.
        checkSecurity(r);
        User u = userBy(r.get("phone"));
        if (u == null) throw new Fail(404, "No account with this phone number");
        // A blank code asks for one; otherwise the code is checked without being consumed, so
        // forgot_sms can check it again when it sets the password.
        if (r.get("code").trim().isEmpty()) return sendCode(u.phone);
        checkCode(u.phone, r.get("code"), false);
        return result("Code confirmed");
    }

    /** sms_verify: the code sent by api/user/sms. Answer: result, message and the login routing fields. */
    JsonElement confirmPhone(Req r) {
        User u = auth(r);
        // The pending number from sms, or the account's own number when none was asked for; phone
        // is switched only after the code matches.
        String phone = u.pendingPhone.isEmpty() ? u.phone : u.pendingPhone;
        // consume is true, so each code confirms once.
        checkCode(phone, r.get("sms_verify"), true);
        u.phone = phone;
        u.phoneOk = true;
        return routing(u, result("Phone confirmed"));
    }

    /** Sends a code to the account's e-mail (the code field is not used). Answer: result, message. */
    JsonElement sendEmailCode(Req r) {
        User u = auth(r);
        // An account made with a phone only has an empty e-mail and cannot get a code.
        if (u.email.isEmpty()) throw new Fail(422, "This account has no email");
        return sendCode(u.email);
    }

    /** confirmed: the code that was e-mailed. Answer: result, message and the login routing fields. */
    JsonElement confirmEmail(Req r) {
        User u = auth(r);
        // The code was stored under the lower-cased e-mail, which is what u.email holds.
        checkCode(u.email, r.get("confirmed"), true);
        u.emailOk = true;
        return routing(u, result("Email confirmed"));
    }

    /** security_token, key, email: e-mails a code that forgot_sms takes (in its phone field). */
    JsonElement forgot(Req r) {
        // The code is stored under the account's e-mail, so forgot_sms must then get that e-mail
        // in its phone field, since it finds both the account and the code through that field.
        checkSecurity(r);
        User u = userBy(r.get("email"));
        if (u == null || u.email.isEmpty()) throw new Fail(404, "No account with this email");
        return sendCode(u.email);
    }

    /** security_token, key, phone (or the e-mail), code, password, password2: sets the password. */
    JsonElement forgotSms(Req r) {
        checkSecurity(r);
        User u = userBy(r.get("phone"));
        if (u == null) throw new Fail(404, "No account with this phone number");
        String password = r.get("password");
        // The password rules are checked before the code, so a refused password leaves the code in
        // place for another try.
        if (password.length() < 6) throw new Fail(422, "Password must have at least 6 characters");
        if (!password.equals(r.get("password2"))) throw new Fail(422, "Passwords do not match");
        // The code is looked up under the normalized phone field, which holds an e-mail after the
        // e-mail flow and is then only lower-cased.
        checkCode(norm(r.get("phone")), r.get("code"), true);
        u.password = password;
        return result("Password changed");
    }

    /** token: the device's push token, kept (or deleted) for the user. Answer: result, message. */
    JsonElement gcm(Req r, boolean add) {
        User u = auth(r);
        if (r.get("token").isEmpty()) throw new Fail(422, "Token is required");
        // gcm is a set, so the same token sent twice is kept once; deleting an unknown token still
        // answers success.
        if (add) u.gcm.add(r.get("token")); else u.gcm.remove(r.get("token"));
        return result(add ? "Token registered" : "Token deleted");
    }

    /** Multipart: access_token and one file part. Answer: result, url (served by GET /files/name), name. */
    JsonElement upload(Req r) {
        auth(r);
        if (r.files.isEmpty()) throw new Fail(422, "No file");
        // Only the first file part in the map's iteration order is stored.
        Map.Entry<String, byte[]> f = r.files.entrySet().iterator().next();
        // The extension runs from the last dot and is lower-cased: "Logo.PNG" keeps ".png", a name
        // without a dot keeps none.
        String ext = f.getKey().contains(".") ? f.getKey().substring(f.getKey().lastIndexOf('.')).toLowerCase(Locale.US) : "";
        // The seq number keeps names unique and the 4 random bytes add 8 hex digits, e.g. "12-"
        // then 8 hex digits then ".png".
        String name = (++seq) + "-" + random(4) + ext;
        files.put(name, f.getValue());
        JsonObject o = result("Uploaded");
        // The url uses the request's base, so it points at the host the app used.
        o.addProperty("url", r.base + "/files/" + name);
        o.addProperty("name", name);
        return o;
    }

    /** [{id, name, content}]: the help entries. */
    JsonElement faq(Req r) {
        auth(r);
        JsonArray a = new JsonArray();
        for (int i = 0; i < FAQ.length; i++) {
            JsonObject o = new JsonObject();
            // Ids are positions in FAQ plus one.
            o.addProperty("id", i + 1);
            o.addProperty("name", FAQ[i][0]);
            o.addProperty("content", FAQ[i][1]);
            a.add(o);
        }
        return a;
    }

    /**
     * Viewer.set's fields, from the user, the chosen store and its owner's plan; credit and
     * pending_credit are the totals of the store's web orders paid on the site, completed and
     * still under way.
     */
    JsonElement me(Req r) {
        User u = auth(r);
        // The store is optional here, so an account without any store still gets its own fields
        // and is its own owner.
        JsonObject s = store(u, r, false);
        // A store made by addStaff has owner_id 0, so owner is null and the plan fields below stay
        // empty.
        User owner = s == null ? u : users.get(s.get("owner_id").getAsInt());
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("name", u.name);
        o.addProperty("email", u.email);
        o.addProperty("phone", u.phone);
        double[] credit = new double[2]; // completed, under way
        for (JsonObject w : orders.values()) {
            String status = str(w, "order_status");
            // Only the chosen store's web orders (is_epos 0) that are paid and not cancelled
            // count: COMPLETED ones go to credit, any other status to pending_credit, so paid web
            // orders of 10 COMPLETED and 4 PENDING give "10.00" and "4.00".
            if (s == null || w.get("store_id").getAsInt() != id(s) || w.get("is_epos").getAsInt() != 0
                    || w.get("is_paid").getAsInt() != 1 || "CANCELLED".equals(status)) continue;
            credit["COMPLETED".equals(status) ? 0 : 1] += num(str(w, "total"));
        }
        o.addProperty("credit", money(credit[0]));
        o.addProperty("pending_credit", money(credit[1]));
        o.addProperty("is_express", true);
        // nz turns a missing own store into -1, which no store id equals.
        o.addProperty("is_store_owner", s != null && id(s) == nz(u.store));
        o.addProperty("is_staff", s != null && u.staff.contains(id(s)));
        if (s != null) {
            o.addProperty("exchange_rate", s.get("exchange_rate").getAsDouble());
            o.addProperty("currency_symbol", str(s, "currency_symbol"));
            o.addProperty("receipt_address", str(s, "address"));
            o.addProperty("receipt_phone", str(s, "phone"));
            o.addProperty("receipt_company", str(s, "name"));
            o.addProperty("receipt_bank_name", str(s, "bank_name"));
            String image = str(s, "image");
            // The logo is sent inline only when the image points at an upload served under
            // /files/; any other image gives an empty logo.
            byte[] logo = image.contains("/files/") ? files.get(image.substring(image.lastIndexOf('/') + 1)) : null;
            o.addProperty("receipt_logo", logo == null ? "" : Base64.getEncoder().encodeToString(logo));
            o.addProperty("receipt_qrcode", str(s, "qr_code"));
            o.add("select_store", s.deepCopy());
            o.addProperty("setting_stock_highlight", true);
            o.addProperty("setting_stock_alert", s.get("setting_stock_alert").getAsInt());
            o.addProperty("cover", str(s, "cover"));
            o.addProperty("allow_register_partner", id(s) == nz(u.store));
            o.addProperty("is_express_partner", false);
            o.addProperty("is_branch_owner", false);
        }
        String payDate = "", expires = "", reminder = "", name = "", description = "";
        if (owner != null && owner.paid) {
            // The plan is found because each writer of User.plan checks it against PACKAGES and
            // setPaid falls back to "11".
            JsonObject plan = plan(owner.plan);
            boolean trial = plan.get("is_trial").getAsBoolean();
            LocalDate paid = LocalDate.ofInstant(new Date(owner.paidAt).toInstant(), ZoneId.systemDefault());
            // A trial ends trial_duration days after paying, other plans plan_duration months
            // after: plan "12" ends 12 months after the pay day, and reminder_date is a week
            // before the end.
            LocalDate end = trial ? paid.plusDays(plan.get("trial_duration").getAsInt()) : paid.plusMonths(plan.get("plan_duration").getAsInt());
            payDate = paid.toString();
            expires = end.toString();
            reminder = end.minusDays(7).toString();
            name = planPackage(owner.plan).get("title").getAsString();
            description = plan.get("title").getAsString();
        } else if (owner != null && owner.free) {
            name = "Free";
            description = "up to " + FREE_PRODUCTS + " products";
        }
        o.addProperty("expiration_date", expires);
        o.addProperty("reminder_date", reminder);
        o.addProperty("pay_date", payDate);
        o.addProperty("subscription_name", name);
        o.addProperty("subscription_description", description);
        JsonObject avatar = new JsonObject();
        avatar.addProperty("100_square", u.avatar);
        o.add("avatar", avatar);
        o.addProperty("is_free_member", owner != null && owner.free && !owner.paid);
        // state_id is the store's when a store is chosen, else the account's.
        o.addProperty("state_id", s != null ? s.get("state_id").getAsInt() : u.stateId);
        return o;
    }

    // ---------------------------------------------------------------- stores

    /** [StoreItem]: the stores that the user works in as staff. */
    JsonElement staffStores(Req r) {
        User u = auth(r);
        JsonArray a = new JsonArray();
        // Stores are never removed, so each staff id finds its store.
        for (Integer id : u.staff) a.add(stores.get(id).deepCopy());
        return a;
    }

    /** {"allow_epos": "true"/"false", user_type, has_own_store}, as in the login answer. */
    JsonElement checkAllowEpos(Req r) {
        // Same fields as login, read from the current account state, so they change as soon as a
        // store is made or a code confirmed.
        return routing(auth(r), new JsonObject());
    }

    /**
     * The own store's form: id (0 before one exists), name, email, phone, address, state_id,
     * image, cover, bank_name, currency_symbol, exchange_rate, plus "states": {id: name}.
     */
    JsonElement editStore(Req r) {
        User u = auth(r);
        // Only the own store is edited here, never a staff store.
        JsonObject s = u.store == null ? null : stores.get(u.store);
        JsonObject o = new JsonObject();
        o.addProperty("id", s == null ? 0 : id(s));
        for (String k : new String[]{"name", "email", "phone", "address", "image", "cover", "bank_name", "currency_symbol"})
            o.addProperty(k, s != null ? str(s, k) : k.equals("email") ? u.email : k.equals("phone") ? u.phone : k.startsWith("currency") ? "$" : "");
        o.addProperty("state_id", s != null ? s.get("state_id").getAsInt() : u.stateId);
        // 4000.0 is the same rate newStore sets.
        o.addProperty("exchange_rate", s != null ? s.get("exchange_rate").getAsDouble() : 4000.0);
        o.add("states", stateMap());
        return o;
    }

    /**
     * store: JSON with the editStore names (name required). Creates the user's store (a user
     * without a paid plan gets it on the free plan) or edits it. Answer: StoreItem's fields (id,
     * name, image, cover, url, email, address, phone, qr_code) with state_id, bank_name,
     * currency_symbol, exchange_rate, plus result, has_own_store and is_free_member.
     */
    JsonElement saveStore(Req r) {
        User u = auth(r);
        // obj turns text that is not a JSON object into a 422 "Invalid store".
        JsonObject in = obj(r.get("store"), "store");
        if (str(in, "name").trim().isEmpty()) throw new Fail(422, "Store name is required");
        if (!str(in, "email").isEmpty() && !str(in, "email").contains("@")) throw new Fail(422, "Invalid email");
        // The first save creates the store and decides free only then, so paying later leaves free
        // set, while is_free_member below still turns false once paid.
        if (u.store == null) {
            u.store = newStore(u.id, str(in, "name").trim(), r.base);
            u.free = !u.paid;
        }
        JsonObject s = stores.get(u.store);
        for (String k : new String[]{"name", "email", "phone", "address", "image", "cover", "bank_name", "currency_symbol"})
            if (in.has(k) && !in.get(k).isJsonNull()) s.addProperty(k, str(in, k).trim());
        if (in.has("state_id")) s.addProperty("state_id", (int) num(str(in, "state_id")));
        // exchange_rate changes only when positive; 0, missing or unreadable keep the old rate.
        if (num(str(in, "exchange_rate")) > 0) s.addProperty("exchange_rate", num(str(in, "exchange_rate")));
        JsonObject o = s.deepCopy();
        // routing adds allow_epos and the other login fields, which now see the new store.
        routing(u, o);
        o.addProperty("result", "1");
        o.addProperty("is_free_member", u.free && !u.paid);
        return o;
    }

    /** store_id, currency_symbol, exchange_rate. Answer: result, currency_symbol, exchange_rate. */
    JsonElement saveExchangeRate(Req r) {
        // The store comes from store_id or the usual fallback, so staff may change a store's rate
        // too.
        JsonObject s = store(auth(r), r, true);
        double rate = num(r.get("exchange_rate"));
        // Both checks run before any change, so a refused call leaves the store as it was.
        if (rate <= 0) throw new Fail(422, "Invalid exchange rate");
        if (r.get("currency_symbol").trim().isEmpty()) throw new Fail(422, "Currency symbol is required");
        s.addProperty("currency_symbol", r.get("currency_symbol").trim());
        s.addProperty("exchange_rate", rate);
        JsonObject o = result("Exchange rate saved");
        o.addProperty("currency_symbol", str(s, "currency_symbol"));
        o.addProperty("exchange_rate", rate);
        return o;
    }

    // ---------------------------------------------------------------- catalogue

    /** [{id, title, ordering}] of the store. */
    JsonElement categoryList(Req r) {
        // Unlike the list in the product form, this one keeps ordering.
        return categoriesOf(id(store(auth(r), r, true)), true);
    }

    /** Product.set's fields, each product once per device_key (again after a change), then []. */
    JsonElement productList(Req r) {
        int store = id(store(auth(r), r, true));
        // Each device and store has its own record of what was handed, so a new device_key starts
        // over with every product.
        Map<Integer, Integer> seen = handed.computeIfAbsent(r.get("device_key") + "|" + store, k -> new HashMap<>());
        JsonArray a = new JsonArray();
        for (JsonObject p : products.values()) {
            int id = id(p);
            // A product goes out when its counter differs from the one this device last got (none
            // counts as different), at most BATCH per call: 120 products not yet handed come back
            // as 50, 50, 20, then [].
            if (p.get("store_id").getAsInt() == store && !versions.get(id).equals(seen.get(id)) && a.size() < BATCH) {
                // The record is updated as products are added to the answer, so the next call
                // continues where this one stopped.
                seen.put(id, versions.get(id));
                a.add(p.deepCopy());
            }
        }
        return a;
    }

    /** [{product_id, quantity}] of every product of the store. */
    JsonElement inventoryList(Req r) {
        int store = id(store(auth(r), r, true));
        JsonArray a = new JsonArray();
        for (JsonObject p : products.values())
            if (p.get("store_id").getAsInt() == store) a.addAll(p.getAsJsonArray("inventory").deepCopy());
        return a;
    }

    /** GET users/item: Product.set's fields of every product of the user's store. */
    JsonElement items(Req r) {
        int store = id(store(auth(r), r, true));
        JsonArray a = new JsonArray();
        for (JsonObject p : products.values()) if (p.get("store_id").getAsInt() == store) a.add(p.deepCopy());
        return a;
    }

    /**
     * The product form (id: empty or 0 for a new one): id, title, price (before discount_in),
     * discount_in (percent), cost, code, category_id, image, description, allow_inventory,
     * quantity, wholesale_price [{from, to, price, to_no_limit}], plus categories [{id, title}].
     */
    JsonElement createProduct(Req r) {
        User u = auth(r);
        int store = id(store(u, r, true));
        // An id of 0, empty or unreadable means a new product; a real id must belong to a store
        // the user can use, else 404.
        JsonObject p = num(r.get("id")) > 0 ? record(products, r.get("id"), u, "Product") : null;
        JsonObject o = new JsonObject();
        o.addProperty("id", p == null ? 0 : id(p));
        for (String k : new String[]{"title", "code", "image", "description"}) o.addProperty(k, p == null ? "" : str(p, k));
        // The form shows orginal_price, the price before discount, since price holds the
        // discounted amount.
        o.addProperty("price", p == null ? 0 : p.get("orginal_price").getAsDouble());
        o.addProperty("discount_in", p == null ? 0 : p.get("discount_in").getAsDouble());
        o.addProperty("cost", p == null ? 0 : p.get("cost").getAsDouble());
        JsonArray cats = categoriesOf(store, false);
        // A new product preselects the store's first category; newStore gives every store
        // categories and none are removed, so the list is not empty.
        o.addProperty("category_id", p != null ? p.get("category_id").getAsInt() : cats.get(0).getAsJsonObject().get("id").getAsInt());
        o.addProperty("allow_inventory", p != null && p.get("allow_inventory").getAsBoolean());
        o.addProperty("quantity", p == null ? 0 : p.get("inventory_quantity").getAsInt());
        o.add("wholesale_price", p == null ? new JsonArray() : p.get("wholesale_price").deepCopy());
        o.add("categories", cats);
        return o;
    }

    /**
     * product: JSON with the createProduct names (id 0 or absent = new; title and price required).
     * Answer: the saved product with Product.set's fields (id, category_id, title, price after
     * discount, image, code, wholesale_price, inventory, allow_inventory, discount_in,
     * orginal_price, inventory_quantity) and cost, description.
     */
    JsonElement saveProduct(Req r) {
        User u = auth(r);
        // The store is resolved first, so a user with no store gets 404 even for a product edit.
        JsonObject s = store(u, r, true);
        JsonObject in = obj(r.get("product"), "product");
        int id = (int) num(str(in, "id"));
        // An unknown id fails with 404 before the field checks; a new product starts as an empty
        // object and is stored only at the end, so a refused save leaves nothing behind.
        JsonObject p = id > 0 ? record(products, String.valueOf(id), u, "Product") : new JsonObject();
        if (str(in, "title").trim().isEmpty()) throw new Fail(422, "Title is required");
        if (str(in, "price").trim().isEmpty() || num(str(in, "price")) < 0) throw new Fail(422, "Price is required");
        User owner = users.get(s.get("owner_id").getAsInt());
        // The cap applies only to new products of a free, unpaid owner: with 50 products the 51st
        // is refused, while edits still pass.
        if (id == 0 && owner != null && owner.free && !owner.paid && count(products, id(s)) >= FREE_PRODUCTS)
            throw new Fail(403, "The free plan allows up to " + FREE_PRODUCTS + " products");
        int category = in.has("category_id") ? (int) num(str(in, "category_id")) : p.has("category_id") ? p.get("category_id").getAsInt() : 0;
        JsonObject cat = categories.get(category);
        // An unknown category, or one of another store, falls back to the store's first category.
        if (cat == null || cat.get("store_id").getAsInt() != id(s)) category = categoriesOf(id(s), false).get(0).getAsJsonObject().get("id").getAsInt();
        if (id == 0) {
            id = ++seq;
            p.addProperty("id", id);
            p.addProperty("store_id", id(s));
        }
        for (String k : new String[]{"image", "code", "description", "cost", "discount_in"}) // absent: kept, or "" / 0 when new
            if (in.has(k) || !p.has(k)) p.addProperty(k, str(in, k).trim());
        // discount_in is read back from p, so an absent discount keeps the old one; it is clamped
        // to 0..100.
        double listPrice = round(num(str(in, "price"))), discount = Math.max(0, Math.min(100, num(str(p, "discount_in"))));
        p.addProperty("category_id", category);
        p.addProperty("title", str(in, "title").trim());
        // Example: price 10 with discount_in 15 stores price 8.5 and orginal_price 10, both
        // rounded to cents.
        p.addProperty("price", round(listPrice * (100 - discount) / 100));
        p.addProperty("orginal_price", listPrice);
        p.addProperty("discount_in", discount);
        p.addProperty("cost", round(num(str(p, "cost"))));
        // Unlike the fields above, wholesale tiers and allow_inventory are replaced on every save:
        // an absent wholesale_price clears the tiers and an absent allow_inventory turns it off.
        JsonArray tiers = new JsonArray();
        if (in.has("wholesale_price") && in.get("wholesale_price").isJsonArray())
            for (JsonElement e : in.getAsJsonArray("wholesale_price")) {
                JsonObject t = e.getAsJsonObject(), w = new JsonObject();
                w.addProperty("from", (int) num(str(t, "from")));
                w.addProperty("to", (int) num(str(t, "to")));
                w.addProperty("price", round(num(str(t, "price"))));
                // to_no_limit takes a JSON true or the strings "true" and "1"; anything else is
                // false.
                w.addProperty("to_no_limit", "true".equals(str(t, "to_no_limit")) || "1".equals(str(t, "to_no_limit")));
                tiers.add(w);
            }
        p.add("wholesale_price", tiers);
        p.addProperty("allow_inventory", "true".equals(str(in, "allow_inventory")) || "1".equals(str(in, "allow_inventory")));
        // An absent quantity keeps the old stock (0 for a new product); setStock bumps the
        // counter, so every save makes productList resend the product.
        setStock(p, in.has("quantity") ? (int) num(str(in, "quantity")) : p.has("inventory_quantity") ? p.get("inventory_quantity").getAsInt() : 0);
        products.put(id, p);
        return p.deepCopy();
    }

    /** id. Answer: result, id. */
    JsonElement deleteProduct(Req r) {
        JsonObject p = record(products, r.get("id"), auth(r), "Product");
        products.remove(id(p));
        // The counter goes with the product, keeping versions in step with products, which
        // productList reads per product.
        versions.remove(id(p));
        return deleted(p);
    }

    /** code: a product known under this barcode in any store. Answer: success, and title, price, image, code, description. */
    JsonElement suggestByCode(Req r) {
        auth(r);
        JsonObject o = new JsonObject();
        String code = r.get("code").trim();
        // Every store's products are searched, case ignored; the first match in creation order
        // wins.
        for (JsonObject p : products.values())
            if (!code.isEmpty() && str(p, "code").equalsIgnoreCase(code)) {
                o = suggestion(p);
                break;
            }
        // success is true only when a product was found, since only suggestion sets title.
        o.addProperty("success", o.has("title"));
        if (!o.has("title")) o.addProperty("message", "No product with this code");
        return o;
    }

    /** keyword: products of any store whose title holds it. Answer: success, products [{title, price, image, code, description}]. */
    JsonElement suggestByName(Req r) {
        auth(r);
        String key = r.get("keyword").trim().toLowerCase(Locale.ROOT);
        JsonArray a = new JsonArray();
        Set<String> titles = new HashSet<>();
        for (JsonObject p : products.values())
            if (!key.isEmpty() && str(p, "title").toLowerCase(Locale.ROOT).contains(key) && a.size() < 10 && titles.add(str(p, "title")))
                a.add(suggestion(p));
        JsonObject o = new JsonObject();
        o.addProperty("success", a.size() > 0);
        o.add("products", a);
        return o;
    }

    /** [{id, name, code, value, type}] of the store. */
    JsonElement couponList(Req r) {
        int store = id(store(auth(r), r, true));
        JsonArray a = new JsonArray();
        for (JsonObject c : coupons.values()) if (c.get("store_id").getAsInt() == store) a.add(c.deepCopy());
        return a;
    }

    /** The coupon form (id: empty or 0 for a new one): id, name, code, value, type, plus types ["percent", "fixed"]. */
    JsonElement createCoupon(Req r) {
        User u = auth(r);
        // As in the product form, an id of 0 or unreadable gives an empty form.
        JsonObject c = num(r.get("id")) > 0 ? record(coupons, r.get("id"), u, "Coupon") : null;
        JsonObject o = new JsonObject();
        o.addProperty("id", c == null ? 0 : id(c));
        o.addProperty("name", c == null ? "" : str(c, "name"));
        o.addProperty("code", c == null ? "" : str(c, "code"));
        o.addProperty("value", c == null ? 0 : c.get("value").getAsDouble());
        o.addProperty("type", c == null ? "percent" : str(c, "type"));
        JsonArray types = new JsonArray();
        types.add("percent");
        types.add("fixed");
        o.add("types", types);
        return o;
    }

    /** coupon: JSON {id (0/absent = new), name, code, value, type}; for the user's store. Answer: the saved coupon. */
    JsonElement saveCoupon(Req r) {
        User u = auth(r);
        JsonObject in = obj(r.get("coupon"), "coupon");
        int id = (int) num(str(in, "id"));
        JsonObject c = id > 0 ? record(coupons, String.valueOf(id), u, "Coupon") : new JsonObject();
        // An edited coupon stays in its own store; a new one goes to the store from store_id or
        // the fallback.
        int store = id > 0 ? c.get("store_id").getAsInt() : id(store(u, r, true));
        String name = str(in, "name").trim(), code = str(in, "code").trim(), type = str(in, "type").trim();
        double value = num(str(in, "value"));
        if (name.isEmpty()) throw new Fail(422, "Name is required");
        if (code.isEmpty()) throw new Fail(422, "Code is required");
        if (!type.equals("percent") && !type.equals("fixed")) throw new Fail(422, "Type must be percent or fixed");
        // Percent values must lie above 0 and up to 100; fixed values only above 0.
        if (value <= 0 || (type.equals("percent") && value > 100)) throw new Fail(422, "Invalid value");
        // Codes must be unique per store, case ignored; the coupon being edited is skipped by its
        // id, and a new one's id 0 matches no stored coupon.
        for (JsonObject other : coupons.values())
            if (other.get("store_id").getAsInt() == store && id(other) != id && str(other, "code").equalsIgnoreCase(code))
                throw new Fail(422, "This code is already used");
        if (id == 0) {
            // The new id is taken from seq, stored in c and kept in id in one step.
            c.addProperty("id", id = ++seq);
            c.addProperty("store_id", store);
        }
        c.addProperty("name", name);
        c.addProperty("code", code);
        c.addProperty("value", value);
        c.addProperty("type", type);
        coupons.put(id, c);
        return c.deepCopy();
    }

    /** id. Answer: result, id. */
    JsonElement deleteCoupon(Req r) {
        JsonObject c = record(coupons, r.get("id"), auth(r), "Coupon");
        coupons.remove(id(c));
        return deleted(c);
    }

    /**
     * search (name, phone, e-mail), page (0 or none: all; else pages of 20 until []), store_id.
     * Each: id, name, image, phone, email, address, total_pay_cash, total_pay_later, first_name,
     * last_name, city, country_id, total_pay_cash_khmer, total_pay_later_khmer.
     */
    JsonElement customerList(Req r) {
        int store = id(store(auth(r), r, true));
        String key = r.get("search").trim().toLowerCase(Locale.ROOT);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject c : customers.values())
            if (c.get("store_id").getAsInt() == store && (key.isEmpty() || (str(c, "name") + "\n" + str(c, "phone") + "\n"
                    + str(c, "email")).toLowerCase(Locale.ROOT).contains(key)))
                found.add(0, c);
        int page = (int) num(r.get("page"));
        JsonArray a = new JsonArray();
        // Page 0 or none gives everything; page 2 gives positions 20 to 39; a page past the end
        // gives [].
        for (int i = page <= 0 ? 0 : (page - 1) * PAGE; i < found.size() && (page <= 0 || i < page * PAGE); i++)
            a.add(customer(found.get(i)));
        return a;
    }

    /**
     * The customer form (id: empty or 0 for a new one): id, first_name, last_name, phone, email,
     * address, city, country_id, image, plus countries {id: name}.
     */
    JsonElement createCustomer(Req r) {
        User u = auth(r);
        // Called only to make sure the user has a store; it throws when none is found.
        store(u, r, true);
        JsonObject c = num(r.get("id")) > 0 ? record(customers, r.get("id"), u, "Customer") : null;
        JsonObject o = new JsonObject();
        o.addProperty("id", c == null ? 0 : id(c));
        for (String k : new String[]{"first_name", "last_name", "phone", "email", "address", "city", "image"})
            o.addProperty(k, c == null ? "" : str(c, k));
        // A new customer preselects country 1, the first of COUNTRIES.
        o.addProperty("country_id", c == null ? 1 : c.get("country_id").getAsInt());
        JsonObject countries = new JsonObject();
        for (int i = 0; i < COUNTRIES.length; i++) countries.addProperty(String.valueOf(i + 1), COUNTRIES[i]);
        o.add("countries", countries);
        return o;
    }

    /** customer: JSON with the createCustomer names (first_name required). Answer: the customer as customer_list gives it. */
    JsonElement saveCustomer(Req r) {
        User u = auth(r);
        JsonObject in = obj(r.get("customer"), "customer");
        int id = (int) num(str(in, "id"));
        // An unknown id, or a customer of a store the user cannot use, fails with 404 before any
        // check.
        JsonObject c = id > 0 ? record(customers, String.valueOf(id), u, "Customer") : new JsonObject();
        if (str(in, "first_name").trim().isEmpty()) throw new Fail(422, "First name is required");
        if (!str(in, "email").trim().isEmpty() && !str(in, "email").contains("@")) throw new Fail(422, "Invalid email");
        if (id == 0) {
            c.addProperty("id", id = ++seq);
            // A new customer goes to the store from store_id or the fallback; an edited one keeps
            // its store.
            c.addProperty("store_id", id(store(u, r, true)));
        }
        // Every field is overwritten, so an absent one becomes empty.
        for (String k : new String[]{"first_name", "last_name", "phone", "email", "address", "city", "image"})
            c.addProperty(k, str(in, k).trim());
        // An absent country_id resets to 1.
        c.addProperty("country_id", in.has("country_id") ? (int) num(str(in, "country_id")) : 1);
        // Example: first_name "Dara" and no last_name give name "Dara".
        c.addProperty("name", (str(c, "first_name") + " " + str(c, "last_name")).trim());
        customers.put(id, c);
        // Answered with the payment totals customer_list shows, computed from the orders.
        return customer(c);
    }

    /** id. Answer: result, id. */
    JsonElement deleteCustomer(Req r) {
        JsonObject c = record(customers, r.get("id"), auth(r), "Customer");
        customers.remove(id(c));
        return deleted(c);
    }

    // ---------------------------------------------------------------- orders

    /** order: OrderItem as Gson writes it; upsert by its id, stock taken off on the first upload. Answer: result, id, code. */
    JsonElement createOrder(Req r) {
        User u = auth(r);
        // The store must be one the user can use; the order is filed under it whatever store_id
        // the upload carries.
        JsonObject s = store(u, r, true), in = obj(r.get("order"), "order");
        String id = str(in, "id").trim();
        if (id.isEmpty()) throw new Fail(422, "Order id is required");
        JsonObject old = orders.get(id);
        // An id already used by another store is refused, so one store cannot replace another's
        // order.
        if (old != null && old.get("store_id").getAsInt() != id(s)) throw new Fail(422, "Order id is already used");
        // The order is rebuilt from the upload each time; only code, date and is_paid may come
        // from the old copy.
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("store_id", id(s));
        String code = str(in, "code");
        // code keeps the upload's value, else the old one, else a new seq number.
        o.addProperty("code", !code.isEmpty() ? code : old != null ? str(old, "code") : String.valueOf(++seq));
        // time wins over date; both are epoch seconds, and 0 or missing keeps the old date or
        // takes now.
        long date = in.has("time") ? (long) num(str(in, "time")) : (long) num(str(in, "date"));
        o.addProperty("date", String.valueOf(date > 0 ? date : old != null ? Long.parseLong(str(old, "date")) : System.currentTimeMillis() / 1000));
        o.addProperty("payment_type", str(in, "payment_type").isEmpty() ? "Cash" : str(in, "payment_type"));
        double total = num(str(in, "total"));
        o.addProperty("sub_total", str(in, "sub_total").isEmpty() ? String.valueOf(total) : str(in, "sub_total"));
        o.addProperty("total", String.valueOf(total));
        // discount keeps the sent text only when it reads as a positive number; else "0.00".
        o.addProperty("discount", num(str(in, "discount")) > 0 ? str(in, "discount") : "0.00");
        // An unknown or missing status becomes COMPLETED.
        o.addProperty("order_status", STATUSES.contains(str(in, "order_status")) ? str(in, "order_status") : "COMPLETED");
        JsonObject cashier = in.has("cashier") && in.get("cashier").isJsonObject() ? in.getAsJsonObject("cashier") : new JsonObject();
        // A cashier without a name is filled from the signed-in user, overwriting any id and email
        // it had.
        if (!cashier.has("name")) {
            cashier.addProperty("id", u.id);
            cashier.addProperty("name", u.name);
            cashier.addProperty("email", u.email);
        }
        o.add("cashier", cashier);
        JsonArray lines = in.has("order_detail") && in.get("order_detail").isJsonArray() ? in.getAsJsonArray("order_detail") : new JsonArray();
        o.add("order_detail", lines);
        int customerId = (int) num(str(in, "customer_id"));
        JsonObject customer = customers.get(customerId);
        // A customer of another store is dropped, so customer_id becomes 0 and the billing fields
        // come only from the upload.
        if (customer != null && customer.get("store_id").getAsInt() != id(s)) customer = null;
        o.addProperty("customer_id", customer == null ? 0 : customerId);
        String[][] billing = {{"billing_name", "name"}, {"billing_phone", "phone"}, {"billing_address", "address"}};
        // Each billing field takes the uploaded value, else the customer's name, phone or address,
        // else "".
        for (String[] b : billing)
            o.addProperty(b[0], !str(in, b[0]).isEmpty() ? str(in, b[0]) : customer != null ? str(customer, b[1]) : "");
        o.addProperty("total_cash", str(in, "total_cash").isEmpty() ? String.valueOf(total) : str(in, "total_cash"));
        double rate = num(str(in, "exchange_rate"));
        // The order keeps its own rate, so a later change of the store's rate leaves older orders'
        // khmer totals as they were.
        o.addProperty("exchange_rate", String.valueOf(rate > 0 ? rate : s.get("exchange_rate").getAsDouble()));
        o.addProperty("coupon_code", str(in, "coupon_code"));
        // Without is_paid, PayLater means unpaid and any other payment type paid.
        int paid = in.has("is_paid") ? (int) num(str(in, "is_paid")) : "PayLater".equals(str(o, "payment_type")) ? 0 : 1;
        // is_paid never falls: the max with the old value keeps a paid order paid even when a
        // later upload sends 0.
        o.addProperty("is_paid", Math.max(paid, old == null ? 0 : old.get("is_paid").getAsInt()));
        // Uploads count as EPOS (1) unless is_epos says otherwise; me() counts only is_epos 0
        // orders into credit.
        o.addProperty("is_epos", in.has("is_epos") ? (int) num(str(in, "is_epos")) : 1);
        orders.put(id, o);
        // Stock and the notification happen on the first upload only, so resending an order does
        // not take stock twice.
        if (old == null) {
            for (JsonElement e : lines) {
                JsonObject line = e.getAsJsonObject();
                JsonObject p = line.has("product") && line.get("product").isJsonObject()
                        ? products.get((int) num(str(line.getAsJsonObject("product"), "id"))) : null;
                // Only this store's products lose stock, with no floor: 2 in stock less 5 sold
                // leaves -3; setStock bumps the counter, so productList resends the product.
                if (p != null && p.get("store_id").getAsInt() == id(s))
                    setStock(p, p.get("inventory_quantity").getAsInt() - (int) num(str(line, "quantity")));
            }
            notifyStore(s, o);
        }
        JsonObject res = result("Order saved");
        res.addProperty("id", id);
        res.addProperty("code", str(o, "code"));
        return res;
    }

    /** Every order of the store, newest first, in OrderItem's shape. */
    JsonElement orderList(Req r) {
        int store = id(store(auth(r), r, true));
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject o : orders.values()) if (o.get("store_id").getAsInt() == store) list.add(o);
        // Dates are compared as numbers, newest first; equal dates keep insertion order, since
        // List.sort is stable.
        list.sort((a, b) -> Long.compare(Long.parseLong(str(b, "date")), Long.parseLong(str(a, "date"))));
        JsonArray a = new JsonArray();
        for (JsonObject o : list) a.add(o.deepCopy());
        return a;
    }

    JsonElement getOrder(Req r) {
        // 404 when the id is unknown or the order's store is not one the user can use.
        return order(auth(r), r.get("id")).deepCopy();
    }

    /** id. Answer: {"result":"1"}, or {"result":"0","message"}. */
    JsonElement markAsPaid(Req r) {
        User u = auth(r);
        JsonObject o = orders.get(r.get("id"));
        // These refusals are answers with result "0" rather than Fail.
        if (o == null || !canUse(u, o.get("store_id").getAsInt())) return refused("Order not found");
        if (o.get("is_paid").getAsInt() == 1) return refused("This order is already paid");
        if ("CANCELLED".equals(str(o, "order_status"))) return refused("This order is cancelled");
        o.addProperty("is_paid", 1);
        return result("Order paid");
    }

    /** id, status (one of OrderStatus). Answer: result, id, order_status. */
    JsonElement changeOrderStatus(Req r) {
        JsonObject o = order(auth(r), r.get("id"));
        if (!STATUSES.contains(r.get("status"))) throw new Fail(422, "Unknown status");
        // PAID also marks the order paid; no other status touches is_paid, and any status may
        // follow any other.
        if ("PAID".equals(r.get("status"))) o.addProperty("is_paid", 1);
        return status(o, r.get("status"));
    }

    /** ReportItem's fields from the store's orders (not cancelled) dated search_from..search_to ("M/D/YYYY" or ""). */
    JsonElement saleReport(Req r) {
        int store = id(store(auth(r), r, true));
        // An empty bound is open; both bounds include their own day.
        LocalDate from = day(r.get("search_from")), to = day(r.get("search_to")), today = LocalDate.now();
        double[] sum = new double[10]; // revenue, khmer, cost, khmer, credit, khmer, today revenue, khmer
        int count = 0, todayCount = 0;
        for (JsonObject o : orders.values()) {
            if (o.get("store_id").getAsInt() != store || "CANCELLED".equals(str(o, "order_status"))) continue;
            // Order dates are epoch seconds; days are taken in the server's time zone.
            LocalDate d = LocalDate.ofInstant(new Date(Long.parseLong(str(o, "date")) * 1000).toInstant(), ZoneId.systemDefault());
            // Each order converts with its own exchange_rate: total 2.5 at 4000 adds 10000 to a
            // khmer sum.
            double total = num(str(o, "total")), rate = num(str(o, "exchange_rate"));
            // Today's figures are added before the range check, so they ignore search_from and
            // search_to.
            if (d.equals(today)) {
                todayCount++;
                sum[6] += total;
                sum[7] += total * rate;
            }
            if ((from != null && d.isBefore(from)) || (to != null && d.isAfter(to))) continue;
            count++;
            sum[0] += total;
            sum[1] += total * rate;
            double cost = 0;
            for (JsonElement e : o.getAsJsonArray("order_detail")) {
                JsonObject line = e.getAsJsonObject();
                JsonObject p = line.has("product") && line.get("product").isJsonObject() ? line.getAsJsonObject("product") : new JsonObject();
                JsonObject known = products.get((int) num(str(p, "id")));
                // Cost uses the product's current cost while it exists, else the cost in the
                // line's copy of the product; a line without a product adds 0.
                cost += num(str(line, "quantity")) * num(str(known != null ? known : p, "cost"));
            }
            sum[2] += cost;
            sum[3] += cost * rate;
            // Unpaid orders count as credit whatever their payment type.
            if (o.get("is_paid").getAsInt() == 0) {
                sum[4] += total;
                sum[5] += total * rate;
            }
        }
        JsonObject o = new JsonObject();
        // Customers and products are counted per store, regardless of the date range.
        o.addProperty("total_users", String.valueOf(count(customers, store)));
        o.addProperty("total_products", String.valueOf(count(products, store)));
        o.addProperty("total_orders", String.valueOf(count));
        o.addProperty("total_revenue", money(sum[0]));
        o.addProperty("total_revenue_khmer", money(sum[1]));
        o.addProperty("today_orders", String.valueOf(todayCount));
        o.addProperty("today_revenue", money(sum[6]));
        o.addProperty("today_revenue_khmer", money(sum[7]));
        o.addProperty("total_cost", money(sum[2]));
        o.addProperty("total_cost_khmer", money(sum[3]));
        o.addProperty("total_profit", money(sum[0] - sum[2]));
        o.addProperty("total_profit_khmer", money(sum[1] - sum[3]));
        o.addProperty("total_revenue_credit", money(sum[4]));
        o.addProperty("total_revenue_credit_khmer", money(sum[5]));
        return o;
    }

    // ---------------------------------------------------------------- notifications

    /** page (from 1, 10 a page, [] at the end). Each: id, params (order id), action, unread, created_time, from_name, from_avatar, title (HTML), show_sender. */
    JsonElement notifications(Req r) {
        User u = auth(r);
        // Page 0, 1 or none is the first page; page 2 skips the user's 10 newest notes.
        int page = Math.max(1, (int) num(r.get("page"))), skip = (page - 1) * NOTE_PAGE;
        JsonArray a = new JsonArray();
        for (int i = notes.size() - 1; i >= 0 && a.size() < NOTE_PAGE; i--) {
            JsonObject n = notes.get(i);
            // skip counts down only on this user's notes, since && stops before skip-- for others.
            if (n.get("user_id").getAsInt() == u.id && skip-- <= 0) a.add(n.deepCopy());
        }
        return a;
    }

    /** id, unread ("1" marks it read, as NotificationActivity sends; else unread again). Answer: result, count, total. */
    JsonElement markRead(Req r) {
        User u = auth(r);
        // "1" stores unread false; any other value makes the note unread again.
        note(u, r.get("id")).addProperty("unread", !"1".equals(r.get("unread")));
        return counts(u, result("Saved"));
    }

    /** id. Answer: result, count, total. */
    JsonElement deleteNotification(Req r) {
        User u = auth(r);
        // note throws 404 for another user's id, so only own notifications are removed.
        notes.remove(note(u, r.get("id")));
        return counts(u, result("Deleted"));
    }

    /** Answer: result, count, total. */
    JsonElement clearNotifications(Req r) {
        User u = auth(r);
        notes.removeIf(n -> n.get("user_id").getAsInt() == u.id);
        return counts(u, result("Cleared"));
    }

    // ---------------------------------------------------------------- subscription (billing)

    /** coupon: a plan coupon {id, name, code, value, type}, or {"result":"0","message"}. */
    JsonElement planCoupon(Req r) {
        auth(r);
        for (JsonElement c : PLAN_COUPONS)
            if (str(c.getAsJsonObject(), "code").equalsIgnoreCase(r.get("coupon").trim())) return c.deepCopy();
        return refused("Coupon not found");
    }

    /** gateway_id, plan_id, coupon_id. Answer: see billing. */
    JsonElement purchase(Req r) {
        User u = auth(r);
        JsonObject plan = plan(r.get("plan_id"));
        boolean gateway = false;
        // The gateway id must be one of GATEWAYS, compared as strings.
        for (JsonElement g : GATEWAYS) gateway |= str(g.getAsJsonObject(), "id").equals(r.get("gateway_id"));
        if (plan == null || plan.get("is_trial").getAsBoolean()) throw new Fail(422, "Unknown plan");
        if (!gateway) throw new Fail(422, "Unknown payment gateway");
        // Only the choice is stored; the account stays unpaid, and billing says so until setPaid
        // marks it paid.
        u.plan = r.get("plan_id");
        // coupon_id is stored as sent; payway/process applies it only when it equals a
        // PLAN_COUPONS id.
        u.coupon = r.get("coupon_id");
        return billing(u);
    }

    /** plan_id (the trial plan). Answer: see billing. */
    JsonElement trial(Req r) {
        User u = auth(r);
        JsonObject plan = plan(r.get("plan_id"));
        if (plan == null || !plan.get("is_trial").getAsBoolean()) throw new Fail(422, "Unknown trial plan");
        // A paid account keeps its plan; the trial replaces only an unpaid account's plan.
        if (!u.paid) u.plan = r.get("plan_id");
        return billing(u);
    }

    /**
     * type, id (the plan), gateway_select_option: a payment to make, not a payment made. Answer:
     * result, subscription_id, merchant_id, tran_id, amount (the plan's price less the coupon given
     * to purchase_package), payment_option, firstname, lastname, phone, email, return_url,
     * return_params, hash; these go back to getQRcode.
     */
    JsonElement paywayProcess(Req r) {
        User u = auth(r);
        JsonObject plan = plan(r.get("id"));
        if (plan == null || plan.get("is_trial").getAsBoolean()) throw new Fail(422, "Unknown plan");
        double amount = plan.get("price").getAsDouble();
        // Example: plan 11 at 9.99 with coupon 1 (10 percent) gives 8.991, sent as "8.99"; coupon
        // 2 takes 5 off, giving 4.99; Math.max keeps the amount from going below 0.
        for (JsonElement c : PLAN_COUPONS)
            if (str(c.getAsJsonObject(), "id").equals(u.coupon))
                amount -= "percent".equals(str(c.getAsJsonObject(), "type")) ? amount * num(str(c.getAsJsonObject(), "value")) / 100 : num(str(c.getAsJsonObject(), "value"));
        // The plan is recorded now, while the payment itself stays pending.
        u.plan = r.get("id");
        JsonObject o = result("Payment created");
        String tran = random(8), sum = money(Math.max(0, amount));
        o.addProperty("subscription_id", u.plan);
        o.addProperty("merchant_id", "pos-subscriptions");
        o.addProperty("tran_id", tran);
        o.addProperty("amount", sum);
        o.addProperty("payment_option", r.get("gateway_select_option"));
        // firstname is the name up to the first space, lastname everything after it.
        o.addProperty("firstname", u.name.replaceAll(" .*", ""));
        o.addProperty("lastname", u.name.contains(" ") ? u.name.substring(u.name.indexOf(' ') + 1) : "");
        o.addProperty("phone", u.phone);
        o.addProperty("email", u.email);
        o.addProperty("return_url", r.base + "/api/payway/checkStatus");
        o.addProperty("return_params", tran);
        // MD5 of the API key, tran_id and amount text in that order; getQRcode compares it and the
        // amount as strings.
        o.addProperty("hash", md5(MooHelper.getInstance().getApiKey() + tran + sum));
        // user_id lets getQRcode refuse another account's payment; it is in the answer too.
        o.addProperty("user_id", u.id);
        payments.put(tran, o);
        return o;
    }

    /** The paywayProcess fields back (tran_id, amount, hash checked). Answer: result, message, tran_id, qr_string, qr_image (Base64 PNG). */
    JsonElement paywayQr(Req r) {
        User u = auth(r);
        JsonObject p = payments.get(r.get("tran_id"));
        // An unknown tran_id, another account's payment, a changed amount or a changed hash all
        // give the same 422.
        if (p == null || p.get("user_id").getAsInt() != u.id || !str(p, "amount").equals(r.get("amount")) || !str(p, "hash").equals(r.get("hash")))
            throw new Fail(422, "Unknown payment");
        JsonObject o = result("Scan the code with your bank's app to pay " + str(p, "amount"));
        o.addProperty("tran_id", str(p, "tran_id"));
        // qr_string joins merchant_id, tran_id and amount with colons, and qr_image encodes it.
        o.addProperty("qr_string", str(p, "merchant_id") + ":" + str(p, "tran_id") + ":" + str(p, "amount"));
        o.addProperty("qr_image", qr(str(o, "qr_string")));
        return o;
    }

    /** checkStatus and the purchases. Unpaid: {"result":"0","status":"UNPAID","message"}; paid (set by tests only): result "1", status "PAID", subscription_id (the plan). */
    private JsonObject billing(User u) {
        // paid is set only by setPaid, so until that hook runs this answers UNPAID.
        if (!u.paid) {
            JsonObject o = refused("Payment not completed");
            o.addProperty("status", "UNPAID");
            return o;
        }
        JsonObject o = result("Payment completed");
        o.addProperty("status", "PAID");
        o.addProperty("subscription_id", u.plan);
        return o;
    }

    // ---------------------------------------------------------------- helpers

    private User auth(Req r) {
        long[] s = sessions.get(r.get("access_token"));
        // An unknown token, one past its expiry second or one whose account is gone gives 401.
        if (s == null || s[1] < System.currentTimeMillis() / 1000 || !users.containsKey((int) s[0]))
            throw new Fail(401, "Invalid or expired access token");
        return users.get((int) s[0]);
    }

    private JsonObject login(User u) {
        // Each login makes a new token pair and drops no earlier one, so several sessions stay
        // valid side by side.
        String access = random(16), refresh = random(16);
        long now = System.currentTimeMillis() / 1000;
        // The access token expires EXPIRES seconds after now; created is the same epoch second.
        sessions.put(access, new long[]{u.id, now + EXPIRES});
        refreshTokens.put(refresh, u.id);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", access);
        o.addProperty("token_type", "Bearer");
        o.addProperty("expires_in", EXPIRES);
        o.addProperty("refresh_token", refresh);
        o.addProperty("created", now);
        return routing(u, o);
    }

    /** The fields that LoginActivity routes on, from the account's state. */
    private JsonObject routing(User u, JsonObject o) {
        boolean own = u.store != null;
        // Either a confirmed phone or a confirmed e-mail makes the account confirmed.
        o.addProperty("confirmed_account", u.phoneOk || u.emailOk ? "1" : "0");
        // EPOS is allowed to staff of any store, or to the owner of a store on a paid or free
        // plan.
        o.addProperty("allow_epos", String.valueOf(!u.staff.isEmpty() || (own && (u.paid || u.free))));
        // "staff" only without an own store, else "owner" when paid, else "user": an unpaid user
        // with a free own store gets "user" with allow_epos "true".
        o.addProperty("user_type", !own && !u.staff.isEmpty() ? "staff" : u.paid ? "owner" : "user");
        o.addProperty("has_own_store", own ? "1" : "0");
        return o;
    }

    private User newUser(String email, String phone, String password, String name) {
        User u = new User();
        u.id = ++seq;
        // E-mail lower-cased and phone normalized, the forms userBy compares with.
        u.email = email.trim().toLowerCase(Locale.ROOT);
        u.phone = phone.isEmpty() ? "" : norm(phone);
        u.password = password;
        u.name = name;
        users.put(u.id, u);
        return u;
    }

    /** A store with its categories; url is its page under base, qr_code that link as a QR code. */
    private int newStore(int owner, String name, String base) {
        JsonObject s = new JsonObject();
        // Store and categories take consecutive ids: a store given 5 gets categories 6, 7 and 8.
        int id = ++seq;
        s.addProperty("id", id);
        s.addProperty("owner_id", owner);
        s.addProperty("name", name);
        for (String k : new String[]{"image", "cover", "email", "address", "phone", "bank_name"}) s.addProperty(k, "");
        s.addProperty("url", base + "/stores/" + id);
        s.addProperty("qr_code", qr(str(s, "url")));
        s.addProperty("state_id", 0);
        s.addProperty("currency_symbol", "$");
        s.addProperty("exchange_rate", 4000.0);
        // me() passes setting_stock_alert on as it is.
        s.addProperty("setting_stock_alert", 5);
        stores.put(id, s);
        for (int i = 0; i < CATEGORIES.length; i++) {
            JsonObject c = new JsonObject();
            c.addProperty("id", ++seq);
            c.addProperty("store_id", id);
            c.addProperty("title", CATEGORIES[i]);
            c.addProperty("ordering", i + 1);
            categories.put(seq, c);
        }
        return id;
    }

    /** The store named by store_id (own or staff), else the own store, else the first staff store. */
    private JsonObject store(User u, Req r, boolean required) {
        String sid = r.get("store_id").trim();
        // A store_id that is empty or "0" falls back to the own store, then the first staff store;
        // an unreadable one becomes 0, which no one can use, so it gives 403.
        Integer id = !sid.isEmpty() && !sid.equals("0") ? Integer.valueOf((int) num(sid)) : u.store != null ? u.store : u.staff.isEmpty() ? null : u.staff.get(0);
        if (id != null && !canUse(u, id)) throw new Fail(403, "No access to this store");
        JsonObject s = id == null ? null : stores.get(id);
        // Only a missing store with required set fails; otherwise null goes back to the caller.
        if (s == null && required) throw new Fail(404, "Store not found");
        return s;
    }

    private boolean canUse(User u, int store) {
        // nz makes an account without an own store match no store id, so only staff stores pass.
        return store == nz(u.store) || u.staff.contains(store);
    }

    private JsonObject record(Map<Integer, JsonObject> map, String id, User u, String what) {
        // num makes an unreadable id 0, which no record has, so it gives the same 404 as a record
        // of a store the user cannot use.
        JsonObject o = map.get((int) num(id));
        if (o == null || !canUse(u, o.get("store_id").getAsInt())) throw new Fail(404, what + " not found");
        return o;
    }

    private JsonObject order(User u, String id) {
        JsonObject o = orders.get(id);
        if (o == null || !canUse(u, o.get("store_id").getAsInt())) throw new Fail(404, "Order not found");
        return o;
    }

    private JsonObject note(User u, String id) {
        // Notification ids are strings and compared as such, and the note must be the user's.
        for (JsonObject n : notes) if (str(n, "id").equals(id) && n.get("user_id").getAsInt() == u.id) return n;
        throw new Fail(404, "Notification not found");
    }

    private JsonObject counts(User u, JsonObject o) {
        int unread = 0, total = 0;
        for (JsonObject n : notes)
            if (n.get("user_id").getAsInt() == u.id) {
                total++;
                // count is the unread notes, total all of the user's notes.
                if (n.get("unread").getAsBoolean()) unread++;
            }
        o.addProperty("count", unread);
        o.addProperty("total", total);
        return o;
    }

    /** A notification of a new order for the store's owner and staff. */
    private void notifyStore(JsonObject s, JsonObject order) {
        Set<Integer> to = new LinkedHashSet<>();
        // Recipients are every account that can use the store: its owner and its staff, the
        // cashier included.
        for (User u : users.values()) if (canUse(u, id(s))) to.add(u.id);
        // created_time is the server's local time to the minute.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date());
        for (Integer uid : to) {
            JsonObject n = new JsonObject();
            n.addProperty("id", String.valueOf(++seq));
            n.addProperty("user_id", uid);
            n.addProperty("params", str(order, "id"));
            n.addProperty("action", "create_order");
            n.addProperty("unread", true);
            n.addProperty("created_time", time);
            n.addProperty("from_name", str(order.getAsJsonObject("cashier"), "name"));
            n.addProperty("from_avatar", "");
            // The title is HTML with the code in bold and the total to two decimals after the
            // store's symbol, e.g. "$12.50".
            n.addProperty("title", "placed order <b>#" + str(order, "code") + "</b> of " + str(s, "currency_symbol") + money(num(str(order, "total"))));
            n.addProperty("show_sender", true);
            notes.add(n);
        }
    }

    private JsonObject status(JsonObject o, String status) {
        o.addProperty("order_status", status);
        JsonObject res = result("Status changed");
        res.addProperty("id", str(o, "id"));
        res.addProperty("order_status", status);
        return res;
    }

    private JsonObject customer(JsonObject c) {
        double[] t = new double[4]; // cash, later, cash khmer, later khmer
        for (JsonObject o : orders.values()) {
            if (o.get("customer_id").getAsInt() != id(c) || "CANCELLED".equals(str(o, "order_status"))) continue;
            // An unpaid PayLater order counts as pay-later; paid ones and other types count as
            // cash: unpaid PayLater 5 and Cash 3 give total_pay_later 5 and total_pay_cash 3.
            int i = "PayLater".equals(str(o, "payment_type")) && o.get("is_paid").getAsInt() == 0 ? 1 : 0;
            t[i] += num(str(o, "total"));
            // The khmer totals use each order's own exchange_rate.
            t[i + 2] += num(str(o, "total")) * num(str(o, "exchange_rate"));
        }
        JsonObject o = c.deepCopy();
        o.addProperty("total_pay_cash", round(t[0]));
        o.addProperty("total_pay_later", round(t[1]));
        o.addProperty("total_pay_cash_khmer", round(t[2]));
        o.addProperty("total_pay_later_khmer", round(t[3]));
        return o;
    }

    private void setStock(JsonObject p, int quantity) {
        JsonArray inv = new JsonArray();
        JsonObject entry = new JsonObject();
        entry.addProperty("product_id", id(p));
        entry.addProperty("quantity", quantity);
        inv.add(entry);
        // Inventory is replaced by a single entry, never added to.
        p.add("inventory", inv);
        p.addProperty("inventory_quantity", quantity);
        // Bumping the counter is what makes productList hand the product out again.
        versions.merge(id(p), 1, Integer::sum);
    }

    private JsonArray categoriesOf(int store, boolean withOrdering) {
        JsonArray a = new JsonArray();
        for (JsonObject c : categories.values())
            if (c.get("store_id").getAsInt() == store) {
                JsonObject o = c.deepCopy();
                o.remove("store_id");
                // The product form drops ordering; the category list keeps it.
                if (!withOrdering) o.remove("ordering");
                a.add(o);
            }
        return a;
    }

    private JsonObject suggestion(JsonObject p) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"title", "image", "code", "description"}) o.addProperty(k, str(p, k));
        // Suggestions carry the list price before discount, not the discounted price.
        o.addProperty("price", p.get("orginal_price").getAsDouble());
        return o;
    }

    private JsonObject plan(String id) {
        JsonObject pkg = planPackage(id);
        if (pkg != null)
            for (JsonElement p : pkg.getAsJsonArray("plans")) if (str(p.getAsJsonObject(), "id").equals(id)) return p.getAsJsonObject();
        return null;
    }

    private JsonObject planPackage(String id) {
        for (JsonElement pkg : PACKAGES)
            for (JsonElement p : pkg.getAsJsonObject().getAsJsonArray("plans"))
                if (str(p.getAsJsonObject(), "id").equals(id)) return pkg.getAsJsonObject();
        return null;
    }

    private int count(Map<Integer, JsonObject> map, int store) {
        int n = 0;
        for (JsonObject o : map.values()) if (o.get("store_id").getAsInt() == store) n++;
        return n;
    }

    private User userBy(String address) {
        String a = norm(address);
        // norm turns text without digits or '@' into "+", which must not match; an empty address
        // matches nothing either.
        if (a.isEmpty() || a.equals("+")) return null;
        // E-mails and phones share one search; the first match in creation order wins.
        for (User u : users.values()) if (a.equals(u.email) || a.equals(u.phone)) return u;
        return null;
    }

    private String newKey() {
        String key = random(16);
        keys.add(key);
        return key;
    }

    private void checkSecurity(Req r) {
        // The key must be one issued by newKey and is not consumed here; the token must be the hex
        // MD5 of the API key followed by that key, case ignored.
        if (!keys.contains(r.get("key")) || !md5(MooHelper.getInstance().getApiKey() + r.get("key")).equalsIgnoreCase(r.get("security_token")))
            throw new Fail(403, "Invalid security token");
    }

    /** Makes a code of 6 digits for this phone or e-mail (a real user receives it there). */
    private JsonObject sendCode(String address) {
        // %06d pads with zeros: 4271 gives "004271"; a new code replaces any earlier one for the
        // address and expires CODE_MS from now.
        codes.put(norm(address), new String[]{String.format("%06d", RANDOM.nextInt(1_000_000)),
                String.valueOf(System.currentTimeMillis() + CODE_MS)});
        // The message shows the address as given, not normalized.
        return result("A code was sent to " + address);
    }

    private void checkCode(String address, String code, boolean consume) {
        String[] c = codes.get(norm(address));
        // Spaces around the given code are ignored; a code past its expiry millisecond is refused.
        if (c == null || !c[0].equals(code.trim()) || Long.parseLong(c[1]) < System.currentTimeMillis())
            throw new Fail(422, "Invalid or expired code");
        // consume false leaves the code for a later check, as the forgot flow needs.
        if (consume) codes.remove(norm(address));
    }

    private static JsonObject stateMap() {
        JsonObject o = new JsonObject();
        for (int i = 0; i < STATES.length; i++) o.addProperty(String.valueOf(i + 1), STATES[i]);
        return o;
    }

    private static JsonObject result(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("result", "1");
        o.addProperty("message", message);
        return o;
    }

    private static JsonObject refused(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("result", "0");
        o.addProperty("message", message);
        return o;
    }

    private static JsonObject deleted(JsonObject record) {
        JsonObject o = result("Deleted");
        o.addProperty("id", id(record));
        return o;
    }

    private static JsonObject obj(String json, String what) {
        try {
            // Unparsable text, and valid JSON that is not an object, both become a 422 naming the
            // field.
            return JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Fail(422, "Invalid " + what);
        }
    }

    private static LocalDate day(String text) {
        if (text.trim().isEmpty()) return null;
        try {
            // Text is month/day/year split on '/'; too few parts or a non-number gives 422.
            String[] p = text.trim().split("/");
            return LocalDate.of(Integer.parseInt(p[2]), Integer.parseInt(p[0]), Integer.parseInt(p[1]));
        } catch (RuntimeException e) {
            throw new Fail(422, "Invalid date " + text);
        }
    }

    /** E-mails lower-cased; phone numbers as "+" and their digits. */
    static String norm(String address) {
        String a = address == null ? "" : address.trim();
        // Example: "012-345 678" gives "+012345678"; text with '@' is only lower-cased.
        return a.contains("@") ? a.toLowerCase(Locale.ROOT) : a.isEmpty() ? "" : "+" + a.replaceAll("\\D", "");
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // Missing and JSON null read as ""; primitives as their text (a boolean true as "true"),
        // objects and arrays as their JSON.
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static double num(String text) {
        try {
            // Empty, unparsable or null text reads as 0, which handlers treat as absent or new.
            return Double.parseDouble(text.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static int id(JsonObject o) {
        return o.get("id").getAsInt();
    }

    private static int nz(Integer i) {
        return i == null ? -1 : i;
    }

    private static double round(double v) {
        // Rounds to cents, halves up: 8.125 gives 8.13.
        return Math.round(v * 100) / 100.0;
    }

    private static String money(double v) {
        // Always two decimals with a dot, whatever the default locale: 8.991 gives "8.99".
        return String.format(Locale.US, "%.2f", v);
    }

    private static String random(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        // Zero-padded to two hex digits per byte, so random(16) is 32 characters even when the
        // first bytes are 0.
        return String.format("%0" + bytes * 2 + "x", new BigInteger(1, b));
    }

    static String md5(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            // 32 lower-case hex digits, zero-padded.
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The store's page link as a QR code, a Base64 PNG. */
    private static String qr(String text) {
        try {
            // A 200 by 200 QR code, dark modules black and the rest white.
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
            BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < m.getWidth(); x++)
                for (int y = 0; y < m.getHeight(); y++) img.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (Exception e) {
            // Any failure gives an empty string rather than an error.
            return "";
        }
    }
}

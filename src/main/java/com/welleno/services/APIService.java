/*
 * Declares the server's HTTP endpoints for Retrofit, which turns each method into a Call that does
 * nothing until it is executed or enqueued. Paths have no leading slash, so they resolve under the
 * base URL built in RestAPIClient, and its Gson converter parses replies into JsonObject,
 * JsonArray or the model classes. Calls pass the access token themselves, either as a query
 * parameter or as a form field, because the shared interceptor only replaces the User-Agent and
 * reacts to 401 responses. Several paths are shared between a GET and a POST, or between two
 * methods sending different parameters.
 */
package com.welleno.services;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.welleno.model.ReportItem;
import com.welleno.model.SignupItem;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

@SuppressWarnings("ALL")
public interface APIService {
    /**
     * This is the only call here decoded straight into SignupItem; the signup POST to the same
     * path takes a free-form map instead.
     */
    @GET("api/user/register")
    Call<SignupItem> getSignupKey(
            @Query("language") String language
    );

    @GET("api/user/get_state")
    Call<JsonObject> getState(
            @Query("language") String language
    );

    /**
     * The api/user/sms path serves four methods: this GET and requestSmsForgotPassword read from
     * it, while sendSms and confirmSmsForgotPassword post to it, differing only in which
     * parameters they send.
     */
    @GET("api/user/sms")
    Call<JsonObject> getSmsKey(
            @Query("access_token") String accessToken
    );

    /**
     * Mixes locations: the token travels in the URL query while the map entries become the form
     * body; Retrofit rejects a null map, a null key or a null value here.
     */
    @FormUrlEncoded
    @POST("api/user/sms")
    Call<JsonObject> sendSms(
            @Query("access_token") String accessToken,
            @FieldMap Map<String, String> params
    );

    @FormUrlEncoded
    @POST("api/user/confirm_phone")
    Call<JsonObject> confirmPhone(
            @Field("access_token") String accessToken,
            @Field("sms_verify") String smsVerify
    );

    /**
     * Same path as getSmsKey, but sends a language instead of an access token.
     */
    @GET("api/user/sms")
    Call<JsonObject> requestSmsForgotPassword(
            @Query("language") String language
    );

    /**
     * Unlike sendSms on the same path, every value here is a named form field, including forgot
     * and language, and nothing goes in the query.
     */
    @FormUrlEncoded
    @POST("api/user/sms")
    Call<JsonObject> confirmSmsForgotPassword(
            @Field("security_token") String securityToken,
            @Field("key") String key,
            @Field("phone") String phone,
            @Field("code") String code,
            @Field("forgot") String forgot,
            @Field("language") String language
    );

    /**
     * Sends password and password2 exactly as given; nothing in this interface compares them.
     */
    @FormUrlEncoded
    @POST("api/user/forgot_sms")
    Call<JsonObject> changeSmsPassword(
            @Field("security_token") String securityToken,
            @Field("key") String key,
            @Field("phone") String phone,
            @Field("code") String code,
            @Field("password") String password,
            @Field("password2") String password2,
            @Field("language") String language
    );

    @FormUrlEncoded
    @POST("api/user/send_confirm_email_code")
    Call<JsonObject> sendEmailCode(
            @Field("access_token") String accessToken,
            @Field("code") String code
    );

    @FormUrlEncoded
    @POST("api/user/confirm_email_code")
    Call<JsonObject> confirmEmail(
            @Field("access_token") String accessToken,
            @Field("confirmed") String confirmed
    );

    /**
     * Shares its path with confirmForgotPassword, which posts security_token, key and email along
     * with a language.
     */
    @GET("api/user/forgot")
    Call<JsonObject> requestForgotPassword(
            @Query("language") String language
    );

    @FormUrlEncoded
    @POST("api/user/forgot")
    Call<JsonObject> confirmForgotPassword(
            @Field("security_token") String securityToken,
            @Field("key") String key,
            @Field("email") String email,
            @Field("language") String language
    );

    /**
     * Login and refreshToken both post to api/auth/token: login sends username, phone and
     * password, refreshToken sends grant_type and refresh_token. Retrofit leaves out a null field,
     * so a caller can pass null for username or phone and send only the other.
     */
    @FormUrlEncoded
    @POST("api/auth/token")
    Call<JsonObject> login(
            @Field("username") String username,
            @Field("phone") String phone,
            @Field("password") String password
    );

    /**
     * Token and store id both travel as query parameters; a null storeId is left out of the URL.
     */
    @GET("api/user/me")
    Call<JsonObject> me(
            @Query("access_token") String accessToken,
            @Query("store_id") String storeId
    );

    /**
     * The whole registration form arrives as one map, so field names are chosen by the caller
     * rather than fixed here.
     */
    @FormUrlEncoded
    @POST("api/user/register")
    Call<JsonObject> signup(
            @FieldMap Map<String, String> params
    );

    @FormUrlEncoded
    @POST("api/auth/token")
    Call<JsonObject> refreshToken(
            @Field("grant_type") String grantType,
            @Field("refresh_token") String refreshToken
    );

    /**
     * Registers a push token for the session; deleteGcm removes it through the sibling path ending
     * in delete and sends no language.
     */
    @FormUrlEncoded
    @POST("api/user/me/gcm/token")
    Call<JsonObject> registerGcm(
            @Field("token") String token,
            @Field("access_token") String accessToken,
            @Field("language") String language
    );

    @FormUrlEncoded
    @POST("api/user/me/gcm/token/delete")
    Call<JsonObject> deleteGcm(
            @Field("token") String token,
            @Field("access_token") String accessToken
    );

    @Multipart
    @POST("api/file")
    Call<JsonObject> uploadFile(
            @Part("access_token") RequestBody accessToken,
            @Part MultipartBody.Part image
    );

    /**
     * This path has no api/ prefix, so it resolves to the base URL plus users/item.
     */
    @GET("users/item")
    Call<JsonArray> getItems(
            @Query("access_token") String accessToken
    );

    @GET("api/stores/edit_store")
    Call<JsonObject> getEditStore(
            @Query("access_token") String accessToken,
            @Query("language") String language
    );

    /**
     * Language goes in the URL query while token and store go in the form body; store is one
     * string, so the caller serialises the whole store before the call.
     */
    @FormUrlEncoded
    @POST("api/stores/save_store")
    Call<JsonObject> saveStore(
            @Field("access_token") String accessToken,
            @Query("language") String language,
            @Field("store") String store
    );

    /**
     * Store id, currency symbol and rate go in the form body with language in the query; the Java
     * parameter named value is sent under the field name exchange_rate.
     */
    @FormUrlEncoded
    @POST("api/stores/save_exchange_rate")
    Call<JSONObject> saveStoreExchangeRate(
            @Field("access_token") String accessToken,
            @Query("language") String language,
            @Field("store_id") String store_id,
            @Field("currency_symbol") String currency_symbol,
            @Field("exchange_rate") String value
    );

    /**
     * Returns a JSON array rather than an object, as getSubscriptionPackages below also does.
     */
    @GET("api/subscription/get_gateway")
    Call<JsonArray> getGateways(
            @Query("access_token") String accessToken,
            @Query("language") String language
    );

    @GET("api/subscription/get_package")
    Call<JsonArray> getSubscriptionPackages(
            @Query("access_token") String accessToken,
            @Query("language") String language
    );

    /**
     * The coupon text travels in the query, where Retrofit URL-encodes reserved characters.
     */
    @GET("api/subscription/get_coupon_detail")
    Call<JsonObject> getCouponDetail(
            @Query("access_token") String accessToken,
            @Query("language") String language,
            @Query("coupon") String coupon
    );

    /**
     * All four values are form fields; a null couponId is dropped from the body, so a purchase
     * without a coupon needs no separate method.
     */
    @FormUrlEncoded
    @POST("api/subscription/purchase_package")
    Call<JsonObject> purchaseSubscriptionPackage(
            @Field("access_token") String accessToken,
            @Field("gateway_id") String gatewayId,
            @Field("plan_id") String planId,
            @Field("coupon_id") String couponId
    );

    @FormUrlEncoded
    @POST("api/subscription/select_trial_package")
    Call<JsonObject> selectTrialPackage(
            @Field("access_token") String accessToken,
            @Field("plan_id") String planId
    );

    @GET("api/faqs/get_list")
    Call<JsonArray> getFAQ(
            @Query("access_token") String accessToken,
            @Query("language") String language
    );

    @GET("api/stores/register_partner")
    Call<JsonObject> getRegisterPartner(
            @Query("access_token") String accessToken,
            @Query("language") String language,
            @Query("store_id") String storeId
    );

    /**
     * Posts the partner as one serialised string, with language in the query rather than the body.
     */
    @FormUrlEncoded
    @POST("api/stores/save_partner")
    Call<JsonObject> saveRegisterPartner(
            @Field("access_token") String accessToken,
            @Query("language") String language,
            @Field("partner") String partner
    );

    @GET("api/notification/me")
    Call<JsonObject> notificationCount(
            @Query("access_token") String accessToken,
            @Query("language") String language
    );

    /**
     * Page is an Integer so it can be null, in which case Retrofit leaves it out of the URL.
     */
    @GET("api/notification/me/show")
    Call<JsonArray> getNotification(
            @Query("access_token") String accessToken,
            @Query("language") String language,
            @Query("page") Integer page
    );

    /**
     * The path always ends in 0; the notification to change is named by the id field, and unread
     * is sent as a string.
     */
    @FormUrlEncoded
    @POST("api/notification/0")
    Call<JsonObject> markReadNotification(
            @Field("access_token") String accessToken,
            @Query("language") String language,
            @Field("id") String id,
            @Field("unread") String unread
    );

    @FormUrlEncoded
    @POST("api/notification/me/delete")
    Call<JsonObject> deleteNotification(
            @Field("access_token") String accessToken,
            @Query("language") String language,
            @Field("id") String id
    );

    /**
     * Clearing uses a GET with no id, unlike deleteNotification, which posts a single id.
     */
    @GET("api/notification/me/clear")
    Call<JsonObject> clearNotification(
            @Query("access_token") String accessToken,
            @Query("language") String language
    );

    @GET("api/store_categories/get_category")
    Call<JsonArray> getCategory(
            @Query("access_token") String accessToken,
            @Query("language") String language,
            @Query("store_id") String storeId
    );

    @GET("api/store_products/coupon_list")
    Call<JsonArray> getCouponList(
            @Query("access_token") String accessToken,
            @Query("store_id") String storeId
    );

    @GET("api/store_products/create_coupon")
    Call<JsonObject> getCreateCoupon(
            @Query("access_token") String accessToken,
            @Query("language") String language,
            @Query("id") String id
    );

    /**
     * The coupon travels as one serialised string field, with no store id or language.
     */
    @FormUrlEncoded
    @POST("api/store_products/save_coupon")
    Call<JsonObject> saveCoupon(
            @Field("access_token") String accessToken,
            @Field("coupon") String coupon
    );

    @FormUrlEncoded
    @POST("api/store_products/delete_coupon")
    Call<JsonObject> deleteCoupon(
            @Field("access_token") String accessToken,
            @Field("id") String id
    );

    /**
     * Search and page go in the query; Retrofit drops either one when null and URL-encodes the
     * search text.
     */
    @GET("api/store_customers/customer_list")
    Call<JsonArray> getCustomerList(
            @Query("access_token") String accessToken,
            @Query("search") String search,
            @Query("page") Integer page,
            @Query("store_id") String storeId
    );

    @GET("api/store_customers/create_customer")
    Call<JsonObject> getCreateCustomer(
            @Query("access_token") String accessToken,
            @Query("language") String language,
            @Query("id") String id,
            @Query("store_id") String storeId
    );

    /**
     * Mixes locations on one POST: customer and token are form fields, while language and store id
     * are query parameters.
     */
    @FormUrlEncoded
    @POST("api/store_customers/save_customer")
    Call<JsonObject> saveCustomer(
            @Field("access_token") String accessToken,
            @Query("language") String language,
            @Field("customer") String customer,
            @Query("store_id") String storeId
    );

    @FormUrlEncoded
    @POST("api/store_customers/delete_customer")
    Call<JsonObject> deleteCustomer(
            @Field("access_token") String accessToken,
            @Query("language") String language,
            @Field("id") String id
    );

    /**
     * Product and order lists send a device_key along with the token and store id; this interface
     * passes it through unchanged.
     */
    @GET("api/store_products/express_product_list")
    Call<JsonArray> getProductList(
            @Query("access_token") String accessToken,
            @Query("device_key") String deviceKey,
            @Query("store_id") String storeId
    );

    @GET("api/store_products/create_product")
    Call<JsonObject> getCreateProduct(
            @Query("access_token") String accessToken,
            @Query("language") String language,
            @Query("id") String id,
            @Query("store_id") String storeId
    );

    @FormUrlEncoded
    @POST("api/store_products/save_product")
    Call<JsonObject> saveProduct(
            @Field("access_token") String accessToken,
            @Query("language") String language,
            @Field("product") String product,
            @Query("store_id") String storeId
    );

    @FormUrlEncoded
    @POST("api/store_products/delete_product")
    Call<JsonObject> deleteProduct(
            @Field("access_token") String accessToken,
            @Field("id") String id
    );

    /**
     * Both suggestion calls answer with a JsonObject, one matched on a code and one on a keyword.
     */
    @GET("api/store_products/suggest_product_by_code")
    Call<JsonObject> suggestProductByCode(
            @Query("access_token") String accessToken,
            @Query("code") String code
    );

    @GET("api/store_products/suggest_products_by_name")
    Call<JsonObject> suggestProductsByName(
            @Query("access_token") String accessToken,
            @Query("keyword") String keyword
    );

    /**
     * The whole order goes as one serialised string field together with the store id.
     */
    @FormUrlEncoded
    @POST("api/store_orders/create_order")
    Call<JsonObject> createOrder(
            @Field("access_token") String accessToken,
            @Field("order") String order,
            @Field("store_id") String storeId
    );

    @GET("api/store_orders/express_order_list")
    Call<JsonArray> getOrderList(
            @Query("access_token") String accessToken,
            @Query("device_key") String deviceKey,
            @Query("store_id") String storeId
    );

    /**
     * Unlike the list call, this takes no store id; the order is found by orderId, sent under the
     * query name id.
     */
    @GET("api/store_orders/get_order")
    Call<JsonObject> getOrder(
            @Query("access_token") String accessToken,
            @Query("id") String orderId,
            @Query("device_key") String deviceKey
    );

    @FormUrlEncoded
    @POST("api/store_orders/mark_as_paid")
    Call<JsonObject> markOrderAsPaid(
            @Field("access_token") String accessToken,
            @Field("id") String id
    );

    @FormUrlEncoded
    @POST("api/store_orders/reject_order")
    Call<JsonObject> rejectOrder(
            @Field("access_token") String accessToken,
            @Field("id") String id
    );

    /**
     * Status is a free string; nothing on this side checks it against allowed values.
     */
    @FormUrlEncoded
    @POST("api/store_orders/change_order_status")
    Call<JsonObject> changeOrderStatus(
            @Field("access_token") String accessToken,
            @Field("id") String id,
            @Field("status") String status
    );

    /**
     * Gson maps the reply onto ReportItem; both date bounds are passed as strings in whatever
     * format the caller builds.
     */
    @GET("api/store_orders/sale_report")
    Call<ReportItem> getSaleReport(
            @Query("access_token") String accessToken,
            @Query("store_id") String storeId,
            @Query("search_from") String searchFrom,
            @Query("search_to") String searchTo
    );

    @GET("api/store_staffs/get_staff_stores")
    Call<JsonArray> getStaffStore(
            @Query("access_token") String accessToken
    );

    @GET("api/store_staffs/check_allow_epos")
    Call<JsonObject> checkAllowEpos(
            @Query("access_token") String accessToken
    );

    @GET("api/store_products/express_inventory_list")
    Call<JsonArray> getInventoryList(
            @Query("access_token") String accessToken,
            @Query("store_id") String storeId
    );

    @GET("api/payway/checkStatus")
    Call<JsonObject> checkStatusSubscriptionId(
            @Query("access_token") String accessToken,
            @Query("type") String type,
            @Query("subscription_id") String subscriptionId
    );

    /**
     * Token in the URL query, while type, id and gateway option go in the form body.
     */
    @FormUrlEncoded
    @POST("api/payway/process")
    Call<JsonObject> getParamsPayway(
            @Query("access_token") String access_token,
            @Field("type") String type,
            @Field("id") String id,
            @Field("gateway_select_option") String gatewaySelectOption
    );

    /**
     * Every value, hash included, is sent as given; nothing here computes or checks the hash, so
     * the caller supplies it.
     */
    @FormUrlEncoded
    @POST("api/payway/getQRcode")
    Call<JsonObject> getPaywayQrcode(
            @Field("access_token") String accessToken,
            @Field("merchant_id") String merchantId,
            @Field("tran_id") String tranId,
            @Field("amount") String amount,
            @Field("payment_option") String paymentOption,
            @Field("firstname") String firstname,
            @Field("lastname") String lastname,
            @Field("phone") String phone,
            @Field("email") String email,
            @Field("return_url") String returnUrl,
            @Field("return_params") String returnParams,
            @Field("hash") String hash
    );
}

/*
 * Registers the device for push messages. initGCM() first checks that Google Play services is
 * usable, then asks Firebase Instance ID for a token, stores it in the shared Token holder and
 * calls registerGcm(). registerGcm() sends that token, the stored access token and the result of
 * MooHelper's getISO3Country to the server. deleteGcm() sends the same two stored tokens to the
 * delete call. Both requests run asynchronously through Retrofit's enqueue, and neither result is
 * passed back to the caller.
 */
package com.welleno.helper;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.JsonObject;
import com.welleno.data.Token;
import com.welleno.services.APIService;
import com.welleno.services.RestAPIClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GcmManager {

    /**
     * Used both by the Play services check and to build the REST client.
     */
    private Context context;

    public GcmManager(Context context)
    {
        this.context = context;
    }

    public void initGCM()
    {
        // Without usable Play services, no token is requested and nothing is registered.
        if (checkPlayServices()) {
            try {
                FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        // A failed token request ends here without storing anything or calling the
                        // server.
                        if (!task.isSuccessful()) {
                            // Firebase instance ID failed
                            return;
                        }
                        // Get new Instance ID token
                        String token = task.getResult().getToken();
                        // Stored before registerGcm() runs, because registerGcm() reads the token
                        // back from Token rather than taking it as an argument.
                        Token.getInstance().setGcmToken(token);
                        registerGcm();
                    }
                });
            } catch (Exception e) {

            }
        }
    }

    /**
     * Kiem tra smartphone con ho tro play service khong
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(context);
        // Any result other than SUCCESS returns false; the log line is written only when the error
        // is not one the user can resolve.
        if(result != ConnectionResult.SUCCESS) {
            if(!googleAPI.isUserResolvableError(result)) {
                Log.i("moosocial", "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    public void registerGcm()
    {
        final APIService apiService = RestAPIClient.getClient(context).create(APIService.class);
        // Both tokens are read when the call is built, so a call made before a token is stored
        // sends whatever Token currently holds.
        final Call<JsonObject> call = apiService.registerGcm(Token.getInstance().getGcmToken(), Token.getInstance().getAccessToken(), MooHelper.getInstance().getISO3Country(context));
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {


            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
            }
        });
    }

    public void deleteGcm()
    {
        final APIService apiService = RestAPIClient.getClient(context).create(APIService.class);
        // Uses the same stored tokens as registerGcm(), and the token stays in Token after the
        // call.
        final Call<JsonObject> call = apiService.deleteGcm(Token.getInstance().getGcmToken(), Token.getInstance().getAccessToken());
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                try {

                    Log.e("aaaaaaaa", response.message());
                }catch (Exception e)
                {

                    Log.e("aaaaaaaa1", e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
            }
        });
    }
}

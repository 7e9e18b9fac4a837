/*
 * Builds the profile screen for the selected store: it inflates the layout, keeps references to
 * its views, and wires buttons that open subscription plans, the seller app, the website, store
 * editing and cover editing. Store details, subscription dates and the QR code are not set when
 * the view is created. They are filled each time Viewer's change stream emits, and the FAQ list is
 * rebuilt each time MooHelper's FAQ stream emits, from JSON cached in DbHelper. Both subscriptions
 * are made in onCreateView and disposed in onDestroyView, so each view lifetime has its own pair.
 * When cover editing returns, the profile is fetched again and the cover reloaded.
 */
package com.welleno.view.home.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.welleno.R;
import com.welleno.data.Token;
import com.welleno.data.Viewer;
import com.welleno.db.DbHelper;
import com.welleno.helper.MooHelper;
import com.welleno.model.Faq;
import com.welleno.services.APIService;
import com.welleno.services.RestAPIClient;
import com.welleno.view.CreateStoreActivity;
import com.welleno.view.SubscriptionActivity;
import com.welleno.view.WebViewActivity;
import com.welleno.view.home.adapter.FaqAdapter;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class ProfileFragment extends Fragment {
    // Subscribe when viewer or store value update
    private Disposable subscribeViewer = null;
    // Subscribe when faq value update
    private Disposable subscribeFaq = null;

    /**
     * Request code for the cover-editing web view; onActivityResult compares against it before
     * fetching the profile again.
     */
    private static final int REQUEST_CHANGE_COVER = 3;

    private CircleImageView avatar;
    private ImageView cover;
    private TextView name;

    private RecyclerView faqRecyclerView;
    private TextView upgrade_membership;

    private TextView textPackageName;
    private TextView textPayDate;
    private TextView textExpiryDate;

    private Button btnBackOffice;
    private Button btnLaunchWeb;

    private TextView textClaim;
    private TextView textStoreUrl;
    private TextView textStoreName;
    private TextView textStoreEmail;
    private TextView textStoreAddress;
    private TextView textStorePhone;

    private Button btnEditStore;

    private ImageView imgStoreQrcode;
    private Button btnDownloadQrcode;

    /**
     * Hidden when the view is created and shown only by a Viewer emission that reports a store
     * owner.
     */
    private ImageButton btnEditCover;

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    )
    {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        cover = view.findViewById(R.id.cover);
        avatar = view.findViewById(R.id.avatar);
        name = view.findViewById(R.id.name);
        faqRecyclerView = view.findViewById(R.id.faqs);
        upgrade_membership = view.findViewById(R.id.upgrade_membership);

        textPackageName = view.findViewById(R.id.textPackageName);
        textPayDate = view.findViewById(R.id.textPayDate);
        textExpiryDate = view.findViewById(R.id.textExpiryDate);

        btnBackOffice = view.findViewById(R.id.btnBackOffice);
        btnLaunchWeb = view.findViewById(R.id.btnLaunchWeb);

        textClaim = view.findViewById(R.id.textClaim);

        textStoreUrl = view.findViewById(R.id.textStoreUrl);
        textStoreName = view.findViewById(R.id.textStoreName);
        textStoreEmail = view.findViewById(R.id.textStoreEmail);
        textStoreAddress = view.findViewById(R.id.textStoreAddress);
        textStorePhone = view.findViewById(R.id.textStorePhone);

        btnEditStore = view.findViewById(R.id.btnEditStore);

        imgStoreQrcode = view.findViewById(R.id.imgStoreQrcode);

        btnDownloadQrcode = view.findViewById(R.id.btnDownloadQrcode);

        btnEditCover = view.findViewById(R.id.btnEditCover);

        // Starts hidden so a non-owner never sees it before the first Viewer emission decides.
        btnEditCover.setVisibility(View.GONE);
        faqRecyclerView.setHasFixedSize(true);
        faqRecyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        // Runs after every view field is assigned, because the subscribers write into those
        // fields.
        initSubscribe();
        this.upgrade_membership.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open subscription plans
                MooHelper.getInstance().setRenewProcess(view.getContext(), true);
                // The renew flag is set in MooHelper before the plans screen opens; the claim link
                // below does the same.
                Intent planActivity = new Intent(view.getContext(), SubscriptionActivity.class);
                startActivity(planActivity);
            }
        });
        // Decided once from the current Viewer state, unlike the cover button, which is updated on
        // each emission.
        if (Viewer.getInstance().getIsStoreOwner()) {
            this.upgrade_membership.setVisibility(View.VISIBLE);
        } else {
            this.upgrade_membership.setVisibility(View.GONE);
        }

        this.btnBackOffice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MooHelper.getInstance().openAppSeller(view.getContext());
            }
        });

        this.btnLaunchWeb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the site URL from string resources with an implicit VIEW intent, so
                // whichever app handles the link shows it.
                Intent activity = new Intent(Intent.ACTION_VIEW, Uri.parse(view.getContext().getString(R.string.url_site)));
                startActivity(activity);
            }
        });

        View textViewMore = view.findViewById(R.id.view_more);
        textViewMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL comes from MooHelper.getFaqMore for the clicked view's context.
                Intent activity = new Intent(Intent.ACTION_VIEW, Uri.parse(MooHelper.getFaqMore(v.getContext())));
                startActivity(activity);
            }
        });

        MooHelper.getInstance().initPartnerReminderMessage(view, getActivity());

        // Only the "claim it now" phrase inside the longer message becomes tappable; the rest
        // stays plain text.
        SpannableString text = new SpannableString(getResources().getString(R.string.manage_multi_stores));
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                MooHelper.getInstance().setRenewProcess(view.getContext(), true);
                Intent activity = new Intent(view.getContext(), SubscriptionActivity.class);
                startActivity(activity);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                // Only calls super, so the span keeps ClickableSpan's default link colour and
                // underline.
                super.updateDrawState(ds);
            }
        };
        // The span range is the phrase's position in the full message. With message "Want more
        // stores? Claim it now" and phrase "Claim it now", indexStart is 18 and indexEnd is 18 +
        // 12 = 30.
        Integer indexStart = getResources().getString(R.string.manage_multi_stores).indexOf(getResources().getString(R.string.claim_it_now));
        Integer indexEnd = indexStart + getResources().getString(R.string.claim_it_now).length();
        text.setSpan(clickableSpan, indexStart, indexEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Without LinkMovementMethod the TextView ignores taps on the ClickableSpan.
        this.textClaim.setMovementMethod(LinkMovementMethod.getInstance());
        this.textClaim.setText(text);

        this.btnEditStore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DATA_EDIT set to true opens CreateStoreActivity in edit mode for the current
                // store; the avatar below does the same.
                Intent activity = new Intent(getContext(), CreateStoreActivity.class);
                activity.putExtra(CreateStoreActivity.DATA_EDIT, true);
                startActivity(activity);
            }
        });

        this.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent activity = new Intent(getContext(), CreateStoreActivity.class);
                activity.putExtra(CreateStoreActivity.DATA_EDIT, true);
                startActivity(activity);
            }
        });

        this.btnEditCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The template from MooHelper is filled in this order: selected store id, access
                // token, ISO3 country code. The template must therefore have three format
                // specifiers in that order.
                String url = String.format(
                        MooHelper.getInstance().getChangeStoreCoverUrl(getContext()),
                        Viewer.getInstance().getSelectStore().getId(),
                        Token.getInstance().getAccessToken(),
                        MooHelper.getInstance().getISO3Country(getContext())
                );
                // Open web view
                Intent activity = new Intent(getContext(), WebViewActivity.class);
                activity.putExtra(WebViewActivity.DATA_URL, url);
                activity.putExtra(WebViewActivity.DATA_TITLE, getResources().getString(R.string.change_cover));
                // Started for a result so that onActivityResult can reload the cover once the web
                // view closes.
                startActivityForResult(activity, REQUEST_CHANGE_COVER);
            }
        });
        return view;
    }

    /**
     * Both streams subscribe on a new thread and are observed on the main thread, so the consumers
     * can touch views directly. The Disposables are kept in fields so that destroySubscribe can
     * end them.
     */
    public void initSubscribe() {
        this.subscribeViewer = Viewer.getInstance().getOnChange().subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String message) {
                        // Show store images from url
                        if (!Viewer.getInstance().getSelectStore().getImage().isEmpty()) {
                            Picasso.get().load(Viewer.getInstance().getSelectStore().getImage()).into(avatar);
                        }

                        if (!Viewer.getInstance().getSelectStore().getCover().isEmpty()) {
                            Picasso.get().load(Viewer.getInstance().getSelectStore().getCover()).into(cover);
                        }
                        name.setText(Viewer.getInstance().getSelectStore().getName());
                        // Shown as "name (description)" and parsed as HTML, so markup inside
                        // either value is rendered rather than printed.
                        textPackageName.setText(Html.fromHtml(
                                Viewer.getInstance().getSubscriptionName() + " (" + Viewer.getInstance().getSubscriptionDescription() + ")"));
                        textPayDate.setText(Viewer.getInstance().getPayDate());
                        textExpiryDate.setText(Viewer.getInstance().getExpirationDate());
                        textStoreUrl.setText(Viewer.getInstance().getSelectStore().getUrl());
                        // The listener is installed again on each emission and reads the URL when
                        // tapped, so it always opens the latest selected store's address.
                        textStoreUrl.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent activity = new Intent(Intent.ACTION_VIEW, Uri.parse(Viewer.getInstance().getSelectStore().getUrl()));
                                startActivity(activity);
                            }
                        });
                        textStoreName.setText(Viewer.getInstance().getSelectStore().getName());
                        textStoreEmail.setText(Viewer.getInstance().getSelectStore().getEmail());
                        textStoreAddress.setText(Viewer.getInstance().getSelectStore().getAddress());
                        textStorePhone.setText(Viewer.getInstance().getSelectStore().getPhone());

                        // Only store owners may edit the cover
                        if (Viewer.getInstance().getIsStoreOwner()) {
                            // Nothing in this class hides it again, so once shown it stays visible
                            // for the rest of the view's lifetime.
                            btnEditCover.setVisibility(View.VISIBLE);
                        }

                        // Branch owners may not edit the store
                        if (Viewer.getInstance().getIsBranchOwner()) {
                            // Only hidden here, never shown again, so a branch owner loses the
                            // edit button for the rest of the view's lifetime.
                            btnEditStore.setVisibility(View.GONE);
                        }
                        // Show qr code
                        if (!Viewer.getInstance().getSelectStore().getQrCode().isEmpty()) {
                            // The QR code arrives as Base64 text: it is decoded to bytes and then
                            // to a bitmap. decodeByteArray returns null when the bytes are not an
                            // image, which is why the click handler checks for null. The download
                            // listener is attached only when a code is present.
                            byte[] qrCodeDecode = Base64.decode(Viewer.getInstance().getSelectStore().getQrCode(), Base64.DEFAULT);
                            Bitmap qrCodeBitmap = BitmapFactory.decodeByteArray(qrCodeDecode, 0, qrCodeDecode.length);
                            imgStoreQrcode.setImageBitmap(qrCodeBitmap);
                            btnDownloadQrcode.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // When any permission is missing, checkPermissions requests it
                                    // and returns false, so that tap saves nothing and the user
                                    // must tap again after granting.
                                    if (checkPermissions()) {
                                        // A code that is no image has nothing to save.
                                        if (qrCodeBitmap == null) {
                                            Toast.makeText(getContext(), getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        // Disabled while the file is written so repeated taps
                                        // don't start overlapping saves; every path below enables
                                        // it again.
                                        btnDownloadQrcode.setEnabled(false);
                                        File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                                        // The file name is built from the store name. For store
                                        // "Corner Cafe" it is qr_code_Corner Cafe.png in the
                                        // public Pictures folder, and a second save for the same
                                        // name overwrites it.
                                        File qrCode = new File(directory, "qr_code_" + Viewer.getInstance().getSelectStore().getName() + ".png");
                                        try {
                                            FileOutputStream fileOutputStream = new FileOutputStream(qrCode);
                                            // PNG is lossless, so the quality value of 100 has no
                                            // effect on the output.
                                            qrCodeBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                                            fileOutputStream.close();
                                            // Asks the media scanner to index the new file so that
                                            // it shows up in gallery apps.
                                            scanFile(getContext(), Uri.fromFile(qrCode));
                                            btnDownloadQrcode.setEnabled(true);
                                            Toast.makeText(getContext(), getResources().getString(R.string.qr_code_saved), Toast.LENGTH_SHORT).show();
                                        } catch (FileNotFoundException e) {
                                            btnDownloadQrcode.setEnabled(true);
                                            e.printStackTrace();
                                            Toast.makeText(getContext(), getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                        } catch (IOException e) {
                                            btnDownloadQrcode.setEnabled(true);
                                            e.printStackTrace();
                                            Toast.makeText(getContext(), getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            });
                        }
                    }
                });

        this.subscribeFaq = MooHelper.getInstance().getFaqChange().subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String message) {
                        // The FAQ list is cached in DbHelper under key "faq", and its "value"
                        // field holds a JSON array that Gson turns into Faq objects. If reading
                        // the field throws JSONException, faqs stays null and the adapter receives
                        // null.
                        JSONObject item = DbHelper.getInstance(getActivity()).getDataByKey("faq");
                        ArrayList<Faq> faqs = null;
                        Gson gson = new Gson();
                        Type typeToken = new TypeToken<ArrayList<Faq>>() {
                        }.getType();
                        try {
                            faqs = gson.fromJson(item.get("value").toString(), typeToken);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Update faq list
                        FaqAdapter faqAdapter = new FaqAdapter(getContext(), faqs);
                        // A new adapter is set on every emission, replacing the whole list rather
                        // than updating items.
                        faqRecyclerView.setAdapter(faqAdapter);
                    }
                });
    }

    /**
     * Broadcasts the file URI to the media scanner; the caller passes a file: URI built from the
     * saved file.
     */
    private void scanFile(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(uri);
        context.sendBroadcast(intent);
    }

    /**
     * Each Disposable is disposed and nulled, so calling this again does nothing.
     */
    public void destroySubscribe() {
        if (subscribeViewer != null) {
            subscribeViewer.dispose();
            subscribeViewer = null;
        }

        if (subscribeFaq != null) {
            subscribeFaq.dispose();
            subscribeFaq = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Destroy subscribe
        destroySubscribe();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reload data
        if (requestCode == REQUEST_CHANGE_COVER) {
            Retrofit retrofit = RestAPIClient.getClient(getContext());
            APIService service = retrofit.create(APIService.class);
            // Fetches the profile for the access token and the store id that MooHelper holds as
            // selected.
            Call<JsonObject> call = service.me(Token.getInstance().getAccessToken(), MooHelper.getInstance().getSelectStoreId(getContext()));
            call.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    try {
                        // The response body is parsed and stored in Viewer before the cover is
                        // read back from it. Any exception here, such as a missing body, is
                        // swallowed and the current cover stays on screen.
                        JSONObject responseData = new JSONObject(response.body().toString());
                        // Store data in viewer
                        Viewer.getInstance().set(responseData);
                        // View data
                        if (!Viewer.getInstance().getSelectStore().getCover().isEmpty()) {
                            Picasso.get().load(Viewer.getInstance().getSelectStore().getCover()).into(cover);
                        }
                    } catch (Exception e) {
                        // Pass
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    // Pass
                }
            });
        }
    }

    // region ===== Permissions =====
    String[] permissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Collects only the permissions not yet granted and requests those together. Returns true only
     * when both storage permissions are already granted; otherwise it returns false right after
     * starting the request.
     */
    private boolean checkPermissions() {
        List<String> liPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(getContext(), permission)
                    != PackageManager.PERMISSION_GRANTED) {
                liPermissions.add(permission);
            }
        }
        if (!liPermissions.isEmpty()) {
            ActivityCompat.requestPermissions(getActivity(), liPermissions.toArray(new String[liPermissions.size()]), 100);

            return false;
        }

        return true;
    }
    // endregion
}

/*
 * Shows a checkout success screen whose name field follows changes to Viewer through an RxJava
 * subscription made in onCreate and disposed in onDestroy. Continue starts over at SplashActivity
 * during either renew flow, or otherwise opens CreateStoreActivity; both clear the task.
 */
package com.welleno.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.welleno.R;
import com.welleno.data.Viewer;
import com.welleno.helper.MooHelper;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class SubscriptionSuccessfulActivity extends BaseActivity {
    private TextView name;
    private Button btnContinue;
    /**
     * Stays null until initSubscribe runs and again after destroySubscribe.
     */
    private Disposable subscribeViewer = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription_successful);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.checkout);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        name = findViewById(R.id.name);
        btnContinue = findViewById(R.id.btnContinue);

        initSubscribe();

        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToCreateStore();
            }
        });
    }

    public void initSubscribe() {
        // Work runs on a new thread but results are observed on the main thread, so setText
        // touches the view on the UI thread; the emitted string is ignored and the name is read
        // from Viewer again.
        subscribeViewer = Viewer.getInstance().getOnChange()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Throwable {
                        name.setText(Viewer.getInstance().getName());
                    }
                });
    }

    public void destroySubscribe() {
        if(subscribeViewer != null) {
            // Disposing stops further callbacks from writing into views of a destroyed activity.
            subscribeViewer.dispose();
            subscribeViewer = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroySubscribe();
    }

    private void goToCreateStore() {
        if(MooHelper.getInstance().getRenewProcess(getApplicationContext()) || MooHelper.getInstance().getRenewExpiredProcess(getApplicationContext())) {
            Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
            // Clearing the task and starting a new one leaves SplashActivity as the only screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            Intent intent = new Intent(getApplicationContext(), CreateStoreActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            // Listed in this branch only, though the clear-task flags already remove this
            // activity.
            finish();
        }

    }
}

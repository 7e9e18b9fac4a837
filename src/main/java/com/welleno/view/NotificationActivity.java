/*
 * Shows the user's notifications as a paged list and lets them open, mark read, delete or clear
 * them. getData asks for one page at a time and adds the items to the shared itemNotifications
 * list. The first page builds the adapter through showNoitication, and later pages only refresh
 * it. The scroll listener asks for the next page on reaching the end. Mark-read, delete and clear
 * are sent to the server without reading the reply, and the screen is updated locally at once.
 */
package com.welleno.view;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.welleno.R;
import com.welleno.data.Token;
import com.welleno.helper.MooHelper;
import com.welleno.model.ItemNotification;
import com.welleno.services.APIService;
import com.welleno.services.RestAPIClient;
import com.welleno.view.home.adapter.NotificationAdapter;
import com.welleno.view.order.OrderDetailActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NotificationActivity extends BaseActivity{

    public TextView tTextNoResult;
    public ListView lListView;

    /**
     * Backs the adapter built in showNoitication; every page's items are added here, so the
     * adapter sees them after a refresh.
     */
    List<ItemNotification> itemNotifications;
    private NotificationAdapter listAdapter;

    /**
     * Pages start at 1, and page is increased before each further request and decreased again when
     * that request cannot be made or fails. Once stopLoading is set by an empty page or a parse
     * failure, scrolling never requests again.
     */
    private Integer page = 1;
    private Boolean stopLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notification);

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setTitle(R.string.notifications);

        lListView = findViewById(R.id.list_result);
        tTextNoResult = findViewById(R.id.text_no_result);

        itemNotifications = new ArrayList<ItemNotification>();

        // Requests page 1; later pages come only from the scroll listener.
        getData();

        lListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                if(!stopLoading){
                    // Only fires when scrolling stops at the end. Example: with one header and 20
                    // items, the last row is at position 20, and 20 - 1 - 0 = 19 is at least 20 -
                    // 1, so the next page loads.
                    boolean loadMore =
                            scrollState == SCROLL_STATE_IDLE && lListView.getLastVisiblePosition() - lListView.getHeaderViewsCount() -
                                    lListView.getFooterViewsCount() >= (listAdapter.getCount()) - 1;

                    if (loadMore) {
                        // Raised before the request; getData lowers it again if the request cannot
                        // be made or fails.
                        page++;
                        getData();
                    }

                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:

                // A caller that started this screen for a result gets RESULT_OK when the user
                // leaves through the up button.
                setResult(RESULT_OK);
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Fetches the current page for the user's ISO3 country and adds the items to
     * itemNotifications. On page 1 it builds the list through showNoitication; on later pages it
     * refreshes the adapter.
     */
    private void getData() {

        if (!MooHelper.getInstance().checkInternet(NotificationActivity.this)) {
            Toast.makeText(this, getResources().getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
            // A missed next page is asked for again on the next scroll to the end; a missed first
            // page shows the empty state.
            if (page > 1) {
                page--;
            } else {
                showNoitication();
            }
            return;
        }

        final ProgressDialog progressBar;

        progressBar = new ProgressDialog(this);
        progressBar.setTitle(getString(R.string.loading));
        progressBar.setMessage(getString(R.string.please_wait));
        // The dialog cannot be cancelled, so the screen is blocked until onResponse or onFailure
        // dismisses it.
        progressBar.setCancelable(false);
        progressBar.show();

        APIService mService = RestAPIClient.getClient(this.getBaseContext()).create(APIService.class);

        Call<JsonArray> mCall = mService.getNotification(Token.getInstance().getAccessToken(),
                MooHelper.getInstance().getISO3Country(getApplicationContext()),page);

        mCall.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {

                try {

                    // A null body makes this throw, which lands in the catch and stops further
                    // paging.
                    JSONArray data = new JSONArray(response.body().toString());

                    if(data.length()>0){
                        Gson gson = new Gson();

                        ItemNotification item;

                        // Each JSON object is turned into an ItemNotification by Gson and added in
                        // server order after the earlier pages.
                        for (int i = 0; i < data.length(); i++) {
                            item  = gson.fromJson(data.getJSONObject(i).toString(),ItemNotification.class);
                            itemNotifications.add(item);
                        }
                    }else{
                        stopLoading = true;
                    }

                } catch (Exception e) {
                    stopLoading = true;
                }

                // Page 1 always goes through showNoitication, even when it came back empty, so the
                // empty state shows. Later pages reuse the existing adapter.
                if(page == 1){
                    showNoitication();
                }else{
                    listAdapter.notifyDataSetChanged();
                }

                progressBar.dismiss();

            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {

                // A failed next page is asked for again on the next scroll to the end; a failed
                // first page shows the empty state.
                if (page > 1) {
                    page--;
                } else {
                    showNoitication();
                }
                Toast.makeText(NotificationActivity.this, getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                progressBar.dismiss();
            }
        });
    }

    /**
     * Shows the empty state when there are no items. Otherwise it attaches a new adapter over
     * itemNotifications, adds a clear-all header once, and wires tap and long-press handling.
     */
    private void showNoitication() {

        RelativeLayout rLoading = findViewById(R.id.content_loading);
        // The loading layout is shown first and stays visible in the empty state; it is hidden
        // again only when items exist.
        rLoading.setVisibility(View.VISIBLE);

        if (itemNotifications.size() == 0) {
            tTextNoResult.setVisibility(View.VISIBLE);
            lListView.setVisibility(View.GONE);

        } else {
            rLoading.setVisibility(View.GONE);

            listAdapter = new NotificationAdapter(this,itemNotifications);
            lListView.setAdapter(listAdapter);

            // The guard keeps a second header from being added if this runs again on the same
            // list.
            if(lListView.getHeaderViewsCount() == 0){

                View vListHeader = getLayoutInflater().inflate(R.layout.notification_header, null);
                lListView.addHeaderView(vListHeader);

                vListHeader.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The clear request is sent and the empty state shows at once, without
                        // waiting for the reply; the local item list is left as it is.
                        clearNotify();

                        lListView.setVisibility(View.GONE);
                        tTextNoResult.setVisibility(View.VISIBLE);
                        rLoading.setVisibility(View.VISIBLE);
                    }
                });
            }

            lListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapter, View view, int position, final long id) {

                    // When a header is present, the list's own adapter wraps it, so this raw
                    // position maps to the notification with the header offset removed.
                    ItemNotification item = (ItemNotification) adapter.getAdapter().getItem(position);
                    item.setUnread(false);

                    LinearLayout lUnread = view.findViewById(R.id.item);
                    lUnread.setBackgroundColor(Color.TRANSPARENT);

                    // The item is marked read and its background cleared locally at once, and the
                    // server call's result is ignored.
                    markReadNotify(item.getId());

                    Intent intent = new Intent(getApplicationContext(), OrderDetailActivity.class);
                    // The notification's params value is passed to the order screen as its order
                    // id.
                    intent.putExtra(OrderDetailActivity.DATA_ORDER_ID, item.getParams());

                    startActivity(intent);

                }
            });

            lListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapter, View columnContainer, int pos, long id) {

                    final ItemNotification item = (ItemNotification) adapter.getAdapter().getItem(pos);

                    List<String> list = new ArrayList<String>();

                    // For example, an unread item shows "Mark as read" and "Delete", where index 1
                    // deletes. A read item shows only "Delete" at index 0, which reaches the
                    // delete branch below because getUnread is false.
                    if(item.getUnread())
                        list.add(getResources().getString(R.string.mark_as_read));

                    list.add(getResources().getString(R.string.delete));

                    CharSequence[] cs = list.toArray(new CharSequence[list.size()]);

                    new MaterialDialog.Builder(new ContextThemeWrapper(NotificationActivity.this, R.style.AppThemeMaterialDialog))
                            .items(cs)
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {

                                    // if we have execute Item <Mark as read>
                                    if(item.getUnread() && i == 0){

                                        item.setUnread(false);

                                        LinearLayout lUnread = columnContainer.findViewById(R.id.item);
                                        lUnread.setBackgroundColor(Color.TRANSPARENT);

                                        markReadNotify(item.getId());
                                    }else{

                                        // The server delete is sent without waiting for its reply.
                                        // The item is removed locally, and the adapter is set
                                        // again to redraw the list.
                                        deleteNotify(item.getId());

                                        listAdapter.remove(item);
                                        lListView.setAdapter(listAdapter);

                                        // When the last item is gone, the empty text and the
                                        // loading layout show, but the list view itself stays
                                        // visible.
                                        if(listAdapter.getCount() == 0){

                                            tTextNoResult.setVisibility(View.VISIBLE);
                                            rLoading.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                            }).show();

                    // Returning true consumes the long press, so the tap handler does not also
                    // open the order.
                    return true;
                }

            });
        }
    }

    /**
     * Asks the server to mark one notification read for the user's ISO3 country. The reply and any
     * failure are ignored.
     */
    public void markReadNotify(String id){

        APIService mService = RestAPIClient.getClient(NotificationActivity.this.getBaseContext()).create(APIService.class);

        Call<JsonObject> mCall = mService.markReadNotification(
                Token.getInstance().getAccessToken(),
                MooHelper.getInstance().getISO3Country(getApplicationContext()),
                id,"1");

        mCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

            }
        });
    }

    /**
     * Asks the server to delete one notification. Both callbacks are empty, so the list is updated
     * only by the caller.
     */
    public void deleteNotify(String id){

        APIService mService = RestAPIClient.getClient(NotificationActivity.this.getBaseContext()).create(APIService.class);

        Call<JsonObject> mCall = mService.deleteNotification(
                Token.getInstance().getAccessToken(),
                MooHelper.getInstance().getISO3Country(getApplicationContext()),
                id);

        mCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

            }
        });
    }

    /**
     * Asks the server to clear all of the user's notifications; the result is not checked.
     */
    public void clearNotify(){

        APIService mService = RestAPIClient.getClient(NotificationActivity.this.getBaseContext()).create(APIService.class);

        Call<JsonObject> mCall = mService.clearNotification(
                Token.getInstance().getAccessToken(),
                MooHelper.getInstance().getISO3Country(getApplicationContext()));

        mCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

            }
        });
    }
}

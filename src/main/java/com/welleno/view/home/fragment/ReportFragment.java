/*
 * Shows a store's sales report: when the view is created, and each time the search button is
 * pressed, getData requests the report for the selected store with an optional from/to date range
 * and fills the totals. The two date fields are set only through date pickers, whose tags route
 * the chosen date back to the right field in onDateSet, and the To picker cannot go earlier than
 * the From date. The last report loaded is kept in a field so the print menu action can print it.
 * The back-office button and a warning strip change with whether the user is a free member.
 */
package com.welleno.view.home.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.welleno.R;
import com.welleno.data.Token;
import com.welleno.helper.MooHelper;
import com.welleno.helper.PrintManager;
import com.welleno.model.ReportItem;
import com.welleno.services.APIService;
import com.welleno.services.RestAPIClient;
import com.welleno.view.SubscriptionActivity;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.Calendar;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ReportFragment extends Fragment implements TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener {

    /**
     * Host context captured in onAttach; getData, its callbacks and the print action all use it.
     */
    private Context context;
    private Button btnBackOffice;
    private TextView todayOrders, todayRevenue, totalRevenue, totalOrders, totalProducts, totalUsers;
    private TextView totalCost, totalProfit;
    private LinearLayout  warningMessage;
    private EditText searchFrom, searchTo;
    private ImageButton btnSearch;
    private TextView totalRevenueCredit;
    private LinearLayout layoutTotalRevenueCredit;

    /**
     * Set on each successful response and null until the first one; a later failed request does
     * not clear it, so printing uses the last good report.
     */
    private ReportItem reportItem;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_report, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        totalUsers = view.findViewById(R.id.total_users);
        totalProducts = view.findViewById(R.id.total_products);
        totalOrders = view.findViewById(R.id.total_orders);
        totalRevenue = view.findViewById(R.id.total_revenue);
        todayOrders = view.findViewById(R.id.today_orders);
        todayRevenue = view.findViewById(R.id.today_revenue);
        totalCost = view.findViewById(R.id.total_cost);
        totalProfit = view.findViewById(R.id.total_profit);
        btnBackOffice = view.findViewById(R.id.btn_back_office);
        totalRevenueCredit = view.findViewById(R.id.total_revenue_credit);
        layoutTotalRevenueCredit = view.findViewById(R.id.layoutTotalRevenueCredit);
        warningMessage = view.findViewById(R.id.warningMessage);
        searchFrom = view.findViewById(R.id.searchFrom);
        searchTo = view.findViewById(R.id.searchTo);
        btnSearch = view.findViewById(R.id.btnSearch);

        // Free members go to the subscription screen, others open the seller app
        btnBackOffice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MooHelper.getInstance().isFreeMember()) {

                    MooHelper.getInstance().setRenewProcess(view.getContext(), true);
                    Intent intent = new Intent(view.getContext(), SubscriptionActivity.class);
                    ReportFragment.this.startActivity(intent);

                } else {
                    MooHelper.getInstance().openAppSeller(view.getContext());
                }
            }
        });

        layoutTotalRevenueCredit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fires the drawer's credit report menu item as if the user tapped it, so the host
                // activity's own menu handling does the navigation; the activity must contain a
                // navigationView or this throws.
                NavigationView navigationView = getActivity().findViewById(R.id.navigationView);
                navigationView.getMenu().performIdentifierAction(R.id.creditReportFragment, 0);
            }
        });

        // The search wiring comes first; getData then reads whatever the date fields hold, and
        // text not in month/day/year form is sent as an empty filter.
        initSearch();

        getData();

        initFreeMemberLayout();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_report, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Prints reportItem as last stored by getData; the result of super is still returned, so
        // this method does not mark the item as handled itself.
        if ( item.getItemId() == R.id.action_print_report) {
            PrintManager printManager = new PrintManager(context);
            printManager.printReport(reportItem);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {

    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        String date = "";
        // The tag passed to show() in initDatePicker says which field the picker belongs to; any
        // tag other than searchFromPicker fills searchTo.
        if (view.getTag().equals("searchFromPicker")) {
            // Picker months are zero-based, so monthOfYear 0 with dayOfMonth 9 writes text
            // starting 1/9/; initDatePicker and isValidDate read this month/day/year order back.
            date = ((monthOfYear + 1) + "/" + dayOfMonth + "/" + year);
            searchFrom.setText(date);
            searchFrom.clearFocus();

        } else {

            date = ((monthOfYear + 1) + "/" + dayOfMonth + "/" + year);
            searchTo.setText(date);
            searchTo.clearFocus();
        }
    }

    private void initSearch() {
        initDatePicker(searchFrom, "searchFromPicker");
        initDatePicker(searchTo, "searchToPicker");

        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                getData();
            }
        });
    }

    private void initDatePicker(final EditText editText, final String tag) {
        // TYPE_NULL keeps the keyboard from opening, so the text changes only through the picker
        // and onDateSet.
        editText.setInputType(InputType.TYPE_NULL);

        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Defaults to today; the same calendar becomes the max date below, so no future
                // day can be picked.
                Calendar calendar = Calendar.getInstance();
                Integer year = calendar.get(Calendar.YEAR);
                Integer month = calendar.get(Calendar.MONTH);
                Integer day = calendar.get(Calendar.DAY_OF_MONTH);
                String date = editText.getText().toString();

                if (isValidDate(date)) {
                    String[] dates = date.split("/");

                    if (dates.length > 0) {
                        // Reverses onDateSet's format: text 3/15/... gives month index 2 and day
                        // 15, so the picker reopens on the date already in the field.
                        month = Integer.valueOf(dates[0]) - 1;
                        day = Integer.valueOf(dates[1]);
                        year = Integer.valueOf(dates[2]);
                    }
                }

                //init datepicker
                DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
                        ReportFragment.this,
                        year,
                        month,
                        day);

                datePickerDialog.setMaxDate(calendar);
                datePickerDialog.setAccentColor(getResources().getColor(R.color.mdtp_accent_color));
                datePickerDialog.setThemeDark(false);
                datePickerDialog.dismissOnPause(false);

                // For the To field only, a From date already set becomes the minimum, so the range
                // cannot run backwards.
                String fromDate = searchFrom.getText().toString();

                if (editText == searchTo && isValidDate(fromDate)) {
                    String[] dates = fromDate.split("/");

                    if (dates.length > 0) {
                        Integer minMonth = Integer.valueOf(dates[0]) - 1;
                        Integer minDay = Integer.valueOf(dates[1]);
                        Integer minYear = Integer.valueOf(dates[2]);

                        Calendar minDate = Calendar.getInstance();
                        // minDate keeps the current time of day from getInstance; only year, month
                        // and day are replaced.
                        minDate.set(minYear, minMonth, minDay);

                        datePickerDialog.setMinDate(minDate);
                    }
                }

                // This tag is what onDateSet reads back with getTag() to pick the field.
                datePickerDialog.show(getActivity().getFragmentManager(), tag);
            }
        });
    }

    /**
     * Text counts as a date when it contains a slash; callers then split it on "/" and read three
     * parts as month, day and year.
     */
    private Boolean isValidDate(String date) {
        if (date != "" && date.contains("/")) {
            return true;
        }

        return false;
    }

    /**
     * Runs on view creation and from the search button; each call starts its own request and its
     * own progress dialog.
     */
    public void getData() {

        // Offline means only a toast: no dialog and no request, so the figures already on screen
        // stay.
        if (!MooHelper.getInstance().checkInternet(context)) {
            Toast.makeText(context, getResources().getString(R.string.internet_error),  Toast.LENGTH_SHORT).show();
            return;
        }

        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(context.getString(R.string.loading));
        progressDialog.setMessage(context.getString(R.string.please_wait));
        // Not cancelable, so the screen stays blocked until a callback dismisses it; every path
        // through onResponse and onFailure ends in dismiss().
        progressDialog.setCancelable(false);
        progressDialog.show();

        String filterFrom = searchFrom.getText().toString();
        // An empty or slash-less field yields an empty filter rather than its raw text; the To
        // field is handled the same way below.
        filterFrom = isValidDate(filterFrom) ? filterFrom : "";

        String filterTo = searchTo.getText().toString();
        filterTo = isValidDate(filterTo) ? filterTo : "";

        // The access token and selected store id are read at call time, so changing store and
        // searching again fetches that store's report.
        APIService apiService = RestAPIClient.getClient(context).create(APIService.class);
        Call<ReportItem> call = apiService.getSaleReport(
                Token.getInstance().getAccessToken(),
                MooHelper.getInstance().getSelectStoreId(context),
                filterFrom,
                filterTo
        );

        call.enqueue(new Callback<ReportItem>() {
            @Override
            public void onResponse(Call<ReportItem> call, Response<ReportItem> response) {
                // An error status has no report: it fails as no answer does and keeps the last one.
                if (response.body() == null) {
                    onFailure(call, null);
                    return;
                }
                // An exception while filling the views is shown as a failure, and the dismiss below
                // still runs.
                try {
                    // Stored before any view is filled, so even if filling fails part way the
                    // print action already has the new report.
                    reportItem = response.body();
                    totalUsers.setText(reportItem.getTotalUsers());
                    totalProducts.setText(reportItem.getTotalProducts());
                    totalOrders.setText(reportItem.getTotalOrders());
                    // Money figures go through decideFormatMoney with the amount and its matching
                    // Khmer field; counts such as users and orders are set as returned.
                    totalRevenue.setText( MooHelper.getInstance().decideFormatMoney(reportItem.getTotalRevenue(), reportItem.getTotalRevenueKhmer()));

                    todayOrders.setText(reportItem.getTodayOrders());
                    todayRevenue.setText(MooHelper.getInstance().decideFormatMoney(reportItem.getTodayRevenue(), reportItem.getTodayRevenueKhmer()));

                    totalCost.setText(MooHelper.getInstance().decideFormatMoney(reportItem.getTotalCost(), reportItem.getTotalCostKhmer()));
                    totalProfit.setText(MooHelper.getInstance().decideFormatMoney(reportItem.getTotalProfit(), reportItem.getTotalProfitKhmer()));

                    totalRevenueCredit.setText(MooHelper.getInstance().decideFormatMoney(reportItem.getTotalRevenueCredit(), reportItem.getTotalRevenueCreditKhmer()));
                } catch (Exception ex) {
                    Toast.makeText(context, context.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                }

                progressDialog.dismiss();
            }

            @Override
            public void onFailure(Call<ReportItem> call, Throwable t) {
                // context, not getResources(): the fragment may be detached by now.
                Toast.makeText(context, context.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }
        });
    }

    private void initFreeMemberLayout() {
        // Free members see the warning strip; for others it is hidden and the button loses its
        // compound drawables, the zeros clearing all four sides.
        if (MooHelper.getInstance().isFreeMember()) {
            warningMessage.setVisibility(View.VISIBLE);
        } else {
            warningMessage.setVisibility(View.GONE);
            btnBackOffice.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

    }
}

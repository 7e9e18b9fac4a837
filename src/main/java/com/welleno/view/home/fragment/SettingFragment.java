/*
 * Shows a fixed settings list in a RecyclerView together with a back-office prompt. onViewCreated
 * first builds the SettingItem list with initListData and then hands it to SettingAdapter, so the
 * list must exist before the adapter is made. The prompt's button opens the seller app and its
 * dismiss button hides the warning.
 */
package com.welleno.view.home.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welleno.R;
import com.welleno.helper.MooHelper;
import com.welleno.model.SettingItem;
import com.welleno.view.home.adapter.SettingAdapter;

import java.util.ArrayList;

public class SettingFragment extends Fragment {

    private RecyclerView settingRecyclerView;
    private SettingAdapter settingAdapter;
    private ArrayList<SettingItem> settingItems;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_setting, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must run before the adapter is created below, since SettingAdapter is given settingItems
        // as it stands then.
        initListData(view);

        settingRecyclerView = view.findViewById(R.id.setting_recycler_view);
        // The list is built once per view here and never resized in this class.
        settingRecyclerView.setHasFixedSize(true);
        settingAdapter = new SettingAdapter(view.getContext(), settingItems);

        settingRecyclerView.setAdapter(settingAdapter);
        settingRecyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));

        Button btnBackOffice = view.findViewById(R.id.btn_back_office);
        Button btnBackOfficeDismiss = view.findViewById(R.id.btn_back_office_dismiss);

        // Open the seller app
        btnBackOffice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MooHelper.getInstance().openAppSeller(getContext());
            }
        });

        btnBackOfficeDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looked up through the root view at click time; only visibility changes and
                // nothing is stored, so a newly created view shows the warning as its layout
                // declares.
                View warning = view.findViewById(R.id.back_office_warning);
                warning.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void initListData(View view) {
        // A new list on each view creation, so recreating the view does not duplicate entries.
        settingItems = new ArrayList<>();

        //create setting item
        SettingItem item = new SettingItem();
        item.setIcon("setting_print");
        item.setName(view.getResources().getString(R.string.printer));
        item.setKey("setting_print");
        settingItems.add(item);

        item = new SettingItem();
        item.setIcon("setting_notification");
        item.setName(view.getResources().getString(R.string.notification_settings));
        item.setKey("setting_notification");
        settingItems.add(item);

        item = new SettingItem();
        item.setIcon("menu_setting");
        item.setName(view.getResources().getString(R.string.general));
        // Here icon and key differ (menu_setting and setting_general), unlike the first two
        // entries where they match.
        item.setKey("setting_general");
        settingItems.add(item);
    }
}

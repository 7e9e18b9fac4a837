/*
 * Lets a staff user pick one of the stores saved by the login flow and continue to the main
 * screen. initData reads the saved list and fills a spinner. The spinner's listener keeps
 * selectStore current, and the continue button stores that choice and opens MainActivity.
 */
package com.welleno.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.welleno.R;
import com.welleno.helper.MooHelper;
import com.welleno.model.StoreItem;
import com.welleno.view.home.MainActivity;

import java.util.ArrayList;

public class SelectStoreActivity extends BaseActivity{

    private ArrayList<StoreItem> staffStoreList;
    private StoreItem selectStore;

    private Spinner spinnerStoreList;
    private Button btnContinue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_store);

        spinnerStoreList = findViewById(R.id.spinnerStoreList);
        btnContinue = findViewById(R.id.btnContinue);

        initData();

        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // If the saved list was null or empty, no adapter is set and selectStore stays
                // null, so null is stored.
                MooHelper.getInstance().setSelectStore(getApplicationContext(),selectStore);

                Intent intent = new Intent(SelectStoreActivity.this, MainActivity.class);
                intent.putExtra("button_login", true);
                // This screen is not finished, so it stays behind MainActivity in the back stack.
                startActivity(intent);
            }
        });
    }

    private void initStoreList(){

        // With no saved stores, the spinner is left empty and no listener is attached.
        if(staffStoreList == null || staffStoreList.size() == 0)
            return;

        final ArrayAdapter<StoreItem> spinnerArrayAdapter = new ArrayAdapter<StoreItem>(this,
                R.layout.support_simple_spinner_dropdown_item, staffStoreList);

        spinnerStoreList.setAdapter(spinnerArrayAdapter);
        // Spinner reports its first selection once it has been laid out, so selectStore holds the
        // first store without the user touching the spinner.
        spinnerStoreList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectStore = (StoreItem)parent.getSelectedItem();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    private void initData(){

        staffStoreList = MooHelper.getInstance().getStaffStore(getApplicationContext());

        initStoreList();
    }
}

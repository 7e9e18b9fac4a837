/*
 * Lists settings entries, each with an icon looked up by name and a label, and opens a settings
 * screen when an entry is tapped. onBindViewHolder fills each row and attaches a click handler
 * that picks the screen from the entry's key. Only two keys lead to a screen.
 */
package com.welleno.view.home.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welleno.R;
import com.welleno.model.SettingItem;
import com.welleno.view.settings.SettingGeneralActivity;
import com.welleno.view.settings.SettingPrinterActivity;

import java.util.ArrayList;

public class SettingAdapter extends RecyclerView.Adapter<SettingAdapter.ItemView> {

    private ArrayList<SettingItem> settingItems;
    private Context mContext;

    public SettingAdapter(Context context, ArrayList<SettingItem> iSettingItems) {
        settingItems = iSettingItems;
        mContext = context;
    }

    @NonNull
    @Override
    public ItemView onCreateViewHolder(ViewGroup parent, int viewType) {
        // Get the RecyclerView item layout
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View settingView = inflater.inflate(R.layout.item_setting_view, parent, false);

        // Return a new holder instance
        return new SettingAdapter.ItemView(settingView);
    }

    @Override
    public void onBindViewHolder(@NonNull final ItemView holder, final int position) {
        final SettingItem item = settingItems.get(position);

        // The icon string is a drawable resource name, resolved at runtime in the app's own
        // package; a name with no matching drawable yields 0.
        int iconResId = mContext.getResources().getIdentifier(
                item.getIcon(),
                "drawable", mContext.getPackageName());

        holder.icon.setImageResource(iconResId);
        holder.name.setText(item.getName());

        // Only the final row has the background of its name view removed.
        if (position == getItemCount() - 1) {
            holder.name.setBackground(null);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The key is read at tap time, from the position captured when the row was bound.
                String key = settingItems.get(position).getKey();
                // setting_general opens SettingGeneralActivity and setting_print opens
                // SettingPrinterActivity; any other key does nothing.
                switch (key) {
                    case "setting_general": {
                        // The intent is built with the application context but started from
                        // mContext.
                        Intent intent = new Intent(mContext.getApplicationContext(), SettingGeneralActivity.class);
                        mContext.startActivity(intent);
                    }

                    break;
                    case "setting_print": {
                        Intent intent = new Intent(mContext.getApplicationContext(), SettingPrinterActivity.class);
                        mContext.startActivity(intent);
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return settingItems.size();
    }


    public class ItemView extends RecyclerView.ViewHolder {

        public ImageView icon;
        public TextView name;

        public ItemView(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
            name = itemView.findViewById(R.id.name);

        }
    }
}

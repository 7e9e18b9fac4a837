/*
 * Feeds notification entries to a ListView through BaseAdapter, building each row from
 * notification_item with its time, an HTML-formatted text and, when the sender is shown, the
 * sender's avatar loaded by Glide. Every getView call inflates a new row, so nothing from a
 * previous row has to be reset.
 */
package com.welleno.view.home.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.welleno.R;
import com.welleno.model.ItemNotification;

import java.util.List;

public class NotificationAdapter extends BaseAdapter {
    private Activity activity;
    private LayoutInflater inflater;
    private List<ItemNotification> items;

    public NotificationAdapter(Activity activity, List<ItemNotification> items) {
        this.activity = activity;
        this.items = items;
    }

    /**
     * Removes the first entry equal to item from the list held by reference; this method sends no
     * change notification.
     */
    public void remove(ItemNotification item){
        this.items.remove(item);
    }
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int location) {
        return items.get(location);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (inflater == null)
            inflater = LayoutInflater.from(activity);

        View row = inflater.inflate(R.layout.notification_item, null);
        ItemNotification item = (ItemNotification)getItem(position);

        LinearLayout linearLayout = row.findViewById(R.id.item);

        // Unread entries get a fixed background colour; other rows keep the layout's default
        // because the row is always new.
        if (item.getUnread()){
            linearLayout.setBackgroundColor(Color.parseColor("#f1f1f1"));
        }

        TextView itemTime = row.findViewById(R.id.item_time);
        itemTime.setText(item.getCreatedTime());

        TextView itemText = row.findViewById(R.id.item_text);

        // With the sender shown, the sender's name is wrapped in bold tags before the title and
        // Html.fromHtml renders the tags; otherwise only the title is parsed as HTML.
        String title = "<b>" + item.getFromName() + "</b> " + item.getTitle();
        itemText.setText(Html.fromHtml((item.getShowSender()==false)?item.getTitle():title));

        ImageView imageView = row.findViewById(R.id.imageItem);

        if ( item.getShowSender() ){
            // The width is written straight into the layout params, which takes effect because the
            // row has not been laid out yet; the width of 0 in the else branch leaves the image no
            // horizontal space.
            imageView.getLayoutParams().width = (int)activity.getResources().getDimension(R.dimen.notification_avatar_width);
            String url = item.getFromAvatar();
            Glide.with(activity).load(url)
                    .crossFade()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(imageView);
        } else {
            imageView.getLayoutParams().width = 0;
        }

        return row;
    }

}

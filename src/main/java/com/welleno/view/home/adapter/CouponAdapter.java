/*
 * Binds a list of CouponItem objects to RecyclerView rows built from coupon_view, showing each
 * coupon's value and name, and passes taps to the listener set through setOnItemClickListener. The
 * adapter keeps the list it was given, not a copy, so add and clear change the caller's list too,
 * and each sends the matching change notification.
 */
package com.welleno.view.home.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welleno.R;
import com.welleno.helper.MooHelper;
import com.welleno.model.CouponItem;

import java.util.ArrayList;

public class CouponAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    private ArrayList<CouponItem> items;
    /**
     * Each adapter keeps its own listener, so one list's adapter does not take another's taps.
     */
    private ClickListener clickListener;


    public CouponAdapter(Context context, ArrayList<CouponItem> items){
        this.items = items;
        this.mContext = context;
    }

    /**
     * The parameter shadows the field, so items.size() counts only the new entries. Example: with
     * 4 rows shown and 3 added, rows 4 to 6 are reported as inserted.
     */
    public void add(ArrayList<CouponItem> items) {
        int previousDataSize = this.getItemCount();
        this.items.addAll(items);
        notifyItemRangeInserted(previousDataSize, items.size());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(mContext).inflate(R.layout.coupon_view, parent, false);

        return new ItemView(v);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CouponItem item = items.get(position);

        // getItemViewType is not overridden, so every holder has type 0 and always takes this
        // branch.
        switch (holder.getItemViewType()) {

            case 0:
                ((ItemView) holder).bindData(item);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public void setOnItemClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public interface ClickListener {
        void onItemClick(CouponItem item, int position, View v);
    }

    public class ItemView extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView value, name;

        public ItemView(View view) {
            super(view);
            view.setOnClickListener(this);
            value = view.findViewById(R.id.value);
            name = view.findViewById(R.id.name);


        }

        public void bindData(CouponItem item){
            // A percent coupon shows its price string as it is; any other type is formatted
            // through MooHelper.formatMonney with this context.
            if ( item.getType().equals("percent")){
                value.setText(item.getPrice());
            } else {
                value.setText(MooHelper.getInstance().formatMonney(item.getPrice(), mContext));
            }

            name.setText(item.getName());

        }

        @Override
        public void onClick(View v) {
            // NO_POSITION means the row is being removed or the list is being rebuilt, and the tap
            // is ignored then.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            clickListener.onItemClick(items.get(getAdapterPosition()), getAdapterPosition(), v);
        }

    }

    public void clear() {
        this.items.clear();
        notifyDataSetChanged();
    }
}

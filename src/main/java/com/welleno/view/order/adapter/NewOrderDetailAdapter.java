/*
 * Binds a list of order detail items to rows inflated from item_new_order_view, showing each row's
 * product title, a quantity-by-price line and a formatted amount. The adapter keeps a reference to
 * the list it is given, not a copy, so row count and contents follow that same list object.
 */
package com.welleno.view.order.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welleno.R;
import com.welleno.helper.MooHelper;
import com.welleno.model.OrderDetailItem;

import java.util.ArrayList;

public class NewOrderDetailAdapter extends RecyclerView.Adapter<NewOrderDetailAdapter.ItemView> {
    private ArrayList<OrderDetailItem> orderDetailItems;
    private Context mContext;

    public NewOrderDetailAdapter(Context context, ArrayList<OrderDetailItem> orderDetailItems) {
        this.orderDetailItems = orderDetailItems;
        mContext = context;
    }

    @Override
    public ItemView onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_new_order_view, parent, false);
        return new ItemView(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemView holder, int position) {
        OrderDetailItem item = orderDetailItems.get(position);

        TextView name = holder.name;
        TextView quantity = holder.quantity;
        TextView subtotal = holder.subtotal;

        name.setText(item.getProduct().getTitle());
        // Builds the text by string concatenation, e.g. quantity 2 and price 10 give "2 x 10";
        // unlike the subtotal below, the price does not go through the money formatter.
        quantity.setText(item.getQuantity() + " x " + item.getPrice());
        subtotal.setText(MooHelper.getInstance().formatMonney(item.getAmount()));
    }

    @Override
    public int getItemCount() {
        return orderDetailItems.size();
    }

    public class ItemView extends RecyclerView.ViewHolder {
        public TextView name, quantity, subtotal;

        /**
         * Looks up the three text views once per holder, so binding a recycled row does not search
         * the view tree again.
         */
        public ItemView(View view) {
            super(view);
            name = view.findViewById(R.id.name);
            quantity = view.findViewById(R.id.quantity);
            subtotal = view.findViewById(R.id.subtotal);

        }
    }
}

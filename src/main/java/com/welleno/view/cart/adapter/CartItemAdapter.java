/*
 * Shows a cart as a RecyclerView list with three row kinds: product rows, rows showing a name and
 * a price, and a total row. getItemViewType picks each entry's kind, onCreateViewHolder inflates
 * the matching layout, and onBindViewHolder casts the holder back by re-checking the same entry
 * fields, so those checks have to agree. The adapter works on the list it was last given rather
 * than a copy, and removeItem edits that list in place. Taps on product rows go to the
 * ClickListener set through setOnItemClickListener, and swipe drawing reads each holder's
 * viewForeground.
 */
package com.welleno.view.cart.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welleno.R;
import com.welleno.data.Cart;
import com.welleno.data.Products;
import com.welleno.helper.MooHelper;
import com.welleno.model.CartItem;

import java.util.ArrayList;

public class CartItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Shared with the caller: both add overloads and the constructor store the given list itself,
     * so outside changes show here after the next notify.
     */
    private ArrayList<CartItem> items;

    /**
     * Each adapter keeps its own listener, so one screen's adapter does not take another's taps.
     */
    private ClickListener clickListener;
    private Context mContext;

    public CartItemAdapter(Context context, ArrayList<CartItem> data ){
        this.items = data;
        this.mContext = context;
    }

    public void add(ArrayList<CartItem> data){
        this.items = data;
        notifyDataSetChanged();
    }

    /**
     * When addTotal is true, the total row is appended to the caller's own list, using the cart's
     * price at the moment of the call; calling this twice with the same list adds a second total
     * row.
     */
    public void add(ArrayList<CartItem> data, Boolean addTotal){
        this.items = data;
        if(addTotal){
            items.add(new CartItem(true, Cart.getInstance().getPrice().toString()));
        }
        notifyDataSetChanged();
    }

    public CartItem getItem(Integer position){
        return items.get(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        View view = null;
        // Type 0 gives a product row and 2 a named row; every other value, including 1 for the
        // total, falls to the default branch and gets a total row.
        switch(viewType){
            case 0:
                view = layoutInflater.inflate(R.layout.cart_item_view, viewGroup, false);
                return new ItemView(view);
            default:
                view = layoutInflater.inflate(R.layout.cart_item_total_view, viewGroup, false);
                return new ItemTotalView(view);
            case 2:
                view = layoutInflater.inflate(R.layout.cart_item_name_view, viewGroup, false);
                return new ItemNameView(view);
        }
    }

    @Override
    public int getItemViewType(int position) {
        CartItem cartItem = items.get(position);
        if(!cartItem.getName().isEmpty()){
            return 2;
        }
        return cartItem.getIsTotal() ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CartItem cartItem = items.get(position);

        // The cast only holds if the view type for this position chose the same holder class, so
        // changes to the tests here or in getItemViewType must be made in both.
        if(cartItem.getIsTotal()){
            ItemTotalView totalView = (ItemTotalView)holder;
            totalView.bindData(cartItem);
        }else{
            if(cartItem.getName() != null && !cartItem.getName().isEmpty()){
                ItemNameView nameView = (ItemNameView)holder;
                nameView.bindData(cartItem);
            }else{
                ItemView itemView = (ItemView)holder;
                itemView.bindData(cartItem);
            }

        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setOnItemClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public class ItemSimpleView extends RecyclerView.ViewHolder {

        /**
         * Stays null unless a subclass sets it; the total row never does, so
         * RecyclerItemTouchHelper draws no swipe movement for it.
         */
        public View viewForeground = null;

        public ItemSimpleView(View itemView) {
            super(itemView);
        }

    }

    public class ItemNameView extends ItemSimpleView implements View.OnClickListener {

        public TextView name, price;

        public ItemNameView(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            price = itemView.findViewById(R.id.price);
            viewForeground = itemView.findViewById(R.id.viewForeground);
        }

        @Override
        public void onClick(View view) {
        }

        public void bindData(CartItem cartItem){
            name.setText(cartItem.getName());
            price.setText(cartItem.getPrice());
        }
    }

    public class ItemView extends ItemSimpleView implements View.OnClickListener {
        public TextView name, quantity, price;

        public ItemView(View itemView) {
            super(itemView);
            // Only product rows register for taps; named and total rows have empty onClick methods
            // and never reach the listener.
            itemView.setOnClickListener(this);
            name = itemView.findViewById(R.id.order_row_text);
            quantity = itemView.findViewById(R.id.quantity);
            price = itemView.findViewById(R.id.order_row_total);
            viewForeground = itemView.findViewById(R.id.viewForeground);
        }

        @Override
        public void onClick(View view) {
            // Reads the item and position at tap time, not at bind time, so the position reflects
            // any earlier removals. A row being removed has no position and is not opened.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            clickListener.onItemClick(items.get(getAdapterPosition()), getAdapterPosition(), view);
        }

        public void bindData(CartItem cartItem){
            // Title and price both come from the Products lookup by item id, so a cart item whose
            // id is not in Products fails here.
            name.setText(Products.getInstance().get(cartItem.getItemId().intValue()).getTitle());
            quantity.setText(" X " +cartItem.getNumber().toString());

            // The product's price for this quantity is multiplied by the quantity, then rounded to
            // two places before formatting; for example, a price of 1.5 at quantity 3 gives 4.5.
            Double val = MooHelper.getInstance().round(
                            Products.getInstance().get(cartItem.getItemId()).getPrice(cartItem.getNumber())
                            *cartItem.getNumber(), 2);

            price.setText(MooHelper.getInstance().formatMonney(
                    val.toString(), mContext
            ));
        }
    }

    /**
     * Has no viewForeground and does not register for taps, so it neither slides nor opens
     * anything.
     */
    public class ItemTotalView extends ItemSimpleView implements View.OnClickListener{

        public TextView order_total;

        public ItemTotalView(View itemView) {
            super(itemView);
            order_total = itemView.findViewById(R.id.order_total);
        }

        @Override
        public void onClick(View view) {
        }

        public void bindData(CartItem cartItem){
            order_total.setText(cartItem.getSTotal());
        }
    }

    public interface ClickListener {
        void onItemClick(CartItem cartItem, int position, View v);
    }

    /**
     * Removes from the shared list and notifies only that position, so later rows shift up by one
     * and keep their animations; the position has to be within the list, such as the one passed by
     * a swipe.
     */
    public void removeItem(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }
}

/*
 * Shows products in a RecyclerView as list rows (item_view) or grid cells (item_view_grid), chosen
 * by the type string given at construction. getItemViewType sorts each position into a plain
 * product (0), a low-stock product (1) or a coupon entry (2). onCreateViewHolder builds the
 * matching holder and onBindViewHolder casts to it, so these three methods must agree on those
 * numbers. The product list is the caller's own; add, clear and updateInventory change it in place
 * and notify the RecyclerView.
 */
package com.welleno.view.home.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.welleno.R;
import com.welleno.data.Cart;
import com.welleno.data.Viewer;
import com.welleno.helper.MooHelper;
import com.welleno.model.Product;
import com.welleno.model.ProductInventory;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Any value other than "list" selects the grid layout, but binding checks for "grid" exactly,
     * so another value gets the grid layout without the phone-only vertical header.
     */
    private String type = "list";
    private Context mContext;
    private ArrayList<Product> items;
    /**
     * Each adapter keeps its own listener, so one list's adapter does not take another's taps.
     */
    private ClickListener clickListener;


    public ItemAdapter(Context context, ArrayList<Product> items){
        this.items = items;
        this.mContext = context;
    }

    public ItemAdapter(Context context, ArrayList<Product> items, String type){
        this.items = items;
        this.mContext = context;
        this.type = type;
    }

    /**
     * The parameter shadows the field, so the inserted range starts at the old row count and spans
     * only the new entries. Example: 10 rows plus 5 gives positions 10 to 14.
     */
    public void add(ArrayList<Product> items) {
        int previousDataSize = this.getItemCount();
        this.items.addAll(items);
        notifyItemRangeInserted(previousDataSize, items.size());
    }


    /**
     * Applies inventory lists keyed by product id and animates only the rows whose contents
     * change. Nothing happens when the adapter holds no products.
     */
    public void updateInventory(HashMap<Integer, ArrayList<ProductInventory>> data){
        if ( this.items.size() > 0){
            // Each product is rebuilt through the Product copy constructor and only the new
            // objects are edited, so this.items still holds the previous entries for DiffUtil to
            // compare against.
            ArrayList<Product> updatedItems = new ArrayList<>(this.items.size());
            for (Product item: this.items){
                updatedItems.add(new Product(item));
            }

            for (int i = 0; i < updatedItems.size(); i++) {
                // Products whose id has no entry in the map keep their current inventories.
                if ( data.get(updatedItems.get(i).getId())!=null)
                    updatedItems.get(i).setInventories(data.get(updatedItems.get(i).getId()));
            }

            // The callback takes the new list first. Both lists have the same length and the
            // callback pairs each position with itself, so the result is change events for rows
            // whose contents differ.
            DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new ItemDiffUtilCallBack(updatedItems, this.items));
            diffResult.dispatchUpdatesTo(this);
            // The contents are swapped inside the same list object rather than replacing the
            // field, so the caller's reference stays in step with the adapter.
            this.items.clear();
            this.items.addAll(updatedItems);

        }
    }



    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View postView;
        if (type.equals("list"))
            postView = inflater.inflate(R.layout.item_view, parent, false);
        else
            postView = inflater.inflate(R.layout.item_view_grid, parent, false);

        if (viewType == 0) {
            return new ItemView(postView);
        } else if ( viewType == 1) {
            return new ItemViewStock(postView);
        }

        return  new ItemDiscountView(postView);
    }

    @Override
    public int getItemViewType(int position) {
        Product product = items.get(position);
        // A coupon entry is type 2 whatever its stock. Otherwise type 1 needs inventory tracking
        // on, stock highlighting enabled in Viewer and a quantity at or below the alert level.
        // Example: with an alert level of 5, a quantity of 5 gives 1 and 6 gives 0.
        if (product.getCouponItem() == null) {
            if (product.getAllowInventory().booleanValue() == true && Viewer.getInstance().getSettingStockHighlight() == true && product.getQuantity() <= Viewer.getInstance().getSettingStockAlert()) {
                return 1;
            }
            return 0;
        }
        return 2;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Product item = items.get(position);

        // The switch reads the holder's own type, which RecyclerView took from getItemViewType
        // when the holder was created, so each cast matches the class onCreateViewHolder returned.
        switch (holder.getItemViewType()) {
            case 0:
                ((ItemView) holder).bindData(item);
                break;
            case 1:
                ((ItemViewStock) holder).bindData(item);
                break;
            case 2:
                ((ItemDiscountView) holder).bindData(item);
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
        void onItemClick(Product item, int position, View v);
    }

    /**
     * Holder for type 0 rows. It never sets the stock warning view; RecyclerView reuses a holder
     * only for rows of its own view type, so a warning shown by ItemViewStock never reaches this
     * holder.
     */
    public class ItemView extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView name, price, stock, stock_quantity, original_price;
        public ImageView image;
        public LinearLayout header;

        public ItemView(View view) {
            super(view);
            view.setOnClickListener(this);
            image = view.findViewById(R.id.image);
            price = view.findViewById(R.id.price);
            name = view.findViewById(R.id.name);
            stock = view.findViewById(R.id.stock_error);
            original_price = view.findViewById(R.id.original_price);
            header = view.findViewById(R.id.header);
            stock_quantity = view.findViewById(R.id.stock_quantity);



        }

        public void bindData(Product item){


            // Picasso does not accept an empty path, so an empty image string is passed as null,
            // which starts no request.
            Picasso.get()
                .load(item.getImage().isEmpty() ? null : item.getImage())
                .into(image);

            // These calls undo what an earlier bind may have left on a reused holder: a vertical
            // header, a bold original price and the strike-through flag, which ANDing with the
            // flag's complement clears.
            header.setOrientation(LinearLayout.HORIZONTAL);
            original_price.setTypeface(Typeface.create(original_price.getTypeface(), Typeface.NORMAL));
            original_price.setPaintFlags(original_price.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG );


            // A discounted price shows in the error colour, with the original price struck through
            // beside it.
            if ( item.getDiscountIn()  > 0 ) {
                original_price.setVisibility(View.VISIBLE);
                original_price.setText(MooHelper.getInstance().formatMonney(item.getOrginalPrice().toString(), mContext));
                original_price.setPaintFlags(original_price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                price.setText(MooHelper.getInstance().formatMonney(item.getPrice().toString(), mContext));
                price.setTextColor(mContext.getResources().getColor(R.color.colorError));

                // On phones in grid mode the header lays its children out vertically; tablets keep
                // the horizontal row.
                if (type.equals("grid") && !mContext.getResources().getBoolean(R.bool.is_tablet) ) {
                    header.setOrientation(LinearLayout.VERTICAL);

                }
            } else {
                price.setTextColor(mContext.getResources().getColor(R.color.text_black));
                price.setText(MooHelper.getInstance().formatMonney(item.getPrice().toString(), mContext));
                original_price.setVisibility(View.GONE);



                // With no discount in phone grid mode, the price is shown in the original_price
                // view in bold and the price view holds a single space.
                if (type.equals("grid") && !mContext.getResources().getBoolean(R.bool.is_tablet) ) {
                    header.setOrientation(LinearLayout.VERTICAL);

                    original_price.setVisibility(View.VISIBLE);
                    original_price.setText(MooHelper.getInstance().formatMonney(item.getPrice().toString(), mContext));
                    price.setText(" ");
                    original_price.setTypeface(original_price.getTypeface(), Typeface.BOLD);
                }
            }


            name.setText(item.getTitle());

            // The stock count line is set only in list mode. The type never changes after
            // construction, so in grid mode stock_quantity stays as the layout defines it.
            if (type.equals("list")) {
                if ( item.getAllowInventory() == true ) {
                    // Example: an inventory quantity of 12 shows as 12, a space and the in_stock
                    // string.
                    stock_quantity.setText(item.getInventoryQuantity().toString() + " " + mContext.getResources().getString(R.string.in_stock));
                    stock_quantity.setVisibility(View.VISIBLE);
                } else {
                    stock_quantity.setVisibility(View.GONE);
                }
            }

        }

        @Override
        public void onClick(View v) {
            // Any exception, such as no listener being set or a position of NO_POSITION on a row
            // being removed, is caught and the tap is ignored.
            try {
                clickListener.onItemClick(items.get(getAdapterPosition()), getAdapterPosition(), v);
            } catch (Exception e){

            }

        }

    }

    /**
     * Same binding as ItemView, but it always shows the stock warning.
     */
    public class ItemViewStock extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView name, price, stock, stock_quantity, original_price;
        public ImageView image;
        public LinearLayout header;

        public ItemViewStock(View view) {
            super(view);
            view.setOnClickListener(this);
            image = view.findViewById(R.id.image);
            price = view.findViewById(R.id.price);
            name = view.findViewById(R.id.name);
            stock = view.findViewById(R.id.stock_error);
            original_price = view.findViewById(R.id.original_price);
            header = view.findViewById(R.id.header);
            stock_quantity = view.findViewById(R.id.stock_quantity);

        }

        public void bindData(Product item){

            Picasso.get()
                    .load(item.getImage().isEmpty() ? null : item.getImage())
                    .into(image);

            header.setOrientation(LinearLayout.HORIZONTAL);
            original_price.setTypeface(Typeface.create(original_price.getTypeface(), Typeface.NORMAL));
            original_price.setPaintFlags(original_price.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG );


            if ( item.getDiscountIn()  > 0 ) {
                original_price.setVisibility(View.VISIBLE);
                original_price.setText(MooHelper.getInstance().formatMonney(item.getOrginalPrice().toString(), mContext));
                original_price.setPaintFlags(original_price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                price.setText(MooHelper.getInstance().formatMonney(item.getPrice().toString(), mContext));
                price.setTextColor(mContext.getResources().getColor(R.color.colorError));

                if (type.equals("grid") && !mContext.getResources().getBoolean(R.bool.is_tablet) ) {
                    header.setOrientation(LinearLayout.VERTICAL);

                }
            } else {
                price.setTextColor(mContext.getResources().getColor(R.color.text_black));
                price.setText(MooHelper.getInstance().formatMonney(item.getPrice().toString(), mContext));
                original_price.setVisibility(View.GONE);



                if (type.equals("grid") && !mContext.getResources().getBoolean(R.bool.is_tablet) ) {
                    header.setOrientation(LinearLayout.VERTICAL);

                    original_price.setVisibility(View.VISIBLE);
                    original_price.setText(MooHelper.getInstance().formatMonney(item.getPrice().toString(), mContext));
                    price.setText(" ");
                    original_price.setTypeface(original_price.getTypeface(), Typeface.BOLD);
                }
            }


            name.setText(item.getTitle());

            stock.setVisibility(View.VISIBLE);

            if (type.equals("list")) {
                if ( item.getAllowInventory() == true) {
                    stock_quantity.setText(item.getInventoryQuantity().toString() + " " + mContext.getResources().getString(R.string.in_stock));
                    stock_quantity.setVisibility(View.VISIBLE);
                } else {
                    stock_quantity.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onClick(View v) {
            try {
                clickListener.onItemClick(items.get(getAdapterPosition()), getAdapterPosition(), v);
            } catch (Exception e){

            }

        }

    }

    /**
     * Holder for coupon entries (type 2). It shows the coupon's name and price from getCouponItem
     * instead of the product's own fields, with a fixed discount image in place of a downloaded
     * one.
     */
    public class ItemDiscountView extends  RecyclerView.ViewHolder implements View.OnClickListener{
        public TextView name, price, stock;
        public ImageView image;

        public ItemDiscountView (View view) {
            super(view);
            view.setOnClickListener(this);
            image = view.findViewById(R.id.image);
            price = view.findViewById(R.id.price);
            name = view.findViewById(R.id.name);
            stock = view.findViewById(R.id.stock_error);
        }

        public void bindData(Product item) {

            image.setImageResource(R.drawable.discount);
            price.setText(MooHelper.getInstance().formatMonney(item.getCouponItem().getPrice(), mContext));

            name.setText(item.getCouponItem().getName());

            // Both colours are reset to black before the check, since a reused holder may still
            // carry the dimmed colours from another coupon.
            price.setTextColor(mContext.getResources().getColor(R.color.text_black));
            name.setTextColor(mContext.getResources().getColor(R.color.text_black));

            // When the cart already holds a coupon with the same id, this row is drawn in
            // colorUnActiveCharge; with no coupon in the cart, every coupon row stays black.
            if ( Cart.getInstance().getCouponItem() != null) {
                if ( item.getCouponItem().getId().equals(Cart.getInstance().getCouponItem().getId())){
                    price.setTextColor(mContext.getResources().getColor(R.color.colorUnActiveCharge));
                    name.setTextColor(mContext.getResources().getColor(R.color.colorUnActiveCharge));
                }
            }
        }

        @Override
        public void onClick(View v) {
             if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
             clickListener.onItemClick(items.get(getAdapterPosition()), getAdapterPosition(), v);
        }
    }

    /**
     * Empties the shared list and redraws every row, with no per-row animation.
     */
    public void clear() {
        this.items.clear();
        notifyDataSetChanged();
    }
}

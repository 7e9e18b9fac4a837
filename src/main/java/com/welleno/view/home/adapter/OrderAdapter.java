/*
 * Feeds a RecyclerView with orders grouped under header rows. add walks the incoming orders and
 * inserts a title-only OrderItem before each run of orders that share a header. It keeps the last
 * header in currentHeader, so a later add continues the same group, and clear empties the list and
 * resets that header. getItemViewType separates title rows from order rows, onCreateViewHolder
 * builds the matching holder, and taps on order rows go to the listener set through
 * setOnItemClickListener.
 */
package com.welleno.view.home.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welleno.R;
import com.welleno.helper.MooHelper;
import com.welleno.model.OrderItem;

import java.util.ArrayList;

public class OrderAdapter  extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    private ClickListener clickListener;
    /**
     * Header of the last order added; while it is empty the next order always gets a title row,
     * which is why clear resets it.
     */
    private String currentHeader = "";
    /**
     * Holds both title rows and order rows; clear and add change the same list that was passed to
     * the constructor.
     */
    private ArrayList<OrderItem> orders;

    public OrderAdapter(Context context, ArrayList<OrderItem> orders) {
        this.orders = orders;
        this.mContext = context;
    }

    public void clear() {
        this.orders.clear();
        this.currentHeader = "";
        notifyDataSetChanged();
    }

    /**
     * Example: incoming headers A, A, B append five rows: title A, order, order, title B, order.
     * If the list already ended in group B, a following add that starts with B adds no new title
     * row.
     */
    public void add(ArrayList<OrderItem> orders) {
        for (int i = 0; i < orders.size(); i++) {
            OrderItem orderItem = orders.get(i);
            // Insert a title row whenever the header changes
            if (this.currentHeader.isEmpty() || !this.currentHeader.equals(orderItem.getHeader())) {
                this.currentHeader = orderItem.getHeader();
                OrderItem header = new OrderItem();
                header.setTitle(this.currentHeader);
                this.orders.add(header);
            }
            this.orders.add(orderItem);

        }
        // A full refresh is sent rather than ranged inserts, since the added title rows make the
        // number of new rows differ from the input size.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // Both view types inflate order_view; only the holder class, and so the binding, differs.
        if (viewType == 0) {
            view = inflater.inflate(R.layout.order_view, parent, false);
            return new OrderAdapter.ItemView(view);
        } else {
            view = inflater.inflate(R.layout.order_view, parent, false);
            return new OrderAdapter.ItemViewTitle(view);
        }

    }

    @Override
    public int getItemViewType(int position) {
        OrderItem order = this.orders.get(position);
        // Title rows built by add have a non-empty title and get type 1; order rows with an empty
        // title get type 0.
        return order.getTitle().isEmpty() ? 0 : 1;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        OrderItem order = this.orders.get(position);

        // The cast matches the holder that onCreateViewHolder built for the same view type.
        switch (holder.getItemViewType()) {
            case 0: {
                OrderAdapter.ItemView viewHolder = (OrderAdapter.ItemView) holder;
                viewHolder.bindData(order);
                break;
            }
            case 1: {
                OrderAdapter.ItemViewTitle viewHolder = (OrderAdapter.ItemViewTitle) holder;
                viewHolder.bindData(order);
                break;
            }
        }

    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

    /**
     * Receives the tapped row's item, its adapter position and the tapped view.
     */
    public interface ClickListener {
        void onItemClick(OrderItem item, int position, View v);
    }

    /**
     * Each adapter keeps its own listener, so one list's adapter does not take another's taps.
     */
    public void setOnItemClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Holder for type-0 order rows; it registers itself as the row's click handler.
     */
    public class ItemView extends RecyclerView.ViewHolder implements View.OnClickListener {

        public View normal;
        public ImageView image;
        public TextView price;
        public TextView time;
        public TextView code;
        public TextView title;
        public View name;
        public TextView status;

        public ItemView(@NonNull View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            normal = itemView.findViewById(R.id.normal);
            image = itemView.findViewById(R.id.image);
            price = itemView.findViewById(R.id.price);
            time = itemView.findViewById(R.id.time);
            code = itemView.findViewById(R.id.code);
            title = itemView.findViewById(R.id.title);
            name = itemView.findViewById(R.id.name);
            status = itemView.findViewById(R.id.status);
        }

        public void bindData(OrderItem order) {

            if (order.getTitle().isEmpty()) {
                // The payment type picks the icon: exactly "Cash" gives cash, exactly "Card" gives
                // card, and any other value gives pay_later.
                if (order.getPaymentType().equals("Cash")) {
                    image.setImageDrawable(image.getContext().getDrawable(R.drawable.cash));
                } else if (order.getPaymentType().equals("Card")) {
                    image.setImageDrawable(image.getContext().getDrawable(R.drawable.card));
                } else {
                    image.setImageDrawable(image.getContext().getDrawable(R.drawable.pay_later));
                }
                // The money text comes from MooHelper, which is given both the total and the Khmer
                // total.
                price.setText(MooHelper.getInstance().decideFormatMoney(order.getTotal(), order.getTotalKhmer()));
                code.setText(order.getCode());
                if(order.getTime() != null){
                    // hh:mm a is a 12-hour clock with a marker, so 14:05 shows as 02:05 PM.
                    time.setText(MooHelper.getInstance().getDate(order.getTime(), "hh:mm a"));
                } else {
                    // Clearing the time keeps a reused row from showing the previous order's time.
                    time.setText("");
                }
                // The unsynced label is shown only when sync is 0; a reused row loses it otherwise.
                if (order.getSync() == 0) {
                    status.setText(R.string.unsynced);
                } else {
                    status.setText("");
                }
            } else {
                // In the title branch the order content is hidden and only the name view shows,
                // carrying the header text.
                normal.setVisibility(View.GONE);
                name.setVisibility(View.VISIBLE);
                title.setText(order.getTitle());
            }
        }

        @Override
        public void onClick(View view) {
            // The adapter position is read at click time, so it stays correct after rows are
            // inserted; while the list is rebuilt it has none. A listener must be set before the
            // first click.
            if (this.getAdapterPosition() == RecyclerView.NO_POSITION) return;
            clickListener.onItemClick(orders.get(this.getAdapterPosition()), this.getAdapterPosition(), view);
        }
    }

    /**
     * Holder for type-1 rows. onBindViewHolder only binds rows with a non-empty title here, so its
     * title branch is the one that runs.
     */
    public class ItemViewTitle extends RecyclerView.ViewHolder  {

        public View normal;
        public ImageView image;
        public TextView price;
        public TextView time;
        public TextView code;
        public TextView title;
        public View name;
        public TextView status;

        public ItemViewTitle(@NonNull View itemView) {
            super(itemView);

            normal = itemView.findViewById(R.id.normal);
            image = itemView.findViewById(R.id.image);
            price = itemView.findViewById(R.id.price);
            time = itemView.findViewById(R.id.time);
            code = itemView.findViewById(R.id.code);
            title = itemView.findViewById(R.id.title);
            name = itemView.findViewById(R.id.name);
            status = itemView.findViewById(R.id.status);
        }

        public void bindData(OrderItem order) {
            if (order.getTitle().isEmpty()) {
                if (order.getPaymentType().equals("Cash")) {
                    image.setImageDrawable(image.getContext().getDrawable(R.drawable.cash));
                } else {
                    image.setImageDrawable(image.getContext().getDrawable(R.drawable.card));
                }
                price.setText(MooHelper.getInstance().decideFormatMoney(order.getTotal(), order.getTotalKhmer()));
                code.setText(order.getCode());
                // kk:mm is a 24-hour clock that counts from 1 to 24, so 14:05 shows as 14:05.
                time.setText(MooHelper.getInstance().getDate(order.getTime(), "kk:mm"));
                if (order.getSync() == 0) {
                    status.setText(R.string.unsynced);
                }
            } else {
                normal.setVisibility(View.GONE);
                name.setVisibility(View.VISIBLE);
                title.setText(order.getTitle());
            }
        }

    }
}

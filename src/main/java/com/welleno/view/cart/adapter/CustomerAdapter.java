/*
 * Lists customers with their picture, name and pay totals, and lets a row open that customer's
 * order screen. Every row uses one layout, and bindData sets each field on every bind, so a
 * recycled row carries nothing over from its last customer. The list is replaced, appended with a
 * full refresh, or appended with an insert notification; row taps go to the ClickListener set
 * through setOnItemClickListener, while the credit-order button starts CustomerOrderActivity
 * directly.
 */
package com.welleno.view.cart.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welleno.R;
import com.welleno.helper.MooHelper;
import com.welleno.model.Customer;
import com.welleno.view.customer.CustomerOrderActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class CustomerAdapter extends RecyclerView.Adapter<CustomerAdapter.ItemView> {

    private  ArrayList<Customer> customers;

    /**
     * Each adapter keeps its own listener, so one screen's adapter does not take another's taps.
     */
    private ClickListener clickListener;
    private Context mContext;

    /**
     * Read at bind time, so a change only shows on rows bound afterwards unless the list is
     * refreshed.
     */
    private Boolean allowButtonOrder = true;

    public void setAllowButtonOrder(Boolean allowButtonOrder) {
        this.allowButtonOrder = allowButtonOrder;
    }

    public CustomerAdapter(Context context, ArrayList<Customer> data ){
        this.customers = data;
        this.mContext = context;
    }

    /**
     * Empties whatever list is held now, which after add with clear set to true is the caller's
     * list.
     */
    public void clear(){
        customers.clear();
        notifyDataSetChanged();
    }

    /**
     * With clear true the caller's list replaces the held one as is; with false its entries are
     * appended to the current list; either way every row is redrawn.
     */
    public void add(ArrayList<Customer> data, Boolean clear){
        if(clear) {
            this.customers = data;
        }else{
            this.customers.addAll(data);
        }
        notifyDataSetChanged();
    }

    public void add(ArrayList<Customer> data){
        // The old size is the first new position: with 10 customers and 5 added, positions 10 to
        // 14 are reported as inserted, and the existing rows are left as they are.
        int lastPosition = getItemCount();
        this.customers.addAll(data);
        notifyItemRangeInserted(lastPosition, data.size());
    }

    @Override
    public ItemView onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        View view = layoutInflater.inflate(R.layout.customer_view, viewGroup, false);
        return new  ItemView(view);
    }

    public class ItemView extends RecyclerView.ViewHolder implements View.OnClickListener{
        public TextView name, price, totalPayCash, totalPayLater, totalPay;
        public Button btnCreditOrder;
        public ImageView image;

        public ItemView(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            image = itemView.findViewById(R.id.image);
            name = itemView.findViewById(R.id.name);
            totalPayCash = itemView.findViewById(R.id.totalPayCash);
            totalPayLater = itemView.findViewById(R.id.totalPayLater);
            totalPay = itemView.findViewById(R.id.totalPay);
            btnCreditOrder = itemView.findViewById(R.id.btnCreditOrder);
        }

        public void bindData(final  Customer customer){
            // A customer without a picture clears the one a reused row still shows.
            Picasso.get().load(customer.getImage().isEmpty() ? null : customer.getImage()).into(image);
            name.setText(customer.getName());
            // Both grand totals are sums of the cash and later parts, one for the plain amounts
            // and one for the Khmer amounts, and each pair is passed to decideFormatMoney to
            // choose how the text is shown.
            Double totalPay = customer.getTotalPayCash() + customer.getTotalPayLater();
            Double totalPayKhmer = customer.getTotalPayCashKhmer() + customer.getTotalPayLaterKhmer();


            totalPayCash.setText(mContext.getResources().getString(R.string.total_pay_cash) + ": " + MooHelper.getInstance().decideFormatMoney(customer.getTotalPayCash().toString(), customer.getTotalPayCashKhmer().toString()));
            totalPayLater.setText(mContext.getResources().getString(R.string.total_pay_later) + ": " + MooHelper.getInstance().decideFormatMoney(customer.getTotalPayLater().toString(), customer.getTotalPayLaterKhmer().toString()));
            this.totalPay.setText(mContext.getResources().getString(R.string.total_pay) + ": " + MooHelper.getInstance().decideFormatMoney(totalPay.toString(), totalPayKhmer.toString()));

            // Hidden first because rows are reused: a row that showed the button for a previous
            // customer would keep it otherwise.
            btnCreditOrder.setVisibility(View.GONE);
            // Shown only when the adapter allows it and this customer has a pay-later total above
            // zero.
            if(allowButtonOrder && customer.getTotalPayLater() > 0){
                btnCreditOrder.setVisibility(View.VISIBLE);
            }

            // Replaced on every bind so the button always opens the customer now in this row, not
            // one captured by an earlier bind.
            btnCreditOrder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(mContext.getApplicationContext(), CustomerOrderActivity.class);
                    intent.putExtra(CustomerOrderActivity.EXTRA_CUSTOMER_ID, customer.getId());
                    mContext.startActivity(intent);
                }
            });
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time; a row being removed or not yet laid out reports no
            // position and is ignored.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            clickListener.onCustomerClick(customers.get(getAdapterPosition()), getAdapterPosition(), view);
        }

    }

    @Override
    public void onBindViewHolder(ItemView itemView, int i) {
        Customer customer = customers.get(i);
        itemView.bindData(customer);
    }

    @Override
    public int getItemCount() {
        return customers.size();
    }

    public void setOnItemClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public interface ClickListener {
        void onCustomerClick(Customer customer, int position, View v);
    }
}

/*
 * Shows FAQ entries as RecyclerView rows, each with a title and an HTML answer that starts hidden
 * and is shown or hidden by tapping the row. The ViewHolder wires the tap once when it is created.
 * bindData fills the texts and resets the row to its collapsed look each time a row is reused for
 * another entry.
 */
package com.welleno.view.home.adapter;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welleno.R;
import com.welleno.model.Faq;

import java.util.ArrayList;

public class FaqAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<Faq> faqs;
    private Context mContext;

    public FaqAdapter(Context context, ArrayList<Faq> faqs){
        this.mContext = context;
        this.faqs= faqs;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.faq_view, parent, false);
        return new ItemView(v);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        // Every position uses the single ItemView type, so this cast always holds.
        Faq item = faqs.get(position);
        ((ItemView) holder).bindData(item);

    }

    @Override
    public int getItemCount() {
        return  faqs.size();
    }

    public class ItemView extends RecyclerView.ViewHolder  {
        public TextView name, content;
        public ImageView arrow;
        public ItemView(View view) {
            super(view);
            name = view.findViewById(R.id.name);
            content = view.findViewById(R.id.content);
            // The answer view and the arrow image are kept on the holder so the tap handler can
            // switch them without searching the row again.
            arrow = view.findViewById(R.id.arrow);

            // Tapping the row expands or collapses the answer
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The expanded state lives only in the views. bindData collapses the row, so a
                    // reused row never keeps the state of the item it showed before.
                    if ( content.getVisibility() == View.GONE ){
                        content.setVisibility(View.VISIBLE);
                        arrow.setImageResource(R.drawable.arrow_up);
                    } else {
                        content.setVisibility(View.GONE);
                        arrow.setImageResource(R.drawable.arrow_down);
                    }
                }
            });

        }

        public void bindData(Faq item){
            name.setText(item.getName());
            content.setVisibility(View.GONE);
            arrow.setImageResource(R.drawable.arrow_down);
            // Html.fromHtml with a mode flag exists only from API 24 (N), so older devices use the
            // single-argument form. FROM_HTML_MODE_COMPACT separates block-level elements with a
            // single line break.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                content.setText(Html.fromHtml(item.getContent(),Html.FROM_HTML_MODE_COMPACT));
            } else {
                content.setText(Html.fromHtml(item.getContent()));
            }
        }


    }
}

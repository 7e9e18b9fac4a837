/*
 * Displays the user's credit and pending credit, read once from the Viewer singleton when the view
 * is created; the figures are not refreshed while the view lives, only when it is recreated.
 */
package com.welleno.view.home.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.welleno.R;
import com.welleno.data.Viewer;

public class WalletFragment extends Fragment {

    /**
     * Bound in onViewCreated and used nowhere else.
     */
    private TextView credit, pendingCredit;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_wallet, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        credit = view.findViewById(R.id.credit);
        pendingCredit = view.findViewById(R.id.pending_credit);

        credit.setText(Viewer.getInstance().getCredit());
        pendingCredit.setText(Viewer.getInstance().getPendingCredit());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}

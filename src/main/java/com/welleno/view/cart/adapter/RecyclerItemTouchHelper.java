/*
 * Swipe callback for ItemTouchHelper that moves only each row's foreground view, so the view under
 * it stays in place while the row slides, and hands finished swipes to a listener. Every drawing
 * hook casts the holder to CartItemAdapter.ItemSimpleView, so it fits only lists whose holders
 * extend that class. A holder whose viewForeground is null is left undrawn by these hooks.
 */
package com.welleno.view.cart.adapter;

import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class RecyclerItemTouchHelper extends ItemTouchHelper.SimpleCallback {

    private RecyclerItemTouchHelperListener listener;

    public RecyclerItemTouchHelper(int dragDirs, int swipeDirs, RecyclerItemTouchHelperListener listener) {
        super(dragDirs, swipeDirs);
        this.listener = listener;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // The holder is null when the selection ends; clearView then handles the reset.
        if (viewHolder != null) {
            final View foregroundView = ((CartItemAdapter.ItemSimpleView) viewHolder).viewForeground;
            if(foregroundView != null){
                getDefaultUIUtil().onSelected(foregroundView);
            }
        }
    }

    @Override
    public int convertToAbsoluteDirection(int flags, int layoutDirection) {
        return super.convertToAbsoluteDirection(flags, layoutDirection);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Resets the foreground's translation and elevation once a swipe ends or is cancelled, so
        // a recycled row does not keep its offset.
        final View foregroundView = ((CartItemAdapter.ItemSimpleView) viewHolder).viewForeground;
        if(foregroundView != null) {
            getDefaultUIUtil().clearView(foregroundView);
        }
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        final View foregroundView = ((CartItemAdapter.ItemSimpleView) viewHolder).viewForeground;
        if(foregroundView != null){

            // Passing the foreground instead of the whole row makes only that view follow dX and
            // dY.
            getDefaultUIUtil().onDraw(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);
        }

    }

    @Override
    public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        final View foregroundView = ((CartItemAdapter.ItemSimpleView) viewHolder).viewForeground;
        if(foregroundView != null){
            getDefaultUIUtil().onDrawOver(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        if (listener != null) {
            // The position is taken when the swipe completes and can be NO_POSITION if the row is
            // already gone; with no listener the swipe is dropped.
            listener.onSwiped(viewHolder, direction, viewHolder.getAdapterPosition());
        }
    }

    /**
     * Callback for swiped items
     */
    public interface RecyclerItemTouchHelperListener {
        void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position);
    }
}

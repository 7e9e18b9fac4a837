/*
 * Sends locally stored orders to the server on a timer. startCron runs updateData on a
 * single-thread executor, first after 6 s and then every TIME_DELAY seconds. Each run reads orders
 * from DbHelper.getOrderSync and passes each one to MooHelper.updateOrder. In that call's
 * callback, it marks the order with updateSync.
 */
package com.welleno.helper;

import android.content.Context;

import com.welleno.db.DbHelper;
import com.welleno.model.OrderItem;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/*
 * This class will execute a job to continuously update Order
 * */
public class UpdateOrderJob {
    private Runnable runnable;
    private Context context;
    /**
     * 30 * 10 = 300 seconds, so one pass every five minutes.
     */
    public static final int TIME_DELAY = 30 * 10;
    ScheduledFuture<?> scheduledFuture = null;
    ScheduledExecutorService executor = null;

    public UpdateOrderJob(Context context) {
        this.context = context;

        runnable = new Runnable() {
            public void run() {
                updateData();
            }
        };
    }

    public void updateData(){
        // An offline tick sends nothing, and its orders wait for a later tick.
        if(MooHelper.getInstance().checkInternet(this.context) == false) return;
        DbHelper dbHelper = DbHelper.getInstance(this.context);
        ArrayList<OrderItem> items = dbHelper.getOrderSync(5);
        for(int i=0;i<items.size();i++){
            // Each iteration has its own order, so every callback marks its own order with
            // updateSync.
            OrderItem order = items.get(i);
            MooHelper.getInstance().updateOrder(order,context,isSuccess -> {
                dbHelper.updateSync(order.getId());
            });
        }
    }

    public void startCron() {
        executor = Executors.newSingleThreadScheduledExecutor();
        scheduledFuture = executor.
                scheduleAtFixedRate(runnable, 6, TIME_DELAY, TimeUnit.SECONDS);
    }

    public void stopCron(){
        // Stops the ticks. Orders already handed to updateOrder may still reach their callback and
        // be marked.
        scheduledFuture.cancel(false);
        executor.shutdown();
    }
}

/*
 * Prints a summary report: the shared header, nine labeled totals from a ReportItem, the footer,
 * then the job. Callers must call init, setPrintType and settReportData before print, since print
 * reads _context and _reportItem directly.
 */
package com.welleno.helper;

import com.welleno.R;
import com.welleno.model.ReportItem;

public class ReportTemplate extends PrintTemplate {
    private ReportItem _reportItem;

    public void settReportData(ReportItem reportItem){
        _reportItem = reportItem;
    }

    /**
     * Values are joined as their string forms with no currency formatting, each as a left-aligned
     * text bitmap.
     */
    public void print(){
        //set header
        buildHeader();

        printNormalText(_context.getString(R.string.total_users)+": "+_reportItem.getTotalUsers());
        printNormalText(_context.getString(R.string.total_products)+": "+_reportItem.getTotalProducts());
        printNormalText(_context.getString(R.string.total_orders)+": "+_reportItem.getTotalOrders());
        printNormalText(_context.getString(R.string.total_revenue)+": "+_reportItem.getTotalRevenue());
        printNormalText(_context.getString(R.string.total_cost)+": "+_reportItem.getTotalCost());
        printNormalText(_context.getString(R.string.total_profit)+": "+_reportItem.getTotalProfit());
        printNormalText(_context.getString(R.string.today_orders)+": "+_reportItem.getTodayOrders());
        printNormalText(_context.getString(R.string.today_revenue)+": "+_reportItem.getTodayRevenue());
        printNormalText(_context.getString(R.string.total_revenue_credit)+": "+_reportItem.getTotalRevenueCredit());

        //set footer
        buildFooter();
        //print
        doPrint();
    }
}

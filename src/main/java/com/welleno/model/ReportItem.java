/*
 * Holds dashboard figures as text: users, products and orders, total and today's revenue, cost,
 * profit and credit revenue. Most money totals have a separate Khmer field. Nothing here derives
 * one value from another, so each Khmer figure is stored independently of its base figure. The
 * class has only getters and no constructor or setters, so every getter returns "" unless the
 * fields are written from outside these methods, for example by reflection.
 */
package com.welleno.model;

public class ReportItem {

    /**
     * Counts are kept as strings like the money fields, so callers parse them if they need
     * numbers.
     */
    private String total_users              = "";
    private String total_products           = "";
    private String total_orders             = "";
    private String total_revenue            = "";
    private String total_revenue_khmer      = "";
    private String today_orders             = "";
    private String today_revenue            = "";
    private String today_revenue_khmer      = "";
    private String total_cost               = "";
    private String total_cost_khmer         = "";
    private String total_profit             = "";
    private String total_profit_khmer       = "";
    /**
     * Credit revenue is kept apart from total_revenue, with its own Khmer figure.
     */
    private String total_revenue_credit     = "";
    private String total_revenue_credit_khmer = "";

    public String getTotalUsers() {
        return total_users;
    }

    public String getTotalProducts() {
        return total_products;
    }

    public String getTotalOrders() {
        return total_orders;
    }

    public String getTotalRevenue() {
        return total_revenue;
    }

    public String getTotalRevenueKhmer() {
        return total_revenue_khmer;
    }

    public String getTodayOrders() {
        return today_orders;
    }

    public String getTodayRevenue() {
        return today_revenue;
    }

    public String getTodayRevenueKhmer() {
        return today_revenue_khmer;
    }

    public String getTotalCost() {
        return total_cost;
    }

    public String getTotalCostKhmer() {
        return total_cost_khmer;
    }

    public String getTotalProfit() {
        return total_profit;
    }

    public String getTotalProfitKhmer() {
        return total_profit_khmer;
    }

    public String getTotalRevenueCredit() {
        return total_revenue_credit;
    }

    public String getTotalRevenueCreditKhmer() {
        return total_revenue_credit_khmer;
    }
}

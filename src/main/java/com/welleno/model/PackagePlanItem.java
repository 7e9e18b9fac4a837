/*
 * Holds a package plan: title, price, a plan duration with its type, and trial price, duration,
 * duration type and flag. Values arrive only through the setters; the no-argument constructor
 * leaves numbers at 0 or 0.0, text at "" and the trial flag false. toString builds the display
 * text from title and price. The plan duration and trial duration are stored as bare integers,
 * each beside a separate text field for its type, so a caller must read both together.
 */
package com.welleno.model;

import com.welleno.helper.MooHelper;

import java.util.ArrayList;

public class PackagePlanItem {
    private String id               = "";
    private String title            = "";
    /**
     * Starts at 0.0, so an unset plan still formats a price in toString.
     */
    private Double price            = 0.0;
    private Integer plan_duration   = 0;
    private String plan_type        = "";
    private Double trial_price      = 0.0;
    private Integer trial_duration  = 0;
    private String trial_duration_type = "";
    private Boolean is_trial        = false;
    private ArrayList<OrderDetailItem> order_detail= new ArrayList<OrderDetailItem>();

    public PackagePlanItem(){}


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Double getPrice() {
        return price;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public Integer getPlanDuration() {
        return plan_duration;
    }

    public void setPlanDuration(Integer plan_duration) {
        this.plan_duration = plan_duration;
    }

    public String getPlanType() {
        return plan_type;
    }

    public void setPlanType(String plan_type) {
        this.plan_type = plan_type;
    }

    public Double getTrialPrice() {
        return trial_price;
    }

    public void setTrialPrice(Double trial_price) {
        this.trial_price = trial_price;
    }

    public Integer getTrialDuration() {
        return trial_duration;
    }

    public void setTrialDuration(Integer trial_duration) {
        this.trial_duration = trial_duration;
    }

    public String getTrialDurationType() {
        return trial_duration_type;
    }

    public void setTrialDurationType(String trial_duration_type) {
        this.trial_duration_type = trial_duration_type;
    }

    /**
     * Returns the stored flag as is; it is not derived from trial_price or trial_duration.
     */
    public Boolean getIsTrial() {
        return is_trial;
    }

    public void setIsTrial(Boolean is_trial) {
        this.is_trial = is_trial;
    }

    /**
     * Joins title and price with " - ", where price first becomes text through String.valueOf and
     * then passes to MooHelper.formatMonney. For example, title "Basic" with price 9.5 passes
     * "9.5", and an unset plan passes "0.0".
     */
    public String toString(){
        return this.title + " - " + MooHelper.getInstance().formatMonney(String.valueOf(price));
    }
}

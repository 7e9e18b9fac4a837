package com.welleno.model;

import java.util.ArrayList;

/**
 * A subscription package with its plans, filled by Gson.
 */
public class PackageItem {
    private String title = "";
    private ArrayList<PackagePlanItem> plans = new ArrayList<PackagePlanItem>();

    public PackageItem(){}

    public String getTitle() {
        return title;
    }

    public ArrayList<PackagePlanItem> getPlans() {
        return plans;
    }

    public String toString(){
        return this.title;
    }
}

/*
 * Holds a single success flag, false until a caller sets it.
 */
package com.welleno.model;

public class BarcodeItem {

    public Boolean success          = false;
    public BarcodeItem() {}

}

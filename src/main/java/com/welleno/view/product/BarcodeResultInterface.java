/*
 * Callback pair for a barcode lookup: a parsed item on success, otherwise a message.
 */
package com.welleno.view.product;

import com.welleno.model.BarcodeItem;

public interface BarcodeResultInterface {
    void onQrcodeResultSuccess(BarcodeItem data);
    void onQrcodeResultError(String message);
}

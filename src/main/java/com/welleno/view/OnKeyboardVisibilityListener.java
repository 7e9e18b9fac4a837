/*
 * Declares one callback that receives a boolean visibility flag.
 */
package com.welleno.view;

interface OnKeyboardVisibilityListener {
    void onVisibilityChanged(boolean visible);
}

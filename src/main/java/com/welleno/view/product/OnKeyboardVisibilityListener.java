/*
 * Package-private callback reporting whether the soft keyboard is now shown.
 */
package com.welleno.view.product;

interface OnKeyboardVisibilityListener {
    void onVisibilityChanged(boolean isSoftKeyBoardActive);
}

/*
 * Clears the inherited sppCloseFlag before handing off to the parent class, both when the GATT
 * connection is closing and on back press.
 */
package com.beldero.hear.app.aid.base2;

public abstract class BaseActivity extends BluetoothActivity {
  @Override
  protected boolean isSppClosing (boolean gattClosing) {
    // sppCloseFlag is cleared only when gattClosing is true; otherwise the parent sees the flag
    // unchanged.
    if (gattClosing) sppCloseFlag = false;
    return super.isSppClosing(gattClosing);
  }

  @Override
  public void onBackPressed () {
    sppCloseFlag = false;
    super.onBackPressed();
  }
}

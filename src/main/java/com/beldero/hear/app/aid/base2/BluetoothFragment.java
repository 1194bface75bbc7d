package com.beldero.hear.app.aid.base2;

import com.beldero.hear.app.aid.base.BaseFragment;

/**
 * A fragment of a BluetoothActivity host; it needs nothing beyond BaseFragment.
 */
public class BluetoothFragment extends BaseFragment {
}

package app.callback;

import android.os.Bundle;

/**
 * Receives a request's result Bundle.
 */
public interface BundleCallback extends Callback<Bundle> {

    void onResult(Bundle bundle);

}

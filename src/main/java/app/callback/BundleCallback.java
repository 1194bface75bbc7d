package app.callback;

import android.os.Bundle;

/**
 * onResult takes Object, so the Bundle type argument is not enforced.
 */
public interface BundleCallback extends Callback<Bundle> {

    void onResult(Object o);

}

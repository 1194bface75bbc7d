/*
 * Declares the single release hook, destroy, that every implementing view must provide.
 */
package hearing.sdk.core.app.view.chart;

/**
 * A view that shows a list of data points of type T and can be released.
 */
public interface DataWidget<T> {

    void destroy();
}

/*
 * Empty generic marker interface that BundleCallback extends with Bundle.
 */
package app.callback;

interface Callback<T> {

}

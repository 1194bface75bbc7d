/*
 * Empty generic marker interface that PollCallback extends with Object.
 */
package app.callback;

interface ValueCallback<T> {

}

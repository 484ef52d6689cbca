/*
 * Provides a static method whose body is empty, so calling it does nothing.
 */
package local.test.fiftyone.webview;

public final class EmptyActions {
    public static void noop() {}
}

/*
 * Declares an empty public final class that has no members.
 */
package local.test.fiftyone.webview;

public final class WebViewMarker {
}

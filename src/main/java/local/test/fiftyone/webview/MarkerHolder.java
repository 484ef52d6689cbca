/*
 * Declares an empty final class with no fields or methods.
 */
package local.test.fiftyone.webview;

public final class MarkerHolder {}

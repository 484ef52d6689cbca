/*
 * Declares an empty final class with no members or behaviour.
 */
package local.test.fiftyone.webview;

public final class StateHolder {}

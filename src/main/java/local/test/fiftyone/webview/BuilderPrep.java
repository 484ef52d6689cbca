/*
 * Holds one static method that takes no arguments and does nothing.
 */
package local.test.fiftyone.webview;

public final class BuilderPrep {
    public static void prepareBuilder() {}
}

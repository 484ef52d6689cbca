/*
 * Declares prepareChannels, a static method with an empty body that changes no state.
 */
package local.test.fiftyone.webview;

public final class ChannelPrep {
    public static void prepareChannels() {}
}

/*
 * Lets HTTPS requests trust the bundled ISRG roots next to the system's own, for systems whose
 * store lacks them. installAndPrewarm builds the SSLContext on RemotePolicy's executor, so the
 * main thread never waits for it, and makes it the default for every HttpsURLConnection. A bundled
 * root that does not parse is left out.
 */
package local.test.fiftyone.webview;

import android.content.Context;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class TlsCompat {
    private static final int[] ROOTS = {R.raw.isrg_root_x1, R.raw.isrg_root_x2, R.raw.isrg_root_ye};

    static void installAndPrewarm(Context context) {
        Context app = context.getApplicationContext();
        RemotePolicy.executor.execute(() -> {
            try {
                KeyStore anchors = KeyStore.getInstance(KeyStore.getDefaultType());
                anchors.load(null, null);
                TrustManagerFactory system =
                        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                system.init((KeyStore) null);
                int count = 0;
                for (TrustManager manager : system.getTrustManagers()) {
                    if (!(manager instanceof X509TrustManager)) continue;
                    for (X509Certificate root : ((X509TrustManager) manager).getAcceptedIssuers())
                        anchors.setCertificateEntry("system" + count++, root);
                }
                CertificateFactory factory = CertificateFactory.getInstance("X.509");
                for (int id : ROOTS) {
                    try (InputStream input = app.getResources().openRawResource(id)) {
                        anchors.setCertificateEntry("bundled" + id, factory.generateCertificate(input));
                    } catch (Exception ignored) {
                    }
                }
                TrustManagerFactory combined =
                        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                combined.init(anchors);
                SSLContext tls = SSLContext.getInstance("TLS");
                tls.init(null, combined.getTrustManagers(), null);
                HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
            } catch (Exception ignored) {
            }
        });
    }
}

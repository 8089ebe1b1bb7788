/*
 * Sends a form-encoded POST on a new background thread, reads the whole response as text, and
 * hands it, or the failure message, to a callback. When asked to trust a self-signed certificate
 * on API level 23 or lower, the connection comes from createTrustedConnection, which limits trust
 * to the single supplied certificate. Otherwise the platform's default connection and trust are
 * used. The callback runs either directly on the worker thread or on the main thread through a
 * Handler, as the caller chooses.
 */
package app.net.http;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.zenrilin.recorder.AppUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class SecurePostSender {

    /**
     * This class always passes 0 as status. response is the body text on success or the exception
     * message on failure, and it is never null.
     */
    public interface ResponseCallback {
        void onResult(int postType, int token, boolean result, String response, int status);
    }

    /**
     * Values are in milliseconds and apply to every request this class makes.
     */
    private static final int connectTimeout = 20000;
    private static final int readTimeout = 30000;

    /**
     * cert is only read when selfsignedCert is true and the device runs API 23 or lower. listener
     * may be null, in which case the result is dropped.
     */
    public static void startSecurePost(String targetUrl, boolean selfsignedCert, String cert, String postParam, int postType, int token, ResponseCallback listener, boolean listenerInMainThread) {
        SecurePostTask task = new SecurePostTask(selfsignedCert, targetUrl, cert, postParam, listener, listenerInMainThread, postType, token);
        new Thread(task).start();
    }

    static class SecurePostTask implements Runnable {

        final boolean selfsignedCert;
        final String targetUrl;
        final String certificate;
        final String postParam;
        final ResponseCallback listener;
        final boolean listenerInMainThread;
        final int postType;
        final int token;

        SecurePostTask(boolean selfsignedCert, String targetUrl, String certificate, String postParam, ResponseCallback listener, boolean listenerInMainThread, int postType, int token) {
            this.selfsignedCert = selfsignedCert;
            this.targetUrl = targetUrl;
            this.certificate = certificate;
            this.postParam = postParam;
            this.listener = listener;
            this.listenerInMainThread = listenerInMainThread;
            this.postType = postType;
            this.token = token;
        }

        /**
         * ok marks that the response was read in full. result is set from it only in finally,
         * after the streams are closed, so result is never true for a request that threw.
         */
        public void run() {
            AppUtils.setHighPriority();
            boolean ok = false;
            boolean result = false;
            String message = "";
            HttpURLConnection connection = null;
            DataOutputStream outDataStream = null;
            BufferedReader reader = null;
            try {
                // trust only the given certificate on API 23 and lower
                if (selfsignedCert && Build.VERSION.SDK_INT <= 23) {
                    // If createTrustedConnection failed, it returns null and the next call throws,
                    // which lands in the catch below as a failed request.
                    connection = createTrustedConnection(targetUrl, certificate);
                } else {
                    URL url = new URL(targetUrl);
                    connection = (HttpURLConnection) url.openConnection();
                }
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("Content-Length", "" + Integer.toString(postParam.getBytes().length));
                connection.setRequestProperty("Content-Language", "en-US");
                connection.setConnectTimeout(connectTimeout);
                connection.setReadTimeout(readTimeout);
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                outDataStream = new DataOutputStream(connection.getOutputStream());
                outDataStream.writeBytes(postParam);
                outDataStream.flush();
                InputStream inputStream = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                StringBuffer buffer = new StringBuffer();
                // readLine strips line terminators and a carriage return is appended after each
                // line, so a body of "a\nb" becomes "a\rb\r" and an empty body becomes an empty
                // string.
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                    buffer.append('\r');
                }
                message = buffer.toString();
                ok = true;
            } catch (Exception ex) {
                // getMessage can return null; that case is replaced by an empty string before the
                // callback.
                message = ex.getMessage();
            } finally {
                if(ok) {
                    try {
                        reader.close();
                        outDataStream.close();
                    } catch (Exception ignore) {}
                    connection.disconnect();
                    result = true;
                } else {
                    try {
                        if (reader != null)
                            reader.close();
                        if (outDataStream != null)
                            outDataStream.close();
                    } catch (Exception ignore) {}
                    if (connection != null)
                        connection.disconnect();
                }
            }
            // resultCode stays 0 because the HTTP status is never read.
            int resultCode = 0;
            if(message == null)
                message = "";
            if(listener != null) {
                // With listenerInMainThread false, the callback runs on this worker thread, so it
                // cannot touch Android views directly.
                if (!listenerInMainThread) {
                    listener.onResult(postType, token, result, message, resultCode);
                } else {
                    try {
                        // A Handler on the main Looper delivers the result on the UI thread. If
                        // creating or posting fails, the listener is not called.
                        Handler handler = new Handler(Looper.getMainLooper());
                        SecureResultRunnable runnable = new SecureResultRunnable(result, message);
                        handler.post(runnable);
                    } catch (Exception ignore) {
                    }
                }
            }
        }

        class SecureResultRunnable implements Runnable {

            final boolean result;
            final String response;

            SecureResultRunnable(boolean result, String response) {
                this.result = result;
                this.response = response;
            }

            public void run() {
                listener.onResult(postType, token, result, response, 0);
            }
        }
    }

    /**
     * Builds an HTTPS connection that accepts only servers whose chain is trusted by the one given
     * certificate. It loads that certificate into an empty in-memory KeyStore and makes a TLS
     * context from a TrustManagerFactory over that store. cert must be text that the X.509
     * CertificateFactory can parse. Any failure, including a plain http URL failing the cast, is
     * swallowed and returns null, and the returned connection is not yet connected.
     */
    public static HttpsURLConnection createTrustedConnection(String urlString, String cert) {
        HttpsURLConnection connection = null;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            ByteArrayInputStream inCert = new ByteArrayInputStream(cert.getBytes());
            X509Certificate ca = (X509Certificate)cf.generateCertificate(inCert);
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null initializes an empty store; without this step setCertificateEntry
            // throws.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered, and a null random source
            // means the default one is used.
            context.init(null, tmf.getTrustManagers(), null);
            URL url = new URL(urlString);
            connection = (HttpsURLConnection)url.openConnection();
            connection.setSSLSocketFactory(context.getSocketFactory());
        } catch(Exception ignore) {
        }
        return connection;
    }
}

/*
 * Sends a form-encoded POST on a new background thread, streams the response body into a file at a
 * given path, and reports success or the exception message through a callback. startPost captures
 * a Handler on the calling thread, so the callback later runs on that same thread, which needs a
 * Looper. The task carries the request data and that Handler. Its inner runnable reads the task's
 * postType, token and listener when the result is delivered.
 */
package app.net.http;

import android.os.Handler;

import com.zenrilin.recorder.AppUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PostFileSender {

    /**
     * Receives the postType and token given to startPost unchanged, so a caller can match results
     * to requests. errorMessage is null on success, and it can also be null on failure when the
     * exception carried no message.
     */
    public interface FileCallback {
        void onResult(int postType, int token, boolean success, String errorMessage);
    }

    /**
     * Returns at once, and the download runs on a new unmanaged thread. The no-argument Handler
     * binds to the calling thread's Looper, so this must be called from a thread that has one.
     */
    public static void startPost(String targetUrl, String postParam, int postType, int token, String savePath, FileCallback listener) {
        Handler handler = new Handler();
        PostFileTask task = new PostFileTask(targetUrl, postParam, savePath, listener, postType, token, handler);
        new Thread(task).start();
    }

    static class PostFileTask implements Runnable {

        final String targetUrl;
        final String postParam;
        final String saveFilePath;
        final FileCallback listener;
        final int postType;
        final int token;
        final Handler handler;

        PostFileTask(String targetUrl, String postParam, String saveFilePath, FileCallback listener, int postType, int token, Handler handler) {
            this.targetUrl = targetUrl;
            this.postParam = postParam;
            this.saveFilePath = saveFilePath;
            this.listener = listener;
            this.postType = postType;
            this.token = token;
            this.handler = handler;
        }

        /**
         * Runs on the worker thread. Any exception from opening, writing or reading ends the
         * attempt with result false. The file at saveFilePath is created or truncated before the
         * response is read, so a failure part way through can leave a partial file.
         */
        public void run() {
            AppUtils.setHighPriority();
            boolean result = false;
            String errorMessage = null;
            HttpURLConnection conn = null;
            DataOutputStream outDataStream = null;
            FileOutputStream outFileStream = null;
            InputStream inStream = null;
            try {
                URL url = new URL(targetUrl);
                conn = (HttpURLConnection)url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Length", "" + Integer.toString(postParam.getBytes().length));
                conn.setRequestProperty("Content-Language", "en-US");
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setUseCaches(false);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                // The whole body is written and flushed before getInputStream is called to read
                // the response.
                outDataStream = new DataOutputStream(conn.getOutputStream());
                outDataStream.writeBytes(postParam);
                outDataStream.flush();
                Boolean eof = false;
                File savefile = new File(saveFilePath);
                outFileStream = new FileOutputStream(savefile);
                inStream = conn.getInputStream();
                byte[] buff = new byte[1024];
                // Copies in 1024-byte chunks until read returns -1 at end of stream; for example,
                // a 2500-byte body is written as 1024, 1024 and 452 bytes.
                while (!eof) {
                    int bytesRead = inStream.read(buff);
                    if (bytesRead <= 0)
                        eof = true;
                    else
                        outFileStream.write(buff, 0, bytesRead);
                }
                // Close failures here are ignored, so once the body has been copied the request
                // still counts as successful.
                try {
                    inStream.close();
                    outFileStream.close();
                    outDataStream.close();
                } catch (Exception ignore) {
                }
                conn.disconnect();
                result = true;
            } catch(Exception ex) {
                errorMessage = ex.getMessage();
            } finally {
                // on success the streams and the connection are already closed
                if (!result) {
                    try {
                        if(inStream != null)
                            inStream.close();
                        if(outFileStream != null)
                            outFileStream.close();
                        if(outDataStream != null)
                            outDataStream.close();
                    } catch (Exception ignore) {
                    }
                    if(conn != null) {
                        conn.disconnect();
                    }
                }
            }
            // The result is posted rather than called directly, so the listener runs on the thread
            // whose Looper the Handler captured. If posting fails, the listener is never called.
            try {
                PostResultRunnable runnable = new PostResultRunnable(result, errorMessage);
                handler.post(runnable);
            } catch(Exception ignore) {
            }
        }

        class PostResultRunnable implements Runnable {

            final boolean result;
            final String errorMessage;

            PostResultRunnable(boolean result, String errorMessage) {
                this.result = result;
                this.errorMessage = errorMessage;
            }

            public void run() {
                listener.onResult(postType, token, result, errorMessage);
            }
        }
    }
}

/*
 * Queues link-fetch requests in a shared list and drains them on one AsyncTask at a time. enqueue
 * starts a new task whenever none is running, and the task takes requests under the same lock
 * until the list is empty. For each request it opens an HttpURLConnection, records the content
 * length and, when readBody is set, reads the body into a string. Results go to the callback
 * captured when the task was created, so a callback passed while a task is running is not used and
 * queued requests report to the running task's callback. Keys containing "rejecturl" are reported
 * directly on the background thread; all others are posted to MainActivity's handler.
 */
package com.pelvino.triton.apputils;

import android.os.AsyncTask;

import com.pelvino.triton.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Central helper for fetching basic link metadata off the UI thread.
 */
public class LinkPreviewFetcher {

    public static class PreviewRequest {
        final String key;
        final String url;
        final boolean includeHeaders;
        final boolean readBody;

        public PreviewRequest(String key, String url, boolean readBody) {
            if (!url.startsWith("http://") && !url.startsWith("https://"))
                url = "http://" + url;

            this.key = key;
            this.url = url;
            this.readBody = readBody;
            this.includeHeaders = readBody;
        }

        public String toString() {
            return "";
        }
    }

    public static class PreviewResult {
        /**
         * These defaults remain when the fetch throws or the body is not read. A contentLength of
         * -1 also comes from HttpURLConnection when the length is unknown.
         */
        String body = "";
        int contentLength = -1;

        public PreviewResult(String key) {
        }

        public String toString() {
            return "";
        }
    }

    public interface PreviewCallback {
        void onPreviewResult(boolean force, PreviewRequest request, PreviewResult result);
    }

    /**
     * Both this list and the task field are read and written under this list's lock, in enqueue
     * and in the task's loop.
     */
    private static final List<PreviewRequest> pendingRequests = new ArrayList<>();
    private static PreviewFetchTask task;

    public static void enqueue(PreviewRequest request, PreviewCallback callback) {
        synchronized (pendingRequests) {
            pendingRequests.add(request);

            // The task clears running under the same lock when it finds the list empty, so a
            // request added after that point starts a fresh task instead of waiting in the list.
            if (task == null || !task.running) {
                task = new PreviewFetchTask(callback);
                task.execute();
            }
        }
    }

    private static class PreviewFetchTask extends AsyncTask<String, Void, Void> {

        private final PreviewCallback callback;
        private boolean running;

        private PreviewFetchTask(PreviewCallback cb) {
            callback = cb;
            running = true;
        }

        /**
         * All exceptions are swallowed, so callers receive a result with the default body and
         * length on failure. The connection is disconnected in every case.
         */
        private PreviewResult fetchPage(PreviewRequest request) {
            PreviewResult result = new PreviewResult(request.key);
            HttpURLConnection urlConn = null;
            try {
                URL url = new URL(request.url);
                urlConn = (HttpURLConnection) url.openConnection();
                urlConn.getResponseCode();
                urlConn.getResponseMessage();
                result.contentLength = urlConn.getContentLength();

                if (request.includeHeaders) {
                    urlConn.getHeaderFields();
                }

                // The body is read only when the server reports a positive Content-Length. The
                // buffer is the smaller of that length and 1024; for example, a length of 300
                // gives a 300-byte buffer. The loop stops when read returns 0 or -1.
                if (request.readBody && result.contentLength > 0) {
                    DataInputStream input = new DataInputStream(urlConn.getInputStream());
                    byte[] buf = new byte[Math.min(result.contentLength, 1024)];
                    ByteArrayOutputStream responseMsg = new ByteArrayOutputStream();
                    int n;
                    while ((n = input.read(buf)) > 0) {
                        responseMsg.write(buf, 0, n);
                    }
                    input.close();
                    // ByteArrayOutputStream.toString decodes the bytes with the platform default
                    // charset.
                    result.body = responseMsg.toString();
                    extractTag(result.body, "title");
                }
            } catch (Exception ignore) {
                ignore.getLocalizedMessage();
                ignore.getMessage();
            } finally {
                if (urlConn != null) {
                    urlConn.disconnect();
                }
            }

            return result;
        }

        /**
         * Returns the text between the first exact opening tag and the next closing tag, or null.
         * Tags with attributes or different case do not match. For "<title>Hi</title>", start is 0
         * and the substring begins at 0 + 5 + 2 = 7, giving "Hi".
         */
        private String extractTag(String body, String tagName) {
            if (body == null) {
                return null;
            }
            String tag = "<" + tagName + ">";
            int start = body.indexOf(tag);
            if (start == -1) {
                return null;
            }
            String endTag = "</" + tagName + ">";
            int end = body.indexOf(endTag, start);
            if (end == -1) {
                return null;
            }
            return body.substring(start + tagName.length() + 2, end);
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                while (true) {
                    PreviewRequest request;
                    synchronized (pendingRequests) {
                        if (pendingRequests.isEmpty()) {
                            running = false;
                            break;
                        }
                        // Removing index 0 processes requests in the order they were enqueued.
                        request = pendingRequests.remove(0);
                    }
                    PreviewResult result = fetchPage(request);

                    if (callback != null) {
                        boolean force = false;
                        if (request.key != null && request.key.contains("rejecturl")) {
                            force = true;
                        }

                        if (force) {
                            callback.onPreviewResult(true, request, result);
                        } else if (MainActivity.getInstance() != null) {
                            // Posting to the handler delivers the callback on the handler's
                            // thread. If no MainActivity instance exists, a non-forced result is
                            // dropped.
                            MainActivity.getInstance().handler.post(() ->
                                    callback.onPreviewResult(false, request, result));
                        }
                    }
                }
            } catch (Exception ignore) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void value) {
            // Clears the flag again after the background loop ends, including when the loop exited
            // through an exception.
            running = false;
        }
    }
}

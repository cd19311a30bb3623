package com.fenvevan.comms.http;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.fenvevan.client.http.HttpHeader;
import com.fenvevan.client.http.packet.GenericRequest;
import com.fenvevan.client.http.packet.GenericResponse;
import com.fenvevan.util.FileUtils;
import com.fenvevan.util.LogUtils;
import com.fenvevan.util.ThreadPool;

import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 
 * The HttpConnection class manages HTTP requests. It uses a Queue and provides
 * a Callback when the HTTP request has completed
 * 
 */
public class HttpConnection {
    
    private static final String TAG = "HttpConnection";
    private Thread processThread;
    private static HttpConnection instance;
    private static Object createLock = new Object();
    /**
     * Used as both the connect timeout and the socket read timeout.
     */
    private int connectionTimeout = 60000; // 60 Seconds
    // Queue of HTTP Requests
    private LinkedBlockingQueue<HttpTask> queue;

    /**
     * Each instance owns its own queue and worker thread; getInstance shares one.
     */
    public HttpConnection() {
        queue = new LinkedBlockingQueue<HttpTask>();
        startProcessingThread();
    }

    /**
     * Retrieves the singleton instance of the HttpConnection class
     * 
     * @return HttpConnection instance
     */
    public static HttpConnection getInstance() {
        synchronized (createLock) {
            if (instance == null) {
                instance = new HttpConnection();
            }
        }
        return instance;
    }

    /**
     * Add a request to be processed by the queue.
     * 
     * @param request
     *            The HTTP request to be send.
     * @param response
     *            This object will be set with the response from the HTTP
     *            request.
     * @param httpCallbackListner
     *            This callback will be called when the HTTP request completes.
     * @param runCallbackOnUiThread
     *            When true, the callback will be done on the UI thread. When
     *            false, the callback will be done on a different thread.
     * @return if the request was added to the queue
     */
    public boolean addRequest(GenericRequest request, GenericResponse response, HttpCallback httpCallbackListner, boolean runCallbackOnUiThread) {
        // A null callback is allowed; the request is then sent with no notification.
        if (request == null) {
            throw new IllegalArgumentException("Request cannot be null");
        }
        if (response == null) {
            throw new IllegalArgumentException("Response cannot be null");
        }

        // Add the items to the queue
        HttpTask task = new HttpTask();
        task.request = request;
        task.response = response;
        task.callbackListner = httpCallbackListner;
        task.runCallbackOnUiThread = runCallbackOnUiThread;
        // Restart the worker if it has died. The queue is unbounded, so add returns true.
        if ((processThread != null) && (!processThread.isAlive())) {
            startProcessingThread();
        }
        return queue.add(task);
    }

    /**
     * Starts the thread which handles the Http Queue. It removes an item in the
     * Queue and calls the synchronous httpRequestSync.
     */
    private void startProcessingThread() {
        processThread = new Thread(ProcessQueue);
        processThread.setName("HTTP Process Thread");
        processThread.start();
    }

    /**
     * Send the HTTP request of the task synchronously
     * 
     * @param task
     */
    private void httpRequestSync(final HttpTask task) {
        // Runs on the worker thread, one request at a time, each with a new client.
        DefaultHttpClient httpclient = null;
        try {
            // Create the HTTP client
            httpclient = new DefaultHttpClient();

            // Set the HTTP and Socket timeout
            HttpParams httpParameters = httpclient.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, connectionTimeout);
            HttpConnectionParams.setSoTimeout(httpParameters, connectionTimeout);

            HttpResponse execute;
            String request = task.request.getHttpRequest();
            // A null or empty request string means an empty POST body, or a GET to the base URL
            // alone.
            if (TextUtils.isEmpty(request)) {
                request = "";
            }
            LogUtils.d("httpRequestSync Request isPost: " + task.request.getIsPostRequest() + " " + task.request.getBaseUrl() + request);
            if (task.request.getIsPostRequest()) {
                // POST sends the request string as the body to the base URL; GET appends it to the
                // base URL instead.
                HttpPost httppost = new HttpPost(task.request.getBaseUrl());

                StringEntity se = new StringEntity(request, "UTF8");
                httppost.setEntity(se);

                // Set HTTP Headers
                for (int i = 0; i < task.request.getHeaders().size(); i++) {
                    HttpHeader header = task.request.getHeaders().get(i);
                    httppost.setHeader(header.name, header.value);
                }

                execute = httpclient.execute(httppost);
            } else // For HTTP GET request
            {
                HttpGet httpGet = new HttpGet(task.request.getBaseUrl() + request);

                // Set HTTP Headers
                for (int i = 0; i < task.request.getHeaders().size(); i++) {
                    HttpHeader header = task.request.getHeaders().get(i);
                    httpGet.setHeader(header.name, header.value);
                }

                execute = httpclient.execute(httpGet);
            }

            // Read the result from the server
            String contentType = getMimeType(execute);

            byte[] data = execute.getEntity() == null ? new byte[0] : FileUtils.readFully(execute.getEntity().getContent());

            String response;
            // Binary types are decoded as ISO-8859-1, which maps each byte to one char so the
            // bytes can be recovered. Every application/ type counts, JSON included. A missing
            // Content-Type counts as text.
            if (isBinary(contentType)) {
                response = new String(data, "ISO-8859-1");// LATIN1 data
            } else {
                response = new String(data, "UTF-8"); // UTF-8 data
            }

            task.response.setResponse(response, execute.getStatusLine().getStatusCode());

        } catch (Exception e) {
            // Any failure, Throwable included, sets error code -1 and still reaches the callback,
            // and the worker keeps running.
            task.response.setErrorCode(-1);
            LogUtils.e("httpPostRequest", e);
        } catch (Throwable t) {
            task.response.setErrorCode(-1);
            LogUtils.e("httpPostRequest", t);
        } finally {
            if (httpclient != null) {
                httpclient.getConnectionManager().shutdown();
            }
        }

        // Callback when the HTTP request has completed
        if (task.callbackListner != null) {

            // The callback is posted, not run here, so the worker moves on to the next task
            // without waiting.
            if (task.runCallbackOnUiThread) {
                // Notify the HTTP callback from the main thread
                Handler uiHandler = new Handler(Looper.getMainLooper());
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        task.callbackListner.httpCallback(task.response);
                    }
                });
            } else {
                // Notify the HTTP callback from a different thread
                ThreadPool.getInstance().submit(new Runnable() {
                    @Override
                    public void run() {
                        task.callbackListner.httpCallback(task.response);
                    }
                });
            }
        }
    }
    
    private boolean isBinary(String contentType) {
        boolean binary = contentType.startsWith("image/") || contentType.startsWith("audio/") || contentType.startsWith("video/") || contentType.startsWith("application/");

        return binary;
    }
    
    /**
     * Strips parameters: "text/html; charset=utf-8" gives "text/html". A missing header gives "".
     */
    private String getMimeType(HttpResponse response) {
        String contentType = "";

        try {
            Header headerField = response.getFirstHeader("Content-Type");
            
            contentType = headerField.getValue().split(";")[0];
        } catch (Exception e) {
        }

        return contentType;
    }

    /**
     * The Runnable which continuously runs to process HttpTasks which exist
     * within the Queue
     */
    private final Runnable ProcessQueue = new Runnable() {

        @Override
        public void run() {
            // take blocks until a task arrives; an interrupt only restarts the wait, so the thread
            // never ends on its own.
            while (true) {
                try {
                    // Get an HTTP Request to perform
                    HttpTask task = queue.take();
                    if (task != null) {
                        httpRequestSync(task);
                    }
                } catch (InterruptedException e) {
                    // Interrupt wait for a new HTTP Request to be added
                }
            }
        }
    };
}

/*
 * Runs HTTP requests on a small priority thread pool and hands each outcome to the request's own
 * result or error delivery. submit wraps a request in a ConnectTask, or in a WakeLockUploadTask
 * when a file is attached, records it in runningTasks under its serial and queues it. When 15
 * tasks are already waiting, the queue head is failed with error 2001 to make room. Each task
 * checks connectivity, sends through the transport chosen at construction, parses 200 bodies or
 * builds an InternalException for other statuses, and removes itself from runningTasks at the end
 * of both the connected and disconnected paths. The cancel methods detach callback and parser
 * before failing requests.
 */
package com.sina.sinavideo.core.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.sina.sinavideo.core.http2.ApacheHttpExecutor;
import com.sina.sinavideo.core.http2.HttpExecutor;
import com.sina.sinavideo.core.http2.UrlConnectionExecutor;
import com.sina.sinavideo.core.exception.HttpException;
import com.sina.sinavideo.core.exception.InternalException;
import com.sina.sinavideo.core.exception.PackException;
import com.sina.sinavideo.core.exception.ParseException;
import com.sina.sinavideo.core.upload.UploadFileResponse;
import com.sina.sinavideo.core.upload.WakeLockUploadTask;
import com.sina.sinavideo.request.HttpRequest;
import com.sina.sinavideo.request.RequestExecutor;
import com.sina.sinavideo.parser.ResponseParser;
import com.sina.sinavideo.core.net.json.BaseJsonParser;
import com.sina.sinavideo.core.config.ClientConfig;
import com.sina.sinavideo.util.Logger;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;

public abstract class HttpHandlerImpl implements RequestExecutor
{
    private Context context;
    /**
     * Chosen once in the constructor by SDK level and shared by every task, sendRequest and
     * cancelAll, which shuts it down.
     */
    private HttpExecutor transport;
    private ThreadPoolExecutor executor;
    /**
     * Maps request serial to its task. Entries are added in submit and removed when the task
     * finishes, when the rejection handler drops it, or by cancelAll.
     */
    private ConcurrentHashMap<Integer, ConnectTask<?>> runningTasks;
    /**
     * PriorityBlockingQueue is unbounded, so queued tasks are ordered by their own comparison and
     * the executor never refuses them unless it is shut down; the 15-task limit is enforced only
     * by submit.
     */
    private BlockingQueue<Runnable> taskQueue;
    private ConnectivityManager connectivityManager;
    private String userAgent;

    public HttpHandlerImpl( final Context context )
    {
        super();
        this.context = context;
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
        	//Android 2.3 以后伟用HttpUrlConnecton
        	this.transport = new UrlConnectionExecutor();
		} else {
			this.transport = new ApacheHttpExecutor(ClientConfig.getInstance());
		}
        this.runningTasks = new ConcurrentHashMap<Integer, ConnectTask<?>>();
        // 15 is the initial capacity only, not a bound.
        this.taskQueue = new PriorityBlockingQueue<Runnable>(15);
        // With an unbounded queue, ThreadPoolExecutor never starts threads beyond the 3 core
        // threads, so the maximum of 4 and the 1-second keep-alive have no effect here.
        this.executor = new ThreadPoolExecutor(3, 4, 1L, TimeUnit.SECONDS, taskQueue, new ThreadFactory() {
            private final AtomicInteger counter = new AtomicInteger(1);

            @Override
            public final Thread newThread(final Runnable runnable) {
                // Threads are numbered from 1 in creation order, which makes pool threads
                // identifiable in logs and traces.
                return new Thread(runnable, "HttpHandlerImpl ConnectTask #" + this.counter.getAndIncrement());
            }
        }, new RejectedExecutionHandler() {
            @Override
            public final void rejectedExecution(final Runnable r, final ThreadPoolExecutor executor) {
                // Drop the head of the queue to make room, failing its request, then retry
                if (!executor.isShutdown()) {
                    // poll takes the head of the priority queue, which is the task that would run
                    // next, not necessarily the oldest one.
                    ConnectTask<?> dropped = (ConnectTask<?>) executor.getQueue().poll();
                    if (dropped != null) {
                        // Removing the entry keeps later cancelAll or cancelByTag calls from
                        // acting on a request that has already been failed.
                        runningTasks.remove(dropped.getRequest().getSerial());
                        dropped.getRequest().deliverError(new InternalException(2001, "Request Canceled"));
                    }
                    // Re-entering execute succeeds because the queue is unbounded. The net effect
                    // is that with 15 waiting tasks, one is dropped and the new one is queued, so
                    // 15 remain.
                    executor.execute(r);
                }
            }
        });
    }

    @Override
    public final <T> int submit( final HttpRequest<T> request ) {
        ConnectTask<T> connectTask = null;
        // A request with a file is an upload and runs as a WakeLockUploadTask bound to this
        // handler and the context.
        if( request.getUploadFile() == null )
            connectTask = new ConnectTask<T>(request);
        else
            connectTask = new WakeLockUploadTask<T>(this, request, this.context);

        int serial = request.getSerial();
        
        // Writes and removals both lock the map itself, so a task that finishes very quickly
        // cannot remove its entry while the put is still in progress.
        synchronized (this.runningTasks) {
            this.runningTasks.put(serial, connectTask);
        }
        
        // This is a snapshot: another submit thread can pass the check at the same moment, so the
        // queue can briefly exceed 15.
        if (this.executor.getQueue().size() >= 15) {
            this.executor.getRejectedExecutionHandler().rejectedExecution(connectTask, this.executor);
        } else {
            this.executor.execute(connectTask);
        }
        
        return serial;
    }

    @Override
    public final void cancelById( final int id ) {
        ConnectTask<?> connectTask = this.runningTasks.get(id);
        if (connectTask != null) {
            connectTask.release();
            // Only when cancel(true) returns false is the task pulled from the queue and the error
            // delivered. The map entry is left for the task's own cleanup.
            if (!connectTask.getRequest().cancel(true)) {
                this.executor.getQueue().remove(connectTask);
                connectTask.getRequest().deliverError(new InternalException("Request Canceled"));
            }
        }
    }

    @Override
    public final void cancelAll() {
        this.executor.getQueue().clear();
        for (Map.Entry<Integer, ConnectTask<?>> connectTaskEntry : this.runningTasks.entrySet()) {
            if (connectTaskEntry.getValue() != null) {
                ConnectTask<?> connectTask = connectTaskEntry.getValue();
                connectTask.release();
                if (!connectTask.getRequest().cancel(true)) {
                    // Unlike cancelById, this error carries code 2001.
                    connectTask.getRequest().deliverError(new InternalException(2001, "Request Canceled"));
                }
            }
        }
        this.runningTasks.clear();
        // The transport is shut down after all tasks are released. Tasks still executing at this
        // point can then fail with a transport exception.
        this.transport.shutdown();
    }

    @Override
    public final void cancelByTag( final Object tag ) {
        for (ConnectTask<?> connectTask : this.runningTasks.values()) {
            if (tag != null && tag.equals(connectTask.getRequest().getTag())) {
                cancelById(connectTask.getRequest().getSerial());
            }
        }
    }

    /**
     * Called after every 200 response with the parsed result, and with null after any other
     * status. Subclasses override it to inspect server codes.
     */
    public void onResponse( final Object response ) {
    }

    @Override
    public final HttpResponse sendRequest(final String path) throws Exception {
        NetworkInfo networkInfo = this.connectivityManager.getActiveNetworkInfo();
        int connectionType = (networkInfo == null) ? -1 : networkInfo.getType();
        String proxyHost = Proxy.getDefaultHost();
        int port = Proxy.getDefaultPort();
        return this.transport.executeGet(proxyHost, port, connectionType, this.userAgent, path);
    }

    public class ConnectTask<T> extends PriorityTask {
        private HttpRequest<T> request;

        public ConnectTask(HttpRequest<T> request) {
            // The request's maximum retry count is handed to PriorityTask.
            super(request.getMaxRetries());
            this.request = request;
        }

        public final HttpRequest<T> getRequest() {
            return request;
        }

        @Override
        public void run() {           
            // Lowers the pool thread to background priority so that network work competes less
            // with the UI thread.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            
            long startTime = SystemClock.elapsedRealtime();
        	onStart();
            int status = -1;
            long responseTime = -1;
            HttpResponse httpResponse = null;
            // Stays empty if building the label throws, so logs and errors still get a string.
            String url = "";
            try {
            	// A label built from the method name and tag, not the request URL. It is used only
            	// in logs and error messages.
            	url = request.getMethodName() + " " + request.getTag();
            } catch (Exception e) {
            	e.printStackTrace();
            }
            
            NetworkInfo networkInfo = HttpHandlerImpl.this.connectivityManager.getActiveNetworkInfo();
            boolean isNetworkConnected = (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED);
            // When there is no connected network, the transport is never contacted and error 3001
            // is delivered. cancel(false) and closing idle connections happen only in the
            // connected branch.
            if (isNetworkConnected) {
                String proxyHost = Proxy.getDefaultHost();
                int port = Proxy.getDefaultPort();
                int connectionType = networkInfo.getType();
                try {
                    httpResponse = HttpHandlerImpl.this.transport.execute(request, proxyHost, port, connectionType, userAgent);
                    
                    // Measures the time until the transport returns the response, before any body
                    // is read or parsed.
                    responseTime = SystemClock.elapsedRealtime() - startTime;

                    status = httpResponse.getStatusLine().getStatusCode();
                    if (status == HttpStatus.SC_OK) {
                        Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
                        
                        // Read into a local variable, so a later release() that clears the
                        // request's parser does not affect parsing that is already under way.
                        ResponseParser<T> responseParser = (ResponseParser<T>) request.getParser();
                        
                        // Without a parser, an upload receives its raw entity wrapped in
                        // UploadFileResponse; any other request receives a null result.
                        if (responseParser == null) {
                        	if( request.getUploadFile() != null )
                        		((HttpRequest) request).deliverResult(new UploadFileResponse(httpResponse.getEntity()));
                        	else
                        		request.deliverResult(null);
                        } else {
                            // Filled by the parser with the raw body text and cleared once the
                            // result has been delivered.
                            StringBuilder responseContent = new StringBuilder();

                            T parseResult = null;
                            // Both branches choose the same way: parseGzip for a gzip
                            // Content-Encoding (case-insensitive), parse otherwise.
                            if (responseParser instanceof BaseJsonParser) {
                                if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                                    parseResult = responseParser.parseGzip(httpResponse.getEntity(), responseContent);                                    
                                } else {
                                    parseResult = responseParser.parse(httpResponse.getEntity(), responseContent);                                    
                                }
                            } else {
                                if (contentEncoding == null || !contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                                    parseResult = responseParser.parse(httpResponse.getEntity(), responseContent);                                    
                                } else {
                                    parseResult = responseParser.parseGzip(httpResponse.getEntity(), responseContent);
                                }
                            }
                            
                            // Delivered before onResponse, so the subclass hook runs after the
                            // request's own handling.
                            request.deliverResult(parseResult);
                            
                            // A Throwable from the hook is only logged. It never becomes an error
                            // on a request that has already been delivered.
                            try{
    	                        HttpHandlerImpl.this.onResponse(parseResult);
    	                    }catch (Throwable e){
    	                        Logger.errorWithThrowable("HttpHandlerImpl", "checkResponseCallback had Throwable!", e);
    	                    }

                            int length = responseContent.length();
                            if (length > 0) {
                                responseContent.delete(0, length);
                            }
                        }
                    } else {
                        InternalException internalException = null;
                        // For a non-200 status, a JSON body is read, gunzipped when
                        // Content-Encoding is gzip, and carried in the exception together with
                        // status and label. Otherwise only status and label are kept.
                        HttpEntity httpEntity = httpResponse.getEntity();
                        boolean isJsonEntity = false;
                        Header contentType = httpEntity.getContentType();
                        if (contentType != null) {
                            String contentTypeStr = contentType.toString();                            
                            if (!TextUtils.isEmpty(contentTypeStr) && contentTypeStr.indexOf("application/json") > 0) {
                                isJsonEntity = true;
                            }
                        }

                        if (isJsonEntity) {
                            Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
                            String content = null;
                            if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                                content = BaseJsonParser.getResponseContentGZip(httpEntity);
                            } else {
                                content = BaseJsonParser.getResponseContent(httpEntity);
                            }
                            internalException = new InternalException(status, url, content);                            
                        } else {
                            internalException = new InternalException(status, url);
                        }
                        // The remaining entity content is consumed before the error is delivered.
                        httpEntity.consumeContent();
                        
                        request.deliverError(internalException);
                        
                        try{
	                        HttpHandlerImpl.this.onResponse(null);
	                    }catch (Throwable e){
	                    	Logger.errorWithThrowable("HttpHandlerImpl", "checkResponseCallback had Throwable!", e);
	                    }
                    }
                } catch (PackException e) {
                    request.deliverError(e);
                } catch (ClientProtocolException e) {
                    request.deliverError(new HttpException(e));
                } catch (ConnectTimeoutException e) {
                    request.deliverError(new HttpException(e));
                } catch (ConnectException e) {
                    request.deliverError(new HttpException(e));
                } catch (SocketTimeoutException e) {
                    request.deliverError(new HttpException(e));
                } catch (SocketException e) {
                    request.deliverError(new HttpException(e));
                } catch (UnknownHostException e) {
                    request.deliverError(new HttpException(url,e));
                } catch (IOException e) {
                    request.deliverError(new HttpException(e));
                } catch (ParseException e) {
                	e.printStackTrace();
                    request.deliverError(e);
                } catch (InternalException e) {
                    request.deliverError(e);
                } catch (NullPointerException e) {
                	e.printStackTrace();
                    request.deliverError(new InternalException(3001, "NullPointerException"));
                } catch (IllegalStateException e) {
                    request.deliverError(new HttpException(e));
                } catch (Exception e) {
                	e.printStackTrace();
                    request.deliverError(new HttpException( e ));
                } catch (AssertionError e) {
                	e.printStackTrace();
                	request.deliverError(new HttpException( e ));
                } finally {
                    // Runs for success and for every caught failure. The task leaves runningTasks,
                    // the request is marked cancelled without interruption, and idle connections
                    // are released so that finished requests do not hold sockets.
                    onFinish();
                    removeTask(request.getSerial());
                    request.cancel(false);
                    HttpHandlerImpl.this.transport.closeIdleConnections();
                    logTiming(url, status, startTime, responseTime);
                }
            } else {
                // Without a network, the transport is never contacted. The status and response
                // time are logged as -1.
                request.deliverError(new InternalException( 3001, url));
                onFinish();
                removeTask(request.getSerial());
                logTiming(url, -1, startTime, -1);
            }
        }
        
    	/**
    	 * Empty hooks, called at the start of run and after delivery. A subclass such as the
    	 * upload task that submit stores as a ConnectTask can override them.
    	 */
    	public void onStart() {
            
        }
    	
    	public void onFinish() {
            
        }

        private void removeTask( final int serial )
        {
            // Uses the same lock as the put in submit.
            synchronized (HttpHandlerImpl.this.runningTasks){
                HttpHandlerImpl.this.runningTasks.remove(serial);
            }
        }

        private void logTiming(final String url, final int status, final long startTime, final long responseTime) {
            // The total time is computed at logging time. A response time of -1 means no response
            // was received.
            Logger.info("HttpHandlerImpl", "doInfinally{" + url + ",[status=" + status + ",totalTime=" + (SystemClock.elapsedRealtime() - startTime) + ",responseTime=" + responseTime + "]}");
        }

        public final void release() {
            // Detaches callback and parser so that the cancel paths leave nothing attached to the
            // request.
            if (this.request != null) {
                this.request.setCallback(null);
                this.request.setParser(null);
            }
        }
    }
}

/*
 * Fetches and posts data over HTTP through one Apache HttpClient per instance, and returns the
 * response body as an open InputStream that the caller must close. The constructor reads scheme,
 * host and port from string resources and builds the client. It also installs two interceptors, so
 * every request asks for gzip and every gzip-encoded response is unwrapped by GzipEntity before
 * the caller sees it. Relative paths are resolved against the configured server, while strings
 * starting with "http" are used as given. Being offline, a malformed address, a transport error or
 * any non-200 status is reported as a ServiceException carrying the service_na message.
 */
package org.belrenex.android.service.network;

import android.content.Context;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.belrenex.android.util.AppLog;
import org.belrenex.android.dictionary_en_id.R;
import org.belrenex.android.service.ServiceException;

/**
 * Provides stream of data from http. Note, it's important to remember to close the returned stream
 * after you finish reading data.
 */
public class HttpService {
    /**
     * Last GET issued by this instance, kept only so the next call can abort it when the client is
     * not thread-safe.
     */
    private HttpUriRequest currentRequest;
    /**
     * Same role as currentRequest but for POSTs, so a GET never cancels a POST and a POST never
     * cancels a GET.
     */
    private HttpPost currentPost;
    private String scheme;
    private String host;
    private int port;
    /**
     * Selects the pooled connection manager, and also turns off the abort-previous-request step in
     * both request methods.
     */
    private boolean threadSafe;
    private AbstractHttpClient httpClient;
    private static BasicHeader defaultHeader = null;
    
    /**
     * One immutable header shared by all instances and added to JSON GETs.
     */
    private static BasicHeader jsonAcceptHeader = new BasicHeader("Accept", "application/json");

    /**
     * Creates HttpService instance with ThreadSafeClientConnManager manager.
     * 
     * @param context Used to read the scheme, host and port configuration.
     */
    public HttpService(Context context) {
        this(true, context);
    }

    /**
     * @param threadSafe When set to true, ThreadSafeClientConnManager will be used. Otherwise a default DefaultHttpClient.
     * @param context Used to read the scheme, host and port configuration.
     */
    public HttpService(boolean threadSafe, Context context) {
        this.threadSafe = threadSafe;
        // Config is read before the client is built; a non-numeric http_port string makes
        // Integer.valueOf throw NumberFormatException, so construction fails.
        loadConfig(context);
        if (threadSafe) {
            final HttpParams params = new BasicHttpParams();
            // Allows 40000 ms for connecting and 40000 ms for socket reads, and the 40000L below
            // bounds how long a caller waits for a pooled connection.
            HttpConnectionParams.setConnectionTimeout(params, 40000);
            HttpConnectionParams.setSoTimeout(params, 40000);
    
            ConnManagerParams.setTimeout(params, 40000L);
    
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
    
            // The pooled manager lets several threads run requests on the same client at once,
            // which is why overlapping calls are not aborted in this mode.
            final ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
            httpClient = new DefaultHttpClient(cm, params);
        } else {
            // This client is used without the pooled manager, and in this mode each request method
            // aborts the previous call of its kind before starting another.
            httpClient = new DefaultHttpClient();
        }
        httpClient.addRequestInterceptor(new HttpRequestInterceptor() {
            public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
                // Leaves a caller-supplied Accept-Encoding alone and requests gzip only when none
                // is set.
                if (!request.containsHeader("Accept-Encoding")) {
                    request.addHeader("Accept-Encoding", "gzip");
                }
            }
        });

        httpClient.addResponseInterceptor(new HttpResponseInterceptor() {
            public void process(final HttpResponse response, final HttpContext context) throws HttpException, IOException {
                final HttpEntity entity = response.getEntity();
                final Header contentEncoding = entity.getContentEncoding();
                if (contentEncoding != null) {
                    // Content-Encoding may list several codings, e.g. "gzip" or "GZIP"; the first
                    // one matching case-insensitively replaces the entity, and the return prevents
                    // wrapping it twice.
                    final HeaderElement[] codecs = contentEncoding.getElements();
                    for (int index = 0; index < codecs.length; index++) {
                        if (codecs[index].getName().equalsIgnoreCase("gzip")) {
                            response.setEntity(new GzipEntity(response.getEntity()));
                            return;
                        }
                    }
                }
            }
        });
    }

    private void loadConfig(Context context) {
        scheme = context.getResources().getString(R.string.http_scheme);
        host = context.getResources().getString(R.string.http_host);        
        port = Integer.valueOf(context.getResources().getString(R.string.http_port));
    }
    
    public InputStream getStream(String url, Context context) throws ServiceException {
        // Always adds the JSON Accept header and uses the configured host.
        return getStreamFromHost(url, context, host, true);
    }
    
    public InputStream getStreamJson(String url, Context context, boolean json) throws ServiceException {
        return getStreamFromHost(url, context, host, json);
    }
    
    /**
     * The host argument applies only to relative paths; full URLs ignore it, and scheme and port
     * always come from config.
     */
    public InputStream getStreamFromHost(String url, Context context, String host, boolean json) throws ServiceException {
        if (!NetworkUtil.isOnline(context)) {
        	throw new ServiceException(R.string.service_na);
        }
        // handle concurrency
        if (currentRequest != null && !threadSafe) {
        	// cancel previous request
            currentRequest.abort();
        }

        InputStream stream = null;
        // Each call works on its own request; the field only lets a later call abort it.
        HttpUriRequest request;
        try {
            if(url.startsWith("http")){
                AppLog.debug("GET " + url);
            	request = new HttpGet(url);
            } else {
                URI uri = new URI(scheme, null, host, port, url, null, null);
                AppLog.debug("GET " + uri.toString());
                request = new HttpGet(uri);           
            }
            // Set before execute, so a later call can abort this request while it is still
            // running.
            currentRequest = request;
            
            if (json == true){
            	request.addHeader(jsonAcceptHeader);
            }
            HttpResponse response = httpClient.execute(request);
            
            // Any status but 200, including other 2xx codes, counts as failure. The error body is
            // read to its end, so the connection goes back to the pool.
            if (response.getStatusLine() == null || response.getStatusLine().getStatusCode() != 200) {
            	EntityUtils.consume(response.getEntity());
            	// Caught by the block below, so this status code only reaches the debug log and
            	// callers just get service_na.
            	throw new HttpException("Server returned error: " + ((response.getStatusLine() != null) ? response.getStatusLine().getStatusCode() : "unknown"));
            }
            
            HttpEntity entity = response.getEntity();
            // For gzip responses this is the GZIPInputStream from GzipEntity; the connection stays
            // in use until the caller reads it fully or closes it.
            return entity.getContent();
            
        }catch (Exception e) {
            if (AppLog.isDebugEnabled()) {
                AppLog.debug("Problem loading resource at url " + url, e);
            }
            closeQuietly(stream);
            throw new ServiceException(R.string.service_na);
        }
    }

    /**
     * Do only HTTP post. No localization request parameters applied.
     */
    public InputStream postStream(String url, String aJsonObjectAsString, Context context) throws ServiceException {
        // Takes no JSON flag: the body is always sent as JSON and JSON is always requested back.
        if (!NetworkUtil.isOnline(context)) {
        	throw new ServiceException(R.string.service_na);
        }
        // handle concurrency
        if (currentPost != null && !threadSafe) {
        	// cancel previous request
        	AppLog.info("Aborting post request: " + currentPost + ", " + threadSafe);
            currentPost.abort();
        }
        HttpPost post;
        try {
            if(url.startsWith("http")){
                AppLog.debug("POST " + url +"\n"+ aJsonObjectAsString);
                post = new HttpPost(url);
            } else {
                URI uri = new URI(scheme, null, host, port , url, null, null);           		            	
                AppLog.debug("POST " + uri.toString() + "\n" + aJsonObjectAsString);                
                // Built from the string form of the URI, while the GET branch passes the URI
                // object itself.
                post = new HttpPost(uri.toString());
            }
            currentPost = post;
            post.setEntity(new StringEntity(aJsonObjectAsString));
            // setHeader replaces any existing header of the same name, so Accept and Content-type
            // each appear exactly once.
            post.setHeader("Accept", "application/json");
            post.setHeader("Content-type", "application/json");

            HttpResponse response = httpClient.execute(post);

            if (response.getStatusLine() == null || response.getStatusLine().getStatusCode() != 200) {
            	EntityUtils.consume(response.getEntity());
            	throw new HttpException("Server returned error: " + ((response.getStatusLine() != null) ? response.getStatusLine().getStatusCode() : "unknown"));
            }
            // The caller owns this stream and must close it to release the connection.
            return response.getEntity().getContent();
        }catch (Exception e) {
            AppLog.debug("Problem posting resource at url " + url, e);
            throw new ServiceException(R.string.service_na);
        }
    }

    /**
     * Presents a gzip-compressed entity as its decompressed content.
     */
    private static final class GzipEntity extends HttpEntityWrapper {
        public GzipEntity(final HttpEntity entity) { super(entity); }

        @Override public InputStream getContent() throws IOException, IllegalStateException {

            final InputStream wrappedIn = wrappedEntity.getContent();

            // The GZIPInputStream constructor reads the gzip header at once, so a body that is not
            // gzip fails here with an IOException; the rest is inflated as the caller reads.
            return new GZIPInputStream(wrappedIn);

        }

        /**
         * Returns -1, meaning unknown length, because the Content-Length of the compressed body
         * would not match the decompressed bytes.
         */
        @Override public long getContentLength() { return -1; }

    }
    
    /**
     * Closes without throwing: null is ignored, and any Throwable from close is only logged as a
     * warning.
     */
    private static final void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable t) {
                // gracefully ignores everything
                if (AppLog.isWarnEnabled()) {
                    AppLog.warn("Problem trying to close some object.", t);
                }
            }
        }
    }

}

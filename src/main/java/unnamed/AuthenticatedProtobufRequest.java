/*
 * A Volley request whose reply body is decoded into a protobuf message, either by a parser or by
 * clearing and rebuilding one shared builder. getHeaders chooses the headers by URL. Under the
 * configured path prefix it sends a bearer token, and when no token is held it blocks the calling
 * thread on LoginCallback's semaphore until AuthManager's login reports back. usedToken records
 * the token sent. AuthRetryHandler, installed on every setRetryPolicy call, reads and clears
 * usedToken when a request fails, to decide whether to retry.
 */
package unnamed;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;
import com.vodafone.android.app.rbt.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Semaphore;

public class AuthenticatedProtobufRequest<T extends MessageLite> extends Request<T> {
    /**
     * The token (if any) used in the request.
     */
    public String usedToken;

    /**
     * Used only when parser is null. It is cleared before each parse, so one builder serves every
     * reply of this request.
     */
    public final MessageLite.Builder builder;
    public final Response.Listener<T> listener;

    /**
     * The parser stays null here, so a request built through this constructor alone must be given
     * a non-null builder, or parseNetworkResponse ends in a ParseError.
     */
    public AuthenticatedProtobufRequest(int method, String url, MessageLite.Builder builder, Response.ErrorListener errorListener, Response.Listener<T> listener) {
        super(method, url, errorListener);
        this.builder = builder;
        this.listener = listener;
        // POST requests are never cached, and AuthRetryHandler never retries them.
        if (method == Method.POST) {
            setShouldCache(false);
        }
    }

    /** The parser of the reply message, when given instead of a builder. */
    public Parser<? extends MessageLite> parser;
    /** Form parameters of a POST, or null. */
    public Map<String, String> formParams;

    /** A request whose reply is read with the message's parser. */
    public AuthenticatedProtobufRequest(int method, String url, Parser<T> parser, Response.ErrorListener errorListener, Response.Listener<T> listener) {
        // The cast picks the builder constructor, since a bare null would match several overloads.
        this(method, url, (MessageLite.Builder) null, errorListener, listener);
        this.parser = parser;
    }

    /** A request whose reply is read as the type of the given (default) message. */
    public AuthenticatedProtobufRequest(int method, String url, T defaultInstance, Response.ErrorListener errorListener, Response.Listener<T> listener) {
        this(method, url, (MessageLite.Builder) null, errorListener, listener);
        this.parser = defaultInstance.getParserForType();
    }

    /**
     * A POST of form parameters (none when null) whose reply is read as the type of the given
     * message.
     */
    public AuthenticatedProtobufRequest(String url, T defaultInstance, Response.Listener<T> listener, Response.ErrorListener errorListener, Map<String, String> formParams) {
        this(Method.POST, url, defaultInstance, errorListener, listener);
        this.formParams = formParams;
    }

    /**
     * A POST of form parameters (none when null) whose reply is read with the message's parser.
     */
    public AuthenticatedProtobufRequest(String url, Parser<T> parser, Response.Listener<T> listener, Response.ErrorListener errorListener, Map<String, String> formParams) {
        this(Method.POST, url, parser, errorListener, listener);
        this.formParams = formParams;
    }

    /** The form parameters; a form can't carry a null value, so a param set to null is left out. */
    @Override
    public Map<String, String> getParams() {
        if (formParams == null) {
            return null;
        }
        // The copy keeps formParams itself unchanged; for example, {a=1, b=null} is sent as {a=1}.
        Map<String, String> params = new HashMap<>(formParams);
        params.values().removeIf(Objects::isNull);
        return params;
    }

    @Override
    public VolleyError parseNetworkError(VolleyError error) {
        // The error is returned unchanged, so the retry handler and the error listener still see
        // its networkResponse.
        return error;
    }

    @Override
    public void deliverResponse(T response) {
        listener.onResponse(response);
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        boolean authenticated;

        try {
            // A malformed URL is logged and treated as unauthenticated, so no bearer token is
            // sent.
            URL url = new URL(getUrl());
            authenticated = url.getPath().startsWith(RemoteConfig.authUrlPathPrefix.getValue());
        } catch (final MalformedURLException e) {
            Logger.logException(e);
            authenticated = false;
        }

        // Authenticated paths accept JSON as well as protobuf.
        headers.put("Accept",
                authenticated ? "application/x-protobuf, application/json" : "application/x-protobuf");
        headers.put("Accept-Language",
                RbtPlusApplication.instance.getResources().getString(R.string.accept_language));

        // Add authentication header if required.
        usedToken = null;
        if (authenticated) {
            final AuthManager authManager = AuthManager.instance;
            // A null result means no token is held, which starts a login that this thread waits
            // for.
            String token = authManager.getBlockMessage();
            if (token == null) {
                // Login.
                LoginCallback callback = new LoginCallback(authManager);
                // The semaphore starts with no permits, so acquire blocks until onSuccess or
                // onFailure releases one.
                authManager.requestToken(callback, null);
                try {
                    callback.semaphore.acquire();
                } catch (final InterruptedException e) {
                    // On interrupt, the flag is restored and the token is checked again, which
                    // usually ends in one of the exceptions below.
                    Logger.logException(e);
                    Thread.currentThread().interrupt();
                }

                // Handle result.
                token = authManager.getBlockMessage();
                // If the login left no token, the request fails: AuthException, with the
                // callback's message and any cause, when the Token still has an access token, and
                // NoTokenException otherwise. Both leave getHeaders undeclared.
                if (token == null) {
                    final AuthManager.Token authId = authManager.getToken();
                    if (authId.accessToken != null) {
                        if (callback.error != null) {
                            throw sneakyThrow(new AuthException("login failed: " + callback.message, callback.error));
                        } else {
                            throw sneakyThrow(new AuthException("login failed: " + callback.message));
                        }
                    } else {
                        throw sneakyThrow(new NoTokenException());
                    }
                }
            } else {
                // Remember which token was used.
                usedToken = token;
            }

            // After a fresh login usedToken stays null, so AuthRetryHandler treats a 401 on this
            // request as a plain client error.
            headers.put("Authorization", "Bearer " + token);
        } else {
            String url = getUrl();
            // We should concern ourselves only with request obtaining new tokens here.
            if (url.regionMatches(ApiUrls.baseUrl.length(), "/oauth/", 0, 7) && url.startsWith(ApiUrls.baseUrl)) {
                headers.put("Authorization", AuthManager.instance.authHeader);
            }
        }

        return headers;
    }

    @Override
    public Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            final String contentType = UiUtils.getContentType(response);
            // Any content type other than protobuf is reported as a ParseError.
            if (!"application/x-protobuf".equalsIgnoreCase(contentType)) {
                // ParseError(response) keeps the network response, so the listener can still read
                // the status and body.
                return Response.error(new ParseError(response));
            }

            MessageLite message;
            if (parser != null) {
                message = parser.parseFrom(response.data);
            } else {
                // Clearing drops fields left from an earlier reply before the new data is merged.
                builder.clear();
                builder.mergeFrom(response.data);
                message = builder.build();
            }
            // The cache entry comes from the HTTP headers. The cast to T is unchecked and relies
            // on the parser or builder matching T.
            return Response.success((T) message, HttpHeaderParser.parseCacheHeaders(response));
        } catch (final Throwable t) {
            // Any throwable from parsing, including an uninitialized message, is reported as a
            // ParseError instead of reaching Volley's dispatcher.
            return Response.error(new ParseError(t));
        }
    }

    @Override
    public Request<?> setRetryPolicy(RetryPolicy retryPolicy) {
        // Every policy is wrapped, so the auth checks run before the delegate sees the error.
        super.setRetryPolicy(new AuthRetryHandler(retryPolicy));
        return this;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }

    /**
     * Delegates the count and timeout to the wrapped policy and only adds rules, based on the
     * status code, about whether to retry.
     */
    public final class AuthRetryHandler implements RetryPolicy {
        public final RetryPolicy retryPolicy;

        public AuthRetryHandler(RetryPolicy retryPolicy) {
            this.retryPolicy = retryPolicy;
        }

        @Override
        public int getCurrentRetryCount() {
            return retryPolicy.getCurrentRetryCount();
        }

        @Override
        public int getCurrentTimeout() {
            return retryPolicy.getCurrentTimeout();
        }

        @Override
        public void retry(VolleyError error) throws VolleyError {
            // With no network response, such as on a timeout, the status rules are skipped and
            // only the POST check applies.
            final NetworkResponse response = error.networkResponse;
            if (response != null) {
                final String usedToken = AuthenticatedProtobufRequest.this.usedToken;
                // Cleared here so that a later failure can't reuse a token unless getHeaders sets
                // it again.
                AuthenticatedProtobufRequest.this.usedToken = null;
                if (response.statusCode == 401 && usedToken != null) {
                    // Figure out whether to abort retry.
                    final AuthManager authManager = AuthManager.instance;
                    // The token is reset only if it is still current, so a token that another
                    // request has already replaced is kept.
                    if (usedToken.equals(authManager.getBlockMessage())) {
                        // The token is dead. Reset.
                        authManager.resetBlock();
                    }
                    // Returning without calling the delegate allows the retry without counting it
                    // against the delegate's retry count, and the next getHeaders call then logs
                    // in again.
                    return;
                } else if (response.statusCode >= 400 && response.statusCode < 500) {
                    // Any other 4xx, including a 401 with no recorded token, is final.
                    throw error;
                }
            }

            if (AuthenticatedProtobufRequest.this.getMethod() == Method.POST) {
                throw error;
            }
            // Only non-POST requests reach the delegate, which decides on server errors and
            // responseless failures.
            retryPolicy.retry(error);
        }
    }

    public static final class LoginCallback implements AuthManager.ResultListener {
        /**
         * Starts at zero permits, so the waiting thread blocks until one of the callbacks
         * releases.
         */
        public final Semaphore semaphore = new Semaphore(0);
        public final AuthManager manager;

        public LoginCallback(AuthManager manager) {
            this.manager = manager;
        }

        /**
         * These fields are written before release(), and the Semaphore's release/acquire ordering
         * makes them visible to the thread that returns from acquire().
         */
        public Exception error;
        public String message;

        @Override
        public void onSuccess(AuthManager.AuthMethod method) {
            semaphore.release();
        }

        @Override
        public void onFailure(int loginState, String message, Exception error) {
            this.error = error;
            this.message = message;
            semaphore.release();
        }
    }
}

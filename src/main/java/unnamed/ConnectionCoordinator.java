/*
 * Connects a set of API clients under one shared lock and routes API requests to them. The
 * constructor wraps each client in an ApiConnection. connect() hands an availability request for
 * all of these connections to the ApiManager's handler, and a callback runs on this coordinator's
 * looper once that request completes. The connecting, connectionResults, pendingResults,
 * retryHandler and failureResult fields hold the progress of an attempt and are read under the
 * lock. Requests passed to enqueue() before a connection exists wait in queuedRequests until
 * flushQueue() runs them through execute(). blockingConnect() waits on a condition of the lock,
 * which disconnect() signals. maybeSignIn() starts a second availability round over the sign-in
 * clients, and maybeSignOut() marks those clients with error code 4.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

import javax.annotation.concurrent.GuardedBy;

public final class ConnectionCoordinator implements ClientRequestQueue {
    /**
     * connect() sets this and returns early while it is set; disconnect() clears it.
     */
    @GuardedBy("mLock")
    public boolean connecting;
    /**
     * Outcome for each API key. It is null until results exist, and isConnected() and
     * getConnectionResult() treat null as not connected.
     */
    @GuardedBy("mLock")
    public Map<ApiInstanceKey<?>, ConnectionOutcome> connectionResults;
    /**
     * Outcomes staged by maybeSignOut(). The map is created on demand, sized to the number of
     * sign-in clients, and copied into connectionResults when that map exists.
     */
    @GuardedBy("mLock")
    public Map<ApiInstanceKey<?>, ConnectionOutcome> pendingResults;
    /**
     * Callback of a running maybeSignIn() round. disconnect() and maybeSignOut() complete its
     * listener before dropping it.
     */
    @GuardedBy("mLock")
    public ConnectionFailureCallback retryHandler;
    /**
     * When non-null, isConnected() is false and blockingConnect() returns this outcome.
     */
    @GuardedBy("mLock")
    public ConnectionOutcome failureResult;
    /**
     * Holds one ApiConnection per client key, filled in the constructor. execute() and enqueue()
     * look up a request's connection here by its clientKey.
     */
    public final Map<ApiSpec.ClientKey<?>, ApiConnection<?>> clientsByKey = new HashMap<>();
    /**
     * Holds the connections whose client providesSignIn(); maybeSignIn(), maybeSignOut() and
     * allSignInClientsConnected() act only on these.
     */
    public final Map<ApiSpec.ClientKey<?>, ApiConnection<?>> signInClients = new HashMap<>();
    /**
     * Holds requests enqueued while not connected. flushQueue() drains them in arrival order, and
     * disconnect() discards them.
     */
    public final Queue<ApiRequest<?, ?>> queuedRequests = new LinkedList<>();
    public final Lock lock;
    public final Looper looper;
    /**
     * blockingConnect() awaits this condition of lock, and disconnect() signals it.
     */
    public final Condition condition;
    public final Availability apiAvailability;
    public final ApiClientImpl apiClient;
    public final Map<ApiSpec<?>, Boolean> apiRequiresSignIn;
    public final ClientConfig signInSettings;
    public final boolean resolveOnFailure;
    public final boolean hasPartialSignIn;
    public final ApiManager apiManager;

    public ConnectionCoordinator(Context context, Lock lock, Looper looper, Availability availability, Map<ApiSpec.ClientKey<?>, ApiSpec.Client> clientsByKey, ClientConfig signInSettings, Map<ApiSpec<?>, Boolean> apiRequiresSignIn, ApiSpec.ClientBuilder<? extends SignInApiClient, SignInConfig> signInClientBuilder, ArrayList<ConnectionCallbacksEntry> callbackEntries, ApiClientImpl apiClient, boolean resolveOnFailure) {
        this.lock = lock;
        this.looper = looper;
        this.condition = lock.newCondition();
        this.apiAvailability = availability;
        this.apiClient = apiClient;
        this.apiRequiresSignIn = apiRequiresSignIn;
        this.signInSettings = signInSettings;
        this.resolveOnFailure = resolveOnFailure;

        // Maps each client key back to its ApiSpec, so the loop below can find the API and its
        // sign-in flag from the client map. If two APIs share a key, the later one wins.
        HashMap map = new HashMap<>();
        for (ApiSpec<?> api : apiRequiresSignIn.keySet()) {
            map.put(api.getClientKey(), api);
        }

        // Indexes the callback entries by API, so each connection gets its own entry, or null if
        // none was passed.
        HashMap map2 = new HashMap<>();

        for (ConnectionCallbacksEntry entry : callbackEntries) {
            map2.put(entry.api, entry);
        }

        boolean hasSignIn = false;
        boolean signInSupported = true;
        boolean hasOptionalSignIn = false;

        for (Map.Entry<ApiSpec.ClientKey<?>, ApiSpec.Client> clientEntry : clientsByKey.entrySet()) {
            ApiSpec api = (ApiSpec) map.get(clientEntry.getKey());
            ApiSpec.Client handle = clientEntry.getValue();
            if (handle.requiresSignIn()) {
                // apiRequiresSignIn must hold an entry for every API whose client requires
                // sign-in, or unboxing the missing value throws.
                if (!(this.apiRequiresSignIn.get(api).booleanValue())) {
                    hasOptionalSignIn = true;
                    hasSignIn = true;
                } else {
                    hasSignIn = true;
                }
            } else {
                signInSupported = false;
            }

            ConnectionCallbacksEntry callbacksEntry = (ConnectionCallbacksEntry) map2.get(api);
            ApiConnection<?> connection = new ApiConnection(context, api, looper, handle, callbacksEntry, signInSettings, signInClientBuilder);
            this.clientsByKey.put(clientEntry.getKey(), connection);
            if (handle.providesSignIn()) {
                this.signInClients.put(clientEntry.getKey(), connection);
            }
        }

        // Example: client A requires sign-in and its API is flagged true, while client B does not
        // require sign-in. That gives hasSignIn true, signInSupported false and hasOptionalSignIn
        // false, so the result is true. Any sign-in client whose API is flagged false makes it
        // false.
        hasPartialSignIn = hasSignIn == true && signInSupported == false && !hasOptionalSignIn;

        // Reads the shared ApiManager under its class lock and fails at once if it has not been
        // set yet.
        synchronized (ApiManager.instanceLock) {
            SafeParcelUtil.checkNotNull(ApiManager.instance, "Must guarantee manager is non-null before using getInstance");
            apiManager = ApiManager.instance;
        }
    }

    public static boolean isRecoverableFailure(ConnectionCoordinator coordinator, ApiConnection connection, ConnectionOutcome outcome) {
        // True only for a failed outcome with no resolution of its own, for an API flagged as
        // requiring sign-in, on a client that requires sign-in, with an error code that
        // availability reports as resolvable. For example, a failure that already has a resolution
        // yields false.
        return !outcome.isSuccess() && !outcome.hasResolution() && coordinator.apiRequiresSignIn.get(connection.api).booleanValue()
                && connection.client.requiresSignIn() && coordinator.apiAvailability.isResolvable(outcome.errorCode);
    }

    // Chooses the failed connection result to report; sign-in-required failures are kept apart.
    public static ConnectionOutcome pickFailureResult(ConnectionCoordinator coordinator) {
        // An outcome qualifies when it failed and at least one of these holds: its API is not
        // flagged for sign-in, it has a resolution, or its code is resolvable. Qualifying outcomes
        // with code 4 go to signInFailure while resolveOnFailure is set, and all others go to
        // failure. In each slot the first qualifying outcome in the map's iteration order is kept.
        Iterator iterator = coordinator.clientsByKey.values().iterator();
        int priority = 0;
        ConnectionOutcome failure = null;
        ConnectionOutcome signInFailure = null;
        int signInPriority = 0;
        while (iterator.hasNext()) {
            ApiBase connection = (ApiConnection) iterator.next();
            ApiSpec api = connection.api;
            ApiInstanceKey apiKey = connection.apiKey;
            ConnectionOutcome outcome = coordinator.connectionResults.get(apiKey);
            if (!outcome.isSuccess() && (!coordinator.apiRequiresSignIn.get(api).booleanValue() || outcome.hasResolution() || coordinator.apiAvailability.isResolvable(outcome.errorCode))) {
                if (outcome.errorCode == 4 && coordinator.resolveOnFailure) {
                    if (signInFailure != null && signInPriority <= Integer.MAX_VALUE) {
                        continue;
                    }
                    signInFailure = outcome;
                    signInPriority = Integer.MAX_VALUE;
                    continue;
                }
                if (failure != null && priority <= Integer.MAX_VALUE) {
                    continue;
                }
                failure = outcome;
                priority = Integer.MAX_VALUE;
            }
        }
        return failure != null && signInFailure != null && priority > signInPriority ? signInFailure : failure;
    }

    public static void updateRequiredScopes(ConnectionCoordinator coordinator) {
        // Without sign-in settings the client requires no scopes. Otherwise it needs the base
        // scopes plus those of each optional API that connected. Example: base {a}, optional X {b}
        // connected and optional Y {c} failed gives {a, b}.
        if (coordinator.signInSettings == null) {
            coordinator.apiClient.requiredScopes = Collections.emptySet();
        } else {
            HashSet set = new HashSet<>(coordinator.signInSettings.requiredScopes);
            Map optionalApis = coordinator.signInSettings.optionalApis;
            for (ApiSpec api : (Set<ApiSpec>) optionalApis.keySet()) {
                // getConnectionResult() returns null before any results exist, so optional scopes
                // are added only for APIs that already have a successful result.
                ConnectionOutcome outcome = coordinator.getConnectionResult(api.getClientKey());
                if (outcome != null && outcome.isSuccess()) {
                    set.addAll(((ClientConfig.OptionalApiScopes) optionalApis.get(api)).scopes);
                }
            }
            coordinator.apiClient.requiredScopes = set;
        }
    }

    public static void flushQueue(ConnectionCoordinator coordinator) {
        // Queued requests go through execute(), which does not check isConnected(), in the order
        // they arrived. apiClient.onConnected() is then called with a null argument.
        while (!coordinator.queuedRequests.isEmpty()) {
            coordinator.execute(coordinator.queuedRequests.remove());
        }
        coordinator.apiClient.onConnected(null);
    }

    @Override
    public final boolean isConnected() {
        lock.lock();
        try {
            return (connectionResults != null) && (failureResult == null);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final void disconnect() {
        lock.lock();
        try {
            connecting = false;
            connectionResults = null;
            pendingResults = null;

            // Completes the listener of an abandoned maybeSignIn() round before clearing it.
            if (retryHandler != null) {
                retryHandler.listener.onComplete();
                retryHandler = null;
            }

            failureResult = null;

            // Queued requests never reach a client: each one has its release callback cleared and
            // b() called on it.
            while (!(queuedRequests.isEmpty())) {
                BasePendingResult request = queuedRequests.remove();
                request.g.set(null);
                request.b();
            }

            // Wakes every thread in blockingConnect(). With connecting false and no failure
            // recorded, each returns a new outcome with code 13.
            condition.signalAll();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final void connect() {
        lock.lock();
        try {

            // A call while an attempt is under way is ignored, so the availability request is not
            // sent twice.
            if (connecting) {
                return;
            }

            connecting = true;
            connectionResults = null;
            pendingResults = null;
            retryHandler = null;
            failureResult = null;

            apiManager.prepareForConnection();
            ApiManager manager = apiManager;
            Collection collection = clientsByKey.values();
            AvailabilityRequest request = new AvailabilityRequest(collection);
            Handler handler = manager.handler;
            // Message 2 passes the request covering every connection to the manager's handler, and
            // completion is reported through the request's task.
            handler.sendMessage(handler.obtainMessage(2, request));
            SimpleTask task = request.completionSource.task;
            // The callback runs through an executor on this coordinator's looper. It is added to
            // the listener queue before flushIfComplete() is called, so any flush includes it.
            HandlerExecutor executor = new HandlerExecutor(looper);
            ConnectionlessAvailabilityCallback callback = new ConnectionlessAvailabilityCallback(this, null);
            task.listenerQueue.add(new ExecutorListener<>(executor, callback));
            task.flushIfComplete();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final <A extends ApiSpec.AnyClient, T extends ApiRequest<? extends ApiResponse, A>> T execute(T request) {
        // Does not check isConnected(): the request is dispatched to its connection with code 1 at
        // once. The request's clientKey must be one of this coordinator's keys, otherwise the
        // lookup yields null.
        ApiSpec.ClientKey clientKey = request.clientKey;
        // With resolveOnFailure set and a code 4 outcome for the client, the request is failed and
        // returned without being dispatched.
        if (resolveOnFailure && resolveWithPendingIntent(request)) {
            return request;
        }
        PendingResultTracker tracker = apiClient.resultTracker;
        tracker.pendingResults.add(request);
        ResultReleaseCallback releaseCallback = tracker.releaseCallback;
        request.g.set(releaseCallback);
        clientsByKey.get(clientKey).dispatch(1, request);
        return request;
    }

    public final ConnectionOutcome getConnectionResult(ApiSpec.ClientKey<?> clientKey) {
        // Returns null before any results exist or for an unknown key. Otherwise it returns the
        // outcome stored under that connection's apiKey, which may itself be null.
        lock.lock();
        try {
            ApiBase connection = clientsByKey.get(clientKey);
            if (connectionResults == null || connection == null) {
                return null;
            }
            return connectionResults.get(connection.apiKey);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final <A extends ApiSpec.AnyClient, R extends ApiResponse, T extends ApiRequest<R, A>> T enqueue(T request) {
        // Same path as execute(), with two differences: while not connected the request is queued
        // for flushQueue(), and a connected request is dispatched with code 0.
        if (resolveOnFailure && resolveWithPendingIntent(request)) {
            return request;
        }
        if (!isConnected()) {
            queuedRequests.add(request);
            return request;
        }
        PendingResultTracker tracker = apiClient.resultTracker;
        tracker.pendingResults.add(request);
        ResultReleaseCallback releaseCallback = tracker.releaseCallback;
        request.g.set(releaseCallback);
        clientsByKey.get(request.clientKey).dispatch(0, request);
        return request;
    }

    @Override
    public final void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {

    }

    public final boolean allSignInClientsConnected() {
        lock.lock();
        try {
            // Answers true only while connecting with resolveOnFailure set. It is true when every
            // sign-in client has a successful result, including when there are no sign-in clients;
            // one missing or failed result gives false.
            if (connecting && resolveOnFailure) {
                Iterator<ApiSpec.ClientKey<?>> keys = signInClients.keySet().iterator();

                ConnectionOutcome outcome;
                do {
                    if (!keys.hasNext()) {
                        return true;
                    }

                    outcome = this.getConnectionResult(keys.next());
                } while (outcome != null && outcome.isSuccess());

                return false;
            } else {
                return false;
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final boolean maybeSignIn(ResultCallbackListener listener) {
        lock.lock();
        try {
            // Returns false and does nothing when no attempt is under way or every sign-in client
            // already connected. Otherwise it returns true after sending the round for the sign-in
            // clients only.
            if (!connecting || allSignInClientsConnected()) {
                return false;
            }

            apiManager.prepareForConnection();
            // The same ConnectionFailureCallback is kept in retryHandler and used as the task
            // listener, so disconnect() and maybeSignOut() can complete it.
            retryHandler = new ConnectionFailureCallback(this, listener);
            ApiManager manager = apiManager;
            Collection collection = signInClients.values();
            AvailabilityRequest request = new AvailabilityRequest(collection);
            Handler handler = manager.handler;
            handler.sendMessage(handler.obtainMessage(2, request));
            SimpleTask task = request.completionSource.task;
            HandlerExecutor executor = new HandlerExecutor(looper);
            ConnectionFailureCallback callback = this.retryHandler;
            task.listenerQueue.add(new ExecutorListener<>(executor, callback));
            task.flushIfComplete();
        } finally {
            lock.unlock();
        }
        return true;
    }

    @Override
    @GuardedBy("mLock")
    public final ConnectionOutcome blockingConnect() {
        // Loops until results exist or connecting is cleared. It then returns SUCCESS if
        // connected, otherwise failureResult, otherwise a new outcome with code 13.
        connect();

        while (true) {
            lock.lock();
            boolean result = false;

            try {
                if (connectionResults == null && connecting) {
                    result = true;
                }
            } finally {
                lock.unlock();
            }

            if (!result) {
                if (isConnected()) {
                    return ConnectionOutcome.SUCCESS;
                }

                ConnectionOutcome failure = failureResult;
                return failure != null ? failure : new ConnectionOutcome(13, null);
            }

            lock.lock();
            try {
                // Checked again under the lock, so a signal sent since the check above is not
                // missed.
                if (connectionResults == null && connecting) {
                    condition.await();
                }
            } catch (InterruptedException e) {
                // An interrupt restores the thread's interrupt flag and ends the wait with an
                // outcome of code 15.
                Thread.currentThread().interrupt();
                return new ConnectionOutcome(15, null);
            } finally {
                lock.unlock();
            }
        }
    }

    @Override
    public final void maybeSignOut() {
        lock.lock();
        try {
            apiManager.signOutCount.incrementAndGet();
            Handler handler = apiManager.handler;
            handler.sendMessage(handler.obtainMessage(10));

            if (retryHandler != null) {
                retryHandler.listener.onComplete();
                retryHandler = null;
            }

            // Every sign-in client is recorded with error code 4, in pendingResults and, when
            // results already exist, in connectionResults. After that, with resolveOnFailure set,
            // execute() and enqueue() fail their requests through resolveWithPendingIntent().
            if (pendingResults == null) {
                pendingResults = new SharedElementMap<>(signInClients.size());
            }

            ConnectionOutcome connectionResult = new ConnectionOutcome(4);

            for (ApiConnection apiConnection : signInClients.values()) {
                pendingResults.put(apiConnection.apiKey, connectionResult);
            }

            if (connectionResults != null) {
                connectionResults.putAll(pendingResults);
            }
        } finally {
            lock.unlock();
        }
    }

    public final <T extends ApiRequest<? extends ApiResponse, ? extends ApiSpec.AnyClient>> boolean resolveWithPendingIntent(T request) {
        ApiSpec.ClientKey clientKey = request.clientKey;
        ConnectionOutcome outcome = this.getConnectionResult(clientKey);
        // Returns false when the client's outcome is missing or has a code other than 4.
        if (outcome != null && outcome.errorCode == 4) {
            ApiManager manager = this.apiManager;
            ApiInstanceKey apiKey = (clientsByKey.get(clientKey)).apiKey;
            // The request code is the apiClient's identity hash. With FLAG_UPDATE_CURRENT, a
            // repeat for the same client reuses the existing PendingIntent and gives it the latest
            // intent's extras.
            int requestCode = System.identityHashCode(this.apiClient);
            PendingIntent activity = null;
            ApiManager.ClientRecord record = manager.clientRecords.get(apiKey);
            if (record != null) {
                ClientConnection connection = record.connection;
                ApiSpec.Client client;
                // The PendingIntent stays null when the manager has no record or no connected
                // client for this API.
                if (connection == null) {
                    client = null;
                } else {
                    client = connection.client;
                }

                if (client != null) {
                    activity = PendingIntent.getActivity(manager.context, requestCode, client.getSignInIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
                }
            }

            // The failed Status carries status code 4, matching the connection outcome, plus the
            // sign-in PendingIntent when one was built.
            request.setFailedResult(new Status(1, 4, null, activity));
            return true;
        } else {
            return false;
        }
    }
}

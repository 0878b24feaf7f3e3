/*
 * Caches the caller profile in one process-wide instance and coordinates reads with requests that
 * change it. When the cache is fresh, fetchProfile returns the cached value through a Handler
 * post; otherwise callers share one in-flight GET through PendingFetch, and while updates are
 * pending they are queued instead. executeRequest brackets each update with beginRequest and
 * endRequest. These count a batch and, when its last request settles, store the server's updated
 * profile, merge, keep or drop the cache, and then replay queued fetches. Freshness uses
 * elapsedRealtime against remote-config expiry values. No state here is guarded by a lock.
 */
package unnamed;

import android.os.Handler;
import android.os.SystemClock;

import com.altarel.mobile.android.analytics.install.InstallTracker;
import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import androidx.collection.ArrayMap;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import unnamed.CallerSettings.CallerSetting;
import unnamed.SetResponse.ResponseStatus;
import unnamed.SetResponse.SetResult;

public class ProfileManager {

    /**
     * Called after setProfile and after a merge that returns non-null; dropping the cache to null
     * notifies nobody.
     */
    public interface ProfileListener {
        void onProfileChanged(CallerSetting profile);
    }

    /**
     * Given the cached profile and the profile field of the server reply, returns the new cached
     * profile; returning null empties the cache without notifying listeners.
     */
    public interface ProfileMerger {
        CallerSetting merge(CallerSetting current, CallerSetting received);
    }

    public static final ProfileManager instance = new ProfileManager();

    /**
     * Makes InstallTracker.scheduleWork run on the first setProfile only.
     */
    public boolean installTracked = false;
    public CallerSetting profile = null;
    /**
     * elapsedRealtime when the profile was stored; this clock is monotonic, so wall-clock changes
     * do not affect freshness.
     */
    public long profileTime = 0;
    /**
     * Set by setProfile; selects the transitional expiry and blocks merging.
     */
    public boolean awaitingActivation;
    public Handler handler;
    /**
     * pendingRequests counts in-flight updates. requestCount and rejectedCount count across a batch
     * and are reset when pendingRequests returns to zero. A rejected request is one the server
     * answered with a FAILED status, so it changed nothing; a batch of only those keeps the profile.
     */
    public int pendingRequests = 0;
    public int requestCount = 0;
    public int rejectedCount = 0;
    /**
     * Each beginRequest overwrites this, so only the latest request's merger survives; endRequest
     * merges only when the batch had exactly one request.
     */
    public ProfileMerger merger = null;
    /**
     * The single shared GET; a new one is made only after this one completes.
     */
    public PendingFetch pendingFetch = null;
    /**
     * Fetches made while updates were pending, plus callbacks moved off a detached GET;
     * fetchProfile replays them at the end of a batch.
     */
    public final List<QueuedCallback> queuedCallbacks = new ArrayList<>();

    public final ArrayList<ProfileListener> listeners = new ArrayList<>();

    public static class QueuedCallback {
        public final Response.Listener<CallerSetting> successCallback;
        public final Response.ErrorListener errorCallback;

        public QueuedCallback(Response.Listener<CallerSetting> successCallback, Response.ErrorListener errorCallback) {
            this.successCallback = successCallback;
            this.errorCallback = errorCallback;
        }
    }

    /**
     * One empty request settles with requestCount 1, rejectedCount 0 and no updated profile, so the
     * profile is set to null. A fetch still in flight is detached and its callbacks are replayed.
     */
    public static void resetSession() {

        //Run an empty request cycle so the cached profile gets invalidated
        instance.beginRequest(null);
        // If other requests are in flight, this joins their batch and pushes requestCount above 1,
        // so that batch ends with the profile dropped.
        instance.endRequest(false, false, null, null);
    }

    /**
     * Get the profile asynchronously, or immediately if cached.
     * @param successCallback Callback for successful fetch, may be null.
     * @param errorCallback Callback for network error, may be null.
     */
    public static void fetchProfile(final Response.Listener<CallerSetting> successCallback, final Response.ErrorListener errorCallback) {
        final ProfileManager api = instance;

        // While updates are in flight the cache may be replaced, so the callback waits for
        // endRequest to replay it.
        if (api.pendingRequests > 0) {
            //A profile change request is in progress, wait for it to complete
            api.queuedCallbacks.add(new QueuedCallback(successCallback, errorCallback));
            return;
        }

        if (!api.isProfileFresh()) {
            // One GET at a time: a new PendingFetch starts only when none exists or the last has
            // completed; otherwise the caller joins the running one.
            if (api.pendingFetch == null || api.pendingFetch.completed) {
                api.pendingFetch = api.new PendingFetch();
                api.pendingFetch.callbacks.add(new QueuedCallback(successCallback, errorCallback));

                final AuthenticatedProtobufRequest<CallerSetting> request = new AuthenticatedProtobufRequest<>(
                        Request.Method.GET, StringBuilderFactory.concat(new StringBuilder(), ApiUrls.baseUrl, "/authenticated/settings/profile"), CallerSetting.newBuilder(), api.pendingFetch, api.pendingFetch);

                RbtPlusApplication.instance.enqueueRequest(request);

            } else {
                api.pendingFetch.callbacks.add(new QueuedCallback(successCallback, errorCallback));
            }
            return;
        }

        // On this cached path errorCallback is never used.
        if (successCallback != null) {
            //Copy reference in case profile changes before the callback is dispatched
            final CallerSetting profile = api.profile;

            if (api.handler == null) {
                // Created lazily on the thread of the first cached fetch, so later posts run on
                // that thread's Looper.
                api.handler = new Handler();
            }

            // Posted instead of called inline, so the callback runs after fetchProfile returns, as
            // it does on the network path.
            api.handler.post(new Runnable() {
                @Override
                public void run() {
                    successCallback.onResponse(profile);
                }
            });
        }
    }

    /**
     * Get the profile if it is immediately available.
     * @return The profile, or null if it is not currently cached.
     */
    public CallerSetting getProfile() {
        // Returns null while updates are pending even if a profile is cached, because the batch
        // may replace it.
        if (pendingRequests == 0 && isProfileFresh()) {
            return profile;
        }
        return null;
    }

    public final boolean isProfileFresh() {
        if (profile != null) {
            final long elapsedRealtime = SystemClock.elapsedRealtime();

            // Example: with profileTime 10000 and an expiry value of 60000, the profile stays
            // fresh up to elapsedRealtime 70000 inclusive.
            return elapsedRealtime <= profileTime + (awaitingActivation ?
                    RemoteConfig.profileCacheExpirationTimeTransitional : RemoteConfig.profileCacheExpirationTime).getValue().value;
        }
        return false;
    }

    public final void notifyListeners() {
        for (final ProfileListener listener : listeners) {
            listener.onProfileChanged(profile);
        }
    }

    public final void beginRequest(final ProfileMerger merger) {
        // The first request of a batch detaches a running GET: its callbacks move to
        // queuedCallbacks, and completed is set so that a late response or error is ignored rather
        // than stored over a profile the update may change.
        if (pendingRequests == 0 && pendingFetch != null && !pendingFetch.completed) {
            queuedCallbacks.addAll(pendingFetch.callbacks);
            pendingFetch.callbacks.clear();
            pendingFetch.completed = true;
        }
        this.merger = merger;
        pendingRequests++;
        requestCount++;
    }

    public final void endRequest(final boolean success, final boolean rejected,
            final CallerSetting currentProfile, final CallerSetting updatedProfile) {

        // Each endRequest must match an earlier beginRequest; an extra call throws.
        if (pendingRequests <= 0) {
            throw new IllegalStateException();
        }
        pendingRequests--;

        if (rejected) {
            rejectedCount++;
        }

        // Nothing is settled until the batch's last in-flight request ends.
        if (pendingRequests > 0) {
            return;
        }

        // Trace for a single request (requestCount 1): an updatedProfile is stored. If the request
        // was rejected, rejectedCount equals requestCount (1 == 1) and the cache is kept.
        // Otherwise a merge runs only on success, with a merger and a cached profile, and only
        // when not awaiting activation. Every other case drops the cache, including network errors
        // (success false, rejected false) and batches of two or more that are not all rejected.
        if (requestCount == 1 && updatedProfile != null) {
            setProfile(updatedProfile);

        } else if (rejectedCount != requestCount) {
            if (success && merger != null && profile != null && requestCount == 1 && !awaitingActivation) {
                // Merges with the reply's profile field (currentProfile); updatedProfile is null
                // on this path because requestCount is 1.
                profile = merger.merge(profile, currentProfile);

                if (profile != null) {
                    notifyListeners();
                }
            } else {
                //Don't know server side state, invalidate profile
                profile = null;
            }
        }

        // Counters and merger are reset only here, once no request remains in flight.
        requestCount = 0;
        rejectedCount = 0;
        this.merger = null;

        // With pendingRequests at 0, fetchProfile never adds to queuedCallbacks, so iterating and
        // then clearing sees a stable list; each callback is served from the cache or starts or
        // joins a GET.
        if (!queuedCallbacks.isEmpty()) {
            for (final QueuedCallback callback : queuedCallbacks) {
                fetchProfile(callback.successCallback, callback.errorCallback);
            }
            queuedCallbacks.clear();
        }
    }

    public final void executeRequest(final String url, final Response.ErrorListener errorCallback,
            final Response.Listener<SetResult> successCallback, Map<String, String> params,
            ProfileMerger merger, final boolean ignoreAddNewProfile) {

        // A merger is kept only for a lone request against a cached profile that is not awaiting
        // activation and is younger than 80% of the normal expiry. Example: an expiry of 100000
        // gives 80000, so a profile stored at 5000 allows merging until elapsedRealtime 85000.
        if (merger != null && profile != null && !awaitingActivation && pendingRequests <= 0) {
            //Only merge while the cached profile is not close to expiring
            final long adjustedExpiration = 80 * RemoteConfig.profileCacheExpirationTime.getValue().value / 100;
            if (SystemClock.elapsedRealtime() > profileTime + adjustedExpiration) {
                merger = null;
            }
        } else {
            merger = null;
        }

        // A request that starts a new batch and will not merge sends addNewProfile=true; existing
        // params are copied into a new ArrayMap so the caller's map is left unchanged.
        if (pendingRequests == 0 && !ignoreAddNewProfile && merger == null) {
            if (params == null || params.isEmpty()) {
                params = Collections.singletonMap("addNewProfile", "true");
            } else {
                final Map<String, String> result = new ArrayMap<>();
                result.putAll(params);
                result.put("addNewProfile", "true");
                params = result;
            }
        }

        // Counted before enqueuing, so fetches made before the reply arrives are queued until its
        // endRequest.
        beginRequest(merger);

        final ProfileRequestCallback requestCallback = new ProfileRequestCallback(
                successCallback, errorCallback);

        final ProfileUpdateRequest request = new ProfileUpdateRequest(
                url, SetResult.getDefaultInstance(), requestCallback, requestCallback, params);

        RbtPlusApplication.instance.enqueueRequest(request);
    }

    public static void requestProfileUpdate(final String url, final Response.ErrorListener errorCallback,
            final Response.Listener<SetResult> successCallback, Map<String, String> params) {

        // No merger and ignoreAddNewProfile false, so a request that starts a batch also carries
        // addNewProfile=true.
        instance.executeRequest(url, errorCallback, successCallback, params, null, false);
    }

    /** Same as {@link #requestProfileUpdate}. */
    public static void sendRequest(final String url, final Response.ErrorListener errorCallback,
            final Response.Listener<SetResult> successCallback, Map<String, String> params) {
        requestProfileUpdate(url, errorCallback, successCallback, params);
    }

    /** Same as {@link #requestProfileUpdateMerged}. */
    public static void sendRequest(final String url, final Response.ErrorListener errorCallback,
            final Response.Listener<SetResult> successCallback, Map<String, String> params, final ProfileMerger merger) {
        requestProfileUpdateMerged(url, errorCallback, successCallback, params, merger);
    }

    /**
     * The cached profile when it is fresh and the subscription is active (or ending), else null.
     */
    public CallerSetting getActiveProfile() {
        CallerSetting current = getProfile();
        if (current != null && (current.status == CallerSetting.SettingStatus.ACTIVE
                || current.status == CallerSetting.SettingStatus.AWAITING_DEACTIVATION)) {
            return current;
        }
        return null;
    }

    public static void requestProfileUpdateMerged(final String url, final Response.ErrorListener errorCallback,
            final Response.Listener<SetResult> successCallback, Map<String, String> params, final ProfileMerger merger) {

        instance.executeRequest(url, errorCallback, successCallback, params, merger, false);
    }

    public final void setProfile(CallerSetting profile) {
        this.profile = profile;
        this.profileTime = SystemClock.elapsedRealtime();

        // Precedence groups this as AWAITING_ACTIVATION, or AWAITING_DEACTIVATION together with
        // IMMEDIATE deactivation mode.
        this.awaitingActivation = profile.status ==  CallerSetting.SettingStatus.AWAITING_ACTIVATION ||
                profile.status == CallerSetting.SettingStatus.AWAITING_DEACTIVATION &&
                        RemoteConfig.subscriptionDeactivationMode.getValue() == DeactivationMode.IMMEDIATE;

        if (!installTracked) {
            //Trigger install tracking once, after the first profile is received
            InstallTracker.scheduleWork();
            installTracked = true;
        }

        notifyListeners();
    }

    /**
     * Listener for one profile GET; completed lets only the first outcome count, and lets
     * beginRequest detach the fetch so that a late reply is ignored.
     */
    public class PendingFetch implements Response.Listener<CallerSetting>, Response.ErrorListener {

        public final ArrayList<QueuedCallback> callbacks = new ArrayList<>();
        public boolean completed = false;

        @Override
        public void onResponse(CallerSetting response) {
            if (!completed) {
                completed = true;

                // The profile is stored before the callbacks run, so a callback that calls
                // getProfile sees it unless an update has started.
                setProfile(response);

                for (final QueuedCallback callback : callbacks) {
                    if (callback.successCallback != null) {
                        callback.successCallback.onResponse(response);
                    }
                }
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            if (!completed) {
                completed = true;

                // An error leaves the cached profile as it was.
                for (final QueuedCallback callback : callbacks) {
                    if (callback.errorCallback != null) {
                        callback.errorCallback.onErrorResponse(error);
                    }
                }
            }
        }
    }

    /**
     * Wraps the caller's listeners so that endRequest always settles the batch before the caller
     * sees the outcome.
     */
    public class ProfileRequestCallback implements Response.Listener<SetResult>, Response.ErrorListener {

        public final Response.Listener<SetResult> successCallback;
        public final Response.ErrorListener errorCallback;

        public ProfileRequestCallback(final Response.Listener<SetResult> successCallback, final Response.ErrorListener errorCallback) {
            this.successCallback = successCallback;
            this.errorCallback = errorCallback;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // A network error counts as neither success nor rejected, so at settlement the cache
            // is dropped.
            endRequest(false, false, null, null);
            if (errorCallback != null) {
                errorCallback.onErrorResponse(error);
            }
        }

        @Override
        public void onResponse(SetResult response) {
            // Any status other than SUCCESS counts as rejected, so a single rejected reply without
            // updatedProfile keeps the cache.
            final boolean success = response.status == ResponseStatus.SUCCESS;
            final boolean rejected = response.status != ResponseStatus.SUCCESS;

            endRequest(success, rejected,
                    response.hasProfile() ? response.profile : null,
                    response.hasUpdatedProfile() ? response.updatedProfile : null);

            if (successCallback != null) {
                successCallback.onResponse(response);
            }
        }
    }
}

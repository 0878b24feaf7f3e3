/*
 * Static helpers grouped by concern: checks that throw with a message, header parsing for network
 * responses, context unwrapping and activity launches, and view work such as flip animations,
 * scrolling and recursive view search. None of them keep state between calls. The scroll and touch
 * helpers attach callbacks that run later on the UI thread.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.FragmentActivity;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.widget.BetterNetworkImageScalableView;
import com.android.volley.NetworkResponse;

import java.util.List;
import java.util.Map;

import zendesk.core.Zendesk;
import zendesk.support.Support;

/**
 * Assorted view, activity and response helpers.
 */
public final class UiUtils {
    /**
     * Not instantiable; only static members.
     */
    private UiUtils() {
    }

    // ---------------------------------------------------------------------------------------
    // Checks
    // ---------------------------------------------------------------------------------------

    public static <T> T checkNotNull(T reference, Object message) {
        // The message becomes text only when the check fails, via String.valueOf, so a null
        // message gives "null".
        if (reference == null) {
            throw new NullPointerException(String.valueOf(message));
        }
        return reference;
    }

    public static void checkArgument(boolean condition, Object message) {
        if (!condition) {
            throw new IllegalArgumentException(String.valueOf(message));
        }
    }

    public static void checkState(boolean condition, Object message) {
        if (!condition) {
            throw new IllegalStateException(String.valueOf(message));
        }
    }

    // ---------------------------------------------------------------------------------------
    // Responses
    // ---------------------------------------------------------------------------------------

    /**
     * The media type of a response, without parameters ("application/json; charset=utf-8" gives
     * "application/json"); null when the header is missing.
     */
    public static String getContentType(NetworkResponse response) {
        // A missing response or header map is treated like a missing header.
        if (response == null || response.headers == null) {
            return null;
        }
        String value = null;
        for (Map.Entry<String, String> header : response.headers.entrySet()) {
            // Header names are matched case-insensitively, and the first match wins.
            if ("Content-Type".equalsIgnoreCase(header.getKey())) {
                value = header.getValue();
                break;
            }
        }
        if (value == null) {
            return null;
        }
        int semicolon = value.indexOf(';');
        // Example: "text/html ; charset=utf-8" is cut at index 10 to "text/html ", then trimmed to
        // "text/html".
        return (semicolon >= 0 ? value.substring(0, semicolon) : value).trim();
    }

    // ---------------------------------------------------------------------------------------
    // Activities
    // ---------------------------------------------------------------------------------------

    /** The activity behind a (view's) context, unwrapping context wrappers; null when none. */
    public static FragmentActivity getActivity(Context context) {
        // Walks down getBaseContext until a FragmentActivity turns up. A plain Activity or the
        // application context ends the walk with null.
        while (context instanceof ContextWrapper) {
            if (context instanceof FragmentActivity) {
                return (FragmentActivity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Opens the feedback and support pages (the help centre configured for the support SDK) when
     * support is set up; otherwise nothing happens.
     */
    public static void openFeedback(Activity activity) {
        // Without an initialised support SDK it returns before reading any URL.
        if (!Support.INSTANCE.isInitialized()) {
            return;
        }
        String url = Zendesk.INSTANCE.getZendeskUrl();
        // An empty or null configured URL opens nothing.
        if (!TextUtils.isEmpty(url)) {
            Logger.startActivity(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    /**
     * Shows a remote-config background image (a path on the image server) in the activity's image
     * view, aligned as configured. An empty path leaves the view unchanged.
     */
    public static void setBackground(Activity activity, int imageViewId, String path, BetterNetworkImageScalableView.Alignment alignment) {
        View view = activity.findViewById(imageViewId);
        // A view of another type, or a missing view (null fails instanceof), also leaves things
        // unchanged.
        if (!(view instanceof BetterNetworkImageScalableView) || TextUtils.isEmpty(path)) {
            return;
        }
        BetterNetworkImageScalableView image = (BetterNetworkImageScalableView) view;
        // A null alignment keeps the view's current alignment.
        if (alignment != null) {
            image.setImageAlignment(alignment);
        }
        image.setImageUrl(ApiUrls.imageUrl(path), RbtPlusApplication.instance.getImageLoader());
    }

    // ---------------------------------------------------------------------------------------
    // Views
    // ---------------------------------------------------------------------------------------

    /**
     * Turns the flipper over to the child at the index: the shown side shrinks to an edge along
     * the direction's axis, then the new side grows from it. The listener gets the animation of
     * the new side.
     */
    public static void flipTo(ViewFlipper flipper, int index, Direction direction, int durationMillis, Animation.AnimationListener listener) {
        // Each half gets half the duration, at least 1 ms: 300 gives 150 each, and 1 gives 0,
        // which is raised to 1.
        long half = Math.max(1, durationMillis / 2);
        // Any direction other than TOP_BOTTOM, null included, scales along the x axis.
        boolean horizontal = direction != Direction.TOP_BOTTOM;
        Animation out = horizontal
                ? new ScaleAnimation(1f, 0f, 1f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
                : new ScaleAnimation(1f, 1f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        out.setDuration(half);
        out.setInterpolator(new AccelerateInterpolator());
        Animation in = horizontal
                ? new ScaleAnimation(0f, 1f, 1f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
                : new ScaleAnimation(1f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        in.setDuration(half);
        // The start offset holds the new side back until the old one has collapsed, so the two
        // halves run one after the other rather than together.
        in.setStartOffset(half);
        in.setInterpolator(new DecelerateInterpolator());
        // Only the incoming animation carries the listener, so its end marks the end of the whole
        // flip.
        in.setAnimationListener(listener);
        flipper.setOutAnimation(out);
        flipper.setInAnimation(in);
        // The animations are set before the child changes, since the flipper applies them at the
        // switch.
        flipper.setDisplayedChild(index);
    }

    /** Scrolls the scroll view so that the view (a descendant) is visible. */
    public static void scrollToView(final ScrollView scrollView, final View view) {
        // Posting runs the walk later on the UI thread, after the current pass, rather than during
        // the caller's code.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                int top = 0;
                View v = view;
                // Sums each ancestor's top up to the scroll view, which gives the view's offset
                // inside the scroll content. A view outside the scroll view sums up to the root
                // and stops at null.
                while (v != null && v != scrollView) {
                    top += v.getTop();
                    v = v.getParent() instanceof View ? (View) v.getParent() : null;
                }
                scrollView.smoothScrollTo(0, top);
            }
        });
    }

    /**
     * Lets a (terms) text inside a scroll view take its taps: a touch on it keeps the scroll view
     * from intercepting, so its links respond.
     */
    public static void bindScroll(final ScrollView scrollView, TextView textView) {
        textView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, android.view.MotionEvent event) {
                // Interception stays blocked while the finger is down and is released on ACTION_UP
                // or ACTION_CANCEL.
                scrollView.requestDisallowInterceptTouchEvent(event.getAction() != android.view.MotionEvent.ACTION_UP
                        && event.getAction() != android.view.MotionEvent.ACTION_CANCEL);
                // Returning false leaves the event to the text view, so its own link handling
                // still runs.
                return false;
            }
        });
    }

    /**
     * Adds the descendants of the group that are of the class (and carry the tag, when one is
     * given) to the list, in layout order.
     */
    @SuppressWarnings("unchecked")
    public static <V> void collectViewsByClass(ViewGroup group, List<V> result, Class<?> type, Object tag) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // The tag is compared with equals; a null tag matches any tag.
            if (type.isInstance(child) && (tag == null || tag.equals(child.getTag()))) {
                result.add((V) child);
            }
            // A matching group is still searched, so nested matches are collected too,
            // depth-first.
            if (child instanceof ViewGroup) {
                collectViewsByClass((ViewGroup) child, result, type, tag);
            }
        }
    }
}

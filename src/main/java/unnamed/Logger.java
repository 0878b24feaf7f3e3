/*
 * Stateless static helpers shared by the screens. addExtras sets or carries over the
 * activation-source extras on an intent. startActivity is the guarded launcher that openStorePage,
 * shareText and other callers rely on, and its boolean result drives their fallbacks.
 * resolveIntent turns links into intents, and linkify turns HTML links in a TextView into keyed
 * click callbacks.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;

/**
 * App-wide static helpers for logging caught errors and for launching screens: the activation
 * source extras ("source", "sourceInfo", "sourceIsGlobal") that follow the user from a promotion,
 * deep link or shop into the purchase and subscribe requests, deep-link resolution, sharing,
 * notification channels and phone-state permission checks.
 */
public final class Logger {
    /**
     * Log tag for every message written here.
     */
    public static final String TAG = "RbtPlus";

    public static final String EXTRA_SOURCE = "source";
    public static final String EXTRA_SOURCE_INFO = "sourceInfo";
    public static final String EXTRA_SOURCE_IS_GLOBAL = "sourceIsGlobal";

    /** The app's own link scheme, as used by the server pages and the drawer/tiles. */
    public static final String APP_SCHEME = "rbtplus";

    private Logger() {
    }

    /** Receives the clicks on the links that {@link #linkify} makes clickable. */
    public interface LinkClickListener {
        void onLinkClick(View widget, String link);
    }

    // ---------------------------------------------------------------------------------------
    // Errors
    // ---------------------------------------------------------------------------------------

    /**
     * Logs a caught exception and records it with the crash reporter as a non-fatal error.
     */
    public static void logException(Throwable e) {
        // Null is ignored, so callers can pass any caught value without checking it.
        if (e == null) {
            return;
        }
        Log.w(TAG, "caught exception", e);
        CrashReporter.getInstance().recordException(e);
    }

    // ---------------------------------------------------------------------------------------
    // Activation source extras
    // ---------------------------------------------------------------------------------------

    /**
     * Puts the activation source on a screen intent. A given source is written together with its
     * info and whether it stays global (follows the user through the next screens). Without a
     * source and with global set, the source of the calling activity is carried over when that
     * one is global too. The intent is returned; nothing is started.
     */
    public static Intent addExtras(Intent intent, boolean global, Context context, ContentType source, String sourceInfo) {
        if (intent == null) {
            return null;
        }
        if (source != null) {
            // An explicit source always replaces one already on the intent.
            intent.putExtra(EXTRA_SOURCE, source);
            if (sourceInfo != null) {
                intent.putExtra(EXTRA_SOURCE_INFO, sourceInfo);
            } else {
                // A null info clears any stale info, so an old info never pairs with a new source.
                intent.removeExtra(EXTRA_SOURCE_INFO);
            }
            intent.putExtra(EXTRA_SOURCE_IS_GLOBAL, global);
        } else if (global && context instanceof Activity) {
            Intent current = ((Activity) context).getIntent();
            // All must hold: the current screen's source is global and present, and the target has
            // no source yet, so an explicit earlier source is never overwritten.
            if (current != null && current.getBooleanExtra(EXTRA_SOURCE_IS_GLOBAL, false)
                    && current.getSerializableExtra(EXTRA_SOURCE) != null && !intent.hasExtra(EXTRA_SOURCE)) {
                // Copied as the same Serializable value that was stored.
                intent.putExtra(EXTRA_SOURCE, current.getSerializableExtra(EXTRA_SOURCE));
                String info = current.getStringExtra(EXTRA_SOURCE_INFO);
                if (info != null) {
                    intent.putExtra(EXTRA_SOURCE_INFO, info);
                }
                // Marked global again so the source keeps following the user to the next screen.
                intent.putExtra(EXTRA_SOURCE_IS_GLOBAL, true);
            }
        }
        return intent;
    }

    // ---------------------------------------------------------------------------------------
    // Starting screens
    // ---------------------------------------------------------------------------------------

    /**
     * Starts the intent, logging instead of crashing when nothing can handle it.
     */
    public static boolean startActivity(Context context, Intent intent) {
        if (context == null || intent == null) {
            return false;
        }
        try {
            if (!(context instanceof Activity)) {
                // A non-Activity context has no task to launch into, and the platform refuses the
                // start without FLAG_ACTIVITY_NEW_TASK; the caller's intent is changed in place.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            logException(e);
            return false;
        }
    }

    /**
     * Turns a link into an intent. Links of the app's own scheme (and relative paths, which are
     * taken as app links) become the intent of their screen (null when no screen has that link);
     * web links open in a browser. Null or empty gives null.
     */
    public static Intent resolveIntent(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        // Trimmed first, so surrounding spaces do not break the scheme test.
        String link = url.trim();
        Uri uri = Uri.parse(link);
        if (uri.getScheme() == null) {
            // A leading slash is dropped before the app scheme is prefixed, so "/shop" and "shop"
            // resolve to the same link.
            uri = Uri.parse(APP_SCHEME + "://" + (link.startsWith("/") ? link.substring(1) : link));
        }
        // With a null context even app-scheme links fall through to a plain ACTION_VIEW intent.
        if (APP_SCHEME.equals(uri.getScheme()) && context != null) {
            return com.altarel.mobile.android.rbtplus.ui.activity.DeepLinkSwitchBoardActivity.resolveIntent(uri, context);
        }
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    /**
     * Opens the app's page in the store app, or in the browser when there is no store app.
     */
    public static void openStorePage(Activity activity) {
        String packageName = activity.getPackageName();
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // The browser fallback runs only when no app handles the market scheme.
        if (!startActivity(activity, market)) {
            startActivity(activity, new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Opens the system share chooser for a text.
     */
    public static void shareText(Activity activity, String mimeType, String text, String subject, String chooserTitle) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType(mimeType);
        send.putExtra(Intent.EXTRA_TEXT, text);
        // The subject is optional; without one, only the text is sent.
        if (subject != null) {
            send.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        // A chooser makes the user pick an app every time; the launch result is not reported to
        // the caller.
        startActivity(activity, Intent.createChooser(send, chooserTitle));
    }

    // ---------------------------------------------------------------------------------------
    // Notifications and permissions
    // ---------------------------------------------------------------------------------------

    /**
     * Creates the notification channel (Android 8 and later; harmless when it exists).
     */
    public static void createNotificationChannel(Context context, String channelId, CharSequence name) {
        // Channels exist only from Android 8; on older versions this does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // An existing channel is left as it is, so a different name passed later does not
            // rename it.
            if (manager != null && manager.getNotificationChannel(channelId) == null) {
                manager.createNotificationChannel(new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
    }

    public static boolean hasPhoneStatePermission(Context context) {
        // A null context counts as no permission.
        return context != null && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }

    // ---------------------------------------------------------------------------------------
    // Links in texts
    // ---------------------------------------------------------------------------------------

    /**
     * Makes the links of an HTML text clickable. Each link's href is its key; only the keys that
     * the setting enables stay links (an empty setting enables all), the others become plain text.
     * A click calls the listener with the key. With underline false the links are drawn without
     * an underline.
     */
    public static void linkify(TextView textView, boolean underline, RemoteConfig.StringListSetting enabledItems, final LinkClickListener listener) {
        if (textView == null) {
            return;
        }
        CharSequence text = textView.getText();
        // Text that already carries URL spans is used as it is; otherwise its plain string is
        // parsed as HTML, which drops any other styling spans.
        Spanned html = text instanceof Spanned && ((Spanned) text).getSpans(0, text.length(), URLSpan.class).length > 0
                ? (Spanned) text : Html.fromHtml(text.toString());
        // A missing setting enables every link, like an empty one.
        List<String> enabled = enabledItems != null ? enabledItems.getValue() : null;
        SpannableStringBuilder result = new SpannableStringBuilder(html);
        // getSpans returns an array, so removing spans inside the loop does not disturb the
        // iteration.
        for (URLSpan span : result.getSpans(0, result.length(), URLSpan.class)) {
            final String key = span.getURL();
            // Positions are read before removeSpan, because a removed span no longer reports its
            // range.
            int start = result.getSpanStart(span);
            int end = result.getSpanEnd(span);
            result.removeSpan(span);
            // A disabled link keeps its text but loses its span, so it reads as plain text.
            if (enabled == null || enabled.isEmpty() || enabled.contains(key)) {
                final boolean drawUnderline = underline;
                result.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        if (listener != null) {
                            listener.onLinkClick(widget, key);
                        }
                    }

                    @Override
                    public void updateDrawState(android.text.TextPaint ds) {
                        super.updateDrawState(ds);
                        // Runs after super, which turns underlining on, so this flag has the final
                        // say.
                        ds.setUnderlineText(drawUnderline);
                    }
                }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        textView.setText(result);
        // Without LinkMovementMethod, the TextView never calls ClickableSpan.onClick.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}

/*
 * Builds one TextView text from up to three string resources, with the middle part as an
 * underlined ClickableSpan that calls the listener with its key. LinkMovementMethod on the view is
 * what routes touches to the span. The nested listener interface adapts Logger.LinkClickListener
 * so that screens can override either callback.
 */
package unnamed;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

/**
 * Makes links in the texts of the login, subscription and tone pages clickable. A link carries a
 * key (for the terms texts "TERMSANDCONDITIONS", "WITHDRAW", ...) that is handed to the
 * {@link LinkClickListener} when the link is tapped; the screen decides what to open.
 */
public final class TermsLinkifier {

    private TermsLinkifier() {
    }

    /**
     * Receives the taps on the links. Screens implement one of the two methods: a tap is reported
     * to {@link #onLinkClick}, which by default passes it on to {@link #onLinkClicked}.
     */
    public interface LinkClickListener extends Logger.LinkClickListener {
        @Override
        default void onLinkClick(View widget, String link) {
            onLinkClicked(widget, link);
        }

        default void onLinkClicked(View widget, String link) {
        }
    }

    /**
     * Sets the text of the view to prefix + link + suffix, taken from string resources (0 leaves a
     * part out), where the link part is clickable and reports the given key (which may be null:
     * the listener then tells the links apart by their view).
     */
    public static void linkify(TextView view, String key, int prefixResId, int linkResId, int suffixResId, final Logger.LinkClickListener listener) {
        // A null view makes the whole call a no-op.
        if (view == null) {
            return;
        }
        final Context context = view.getContext();
        final SpannableStringBuilder text = new SpannableStringBuilder();

        if (prefixResId != 0) {
            text.append(context.getText(prefixResId));
        }

        // Without a link resource, the key itself becomes the link text; if that is null or empty
        // too, no span is added and only the prefix and suffix remain.
        final CharSequence linkText = linkResId != 0 ? context.getText(linkResId) : key;
        if (!TextUtils.isEmpty(linkText)) {
            // A space is inserted only when the prefix ends in a non-space character, so "Accept"
            // plus "Terms" reads "Accept Terms", while a prefix ending in a space is left as it
            // is.
            if (text.length() > 0 && !Character.isWhitespace(text.charAt(text.length() - 1))) {
                text.append(' ');
            }
            final int start = text.length();
            text.append(linkText);
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps the span from growing over the suffix appended next.
            text.setSpan(new KeySpan(key, listener), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (suffixResId != 0) {
            final CharSequence suffix = context.getText(suffixResId);
            // The separating space goes only before a letter or digit, so a suffix starting with
            // "." or "," sits right after the link.
            if (text.length() > 0 && suffix.length() > 0 && !Character.isWhitespace(suffix.charAt(0))
                    && Character.isLetterOrDigit(suffix.charAt(0))) {
                text.append(' ');
            }
            text.append(suffix);
        }

        view.setText(text);
        // Without this movement method the span is drawn, but taps never reach onClick.
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /** Clickable part of a text that reports its key. */
    public static final class KeySpan extends ClickableSpan {
        public final String key;
        public final Logger.LinkClickListener listener;

        public KeySpan(String key, Logger.LinkClickListener listener) {
            this.key = key;
            this.listener = listener;
        }

        @Override
        public void onClick(View widget) {
            // With a null listener the link still looks tappable but reports nothing.
            if (listener != null) {
                listener.onLinkClick(widget, key);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(true);
        }
    }
}

/*
 * Builds an invite text with a store link and offers it first as a text message, then through the
 * share sheet if nothing handles the message.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.vodafone.android.app.rbt.R;

/**
 * Invites a friend to the app: opens the messaging app with a text message to the friend's number
 * that holds the share text from remote config ("shareApp.popUp.share.content") and a store link
 * whose install referrer names this invite (utm_source=invite, utm_campaign=&lt;the inviter's
 * account id&gt;; the install tracking of the new user reports it). Without a messaging app the
 * text goes to the system share sheet instead.
 */
public class InviteSender {
    public static final String STORE_URL = "https://play.google.com/store/apps/details";

    /**
     * Created lazily; getInstance is synchronized, so concurrent first calls still create only one
     * instance.
     */
    private static InviteSender instance;

    public static synchronized InviteSender getInstance() {
        if (instance == null) {
            instance = new InviteSender();
        }
        return instance;
    }

    public void sendInvite(ContactTiles.ContactInfo contact, Activity activity, String accountId) {
        // Without a contact or activity, nothing is tracked and nothing opens.
        if (contact == null || activity == null) {
            return;
        }
        final String number = contact.number;
        final String text = buildInviteText(activity, accountId);

        AnalyticsTracker.getInstance().trackEvent(R.string.tracker_common_invite_event);

        // Uri.encode escapes characters such as + and spaces in the number; a null number gives an
        // empty recipient.
        final Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(number == null ? "" : number)));
        sms.putExtra("sms_body", text);
        // Logger.startActivity returns false when no app takes the intent, which is the only case
        // that falls back to sharing.
        if (!Logger.startActivity(activity, sms)) {
            // The remote-config subject is passed along; the chooser title comes from resources.
            Logger.shareText(activity, "text/plain", text, RemoteConfig.shareAppPopUpShareSubject.getValue(),
                    activity.getString(R.string.share_app_chooser_text));
        }
    }

    /** The invite message: the configured share text followed by the store link. */
    public String buildInviteText(Activity activity, String accountId) {
        final String link = buildInviteLink(activity.getPackageName(), accountId);
        final String content = RemoteConfig.shareAppPopUpShareContent.getValue();
        // An empty configured text leaves only the link, with no leading space.
        return TextUtils.isEmpty(content) ? link : content + " " + link;
    }

    /** Store link of the app whose install referrer names the invite and the inviter. */
    public static String buildInviteLink(String packageName, String accountId) {
        final StringBuilder referrer = new StringBuilder("utm_source=invite&utm_medium=sms");
        if (!TextUtils.isEmpty(accountId)) {
            // The account id is encoded here and the whole referrer again by appendQueryParameter,
            // so "a b" becomes a%20b and then a%2520b in the link; the referrer decodes back to a
            // query string.
            referrer.append("&utm_campaign=").append(Uri.encode(accountId));
        }
        // The package name is the id parameter, so every build variant links to its own store
        // page.
        return Uri.parse(STORE_URL).buildUpon()
                .appendQueryParameter("id", packageName)
                .appendQueryParameter("referrer", referrer.toString())
                .build().toString();
    }
}

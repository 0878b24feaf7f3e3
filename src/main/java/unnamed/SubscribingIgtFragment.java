/*
 * Changes only the selection step and page name of the special greeting list. A picked greeting is
 * queued and set as the request's greeting in PlaybackState, then the subscribe screen opens with
 * that state.
 */
package unnamed;

import android.content.Intent;

import com.altarel.mobile.android.rbtplus.ui.activity.SubscribeActivity;

/**
 * Special "select greeting" flow while the user is subscribing (intro links rbtplus://selectIgt
 * and rbtplus://promotion): the same list of special greetings as SpecialSelectIgtFragment, but
 * the chosen greeting becomes the greeting of the pending subscription (PlaybackState's dummy
 * profile, with the standard ringback tone) and the subscribe page opens for it.
 */
public class SubscribingIgtFragment extends SpecialSelectIgtFragment {

    @Override
    public void onIgtSelected(Models.Tone igt) {
        // The greeting is queued before the intent is built from PlaybackState.currentState.
        PlaybackState.queueTrack(igt);
        PlaybackState.replaceRequest(null, igt.getId());

        BaseActivity activity = getHostActivity();
        Intent intent = SubscribeActivity.createIntent(activity, PlaybackState.currentState, "");
        // Before the activity starts, the intent is tagged for logging as subscription content
        // from the "selectIgt" source.
        Logger.addExtras(intent, true, activity, ContentType.SUBSCRIPTION, "selectIgt");
        startActivity(intent);
    }

    @Override
    public String getPageName() {
        return "subscribingIgt";
    }
}

/*
 * Shows alert dialogs whose title, message, layout, buttons, page name and cancel behaviour are
 * all read from the fragment's arguments Bundle, which PopupBuilder fills beforehand.
 * onCreateDialog turns those keys into an AlertDialog whose buttons all report to onClick, and
 * onCancel maps a cancel onto one of those buttons or onto finishing the activity. onClick lets
 * only the first click through, tracks it, then runs the stored PopupAction: nothing, finish,
 * exit, a subclass hook or a PopupListener callback. The key strings written by PopupBuilder and
 * the static helpers must match the ones read here.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.altarel.mobile.android.rbtplus.ui.activity.ExitApplicationActivity;
import com.vodafone.android.app.rbt.R;

import java.util.Map;

/**
 * Alert dialog fragment built only from its arguments Bundle, so a recreated fragment rebuilds the
 * same dialog. Each button's behaviour is a PopupAction stored under "positiveAction",
 * "negativeAction" or "neutralAction".
 */
public class PopupDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {
    /**
     * Set by the first handled click and kept across recreation, so later clicks are ignored even
     * after a rotation.
     */
    public boolean hasPreviousClickEvent = false;
    /**
     * Null unless a subclass creates one and attaches it to its inputs, so that edits call
     * updateButtons.
     */
    public ChangeWatcher changeWatcher = null;

    /**
     * Starts a builder over a fresh empty Bundle, which build hands to the new fragment.
     */
    public static PopupBuilder newBuilder() {
        return new PopupBuilder(new Bundle());
    }

    /**
     * The builder writes into the given Bundle itself, so its existing keys are kept and count in
     * the title, message and page-name conflict checks.
     */
    public static PopupBuilder newBuilderWithArgs(Bundle arguments) {
        return new PopupBuilder(arguments);
    }

    /**
     * Generic error popup with the common title and message and one OK button that only dismisses;
     * back press does the same.
     */
    public static void showErrorDialog(FragmentManager fm) {
        showErrorDialogWithTitle(R.string.common_error_popup_message, R.string.tracker_common_error_popup, fm);
    }

    /**
     * Common error title with a message and page name chosen by the caller; OK only dismisses.
     */
    public static void showErrorDialogWithTitle(int messageId, int pageNameId, FragmentManager fragmentManager) {
        showErrorDialogWithAction(R.string.common_error_popup_title, messageId, PopupAction.DISMISS, pageNameId, fragmentManager);
    }

    /**
     * The dialog has only a negative button, and cancelling is mapped to it. Back press or cancel
     * therefore runs onclickAction too.
     */
    public static void showErrorDialogWithAction(int titleId, int messageId, PopupAction onclickAction, int pageNameId, FragmentManager fragmentManager) {
        PopupBuilder builder = newBuilder();
        builder.setTitle(titleId);
        builder.setMessage(messageId);
        builder.setCancelAction(DialogButton.NEGATIVE);
        // Written straight into the Bundle. The key names must match the ones onClick and
        // onCreateDialog read.
        builder.args.putSerializable("negativeAction", onclickAction);
        builder.args.putInt("negativeId", R.string.common_error_popup_button_ok);
        builder.setPageNameId(pageNameId);
        PopupDialogFragment dialog = builder.build();
        dialog.show(fragmentManager, "errorDialog");
    }

    /**
     * Differs from showErrorDialogWithAction only in taking the message as text instead of a
     * resource id.
     */
    public static void showErrorMessageDialog(int titleId, CharSequence messageText, PopupAction onclickAction, int pageNameId, FragmentManager fragmentManager) {
        PopupBuilder builder = newBuilder();
        builder.setTitle(titleId);
        builder.setMessage(messageText);
        builder.setCancelAction(DialogButton.NEGATIVE);
        builder.args.putSerializable("negativeAction", onclickAction);
        builder.args.putInt("negativeId", R.string.common_error_popup_button_ok);
        builder.setPageNameId(pageNameId);
        PopupDialogFragment dialog = builder.build();
        dialog.show(fragmentManager, "errorDialog");
    }

    /**
     * Empty in this class; a subclass overrides it to adjust the builder each time the dialog is
     * created, recreation included.
     */
    public void configureDialog(AlertDialog.Builder builder) {
    }

    @Override
    public final String getPageName() {
        // An explicit "pageName" wins over "pageNameId". With neither key, the common alert page
        // name is used.
        Bundle arguments = getArguments();
        if (arguments.containsKey("pageName")) {
            return arguments.getString("pageName");
        }

        if (arguments.containsKey("pageNameId")) {
            return getString(arguments.getInt("pageNameId"));
        }

        return getString(R.string.tracker_common_alert);
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Maps a cancel to the button named by "cancelAction". Null, IGNORE and DISMISS do nothing
        // here.
        DialogButton action = (DialogButton) getArguments().getSerializable("cancelAction");

        if (action == null) {
            return;
        }

        switch (action) {
            case IGNORE:
                break;
            case POSITIVE:
                // The forwarded click goes through the one-click guard in onClick, so a cancel
                // after a handled click does nothing.
                onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                break;
            case NEGATIVE:
                onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                break;
            case NEUTRAL:
                onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
                break;
            // FINISH ends the activity directly without going through onClick, so no click is
            // tracked and the one-click guard is neither checked nor set.
            case FINISH:
                BaseActivity activity = getBaseActivity();
                if (activity != null) {
                    activity.finish();
                }
                break;
        }
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // With no activity attached, the click is dropped before the guard flag is set. A later
        // click can still be handled.
        BaseActivity activity = getBaseActivity();
        if (null == activity) {
            return;
        }
        // prevent any previous click events
        if (hasPreviousClickEvent) {
            return;
        } else {
            // The flag is set before tracking and before the action lookup, so even a click whose
            // button has no action uses up the guard.
            hasPreviousClickEvent = true;
        }
        // track click, get action
        String propertyName;

        // Every button other than negative and positive is tracked and routed as neutral.
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                trackClick(R.string.tracker_common_alert_negative);
                propertyName = "negativeAction";
                break;
            case DialogInterface.BUTTON_POSITIVE:
                trackClick(R.string.tracker_common_alert_positive);
                propertyName = "positiveAction";
                break;
            default:
                trackClick(R.string.tracker_common_alert_neutral);
                propertyName = "neutralAction";
                break;
        }

        Bundle arguments = getArguments();
        // Read from the arguments at click time, so a recreated fragment runs the same action the
        // builder stored.
        PopupAction action = (PopupAction) arguments.getSerializable(propertyName);
        // A button with no stored action is only tracked.
        if (action == null) {
            return;
        }

        switch (action) {
            // Nothing more to do here; AlertDialog closes itself after a button click.
            case DISMISS:
                break;
            case FINISH:
                activity.finish();
                break;
            case EXIT:
                ExitApplicationActivity.startExit(activity);
                break;
            // Picks the overridable hook by the button actually pressed. An unknown button code
            // calls no hook.
            case SUBCLASS:
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        onNegativeClick();
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        onPositiveClick();
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        onNeutralClick();
                        break;
                }
                break;
            case CALLBACK:
                Object callback;
                // The listener is found by the tag from setFragmentListener, so it survives
                // recreation. Without a tag the host activity is used. A target that does not
                // implement PopupListener is silently skipped.
                String fragmentTag = arguments.getString("fragmentTag");

                if (fragmentTag != null) {
                    // findFragmentByTag gives null when no fragment has that tag, and null fails
                    // the instanceof check below, so the result is then dropped.
                    callback = requireFragmentManager().findFragmentByTag(fragmentTag);
                } else {
                    callback = activity;
                }

                // The listener gets this fragment, the raw button code and this dialog's tag, so
                // one listener can tell several dialogs apart by tag.
                if (callback instanceof PopupListener) {
                    ((PopupListener) callback).onDialogResult(this, which, getTag());
                }

                break;
        }
    }

    /**
     * Called only when the positive button's stored action is SUBCLASS; empty here.
     */
    public void onPositiveClick() {
    }

    /**
     * Called only when the negative button's stored action is SUBCLASS; empty here.
     */
    public void onNegativeClick() {
    }

    /**
     * Called only for the neutral button with a SUBCLASS action; empty here.
     */
    public void onNeutralClick() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreateDialog after recreation.
        outState.putBoolean("hasPreviousClickEvent", hasPreviousClickEvent);
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // Restore the one-click guard before the new dialog can deliver clicks.
        if (savedInstanceState != null) {
            hasPreviousClickEvent = savedInstanceState.getBoolean("hasPreviousClickEvent");
        }

        Bundle arguments = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        // getCharSequence gives null when no title text was stored, so the resource id branch is
        // tried next.
        CharSequence titleText = arguments.getCharSequence("titleText");

        // Literal text takes precedence over the resource id. The builder refuses to set both.
        if (titleText != null) {
            builder.setTitle(titleText);
        } else if (arguments.containsKey("titleId")) {
            builder.setTitle(arguments.getInt("titleId"));
        }

        CharSequence messageText = arguments.getCharSequence("messageText");

        if (messageText != null) {
            builder.setMessage(messageText);
        } else if (arguments.containsKey("messageId")) {
            int messageId = arguments.getInt("messageId");
            builder.setMessage(messageId);
        }

        // 0 means no custom layout.
        int layoutId = arguments.getInt("layoutId", 0);

        if (layoutId != 0) {
            int htmlLinksTextViewId = arguments.getInt("clickableHtmlLinksTextViewId", 0);

            // When a TextView inside needs LinkMovementMethod so its links respond to taps, the
            // layout is inflated here. Otherwise only its id is passed and the dialog inflates it.
            // This path needs an attached BaseActivity.
            if (htmlLinksTextViewId != 0) {
                // The id passed to setClickableHtmlLinksTextViewId must name a TextView in this
                // layout, since the movement method is set on the found view.
                View root = getBaseActivity().getLayoutInflater().inflate(layoutId, null);
                TextView htmlLinksTextView = root.findViewById(htmlLinksTextViewId);
                htmlLinksTextView.setMovementMethod(LinkMovementMethod.getInstance());
                builder.setView(root);
            } else {
                builder.setView(layoutId);
            }
        }

        // The subclass hook runs after title, message and view are set and before the buttons. A
        // button with a nonzero id below overrides whatever the hook set for it.
        configureDialog(builder);

        // A button appears only when its label id is nonzero. Every button reports to this
        // fragment's onClick.
        int positiveId = arguments.getInt("positiveId", 0);

        if (positiveId != 0) {
            builder.setPositiveButton(positiveId, this);
        }

        int negativeId = arguments.getInt("negativeId", 0);

        if (negativeId != 0) {
            builder.setNegativeButton(negativeId, this);
        }

        int neutralId = arguments.getInt("neutralId", 0);

        if (neutralId != 0) {
            builder.setNeutralButton(neutralId, this);
        }

        // The dialog's own cancelable flag comes from DialogFragment, set earlier by applyTo.
        Dialog dialog = builder.create();

        // Cancelling by touching outside is opt-in, even for a cancelable dialog. It defaults to
        // false.
        if (isCancelable()) {
            dialog.setCanceledOnTouchOutside(arguments.getBoolean("allowCancelByTouchOutside", false));
        }

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // mDialog can be null, so the colour is applied only when a dialog and a negative button
        // exist.
        AlertDialog alertDialog = (AlertDialog) getDialog();
        Button cancelButton;
        if (alertDialog != null) {
            cancelButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (cancelButton != null) {
                int color = ContextCompat.getColor(cancelButton.getContext(), R.color.alert_cancel_button_text);
                cancelButton.setTextColor(color);
            }
        }
        // Runs after the dialog's buttons exist, so subclasses can enable or disable them here.
        // ChangeWatcher calls it again on input changes.
        updateButtons();
    }

    /**
     * Empty in this class, so without an override the buttons keep their default enabled state.
     */
    public void updateButtons() {

    }

    @Override
    public Map<String, Object> getAnalyticsParams() {
        // These dialogs add no analytics parameters of their own.
        return null;
    }

    /**
     * Implemented by the activity or the tagged fragment that should receive CALLBACK clicks;
     * button is a DialogInterface.BUTTON_* code.
     */
    public interface PopupListener {
        void onDialogResult(PopupDialogFragment dialog, int button, String tag);
    }

    /**
     * What a cancel does: IGNORE and DISMISS add nothing, FINISH ends the activity, and the three
     * button values replay that button's click.
     */
    public enum DialogButton {IGNORE, DISMISS, FINISH, POSITIVE, NEGATIVE, NEUTRAL}

    /**
     * What a button click does: DISMISS nothing beyond closing, FINISH ends the activity, EXIT
     * calls ExitApplicationActivity.startExit, CALLBACK informs a PopupListener, SUBCLASS calls
     * the matching on…Click hook.
     */
    public enum PopupAction {DISMISS, FINISH, EXIT, CALLBACK, SUBCLASS}

    /**
     * Collects dialog arguments. For title, message and page name, the text setter and the
     * resource id setter exclude each other and throw IllegalStateException if both are used.
     */
    public static final class PopupBuilder {
        /**
         * Handed to setArguments in applyTo; the static error helpers also write keys into it
         * directly.
         */
        public final Bundle args;
        /**
         * Not stored in the Bundle; it reaches the fragment only through setCancelable in applyTo.
         */
        public boolean cancelable = false;

        public PopupBuilder(Bundle arguments) {
            this.args = arguments;
        }

        /**
         * Always creates a plain PopupDialogFragment; for a subclass, call applyTo on its instance
         * instead.
         */
        public PopupDialogFragment build() {
            PopupDialogFragment dialog = new PopupDialogFragment();
            applyTo(dialog);
            return dialog;
        }

        /**
         * Also configures a subclass instance. Cancelability follows the cancel action and is
         * pushed to an already created dialog as well.
         */
        public PopupDialogFragment applyTo(PopupDialogFragment dialog) {
            dialog.setCancelable(cancelable);

            Dialog actualDialog = dialog.getDialog();

            if (actualDialog != null) {
                actualDialog.setCancelable(cancelable);
            }

            dialog.setArguments(args);
            return dialog;
        }

        public PopupBuilder setFragmentListener(PopupListener listener) {
            // The listener must be a Fragment, and only its tag is stored. A fragment without a
            // tag stores null, and clicks then go to the activity.
            args.putString("fragmentTag", ((Fragment) listener).getTag());
            return this;
        }

        /**
         * With no layout id, or 0, the dialog shows no custom view.
         */
        public PopupBuilder setLayoutId(int layoutId) {
            args.putInt("layoutId", layoutId);
            return this;
        }

        public PopupBuilder setCancelAction(DialogButton cancelAction) {
            args.putSerializable("cancelAction", cancelAction);
            // Any action other than IGNORE, DISMISS included, makes the dialog cancelable. Without
            // this call it stays non-cancelable.
            cancelable = cancelAction != DialogButton.IGNORE;
            return this;
        }

        /**
         * Example: setMessage(R.string.x) followed by setMessage("text") throws, while calling the
         * same setter twice just overwrites the value.
         */
        public PopupBuilder setMessage(int messageId) {
            if (args.containsKey("messageText")) {
                throw new IllegalStateException("cannot use setMessage(int) and setMessage(CharSequence) on the same builder");
            }

            args.putInt("messageId", messageId);
            return this;
        }

        public PopupBuilder setPageNameId(int pageNameId) {
            if (args.containsKey("pageName")) {
                throw new IllegalStateException("cannot use setPageNameId() and setPageName() on the same builder");
            }

            args.putInt("pageNameId", pageNameId);
            return this;
        }

        public PopupBuilder setMessage(CharSequence messageText) {
            if (args.containsKey("messageId")) {
                throw new IllegalStateException("cannot use setMessage(int) and setMessage(CharSequence) on the same builder");
            }

            args.putCharSequence("messageText", messageText);
            return this;
        }

        public PopupBuilder setTitle(int titleId) {
            if (args.containsKey("titleText")) {
                throw new IllegalStateException("cannot use setTitle(int) and setTitle(CharSequence) on the same builder");
            }

            args.putInt("titleId", titleId);
            return this;
        }

        public PopupBuilder setTitle(CharSequence titleText) {
            if (args.containsKey("titleId")) {
                throw new IllegalStateException("cannot use setTitle(int) and setTitle(CharSequence) on the same builder");
            }

            args.putCharSequence("titleText", titleText);
            return this;
        }

        /** A layout whose TextView with the given id shows HTML links that respond to taps. */
        public PopupBuilder setClickableHtmlLinksTextViewId(int textViewId) {
            args.putInt("clickableHtmlLinksTextViewId", textViewId);
            return this;
        }

        /**
         * A label id of 0 stores the action but shows no button, because onCreateDialog adds a
         * button only for a nonzero label.
         */
        public PopupBuilder setPositive(PopupAction action, int labelId) {
            args.putSerializable("positiveAction", action);
            args.putInt("positiveId", labelId);
            return this;
        }

        public PopupBuilder setNegative(PopupAction action, int labelId) {
            args.putSerializable("negativeAction", action);
            args.putInt("negativeId", labelId);
            return this;
        }

        public PopupBuilder setNeutral(PopupAction action, int labelId) {
            args.putSerializable("neutralAction", action);
            args.putInt("neutralId", labelId);
            return this;
        }

        /**
         * Read only when the dialog is cancelable, that is after setCancelAction with anything but
         * IGNORE.
         */
        public PopupBuilder setAllowCancelByTouchOutside(boolean allow) {
            args.putBoolean("allowCancelByTouchOutside", allow);
            return this;
        }

        public PopupBuilder setPageName(String pageName) {
            if (args.containsKey("pageNameId")) {
                throw new IllegalStateException("cannot use setPageNameId() and setPageName() on the same builder");
            }
            args.putString("pageName", pageName);
            return this;
        }

        /**
         * CALLBACK results go to this fragment: only its tag is stored, so the dialog finds it
         * again after recreation. A fragment without tag leaves the results to the activity.
         */
        public PopupBuilder setTarget(Fragment fragment) {
            // Like setFragmentListener, but it takes any Fragment; whether that fragment
            // implements PopupListener is checked only at click time.
            args.putString("fragmentTag", fragment.getTag());
            return this;
        }
    }

    /**
     * Attach to checkboxes and text fields so every change re-evaluates the buttons via
     * updateButtons().
     */
    public class ChangeWatcher implements CompoundButton.OnCheckedChangeListener, TextWatcher {
        /**
         * An inner class, so it must be created from a PopupDialogFragment instance and calls that
         * fragment's updateButtons.
         */
        public ChangeWatcher() {
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            // Every toggle re-evaluates the buttons with the new checked state already applied.
            updateButtons();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs once per edit after the text has changed, so updateButtons sees the new
            // content.
            updateButtons();
        }
    }
}

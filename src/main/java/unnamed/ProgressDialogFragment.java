/*
 * Shows and dismisses one progress dialog that is found again by a fixed tag. showProgress stores
 * the message string id in the fragment arguments, sets the title and tracking page through a
 * PopupBuilder, and shows the dialog under TAG. dismissProgressDialog looks the dialog up by that
 * same tag. On recreation, onCreate restores progressText from the state saved by
 * onSaveInstanceState, and configureDialog prefers that value over the argument when it fills the
 * inflated layout.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.vodafone.android.app.rbt.R;

public class ProgressDialogFragment extends PopupDialogFragment {
   private static final String TAG = "progressDialog";
   private static final String PROGRESS_TEXT = "fragment.progressText";
   public TextView progressTextView;
   public int progressText;


   public static void showProgress(int titleId, int progressId, FragmentManager manager) {
      final Bundle bundle = new Bundle();
      bundle.putInt(PROGRESS_TEXT, progressId);
      final PopupBuilder builder = newBuilderWithArgs(bundle);
      builder.setTitle(titleId);
      builder.setPageNameId(R.string.tracker_common_progress_popup);
      final ProgressDialogFragment fragment = new ProgressDialogFragment();
      builder.applyTo(fragment);
      fragment.show(manager, TAG);
   }

   public static void dismissProgressDialog(FragmentManager fragmentManager) {
      final DialogFragment dialog = (DialogFragment) fragmentManager.findFragmentByTag(TAG);
      if (dialog != null) {
         // dismissAllowingStateLoss lets this run after the host has saved its state, where a
         // plain dismiss would throw.
         dialog.dismissAllowingStateLoss();
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      if (savedInstanceState != null) {
         // A missing key gives -1, which configureDialog treats as unset because it accepts only
         // positive ids.
         progressText = savedInstanceState.getInt("progressText", -1);
      }
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      outState.putInt("progressText", progressText);
   }

   @Override
   public void configureDialog(AlertDialog.Builder parameters) {
      final View progressView = LayoutInflater.from(requireContext()).inflate(R.layout.dialogue_progress_common, null);
      progressTextView = progressView.findViewById(R.id.progress_text);
      // For example, if progressText is 0 and the argument holds 5, textId is 5, while a restored
      // positive progressText overrides the argument; a result of 0 leaves the layout's text
      // untouched.
      int textId = progressText > 0 ? progressText : getArguments().getInt(PROGRESS_TEXT, 0);
      if (textId > 0) {
         progressTextView.setText(textId);
      }
      // use the inflated progress layout as the dialog's custom view
      parameters.setView(progressView);
   }

}

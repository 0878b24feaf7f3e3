/*
 * Looks up the base fragment's error message, error details and retry button views once from a
 * parent view; each field is null if the parent lacks that view.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

import com.vodafone.android.app.rbt.R;

public class ErrorViewHolder {
    public final TextView errorMessage;
    public final TextView errorDetails;
    public final View retryButton;

    public ErrorViewHolder(View parent) {
        errorMessage = parent.findViewById(R.id.lbl_fragment_base_error_message);
        errorDetails = parent.findViewById(R.id.lbl_fragment_base_error_message_details);
        retryButton = parent.findViewById(R.id.btn_fragment_base_retry);
    }
}

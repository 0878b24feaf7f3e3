/*
 * Lists purchase packages in CheckedTextView rows. Each row's holder picks single-tone text when
 * count is 0, and otherwise plural package text with a per-tone cost.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.CheckedTextView;

import com.vodafone.android.app.rbt.R;

import unnamed.PurchaseModels.PurchasePackage;

public class ToneDetailsAdapter extends ListItemAdapter<PurchasePackage>
{

    public ToneDetailsAdapter(final Context context, final int resourceId) {
        super(context, resourceId);
    }

    @Override
    public ItemViewHolder<PurchasePackage> createViewHolder(final View v) {
        return new PurchaseTextHolder(v);
    }

    public static class PurchaseTextHolder implements ItemViewHolder<PurchasePackage> {
        public final CheckedTextView textView;

        public PurchaseTextHolder(final View v) {
            // The row view must be a CheckedTextView, or this cast throws.
            this.textView = (CheckedTextView) v;
        }

        @Override
        public void bind(final PurchasePackage purchase, final int position) {
            String text;
            Context context = this.textView.getContext();
            int count = purchase.count;
            // A count of 0 marks a single-tone purchase, and no division happens in this branch.
            if (count == 0) {
                text = context.getString(R.string.tone_details_single_tone_purchase_text, purchase.price);
            } else {
                // Per-tone cost: price 6 with count 3 gives 2.
                float toneCost = purchase.price / count;
                // count is passed both as the plural quantity and as the first format argument,
                // followed by the price, the formatted price and the per-tone cost.
                text = context.getResources().getQuantityString(R.plurals.tone_details_package_tone_purchase_text,
                        count, count, purchase.price, ProfileUtils.formatPrice(context, purchase), toneCost);
            }
            this.textView.setText(text);
        }
    }
}

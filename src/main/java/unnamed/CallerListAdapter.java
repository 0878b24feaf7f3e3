package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vodafone.android.app.rbt.R;

/**
 * Lists callers, and each row reports delete clicks to the delegate given at construction.
 */
public class CallerListAdapter extends BaseArrayAdapter<CallerSettings.Caller> {

    public final ButtonClickDelegate<CallerSettings.Caller> selectListener;
    
    
    public CallerListAdapter(final Context context, final int resourceId, final ButtonClickDelegate<CallerSettings.Caller> delegate) {
        super(context, resourceId);
        selectListener = delegate;
    }
    
    /**
     * Read-only list of callers (the tutorial's address-book callers): common caller rows without
     * the delete control; a tap on a row goes to the list's item click listener.
     * selectedSettingId names the profile the list is shown for and may be null.
     */
    public CallerListAdapter(final Context context, final String selectedSettingId) {
        this(context, R.layout.layout_common_caller, new ButtonClickDelegate<CallerSettings.Caller>() {
        });
        this.readOnly = true;
        this.selectedSettingId = selectedSettingId;
    }

    /**
     * Set for the read-only list: rows hide their delete control.
     */
    public boolean readOnly;
    public String selectedSettingId;

    @Override
    public View getView(final int position, final View convertView, final android.view.ViewGroup parent) {
        final View row = super.getView(position, convertView, parent);
        if (readOnly) {
            final View delete = row.findViewById(R.id.delete_caller);
            if (delete != null) {
                delete.setVisibility(View.GONE);
            }
        }
        return row;
    }

    @Override
    public ItemViewHolder<CallerSettings.Caller> createHolder(final View itemView) {
        return new CallerViewHolder(itemView, selectListener);
    }
    
    /**
     * ViewHolder for our caller item view
     */
    public static final class CallerViewHolder implements ItemViewHolder, View.OnClickListener {
        public final TextView nameText;
        public final ImageView photoView;
        public final ButtonClickDelegate<CallerSettings.Caller> listener;
        public CallerSettings.Caller caller;
        
        public CallerViewHolder(final View itemView, final ButtonClickDelegate<CallerSettings.Caller> listener) {
            this.listener = listener;
            nameText = itemView.findViewById(R.id.caller_name);
            photoView = itemView.findViewById(R.id.caller_profile_img);
            
            // Only the delete control gets a listener. Taps elsewhere on the row are not reported
            // through this holder.
            itemView.findViewById(R.id.delete_caller).setOnClickListener(this);
        }
        
        @Override
        public void bind(final Object item, final int position) {
            // Holders are reused, so caller is replaced on each bind. A click reports the row's
            // current caller, or null before the first bind.
            caller = (CallerSettings.Caller)  item;
            nameText.setText(caller.getName());
            ContactImageLoader.loadInto(photoView, caller.getMsisdn(), caller.getName(), true);
        }
        
        @Override
        public void onClick(final View v) {
            // The view id is passed so one delegate can tell the clicked control apart.
            listener.onButtonClick(v.getId(), caller);
        }
    }
}

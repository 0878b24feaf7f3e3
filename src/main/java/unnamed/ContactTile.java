/*
 * Binds one caller tile view to a contact and its caller setting, choosing between the setting
 * overlay and the default overlay. The constructor decides the layout once: a DEFAULT_SETTINGS
 * tile shows a fixed icon and the tile type's overlay text, while a RECENT_CALLER tile loads the
 * contact image and looks up a per-number setting detail. bindSettingOverlay shows the setting
 * layout with an icon chosen from the detail, and clicks report the tile type and contact to the
 * listener.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.vodafone.android.app.rbt.R;

public class ContactTile extends CallerTileHolder {
    public final ContactTiles.ContactInfo contact;

    public ContactTile(View view, CallerTileHolder.TileType tileType, ContactTiles.ContactInfo contactInfo, CallerSettings.CallerSetting callerSetting, CallerTileHolder.OnTileClickListener onTileClickListener) {
        super(view, tileType, onTileClickListener);
        this.contact = contactInfo;
        ImageView imageView = view.findViewById(R.id.imageViewContact);
        if (tileType == CallerTileHolder.TileType.DEFAULT_SETTINGS) {
            imageView.setImageDrawable(ContextCompat.getDrawable(view.getContext(), CallerTileHolder.TileType.DEFAULT_SETTINGS.iconRes));
            view.findViewById(R.id.layout_setting).setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.tile_overlay_bg_settings));
            // A deactivated or disabled setting passes a null detail, so the overlay shows the
            // text with no icon.
            bindSettingOverlay(view, (CallerSettings.CallerSetting.SettingStatus.DEACTIVATED == callerSetting.status || !callerSetting.isEnabled()) ? null : callerSetting.defaultDetail, view.getResources().getText(tileType.overlayRes));
            return;
        }
        ContactImageLoader.loadContactImage(imageView, contactInfo, false);
        // Tile types other than DEFAULT_SETTINGS and RECENT_CALLER only get the contact image, and
        // neither overlay is touched here.
        if (tileType == CallerTileHolder.TileType.RECENT_CALLER) {
            CallerSettings.CallerSettingDetail callerSettingDetail = null;
            // No per-number detail is looked up while the setting is deactivated, so such tiles
            // fall through to the default overlay.
            if (CallerSettings.CallerSetting.SettingStatus.DEACTIVATED != callerSetting.status) {
                callerSettingDetail = ProfileUtils.findSettingDetail(callerSetting, contactInfo.number);
            }
            if (callerSettingDetail == null) {
                // The default overlay is shown when no per-number setting exists.
                view.findViewById(R.id.layout_setting).setVisibility(View.GONE);
                view.findViewById(R.id.layout_default).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.layout_default_textViewName)).setText(contactInfo.displayName);
                ((TextView) view.findViewById(R.id.textViewSetup)).setText(R.string.caller_tiles_default_setting_in_use_overlay);
                return;
            }
            bindSettingOverlay(view, callerSettingDetail, contactInfo.displayName);
        }
    }

    public final void bindSettingOverlay(View view, CallerSettings.CallerSettingDetail callerSettingDetail, CharSequence charSequence) {
        // Shows the setting layout and hides the default one, so a tile shows only one of the two
        // overlays.
        view.findViewById(R.id.layout_setting).setVisibility(View.VISIBLE);
        view.findViewById(R.id.layout_default).setVisibility(View.GONE);
        TextView textView = view.findViewById(R.id.layout_setting_textViewName);
        textView.setText(charSequence);
        // Icon choice: a non-STANDARD tone that is also a record gives igt_and_rbt_icon, a
        // non-STANDARD tone alone gives the song icon, a STANDARD tone with a record gives the
        // record icon, and a null detail or a plain STANDARD tone gives 0.
        int i = callerSettingDetail != null && callerSettingDetail.toneDetail.type != CallerSettings.ToneDetail.ToneType.STANDARD ? callerSettingDetail.isRecord() ? R.drawable.igt_and_rbt_icon : R.drawable.ic_caller_experience_song : callerSettingDetail != null && callerSettingDetail.isRecord() ? R.drawable.ic_caller_experience_record : 0;
        // A value of 0 clears the end drawable instead of looking up a resource.
        textView.setCompoundDrawablesWithIntrinsicBounds(null, null, i == 0 ? null : ContextCompat.getDrawable(textView.getContext(), i), null);
    }

    @Override
    public void onClick(View view) {
        // Without a listener the click is ignored.
        if (this.listener != null) {
            this.listener.onTileClick(this.type, this, this.contact);
        }
    }
}

/*
 * View holder for a settings tile whose icon, title and background colour all come from its
 * TileType; clicks go to the listener with the tile's type.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import com.vodafone.android.app.rbt.R;

public class SettingsTileViewHolder extends CallerTileHolder {

    public SettingsTileViewHolder(View view, CallerTileHolder.TileType type, CallerTileHolder.OnTileClickListener listener) {
        super(view, type, listener);

        final Context context = view.getContext();
        final ImageView icon = view.findViewById(R.id.imageViewIcon);

        icon.setImageDrawable(AppCompatResources.getDrawable(context, type.iconRes));

        TextView title = view.findViewById(R.id.title);
        title.setText(type.titleRes);

        final int backgroundColor;
        // Caller list and group list tiles share the settings overlay colour, and every other type
        // gets the special one.
        switch (type) {
            case CALLER_LIST:
            case GROUP_LIST:
                backgroundColor = ContextCompat.getColor(context, R.color.tile_overlay_bg_settings);
                break;
            default:
                backgroundColor = ContextCompat.getColor(context, R.color.tile_overlay_bg_special);
                break;
        }
        view.findViewById(R.id.layout_setting).setBackgroundColor(backgroundColor);
    }

    @Override
    public void onClick(View view) {
        CallerTileHolder.OnTileClickListener listener = this.listener;
        // Clicks are ignored when there is no listener; the third argument is null for these
        // tiles.
        if(listener != null) {
            listener.onTileClick(this.type, this, null);
        }
    }
}

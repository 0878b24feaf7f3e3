package unnamed;

import android.content.Context;
import android.view.View;

public class ItemViewFactory extends ToneAdapter {
    public ItemViewFactory(Context context, int layoutRes) {
        super(context, layoutRes);
    }

    @Override
    public ItemViewHolder<Models.Tone> createViewHolder(View contentView) {
        return new ToneViewHolder(contentView);
    }
}

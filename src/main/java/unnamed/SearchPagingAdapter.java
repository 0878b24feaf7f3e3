/*
 * Adds a load-more footer to a tone list for a SearchResultsFragment. Each expansion change
 * enqueues the request that the fragment builds.
 */
package unnamed;

import android.content.Context;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;

public class SearchPagingAdapter extends ExpansionWrapperAdapter<ToneAdapter> {

    public final SearchResultsFragment fragment;

    public SearchPagingAdapter(SearchResultsFragment fragment, Context context, ToneAdapter adapter) {
        super(context, adapter);
        this.fragment = fragment;
    }

    @Override
    public void onExpansionChanged() {
        // Every expansion change enqueues a fresh search request built by the fragment, with null
        // as its argument.
        RbtPlusApplication.instance.enqueueRequest(fragment.createRequest(null));
    }
}

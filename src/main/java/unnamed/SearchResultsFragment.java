/*
 * Shows keyword search results for the searchKey argument as a heading row above a paged tone
 * list, and returns a tapped tone to the calling activity. createAdapter() merges the heading with
 * a SearchPagingAdapter wrapped around a ToneAdapter. createRequest() fetches page currentPage
 * with 25 tones per page. setAdapterData() appends each page to loadedTones and sets the footer
 * mode, which decides whether another page is fetched.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.android.volley.Request;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.vodafone.android.app.rbt.R;

import java.util.ArrayList;
import java.util.List;

public class SearchResultsFragment
        extends BaseListFragment
        implements AdapterView.OnItemClickListener {

    public ExpansionWrapperAdapter<ToneAdapter> toneAdapter;
    public int currentPage = 1;
    public List<Models.Tone> loadedTones = null;

    @Override
    public void onItemClick(AdapterView<?> parent,
                            View view,
                            int position,
                            long id) {

        // Only tone rows react; the heading row yields a different item and is ignored.
        Object item = parent.getItemAtPosition(position);
        if (item instanceof Models.Tone) {
            final Models.Tone selectedTone = (Models.Tone) item;

            // The tone is handed to PlaybackState only while the application reports that it is
            // subscribing.
            if (RbtPlusApplication.instance.isSubscribing()) {
                PlaybackState.onToneSelected(selectedTone);
            }

            Intent intent = new Intent();
            // The tone travels as its byte serialization under selectedTone, together with the
            // TONE_SELECTED action.
            intent.putExtra("selectedTone", selectedTone.toByteArray());
            intent.setAction("com.altarel.mobile.android.rbtplus.TONE_SELECTED");
            final Activity host = requireActivity();
            host.setResult(Activity.RESULT_OK, intent);
            host.finish();
        }
    }

    @Override
    public ListAdapter createAdapter(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);

        MergeAdapter.Builder adapterBuilder = MergeAdapter.builder();

        // create and add heading view
        View headingView = inflater.inflate(R.layout.listitem_search_heading,
                listView,
                false);

        HeaderAdapterItem headerAdapterItem = new HeaderAdapterItem(headingView, false);
        adapterBuilder.adapters.add(headerAdapterItem);

        // create and add song list view
        ExpansionWrapperAdapter<ToneAdapter> toneAdapter = new SearchPagingAdapter(this, context, new ToneAdapter(context, R.layout.listitem_common_tone));
        this.toneAdapter = toneAdapter;
        // Starts with no footer; setAdapterData() switches it to AUTOMATIC once a page shows that
        // more results exist.
        toneAdapter.setFooterMode(ExpansionWrapperAdapter.FooterMode.NONE);

        adapterBuilder.adapters.add(this.toneAdapter);

        return adapterBuilder.build();
    }

    /**
     * Builds the request for the next page (currentPage); the paging footer (SearchPagingAdapter)
     * enqueues it each time more results are wanted. The key is not used.
     */
    @Override
    public Request<?> createRequest(String requestKey) {
        BaseListFragment.ResultCallback requestCallback = new BaseListFragment.ResultCallback();
        String searchQuery = getArguments().getString("searchKey");
        int page = this.currentPage;
        String url = ApiUrls.baseUrl + "/content/rbt/search/keyword?keyword=" + ApiUrls.urlEncode(searchQuery) + "&pageSize=25&page=" + page;
        Models.ShopDetails.ToneListBuilder result = Models.ShopDetails.newBuilder();
        return new AuthenticatedProtobufRequest<>(Request.Method.GET, url, result, requestCallback, requestCallback);
    }

    @Override
    public void setAdapterData(Object result, ListAdapter adapter) {
        Models.ShopDetails shopDetails = (Models.ShopDetails) result;
        MergeAdapter headerAdapter = (MergeAdapter) adapter;
        // Index 0 is the heading, which createAdapter() adds first.
        HeaderAdapterItem header = (HeaderAdapterItem) headerAdapter.getAdapterAt(0);

        TextView textView = header.view.findViewById(R.id.txt_search_heading);
        // The heading text depends only on the total count, whether or not this page returned
        // tones.
        if (shopDetails.totalCount > 0) {
            textView.setText(getString(R.string.search_results_page_heading,
                    getArguments().getString("searchKey")));
        } else {
            textView.setText(getString(R.string.search_results_page_heading_no_results,
                    getArguments().getString("searchKey")));
        }

        // Example with totalCount 60: pages 1 and 2 bring 50 tones, so the footer stays AUTOMATIC.
        // Page 3 brings 10, so 60 >= 60 and the footer turns off, with currentPage now 4. A page
        // with no tones leaves the page number and the footer unchanged.
        if (shopDetails.getToneCount() > 0) {
            ++currentPage;
            // Tones accumulate across pages in a list that is created on the first non-empty page
            // and set on the wrapped ToneAdapter.
            if (loadedTones == null) {
                loadedTones = new ArrayList<>();
            }
            loadedTones.addAll(shopDetails.tones);
            toneAdapter.wrappedAdapter.tones = loadedTones;
            toneAdapter.wrappedAdapter.notifyDataSetChanged();

            if (loadedTones.size() >= shopDetails.totalCount) {
                toneAdapter.setExpansionResult(true);
                toneAdapter.setFooterMode(ExpansionWrapperAdapter.FooterMode.NONE);
            }
            else {
                toneAdapter.setExpansionResult(true);
                toneAdapter.setFooterMode(ExpansionWrapperAdapter.FooterMode.AUTOMATIC);
            }
        }
    }

    @Override
    public Object loadFromBundle(Bundle savedInstanceState) {
        // Nothing is restored from the bundle, because getDefaultResponse() returns null.
        return getDefaultResponse();
    }

    public Models.ShopDetails getDefaultResponse() {
        return null;
    }

    @Override
    public String getPageName() {
        return "fragment.searchResultsTutorial";
    }
}

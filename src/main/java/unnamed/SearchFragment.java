/*
 * Runs a search as two first-page requests, one for artist matches and one for title matches, and
 * collects the replies in the results array. The list is shown only once both replies are in. When
 * both totals are 0 and a recommended shop id is configured, a third request fills the recommended
 * slot first. The list is one merged adapter with fixed positions, built by createAdapter and
 * filled by setAdapterData through bindSection. The artist and title sections load more pages on
 * demand through SectionAdapter and SectionListener, which edit the data list in place. Page
 * tracking is deferred in onCreate and released when both counts are in or when the activity
 * finishes.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.altarel.mobile.android.rbtplus.ui.activity.ArtistToneListActivity;
import com.altarel.mobile.android.rbtplus.ui.activity.ShowToneActivity;
import com.vodafone.android.app.rbt.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the artist, title and recommended tone results of a search.
 */
public class SearchFragment extends SerializedListFragment implements AdapterView.OnItemClickListener {

    /**
     * index is the slot in the results array and in the data list, so indexes must be distinct and
     * run from 0 to sectionCount - 1. pageSize is the number of tones asked for per request.
     */
    public enum Section {
        /**
         * Artist tones come 5 per page, title tones 10, and at most 5 recommended tones are kept.
         */
        ARTIST(0, 5),
        TITLE(1, 10),
        RECOMMENDED_TONES_NO_RESULTS(2, 5);

        public final int index;
        public final int pageSize;

        Section(int index, int pageSize) {
            this.index = index;
            this.pageSize = pageSize;
        }
    }

    /**
     * Derived from the enum, so a new constant grows the results array and the data list with it.
     */
    public static final int sectionCount = Section.values().length;

    /**
     * A null slot means that section's reply has not arrived yet; the listeners test the artist
     * and title slots to know when both first pages are in.
     */
    public Models.ShopDetails[] results = new Models.ShopDetails[sectionCount];

    /**
     * Fills the recommended slot. A null response gives an empty entry with totalCount 0.
     * Otherwise the tones are shuffled if enabled and cut to the page size. For example, 12 tones
     * become 5, and totalCount is set to 5.
     */
    public final class RecommendedTonesListener implements Response.Listener {
        @Override
        public void onResponse(Object response) {
            Models.ShopDetails recommendedDetails = (Models.ShopDetails) response;
            int maxRecommendedTones = Section.RECOMMENDED_TONES_NO_RESULTS.pageSize;
            boolean randomOrder = RemoteConfig.recommendedTonesRandomOrderEnabled.getValue();

            Models.ShopDetails modRecommendedDetails;
            if(recommendedDetails == null) {
                Models.ShopDetails.ToneListBuilder builder = Models.ShopDetails.newBuilder();
                builder.setTotalCount(0);
                modRecommendedDetails = builder.build();
            } else {
                ArrayList<Models.Tone> allTones = new ArrayList<Models.Tone>();
                // Both names start as the same list, so the shuffle below reorders allTones
                // itself, and the later subList is taken from that shuffled order.
                List<Models.Tone> recommendedTones = allTones;
                // allTones is a new ArrayList, so shuffling it leaves the reply's own tone list in
                // the order it arrived in.
                allTones.addAll(recommendedDetails.tones);

                // The shuffle happens before the cut, so a random subset is shown, not just the
                // first five in a new order.
                if(randomOrder) {
                    Collections.shuffle(recommendedTones);
                }

                // Only a longer list is cut; 3 tones stay 3, and totalCount becomes 3.
                if(allTones.size() > maxRecommendedTones) {
                    recommendedTones = allTones.subList(0, maxRecommendedTones);
                }

                Models.ShopDetails.ToneListBuilder builder = Models.ShopDetails.toBuilder(recommendedDetails);

                // drop the copied tones before adding the trimmed list
                // Clearing is needed in both builder states. Otherwise the copied tones stay and
                // the trimmed ones are added after them.
                builder.clearTones();

                builder.addAllTones(recommendedTones);
                // totalCount is the trimmed size, so the heading and paging see only what is
                // shown.
                builder.setTotalCount(recommendedTones.size());
                modRecommendedDetails = builder.build();
            }

            // This request is sent only after both first pages are in, so the check below normally
            // passes at once.
            results[Section.RECOMMENDED_TONES_NO_RESULTS.index] = modRecommendedDetails;

            // once both artist and title results are in, show them
            if(results[Section.ARTIST.index] != null && results[Section.TITLE.index] != null) {
                // Arrays.asList gives a fixed-size list with one entry per section in index order;
                // setAdapterData reads it by Section.index, and SectionListener replaces entries
                // with set.
                setData(Arrays.asList(results));
            }
        }

    }

    /**
     * Handles the first page of the artist or title search. Whichever reply arrives second
     * triggers tracking and the display. When both totals are 0 and a recommended shop id is
     * configured, recommended tones are fetched before anything is shown.
     */
    public final class FirstResultsListener implements Response.Listener {
        public final Section section;

        public FirstResultsListener(Section section) {
            this.section = section;
        }

        @Override
        public void onResponse(Object response) {
            final Models.ShopDetails details = (Models.ShopDetails) response;
            // The slot is filled before the check, so whichever of the two replies comes second
            // finds both slots filled.
            results[section.index] = details;

            // once both artist and title results are in, track and show them
            if(results[Section.ARTIST.index] != null && results[Section.TITLE.index] != null) {

                if(AnalyticsTracker.getInstance().isEnabled()) {
                    // Page tracking was deferred in onCreate until both counts are known.
                    // getTrackingData only returns data once both slots are filled.
                    AnalyticsTracker.getInstance().pageTrackingDeferred = false;

                    // A fragment that is not resumed gets no page view here, even though the
                    // deferral has already been lifted.
                    if(isResumed()) {
                        AnalyticsTracker.getInstance().trackPageView(getHostActivity(),
                                getPageTitle(),
                                getTrackingData());
                    }
                }

                // Example: artist total 0, title total 0 and a non-empty shop id send the
                // recommended request and leave the display to RecommendedTonesListener. Artist 0
                // with title 3 takes the else branch and shows the list at once.
                if(results[Section.ARTIST.index].totalCount == 0 && results[Section.TITLE.index].totalCount == 0 &&
                        !RemoteConfig.recommendedTonesShopId.getValue().isEmpty()) {
                    RbtPlusApplication.instance.enqueueRequest(
                            new AuthenticatedProtobufRequest<Models.ShopDetails>(Request.Method.GET, ApiUrls.shopUrl(RemoteConfig.recommendedTonesShopId.getValue()), Models.ShopDetails.newBuilder(), new ErrorHandlers.FragmentErrorListener(SearchFragment.this), new RecommendedTonesListener()));
                } else {
                    Models.ShopDetails.ToneListBuilder emptyBuilder = new Models.ShopDetails.ToneListBuilder();
                    emptyBuilder.setTotalCount(0);
                    // The recommended slot gets an empty entry so the data list always has one
                    // entry per section.
                    results[Section.RECOMMENDED_TONES_NO_RESULTS.index] = emptyBuilder.build();

                    setData(Arrays.asList(results));
                }
            }
        }
    }

    /**
     * Handles one further page of the artist or title section. A single instance is both the
     * success and the error listener of that request.
     */
    public final class SectionListener implements Response.Listener, Response.ErrorListener {
        public final SectionAdapter adapter;
        public final Section section;

        public SectionListener(SectionAdapter adapter, Section section) {
            this.adapter = adapter;
            this.section = section;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // A failed page only ends the expansion; the tones already shown stay.
            adapter.setExpansionResult(false);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onResponse(Object response) {
            final Models.ShopDetails details = (Models.ShopDetails) response;
            final Models.ShopDetails.ToneListBuilder builder = Models.ShopDetails.newBuilder();
            // totalCount is taken from the new reply rather than the stored entry, so the heading
            // count follows the server's latest total.
            builder.setTotalCount(details.totalCount);

            // data is the list last given to setData. The section's entry is replaced by old tones
            // followed by the new page, and totalCount is taken from the reply.
            final List<Models.ShopDetails> sectionDetailList = (List<Models.ShopDetails>) data;
            // The Section index doubles as the position in the data list, as in setAdapterData.
            final Models.ShopDetails sectionDetails = sectionDetailList.get(section.index);

            // Old tones are added first and the new page after them, so the shown order matches
            // the page order.
            builder.addAllTones(sectionDetails.tones);
            builder.addAllTones(details.tones);
            sectionDetailList.set(section.index, builder.build());

            // This compares the reply's own tones with the total: 4 tones with totalCount 4 remove
            // the footer, while 10 tones with totalCount 14 keep it.
            if(details.tones.size() >= details.totalCount) {
                adapter.setFooterMode(ExpansionWrapperAdapter.FooterMode.NONE);
            }

            // Reported only after the section's entry has been replaced with the longer list.
            adapter.setExpansionResult(true);

            updateView(true);
        }

    }

    /**
     * Wraps a section's tone list with a load-more footer. The footer starts in MANUAL mode and is
     * turned off by bindSection or SectionListener once the loaded tones reach the total.
     */
    public final class SectionAdapter extends ExpansionWrapperAdapter<ToneAdapter> {
        public final Section section;

        public SectionAdapter(Context context, ToneAdapter wrappedAdapter, Section section) {
            super(context, wrappedAdapter);
            this.section = section;

            setFooterMode(FooterMode.MANUAL);
        }

        /**
         * Asks for the next page after the tones already loaded; page numbers start at 1, as in
         * startLoad. Only ARTIST and TITLE use this adapter, so the default branch serves TITLE.
         */
        @Override
        public void onExpansionChanged() {
            final int pageSize = section.pageSize;
            int page = UrlUtils.getPageIndex(wrappedAdapter.getCount(), pageSize) + 1;
            String url;
            switch(section) {
                case ARTIST:
                    url = ApiUrls.artistSearchUrl(getSearchKey(), pageSize, page);
                    break;
                default:
                    url = ApiUrls.titleSearchUrl(getSearchKey(), pageSize, page);
                    break;
            }

            // A new listener per request carries this adapter, so the reply updates the section
            // that asked for it.
            final SectionListener listener = new SectionListener(this, section);

            RbtPlusApplication.instance.enqueueRequest(
                    new AuthenticatedProtobufRequest<Models.ShopDetails>(Request.Method.GET, url, Models.ShopDetails.newBuilder(), listener, listener));
        }
    }

    public SearchFragment() {
        super(Models.ShopDetails.newBuilder());
    }

    @Override
    public ListAdapter createAdapter(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Fixed order: 0 search heading, 1 artist heading, 2 artist section, 3 title heading, 4
        // title section, 5 recommended heading, 6 recommended tones. setAdapterData and
        // onItemClick depend on these positions.
        MergeAdapter.Builder merge = MergeAdapter.builder();

        // Inflated with the list as parent for its layout params but not attached; the merge
        // adapter shows it as item 0.
        View searchResultsHeading = inflater.inflate(R.layout.listitem_search_heading, (ListView) listView, false);
        merge.adapters.add(new HeaderAdapterItem(searchResultsHeading,
                false));

        // The section headings start with a null view; bindSection gives each one a view when data
        // arrives.
        merge.adapters.add(new HeaderAdapterItem(null, false));
        merge.adapters.add(new SectionAdapter(context,
                new ArtistAdapter(context, R.layout.listitem_common_artist),
                Section.ARTIST));

        merge.adapters.add(new HeaderAdapterItem(null, false));
        merge.adapters.add(new SectionAdapter(context,
                ToneAdapter.create(context),
                Section.TITLE));

        merge.adapters.add(new HeaderAdapterItem(null, false));
        // The recommended tones get a plain ToneAdapter with no load-more footer, since only one
        // trimmed page of them is ever shown.
        merge.adapters.add(ToneAdapter.create(context));

        return merge.build();
    }

    @Override
    public void startLoad() {
        // Only ARTIST and TITLE are requested here, both for page 1. Their replies go to a
        // FirstResultsListener each, and both share one FragmentErrorListener.
        String searchKey = getSearchKey();

        // A fresh array keeps results from an earlier search from counting as replies to this one.
        results = new Models.ShopDetails[sectionCount];

        ErrorHandlers.FragmentErrorListener listener = new ErrorHandlers.FragmentErrorListener(this);
        final Section[] sections = Section.values();

        for(int i = 0; i < sections.length; ++i) {
            final Section section = sections[i];

            // Recommended tones are only fetched once both first pages show no results.
            if(Section.RECOMMENDED_TONES_NO_RESULTS == section) {
                continue;
            }

            String url;
            // Any other section reaching this point is ARTIST, since the recommended section was
            // skipped above.
            if(section == Section.TITLE) {
                url = ApiUrls.titleSearchUrl(searchKey, section.pageSize, 1);
            } else {
                url = ApiUrls.artistSearchUrl(searchKey, section.pageSize, 1);
            }

            AuthenticatedProtobufRequest<Models.ShopDetails> request = new AuthenticatedProtobufRequest<>(Request.Method.GET,
                    url,
                    Models.ShopDetails.newBuilder(),
                    listener,
                    new FirstResultsListener(section));

            RbtPlusApplication.instance.enqueueRequest(request);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setAdapterData(Object data, ListAdapter adapter) {
        // The listeners call setData only after the artist and title slots are filled. Entries are
        // read by Section.index, not by list order.
        final List<Models.ShopDetails> details = (List<Models.ShopDetails>) data;
        final MergeAdapter merge = (MergeAdapter) adapter;
        final LayoutInflater inflater = LayoutInflater.from(requireContext());

        final Models.ShopDetails titleDetails = details.get(Section.TITLE.index);
        final Models.ShopDetails artistDetails = details.get(Section.ARTIST.index);
        final Models.ShopDetails recommendedTones = details.get(Section.RECOMMENDED_TONES_NO_RESULTS.index);

        String headingText;
        boolean showRecommendedTones;
        // Recommended tones are only wanted when both totals are zero or below.
        if(artistDetails.totalCount <= 0 && titleDetails.totalCount <= 0) {
            // Example: artist total 0 and title total 0 give the no-results heading and allow
            // recommended tones; a title total of 2 gives the normal heading and hides them.
            headingText = getString(R.string.search_results_page_heading_no_results, getSearchKey());
            showRecommendedTones = true;
        } else {
            headingText = getString(R.string.search_results_page_heading, getSearchKey());
            showRecommendedTones = false;
        }

        // Positions 0 to 6 and their casts must match the order built in createAdapter; a
        // different order fails with ClassCastException.
        final HeaderAdapterItem searchHeading = (HeaderAdapterItem) merge.getAdapterAt(0);
        final View searchView = searchHeading.view;
        TextView searchHeadingText = searchView.findViewById(R.id.txt_search_heading);

        searchHeadingText.setText(headingText);

        final HeaderAdapterItem artistHeading = (HeaderAdapterItem) merge.getAdapterAt(1);
        final SectionAdapter artistSection = (SectionAdapter) merge.getAdapterAt(2);

        // The artist plural string takes the artist total both as the quantity and as the number
        // shown.
        bindSection(inflater, artistDetails, artistHeading, artistSection, R.plurals.search_results_heading_artists);

        final HeaderAdapterItem titleHeading = (HeaderAdapterItem) merge.getAdapterAt(3);
        final SectionAdapter titleSection = (SectionAdapter) merge.getAdapterAt(4);

        bindSection(inflater, titleDetails, titleHeading, titleSection, R.plurals.search_results_heading_tones);

        final HeaderAdapterItem recommendedResultsHeading = (HeaderAdapterItem) merge.getAdapterAt(5);
        final ToneAdapter recommendedTonesSection = (ToneAdapter) merge.getAdapterAt(6);

        // A recommended list that is missing or empty is treated like having results: the heading
        // is removed and the items are cleared.
        if(recommendedTones != null && recommendedTones.totalCount > 0 && showRecommendedTones) {
            View recommendedSearchTonesView = inflater.inflate(R.layout.listitem_search_recommended_tones_heading, (ListView) listView, false);
            recommendedResultsHeading.setView(recommendedSearchTonesView);

            recommendedTonesSection.items = recommendedTones.tones;
            recommendedTonesSection.notifyDataSetChanged();
        } else {
            recommendedTonesSection.items = null;
            recommendedTonesSection.notifyDataSetChanged();
            recommendedResultsHeading.setView(null);
        }
    }

    /**
     * Each call inflates a new heading view, so the check below always replaces the view and
     * notifies. The footer is removed once the loaded tones reach totalCount. A total of 0
     * therefore never shows a footer.
     */
    public final void bindSection(LayoutInflater inflater, Models.ShopDetails sectionDetails, HeaderAdapterItem headingItem, SectionAdapter sectionAdapter, int heading) {
        // count is the server total, not the number of tones loaded. Example: totalCount 1 picks
        // the singular form of the plural and 5 the plural form, each with the number filled in.
        final int count = sectionDetails.totalCount;
        View headingView = inflater.inflate(R.layout.listitem_type_heading, (ListView) listView, false);
        TextView headingText = headingView.findViewById(R.id.txt_search_heading);
        headingText.setText(getResources().getQuantityString(heading, count, count));

        if(headingItem.view != headingView) {
            headingItem.view = headingView;
            headingItem.notifyDataSetChanged();
        }

        // Despite its name, this is the tone list of whichever section is passed in.
        final ToneAdapter artistTones = sectionAdapter.wrappedAdapter;

        artistTones.items = sectionDetails.tones;
        artistTones.notifyDataSetChanged();

        // Example: 5 artist tones loaded with totalCount 5 remove the footer, while 5 with
        // totalCount 12 leave it so more can be asked for.
        if(sectionDetails.tones.size() >= count) {
            sectionAdapter.setFooterMode(ExpansionWrapperAdapter.FooterMode.NONE);
        }
    }

    @Override
    public Map<String, Object> getTrackingData() {
        final Section artistSection = Section.ARTIST;
        final Section titleSection = Section.TITLE;

        if(results[artistSection.index] != null && results[titleSection.index] != null) {
            Map<String, Object> result = new HashMap<String, Object>();
            String searchKey = getSearchKey();

            result.put("vf.SearchTerms", searchKey);
            result.put("vf.ArtistSearchResults", results[artistSection.index].totalCount);
            result.put("vf.TrackSearchResults", results[titleSection.index].totalCount);

            return result;
        }

        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(AnalyticsTracker.getInstance().isEnabled()) {
            // Tracking waits for the search counts, which FirstResultsListener adds later.
            AnalyticsTracker.getInstance().pageTrackingDeferred = true;
        }
    }

    @Override
    public Request<?> createRequest(final String url) {
        // Loading is done by startLoad, not through a single request.
        return null;
    }

    public final String getSearchKey() {
        // Requires arguments holding a searchKey entry. Fragment.getArguments() is null when no
        // arguments were set, and then this call throws.
        return getArguments().getString("searchKey");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only tones react to a click; heading rows return other objects and are ignored.
        Object clicked = parent.getItemAtPosition(position);

        if(clicked instanceof Models.Tone) {
            Models.Tone tone = (Models.Tone) clicked;

            // Stays -1 if the position falls in no sub-adapter.
            int section = -1;

            Adapter adapter = parent.getAdapter();

            if(adapter instanceof HeaderViewListAdapter) {
                HeaderViewListAdapter wrap = (HeaderViewListAdapter) adapter;
                adapter = wrap.getWrappedAdapter();
                // Subtract our header count
                position -= wrap.getHeadersCount();
            }

            // end becomes the last position of each sub-adapter in turn. For example, counts 1, 1,
            // 3 give ends 0, 1 and 4, so position 3 falls in sub-adapter 2.
            int end = -1;
            int s = 0;

            // The unwrapped adapter must be the MergeAdapter from createAdapter, so that s counts
            // sub-adapters in its order.
            for(ListAdapter subAdapter : ((MergeAdapter)adapter).adapters) {
                end += subAdapter.getCount();

                if(position <= end) {
                    section = s;
                    break;
                }

                ++s;
            }

            Context context = view.getContext();

            Intent intent;

            // Sub-adapter 2 is the artist section in the order set by createAdapter.
            if(2 == section) {
                // Artist
                AnalyticsTracker.getInstance().trackEvent(R.string.tracker_select_artist_event,
                        tone.getArtistName());

                intent = ArtistToneListActivity.createIntent(context, tone.getArtistName());
            } else {
                // Tone
                AnalyticsTracker.getInstance().trackEvent(R.string.tracker_common_select_tone_event,
                        tone.getName());


                // Title and recommended tones, and a position that fell in no sub-adapter (section
                // -1), all open the tone screen with this page's title.
                intent = ShowToneActivity.createIntent(context, tone, getPageTitle());
            }

            // Both targets get the same extras, marking the search as the source along with its
            // key.
            Logger.addExtras(intent, true, context, ContentType.SEARCH, getSearchKey());

            context.startActivity(intent);
        }
    }

    @Override
    public void onPause() {
        Activity activity = getHostActivity();

        // When leaving for good, the deferral is lifted so it does not carry over to the next
        // page.
        if(AnalyticsTracker.getInstance().isEnabled() && activity != null &&
                activity.isFinishing()) {
            AnalyticsTracker.getInstance().pageTrackingDeferred = false;
        }

        super.onPause();
    }

    @Override
    public String getPageTitle() {
        // Also used as the tracked page name and passed to the tone screen.
        return getString(R.string.tracker_search_result_page, getSearchKey());
    }
}

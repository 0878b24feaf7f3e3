/*
 * Shows a list loaded from the network inside the content flipper of its base fragment. loadData
 * marks the load PENDING and calls startLoad, which by default enqueues the request from
 * createRequest(getUrl()). Replies come back through setData or ResultCallback.onResponse, and
 * failures through onLoadError or onErrorResponse; both paths end in updateView. updateView builds
 * the adapter lazily with createAdapter, binds the data through setAdapterData and flips to the
 * list or the empty view. Data outlives the view in the data field, so the lifecycle methods load
 * only while it is null, and reload clears data and adapter before loading again.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.widget.LoadingErrorContentViewFlipper;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.vodafone.android.app.rbt.R;

public abstract class BaseListFragment<T, A extends ListAdapter> extends BaseContentFragment {
    public A adapter;
    public T data;
    public AbsListView listView;
    public final Handler handler = new Handler();
    /**
     * Posted from onCreateView and removed in onDestroyView before listView is set to null,
     * because run reads listView and would fail on a null one.
     */
    public final Runnable focusRunnable = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            AbsListView listView = BaseListFragment.this.listView;
            listView.focusableViewAvailable(listView);
        }
    };
    /**
     * One shared callback serves as both the success and the error listener for the requests this
     * fragment starts, so every reply lands in data and then updateView.
     */
    public final ResultCallback loadCallback = new ResultCallback();
    /**
     * Only loadData, updateView and resetState change it; PENDING stops loadData from starting a
     * second request while one is still out.
     */
    public LoadState loadState = LoadState.UNINITIALIZED;
    /**
     * The default instance of the protobuf message the list loads, for lists of one message type
     * (SpecialFlowFragment, FaqFragment); their createRequest parses replies into it. Null for
     * the other lists.
     */
    public final Object messageType;

    public BaseListFragment() {
        this(null);
    }

    public BaseListFragment(Object messageType) {
        this.messageType = messageType;
    }

    public enum LoadState {
        UNINITIALIZED,
        PENDING,
        SUCCESS,
        FAILURE
    }

    /**
     * onLoadStarted runs on every call, even while a load is already PENDING; only the guarded
     * branch starts a request. After a success or a failure the state is no longer PENDING, so a
     * later call loads again.
     */
    public final void loadData() {
        onLoadStarted();
        if (this.loadState != LoadState.PENDING) {
            this.loadState = LoadState.PENDING;
            startLoad();
        }
    }

    /**
     * Takes data that arrives outside the Volley callback, for example from a subclass's own
     * startLoad, and matches ResultCallback.onResponse step for step.
     */
    public final void setData(T data) {
        onLoadSucceeded();
        this.data = data;
        updateView(true);
    }

    @Override
    public final void onLoadError(Throwable e) {
        showError(e);
        updateView(false);
    }

    @Override
    public final void reload() {
        // onReset and onRelease run while the old data and adapter are still readable. The list is
        // then emptied, so the next updateView builds a fresh adapter. If a load is still PENDING,
        // loadData starts none, and that reply fills the new adapter.
        onReset();
        this.data = null;
        if (this.adapter != null) {
            onRelease();
        }
        this.adapter = null;
        AbsListView absListView = this.listView;
        if (absListView != null) {
            absListView.setAdapter((ListAdapter) null);
        }
        loadData();
    }

    public abstract Request<?> createRequest(String url);

    public String getUrl() {
        return getArguments().getString("URL");
    }

    public void startLoad() {
        Request<?> request = createRequest(getUrl());
        RbtPlusApplication.instance.enqueueRequest(request);
    }

    public boolean shouldAddHeader() {
        return false;
    }

    public boolean shouldAddFooter() {
        return false;
    }

    public int getLayoutResId() {
        // A nonzero getLayoutId wins; otherwise isPaddingEnabled picks between the padded and the
        // plain standard layout.
        return getLayoutId() != 0 ? getLayoutId() : isPaddingEnabled() ? R.layout.listfragment_base_with_padding : R.layout.listfragment_base;
    }

    public T restoreData(Bundle state) {
        return loadFromBundle(state);
    }

    public void onReset() {
    }

    public void onRelease() {
    }

    public CharSequence getEmptyText() {
        // A missing or 0 emptyTextId, or no arguments at all, yields null, and updateView then
        // leaves the empty label's text as inflated.
        Bundle bundle = getArguments();
        if (bundle != null) {
            int emptyTextId = bundle.getInt("emptyTextId");
            if (emptyTextId != 0) {
                return getText(emptyTextId);
            }
            return null;
        }
        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With data already held, whether kept from an earlier view or restored in onCreate, it is
        // shown at once instead of being loaded again.
        if (this.data == null) {
            loadData();
        } else {
            updateView(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Discarding zeroes lastLoadTime and leaves data null, so onActivityCreated loads
            // afresh; otherwise restoreData may return data and skip the load.
            if (shouldDiscardSavedState()) {
                lastLoadTime = 0L;
            } else {
                this.data = restoreData(savedInstanceState);
            }
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = super.onCreateView(inflater, container, savedInstanceState);
        FrameLayout flipper = contentFlipper;
        // Inflating with a root attaches the list layout to the flipper and returns the flipper,
        // so the list is looked up by android.R.id.list inside it.
        this.listView = (AbsListView) inflater.inflate(getLayoutResId(), flipper).findViewById(android.R.id.list);
        // Header and footer views exist only on ListView, so other AbsListView types get neither.
        if (this.listView instanceof ListView) {
            ListView listView = (ListView) this.listView;
            // The header needs both the subclass opt-in and the
            // add_list_view_header_to_fake_topmost_divider resource set to true.
            if (shouldAddHeader() && getResources().getBoolean(R.bool.add_list_view_header_to_fake_topmost_divider)) {
                View header = inflater.inflate(R.layout.list_view_header_to_fake_topmost_divider, listView, false);
                listView.addHeaderView(header);
            }
            if (shouldAddFooter()) {
                View footer = new View(getContext());
                // The footer is a non-selectable blank strip of
                // empty_space_for_fab height.
                AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.empty_space_for_fab));
                footer.setLayoutParams(layoutParams);
                footer.setBackgroundColor(getResources().getColor(R.color.window));
                listView.addFooterView(footer, null, false);
            }
        }
        flipper = contentFlipper;
        View empty = inflater.inflate(R.layout.listfragment_base_empty, flipper, false);
        // The empty view has to become the fourth child of the flipper.
        if (flipper.getChildCount() != 3) {
            // With any other count, index 3, which updateView shows for an empty list, would point
            // at a different view.
            throw new IllegalStateException();
        }
        flipper.addView(empty, 3);
        // A subclass that implements OnItemClickListener gets its clicks without further wiring.
        if (this instanceof AdapterView.OnItemClickListener) {
            this.listView.setOnItemClickListener((AdapterView.OnItemClickListener) this);
        }
        // An adapter kept from before the view was destroyed is reattached, so its rows show
        // without reloading.
        A adapter = this.adapter;
        if (adapter != null) {
            this.listView.setAdapter(adapter);
        }
        // Posting delays the focus call until after the current message, when the list is
        // attached.
        this.handler.post(this.focusRunnable);
        return result;
    }

    @Override
    public void onDestroyView() {
        this.handler.removeCallbacks(this.focusRunnable);
        this.listView = null;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // Both release sites check for an adapter, so onRelease is never called on a fragment that
        // never built one.
        if (this.adapter != null) {
            onRelease();
        }
        this.adapter = null;
        AbsListView absListView = this.listView;
        if (absListView != null) {
            absListView.setAdapter((ListAdapter) null);
        }
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A failed or unfinished load leaves data null, so each start retries; a load still
        // PENDING is not doubled.
        if (this.data == null) {
            loadData();
        }
    }

    public void updateView(boolean success) {
        // The state is recorded even when the fragment is not added; the view work is then
        // skipped, and onActivityCreated shows the kept data later.
        this.loadState = success ? LoadState.SUCCESS : LoadState.FAILURE;
        if (isAdded()) {
            A newAdapter;
            // The adapter is built once and reused; only reload and onDetach drop it.
            boolean replaceAdapter = this.adapter == null;
            if (replaceAdapter) {
                newAdapter = createAdapter(requireContext());
            } else {
                newAdapter = this.adapter;
            }
            // On failure the adapter is still created and attached but gets no data, and the
            // displayed child is not changed here.
            if (success) {
                setAdapterData(this.data, newAdapter);
            }
            if (replaceAdapter) {
                this.adapter = newAdapter;
                AbsListView listView = this.listView;
                if (listView != null) {
                    listView.setAdapter(this.adapter);
                }
            }
            if (success && contentFlipper != null) {
                // Example: an adapter with 5 rows shows child 2, the list; one with 0 rows shows
                // child 3, the empty view added in onCreateView.
                int count = newAdapter != null ? newAdapter.getCount() : 0;
                if (count > 0) {
                    contentFlipper.setDisplayedChild(2);
                    return;
                }
                LoadingErrorContentViewFlipper flipper = contentFlipper;
                CharSequence emptyText = getEmptyText();
                if (emptyText != null) {
                    TextView empty = flipper.findViewById(R.id.lbl_listfragment_base_empty);
                    if (empty != null) {
                        empty.setText(emptyText);
                    }
                }
                flipper.setDisplayedChild(3);
            }
        }
    }

    public void setAdapterData(T data, A adapter) {
        // The default chain runs setAdapterData, then bindAdapter, then bindItem, so a subclass
        // may override whichever level fits.
        bindAdapter(data, adapter);
    }

    public abstract A createAdapter(Context context);

    // ---------------------------------------------------------------------------------------
    // Hooks under the names the list screens use
    // ---------------------------------------------------------------------------------------

    /** The data kept in the saved state; null (the default) loads again. */
    public T loadFromBundle(Bundle state) {
        return null;
    }

    /** Puts the data into the adapter (called on every successful load). */
    public void bindAdapter(T data, A adapter) {
        bindItem(data, adapter);
    }

    public void bindItem(T data, A adapter) {
    }

    /** The list layout; 0 (the default) means the standard one. */
    public int getLayoutId() {
        return 0;
    }

    /** Whether the standard list layout has side padding. */
    public boolean isPaddingEnabled() {
        return false;
    }

    /** Lists of the user's own data: a user without login is sent to the login. */
    public boolean isLoginRequired() {
        return false;
    }

    /** SystemClock.elapsedRealtime of the last data that arrived; 0 before. */
    public long adapterDataArrivalTime;

    @Override
    public void onLoadSucceeded() {
        super.onLoadSucceeded();
        adapterDataArrivalTime = android.os.SystemClock.elapsedRealtime();
    }

    @Override
    public void showError(Throwable error) {
        // A missing token on a login-only list opens the login screen; the error still reaches the
        // base showError either way.
        if (error instanceof NoTokenException && isLoginRequired() && isAdded()) {
            startActivity(com.altarel.mobile.android.rbtplus.ui.activity.AuthenticationActivity.createActionIntent(
                    requireActivity(), "com.altarel.mobile.android.rbtplus.LOGIN"));
        }
        super.showError(error);
    }

    /** Whether the new data equals the data shown. */
    public boolean isSameData(Object newData) {
        // Two nulls count as the same data; otherwise the current data's equals decides.
        return data == newData || (data != null && data.equals(newData));
    }

    /** Forgets the load state, so the next update counts as a first load. */
    public void resetState() {
        loadState = LoadState.UNINITIALIZED;
        adapterDataArrivalTime = 0L;
    }

    /**
     * Volley calls one of these two methods per request; each mirrors onLoadError or setData.
     */
    public final class ResultCallback implements Response.ErrorListener, Response.Listener<T> {
        @Override
        public void onErrorResponse(VolleyError requestError) {
            BaseListFragment<T, A> fragment = BaseListFragment.this;
            fragment.showError(requestError);
            fragment.updateView(false);
        }

        @Override
        public void onResponse(T data) {
            BaseListFragment<T, A> fragment = BaseListFragment.this;
            fragment.onLoadSucceeded();
            fragment.data = data;
            fragment.updateView(true);
        }
    }
}

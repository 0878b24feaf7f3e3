/*
 * Wraps a list adapter and adds one footer row after its items that starts and shows the loading
 * of more data. The footer shows a progress view while expanding, a button while idle in MANUAL
 * mode, and a retry view after a failure. In AUTOMATIC mode, simply drawing the footer starts
 * expansion. Subclasses do the work in onExpansionChanged and report the outcome through
 * setExpansionResult. Observers are registered on the wrapped adapter, so every
 * notifyDataSetChanged call made here reaches the list through it.
 */
package unnamed;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.vodafone.android.app.rbt.R;

public abstract class ExpansionWrapperAdapter<T extends BaseAdapter> implements WrapperListAdapter {

  public enum FooterMode {
    /** The footer starts expansion as soon as it is shown. */
    AUTOMATIC,
    /** Expansion starts only from the footer button. */
    MANUAL,
    /** No footer while not expanding. */
    NONE
  }

  public enum ExpansionState {
    NOT_EXPANDING, EXPANDING, EXPANSION_FAILED
  }

  public final T wrappedAdapter;
  public final Context context;
  /**
   * Moves to EXPANDING through startExpanding or an automatic footer, and leaves it only through
   * setExpansionResult.
   */
  public ExpansionState expansionState = ExpansionState.NOT_EXPANDING;
  public View expansionProgressView;
  public TextView expansionButton;
  public View retryView;
  /**
   * Created lazily and shared by the button and the retry view; a click clears a failure, starts
   * expanding and redraws.
   */
  public View.OnClickListener clickListener;
  public FooterMode footerMode = FooterMode.AUTOMATIC;

  public ExpansionWrapperAdapter(Context context, T adapter) {
    this.context = context;
    wrappedAdapter = adapter;
  }

  /**
   * With false the state stays EXPANSION_FAILED, so the footer shows the retry view instead of
   * restarting; with true an AUTOMATIC footer starts the next expansion when it is drawn again.
   */
  public final void setExpansionResult(boolean success) {
    expansionState = success ? ExpansionState.NOT_EXPANDING : ExpansionState.EXPANSION_FAILED;
    wrappedAdapter.notifyDataSetChanged();
  }

  @Override public final boolean areAllItemsEnabled() {
    return wrappedAdapter.areAllItemsEnabled();
  }

  /**
   * Switching to NONE drops the cached progress view and button so they are inflated again later;
   * the retry view is kept.
   */
  public final void setFooterMode(FooterMode mode) {
    if (footerMode != mode) {
      footerMode = mode;
      if (mode == FooterMode.NONE) {
        expansionProgressView = null;
        expansionButton = null;
      }
      wrappedAdapter.notifyDataSetChanged();
    }
  }

  /**
   * onExpansionChanged runs only on an actual change into EXPANDING, so repeated calls during an
   * expansion do nothing.
   */
  final public void startExpanding() {
    if (expansionState != ExpansionState.EXPANDING) {
      expansionState = ExpansionState.EXPANDING;
      onExpansionChanged();
    }
  }

  public abstract void onExpansionChanged();

  @Override public final int getCount() {
    int count = wrappedAdapter.getCount();
    // Ten wrapped items give 10 rows with NONE and NOT_EXPANDING; any other footer mode, or a
    // running or failed expansion, gives 11.
    if (expansionState != ExpansionState.NOT_EXPANDING || footerMode != FooterMode.NONE) {
      count += 1;
    }
    return count;
  }

  @Override public final Object getItem(int position) {
    // the footer item after the wrapped items has no data
    if (position < wrappedAdapter.getCount()) {
      return wrappedAdapter.getItem(position);
    }
    return null;
  }

  /**
   * The footer row gets -1 as its id because it has no wrapped item.
   */
  @Override public final long getItemId(int position) {
    if (position < wrappedAdapter.getCount()) {
      return wrappedAdapter.getItemId(position);
    }
    return -1;
  }

  @Override public final int getItemViewType(int position) {
    if (position < wrappedAdapter.getCount()) {
      return wrappedAdapter.getItemViewType(position);
    }
    // The ignore type keeps footer views from being recycled into item rows. This adapter keeps
    // them in its own fields instead.
    return AdapterView.ITEM_VIEW_TYPE_IGNORE;
  }

  @Override public final View getView(int position, View convertView, ViewGroup parent) {
    if (position < wrappedAdapter.getCount()) {
      return wrappedAdapter.getView(position, convertView, parent);
    }
    // In AUTOMATIC mode, drawing the footer starts expansion, but not after a failure, so a failed
    // load is not retried in a loop.
    if (footerMode == FooterMode.AUTOMATIC) {
      if (expansionState != ExpansionState.EXPANSION_FAILED && expansionState != ExpansionState.EXPANDING) {
        expansionState = ExpansionState.EXPANDING;
        onExpansionChanged();
      }
    }
    if (expansionState == ExpansionState.EXPANDING ||
        (footerMode == FooterMode.AUTOMATIC && expansionState != ExpansionState.EXPANSION_FAILED)) {
      if (expansionProgressView == null) {
        expansionProgressView = LayoutInflater.from(context).inflate(R.layout.listitem_common_expansion_progress, parent, false);
      } else {
        ProgressBar progressBar = expansionProgressView.findViewById(R.id.expansion_progressbar);
        progressBar.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
      }
      return expansionProgressView;
    }
    // Idle with a footer mode that is not AUTOMATIC, which in practice means MANUAL, because NONE
    // adds no footer row while idle.
    if (expansionState == ExpansionState.NOT_EXPANDING) {
      if (expansionButton == null) {
        expansionButton = (TextView) LayoutInflater.from(context).inflate(R.layout.listitem_common_expansion_button, parent, false);
        if (clickListener == null) {
          clickListener = new View.OnClickListener() {
            @Override public void onClick(View v) {
              // A click after a failure resets the state. startExpanding then moves it to
              // EXPANDING, and notifyDataSetChanged redraws the footer as the progress view.
              if (expansionState == ExpansionState.EXPANSION_FAILED) {
                expansionState = ExpansionState.NOT_EXPANDING;
              }
              startExpanding();
              wrappedAdapter.notifyDataSetChanged();
            }
          };
        }
        expansionButton.setOnClickListener(clickListener);
      }
      return expansionButton;
    } else {
      if (retryView == null) {
        retryView = LayoutInflater.from(context).inflate(R.layout.listitem_common_retry_expansion, parent, false);
        View button = retryView.findViewById(R.id.btn_common_listitem_loading_error);
        if (clickListener == null) {
          clickListener = new View.OnClickListener() {
            @Override public void onClick(View v) {
              if (expansionState == ExpansionState.EXPANSION_FAILED) {
                expansionState = ExpansionState.NOT_EXPANDING;
              }
              startExpanding();
              wrappedAdapter.notifyDataSetChanged();
            }
          };
        }
        button.setOnClickListener(clickListener);
      }
      return retryView;
    }
  }

  /**
   * The footer uses the ignore type, so it adds no view type of its own.
   */
  @Override public final int getViewTypeCount() {
    return wrappedAdapter.getViewTypeCount();
  }

  @Override public ListAdapter getWrappedAdapter() {
    return wrappedAdapter;
  }

  @Override public final boolean hasStableIds() {
    return wrappedAdapter.hasStableIds();
  }

  @Override public final boolean isEmpty() {
    // This is true only when no row is counted, footer included.
    return getCount() == 0;
  }

  @Override public final boolean isEnabled(int position) {
    if (position < wrappedAdapter.getCount()) {
      return wrappedAdapter.isEnabled(position);
    }
    return true;
  }

  /**
   * Attaching to the wrapped adapter means the notifyDataSetChanged calls made on it in this class
   * are what update the list.
   */
  @Override public final void registerDataSetObserver(DataSetObserver observer) {
    wrappedAdapter.registerDataSetObserver(observer);
  }

  @Override public final void unregisterDataSetObserver(DataSetObserver observer) {
    wrappedAdapter.unregisterDataSetObserver(observer);
  }
}

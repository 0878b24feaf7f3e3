/*
 * Tutorial home list built in the section order read from remote config. It starts with a heading.
 * Each CALLER section adds a caller heading and a caller list. Each DEFAULT section adds an
 * all-callers heading and a button. When a CALLER section exists, a contacts loader fetches the
 * configured number of callers, turns them into Caller records and refreshes the list; otherwise
 * the view updates with an empty list. Tapping a caller opens its settings, and tapping the
 * all-callers button opens the default settings.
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

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.android.volley.Request;

import com.altarel.mobile.android.rbtplus.ui.activity.CallerSettingsActivity;
import com.altarel.mobile.android.rbtplus.ui.activity.DefaultSettingsActivity;
import com.vodafone.android.app.rbt.R;

import java.util.ArrayList;
import java.util.List;

public class TutorialHomeFragment extends BaseListFragment implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks {

    public enum SectionType {
        CALLER, DEFAULT
    }


    /**
     * Other fields
     */
    public final List<SectionType> sections = RemoteConfig.tutorialLayoutOrder.getList();
    /**
     * Index of the caller adapter inside the merge adapter. Index 0 is always the top heading, so
     * 0 here means no caller list was built. If CALLER appears twice in the config, it points at
     * the last caller list.
     */
    public int callersPosition = 0;


    /**
     * Requests
     */
    @Override
    public Request<?> createRequest(String userData) {
        // No network request is built here; the list data comes from the contacts loader instead.
        return null;
    }


    //------------------------------------------------------------------------------------------------------------------------------
    //                                                          ListView
    //------------------------------------------------------------------------------------------------------------------------------
    @Override
    public ListAdapter createAdapter(Context context) {
        MergeAdapter.Builder builder = MergeAdapter.builder();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Rows are inflated against listView without attaching them, so the list keeps ownership
        // and the layout params still apply.
        View view = inflater.inflate(R.layout.layout_tutorial_home_heading, listView, false);
        builder.adapters.add(new HeaderAdapterItem(view, false));

        for (SectionType section : sections) {
            switch (section) {
                case CALLER:
                    view = inflater.inflate(R.layout.listitem_common_heading_caller, listView, false);
                    TextView heading = view.findViewById(R.id.text_list_heading);
                    heading.setText(R.string.tutorial_callers_list_heading);
                    builder.adapters.add(new HeaderAdapterItem(view, false));

                    CallerSettings.CallerSetting currentProfile = ProfileManager.instance.getProfile();
                    String settingId = currentProfile == null ? null : currentProfile.getName();
                    CallerListAdapter adapter = new CallerListAdapter(requireContext(), settingId);
                    builder.adapters.add(adapter);
                    // Example: the order [DEFAULT, CALLER] gives the top heading at 0, the default
                    // heading at 1, the button at 2, the caller heading at 3 and the caller list
                    // at 4, so callersPosition is 4.
                    callersPosition = builder.adapters.size() - 1;
                    break;
                case DEFAULT:
                    view = inflater.inflate(R.layout.listitem_common_heading_caller, listView, false);
                    heading = view.findViewById(R.id.text_list_heading);
                    heading.setText(R.string.tutorial_all_callers_heading);
                    builder.adapters.add(new HeaderAdapterItem(view, false));

                    view = inflater.inflate(R.layout.layout_btn_all_callers, listView, false);
                    builder.adapters.add(new HeaderAdapterItem(view, true));
                    break;
            }
        }

        return builder.build();
    }

    @Override
    public void startLoad() {
        // Data is reset to an empty list. Without a CALLER section, that empty list is what
        // updateView shows.
        data = new ArrayList<>();
        if (sections.contains(SectionType.CALLER)) {
            // Loader id 888 must match the ids handled in onCreateLoader and onLoadFinished. If a
            // loader with this id already exists, initLoader reuses it.
            getLoaderManager().initLoader(888, null, this);
        } else {
            updateView(true);
        }
    }

    @Override
    public void setAdapterData(Object data, ListAdapter adapter) {
        List<CallerSettings.Caller> contacts = (List<CallerSettings.Caller>) data;
        MergeAdapter mergeAdapter = (MergeAdapter) adapter;
        // Skipped when no caller section was built. The data is the Caller list that
        // onLoadFinished builds.
        if (callersPosition > 0) {
            CallerListAdapter callerAdapter = (CallerListAdapter) mergeAdapter.getAdapterAt(callersPosition);
            callerAdapter.callers = contacts;
            callerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public Object loadFromBundle(Bundle savedState) {
        // On restore this yields getInitialData, which here is null.
        return getInitialData();
    }

    public List getInitialData() {
        return null;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        List<ContactTiles.ContactInfo> loaderResult = (List<ContactTiles.ContactInfo>) data;
        switch (loader.getId()) {
            case 888:
                // Each contact becomes a Caller with its display name, its number as the msisdn
                // and a contact id of 0. The list is then redrawn.
                this.data = new ArrayList<>(loaderResult.size());
                for (ContactTiles.ContactInfo info : loaderResult) {
                    String name = info.displayName;
                    String number = info.number;
                    CallerSettings.Caller callerRecord = CallerSettings.Caller.newBuilder().setName(name).setMsisdn(number).setContactId(0).build();
                    ((List<CallerSettings.Caller>) this.data).add(callerRecord);
                }
                updateView(true);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }


    //------------------------------------------------------------------------------------------------------------------------------
    //                                                          Loader
    //------------------------------------------------------------------------------------------------------------------------------

    @Override
    public Loader<List<ContactTiles.ContactInfo>> onCreateLoader(int id, Bundle args) {
        // Only id 888 is supported; any other id throws an IllegalArgumentException.
        switch (id) {
            case 888:
                return new CallerLoader(requireContext(), RemoteConfig.tutorialNumberOfCallers.getValue());
            default:
                throw new IllegalArgumentException(String.valueOf(id));
        }
    }


    /**
     * Events
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows in the caller list give Caller items. For any other row, only the all-callers
        // button leads anywhere, and other headings return without any action.
        Object item = parent.getItemAtPosition(position);

        Intent intent;

        Activity activity = requireActivity();

        if (item instanceof CallerSettings.Caller) {
            intent = CallerSettingsActivity.createIntent(activity, (CallerSettings.Caller) item);
        } else {
            switch (view.getId()) {
                case R.id.btn_all_callers:
                    intent = DefaultSettingsActivity.createIntent(activity);
                    break;
                default:
                    return;
            }
        }
        Logger.addExtras(intent, true, activity, null, null);
        activity.startActivity(intent);
    }


    @Override
    public final String getPageName() {
        return getString(R.string.tracker_tutorial_home_page);
    }
}

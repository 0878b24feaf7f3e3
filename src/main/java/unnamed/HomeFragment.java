/*
 * Builds the home screen from two remotely configured tile sections and binds them once both the
 * caller profile and, when needed, the device contacts have arrived. onCreate parses the config
 * lists. createView sizes the layouts and takes the larger leading-tile count of the two sections.
 * loadHome then starts the contacts loader and the profile fetch side by side. Each callback
 * stores its result and calls refreshTiles, which binds only when everything required is present,
 * so arrival order does not matter. The profile also drives the hibernation and suspension
 * banners, and tile clicks either open the tile's own intent, route inactive users through
 * activation, or dispatch by tile type.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.altarel.mobile.android.analytics.install.InstallTracker;
import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.activity.ForceActiveUserActivity;
import com.altarel.mobile.android.rbtplus.ui.activity.ShopSwipeTabActivity;
import com.altarel.mobile.android.rbtplus.ui.activity.SplashActivity;
import com.altarel.mobile.android.rbtplus.ui.activity.VoiceRecorderActivity;
import com.altarel.mobile.android.rbtplus.ui.widget.FixedRatioLayoutWithSquares;
import com.vodafone.android.app.rbt.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Fragment of the Home page
 */
public final class HomeFragment extends BaseFragment implements View.OnClickListener,
    LoaderManager.LoaderCallbacks<List<ContactTiles.ContactInfo>>, CallerTileHolder.OnTileClickListener {
  // ---------------------------------------------------------------------------------------------
  // Constants
  // ---------------------------------------------------------------------------------------------

  private static final int LOADER_CONTACTS = 777;

  /**
   * The result for this request comes back to onActivityResult below, which replays the tile click
   * with the returned profile.
   */
  private static final int REQUEST_ACTIVATE_USER = 1;

  /**
   * These recording request codes are passed to the hosting activity's startActivityForResult, so
   * their results are delivered to that activity rather than to this fragment.
   */
  private static final int REQUEST_SHOUTOUT_RECORDING = 100;

  private static final int REQUEST_CUSTOM_RECORDING = 101;

  private static final int REQUEST_RECORDING = 102;

  // ---------------------------------------------------------------------------------------------
  // Fields
  // ---------------------------------------------------------------------------------------------

  /** List of primary tiles*/
  public List<CallerTileHolder.TileType> primaryTiles;

  /** List of secondary tiles*/
  public List<CallerTileHolder.TileType> secondaryTiles;

  /** Values given in parentheses for the primary tiles*/
  public List<String> primaryTileNames;

  /** Values given in parentheses for the secondary tiles*/
  public List<String> secondaryTileNames;

  /** Larger tile count of the two sections */
  public int tileCount;

  /** Tiles in section 1*/
  public FixedRatioLayoutWithSquares primaryTilesLayout;

  /** Tiles in section 2*/
  public ViewGroup secondaryTilesLayout;

  /** Hibernation view*/
  @Nullable public View hibernationView;

  @Nullable public View suspendedView;

  /**
   * Stays null until the contacts loader finishes; refreshTiles treats null as not yet loaded.
   */
  public List<ContactTiles.ContactInfo> contacts = null;

  /**
   * Stays null until a real or anonymous profile arrives; tiles are not bound before then.
   */
  public CallerSettings.CallerSetting account = null;

  // ---------------------------------------------------------------------------------------------
  // Implementation
  // ---------------------------------------------------------------------------------------------

  /**
   * Parse a string setting into a list of home page tiles to display.
   */
  public final void parseTileNames(RemoteConfig.StringListSetting setting, List<CallerTileHolder.TileType> tiles, List<String> tileNames) {
    // Each entry is a TileType name with an optional value in parentheses, and tiles and tileNames
    // grow in step so index i of one matches index i of the other. For example, "RECENT_CALLER(3)"
    // adds RECENT_CALLER with "3", and "INVITE" adds INVITE with null.
    for (String tileName : (List<String>) (List) setting.getValue()) {
      String fieldName = tileName;
      String value = null;
      // Only the first '(' splits the entry, so everything before it must be an exact enum
      // constant name.
      int value_start = tileName.indexOf('(');
      if (value_start >= 0) {
        fieldName = tileName.substring(0, value_start);
      }

      CallerTileHolder.TileType type;
      try {
        // Unknown names are logged and skipped rather than aborting the whole list.
        type = CallerTileHolder.TileType.valueOf(fieldName);
      } catch (IllegalArgumentException e) {
        Logger.logException(e);
        continue;
      }

      // prevent karaoke tile from being loaded
      if(type == CallerTileHolder.TileType.KARAOKE) {
        continue;
      }

      // The value is taken only when the entry also ends with ')'; "INVITE(x" still yields INVITE,
      // but with a null value.
      if (value_start >= 0 && tileName.endsWith(")")) {
        value = tileName.substring(value_start + 1, tileName.length() - 1);
      }

      tiles.add(type);
      tileNames.add(value);
    }
  }


  // ---------------------------------------------------------------------------------------------
  // BaseTrackedFragment
  // ---------------------------------------------------------------------------------------------

  /**
   * Gets the name for the analytics tracker.
   *
   * @return The name of the tracker that represents this fragment.
   */
  @Override public String getTrackerName() {
    return getString(R.string.tracker_home_page);
  }

  // ---------------------------------------------------------------------------------------------
  // BaseFragment
  // ---------------------------------------------------------------------------------------------

  @Override public View createView(LayoutInflater inflater, @Nullable ViewGroup container) {
    View layout = inflater.inflate(R.layout.fragment_home, container, false);
    primaryTilesLayout = layout.findViewById(R.id.homeTiles1);
    secondaryTilesLayout = layout.findViewById(R.id.homeTiles2);
    // The column and row counts come from remote config, so the primary grid's shape can change
    // without a new layout.
    primaryTilesLayout.setBaseWidth(RemoteConfig.homepageTilesSection1NumColumns.get());
    primaryTilesLayout.setBaseHeight(RemoteConfig.homepageTilesSection1NumRows.get());
    // This count is also passed to ContactsLoader as its size. A count of zero means no loader is
    // started and refreshTiles binds without contacts.
    tileCount = Math.max(CallerTileHolder.countLeadingTiles(primaryTilesLayout, primaryTiles),
        CallerTileHolder.countLeadingTiles(secondaryTilesLayout, secondaryTiles));

    final View showMoreView = layout.findViewById(R.id.show_me_more_link);
    if (showMoreView != null) {
      showMoreView.setOnClickListener(this);
    }

    hibernationView = layout.findViewById(R.id.include_hibernation);
    // When suspended users are blocked, suspendedView stays null and bindAccount never shows the
    // suspension banner.
    if (!RemoteConfig.subscriptionBlockSuspendedUsers.get()) {
      suspendedView = layout.findViewById(R.id.include_suspended);
    } else {
      suspendedView = null;
    }

    return layout;
  }

  @Override public void loadHome(boolean rightAfterActivation) {
    // When no tile uses contacts, the loader is never created and contacts stays null, which
    // refreshTiles accepts because tileCount is 0.
    if (tileCount > 0) {
      getLoaderManager().initLoader(LOADER_CONTACTS, null, this);
    }

    final Response.Listener<CallerSettings.CallerSetting> callback = this::bindAccount;
    // The same success callback is handed to the error path, so handleProfileError can complete
    // the load with a synthesized profile.
    ProfileManager.fetchProfile(callback, exception -> handleProfileError(callback, exception));
  }

  // ---------------------------------------------------------------------------------------------
  // Fragment Lifecycle Handling
  // ---------------------------------------------------------------------------------------------

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Initialization of the tile lists
    primaryTiles = new ArrayList<>();
    secondaryTiles = new ArrayList<>();
    primaryTileNames = new ArrayList<>();
    secondaryTileNames = new ArrayList<>();

    // Parse remote config values for tiles
    parseTileNames(RemoteConfig.homepageTilesSection1, primaryTiles, primaryTileNames);
    parseTileNames(RemoteConfig.homepageTilesSection2, secondaryTiles, secondaryTileNames);
  }

  // ---------------------------------------------------------------------------------------------
  // LoaderManager Callbacks
  // ---------------------------------------------------------------------------------------------

  @Override public Loader<List<ContactTiles.ContactInfo>> onCreateLoader(int id, Bundle args) {
    switch (id) {
      case LOADER_CONTACTS:
        // The loader is sized by tileCount, the larger leading-tile count of the two sections.
        return new ContactsLoader(requireContext(), tileCount);

      default:
        throw new IllegalArgumentException("invalid loader ID " + id);
    }
  }

  @Override public void onLoadFinished(Loader<List<ContactTiles.ContactInfo>> loader, List<ContactTiles.ContactInfo> data) {
    switch (loader.getId()) {
      case LOADER_CONTACTS:
        // The list is stored before refreshTiles, because binding may still wait for the profile.
        contacts = data;
        refreshTiles();
        break;

      default:
        throw new IllegalArgumentException("invalid loader ID " + loader.getId());
    }
  }

  @Override public void onLoaderReset(Loader<List<ContactTiles.ContactInfo>> loader) {
  }


  public final void refreshTiles() {
    // Binding needs the fragment attached and the profile present, plus contacts unless no tile
    // uses them. Both onLoadFinished and bindAccount call this method, so whichever finishes last
    // performs the binding and hides the progress indicator.
    if (isAdded() && account != null && (contacts != null || tileCount == 0)) {
      CallerTileHolder.bindTiles(primaryTilesLayout, R.layout.tile_contact, primaryTiles, primaryTileNames, contacts, account, this);
      CallerTileHolder.bindTiles(secondaryTilesLayout, R.layout.tile_contact, secondaryTiles, secondaryTileNames, contacts, account, this);
      hideProgress();
    }
  }

  public void bindAccount(CallerSettings.CallerSetting account) {
    this.account = account;
    refreshTiles();

    // The hibernation card appears only for an active profile flagged as hibernated; any other
    // profile hides it.
    final boolean active = ProfileUtils.isActive(this.account);
    if (active && this.account.hibernated) {
      hibernationView.setVisibility(View.VISIBLE);

      final SwitchCompat hibernationSwitch = hibernationView.findViewById(R.id.switch_hibernate);
      hibernationSwitch.setOnCheckedChangeListener(this::onHibernateToggled);

      final TextView labelToggle = hibernationView.findViewById(R.id.text_hibernate_switch);
      labelToggle.setOnClickListener(v -> hibernationSwitch.performClick());
      labelToggle.setText(R.string.account_hibernation_card_status_hibernation_on);

      final TextView labelExplanation = hibernationView.findViewById(R.id.txt_hibernate_explanation);
      labelExplanation.setText(R.string.account_hibernation_home_card_body);
    } else {
      hibernationView.setVisibility(View.GONE);
    }

    // The suspension banner is shown only when the profile status is SUSPENDED.
    if (suspendedView != null) {
      suspendedView.setVisibility(this.account != null && this.account.status == CallerSettings.CallerSetting.SettingStatus.SUSPENDED ? View.VISIBLE : View.GONE);
    }

    // Engagement is recorded only while the fragment is attached, because requireContext would
    // throw otherwise.
    if (isAdded() && ProfileUtils.isActive(account)) {
      InstallTracker.recordEngagement(requireContext(), SplashActivity.SplashEvent.HOME_SCREEN_SHOWN);
    }
  }

  public void handleProfileError(Response.Listener<CallerSettings.CallerSetting> success, VolleyError failure) {
    // Allow anonymous user to browse the application
    if (RemoteConfig.homepageAllowAnonymousBrowsing.get() && failure instanceof NoTokenException) {
      CallerSettings.CallerSetting.ProfileBuilder profile = CallerSettings.CallerSetting.builder();
      profile.setActive(true);
      profile.setStatus(CallerSettings.CallerSetting.SettingStatus.NEW);
      profile.setPending(false);
      success.onResponse(profile.build());
      return;
    }
    handleError(failure);
  }

  // ---------------------------------------------------------------------------------------------
  // Tiles Handling & Navigation
  // ---------------------------------------------------------------------------------------------

  @Override public void onTileClick(CallerTileHolder.TileType type, CallerTileHolder tile, ContactTiles.ContactInfo contact) {
    tile.trackClick(AnalyticsTracker.getInstance());

    // The CRASH tile throws on purpose, so clicking it ends the app with this exception.
    if (type == CallerTileHolder.TileType.CRASH) {
      throw new RuntimeException("crash tile clicked");
    }

    BaseActivity activity = (BaseActivity) requireActivity();
    // A tile that supplies its own intent takes priority over the status check and the type
    // dispatch.
    Intent intent = tile.createIntent(activity);
    if (intent != null) {
      Logger.startActivity(activity, intent);
      return;
    }

    // Validate status
    if (!ProfileUtils.isActive(account)) {
      Bundle bundle = new Bundle();
      bundle.putParcelable("contact", contact);
      bundle.putInt("tileType", type.ordinal());

      Intent passThroughIntent = ForceActiveUserActivity.createIntent(activity, bundle);
      startActivityForResult(passThroughIntent, REQUEST_ACTIVATE_USER);
      return;
    }

    handleTileAction(type, contact, activity, this.account);
  }

  public void handleTileAction(CallerTileHolder.TileType type, ContactTiles.ContactInfo contact, BaseActivity activity, CallerSettings.CallerSetting account) {
    // Tile types not listed here, such as CRASH, do nothing.
    switch (type) {
      case RECENT_CALLER:
        ProfileUtils.showContactSettings(contact, account, activity);
        break;

      case SHOUT_OUT:
       activity.startActivityForResult(VoiceRecorderActivity.createIntent(activity, RecordingType.SHOUTOUT, getString(R.string.actionbar_create_ugc_title)), REQUEST_SHOUTOUT_RECORDING);
        break;

      case INVITE:
        InviteFragment.show(activity, null);
        break;

      case KARAOKE:
        activity.startActivityForResult(VoiceRecorderActivity.createKaraokeIntent(activity), REQUEST_CUSTOM_RECORDING);
        break;

      case RECORD_UGC_AND_ASSIGN:
       activity.startActivityForResult(VoiceRecorderActivity.createIntent(activity, RecordingType.NORMAL, getString(R.string.actionbar_create_ugc_title)), REQUEST_RECORDING);
        break;
    }
  }

  public void onHibernateToggled(CompoundButton buttonView, boolean isChecked) {
    HashMap<String, String> inputParams = new HashMap<>();
    // The request always asks to turn hibernation off, with HibernationState.AWAKE, whatever the
    // switch's new checked state is.
    inputParams.put("enable", String.valueOf(false));
    HibernationCallback callback = new HibernationCallback();
    Response.ErrorListener errorListener = CallbackWrapper.wrap(requestQueue, callback);

    showProgress();
    ProfileManager.sendRequest(
        ApiUrls.hibernateUrl(), errorListener, callback, inputParams, HibernationState.AWAKE);
  }

  /**
   * Inner class, so its callbacks can reach the fragment's views and loadHome.
   */
  public final class HibernationCallback implements Response.ErrorListener, Response.Listener<SetResponse.SetResult> {

    @Override public void onErrorResponse(VolleyError failure) {
      hideProgress();
      PopupDialogFragment.showErrorDialog(requireFragmentManager());
    }

    @Override public void onResponse(SetResponse.SetResult response) {
      // Views are touched and the home page reloaded only while attached. The toast below uses the
      // application instance, so it still shows after the fragment is detached.
      if (isAdded()) {
        hibernationView.setVisibility(View.GONE);
        loadHome(true);
      }
      AnalyticsTracker.getInstance().trackEvent(R.string.tracker_hibernation_deactivated_event);
      Toast.makeText(RbtPlusApplication.instance, R.string.home_hibernation_turned_off_toast, Toast.LENGTH_SHORT).show();
    }
  }

  @Override public void onClick(View v) {
    int id = v.getId();
        // The show-more link is the only view this fragment registers itself on; it opens the shop
        // screen.
        if(id == R.id.show_me_more_link) {
          final Activity activity = requireActivity();
          final Intent intent = ShopSwipeTabActivity.createIntent(activity);
          Logger.addExtras(intent, true, activity, null, null);
          activity.startActivity(intent);
        }
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_ACTIVATE_USER) {
      // forcing user to be active user activity has returned
      if (resultCode == Activity.RESULT_OK) {
        // The profile returned by the activation screen is used for this action instead of
        // this.account.
        CallerSettings.CallerSetting profile = ProfileUtils.parseProfile(data.getByteArrayExtra("profile"));
        Bundle passThroughData = data.getBundleExtra("passThroughData");
        // The ordinal is turned back into a TileType by position, which depends on the enum order
        // matching the order used when onTileClick stored it.
        CallerTileHolder.TileType type = CallerTileHolder.TileType.values()[passThroughData.getInt("tileType")];
        ContactTiles.ContactInfo contactInfo = passThroughData.getParcelable("contact");
        handleTileAction(type, contactInfo, (BaseActivity) requireActivity(), profile);
      }
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }
}

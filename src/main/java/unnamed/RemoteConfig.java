package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.altarel.mobile.android.rbtplus.ui.RbtPlusApplication;
import com.altarel.mobile.android.rbtplus.ui.widget.BetterNetworkImageScalableView;
import com.google.protobuf.ByteString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class RemoteConfig {

    /**
     * Must stay above every setting field. Static fields initialize in textual order, and each
     * Setting constructor adds itself here, so a setting declared earlier would find this list
     * null.
     */
    public static final List<Setting<?>> allSettings = new ArrayList<Setting<?>>();
    /**
     * suggestions enabled/disabled
     */
    public static final BooleanSetting searchSuggestionsEnabled = new BooleanSetting("search.suggestions.enabled", false);
    /**
     * rate app dialog enabled/disabled
     */
    public static final BooleanSetting rateDialogEnabled = new BooleanSetting("rateDialog.enabled", true);
    /**
     * minimum number of launches before the rate dialog may be shown
     */
    public static final IntSetting rateDialogMinLaunches = new IntSetting("rateDialog.minNumLaunches", 5);
    /**
     * minimum app usage duration before the rate dialog may be shown
     */
    public static final DurationSetting rateDialogMinUsageDuration = new DurationSetting("rateDialog.minUsageDuration", "P10D");
    /**
     * the delay before querying for suggestions
     */
    public static final DurationSetting searchSuggestionsDelay = new DurationSetting("search.suggestions.delay", 300, TimeUnit.MILLISECONDS);
    /**
     * Default 10 when the server sends no value.
     */
    public static final IntSetting searchSuggestionsListMaxSize = new IntSetting("search.suggestions.listMaxSize", 10);
    /**
     * image server base
     */
    public static final StringSetting imageServerBase = new StringSetting("image.server.base", null);
    /**
     * auth call path prefix
     */
    public static final StringSetting authUrlPathPrefix = new StringSetting("auth.url.path.prefix", "/api-plus-tm/authenticated/");
    /**
     * subscription booked packages enabled/disabled
     */
    public static final BooleanSetting subscriptionBookedPackagesEnabled = new BooleanSetting("subscription.bookedPackages.enabled", false);
    /**
     * Networks on which authentication is forbidden
     */
    public static final IntSetting authentication3gForbiddenNetworks = new IntSetting("authentication.3g.forbidden.networks", 0);
    /**
     * mobile authentication URL
     */
    public static final StringSetting mobileAuthenticationUrl = new StringSetting("mobile.authentication.url", null);
    /**
     * Any string from the server is kept as is. "POST" is used only when the key is absent.
     */
    public static final StringSetting mobileAuthenticationMethod = new StringSetting("mobile.authentication.method", "POST");
    public static final BooleanSetting mobileAuthenticationScc = new BooleanSetting("mobile.authentication.scc", true);
    /**
     * Flag to always store refresh token when performing authentication API call.
     */
    public static final BooleanSetting authenticationAlwaysStoreRefreshToken = new BooleanSetting("authentication.always.store.refresh.token", true);
    /**
     * When true the login screen skips the one-tap mobile ("comfort") login and asks for the phone
     * number and PIN at once.
     */
    public static final BooleanSetting authenticationSkipComfortLogin = new BooleanSetting("authentication.skipComfortLogin", false);
    /**
     * A simple boolean flag where "true" signifies application accepts silent login.
     */
    public static final BooleanSetting mobileAuthenticationAllowSilentLogin = new BooleanSetting("mobile.authentication.allowSilentLogin", true);
    /**
     * Maximum allowed UGC duration.
     */
    public static final DurationSetting ugcMaximumDuration = new DurationSetting("ugc.maximum.duration", 20, TimeUnit.SECONDS);
    /**
     * The time after which a page is considered outdated.
     */
    public static final DurationSetting pageExpirationTime = new DurationSetting("page.expiration.time", 60, TimeUnit.MINUTES);
    /**
     * Expiration time for profile cache.
     */
    public static final DurationSetting profileCacheExpirationTime = new DurationSetting("profile.cache.expiration.time", 120, TimeUnit.SECONDS);
    /**
     * Default 10 seconds, stored as 10000 ms.
     */
    public static final DurationSetting profileCacheExpirationTimeTransitional = new DurationSetting("profile.cache.expiration.time.transitional", 10, TimeUnit.SECONDS);
    /**
     * Default vcode
     */
    public static final StringSetting defaultVcode = new StringSetting("default.vcode", null);
    /**
     * Tone id for the OMF tone
     */
    public static final StringSetting omfToneId = new StringSetting("omf.tone.id", null);
    /**
     * No defaults, so this is an empty list until the server sends semicolon-separated ids.
     */
    public static final StringListSetting userLibraryHiddenToneIds = new StringListSetting("userLibrary.hiddenToneIds");
    /**
     * Country calling code.
     */
    public static final StringSetting countryCode = new StringSetting("country.code", "49");
    /**
     * The domestic trunk prefix for msisdn numbers.
     */
    public static final StringSetting msisdnDomesticTrunkPrefix = new StringSetting("msisdn.domestic.trunk.prefix", "0");
    /**
     * Default shop id for IGT
     */
    public static final StringSetting defaultIgtShopId = new StringSetting("default.igt.shopId", "522");
    /**
     * Shop id for recommended tones.
     */
    public static final StringSetting recommendedTonesShopId = new StringSetting("recommendedTones.shopId", "");
    /**
     * If enabled, Grid View is displayed by default.
     */
    public static final BooleanSetting shopShowGridViewByDefault = new BooleanSetting("shop.showGridViewByDefault", true);
    /**
     * Whether switching between List View and Grid View is enabled in the shop.
     */
    public static final BooleanSetting shopGridViewFlippingEnabled = new BooleanSetting("shop.gridView.flipping.enabled", true);
    /**
     * Shop id for the special IGT flow
     */
    public static final StringSetting specialFlowIgtShopId = new StringSetting("specialFlow.igt.shopId", "522");
    /**
     * Page title for the special IGT flow
     */
    public static final StringSetting specialFlowIgtPageTitle = new StringSetting("specialFlow.igt.pageTitle", "");
    /**
     * Page description for the special IGT flow
     */
    public static final StringSetting specialFlowIgtPageDescription = new StringSetting("specialFlow.igt.pageDescription", "");
    /**
     * Page background path for the special IGT flow
     */
    public static final StringSetting specialFlowIgtPageBackgroundPath = new StringSetting("specialFlow.igt.pageBackground.path", "");
    /**
     * Page background alignment for the special IGT flow
     */
    public static final EnumSetting<BetterNetworkImageScalableView.Alignment> specialFlowIgtPageBackgroundAlignment = new EnumSetting<BetterNetworkImageScalableView.Alignment>("specialFlow.igt.pageBackground.alignment", BetterNetworkImageScalableView.Alignment.CENTER_CENTER);
    /**
     * Shop id for the special RBT flow
     */
    public static final StringSetting specialFlowRbtShopId = new StringSetting("specialFlow.rbt.shopId", "");
    /**
     * Page title for the special RBT flow
     */
    public static final StringSetting specialFlowRbtPageTitle = new StringSetting("specialFlow.rbt.pageTitle", "");
    /**
     * Page description for the special RBT flow
     */
    public static final StringSetting specialFlowRbtPageDescription = new StringSetting("specialFlow.rbt.pageDescription", "");
    /**
     * Page background path for the special RBT flow
     */
    public static final StringSetting specialFlowRbtPageBackgroundPath = new StringSetting("specialFlow.rbt.pageBackground.path", "");
    /**
     * Page background alignment for the special RBT flow
     */
    public static final EnumSetting<BetterNetworkImageScalableView.Alignment> specialFlowRbtPageBackgroundAlignment = new EnumSetting<BetterNetworkImageScalableView.Alignment>("specialFlow.rbt.pageBackground.alignment", BetterNetworkImageScalableView.Alignment.CENTER_CENTER);
    /**
     * Shop id of the background noise section.
     */
    public static final StringSetting backgroundNoiseShopId = new StringSetting("backgroundNoise.shopId", "");
    /**
     * The zero-based index of the default noise tab, which should be selected first.
     */
    public static final IntSetting backgroundNoiseTabIndex = new IntSetting("backgroundNoise.tabIndex", 0);
    /**
     * Maximum number of callers.
     */
    public static final IntSetting maxNumberOfCallers = new IntSetting("max.number.of.callers", 100);
    /**
     * Maximum number of caller groups.
     */
    public static final IntSetting maxNumberOfGroups = new IntSetting("max.number.of.groups", 20);
    /**
     * Maximum number of group members.
     */
    public static final IntSetting maxNumberOfGroupMembers = new IntSetting("max.number.of.group.members", 15);
    /**
     * Ringback tone a new setting gets when only its greeting is chosen, in the subscription flow.
     * Empty means {@link #defaultVcode}, the standard tone.
     */
    public static final StringSetting preferredDefaultRbt = new StringSetting("preferred.default.rbt", "");
    /**
     * 0 shows the shuffle entry in the ringback tone picker; any other value hides it.
     */
    public static final IntSetting shuffleConfig = new IntSetting("settings.shuffle.config", 0);
    /**
     * Time within which no second SMS is sent to the same caller: the validity of a settings SMS.
     */
    public static final DurationSetting smsResendInterval = new DurationSetting("settings.sms.expire.time", 24, TimeUnit.HOURS);
    /**
     * Template of the UGC posting service's URLs; empty means there is no such service.
     */
    public static final StringSetting UGC_BACKEND_URL_TEMPLATE = new StringSetting("ugc.backend.url.template", "");
    /**
     * Maximum number of characters for caller group name.
     */
    public static final IntSetting maxLengthOfGroupName = new IntSetting("max.length.of.group.name", 50);
    /**
     * Maximum number of characters for caller name.
     */
    public static final IntSetting maxLengthOfCallerName = new IntSetting("max.length.of.caller.name", 50);
    /**
     * Maximum number of UGC items.
     */
    public static final IntSetting maxNumberOfUgcs = new IntSetting("max.number.of.ugcs", 10);
    /**
     * Maximum number of ugcs per playlist.
     */
    public static final IntSetting maxPlaylistSize = new IntSetting("max.playlist.size", 1);
    /**
     * Number of columns in the first section of the homescreen
     */
    public static final IntSetting homepageTilesSection1NumColumns = new IntSetting("homepage.tiles.section1.numColumns", 3);
    /**
     * Number of rows in the first section of the homescreen
     */
    public static final IntSetting homepageTilesSection1NumRows = new IntSetting("homepage.tiles.section1.numRows", 1);
    /**
     * Tile types displayed in the first section of the homescreen
     */
    public static final StringListSetting homepageTilesSection1 = new StringListSetting("homepage.tiles.section1", CallerTileHolder.TileType.CALLER_LIST.name(), CallerTileHolder.TileType.DEFAULT_SETTINGS.name(), CallerTileHolder.TileType.GROUP_LIST.name());
    /**
     * Tile types displayed in the second section of the homescreen
     */
    public static final StringListSetting homepageTilesSection2 = new StringListSetting("homepage.tiles.section2", CallerTileHolder.TileType.CONTACT_PICKER.name(),
            CallerTileHolder.TileType.RECORD_UGC_AND_ASSIGN.name(), CallerTileHolder.TileType.RBT_LIBRARY.name(), CallerTileHolder.TileType.CONTACT_PICKER.name(), CallerTileHolder.TileType.INVITE.name(), CallerTileHolder.TileType.KARAOKE.name(),
            CallerTileHolder.TileType.SHOUT_OUT.name(), CallerTileHolder.TileType.RECENT_CALLER.name());
    /**
     * Defaults to the empty string, not null.
     */
    public static final StringSetting homepagePromotionPopupName = new StringSetting("homepage.promotionPopup.name", "");
    public static final BooleanSetting homepageAllowAnonymousBrowsing = new BooleanSetting("homepage.allowAnonymousBrowsing", false);
    /**
     * Types of tiles to be displayed on the "assign RBT" page for the IGT flow
     */
    public static final EnumListSetting<CallerTileHolder.TileType> directAssignIgtPageTileTypes = new EnumListSetting<CallerTileHolder.TileType>("directAssignIgtPage.tileTypes", CallerTileHolder.TileType.DEFAULT_SETTINGS, CallerTileHolder.TileType.RECENT_CALLER, CallerTileHolder.TileType.CONTACT_PICKER);
    /**
     * The order in which sub-sections of the tutorial layout should be drawn
     */
    public static final EnumListSetting<TutorialHomeFragment.SectionType> tutorialLayoutOrder = new EnumListSetting<TutorialHomeFragment.SectionType>("tutorial.layout.order", TutorialHomeFragment.SectionType.CALLER, TutorialHomeFragment.SectionType.DEFAULT);
    /**
     * Number of callers shown in the tutorial
     */
    public static final IntSetting tutorialNumberOfCallers = new IntSetting("tutorial.number.of.callers", 3);
    /**
     * Value for the volley timeout threshold
     */
    public static final DurationSetting volleyTimeoutThreshold = new DurationSetting("volley.timeout.threshold", 10, TimeUnit.SECONDS);
    /**
     * Default 30 seconds, stored as 30000 ms.
     */
    public static final DurationSetting volleyTimeoutThresholdLong = new DurationSetting("volley.timeout.threshold.long", 30, TimeUnit.SECONDS);
    /**
     * The timeout for opening the connection to the server
     */
    public static final DurationSetting volleyConnectionTimeout = new DurationSetting("volley.connection.timeout", 10, TimeUnit.SECONDS);
    /**
     * Items to be displayed on the 'Tone detail page'
     */
    public static final StringListSetting toneDetailPageEnabledItems = new StringListSetting("tone.detail.page.enabled.items", "MONTHLY",
            "TERMSANDCONDITIONS", "STOP", "WITHDRAW");

    /**
     * Items to be displayed on the authentication page
     */
    public static final StringListSetting authenticationPageEnabledItems = new StringListSetting("authentication.page.enabled.items", "MONTHLY",
            "TERMSANDCONDITIONS", "WITHDRAW");
    /**
     * Flag to enable/disable using purchase options on the 'Tone detail page'
     */
    public static final BooleanSetting toneDetailPageUsePurchaseOptions = new BooleanSetting("tone.detail.page.use.purchase.options", false);

    /**
     * Falls back to ASK when the key is missing or names no constant.
     */
    public static final EnumSetting<ToneDetailsFragment.DefaultPromptAction> toneDetailPageSetAsDefaultMode = new EnumSetting<ToneDetailsFragment.DefaultPromptAction>("toneDetailPage.setAsDefaultMode", ToneDetailsFragment.DefaultPromptAction.ASK);

    /**
     * Subscription deactivation mode
     */
    public static final EnumSetting<DeactivationMode> subscriptionDeactivationMode = new EnumSetting<DeactivationMode>("subscription.deactivation.mode", DeactivationMode.END_OF_PERIOD_DEAD);
    public static final BooleanSetting subscriptionBlockSuspendedUsers = new BooleanSetting("subscription.block.suspended.users", true);
    /**
     * Monthly price of the subscription
     */
    public static final DoubleSetting subscriptionMonthlyPrice = new DoubleSetting("subscription.monthly.price", 1.49);
    /**
     * Maximum number of tones in the user's library
     */
    public static final IntSetting maxTonesInLibrary = new IntSetting("max.tones.in.library", 100);
    /**
     * Text key of the terms and conditions
     */
    public static final StringSetting termsTextKey = new StringSetting("terms.text.key", "terms");
    /**
     * Text key of the withdrawal text
     */
    public static final StringSetting withdrawalTextKey = new StringSetting("withdrawal.text.key", "withdrawal");
    /**
     * Number of digits in PIN
     */
    public static final IntSetting pinNumDigits = new IntSetting("pin.num.digits", 4);
    /**
     * Whether the PIN SMS receiver is enabled
     */
    public static final BooleanSetting pinSmsReceiverEnabled = new BooleanSetting("pin.smsReceiver.enabled", false);
    /**
     * Threshold for showing the 'Share the joy' pop-up.
     */
    public static final IntSetting shareTheJoyPopUpThreshold = new IntSetting("share.the.joy.pop.up.threshold", 4);
    public static final IntSetting shareAppPopUpSettingsChangesThreshold = new IntSetting("shareApp.popUp.settingsChanges.threshold", 4);
    public static final StringSetting shareAppPopUpShareContent = new StringSetting("shareApp.popUp.share.content", "");
    public static final StringSetting shareAppPopUpShareSubject = new StringSetting("shareApp.popUp.share.subject", "");
    /**
     * The initial wait time after which the preinstall notification should be shown
     */
    public static final DurationSetting preinstallWaitTimeBeforeNotification = new DurationSetting("preinstall.wait.time.before.notification", "P14D");

    /**
     * The initial wait time after which the preinstall notification should be shown for CannotCheckSimCard
     */
    public static final DurationSetting preinstallWaitTimeBeforeNotificationCannotCheckSimCard = new DurationSetting("preinstall.wait.time.before.notification.cannotCheckSimCard", "P21D");


    /**
     * String-form default, like the other day-based durations.
     */
    public static final DurationSetting contentExpireNoticePeriod = new DurationSetting("content.expire.notice.period", "P5D");

    /**
     * The wait time before the preinstall notification when no subscriber id is available
     */
    public static final DurationSetting preinstallWaitTimeNoSubscriberId = new DurationSetting("preinstall.wait.time.no.subscriber.id", "P1D");

    /**
     * Title of the preinstall notification
     */
    public static final StringSetting preinstallNotificationTitle = new StringSetting("preinstall.notification.title", "");
    /**
     * Text of the preinstall notification
     */
    public static final StringSetting preinstallNotificationText = new StringSetting("preinstall.notification.text", "");
    /**
     * Text of the long preinstall notification
     */
    public static final StringSetting preinstallNotificationLongText = new StringSetting("preinstall.notification.long.text", "");
    /**
     * Expiration time of settings SMS
     */
    public static final DurationSetting settingsSmsExpireTime = new DurationSetting("settings.sms.expire.time", 24, TimeUnit.HOURS);

    /**
     * UGC share landing page base url.
     */
    public static final StringSetting ugcShareLandingPageBaseUrl = new StringSetting("ugc.share.landing.page.base.url", null);

    // Karaoke popup flag, only created so that it is registered
    static {
        new BooleanSetting("karaoke.show.popup", false);
    }

    /**
     * Text key of the terms and conditions for karaoke contest
     */
    public static final StringSetting karaokeContestTermsTextKey = new StringSetting("karaoke.contest.terms.text.key", "terms");
    /**
     * User image size for karaoke entry creation.
     */
    public static final IntSetting karaokeContestUserImageSize = new IntSetting("karaoke.contest.user.image.size", 320);
    /**
     * User image quality for karaoke entry creation.
     */
    public static final IntSetting karaokeContestUserImageQuality = new IntSetting("karaoke.contest.user.image.quality", 90);
    /**
     * The base url for karaoke contest api.
     */
    public static final StringSetting karaokeContestBaseUrl = new StringSetting("karaoke.contest.base.url", null);
    /**
     * The api key for karaoke contest api
     */
    public static final StringSetting karaokeContestApiKey = new StringSetting("karaoke.contest.api.key", null);
    /**
     * InstallTracker generation parameter
     */
    public static final StringSetting installTrackerGeneration = new StringSetting("installTracker.generation", "0");
    /**
     * Partner ID
     */
    public static final StringSetting partnerId = new StringSetting("partnerId", "");
    /**
     * Most recent / up to date app version
     */
    public static final IntSetting recommendedVersionCode = new IntSetting("recommended.version.code", 0);
    /**
     * Oldest / lowest app version allowed to run
     */
    public static final IntSetting minimalVersionCode = new IntSetting("minimal.version.code", 0);

    /**
     * Version codes that are not allowed to run
     */
    public static final IntegerListSetting versionCodeForbiddenList = new IntegerListSetting("versionCode.forbiddenList");
    /**
     * The name of the onboarding promotion
     */
    public static final StringSetting onboardingQuickPromotionName = new StringSetting("onboarding.quick.promotion.name", "");
    /**
     * Flag to enable/disable the pop up that asks for permission to enable notifications
     */
    public static final BooleanSetting notificationSettingsPopUpEnabled = new BooleanSetting("notificationSettings.popUp.enabled", true);

    // End of life pop-up flags, only created so that they are registered
    static {
        // These instances are reachable only through allSettings.
        new BooleanSetting("endOfLife.popUp.enabled", false);
        new BooleanSetting("endOfLife.popUp.mandatory", true);
    }

    /**
     * Flag to enable/disable Zendesk
     */
    public static final BooleanSetting zendeskEnabled = new BooleanSetting("zendesk.enabled", false);
    /**
     * If enabled, Alternative Audio setting is displayed on settings page.
     */
    public static final BooleanSetting settingsAlternativeAudioEnabled = new BooleanSetting("settings.alternativeAudio.enabled", false);
    /**
     * If enabled, default settings are displayed on the tone detail page.
     */
    public static final BooleanSetting toneDetailPageShowDefaultSettingsEnabled = new BooleanSetting("toneDetailPage.showDefaultSettings.enabled", false);
    /**
     * Flag to shuffle the order in which recommended tones are displayed.
     */
    public static final BooleanSetting recommendedTonesRandomOrderEnabled = new BooleanSetting("recommendedTones.randomOrder.enabled", false);
    /**
     * Null means the map has not been loaded yet. getConfigMap fills it from preferences once, and
     * updateConfig replaces it.
     */
    public static Map<String, String> cachedConfig = null;

    /**
     * Loads the persisted config on first call and then returns the same map. Every stored value
     * is turned into a string with toString.
     */
    public static Map<String, String> getConfigMap() {
        if (cachedConfig == null) {
            cachedConfig = new HashMap<String, String>();
            // Needs RbtPlusApplication.instance to be set.
            SharedPreferences prefs = RbtPlusApplication.instance.getSharedPreferences("configPreferences", Context.MODE_PRIVATE);
            Map<String, ?> all = prefs.getAll();
            for (Map.Entry<String, ?> entry : all.entrySet()) {
                // The save timestamp lives in the same preferences file. It is skipped here so it
                // never shows up as a setting key.
                if (!"configPreferences.age".equals(entry.getKey())) {
                    cachedConfig.put(entry.getKey(), entry.getValue().toString());
                }
            }
        }
        return cachedConfig;
    }

    /**
     * Replaces the whole config with the payload, makes every setting re-parse on its next read,
     * and persists the new entries with a timestamp.
     */
    public static void updateConfig(RemoteConfigResponse.ConfigPayload config) {
        final Map<String, String> newConfig = new HashMap<String, String>();
        for (RemoteConfigResponse.ConfigEntry entry : config.entries) {
            final Object key = entry.key;
            final String keyToput;
            // A key arrives either as a String or as a ByteString.
            if (key instanceof String) {
                keyToput = (String) key;
            } else {
                ByteString keyByteString = (ByteString) key;
                String str = keyByteString.toStringUtf8();
                // The entry keeps the decoded string only when the bytes are valid UTF-8. Either
                // way the decoded string becomes this map's key.
                if (keyByteString.isValidUtf8()) {
                    entry.key = str;
                }
                keyToput = str;
            }
            final Object value = entry.value;
            final String valueToPut;
            if (value instanceof String) {
                valueToPut = (String) value;
            } else {
                ByteString valueByteString = (ByteString) value;
                String str = valueByteString.toStringUtf8();
                if (valueByteString.isValidUtf8()) {
                    entry.value = str;
                }
                valueToPut = str;
            }
            // If the payload repeats a key, the later entry wins.
            newConfig.put(keyToput, valueToPut);
        }
        // The cache is swapped before the loaded flags are cleared. Otherwise a read in between
        // would re-parse from the old map and mark itself loaded again.
        cachedConfig = newConfig;
        for (Setting<?> setting : allSettings) {
            // Cached values stay in place until each setting's next getValue re-parses from the
            // new map.
            setting.loaded = false;
        }
        SharedPreferences prefs = RbtPlusApplication.instance.getSharedPreferences("configPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Entries of an earlier payload that this one leaves out are dropped with the rest.
        editor.clear();
        // Written with the entries and always skipped by getConfigMap.
        editor.putLong("configPreferences.age", System.currentTimeMillis());
        for (Map.Entry<String, String> entry : newConfig.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        // apply() writes in the background. Reads do not wait for it, because cachedConfig already
        // holds the new map.
        editor.apply();
    }


    /**
     * One named, typed config value with a default. Constructing a setting registers it in
     * allSettings for good, and that registration is what lets updateConfig reset it.
     */
    public static abstract class Setting<T> {
        public final String key;
        public final T defaultValue;
        public T value;
        public boolean loaded;

        public Setting(String key, T defaultValue) {
            this.key = key;
            this.defaultValue = defaultValue;
            allSettings.add(this);
        }

        public abstract T parseValue(String value);

        /** Same as {@link #getValue()}, the name some screens use. */
        public final T value() {
            return getValue();
        }

        /**
         * Parses on the first read after construction or after updateConfig, then returns the
         * cached value. A missing key gives the default. So does a parse failure, which is logged;
         * NumberFormatException and the Enum.valueOf failure are both IllegalArgumentException.
         */
        public final T getValue() {
            if (!loaded) {
                String value = getConfigMap().get(key);
                if (value == null) {
                    this.value = defaultValue;
                } else {
                    try {
                        this.value = parseValue(value);
                    } catch (IllegalArgumentException e) {
                        this.value = defaultValue;
                        Logger.logException(e);
                    }
                }
                this.loaded = true;
            }
            return value;
        }

        /** Same as {@link #getValue()}. */
        public final T get() {
            return getValue();
        }
    }


    public static final class BooleanSetting extends Setting<Boolean> {
        public BooleanSetting(String key, boolean defaultValue) {
            super(key, defaultValue);

        }

        @Override
        public Boolean parseValue(String value) {
            // Never throws. Only "true" in any letter case gives true, so "yes" or "1" reads as
            // false rather than the default.
            return Boolean.valueOf(value);
        }

        public boolean getBoolean() {
            return getValue();
        }

        public boolean isEnabled() {
            return getValue();
        }
    }

    public static final class IntSetting extends Setting<Integer> {
        public IntSetting(String key, int defaultValue) {
            super(key, defaultValue);
        }

        @Override
        public Integer parseValue(String value) {
            // A value that is not a plain int, such as "12 " or "3000000000", throws. The setting
            // then falls back to its default.
            return Integer.valueOf(value);
        }

        public int getInt() {
            return getValue();
        }
    }

    public static final class DurationSetting extends Setting<Duration> {

        /**
         * The default is kept in milliseconds, so 300 MILLISECONDS gives 300 and 20 SECONDS gives
         * 20000.
         */
        public DurationSetting(String key, int time, TimeUnit unit) {
            super(key, new Duration(unit.toMillis(time)));
        }

        /**
         * Takes the string form used by the defaults above, such as "P10D".
         */
        public DurationSetting(String key, String defaultValue) {
            super(key, new Duration(defaultValue));
        }

        @Override
        public Duration parseValue(String value) {
            // A value that NUMBER_PATTERN matches is read as milliseconds, so "300" equals the 300
            // ms default of searchSuggestionsDelay. Any other value goes to the string
            // constructor.
            if (Duration.NUMBER_PATTERN.matcher(value).matches()) {
                return new Duration(Long.parseLong(value));
            } else {
                return new Duration(value);
            }
        }

        public Duration getDuration() {
            return getValue();
        }
    }

    public static final class StringSetting extends Setting<String> {
        public StringSetting(String key, String defaultValue) {
            super(key, defaultValue);
        }

        @Override
        public String parseValue(String value) {
            return value;
        }

        public String getString() {
            return getValue();
        }

        public String getStringValue() {
            return getValue();
        }
    }


    /**
     * Has no typed getter; read it with getValue. Double.valueOf trims surrounding whitespace, so
     * " 1.49 " parses.
     */
    public static final class DoubleSetting extends Setting<Double> {
        public DoubleSetting(String key, double defaultValue) {
            super(key, defaultValue);

        }

        @Override
        public Double parseValue(String value) {
            return Double.valueOf(value);
        }
    }


    public static final class EnumSetting<T extends Enum<T>> extends Setting<T> {

        public final Class<T> enumClass;

        public EnumSetting(String key, T defaultValue) {
            super(key, defaultValue);
            // getDeclaringClass still gives the enum type for constants with their own bodies. A
            // null default fails here, while the class is initializing.
            this.enumClass = defaultValue.getDeclaringClass();
        }

        @Override
        public T parseValue(String value) {
            // Needs the exact constant name, with case. An unknown name falls back to the default.
            return Enum.valueOf(enumClass, value);
        }

        public T getEnumValue() {
            return getValue();
        }
    }


    /**
     * A semicolon-separated value parsed element by element into an unmodifiable list.
     */
    public static abstract class ListSetting<T> extends Setting<List<T>> {
        public ListSetting(String key, T[] defaultValues) {
            // Zero defaults give an empty list and one default gives a singleton. More defaults
            // are wrapped read-only, so a default list is never modified through this setting.
            super(key, defaultValues.length == 0 ? Collections.<T>emptyList()
                    : defaultValues.length == 1 ? Collections.singletonList(defaultValues[0])
                    : Collections.unmodifiableList(Arrays.asList(defaultValues)));
        }

        public abstract T parseElement(String value);

        /** Same as {@link #getValue()}, the name some screens use. */
        public final List<T> getList() {
            return getValue();
        }

        @Override
        public List<T> parseValue(String value) {
            List<T> list;
            // Without this check "" would split into one empty element: [""] for strings, or a
            // dropped element for integers.
            if (value.isEmpty()) {
                list = Collections.emptyList();
            } else {
                // Trailing empty parts are dropped, so "a;b;" gives [a, b], but "a;;b" keeps the
                // empty middle element.
                String[] parts = value.split(";");
                ArrayList<T> tmp = new ArrayList<T>(parts.length);
                for (String part : parts) {
                    try {
                        tmp.add(parseElement(part));
                    } catch (IllegalArgumentException e) {
                        Logger.logException(e);
                    }
                }
                list = Collections.unmodifiableList(tmp);
            }
            return list;
        }
    }

    public static final class StringListSetting extends ListSetting<String> {

        public StringListSetting(String key, String... defaultValues) {
            super(key, defaultValues);
        }

        @Override
        public String parseElement(String value) {
            return value;
        }
    }

    public static final class EnumListSetting<T extends Enum<T>> extends ListSetting<T> {

        public final Class<T> enumClass;

        @SafeVarargs
        public EnumListSetting(String key, T... defaultValues) {
            super(key, defaultValues);
            // Requires at least one default value. An empty argument list throws while the class
            // is initializing.
            this.enumClass = defaultValues[0].getDeclaringClass();
        }

        @Override
        public T parseElement(String value) {
            return Enum.valueOf(enumClass, value);
        }
    }

    public static final class IntegerListSetting extends ListSetting<Integer> {

        public IntegerListSetting(String key, Integer... defaultValues) {
            super(key, defaultValues);
        }

        @Override
        public Integer parseElement(String value) {
            return Integer.valueOf(value);
        }
    }
}

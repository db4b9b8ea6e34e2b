/*
 * Decides whether a native campaign video may be shown at a display location and returns its
 * properties as a JSON string. Showing is gated by an enable flag, a no-ads purchase, a remote
 * "disableAds" flag, pending consent or remote config, a minimum session number, and a
 * show-every-X counter. Configuration starts from a cached copy in local storage, or else the
 * configuration service. Each new session downloads fresh configuration on a background thread and
 * applies it through initialize(), which passes the content array to the video manager. The
 * manager reports readiness through onVideoMgrReady, which notifies the delegate; getProperties
 * and both initialize overloads synchronize on this instance.
 */
package com.privotec.ttplugins.tt_plugins_native_campaign;

import android.util.Log;

import androidx.annotation.Keep;

import com.privotec.ttplugins.tt_plugins_native_campaign.android.TTPAndroidNativeCampaignDelegate;
import com.privotec.ttplugins.tt_plugins_native_campaign.unity.TTPUnityNativeCampaignDelegate;
import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.TTPSessionMgr;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPBreadCrumbs;
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration;
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage;
import com.privotec.ttplugins.ttpcore.common.TTPUtils;
import com.privotec.ttplugins.ttpcore.common.httpconnector.TTPHttpConnectorFactory;
import com.privotec.ttplugins.ttpcore.enums.ConsentType;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import com.privotec.ttplugins.ttpcore.interfaces.Billing;
import com.privotec.ttplugins.ttpcore.interfaces.NativeCampaign;
import com.privotec.ttplugins.ttpcore.interfaces.PopupNotifier;
import com.privotec.ttplugins.ttpcore.interfaces.PrivacySettings;
import com.privotec.ttplugins.ttpcore.interfaces.RemoteConfig;
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPNoAdsItemPurchased;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for remote config, billing, privacy settings and its own video manager, so
 * its gating flags change when those services call back.
 */
@Keep
public class NativeCampaignImpl implements NativeCampaign, RemoteConfig.Listener, TTPNoAdsItemPurchased, NativeCampaignVideoMgr.Listener, PrivacySettings.Listener {
    protected final static String TAG = NativeCampaignImpl.class.getSimpleName();

    /**
     * When this key is absent the campaign counts as enabled, because every read of it uses
     * optBoolean with a default of true.
     */
    static final String TTP_NATIVE_CAMPAIGN_ENABLED = "enable";

    // TagName for storing the video array
    static final String TTP_NATIVE_CAMPAIGN_CONTENT = "content";
    /**
     * Keys read by updateConfigParameters each time a configuration is applied.
     */
    static final String SERVER_DOMAIN_CONFIG_KEY = "serverDomain";
    static final String SHOW_EVERY_X_DISPLAYS_CONFIG_KEY = "showEveryXDisplays";
    static final String FIRST_DISPLAY_AT_SESSION_CONFIG_KEY = "firstDisplayAtSession";
    static final String HIDE_BANNERS_CONFIG_KEY = "hideBanners";
    static final String DISABLE_ADS_REMOTE_CONFIG_KEY = "disableAds";
    /**
     * Used only when no domain has been set yet and the configuration lacks the serverDomain key.
     */
    private static final String DEFAULT_SERVER_DOMAIN = "config-server.example";
    private static final String NATIVE_CAMPAIGN_CONFIG_NAME = "nativeCampaign";
    /**
     * Local storage key holding the last configuration stored by setNewConfig, as a JSON string;
     * setup prefers it over the configuration passed in.
     */
    private static final String NATIVE_CAMPAIGN_CACHED_CONFIG = "nativeCampaignCachedConfig";
    private static final String NATIVE_CAMPAIGN_SERVER_SUBPATH = "native-campaign";
    protected NativeCampaignVideoMgr mVideoMgr;
    protected boolean mNoAdsPurchased;
    private int mShowEveryXDisplays;
    /**
     * Cycles through 0..mShowEveryXDisplays-1, and getProperties returns properties only when it
     * is 0; onResume resets it to 0 at each new session.
     */
    private int mShowCount;
    private int mFirstDisplayAtSession;
    private boolean mHideBanners;
    private String mServerDomain;
    private boolean mEnabled;
    /**
     * True from setup until onRemoteConfigReady, but only if an enabled RemoteConfig service
     * exists; it blocks both showing and passing content to the video manager.
     */
    private boolean mWaitForRemoteConfig;
    private TTPHttpConnectorFactory mHttpConnectorFactory;
    private TTPLocalStorage mLocalStorage;
    private PopupNotifier mBanners;
    private Analytics mAnalytics;
    private TTPAppInfo mAppInfo;
    private TTPSessionMgr mSessionMgr;
    private boolean mDisableAds;
    private TTPAppLifeCycleMgr mLifeCycleMgr;
    private TTPNativeCampaignDelegate mDelegate;
    /**
     * Set when a counted request could not be served, and also by onShown; once the manager is
     * ready, nativeCampaignReadyStateChange uses it to ask the delegate to show.
     */
    private boolean mGetPropertiesRequestPending;
    private boolean mWaitForConsentResponse;
    private PrivacySettings mPrivacySettings;

    private JSONObject mConfiguration;
    /**
     * True after setupWithConfig and false after setNewConfig; initialize() reapplies the local
     * configuration only while this is true.
     */
    private boolean mConfigIsLocal;
    /**
     * Downloaded configuration waiting for initialize(); setupWithConfig clears it.
     */
    private JSONObject mPendingConfiguration;
    /**
     * Limits content delivery to the video manager to once per session after the manager has been
     * initialized; onResume clears it at each new session.
     */
    private boolean mWasInitializedThisSession;

    /**
     * Reads the "nativeCampaign" section of the configuration, creates a video manager that
     * reports back to this instance, and picks the delegate from the service map.
     */
    public NativeCampaignImpl(TTPServiceManager.ServiceMap serviceMap, JSONObject parameters) {
        TTPConfiguration ttpConfig = (TTPConfiguration) serviceMap.getService(TTPConfiguration.class);

        JSONObject configuration = ttpConfig.getConfiguration(NATIVE_CAMPAIGN_CONFIG_NAME);

        NativeCampaignVideoMgr videoMgr = new NativeCampaignVideoMgr(serviceMap, this);
        setup(serviceMap, videoMgr, configuration, getDelegate(serviceMap));
    }

    /**
     * Lets the caller supply the video manager, configuration and delegate directly instead of
     * building them from the service map.
     */
    public NativeCampaignImpl(TTPServiceManager.ServiceMap serviceMap, JSONObject parameters, NativeCampaignVideoMgr videoMgr, JSONObject configuration, TTPNativeCampaignDelegate delegate) {
        setup(serviceMap,videoMgr,configuration,delegate);
    }

    /**
     * Wires up the services and listeners, then applies the cached configuration
     * if one was stored, otherwise the given configuration.
     */
    private void setup(TTPServiceManager.ServiceMap serviceMap, NativeCampaignVideoMgr videoMgr, JSONObject configuration, TTPNativeCampaignDelegate delegate) {
        ((TTPAppLifeCycleMgr) serviceMap.getService(TTPAppLifeCycleMgr.class)).register(new AppLifeCycleOptionalListener() {
            @Override
            public void onResume(TTPSessionMgr.SessionState sessionState) {
                super.onResume(sessionState);
                // Forwards resume events so a new session triggers the configuration download in
                // onResume.
                NativeCampaignImpl.this.onResume(sessionState);
            }
        });

        mHideBanners = false;
        mNoAdsPurchased = false;
        mShowCount = 0;

        mLocalStorage = (TTPLocalStorage) serviceMap.getService(TTPLocalStorage.class);

        mHttpConnectorFactory = (TTPHttpConnectorFactory) serviceMap.getService(TTPHttpConnectorFactory.class);

        RemoteConfig remoteConfig = (RemoteConfig) serviceMap.getService(RemoteConfig.class);
        mWaitForRemoteConfig = false;
        // Without an enabled remote config, mWaitForRemoteConfig stays false and nothing waits for
        // onRemoteConfigReady.
        if (remoteConfig != null && remoteConfig.isEnabled()) {
            mWaitForRemoteConfig = true;
            remoteConfig.addListener(this);
        }

        mBanners = (PopupNotifier) serviceMap.getService(PopupNotifier.class);
        mSessionMgr = (TTPSessionMgr) serviceMap.getService(TTPSessionMgr.class);
        mAppInfo = (TTPAppInfo) serviceMap.getService(TTPAppInfo.class);
        Billing billing = (Billing) serviceMap.getService(Billing.class);
        if (billing != null) {
            mNoAdsPurchased = billing.isNoAdsItemPurchased();
            billing.registerNoAdsItemPurchasedListener(this);
        }
        mDelegate = delegate;

        mWaitForConsentResponse = false;
        mPrivacySettings = (PrivacySettings) serviceMap.getService(PrivacySettings.class);
        if (mPrivacySettings != null) {
            //If it's the first time the application runs, and config is waiting for consent response,
            //we should block initialization until consent user decision was taken.
            if (mPrivacySettings.getConsent() == ConsentType.UNKNOWN) {
                mWaitForConsentResponse = true;
            }
            mPrivacySettings.addListener(this);
        }

        mVideoMgr = videoMgr;

        // A cached string that is not valid JSON is ignored, and the configuration given by the
        // caller is used instead.
        String cachedConfiguration = mLocalStorage.getString(NATIVE_CAMPAIGN_CACHED_CONFIG);
        if (cachedConfiguration != null) {
            JSONObject jcachedConfiguration = null;
            try {
                jcachedConfiguration = new JSONObject(cachedConfiguration);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (jcachedConfiguration != null) {
                configuration = jcachedConfiguration;
            }
        }

        // The configuration must be non-null here, because setupWithConfig calls optBoolean on it
        // directly.
        setupWithConfig(configuration);

        Log.d(TAG,"Native Campaign service has started");
    }

    /**
     * Applies a configuration as local: it marks it so initialize() can later hand it to the video
     * manager, and drops any pending download.
     */
    private void setupWithConfig(JSONObject configuration) {
        Log.d(TAG, "setupWithConfig " + (configuration != null ? configuration.toString() : "empty"));
        mConfiguration = configuration;
        mPendingConfiguration = null;
        mConfigIsLocal = true;
        mEnabled = mConfiguration.optBoolean(TTP_NATIVE_CAMPAIGN_ENABLED, true);
        updateConfigParameters();
    }

    private void stopVideos() {
        mDelegate.onRequestHide();
    }

    /**
     * For example, domain "config-server.example" and app id "com.x" give
     * "config-server.example/native-campaign/google/com.x"; no scheme is added.
     */
    private String constructConfigurationRequestUrl() {
        StringBuilder buffer = new StringBuilder();

        buffer.append(mServerDomain);
        buffer.append("/");
        buffer.append(NATIVE_CAMPAIGN_SERVER_SUBPATH);
        buffer.append("/");
        buffer.append("google");
        buffer.append("/");
        buffer.append(mAppInfo.getAppId());
        return buffer.toString();
    }

    @Override
    public String getProperties(String location) {

        return getProperties(location, true);
    }

    /**
     * Checks in this order: the disabled flags, the session threshold, the pending waits, then
     * video choice and the show counter. With allowCount false, as isReady uses it, neither the
     * counter nor the pending-request flag changes.
     */
    public String getProperties(String location, boolean allowCount) {
        synchronized (this)
        {
            if (isExplicitlyDisabled()) {
                Log.e(TAG, "NativeCampaignImpl::getPath - service is explicitly disabled. No ad purchased: "+ mNoAdsPurchased +".." +
                        " disable ads(ddna): "+mDisableAds + " enabled(ttp server): "+mEnabled);
                return null;
            }
            // For example, with firstDisplayAtSession 3, session 2 gets null and session 3 passes.
            if (mSessionMgr.getSessionNumber() < mFirstDisplayAtSession) {
                Log.d(TAG, "TTPNativeCampaignImpl::getProperties - return nil: session number is:"+mSessionMgr.getSessionNumber()+
                        "and firstDisplayAtSession is: "+mFirstDisplayAtSession);
                return null;
            }

            if (isWaitingForEnable()) {
                if (allowCount) {
                    mGetPropertiesRequestPending = true;
                }
                Log.d(TAG, "TTPNativeCampaignImpl::getProperties - return nil: waiting for remote. Will attempt show when finish loading from remote ddna/ttp server.");
                return null;
            }

            String videoId = mVideoMgr.chooseVideoId();
            if (videoId == null) {
                if (allowCount) {
                    mGetPropertiesRequestPending = true;
                }
                Log.e(TAG, "NativeCampaignImpl::getPath - video chooser did not return video");
                return null;
            }
            // With showEveryXDisplays 3, counted calls return properties and move the count 0→1,
            // then return null at 1→2 and 2→0, so one in three calls is served. If properties is
            // null, the counter does not move.
            JSONObject properties = mVideoMgr.getProperties(location, videoId);
            if (properties != null) {
                if (mShowCount == 0) {
                    if (allowCount) {
                        mShowCount = (mShowCount + 1) % mShowEveryXDisplays;
                    }
                    Log.e(TAG, "NativeCampaignImpl::getProperties - returned: " + properties.toString());
                    return properties.toString();
                } else {
                    Log.d(TAG, "TTPNativeCampaignImpl::getProperties - showEveryXDisplays is"+mShowEveryXDisplays+", and the current show count is: "+mShowCount);
                    if (allowCount) {
                        mShowCount = (mShowCount + 1) % mShowEveryXDisplays;
                    }
                }
            }

            return null;

        }
    }

    /**
     * Applies the local configuration first if the video manager has not been initialized, then
     * any downloaded configuration still pending.
     */
    public synchronized void initialize (){
        Log.d(TAG,"initialize start mConfigIsLocal: " +(mConfigIsLocal?"true":"false"));
        if (mConfigIsLocal && !mVideoMgr.wasInitialized()) {
            initialize(mConfiguration,true);
        }
        if (mPendingConfiguration != null) {
            initialize(mPendingConfiguration,false);
        }
        Log.d(TAG,"initialize end");
    }

    public synchronized void initialize (JSONObject configuration, boolean local){
        Log.d(TAG,"initialize with config " +(configuration != null ? configuration.toString() : "empty"));
        // A configuration equal to the current one is skipped, but only once the manager has been
        // initialized; otherwise it must still deliver content.
        boolean sameConfig = TTPUtils.compareJsons(mConfiguration,configuration);
        if (sameConfig && mVideoMgr.wasInitialized()) {
            return;
        }
        // Only a changed, downloaded configuration counts as a refresh for the video manager.
        boolean effectiveRefresh = !sameConfig && !local;
        boolean wasEnabled = mEnabled;
        mEnabled = configuration.optBoolean(TTP_NATIVE_CAMPAIGN_ENABLED, true);

        // The configuration is stored only when it disables the campaign or newly enables it. If
        // the campaign was enabled and stays enabled, mConfiguration and the display parameters
        // keep their earlier values.
        if (!mEnabled || (mEnabled && !wasEnabled)) {
            Log.d(TAG,"initialize with config call setNewConfig");
            setNewConfig(configuration);
            // Hides any showing video only on the change from enabled to disabled.
            if (!mEnabled && wasEnabled) {
                stopVideos();
            }
        }

        // If the manager was uninitialized before this call, the flag stays false, so a later call
        // in the same session can still pass content once more.
        if (!isExplicitlyDisabled() && !isWaitingForConfigInit() && !mWasInitializedThisSession) {
            if (mVideoMgr.wasInitialized()) {
                mWasInitializedThisSession = true;
            }
            mVideoMgr.setConfig(configuration.optJSONArray(TTP_NATIVE_CAMPAIGN_CONTENT),effectiveRefresh);
            Log.d(TAG, "Native Campaign service was initialized with videos-array");
        }
    }

    private boolean isExplicitlyDisabled() {
        return !mEnabled || mDisableAds || mNoAdsPurchased;
    }

    private boolean isWaitingForConfigInit() {
        return mWaitForRemoteConfig;
    }

    /**
     * Pending consent blocks showing, but unlike pending remote config it does not block passing
     * content to the video manager.
     */
    private boolean isWaitingForEnable() {
        return mWaitForRemoteConfig || mWaitForConsentResponse;
    }

    /**
     * A null configuration is ignored. Otherwise it is cached in local storage so setup picks it
     * up on the next start.
     */
    private void setNewConfig (JSONObject configuration) {
        Log.d(TAG,"setNewConfig " +(configuration != null ? configuration.toString() : "empty"));
        if (configuration == null) {
            return;
        }
        mConfiguration = configuration;
        mConfigIsLocal = false;
        if (mLocalStorage != null) {
            mLocalStorage.setString(NATIVE_CAMPAIGN_CACHED_CONFIG, mConfiguration.toString());
        }
        updateConfigParameters();
    }

    private void updateConfigParameters() {
        Log.d(TAG, "updateConfigParameters start");
        mShowEveryXDisplays = mConfiguration.optInt(SHOW_EVERY_X_DISPLAYS_CONFIG_KEY, 1);
        // A zero value becomes 1 so the modulo in getProperties never divides by zero; 1 means
        // every counted call is served.
        if (mShowEveryXDisplays == 0) {
            mShowEveryXDisplays = 1;
        }

        mFirstDisplayAtSession = mConfiguration.optInt(FIRST_DISPLAY_AT_SESSION_CONFIG_KEY, 0);
        Log.d(TAG, "updateConfigParameters mFirstDisplayAtSession "+mFirstDisplayAtSession);
        mHideBanners= mConfiguration.optBoolean(HIDE_BANNERS_CONFIG_KEY, false);

        // Once a domain is known, a later configuration without the key keeps that domain instead
        // of falling back to the default.
        if (mServerDomain == null || mServerDomain.isEmpty()) {
            mServerDomain = mConfiguration.optString(SERVER_DOMAIN_CONFIG_KEY, DEFAULT_SERVER_DOMAIN);
        } else {
            mServerDomain = mConfiguration.optString(SERVER_DOMAIN_CONFIG_KEY, mServerDomain);
        }
        Log.d(TAG, "updateConfigParameters end");
    }

    private TTPNativeCampaignDelegate getDelegate(TTPServiceManager.ServiceMap serviceMap) {
        // The Unity delegate is used whenever a Unity messenger service is registered; otherwise
        // the Android delegate is used.
        TTPUnityMessenger unityMessenger = (TTPUnityMessenger) serviceMap.getService(TTPUnityMessenger.class);
        if (unityMessenger != null) {
            return new TTPUnityNativeCampaignDelegate(unityMessenger);
        } else {
            return new TTPAndroidNativeCampaignDelegate();
        }
    }

    @Override
    public boolean isReady(String location) {
        // Checks for properties without counting a display or marking a pending request.
        return getProperties(location, false) != null;
    }

    /**
     * Runs when the video manager reports ready. It checks readiness with a null location, and if
     * an earlier request went unserved, also asks the delegate to show.
     */
    public void nativeCampaignReadyStateChange() {
        if (isReady(null)) {
            mDelegate.onIsReady();
            Log.d(TAG, "Native Campaign ready to show");
            if (mGetPropertiesRequestPending) {
                mDelegate.onRequestShow();
            }
        }
    }

    @Override
    public void noAdsPurchased(boolean noAdsPurchased) {
        boolean oldNoAdsPurchased = mNoAdsPurchased;
        mNoAdsPurchased = noAdsPurchased;
        // Only the change from not purchased to purchased hides a showing video.
        if (!oldNoAdsPurchased && mNoAdsPurchased) {
            stopVideos();
        }
    }

    @Override
    public void onClicked(String id) {
        if (mVideoMgr != null) {
            mVideoMgr.onClicked(id);
        }
    }

    @Override
    public void onConsentUpdate() {
        // Any consent update clears the wait, whatever consent value was chosen.
        mWaitForConsentResponse = false;
    }

    @Override
    public void onHidden(String id) {
        if (mVideoMgr != null) {
            mVideoMgr.onHidden(id);
        }
        // Resumes the banners that onShown paused, when the configuration asks to hide banners.
        if (mHideBanners && mBanners != null) {
            mBanners.requestPopupAction(PopupNotifier.Action.RESUME,this.getClass().getSimpleName());
        }
    }

    @Override
    public void onNewConfigSet() {
        // Stores the pending downloaded configuration; if none is pending, setNewConfig ignores
        // the null.
        Log.d(TAG,"onNewConfigSet call setNewConfig "+(mPendingConfiguration != null ? mPendingConfiguration.toString() : "empty"));
        setNewConfig(mPendingConfiguration);
    }

    @Override
    public void onRemoteConfigReady(JSONObject configuration) {
        mWaitForRemoteConfig = false;
        if (configuration != null) {
            // If the key is absent, the previous flag value is kept. A true value skips
            // initialize(), and getProperties keeps returning null.
            mDisableAds = configuration.optBoolean(DISABLE_ADS_REMOTE_CONFIG_KEY, mDisableAds);
            if (mDisableAds) {
                Log.e(TAG, "NativeCampaignImpl:: native campaign was disabled because of remote config (DDNA).");
            } else {
                Log.d(TAG,"call initialize 4" );
                initialize();
            }
        } else {
            Log.d(TAG,"call initialize 5" );
            initialize();
        }
    }

    /**
     * Only a new session resets the counter and the per-session flag and downloads configuration;
     * other resumes do nothing here.
     */
    public void onResume(final TTPSessionMgr.SessionState sessionState) {
        if (TTPSessionMgr.isNewSession(sessionState)) {
            mShowCount = 0;
            mWasInitializedThisSession = false;
            final String url = constructConfigurationRequestUrl();
            runOnThread(new Runnable() {
                @Override
                public void run() {

                    // This runs on a separate thread and passes 10*1000 as the download timeout;
                    // null means no response.
                    String nativeCampaign = mHttpConnectorFactory.createHttpConnector().startDownload(url,10*1000);
                    if (nativeCampaign != null) {
                        JSONObject jdata = null;
                        try {
                            jdata = new JSONObject(nativeCampaign);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (jdata != null) {
                            Log.d(TAG, "TTPNativeCampaignImpl::new session - got new native campaign config: " + jdata.toString());
                            mPendingConfiguration = jdata;
                            Log.d(TAG,"call initialize 1" );
                            initialize();
                        } else if (sessionState == TTPSessionMgr.SessionState.APP_START || !mVideoMgr.wasInitialized()) {
                            Log.d(TAG,"call initialize 2" );
                            initialize();
                        }
                    } else if (sessionState == TTPSessionMgr.SessionState.APP_START || !mVideoMgr.wasInitialized()) {
                        Log.d(TAG,"call initialize 3" );
                        initialize();
                    }
                }
            });
        }

    }

    @Override
    public void onShown(String id, String location) {
        TTPBreadCrumbs.writeBreadCrumb("NativeCampaignImpl::onShown videoId: " + id + " location: " + location);
        // Marks a request as pending so the next ready report asks the delegate to show again.
        mGetPropertiesRequestPending = true;
        if (mVideoMgr != null) {
            mVideoMgr.onShown(id);
        }

        if (mHideBanners && mBanners != null) {
            mBanners.requestPopupAction(PopupNotifier.Action.PAUSE, this.getClass().getSimpleName());
        }
    }

    @Override
    public void onVideoMgrReady(boolean ready) {
        if (ready) {
            nativeCampaignReadyStateChange();
        }
    }

    /**
     * Starts a new thread for each call; subclasses can override it to change where the download
     * runs.
     */
    protected void runOnThread(Runnable runnable) {
        new Thread(runnable).start();
    }
}

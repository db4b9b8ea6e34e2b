/*
 * Manages one native promotional video campaign: it reads the campaign's JSON config, finds the
 * video in app assets or in a cache directory (downloading and unzipping it when absent), and
 * tracks how often it is shown and clicked. updateConfig applies the config fields and resolves
 * mFilePathOnDisc. videoShouldCache then either reports the video ready at once or runs
 * downloadVideo on a background thread. Callers pass a placement to getPath before onShown,
 * because the stored location feeds both the tracking links from AddToLink and the analytics
 * events from sendLogEvent. Show and click counts and the last-seen time are kept in local storage
 * under keys ending in the video id.
 */
package com.privotec.ttplugins.tt_plugins_native_campaign;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.Keep;

import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPAppLauncher;
import com.privotec.ttplugins.ttpcore.common.TTPFileUtils;
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage;
import com.privotec.ttplugins.ttpcore.common.TTPUtils;
import com.privotec.ttplugins.ttpcore.common.ZipDecompress;
import com.privotec.ttplugins.ttpcore.common.httpconnector.TTPHttpConnectorFactory;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import com.privotec.ttplugins.ttpcore.interfaces.AppsFlyer;
import com.privotec.ttplugins.ttpcore.interfaces.Elephant;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class NativeCampaignVideo {
    protected final static String TAG = NativeCampaignVideo.class.getSimpleName();

    /**
     * These three keys are used twice: as local-storage keys with "_" plus the video id appended,
     * and as plain keys in the JSON that serialize returns.
     */
    private final static String TTP_NATIVE_CAMPAIGN_VIDEO_DISPLAY_COUNT = "display";
    private final static String TTP_NATIVE_CAMPAIGN_VIDEO_CLICK_COUNT   = "click";
    private final static String TTP_NATIVE_CAMPAIGN_VIDEO_LAST_SEEN     = "lastSeen";
    private final static String TTP_NATIVE_CAMPAIGN_VIDEO_IS_INSTALLED  = "isInstalled";
    private final static String TTP_NATIVE_CAMPAIGN_VIDEO_EXISTS_ON_DISK= "existsOnDisk";

    /**
     * Action names passed to sendLogEvent; Impression and Click also pick the name of a second
     * analytics event, while Close does not.
     */
    private final static String TTP_NATIVE_CAMPAIGN_VIDEO_IMPRESSION = "Impression";
    private final static String TTP_NATIVE_CAMPAIGN_VIDEO_CLICK      = "Click";
    private final static String TTP_NATIVE_CAMPAIGN_VIDEO_CLOSE      = "Close";

    /**
     * Holds either an asset-relative name (when mIsLocalVideo is true) or an absolute path under
     * mRemoteDir; null means no usable video has been found yet.
     */
    private String  mFilePathOnDisc;
    private JSONObject mConfig;
    private boolean mIsLocalVideo;
    private boolean mIsPlaying;
    private final String  mStore;
    private String  mVideoUrl;
    private String  mTrackingUrl;
    private String  mVideoId;
    private String  mBundleId;
    private String  mImpressionUrl;
    private String  mLocation;
    private String  mFileName;
    private AssetFileDescriptor mFileAsd;
    /**
     * A value of 0 means no CRC was configured, and any file with the right name is then accepted.
     */
    private long    mCrc;
    private int     mShows;
    private int     mClicks;
    /**
     * Unix time in seconds, written by onShown.
     */
    private long    mLastSeen;

    private final TTPAppInfo            mAppInfo;
    private final TTPLocalStorage		mLocalStorage;
    private TTPHttpConnectorFactory mConnectorFactory;
    private Elephant        mElephant;
    private Analytics mAnalytics;
    private AppsFlyer mAppsFlyer;
    private TTPFileUtils mFileUtils;
    private final String mRemoteDir;

    /**
     * updateConfig must run before the storage reads, because every stats key is built from
     * mVideoId, which it sets. When resetStats is true, only the in-memory counters are zeroed,
     * and stored values stay until the next onShown or onClicked overwrites them.
     */
    public NativeCampaignVideo(TTPServiceManager.ServiceMap serviceMap, JSONObject config, boolean resetStats){
        this.mAppInfo       = (TTPAppInfo)serviceMap.getService(TTPAppInfo.class);
        this.mLocalStorage  = (TTPLocalStorage) serviceMap.getService(TTPLocalStorage.class);
        this.mElephant      = (Elephant) serviceMap.getService(Elephant.class);
        this.mAppsFlyer     = (AppsFlyer) serviceMap.getService(AppsFlyer.class);
        this.mAnalytics     = (Analytics) serviceMap.getService(Analytics.class);
        this.mConnectorFactory = (TTPHttpConnectorFactory) serviceMap.getService(TTPHttpConnectorFactory.class);
        this.mFileUtils = new TTPFileUtils();
        this.mRemoteDir = this.mAppInfo.getCacheDir() + "/ttp/nativeCampaign";
        this.mStore = "google";
        this.mConfig = config;
        this.mIsLocalVideo = false;
        this.updateConfig(config);
        this.mLastSeen = this.mLocalStorage.getLong(TTP_NATIVE_CAMPAIGN_VIDEO_LAST_SEEN + "_" + this.mVideoId, 0);
        if(resetStats) {
            this.mShows = 0;
            this.mClicks = 0;
        }else {
            this.mShows =  (int) this.mLocalStorage.getLong(TTP_NATIVE_CAMPAIGN_VIDEO_DISPLAY_COUNT + "_" + this.mVideoId, 0);
            this.mClicks = (int) this.mLocalStorage.getLong(TTP_NATIVE_CAMPAIGN_VIDEO_CLICK_COUNT + "_" + this.mVideoId, 0);
            this.mLocalStorage.setLong(TTP_NATIVE_CAMPAIGN_VIDEO_DISPLAY_COUNT + "_" + this.mVideoId, this.mShows);
            this.mLocalStorage.setLong(TTP_NATIVE_CAMPAIGN_VIDEO_CLICK_COUNT + "_" + this.mVideoId, this.mClicks);
        }
    }

    /**
     * Appends up to three query parameters, choosing "?" or "&" each time by whether the link
     * built so far already holds a "?". For example, link "t", advertising id "A", location "menu"
     * and file path "/c/v1/promo.mp4" give "t?advertising_id=A&af_adset=menu&af_ad=promo".
     */
    private String AddToLink(String link, final String paramAdvertesingId, final String paramAdSet, final String paramAdName) {
        if(link == null)
            return null;

        String advId = TTPUtils.getAdvertisingId();
        String res = link;

        if(advId != null) {
            res += res.contains("?") ? "&" : "?";
            res += paramAdvertesingId + "=" + advId;
        }
        // "NA" is the placeholder getPath stores for a missing location, so it is left out of the
        // link.
        if(this.mLocation != null && !this.mLocation.equals("NA")) {
            res += res.contains("?") ? "&" : "?";
            res += paramAdSet + "=" + this.mLocation;
        }
        if(this.mFilePathOnDisc != null) {
            // The ad name is the file name without directory or extension, taken from whichever
            // form mFilePathOnDisc has.
            int idx = this.mFilePathOnDisc.lastIndexOf("/");
            String name = idx < 0 ? this.mFilePathOnDisc.substring(0, this.mFilePathOnDisc.lastIndexOf(".")) : this.mFilePathOnDisc.substring(idx + 1, this.mFilePathOnDisc.lastIndexOf("."));

            res += !res.contains("?") ? "?" : "&";
            res += paramAdName + "=" + name;
        }

        return res;
    }

    private String buildLink(String link) {
        // Returns null when no AppsFlyer service was registered, so click and impression links
        // then carry no tracking link at all.
        return this.mAppsFlyer != null ? AddToLink(link, "advertising_id", "af_adset", "af_ad") : null;
    }

    /**
     * Opens the named asset and compares its CRC with the configured one. On a match, or when no
     * CRC is configured, it records the asset name as the video path and marks the video local. A
     * missing asset surfaces as an IOException and simply yields false.
     */
    private boolean checkFileAndUpdate(AssetManager assetsManager, String fileName){
        if(fileName != null) {
            try {
                InputStream fileInputStream = assetsManager.open(fileName);
                if (fileInputStream != null) {
                    long fileCrc = mFileUtils.calcCRC(fileInputStream);

                    boolean isCrcGiven = this.mCrc != 0;
                    boolean isCrcEqual = fileCrc == this.mCrc;
                    if (!isCrcGiven || isCrcEqual) {
                        Log.v(TAG, "found " + this.mFileName + " that matches given crc(or crc was not given). will play video from assets.");
                        mFilePathOnDisc = fileName;
                        mIsLocalVideo = true;
                        return true;
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "failed to get video from assets manager. exception - " + e.getMessage());
            }
        }
        return false;
    }

    /**
     * Sends the request on its own thread without waiting; the response is only logged and never
     * affects state.
     */
    private void sendAppsFlyerImpression(final String url) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                Log.d(TAG, "sendAppsFlyerImpression url: " + url);

                String result = mConnectorFactory.createHttpConnector().startDownload(url);

                Log.d(TAG, "sendAppsFlyerImpression " + result);
            }
        });

        t.start();
    }

    /**
     * Runs entirely on a new thread, so the callback is invoked off the calling thread. The video
     * directory is wiped and recreated first so files from an earlier download cannot be mistaken
     * for the new video.
     */
    public void downloadVideo(final VideoReadyCallback callback){
        Thread videoUpdateThread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                if(mVideoUrl != null){
                    Uri fileUri = Uri.parse(mVideoUrl);
                    // The archive is expected at destDir under the URL's last path segment, with
                    // anything from the first "?" cut off.
                    String destDir = mRemoteDir + "/" + mVideoId;
                    String zipFilePath = destDir + "/" + fileUri.getLastPathSegment();
                    int endIndex = zipFilePath.indexOf('?');
                    if(endIndex != -1) zipFilePath = zipFilePath.substring(0, endIndex);

                    mFileUtils.clearDir(destDir);
                    mFileUtils.makeDir(destDir);
                    if(mConnectorFactory.createHttpConnector().startDownload(mVideoUrl, destDir)) {
                        ZipDecompress zipDecompress = new ZipDecompress(zipFilePath, destDir);
                        if (zipDecompress.unzip()) {
                            File[] fileArray = mFileUtils.listFiles(destDir);
                            if (fileArray != null && fileArray.length > 0) {
                                for (File f : fileArray) {
                                    // Each .mp4 in the unzipped listing overwrites the path, so
                                    // the last one listed wins. The callback fires with true only
                                    // at the first one, while the loop and the archive cleanup are
                                    // still running.
                                    if(f.getName().endsWith(".mp4")){
                                        mFilePathOnDisc = f.getAbsolutePath();
                                        if (!success) {
                                            success = true;
                                            callback.onVideoReady(true);
                                        }
                                    }else if(f.getName().endsWith(".zip")) {
                                        mFileUtils.removeFile(f.getAbsolutePath());
                                    }
                                }
                            }
                        } else {
                            Log.e(TAG, "downloadVideo: failed to unzip video zip");
                        }
                        mFileUtils.removeFile(zipFilePath);
                    }else{
                        Log.e(TAG, "downloadVideo: failed to download video file");
                    }
                }

                // Covers a missing URL, a failed download, a failed unzip and an archive with no
                // .mp4, so the callback is always called exactly once.
                if(!success){
                    callback.onVideoReady(false);
                }
            }
        });

        videoUpdateThread.start();
    }

    /**
     * Besides returning the path, records the placement used later by link building and event
     * logging. A null placement becomes "NA", and nothing is recorded when there is no video.
     */
    public String getPath(String campaignLocation){
        if(mFilePathOnDisc == null){
            Log.e(TAG, "showLocation::show failed, video does not exists on disc");
            return null;
        }

        this.mLocation = campaignLocation;
        if(this.mLocation == null)
            this.mLocation = "NA";

        return mFilePathOnDisc;
    }

    public String getVideoId(){
        return this.mVideoId;
    }

    public boolean isLocalVideo(){
        return this.mIsLocalVideo;
    }

    public boolean isPlaying(){
        return this.mIsPlaying;
    }

    /**
     * The count is saved and the click logged before the store is opened. The store launch is
     * posted to the UI thread because it needs the activity.
     */
    public void onClicked(){
        this.mClicks++;
        this.mLocalStorage.setLong(TTP_NATIVE_CAMPAIGN_VIDEO_CLICK_COUNT + "_" + this.mVideoId, this.mClicks);
        sendLogEvent(TTP_NATIVE_CAMPAIGN_VIDEO_CLICK);

        this.mAppInfo.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TTPAppLauncher appLauncher = new TTPAppLauncher();
                appLauncher.OpenAppImpl(mStore, mBundleId, buildLink(mTrackingUrl), mAppInfo.getActivity());
            }
        });
    }

    /**
     * Close is logged only for a video that onShown marked as playing, so repeated hide calls log
     * once.
     */
    public void onHidden(){
        if(this.mIsPlaying){
            sendLogEvent(TTP_NATIVE_CAMPAIGN_VIDEO_CLOSE);
        }
        this.mIsPlaying = false;
    }

    /**
     * A second call without an onHidden in between is rejected, so one display is never counted
     * twice.
     */
    public void onShown(){
        if(this.mIsPlaying) {
            Log.e(TAG, "showLocation::show failed, video already shown");
            return;
        }

        this.mIsPlaying = true;
        this.mShows++;
        // Stored in seconds, to match the last-seen value that serialize writes.
        this.mLastSeen = DateTime.now().getMillis() / 1000;
        this.mLocalStorage.setLong(TTP_NATIVE_CAMPAIGN_VIDEO_DISPLAY_COUNT + "_" + this.mVideoId, this.mShows);
        this.mLocalStorage.setLong(TTP_NATIVE_CAMPAIGN_VIDEO_LAST_SEEN + "_" + this.mVideoId, this.mLastSeen);

        if(this.mImpressionUrl != null){
            sendAppsFlyerImpression(buildLink(this.mImpressionUrl));
        }

        sendLogEvent(TTP_NATIVE_CAMPAIGN_VIDEO_IMPRESSION);
    }

    /**
     * Needs mFilePathOnDisc to be set, since the analytics UI name is its last path segment
     * without the extension. The first event is logged for every action. The second is logged only
     * for Impression and Click, so Close produces a single event.
     */
    public void sendLogEvent(String action) {
        if(mAnalytics == null) {
            return;
        }

        Uri fileUri = Uri.parse(this.mFilePathOnDisc);
        String assetName = fileUri.getLastPathSegment();

        try {
            JSONObject params = new JSONObject();
            params.put("UIAction", action);
            params.put("UILocation", this.mLocation);
            params.put("UIName", assetName.substring(0, assetName.lastIndexOf('.')));
            params.put("UIType", "Native");
            params.put("platform", "ANDROID");

            mAnalytics.logEvent(7, "uiInteraction", params, false, true);
        } catch (JSONException e) {
            Log.e(TAG, "failed to create params json. exception - " + e.getMessage());
        }

        try {
            JSONObject event_params = new JSONObject();
            event_params.put("psdk in app location", this.mLocation);
            event_params.put("promoted app bundle id", this.mBundleId);
            event_params.put("ad unit id", this.mVideoId);
            event_params.put("promotion page name", this.mVideoId);
            event_params.put("ad unit name", this.mVideoId);
            event_params.put("promotion page id", this.mVideoId);
            event_params.put("automation mode", "manual");
            event_params.put("promotion page type", "native_campaign");
            event_params.put("ad unit type", "native_campaign_video");
            event_params.put("ad unit creative set", this.mBundleId);

            String eventName = null;
            if(action.equals(TTP_NATIVE_CAMPAIGN_VIDEO_IMPRESSION))
                eventName = "Promotion Page Ad Unit View";
            else if(action.equals(TTP_NATIVE_CAMPAIGN_VIDEO_CLICK))
                eventName = "Promotion Page Ad Unit Click";

            if(eventName != null)
                mAnalytics.logEvent(1, eventName, event_params, false, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the config through a string round trip so the added keys never change mConfig.
     * lastSeen here is the current time in seconds, not the stored mLastSeen. A JSON failure
     * returns null.
     */
    public JSONObject serialize(){
        try {
            JSONObject mjson = new JSONObject(this.mConfig.toString());
            mjson.put(TTP_NATIVE_CAMPAIGN_VIDEO_CLICK_COUNT, this.mClicks);
            mjson.put(TTP_NATIVE_CAMPAIGN_VIDEO_DISPLAY_COUNT, this.mShows);
            mjson.put(TTP_NATIVE_CAMPAIGN_VIDEO_LAST_SEEN, DateTime.now().getMillis() / 1000);

            // isInstalled is false whenever there is no bundle id or no Elephant service.
            if(this.mBundleId != null && this.mElephant != null && this.mElephant.isLocalApp(this.mBundleId)){
                mjson.put(TTP_NATIVE_CAMPAIGN_VIDEO_IS_INSTALLED, true);
            }else{
                mjson.put(TTP_NATIVE_CAMPAIGN_VIDEO_IS_INSTALLED, false);
            }
            mjson.put(TTP_NATIVE_CAMPAIGN_VIDEO_EXISTS_ON_DISK, this.mFilePathOnDisc != null);

            return mjson;
        }catch (JSONException e){
            Log.e(TAG, "failed to create json object. exception - " + e.getMessage());
        }
        return null;
    }

    /**
     * Missing keys become null, or 0 for the CRC, meaning no check. Finding the video again
     * afterwards lets a changed file name or CRC take effect at once.
     */
    public void updateConfig(JSONObject config){
        this.mConfig = config;
        this.mBundleId  = config.optString("bundleId", null);
        this.mVideoUrl  = config.optString("videoUrl", null);
        this.mTrackingUrl = config.optString("trackingUrl", null);
        this.mVideoId = config.optString("videoId", null);
        this.mFileName = config.optString("videoFileName", null);
        this.mCrc = config.optLong("videoCRC32", 0);
        this.mImpressionUrl = config.optString("impressionUrl", null);

        this.updateExistOnDisk();
    }

    /**
     * Searches in a fixed order: the file name at the asset root, then under "nativeCampaign/" in
     * assets, then a file already downloaded to mRemoteDir/videoId. A CRC is checked at each place
     * when one is configured. It returns false when no file name is configured, and a path found
     * earlier is kept when nothing matches now.
     */
    public boolean updateExistOnDisk() {
        boolean ret = false;
        AssetManager assetsManager = TTPFileUtils.getAssetManager(this.mAppInfo.getActivity());

        if(this.mFileName != null) {
            if (checkFileAndUpdate(assetsManager, this.mFileName) ||
                    checkFileAndUpdate(assetsManager, "nativeCampaign/" + this.mFileName)) {
                ret = true;
            } else {
                Uri fileUri = Uri.parse(this.mVideoUrl != null ? this.mVideoUrl : "");
                String destDir = this.mRemoteDir + "/" + this.mVideoId;
                String zipFilePath = destDir + "/" + fileUri.getLastPathSegment();
                String filePathOnDisc = this.mRemoteDir + "/" + this.mVideoId + "/" + this.mFileName;
                if (mFileUtils.isFileExist(filePathOnDisc)) {
                    long fileCrc = mFileUtils.calcFileCRC(filePathOnDisc);
                    boolean isCrcGiven = this.mCrc != 0;
                    boolean isCrcEqual = fileCrc == this.mCrc;
                    if (!isCrcGiven || isCrcEqual) {
                        this.mFilePathOnDisc = filePathOnDisc;
                        ret = true;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * When the video is already present, the callback runs right away on the calling thread;
     * otherwise it runs later on the download thread.
     */
    public void videoShouldCache(final VideoReadyCallback callback){
        if(!updateExistOnDisk()){
            downloadVideo(callback);
        }else{
            callback.onVideoReady(true);
        }
    }

    /**
     * Receives one result per download or cache request, saying whether a playable video path is
     * now set.
     */
    public interface VideoReadyCallback {
        void onVideoReady(boolean success);
    }
}

/*
 * Bridges the SDK's cross-device persistency interface to a GoogleDriveAgent, forwarding reads,
 * writes and sign-in to it and registering it for app lifecycle events. When the agent reports a
 * remote change, the conflict goes to the app's delegate if there is one, which answers later
 * through onStoreChangeResponse. With no delegate, a built-in dialog asks whether to keep local or
 * remote data. mIsResolvingConflict is set while that dialog is up and cleared once either choice
 * reaches the agent, so repeated change reports don't stack dialogs.
 */
package com.privotec.publishingsdk.CrossDevicePersistency;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.services.CrossDevicePersistency;
import com.privotec.publishingsdk.services.CrossDevicePersistencyDelegate;
import com.privotec.publishingsdk.services.CrossDevicePersistencyInternal;

import org.json.JSONObject;

public class CrossDevicePersistencyImpl extends AppLifeCycleDelegate implements CrossDevicePersistencyInternal, CrossDevicePersistency {
    private static final String TAG = CrossDevicePersistencyImpl.class.getSimpleName();

    /**
     * Fallback dialog texts used when params is null or lacks the matching key.
     */
    private final String DEFAULT_CONFLICT_TITLE = "Game data cloud update";
    private final String DEFAULT_CONFLICT_MESSAGE = "Data for this game was updated from another device. Would like to keep your local data, or update from the remote device?";
    private final String DEFAULT_CONFLICT_LOCAL_BUTTON = "Local";
    private final String DEFAULT_CONFLICT_REMOTE_BUTTON = "Remote";

    private final PublishingSDKAppInfo mAppInfo;
    private final GoogleDriveAgent mGoogleDriveAgent;
    private final String mConflictTitle;
    private final String mConflictMessage;
    private final String mLocalButton;
    private final String mRemoteButton;


    /**
     * True from showDialog until chooseLocal or chooseRemote runs; it keeps a second dialog from
     * opening.
     */
    private boolean mIsResolvingConflict;

    private CrossDevicePersistencyDelegate mDelegate;

    public CrossDevicePersistencyImpl(PublishingSDKAppInfo appInfo, AppLifeCycleMgr appLifeCycleSvc, CrossDevicePersistencyDelegate delegate, JSONObject params) {
        super();
        mAppInfo = appInfo;
        // Each text reads its own params key, e.g. params {"conflictTitle":"Sync"} gives the title
        // "Sync" while the other three keep their defaults.
        mConflictTitle = params!=null ? params.optString("conflictTitle", DEFAULT_CONFLICT_TITLE) : DEFAULT_CONFLICT_TITLE;
        mConflictMessage = params!=null ? params.optString("conflictMessage", DEFAULT_CONFLICT_MESSAGE) : DEFAULT_CONFLICT_MESSAGE;
        mLocalButton = params!=null ? params.optString("conflictLoclButton", DEFAULT_CONFLICT_LOCAL_BUTTON) : DEFAULT_CONFLICT_LOCAL_BUTTON;
        mRemoteButton = params!=null ? params.optString("conflictRemoteButton", DEFAULT_CONFLICT_REMOTE_BUTTON) : DEFAULT_CONFLICT_REMOTE_BUTTON;

        mGoogleDriveAgent = new GoogleDriveAgent(mAppInfo.getActivity(), new GoogleDriveAgentDelegate() {
            @Override
            public void onDiffDeteceted(GoogleDriveAgent.Reason reason, String [] changeReasonKey) {
                // Only remote-change reports are acted on; other reasons are dropped. With a
                // delegate, the app gets the changed keys and the reason ordinal and must reply
                // via onStoreChangeResponse.
                if (reason == GoogleDriveAgent.Reason.REMOTE_CHANGED_DETECTED) {
                    if(mDelegate!=null){
                        mDelegate.onStoreChangeReasonKey(changeReasonKey, reason.ordinal());
                    }else{
                        if(!mIsResolvingConflict){
                            showDialog();
                        }
                    }
                }
            }
            @Override
            public void onUpdate(String []keys) {
                if(mDelegate!=null){
                    mDelegate.onUpdate(keys);
                }
            }
        }, params!=null ? params.optBoolean("useRootFolder", false) : false);
        appLifeCycleSvc.register(mGoogleDriveAgent);
        // Assigned after the agent exists, so a callback arriving before this line sees a null
        // delegate and takes the dialog path.
        mDelegate= delegate;
    }

    @Override
    public Object objectForKey(String key)
    {
        return mGoogleDriveAgent.get(key);
    }

    @Override
    public void onSignedInToGooglePlayServices(Object accountObject) {
        mGoogleDriveAgent.onSignedInToGooglePlayServices(accountObject);
    }

    private void chooseLocal()
    {
        mGoogleDriveAgent.chooseLocalJson();
        mIsResolvingConflict = false;
    }

    private void chooseRemote()
    {
        mGoogleDriveAgent.chooseRemoteJson();
        mIsResolvingConflict = false;
    }

    /**
     * The positive button keeps local data and the negative one takes remote. The dialog can't be
     * dismissed by back or an outside touch, so the flag set here is only cleared by a button
     * choice.
     */
    private void showDialog(){
        mIsResolvingConflict = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(mAppInfo.getActivity());
        builder.setMessage(mConflictMessage)
                .setTitle(mConflictTitle)
                .setPositiveButton(mLocalButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Log.v(TAG, "User chose local.");
                        chooseLocal();
                    }
                })
                .setNegativeButton(mRemoteButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Log.v(TAG, "User chose remote.");
                        chooseRemote();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    public void onStoreChangeResponse(String response) {
        if(response.equals(CrossDevicePersistency.ConflictResolutionResponse.REMOTE.name()))  {
            Log.v(TAG, "PSDKCrossDevicePersistencyService::onStoreChangeResponse: remote.");
            chooseRemote();
        }else if(response.equals(CrossDevicePersistency.ConflictResolutionResponse.LOCAL.name())) {
            Log.v(TAG, "PSDKCrossDevicePersistencyService::onStoreChangeResponse: local.");
            chooseLocal();
        }else if(response.equals("INTERNAL_PSDK")) {
            if(!mIsResolvingConflict)
                showDialog();
        }
    }

    @Override
    public synchronized boolean setObject(String key, Object value) {
        mGoogleDriveAgent.put(key, value);
        return true;
    }
}

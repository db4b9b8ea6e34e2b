package com.privotec.ttplugins.ttpcore;

import android.app.Activity;
import android.util.Log;

import com.privotec.ttplugins.tt_plugins_native_campaign.NativeCampaignImpl;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration;
import com.privotec.ttplugins.ttpcore.common.TTPConnectivityManager;
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage;
import com.privotec.ttplugins.ttpcore.common.TTPUtils;
import com.privotec.ttplugins.ttpcore.common.httpconnector.TTPHttpConnectorFactory;
import com.privotec.ttplugins.ttpcore.interfaces.NativeCampaign;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The SDK's start: the host creates it with its Activity, the SDK configuration and the services
 * that the app or other SDK modules provide under their interfaces (Analytics, Billing, ...).
 * It fills the ServiceMap with the core services, then starts the plug-ins.
 */
public class TTPServiceManager {
    private static final String TAG = TTPServiceManager.class.getSimpleName();

    public static class ServiceMap {
        private final Map<Class<?>, Object> mServices = new HashMap<>();

        /**
         * Returns null for a service that nobody registered.
         */
        public Object getService(Class<?> serviceClass) {
            return mServices.get(serviceClass);
        }

        private void addService(Class<?> serviceClass, Object service) {
            mServices.put(serviceClass, service);
        }
    }

    private final ServiceMap mServiceMap = new ServiceMap();

    public TTPServiceManager(Activity activity, JSONObject configuration, Map<Class<?>, Object> providedServices) {
        TTPLocalStorage localStorage = new TTPLocalStorage(activity);
        TTPSessionMgr sessionMgr = new TTPSessionMgr(localStorage);
        TTPConfiguration ttpConfig = new TTPConfiguration(configuration);
        mServiceMap.addService(TTPAppInfo.class, new TTPAppInfo(activity));
        mServiceMap.addService(TTPConfiguration.class, ttpConfig);
        mServiceMap.addService(TTPLocalStorage.class, localStorage);
        mServiceMap.addService(TTPSessionMgr.class, sessionMgr);
        mServiceMap.addService(TTPAppLifeCycleMgr.class, new TTPAppLifeCycleMgr(activity, sessionMgr));
        mServiceMap.addService(TTPHttpConnectorFactory.class, new TTPHttpConnectorFactory());
        mServiceMap.addService(TTPConnectivityManager.class, new TTPConnectivityManager(activity));
        for (Map.Entry<Class<?>, Object> service : providedServices.entrySet()) {
            mServiceMap.addService(service.getKey(), service.getValue());
        }
        TTPUtils.fetchAdvertisingId(activity.getApplicationContext());

        mServiceMap.addService(NativeCampaign.class, new NativeCampaignImpl(mServiceMap, ttpConfig.getConfiguration("nativeCampaign")));
        Log.d(TAG, "services started");
    }

    public ServiceMap getServiceMap() {
        return mServiceMap;
    }
}

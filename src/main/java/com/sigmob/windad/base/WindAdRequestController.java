/*
 * Loads and shows a video ad for the placement of one WindAdRequest by working through an ordered
 * list of strategies, each handled by an ad-network adapter class. A load either fetches a fresh
 * strategy list from the server or reuses the last one. It starts up to maxConcurrent strategies
 * at once and keeps the rest as backups, started one at a time as earlier ones fail. Adapters
 * report back through the bridge listener methods, which update adStatus, readyList and
 * failedErrors and relay outcomes to the load and show listeners through a main-looper handler.
 * Delayed handler messages bound both the whole load and each strategy's load, and showAd plays
 * the first ready, unexpired strategy in list order.
 */
package com.sigmob.windad.base;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.WindowInsets;

import com.sigmob.logger.SigmobLog;
import com.sigmob.sdk.base.services.AdEventService;
import com.sigmob.sdk.common.SDKConfig;
import com.sigmob.sdk.common.SdkEnvironment;
import com.sigmob.sdk.common.json.JsonSerializer;
import com.sigmob.sdk.common.network.StrategyRule;
import com.sigmob.sdk.common.network.StrategyRequest;
import com.sigmob.sdk.common.models.ADStrategy;
import com.sigmob.sdk.common.models.AdStatus;
import com.sigmob.sdk.common.mta.PointEntityCommon;
import com.sigmob.sdk.common.mta.PointEntityWind;
import com.sigmob.sdk.common.mta.PointEntityWindError;
import com.sigmob.windad.WindAdAdapterError;
import com.sigmob.windad.WindAdError;
import com.sigmob.windad.WindAdLifecycleManager;
import com.sigmob.windad.WindAdRequest;
import com.sigmob.windad.WindAds;
import com.sigmob.windad.common.PointEntityWindUtils;
import com.sigmob.windad.rewardedVideo.WindRewardInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Acts as both the bridge load listener and the bridge show listener, so the adapter callbacks
 * further down arrive here. It is bound to the placement id read from the request at construction.
 */
public class WindAdRequestController implements WindVideoAdBridge.WindVideoAdBridgeLoadListener,
        WindVideoAdBridge.WindVideoAdBridgeShowListener {


    /**
     * Reason strings passed to onFindReadyAdapterLister.onFailed. showAd's switch maps
     * STRATEGY_EMPTY and READY_EMPTY to their own errors, and any other string to the
     * not-found-adapter error with that string as the message.
     */
    static final String STRATEGY_EMPTY = "STRATEGY_EMPTY";
    static final String READY_EMPTY = "READY_EMPTY";
    static final String ADSTATUS_ERROR = "ADSTATUS_ERROR";
    static final String NOT_ADAPTER = "NOT_ADAPTER";

    /**
     * Message codes for the main-looper handler. A MSG_ADAPTER_TIMEOUT message carries its
     * strategy as obj, so removeMessages(what, strategy) cancels only that strategy's timer.
     * Android matches obj by reference, so the cancel must use the same instance that was armed.
     */
    private final int MSG_LOAD_TIMEOUT = 1000;
    private final int MSG_ADAPTER_TIMEOUT = 2000;


    private final String placementId;
    /**
     * Status of the current load or show: loadAd(boolean) sets Loading, the first adapter success
     * sets Ready, showAd sets Playing, a click sets Click, and resetState returns it to None. Many
     * callbacks act only in one of these states.
     */
    public AdStatus adStatus = AdStatus.AdStatusNone;
    private WindVideoAdBridge.WindVideoAdBridgeInitListener initListener;
    private WindAdRequestLoadLister loadListener;
    private WindAdRequestProxy proxy;
    private WindAdRequestShowLister showListener;

    /**
     * Number of strategies started together by internalLoadAd; a value of zero or less starts all
     * of them. It is overwritten from the server rule only when that value is nonzero, so it
     * carries over across loads.
     */
    private int maxConcurrent = 4;
    /**
     * Index in strategies of the next backup to start after a failure. Once any strategy is ready
     * it is set to strategies.size(), so loadBackupStrategy starts nothing more.
     */
    private int backupIndex = 0;

    /**
     * Per-strategy load timeout in milliseconds. The server rule gives it in seconds, and it is
     * kept across loads when the rule gives zero.
     */
    private long adapterLoadTimeout = 15 * 1000;

    // filter load request
    private int loadCount = 0;
    /**
     * These counters and loadCount count load calls rejected since the last load that went
     * through. loadAd(boolean) reports them in its "request" tracking point and then sets them to
     * zero.
     */
    private int loadingFilters;
    private int gdprFilters;
    private int playingFilters;
    private int intervalFilters;
    private int initFilters;
    /**
     * Bound to the main looper. Every listener notification is posted here, and both kinds of
     * timeout are delivered here, so all of them run on the main thread.
     */
    private Handler handler;



    /**
     * Result of judgeWhetherExcuteLoadRequest. Only WindFilterKeepGoing (fetch fresh strategies)
     * and WindFilterReadyLoadInterval (reuse the last list) lead to a load; the other values only
     * count the rejected call.
     */
    public enum WindFilter {
        WindFilterKeepGoing,
        WindFilterLoadingBreak,
        WindFilterPlayBreak,
        WindFilterLoadInterval,
        WindFilterReadyLoadInterval
    }

    /**
     * In priority order: the order decides which strategies start first and which ready one showAd
     * prefers. A successful fetch replaces the whole list.
     */
    List<ADStrategy> strategies;
    /**
     * Holds adapter class names, not strategy names, of adapters that reported a successful load.
     * Two strategies served by the same class share one entry, so getReadyAdapter also asks the
     * adapter itself whether each strategy is ready.
     */
    List<String> readyList;
    /**
     * Keyed by adapter class name, so one adapter instance serves every strategy that maps to that
     * class. It is null after destory.
     */
    private Map<String, WindVideoAdAdapter> adapters;
    /**
     * Start time of the last accepted load, used by the load-interval filter. It is set to zero on
     * close, so a load right after a close is not throttled.
     */
    long lastLoadTime;
    /**
     * A new UUID for each accepted load. Every tracking point and error report carries it so
     * events of one load can be grouped.
     */
    String loadId;
    /**
     * Time the current strategy list was fetched. While it is within SDKConfig.getLoadExpired of
     * now, a new load reuses the list instead of fetching. Failure, timeout and close set it to
     * zero, which forces a fetch.
     */
    long readyTime;
    /**
     * Failures of the current load, keyed "name-placementId". When the number of keys equals
     * strategies.size(), the load fails as a whole.
     */
    Map<String, WindAdAdapterError> failedErrors;
    WindAdRequest request;
    /**
     * The "ad_scene" show option of the current show, sent with the "start" tracking point. It
     * becomes null when showAd gets no options.
     */
    private String adScene;

    /**
     * Before choosing an adapter, adds every cached adapter as a lifecycle listener and stores the
     * activity's window insets. An activity that is null skips both steps, but the ad is still
     * looked up and presented with it.
     */
    public void showAd(final Activity activity, final HashMap<String, String> options) {

        if (activity != null) {

            for (String clsName : adapters.keySet()) {
                WindVideoAdAdapter adapter = adapters.get(clsName);
                WindAdLifecycleManager.getInstance().addLifecycleListener(adapter);
            }

            // getRootWindowInsets exists only from API 23. It returns null while the decor view is
            // not attached, in which case the stored insets are left unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                WindowInsets rootWindowInsets = activity.getWindow().getDecorView().getRootWindowInsets();

                if (rootWindowInsets != null) {
                    SdkEnvironment.getInstance().setWindowInsets(rootWindowInsets);
                }

            }
        }

        getReadyAdapter(new onFindReadyAdapterLister() {
            @Override
            public void onSuccess(final WindVideoAdAdapter adapter, ADStrategy strategy) {
                if (adapter != null) {
                    // resetState runs before adStatus becomes Playing. It clears readyList and
                    // every strategy's ready flag, so a second showAd for the same load fails at
                    // getReadyAdapter's status check.
                    resetState();
                    adStatus = AdStatus.AdStatusPlaying;
                    // The adapter receives the current loadId on both the request and the
                    // strategy, so its reports match this load.
                    request.setLoadId(loadId);
                    strategy.setSig_load_id(loadId);
                    // Show options are merged into the strategy passed to presentVideoAd, and the
                    // scene is kept for the "start" tracking point.
                    if (options != null) {
                        adScene = options.get("ad_scene");
                        strategy.addOptions(options);
                    } else {
                        adScene = null;
                    }

                    WindVideoAdBridge bridge = WindVideoAdBridge.Bridge();
                    bridge.setAdBridgeInitListener(initListener);
                    bridge.setAdBridgeLoadListener(WindAdRequestController.this);
                    bridge.setAdBridgeShowListener(WindAdRequestController.this);
                    adapter.presentVideoAd(activity, strategy);

                } else {

                    trackError("play", null, WindAdError.ERROR_REQUEST_APP_NOT_SET_STRATEGY.getErrorCode(), WindAdError.ERROR_REQUEST_APP_NOT_SET_STRATEGY.getMessage());
                    notifyPlayError(WindAdError.ERROR_SIGMOB_NOT_FOUD_ADAPTER);


                }
            }

            @Override
            public void onFailed(String error) {

                // The reason is one of the constants from getReadyAdapter. Unmatched strings land
                // in default, which reports the raw string as the tracked message.
                switch (error) {
                    case STRATEGY_EMPTY:
                        notifyPlayError(WindAdError.ERROR_REQUEST_APP_NOT_SET_STRATEGY);
                        trackError("play", null, WindAdError.ERROR_REQUEST_APP_NOT_SET_STRATEGY.getErrorCode(), WindAdError.ERROR_REQUEST_APP_NOT_SET_STRATEGY.getMessage());
                        break;

                    case READY_EMPTY:
                        notifyPlayError(WindAdError.ERROR_SIGMOB_NOT_READY);
                        trackError("play", null, WindAdError.ERROR_SIGMOB_NOT_READY.getErrorCode(), WindAdError.ERROR_SIGMOB_NOT_READY.getMessage());
                        break;

                    default:
                        notifyPlayError(WindAdError.ERROR_SIGMOB_NOT_FOUD_ADAPTER);
                        trackError("play", null, WindAdError.ERROR_SIGMOB_NOT_FOUD_ADAPTER.getErrorCode(), error);
                        break;
                }


            }
        });
    }

    /**
     * Starts with empty lists, a fresh loadId and zero times, so the first loadAd finds no fresh
     * strategy list and fetches one. The handler created here turns both timeout messages into
     * failures.
     */
    public WindAdRequestController(WindAdRequest request,
                                   WindAdRequestProxy proxy,
                                   WindVideoAdBridge.WindVideoAdBridgeInitListener initListener,
                                   WindAdRequestLoadLister loadListener,
                                   WindAdRequestShowLister showListener) {

        this.loadListener = loadListener;
        this.showListener = showListener;
        this.initListener = initListener;
        strategies = new ArrayList<>();
        readyList = new ArrayList<>();
        adapters = new HashMap<>(1);
        this.proxy = proxy;
        vlist = "";
        failedErrors = new HashMap<>();
        this.request = request;
        placementId = request.getPlacementId();
        loadId = UUID.randomUUID().toString();
        readyTime = 0;
        lastLoadTime = 0;
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_LOAD_TIMEOUT:
                        // A stale load timeout is ignored. Once the load has become ready, failed
                        // or moved on to playing, the status is no longer Loading.
                        if (adStatus == AdStatus.AdStatusLoading) {
                            SigmobLog.e("loadAd Timeout load id " + loadId);
                            readyTime = 0;
                            trackError("timeout", null, WindAdError.ERROR_SIGMOB_AD_TIME_OUT.getErrorCode(), WindAdError.ERROR_SIGMOB_AD_TIME_OUT.getMessage());
                            resetState();
                            // Called directly rather than through notifyLoadFailed because
                            // handleMessage already runs on the main thread.
                            if (WindAdRequestController.this.loadListener != null) {
                                WindAdRequestController.this.loadListener.onVideoAdLoadFail(WindAdError.ERROR_SIGMOB_AD_TIME_OUT, placementId);
                            }
                        }
                        break;
                    case MSG_ADAPTER_TIMEOUT:

                        // An adapter timeout goes through the same path as a real adapter failure.
                        // It therefore counts toward failedErrors and starts the next backup
                        // strategy.
                        Object obj = msg.obj;
                        if (obj instanceof ADStrategy) {
                            ADStrategy strategy = ((ADStrategy) obj);
                            SigmobLog.e(String.format("loadAd strategy name %s, placementId %s Timeout load id %s", strategy.getName(), strategy.getPlacement_id(), loadId));
                            String errorMessage = String.format("loadAd strategy name %s, placementId %s Timeout", strategy.getName(), strategy.getPlacement_id());
                            WindAdAdapterError adapterError = new WindAdAdapterError(WindAdError.ERROR_SIGMOB_AD_TIME_OUT.getErrorCode(), errorMessage);
                            adapterDidFailToLoadRewardVideoAdWithStrategy(strategy, adapterError);
                        }
                        break;
                }
            }
        };

    }


    /**
     * Returns the live list, not a copy, so changes made by the caller change the controller's
     * state.
     */
    public List<String> getReadyList() {
        return readyList;
    }

    public List<ADStrategy> getStrategies() {
        return strategies;
    }

    public AdStatus getAdStatus() {
        return adStatus;
    }

    /**
     * Cached strategy summary sent with tracking points. buildVlist overwrites it after each
     * successful fetch, and getVlist builds it lazily while it is empty.
     */
    private String vlist = "";

    /**
     * Returns null while there are no strategies, so tracking points then carry no summary.
     */
    protected String getVlist() {
        if (strategies.size() == 0) {
            return null;
        }
        if (TextUtils.isEmpty(vlist)) {
            buildVlist();
        }
        return vlist;
    }

    /**
     * Puts the first maxConcurrent names in one bracket group, followed by each later strategy in
     * its own group. Example: maxConcurrent 2 and strategies A,B,C,D give "[[A,B],[C],[D]]". With
     * maxConcurrent of zero or less, or at least the list size, all names share one group, e.g.
     * "[[A,B,C]]". An empty list gives "[[]]".
     */
    private void buildVlist() {

        StringBuilder builder = new StringBuilder();

        List<ADStrategy> list = strategies;

        if (maxConcurrent > 0 && maxConcurrent < strategies.size()) {
            // subList is a view over strategies. It is only read here, before the builder
            // finishes.
            list = strategies.subList(0, maxConcurrent);
        }

        builder.append("[[");

        Iterator<ADStrategy> iterator = list.iterator();

        while (iterator.hasNext()) {
            ADStrategy strategy = iterator.next();

            builder.append(strategy.getName());
            if (iterator.hasNext()) {
                builder.append(",");
            }
        }

        builder.append("]");

        if (list.size() < strategies.size()) {
            List<ADStrategy> queues = strategies.subList(list.size(), strategies.size());
            for (ADStrategy strategy : queues
            ) {
                builder.append(",[");
                builder.append(strategy.getName());
                builder.append("]");

            }
        }

        builder.append("]");

        vlist = builder.toString();

    }

    /**
     * Starts loading again with the current strategy list, and only while the status is Ready. It
     * issues no new loadId or overall timeout. A strategy that is already ready makes adapterLoad
     * return true and stops the loop.
     */
    public void autoload() {
        if (adStatus == AdStatus.AdStatusReady) {
            internalLoadAd();
        }
    }

    /**
     * Matches by placement id, ignoring case, and returns the list's own instance, so ready flags
     * and timers act on the objects in strategies. If two strategies share a placement id, the
     * first is returned. It returns null when the strategy is no longer in the list, for example
     * after a new fetch.
     */
    public ADStrategy getStrategy(ADStrategy strategy) {
        for (ADStrategy str : strategies
        ) {
            if (str.getPlacement_id().equalsIgnoreCase(strategy.getPlacement_id())) {
                return str;
            }
        }
        return null;
    }

    public WindVideoAdAdapter getAdapterWithClsName(String clsName) {
        return adapters.get(clsName);
    }

    /**
     * Checks run in order and the first match wins, so the interval check applies even to a ready
     * ad. Example: load period 2000 ms and last load at t=10000 gives WindFilterLoadInterval for
     * any call before t=12000. Statuses None and Ready reach the last check, which compares
     * against the fetch time, not the time the ad became ready.
     */
    public WindFilter judgeWhetherExcuteLoadRequest() {

        if (SDKConfig.sharedInstance().getLoadPeriodTime() + lastLoadTime > System.currentTimeMillis()) {
            SigmobLog.e("load interval Time error");
            return WindFilter.WindFilterLoadInterval;
        }

        if ((adStatus == AdStatus.AdStatusClick) ||
                (adStatus == AdStatus.AdStatusClose) ||
                (adStatus == AdStatus.AdStatusPlaying)) {
            return WindFilter.WindFilterPlayBreak;
        }
        if (adStatus == AdStatus.AdStatusLoading) {

            return WindFilter.WindFilterLoadingBreak;
        }

        if (SDKConfig.sharedInstance().getLoadExpired() + readyTime > System.currentTimeMillis()) {
            SigmobLog.e("Ad is Ready,you can play it directly. ");
            return WindFilter.WindFilterReadyLoadInterval;
        }

        return WindFilter.WindFilterKeepGoing;
    }

    /**
     * Returns null when the proxy maps the strategy to no class name. Otherwise it returns the
     * cached adapter for that class, or creates one.
     */
    public WindVideoAdAdapter getAdapterWithADStrategy(ADStrategy strategy) {

        WindVideoAdAdapter adapter = null;
        String clsName = proxy.getAdapterClsName(strategy);
        if (!TextUtils.isEmpty(clsName)) {
            adapter = getAdapterWithClsName(clsName);
            if (adapter == null) {
                adapter = initializeChannelAdapter(strategy);
            }
        }
        return adapter;
    }

    /**
     * Reuses a cached adapter after calling reset() on it. Otherwise it loads the class by name
     * and creates, wires, initializes and caches an instance. Any Throwable, including a missing
     * class or a null name, is logged instead of thrown, and null is returned if it occurs before
     * the instance exists.
     */
    public WindVideoAdAdapter initializeChannelAdapter(ADStrategy strategy) {

        String clsName = proxy.getAdapterClsName(strategy);
        WindVideoAdAdapter adapter = getAdapterWithClsName(clsName);
        if (adapter != null) {
            adapter.reset();
            SigmobLog.d("find already initialize Adapter: " + strategy.getName());
            return adapter;
        }
        Class clz = null;
        try {
            clz = Class.forName(clsName);

            Class parentClz = clz.getSuperclass();
            // Only a class whose direct superclass is WindVideoAdAdapter is accepted; a deeper
            // subclass is skipped, and the method returns null without caching anything.
            if (parentClz == WindVideoAdAdapter.class) {
                /**
                 * add init point track
                 */
                PointEntityWindUtils.WindTracking("init", request, strategy, new PointEntityWindUtils.OnPointEntityExtraInfo() {
                    @Override
                    public void onAddExtra(Object obj) {
                        if (obj instanceof PointEntityWind) {
                            PointEntityWind tracking = (PointEntityWind) obj;
                            tracking.setLoad_id(loadId);
                            tracking.setVlist(getVlist());
                        }
                    }
                });

                // The bridge gets the strategy options and this controller as listener before it
                // is handed to the adapter in initWithWADVideoAdConnector.
                WindVideoAdBridge bridge = WindVideoAdBridge.Bridge();
                bridge.setAdBridgeInitListener(initListener);
                bridge.setStrategyOptions(strategy.getOptions());
                bridge.setAdBridgeLoadListener(WindAdRequestController.this);
                bridge.setAdBridgeShowListener(WindAdRequestController.this);

                adapter = (WindVideoAdAdapter) clz.newInstance();

                SigmobLog.e("initializeChannelAdapter " + adapter + " id " + placementId);
                adapter.initWithWADVideoAdConnector(bridge);
                adapter.initializeSdk(WindAds.sharedAds().getContext(), strategy);
                if (WindAdLifecycleManager.getInstance() != null) {
                    WindAdLifecycleManager.getInstance().addLifecycleListener(adapter);
                }
                // Cached under the class name, so later strategies mapping to the same class reuse
                // this instance instead of initializing the SDK again.
                adapters.put(clsName, adapter);
                SigmobLog.i("initializeSdk: " + strategy.getName() + " cls: " + clsName + "success");
            }
        } catch (Throwable throwable) {
            SigmobLog.e("can't init adapter", throwable);
        }
        return adapter;
    }


    /**
     * Public entry point for a load. It checks SDK initialization, then GDPR permission, then the
     * filter, and stops at the first refusal. Refused calls only raise the counters reported by
     * the next accepted load. The not-initialized path raises initFilters and loadingFilters,
     * while the other refusals also raise loadCount.
     */
    public void loadAd() {

        if (!WindAds.isInited) {
            SigmobLog.e("WindAds not initialize");
            initFilters++;
            loadingFilters++;
            PointEntityWindError tracking = PointEntityWindError.WindError("load",
                    WindAdError.ERROR_SIGMOB_NOT_INIT.getErrorCode(),
                    "WindVideoAdRequest can't is null");
            tracking.setAdtype(String.valueOf(request.getAdType()));
            tracking.commit();
            notifyLoadFailed(WindAdError.ERROR_SIGMOB_NOT_INIT);
            return;
        }

        boolean permit = SdkEnvironment.isGdprPermitted();

        if (!permit) {
            SigmobLog.e(WindAdError.ERROR_SIGMOB_GDPR_DENIED.toString());
            PointEntityWindUtils.WindError("load", request,
                    null,
                    WindAdError.ERROR_SIGMOB_GDPR_DENIED.getErrorCode(),
                    WindAdError.ERROR_SIGMOB_GDPR_DENIED.getMessage(), null);
            notifyLoadFailed(WindAdError.ERROR_SIGMOB_GDPR_DENIED);
            gdprFilters++;
            loadCount++;
            return;
        }

        // Only these two cases reach loadAd(boolean): KeepGoing fetches a new strategy list, and
        // ReadyLoadInterval reuses the one fetched within the expiry window.
        switch (judgeWhetherExcuteLoadRequest()) {
            case WindFilterKeepGoing:
                SigmobLog.i("WindFilterKeepGoing");
                loadAd(false);
                break;
            case WindFilterReadyLoadInterval:
                SigmobLog.i("WindFilterReadyLoadInterval");
                loadAd(true);
                break;
            case WindFilterLoadInterval:
                loadCount++;
                intervalFilters++;
                SigmobLog.e("WindFilterLoadInterval " + request.getPlacementId());
                break;
            case WindFilterLoadingBreak:
                loadCount++;
                loadingFilters++;
                SigmobLog.e("WindFilterLoadingBreak " + request.getPlacementId());
                break;
            case WindFilterPlayBreak:
                loadCount++;
                playingFilters++;
                SigmobLog.e("WindFilterPlayBreak " + request.getPlacementId());
                break;
            default:
                break;
        }
    }

    /**
     * Starts one load. It resets state and failures, stamps the time and a new loadId, and sets
     * Loading before any adapter starts, because the adapter callbacks act only while Loading. It
     * then arms the overall timeout and reports the counters, and finally either fetches
     * strategies or reuses them.
     */
    public void loadAd(boolean isUsedLastStrategy) {

        resetState();
        // Failures that came in after the previous load ended are not counted into this one.
        failedErrors.clear();

        // Read by the interval filter in judgeWhetherExcuteLoadRequest.
        lastLoadTime = System.currentTimeMillis();

        loadId = UUID.randomUUID().toString();

        AdEventService.getInstance().recordEvent("load", loadId);

        // Must come before the timeout is armed and adapters start. Both the timeout handler and
        // the success and failure callbacks check for Loading.
        adStatus = AdStatus.AdStatusLoading;

        // overall timeout for this load call
        long timeout = SDKConfig.sharedInstance().loadAdTimeout();

        Message message = new Message();
        message.what = MSG_LOAD_TIMEOUT;
        handler.sendMessageDelayed(message, timeout);
        // Called synchronously on the caller's thread, unlike the other load notifications, which
        // are posted to the main handler.
        loadListener.onVideoAdLoadStart(placementId);


        PointEntityWind tracking = PointEntityWind.WindTracking("request",
                request.getPlacementId(),
                String.valueOf(request.getAdType()));
        // loadCount + 1 counts this call together with the refused ones. Example: two calls
        // refused by the interval filter, then this one, give load_count "3" and interval_filters
        // "2".
        tracking.setLoad_count(String.valueOf(loadCount + 1));
        tracking.setLoading_filters(String.valueOf(loadingFilters));
        tracking.setGdpr_filters(String.valueOf(gdprFilters));
        tracking.setPlaying_filters(String.valueOf(playingFilters));
        tracking.setInterval_filters(String.valueOf(intervalFilters));
        tracking.setLoad_id(loadId);
        tracking.setInit_filters(String.valueOf(initFilters));
        tracking.commit();

        loadCount = 0;
        loadingFilters = 0;
        gdprFilters = 0;
        playingFilters = 0;
        intervalFilters = 0;
        initFilters = 0;

        // A fresh fetch empties the list and readyTime first, and requestStrategies fills them
        // again asynchronously. The reuse path starts the adapters on the existing list right
        // away.
        if (!isUsedLastStrategy) {
            SigmobLog.i("load ad not use lastStrargy loadId " + loadId);
            strategies.clear();
            readyTime = 0;
            requestStrategies();
        } else {
            SigmobLog.i("load ad use lastStrargy loadId " + loadId);
            internalLoadAd();
        }
    }

    /**
     * Clears readiness only: it sets the status to None, empties readyList and resets each
     * strategy's ready flag. Timers, failedErrors and the cached adapters stay as they are.
     */
    protected void resetState() {
        adStatus = AdStatus.AdStatusNone;
        readyList.clear();
        for (ADStrategy strategy : strategies) {
            strategy.resetReady();
        }
    }


    /**
     * Fails with READY_EMPTY unless the status is Ready, with STRATEGY_EMPTY if the list is empty,
     * and with READY_EMPTY if readyList is empty. It then walks strategies in order and picks the
     * first one with a class name, not expired, whose class is in readyList and whose adapter
     * reports isReady for that strategy. Each visited strategy gets an "askad" point; the chosen
     * one also gets "sdkopen" and onSuccess.
     */
    public void getReadyAdapter(onFindReadyAdapterLister lister) {

        if (adStatus != AdStatus.AdStatusReady) {
            SigmobLog.e("adStatus not ready " + " is " + adStatus);
            if (lister != null) {
                lister.onFailed(READY_EMPTY);
            }
            return;
        }

        if (strategies.isEmpty()) {
            SigmobLog.e("strategies is empty");
            if (lister != null) {
                lister.onFailed(STRATEGY_EMPTY);
            }
            return;
        }

        if (readyList.isEmpty()) {
            SigmobLog.e("readyList is empty");
            if (lister != null) {
                lister.onFailed(READY_EMPTY);
            }
            return;
        }

        WindVideoAdAdapter readyAdapter = null;

        //根据优先级获取广告
        for (final ADStrategy strategy : strategies) {

            String adClassName = proxy.getAdapterClsName(strategy);

            if (!TextUtils.isEmpty(adClassName)) {
                if (!strategy.isExpired()) {
                    if (readyList.contains(adClassName)) {
                        readyAdapter = getAdapterWithClsName(adClassName);
                        // readyList only says that the class loaded something. The adapter's own
                        // isReady decides for this particular strategy.
                        if (readyAdapter != null && readyAdapter.isReady(strategy)) {
                            SigmobLog.i("getReadyAdapter isReady true " + strategy.getAdapterClass() + "load Id " + loadId);
                        } else {
                            SigmobLog.i("getReadyAdapter isReady false " + strategy.getAdapterClass() + "load Id " + loadId);
                            readyAdapter = null;
                        }

                    }
                }
            }

            final boolean expired = strategy.isExpired();
            final WindVideoAdAdapter finalReadyAdapter = readyAdapter;
            PointEntityWindUtils.WindTracking("askad",
                    request,
                    strategy,
                    new PointEntityWindUtils.OnPointEntityExtraInfo() {
                        @Override
                        public void onAddExtra(Object obj) {
                            if (obj instanceof PointEntityWind) {
                                PointEntityWind pointEntityCommon = (PointEntityWind) obj;
                                pointEntityCommon.setLoad_id(loadId);

                                // sub_category "1" marks the strategy that was chosen and "0"
                                // every strategy passed over before it; the expired flag is sent
                                // with the point.
                                if (finalReadyAdapter != null)
                                    pointEntityCommon.setSub_category("1");
                                else {
                                    pointEntityCommon.setSub_category("0");
                                }

                                HashMap<String, String> options = new HashMap<>();
                                options.put("expired", expired ? "1" : "0");
                                pointEntityCommon.setOptions(options);
                                pointEntityCommon.setVlist(getVlist());
                            }
                        }
                    });

            if (readyAdapter != null && lister != null) {

                PointEntityWindUtils.WindTracking("sdkopen",
                        request,
                        strategy,
                        new PointEntityWindUtils.OnPointEntityExtraInfo() {
                            @Override
                            public void onAddExtra(Object obj) {
                                if (obj instanceof PointEntityWind) {
                                    PointEntityWind pointEntityCommon = (PointEntityWind) obj;
                                    pointEntityCommon.setLoad_id(loadId);
                                    pointEntityCommon.setVlist(getVlist());
                                }
                            }
                        });

                lister.onSuccess(readyAdapter, strategy);
                return;

            }

        }

        // Reached when no strategy passed every check, for example because all ready ones had
        // expired.
        if (lister != null) {

            lister.onFailed(READY_EMPTY);

        }
    }

    /**
     * Callback of getReadyAdapter, called exactly once per call, on the caller's thread. onSuccess
     * is always given a non-null adapter.
     */
    interface onFindReadyAdapterLister {
        void onSuccess(WindVideoAdAdapter adapter, ADStrategy strategy);

        void onFailed(String error);
    }

    /**
     * A weaker check than getReadyAdapter: it ignores adStatus and expiry, and it may create an
     * adapter through getAdapterWithADStrategy. Any Throwable makes it return false.
     */
    public boolean isReady() {

        try {
            for (final ADStrategy strategy : strategies) {

                String adClassName = proxy.getAdapterClsName(strategy);

                if (readyList != null && !TextUtils.isEmpty(adClassName)) {
                    if (readyList.contains(adClassName)) {
                        WindVideoAdAdapter adapter = getAdapterWithADStrategy(strategy);
                        if (adapter != null && adapter.isReady(strategy)) {
                            SigmobLog.i("isReady true " + strategy.getAdapterClass() + "load Id " + loadId);
                            return true;
                        }
                    }
                }
            }
        } catch (Throwable throwable) {
            return false;
        }

        return false;
    }

    /**
     * Arms this strategy's timeout first, replacing an older timer for the same instance, so every
     * path including a missing adapter is bounded. It returns true only when the strategy is
     * already ready and unexpired, which tells internalLoadAd to stop starting more. In that case
     * backupIndex is set to the list size so no backup starts.
     */
    public boolean adapterLoad(ADStrategy strategy) {

        handler.removeMessages(MSG_ADAPTER_TIMEOUT, strategy);
        Message message = new Message();
        message.what = MSG_ADAPTER_TIMEOUT;
        message.obj = strategy;
        handler.sendMessageDelayed(message, adapterLoadTimeout);

        WindVideoAdAdapter adapter = getAdapterWithADStrategy(strategy);
        if (adapter == null) {
            // With no adapter, or an adapter that isn't initialized yet, the strategy is handed to
            // the proxy to wait for initialization. The armed timer still fails it if that never
            // completes.
            proxy.addLoadAdQueueWaitAdapterInitComplete(strategy, WindAdRequestController.this);
            SigmobLog.e(strategy.getName() + " cls: " + strategy.getAdapterClass() + " can't find adapter !");


        } else {
            if (strategy.getReadyTime() != 0 && !strategy.isExpired() && adapter.isReady(strategy)) {
                backupIndex = strategies.size();
                SigmobLog.d(strategy.getName() + " cls: " + strategy.getAdapterClass() + " ready");
                // 已经ready了
                return true;
            }
            try {
                if (adapter.isInit()) {
                    /**
                     * add load point track
                     */
                    PointEntityWindUtils.WindTracking("load", request, strategy, new PointEntityWindUtils.OnPointEntityExtraInfo() {
                        @Override
                        public void onAddExtra(Object obj) {
                            if (obj instanceof PointEntityWind) {
                                PointEntityWind pointEntityCommon = (PointEntityWind) obj;
                                pointEntityCommon.setLoad_id(loadId);
                                pointEntityCommon.setVlist(getVlist());
                            }
                        }
                    });
                    // The try below covers isInit and the tracking call. adapter.loadAd runs 100
                    // ms later from the handler, outside the try.
                    request.setLoadId(loadId);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            adapter.loadAd(request, strategy);
                        }
                    }, 100);
                } else {
                    proxy.addLoadAdQueueWaitAdapterInitComplete(strategy, WindAdRequestController.this);
                    SigmobLog.e(strategy.getName() + " cls: " + strategy.getAdapterClass() + "is not have init success!");
                }

            } catch (Throwable throwable) {

                // A synchronous exception is treated as a load failure with error code 0, which
                // starts the next backup like any other failure.
                adapterDidFailToLoadRewardVideoAdWithStrategy(strategy, new WindAdAdapterError(0, throwable.getMessage()));
            }

            // false also after a load was started; the result only means "already ready".
            return false;
        }
        return false;
    }

    /**
     * Sends an error point stamped with the current loadId and vlist. strategy is null for
     * failures that concern the whole load rather than one strategy.
     */
    private void trackError(String stage, final ADStrategy strategy, int errorCode, String errorMessage) {

        PointEntityWindUtils.WindError(stage, request, strategy, errorCode, errorMessage, new PointEntityWindUtils.OnPointEntityExtraInfo() {
            @Override
            public void onAddExtra(Object obj) {

                if (obj instanceof PointEntityWindError) {
                    PointEntityWindError pointEntityWindError = (PointEntityWindError) obj;
                    pointEntityWindError.setLoad_id(loadId);
                    pointEntityWindError.setVlist(getVlist());
                }
            }
        });
    }

    /**
     * Returns the cached adapter of every current strategy, whether ready or not; a class shared
     * by two strategies is listed twice. requestStrategies uses an empty result to fail a load for
     * which no adapter could be found.
     */
    public List<WindVideoAdAdapter> getReadyAdapter() {

        List<WindVideoAdAdapter> readyAdapters = new ArrayList<>();

        for (ADStrategy strategy : strategies) {

            String adapterClsName = proxy.getAdapterClsName(strategy);

            WindVideoAdAdapter adapter = getAdapterWithClsName(adapterClsName);

            if (adapter != null) {
                readyAdapters.add(adapter);
            }

        }
        return readyAdapters;
    }


    /**
     * Starts the first length strategies and leaves the rest as backups. Example: 6 strategies and
     * maxConcurrent 4 start indexes 0 to 3, with backupIndex 4. The loop stops early when
     * adapterLoad reports a strategy already ready.
     */
    protected void internalLoadAd() {

        int length = maxConcurrent <= 0 ? strategies.size() : Math.min(strategies.size(), maxConcurrent);

        SigmobLog.d(String.format(" internalLoadAd  length %d, size %d, mMaxConcurrent %d", length, strategies.size(), maxConcurrent));

        // Set before the loop; adapterLoad's ready path may overwrite it with the list size to
        // stop backups.
        backupIndex = length;

        for (int i = 0; i < length; i++) {
            ADStrategy strategy = strategies.get(i);

            SigmobLog.d(" internalLoadAd index " + i + " name " + strategy.getName());

            getAdapterWithADStrategy(strategy);

            if (adapterLoad(strategy)) {
                break;
            }
        }
    }

    /**
     * Fetches the strategy list, then on success adopts it, applies the server rule, rebuilds
     * vlist and starts loading. On an error response it fails the load. Both paths send "request"
     * and "respond" init tracking points.
     */
    private void requestStrategies() {

        PointEntityWindUtils.WindInit("request", request, new PointEntityWindUtils.OnPointEntityExtraInfo() {
            @Override
            public void onAddExtra(Object obj) {
                if (obj instanceof PointEntityWind) {
                    PointEntityWind pointEntityCommon = (PointEntityWind) obj;
                    pointEntityCommon.setLoad_id(loadId);
                }
            }
        });
        StrategyRequest.send(SDKConfig.sharedInstance().getStrategyUrl(),
                request.getAdType(),
                placementId,
                request.getUserId(),
                new StrategyRequest.RequestListener() {
                    @Override
                    public void onSuccess(List<ADStrategy> listObj, StrategyRule ruler, String azid) {
                        strategies = listObj;

                        // This fetch time is what judgeWhetherExcuteLoadRequest compares against
                        // getLoadExpired to decide whether to reuse the list.
                        readyTime = System.currentTimeMillis();

                        // Zero from the server keeps the current value, which may come from an
                        // earlier load.
                        if (ruler.maxConcurrent != 0) {
                            maxConcurrent = ruler.maxConcurrent;
                        }

                        buildVlist();

                        if (ruler.adapterTimeout != 0) {

                            // The server gives seconds. Example: 10 becomes 10000 ms for later
                            // adapterLoad timers.
                            adapterLoadTimeout = ruler.adapterTimeout * 1000;

                        }

                        internalLoadAd();

                        // Checked after internalLoadAd has tried to create adapters for the first
                        // batch. It is empty when no strategy maps to a loadable adapter class,
                        // including an empty list. resetState leaves the Loading status, so later
                        // callbacks are ignored.
                        if (getReadyAdapter().isEmpty()) {
                            resetState();
                            notifyLoadFailed(WindAdError.ERROR_SIGMOB_NOT_FOUD_ADAPTER);
                        }

                        PointEntityWindUtils.WindInit("respond", request, new PointEntityWindUtils.OnPointEntityExtraInfo() {
                            @Override
                            public void onAddExtra(Object obj) {
                                if (obj instanceof PointEntityWind) {
                                    PointEntityWind pointEntityCommon = (PointEntityWind) obj;
                                    pointEntityCommon.setSub_category("1");
                                    pointEntityCommon.setVlist(getVlist());
                                    pointEntityCommon.setLoad_id(loadId);
                                }
                            }
                        });
                    }

                    @Override
                    public void onErrorResponse(String message, int status_code, int error_code, String error_detail) {
                        resetState();
                        SigmobLog.e("error_code  " + error_code + " msg: " + error_detail);
                        readyTime = 0;
                        trackError("request", null, error_code, error_detail);
                        // Known server error codes map to their own WindAdError. Others fall back
                        // to the strategy-empty error, with the code and detail as its message.
                        WindAdError adError = WindAdError.getWindAdError(error_code);
                        if (adError == null) {
                            adError = WindAdError.ERROR_SIGMOB_STRATEGY_EMPTY;
                            adError.setMessage("error_code  " + error_code + " msg: " + error_detail);
                        }

                        PointEntityWindUtils.WindInit("respond", request, new PointEntityWindUtils.OnPointEntityExtraInfo() {
                            @Override
                            public void onAddExtra(Object obj) {
                                if (obj instanceof PointEntityCommon) {
                                    PointEntityWind pointEntityCommon = (PointEntityWind) obj;
                                    pointEntityCommon.setSub_category("0");
                                    pointEntityCommon.setLoad_id(loadId);
                                }
                            }
                        });

                        // onStrategyError
                        notifyLoadFailed(adError);
                    }
                });
    }

    /**
     * Clears readyTime so the next load fetches fresh strategies, and cancels the overall timeout
     * so it can't report a second failure. adStatus is left to the callers. The listener runs
     * later on the main thread.
     */
    private void notifyLoadFailed(final WindAdError error) {

        readyTime = 0;
        handler.removeMessages(MSG_LOAD_TIMEOUT);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (loadListener != null) {
                    loadListener.onVideoAdLoadFail(error, placementId);
                }
            }
        });
    }

    /**
     * Click status makes judgeWhetherExcuteLoadRequest refuse loads until close resets the state.
     * The show listener gets the strategy's sig placement id, while the other show callbacks get
     * the controller's placementId.
     */
    @Override
    public void adapterDidAdClickWithStrategy(final ADStrategy strategy) {
        AdEventService.getInstance().recordEvent("click", loadId);
        adStatus = AdStatus.AdStatusClick;
        PointEntityWindUtils.WindTracking("click",
                request,
                strategy, new PointEntityWindUtils.OnPointEntityExtraInfo() {
                    @Override
                    public void onAddExtra(Object obj) {
                        if (obj instanceof PointEntityWind) {
                            PointEntityWind pointEntityCommon = (PointEntityWind) obj;
                            pointEntityCommon.setLoad_id(loadId);
                            pointEntityCommon.setVlist(getVlist());
                        }
                    }
                });
        // showAdClick
        handler.post(new Runnable() {
            @Override
            public void run() {

                if (showListener != null) {
                    showListener.onVideoAdClicked(strategy.getSig_placement_id());
                }
            }
        });

        SigmobLog.i("adapterDidAdClickWithStrategy() called with: strategy = [" + strategy + "]");
    }


    /**
     * Pre-load results are forwarded only while a load is running. A late report after success,
     * failure or timeout is dropped.
     */
    @Override
    public void adapterDidRreLoadSuccessRewardVideoAdWithStrategy(final ADStrategy strategy) {

        if (adStatus != AdStatus.AdStatusLoading) {
            SigmobLog.d("not do videoAd load ad");
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (loadListener != null) {
                        loadListener.onVideoAdPreLoadSuccess(strategy.getSig_placement_id());
                    }
                } catch (Throwable e) {
                    SigmobLog.e(e.getMessage());
                }

            }
        });
    }

    @Override
    public void adapterDidRreLoadFailRewardVideoAdWithStrategy(final ADStrategy strategy) {
        if (adStatus != AdStatus.AdStatusLoading) {
            SigmobLog.d("not do videoAd load ad");
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {

                try {
                    if (loadListener != null) {
                        loadListener.onVideoAdPreLoadFail(strategy.getSig_placement_id());
                    }
                } catch (Throwable e) {
                    SigmobLog.e(e.getMessage());
                }
            }
        });
    }


    /**
     * Marks the strategy ready and stops backups even when the load is no longer Loading, so a
     * late success can still be shown. The load listener, however, is told only once per load, on
     * the change from Loading to Ready.
     */
    @Override
    public void adapterDidLoadAdSuccessRewardVideoAd(final ADStrategy strategy) {
        ADStrategy strategy_obj = getStrategy(strategy);
        // A strategy no longer in the list, as after a new fetch, has nothing to mark ready.
        if (strategy_obj == null) {
            return;
        }

        // Cancels only this strategy's timer, matched by the list instance that adapterLoad armed
        // it with.
        handler.removeMessages(MSG_ADAPTER_TIMEOUT, strategy_obj);


        PointEntityWindUtils.WindTracking("ready",
                request,
                strategy_obj, new PointEntityWindUtils.OnPointEntityExtraInfo() {
                    @Override
                    public void onAddExtra(Object obj) {
                        if (obj instanceof PointEntityWind) {
                            PointEntityWind pointEntityCommon = (PointEntityWind) obj;
                            pointEntityCommon.setLoad_id(loadId);
                            pointEntityCommon.setVlist(getVlist());
                        }
                    }
                });

        strategy_obj.setReady();

        String clsName = proxy.getAdapterClsName(strategy_obj);
        backupIndex = strategies.size();

        if (!readyList.contains(clsName)) {
            readyList.add(clsName);
        }
        SigmobLog.d("adapterDidLoadAdSuccessRewardVideoAd() called with: strategy = [" + strategy_obj + "]");

        if (adStatus == AdStatus.AdStatusReady) {
            SigmobLog.d("has send notify videoAd load success, don't do again");
            return;
        }

        if (adStatus != AdStatus.AdStatusLoading) {
            SigmobLog.d("not do videoAd load ad");
            return;
        }

        adStatus = AdStatus.AdStatusReady;

        // Removes every remaining adapter timer. Strategies still loading can join readyList later
        // but no longer time out into failures.
        handler.removeMessages(MSG_ADAPTER_TIMEOUT);
        handler.removeMessages(MSG_LOAD_TIMEOUT);
        // loadAdSuccess
        notifyLoadSuccess();
    }


    /**
     * Clears the ready flag of the strategy being played so it isn't offered again. position is
     * its 1-based place in the list; for example, the third strategy gives sub_category "3".
     */
    @Override
    public void adapterDidStartPlayingRewardVideoAdWithStrategy(final ADStrategy strategy) {

        final ADStrategy strategy_obj = getStrategy(strategy);

        AdEventService.getInstance().recordEvent("start", loadId);


        strategy_obj.resetReady();

        final int position = strategies.indexOf(strategy_obj) + 1;

        // playRewardVideoAd
        PointEntityWindUtils.WindTracking("start",
                request,
                strategy_obj,
                new PointEntityWindUtils.OnPointEntityExtraInfo() {
                    @Override
                    public void onAddExtra(Object obj) {
                        if (obj instanceof PointEntityWind) {
                            PointEntityWind pointEntityCommon = (PointEntityWind) obj;
                            pointEntityCommon.setLoad_id(loadId);
                            pointEntityCommon.setVlist(getVlist());
                            pointEntityCommon.setAd_scene(adScene);
                            pointEntityCommon.setSub_category(String.valueOf(position));
                        }
                    }
                });


        SigmobLog.d("adapterDidStartPlayingRewardVideoAdWithStrategy() called with: strategy = [" + strategy_obj + "] " + position);

        notifyPlayStart();
    }

    /**
     * Only forwarded to the show listener, with no tracking and no status change.
     */
    @Override
    public void adapterDidPlayCompleteRewardVideoAdWithStrategy(final ADStrategy strategy) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (showListener != null) {
                    showListener.onVideoAdPlayComplete(placementId);
                }
            }
        });
    }

    /**
     * Clearing lastLoadTime and readyTime lets the next load pass the interval filter and fetch
     * fresh strategies. The Close status lasts only until resetState below sets None, and the
     * reward point is sent only when complete is true.
     */
    @Override
    public void adapterDidCloseRewardVideoAdWithStrategy(final ADStrategy strategy, final boolean complete) {

        AdEventService.getInstance().recordEvent("close", loadId);
        lastLoadTime = 0;
        adStatus = AdStatus.AdStatusClose;
        readyTime = 0;


        if (complete) {
            PointEntityWindUtils.WindTracking("reward",
                    request,
                    strategy, new PointEntityWindUtils.OnPointEntityExtraInfo() {
                        @Override
                        public void onAddExtra(Object obj) {
                            if (obj instanceof PointEntityWind) {
                                PointEntityWind pointEntityCommon = (PointEntityWind) obj;
                                pointEntityCommon.setLoad_id(loadId);
                                pointEntityCommon.setVlist(getVlist());
                            }
                        }
                    });
        }

        PointEntityWindUtils.WindTracking("close",
                request,
                strategy, new PointEntityWindUtils.OnPointEntityExtraInfo() {
                    @Override
                    public void onAddExtra(Object obj) {
                        if (obj instanceof PointEntityWind) {
                            PointEntityWind pointEntityCommon = (PointEntityWind) obj;
                            pointEntityCommon.setLoad_id(loadId);
                            pointEntityCommon.setVlist(getVlist());
                        }
                    }
                });

        resetState();


        // finishVideoAd
        notifyVideoClosed(new WindRewardInfo(request.getAdType(), strategy.getSig_placement_id(), complete));

    }


    /**
     * Builds a list with one single-key map per failed strategy, such as [{"A-p1": errorA},
     * {"B-p2": errorB}], and serializes it to JSON. The order follows HashMap iteration, so it is
     * not fixed.
     */
    private String buildErrorSummary() {

        final ArrayList<HashMap<String, WindAdAdapterError>> errorsStrings = new ArrayList<>();
        Iterator<String> keys = failedErrors.keySet().iterator();

        while (keys.hasNext()) {
            String key = keys.next();
            HashMap<String, WindAdAdapterError> error = new HashMap<>();
            error.put(key, failedErrors.get(key));
            errorsStrings.add(error);
        }

        return JsonSerializer.toJson(errorsStrings);
    }

    /**
     * Records the failure, cancels its timer and starts the next backup. If the strategy is
     * unknown or every strategy has now failed while Loading, it ends the load. Example:
     * strategies A,B,C with maxConcurrent 2 start A and B. A fails, so C starts; B fails with no
     * backup left; C fails, giving 3 keys for 3 strategies, and the load fails.
     */
    @Override
    public void adapterDidFailToLoadRewardVideoAdWithStrategy(
            final ADStrategy strategy, final WindAdAdapterError error) {

        ADStrategy strategy_obj = getStrategy(strategy);

        SigmobLog.e("adapterDidFailToLoadRewardVideoAdWithStrategy() called with: strategy = [" + strategy.getName() + "], error = [" + error + "]");
        trackError("load", strategy_obj, error.getErrorCode(), error.getMessage());

        handler.removeMessages(MSG_ADAPTER_TIMEOUT, strategy_obj);


        // Recorded before the count check, so this failure is included in it. A strategy no longer
        // in the list is not recorded; it is handled by the null check below.
        if (strategy_obj != null) {
            // Keys are name plus placement id, so two strategies with the same pair share one
            // entry.
            failedErrors.put(strategy_obj.getName() + "-" + strategy_obj.getPlacement_id(), error);
        }

        // Runs before the end-of-load check. A failure that does not finish the load still moves
        // the next strategy forward, and after a success backupIndex equals the size, so nothing
        // starts.
        loadBackupStrategy();

        if ((strategy_obj == null || failedErrors.keySet().size() == strategies.size())
                && adStatus == AdStatus.AdStatusLoading) {

            readyTime = 0;

            trackError("notready", strategy_obj, error.getErrorCode(), error.getMessage());

            resetState();

            handler.removeMessages(MSG_ADAPTER_TIMEOUT);
            handler.removeMessages(MSG_LOAD_TIMEOUT);

            WindAdError adError = null;

            // Only a load whose single strategy is named "sigmob" passes the adapter's own error
            // code through. Every other case reports a generic request error, and an unmapped code
            // falls back to the no-ads error.
            if (strategy_obj != null && strategy_obj.getName().equals("sigmob") && strategies.size() == 1) {

                adError = WindAdError.getWindAdError(error.getErrorCode());
            } else {
                adError = WindAdError.ERROR_SIGMOB_REQUEST;
            }

            if (adError == null) {
                adError = WindAdError.RTB_SIG_DSP_NO_ADS_ERROR;
            }

            // The error's message is replaced by the JSON of all failures of this load, and the
            // failures are then cleared for the next load.
            adError.setMessage(buildErrorSummary());
            failedErrors.clear();
            notifyLoadFailed(adError);
        }
    }


    @Override
    public void adapterDidPlayEndRewardVideoAdWithStrategy(final ADStrategy strategy) {
        notifyPlayEnd();
    }

    /**
     * Starts at most one backup per failure, taken in list order. It does nothing once backupIndex
     * has reached the list size.
     */
    private void loadBackupStrategy() {

        if (backupIndex < strategies.size()) {
            ADStrategy strategy_obj = strategies.get(backupIndex);
            SigmobLog.d(" internalLoadAd backupIndex " + backupIndex + " name " + strategy_obj.getName());
            backupIndex++;
            adapterLoad(strategy_obj);
        }
    }


    /**
     * resetState leaves nothing ready. The play error message is JSON mapping the strategy name to
     * the adapter error, and it is tracked under the "start" stage.
     */
    @Override
    public void adapterDidFailToPlayingRewardVideoAdWithStrategy(final ADStrategy strategy, final WindAdAdapterError error) {

        resetState();
        WindAdError windAdError = WindAdError.ERROR_SIGMOB_AD_PLAY;

        HashMap<String, WindAdAdapterError> map = new HashMap<>();
        map.put(strategy.getName(), error);
        windAdError.setMessage(JsonSerializer.toJson(map));
        trackError("start", strategy, error.getErrorCode(), error.getMessage());

        notifyPlayError(windAdError);
    }

    /**
     * Like the other notify helpers, this posts to the main handler and checks the listener when
     * it runs, so a listener cleared by destory before then gets nothing.
     */
    private void notifyLoadSuccess() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (loadListener != null) {
                    loadListener.onVideoAdLoadSuccess(placementId);
                }
            }
        });

        SigmobLog.i("notify VideoAd Load Success");
    }

    /**
     * Reports with the controller's placementId, both for failures found before presenting and for
     * playback failures.
     */
    private void notifyPlayError(final WindAdError adError) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (showListener != null) {
                    showListener.onVideoAdPlayError(adError, placementId);
                }
            }
        });
    }

    private void notifyPlayEnd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (showListener != null) {
                    showListener.onVideoAdPlayEnd(placementId);
                }
            }
        });
    }

    private void notifyPlayStart() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (showListener != null) {
                    showListener.onVideoAdPlayStart(placementId);
                }
            }
        });
    }

    private void notifyVideoClosed(final WindRewardInfo info) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (showListener != null) {
                    showListener.onVideoAdClosed(info, placementId);
                }
            }
        });
    }

    /**
     * Drops pending timers and posted notifications, then releases the listeners, the proxy and
     * the adapter cache. Methods that reach adapters or proxy must not be called afterwards, since
     * both fields are then null.
     */
    public void destory() {
        handler.removeCallbacksAndMessages(null);
        adapters.clear();
        loadListener = null;
        proxy = null;
        showListener = null;
        initListener = null;
        adapters = null;
    }

    /**
     * Only logs when the garbage collector reclaims the controller.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        SigmobLog.w("lid " + request.getLoadId() + " pid " + request.getPlacementId() + "finalize");
    }


    /**
     * Receives the outcome of each load for the placement. All calls except onVideoAdLoadStart
     * arrive on the main thread.
     */
    public interface WindAdRequestLoadLister {

        void onVideoAdLoadStart(String placementId);


        void onVideoAdLoadSuccess(String placementId);

        void onVideoAdPreLoadSuccess(String placementId);

        void onVideoAdPreLoadFail(String placementId);

        void onVideoAdLoadFail(WindAdError error, String placementId);
    }

    /**
     * Receives playback events, all posted to the main thread. onVideoAdClicked gets the
     * strategy's sig placement id, and the other methods get the controller's placementId.
     */
    public interface WindAdRequestShowLister {

        void onVideoAdPlayStart(String placementId);

        void onVideoAdPlayComplete(String placementId);

        void onVideoAdPlayEnd(String placementId);

        void onVideoAdClicked(String placementId);

        void onVideoAdClosed(WindRewardInfo info, String placementId);

        void onVideoAdPlayError(WindAdError error, String placementId);
    }


    /**
     * Supplied by the owner of the controller. getAdapterClsName gives the key used for the
     * adapter cache and readyList, where an empty result means no adapter.
     * addLoadAdQueueWaitAdapterInitComplete takes strategies whose adapter is missing or not yet
     * initialized.
     */
    public interface WindAdRequestProxy {

        String getAdapterClsName(ADStrategy strategy);

        int getLoadReadyCount();

        void addLoadAdQueueWaitAdapterInitComplete(ADStrategy strategy_obj, WindAdRequestController controller);
    }

}

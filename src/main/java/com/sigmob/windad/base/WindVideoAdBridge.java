/*
 * One shared bridge passes adapter reports to whichever load and show listener was set last, and
 * each report method forwards unchanged to the listener method of the same name. Load reports (the
 * two Rre methods, load success and load failure) go to the load listener; start, click, end,
 * complete, close and play failure go to the show listener. Since every adapter shares this
 * instance, setting a listener replaces it for all of them, and a report that arrives before its
 * listener is set throws NullPointerException.
 */
package com.sigmob.windad.base;

import com.sigmob.sdk.common.models.ADStrategy;
import com.sigmob.windad.WindAdAdapterError;

import java.util.Map;

/**
 * The one connector between the adapters and the controller: an adapter reports to the bridge, which
 * forwards each report to the listener it holds. Its report methods are those of the load and show
 * listeners below; Java lets no class implement interfaces nested in itself.
 */
public class WindVideoAdBridge {

    /**
     * Created eagerly when the class loads; Bridge() always returns this same instance.
     */
    private static final WindVideoAdBridge bridge = new WindVideoAdBridge();

    /**
     * Stored only; no report method reads it.
     */
    private WindVideoAdBridgeInitListener initListener;
    private WindVideoAdBridgeLoadListener loadListener;
    private WindVideoAdBridgeShowListener showListener;
    /**
     * Kept as the reference given, not copied.
     */
    private Map<String, String> strategyOptions;

    public static WindVideoAdBridge Bridge() {
        return bridge;
    }

    /**
     * Replaces any earlier init listener for every adapter.
     */
    public void setAdBridgeInitListener(WindVideoAdBridgeInitListener initListener) {
        this.initListener = initListener;
    }

    /**
     * Replaces the earlier load listener, so load reports from every adapter now reach this one.
     */
    public void setAdBridgeLoadListener(WindVideoAdBridgeLoadListener loadListener) {
        this.loadListener = loadListener;
    }

    /**
     * Replaces the earlier show listener, so play reports from every adapter now reach this one.
     */
    public void setAdBridgeShowListener(WindVideoAdBridgeShowListener showListener) {
        this.showListener = showListener;
    }

    public void setStrategyOptions(Map<String, String> strategyOptions) {
        this.strategyOptions = strategyOptions;
    }

    /**
     * Needs a load listener set; it throws NullPointerException otherwise.
     */
    public void adapterDidRreLoadSuccessRewardVideoAdWithStrategy(ADStrategy strategy) {
        loadListener.adapterDidRreLoadSuccessRewardVideoAdWithStrategy(strategy);
    }

    public void adapterDidRreLoadFailRewardVideoAdWithStrategy(ADStrategy strategy) {
        loadListener.adapterDidRreLoadFailRewardVideoAdWithStrategy(strategy);
    }

    /**
     * Note the name has no WithStrategy suffix, unlike its siblings; the interface method matches
     * it.
     */
    public void adapterDidLoadAdSuccessRewardVideoAd(ADStrategy strategy) {
        loadListener.adapterDidLoadAdSuccessRewardVideoAd(strategy);
    }

    /**
     * The adapter's own error goes on as is; turning it into a WindAdError is left to the
     * listener.
     */
    public void adapterDidFailToLoadRewardVideoAdWithStrategy(ADStrategy strategy, WindAdAdapterError error) {
        loadListener.adapterDidFailToLoadRewardVideoAdWithStrategy(strategy, error);
    }

    /**
     * Needs a show listener set; it throws NullPointerException otherwise.
     */
    public void adapterDidStartPlayingRewardVideoAdWithStrategy(ADStrategy strategy) {
        showListener.adapterDidStartPlayingRewardVideoAdWithStrategy(strategy);
    }

    public void adapterDidAdClickWithStrategy(ADStrategy strategy) {
        showListener.adapterDidAdClickWithStrategy(strategy);
    }

    public void adapterDidPlayEndRewardVideoAdWithStrategy(ADStrategy strategy) {
        showListener.adapterDidPlayEndRewardVideoAdWithStrategy(strategy);
    }

    public void adapterDidPlayCompleteRewardVideoAdWithStrategy(ADStrategy strategy) {
        showListener.adapterDidPlayCompleteRewardVideoAdWithStrategy(strategy);
    }

    /**
     * complete is passed on as given; the listener decides what it means for the reward.
     */
    public void adapterDidCloseRewardVideoAdWithStrategy(ADStrategy strategy, boolean complete) {
        showListener.adapterDidCloseRewardVideoAdWithStrategy(strategy, complete);
    }

    /**
     * Play failure goes to the show listener, not the load listener, although it carries an
     * adapter error like a load failure.
     */
    public void adapterDidFailToPlayingRewardVideoAdWithStrategy(ADStrategy strategy, WindAdAdapterError error) {
        showListener.adapterDidFailToPlayingRewardVideoAdWithStrategy(strategy, error);
    }

    /**
     * Held for the adapters; no report goes through it.
     */
    public interface WindVideoAdBridgeInitListener {
    }

    public interface WindVideoAdBridgeLoadListener {

        void adapterDidRreLoadSuccessRewardVideoAdWithStrategy(ADStrategy strategy);

        void adapterDidRreLoadFailRewardVideoAdWithStrategy(ADStrategy strategy);

        void adapterDidLoadAdSuccessRewardVideoAd(ADStrategy strategy);

        void adapterDidFailToLoadRewardVideoAdWithStrategy(ADStrategy strategy, WindAdAdapterError error);
    }

    public interface WindVideoAdBridgeShowListener {

        void adapterDidStartPlayingRewardVideoAdWithStrategy(ADStrategy strategy);

        void adapterDidAdClickWithStrategy(ADStrategy strategy);

        void adapterDidPlayEndRewardVideoAdWithStrategy(ADStrategy strategy);

        void adapterDidPlayCompleteRewardVideoAdWithStrategy(ADStrategy strategy);

        void adapterDidCloseRewardVideoAdWithStrategy(ADStrategy strategy, boolean complete);

        void adapterDidFailToPlayingRewardVideoAdWithStrategy(ADStrategy strategy, WindAdAdapterError error);
    }
}

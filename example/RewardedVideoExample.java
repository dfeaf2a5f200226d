/*
 * The library's start: it does the caller's part that the SDK's rewarded-video ad object plays, under
 * Robolectric, the Android host here. Run it with: mvn -q test -Dtest=RewardedVideoExample
 */
package example;

import android.app.Activity;
import android.os.Looper;

import com.sigmob.sdk.common.SDKConfig;
import com.sigmob.sdk.common.models.ADStrategy;
import com.sigmob.windad.WindAdError;
import com.sigmob.windad.WindAdRequest;
import com.sigmob.windad.WindAds;
import com.sigmob.windad.base.WindAdRequestController;
import com.sigmob.windad.rewardedVideo.WindRewardInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import stubs.StrategyServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The Robolectric runner supplies the Android classes and a main looper on the plain JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class RewardedVideoExample {

    @Test
    public void run() throws Exception {
        // Sends android.util.Log output, and so every SigmobLog line, to standard output.
        ShadowLog.stream = System.out;
        // Must come before any loadAd: it sets WindAds.isInited, and while that is false a load
        // fails with ERROR_SIGMOB_NOT_INIT.
        WindAds.sharedAds().start(RuntimeEnvironment.getApplication());
        StrategyServer server = new StrategyServer();
        // The strategy URL has no default, so it is pointed at the local server before the first
        // load.
        SDKConfig.sharedInstance().setStrategyUrl(server.getUrl());
        try {
            Listener listener = new Listener();
            WindAdRequestController controller = create("fill", listener);
            controller.loadAd();
            // await returns quietly after its time runs out, so hearing neither callback does not
            // fail the run.
            await(listener, "onVideoAdLoadSuccess", "onVideoAdLoadFail");

            // A created, started and resumed activity to present the ad in.
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            HashMap<String, String> options = new HashMap<>();
            // Show options are merged into the strategy's own, where a show option of the same
            // name wins.
            options.put("ad_scene", "level_end");
            controller.showAd(activity, options);
            await(listener, "onVideoAdClosed", "onVideoAdPlayError");

            // A second controller reports to the same listener; heard keeps growing, and await
            // looks only at the last entry, which is a show callback here and not the awaited load
            // failure.
            create("allfail", listener).loadAd();
            await(listener, "onVideoAdLoadFail");
        } finally {
            // Runs even when a load or wait throws, so the server is always stopped.
            server.stop();
        }
    }

    /**
     * A controller as the ad object makes it: the proxy names each strategy's adapter class.
     */
    public static WindAdRequestController create(String placementId, Listener listener) {
        // The controller asks this proxy for each strategy's adapter class name.
        WindAdRequestController.WindAdRequestProxy proxy = new WindAdRequestController.WindAdRequestProxy() {
            @Override
            public String getAdapterClsName(ADStrategy strategy) {
                // The class name comes straight from the adapter_class key of the strategy JSON.
                return strategy.getAdapterClass();
            }

            @Override
            public int getLoadReadyCount() {
                return 0;
            }

            @Override
            public void addLoadAdQueueWaitAdapterInitComplete(ADStrategy strategy, WindAdRequestController controller) {
                // Only logs; no load is queued here.
                System.out.println("waiting for the adapter of " + strategy.getName() + " to start");
            }
        };
        // The same listener serves as both load and show listener, so every callback lands in one
        // heard list.
        return new WindAdRequestController(new WindAdRequest(placementId, "user-1"), proxy, null, listener, listener);
    }

    /**
     * Drives the main looper until the last callback heard is one of these, for at most 30 seconds.
     */
    public static void await(Listener listener, String... callbacks) throws InterruptedException {
        // Each round advances the main looper's clock by 100 ms and sleeps 10 ms of real time;
        // 3000 rounds come to 30 s real and 300 s looper time.
        for (int i = 0; i < 3000 && !listener.heardLast(callbacks); i++) {
            // Tasks posted to the main looper, such as StrategyRequest's result, run only when the
            // looper is idled here.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The real sleep gives background threads, such as the strategy fetch, time to post
            // their results.
            Thread.sleep(10);
        }
    }

    /**
     * Prints what it hears, and keeps it.
     */
    public static class Listener implements WindAdRequestController.WindAdRequestLoadLister,
            WindAdRequestController.WindAdRequestShowLister {

        /**
         * Callback names in the order they arrived; heardLast reads only the last one.
         */
        public final List<String> heard = new ArrayList<>();
        /**
         * The error of the latest load or play failure.
         */
        public WindAdError error;
        /**
         * The reward of the latest close.
         */
        public WindRewardInfo reward;

        /**
         * Prints first, then appends, so a wait ends only after the line is printed.
         */
        private void hear(String callback, String detail) {
            System.out.println("heard " + callback + " " + detail);
            heard.add(callback);
        }

        public boolean heardLast(String... callbacks) {
            // False while nothing has been heard; otherwise true when the latest callback is among
            // those named.
            return !heard.isEmpty() && Arrays.asList(callbacks).contains(heard.get(heard.size() - 1));
        }

        @Override
        public void onVideoAdLoadStart(String placementId) {
            hear("onVideoAdLoadStart", placementId);
        }

        @Override
        public void onVideoAdLoadSuccess(String placementId) {
            hear("onVideoAdLoadSuccess", placementId);
        }

        @Override
        public void onVideoAdPreLoadSuccess(String placementId) {
            hear("onVideoAdPreLoadSuccess", placementId);
        }

        @Override
        public void onVideoAdPreLoadFail(String placementId) {
            hear("onVideoAdPreLoadFail", placementId);
        }

        @Override
        public void onVideoAdLoadFail(WindAdError error, String placementId) {
            this.error = error;
            // Reads error's code and message, so a null error throws NullPointerException here.
            hear("onVideoAdLoadFail", placementId + " " + error + " " + error.getErrorCode() + " " + error.getMessage());
        }

        @Override
        public void onVideoAdPlayStart(String placementId) {
            hear("onVideoAdPlayStart", placementId);
        }

        @Override
        public void onVideoAdPlayComplete(String placementId) {
            hear("onVideoAdPlayComplete", placementId);
        }

        @Override
        public void onVideoAdPlayEnd(String placementId) {
            hear("onVideoAdPlayEnd", placementId);
        }

        @Override
        public void onVideoAdClicked(String placementId) {
            hear("onVideoAdClicked", placementId);
        }

        @Override
        public void onVideoAdClosed(WindRewardInfo info, String placementId) {
            // Kept for the caller, who can check isComplete once the close is heard.
            reward = info;
            hear("onVideoAdClosed", placementId + " " + info);
        }

        @Override
        public void onVideoAdPlayError(WindAdError error, String placementId) {
            this.error = error;
            hear("onVideoAdPlayError", placementId + " " + error + " " + error.getErrorCode() + " " + error.getMessage());
        }
    }
}

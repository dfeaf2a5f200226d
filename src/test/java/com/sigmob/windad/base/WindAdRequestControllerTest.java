/*
 * Drives WindAdRequestController under Robolectric through load, show, autoload and destory
 * against a local HTTP strategy server and StubVideoAdAdapter. Each test checks two things: the
 * callback names the shared listener hears, and the "point " lines the SDK logs under
 * SigmobLog.TAG. The load helper creates a controller through RewardedVideoExample and calls
 * loadAd. It then uses fetch, which sleeps in real time between idles of the still main looper
 * until the HTTP answer is in, and finally advances the looper clock so the adapters' posted
 * delays fire. SDKConfig is one shared instance, so settings a test changes carry into its later
 * steps; setUp resets four of them.
 */
package com.sigmob.windad.base;

import android.app.Activity;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sigmob.logger.SigmobLog;
import com.sigmob.sdk.common.SDKConfig;
import com.sigmob.sdk.common.SdkEnvironment;
import com.sigmob.sdk.common.models.ADStrategy;
import com.sigmob.sdk.common.models.AdStatus;
import com.sigmob.windad.WindAdError;
import com.sigmob.windad.WindAds;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import example.RewardedVideoExample;
import stubs.StrategyServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the controller as its caller does, against the stand-in strategy server and adapter.
 */
@RunWith(RobolectricTestRunner.class)
public class WindAdRequestControllerTest {

    /**
     * Collects the callback names in heard, plus the last error and reward. Tests clear heard
     * before a step when they compare the whole list.
     */
    private final RewardedVideoExample.Listener listener = new RewardedVideoExample.Listener();
    /**
     * A new server per test on a free port, stopped in tearDown.
     */
    private StrategyServer server;

    @Before
    public void setUp() throws Exception {
        WindAds.sharedAds().start(RuntimeEnvironment.getApplication());
        server = new StrategyServer();
        SDKConfig config = SDKConfig.sharedInstance();
        config.setStrategyUrl(server.getUrl());
        // A 5 s load period filters a second loadAd made within 5 s of clock time. A 30 min expiry
        // lets cached strategies be loaded again without a fetch. A 60 s load timeout outlasts the
        // adapters' delays, so only tests that lower it see the whole load time out.
        config.setLoadPeriodTime(5000);
        config.setLoadExpired(30 * 60 * 1000);
        config.setLoadAdTimeout(60 * 1000);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void loadReportsStartThenTheFirstSuccess() throws Exception {
        // "fill" has one strategy, alpha, which fills after the adapter's default 200 ms, well
        // inside the 1000 ms that load idles.
        WindAdRequestController controller = load("fill");
        assertEquals(Arrays.asList("onVideoAdLoadStart", "onVideoAdPreLoadSuccess", "onVideoAdLoadSuccess"), listener.heard);
        assertEquals(AdStatus.AdStatusReady, controller.getAdStatus());
    }

    @Test
    public void aFailedStrategyStartsTheNextAsBackup() throws Exception {
        WindAdRequestController controller = load("backup");
        assertEquals(Arrays.asList("onVideoAdLoadStart", "onVideoAdPreLoadFail", "onVideoAdPreLoadSuccess",
                "onVideoAdLoadSuccess"), listener.heard);
        // Each strategy sits in a group of its own, and the trail shows beta loaded only after
        // alpha's error point.
        assertEquals("[[alpha],[beta]]", controller.getVlist());
        List<String> trail = trail();
        assertTrue(trail.indexOf("error load backup-alpha") < trail.indexOf("load backup-beta"));
    }

    @Test
    public void everyStrategyFailingGivesTheSummaryAndANegativeLimitLoadsAllAtOnce() throws Exception {
        // All three strategies share one group, and gamma is loaded before alpha's failure is
        // logged. The failure reported is the shared ERROR_SIGMOB_REQUEST constant carrying a JSON
        // array, with one entry per failed strategy, as its message.
        WindAdRequestController controller = load("allfail");
        assertTrue(listener.heardLast("onVideoAdLoadFail"));
        assertSame(WindAdError.ERROR_SIGMOB_REQUEST, listener.error);
        String summary = listener.error.getMessage();
        assertEquals(3, JsonParser.parseString(summary).getAsJsonArray().size());
        assertTrue(summary.contains("{\"beta-allfail-beta\":{\"errorCode\":4002,\"message\":\"network error\"}}"));
        assertEquals("[[alpha,beta,gamma]]", controller.getVlist());
        List<String> trail = trail();
        assertTrue(trail.indexOf("load allfail-gamma") < trail.indexOf("error load allfail-alpha"));
    }

    @Test
    public void failedLoadsMapToTheirErrors() throws Exception {
        // A single sigmob strategy passes its own code through; the stand-in server knows no "unknown".
        assertLoadFails("sigmob", WindAdError.ERROR_SIGMOB_AD_TIME_OUT);
        assertLoadFails("noadapter", WindAdError.ERROR_SIGMOB_NOT_FOUD_ADAPTER);
        assertLoadFails("unknown", WindAdError.ERROR_REQUEST_APP_NOT_SET_STRATEGY);
        // Binding port 0 and closing the socket yields a port nothing listens on, so the strategy
        // fetch cannot connect.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        SDKConfig.sharedInstance().setStrategyUrl("http://127.0.0.1:" + port + "/strategy");
        assertLoadFails("fill", WindAdError.ERROR_SIGMOB_STRATEGY_EMPTY);
        // The message keeps two spaces between "error_code" and 0.
        assertTrue(listener.error.getMessage().startsWith("error_code  0 msg: "));
    }

    @Test
    public void anAdapterThatDoesNotAnswerInTimeFailsAndTheWholeLoadTimesOut() throws Exception {
        // The adapter of "slow" may take 1 s and answers after 3 s.
        load("slow");
        idleFor(3000);
        // With the 60 s load timeout the strategy's own timeout fires first, and the load fails
        // with ERROR_SIGMOB_REQUEST whose summary mentions Timeout.
        assertSame(WindAdError.ERROR_SIGMOB_REQUEST, listener.error);
        assertTrue(listener.error.getMessage().contains("Timeout"));

        listener.heard.clear();
        // At 500 ms the whole load times out before the 3 s answer: only start and fail are heard,
        // and no request-error summary.
        SDKConfig.sharedInstance().setLoadAdTimeout(500);
        load("slow");
        idleFor(3000);
        assertEquals(Arrays.asList("onVideoAdLoadStart", "onVideoAdLoadFail"), listener.heard);
        assertSame(WindAdError.ERROR_SIGMOB_AD_TIME_OUT, listener.error);

        // Failures that come in after a load timed out are not counted into the next, which fails on its third.
        SDKConfig config = SDKConfig.sharedInstance();
        config.setLoadAdTimeout(150);
        WindAdRequestController controller = load("allfail");
        config.setLoadAdTimeout(60 * 1000);
        // The clock has moved only about 1 s since the last load, so without a zero period this
        // loadAd would be filtered.
        config.setLoadPeriodTime(0);
        controller.loadAd();
        fetch(controller);
        idleFor(1000);
        List<String> trail = trail();
        assertEquals("error notready allfail-gamma", trail.get(trail.size() - 1));

        // Late answers for strategies that a failed fetch has since dropped are only tracked.
        config.setLoadAdTimeout(500);
        controller = RewardedVideoExample.create("slow", listener);
        controller.loadAd();
        fetch(controller);
        idleFor(600);
        // An expiry of 0 forces a new fetch; "/strategy" becomes "/none", a path the server has no
        // context for, so that fetch fails.
        config.setLoadExpired(0);
        config.setStrategyUrl(server.getUrl().replace("strategy", "none"));
        controller.loadAd();
        fetch(controller);
        idleFor(3000);
        // The slow adapter's answer at 3 s does not replace the fetch error, and its point carries
        // no strategy placement id.
        assertSame(WindAdError.ERROR_SIGMOB_STRATEGY_EMPTY, listener.error);
        trail = trail();
        assertEquals("error load", trail.get(trail.size() - 1));
    }

    @Test
    public void filteredLoadsAreDroppedInOrderAndCountedIntoTheNextRequest() throws Exception {
        WindAdRequestController controller = RewardedVideoExample.create("fill", listener);
        // The flags are restored before idling, which shows the init and GDPR checks run inside
        // loadAd while their errors arrive on the looper.
        WindAds.isInited = false;
        controller.loadAd();
        WindAds.isInited = true;
        idleFor(0);
        assertSame(WindAdError.ERROR_SIGMOB_NOT_INIT, listener.error);
        SdkEnvironment.setGdprPermitted(false);
        controller.loadAd();
        SdkEnvironment.setGdprPermitted(true);
        idleFor(0);
        assertSame(WindAdError.ERROR_SIGMOB_GDPR_DENIED, listener.error);

        controller.loadAd();
        controller.loadAd(); // within the load period, which is checked before the loading state
        SDKConfig.sharedInstance().setLoadPeriodTime(0);
        controller.loadAd(); // while loading
        fetch(controller);
        idleFor(1000);
        // The period-filtered and loading-filtered calls add no callback; only the init and GDPR
        // filters report LoadFail.
        assertEquals(Arrays.asList("onVideoAdLoadFail", "onVideoAdLoadFail", "onVideoAdLoadStart",
                "onVideoAdPreLoadSuccess", "onVideoAdLoadSuccess"), listener.heard);
        assertEquals("load_count=2 init=1 loading=1 gdpr=1 interval=0 playing=0", lastRequestCounters());

        // Strategies within their expiry are loaded again without a fetch.
        List<ADStrategy> fetched = controller.getStrategies();
        controller.loadAd();
        idleFor(1000);
        assertSame(fetched, controller.getStrategies());
        assertTrue(listener.heardLast("onVideoAdLoadSuccess"));
        assertEquals("load_count=3 init=0 loading=1 gdpr=0 interval=1 playing=0", lastRequestCounters());

        // A null activity is accepted here; the stub adapter ignores it, and playback ends 200 ms
        // later with close.
        controller.showAd(null, null);
        controller.loadAd(); // while playing
        idleFor(1000);
        assertTrue(listener.heardLast("onVideoAdClosed"));
        // After close, loadAd is no longer filtered; its request counters record the one load
        // filtered while playing.
        controller.loadAd();
        fetch(controller);
        assertEquals("load_count=2 init=0 loading=0 gdpr=0 interval=0 playing=1", lastRequestCounters());
    }

    @Test
    public void showPresentsTheReadyAdWithItsScene() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WindAdRequestController controller = RewardedVideoExample.create("fill", listener);
        // Nothing has been loaded, so show fails at once with ERROR_SIGMOB_NOT_READY.
        controller.showAd(activity, null);
        idleFor(0);
        assertSame(WindAdError.ERROR_SIGMOB_NOT_READY, listener.error);

        controller.loadAd();
        fetch(controller);
        idleFor(1000);
        HashMap<String, String> options = new HashMap<>();
        options.put("ad_scene", "level_end");
        controller.showAd(activity, options);
        idleFor(0);
        assertTrue(listener.heardLast("onVideoAdPlayStart"));
        assertEquals(AdStatus.AdStatusPlaying, controller.getAdStatus());
        // The ad_scene option passed to showAd comes back on the start point.
        assertEquals("level_end", lastPoint("start").get("ad_scene").getAsString());
        // Showing again while playing fails with PlayError, because the adapter dropped alpha from
        // its ready set when it presented it.
        controller.showAd(activity, options);
        idleFor(0);
        assertTrue(listener.heardLast("onVideoAdPlayError"));
    }

    @Test
    public void playbackIsRelayedToTheShowListener() throws Exception {
        WindAdRequestController controller = load("fill");
        listener.heard.clear();
        controller.showAd(null, null);
        idleFor(1000);
        assertEquals(Arrays.asList("onVideoAdPlayStart", "onVideoAdClicked", "onVideoAdPlayEnd",
                "onVideoAdPlayComplete", "onVideoAdClosed"), listener.heard);
        // "fill" clicks and completes, so the reward comes back complete.
        assertTrue(listener.reward.isComplete());

        // Of "backup", only the second strategy is ready, and its viewer neither clicks nor watches to the end.
        controller = load("backup");
        listener.heard.clear();
        controller.showAd(null, null);
        idleFor(1000);
        assertEquals(Arrays.asList("onVideoAdPlayStart", "onVideoAdPlayEnd", "onVideoAdClosed"), listener.heard);
        assertFalse(listener.reward.isComplete());
        assertEquals("backup-beta", lastPoint("start").get("strategy_placement_id").getAsString());

        controller = load("playfail");
        listener.heard.clear();
        controller.showAd(null, null);
        idleFor(1000);
        // The play error arrives synchronously from presentVideoAd, and no PlayStart comes before
        // it.
        assertEquals(Collections.singletonList("onVideoAdPlayError"), listener.heard);
        assertSame(WindAdError.ERROR_SIGMOB_AD_PLAY, listener.error);
        assertEquals("{\"alpha\":{\"errorCode\":5001,\"message\":\"the video could not be decoded\"}}",
                listener.error.getMessage());
    }

    @Test
    public void isReadyWhileAReadyAdapterExists() throws Exception {
        WindAdRequestController controller = RewardedVideoExample.create("fill", listener);
        controller.loadAd();
        fetch(controller);
        // The clock has not moved since the fetch, so the 200 ms adapter load has not answered
        // yet.
        assertFalse(controller.isReady());
        idleFor(1000);
        assertTrue(controller.isReady());
        controller.showAd(null, null);
        // Becomes false at once, because presenting removes the strategy from the adapter's ready
        // set before any delay.
        assertFalse(controller.isReady());
    }

    @Test
    public void autoloadLoadsTheCachedStrategiesAgainOnlyWhileReady() throws Exception {
        WindAdRequestController controller = RewardedVideoExample.create("backup", listener);
        // With no strategies fetched yet, autoload logs no point at all.
        controller.autoload();
        idleFor(1000);
        assertTrue(trail().isEmpty());

        controller.loadAd();
        fetch(controller);
        idleFor(1000);
        List<String> heard = new ArrayList<>(listener.heard);
        controller.autoload();
        idleFor(1000);
        assertEquals(2, Collections.frequency(trail(), "load backup-alpha"));
        assertEquals(AdStatus.AdStatusReady, controller.getAdStatus());
        // The reload happens silently: alpha is loaded twice in total, yet the listener hears
        // nothing new.
        assertEquals(heard, listener.heard);
    }

    @Test
    public void everyStepCommitsAPointWithTheLoadIdAndVlist() throws Exception {
        WindAdRequestController controller = load("fill");
        controller.showAd(null, null);
        idleFor(1000);
        List<String> categories = new ArrayList<>();
        for (JsonObject point : points()) {
            String category = point.get("category").getAsString();
            categories.add(category);
            assertEquals(controller.loadId, point.get("load_id").getAsString());
            if (!category.equals("request")) {
                // Only the request points may lack vlist; every later point carries the one group
                // of "fill".
                assertEquals("[[alpha]]", point.get("vlist").getAsString());
            }
        }
        assertEquals(Arrays.asList("request", "request", "init", "load", "respond", "ready", "askad", "sdkopen",
                "start", "click", "reward", "close"), categories);
    }

    @Test
    public void destoryDropsPendingTimeoutsAndCallbacks() throws Exception {
        WindAdRequestController controller = RewardedVideoExample.create("fill", listener);
        controller.loadAd();
        fetch(controller);
        // destory comes after the fetch but before the 200 ms adapter answer, and 70 s also passes
        // the 60 s load timeout; neither reaches the listener.
        controller.destory();
        idleFor(70 * 1000);
        assertEquals(Collections.singletonList("onVideoAdLoadStart"), listener.heard);
    }

    /**
     * The listener is shared across calls, so only the last callback and error are checked each
     * time.
     */
    private void assertLoadFails(String placementId, WindAdError error) throws InterruptedException {
        load(placementId);
        assertTrue(listener.heardLast("onVideoAdLoadFail"));
        assertSame(error, listener.error);
    }

    /**
     * Loads the placement as the caller does, and drives the main looper until its adapters have answered.
     */
    private WindAdRequestController load(String placementId) throws InterruptedException {
        WindAdRequestController controller = RewardedVideoExample.create(placementId, listener);
        controller.loadAd();
        fetch(controller);
        // 1000 ms covers the default 200 ms adapter delay; placements with longer delays need
        // extra idling by the caller.
        idleFor(1000);
        return controller;
    }

    /**
     * Drives the main looper, its clock standing still, until the strategy server has answered.
     */
    private void fetch(WindAdRequestController controller) throws InterruptedException {
        // The loop gives up after at most 1000 rounds of 10 ms, about 10 s of real time. It also
        // stops on a load fail, since a failed fetch leaves the strategy list empty.
        for (int i = 0; i < 1000 && controller.getStrategies().isEmpty()
                && !listener.heardLast("onVideoAdLoadFail"); i++) {
            // Runs tasks already due without moving the clock, so adapter delays do not fire while
            // waiting.
            idleFor(0);
            Thread.sleep(10);
        }
    }

    private static void idleFor(long millis) {
        // Moves the paused main looper's clock forward by millis and runs every task that falls
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static List<JsonObject> points() {
        List<JsonObject> points = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(SigmobLog.TAG)) {
            // Only log lines starting with "point " are parsed; their remaining text is one JSON
            // object.
            if (item.msg.startsWith("point ")) {
                points.add(JsonParser.parseString(item.msg.substring("point ".length())).getAsJsonObject());
            }
        }
        return points;
    }

    /**
     * Returns the last matching point, or null when no point of that category was logged.
     */
    private static JsonObject lastPoint(String category) {
        JsonObject last = null;
        for (JsonObject point : points()) {
            if (point.get("category").getAsString().equals(category)) {
                last = point;
            }
        }
        return last;
    }

    /**
     * Each point so far as "category strategy-placement-id", an error point with "error " before it.
     */
    private static List<String> trail() {
        List<String> trail = new ArrayList<>();
        for (JsonObject point : points()) {
            // A point with error_code, category "load" and strategy placement "backup-alpha"
            // becomes "error load backup-alpha". A point without a placement id gives the category
            // alone, e.g. "error load".
            trail.add((point.has("error_code") ? "error " : "") + point.get("category").getAsString()
                    + (point.has("strategy_placement_id") ? " " + point.get("strategy_placement_id").getAsString() : ""));
        }
        return trail;
    }

    private static String lastRequestCounters() {
        JsonObject request = null;
        // The counters come from the last point that has load_count, that is, from the latest
        // request.
        for (JsonObject point : points()) {
            if (point.has("load_count")) {
                request = point;
            }
        }
        return "load_count=" + request.get("load_count").getAsString()
                + " init=" + request.get("init_filters").getAsString()
                + " loading=" + request.get("loading_filters").getAsString()
                + " gdpr=" + request.get("gdpr_filters").getAsString()
                + " interval=" + request.get("interval_filters").getAsString()
                + " playing=" + request.get("playing_filters").getAsString();
    }
}

/*
 * Stand-in for the ad networks' adapters: the networks are ad services, not rebuilt here. What it does for
 * a strategy comes from the options that the strategy server gives it: "fill" 1 fills, else the load fails
 * with "error_code" and "error_message"; "click" 1 has the viewer click; "complete" 1 plays the video to
 * the end; "play_error" 1 fails to play with the same error; "delay" is how many milliseconds a load or a
 * playback takes, 200 when not given.
 */
package stubs;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sigmob.sdk.common.models.ADStrategy;
import com.sigmob.windad.WindAdAdapterError;
import com.sigmob.windad.WindAdRequest;
import com.sigmob.windad.base.WindVideoAdAdapter;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class StubVideoAdAdapter extends WindVideoAdAdapter {

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Placement ids of the strategies loaded and not yet shown.
     */
    private final Set<String> ready = new HashSet<>();
    private boolean init;

    @Override
    public void initializeSdk(Context context, ADStrategy strategy) {
        init = true;
    }

    @Override
    public boolean isInit() {
        return init;
    }

    @Override
    public void loadAd(WindAdRequest request, final ADStrategy strategy) {
        final Map<String, String> options = strategy.getOptions();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if ("1".equals(options.get("fill"))) {
                    ready.add(strategy.getPlacement_id());
                    bridge.adapterDidRreLoadSuccessRewardVideoAdWithStrategy(strategy);
                    bridge.adapterDidLoadAdSuccessRewardVideoAd(strategy);
                } else {
                    bridge.adapterDidRreLoadFailRewardVideoAdWithStrategy(strategy);
                    bridge.adapterDidFailToLoadRewardVideoAdWithStrategy(strategy, error(options));
                }
            }
        }, delay(options));
    }

    @Override
    public boolean isReady(ADStrategy strategy) {
        return ready.contains(strategy.getPlacement_id());
    }

    @Override
    public void presentVideoAd(Activity activity, final ADStrategy strategy) {
        final Map<String, String> options = strategy.getOptions();
        ready.remove(strategy.getPlacement_id());
        if ("1".equals(options.get("play_error"))) {
            bridge.adapterDidFailToPlayingRewardVideoAdWithStrategy(strategy, error(options));
            return;
        }
        bridge.adapterDidStartPlayingRewardVideoAdWithStrategy(strategy);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if ("1".equals(options.get("click"))) {
                    bridge.adapterDidAdClickWithStrategy(strategy);
                }
                bridge.adapterDidPlayEndRewardVideoAdWithStrategy(strategy);
                boolean complete = "1".equals(options.get("complete"));
                if (complete) {
                    bridge.adapterDidPlayCompleteRewardVideoAdWithStrategy(strategy);
                }
                bridge.adapterDidCloseRewardVideoAdWithStrategy(strategy, complete);
            }
        }, delay(options));
    }

    @Override
    public void reset() {
        ready.clear();
    }

    private static long delay(Map<String, String> options) {
        return options.containsKey("delay") ? Long.parseLong(options.get("delay")) : 200;
    }

    private static WindAdAdapterError error(Map<String, String> options) {
        return new WindAdAdapterError(Integer.parseInt(options.get("error_code")), options.get("error_message"));
    }
}

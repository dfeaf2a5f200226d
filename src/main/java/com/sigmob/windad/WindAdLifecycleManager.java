/*
 * One shared list of the adapters that follow the app lifecycle; adding skips null and any adapter
 * already in it.
 */
package com.sigmob.windad;

import com.sigmob.windad.base.WindVideoAdAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the adapters that follow the app's lifecycle, each once.
 */
public class WindAdLifecycleManager {

    private static final WindAdLifecycleManager instance = new WindAdLifecycleManager();

    private final List<WindVideoAdAdapter> lifecycleListeners = new ArrayList<>();

    public static WindAdLifecycleManager getInstance() {
        return instance;
    }

    public void addLifecycleListener(WindVideoAdAdapter adapter) {
        // contains compares with equals, which for an adapter that does not override it means the
        // same instance.
        if (adapter != null && !lifecycleListeners.contains(adapter)) {
            lifecycleListeners.add(adapter);
        }
    }
}

/*
 * Gson fills the fields straight from the server's JSON keys, so each field name must match its
 * key. readyTime is transient, so Gson neither reads nor writes it; it stays with the object and
 * is compared with SDKConfig's load expiry by isExpired.
 */
package com.sigmob.sdk.common.models;

import com.sigmob.sdk.common.SDKConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * One ad network's entry in a placement's strategies, read from the strategy server's JSON.
 */
public class ADStrategy {

    private String name;
    private String placement_id;
    private String sig_placement_id;
    private String adapter_class;
    private Map<String, String> options;
    private String sig_load_id;
    /**
     * When the adapter reported it ready; 0 while it is not.
     */
    private transient long readyTime;

    public String getName() {
        return name;
    }

    public String getPlacement_id() {
        return placement_id;
    }

    public String getSig_placement_id() {
        return sig_placement_id;
    }

    public String getAdapterClass() {
        return adapter_class;
    }

    public Map<String, String> getOptions() {
        return options;
    }

    /**
     * Merges the show options into the strategy's own; a show option wins over one of the same name.
     */
    public void addOptions(HashMap<String, String> showOptions) {
        // options is null when the JSON had no options key, so a map is made before merging.
        if (options == null) {
            options = new HashMap<>();
        }
        // putAll writes into the strategy's own map, so merged show options stay for later shows
        // of this strategy; a null showOptions throws NullPointerException here.
        options.putAll(showOptions);
    }

    public void setSig_load_id(String sig_load_id) {
        this.sig_load_id = sig_load_id;
    }

    public void setReady() {
        // Wall-clock milliseconds, the same clock isExpired reads.
        readyTime = System.currentTimeMillis();
    }

    public void resetReady() {
        readyTime = 0;
    }

    public long getReadyTime() {
        return readyTime;
    }

    /**
     * True once the strategy has been ready longer than the load expiry.
     */
    public boolean isExpired() {
        // Zero means not ready and never expired; with readyTime 1,000,000 and the 1,800,000 ms
        // default expiry, it turns true once the clock passes 2,800,000.
        return readyTime != 0 && readyTime + SDKConfig.sharedInstance().getLoadExpired() < System.currentTimeMillis();
    }
}

/*
 * Base tracking point: setters fill the fields and commit serializes the whole object, subclass
 * fields included, as JSON into the SDK log. The field names become the JSON keys.
 */
package com.sigmob.sdk.common.mta;

import com.sigmob.logger.SigmobLog;
import com.sigmob.sdk.common.json.JsonSerializer;

/**
 * A tracking point: what happened (category), for which placement and strategy, in which load.
 */
public class PointEntityCommon {

    private String category;
    private String sub_category;
    private String adtype;
    private String placement_id;
    private String strategy_name;
    private String strategy_placement_id;
    private String load_id;
    private String vlist;

    /**
     * Sends the point, here to the log as JSON.
     */
    public void commit() {
        // Gson serializes the runtime class, so subclass fields appear; fields never set stay null
        // and Gson leaves them out by default.
        SigmobLog.i("point " + JsonSerializer.toJson(this));
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setSub_category(String sub_category) {
        this.sub_category = sub_category;
    }

    public void setAdtype(String adtype) {
        this.adtype = adtype;
    }

    public void setPlacement_id(String placement_id) {
        this.placement_id = placement_id;
    }

    public void setStrategy_name(String strategy_name) {
        this.strategy_name = strategy_name;
    }

    public void setStrategy_placement_id(String strategy_placement_id) {
        this.strategy_placement_id = strategy_placement_id;
    }

    public void setLoad_id(String load_id) {
        this.load_id = load_id;
    }

    public void setVlist(String vlist) {
        this.vlist = vlist;
    }
}

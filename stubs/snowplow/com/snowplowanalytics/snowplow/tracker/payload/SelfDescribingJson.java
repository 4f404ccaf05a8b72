/*
 * Stand-in for the Snowplow Android tracker (its 0.5 "classic" API), with only what the app calls.
 * It sends nothing: there is no collector here, so tracked events are kept and logged locally.
 */
package com.snowplowanalytics.snowplow.tracker.payload;

import java.util.Map;

/**
 * Data together with the URI of the schema it follows.
 */
public class SelfDescribingJson {
    private final String mSchema;
    private final Map<String, Object> mData;

    public SelfDescribingJson(String schema, Map<String, Object> data) {
        mSchema = schema;
        mData = data;
    }

    public String getSchema() {
        return mSchema;
    }

    public Map<String, Object> getData() {
        return mData;
    }

    @Override
    public String toString() {
        return "{schema=" + mSchema + ", data=" + mData + "}";
    }
}

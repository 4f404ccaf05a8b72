/*
 * Stand-in for the Snowplow Android tracker (its 0.5 "classic" API), with only what the app calls.
 * It sends nothing: there is no collector here, so tracked events are kept and logged locally.
 */
package com.snowplowanalytics.snowplow.tracker.events;

import com.snowplowanalytics.snowplow.tracker.payload.SelfDescribingJson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A screen view, given by the screen's name and id.
 */
public class ScreenView extends Event {
    private static final String SCHEMA = "iglu:com.snowplowanalytics.snowplow/screen_view/jsonschema/1-0-0";

    private final String mName;
    private final String mId;

    private ScreenView(Builder builder) {
        super(builder.customContext);
        mName = builder.name;
        mId = builder.id;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public SelfDescribingJson getPayload() {
        Map<String, Object> data = new HashMap<>();
        data.put("name", mName);
        data.put("id", mId);
        return new SelfDescribingJson(SCHEMA, data);
    }

    public static class Builder {
        private String name;
        private String id;
        private List<SelfDescribingJson> customContext = new ArrayList<>();

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder customContext(List<SelfDescribingJson> customContext) {
            this.customContext = customContext;
            return this;
        }

        public ScreenView build() {
            return new ScreenView(this);
        }
    }
}

package com.mirazo.SMSBackupRestore.analytics;

import java.util.Map;

/**
 * Base interface for all Snowplow feature events (not screen views)
 */
interface SnowplowFeatureEvent {
    /**
     * Sent together with getEventMap as one SelfDescribingJson by trackFeatureEvent.
     */
    String getSchemaUri();
    Map<String, Object> getEventMap();
}

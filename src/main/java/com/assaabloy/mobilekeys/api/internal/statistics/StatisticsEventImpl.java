/*
 * Base event that stores a type and a property map built from the given entries; it has no
 * increments unless a subclass overrides increments().
 */
package com.assaabloy.mobilekeys.api.internal.statistics;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class StatisticsEventImpl implements StatisticsEvent {

    private final EventType eventType;

    private final Map<String, Object> properties = new HashMap<String, Object>();


    public StatisticsEventImpl(EventType eventType) {
        this.eventType = eventType;
    }

    @SafeVarargs
    public StatisticsEventImpl(EventType eventType, Map.Entry<String, Object>... properties) {
        this.eventType = eventType;
        for (Map.Entry<String, Object> property : properties) {
            // A later entry with the same key replaces an earlier one.
            this.properties.put(property.getKey(), property.getValue());
        }
    }

    @Override
    public EventType eventType() {
        return eventType;
    }

    @Override
    public Map<String, ? extends Number> increments() {
        return Collections.emptyMap();
    }

    @Override
    public Map<String, Object> properties() {
        // Returns the stored map itself, so a caller that adds to it, as
        // EventManagerMixpanelImpl.sendEvent does, changes this event.
        return properties;
    }
}

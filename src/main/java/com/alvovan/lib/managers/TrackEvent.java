/*
 * Maps string ids to constants through a map that is built once when the enum loads. from returns
 * None for an unknown or null id, and None itself owns the empty id.
 */
package com.alvovan.lib.managers;

import java.util.HashMap;

public enum TrackEvent {

    None(""), Assigned_Successful("assigned_successful");

    private final String id;

    private static final HashMap<String, TrackEvent> LOOKUP_MAP = new HashMap<>();

    static {
        for (TrackEvent event : TrackEvent.values()) {
            LOOKUP_MAP.put(event.getId(), event);
        }

    }

    TrackEvent(String id) {
        this.id = id;
    }

    public static TrackEvent from(String id) {
        TrackEvent event = LOOKUP_MAP.get(id);
        if (event == null) {
            return None;
        }
        return event;
    }

    public String getId() {
        return id;
    }
}

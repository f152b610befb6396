// Stand-in for Firebase Remote Config's record of a defaults resource (resource id and a timestamp).
package com.google.firebase.remoteconfig;

public class DefaultsResource {
    private final int resourceId;
    private final long timestamp;

    public DefaultsResource(int resourceId, long timestamp) {
        this.resourceId = resourceId;
        this.timestamp = timestamp;
    }

    public int getResourceId() {
        return resourceId;
    }

    public long getTimestamp() {
        return timestamp;
    }
}

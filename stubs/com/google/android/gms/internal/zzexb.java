// Stand-in for Firebase Remote Config's record of a defaults resource (resource id and a value).
package com.google.android.gms.internal;

public class zzexb {
    private final int resourceId;
    private final long value;

    public zzexb(int resourceId, long value) {
        this.resourceId = resourceId;
        this.value = value;
    }

    public int getResourceId() {
        return resourceId;
    }

    public long zzcle() {
        return value;
    }
}

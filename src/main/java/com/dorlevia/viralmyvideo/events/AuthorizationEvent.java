/*
 * Wraps one public, mutable flag, set at construction, saying whether authorization holds.
 */
package com.dorlevia.viralmyvideo.events;

public final class AuthorizationEvent {
    public boolean mIsAuthorized;

    public AuthorizationEvent(boolean isAuthorized) {
        mIsAuthorized = isAuthorized;
    }
}

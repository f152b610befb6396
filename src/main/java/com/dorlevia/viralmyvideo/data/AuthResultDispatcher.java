/*
 * Turns the Intent from an authorization check into AuthResultListener calls. A null Intent means
 * the account is already authorized, and neither method is called. An ERROR_CODE of 1 goes to
 * onRecoverable, and 0 or 2 go to onFailure.
 */
package com.dorlevia.viralmyvideo.data;

import android.content.Intent;

public final class AuthResultDispatcher implements YouTubeClient.IntentCallback {

    final YouTubeClient client;
    final YouTubeClient.AuthResultListener callback;

    public AuthResultDispatcher(YouTubeClient client, YouTubeClient.AuthResultListener callback) {
        this.client = client;
        this.callback = callback;
    }

    @Override
    public final void onResult(Intent intent) {
        if (intent != null) {
            // Bundle.getInt gives 0 when the key is missing, so an Intent without the extra counts
            // as a failure.
            int error = intent.getExtras().getInt("ERROR_CODE");

            if (error == 1) {
                callback.onRecoverable(intent);
            } else if (error == 0 || error == 2) {
                callback.onFailure();
            }
        }
    }
}

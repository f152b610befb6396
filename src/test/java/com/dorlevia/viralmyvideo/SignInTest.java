/*
 * Checks the branches MainActivity takes after the account chooser answers. TestApp.signIn drives
 * the login up to the main screen, and GoogleAuthUtil.grantAccess decides whether the account gets
 * a consent screen. The vmv.youtube.rootUrl property chooses the server that the post-sign-in
 * check reaches.
 */
package com.dorlevia.viralmyvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.Intent;

import com.google.android.gms.auth.GoogleAuthUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Sign-in through MainActivity: the account picker's answer starts the YouTube authorization check. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends YouTubeAppTest {

    @Test
    public void accountWithoutConsentIsShownTheConsentIntent() throws Exception {
        // Without a grantAccess call first, the next started activity must carry error code 1 and
        // the chosen account name.
        Intent consent = shadowOf(signIn("new@example.com")).getNextStartedActivity();
        assertEquals(1, consent.getIntExtra("ERROR_CODE", -1));
        assertEquals("new@example.com", consent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
    }

    @Test
    public void accountThatGrantedAccessIsAskedNothing() throws Exception {
        GoogleAuthUtil.grantAccess("cook@example.com");
        // A granted account starts no activity and shows no toast, so both checks expect null.
        ShadowActivity shadow = shadowOf(signIn("cook@example.com"));
        assertNull(shadow.getNextStartedActivity());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void errorAnswerAndUnreachableServerAreFailures() throws Exception {
        GoogleAuthUtil.grantAccess("error@example.com");
        // Two failing servers are tried in turn: a path under the running server that is expected
        // to fail, and port 1 on the loopback address.
        for (String rootUrl : new String[] {root + "missing/", "http://127.0.0.1:1/"}) {
            System.setProperty("vmv.youtube.rootUrl", rootUrl);
            // Resetting the toast record each round keeps the second round from passing on the
            // first round's toast.
            ShadowToast.reset();
            MainActivity activity = signIn("error@example.com");
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertEquals(activity.getString(R.string.there_was_an_error), ShadowToast.getTextOfLatestToast());
        }
    }
}

/*
 * Runs the whole sign-in under Robolectric and prints what the user would see. It points the
 * YouTube root URL at a local server and names a database seed file. It then registers one Google
 * account, clicks the login button and answers the account chooser with that account. Once pending
 * work has drained, it checks that the tabs are showing and prints the screen's texts again.
 */
package com.dorlevia.viralmyvideo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.api.services.youtube.stub.YouTubeServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The app's host, not a test: runs the app under Robolectric against the stand-ins, signs in the
 * account named by -Daccount=NAME, and prints the texts the screen shows.
 * Run: mvn -q test -Dtest=AppHost -Daccount=you@example.com
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    /**
     * Walks the view tree depth first in child order. It prints each shown, non-empty TextView
     * indented by two spaces; hidden or empty text views print nothing.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }

    @Test
    public void run() throws Exception {
        // Both properties are set before the activity is created further down.
        System.setProperty("vmv.youtube.rootUrl", YouTubeServer.start());
        System.setProperty("vmv.database.seed", "stubs/seed.json");
        String name = System.getProperty("account", "you@example.com");
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        // The account type matches the com.google filter that onSignInClicked gives the chooser,
        // so this account is one it can return.
        shadowOf(accounts).addAccount(new Account(name, "com.google"));

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        System.out.println("Sign-in screen:");
        printTexts(activity.getWindow().getDecorView());
        // The click should reach onSignInClicked, which starts the chooser for a result; the next
        // line picks that request up.
        activity.findViewById(R.id.login_btn).performClick();

        // The account chooser is the host's: it answers with the account added above.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        Account picked = accounts.getAccountsByType("com.google")[0];
        // Delivers RESULT_OK with the account name extra, which is the case onActivityResult needs
        // before it calls signIn.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, picked.name).putExtra(AccountManager.KEY_ACCOUNT_TYPE, picked.type));
        TestApp.drain();
        // The tabs are made visible only in showMain, so seeing them proves the whole chain
        // through loadIndexes finished.
        assertTrue(activity.findViewById(R.id.tabs).isShown());

        System.out.println("Signed in as " + picked.name + ":");
        printTexts(activity.getWindow().getDecorView());
    }
}

/*
 * Signs the user in and builds the tabbed main screen. When a Google account name is picked, a
 * YouTube authorization check starts, and so does a database lookup that creates the account if it
 * is missing and then reloads it. The account and its shared, watched, starred and channel indexes
 * go into AppState one after another. Only after the last index is stored are the tabs built. A
 * selected tab swaps a new fragment into the container, and account updates from fragments refresh
 * the points subtitle.
 */
package com.dorlevia.viralmyvideo;

import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.widget.Toast;

import com.dorlevia.viralmyvideo.callbacks.AccountListener;
import com.dorlevia.viralmyvideo.callbacks.NoNetworkListener;
import com.dorlevia.viralmyvideo.data.AppState;
import com.dorlevia.viralmyvideo.data.AuthResultDispatcher;
import com.dorlevia.viralmyvideo.data.VideoDatabase;
import com.dorlevia.viralmyvideo.data.YouTubeClient;
import com.dorlevia.viralmyvideo.events.ErrorEvent;
import com.dorlevia.viralmyvideo.fragments.AccountFragment;
import com.dorlevia.viralmyvideo.fragments.AddVideoFragment;
import com.dorlevia.viralmyvideo.fragments.LoginFragment;
import com.dorlevia.viralmyvideo.fragments.TopVideosFragment;
import com.dorlevia.viralmyvideo.fragments.WatchVideoFragment;
import com.dorlevia.viralmyvideo.models.Account;
import com.dorlevia.viralmyvideo.models.ChannelIndex;
import com.dorlevia.viralmyvideo.models.SharedVideoIndex;
import com.dorlevia.viralmyvideo.models.StarredVideoIndex;
import com.dorlevia.viralmyvideo.models.WatchedVideoIndex;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Signs the user in with a Google account, loads the account and its indexes into AppState, then
 * shows the four tabs, one fragment at a time.
 */
public class MainActivity extends AppCompatActivity implements LoginFragment.LoginListener,
        NoNetworkListener, AccountListener, AccountFragment.OnAccountActionListener,
        TabLayout.OnTabSelectedListener {
    /**
     * Request codes tell onActivityResult which started activity answered; only REQUEST_ACCOUNT is
     * acted on below.
     */
    private static final int REQUEST_ACCOUNT = 1;
    private static final int REQUEST_AUTHORIZATION = 2;
    /**
     * Order matters: title i here must match index i of the fragment array in onTabSelected, so
     * Watch is position 0 and My Account is position 3.
     */
    private static final int[] TAB_TITLES = {R.string.watch, R.string.top_videos, R.string.add_videos, R.string.my_account};

    private TabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_layout);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // A cached account means sign-in already happened, so the login step is skipped and the
        // tabs are built at once.
        if (AppState.currentAccount == null) {
            show(new LoginFragment());
        } else {
            showMain();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts only from start to stop, so an ErrorEvent posted while the activity
        // is stopped does not reach onErrorEvent.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    private void show(Fragment fragment) {
        // replace drops whatever fragment the container held. commit is asynchronous, so the new
        // fragment appears once the transaction runs, not when this method returns.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    private void showMain() {
        getSupportActionBar().show();
        // The listener is added before the tabs because adding the first tab to an empty TabLayout
        // selects it. That selection calls onTabSelected, which puts WatchVideoFragment in place
        // of the login screen.
        tabLayout.addOnTabSelectedListener(this);
        for (int title : TAB_TITLES) {
            tabLayout.addTab(tabLayout.newTab().setText(title));
        }
        tabLayout.setVisibility(TabLayout.VISIBLE);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // All four fragments are built fresh on every selection, so no fragment carries over
        // between tab switches; getPosition() runs 0 to 3 as in TAB_TITLES.
        Fragment[] fragments = {new WatchVideoFragment(), new TopVideosFragment(), new AddVideoFragment(), new AccountFragment()};
        show(fragments[tab.getPosition()]);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public void onSignInClicked() {
        // The chooser offers only accounts of type com.google; passing false means it is not
        // forced to prompt every time.
        Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"},
                false, null, null, null, null);
        startActivityForResult(intent, REQUEST_ACCOUNT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks, empty data and results for other request codes, REQUEST_AUTHORIZATION
        // included, go only to super.
        if (requestCode == REQUEST_ACCOUNT && resultCode == RESULT_OK && data != null) {
            signIn(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
        }
    }

    private void signIn(final String name) {
        // The authorization check runs as a task, and the account lookup below starts without
        // waiting for it. A check failure only shows a toast and does not stop the lookup.
        YouTubeClient client = new YouTubeClient();
        new YouTubeClient.AuthCheckTask(this, name, new AuthResultDispatcher(client, new YouTubeClient.AuthResultListener() {
            @Override
            public void onFailure() {
                Toast.makeText(MainActivity.this, R.string.there_was_an_error, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onRecoverable(Intent intent) {
                // A recoverable failure carries an intent to run, such as a consent screen; its
                // result returns under REQUEST_AUTHORIZATION.
                startActivityForResult(intent, REQUEST_AUTHORIZATION);
            }
        })).execute();

        VideoDatabase.loadAccountByName(name, new VideoDatabase.AccountCallback() {
            @Override
            public void onAccount(Account account) {
                if (account != null) {
                    loadIndexes(account);
                    return;
                }
                // Keeps this callback so that, once the account is created, the reload comes back
                // here and takes the non-null branch into loadIndexes.
                final VideoDatabase.AccountCallback loaded = this;
                Account newAccount = new Account();
                newAccount.name = name;
                VideoDatabase.createUser(newAccount, new VideoDatabase.AccountCreationCallback() {
                    @Override
                    public void onSuccess(String firebaseId) {
                        // Reloads by name instead of using newAccount, so the indexes are loaded
                        // for the stored record.
                        VideoDatabase.loadAccountByName(name, loaded);
                    }

                    @Override
                    public void onFailure() {
                        Toast.makeText(MainActivity.this, R.string.there_was_an_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Each index is stored in AppState before the next one loads; the main screen shows last.
     */
    private void loadIndexes(final Account account) {
        // Stored before the index loads begin. showMain is reached only at the end of the chain,
        // so the tabs never appear before all four indexes are set.
        AppState.currentAccount = account;
        VideoDatabase.loadSharedVideos(account, new VideoDatabase.SharedVideosCallback() {
            @Override
            public void onSharedVideos(SharedVideoIndex videos) {
                AppState.sharedVideoIndex = videos;
                VideoDatabase.loadWatchedVideos(account, new VideoDatabase.WatchedVideosCallback() {
                    @Override
                    public void onWatchedVideos(WatchedVideoIndex videos) {
                        AppState.watchedVideoIndex = videos;
                        // Runs only once the watched index is already in AppState.
                        VideoDatabase.clearExpiredWatched();
                        VideoDatabase.loadStarredVideos(account, new VideoDatabase.StarredVideosCallback() {
                            @Override
                            public void onStarredVideos(StarredVideoIndex videos) {
                                AppState.starredVideoIndex = videos;
                                VideoDatabase.loadChannels(account, new VideoDatabase.ChannelsCallback() {
                                    @Override
                                    public void onChannels(ChannelIndex channels) {
                                        AppState.channelIndex = channels;
                                        showMain();
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    @Override
    public void onNoNetwork() {
        Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onErrorEvent(ErrorEvent event) {
        // Every ErrorEvent shows the same watch_before_sharing message; nothing in the event is
        // read.
        Toast.makeText(this, R.string.watch_before_sharing, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onAccount(Account account) {
        if (account != null) {
            // The points resource is formatted with pointsAvailable and then parsed as HTML. A
            // null account leaves the subtitle as it was.
            getSupportActionBar().setSubtitle(Html.fromHtml(String.format(getString(R.string.available_points), account.pointsAvailable)));
        }
    }

    @Override
    public void onAccountAction() {
        // Re-reads the signed-in account by name so that points changed elsewhere show up. This
        // needs AppState.currentAccount to be set.
        VideoDatabase.loadAccountByName(AppState.currentAccount.name, new VideoDatabase.AccountCallback() {
            @Override
            public void onAccount(Account account) {
                // Whatever arrives, null included, is stored before the subtitle is refreshed
                // through onAccount.
                AppState.currentAccount = account;
                MainActivity.this.onAccount(account);
            }
        });
    }
}

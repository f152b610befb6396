/*
 * Plays one shared YouTube video at a time, with a countdown that has to run out before the viewer
 * can claim points, then moves on to another random video. The video comes from the launching
 * intent or from saved state; later videos come from VideoDatabase.loadRandomVideo into videoInfo,
 * and setupVideo consumes them. The countdown compares a target playback position
 * (countdownMillis) with the player's current time, so seeking or pausing moves it. Claiming sorts
 * the video into own, already watched or point-earning, shows the result with a circular reveal,
 * and updates the account and indexes held in AppState through VideoDatabase callbacks.
 */
package com.dorlevia.viralmyvideo;

import android.animation.Animator;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlevia.viralmyvideo.data.AdHelper;
import com.dorlevia.viralmyvideo.data.AppState;
import com.dorlevia.viralmyvideo.data.PreferencesStore;
import com.dorlevia.viralmyvideo.data.RemoteConfigHelper;
import com.dorlevia.viralmyvideo.data.VideoDatabase;
import com.dorlevia.viralmyvideo.models.Account;
import com.dorlevia.viralmyvideo.models.SharedVideoIndex;
import com.dorlevia.viralmyvideo.models.StarredVideoIndex;
import com.dorlevia.viralmyvideo.models.WatchedVideoIndex;
import com.dorlevia.viralmyvideo.models.YouTubeVideo;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import io.codetail.animation.ViewAnimationUtils;
import io.codetail.widget.RevealFrameLayout;

import java.util.Random;

public class PlayerActivity extends AppCompatActivity implements YouTubePlayer.OnInitializedListener {
	private String videoId;
	private String videoFirebaseId;
	private String ownerFirebaseId;
	private String videoTitle;
	private ImageView viralStar;
	YouTubeVideo videoInfo;
	private TextView loadingText;
	private DonutProgress donutProgress;
	private Button claimButton;
	private RevealFrameLayout revealLayout;
	private FrameLayout pointsLayout;
	private TextView pointsText;
	private Button nextButton;
	private TextView reportVideoText;
	private LinearLayout reportLayout;
	private TextView skipText;

	private YouTubePlayer youTubePlayer;
	private YouTubePlayerSupportFragment youtubeFragment;
	ProgressBar progressBar;
	private CheckBox autoplayCheckBox;
	private ImageView thumbsUpView;
	/**
	 * Playback position in milliseconds at which the claim button appears; 0 means not yet
	 * computed for this video, and onVideoStarted only computes it then.
	 */
	private long countdownMillis = 0;
	/**
	 * Set by a claim and cleared only by setupVideo; it stops the countdown loop and keeps the
	 * claim button hidden on resume.
	 */
	private boolean pointClaimed = false;
	private boolean paused = false;
	/**
	 * True only for an activity recreated from saved state, until setupVideo resets it; it makes
	 * onVideoStarted seek to savedPosition.
	 */
	private boolean restoring = false;
	private boolean videoReported = false;
	private int pointsEarned;
	private long savedPosition;
	/**
	 * Length of the countdown in seconds, reset by randomizeCountdown; the effective countdown can
	 * be shorter for short videos.
	 */
	private int countdownSeconds = 60;
	/**
	 * Guard against running setupVideo while it is already running; it is also saved and restored
	 * with the instance state.
	 */
	private boolean gettingVideo = false;
	private boolean adShown = false;
	private boolean startPressed = false;
	/**
	 * Set while onError has a random-video request outstanding, so repeated errors start only one
	 * load; setupVideo clears it.
	 */
	private boolean videoRequested = false;
	private boolean refreshPending = false;
	/**
	 * Reason no points were earned: 0 none given, 1 already watched, 2 the video is in the shared
	 * index.
	 */
	private int statusCode = 0;
	/**
	 * Blocks star taps while a star or unstar request and the reload of the starred index that
	 * follows are still pending.
	 */
	private boolean starInProgress = false;

	private InterstitialAd interstitialAd;


	/**
	 * Depth-first search that returns the first ProgressBar found, checking a view before its
	 * children and children in index order; it returns null if the tree holds none.
	 */
	private ProgressBar findProgressBar(View view) {
		ProgressBar pb = null;
		if (view instanceof ProgressBar) {
			return (ProgressBar) view;
		} else if (view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) view;
			int count = viewGroup.getChildCount();
			for (int index = 0; index < count; index++) {
				pb = findProgressBar(viewGroup.getChildAt(index));
				if (pb != null) {
					return pb;
				}
			}
		}
		return pb;
	}

	/**
	 * Yellow star only when AppState's starred index exists and contains this video's key; a
	 * missing index or map counts as not starred.
	 */
	private void updateStarIcon(String videoFirebaseId) {
		StarredVideoIndex starredVideoIndex = AppState.starredVideoIndex;
		if (starredVideoIndex != null && starredVideoIndex.starredVideos != null && starredVideoIndex.starredVideos.containsKey(videoFirebaseId)) {
			viralStar.setImageResource(R.drawable.yellow_star);
		} else {
			viralStar.setImageResource(R.drawable.gray_star);
		}
	}

	private void randomizeCountdown() {
		int difference = RemoteConfigHelper.getConfigInt("max_timer_sec") - RemoteConfigHelper.getConfigInt("min_timer_sec");
		// Random.nextInt(difference) yields 0 to difference minus 1, so with a minimum of 30 and
		// maximum of 60 the result is 30 to 59; nextInt throws unless the maximum exceeds the
		// minimum.
		countdownSeconds = new Random().nextInt(difference) + RemoteConfigHelper.getConfigInt("min_timer_sec");
	}

	/**
	 * Switches the screen to the video held in videoInfo and then sets videoInfo to null, so the
	 * next skip or error has to fetch another unless onVideoStarted has preloaded one; the next
	 * button relies on that preload.
	 */
	final void setupVideo() {
		// Cleared first so that an error after this point may request a new video again.
		videoRequested = false;
		// Re-entry returns at once without re-enabling any button.
		if (gettingVideo) {
			return;
		}
		gettingVideo = true;

		if (videoInfo == null || videoInfo.ownerFirebaseId == null) {
			Toast.makeText(PlayerActivity.this, R.string.no_video_available, Toast.LENGTH_SHORT).show();
			// Nothing was set up, so a later skip, next or error can try again.
			gettingVideo = false;
			skipText.setClickable(true);
			nextButton.setClickable(true);
			return;
		}
		randomizeCountdown();

		// The current ids are replaced before cueing, so star taps, claims, sharing and saved
		// state all refer to the new video.
		videoId = videoInfo.id;
		videoFirebaseId = videoInfo.firebaseId;
		ownerFirebaseId = videoInfo.ownerFirebaseId;
		videoTitle = videoInfo.title;

		setTitle(videoTitle);
		thumbsUpView.setImageResource(R.drawable.ic_thumb_up_u);
		refreshPending = false;

		// The star is hidden for videos in the shared index, the same test the claim uses for
		// status 2.
		SharedVideoIndex sharedVideoIndex = AppState.sharedVideoIndex;
		if (sharedVideoIndex != null && sharedVideoIndex.sharedVideos != null && sharedVideoIndex.sharedVideos.containsKey(videoFirebaseId)) {
			viralStar.setVisibility(View.GONE);
		} else {
			viralStar.setVisibility(View.VISIBLE);
		}
		updateStarIcon(videoFirebaseId);

		// Start buffering
		if (youTubePlayer != null) {
			youTubePlayer.cueVideo(videoId);
		} else {
			Toast.makeText(PlayerActivity.this, getString(R.string.there_was_an_error), Toast.LENGTH_SHORT).show();
		}

		// Reset state
		restoring = false;
		pointClaimed = false;
		pointsEarned = 0;
		savedPosition = 0;
		countdownMillis = 0;
		gettingVideo = false;
		adShown = false;
		startPressed = false;
		claimButton.setVisibility(View.GONE);
		pointsLayout.setVisibility(View.INVISIBLE);
		loadingText.setVisibility(View.VISIBLE);
		loadingText.setText(R.string.tap_play_to_start);
		skipText.setVisibility(View.VISIBLE);
		skipText.setClickable(true);
		// The donut is reset to the new whole-second countdown but stays hidden until playback
		// starts.
		donutProgress.setProgress(countdownSeconds);
		donutProgress.setVisibility(View.GONE);
		claimButton.setClickable(true);

		// Reset data
		videoInfo = null;
	}

	/**
	 * Starts a loop on the main thread that redraws the donut about every 100 ms from the player's
	 * position; any call after a claim does nothing.
	 */
	private void startProgressTimer() {
		if (pointClaimed) {
			return;
		}
		loadingText.setVisibility(View.GONE);
		if (donutProgress.getProgress() > 0 && !pointClaimed) {
			donutProgress.setVisibility(View.VISIBLE);
		} else {
			donutProgress.setVisibility(View.GONE);
		}
		final Handler handler = new Handler();

		handler.post(new Runnable() {
			public void run() {
				// The loop stops without reposting when the activity is paused, the player is gone
				// or playback never started; onResume calls startProgressTimer again to restart
				// it.
				if (paused || youTubePlayer == null || !startPressed) {
					return;
				}

				// Remaining time is target position minus current position, so seeking backward
				// adds time and seeking forward removes it.
				long millisUntilFinished = countdownMillis - youTubePlayer.getCurrentTimeMillis();

				// Integer division ends the loop once under one full second is left: at 999 ms
				// remaining this gives 0 and the claim button appears.
				if (millisUntilFinished / 1000 > 0) {
					// The difference is cast to int before dividing, so 32500 ms left shows as 32.
					donutProgress.setProgress((int) (countdownMillis - youTubePlayer.getCurrentTimeMillis()) / 1000);
					handler.postDelayed(this, 100);
				} else {
					// A claim made while this tick was queued keeps the claim button from coming
					// back.
					if (pointClaimed) {
						return;
					}
					donutProgress.setProgress(0);
					countdownMillis = 0;
					donutProgress.setVisibility(View.GONE);
					claimButton.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * The back navigation runs first; the interstitial is shown only if one has already finished
	 * loading.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (interstitialAd == null || !interstitialAd.isLoaded()) {
			return;
		}
		interstitialAd.show();
	}

	/**
	 * Wires up the views, the ad, the YouTube fragment and all click handlers; values restored
	 * from saved state override those taken from the launching intent.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_player_layout);

		// The intent is expected to carry the video id, both database ids and the title.
		Bundle extras = getIntent().getExtras();
		videoId = extras.getString("video_id");
		videoFirebaseId = extras.getString("video_firebase_id");
		ownerFirebaseId = extras.getString("owner_firebase_id");
		videoTitle = extras.getString("video_title");

		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice("YOUR_TEST_DEVICE_ID")
				.build();
		interstitialAd.loadAd(adRequest);
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				super.onAdClosed();
			}
		});

		loadingText = (TextView) findViewById(R.id.loading);
		donutProgress = (DonutProgress) findViewById(R.id.donut_progress);
		claimButton = (Button) findViewById(R.id.claim_button);

		revealLayout = (RevealFrameLayout) findViewById(R.id.reveal_layout);
		pointsLayout = (FrameLayout) findViewById(R.id.points_layout);
		pointsText = (TextView) findViewById(R.id.points_text);

		reportLayout = (LinearLayout) findViewById(R.id.report_layout);
		reportVideoText = (TextView) findViewById(R.id.report_video_text);

		nextButton = (Button) findViewById(R.id.next_button);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		autoplayCheckBox = (CheckBox) findViewById(R.id.autoplay_cb);

		progressBar.setVisibility(View.GONE);

		skipText = (TextView) findViewById(R.id.skip);
		thumbsUpView = (ImageView) findViewById(R.id.thumbs_up);
		viralStar = (ImageView) findViewById(R.id.viral_star);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		thumbsUpView.setImageResource(R.drawable.ic_thumb_up_n);

		// After a recreation, the claim state, countdown target and position of the interrupted
		// video come back, so the same video resumes where it was.
		if (savedInstanceState != null) {
			restoring = true;
			pointClaimed = savedInstanceState.getBoolean("point_claimed");
			pointsEarned = savedInstanceState.getInt("points_earned");
			savedPosition = savedInstanceState.getLong("current_position");
			videoReported = savedInstanceState.getBoolean("video_reported");
			gettingVideo = savedInstanceState.getBoolean("getting_video");
			adShown = savedInstanceState.getBoolean("ad_shown");
			startPressed = savedInstanceState.getBoolean("start_pressed");

			videoId = savedInstanceState.getString("video_id");
			videoFirebaseId = savedInstanceState.getString("video_firebase_id");
			ownerFirebaseId = savedInstanceState.getString("owner_firebase_id");
			videoTitle = savedInstanceState.getString("video_title");
			countdownMillis = savedInstanceState.getLong("countdown");
			statusCode = savedInstanceState.getInt("status_code");

			if (startPressed) {
				skipText.setVisibility(View.GONE);
			} else {
				skipText.setVisibility(View.VISIBLE);
			}

			// A claim made before recreation is shown again with the same text and reveal as the
			// claim handler, deferred through post so the reveal uses the bounds of a laid-out
			// view.
			if (pointClaimed && !gettingVideo) {
			/* Simulate pressing 'Claim' button. */
				pointsLayout.post(new Runnable() {
					public void run() {
						final int points = pointsEarned;
						final int status = statusCode;
						loadingText.setVisibility(View.GONE);
						pointsLayout.setBackgroundColor(getResources().getColor(R.color.pointsEarned));
						if (points == 0) {
							// 1: already watched, 2: own video
							if (status == 1) {
								pointsText.setText(R.string.no_views_earned_watched);
							} else if (status == 2) {
								pointsText.setText(R.string.no_views_earned_owner);
							}
							pointsLayout.setBackgroundColor(Color.RED);
						} else if (points == 1) {
							pointsText.setText(getString(R.string.point_earned, 1));
						} else {
							pointsText.setText(getString(R.string.points_earned, points));
						}

						if (adShown) {
							pointsText.setText("");
						}
						claimButton.setVisibility(View.GONE);

						// Example: left 0, right 400, top 0, bottom 200 gives centre 200,100, dx
						// 200, dy 100 and a radius of about 223.6, which reaches every corner.
						int cx = (pointsLayout.getLeft() + pointsLayout.getRight()) / 2;
						int cy = (pointsLayout.getTop() + pointsLayout.getBottom()) / 2;
						int dx = Math.max(cx, pointsLayout.getWidth() - cx);
						int dy = Math.max(cy, pointsLayout.getHeight() - cy);
						float finalRadius = (float) Math.hypot(dx, dy);
						Animator animator = ViewAnimationUtils.createCircularReveal(pointsLayout, cx, cy, 0, finalRadius);
						animator.setInterpolator(new AccelerateDecelerateInterpolator());
						animator.setDuration(500);
						pointsLayout.setVisibility(View.VISIBLE);
						animator.start();

						claimButton.setClickable(false);
						nextButton.setClickable(true);
					}
				});
			}
		} else {
			// A fresh launch picks its countdown here; a restored one keeps the value it had.
			randomizeCountdown();
		}

		setTitle(videoTitle);

		SharedVideoIndex sharedVideoIndex = AppState.sharedVideoIndex;
		if (sharedVideoIndex != null && sharedVideoIndex.sharedVideos != null && sharedVideoIndex.sharedVideos.containsKey(videoFirebaseId)) {
			viralStar.setVisibility(View.GONE);
		} else {
			viralStar.setVisibility(View.VISIBLE);
		}
		updateStarIcon(videoFirebaseId);
		// Both branches write to the database, then reload the whole starred index and redraw from
		// it whether or not the write succeeded, so the icon follows the stored state.
		viralStar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (starInProgress) {
					return;
				}
				starInProgress = true;
				StarredVideoIndex starredVideoIndex = AppState.starredVideoIndex;
				// The current membership decides the direction: a starred video is unstarred,
				// anything else is starred.
				if (starredVideoIndex != null && starredVideoIndex.starredVideos != null && starredVideoIndex.starredVideos.containsKey(videoFirebaseId)) {
					VideoDatabase.unstarVideo(AppState.currentAccount, videoFirebaseId, new VideoDatabase.BooleanCallback() {
						public void onResult(final boolean success) {
							VideoDatabase.loadStarredVideos(AppState.currentAccount, new VideoDatabase.StarredVideosCallback() {
								public void onStarredVideos(StarredVideoIndex starredVideoIndex) {
									AppState.starredVideoIndex = starredVideoIndex;
									updateStarIcon(videoFirebaseId);
									starInProgress = false;
								}
							});
						}
					});
				} else {
					VideoDatabase.starVideo(AppState.currentAccount, videoFirebaseId, new VideoDatabase.BooleanCallback() {
						public void onResult(final boolean success) {
							VideoDatabase.loadStarredVideos(AppState.currentAccount, new VideoDatabase.StarredVideosCallback() {
								public void onStarredVideos(StarredVideoIndex starredVideoIndex) {
									AppState.starredVideoIndex = starredVideoIndex;
									updateStarIcon(videoFirebaseId);
									starInProgress = false;
								}
							});
						}
					});
				}
			}
		});

		// Disabled until a claim or an empty setupVideo enables it again, so repeated taps cannot
		// run setupVideo twice.
		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				nextButton.setClickable(false);
				setupVideo();
			}
		});

		// Awards at most once per video: the button is hidden and made unclickable, and
		// pointClaimed stays set until setupVideo.
		claimButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pointClaimed = true;
				int points = 0;
				statusCode = 0;
				final Account account = AppState.currentAccount;
				SharedVideoIndex sharedVideoIndex = AppState.sharedVideoIndex;
				WatchedVideoIndex watchedVideoIndex = AppState.watchedVideoIndex;
				boolean shouldIncrementViews = false;

				// The shared index is checked before the watched index, so a video found in both
				// gets status 2.
				if (sharedVideoIndex != null && sharedVideoIndex.sharedVideos != null && sharedVideoIndex.sharedVideos.containsKey(videoFirebaseId)) {
					statusCode = 2;
				} else if (watchedVideoIndex != null && watchedVideoIndex.watchedVideos != null && watchedVideoIndex.watchedVideos.containsKey(videoFirebaseId)) {
					statusCode = 1;
				} else {
					int oddsOfBonusPoints = RemoteConfigHelper.getConfigInt("bonus_point_odds");
					// nextInt returns 0 to odds minus 1, so bonus points come with chance 1 in
					// odds when odds is at least 2 (1 in 10 for 10), and never when odds is 1.
					int isBonusPoints = new Random().nextInt(oddsOfBonusPoints);
					if (isBonusPoints == 1) {
						points = RemoteConfigHelper.getConfigInt("bonus_points");
					} else {
						points = 1;
					}
					shouldIncrementViews = true;
				}

				// Stored so that a recreated activity can show the same result again.
				pointsEarned = points;
				final int status = statusCode;
				loadingText.setVisibility(View.GONE);
				pointsLayout.setBackgroundColor(getResources().getColor(R.color.pointsEarned));
				if (points == 0) {
					// 1: already watched, 2: own video
					if (status == 1) {
						pointsText.setText(R.string.no_views_earned_watched);
					} else if (status == 2) {
						pointsText.setText(R.string.no_views_earned_owner);
					}
					pointsLayout.setBackgroundColor(Color.RED);
				} else if (points == 1) {
					pointsText.setText(getString(R.string.point_earned, 1));
				} else {
					pointsText.setText(getString(R.string.points_earned, points));
				}

				// When adShown is set, the result text is blanked, while the colour and reveal
				// still play.
				if (adShown) {
					pointsText.setText("");
				}
				claimButton.setVisibility(View.GONE);

				// Same reveal geometry as in the restore path.
				int cx = (pointsLayout.getLeft() + pointsLayout.getRight()) / 2;
				int cy = (pointsLayout.getTop() + pointsLayout.getBottom()) / 2;
				int dx = Math.max(cx, pointsLayout.getWidth() - cx);
				int dy = Math.max(cy, pointsLayout.getHeight() - cy);
				float finalRadius = (float) Math.hypot(dx, dy);
				Animator animator = ViewAnimationUtils.createCircularReveal(pointsLayout, cx, cy, 0, finalRadius);
				animator.setInterpolator(new AccelerateDecelerateInterpolator());
				animator.setDuration(500);
				pointsLayout.setVisibility(View.VISIBLE);
				animator.start();

				claimButton.setClickable(false);
				nextButton.setClickable(true);

				// Reads the account captured before the database update below, so the dialog shows
				// for a claim made at a watched count of zero.
				if (account.totalVideosWatched == 0) {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PlayerActivity.this);
					alertDialogBuilder.setTitle(R.string.congratulations)
							.setMessage(R.string.earned_view_message)
							.setCancelable(false)
							.setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {

								}
							});
					alertDialogBuilder.show();
				}

				// Runs for every claim, whatever the status.
				VideoDatabase.resetReportCount(videoFirebaseId);

				// Point-earning claims go through addPoints and then reload the watched index, so
				// a second claim on this video later gets status 1; other claims only call
				// incrementViews.
				if (shouldIncrementViews) {
					VideoDatabase.addPoints(AppState.currentAccount, points, ownerFirebaseId, videoFirebaseId, new VideoDatabase.AccountCallback() {
						public void onAccount(Account account) {
							AppState.currentAccount = account;
							VideoDatabase.loadWatchedVideos(account, new VideoDatabase.WatchedVideosCallback() {
								public void onWatchedVideos(WatchedVideoIndex watchedVideoIndex) {
									AppState.watchedVideoIndex = watchedVideoIndex;
								}
							});
						}
					});
				} else {
					VideoDatabase.incrementViews(AppState.currentAccount, videoFirebaseId, new VideoDatabase.AccountCallback() {
						public void onAccount(Account account) {
							AppState.currentAccount = account;
						}
					});
				}

				// The count is incremented before asking whether an ad is due, and an ad shows
				// only if one has finished loading.
				AdHelper.incrementVideoCount();
				if (AdHelper.shouldShowAd() && interstitialAd.isLoaded()) {
					interstitialAd.show();
				}
			}
		});

		// Initialization is asynchronous; the player arrives in onInitializationSuccess and
		// remains null until then.
		if (youtubeFragment == null) {
			youtubeFragment = (YouTubePlayerSupportFragment)
					getSupportFragmentManager().findFragmentById(R.id.youtube_fragment);
			youtubeFragment.initialize("YOUR_YOUTUBE_API_KEY", this);
		}

		// The first skip shows an explanatory dialog and records that it was shown; later skips go
		// straight to the next video, fetching one first if none is preloaded.
		skipText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Re-enabled by setupVideo, whether a video was found or not.
				skipText.setClickable(false);
				final PreferencesStore p = new PreferencesStore(PlayerActivity.this);
				if (p.preferences.getBoolean("shown_skip_video_dialog", false) ) {
					if (videoInfo == null) {
						progressBar.setVisibility(View.VISIBLE);
						VideoDatabase.loadRandomVideo(AppState.currentAccount.name, false, new VideoDatabase.VideoCallback() {
							public void onVideo(YouTubeVideo video) {
								progressBar.setVisibility(View.GONE);
								videoInfo = video;
								setupVideo();
							}
						});
					} else {
						setupVideo();
					}
				} else {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PlayerActivity.this);
					alertDialogBuilder.setTitle(R.string.skip_video)
							.setMessage(R.string.skip_video_message)
							.setCancelable(false)
							.setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									p.getEditor().putBoolean("shown_skip_video_dialog", true).apply();
									if (videoInfo == null) {
										progressBar.setVisibility(View.VISIBLE);
										VideoDatabase.loadRandomVideo(AppState.currentAccount.name, false, new VideoDatabase.VideoCallback() {
											public void onVideo(YouTubeVideo video) {
												progressBar.setVisibility(View.GONE);
												videoInfo = video;
												setupVideo();
											}
										});
									} else {
										setupVideo();
									}
								}
							});
					alertDialogBuilder.show();
				}
			}
		});

		// The thumbs-up icon is display only and never responds to taps.
		thumbsUpView.setClickable(false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.player_menu, menu);
		return true;
	}

	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider,
	                                    YouTubeInitializationResult result) {
	}

	/**
	 * Cues the current video without playing it, so the viewer has to press play, which fires
	 * onVideoStarted and starts the countdown.
	 */
	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider,
	                                    YouTubePlayer player, boolean restored) {
		youTubePlayer = player;
		youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.MINIMAL);
		youTubePlayer.cueVideo(videoId);

		youTubePlayer.setPlaybackEventListener(new YouTubePlayer.PlaybackEventListener() {
			@Override
			public void onPlaying() {
			}

			@Override
			public void onPaused() {
			}

			@Override
			public void onStopped() {
			}

			@Override
			public void onBuffering(boolean buffering) {
				// Looks for the player's own spinner and toggles it with buffering.
				ViewGroup viewGroup = (ViewGroup) youtubeFragment.getView();
				ProgressBar progressBar = null;

				// Walks a fixed child path first; any failure on that path, such as a missing
				// child or a different view type, falls back to the recursive search.
				try {
					ViewGroup v = (ViewGroup) viewGroup.getChildAt(0);
					ViewGroup y = (ViewGroup) v.getChildAt(3);
					progressBar = (ProgressBar) y.getChildAt(2);
				} catch (Throwable e) {
					progressBar = findProgressBar(viewGroup);
				}

				if (progressBar != null) {
					progressBar.setVisibility(buffering ? View.VISIBLE : View.INVISIBLE);
				}
			}

			@Override
			public void onSeekTo(int i) {
			}
		});

		youTubePlayer.setPlayerStateChangeListener(new YouTubePlayer.PlayerStateChangeListener() {
			@Override
			public void onLoading() {
			}

			// The player is cued rather than playing, so the prompt asks for a tap.
			@Override
			public void onLoaded(String s) {
				loadingText.setText(R.string.tap_play_to_start);
			}

			@Override
			public void onAdStarted() {
				// Prevent skip during ad
				skipText.setVisibility(View.GONE);
				loadingText.setText(R.string.please_watch_ad);
			}

			// Fires on each start of playback, including after an ad and after cueing again in
			// onResume.
			@Override
			public void onVideoStarted() {
				startPressed = true;
				skipText.setVisibility(View.GONE);
				// Pre-load the next video
				VideoDatabase.loadRandomVideo(AppState.currentAccount.name, false, new VideoDatabase.VideoCallback() {
					// Preloads the following video so the next and skip actions can use it without
					// a fetch; progressBar here is the activity field.
					public void onVideo(YouTubeVideo video) {
						progressBar.setVisibility(View.GONE);
						videoInfo = video;
					}
				});

				long duration = youTubePlayer.getDurationMillis();

				// The target is computed once per video, keeping restored or resumed countdowns as
				// they were.
				if (countdownMillis == 0) {
					// With countdownSeconds 60: a 45000 ms video gives 45000 minus 2000 = 43000; a
					// 2500 ms video keeps 2500; a 90000 ms video gives 60000.
					if (duration < (countdownSeconds * 1000)) {
						countdownMillis = duration;
						if (countdownMillis > 3000) {
							countdownMillis = countdownMillis - 2000;
						}
					} else {
						countdownMillis = countdownSeconds * 1000;
					}
				}

				donutProgress.setProgress(countdownSeconds);
				// The cast applies to countdownMillis before dividing, so 43000 gives a maximum of
				// 43.
				donutProgress.setMax((int) countdownMillis / 1000);

				// Only a recreated activity seeks back to the position saved before recreation.
				if (!restoring) {
					donutProgress.setProgress((int) countdownMillis / 1000);
				} else {
					youTubePlayer.seekToMillis((int) savedPosition);
					donutProgress.setProgress((int) savedPosition / 1000);
				}

				// A restored claim keeps the donut hidden, though the loop still starts and
				// returns at once.
				if (!pointClaimed) {
					donutProgress.setVisibility(View.VISIBLE);
				}
				startProgressTimer();
			}

			@Override
			public void onVideoEnded() {
			}

			// Any error other than the two ignored ones moves on to another video; three of them
			// also raise the video's report count first.
			@Override
			public void onError(YouTubePlayer.ErrorReason reason) {
				if (reason.name().equals("UNAUTHORIZED_OVERLAY") || reason.name().equals("PLAYER_VIEW_NOT_VISIBLE")) {
					// These errors are ignored.
				} else {
					if (reason.name().equals("EMBEDDING_DISABLED") || reason.name().equals("BLOCKED_FOR_APP") || reason.name().equals("NOT_PLAYABLE")) {
						VideoDatabase.incrementReportCount(videoFirebaseId);
					}

					if (videoInfo == null) {
						// While a load is outstanding, further errors do nothing; setupVideo
						// clears the flag when the video arrives.
						if (!videoRequested) {
							videoRequested = true;
							VideoDatabase.loadRandomVideo(AppState.currentAccount.name, false, new VideoDatabase.VideoCallback() {
								public void onVideo(YouTubeVideo video) {
									videoInfo = video;
									setupVideo();
								}
							});
						}
					} else {
						setupVideo();
					}
				}
			}
		});

	}

	/**
	 * The home arrow goes through onBackPressed, so it can also show the interstitial.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
			case R.id.action_share:
				// Opens the short YouTube link for the current video with any app that can view
				// it.
				String url = "https://youtu.be/" + videoId;
				Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(in);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Setting paused makes the countdown loop stop on its next tick.
	 */
	@Override
	public void onPause() {
		paused = true;
		super.onPause();
	}

	/**
	 * Brings views in line with the claim state and restarts playback and the countdown where
	 * needed.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// After a claim, neither the claim button nor the countdown may show again.
		if (pointClaimed) {
			claimButton.setVisibility(View.GONE);
			donutProgress.setVisibility(View.GONE);
		}

		// A countdown that has reached zero stays hidden.
		if (donutProgress.getProgress() == 0) {
			donutProgress.setVisibility(View.GONE);
		}

		paused = false;

		// Cue the correct video.
		if (!startPressed) {
			// If play isn't pressed, we always want to start a new video.
			if (youTubePlayer != null) {
				// Cues from the start, since no countdown has begun.
				youTubePlayer.cueVideo(videoId);
			}
		} else {
			if (youTubePlayer != null) {
				// Cues again at the player's current position, then restarts the countdown loop
				// that stopped when paused was set.
				youTubePlayer.cueVideo(videoId, youTubePlayer.getCurrentTimeMillis());
				startProgressTimer();
			}
		}
	}

	/**
	 * Saves everything onCreate reads back, so a recreated activity resumes the same video and
	 * countdown.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		long currentMillis = 0;
		// The position is read only when adShown is false; otherwise 0 is saved.
		if (youTubePlayer != null && !adShown) {
			currentMillis = youTubePlayer.getCurrentTimeMillis();
		}

		outState.putLong("current_position", currentMillis);
		outState.putBoolean("point_claimed", pointClaimed);
		outState.putInt("points_earned", pointsEarned);
		outState.putBoolean("video_reported", videoReported);
		outState.putBoolean("ad_shown", adShown);
		outState.putBoolean("getting_video", gettingVideo);
		outState.putBoolean("start_pressed", startPressed);
		outState.putString("video_id", videoId);
		outState.putString("video_firebase_id", videoFirebaseId);
		outState.putString("owner_firebase_id", ownerFirebaseId);
		outState.putString("video_title", videoTitle);
		outState.putLong("countdown", countdownMillis);
		outState.putInt("status_code", statusCode);
		super.onSaveInstanceState(outState);
	}
}

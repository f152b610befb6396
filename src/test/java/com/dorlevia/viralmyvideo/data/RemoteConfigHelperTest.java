/*
 * Checks that getConfigInt returns the XML defaults for each listed key once no config is held. It
 * also checks that a second loadDefaults keeps the same recorded defaults object instead of
 * parsing the resource again.
 */
package com.dorlevia.viralmyvideo.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigHelperTest {

    @Test
    public void getConfigIntGivesTheDefaultsFromTheXml() {
        // Clearing the static remoteConfig makes the first getConfigInt load the defaults afresh,
        // whatever earlier tests left behind.
        RemoteConfigHelper.remoteConfig = null;
        String[] keys = {"min_timer_sec", "max_timer_sec", "bonus_point_odds", "bonus_points",
                "videos_between_ads", "top_videos_count", "number_of_results", "video_retry_count",
                "random_starting_number", "results_range", "random_starting_number_2",
                "results_range_2", "max_video_report_count", "reset_watched_videos"};
        // Values pair with keys by index, and each assertion names its key on failure.
        int[] values = {30, 61, 10, 5, 3, 20, 20, 5, 100, 10, 1000, 100, 3, 86400000};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], values[i], RemoteConfigHelper.getConfigInt(keys[i]));
        }

        // A second load finds the defaults recorded from this resource and does not parse again.
        Object recorded = RemoteConfigHelper.remoteConfig.holder.getDefaultsResources().get("configns:firebase");
        RemoteConfigHelper.loadDefaults();
        // assertSame compares identity, so an equal but newly parsed object would fail here.
        assertSame(recorded, RemoteConfigHelper.remoteConfig.holder.getDefaultsResources().get("configns:firebase"));
        assertEquals(3, RemoteConfigHelper.getConfigInt("videos_between_ads"));
    }
}

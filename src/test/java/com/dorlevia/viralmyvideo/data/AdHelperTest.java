/*
 * Resets AdHelper's static videoCount by reflection, so earlier tests cannot shift the pattern. It
 * then checks shouldShowAd before each of eight increments.
 */
package com.dorlevia.viralmyvideo.data;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdHelperTest {

    @Test
    public void anAdIsDueAtTheFirstVideoAndEveryThirdAfter() throws Exception {
        Field videoCount = AdHelper.class.getDeclaredField("videoCount");
        videoCount.setAccessible(true);
        videoCount.setInt(null, 0);

        StringBuilder due = new StringBuilder();
        for (int count = 0; count <= 7; count++) {
            due.append(AdHelper.shouldShowAd() ? 'y' : 'n');
            AdHelper.incrementVideoCount();
        }
        // Counts 0 to 7 give an ad at 0, 3 and 6, a cycle of three.
        assertEquals("ynnynnyn", due.toString());
    }
}

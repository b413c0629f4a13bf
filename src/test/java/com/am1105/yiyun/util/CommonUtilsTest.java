/*
 * Pins down two CommonUtils helpers: comparing dotted version strings part by part, and splitting
 * a count of seconds into whole hours and leftover whole minutes, given as strings.
 */
package com.am1105.yiyun.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CommonUtilsTest {

    @Test
    public void versionIsNewerOnlyWhenAPartIsGreater() {
        assertTrue(CommonUtils.isVersionNewer("1.0.1", "1.0.0"));
        // Parts compare as numbers, not text: 10 beats 9, although "10" sorts before "9".
        assertTrue(CommonUtils.isVersionNewer("1.10.0", "1.9.9"));
        // An extra trailing part makes a version newer, but a missing one does not: 1.0 is not
        // newer than 1.0.0.
        assertTrue(CommonUtils.isVersionNewer("1.0.0.1", "1.0.0"));
        assertFalse(CommonUtils.isVersionNewer("1.0.0", "1.0.0"));
        assertFalse(CommonUtils.isVersionNewer("1.0", "1.0.0"));
        assertFalse(CommonUtils.isVersionNewer("0.9.9", "1.0.0"));
        assertFalse(CommonUtils.isVersionNewer(null, "1.0.0"));
    }

    @Test
    public void durationInSecondsGivesHoursAndMinutes() {
        // 3725 s is 1 h (3600) plus 125 s, which is 2 min with 5 s dropped. 100000 s is 27 h
        // (97200) plus 2800 s, which is 46 min. Hours are not wrapped at 24.
        assertArrayEquals(new String[]{"1", "2"}, CommonUtils.formatDuration(3725));
        assertArrayEquals(new String[]{"0", "0"}, CommonUtils.formatDuration(59));
        assertArrayEquals(new String[]{"27", "46"}, CommonUtils.formatDuration(100000));
    }
}

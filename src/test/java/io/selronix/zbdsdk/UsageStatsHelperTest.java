/*
 * Checks UsageStatsHelper against Robolectric's shadow UsageStatsManager. Records are seeded
 * through addStats, then getUsageStats is parsed as a JSON array and its filtering is asserted.
 * The second test checks the intent that openUsageAccessSettings starts, and that a null intent
 * starts nothing.
 */
package io.selronix.zbdsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

@RunWith(RobolectricTestRunner.class)
public class UsageStatsHelperTest {

    /**
     * Milliseconds in one day, 24 × 60 × 60 × 1000, passed as the look-back period to
     * getUsageStats.
     */
    private static final int DAY = 86400000;

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Registers a built UsageStats record with the shadow manager under the given interval bucket;
     * records added this way stay for the rest of the test.
     */
    private void addStats(int interval, String packageName, long first, long last, long foreground) {
        UsageStats stats = UsageStatsBuilder.newBuilder().setPackageName(packageName)
                .setFirstTimeStamp(first).setLastTimeStamp(last).setTotalTimeInForeground(foreground).build();
        UsageStatsManager manager = (UsageStatsManager) activity.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(manager).addUsageStats(interval, stats);
    }

    @Test
    public void getUsageStatsReportsOnlyThisAppWithinThePeriod() throws Exception {
        // With nothing seeded, the result is the empty JSON array text "[]", not null.
        assertEquals("[]", UsageStatsHelper.getUsageStats(activity, DAY));

        long now = System.currentTimeMillis();
        int daily = UsageStatsManager.INTERVAL_DAILY;
        addStats(daily, activity.getPackageName(), now - 3600000, now - 60000, 1234);
        addStats(daily, "com.other.app", now - 3600000, now - 60000, 99);
        // This app's bucket ended two days ago, outside the one-day period.
        addStats(daily, activity.getPackageName(), now - 3 * DAY, now - 2 * DAY, 7);
        // The year's bucket spans far more than the day asked for
        addStats(UsageStatsManager.INTERVAL_YEARLY, activity.getPackageName(), now - 200L * DAY, now, 99999);

        JSONArray stats = new JSONArray(UsageStatsHelper.getUsageStats(activity, DAY));
        // Of the four seeded records, only the first remains: the other package, the two-day-old
        // bucket and the yearly bucket are all dropped.
        assertEquals(1, stats.length());
        JSONObject entry = stats.getJSONObject(0);
        assertEquals(activity.getPackageName(), entry.getString("packageName"));
        // Timestamps come back unchanged, so now - 3600000 is still one hour before now.
        assertEquals(now - 3600000, entry.getLong("firstTimeStamp"));
        assertEquals(now - 60000, entry.getLong("lastTimeStamp"));
        assertEquals(1234, entry.getLong("totalTimeInForeground"));
    }

    @Test
    public void openUsageAccessSettingsStartsTheSettingsActivity() {
        UsageStatsHelper.openUsageAccessSettings(activity);
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());

        // A null intent starts no activity and throws nothing.
        UsageStatsHelper.safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(activity, null);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}

/*
 * Reads this app's own usage statistics and opens the system screen where the user grants usage
 * access. getUsageStats queries daily usage buckets through UsageStatsManager, keeps only entries
 * for this app's package, and returns them as a JSON array string, or "Unavailable" below API 22.
 * openUsageAccessSettings starts that settings screen through a helper that skips a null intent.
 * hasUsageStatsPermission tests the same usage-stats app-op the settings screen grants.
 */
package io.selronix.zbdsdk;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.safedk.android.utils.Logger;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsageStatsHelper {

    /**
     * Checks the usage-stats app-op for this process's uid and package; only MODE_ALLOWED gives
     * true, so MODE_DEFAULT or MODE_IGNORED give false.
     */
    private static boolean hasUsageStatsPermission(Context context) {
        android.app.AppOpsManager appOps = (android.app.AppOpsManager)
                context.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(android.app.AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), context.getPackageName());
        return mode == android.app.AppOpsManager.MODE_ALLOWED;
    }

    /**
     * period is an int count of milliseconds, so the window is at most Integer.MAX_VALUE ms, about
     * 24.8 days; 86400000 asks for the last day.
     */
    public static String getUsageStats(Context context, int period) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        long endTime = System.currentTimeMillis();

        // Usage stats for this app over the last `period` milliseconds, in daily buckets
        List<UsageStats> usageStatsList = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, endTime - period, endTime);
            JSONArray jsonArray = new JSONArray();
            try {
                for (UsageStats usageStats : usageStatsList) {
                    JSONObject obj = new JSONObject();
                    // Drops every other app's bucket, so the array holds only this package,
                    // possibly with several daily entries.
                    if(!usageStats.getPackageName().equals(context.getPackageName())){
                        continue;
                    }
                    obj.put("packageName", usageStats.getPackageName());
                    obj.put("firstTimeStamp", usageStats.getFirstTimeStamp());
                    obj.put("lastTimeStamp", usageStats.getLastTimeStamp());
                    obj.put("totalTimeInForeground", usageStats.getTotalTimeInForeground());
                    jsonArray.put(obj);
                }
              } catch (JSONException e) {}
            return jsonArray.toString();
        }
        // Reached below API 22 (LOLLIPOP_MR1), even though the settings screen below opens from
        // API 21.
        return "Unavailable";
    }

    public static void openUsageAccessSettings(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent intent = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
            safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(context, intent);
        }
    }

    /**
     * Logs a fixed line through Logger, then starts the activity unless the intent is null.
     */
    public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}

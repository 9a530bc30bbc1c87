/*
 * Keeps three id-keyed caches of Result objects, each stamped with its storage time, plus a set of
 * ids. Entries count as fresh for five minutes. The isCachedIn… checks evict stale entries lazily,
 * only when asked, so an expired entry stays in its map until someone checks it. The getters
 * assume the entry exists, so a fetch belongs behind a true answer from the matching check.
 */
package app.bridge;

import androidx.core.util.Pair;

import app.logging.LogUtil;

import com.dortatix.framework.services.device.Result;

import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

public class ResultCache {

    public static ResultCache instance;
    // Each entry pairs the time it was stored with the cached result.
    public final ConcurrentHashMap<Integer, Pair<Long, Result>> settingsCache, secondaryCache, executeCache;
    public final HashSet<Integer> cachedIds;

    public ResultCache() {
        settingsCache = new ConcurrentHashMap<>();
        secondaryCache = new ConcurrentHashMap<>();
        executeCache = new ConcurrentHashMap<>();
        this.cachedIds = new HashSet<>();
    }

    public void putSettingsResult(int id, Result result) {
        if (this.settingsCache != null) {
            // Putting an id again replaces the old pair and restarts its five-minute age.
            Pair<Long, Result> pair = new Pair<>(System.currentTimeMillis(), result);
            settingsCache.put(id, pair);
        }
    }

    public Result getSettingsResult(int id) {
        Result res = new Result();
        if (this.settingsCache == null) {
            return res;
        }
        // Throws NullPointerException when id has no entry. A stale entry is still returned,
        // because age is only checked by isCachedInSettingsCache.
        return this.settingsCache.get(id).second;
    }

    public Result getSecondaryResult(int id) {
        Result res = new Result();
        if (this.secondaryCache == null) {
            return res;
        }
        // Same rules as getSettingsResult: a missing id throws and age is not checked here.
        return this.secondaryCache.get(id).second;
    }

    // Entries older than five minutes are dropped.
    public boolean isCachedInExecuteCache(int id) {
        boolean isCached = false;

        try {
            if (this.executeCache != null) {
                if (this.executeCache.containsKey(id)) {
                    // Wall-clock time: if the clock is set backwards, elapsed turns negative and
                    // the entry counts as fresh.
                    long currentTime = System.currentTimeMillis();
                    // If another thread removes the entry between containsKey and get, get returns
                    // null and the unboxing throws. The catch turns that into a false result.
                    long cachedTime = this.executeCache.get(id).first;
                    long timeElapsed = currentTime - cachedTime;

                    // Example: an entry stored at 1,000 ms and checked at 300,999 gives 299,999
                    // elapsed and true. Checked at 301,000 it gives exactly 300,000, which fails
                    // the strict test and removes the entry.
                    if (timeElapsed < 300000) {
                        isCached = true;
                    } else {
                        this.executeCache.remove(id);
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.logError("[isCachedInExecuteCache] Exception " + e);
        }

        return isCached;
    }

    public boolean isCachedInSettingsCache(int id) {
        boolean isCached = false;

        try {
            if (this.settingsCache != null) {
                if (this.settingsCache.containsKey(id)) {
                    long currentTime = System.currentTimeMillis();
                    long cachedTime = this.settingsCache.get(id).first;
                    long timeElapsed = currentTime - cachedTime;

                    if (timeElapsed < 300000) {
                        isCached = true;
                    } else {
                        this.settingsCache.remove(id);
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.logError("[isCachedInSettingsCache] Exception " + e);
        }

        return isCached;
    }

    public boolean isCachedInSecondaryCache(int id) {
        boolean isCached = false;

        try {
            if (this.secondaryCache != null) {
                if (this.secondaryCache.containsKey(id)) {
                    long currentTime = System.currentTimeMillis();
                    long cachedTime = this.secondaryCache.get(id).first;
                    long timeElapsed = currentTime - cachedTime;

                    if (timeElapsed < 300000) {
                        isCached = true;
                    } else {
                        this.secondaryCache.remove(id);
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.logError("[isCachedInSettingsCache] Exception " + e);
        }

        return isCached;
    }

}

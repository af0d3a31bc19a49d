/*
 * Tracks which credit-lock keys the current request already holds, so a non-reentrant lock is not
 * acquired twice within one request. Each key is recorded in a thread-local holder tied to the
 * request's trace id and in an app cache entry keyed by trace id and lock key, which other threads
 * of the same trace can read. Callers check isHeldByRequest before acquiring, call registerHeld
 * after acquiring and call unregisterHeld after releasing. Cache failures are logged and treated
 * as "not held".
 */
package kd.scmc.ccm.common.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CreditLockReentryHelper {

    private static final Log logger = LogFactory.getLog(CreditLockReentryHelper.class);

    private static final String REENTRANT_FALLBACK_KEY = "credit_lock_reentrant";

    private static final String APP_CACHE_REGION = "ccm";

    private static final String REENTRY_CACHE_PREFIX = "CCM:CREDIT:LOCK:HELD";

    private static final int CACHE_TIMEOUT_SECONDS = 3600;

    private static final String CACHE_HELD_FLAG = "1";

    private static final ThreadLocal<Holder> HELD = new ThreadLocal<>();

    private CreditLockReentryHelper() {
    }

    /**
     * Returns true only when a ccm_devparam row with key credit_lock_reentrant exists; any query
     * failure is logged and yields false, which selects the non-reentrant path.
     */
    public static boolean isReentrantFallback() {
        try {
            return QueryServiceHelper.exists("ccm_devparam",
                    new QFilter[]{new QFilter("key", "=", REENTRANT_FALLBACK_KEY)});
        } catch (Exception e) {
            logger.info("查询信用锁可重入参数异常，默认走不可重入锁：{}", e.getMessage());
            return false;
        }
    }

    /**
     * Checks the thread-local set first, which works even without a trace id. It falls back to the
     * cache only when a trace id exists, because the cache key embeds it; a missing entry or a
     * read failure both give false.
     */
    public static boolean isHeldByRequest(String lockKey) {
        String traceId = getTraceId();

        Set<String> local = currentThreadKeys(traceId);
        if (local != null && local.contains(lockKey)) {
            return true;
        }

        if (traceId == null) {
            return false;
        }
        try {
            IAppCache cache = AppCache.get(APP_CACHE_REGION);
            return CACHE_HELD_FLAG.equals(cache.get(cacheKey(traceId, lockKey), String.class));
        } catch (Exception e) {
            logger.info("读取信用锁请求级重入缓存异常：key={}, err={}", lockKey, e.getMessage());
            return false;
        }
    }

    /**
     * A holder left from another trace is replaced rather than merged, so keys from an earlier
     * request on a reused thread are dropped.
     */
    public static void registerHeld(String lockKey) {
        String traceId = getTraceId();

        Holder holder = HELD.get();
        if (holder == null || !equalsTrace(holder.traceId, traceId)) {
            holder = new Holder(traceId);
            HELD.set(holder);
        }
        holder.keys.add(lockKey);

        if (traceId == null) {
            return;
        }
        try {
            // The entry expires after 3600 seconds, so a request that never unregisters does not
            // keep the key marked held indefinitely.
            AppCache.get(APP_CACHE_REGION).put(cacheKey(traceId, lockKey), CACHE_HELD_FLAG, CACHE_TIMEOUT_SECONDS);
        } catch (Exception e) {
            logger.info("写入信用锁请求级重入缓存异常：key={}, err={}", lockKey, e.getMessage());
        }
    }

    /**
     * The thread-local removal only applies to a holder of this trace, while the cache entry is
     * removed regardless. The ThreadLocal is cleared once its set is empty, so no holder lingers
     * on the thread.
     */
    public static void unregisterHeld(String lockKey) {
        String traceId = getTraceId();

        Holder holder = HELD.get();
        if (holder != null) {
            if (equalsTrace(holder.traceId, traceId)) {
                holder.keys.remove(lockKey);
            }
            if (holder.keys.isEmpty()) {
                HELD.remove();
            }
        }

        if (traceId == null) {
            return;
        }
        try {
            AppCache.get(APP_CACHE_REGION).remove(cacheKey(traceId, lockKey));
        } catch (Exception e) {
            logger.info("清理信用锁请求级重入缓存异常：key={}, err={}", lockKey, e.getMessage());
        }
    }

    /**
     * Returns null when there is no holder. A holder from another trace is discarded here as a
     * side effect.
     */
    private static Set<String> currentThreadKeys(String traceId) {
        Holder holder = HELD.get();
        if (holder == null) {
            return null;
        }
        if (!equalsTrace(holder.traceId, traceId)) {
            HELD.remove();
            return null;
        }
        return holder.keys;
    }

    /**
     * Two null traces count as equal, so trace-less calls on one thread share a holder.
     */
    private static boolean equalsTrace(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Example: trace t1 and lock key K give "CCM:CREDIT:LOCK:HELD:t1:K".
     */
    private static String cacheKey(String traceId, String lockKey) {
        return REENTRY_CACHE_PREFIX + ":" + traceId + ":" + lockKey;
    }

    /**
     * Maps an empty trace id or any context failure to null, so callers only distinguish having a
     * trace from having none.
     */
    private static String getTraceId() {
        try {
            RequestContext rc = RequestContext.get();
            if (rc == null) {
                return null;
            }
            String traceId = rc.getTraceId();
            return (traceId == null || traceId.isEmpty()) ? null : traceId;
        } catch (Exception e) {
            return null;
        }
    }

    private static final class Holder {

        private final String traceId;

        private final Set<String> keys = new HashSet<>(16);

        private Holder(String traceId) {
            this.traceId = traceId;
        }
    }
}

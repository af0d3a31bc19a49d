/*
 * Wraps distributed DLock instances for credit keys and records each acquired lock in insertion
 * order, so unlockAll and close release them in acquisition order. Reentrancy is decided once per
 * instance. On the non-reentrant path, each acquisition is registered with
 * CreditLockReentryHelper, so another Lock in the same request treats the key as held and skips
 * locking. Use it with try-with-resources so that close releases everything.
 */
package kd.scmc.ccm.common.util;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dlock.DLock;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class Lock implements AutoCloseable {
	private static final Log logger = LogFactory.getLog(Lock.class);
	private static final String LOCKTIMEPARAMKEY = "locktime";
	private static final String CCM_APPID = "0N6JIY2ETSPF";
	/**
	 * 已获取的锁列表
	 */
	private Map<String, DLock> lockedKeyMap = new LinkedHashMap<>();

	/**
	 * 是否启用可重入锁，创建实例时查询一次
	 */
	private final boolean reentrantFallback = CreditLockReentryHelper.isReentrantFallback();

	/**
	 * key of credit locks held by this instance, used when reentrantFallback == false
	 */
	private Set<String> ownedForReentry = new HashSet<>();

	/**
	 * 锁定key
	 *
	 * @param lockKey 主键
	 */
	public void lock(String lockKey) {
		// This instance already holds the key; locking again would block on a non-reentrant DLock.
		if (lockedKeyMap.containsKey(lockKey)) {
			return;
		}
		// 不可重入锁：本请求是否已获取到此key的锁
		if (!reentrantFallback && CreditLockReentryHelper.isHeldByRequest(lockKey)) {
			// Another instance in this request holds the key. This instance records nothing, so it
			// neither owns nor releases the key.
			return;
		}

		DLock lock = createLock(lockKey);
		lock.fastMode();
		lock.lock();

		lockedKeyMap.put(lockKey, lock);
		registerReentry(lockKey);
	}

	/**
	 * 尝试锁定，获取锁时超过默认值，将锁定失败
	 *
	 * @param lockKey 键值
	 * @return 是否获取成功
	 */
	public boolean tryLock(String lockKey) {
		if (lockedKeyMap.containsKey(lockKey)) {
			return true;
		}
		if (!reentrantFallback && CreditLockReentryHelper.isHeldByRequest(lockKey)) {
			return true;
		}
		DLock lock = createLock(lockKey);
		lock.fastMode();
		// Falls back to 600000 unless the org parameter supplies a value.
		int lockTime = getLockTimeAPPParam();
		// On failure nothing is recorded, so later unLock or unlockAll calls for this key do
		// nothing.
		boolean getLockSuccess = lock.tryLock(lockTime);
		if (getLockSuccess) {
			lockedKeyMap.put(lockKey, lock);
			registerReentry(lockKey);
		} else {
			logger.info("获取分布式锁超时失败：锁key{}", lockKey);
		}
		return getLockSuccess;

	}

	/**
	 * 释放锁定
	 */
	public void unlockAll() {
		// 无已占用的锁对象
		if (lockedKeyMap.isEmpty()) {
			return;
		}
		for (Map.Entry<String, DLock> entry : lockedKeyMap.entrySet()) {
			entry.getValue().unlock();
			unregisterReentry(entry.getKey());
		}
		// The map is cleared after the loop, because removing entries while iterating would throw
		// a ConcurrentModificationException.
		lockedKeyMap.clear();
	}

	/**
	 * 指定key解锁
	 *
	 * @param key 键值
	 */
	public void unLock(String key) {
		// Removing first means a repeated unLock of the same key finds null and does nothing.
		DLock lock = lockedKeyMap.remove(key);
		if (lock != null) {
			lock.unlock();
			unregisterReentry(key);
		}
	}

	@Override
	public void close() {
		this.unlockAll();
	}

	// ==================== 内部 ====================

	private DLock createLock(String lockKey) {
		// A plain DLock relies on the helper's bookkeeping to avoid blocking on a key this request
		// already holds.
		return reentrantFallback ? DLock.createReentrant(lockKey) : DLock.create(lockKey);
	}

	private void registerReentry(String lockKey) {
		if (reentrantFallback) {
			return;
		}
		ownedForReentry.add(lockKey);
		CreditLockReentryHelper.registerHeld(lockKey);
	}

	private void unregisterReentry(String lockKey) {
		if (reentrantFallback) {
			return;
		}
		// Only keys this instance registered are unregistered, so a key skipped because another
		// instance held it keeps the owner's record.
		if (ownedForReentry.remove(lockKey)) {
			CreditLockReentryHelper.unregisterHeld(lockKey);
		}
	}
	/**
	 * Example: a parameter of 30000 is below 60000, so 180000 is used. A value of 120000 is used
	 * as is. Without an org or a parameter, 600000 remains.
	 */
	private int getLockTimeAPPParam() {
		int lockTime = 600000;

		Long orgID = RequestContext.get().getOrgId();
		if(orgID > 0L) {
			AppParam appParam = new AppParam(CCM_APPID, "15", orgID, 0L);
			Object lockTimeValue = SystemParamServiceHelper.loadAppParameterFromCache(appParam, LOCKTIMEPARAMKEY);
			if(lockTimeValue != null) {
				if((Integer) lockTimeValue < 60000) {
					lockTime = 180000;
				} else {
					lockTime = (Integer) lockTimeValue;
				}
			}
		}
		return lockTime;
	}
}

/*
 * Checks how Lock locks keys for each request. A test marks its request by setting a trace id on
 * the JUnit thread and locks keys through Lock. It then calls free, which probes a key with a
 * zero-wait plain DLock, to see whether anyone still holds the key. inRequest runs a job on a new
 * thread under a given trace id and waits for the result, so a test can act as another request.
 */
package kd.scmc.ccm.common.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import kd.bos.context.RequestContext;
import kd.bos.dlock.DLock;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * The stand-ins keep state for the whole JVM, so each test uses its own keys and trace ids.
 */
@Timeout(10)
class LockTest {

	@Test
	void lockDoesNotWaitOnAKeyItsRequestHolds() {
		RequestContext.get().setTraceId("t-lock");
		try (Lock first = new Lock()) {
			first.lock("k-lock");
			first.lock("k-lock");
			try (Lock second = new Lock()) {
				// This Lock has the same trace id, so the call is expected to return at once; any
				// wait here would hit the class timeout of 10 s.
				second.lock("k-lock");
			}
			// Closing the second Lock leaves the hold that the first Lock took.
			assertFalse(free("k-lock"));
		}
		assertTrue(free("k-lock"));
	}

	@Test
	@Timeout(90)
	void tryLockGivesUpAfterTheOrgLockTime() throws Exception {
		// Another request takes k-try and never closes its Lock, so the key stays held.
		inRequest("t-try-other", () -> {
			new Lock().lock("k-try");
			return null;
		});
		RequestContext.get().setTraceId("t-try");
		RequestContext.get().setOrgId(7001L);
		// Org 7001 gets a lock time of 60000. tryLock is expected to wait that long on a held key,
		// so the check allows 59000 to 69999 ms, hence @Timeout(90).
		SystemParamServiceHelper.saveAppParameter(new AppParam("0N6JIY2ETSPF", "15", 7001L, 0L), "locktime", 60000);
		try (Lock lock = new Lock()) {
			assertTrue(lock.tryLock("k-try-free"));
			long start = System.currentTimeMillis();
			assertFalse(lock.tryLock("k-try"));
			long waited = System.currentTimeMillis() - start;
			assertTrue(waited >= 59000 && waited < 70000, waited + " ms");
			lock.unLock("k-try");
			// unLock of a key this Lock never took leaves the other request's hold in place.
			assertFalse(free("k-try"));
		} finally {
			RequestContext.get().setOrgId(0L);
		}
		assertTrue(free("k-try-free"));
	}

	@Test
	void unLockFreesThatKeyOnly() {
		RequestContext.get().setTraceId("t-unlock");
		try (Lock lock = new Lock()) {
			lock.lock("k-un-1");
			lock.lock("k-un-2");
			lock.unLock("k-un-1");
			assertTrue(free("k-un-1"));
			assertFalse(free("k-un-2"));
			// Another holder takes both keys; unLock of a key this Lock no longer or never held leaves them.
			DLock.create("k-un-1").lock();
			DLock.create("k-never").lock();
			lock.unLock("k-un-1");
			lock.unLock("k-never");
			assertFalse(free("k-un-1"));
			assertFalse(free("k-never"));
			assertFalse(free("k-un-2"));
		}
	}

	@Test
	void closeFreesEveryKey() {
		RequestContext.get().setTraceId("t-close");
		try (Lock lock = new Lock()) {
			lock.lock("k-close-1");
			assertTrue(lock.tryLock("k-close-2"));
			assertTrue(CreditLockReentryHelper.isHeldByRequest("k-close-2"));
		}
		for (String key : new String[] {"k-close-1", "k-close-2"}) {
			assertTrue(free(key));
			// close must also drop each key from the helper's record for this request.
			assertFalse(CreditLockReentryHelper.isHeldByRequest(key));
		}
	}

	@Test
	void reentrantFallbackTakesTheKeyAgain() {
		RequestContext.get().setTraceId("t-re");
		// With this ccm_devparam row present, the test expects a second Lock to take a held key
		// again without registering it with the helper.
		Map<String, Object> row = Collections.singletonMap("key", "credit_lock_reentrant");
		List<Map<String, Object>> rows = QueryServiceHelper.ROWS.computeIfAbsent("ccm_devparam",
				entity -> new CopyOnWriteArrayList<>());
		rows.add(row);
		try (Lock first = new Lock(); Lock second = new Lock()) {
			first.lock("k-re");
			first.lock("k-re");
			second.lock("k-re");
			assertFalse(CreditLockReentryHelper.isHeldByRequest("k-re"));
			second.close();
			assertFalse(free("k-re"));
		} finally {
			// ROWS is shared by the whole JVM, so the row is taken out again for the other tests.
			rows.remove(row);
		}
		assertTrue(free("k-re"));
	}

	@Test
	void helperSeesKeysOfItsOwnRequestOnly() throws Exception {
		Callable<Boolean> held = () -> CreditLockReentryHelper.isHeldByRequest("k-help");
		RequestContext.get().setTraceId("t-help");
		CreditLockReentryHelper.registerHeld("k-help");
		assertTrue(inRequest("t-help", held));
		assertFalse(inRequest("t-help-other", held));
		CreditLockReentryHelper.unregisterHeld("k-help");
		assertFalse(held.call());
		assertFalse(inRequest("t-help", held));

		// With no trace id, a key registered here is expected to be seen on this thread only, and
		// not once a trace id is set.
		RequestContext.get().setTraceId(null);
		CreditLockReentryHelper.registerHeld("k-help");
		assertTrue(held.call());
		assertFalse(inRequest(null, held));
		RequestContext.get().setTraceId("t-help-next");
		assertFalse(held.call());
	}

	/**
	 * Whether nobody holds the key; a free key is taken and given back at once.
	 */
	private static boolean free(String key) {
		DLock probe = DLock.create(key);
		// A plain DLock with no wait fails on any held key, even one this thread holds.
		boolean taken = probe.tryLock(0);
		if (taken) {
			probe.unlock();
		}
		return taken;
	}

	private static <T> T inRequest(String traceId, Callable<T> job) throws Exception {
		FutureTask<T> task = new FutureTask<>(() -> {
			RequestContext.get().setTraceId(traceId);
			return job.call();
		});
		new Thread(task).start();
		// get blocks until the job ends and rethrows any failure wrapped in ExecutionException.
		return task.get();
	}
}

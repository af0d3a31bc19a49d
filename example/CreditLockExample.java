/*
 * Plays the host's part: one request locks the keys given, a second Lock of the same request takes
 * them at once, and another request gets the first key only after the first Lock closes.
 * Run after the build: java -cp target/classes example/CreditLockExample.java KEY...
 */
import kd.bos.context.RequestContext;
import kd.scmc.ccm.common.util.Lock;

public class CreditLockExample {

    public static void main(String[] keys) throws InterruptedException {
        if (keys.length == 0) {
            System.err.println("usage: java -cp target/classes example/CreditLockExample.java KEY...");
            System.exit(2);
        }
        RequestContext.get().setTraceId("request-1");
        RequestContext.get().setOrgId(100L);
        Thread other = new Thread(() -> {
            RequestContext.get().setTraceId("request-2");
            long start = System.currentTimeMillis();
            try (Lock lock = new Lock()) {
                boolean got = lock.tryLock(keys[0]);
                System.out.println("request-2 tryLock " + keys[0] + ": " + got + " after "
                        + (System.currentTimeMillis() - start) + " ms");
            }
        });
        try (Lock first = new Lock()) {
            for (String key : keys) {
                first.lock(key);
                System.out.println("request-1 first Lock locked " + key);
            }
            try (Lock second = new Lock()) {
                for (String key : keys) {
                    System.out.println("request-1 second Lock tryLock " + key + ": " + second.tryLock(key));
                }
            }
            System.out.println("request-1 second Lock closed");
            other.start();
            Thread.sleep(1000);
            System.out.println("request-1 closing the first Lock");
        }
        other.join();
    }
}

/* Stand-in for the platform: id generator, unique within the process. */
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {

    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() * 1000);

    public static long genLongId() {
        return NEXT.incrementAndGet();
    }
}

package com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ within one run, so PendingIntents stay apart.
 */
public class IdGenerator {
    private static final AtomicInteger requestCode = new AtomicInteger();

    public static int nextRequestCode() {
        // Codes start at 1 and begin again in each process. After Integer.MAX_VALUE calls they
        // turn negative.
        return requestCode.incrementAndGet();
    }
}

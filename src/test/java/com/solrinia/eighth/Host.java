package com.solrinia.eighth;

import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLog;

/** What the tests read of the host: another thread's work, and the log. */
final class Host {
  /** Waits up to 5 s for what another thread of the app does. */
  static void await(BooleanSupplier done) throws InterruptedException {
    long end = System.currentTimeMillis() + 5000;
    while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
      Thread.sleep(20);
    }
    assertTrue(done.getAsBoolean());
  }

  static String lastLog(String tag) {
    List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
    return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
  }
}

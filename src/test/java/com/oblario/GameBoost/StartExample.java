/*
 * Runs init once on the manifest's application and prints each logged line, asserting nothing.
 */
package com.oblario.GameBoost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start: the host creates the application from the manifest, the game calls init,
 * and this prints what the core stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
  @Test
  public void start() throws Exception {
    // Only the log is reset, so the platform's statics stay as earlier tests in this sandbox left
    // them.
    CoreHost.clearLog();
    GameBoostAndroidPlatform.init(RuntimeEnvironment.getApplication());
    CoreHost.coreLines().forEach(System.out::println);
  }
}

/*
 * Test helper that plays the game's side. start() clears the platform's and the schedule's
 * singletons, empties the log file and runs init on the Robolectric application. call() reaches
 * the platform's private statics by reflection, and coreLines() reads back every line logged.
 */
package com.oblario.GameBoost;

import android.app.Application;

import com.oblario.GameBoost.notifications.NotificationSchedule;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/**
 * Does the game's part for the tests: starts the platform afresh and calls the core's entry
 * points; reads what the core stand-in logged.
 */
final class CoreHost {
  /**
   * Read once when the class loads. Without GAMEBOOST_CORE_LOG set, Paths.get receives null and
   * loading the class fails.
   */
  static final Path LOG = Paths.get(System.getenv("GAMEBOOST_CORE_LOG"));

  /** The platform and the schedule keep their statics from earlier tests in this sandbox. */
  static Application start() throws Exception {
    setStatic(GameBoostAndroidPlatform.class, "_context", null);
    setStatic(NotificationSchedule.class, "instance", null);
    clearLog();
    Application app = RuntimeEnvironment.getApplication();
    GameBoostAndroidPlatform.init(app);
    return app;
  }

  static void clearLog() throws Exception {
    Files.write(LOG, new byte[0]);
  }

  static List<String> coreLines() throws Exception {
    return Files.readAllLines(LOG);
  }

  /** Calls a private static method of the platform, as the core does through JNI. */
  static Object call(String name, Object... args) throws Exception {
    for (Method method : GameBoostAndroidPlatform.class.getDeclaredMethods()) {
      // Matches on name and argument count only, so among overloads with the same count, whichever
      // getDeclaredMethods lists first wins.
      if (method.getName().equals(name) && method.getParameterCount() == args.length) {
        method.setAccessible(true);
        return method.invoke(null, args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
    Field field = owner.getDeclaredField(name);
    field.setAccessible(true);
    field.set(null, value);
  }
}

package org.calrania.major.logging;

import java.util.logging.ConsoleHandler;
import java.util.logging.Logger;

/**
 * Sets up the loggers of the mutation compiler's parts.
 */
public final class LogUtil {

  private LogUtil() {
  }

  /**
   * Gives the logger a console handler of its own, so its records are no longer also handed to
   * the parent's handlers.
   */
  public static void initLogger(Logger logger) {
    logger.addHandler(new ConsoleHandler());
    logger.setUseParentHandlers(false);
  }
}

/*
 * Static facade over one shared logger_console instance. The level setters and message methods
 * forward to it unchanged, so level filtering, line formatting and the choice of output stream all
 * happen there. The level stays at ERROR until one of the setters is called.
 */
package hob.lib.logger;

public class Log {

  //============================================================================

  private static logger dsc_logger = new logger_console();

  //----------------------------------------------------------------------------
  // m_set_loglevel_...
  //
  public static void m_set_loglevel(String lm_loglevel) {
    // Names are matched case-insensitively against the six level names, and a null name throws
    // NullPointerException here. An unrecognised name leaves the level unchanged and is reported
    // through m_error, which prints at every level because ERROR is the highest severity.
    if (lm_loglevel.equalsIgnoreCase("debug_comm")) {
      Log.m_set_loglevel_debug_comm();
    } else if (lm_loglevel.equalsIgnoreCase("debug")) {
      Log.m_set_loglevel_debug();
    } else if (lm_loglevel.equalsIgnoreCase("info")) {
      Log.m_set_loglevel_info();
    } else if (lm_loglevel.equalsIgnoreCase("warning")) {
      Log.m_set_loglevel_warning();
    } else if (lm_loglevel.equalsIgnoreCase("error")) {
      Log.m_set_loglevel_error();
    } else if (lm_loglevel.equalsIgnoreCase("test")) {
      Log.m_set_loglevel_test();
    } else {

      // Log error
      Log.m_error("Invalid loglevel: " + lm_loglevel);

    }
  }

  public static void m_set_loglevel_debug_comm() {
    dsc_logger.m_set_loglevel_debug_comm();
  }

  public static void m_set_loglevel_debug() {
    dsc_logger.m_set_loglevel_debug();
  }

  public static void m_set_loglevel_info() {
    dsc_logger.m_set_loglevel_info();
  }

  public static void m_set_loglevel_test() {
    dsc_logger.m_set_loglevel_test();
  }

  public static void m_set_loglevel_warning() {
    dsc_logger.m_set_loglevel_warning();
  }

  public static void m_set_loglevel_error() {
    dsc_logger.m_set_loglevel_error();
  }

  //----------------------------------------------------------------------------
  // m_debug_com ()
  // m_debug (o)
  // m_info (o)
  // m_error (o)
  // m_error (o, e)
  //
  public static void m_debug_comm(Object lm_msg) {
    dsc_logger.m_debug_comm(lm_msg);
  }

  public static void m_debug(Object lm_msg) {
    dsc_logger.m_debug(lm_msg);
  }

  public static void m_info(Object lm_msg) {
    dsc_logger.m_info(lm_msg);
  }

  public static void m_warn(Object lm_msg) {
    dsc_logger.m_warn(lm_msg);
  }

  /**
   * The throwable is handed on. Depending on the current level, the console logger prints either
   * its full stack trace or only its message.
   */
  public static void m_warn(Object lm_msg, Throwable e) {
    dsc_logger.m_warn(lm_msg, e);
  }

  public static void m_error(Object lm_msg) {
    dsc_logger.m_error(lm_msg);
  }

  public static void m_error(Object lm_msg, Throwable e) {
    dsc_logger.m_error(lm_msg, e);
  }

  //----------------------------------------------------------------------------

}

/*
 * Console implementation of logger. Each setter stores a level in the inherited field, and each
 * message method funnels into m_print with its own level and a flag that picks the stream:
 * standard error for warnings and errors, standard output otherwise. m_print drops messages below
 * the current level, then writes one line of timestamp, caller location, level name and message,
 * followed by exception details when a throwable is given.
 */
package hob.lib.logger;

import java.io.PrintStream;

// package-private class
class logger_console extends logger {

  //============================================================================

  public logger_console() { }

  //----------------------------------------------------------------------------
  // m_set_loglevel_debug_comm(void)
  //
  @Override
  public void m_set_loglevel_debug_comm() {
        dsc_loglevel = dsd_loglevel.DEBUG_COMM;
	  }

  @Override
  public void m_set_loglevel_debug() {
        dsc_loglevel = dsd_loglevel.DEBUG;
  }

  @Override
  public void m_set_loglevel_info() {
        dsc_loglevel = dsd_loglevel.INFO;
  }

  @Override
  public void m_set_loglevel_test() {
        dsc_loglevel = dsd_loglevel.TEST;
  }

  @Override
  public void m_set_loglevel_warning() {
        dsc_loglevel = dsd_loglevel.WARNING;
  }

  @Override
  public void m_set_loglevel_error() {
        dsc_loglevel = dsd_loglevel.ERROR;
  }

  //----------------------------------------------------------------------------
  // m_debug_com ()
  // m_debug (o)
  // m_info (o)
  // m_warn (o)
  // m_warn (o, e)
  // m_warn (o, t)
  // m_error (o)
  // m_error (o, e)
  //
  @Override
  public void m_debug_comm(Object lm_msg) {
        // The single-argument forms pass a null throwable, so only the message line is printed.
        m_debug_comm(lm_msg, null);
  }

  public void m_debug_comm(Object lm_msg, Throwable e) {
        // m_print returns at once when the current level's ordinal is above the message's. With
        // the level at WARNING, an INFO message gives WARNING.compareTo(INFO) = 4 - 2 = 2 > 0 and
        // is dropped, and DEBUG_COMM messages appear only at level DEBUG_COMM.
        m_print(dsd_loglevel.DEBUG_COMM, lm_msg, e, false);
  }

  @Override
  public void m_debug(Object lm_msg) {
        m_debug(lm_msg, null);
  }

  public void m_debug(Object lm_msg, Throwable e) {
        m_print(dsd_loglevel.DEBUG, lm_msg, e, false);
  }

  @Override
  public void m_info(Object lm_msg) {
        m_info(lm_msg, null);
  }

  public void m_info(Object lm_msg, Throwable e) {
        m_print(dsd_loglevel.INFO, lm_msg, e, false);
  }

  @Override
  public void m_warn(Object lm_msg) {
        m_warn(lm_msg, null);
  }

  @Override
  public void m_warn(Object lm_msg, Throwable e) {
        // Warnings pass true, so like errors they go to standard error.
        m_print(dsd_loglevel.WARNING, lm_msg, e, true);
  }

  @Override
  public void m_error(Object lm_msg) {
        m_error(lm_msg, null);
  }

  @Override
  public void m_error(Object lm_msg, Throwable e) {
        m_print(dsd_loglevel.ERROR, lm_msg, e, true);
  }

  //----------------------------------------------------------------------------
  // m_print ()
  //
  private synchronized void m_print(dsd_loglevel lm_loglevel, Object lm_str, Throwable e, boolean lm_err) {

    //-----------------------------------------------------------------------------
    // no output
    if (dsc_loglevel.compareTo(lm_loglevel) > 0) return;

    //-----------------------------------------------------------------------------
    // compose output string
    String lm_total = super.m_get_date_info().concat(super.m_get_package_methodname_and_line_info());
    // The line reads timestamp, caller location, level name, a tab and the message's string form.
    String lm_str_loglevel = lm_loglevel + "\t" + lm_str;
    lm_total = lm_total.concat(lm_str_loglevel);

    //-----------------------------------------------------------------------------
    //
    PrintStream out = new PrintStream (System.out, true);
    // Both streams are wrapped with autoflush on. m_print is synchronized on this instance, so
    // concurrent calls do not interleave their lines.
    if (lm_err)
      out = new PrintStream (System.err, true);

    //-----------------------------------------------------------------------------
    out.println(lm_total);

    //-----------------------------------------------------------------------------
    // show info of exeption
    //
    if (e != null) {
      // Only exactly DEBUG prints the full trace, and printStackTrace writes to standard error
      // whichever stream the message used. At every other level, DEBUG_COMM included, just the
      // exception message goes to the chosen stream.
      if (dsc_loglevel == dsd_loglevel.DEBUG) {   // log level debug: complt stack trace
        e.printStackTrace();

      } else {
        out.println(e.getMessage());
      }
    }

    //-----------------------------------------------------------------------------
  }

  //============================================================================
}

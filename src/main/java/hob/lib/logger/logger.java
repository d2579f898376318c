/*
 * Abstract base for loggers. It holds the current level, which defaults to ERROR, and declares the
 * level setters and per-severity message methods that a concrete logger must supply. It also
 * offers two helpers that build the prefix of a log line: a millisecond timestamp, and the
 * caller's package, class, method and line taken from the current stack.
 */
package hob.lib.logger;

import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class logger {

  //============================================================================

  protected dsd_loglevel dsc_loglevel = dsd_loglevel.ERROR;

  //----------------------------------------------------------------------------
  // m_set_loglevel_...
  //
  public abstract void m_set_loglevel_debug_comm();
  public abstract void m_set_loglevel_debug();
  public abstract void m_set_loglevel_info();
  public abstract void m_set_loglevel_test();
  public abstract void m_set_loglevel_warning();
  public abstract void m_set_loglevel_error();

  //----------------------------------------------------------------------------
  // m_debug_com ()
  // m_debug (o)
  // m_info (o)
  // m_warn (o)
  // m_warn (o, t)
  // m_error (o)
  // m_error (o, e)
  //
  public abstract void m_debug_comm(Object lm_msg);
  public abstract void m_debug(Object lm_msg);
  public abstract void m_info(Object lm_msg);
  public abstract void m_warn(Object lm_msg);
  public abstract void m_warn(Object lm_msg, Throwable t);
  public abstract void m_error(Object lm_msg);
  public abstract void m_error(Object lm_msg, Throwable e);

  //----------------------------------------------------------------------------
  // m_get_date_info (void)
  //
  protected String m_get_date_info() {
    // A new formatter is built on each call because SimpleDateFormat is not thread-safe. The
    // trailing space in the pattern separates the time from the text that follows.
    SimpleDateFormat lm_simpledateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS ");
    Date lm_date = new Date();              // current date

    return lm_simpledateformat.format(lm_date);
  }

  //----------------------------------------------------------------------------
  // m_get_package_methodname_and_line_info (void)
  //
  protected String m_get_package_methodname_and_line_info() {
    StackTraceElement lm_StackTraceElement[] = Thread.currentThread().getStackTrace();
    int lmi;
    String lm_package_info = "";

    // The loop starts at 1 to pass over the getStackTrace frame at index 0. It then skips every
    // frame whose text contains one of the logging method names, so the first remaining frame is
    // the code that called the logger. If no frame remains, the result is empty.
    for (lmi = 1; lmi < lm_StackTraceElement.length; lmi ++) {

      // text = "<package>.<class>.<method>(<file>:<line>)"
      StackTraceElement text = lm_StackTraceElement[lmi];

      // exclude m_print(), get_package_methodname(), m_info(), m_debug(), m_error()
      if ( !(  text.toString().contains("m_print")
            || text.toString().contains("m_info")
            || text.toString().contains("m_debug")
            || text.toString().contains("m_warn")
            || text.toString().contains("m_error")
            || text.toString().contains("m_get_package_methodname_and_line_info")) ) {

        // The index arithmetic assumes the text ends in (File.java:line). Example:
        // "com.x.Foo.bar(Foo.java:42)" splits into com, x, Foo, bar, Foo, java, 42, which is
        // length 7 because split drops the trailing empty piece. Index 0 gives "com ", index 1
        // gives "x.", index 2 (7-5) is the class "Foo ", index 3 (7-4) is the method, indexes 4
        // and 5 are dropped and index 6 is the line, giving "com x.Foo \tbar:42()\t".
        String[] packages = text.toString().split("[.:()]");
        String   methodname = "";
        int      packages_len = packages.length;

        for (int i = 0; i < packages_len; i ++) {
          if (i == 0)
            lm_package_info  = lm_package_info.concat(packages[i] + " ");
          else {
            if (i < packages_len - 4) {             //
              if (i == packages_len - 5) {          // class
                lm_package_info  = lm_package_info.concat(packages[i] + " ");
              } else {
                lm_package_info  = lm_package_info.concat(packages[i] + ".");
              }
            }
            else {                                  // method : line
              if (i ==  packages_len - 4 )
                methodname = methodname.concat("\t" + packages[i] + ":");
              else if (i == packages_len - 1)
                methodname = methodname.concat(packages[i]);
            }
          }
        }
        lm_package_info = lm_package_info.concat(methodname + "()" + "\t");

        // only first method
        break;
      }
    }

    return lm_package_info;
  }

  //----------------------------------------------------------------------------
  // dsd_loglevel
  //
  protected enum dsd_loglevel {
          /**
           * Declaration order is the severity order, lowest first. The console logger compares
           * ordinals, so TEST ranks above INFO and below WARNING.
           */
          DEBUG_COMM,
          DEBUG,
          INFO,
          TEST,
          WARNING,
          ERROR };

  //============================================================================
}

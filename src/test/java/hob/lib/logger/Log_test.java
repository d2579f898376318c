/*
 * Checks Log's level filter and line format by pointing System.out and System.err at in-memory
 * buffers before each test and back at the real streams after it. The level is static state in
 * Log, so each test sets its own level before logging. The assertions show that warnings and
 * errors go to standard error and info to standard output, that each line begins with today's date
 * and names the calling class and method, and that the level is followed by a tab and the message.
 */
package hob.lib.logger;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class Log_test {

  private final ByteArrayOutputStream dsc_out = new ByteArrayOutputStream();
  private final ByteArrayOutputStream dsc_err = new ByteArrayOutputStream();
  private PrintStream dsc_sys_out, dsc_sys_err;

  @BeforeEach
  void capture() {
    dsc_sys_out = System.out;
    dsc_sys_err = System.err;
    System.setOut(new PrintStream(dsc_out, true));
    System.setErr(new PrintStream(dsc_err, true));
  }

  @AfterEach
  void restore() {
    System.setOut(dsc_sys_out);
    System.setErr(dsc_sys_err);
  }

  @Test
  void level_filters_and_lines_carry_date_caller_level() {
    Log.m_set_loglevel("warning");
    Log.m_debug_comm("comm below");
    Log.m_info("info below");
    Log.m_warn("warn shown");
    Log.m_error("error shown", new RuntimeException("the cause"));
    // At warning level the comm and info calls print nothing, and nothing at all reaches standard
    // output.
    assertEquals("", dsc_out.toString());
    String lm_err = dsc_err.toString();
    String lm_today = new SimpleDateFormat("yyyy-MM-dd ").format(new Date());
    assertTrue(lm_err.startsWith(lm_today), lm_err);
    assertTrue(lm_err.contains("Log_test") && lm_err.contains("level_filters_and_lines_carry_date_caller_level"), lm_err);
    assertTrue(lm_err.contains("WARNING\twarn shown"), lm_err);
    // Below debug the exception shows only as its message, on the line after the error text.
    assertTrue(lm_err.contains("ERROR\terror shown" + System.lineSeparator() + "the cause"), lm_err);

    // Level names are matched regardless of case, as warning and INFO both work.
    Log.m_set_loglevel("INFO");
    Log.m_info("info shown");
    assertTrue(dsc_out.toString().contains("INFO\tinfo shown"), dsc_out.toString());
  }

  @Test
  void stack_trace_at_debug() {
    Log.m_set_loglevel("debug");
    Log.m_warn("warn", new IllegalStateException("deep"));
    // At debug the exception is printed with its class name and its stack frames.
    assertTrue(dsc_err.toString().contains("java.lang.IllegalStateException: deep" + System.lineSeparator() + "\tat "), dsc_err.toString());
  }

  @Test
  void unknown_level_is_logged() {
    Log.m_set_loglevel("error");
    // An unknown name is reported as an ERROR line that repeats the name.
    Log.m_set_loglevel("verbose");
    assertTrue(dsc_err.toString().contains("ERROR\tInvalid loglevel: verbose"), dsc_err.toString());
  }
}

/*
 * Checks how Java version strings are packed into an int, and that the OS checks agree with
 * os.name.
 */
package hob.lib.os;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class c_system_test {

  @Test
  void version_string2int_a_byte_a_field() {
    // Each field takes one byte, first field highest: 17, 0, 21 give 0x11, 0x00, 0x15 and 0 in the
    // unused last byte; 17.ea.3 gives 0x11, 0x00, 0x03, 0x00.
    assertEquals(0x11001500, c_system.version_string2int("17.0.21"));
    // '_' separates too, a field above 255 is cut to 255
    assertEquals(0x010800ff, c_system.version_string2int("1.8.0_292"));
    // a field that is no number is skipped
    assertEquals(0x11000300, c_system.version_string2int("17.ea.3"));
  }

  @Test
  void os_of_this_machine() {
    c_system.init();
    String lm_os = System.getProperty("os.name").toLowerCase();
    assertTrue(c_system.is_os_recognizable());
    assertEquals(lm_os.startsWith("windows"), c_system.is_os_windows());
    assertEquals(lm_os.equals("linux"), c_system.is_os_linux());
    // Unix is expected exactly when the OS is Linux.
    assertEquals(lm_os.equals("linux"), c_system.is_os_unix());
    assertEquals(lm_os.startsWith("mac"), c_system.is_os_mac());
  }
}

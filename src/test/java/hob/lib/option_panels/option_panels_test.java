/*
 * Checks that option_panels shows modal message dialogs with the given title, text and message
 * type. Each show call blocks until its dialog closes, so it runs on its own thread while the test
 * thread finds the dialog among the open windows, inspects it and answers OK.
 */
package hob.lib.option_panels;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

// opens real dialogs: run under a display (xvfb-run -a mvn test)
class option_panels_test {

  @Test
  void info_and_error_dialogs() throws Exception {
    m_check(() -> option_panels.m_show_info("all is well", "Status"), "Status", "all is well", JOptionPane.INFORMATION_MESSAGE);
    // The error dialog's title gets an ERROR: prefix in front of the given title.
    m_check(() -> option_panels.m_show_error("it broke", "Status"), "ERROR: Status", "it broke", JOptionPane.ERROR_MESSAGE);
  }

  private static void m_check(Runnable lm_show, String lm_title, String lm_msg, int lm_type) throws Exception {
    Thread lm_thread = new Thread(lm_show);
    lm_thread.start();
    JDialog lm_dialog = null;
    // Polls every 100 ms, at most 100 times, which gives the dialog about ten seconds to appear.
    for (int lmi = 0; lm_dialog == null && lmi < 100; lmi++) {
      Thread.sleep(100);
      for (Window lm_w : Window.getWindows())
        if (lm_w instanceof JDialog && lm_w.isShowing())
          lm_dialog = (JDialog) lm_w;
    }
    assertNotNull(lm_dialog, "no dialog opened");
    assertTrue(lm_dialog.isModal());
    assertEquals(lm_title, lm_dialog.getTitle());
    JOptionPane lm_pane = (JOptionPane) lm_dialog.getContentPane().getComponent(0);
    assertEquals(lm_msg, lm_pane.getMessage());
    assertEquals(lm_type, lm_pane.getMessageType());
    // Setting the value on the event thread stands in for pressing OK; join then waits up to ten
    // seconds for the show call to return.
    SwingUtilities.invokeAndWait(() -> lm_pane.setValue(JOptionPane.OK_OPTION));
    lm_thread.join(10000);
    assertFalse(lm_thread.isAlive(), "dialog did not close");
  }
}

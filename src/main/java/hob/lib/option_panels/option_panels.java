/*
 * Static helpers that show modal Swing message dialogs with no parent window, one for information
 * and one for errors.
 */
package hob.lib.option_panels;

import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class option_panels {

    //============================================================================

    private static final URL dsc_trayicon_url = option_panels.class.getClassLoader().getResource("hob/lib/option_panels/images/trayicon.png");
    private static final ImageIcon dsc_icon = new ImageIcon (dsc_trayicon_url);
    //----------------------------------------------------------------------------
    // m_show_info ()
    // m_show_error ()
    //


    public static void m_show_info (String lm_msg, String lm_title) {
        JOptionPane.showMessageDialog (null, lm_msg, lm_title, JOptionPane.INFORMATION_MESSAGE, null);
    }

    public static void m_show_error (String lm_msg, String lm_title) {
        // Blocks the calling thread until the dialog is dismissed. The title is prefixed with
        // "ERROR: ", and the null icon lets JOptionPane show its default error icon.
        JOptionPane.showMessageDialog (null, lm_msg, "ERROR: " + lm_title, JOptionPane.ERROR_MESSAGE, null);
    }

}

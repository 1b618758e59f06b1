/*
 * Drives PasswordDialog through its four ways of closing (Enter, OK, Cancel, Escape) and checks
 * the password each leaves behind. show starts a helper thread before setVisible. Once the dialog
 * is on screen, the thread types "secret" and runs the action on the event dispatch thread, and
 * the caller then disposes the dialog and reads the password. The test is skipped when no display
 * is available.
 */
package iaik.smime.ess.utils;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.event.KeyEvent;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Job 11: the password dialog (needs a display, e.g. Xvfb). */
class PasswordDialogTest {

  static <T> T find(Container c, Class<T> type, String text) {
    for (Component k : c.getComponents()) {
      // A non-null text is compared after a cast to JButton, so text may only be given when type
      // is JButton.
      if (type.isInstance(k) && (text == null || text.equals(((JButton) k).getText().trim()))) {
        return type.cast(k);
      }
      // The search is depth-first through nested containers, and the first match in component
      // order wins.
      T found = k instanceof Container ? find((Container) k, type, text) : null;
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  /** Shows the dialog, types the password and does the given action once it is shown. */
  static char[] show(Consumer<PasswordDialog> action) throws Exception {
    PasswordDialog d = new PasswordDialog("Test");
    // The thread is started before setVisible and spins until the dialog shows, so the typing and
    // action happen while the dialog is open.
    Thread t = new Thread(() -> {
      while (!d.isShowing()) {
        Thread.onSpinWait();
      }
      // Swing components are touched only on the event dispatch thread, so the typing and action
      // are queued there.
      SwingUtilities.invokeLater(() -> {
        find(d.getContentPane(), JPasswordField.class, null).setText("secret");
        action.accept(d);
      });
    });
    t.start();
    d.setVisible(true);
    t.join();
    // The password is read after dispose: "secret" after Enter or OK, null after Cancel or Escape,
    // as the test asserts.
    d.dispose();
    return d.getPassword();
  }

  static void key(Component c, int code) {
    // A KEY_PRESSED event is dispatched straight to the component; CHAR_UNDEFINED is given because
    // only the key code is used.
    c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED));
  }

  @Test
  void enterOrOkReturnsPasswordCancelNone() throws Exception {
    // The test is skipped rather than failed where AWT is headless.
    assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
    assertArrayEquals("secret".toCharArray(), show(d -> key(find(d.getContentPane(), JPasswordField.class, null), KeyEvent.VK_ENTER)));
    assertArrayEquals("secret".toCharArray(), show(d -> find(d.getContentPane(), JButton.class, "OK").doClick()));
    assertNull(show(d -> find(d.getContentPane(), JButton.class, "Cancel").doClick()));
    assertNull(show(d -> key(find(d.getContentPane(), JPasswordField.class, null), KeyEvent.VK_ESCAPE)));
  }
}

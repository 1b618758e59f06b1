package iaik.smime.ess.utils;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.UIManager;

/**
 * Dialog asking for a password.
 * Example:
 * <pre>
 * try
 * {
 *   UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
 * }
 * catch(Exception laf)
 * {
 *   System.err.println("Warning: Could not set look and feel:");
 *   System.err.println(laf);
 * }
 * 
 * PasswordDialog dialog = new PasswordDialog("Enter password",
 *                                            "Please enter password");
 * dialog.setVisible(true);
 * char[] password = dialog.getPassword();
 * JOptionPane.showMessageDialog(null,
 *                               (password == null ? "no password" : new String(password)));
 * System.exit(0);
 * </pre>
 */
public class PasswordDialog extends JDialog
{  
  /**
   * Fixed serialization id; changing it breaks deserialization of previously serialized dialogs.
   */
  private static final long serialVersionUID = -7463287126782906243L;

  private final JPanel panel_ = new JPanel();
  private final GridBagLayout layout_ = new GridBagLayout();
  private final JLabel passwordLabel_ = new JLabel();
  private final JPasswordField passwordField_ = new JPasswordField();
  private final JButton okButton_ = new JButton();
  private final JButton cancelButton_ = new JButton();

  private String title_;
  private String message_;
  /**
   * Stays null unless the password is submitted, so null signals cancellation to the caller.
   */
  private char[] password_ = null;

  /**
   * Creates a password dialog without owner, default title
   * and default message.
   */
  public PasswordDialog()
  {
    this((Frame) null, null, null);
  }

  /**
   * Creates a password dialog without owner and default message.
   * @param title Title of dialog. If <tt>null</tt> the default title is used.
   */
  public PasswordDialog(String title)
  {
    this((Frame) null, title, null);
  }

  /**
   * Creates a password dialog without owner that only sets the title.
   * Does not set the message and does not lay out the components.
   * @param title Title of dialog. If <tt>null</tt> the default title is used.
   * @param dummy Not used.
   */
  public PasswordDialog(String title, int dummy)
  {
    // This constructor leaves message_ null and never calls layoutComponents, so the dialog has no
    // components unless a caller lays them out.
    super((Frame) null, title, true);

    if (title == null)
    {
      title_ = "Password Needed";
    }
    else
    {
      title_ = title;
    }
  }

  /**
   * Creates a password dialog with the specified owner and default message.
   * @param owner Owner of dialog.
   * @param title Title of dialog. If <tt>null</tt> the default title is used.
   */
  public PasswordDialog(Frame owner, String title)
  {
    this(owner, title, null);
  }

  /**
   * Creates a password dialog with specified title and specified message.
   * @param title Title of dialog. If <tt>null</tt> the default title is used.
   * @param message Message shown to user. If <tt>null</tt> the default message
   * is used.
   */
  public PasswordDialog(String title, String message)
  {
    this((Frame) null, title, message);
  }

  /**
   * Creates dialog with specified text.
   * @param owner Owner of dialog 
   * @param title Title of dialog
   * @param message Displayed message
   */
  public PasswordDialog(Frame owner, String title, String message)
  {
    super(owner, title, true);

    if (title == null)
    {
      title_ = "Password Needed";
    }
    else
    {
      title_ = title;
    }

    if (message == null)
    {
      message_ = "Please enter the password!";
    }
    else
    {
      message_ = message;
    }

    layoutComponents();
  }

  /**
   * Returns the password or null if cancel button was pushed.
   * @return The password that was entered, or <tt>null</tt> if 
   * dialog was canceled.
   */
  public char[] getPassword()
  {
    return password_;
  }

  /**
   * Creates the components for this dialog.
   */
  void layoutComponents()
  {
    // Closing the window does nothing, so the dialog only ends through OK, Enter, Cancel or
    // Escape, and password_ stays unset on cancel.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    setResizable(false);
    setModal(true);
    setTitle(title_);
    panel_.setLayout(layout_);

    passwordLabel_.setText("Password");
    passwordLabel_.setDisplayedMnemonic('p');
    passwordLabel_.setLabelFor(passwordField_);
    okButton_.setText("  OK  ");
    okButton_.setMnemonic('o');
    cancelButton_.setText("Cancel");
    cancelButton_.setMnemonic('c');
    passwordField_.setToolTipText("Enter the password here");
    passwordField_.setPreferredSize(new Dimension(150, 21));

    getContentPane().add(panel_);

    // Subclasses override addFirstLine to put their own components in row 0, above the password
    // row.
    addFirstLine(panel_);

    panel_.add(passwordLabel_,
               new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0,
                                      GridBagConstraints.EAST, GridBagConstraints.NONE,
                                      new Insets(20, 20, 10, 0), 0, 0));
    panel_.add(passwordField_,
               new GridBagConstraints(2, 1, 2, 1, 1.0, 0.0,
                                      GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                      new Insets(20, 10, 10, 20), 0, 0));

    JPanel buttonPanel = new JPanel(new FlowLayout());
    buttonPanel.add(okButton_);
    buttonPanel.add(cancelButton_);
    panel_.add(buttonPanel,
               new GridBagConstraints(0, 2, 4, 1, 0.0, 0.0,
                                      GridBagConstraints.CENTER, GridBagConstraints.NONE,
                                      new Insets(20, 0, 15, 0), 0, 0));

    // Pressing Enter in the password field submits, just like OK.
    passwordField_.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent exit)
      {
        submitPassword(PasswordDialog.this);
      }
    });

    okButton_.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ok)
      {
        submitPassword(PasswordDialog.this);
      }
    });

    cancelButton_.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent cancel)
      {
        cancelDialog(PasswordDialog.this);
      }
    });

    // The same handler sits on all three components so Escape cancels wherever the focus is.
    KeyHandler keyHandler = new KeyHandler();
    passwordField_.addKeyListener(keyHandler);
    okButton_.addKeyListener(keyHandler);
    cancelButton_.addKeyListener(keyHandler);

    // pack must come before positioning so the centred location uses the final dialog size.
    pack();

    // make sure the dialog is on top
    setLocationRelativeTo(null);
    toFront();
    // With OK as default button, Enter on a component without its own handling also submits.
    getRootPane().setDefaultButton(okButton_);
    passwordField_.requestFocus();
  }

  /**
   * Any subclass of PasswordDialog can add more components to the panel
   * above the label that contains the supplied message.
   * @param panel The panel to which additional components needed to be added. 
   */
  protected void addFirstLine(JPanel panel)
  {
    JLabel messageLabel = new JLabel();
    messageLabel.setText(message_);
    panel.add(messageLabel,
              new GridBagConstraints(0, 0, 4, 1, 1.0, 0.0,
                                     GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                     new Insets(20, 20, 0, 20), 0, 0));
  }

  /**
   * Stores the entered password and hides the dialog.
   */
  private void storePasswordAndHide()
  {
    // Stores the field's character array; the password is never built as a String here.
    password_ = passwordField_.getPassword();
    setVisible(false);
  }

  private void hideDialog()
  {
    setVisible(false);
  }

  /**
   * Just for testing.
   * @param args Command line arguments. Not used.
   */
  public static void main(String[] args)
  {
    try
    {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
    catch (Exception laf)
    {
      System.err.println("Warning: Could not set look and feel:");
      System.err.println(laf);
    }

    PasswordDialog dialog = new PasswordDialog();
    dialog.setVisible(true);
    char[] password = dialog.getPassword();
    // Test only: shows the entered password in plain text.
    JOptionPane.showMessageDialog(null,
                                  (password == null ? "no password" : new String(password)));

    System.exit(0);
  }
  
  static void submitPassword(PasswordDialog dialog)
  {
    dialog.storePasswordAndHide();
  }
  
  static void cancelDialog(PasswordDialog dialog)
  {
    dialog.hideDialog();
  }
  
  static JButton getCancelButton(PasswordDialog dialog)
  {
    return dialog.cancelButton_;
  }

  /**
   * Handles keyboard controls while dialog is active.
   */
  class KeyHandler extends KeyAdapter
  {
    /**
     * Called if a key is pressed while the dialog has the focus.
     * <ul>
     * <li> ESC cancels the dialog.
     * <li> ENTER on the cancel button cancels the dialog, ENTER on
     * any other component submits the password.
     * </ul>
     * @param e The key event.
     */
    public void keyPressed(final KeyEvent e)
    {
      Object source = e.getSource();
      
      if (e.getKeyCode() == KeyEvent.VK_ENTER)
      {
        // Enter on the Cancel button cancels instead of submitting, overriding the default button.
        if (source == getCancelButton(PasswordDialog.this))
        {
          cancelDialog(PasswordDialog.this);
        }
        else
        {
          submitPassword(PasswordDialog.this);
        }
      }
      // close dialog with ESC
      else if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
      {
        cancelDialog(PasswordDialog.this);
      }
    }
  }

}

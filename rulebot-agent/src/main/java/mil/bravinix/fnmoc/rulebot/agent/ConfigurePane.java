/*
 * Shows a three-tab Swing form for editing an AgentSettings object and validates it before the
 * changes are accepted. showConfigureDialog puts a new pane in a modal dialog and copies the
 * settings into the widgets with setFields. The dialog's Ok action calls isEditValid, stores the
 * chosen option in value and hides the dialog. Once the blocking setVisible call returns, the
 * dialog is disposed and getFields writes the widgets back into the same settings object, but only
 * when the stored option is OK. The Browse buttons open file choosers that fill the path fields,
 * and one shared verifier keeps focus on any formatted field whose text does not parse.
 */
package mil.bravinix.fnmoc.rulebot.agent;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.URL;
import java.text.NumberFormat;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.DefaultFormatter;

public class ConfigurePane extends JTabbedPane {

    /**
     * Set up in createView to produce URL values, so serverURLField's committed value is a URL or
     * null.
     */
    private DefaultFormatter urlFormatter = new DefaultFormatter();
    private JFormattedTextField serverURLField = new JFormattedTextField(urlFormatter);
    private JTextField usernameField = new JTextField(20);
    private JPasswordField passwordField = new JPasswordField(20);
    /**
     * This single formatter instance is shared by destFolderField, dllField and certFileField, so
     * any setting made on it applies to all three File fields at once.
     */
    private DefaultFormatter fileFormatter = new DefaultFormatter();
    private JFormattedTextField destFolderField = new JFormattedTextField(fileFormatter);
    /**
     * Integer-parsing format. getFields reads the value through Number, so it accepts both the
     * Integer stored by setFields and whatever Number the format returns after an edit.
     */
    private JFormattedTextField processesField = new JFormattedTextField(NumberFormat.getIntegerInstance());
    private JFormattedTextField purgeField = new JFormattedTextField(NumberFormat.getIntegerInstance());
    private JCheckBox verboseField = new JCheckBox();
    private JCheckBox enabledField = new JCheckBox();
    private JTextField nameField = new JTextField(30);
    private JFormattedTextField dllField = new JFormattedTextField(fileFormatter);
    private JTextArea otherField = new JTextArea(6, 30);
    private JFormattedTextField certFileField = new JFormattedTextField(fileFormatter);
    private JPasswordField certPasswordField = new JPasswordField(20);
    private JTextField proxyHostField = new JTextField(40);
    private JFormattedTextField proxyPortField = new JFormattedTextField(NumberFormat.getIntegerInstance());
    private JTextField proxyUserField = new JTextField(20);
    private JPasswordField proxyPasswordField = new JPasswordField(20);

    /**
     * Marker for "no button pressed". It stays in value when the dialog is closed from its window
     * border, because neither button action runs then.
     */
    private static final int UNINITIALIZED_VALUE = -1;
    private int value = UNINITIALIZED_VALUE;


    public ConfigurePane() {
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        createView();
    }

    /**
     * Builds the tabs in a fixed order: General (index 0), CAC (1) and Certificates (2).
     * isEditValid selects tabs by these indices, so reordering the addTab calls would send its
     * error focus to the wrong tab.
     */
    private void createView() {
        AbstractAction browseDestAction = new AbstractAction("Browse...") {
                public void actionPerformed(ActionEvent e) {
                    displayBrowseDestDialog();
                }
            };
        AbstractAction browseDllAction = new AbstractAction("Browse...") {
                public void actionPerformed(ActionEvent e) {
                    displayBrowseDllDialog();
                }
            };
        AbstractAction browseCertAction = new AbstractAction("Browse...") {
                public void actionPerformed(ActionEvent e) {
                    displayBrowseCertDialog();
                }
            };
        
        JPanel configPane = new JPanel(new BorderLayout());
        configPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        JPanel basicPane = new JPanel(new BorderLayout(6, 6));
        basicPane.setBorder(BorderFactory.createTitledBorder(
            BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Color.BLACK),
                BorderFactory.createEmptyBorder(6, 6, 6, 6)), "CAGIPS Settings"));

        // This label column and fieldPane are both single-column grids with the same gaps, so each
        // label lines up with the field added at the same position. A new setting needs its label
        // and its field inserted at matching positions.
        JPanel labelPane = new JPanel(new GridLayout(0, 1, 6, 6));
        JLabel serverURLLabel = new JLabel("Server URL", JLabel.RIGHT);
        JLabel usernameLabel = new JLabel("Username", JLabel.RIGHT);
        JLabel passwordLabel = new JLabel("Password", JLabel.RIGHT);
        JLabel proxyHostLabel = new JLabel("Proxy Host", JLabel.RIGHT);
        JLabel proxyPortLabel = new JLabel("Proxy Port", JLabel.RIGHT);
        JLabel proxyUserLabel = new JLabel("Proxy User", JLabel.RIGHT);
        JLabel proxyPasswordLabel = new JLabel("Proxy Password", JLabel.RIGHT);
        JLabel destLabel = new JLabel("Data Folder", JLabel.RIGHT);
        JLabel procLabel = new JLabel("Processes", JLabel.RIGHT);
        JLabel purgeLabel = new JLabel("Purge After (days)");
        JLabel verboseLabel = new JLabel("Verbose", JLabel.RIGHT);

        JPanel fieldPane = new JPanel(new GridLayout(0, 1, 6, 6));
        // One verifier instance serves every formatted field. Its verify method casts its argument
        // to JFormattedTextField, so it may only be attached to fields of that type.
        FormattedTextFieldVerifier inputVerifier = new FormattedTextFieldVerifier();
        // With overwrite mode off, typing inserts characters rather than replacing them. With URL
        // as the value class, the formatter builds a URL from the text, so malformed text is an
        // invalid edit.
        urlFormatter.setOverwriteMode(false);
        urlFormatter.setValueClass(URL.class);
        serverURLField.setColumns(40);
        serverURLField.setInputVerifier(inputVerifier);
        // COMMIT stores the parsed value when focus leaves with valid text. Text that does not
        // parse is left uncommitted, and getValue keeps returning the last committed value.
        serverURLField.setFocusLostBehavior(JFormattedTextField.COMMIT);
        serverURLField.setToolTipText("URL of the Rulebot configuration server");
        usernameField.setToolTipText("User identifier");
        passwordField.setToolTipText("User's password on the server");
        proxyHostField.setToolTipText("Proxy server address (blank if none)");
        proxyPortField.setColumns(4);
        proxyPortField.setInputVerifier(inputVerifier);
        proxyPortField.setFocusLostBehavior(JFormattedTextField.COMMIT);
        proxyPortField.setToolTipText("Proxy server port");
        proxyUserField.setToolTipText("Proxy server user identifier");
        proxyPasswordField.setToolTipText("Proxy server password");
        fileFormatter.setOverwriteMode(false);
        fileFormatter.setValueClass(File.class);
        destFolderField.setColumns(64);
        destFolderField.setInputVerifier(inputVerifier);
        destFolderField.setFocusLostBehavior(JFormattedTextField.COMMIT);
        destFolderField.setToolTipText("Default data destination folder");
        processesField.setColumns(6);
        processesField.setInputVerifier(inputVerifier);
        processesField.setFocusLostBehavior(JFormattedTextField.COMMIT);
        processesField.setToolTipText("Number of simultaneous download processes to allow");
        purgeField.setColumns(4);
        purgeField.setInputVerifier(inputVerifier);
        purgeField.setFocusLostBehavior(JFormattedTextField.COMMIT);
        purgeField.setToolTipText("Purge data older than (days)/0 to never purge");
        verboseField.setToolTipText("Produce verbose messages in agent logs");

        // Labels and fields are added below in the same row order: URL, username, password, the
        // four proxy rows, data folder, processes, purge and verbose.
        configPane.add(basicPane, BorderLayout.NORTH);
        basicPane.add(labelPane, BorderLayout.WEST);
        labelPane.add(serverURLLabel);
        labelPane.add(usernameLabel);
        labelPane.add(passwordLabel);
        labelPane.add(proxyHostLabel);
        labelPane.add(proxyPortLabel);
        labelPane.add(proxyUserLabel);
        labelPane.add(proxyPasswordLabel);
        labelPane.add(destLabel);
        labelPane.add(procLabel);
        labelPane.add(purgeLabel);
        labelPane.add(verboseLabel);
        basicPane.add(fieldPane, BorderLayout.CENTER);
        fieldPane.add(serverURLField);

        fieldPane.add(usernameField);
        fieldPane.add(passwordField);
        fieldPane.add(proxyHostField);
        fieldPane.add(proxyPortField);
        fieldPane.add(proxyUserField);
        fieldPane.add(proxyPasswordField);

        // Wraps the folder field with its Browse button on the east side, so the pair takes up a
        // single grid row.
        JPanel destPane = new JPanel(new BorderLayout());
        destPane.add(destFolderField, BorderLayout.CENTER);
        destPane.add(new JButton(browseDestAction), BorderLayout.EAST);
        fieldPane.add(destPane);

        fieldPane.add(processesField);
        fieldPane.add(purgeField);
        fieldPane.add(verboseField);
        
        // Tab index 0. isEditValid returns here for URL, username and data folder errors.
        this.addTab("General", null, configPane, null);

        JPanel pkiPane = new JPanel(new BorderLayout(6, 6));
        pkiPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        JPanel cacPane = new JPanel(new BorderLayout(6, 6));
        JPanel cacBasicPane = new JPanel(new BorderLayout(6, 6));
        cacBasicPane.setBorder(BorderFactory.createTitledBorder(
            BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Color.BLACK),
                BorderFactory.createEmptyBorder(6, 6, 6, 6)), "CAC Setup"));
        JLabel enabledLabel = new JLabel("Enabled", JLabel.RIGHT);
        JLabel providerLabel = new JLabel("Provider Name", JLabel.RIGHT);
        JLabel dllLabel = new JLabel("Provider Library", JLabel.RIGHT);
        JLabel otherLabel = new JLabel("Other Configuration", JLabel.LEFT);

        // Enables or disables the three provider inputs together with the checkbox. The listener
        // fires only when the selection actually changes, which is why setFields also sets their
        // enabled state directly.
        enabledField.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    boolean enabled = enabledField.isSelected();
                    nameField.setEnabled(enabled);
                    dllField.setEnabled(enabled);
                    otherField.setEnabled(enabled);
                }
            });

        nameField.setToolTipText("Name of PKCS#11 security provider");
        fileFormatter.setOverwriteMode(false);
        fileFormatter.setValueClass(File.class);
        dllField.setColumns(64);
        dllField.setInputVerifier(inputVerifier);
        dllField.setFocusLostBehavior(JFormattedTextField.COMMIT);
        dllField.setToolTipText("File name of PKCS#11 security provider DLL");
        otherField.setToolTipText("Other configuration for PKCS#11 security provider");

        JPanel labelCACPane = new JPanel(new GridLayout(0, 1, 6, 6));
        JPanel fieldCACPane = new JPanel(new GridLayout(0, 1, 6, 6));
        JPanel cacOtherPane = new JPanel(new BorderLayout(6, 6));
        pkiPane.add(cacBasicPane, BorderLayout.CENTER);
        cacBasicPane.add(cacPane, BorderLayout.NORTH);
        cacBasicPane.add(cacOtherPane, BorderLayout.CENTER);
        cacPane.add(labelCACPane, BorderLayout.WEST);
        labelCACPane.add(enabledLabel);
        labelCACPane.add(providerLabel);
        labelCACPane.add(dllLabel);
        cacPane.add(fieldCACPane, BorderLayout.CENTER);
        fieldCACPane.add(enabledField);
        fieldCACPane.add(nameField);
        JPanel dllPane = new JPanel(new BorderLayout());
        dllPane.add(dllField, BorderLayout.CENTER);
        dllPane.add(new JButton(browseDllAction), BorderLayout.EAST);
        fieldCACPane.add(dllPane);

        cacOtherPane.add(otherLabel, BorderLayout.NORTH);
        cacOtherPane.add(new JScrollPane(otherField), BorderLayout.CENTER);

        // Tab index 1, which holds the CAC provider checks in isEditValid.
        this.addTab("CAC", null, pkiPane, null);

        // The configPane, basicPane, labelPane and fieldPane variables are reused for the third
        // tab. The General tab already holds the earlier panels, so reassigning the variables does
        // not affect it.
        configPane = new JPanel(new BorderLayout(6, 6));
        configPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        basicPane = new JPanel(new BorderLayout(6, 6));
        basicPane.setBorder(BorderFactory.createTitledBorder(
            BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Color.BLACK),
                BorderFactory.createEmptyBorder(6, 6, 6, 6)), "Key Store"));

        certFileField.setColumns(64);
        certFileField.setInputVerifier(inputVerifier);
        certFileField.setFocusLostBehavior(JFormattedTextField.COMMIT);
        certFileField.setToolTipText("Soft certificate file name");
        certPasswordField.setToolTipText("Soft certificate password");

        labelPane = new JPanel(new GridLayout(0, 1, 6, 6));
        fieldPane = new JPanel(new GridLayout(0, 1, 6, 6));

        configPane.add(basicPane, BorderLayout.NORTH);
        basicPane.add(labelPane, BorderLayout.WEST);
        basicPane.add(fieldPane, BorderLayout.CENTER);

        JLabel certFileLabel = new JLabel("Cert File", JLabel.RIGHT);
        JLabel certPasswordLabel = new JLabel("Cert Password", JLabel.RIGHT);

        labelPane.add(certFileLabel);
        labelPane.add(certPasswordLabel);

        JPanel certPane = new JPanel(new BorderLayout());
        certPane.add(certFileField, BorderLayout.CENTER);
        certPane.add(new JButton(browseCertAction), BorderLayout.EAST);
        fieldPane.add(certPane);
        fieldPane.add(certPasswordField);

        // Tab index 2, which isEditValid selects when the certificate file is missing.
        this.addTab("Certificates", null, configPane, null);
    }

    /**
     * Both files and directories can be picked. The chooser opens on the current file only when it
     * exists on disk and otherwise starts in the working directory ".". Cancelling leaves the
     * field unchanged.
     */
    protected void displayBrowseCertDialog() {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        fileChooser.setDialogTitle("Select Certificate Store");
        File selectedFile = (File)certFileField.getValue();
        if (selectedFile != null && selectedFile.exists()) {
            fileChooser.setSelectedFile(selectedFile);
        } else {
            fileChooser.setCurrentDirectory(new File("."));
        }
        int option = fileChooser.showDialog(this, "Select");
        if (option == JFileChooser.APPROVE_OPTION) {
            certFileField.setValue(fileChooser.getSelectedFile());
        }
    }

    /**
     * Only plain files can be picked. The starting location follows the same rule as the
     * certificate chooser: the existing current file, or else the working directory.
     */
    protected void displayBrowseDllDialog() {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileChooser.setDialogTitle("Select PKCS#11 Library");
        File selectedFile = (File)dllField.getValue();
        if (selectedFile != null && selectedFile.exists()) {
            fileChooser.setSelectedFile(selectedFile);
        } else {
            fileChooser.setCurrentDirectory(new File("."));
        }
        int option = fileChooser.showDialog(this, "Select");
        if (option == JFileChooser.APPROVE_OPTION) {
            dllField.setValue(fileChooser.getSelectedFile());
        }
    }

    /**
     * Only directories can be picked. There is no fallback to ".", so when the current folder is
     * missing the chooser opens in its default directory.
     */
    protected void displayBrowseDestDialog() {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fileChooser.setDialogTitle("Destination Directory");
        File selectedFile = (File)destFolderField.getValue();
        if (selectedFile != null && selectedFile.exists()) {
            fileChooser.setSelectedFile(selectedFile);
        }
        int option = fileChooser.showDialog(this, "Select");
        if (option == JFileChooser.APPROVE_OPTION) {
            destFolderField.setValue(fileChooser.getSelectedFile());
        }
    }

    /**
     * Walks up the parent chain until it reaches a Frame or a Dialog. Example: for a pane inside a
     * JDialog, it returns that dialog. If the chain runs out, or c is null from the start, it
     * returns JOptionPane's shared root frame, so the result is always usable as a dialog owner.
     */
    static Window getWindowForComponent(Component c) throws HeadlessException {
        if (c == null) {
            return JOptionPane.getRootFrame();
        } else if (c instanceof Frame || c instanceof Dialog) {
            return (Window) c;
        } else {
            return getWindowForComponent(c.getParent());
        }
    }

    /**
     * Packs first so the size reflects the content. getSize returns a copy, so clamping it does
     * not resize the dialog; it only keeps the position on screen. Example: a 1920x1080 screen and
     * an 800x600 dialog give (560, 240). A dialog 1200 tall gets y = 0 instead of -60.
     */
    protected static void centerDialog(JDialog dlg) throws HeadlessException {
        dlg.pack();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        final Dimension size = dlg.getSize();
        if (size.height > screenSize.height) {
            size.height = screenSize.height;
        }
        if (size.width > screenSize.width) {
            size.width = screenSize.width;
        }
        dlg.setLocation((screenSize.width - size.width)/2,
                        (screenSize.height - size.height)/2);
    }

    /**
     * Ok hides the dialog only when isEditValid passes; otherwise the dialog stays open on the tab
     * and field that failed. Either action hides the dialog, which makes the modal setVisible call
     * in showConfigureDialog return.
     */
    protected JPanel createButtonPane(final JDialog dlg) {
        AbstractAction okAction = new AbstractAction("Ok") {
                public void actionPerformed(ActionEvent e) {
                    if (isEditValid()) {
                        setValue(JOptionPane.OK_OPTION);
                        dlg.setVisible(false);
                    }
                }
            };
        
        AbstractAction cancelAction = new AbstractAction("Cancel") {
                public void actionPerformed(ActionEvent e) {
                    setValue(JOptionPane.CANCEL_OPTION);
                    dlg.setVisible(false);
                }
            };
        
        JButton okButton = new JButton(okAction);
        JButton cancelButton = new JButton(cancelAction);
        
        JPanel buttonPane = new JPanel();
        buttonPane.setLayout(new BorderLayout());
        JPanel buttonRow = new JPanel();
        buttonRow.setLayout(new GridLayout(1, 0, 6, 6));
        buttonPane.add(buttonRow, BorderLayout.EAST);
        buttonRow.add(okButton);
        buttonRow.add(cancelButton);
        return buttonPane;
    }

    /**
     * Runs the checks in a fixed order: server URL, username, data folder, certificate file, then
     * provider name and library when CAC is enabled. It stops at the first failure, switches to
     * that field's tab, focuses the field and shows a message. A data folder created here stays on
     * disk even if a later check fails.
     */
    public boolean isEditValid() {
        if (!serverURLField.isEditValid()) {
          this.setSelectedIndex(0);
          serverURLField.requestFocusInWindow();
          JOptionPane.showMessageDialog(this, "Invalid server URL value"); 
          return false;
        }
        // The test is exact equality with the empty string, so a username made only of spaces
        // passes.
        if (usernameField.getText().equals("")) {
          this.setSelectedIndex(0);
          usernameField.requestFocusInWindow();
          JOptionPane.showMessageDialog(this, "Username field must be filled in", "Error", JOptionPane.ERROR_MESSAGE);
          return false;
        }
        // Reads the last committed File, which is null when the settings held no folder and
        // nothing has been chosen since.
        File file = (File) destFolderField.getValue();
        if (file == null || file.toString().equals("")) {
          this.setSelectedIndex(0);
          destFolderField.requestFocusInWindow();
          JOptionPane.showMessageDialog(this, "Data Folder field must be filled in", "Error", JOptionPane.ERROR_MESSAGE);
          return false;
        }
        if (file.exists() && !file.isDirectory()) {
          this.setSelectedIndex(0);
          destFolderField.requestFocusInWindow();
          JOptionPane.showMessageDialog(this, "Data Folder must be a directory", "Error", JOptionPane.ERROR_MESSAGE);
          return false;
        }
        // Yes creates the folder and any missing parents with mkdirs. No returns false with no
        // message and no tab change, so the dialog simply stays open.
        if (!file.exists()) {
            int confirm = JOptionPane.showConfirmDialog(this, "Data Folder does not exist. " +
                "Do you wish to create it?", "Create Folder?", JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE);
            if (confirm == JOptionPane.YES_OPTION) {
                if (!file.mkdirs()) {
                    JOptionPane.showMessageDialog(this, "Directory could not be created", "Error", JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            } else {
                return false;
            }
        }
        // The certificate file is optional: null or empty passes, and only a path that is set but
        // does not exist fails. Directories are accepted, matching the chooser's
        // FILES_AND_DIRECTORIES mode.
        file = (File) certFileField.getValue();
        if (file != null && !file.toString().equals("") && !file.exists()) {
          this.setSelectedIndex(2);
          certFileField.requestFocusInWindow();
          JOptionPane.showMessageDialog(this, "Certificate file does not exist", "Error", JOptionPane.ERROR_MESSAGE);
          return false;
        }
        // The provider settings are checked only while CAC is enabled. When it is disabled,
        // whatever name and library they hold are still copied by getFields without being checked.
        if (enabledField.isSelected()) {
            if (nameField.getText().equals("")) {
              this.setSelectedIndex(1);
              nameField.requestFocusInWindow();
              JOptionPane.showMessageDialog(this, "Provider name field must be filled in", "Error", JOptionPane.ERROR_MESSAGE);
              return false;
            }
            file = (File) dllField.getValue();
            if (file == null || file.toString().equals("")) {
                this.setSelectedIndex(1);
                dllField.requestFocusInWindow();
                JOptionPane.showMessageDialog(this, "Provider library field must be filled in", "Error", JOptionPane.ERROR_MESSAGE);
                return false;
            }
            if (!file.exists()) {
                this.setSelectedIndex(1);
                dllField.requestFocusInWindow();
                JOptionPane.showMessageDialog(this, "Provider library does not exist", "Error", JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
        return true;
    }

    /**
     * Holds -1, JOptionPane.OK_OPTION or JOptionPane.CANCEL_OPTION, as set by the button actions.
     */
    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    /**
     * Modal: setVisible(true) blocks until a button or the window border hides the dialog, which is
     * then disposed. Returns
     * OK_OPTION (0), CANCEL_OPTION (2) or -1, and settings change only on OK_OPTION.
     */
    public static int showConfigureDialog(JFrame parent, AgentSettings settings) throws HeadlessException {
        // The owner type decides which JDialog constructor is used. A null parent resolves to the
        // root frame, which is a Frame.
        Window owner = getWindowForComponent(parent);
        JDialog dlg;
        if (owner instanceof Frame) {
            dlg = new JDialog((Frame) owner, "Rulebot Agent Configuration", true);
        } else {
            dlg = new JDialog((Dialog) owner, "Rulebot Agent Configuration", true);
        }
        // A new pane is built for each call, so value starts at -1 every time and no field state
        // is carried over from an earlier dialog.
        ConfigurePane configPane = new ConfigurePane();
        configPane.setFields(settings);
        Container contentPane = dlg.getContentPane();
        contentPane.setLayout(new BorderLayout(6, 6));
        contentPane.add(configPane, BorderLayout.CENTER);
        contentPane.add(configPane.createButtonPane(dlg), BorderLayout.SOUTH);
        // Runs after both panes are added, so that pack measures the complete content.
        centerDialog(dlg);
        dlg.setVisible(true);
        // Runs only after a button or the window border has hidden the dialog. The pane object
        // stays readable after dispose, so getValue and getFields still work.
        dlg.dispose();
        int retval = configPane.getValue();
        if (retval == JOptionPane.OK_OPTION) {
            configPane.getFields(settings);
        }
        return retval;
    }

    /**
     * Copies every widget into settings, setting the CAC values directly on public fields. The
     * password fields return char arrays, which are turned into Strings here. The three numeric
     * fields are converted with Number.intValue, so a parsed value outside the int range wraps
     * around.
     */
    private void getFields(AgentSettings settings) {
        settings.setConfigURL((URL) serverURLField.getValue());
        settings.setUsername(usernameField.getText());
        settings.setPassword(new String(passwordField.getPassword()));
        settings.setDestFolder((File) destFolderField.getValue());
        settings.setProcesses(((Number) processesField.getValue()).intValue());
        settings.setPurgeOlderThan(((Number) purgeField.getValue()).intValue());
        settings.setVerbose(verboseField.isSelected());
        settings.setSoftCertFile((File) certFileField.getValue());
        settings.setSoftCertPassword(new String(certPasswordField.getPassword()));
        settings.setProxyHost(proxyHostField.getText());
        settings.setProxyPort(((Number) proxyPortField.getValue()).intValue());
        settings.setProxyUser(proxyUserField.getText());
        settings.setProxyPassword(new String(proxyPasswordField.getPassword()));
        settings.cacEnabled = enabledField.isSelected();
        settings.cacName = nameField.getText();
        settings.cacLibrary = (File) dllField.getValue();
        settings.cacOther = otherField.getText();
    }

    /**
     * Copies settings into the widgets, wrapping the numbers in Integer for the formatted fields.
     * It must run before the dialog is shown, because the Ok path writes back whatever the widgets
     * hold.
     */
    private void setFields(AgentSettings settings) {
        serverURLField.setValue(settings.getConfigURL());
        usernameField.setText(settings.getUsername());
        passwordField.setText(settings.getPassword());
        destFolderField.setValue(settings.getDestFolder());
        processesField.setValue(new Integer(settings.getProcesses()));
        purgeField.setValue(new Integer(settings.getPurgeOlderThan()));
        verboseField.setSelected(settings.isVerbose());
        certFileField.setValue(settings.getSoftCertFile());
        certPasswordField.setText(settings.getSoftCertPassword());
        proxyHostField.setText(settings.getProxyHost());
        proxyPortField.setValue(new Integer(settings.getProxyPort()));
        proxyUserField.setText(settings.getProxyUser());
        proxyPasswordField.setText(settings.getProxyPassword());
        // The three setEnabled calls below are needed because setSelected fires the change
        // listener only when the selection changes. Example: loading cacEnabled false into an
        // unselected box fires nothing, which would leave the provider fields enabled.
        enabledField.setSelected(settings.cacEnabled);
        nameField.setText(settings.cacName);
        nameField.setEnabled(settings.cacEnabled);
        dllField.setValue(settings.cacLibrary);
        dllField.setEnabled(settings.cacEnabled);
        otherField.setText(settings.cacOther);
        otherField.setEnabled(settings.cacEnabled);
    }

    /**
     * Returns false while the text does not parse, and Swing then keeps focus in the field.
     * Together with COMMIT, this means focus leaves a formatted field only once its text has been
     * committed.
     */
    public class FormattedTextFieldVerifier extends InputVerifier {

        public boolean verify(JComponent input) {
            JFormattedTextField ftf = (JFormattedTextField) input;
            return ftf.isEditValid();
        }
    }

    /**
     * A value holder for the provider settings whose equals and hashCode compare all four fields.
     * name and other start as empty strings and library starts as null.
     */
    public static class PKIConfiguration {

        public boolean enabled;
        public String name = "";
        public File library;
        public String other = "";

        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            // Comparing exact classes means an instance of a subclass never equals a
            // PKIConfiguration, which keeps equals symmetric.
            if (obj == null || obj.getClass() != this.getClass()) {
                return false;
            }
            PKIConfiguration pki = (PKIConfiguration) obj;
            // Each reference field matches when both are the same reference, including both null,
            // or when equals holds; a null on only one side fails.
            return ((this.enabled == pki.enabled) &&
                    ((this.name == pki.name) || (this.name != null && this.name.equals(pki.name))) &&
                    ((this.library == pki.library) || (this.library != null && this.library.equals(pki.library))) &&
                    ((this.other == pki.other) || (this.other != null && this.other.equals(pki.other))));
        }

        /**
         * Mixes the fields into the hash in the same order equals compares them, with null counted
         * as 0, so equal objects always get equal hashes. Example with the defaults (false, "",
         * null, ""): 7 becomes 217, then 6727, then 208537, and finally 6464647.
         */
        public int hashCode() {
            int hash = 7;
            hash = 31 * hash + (this.enabled ? 1 : 0);
            hash = 31 * hash + (null == name ? 0 : name.hashCode());
            hash = 31 * hash + (null == library ? 0 : library.hashCode());
            hash = 31 * hash + (null == other ? 0 : other.hashCode());
            return hash;
        }
    }
}

package mil.bravinix.fnmoc.rulebot.agent;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.border.EmptyBorder;

/**
 * AboutBox: Rulebot Agent About Dialog
 */
public class AboutAgent extends JDialog {
    /**
     * Shown verbatim as the first text row; because it is static, it can be read without creating
     * a dialog.
     */
    public static final String productVersion = "Version 2.09   Date 06/10/2008 14:00";

    /**
     * Class constructor.
     *
     * @param frame The parent frame.
     * @param title The title.
     * @throws HeadlessException If no display is available.
     */
    public AboutAgent(Frame frame, String title) throws HeadlessException {
        super(frame, title);
        // init is the only place components are added, so a dialog created without it would be
        // empty.
        init();
    }

    /**
     * Class constructor.
     *
     * @param frame The parent frame.
     * @param title The title.
     * @param modal Whether the dialog is modal.
     * @throws HeadlessException If no display is available.
     */
    public AboutAgent(Frame frame, String title, boolean modal) throws HeadlessException {
        super(frame, title, modal);
        init();
    }

    /**
     * The layout nests BorderLayouts: the top panel holds the logo (west) and the text (center),
     * the bottom panel holds the separator (north) and the button row (center), and the content
     * panel stacks top (north) over bottom (south).
     */
    private void init() {
        // Placeholder that is shown if the property lookup below throws.
        String javaMachineVersion = "Java Machine: ??";
        String copyright = "Copyright (C) 2006";
        String developedBy = "SPAWAR (PMW-150) and FNMOC - Monterey, CA";

        try {
            // System.getProperty can throw SecurityException; it is swallowed so the label falls
            // back to the placeholder instead of aborting the dialog.
            javaMachineVersion = "Java Machine: " + System.getProperty("java.version");
        }
        catch (Exception ignored) {}

        // The size comes from pack() on the preferred sizes, as in main, and the user cannot
        // change it.
        setResizable(false);

        JPanel contentPanel = new JPanel(new BorderLayout());
        JPanel topPanel = new JPanel(new BorderLayout());
        // The nested panels are non-opaque so the content panel's background shows through them
        // all.
        topPanel.setOpaque(false);
        JPanel bottomPanel = new JPanel(new BorderLayout());
        bottomPanel.setOpaque(false);
        JPanel logoPanel = new JPanel();
        logoPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
        logoPanel.setOpaque(false);

        /* Text Label */
        JLabel versionLabel = new JLabel(productVersion);
        JLabel javaLabel = new JLabel(javaMachineVersion);
        JLabel copyrightLabel = new JLabel(copyright);
        JLabel developedByLabel = new JLabel(developedBy);

        // One column of four rows, filled in the order the labels are added further down.
        GridLayout textLayout = new GridLayout();
        textLayout.setRows(4);
        textLayout.setColumns(1);
        JPanel textPanel = new JPanel(textLayout);
        // The 60-pixel left inset keeps the text clear of the logo.
        textPanel.setBorder(new EmptyBorder(10, 60, 10, 10));
        textPanel.setOpaque(false);

        /* Button */
        AbstractAction okAction = new AbstractAction("Ok") {
            public void actionPerformed(ActionEvent e) {
                // Hides rather than disposes, so the same dialog can be shown again; for a modal
                // dialog this also returns control from setVisible(true).
                AboutAgent.this.setVisible(false);
            }
        };

        FlowLayout buttonLayout = new FlowLayout();
        buttonLayout.setAlignment(FlowLayout.RIGHT);
        JPanel buttonPanel = new JPanel(buttonLayout);
        buttonPanel.setOpaque(false);

        /* Separator */
        JPanel separatorPanel = new JPanel(new BorderLayout());
        separatorPanel.setOpaque(false);
        separatorPanel.add(new JSeparator(), BorderLayout.CENTER);
        // Blank two-space labels on each side keep the separator line from touching the dialog
        // edges.
        separatorPanel.add(new JLabel("  "), BorderLayout.EAST);
        separatorPanel.add(new JLabel("  "), BorderLayout.WEST);

        /* Logo Image */
        ImageIcon logo = new ImageIcon(getClass().getResource("images/logo.gif"));
        JLabel image = new JLabel(logo);

        /* Add components */
        logoPanel.add(image, null);
        textPanel.add(versionLabel, null);
        textPanel.add(javaLabel, null);
        textPanel.add(copyrightLabel, null);
        textPanel.add(developedByLabel, null);

        topPanel.add(logoPanel, BorderLayout.WEST);
        topPanel.add(textPanel, BorderLayout.CENTER);

        buttonPanel.add(new JButton(okAction));
        bottomPanel.add(buttonPanel, BorderLayout.CENTER);
        bottomPanel.add(separatorPanel, BorderLayout.NORTH);

        contentPanel.add(bottomPanel, BorderLayout.SOUTH);
        contentPanel.add(topPanel, BorderLayout.NORTH);
        // The whole layout hangs off this single panel in the content pane.
        getContentPane().add(contentPanel, null);
    }

    public static void main(String[] args) {
        // Modal with a null owner, so setVisible(true) below blocks until Ok hides the dialog.
        JDialog dialog = new AboutAgent(null, "About Rulebot Agent", true);
        dialog.pack();
        dialog.setVisible(true);
        // Ends the JVM explicitly, because the hidden dialog does not end the program by itself.
        System.exit(0);
    }
}

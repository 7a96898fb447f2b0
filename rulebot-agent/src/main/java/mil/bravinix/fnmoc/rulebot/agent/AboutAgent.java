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
     * Shown as the first text line of the dialog; public and static so it can be read without
     * building a dialog.
     */
    public static final String productVersion = "Version 2.09   Date 06/10/2008 14:00";

    /**
     * Class constructor.
     *
     * @param frame The parent frame.
     * @param string The title.
     * @throws HeadlessException If no display is available.
     */
    public AboutAgent(Frame frame, String string) throws HeadlessException {
        super(frame, string);
        init();
    }

    /**
     * Class constructor.
     *
     * @param frame The parent frame.
     * @param string The title.
     * @param b Whether the dialog is modal.
     * @throws HeadlessException If no display is available.
     */
    public AboutAgent(Frame frame, String string, boolean b) throws HeadlessException {
        super(frame, string, b);
        init();
    }

    /**
     * Builds the layout: logo on the left, four text lines beside it, then a separator and a
     * right-aligned Ok button along the bottom.
     */
    private void init() {
        String javaMachineVersion = "Java Machine: ??";
        String copyright = "Copyright (C) 2006";
        String developedBy = "SPAWAR (PMW-150) and FNMOC - Monterey, CA";

        // If reading the property throws, for example a SecurityException, the "??" fallback is
        // shown instead.
        try {
            javaMachineVersion = "Java Machine: " + System.getProperty("java.version");
        }
        catch (Exception ignored) {}

        setResizable(false);

        JPanel panel1 = new JPanel(new BorderLayout());
        JPanel panel2 = new JPanel(new BorderLayout());
        panel2.setOpaque(false);
        JPanel panel3 = new JPanel(new BorderLayout());
        panel3.setOpaque(false);
        JPanel panel4 = new JPanel();
        panel4.setBorder(new EmptyBorder(10, 10, 10, 10));
        panel4.setOpaque(false);

        /* Text Label */
        JLabel l1 = new JLabel(productVersion);
        JLabel l2 = new JLabel(javaMachineVersion);
        JLabel l3 = new JLabel(copyright);
        JLabel l4 = new JLabel(developedBy);

        GridLayout gridLayout1 = new GridLayout();
        gridLayout1.setRows(4);
        gridLayout1.setColumns(1);
        JPanel panel5 = new JPanel(gridLayout1);
        // The 60-pixel left inset keeps the text lines clear of the logo.
        panel5.setBorder(new EmptyBorder(10, 60, 10, 10));
        panel5.setOpaque(false);

        /* Button */
        AbstractAction abstractAction1 = new AbstractAction("Ok") {
            public void actionPerformed(ActionEvent e) {
                // Ok only hides the dialog and does not dispose it, so the same instance can be
                // shown again.
                AboutAgent.this.setVisible(false);
            }
        };

        FlowLayout flowLayout1 = new FlowLayout();
        flowLayout1.setAlignment(FlowLayout.RIGHT);
        JPanel panel6 = new JPanel(flowLayout1);
        panel6.setOpaque(false);

        /* Separator */
        JPanel jp = new JPanel(new BorderLayout());
        jp.setOpaque(false);
        jp.add(new JSeparator(), BorderLayout.CENTER);
        // Blank labels on both sides stop the separator from running to the dialog edges.
        jp.add(new JLabel("  "), BorderLayout.EAST);
        jp.add(new JLabel("  "), BorderLayout.WEST);

        /* Logo Image */
        ImageIcon ii = new ImageIcon(getClass().getResource("images/logo.gif"));
        JLabel image = new JLabel(ii);

        /* Add components */
        panel4.add(image, null);
        panel5.add(l1, null);
        panel5.add(l2, null);
        panel5.add(l3, null);
        panel5.add(l4, null);

        panel2.add(panel4, BorderLayout.WEST);
        panel2.add(panel5, BorderLayout.CENTER);

        panel6.add(new JButton(abstractAction1));
        panel3.add(panel6, BorderLayout.CENTER);
        panel3.add(jp, BorderLayout.NORTH);

        panel1.add(panel3, BorderLayout.SOUTH);
        panel1.add(panel2, BorderLayout.NORTH);
        getContentPane().add(panel1, null);
    }

    public static void main(String[] args) {
        // Modal, so setVisible below blocks until Ok hides the dialog.
        JDialog dbox = new AboutAgent(null, "About Rulebot Agent", true);
        dbox.pack();
        dbox.setVisible(true);
        System.exit(0);
    }
}

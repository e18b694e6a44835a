package tsi.admin.security;

import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * A desktop dialog asking for one or more passwords at server start. On a headless system the
 * dialog cannot be shown and a HeadlessException is thrown; SecurityAdmin.promptPasswords then
 * falls back to the text prompt.
 */
final class GraphicalPrompt {

    private final String title;
    private final String[] prompts;

    GraphicalPrompt(final String title, final String[] prompts) {
        this.title = title;
        this.prompts = prompts;
    }

    /**
     * @return one password per prompt, in prompt order; null if the dialog was cancelled
     */
    char[][] promptPasswords() {
        final JPanel panel = new JPanel(new GridLayout(prompts.length, 2, 4, 4));
        final JPasswordField[] fields = new JPasswordField[prompts.length];
        for (int i = 0; i < prompts.length; i++) {
            fields[i] = new JPasswordField(20);
            panel.add(new JLabel(prompts[i] + ":"));
            panel.add(fields[i]);
        }
        final int choice = JOptionPane.showConfirmDialog(null, panel, title,
            JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (choice != JOptionPane.OK_OPTION) {
            return null;
        }
        final char[][] ret = new char[prompts.length][];
        for (int i = 0; i < prompts.length; i++) {
            ret[i] = fields[i].getPassword();
        }
        return ret;
    }
}

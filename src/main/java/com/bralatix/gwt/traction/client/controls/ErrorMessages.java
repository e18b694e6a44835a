/*
 * Shows error and warning messages in two panels, each hidden while it is empty. Messages are
 * trimmed, sanitized and appended as paragraphs. set replaces a panel's content, and clear empties
 * and hides it.
 */
package com.bralatix.gwt.traction.client.controls;

import com.google.gwt.safehtml.shared.SimpleHtmlSanitizer;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.InsertPanel;

public class ErrorMessages
{
    private FlowPanel errors;
    private FlowPanel warnings;

    public ErrorMessages(FlowPanel errors, FlowPanel warnings)
    {
        this.errors   = errors;
        this.warnings = warnings;
    }

    public ErrorMessages(InsertPanel container)
    {
        this.errors   = newPanel("msg-errors");
        this.warnings = newPanel("msg-warnings");

        // Both panels are inserted at index 0, warnings first, so errors end up at the top of the
        // container with warnings directly below.
        container.insert(this.warnings, 0);
        container.insert(this.errors,   0);
    }

    public void addError(String error)                      { add(this.errors, error); }
    public void addWarning(String warning)                  { add(this.warnings, warning); }

    public void setError(String error)                      { set(this.errors, error); }
    public void setWarning(String warning)                  { set(this.warnings, warning); }

    public void clear()                                     { clearErrors(); clearWarnings(); }
    public void clearErrors()                               { clear(this.errors); }
    public void clearWarnings()                             { clear(this.warnings); }

    private static FlowPanel newPanel(String styleName)
    {
        FlowPanel panel = new FlowPanel();
        panel.addStyleName(styleName);
        // Panels stay hidden until the first non-blank message arrives.
        panel.setVisible(false);
        return panel;
    }

    private static void add(FlowPanel panel, String msg)
    {
        // Null or blank messages are ignored, so setError(null) just clears the errors panel.
        if (msg != null)
        {
            msg = msg.trim();
            if (msg.length() > 0)
            {
                // The existing HTML is read back and extended. The sanitizer escapes all markup
                // except the few simple tags it allows.
                panel.getElement().setInnerHTML(panel.getElement().getInnerHTML() + "<p>" + SimpleHtmlSanitizer.sanitizeHtml(msg).asString() + "</p>");
                panel.setVisible(true);
            }
        }
    }

    private static void set(FlowPanel panel, String msg)
    {
        clear(panel);
        add(panel, msg);
    }

    private static void clear(FlowPanel panel)
    {
        panel.getElement().setInnerHTML("");
        panel.setVisible(false);
    }
}

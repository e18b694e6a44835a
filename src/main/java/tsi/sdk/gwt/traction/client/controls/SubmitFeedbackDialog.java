/*
 * Shows one shared modal dialog for reporting an error or sending general feedback, built on the
 * abstract feedback form. Static entry points get a lazily created instance, switch its title,
 * message and button texts to error or feedback mode, prefill the description, and ask the admin
 * service for a feedback report. The reply supplies the name, email and form action URL, and its
 * server details are merged with the error text into the detail field. Only after the reply,
 * success or failure, is the dialog centered. Submitting posts the named fields, and the dialog
 * hides when the submit completes.
 */
package tsi.sdk.gwt.traction.client.controls;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.FormPanel;
import com.bralatix.gwt.dialogs.client.ui.TractionDialogBox;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.traction.client.util.GwtUtil;

import tsi.sdk.gwt.traction.client.AdminServiceAsync;
import tsi.sdk.gwt.traction.client.FeedbackReport;
import tsi.sdk.gwt.traction.client.TsiServiceFactory;

public final class SubmitFeedbackDialog
  extends AbstractSubmitFeedbackDialog
  implements FormPanel.SubmitCompleteHandler {

  /**
   * Created on first use. Every static entry point reuses it, so field values carry over between
   * showings unless a show overwrites them.
   */
  private static SubmitFeedbackDialog instance;

  /**
   * A null throwable fails at t.toString() before anything is shown.
   */
  public static final void handle(Throwable t) {
    getInstance().showForThrowable(t);
  }

  public static final void display(String subject, String message,
      String diagnosticInfo) {
    getInstance().showForError(subject, message, diagnosticInfo);
  }

  public static final void feedback() {
    getInstance().showForFeedback();
  }
  
  /**
   * No locking is needed because GWT client code runs on the browser's single thread.
   */
  private static final SubmitFeedbackDialog getInstance() {
    if (instance == null) {
      instance = new SubmitFeedbackDialog();
    }
    
    return instance;
  }
  
  /**
   * Holds this composite as its widget; showing and hiding go through it.
   */
  private final TractionDialogBox dialog;

  public SubmitFeedbackDialog() {
    dialog = new TractionDialogBox(false, false);
    
    dialog.setWidget(this);
    // Starts in error mode, so texts and style are set before the first show.
    setupDialogForError();
    dialog.addStyleName("feedbackdialog");  
    dialog.addStyleName("gwt-Proteus");
    dialog.addStyleName("fm-dialog");
    dialog.setGlassEnabled(true);
   
    dialog.setWidth("600px");
    description.setHeight("30px");
    explanation.setHeight("140px");
    other.setHeight("300px");
    
    form.setMethod("POST");
    // This action holds only until a successful report reply replaces it. A failed call leaves the
    // last action set.
    form.setAction("https://feedback.example/cgi-bin/submitbug.pl");

    form.addSubmitCompleteHandler(this);

    // These names become the POST parameter names. Form inputs without a name are not submitted.
    name.setName("name");
    email.setName("email");
    description.setName("description");
    explanation.setName("explanation");
    other.setName("other");
    System.err.println("Using form=" + form.getAction());
  }

  private final void show() {
    dialog.center();

    // Focus is deferred so it runs after the current event finishes and the centered dialog is in
    // the page.
    Scheduler.get().scheduleDeferred(new Command() {
      public final void execute() {
        description.setFocus(true);
      }
    });
  }

  private final void hide() {
    dialog.hide();
  }

  private final void setupDialogForError() {
    setupDialog(i18n.core.gwtctrl_feedback_dialog_title_error(),
        i18n.core.gwtctrl_feedback_dialog_summary_explanation_error(),
        i18n.core.gwtctrl_feedback_dialog_report_button_value(),
        i18n.core.gwtctrl_feedback_dialog_ignore_button_value(),
        true
    );
  }
  
  private final void setupDialogForFeedback() {
    setupDialog(i18n.core.gwtctrl_feedback_dialog_title_feedback(),
        i18n.core.gwtctrl_feedback_dialog_summary_explanation_feedback(),
        i18n.core.feedback_send(),
        i18n.core.Cancel(),
        false
    );
  }

  private final void setupDialog(final String titleHtml, final String explanationHtml,
      final String okButton, final String cancelButton,
      final boolean isError) {
    // The title is wrapped in a div with class hd. Title and explanation are inserted as HTML.
    dialog.setHTML("<div class=\"hd\">" + titleHtml + "</div>");
    GWT.log("New explanation summary message: " + explanationHtml);
                  
    dialogExplanation.setHTML(explanationHtml);
    report.setText(okButton);
    ignore.setText(cancelButton);

    // Passing isError and its negation switches the two mode style names in opposite directions.
    ElementPanel.toggleStyleName(dialog, "feedbackdialog-error", isError);  
    ElementPanel.toggleStyleName(dialog, "feedbackdialog-feedback", !isError);
  }
  
  private final void showForFeedback() {
    setupDialogForFeedback();
    
    // Feedback mode leaves the description empty and passes no diagnostic info, so the detail text
    // gets no stack-trace section.
    final String subject = "";
    final String message = "A user decided to send some feedback about TeamPage.";
    final String diagnosticInfo = null;
    show(subject, message, diagnosticInfo);
  }

  private final void showForThrowable(final Throwable t) {
    // The throwable's string serves as both subject and message; its diagnostic lines are joined
    // with newlines.
    showForError(t.toString(), t.toString(), GwtUtil.getDiagnosticInformation(t, "\n"));
  }

  private final void showForError(final String subject, final String message,
      final String diagnosticInfo) {
    setupDialogForError();
    show(subject, message, diagnosticInfo);
  }
  
  private final void show(final String subject, final String message,
      final String diagnosticInfo) {
    // The new Throwable logs the call stack of the code that opened the dialog.
    GWT.log("SubmitFeedbackDialog.show", new Throwable());
    description.setValue(subject);

    final AdminServiceAsync admin = TsiServiceFactory.getAdminService();
    admin.getFeedbackReport(new AsyncCallback<FeedbackReport>() {
      public final void onSuccess(FeedbackReport report) {
        // Error message from supplied parameter. 
        final String mesg = (message == null) ? "There was no error message available." : message;
        // Diagnostic info if supplied. 
        final String diag = (diagnosticInfo != null) ? "\n\n-- Stack Trace / Other Diagnostic Information --\n" + diagnosticInfo : "";
        // Details from server.
        final String details = (report.details != null) ? report.details : "";
        // Current view. 
        final String currentView = String.valueOf(ViewState.fromWindowLocation());
        // With message "Boom", no diagnostic info, view v and server details d, this gives the
        // Error header, then Boom, a blank line, the URL header, v, a blank line and d.
        String details2 = "-- Error ------------------------------\n" + mesg + diag
            + "\n\n-- URL --------------------------------\n" + currentView
            + "\n\n" + details;
        other.setText(details2);

        if (report.username != null) {
          name.setText(report.username);
        } else {
          name.setText("");
        }
        // Set on every success, replacing the action set in the constructor.
        form.setAction(report.formActionUrl);
        if (report.email != null) {
          email.setText(report.email);
        } else {
          email.setText("");
        }
        // Cleared so text from an earlier showing does not remain.
        explanation.setText("");

        show();
      }

      public final void onFailure(Throwable t) {
        GWT.log("Error in getFeedbackReport", t);
        // On failure only the detail field is overwritten; name, email, explanation and form
        // action keep their earlier values.
        other.setText(t.toString());
        show();
      }
    });
  }
  
  public final void reportClick(ClickEvent event) {
    throbber.on();
    form.submit();
    // For a mailto: action the throbber stops and the dialog closes right away instead of waiting
    // for onSubmitComplete.
    if (form.getAction().startsWith("mailto:")) {
      throbber.off();
      hide();
    }
  }
  public final void ignoreClick(ClickEvent event) {
    hide();
  }

  /**
   * Runs when the form submission returns; it stops the throbber and closes the dialog.
   */
  public final void onSubmitComplete(FormPanel.SubmitCompleteEvent event) {
    throbber.off();
    hide();
  }

}

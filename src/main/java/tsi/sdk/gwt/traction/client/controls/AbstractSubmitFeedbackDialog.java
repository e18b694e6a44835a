/*
 * Builds the widget tree of a feedback dialog inside an HTML form and forwards its two action
 * links to abstract hooks. The form holds an explanation message and a two-tab panel. The first
 * tab collects a short description, an explanation and an optional name and email. The second tab
 * holds one large text area for further detail, followed by a row with the report link, the ignore
 * link and a throbber. The inputs are public fields so a subclass can fill, name, read and submit
 * them.
 */
package tsi.sdk.gwt.traction.client.controls;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.FormPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.InlineHTML;
import com.google.gwt.user.client.ui.TabPanel;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.TextBox;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.traction.client.ui.Throbber;

/**
 * Subclasses supply reportClick and ignoreClick; nothing else here is abstract.
 */
public abstract class AbstractSubmitFeedbackDialog extends Composite {

  public TextArea description;
  /**
   * Starts empty; its HTML is set by whoever configures the dialog.
   */
  public InlineHTML dialogExplanation;
  public TextBox email;
  public TextArea explanation;
  /**
   * Wraps all the visible content, so every named input inside it is sent when the form is
   * submitted.
   */
  public FormPanel form;
  public Anchor ignore;
  public TextBox name;
  public TextArea other;
  public Anchor report;
  public Throbber throbber;
  public HTML x15Tab;
  /**
   * Caption widget of the first tab, created as HTML from the summary tab title.
   */
  public HTML x3Tab;

  public AbstractSubmitFeedbackDialog() {
    FlowPanel resultPanel_1 = new FlowPanel();

    form = new FormPanel();

    FlowPanel resultPanel_2 = new FlowPanel();

    dialogExplanation = new InlineHTML("");
    dialogExplanation.addStyleName("feedback-message");
    resultPanel_2.add(dialogExplanation);
    {
      TabPanel tabPanel = new TabPanel();

      {
        FlowPanel resultPanel_3 = new FlowPanel();

        FlowPanel resultPanel_4 = new FlowPanel();
        resultPanel_4.addStyleName("feedback-info");

        FlowPanel resultPanel_5 = new FlowPanel();
        resultPanel_5.addStyleName("field");

        ElementPanel resultPanel_6 = new ElementPanel("LABEL");
        // The inner HTML is set before the text area is added. Setting it afterwards would replace
        // the element's children and drop the text area. Every label below follows the same order.
        resultPanel_6.getElement().setInnerHTML(
            "" + i18n.core.gwtctrl_feedback_dialog_summary_short_desc());

        description = new TextArea();
        resultPanel_6.add(description);

        resultPanel_5.add(resultPanel_6);

        resultPanel_4.add(resultPanel_5);

        FlowPanel resultPanel_7 = new FlowPanel();
        resultPanel_7.addStyleName("field");

        ElementPanel resultPanel_8 = new ElementPanel("LABEL");
        resultPanel_8.getElement().setInnerHTML(
            "" + i18n.core.gwtctrl_feedback_dialog_summary_explanation());

        explanation = new TextArea();
        resultPanel_8.add(explanation);

        resultPanel_7.add(resultPanel_8);

        resultPanel_4.add(resultPanel_7);

        resultPanel_3.add(resultPanel_4);

        FlowPanel resultPanel_9 = new FlowPanel();
        resultPanel_9.addStyleName("feedback-contact");

        FlowPanel resultPanel_10 = new FlowPanel();
        // One string with two class names adds both styles at once.
        resultPanel_10.addStyleName("feedback-desc feedback-desc-contact");
        // The span, the empty i element and the contact-info message are joined as raw HTML, so
        // the message strings go in unescaped.
        resultPanel_10.getElement().setInnerHTML(
            "<span>" + i18n.core.Optional() + "</span> <i></i> "
                + i18n.core.gwtctrl_feedback_dialog_include_contact_info());
        resultPanel_9.add(resultPanel_10);

        FlowPanel resultPanel_11 = new FlowPanel();
        resultPanel_11.addStyleName("field field-optional");

        ElementPanel resultPanel_12 = new ElementPanel("LABEL");
        resultPanel_12.getElement().setInnerHTML("" + i18n.core.feedback_name());

        name = new TextBox();
        resultPanel_12.add(name);

        resultPanel_11.add(resultPanel_12);

        resultPanel_9.add(resultPanel_11);

        FlowPanel resultPanel_13 = new FlowPanel();
        resultPanel_13.addStyleName("field field-optional");

        ElementPanel resultPanel_14 = new ElementPanel("LABEL");
        resultPanel_14.getElement().setInnerHTML(
            "" + i18n.core.feedback_email_address());

        email = new TextBox();
        resultPanel_14.add(email);

        resultPanel_13.add(resultPanel_14);

        resultPanel_9.add(resultPanel_13);

        resultPanel_3.add(resultPanel_9);

        x3Tab = new HTML(""
            + i18n.core.gwtctrl_feedback_dialog_tabtitle_summary());
        // The caption widget is passed as the tab widget. Being added first, this summary tab gets
        // index 0.
        tabPanel.add(resultPanel_3, x3Tab);
      }
      {
        FlowPanel resultPanel_15 = new FlowPanel();

        FlowPanel resultPanel_16 = new FlowPanel();
        resultPanel_16.addStyleName("feedback-detail");

        FlowPanel resultPanel_17 = new FlowPanel();
        resultPanel_17.addStyleName("field");

        ElementPanel resultPanel_18 = new ElementPanel("LABEL");
        resultPanel_18.getElement().setInnerHTML(
            "" + i18n.core.gwtctrl_feedback_dialog_detail_stack_and_other());

        other = new TextArea();
        resultPanel_18.add(other);

        resultPanel_17.add(resultPanel_18);

        resultPanel_16.add(resultPanel_17);

        resultPanel_15.add(resultPanel_16);

        x15Tab = new HTML(
            "" + i18n.core.gwtctrl_feedback_dialog_tabtitle_detail());
        tabPanel.add(resultPanel_15, x15Tab);
      }

      resultPanel_2.add(tabPanel);
      // Opens on index 0, the summary tab.
      tabPanel.selectTab(0);
      tabPanel.setAnimationEnabled(false);
    }

    FlowPanel resultPanel_19 = new FlowPanel();
    resultPanel_19.addStyleName("form-buttons");

    // Passing true treats the caption as HTML. The report and ignore anchors look like buttons
    // only through CSS classes.
    report = new Anchor(
        "" + i18n.core.gwtctrl_feedback_dialog_report_button_value(), true);
    report.addStyleName("button");
    report.addClickHandler(new ClickHandler() {
      public void onClick(ClickEvent event) {
        reportClick(event);
      }
    });
    resultPanel_19.add(report);

    ignore = new Anchor("" + i18n.core.gwtctrl_feedback_dialog_ignore_button_value(),
        true);
    ignore.addStyleName("button-cancel");
    ignore.addClickHandler(new ClickHandler() {
      public void onClick(ClickEvent event) {
        ignoreClick(event);
      }
    });
    resultPanel_19.add(ignore);

    throbber = new Throbber();
    resultPanel_19.add(throbber);

    resultPanel_2.add(resultPanel_19);

    // The content panel goes into the form and the form into the root, so the form spans the
    // explanation, both tabs and the buttons.
    form.add(resultPanel_2);

    resultPanel_1.add(form);

    initWidget(resultPanel_1);

    // Must follow initWidget, because the composite has no element to carry a style until its
    // widget is set.
    addStyleName("fm-dialog");
  }

  protected abstract void ignoreClick(ClickEvent event);

  protected abstract void reportClick(ClickEvent event);
}

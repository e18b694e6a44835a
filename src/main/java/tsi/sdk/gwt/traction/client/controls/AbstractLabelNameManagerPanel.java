/*
 * Builds the static widget tree of a two-column editor for label names and forwards every user
 * event to an abstract hook, so all behaviour lives in a subclass. The left column holds a
 * show-inactive toggle, a heading, an empty list container and a throbber. The right column stacks
 * an inspector for one label, a form for adding a new name, and a form for adding labels from a
 * template. The widgets are public fields so a subclass can fill the list, list boxes and
 * inspector and read user input once the constructor has run.
 */
package tsi.sdk.gwt.traction.client.controls;

import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.TextBox;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.traction.client.ui.Throbber;

/**
 * Subclasses must implement all twelve abstract hooks. The constructor only registers listeners
 * and calls none of them, so they first run on user input.
 */
public abstract class AbstractLabelNameManagerPanel extends Composite {

  public CheckBox active;
  public Button add;
  public Button addFromTemplate;
  public TextBox desc;
  public ListBox icon;
  public Image iconPreview;
  /**
   * Holds the heading plus the name, active, description and icon rows of the inspector column.
   */
  public FlowPanel inspector;
  /**
   * Nothing here adds rows, so the list stays empty until a subclass fills it.
   */
  public FlowPanel list;
  /**
   * A FlowPanel used as a text display whose inner HTML starts as a dash.
   */
  public FlowPanel name;
  public TextBox newName;
  /**
   * Empty container below the add button, styled label-name-error.
   */
  public FlowPanel newNameError;
  public CheckBox show_inactive;
  public FlowPanel templateDesc;
  /**
   * Unlike the other list boxes it gets no handlers, so its selection reaches the subclass only
   * when the subclass reads it.
   */
  public ListBox templateLocale;
  public ListBox templateName;
  public Throbber throbber;

  public AbstractLabelNameManagerPanel() {
    // Root of the tree. Child panels are built depth first and each is attached to its parent
    // before initWidget wraps this root.
    FlowPanel resultPanel_1 = new FlowPanel();

    FlowPanel resultPanel_2 = new FlowPanel();
    resultPanel_2.addStyleName("label-names");

    FlowPanel resultPanel_3 = new FlowPanel();
    resultPanel_3.addStyleName("show-inactive");

    show_inactive = new CheckBox("" + i18n.core.Show_Inactive());
    // The check box forwards both key-up and click to separate hooks. The subclass decides how
    // each one affects state.
    show_inactive.addKeyUpHandler(new KeyUpHandler() {
      public void onKeyUp(KeyUpEvent event) {
        show_inactiveKeyUp(event);
      }
    });
    show_inactive.addClickHandler(new ClickHandler() {
      public void onClick(ClickEvent event) {
        show_inactiveClick(event);
      }
    });
    resultPanel_3.add(show_inactive);
    resultPanel_2.add(resultPanel_3);

    // ElementPanel with a tag name gives a bare HTML element. Setting its inner HTML inserts the
    // heading text as markup, not as escaped text.
    ElementPanel resultPanel_4 = new ElementPanel("H2");
    resultPanel_4.getElement().setInnerHTML("" + i18n.core.jsetup_labels_heading());
    resultPanel_2.add(resultPanel_4);

    list = new FlowPanel();
    list.addStyleName("label-list");
    resultPanel_2.add(list);

    // The throbber sits below the list inside the left column.
    throbber = new Throbber();
    resultPanel_2.add(throbber);

    resultPanel_1.add(resultPanel_2);

    FlowPanel resultPanel_5 = new FlowPanel();
    resultPanel_5.addStyleName("label-add-column");

    inspector = new FlowPanel();
    inspector.addStyleName("label-inspector");

    ElementPanel resultPanel_6 = new ElementPanel("H2");
    resultPanel_6.getElement().setInnerHTML("Tag Details");
    inspector.add(resultPanel_6);

    FlowPanel resultPanel_7 = new FlowPanel();
    resultPanel_7.addStyleName("label-name");

    name = new FlowPanel();
    // The dash stays until a subclass replaces this inner HTML.
    name.getElement().setInnerHTML("-");
    resultPanel_7.add(name);

    inspector.add(resultPanel_7);

    FlowPanel resultPanel_8 = new FlowPanel();
    resultPanel_8.addStyleName("label-active");

    active = new CheckBox("" + i18n.core.Active());
    active.addKeyUpHandler(new KeyUpHandler() {
      public void onKeyUp(KeyUpEvent event) {
        activeKeyUp(event);
      }
    });
    active.addClickHandler(new ClickHandler() {
      public void onClick(ClickEvent event) {
        activeClick(event);
      }
    });
    resultPanel_8.add(active);
    inspector.add(resultPanel_8);

    FlowPanel resultPanel_9 = new FlowPanel();
    resultPanel_9.addStyleName("label-desc");

    ElementPanel resultPanel_10 = new ElementPanel("LABEL");
    resultPanel_10.getElement().setInnerHTML("" + i18n.core.Description());
    resultPanel_9.add(resultPanel_10);

    // Only key-up is wired for the description box, so edits reach the subclass on each keystroke.
    desc = new TextBox();
    desc.addKeyUpHandler(new KeyUpHandler() {
      public void onKeyUp(KeyUpEvent event) {
        descKeyUp(event);
      }
    });
    resultPanel_9.add(desc);
    inspector.add(resultPanel_9);

    FlowPanel resultPanel_11 = new FlowPanel();
    resultPanel_11.addStyleName("label-icon");

    ElementPanel resultPanel_12 = new ElementPanel("LABEL");
    resultPanel_12.getElement().setInnerHTML("" + i18n.core.Icon());
    resultPanel_11.add(resultPanel_12);

    // Passing false makes this a single-selection list box.
    icon = new ListBox(false);
    icon.addKeyUpHandler(new KeyUpHandler() {
      public void onKeyUp(KeyUpEvent event) {
        iconKeyUp(event);
      }
    });
    // Both change and key-up are forwarded, the same pair the template list box uses.
    icon.addChangeHandler(new ChangeHandler() {
      public void onChange(ChangeEvent event) {
        iconChange(event);
      }
    });
    resultPanel_11.add(icon);

    // The preview starts as a transparent 16x16 image. Prefetching loads that image into the
    // browser cache up front.
    iconPreview = new Image(
        "/images/transparent16x16.gif");
    Image.prefetch("/images/transparent16x16.gif");
    resultPanel_11.add(iconPreview);
    inspector.add(resultPanel_11);

    resultPanel_5.add(inspector);

    FlowPanel resultPanel_13 = new FlowPanel();
    resultPanel_13.addStyleName("label-add");

    ElementPanel resultPanel_14 = new ElementPanel("H2");
    resultPanel_14.getElement().setInnerHTML(
        "" + i18n.core.jsetup_add_new_label_heading());
    resultPanel_13.add(resultPanel_14);

    newName = new TextBox();
    newName.addKeyUpHandler(new KeyUpHandler() {
      public void onKeyUp(KeyUpEvent event) {
        newNameKeyUp(event);
      }
    });
    resultPanel_13.add(newName);

    // This Button constructor registers the click hook directly. Unlike the check boxes, no key-up
    // hook is added.
    add = new Button("" + i18n.core.Add(), new ClickHandler() {
      public void onClick(ClickEvent event) {
        addClick(event);
      }
    });
    resultPanel_13.add(add);

    newNameError = new FlowPanel();
    newNameError.addStyleName("label-name-error");
    resultPanel_13.add(newNameError);

    resultPanel_5.add(resultPanel_13);

    FlowPanel resultPanel_15 = new FlowPanel();
    resultPanel_15.addStyleName("label-templates");

    ElementPanel resultPanel_16 = new ElementPanel("H2");
    resultPanel_16.getElement().setInnerHTML(
        "" + i18n.core.psetup_categories_add_labels_from_template());
    resultPanel_15.add(resultPanel_16);

    FlowPanel resultPanel_17 = new FlowPanel();
    resultPanel_17.addStyleName("label-template-name");

    ElementPanel resultPanel_18 = new ElementPanel("LABEL");
    resultPanel_18.getElement().setInnerHTML(
        "" + i18n.core.template_selector_label());
    resultPanel_17.add(resultPanel_18);

    // Single-selection list of templates; its change and key-up events go to the template hooks.
    templateName = new ListBox(false);
    templateName.addKeyUpHandler(new KeyUpHandler() {
      public void onKeyUp(KeyUpEvent event) {
        templateNameKeyUp(event);
      }
    });
    templateName.addChangeHandler(new ChangeHandler() {
      public void onChange(ChangeEvent event) {
        templateNameChange(event);
      }
    });
    resultPanel_17.add(templateName);

    // Empty panel next to the template list box, styled label-template-desc.
    templateDesc = new FlowPanel();
    templateDesc.addStyleName("label-template-desc");
    resultPanel_17.add(templateDesc);

    resultPanel_15.add(resultPanel_17);

    FlowPanel resultPanel_19 = new FlowPanel();
    resultPanel_19.addStyleName("label-template-locale");

    ElementPanel resultPanel_20 = new ElementPanel("LABEL");
    resultPanel_20.getElement().setInnerHTML(
        "" + i18n.core.locale_selector_label());
    resultPanel_19.add(resultPanel_20);

    templateLocale = new ListBox(false);
    resultPanel_19.add(templateLocale);

    resultPanel_15.add(resultPanel_19);

    FlowPanel resultPanel_21 = new FlowPanel();
    resultPanel_21.addStyleName("label-template-add");

    // Uses the same Add caption as the new-name button. The two differ only in their handler and
    // section.
    addFromTemplate = new Button("" + i18n.core.Add(), new ClickHandler() {
      public void onClick(ClickEvent event) {
        addFromTemplateClick(event);
      }
    });
    resultPanel_21.add(addFromTemplate);

    resultPanel_15.add(resultPanel_21);

    resultPanel_5.add(resultPanel_15);

    resultPanel_1.add(resultPanel_5);

    // Wraps the finished tree. Composite needs its widget set before it can be attached or styled.
    initWidget(resultPanel_1);
  }

  /**
   * Each hook below receives the raw GWT event from the listener registered in the constructor on
   * the widget of the matching name.
   */
  protected abstract void activeClick(ClickEvent event);

  protected abstract void activeKeyUp(KeyUpEvent event);

  protected abstract void addClick(ClickEvent event);

  protected abstract void addFromTemplateClick(ClickEvent event);

  protected abstract void descKeyUp(KeyUpEvent event);

  /**
   * Called on the icon list box's change event.
   */
  protected abstract void iconChange(ChangeEvent event);

  protected abstract void iconKeyUp(KeyUpEvent event);

  protected abstract void newNameKeyUp(KeyUpEvent event);

  protected abstract void show_inactiveClick(ClickEvent event);

  protected abstract void show_inactiveKeyUp(KeyUpEvent event);

  /**
   * Called on the template list box's change event.
   */
  protected abstract void templateNameChange(ChangeEvent event);

  protected abstract void templateNameKeyUp(KeyUpEvent event);
}

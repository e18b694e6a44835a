/*
 * Builds a form with an empty heading, a type list, name and address fields, an OK button and a
 * cancel link. Every user action is passed to one of four abstract hooks. Pressing Enter in the
 * name or address field calls nameEnter or addressEnter. Clicking OK or cancel calls okClick or
 * cancelClick. The widgets are public fields, so the subclass can set the heading, fill the type
 * list and read the entered values inside its hooks.
 */
package tsi.sdk.gwt.settings.client.controls;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.InlineHTML;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.TextBox;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.ui.ElementPanel;

public abstract class AbstractNewNotificationProfile extends Composite
{
    public TextBox      address;
    public Anchor       cancel;
    public TextBox      name;
    public Button       ok;
    public ElementPanel title;
    public ListBox      type;

    public AbstractNewNotificationProfile()
    {
        FlowPanel container = new FlowPanel();

        FlowPanel box = new FlowPanel();
        box.addStyleName("newnprof-box");

        // An H3 element left empty here; its text is set by whoever uses the subclass.
        title = new ElementPanel("H3");
        box.add(title);

        FlowPanel typeRow = new FlowPanel();
        InlineHTML typeLabel = new InlineHTML(i18n.core.Type() + "");
        typeRow.add(typeLabel);
        // Passing false gives a single-selection drop-down rather than a multi-select list.
        type = new ListBox(false);
        typeRow.add(type);
        box.add(typeRow);

        FlowPanel nameRow = new FlowPanel();
        InlineHTML nameLabel = new InlineHTML(i18n.core.Name() + "");
        nameRow.add(nameLabel);
        name = new TextBox();
        name.addKeyDownHandler(new KeyDownHandler()
        {
            @Override
            public void onKeyDown(KeyDownEvent event)
            {
                // Only Enter is handled; other keys reach the text box as usual.
                if (event.getNativeKeyCode() == KeyCodes.KEY_ENTER)
                {
                    // Stops the browser's default Enter action before the hook runs, so the hook
                    // alone decides what Enter does.
                    event.preventDefault();
                    nameEnter(event);
                }
            }
        });
        nameRow.add(name);
        box.add(nameRow);

        FlowPanel addressRow = new FlowPanel();
        InlineHTML addressLabel = new InlineHTML(i18n.core.Address() + "");
        addressRow.add(addressLabel);
        address = new TextBox();
        address.addKeyDownHandler(new KeyDownHandler()
        {
            @Override
            public void onKeyDown(KeyDownEvent event)
            {
                if (event.getNativeKeyCode() == KeyCodes.KEY_ENTER)
                {
                    event.preventDefault();
                    addressEnter(event);
                }
            }
        });
        addressRow.add(address);
        box.add(addressRow);

        FlowPanel buttons = new FlowPanel();
        ok = new Button(i18n.core.OK() + "", new ClickHandler()
        {
            @Override
            public void onClick(ClickEvent event)
            {
                okClick(event);
            }
        });
        buttons.add(ok);
        // The true flag makes the anchor treat the translated text as HTML.
        cancel = new Anchor(i18n.core.Cancel() + "", true);
        cancel.addClickHandler(new ClickHandler()
        {
            @Override
            public void onClick(ClickEvent event)
            {
                cancelClick(event);
            }
        });
        buttons.add(cancel);
        box.add(buttons);

        container.add(box);

        // Must come before addStyleName, because a Composite has no element to style until
        // initWidget has wrapped the container.
        initWidget(container);

        addStyleName("newnprof");
    }

    /**
     * Called on Enter in the address field, after the default key action was prevented.
     */
    protected abstract void addressEnter(KeyDownEvent event);

    protected abstract void cancelClick(ClickEvent event);

    /**
     * Called on Enter in the name field, after the default key action was prevented.
     */
    protected abstract void nameEnter(KeyDownEvent event);

    protected abstract void okClick(ClickEvent event);
}

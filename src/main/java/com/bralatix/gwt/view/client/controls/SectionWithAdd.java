/*
 * Extends Section with an "add" link and an add-form dialog. render reads "add", "addform" and
 * "addformprops" from ViewData, and clicking the add-form control opens a FormDialog with the
 * collected properties.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.event.dom.client.ClickEvent;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.view.client.rpc.ViewData;

import java.util.HashMap;

public class SectionWithAdd extends Section
{
    /**
     * A null form name means no add form is configured, and initFormProps then keeps formProps
     * null.
     */
    private String formName             = null;
    private HashMap<String, String> formProps = null;
    private HashMap<String, String> formDefaults = null;
    
    private final HashMap<String, String> formProps()
    {
        return this.formProps;
    }
    
    private final HashMap<String, String> formDefaults()
    {
        return this.formDefaults;
    }
    
    public final void setAdd(String url)
    {
        // A null or empty URL hides the link.
        if (url != null && url.length() > 0)
        {
            add.setHref(url);
            add.setVisible(true);
        }
        else add.setVisible(false);
    }
    
    public final void setAddForm(String form, String formPropsToken)
    {
        if (form != null && form.length() > 0)
        {   
            this.formName = form;
            
            addform.setVisible(true);
            
            initFormProps(formPropsToken);
        }
        else
        {
            this.formName = null;
            
            addform.setVisible(false);
            
            initFormProps(null);
        }
    }
    
    private final void initFormProps(String formPropsToken)
    {
        // With no add form configured, the props stay null.
        if (this.formName == null)
        {
            this.formProps = null;
            return;
        }

        // The token is parsed as a URL fragment by prefixing "#". Its parameter map is copied into
        // a new HashMap, so the puts below work on the copy; a null token gives an empty map.
        this.formProps = formPropsToken == null ? new HashMap<String, String>()
            : new HashMap<String, String>(ViewState.fromUrl("#" + formPropsToken).getParameterMap());
        this.formDefaults = null;

        // These fixed entries overwrite any keys of the same name that came from the token.
        this.formProps.put("form", this.formName);
        this.formProps.put("refreshOnPost", "true");
        this.formProps.put("onsave", "rv");
    }

    @Override
    public void render(ViewData view)
    {
        // Section.render hides add and addform first, so the two calls below show them again only
        // when they are configured.
        super.render(view);
        
        setAdd(view.getProperty("add"));
        setAddForm(view.getProperty("addform"), view.getProperty("addformprops"));
        
        edit.setVisible(false);
    }
    
    @Override
    public void addformClick(final ClickEvent event)
    {
        // The control is visible only when a form is configured, which is when formProps has been
        // built.
        FormDialog.createFormDialog(formProps(), formDefaults()).render();
    }
}

/*
 * Builds the form side of a GWT RPC view tag. evalChildren makes sure a form definition is current
 * in the scope before nested tags run: a named form is loaded with its schema, and a blank name
 * gets an empty definition. When no form is named, modifyViewData calls getFormData. getFormData
 * merges "default-" view properties with submitted request values, registers each child view as a
 * field on the current definition, and runs data providers over the result. createUniqueId hands
 * out ids from a per-scope base and counter.
 */
package com.bralatix.gwt.rpc.tag;

import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.forms.server.FormsServiceUtil;
import com.bralatix.gwt.traction.RpcFactory;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.RequestData;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.data.FormFactory;
import com.bralatix.sdk.data.schema.Schema;
import com.bralatix.sdk.props.GetPropStore2;
import com.bralatix.sdk.props.GetProperty2;
import com.bralatix.sdk.props.MapPropertyStore;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.FieldTag;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import tsi.config.ConfigurationManager;
import tsi.config.Configuration_;
import tsi.sdk.data.FormDefinition_;

public final class GwtRpcForm
    extends GwtRpcView
{
    //-------------------------------------------------------------------------
    // Data
    //-------------------------------------------------------------------------
    private static final String     KEY_FORMDATA = "formdata";



    //-------------------------------------------------------------------------
    // Utility - Create Unique ID
    //-------------------------------------------------------------------------
    private static final String     BASE = "-id-base";
    /**
     * Global variable names under which createUniqueId keeps its base and its running counter
     * between calls on the same scope.
     */
    private static final String     PART = "-id-part";

    /**
     * Each call returns base-counter and then stores counter+1. The base is the millisecond clock
     * at the first call in the scope, so calls return "B-0", then "B-1", and so on.
     */
    public static final String      createUniqueId (Scope scope)
    {
        String base = (String)scope.getGlobalVariable(BASE);
        if (base == null)
        {
            base = String.valueOf(System.currentTimeMillis());
            scope.setGlobalVariable(BASE, base);
        }
        
        String partStr = (String)scope.getGlobalVariable(PART);
        // The stored counter is a string, and 0 is passed as the fallback when reading it.
        int part = NativeTypeConversion.string2int(partStr, 0);
        scope.setGlobalVariable(PART, String.valueOf(part+1));

        StringBuilder sb = new StringBuilder();
        sb
            .append(base)
            .append('-')
            .append(part);

        return sb.toString();
    }
    
    
    
    @Override
    public String           getName (Scope scope)
    {
        return getAttributeValue("name", scope, "HtmlForm");
    }
    
    
    
    //-------------------------------------------------------------------------
    // GwtRpcView
    //-------------------------------------------------------------------------
    public void             modifyViewData (Scope scope,
                                            ViewData parent, PrintWriter pout,
                                            ViewData data, PrintWriter out)
        throws IOException
    {
        // Only forms with no "form" attribute get generated form data, so formName is blank
        // whenever getFormData is reached from here.
        String formName = getAttributeValue("form", scope);
        if (StringUtils.isBlank(formName))
        {
            //  generate the form data for dynamic forms
            data.addContent(KEY_FORMDATA, getFormData(scope, data, formName));
        }
    }
    
    



    /** This method makes sure a Form Definition is available to the nested
     * Children tags and then evaluates them.
     * <p>
     * 
     * @param scope
     *            The current execution context.
     * @param out
     *            The output device
     */
    public final void       evalChildren (Scope scope, PrintWriter out)
        throws IOException
    {
        // A definition already set by an enclosing tag is reused, so nested forms share it instead
        // of loading their own.
        FormDefinition_ fdef = (FormDefinition_)FieldTag.getCurrentFormDefinition(scope);
        
        if (fdef == null)
        {
            //  Attempt to retrieve the Form Definition
            fdef = getFormDefinition(scope);
            
            //  If a Form Definition could be retrieved
            if (fdef != null)
            {
                //  Set the FormDefinition
                FieldTag.setCurrentFormDefinition(scope, fdef);
            }
        }
        
        // Children run even when no definition could be loaded, in which case they see whatever
        // the scope already holds.
        super.evalChildren(scope, out);
    }




    private final FormDefinition_
                        getFormDefinition (Scope scope)
        throws ConfigurationException
    {
        // Returns null, after logging a warning, when the named factory or its schema cannot be
        // found. A blank name never returns null.
        String formName = getAttributeValue("form", scope);
        
        //  Create the default form -- if one was not named
        if (StringUtils.isBlank(formName))
        {
            // The empty form gets a configuration with an empty name and no entries, so the
            // definition has a factory to refer to.
            FormFactory form = new FormFactory();
            form.setConfiguration(new Configuration_("", new HashMap<String,String>()));
            //  Return an empty form
            return FormDefinition_.createInstance(scope.getContext(),
                                                  form,
                                                  SimpleProperties.emptyReadOnlyPropStore2(),
                                                  Schema.createEmpty());
        }
        
        //  Retrieve the form
        FormFactory form = ConfigurationManager.getDataFactory().getFormFactory(formName);
        if (form == null)
        {
            Debug.logWarning("gwt.rpc.form: Could not find a FormFactory named '" + formName + "'.");
            return null;
        }
        
        //  The current view's properties bootstrap the form
        GetProperty2 bags = RpcFactory.fromGetProperty2(getOrCreateCurrentView(scope));
        
        //  Retrieve the Form's schema
        Schema schema = ConfigurationManager.getDataFactory().getSchema(scope.getContext(), form, bags, scope.getCurrentUser());
        if (schema == null)
        {
            Debug.logWarning("gwt.rpc.form: Found a FormFactory named '" + form + "', but could not retrieve/generate a schema.");
            return null;
        }

        // The definition reads its properties through the same bags used to build the schema, so
        // both see the current view's properties.
        return FormDefinition_.createInstance(scope.getContext(),
                                              form,
                                              new GetPropStore2(bags),
                                              schema);
        
    }



    /**
     * Relies on a form definition being current in the scope, as evalChildren installs one,
     * because definition.addField is called on it without a null check.
     */
    protected FormData getFormData(Scope scope, ViewData data, String formName) {
        //  The form properties come from the ViewData
        HashMap<String, String> formprops = data.getProperties();
        HashMap<String, String> values = new HashMap<String, String>();
        HashMap<String, ArrayList<ViewContent>> attrs = new HashMap<String, ArrayList<ViewContent>>();

        Context context = scope.getContext();
            // Include all ViewData properties starting with "default-"
            //  Identify the default values
            String prefix = "default-";
            // The prefix is stripped, so "default-color" with value "red" becomes values["color"]
            // = "red".
            int prefixLen = prefix.length();
            for (String name : data.getPropertyNames())
            {
                if (name.startsWith(prefix))
                    values.put(name.substring(prefixLen), data.getProperty(name));
            }

        // Now, copy over all submitted values
        RequestData reqdata = context.getRequest().getRequestData();
        // Request values are copied after the defaults and overwrite them. A submitted color=blue
        // replaces the default red from the example above.
        for (String name : reqdata.getPropertyNames())
        {
            values.put(name, reqdata.getProperty(name));
        }

        List<Field> rootss = new ArrayList<Field>();
        FormDefinition definition = FieldTag.getCurrentFormDefinition(scope);
        // Each child content is cast to ViewData and turned into a Field. A child that raises
        // ConfigurationException is logged and skipped, and the remaining children are still
        // processed.
        for (ViewContent child : data.getContent())
        {
            try
            {
                Field field = FormsServiceUtil.getFieldFromViewData((ViewData)child);
                // Adds the field to the shared scope definition, so later tags using that
                // definition see it too.
                definition.addField(context, field);
                rootss.add(field);
            }
            catch (ConfigurationException e)
            {
                Debug.logWarning(Debug.forms,
                                 e,
                                 "Unexpected problem attempting to load the field from " + child);
            }
        }
        
        //  Create a properties store from the Map of properties
        MapPropertyStore propstore = new MapPropertyStore("formprops", formprops);

        // values, attrs, the form properties and the definition go to the data providers together.
        // The same values and attrs maps are then placed in the returned FormData.
        FormsServiceUtil.applyDataProviders(context,
                                            values, attrs, propstore,
                                            definition);
        
        Debug.forms.println("HTML FormData for ", formName);

        // Only the values and attrs slots are filled, and every other constructor argument is
        // passed as null.
        return new FormData(null,
                            values,
                            attrs,
                            null,
                            null,
                            null
                            );
    }
}

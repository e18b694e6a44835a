package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionSecurityException;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.Debug;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * SDL tag that sets properties in a PropStore and commits the changes.
 * 
 */
public class PropStoreSet
    extends PropStoreTag
{
    public PropStoreSet(Configuration config)
    {
        super(config);
    }

    /**
     * Special attribute that controls behavior when the user has insufficient rights to the PropStore(s).
     * Valid values are 'ignore', or 'error'. The default is to redirect to login page.
     */
    public static final String ATTR_DENIED = "_denied";

    /**
     * Special attribute that controls behavior when the PropStore cannot be changed for other reasons.
     */
    public static final String ATTR_FAILURE = "_failure";

    /**
     * Special attribute named 'propertyNames'.<br>
     * The value is a comma separated list of all the propertyNames to be changed. The number of names in this list must
     * match the number of values listed in the optional attribute named propertyValues. If this attribute is not found,
     * or if propertyValues is missing, this processing is skipped.
     */
    public static final String ATTR_PROPERTY_NAMES = "propertyNames";

    /**
     * Special attribute named 'propertyValues'. <br>
     * The value is a comma separated list of all the propertyValues to be set. The number of values in this list must
     * match the number of names listed in the required attribute named propertyNames. If this attribute is not found,
     * or if propertyNames is missing, this processing is skipped.
     */
    public static final String ATTR_PROPERTY_VALUES = "propertyValues";

    /**
     * List of reserved attribute names.
     */
    private static final List<String> RESERVED_ATTRIBUTE_NAMES = Arrays.asList(
            ATTR_DENIED, ATTR_FAILURE, ATTR_PROPERTY_NAMES, ATTR_PROPERTY_VALUES);

    /**
     * Returns false when the store is denied or the commit fails; only a failed commit with
     * _failure set to "error" throws.
     */
    @Override
    public boolean isTrue(Scope scope)
    {
        PropStore store = null;
        try
        {
            store = getPropertyStore(scope);
        }
        catch (AuthenticationException ae)
        {
            // Authentication failure short-circuits before any property is written.
            return handlePropertyStoreDenied(scope, ae);
        }
        boolean successfullyCommited = applyChanges(scope, store);
        // The "error" setting is read from _failure here.
        if (!successfullyCommited
            && "error".equals(getAttributeValue(ATTR_FAILURE, scope, null)))
        {
            throw new TractionRuntimeException(
                "Unable to commit changes to the PropStore "
                    + store.getName());
        }
        else
        {
            Debug.sdltag.println("Successfully applied changes in PropStoreSet.");
        }
        return successfullyCommited;
    }

    /**
     * With "ignore" the failure is only logged; any other value, including none, sends the login
     * prompt. Always returns false.
     */
    protected boolean handlePropertyStoreDenied(Scope scope,
        AuthenticationException e)
    {
        if ("ignore".equals(getAttributeValue(ATTR_DENIED, scope, null)))
        {
            Debug.sdltag.println("Ignoring AuthenticationException in PropStoreSet.");
            Debug.sdltag.printStackTrace(e);
        }
        else
        {
            Debug.sdltag.println("Bailling on AuthenticationException in PropStoreSet.");
            TractionSecurityException.sendLoginPrompt(e, scope.getContext());
        }
        return false;
    }

    /**
     * Apply the changes.
     * 
     * @param scope
     * @param store
     * @return true upon success.
     */
    protected boolean applyChanges(Scope scope, PropStore store)
    {
        // Names and values are paired in order; extra entries in the longer list are dropped, e.g.
        // 3 names and 2 values set only 2 properties.
        Attribute namesAttr = getAttributeByName(ATTR_PROPERTY_NAMES);
        Attribute valuesAttr = getAttributeByName(ATTR_PROPERTY_VALUES);

        if (namesAttr != null && valuesAttr != null)
        {
            List<String> names = new ArrayList<String>();
            List<String> values = new ArrayList<String>();
            NativeTypeConversion.stringToList(namesAttr.eval(scope), names);
            NativeTypeConversion.stringToList(valuesAttr.eval(scope), values);
            Iterator<String> nameIter = names.iterator();
            Iterator<String> valueIter = values.iterator();
            while (nameIter.hasNext() && valueIter.hasNext())
            {
                store.putProperty(nameIter.next(), valueIter.next());
            }
        }

        // Every non-reserved attribute is written as a property after the paired lists, so it
        // overwrites a same-named pair entry.
        for (Attribute a : getAttributes())
        {
            String n = a.getName();
            if (!RESERVED_ATTRIBUTE_NAMES.contains(n))
            {
                store.putProperty(n, a.eval(scope));
            }
        }

        int commitCode = store.commitChanges(scope.getContext().getSdkFactory().createAdminRecord());

        // A commit code of 1 means the changes were not committed
        Debug.sdltag.println("PropStoreSet: commitChanges for ", store,
            " returned ", commitCode);
        // Only code 1 counts as failure; any other code is treated as success.
        if (commitCode == 1)
        {
            return false;
        }
        return true;
    }
}

/*
 * Runs a property-store update as a boolean SDL tag: isTrue fetches a PropStore from a cached
 * PropStoreProvider, lets the subclass's applyChanges feed name/value pairs from the tag's
 * attributes into it through forEachProperty, and commits only if a change was reported. A missing
 * store, a denied store, or a commit code other than 0 or 2 makes the tag false, with "_denied"
 * and "_failure" choosing whether a login prompt is sent or an exception thrown. Subclasses supply
 * the per-pair action and may reserve extra attribute names.
 */
package com.bralatix.sdk.props.tag;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionSecurityException;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;
import com.bralatix.sdk.util.SimpleObjectCache;
import com.bralatix.sdk.util.log.Debug;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.function.ToBooleanBiFunction;

public abstract class PropStoreTag extends BooleanScopeTag
{
    /** Property name used to override the PropStoreProvider lookup, if you want. */
    public static final String PROP_NAME_PROP_STORE_PROVIDER = "propstoreprovider";

    /** Specifies action on an AuthenticationException; "ignore" skips the login prompt, the tag returns false either way. */
    public static final String ATTR_DENIED = "_denied";

    /** Specifies action on a failed commit; "error" throws, otherwise the tag returns false. */
    public static final String ATTR_FAILURE = "_failure";

    /**
     * The "propertyNames" (group) attribute, with the value being
     * the comma-separated list of propert(y-names) for this tag
     */
    public static final String ATTR_PROPERTY_NAMES = "propertyNames";

    public static final String ATTR_PROPERTY_VALUES = "propertyValues";

    /**
     * Attribute names that control the tag; forEachProperty never passes these on as properties.
     */
    protected static final Set<String> RESERVED_ATTRIBUTE_NAMES = ImmutableSet.of(ATTR_DENIED, ATTR_FAILURE, ATTR_PROPERTY_NAMES, ATTR_PROPERTY_VALUES);

    /**
     * One cache shared by all PropStoreTag subclasses; the "propstoreprovider" value can select
     * the provider class.
     */
    private static final SimpleObjectCache<PropStoreProvider> providers = new SimpleObjectCache<>(PropStoreProvider.class, PROP_NAME_PROP_STORE_PROVIDER);

    public static final PropStoreProvider getOrLoadProvider(final Configuration config)
    {
        return providers.getOrLoadProvider(config);
    }

    public static final void clearCachedData()
    {
        providers.clear();
    }

    public PropStoreTag(final Configuration config)
    {
        super(config);
        // The returned provider is discarded; the call only makes the lookup happen when the tag
        // is built, and each evaluation repeats it through provider().
        provider();
    }

    public final PropStore getPropertyStore(final Scope scope) throws AuthenticationException
    {
        return this.provider().getPropertyStore(this, scope);
    }

    @Override
    public final boolean isTrue(final Scope scope)
    {
        final PropStore store;

        try
        {
            store = this.getPropertyStore(scope);
            if (store == null)
            {
                // No store means nothing can be applied: the tag is false and no attribute is
                // evaluated.
                return false;
            }
        }
        catch (AuthenticationException ae)
        {
            // The handler may send a login prompt, but the tag is false whether or not it does.
            this.handlePropertyStoreDenied(scope, ae);

            return false;
        }

        final boolean hadChanges = this.applyChanges(scope, store);

        if (hadChanges)
        {
            // Reached only when applyChanges reported at least one change; the commit is
            // attributed to an admin record from the scope's SDK factory.
            final int commitCode = store.commitChanges(scope.getContext().getSdkFactory().createAdminRecord());

            // 0: nothing was committed, 2: changes committed, anything else is a failure
            switch (commitCode)
            {
                case 0:
                    Debug.sdltag.println(this, " applied no changes to ", store);
                    return true;

                case 2:
                    Debug.sdltag.println(this, " applied changes to ", store);
                    return true;
                // Any other code, for example 1 or -1, counts as a failure.
                default:
                    Debug.sdltag.println(this, " failed to apply changes to ", store);

                    handleApplyChangesFailure(scope, store);
                    return false;
            }

        }

        Debug.sdltag.println(this, " no changes to apply to ", store);

        // With no reported change the commit is skipped entirely and the tag still counts as
        // successful.
        return true;
    }

    protected void handlePropertyStoreDenied(final Scope scope, final AuthenticationException e)
    {
        final String denied = this.getAttributeValue(PropStoreTag.ATTR_DENIED, scope);

        // Only the exact value "ignore" suppresses the prompt; an absent or different value sends
        // it.
        if ("ignore".equals(denied))
        {
        	Debug.sdltag.println( "Ignoring AuthenticationException in PropStoreSet.");
            Debug.sdltag.printStackTrace(e);
        }
        else
        {
        	Debug.sdltag.println( "Bailling on AuthenticationException in PropStoreSet.");

        	TractionSecurityException.sendLoginPrompt(e, scope.getContext());
        }
    }

    protected void handleApplyChangesFailure(final Scope scope, final PropStore store)
    {
        final String failed = this.getAttributeValue(PropStoreTag.ATTR_FAILURE, scope);

        // Only the exact value "error" throws; otherwise isTrue just returns false.
        if ("error".equals(failed))
        {
            throw new TractionRuntimeException("Unable to commit changes to the PropStore " + store);
        }
    }

    /**
     * The return value decides whether isTrue commits, so it should be true only if something
     * changed.
     */
    protected abstract boolean applyChanges(final Scope scope, final PropStore store);

    protected final boolean forEachProperty(final Scope scope, final ToBooleanBiFunction<String, String> apply)
    {
        final Attribute namesAttr = getAttributeByName(ATTR_PROPERTY_NAMES);
        final Attribute valuesAttr = getAttributeByName(ATTR_PROPERTY_VALUES);

        boolean changed = false;

        // Both group attributes must be present for the paired lists to be used; if only one is
        // given, it is skipped here and, being reserved, skipped again below.
        if (namesAttr != null && valuesAttr != null)
        {
            final List<String> names = new ArrayList<>();
            final List<String> values = new ArrayList<>();

            NativeTypeConversion.stringToList(namesAttr.eval(scope), names);
            NativeTypeConversion.stringToList(valuesAttr.eval(scope), values);

            Iterator<?> nameIter = names.iterator();
            Iterator<?> valueIter = values.iterator();
            // Pairs by position and stops at the shorter list: names "a,b,c" with values "1,2"
            // apply a=1 and b=2 and drop c.
            while (nameIter.hasNext() && valueIter.hasNext())
            {
                final boolean result = apply.applyAsBoolean((String) nameIter.next(), (String) valueIter.next());
                if (result && !changed)
                {
                    changed = true;
                }
            }
        }

        final Set<String> reservedAttributeNames = new HashSet<>(RESERVED_ATTRIBUTE_NAMES);

        reservedAttributeNames.addAll(this.getCustomReservedAttributeNames(scope));

        /* Loop through the remaining attributes */
        for (Attribute a : this.getAttributes())
        {
            final String attrName = a.getName();
            if (!reservedAttributeNames.contains(attrName))
            {
                // Every other attribute becomes a property named after itself, with its evaluated
                // value; these run after the group pairs.
                final boolean result = apply.applyAsBoolean(attrName, a.eval(scope));
                if (result && !changed)
                {
                    changed = true;
                }
            }
        }

        return changed;
    }

    protected Set<String> getCustomReservedAttributeNames(final Scope scope)
    {
        return ImmutableSet.of();
    }

    protected final PropStoreProvider provider()
    {
        return getOrLoadProvider(this.getConfiguration());
    }
}

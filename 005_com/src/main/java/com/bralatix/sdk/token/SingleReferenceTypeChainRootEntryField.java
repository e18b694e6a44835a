package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.props.SimpleProperties;

import java.io.PrintWriter;

/**
 * An {@link EntryField} implementation that resolves to the chain root
 * {@link Entry} by traversing a single reference type, identified by the
 * configured verb.
 *
 * <p>
 * <b>Configuration</b><br>
 * The default configuration for this {@code EntryField} includes the following
 * properties in the highlighted namespace:
 * <dl>
 * <dt><tt>[...].verb</tt></dt>
 * <dd>The verb/type of the reference to traverse. This property is required
 * (i.e. it does not have a default value)</dd>
 * <dt><tt>[...].direction</tt></dt>
 * <dd>The direction in which the reference should be traversed. Defaults to
 * {@code 2}.</dd>
 * </dl>
 */
public final class SingleReferenceTypeChainRootEntryField extends
        ReferenceChainRootEntryField
{

    // ----------------------------------------------------------------------
    // Constants

    private static final String PROP_NAME_VERB = "verb";
    /**
     * direction is optional and defaults to 2; verb has no default.
     */
    private static final String PROP_NAME_DIRECTION = "direction";

    // ----------------------------------------------------------------------
    // Variables

    private volatile String verb;
    /**
     * Both fields are volatile and written in setConfiguration, so a thread calling getReferences
     * afterwards sees the new configuration.
     */
    private volatile int direction;

    // ----------------------------------------------------------------------
    // Constructors

    /**
     * Creates an empty, unconfigured instance of this {@code EntryField}.
     */
    public SingleReferenceTypeChainRootEntryField()
    {
    }

    // ----------------------------------------------------------------------
    // Configuration

    @Override
    public final boolean validateConfiguration( final Configuration config,
            final PrintWriter errorStream )
    {
        // Only verb is checked; direction is not validated.
        if( requireNonEmptyProperty( PROP_NAME_VERB, config, errorStream ) )
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    public final void setConfiguration( final Configuration config )
    {
        // The superclass configuration is set before the fields are read, so the stored
        // configuration and the fields come from the same config.
        super.setConfiguration( config );
        this.verb = SimpleProperties.loadString( config, PROP_NAME_VERB );
        this.direction = SimpleProperties.loadInt( config, PROP_NAME_DIRECTION,
                2 );
    }

    // ----------------------------------------------------------------------

    @Override
    protected final ReferenceIterator getReferences( final Entry entry,
            final int depth )
    {
        // The depth parameter is ignored; every step of the chain follows the same verb and
        // direction.
        return entry.getReferences().getReferences( verb, direction );
    }

}
// end of SingleReferenceTypeChainRootEntryField

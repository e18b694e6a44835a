package com.bralatix.audit.token;

import com.bralatix.audit.AuditUtil;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.token.AssociatedEntryField;

/**
 * An entry field for the scheduled events of an audit profile.
 * <p>
 * Value = the scheduled events for the audit profile.
 */
public final class ProfileNextEventsEntryField
    extends AssociatedEntryField
{

    public ProfileNextEventsEntryField( final Configuration configuration )
    {

        super( configuration );
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    protected final EntrySet getAssociatedEntries( final Entry entry )
    {

        // The associated entries are exactly the scheduled events that AuditUtil returns for the
        // profile entry.
        return AuditUtil.getScheduledEventsForProfile( entry );
    }
}

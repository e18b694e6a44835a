package core.traction.journal.record;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * An entry multi-reclassification record -- created when tags are applied
 * to multiple entries.  Its details hold the tags that were added, removed
 * or replaced and the list of entries that were modified, tracked in a
 * single journal record.
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public class MultiReclassifyRecord extends EntryRecord
{
    /**
     * Holds every tag change and affected entry for the whole batch in one record.
     */
    public MultiReclassifyDetails details;

    @Override
    public Type getType()
    {
        return Type.MULTI_RECLASSIFY;
    }
}

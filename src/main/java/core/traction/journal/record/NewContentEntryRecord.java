/*
 * Journal record for creating a content entry, which JAXB can read and write as a root element.
 */
package core.traction.journal.record;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement
public final class NewContentEntryRecord extends ContentEntryRecord
{

    public NewContentEntryRecord()
    {
        // Each construction, including JAXB's, presets the inherited type code.
        entryType = 100;
    }

    @Override
    public final Type getType()
    {
        return Type.CONTENT_ENTRY_CREATION;
    }
}

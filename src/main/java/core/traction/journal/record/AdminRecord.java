/*
 * Empty abstract JournalRecord subtype, mapped for JAXB with field access, that adds no fields or
 * behavior.
 */
package core.traction.journal.record;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class AdminRecord extends JournalRecord {

}

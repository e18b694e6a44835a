/**
 * Makes JAXB bind fields rather than accessors for types in this package.
 */
@XmlAccessorType(XmlAccessType.FIELD)
package core.traction.journal.content.token;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

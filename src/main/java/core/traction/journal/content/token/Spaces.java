/*
 * A Text subtype for runs of whitespace; it adds only constructors and takes all behaviour from
 * Text.
 */
package core.traction.journal.content.token;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public class Spaces extends Text {

    public Spaces() { }

    public Spaces(String text) {
        super(text);
    }
}

/*
 * Abstract JAXB-mapped base for journal content tokens: subclasses supply an SDK token and a
 * renderer, and apply hands the token to a parser.
 */
package core.traction.journal.content.token;

import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.token.TokenRendererSet;

import core.traction.journal.content.parser.Parser;
import core.traction.journal.content.parser.RawEntry;
import core.traction.journal.content.parser.RawItem;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class Token {
    /**
     * Fully qualified because the SDK type shares this class's simple name.
     */
    public abstract com.bralatix.sdk.token.Token getToken(ItemRenderer rend);

    public abstract TokenRenderer getRenderer(TokenRendererSet set);

    public <E extends RawEntry, I extends RawItem> Token apply(Parser<E, I> parser, E rawEntry, I rawItem) {
        return parser.processToken(this, rawEntry, rawItem);
    }
}

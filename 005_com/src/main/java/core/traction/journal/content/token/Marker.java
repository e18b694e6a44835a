/*
 * Token that marks a numbered position in content; it is drawn by the set's marker renderer and
 * handed to the parser's processMarker. It serves as its own render-time token and has no
 * properties. Its text is its rapid selector form, except for id 0, whose text is empty.
 */
package core.traction.journal.content.token;

import com.bralatix.sdk.token.TextToken;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.token.TokenRendererSet;

import core.traction.journal.content.parser.Parser;
import core.traction.journal.content.parser.RawEntry;
import core.traction.journal.content.parser.RawItem;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A token used to inject a marker into content. A marker
 * with an id of 0 is guaranteed to have empty text.
 *
 *
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public class Marker extends Token implements TextToken
{
    /**
     * Stays -1 when the token is built with the no-argument constructor. JAXB sets it directly
     * because access is by field.
     */
    protected int id = -1;

    public Marker() {}

    public Marker(int id)
    {
        this.id = id;
    }

    public int getId()
    {
        return id;
    }

    @Override
    public String getName()
    {
        return "marker";
    }

    @Override
    public String getText()
    {
        // Id 0 keeps the empty-text rule stated on the class, and any other id gives the rapid
        // selector form.
        return id == 0 ? "" : getRapidSelectorFormat();
    }

    @Override
    public String getRapidSelectorFormat()
    {
        // A 0 is written before the id, so id 7 gives [[07]] and id -1 gives [[0-1]].
        return "[[0" + id + "]]";
    }

    @Override
    public TokenRenderer getRenderer(TokenRendererSet set)
    {
        return set.marker;
    }

    @Override
    public com.bralatix.sdk.token.Token getToken(ItemRenderer rend)
    {
        return this;
    }

    @Override
    public String getProperty(String name)
    {
        return null;
    }

    @Override
    public String[] getPropertyNames()
    {
        return new String[0];
    }

    @Override
    public <E extends RawEntry, I extends RawItem> Token apply(Parser<E, I> parser, E rawEntry, I rawItem)
    {
        return parser.processMarker(this, rawEntry, rawItem);
    }
}

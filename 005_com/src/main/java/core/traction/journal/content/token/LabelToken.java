/*
 * Content token for a label, stored by its numeric id (catid), which looks up the label name
 * through Engine.atoms each time the name is needed. The token serves as its own render-time
 * token, is drawn by the set's label renderer, and hands itself to the parser's processLabelToken
 * when a parser is applied. Its only property, labelname, is the label's rapid selector form.
 */
package core.traction.journal.content.token;

import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.token.TokenRendererSet;

import core.traction.Engine;
import core.traction.journal.content.parser.Parser;
import core.traction.journal.content.parser.RawEntry;
import core.traction.journal.content.parser.RawItem;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Base <code>LabelToken</code> implementation.
 *
 *
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public class LabelToken extends Token implements com.bralatix.sdk.token.LabelToken
{
    /**
     * Stays -1 when the token is built with the no-argument constructor. JAXB sets it directly
     * because access is by field.
     */
    protected long catid = -1;
    
    public LabelToken() {}
    
    public LabelToken(long catid)
    {
        this.catid = catid;
    }

    @Override
    public com.bralatix.sdk.token.Token getToken(ItemRenderer rend)
    {
        return this;
    }

    @Override
    public String getRapidSelectorFormat()
    {
        // Formats without a project context and leaves the formatting to the label name.
        return getRapidSelectorFormat(null);
    }

    @Override
    public String getRapidSelectorFormat(Project context)
    {
        return getLabelName().getRapidSelectorFormat(context);
    }
    
    public long getCatId()
    {
        return catid;
    }
    
    public void setCatId(long catid)
    {
        this.catid = catid;
    }

    @Override
    public LabelName getLabelName()
    {
        // The name is looked up on each call rather than cached in the token.
        return Engine.atoms.getLabelName(catid);
    }
    
    @Override
    public String getName()
    {
        return "label";
    }

    @Override
    public String getProperty(String name)
    {
        if("labelname".equals(name))
            return getRapidSelectorFormat();
        return null;
    }
    
    @Override
    public String[] getPropertyNames()
    {
        return new String[]{"labelname"};
    }
    
    @Override
    public TokenRenderer getRenderer(TokenRendererSet set)
    {
        return set.label;
    }

    @Override
    public <E extends RawEntry, I extends RawItem> Token apply(Parser<E, I> parser, E rawEntry, I rawItem)
    {
        return parser.processLabelToken(this, rawEntry, rawItem);
    }

    @Override
    public String toString()
    {
        // Shows the label's name with a null project, or ? when the name is missing or invalid,
        // followed by the id. For example, catid 12 with no valid label gives ? (12).
        LabelName ln = getLabelName();
        StringBuilder n = new StringBuilder();
        if(ln != null && ln.isValid())
            n.append(ln.getName(null));
        else
            n.append("?");
        n.append(" (").append(catid).append(')');
        return n.toString();
    }
}

/*
 * Token that points at a label by its numeric id and resolves the label name from the engine's
 * atom store whenever it is needed: for printing, for the "labelname" property and for toString.
 * It is its own SDK token, and the parser handles it through processLabelToken.
 */
package core.traction.journal.content.token;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.token.TokenRendererSet;
import com.bralatix.sdk.util.IOUtil;

import core.traction.Engine;
import core.traction.journal.content.parser.Parser;
import core.traction.journal.content.parser.RawEntry;
import core.traction.journal.content.parser.RawItem;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.Set;

@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public class LabelToken extends Token implements com.bralatix.sdk.token.LabelToken {

    /**
     * -1 until set by the constructor or setCatId.
     */
    protected long catid = -1;

    public LabelToken() {
    }

    public LabelToken( final long catid ) {
        this.catid = catid;
    }

    @Override
    public com.bralatix.sdk.token.Token getToken( final ItemRenderer rend ) {
        return this;
    }

    @Override
    public boolean printRapidSelectorFormat( final TokenContext tokenContext, final Appendable out ) {
        final String rsFormat = getRapidSelectorFormattedLabel(null);
        if ( rsFormat == null ) {
            return false;
        } else {
            IOUtil.runIOOperationSafe( () -> tokenContext.applyOutputTextFormat( out ).append( rsFormat ) );
            return true;
        }
    }

    @Override
    public String getRapidSelectorFormattedLabel( final Project context ) {
        return getLabelName().getRapidSelectorFormat( context );
    }

    public long getCatId() {
        return catid;
    }

    public void setCatId( final long catid ) {
        this.catid = catid;
    }

    @Override
    public LabelName getLabelName() {
        return Engine.atoms.getLabelName( catid );
    }

    @Override
    public String getName() {
        return "label";
    }

    @Override
    public String getProperty( final String name ) {
        if ( "labelname".equals( name ) ) {
            return getRapidSelectorFormattedLabel(null);
        } else {
            return null;
        }
    }

    @Override
    public Set<String> getPropertyNames() {
        return ImmutableSet.of( "labelname" );
    }

    @Override
    public TokenRenderer getRenderer( final TokenRendererSet set ) {
        return set.getLabelRenderer();
    }

    /**
     * Double dispatch: the parser decides which token replaces this one.
     */
    @Override
    public <E extends RawEntry, I extends RawItem> Token apply( final Parser<E,I> parser,
                                                                final E rawEntry,
                                                                final I rawItem )
    {
        return parser.processLabelToken( this, rawEntry, rawItem );
    }

    @Override
    public String toString() {
        LabelName ln = getLabelName();
        String useName;
        if ( ln != null && ln.isValid() )
            useName = ln.getName( null );
        else
            useName = "?";
        return useName + " (" + catid + ")";
    }

}

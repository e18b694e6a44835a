/*
 * Numbered placeholder token whose text is the id inside "[[0" and "]]", so id 7 gives "[[07]]".
 * It is its own SDK token, has no properties, and is handed to the parser through processMarker.
 */
package core.traction.journal.content.token;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.token.TextToken;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.token.TokenRendererSet;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.TextFormat;

import core.traction.journal.content.parser.Parser;
import core.traction.journal.content.parser.RawEntry;
import core.traction.journal.content.parser.RawItem;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.IOException;
import java.util.Set;

@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public class Marker extends Token implements TextToken {

    /**
     * -1 unless given to the constructor.
     */
    protected int id = -1;

    public Marker() {
    }

    public Marker( final int id ) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return "marker";
    }

    @Override
    public String getText() {
        return id == 0
                ? ""
                : getRapidSelectorFormat();
    }

    @Override
    public TextFormat getFormat() {
        return TextFormat.TEXT_ONLY;
    }

    @Override
    public final boolean printRapidSelectorFormat( final TokenContext tokenContext, final Appendable out ) {
        IOUtil.runIOOperationSafe( () -> printRapidSelectorFormatImpl( out ) );
        return true;
    }

    public String getRapidSelectorFormat() {
        return "[[0"+id+"]]";
    }

    @Override
    public TokenRenderer getRenderer( final TokenRendererSet set ) {
        return set.getMarkerRenderer();
    }

    @Override
    public com.bralatix.sdk.token.Token getToken( final ItemRenderer r ) {
        return this;
    }

    @Override
    public String getProperty( final String name ) {
        return null;
    }

    @Override
    public Set<String> getPropertyNames() {
        return ImmutableSet.of();
    }

    @Override
    public <E extends RawEntry, I extends RawItem> Token apply( final Parser<E,I> parser,
                                                                final E rawEntry,
                                                                final I rawItem )
    {
        return parser.processMarker( this, rawEntry, rawItem );
    }

    private final void printRapidSelectorFormatImpl( final Appendable out ) throws IOException {
        out.append( "[[0" );
        out.append( String.valueOf(id) );
        out.append( "]]" );
    }

}

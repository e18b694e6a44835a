/*
 * A Text token whose text is inline HTML markup: it reports the name markup and the HTML format,
 * always answers true to isMarkup, and is drawn with the set's markup renderer.
 */
package core.traction.journal.content.token;

import com.bralatix.sdk.token.TextToken;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.token.TokenRendererSet;
import com.bralatix.sdk.util.TextFormat;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Token for markup inline html tags.
 */
@XmlType
@XmlAccessorType (XmlAccessType.FIELD)
public class Tag extends Text implements TextToken {
    
    public Tag() { }

    public Tag(String tag) {
        super(tag);
    }

    @Override
    public String getName() {
        return "markup";
    }
    
    @Override
    public TextFormat getFormat() {
        return TextFormat.HTML;
    }

    // Final, so no subclass can make a tag report itself as non-markup.
    @Override
    public final boolean isMarkup() {
        return true;
    }
    
    @Override
    public TokenRenderer getRenderer(TokenRendererSet set) {
        return set.getMarkupRenderer();
    }
}

/*
 * Loads the grammar records for one fqid into a vector when constructed, and offers that vector as
 * a cacheable object with an estimated size.
 */
package tsi;

import com.bralatix.sdk.util.cache.CacheableObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Vector;

public class GrammarVector implements CacheableObject {

    public Vector<AbstractGrammar> grammars_ = new Vector<>();

    public GrammarVector(long fqid, boolean all) {
        try {
            // On IOException construction fails, so an incomplete list is never handed out.
            tsiDb.Meta.findGrammarsRecords(fqid, grammars_, all);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to read grammar records for " + fqid, e);
        }
    }

    public Vector<AbstractGrammar> getGrammars() {
        return grammars_;
    }

    @Override
    public long bytesize () {
        // The estimate is 22 bytes per grammar, so three grammars report 66, and a null vector
        // reports 0.
        return grammars_ == null ? 0 : grammars_.size() * 22;
    }

}

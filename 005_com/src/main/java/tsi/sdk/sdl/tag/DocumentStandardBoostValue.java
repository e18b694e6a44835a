package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * This tag prints the value of the named internal boost
 * for the current document.
 */
public class DocumentStandardBoostValue extends Tag {

  public DocumentStandardBoostValue(Configuration config) {
    super(config);
  }

    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        // Prints 0 when no boosts are current or the name is unknown.
        out.print(DocumentStandardBoosts.getBoost(scope, getName(scope)));
    }

    private final String getName(Scope scope) {
        return getAttributeValue("name", scope, null);
    }

}

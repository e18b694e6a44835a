package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * Prints the url of the current url generator with a modified filter. Each
 * attribute is one modification, applied in order: "remove" removes, "set"
 * sets, and any other name adds the attribute value.
 */
public class UrlUrlgenFilter extends Tag {

    public UrlUrlgenFilter(Configuration config) {
        super(config);
    }

    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException {
        // Modifications keep attribute order, so a later remove or set acts after earlier adds.
        ArrayList<TractionUrlGenerator.FilterModification> mods = new ArrayList<>();
        for (Attribute attribute : getAttributes()) {
            String name = attribute.getName();
            String value = attribute.eval(scope);
            // Only the names remove and set are special; every other attribute name, whatever it
            // is, becomes an add.
            TractionUrlGenerator.FilterModification.Type type = switch (name) {
            case "remove":
                yield TractionUrlGenerator.FilterModification.Type.REMOVE;
            case "set":
                yield TractionUrlGenerator.FilterModification.Type.SET;
            default:
                yield TractionUrlGenerator.FilterModification.Type.ADD;
            };
            mods.add(new TractionUrlGenerator.FilterModification(type, value));
        }
        out.print(scope.getCurrentUrlGenerator().modifyFilter(mods));
    }

}

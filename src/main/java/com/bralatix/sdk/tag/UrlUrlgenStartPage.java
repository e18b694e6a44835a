package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Generate the start page url with the current url generator. Example:
 * 
 * <code>
 *   <input name="TractionStartPage" type="hidden" value="${{urlgen.startpage}}">
 * </code>
 */
public class UrlUrlgenStartPage extends Tag {

    public UrlUrlgenStartPage(Configuration config) {
        super(config);
    }

    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException {
        out.print(scope.getCurrentUrlGenerator().startpage(scope.getContext()));
    }

}

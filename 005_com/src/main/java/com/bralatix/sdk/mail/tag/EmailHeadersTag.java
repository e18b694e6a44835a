/*
 * Loops over a header collection chosen by subclasses and exposes each header to the loop body as
 * emailheader.name and emailheader.value.
 */
package com.bralatix.sdk.mail.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.IteratorLoopTag;

import javax.mail.Header;

public abstract class EmailHeadersTag<V extends Iterable<? extends Header>> extends IteratorLoopTag<Header, V> {

    @Override
    protected void modifyScope(Scope scope, V values, Header header, int loopCounter) {
        scope.setVariable("emailheader.name", header.getName());
        scope.setVariable("emailheader.value", header.getValue());
    }

}

/*
 * Loop tag over a collection of mail headers whose type V subclasses choose; for each header
 * visited, modifyScope publishes its name and value as emailheader.name and emailheader.value.
 */
package com.bralatix.sdk.mail.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.IteratorLoopTag;

import javax.mail.Header;

public abstract class EmailHeadersTag<V extends Iterable<? extends Header>> extends IteratorLoopTag<Header,V> {

	public EmailHeadersTag(Configuration config) {
		super(config);
	}

	@Override
	protected void modifyScope(Scope scope, V headers, Header currentHeader, int i) {
		scope.setVariable("emailheader.name", currentHeader.getName());
		scope.setVariable("emailheader.value", currentHeader.getValue());
	}

}

package com.bralatix.sdk.sdl.tag.html;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.Foreach;

import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;

/**
 * Outputs a select element whose options come from a list, read the same way
 * as by the foreach tag.
 */
public class SelectList extends AbstractSelectList {

	private final Foreach foreach = new Foreach();

	@Override
	public void setConfiguration(Configuration config) {
		super.setConfiguration(config);
		// The inner foreach must share the configuration, filename, line number and list-related
		// attributes so it reads the source list exactly as a foreach tag written with them would.
		foreach.setConfiguration(config);
	}
	
	@Override
	public void addAttribute(Attribute attribute) {
		super.addAttribute(attribute);
		
		// The name is defaulted to empty so a null attribute name falls through to the default
		// branch rather than failing in the switch.
		switch(StringUtils.defaultString(attribute.getName())) {
		case "sort":
		case "list":
		case "listvariable":
		case "listvariableindex":
		case "separator":
		case "separatorPattern":
		case "escaped":
			foreach.addAttribute(attribute);
			break;
		default:
			// ignore the rest
			break;
		}

	}
	
	@Override
	public void setFilename(String filename) {
		super.setFilename(filename);
		foreach.setFilename(filename);
	}
	
	@Override
	public void setLineNumber(int lineNumber) {
		super.setLineNumber(lineNumber);
		foreach.setLineNumber(lineNumber);
	}
	
		
	@Override
	protected final Iterator<?> getIterator(Scope scope) {
		// delegate reading the source list to the foreach tag
		Iterable<Object> iterable = foreach.getSource(scope);
		// A missing source list is passed on as a null iterator.
		if (iterable == null)
			return null;
		
		return iterable.iterator();
	}

}

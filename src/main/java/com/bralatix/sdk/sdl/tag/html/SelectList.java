/*
 * Builds a select list from the same list attributes a foreach tag takes. It keeps an inner
 * Foreach that receives those attributes and supplies the items to AbstractSelectList through
 * getIterator.
 */
package com.bralatix.sdk.sdl.tag.html;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.Foreach;

import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;

/**
 * A tag that takes the list attributes that go into 
 * foreach and creates a select/option list.
 * 
 */
public class SelectList  extends AbstractSelectList {
	
    private final Foreach foreach;
    
    public SelectList(Configuration config) {
        super(config);
        
        this.foreach = new Foreach(config);
    }
    
    @Override
    public void addAttribute(Attribute attribute) {
        super.addAttribute(attribute);
 
        // defaultString turns a null name into "", since a switch on a null String throws
        // NullPointerException. Forwarded attributes are also kept by this tag through the super
        // call.
        switch (StringUtils.defaultString(attribute.getName())) {
            case "sort": 
            case "list": 
            case "listvariable": 
            case "listvariableindex":
            case "separator":
            case "separatorPattern":
            case "escaped":
                // forward these on to the foreach children tag
                foreach.addAttribute(attribute);
                break;
            default:
                // do nothing
                break;
        }
    }
    
    @Override
    public void setFilename(String filename) {
        super.setFilename(filename);
        // The inner Foreach gets the same file name and line number as this tag, so its location
        // matches the tag that wraps it.
        foreach.setFilename(filename);
    }
    
    @Override
    public void setLineNumber(int lineNumber) {
        super.setLineNumber(lineNumber);
        foreach.setLineNumber(lineNumber);
    }

    @Override
    protected final Iterator<?> getIterator(Scope scope) {
        Iterable<Object> iterable = foreach.getSource(scope);
        
        // A null source yields a null iterator, not an empty one.
        if (iterable == null) {
            return null;
        }
        
        return iterable.iterator();
    }
	
}

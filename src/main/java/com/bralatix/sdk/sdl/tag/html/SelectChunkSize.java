/*
 * Writes a select list of the standard chunk sizes, reading the current size from the chunk
 * navigation object in scope and marking matching options as selected. If the current size is not
 * one of the standard sizes, it is appended as an extra selected option. Without a navigation
 * object, only a warning is logged and nothing is printed.
 */
package com.bralatix.sdk.sdl.tag.html;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.view.ChunkNavigation;
import com.bralatix.settings.special.ChunkSize;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Emits an HTML select pulldown for selecting the chunk size.
 */
public final class SelectChunkSize extends Tag {
    
    public static final String ATTR_NAME = "name";
    public static final String ATTR_ATTRIBUTES = "attributes";
    
    public SelectChunkSize(Configuration config) {
        super(config);
    }
    
    @Override
    public final void eval(Scope scope,PrintWriter out) throws IOException {
        
        String name = getAttributeValue(ATTR_NAME,scope,"rs"); 
        String attributes = getAttributeValue(ATTR_ATTRIBUTES,scope,""); 
        
        ChunkNavigation chunkNav 
                = scope.getVariable("chunk.navigation", ChunkNavigation.class);
        if (chunkNav != null) {
            
            int currentChunkSize = chunkNav.getChunkSize();
           
            HtmlUtil.printBeginSelect(out, name, attributes);
            
            boolean foundCurrent = false;
            for (Integer chunkSize : ChunkSize.CHUNK_SIZES) {
                String chunkSizeStr = chunkSize.toString();
                // The Integer is unboxed here, so the comparison is by value, not by reference.
                boolean selected = chunkSize == currentChunkSize;
                if (selected) {
                    if (!foundCurrent) {
                        foundCurrent = true;
                    }
                }
                   HtmlUtil.printOption(out, chunkSizeStr, "chunk "+chunkSizeStr,selected);
            }
             
            // For example, if the current size is 37 and 37 is not among the standard sizes, the
            // select ends with an extra option "chunk 37" marked selected, after all the standard
            // ones.
            if (!foundCurrent) {
                //for cases where the current value is not one of the listed sizes
                String currentChunkSizeStr = String.valueOf(currentChunkSize); 
                HtmlUtil.printOption(out, currentChunkSizeStr, 
                        "chunk "+currentChunkSizeStr,true);
            }
            HtmlUtil.printEndSelect(out);            
        } else {
            logMissingObjectWarning(scope,ChunkNavigation.class);
        }
    }
	
}

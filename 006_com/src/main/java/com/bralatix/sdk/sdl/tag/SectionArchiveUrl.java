package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.regex.Pattern;

/**
 * SectionArchiveUrl prints an archive url derived from the current entries url.
 *
 * @sdltag !docgroup ViewTags
 * @sdltag.description 
 * Unless the entries url focuses on single or multiple entries, its type
 * becomes archive (the old type is kept as sectiontype), its edate becomes all
 * and sectiontype is added to its sticky parameters.
 * 
 * @ps scope: changes the following variable: current.SectionArchiveURL;
 *
 */
public class SectionArchiveUrl extends Tag {

    private static final Pattern TYPE_PARAM = Pattern.compile("&type=");
    private static final Pattern EDATE_PARAM_AND_VALUE = Pattern.compile("&edate=[^&]*");
    private static final Pattern STICKY_PARAM_AND_VALUE = Pattern.compile("(&stickyparams=[^&]+)");

    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException {        
        String arcURL = ((String) scope
                .getVariable("current.SectionArchiveURL"));
        if (arcURL == null) {            
            String entriesURL = (String) scope
                    .getVariable("entries.url");
            if (entriesURL != null) {
                arcURL = entriesURL;
                
                // A single/multi entry focus is kept unchanged.
                
                if (entriesURL.indexOf("&type=single") == -1 &&
                        entriesURL.indexOf("&type=multi") == -1) {
                    // change type= into type=archive&sectiontype= so  
                    // that we can move to a standard section view with 
                    // all the syntetic entries
                    
                    arcURL = TYPE_PARAM.matcher(arcURL).replaceFirst("&type=archive&sectiontype=");

                    // change the edate value into edate=all
                    arcURL = EDATE_PARAM_AND_VALUE.matcher(arcURL).replaceFirst("&edate=all");

                    // Keep the section type ("sectiontype") sticky because the url
                    // could refer to a subsection

                    // If a stickyparams argument exists, ",sectiontype" is
                    // appended to it.
                    arcURL = STICKY_PARAM_AND_VALUE.matcher(arcURL).replaceFirst("$1,sectiontype");
                }
                scope.setVariable("current.SectionArchiveURL", arcURL);
            }
        }
        
        
        if (arcURL != null) {
            out.print(arcURL);
        }
    }

}

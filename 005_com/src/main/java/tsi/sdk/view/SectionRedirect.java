package tsi.sdk.view;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.GenericNotFoundMessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.Section;
import com.bralatix.sdk.view.SimpleSection;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewCompleteException;

import core.traction.journal.atom.Project_;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import tsi.rs.RsProcessor;
import tsi.rs.RsResponse;
import tsi.rs.RsResponseEntry;
import tsi.sdk.TractionUrl_;

/**
 * Utility view that looks up a section by its ID and redirects to the
 * section's URL.
 * 
 */
public class SectionRedirect extends TractionView {

    
    @Override
    public void generate() throws IOException {
        CTractionUrl formdata = context.getUrl();

        // First look to see if we were given a section ID...
        String sectionSpec = formdata.getParameter("section");
        if (sectionSpec != null) {
            // Lookup is restricted by this type mask; an ambiguous result goes to the not-found
            // path.
            RsResponse rs = RsProcessor.lookup(sectionSpec,
                    ((TractionUrl_)formdata).getUrlspec() ,1, 1610612735);

            if( !rs.isAmbiguous() ) {
                RsResponseEntry entry = rs.getResult();
            
                List<? extends Section> searchSections = null;
                String sectionID = null;
                
                // Type 4 is an object carrying a section id and, where known, its project and
                // entry.
                if( entry.object != null && entry.object.type == 4 ) {
                    // support embedded sections found in individually embedded entries...

                    sectionID = entry.object.sectionid;
                    
                    // Find the entry in either a tree/journal reference...
                    TractionId[] reqIDs = formdata.getEntries();
                    TractionId reqID;
                    // Only a single requested entry is used as a fallback; zero or several give
                    // none.
                    if(reqIDs.length==1) {
                        reqID = reqIDs[0];
                    } else {
                        reqID = null;
                    }
                  
                    Project p = null;
                    // A null projectName or an entry of -1 means take that part from the requested
                    // entry.
                    if(entry.object.projectName==null) {
                        if(reqID!=null) p = reqID.getProject();
                    } else {
                        p = context.getSdkFactory().createProject(context, entry.object.projectName);
                    }
                    
                    if( p!=null && p.isValid()) {
                        int e = -1;
                        if(entry.object.entry==-1) {
                            if(reqID!=null) e = reqID.getEntry();
                        } else {
                            e = entry.object.entry;
                        }
                        
                        // Without an entry number searchSections stays null and the request ends
                        // as not found.
                        if( e!=-1 ) {
                            try {
                                searchSections = context.getJournal()
                                        .getEntry(((Project_)p).getEntryId(e), context.getDefaultJournalRequest())
                                        .getSections();
                            } catch (Exception e1) {
                                // an unreadable entry is logged and leaves no sections to search
                                Debug.logWarning(e1, "Couldn't fetch entry " + e + " for section " + sectionID);
                            }
                        }    
                    }
                    
                } else if( entry.section != null ) {
                    // support sections directly...
                    sectionID = entry.section.id;
                    
                    // Type 0 sections sit on the journal front page, not in a project.
                    if(entry.section.type == 0) {
                        // a top-level journal collection
                        searchSections = context.getJournal()
                                .getJournalProperties()
                                .getFrontpageSections(context);
                    } else {
                        // any other would be in a project (inc. trash)...
                        Project p = context.getSdkFactory().createProject(context, entry.section.project);
                        if(p!=null && p.isValid()) {
                            searchSections = p.getSettings().getNewspageSections(context);
                        }
                    }
                }

                // By this point, searchSections is non-null if we have a set of sections to scan ...
                if (searchSections != null) {
                    Section section = SimpleSection.findSection(sectionID, searchSections);
                    if (section != null) {
                        SdlFactory sdl = context.getSdlFactory();
                        String templateSpec = SimpleProperties.loadString(
                                context.getViewAssembly().getSkin().getConfiguration(),
                                "section_url_sdl_template", "com.bralatix.sdl.admin.sectionlist");
                        CompiledTemplate template = sdl.createTemplate(templateSpec);
                        Tag block = template.getBlock(sdl, "section.url");
                        Scope scope = sdl.createScope(template, context, block);
                        scope.setCurrentSection(section);
                        String sectionurl = block.getEvalResult(scope);
                        // A blank URL falls through to the same not-found error.
                        if (StringUtils.isNotBlank(sectionurl)) {
                            // at this point, $sectionurl will have a value with settings
                            // applied, etc...
                            context.getResponse().sendRedirect(sectionurl, false); 
                            throw new ViewCompleteException();
                        }
                    }
                }
            }
        }
        
        // Note that if we don't find it, we don't disclose that we either found
        // it or didn't find it...
        throw new GenericNotFoundMessageException("Couldn't find section.");
    }

    @Override
    public int getVolumeIndex() {
        return 0;
    }

}

/*
 * Resolves a "section" request parameter to a section and redirects the browser to that section's
 * URL. The lookup result decides which list of sections to search: the sections of a journal entry
 * when the result is an object of type 4, the frontpage sections, or a project's newspage
 * sections. The section is then found by id in that list. The "section.url" block of a configured
 * template is evaluated with the section as the current section, and a non-blank result is sent as
 * the redirect. Any path that does not reach the redirect ends at the not-found exception.
 */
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
import com.bralatix.sdk.view.SectionList;
import com.bralatix.sdk.view.SimpleSection;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;

import core.traction.journal.atom.Project_;

import java.io.IOException;
import java.util.SequencedSet;

import org.apache.commons.lang3.StringUtils;

import tsi.rs.RsProcessor;
import tsi.rs.RsResponse;
import tsi.rs.RsResponseEntry;
import tsi.rs.RsSectionID;
import tsi.sdk.TractionUrl_;

public class SectionRedirect extends TractionView
{
	public SectionRedirect(ViewAssembly inAssembly) {
		super(inAssembly);
	}

	@Override
	public void generate() throws IOException {

		final CTractionUrl formdata = context.getUrl();
		String sectionSpec = formdata.getParameter("section"); //$NON-NLS-1$
		// Without a section parameter nothing is looked up, and the request goes straight to not
		// found.
		if (sectionSpec != null) {
			final RsResponse rs = RsProcessor.lookup(sectionSpec, ((TractionUrl_)formdata).getUrlspec(), 
								1, 1610612735);
			// An ambiguous lookup is treated like no match: no list is searched and the request
			// ends as not found.
			if (rs.isAmbiguous() == false) {
				final RsResponseEntry entry = rs.getResult();
				SectionList searchSections = null;
				String sectionID = null;
				
				if (entry.object != null && entry.object.type == 4) {
					// The.EntryID supports sections
					sectionID = entry.object.sectionid;
					
					// The entry named in the URL is used only when exactly one entry is requested;
					// zero or several leave reqID null, so gaps in the lookup result cannot be
					// filled from the URL.
					final SequencedSet<? extends TractionId> reqIDs = formdata.getEntries();
					final TractionId reqID;
					if (reqIDs.size() == 1)
						reqID = reqIDs.getFirst();
					else
						reqID = null;
					
					Project p = null;
					// A null project name in the result means the project of the single requested
					// entry is used; if there is no such entry, p stays null and nothing is
					// fetched.
					if (entry.object.projectName == null) {
						if (reqID != null)
							p = reqID.getProject();					
					} else {
						p = context.getSdkFactory().createProject(entry.object.projectName);
					}
					
					if (p != null && p.isValid()) {
						int e = -1;
						// An entry number of -1 in the result means it is taken from the single
						// requested entry, so a result entry of -1 with URL entry 42 gives e = 42;
						// with no requested entry, e stays -1 and the fetch is skipped.
						if (entry.object.entry == -1) {
							if (reqID != null)
								e = reqID.getEntry();
						} else
							e = entry.object.entry;	
						
						if (e != -1) {
							try {
								// Any failure fetching the entry is logged, leaving
								// searchSections null so the request ends as not found.
								searchSections = context.getJournal().getEntry(((Project_)p).getEntryId(e), context.getDefaultJournalRequest()).getSections();
							} catch (Exception e1) {
								Debug.logWarning(e1, "Couldn't fetch entry " + e + " for section " + sectionID); //$NON-NLS-1$ //$NON-NLS-2$
							}
						}
					}
				} else if (entry.section != null) {
					sectionID = entry.section.id;
					// Frontpage sections come from the journal properties; any other section type
					// is looked up in the named project's newspage settings, but only if that
					// project is valid.
					if (entry.section.type == RsSectionID.SupportedType.FRONTPAGE) {
						searchSections = context.getJournal().getJournalProperties().getFrontpageSections(context);
					} else {
						// The.SectionID has newspage sections on it
						final Project p = context.getSdkFactory().createProject(entry.section.project);
						if (p != null && p.isValid()) {
							searchSections = p.getSettings().getNewspageSections(context);
						}
					}
				}

				if (searchSections != null) {
					// The id searched for is the one captured by whichever branch above produced
					// searchSections.
					final Section section = SimpleSection.findSection(sectionID, searchSections);
	
					if (section != null) {
						final SdlFactory sdl = context.getSdlFactory();
	
						// The template is named by the skin's "section_url_sdl_template" setting,
						// with a default used when the setting is absent.
						final String templateSpec = SimpleProperties.loadString(context.getViewAssembly().getSkin().getConfiguration(),
								"section_url_sdl_template", "com.bralatix.sdl.admin.sectionlist");
						final CompiledTemplate template = sdl.getCompiledTemplate(templateSpec);
						final Tag block = template.getBlock("section.url");
						// The block is evaluated in a global scope whose current section is the
						// found one, so the template yields that section's URL.
						final Scope scope = sdl.createGlobalScope(template, context, block);
						scope.setCurrentSection(section);
	
						final String sectionurl = block.getEvalResult(scope);
	
						// A blank evaluation result counts as failure and falls through to not
						// found.
						if (StringUtils.isNotBlank(sectionurl)) {
							// we have everything we need!
							context.sendRedirectAndCompleteView(sectionurl, false);
						}
					}
				}				
			}
		}
			
		// If you reached here, you couldn't find the right section, so we return not found
		throw new GenericNotFoundMessageException("Couldn't find section.");
	}

	@Override
	public int getVolumeIndex() {
		return 0;
	}

}

/*
 * Writes an XML summary of search activity for a chronology request, or hands the request to
 * ChronologyView. If subtype is "entries" or the URL carries a find, the parent class renders it.
 * Otherwise it emits a searchresults document. With subtype "labels", each label usage becomes an
 * element with its entry count and two label links. Without it, each project in the request
 * becomes an element with its entry count, a link back to this view with subtype=labels for that
 * project, and a "normal" link whose rsin, style and theme were stripped.
 */
package com.bralatix.view.xml;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelUsage;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.LabelUsageIterator;
import com.bralatix.sdk.util.XmlUtil;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.template.xml.html.searchresults;
import com.bralatix.view.ChronologyView;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * ChronologyView with XML search results for projects or labels
 */
@Deprecated
public class XMLChronologyView extends ChronologyView {


	/** name of the subtype parameter */
	private final static String KEY_SUBTYPE = "subtype";
	/** labels subtype value */
	private final static String SUBTYPE_LABELS = "labels";
	/** entries subtype value */
	private final static String SUBTYPE_ENTRIES = "entries";

	public XMLChronologyView(final ViewAssembly assembly) {
		super(assembly);
	}

	@Override
	protected void generateImpl() throws IOException {
		// check for subtype setting
		CTractionUrl url = context.getUrl();
		String subtype = url.getParameter(KEY_SUBTYPE);

		// Either condition is enough to bypass the XML summary, so a find on the URL wins even
		// when subtype is "labels".
		if (SUBTYPE_ENTRIES.equals(subtype) ||
			url.getFind() != null)
			super.generateImpl();
		else {
			// else main case, write search results XML

			final PrintWriter out = context.getWriter();
			final searchresults sr = new searchresults();

			TractionUrlGenerator urlgen = url.getUrlGenerator();

			// Version without rsin, for normal format
			TractionUrl url_normal = context.getUrl().copy();
			url_normal.removeRsin();
			// in case user left style/theme on URL
			url_normal.removeParameter("style");
			url_normal.removeParameter("theme");
			TractionUrlGenerator urlgen_normal = url_normal.getUrlGenerator();

			// The content type is set before anything is written, since a servlet response ignores
			// it once the response is committed.
			context.getResponse().setContentType("text/xml");
			out.println("<?xml version=\"1.0\" standalone=\"yes\"?>");
			sr.writeBeginSearchResults(out);
			if (SUBTYPE_LABELS.equals(subtype)) {
				LabelUsageIterator iter = context.getJournal().getLabelUsage(jreq, ImmutableSet.of());
				while(iter.hasNext()) {
					LabelUsage cur = iter.next();
					LabelName curlabel = cur.getLabelName();
					sr.writeLabelActivity(out,
									XmlUtil.getLiteralText(urlgen.label(curlabel)),
									String.valueOf(cur.getEntryCount()),
									curlabel.getProject().getName(),
									curlabel.getName(curlabel.getProject()),
									XmlUtil.getLiteralText(urlgen_normal.label(curlabel)));
				}
			}
			else {
				// else just build URL for each proj/xml
				JournalRequest curjreq = jreq.copy();
				TractionUrl cururl_normal = url_normal.copy();
				TractionUrl cururl = url.copy();
				// Set once outside the loop, so every project link re-enters this view on the
				// labels branch.
				cururl.setParameter(KEY_SUBTYPE, SUBTYPE_LABELS);
				for(final Project curproj : jreq.getProjects()) {
					curjreq.setProject(curproj);
					cururl.setProj(curproj.getName());
					cururl_normal.setProj(curproj.getName());

					// The count written is the size of the entry iterator for the single-project
					// request.
					EntryIterator iter = context.getJournal().getEntries(curjreq);
					sr.writeProjectActivity(out,
							curproj.getName(),
							String.valueOf(iter.size()),
							XmlUtil.getLiteralText(cururl.toString()),
							XmlUtil.getLiteralText(cururl_normal.toString()));
				}
			}
			sr.writeEndSearchResults(out);
			return;
		}
	}

}

/*
 * Renders the single-entry view. It shows the cross-reference count, the editor with a count of
 * UPDATES references, attachments with the entry's shared-folder block, and a list of emailed
 * copies. The sidebar has per-type reference counts and, for most types, title sections split by
 * direction. The sidebar first writes count rows from the reference grid's iterators, then walks
 * the raw grid type by type, sorting references into outgoing and incoming lists that feed the
 * title sections.
 */
package com.bralatix.template.modern;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.ReferenceGrid;
import com.bralatix.sdk.ReferenceSet;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.view.ViewAssembly;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

@Deprecated
public class ModernSingleEntry extends ModernEntry {
	public static final int NUM_REFERENCE_TITLES = 10;

	public ModernSingleEntry(ViewAssembly asm) {
		super(asm);
	}

	@Override
	public boolean showAttachmentSize() {
		return true;
	}

	@Override
	public boolean showAttachmentDesc() {
		return true;
	}

	@Override
	public void printCrossReferenceCount(Entry msg, TractionId id) throws IOException {
		ReferenceIterator allrefs = msg.getReferences().getAllReferences(Reference.DIRECTION_BOTH);
		// Exactly one reference uses the singular form; any other count, including 0, uses the
		// plural form with the number.
		int numrefs = allrefs.size();
		if (numrefs == 1) {
			se.writeCrossReference(out, urlgen.showReferences(id));
		}
		else {
			se.writeCrossReferences(out, urlgen.showReferences(id), String.valueOf(numrefs));
		}
	}


	@Override
	public void printEditedBy(Entry msg, TractionId id) throws IOException {
		// The count shown is the number of UPDATES references on the entry, in either direction.
		se.writeEditedByWithCount(out,
															urlgen.userDetails(msg.getUpdateAuthor()),
															msg.getUpdateAuthor().getName(),
															urlgen.history(id, msg.getOriginalId()),
															String.valueOf(msg.getReferences().getReferences(ReferenceType.UPDATES, Reference.DIRECTION_BOTH).size()));
	}

	@Override
	public void printEndContentAndAttachments(Entry msg, boolean displayAttachments) throws IOException {
		// The content table is closed before attachments and the shared folder are written, so
		// they appear outside it.
		se.writeEndContentTable(out);

		if(displayAttachments) {
			printAttachments(msg);
			printEntryShareFolder(msg);
		}

		ReferenceIterator emailed = msg.getReferences().getEntriesEmailed();
		// The emailed section, with its header and closing, is written only when at least one
		// emailed reference exists.
		if(emailed.hasNext()) {
			se.writeEmailedEntries(out, emailed.getUrl(urlgen, null));
			while(emailed.hasNext()) {
				Reference cur = emailed.next();
				se.writeEmailedRow(out,
														cur.getURL(urlgen),
														cur.getDescription(),
														cur.getTractionId().getName(),
														df.format(cur.getDate()),
														tf.format(cur.getDate()),
														urlgen.userDetails(cur.getAuthor()),
														cur.getAuthor().getName());
			}
			se.writeAfterEmailedRows(out);
		}
	}

	public void printBeginAttachments() throws IOException {
		se.writeBeginAttachmentsSingle(out);
	}

	/**
	 * Evaluates the "sharedfolderportlet.entryshare" block from the elements template with this
	 * entry as the scope's current entry, inside begin and end wrappers. The variables set below
	 * give the block its leading label and its CSS classes.
	 */
	public void printEntryShareFolder(Entry msg) throws IOException {
		se.writeBeginEntryShareFolder(out);
		SdlFactory sdl = context.getSdlFactory();
		CompiledTemplate template = sdl.getCompiledTemplate("com.bralatix.sdl.lib.elements");
		Tag eshareportlet = template.getBlock("sharedfolderportlet.entryshare");
		Scope scope = sdl.createGlobalScope(template, context, eshareportlet);
		scope.setCurrentEntry(msg);

		scope.setVariable("displayBefore", "<span class=\"size2\"><span class=\"colorbox\"><span class=\"colorboxtext\">&nbsp;Shared Files&nbsp;</span></span></span>");
		scope.setVariable("sharefolderportletclass", "bordertopnews");
		scope.setVariable("sharefolderTDclass", "contentgrey size3");
		scope.setVariable("sharefoldericonTDclass", "contentgrey size3");
		scope.setVariable("webfolderlinkSPANClass", "contentgrey size3");
		scope.setVariable("sharefileTDclass", "contentgrey size3 indentedsharedfile");
		scope.setVariable("modifyBUTTONclass", "size3");
		scope.setVariable("attachmentTDclass", "contentgrey");
		scope.setVariable("attachmentnumberSPANclass", "size3");
		scope.setVariable("attachmentsizeSPANclass", "");
		eshareportlet.eval(scope, out);
		se.writeEndEntryShareFolder(out);
	}

	@Override
	public void printSideBarReferences(Entry msg) throws IOException {
		// A null entry writes nothing, not even the sidebar heading.
		if (msg == null) {
			return;
		}

		TractionId id = msg.getTractionId();
		ReferenceSet xrefs = msg.getReferences();
		se.writeSidebarReferences(out, urlgen.showReferences(id));
		
		ReferenceGrid xrefgrid = xrefs.getReferenceGrid();
		List<? extends ReferenceType> types = xrefgrid.getTypes();
		int sz = types.size();
		// The index i into the types list is also the type's column index when asking the grid for
		// its references in both directions.
		for (int i = 0; i < sz; i++) {
			ReferenceType curtype = types.get(i);
			ReferenceIterator iter = xrefgrid.getReferencesFast(i, Reference.DIRECTION_BOTH);
			int curcount = iter.size();
			String cururl = null;
			// Types with no references are left out of the count list (an empty rapid selector
			// expression makes no URL).
			if (curcount > 0) {
			// types UPDATES and RECLASSIFIES link without the current entry
      switch (curtype.getType()) {
        case ReferenceType.UPDATES, ReferenceType.RECLASSIFIES -> cururl = iter.getUrl(urlgen, null);
        default -> cururl = iter.getUrl(urlgen, id);
      }
				se.writeReferenceCountRow(out, cururl, curtype.getActiveName(), String.valueOf(curcount));
			}
		}
		se.writeAfterReferenceCountRows(out);

		// grid[i][j] holds at most one reference for row i and type column j. The type count is
		// taken from the width of row 0, and an empty grid yields no sections.
		Reference grid[][] = xrefgrid.getReferences();
		int xsz = grid.length;
		int ysz = xsz > 0 ? grid[0].length : 0;
		Vector<Reference> incoming = new Vector<Reference>();
		Vector<Reference> outgoing = new Vector<Reference>();
		for (int j = 0; j < ysz; j++) {
			ReferenceType curtype = types.get(j);
			switch (curtype.getType()) {
			case ReferenceType.UPDATES:
			case ReferenceType.RECLASSIFIES:
			case ReferenceType.COMMENTS:
				//skip these
				break;

			default:
				// The two lists are reused for every type and must be cleared so that one type's
				// references are not counted under the next.
				incoming.removeAllElements();
				outgoing.removeAllElements();

				// Rows are scanned from the last to the first. Only incoming and outgoing
				// references are kept; any other direction value is dropped.
				for (int i = xsz - 1; i >= 0; i--) {
					Reference curxref = grid[i][j];
					if (curxref != null) {
						// DIRECTION_INCOMING points onto the current entry, DIRECTION_OUTGOING away from it
						switch (curxref.getDirection()) {
						case Reference.DIRECTION_INCOMING:
							incoming.addElement(curxref);
							break;

						case Reference.DIRECTION_OUTGOING:
							outgoing.addElement(curxref);
							break;
						}
					}
				}

				int osz = outgoing.size();
				if (osz > 0) {
					String cururl = getMultiEntryUrl(id, outgoing);
					se.writeBeginReferenceTitleSection(out, cururl, curtype.getActiveName(), String.valueOf(osz));
					for (int i = 0; i < osz; i++) {
						// The header shows the full count, but only the first ten references get
						// rows. For example, 12 outgoing references give a header with "12", ten
						// title rows and a "more" row linking to all 12.
						if (i < 10) {
							printReferenceTitleRow(curtype, outgoing.elementAt(i));
						}
					}
					if (osz > 10) {
						se.writeMoreReferencesRow(out, cururl, curtype.getActiveName());
					}
					se.writeAfterMoreReferencesRow(out);
				}

				int isz = incoming.size();
				if (isz > 0) {
					String cururl = getMultiEntryUrl(id, incoming);
					// Incoming references are labelled with the type's passive name, and outgoing
					// ones with its active name.
					se.writeBeginReferenceTitleSection(out, cururl, curtype.getPassiveName(), String.valueOf(isz));
					for (int i = 0; i < isz; i++) {
						if (i < 10) {
							printReferenceTitleRow(curtype, incoming.elementAt(i));
						}
					}
					if (isz > 10) {
						se.writeMoreReferencesRow(out, cururl, curtype.getPassiveName());
					}
					se.writeAfterMoreReferencesRow(out);
				}
			}
		}
	}

	/**
	 * Builds a link to the current entry plus every referenced entry, each reduced by removeItem.
	 * The LinkedHashSet keeps the current entry first and drops repeats: with top A and references
	 * B, B and C, the ids are {A, B, C}.
	 */
	private String getMultiEntryUrl(TractionId top, Vector<Reference> references) {
		Set<TractionId> ids = new LinkedHashSet<>();
		if (top != null) {
			ids.add(top);
		}
		references.stream().map(Reference::getTractionId).map(TractionId::removeItem).forEach(ids::add);
		return urlgen.multipleEntries(ids);
	}

	/**
	 * Shows the reference's date only, through df, without the time the emailed rows also include.
	 */
	private void printReferenceTitleRow(ReferenceType curtype, Reference curxref) throws IOException {
		se.writeReferenceTitleRow(out,
															curxref.getURL(urlgen),
															curxref.getDescription(),
															curxref.getTractionId().getName(),
															df.format(curxref.getDate()),
															curxref.getAuthor().getName());
	}

	/**
	 * The item argument is not used; the single-entry wrapper is written regardless.
	 */
	@Override
	public void printBeforeEntryComments(String item) throws IOException {
		se.writeBeforeEntryCommentsSingle(out);
	}

	@Override
	public void printAfterEntryComments() throws IOException {
		se.writeAfterEntryCommentsSingle(out);
	}
}

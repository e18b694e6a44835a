/*
 * Renders the right-hand footer of a single news article, or of a view when there is no main
 * entry. printFooter writes, in a fixed order: the action links (or an SDL override), the sidebar
 * entry, the article's normal labels as related topics, the cross-references, and finally the
 * closing footer. printXRefs reads the entry's reference grid one reference type (column) at a
 * time, splits each column into incoming and outgoing references, and prints a titled section for
 * each non-empty side. getMultiEntryUrl builds the "see all" link for a section.
 * printReferenceTitleRow prints one row of a section.
 */
package com.bralatix.template.news;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.ReferenceGrid;
import com.bralatix.sdk.ReferenceSet;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.LabelIterator;
import com.bralatix.sdk.iter.ViewActionDisplayIterator;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.template.modern.FooterLinks;

import java.io.IOException;
import java.text.DateFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The footer for a news article.
 */
@Deprecated
public class NewsSingleFooter extends NewsFooter {

    /**
     * Caps how many title rows a cross-reference section prints; the section header still shows
     * the full count.
     */
    public static final int NUM_REFERENCE_TITLES = 10;

    /**
     * Field initializers run after super(assembly) returns, so context is read at that point;
     * urlgen builds the email, label and multi-entry links used below.
     */
    protected TractionUrlGenerator urlgen = context.getUrl().getUrlGenerator();
    /**
     * Formats the date shown on each cross-reference row.
     */
    protected DateFormat df = context.getViewGenUtil().getDateFormat();

    /** Constructor. */
    public NewsSingleFooter(ViewAssembly assembly) {
        super(assembly);
    }

    /**
     * Print the footer.
     */
    @Override
    public void printFooter() throws IOException {
        Entry main = getMainEntry();

        FooterLinks fl = new FooterLinks(context, context.getUrl());

        // A view-level "helplink" property wins; otherwise the localized core "help_reader" string
        // is passed to printToEnd.
        String helplink = viewConfig().getProperty("helplink");
        if (helplink == null) {
            helplink = i18n.core("help_reader");
        }

        tss.writeBeginFooter(out);

        NewsHeader.includeSDL("right.before.actions", out, context);
        // When the "right.actions" SDL include reports false, the built-in action links below are
        // written instead.
        if (!NewsHeader.includeSDL("right.actions", out, context)) {
            tss.writeRightColumnOptions(out);

            // The new-article link is written only when getNewArticleLink returns non-null.
            String newArticleLink = getNewArticleLink();
            if (newArticleLink != null) {
                tss.writeNewArticleLink(out, newArticleLink);
            }

            tss.writePrinterLink(out, fl.print());

            if (main != null) {
                tss.writeEmailLink(out, urlgen.email(main.getTractionId()));
                // Visitors get the email link but not the collect-article link.
                if (!context.getUser().isVisitor()) {
                    tss.writeCollectArticle(out);
                }

                ViewActionDisplayIterator toolActions = view().getViewActionsForTools();
                while (toolActions.hasNext()) {
                    ViewActionDisplay curtool = toolActions.next();
                    // The entry's string form is URL-encoded twice before being written, while the
                    // tool's window URL is encoded once.
                    tss.writeGenericEntryTool(out,
                            UrlUtil.getUrlEncoding(UrlUtil.getUrlEncoding(main.toString())),
                            curtool.getActionName(), 
                            UrlUtil.getUrlEncoding(curtool.getWindowUrl()), 
                            curtool.getWindowFeatures(), 
                            curtool.getToolDisplayName());                    
                }

                printShowCommentsLink(main);

            } else {
                // Without a main entry, the links act on the whole view: collect-all plus
                // view-level tools instead of entry tools.
                tss.writeCollectAllLink(out);

                ViewActionDisplayIterator toolActions = view().getViewActionsForTools();
                while (toolActions.hasNext()) {
                    ViewActionDisplay curtool = toolActions.next();
                    tss.writeGenericViewTool(out, 
                            curtool.getActionName(),
                            UrlUtil.getUrlEncoding(curtool.getWindowUrl()),
                            curtool.getWindowFeatures(), 
                            curtool.getToolDisplayName());
                }        
            }

            // Closes only the built-in link block, so an SDL override of "right.actions" skips it.
            tss.writeAfterLinks(out);
        }

        // These hooks and the closing of the right column run whether or not the SDL override was
        // used.
        NewsHeader.includeSDL("right.after.actions", out, context);
        tss.writeAfterRightColumnOptions(out);

        printSidebarEntry();

        if (main != null) {
            // Only normal labels are listed, and the related-topics frame is written only when at
            // least one exists.
            LabelIterator labels = main.getAllLabels().getNormal();
            if (labels.hasNext()) {
                tss.writeBeginRelatedTopics(out);

                while (labels.hasNext()) {
                    Label cur = labels.next();
                    tss.writeTopicRow(out, urlgen.label(cur), cur.getName());
                }

                tss.writeEndRelatedTopics(out);
            }

            // Cross-references follow the topics and appear only for a main entry.
            printXRefs(main);
        }

        NewsHeader.includeSDL("right.bottom", out, context);
        tss.writeAfterSidebarPortlets(out);

        // Writes the rest of the footer using the FooterLinks and help link resolved at the start.
        printToEnd(tss, out, context, fl, helplink);
    }
    

    /**
     * Print the cross-references for the current article, grouped by
     * type.
     *
     * @param msg current entry
     */ 
    public void printXRefs(Entry msg) throws IOException {
        ReferenceSet xrefs = msg.getReferences();
        TractionId id = msg.getTractionId();

        ReferenceGrid xrefgrid = xrefs.getReferenceGrid();
        Reference[][] grid = xrefgrid.getReferences();
        // Rows (i) are references and columns (j) are reference types; the width comes from the
        // first row, so an empty grid yields zero columns and prints nothing.
        int xsz = grid.length;
        int ysz = (xsz > 0) ? grid[0].length : 0;

        Vector<Reference> incoming = new Vector<Reference>();
        Vector<Reference> outgoing = new Vector<Reference>();

        List<? extends ReferenceType> types = xrefgrid.getTypes();
        
        for (int j = 0; j < ysz; j++) {
            // Column j of the grid pairs with types.get(j).
            ReferenceType curtype = types.get(j);
            switch (curtype.getType()) {
            // Types UPDATES, RECLASSIFIES and COMMENTS fall through to the shared break and get no section in the
            // footer.
            case ReferenceType.UPDATES:

            case ReferenceType.RECLASSIFIES:
                
            case ReferenceType.COMMENTS:

                break; // skip these reference types

            default: {

                // The two vectors are reused for every column, so they must be emptied before each
                // type is gathered.
                incoming.removeAllElements(); // Clear the storage
                outgoing.removeAllElements(); // Clear the storage

                // Rows are walked from last to first, so each list holds references in reverse
                // grid order; null cells are gaps in the grid.
                for (int i = xsz - 1; i >= 0; i--) {
                    Reference curxref = grid[i][j];
                    if (curxref == null) {
                        continue;
                    }

                    // DIRECTION_INCOMING counts as incoming and DIRECTION_OUTGOING as outgoing; any other direction is
                    // dropped.
                    switch (curxref.getDirection()) {
                    case Reference.DIRECTION_INCOMING:
                        incoming.addElement(curxref);
                        break;
                    case Reference.DIRECTION_OUTGOING:
                        outgoing.addElement(curxref);
                        break;
                    default:
                        break;
                    }

                }

                int osz = outgoing.size();
                // The outgoing side is titled with the type's active name and the incoming side
                // with its passive name; a side whose name is "comments" is not shown.
                if (osz > 0 && !curtype.getActiveName().equals("comments")) {

                    // The "see all" link covers the article plus every reference on this side, not
                    // only the rows printed.
                    String cururl = getMultiEntryUrl(id, outgoing);

                    tss.writeBeginRelatedArticles(out, cururl, curtype
                            .getActiveName(), String.valueOf(osz));

                    for (int i = 0; i < osz; i++) {
                        // With 14 outgoing references the header shows 14 but only rows 0 to 9 are
                        // printed.
                        if (i < NUM_REFERENCE_TITLES) {
                            printReferenceTitleRow(curtype, outgoing.elementAt(i));
                        }
                    }

                    tss.writeAfterRelatedEntryRows(out);
                }

                int isz = incoming.size();
                if (isz > 0 && !curtype.getPassiveName().equals("comments")) {

                    String cururl = getMultiEntryUrl(id, incoming);

                    tss.writeBeginRelatedArticles(out, cururl, curtype
                            .getPassiveName(), String.valueOf(isz));

                    for (int i = 0; i < isz; i++) {
                        if (i < NUM_REFERENCE_TITLES) {
                            printReferenceTitleRow(curtype, incoming.elementAt(i));
                        }
                    }

                    tss.writeAfterRelatedEntryRows(out);
                }
                break;
            }
            }
        }
    }

    /**
     * Create a URL for the list of incoming or outgoing references.
     *
     * @param top the main entry that all others are referenced to (or
     * null)
     *
     * @param references list of references
     */
    private String getMultiEntryUrl(TractionId top, 
            Vector<Reference> references) {
        // The URL is built from the referenced entries' ids rather than from the references
        // themselves.
        Stream<TractionId> ids = references.stream()
            .map(Reference::getTractionId);

        if (top != null) {
            ids = Stream.concat(Stream.of(top), ids);
        }

        // LinkedHashSet keeps first-seen order and drops repeats, so top A with references B, A, C
        // yields A, B, C.
        return urlgen.multipleEntries(ids.collect(Collectors.toCollection(LinkedHashSet::new)));
    }

    /** 
     * Print one row for the list of related entries.
     */ 
    private void printReferenceTitleRow(ReferenceType curtype, 
            Reference curxref) throws IOException {
        // Each row gets its link from the reference through urlgen, its description as text, and
        // its date formatted with df.
        tss.writeRelatedEntryRow(out, 
                                 curxref.getURL(urlgen),
                                 curxref.getDescription(),
                                 df.format(curxref.getDate()));
    }
}

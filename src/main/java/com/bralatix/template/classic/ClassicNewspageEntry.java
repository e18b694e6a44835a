package com.bralatix.template.classic;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.FormParser;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.LabelGroup;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelUsage;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionPrintWriter;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.form.StandardDateRange;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.CollectionLabelUsageIterator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.ItemIterator;
import com.bralatix.sdk.iter.LabelUsageIterator;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.view.AbstractPrinter;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.sdk.view.ViewGenUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;

import tsi.view.html.key;
import tsi.view.html.newspage;

/** Printer for all the elements in a newspage view. */
@Deprecated
public class ClassicNewspageEntry extends AbstractPrinter {
    /** Text for "None". */
    public static final String NONE = "None.";
    
    /** Number of entries after which the newspage menu is printed. */
    public static final int PAGE_WORTH_OF_ENTRIES = 7;
    
    /** Maximum number of items to print in the recent entry list. */
    public static final int MAX_RECENT = 12;
    
    /** Label name for notice labels. */
    public static final String NOTICE_LABEL = ":notice";
    
    /** Label name for bulletin labels. */
    public static final String BB_LABEL = ":bulletin";
    
    protected ViewGenUtil util;
    protected TractionPrintWriter out;
    protected FormParser formparser;
    protected TractionUrlGenerator urlgen;
    protected CJournalRequest jreq;
    protected Journal journal;
    protected Project curproj;
    protected DateFormat df, tf;
    protected int numentries = 0;
    protected key k = new key();
    protected newspage np = new newspage();
    protected boolean printTimeNotDate = false;
    protected boolean printedlayers = false;
    protected int iconPlacement;
    private final Layer[] layers;
    
    /** Create a new <code>ClassicNewspageEntry</code> object from an assembly. */
    public ClassicNewspageEntry(ViewAssembly assembly) {
        super(assembly);
        
        // Set up shared state.
        out = new TractionPrintWriter(context.getWriter());
        util = context.getViewGenUtil();
        urlgen = context.getUrl().getUrlGenerator();
        jreq = getMainJournalRequest();
        journal = context.getJournal();
        curproj = jreq.getProject();
        df = util.getDateFormat();
        tf = util.getTimeFormat();
        iconPlacement = ClassicEntry.showIcons(context);
        
        // Determine how to print entry dates.
        DateRange focusRange = jreq.getFocusRange();
        // A focus range of unit 10 with no extension either way is treated as a single day, so
        // bylines show the time instead of the repeated date.
        if ((focusRange.getRangeUnit() == 10) && focusRange.getForwardExtend() == 0
                            && focusRange.getBackwardExtend() == 0)
            printTimeNotDate = true;
        
        // Any group the project lacks stays null and is passed to its layer as null; a later group
        // with the same name replaces an earlier one.
        LabelGroup topicsGroup = null, actionsGroup = null, questionsGroup = null,
                resourcesGroup = null, discussionsGroup = null, responsesGroup = null;
        for (LabelGroup curgroup: curproj.getLabelGroups(context)) {
        	String curname = curgroup.getName();
        	if ("topic".equals(curname))
        		topicsGroup = curgroup;
        	else if ("action".equals(curname))
        		actionsGroup = curgroup;
        	else if ("question".equals(curname))
        		questionsGroup = curgroup;
        	else if ("resource".equals(curname))
        		resourcesGroup = curgroup;
        	else if ("discussion".equals(curname))
        		discussionsGroup = curgroup;
        	else if ("response".equals(curname))
        		responsesGroup = curgroup;
        }
        
        // Set up descriptions of every individual layer.
        // Note that some or all of the group arguments may be null.
        layers = new Layer[9];
        // The order of this array is the order printLayers writes the layers, and printMenu reads
        // each slot by index, so moving an entry changes both.
        layers[0] = new RecentEntriesLayer();
        layers[1] = new TopicsLayer(topicsGroup);
        layers[2] = new ActionsLayer(actionsGroup);
        layers[3] = new QuestionsLayer(questionsGroup);
        layers[4] = new DiscussionsLayer(discussionsGroup);
        layers[5] = new MentionsLayer(responsesGroup);
        layers[6] = new SummariesLayer();
        layers[7] = new ResourcesLayer(resourcesGroup);
        layers[8] = new UpdatesLayer();
    }

    /**
     * Print an entry.
     * @param msg The entry to print.
     * @throws IOException if there is an error printing this entry.
     */
    @Override
    public void printEntry(Entry msg) throws IOException {
        printEntry(msg, "");
    } // END: public void printEntry(Entry msg)
                
    /**
     * Print an entry with base style.
     * @param msg The entry to print.
     * @param curstyle The style for the entry.
     * @throws IOException if there is an error printing this entry.
     */
    public void printEntry(Entry msg, String curstyle) throws IOException {
        ItemIterator itemiter = msg.getItems();
        // An entry with no items prints nothing and is not counted toward numentries.
        if (!itemiter.hasNext())
            return;
        
        // Figure out the entry title, and both author and date.
        String title = itemiter.next().getContent();
        String author = msg.getAuthor().getName();
        String byline;
        if (printTimeNotDate)
            byline = tf.format(msg.getDate()) + " by " + author;
        else
            byline = df.format(msg.getDate()) + " by " + author;
        
        // Write the top title.
        np.writeEntry(out, msg.getTitleURL(urlgen),
                curstyle, title);
        
        // Write the entry items.
        boolean first = true;
        while (itemiter.hasNext()) {
            Item curitem = itemiter.next();
            String text = curitem.getContent();
            // Only the first body item carries the byline; an entry with just a title item shows
            // no byline.
            if (first) {
                first = false;
                text = "<i>" + byline + " - &nbsp;</i> " + text;
            } // END: if (first)
            
            // Check to see if the item has been truncated.
            TractionId skip = curitem.getEllipsesTargetId();
            // A non-null target means the item text was cut short, so a link to the full entry is
            // written after it.
            if (skip != null)
                np.writeEntryItemWithEllipsis(out, text, urlgen.singleEntry(skip));
            else
                np.writeEntryItem(out, text);
        } // END: while (itemiter.hasNext())
        
        // Write any other supplemental print that needs to be done.
        np.writeAfterEntryItems(out);
        numentries++;
        
        // The layers go in once the eighth entry is printed, so they sit a page's worth down the
        // list; printedlayers keeps them from being written twice.
        if (!printedlayers && (numentries > PAGE_WORTH_OF_ENTRIES)) {
            printLayers();
            printedlayers = true;
        }
    } // END: public void printEntry(Entry msg, String curstyle)

    /**
     * Print a date seperator.  In newspage this is a date title.
     * @param date Date in question.
     * @throws IOException if there is an error printing.
     */
    @Override
    public void printDateSeperator(Date date) throws IOException {
        // Date titles are not shown for searches.
        if (!jreq.getSearchActive())
            out.println("<span class=\"chronologydate\">" + long_date().format(date) + "</span>");
    } // END: public void printDateSeperator(Date date)
    
    /**
     * Print anything that needs to be printed after all the entries are printed.
     * @throws IOException if there is an error printing the appropriate message.
     */
    @Override
    public void printAfterEntries() throws IOException {
        // Search and permission messages only replace the count when there are no entries; search
        // is checked before permissions.
        if (numentries > 0)
            k.writeNumEntries(out, numentries + ((numentries == 1) ? " entry." : " entries."));
        else if (jreq.getSearchActive())
           k.writeNoEntriesBulbMessage(out, i18n.core("authmessage_no_entries_search"));
        else if (jreq.hadPermissionsConflict())
           k.writeNoEntriesBulbMessage(out, i18n.core("authmessage_no_entries_permissions"));
        else
           k.writeNumEntries(out, i18n.core("authmessage_no_entries"));

        // With seven or fewer entries the layers were never printed during printEntry, so they are
        // written here after the list.
        if (!printedlayers && (numentries <= PAGE_WORTH_OF_ENTRIES)) {
            printLayers();
        }
        
        // The bulletin board is printed after the layers on every page, whatever the entry count.
        printBulletinBoard();
    } // END: public void printAfterEntries()
    
    /**
     * Write out every layer, followed by the menu that takes you to them.
     * @throws IOException if there is an error printing.
     */
    private void printLayers() throws IOException {
        // Each layer writes its own block, then the menu follows and reuses the lists the layers
        // have already loaded.
        for (Layer layer : layers)
            layer.printLayer();
        printMenu();
    } // END: private void printLayers() throws IOException
    
    private void printMenu() throws IOException {
        np.writeMenuBegin(out);
        
        // Slots are read by index, so the menu text after each image must match the layer stored
        // in that slot.
        layers[0].printImage();
        np.writeAfterRecentEntriesImg(out);
        
        layers[1].printImage();
        np.writeAfterTopicsImg(out);
        
        layers[2].printImage();
        np.writeAfterActionsImg(out);

        layers[3].printImage();
        np.writeAfterQuestionsImg(out);
        
        layers[4].printImage();
        np.writeAfterDiscussionsImg(out);
        
        layers[5].printImage();
        np.writeAfterUpdatesImg(out);
    
        layers[6].printImage();
        np.writeAfterSummariesImg(out);
        
        layers[7].printImage();
        np.writeAfterResourcesImg(out);
        
        layers[8].printImage();
        np.writeAfterMentionsImg(out);
    }
    
    /** Print the bulletin board. */
    public void printBulletinBoard() throws IOException {
        // A copy is changed so the main request keeps its own focus range for the rest of the
        // page.
        JournalRequest bbjreq = jreq.copy();
        bbjreq.setFocusRange(new StandardDateRange(jreq.getFocusRange().getFocusDate(),
                                       15));
        try {
            LabelName bulletin = context.getRapidSelector().parseLabelName(ClassicNewspageEntry.BB_LABEL,
                    bbjreq.getProject());
            // Nothing is written until the label resolves, so an unknown bulletin label leaves no
            // empty board behind.
            EntryIterator iter = journal.getLabeledEntries(bulletin, bbjreq);
            np.writeBBBegin(out);
            
            if (iter.hasNext()) {
            	while (iter.hasNext()) {
                    Entry msg = iter.next();
                    np.writeBBItem(out, msg.getTitleURL(urlgen), msg.getTitleItem().getContent());
                }
            } // END: if (iter.hasNext())            
            else
                np.writeBBItem(out, "#", NONE);
            
            np.writeBBEnd(out);            
        } catch (UnrecognizedLabelException e) {
            // No bulletin label; print no bulletin board.
        }
    }
    
    // Long date format, created on first use.
    protected DateFormat longDate_ = null;
    
    /**
     * Built on first call and then reused for every date separator on this page.
     */
    protected final DateFormat long_date() {
        if (longDate_ == null) {
            longDate_ = DateFormats.getDateInstance(DateFormat.LONG);
        } // END: if (longDate_ == null)
        
        return longDate_;
    } // protected final DateFormat long_date()

    /**
     * Layer backed by the usage counts of one label group; the iterator is fetched once and shared
     * by printImage and printLayer.
     */
    abstract class CatLayer extends Layer {
    	LabelUsageIterator iter = null;
    	boolean isEmpty = false;
    	LabelGroup group;
    	String layername;
    	boolean visible;
    	String display;
    	
    	public CatLayer(LabelGroup group, String layername, boolean visible, String display) {
    		super();
    		
    		this.group = group;
    		this.layername = layername;
    		this.visible = visible;
    		this.display = display;
    	}
    	
        /**
         * Only the first call queries the journal, so the emptiness flag stays fixed even after
         * printLayer has consumed the iterator.
         */
        public void initLists() throws IOException {
        	if (iter == null) {
                // A project without this group (its argument is null) has no usage to list.
                iter = group == null ? new CollectionLabelUsageIterator(ImmutableSet.of())
                        : journal.getLabelUsage(group, jreq, ImmutableSet.of());
                isEmpty = !iter.hasNext();
        	}
        }
        
        @Override
        public void printLayer() throws IOException {
        	initLists();
        	
            np.writeTopicsBegin(out, layername,
                    visible ? "visible" : "hidden", display);
            
            // An empty group prints a single "None." line so the block is never blank.
            if (iter.hasNext()) {
            	while (iter.hasNext()) {
                    LabelUsage cur = iter.next();
                    LabelName curlabel = cur.getLabelName();
                    Icon curicon = curlabel.getIcon(context.getDefaultJournalRequest());
                    if (curicon != null)
                    	np.writeTopicEntryWithIcon(out, urlgen.label(curlabel),
                    			                   curlabel.getShortName(curproj),
                    			                   curicon.getImageURL(urlgen),
                    			                   curicon.getWidthHTML(),
                    			                   curicon.getHeightHTML(),
                    			                   "(" + cur.getEntryCount() + ")");
                    else
                        np.writeTopicEntry(out, urlgen.label(curlabel), curlabel.getShortName(curproj),
                                "(" + cur.getEntryCount() + ")");                    	
                } // END: while (iter.hasNext())
            } // END: if (iter.hasNext())
            else
                np.writeTopicEntry(out, "#", ClassicNewspageEntry.NONE, "");                    	
            np.writeTopicsEnd(out);
        }
    }
    
    class TopicsLayer extends CatLayer {
        public TopicsLayer(LabelGroup group) {
        	super(group, "topiclist", false, "topics");
        }
        
        @Override
        public void printImage() throws IOException {
        	initLists();
        	
            if (!isEmpty)
                k.writeTopics(out);
            else
                k.writeNoTopics(out);
        }        
    }
    
    class ActionsLayer extends CatLayer {
        public ActionsLayer(LabelGroup group) {
        	super(group, "actions", false, "actions");
        }
        
        @Override
        public void printImage() throws IOException {
            initLists();
            
            if (!isEmpty)
            	k.writeActions(out);
            else
            	k.writeNoActions(out);
        }
    }
    
    class QuestionsLayer extends CatLayer {
    	public QuestionsLayer(LabelGroup group) {
        	super(group, "questions", false, "questions");
        }
        
        @Override
        public void printImage() throws IOException {
            initLists();

            if (!isEmpty)
            	k.writeQuestions(out);
            else
            	k.writeNoQuestions(out);
        }        
    }
    
    class DiscussionsLayer extends CatLayer {
    	public DiscussionsLayer(LabelGroup group) {
        	super(group, "discussions", false, "discussions");
        }
        
        @Override
        public void printImage() throws IOException {
        	initLists();

            if (!isEmpty)
            	k.writeDiscussions(out);
            else
            	k.writeNoDiscussions(out);
        }        
    }
    
    /**
     * Layer listing entries carrying the notice label; an unknown label counts as empty.
     */
    class UpdatesLayer extends Layer {
    	EntryIterator entries;
    	boolean init = false;
    	boolean isEmpty = false;
    	
        /**
         * Unlike the other layers this runs the query again on every call, so printImage and
         * printLayer each get a fresh iterator.
         */
        public void initList() throws IOException {
        	try {
                LabelName notice = context.getRapidSelector().parseLabelName(
                        ClassicNewspageEntry.NOTICE_LABEL, curproj);
                entries = journal.getLabeledEntries(notice, jreq);
                isEmpty = !entries.hasNext();
        	} catch (UnrecognizedLabelException e) {
        		entries = null;
        		isEmpty = true;
        	}
        	
        	init = true;
        }
        
        @Override
        public void printImage() throws IOException {
        	initList();
        	
            if (!isEmpty)
            	k.writeUpdates(out);
            else
            	k.writeNoUpdates(out);
        }        
        
        @Override
        public void printLayer() throws IOException {
        	initList();
        	
        	np.writeUpdatesBegin(out);
        	
        	if (!isEmpty) {
        		while (entries.hasNext()) {
        			Entry curentry = entries.next();
        			np.writeUpdateEntry(out, curentry.getTitleURL(urlgen),
                            curentry.getTitleItem().getContent());
        		}
        	} else {
            	np.writeUpdateEntry(out, "#", ClassicNewspageEntry.NONE);
            }
            
            np.writeAfterUpdateEntries(out);
        	
        }
    }
    
    /**
     * Always reports no summaries and prints a single "None." entry.
     */
    class SummariesLayer extends Layer {
        @Override
        public void printImage() throws IOException {
           k.writeNoSummaries(out);
        }
        
        @Override
        public void printLayer() throws IOException {
            np.writeSummariesBegin(out);
            
            // TODO, implement summaries later.
            np.writeSummaryEntry(out, "#", ClassicNewspageEntry.NONE);
            
            np.writeSummariesEnd(out);
        }        
    }
    
    class ResourcesLayer extends CatLayer {
    	public ResourcesLayer(LabelGroup group) {
        	super(group, "resources", false, "resources");
        }
        
        @Override
        public void printImage() throws IOException {
        	initLists();

            if (!isEmpty)
            	k.writeResources(out);
            else
            	k.writeNoResources(out);
        }        
    }
    
    /**
     * Reads the "response" group, but its menu slot is followed by the updates text in printMenu.
     */
    class MentionsLayer extends CatLayer {
    	public MentionsLayer(LabelGroup group) {
        	super(group, "mentions", false, "responses");
        }
        
        @Override
        public void printImage() throws IOException {
        	initLists();
            
            if (!isEmpty)
            	k.writeMentions(out);
            else
            	k.writeNoMentions(out);
        }        
    }    
    
    public class RecentEntriesLayer extends Layer {
    	boolean init = false;
    	boolean isEmpty = true;
        EntryIterator iter = null;
        
        /**
         * Entry types UPDATE to EMAIL_RECORD are not shown as recent entries, so emptiness means no entry of
         * another type exists; the iterator is reset afterwards so printLayer starts from the top.
         */
        public void initList() throws IOException {
        	if (iter == null) {
        		iter = journal.getEntries(jreq);
                isEmpty = true;
                // Look for the first entry whose type is not UPDATE to EMAIL_RECORD.
                while (iter.hasNext()) {
                	Entry cur = iter.next();
                	switch (cur.getEntryType()) {
                	case Entry.Type.UPDATE:
                	case Entry.Type.SINGLE_RECLASSIFICATION:
                	case Entry.Type.MULTI_RECLASSIFICATION:
                	case Entry.Type.EXCISE:
                	case Entry.Type.EMAIL_RECORD:
                		continue;
                	default:
                		isEmpty = false;
                		break;
                	}
                	// Stops at the first shown entry, since one is enough to decide the layer is
                	// not empty.
                	break;
                }
                iter.reset();
        	}
        }
        
        @Override
        public void printImage() throws IOException {
        	initList();
            
            if (!isEmpty) 
            	k.writeRecentEntries(out);
            else
            	k.writeNoRecentEntries(out);
        }
        
        @Override
        public void printLayer() throws IOException {
            initList();
            int numprinted = 0;

            np.writeRecentBegin(out);
                        
            // When entries exist but all have types UPDATE to EMAIL_RECORD, nothing is printed between begin and
            // end, not even "None.".
            if (iter.hasNext()) {
            	// At most MAX_RECENT (12) shown entries are printed; skipped types do not count
            	// toward the limit.
            	while (iter.hasNext() && numprinted < MAX_RECENT) {
                    Entry cur = iter.next();
                    switch (cur.getEntryType()) {
                    case Entry.Type.UPDATE:
                    case Entry.Type.SINGLE_RECLASSIFICATION:
                    case Entry.Type.MULTI_RECLASSIFICATION:
                    case Entry.Type.EXCISE:
                    case Entry.Type.EMAIL_RECORD:
                    	break;
                    default:
                    	np.writeRecentEntry(out, cur.getTitleURL(urlgen),
                            cur.getTitleItem().getContent());
                    	numprinted++;
                    }
                } // END: while (iter.hasNext() && numprinted < MAX_RECENT)
            } else
                np.writeRecentEntry(out, "#", ClassicNewspageEntry.NONE);                    	
            
            np.writeRecentEnd(out);
        } // END: public void printLayer()
        
    } // END: public class RecentEntriesLayer extends Layer

} // END: public class ClassicNewspageEntry extends AbstractPrinter

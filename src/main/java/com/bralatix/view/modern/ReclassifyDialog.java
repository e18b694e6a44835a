/*
 * Shows and submits a dialog that changes the labels of one journal item. The constructor picks
 * the target item from the request URL, sets the return URL and scopes the journal request to the
 * item's project. initLabels runs once, on first use by process or display, and builds the
 * starting label list from three sources: the item, an optional custom label action, and the
 * addlabels and remlabels parameters. On Submit, process builds one reclassification from that
 * starting list and from the labels the form sends as selected. display then shows either the
 * inherited label picker or a confirmation page that reloads or updates the original view.
 */
package com.bralatix.view.modern;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.CustomLabelAction;
import com.bralatix.sdk.CustomLabelActionExecuteException;
import com.bralatix.sdk.CustomLabelActionSet;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.GenericNotFoundMessageException;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.RapidSelector;
import com.bralatix.sdk.SdkFactory;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionSecurityException;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.TractionPrintWriter;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionWriter;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.edit.NewSingleReclassify;
import com.bralatix.sdk.edit.SubmitAuthenticationException;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.LabelIterator;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.skin.Skin;
import com.bralatix.sdk.util.StringSplitUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.sdk.view.ViewCompleteException;
import com.bralatix.sdk.view.ViewGenUtil;
import com.bralatix.view.modern.html.modernCommentSubmit;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;

public class ReclassifyDialog extends InsertLabel
{

    /**
     * Trigger name matched in process; getDoneOnClick passes the same string to go().
     */
    public static final String TRIGGER_SUBMIT = "Submit";
    /**
     * Parameter holding the final label list; process splits it into separate label strings with
     * StringSplitUtil.
     */
    public static final String FORM_SELECTED = "selected";
    /**
     * Parameter name for the page to return to; it is written into the dialog's own URL so later
     * requests reuse the same value.
     */
    public static final String FORM_BASEURL = "baseurl";
    /**
     * Names a custom label action whose added and removed labels are merged into the starting list
     * in initLabels.
     */
    public static final String CUSTOM_ACTION_URL_PARAMETER_NAME = "customaction";
    
    /**
     * List parameters naming extra labels to add to, or take off, the starting list; one value may
     * name several labels.
     */
    public static final String KEY_ADD_LABELS = "addlabels";
    public static final String KEY_REM_LABELS = "remlabels";
    
    /**
     * Set only after a successful submit; display uses it to switch to the confirmation page.
     */
    private boolean wasSubmit = false;
    
    /**
     * Item being reclassified, set once in the constructor from getTarget.
     */
    private TractionId target = null;
    /**
     * Guards initLabels so the list is built once, although process and display both call it.
     */
    private boolean wasInitLabels = false;
    /**
     * Starting labels in rapid-selector form relative to the request's project; null until
     * initLabels runs.
     */
    private ArrayList<String> originals = null;
    
    /**
     * Return URL; after a submit, display appends the entry to it.
     */
    private String baseurl = null;
    /**
     * View type the dialog was opened from, taken from the origtype parameter and passed back on
     * reload.
     */
    private String origtype = null;

    /**
     * Prefers the URL's current item; with only an entry given it falls back to that entry's
     * getItemId(0), and a URL with neither ends the view with a MessageException.
     */
    private final TractionId getTarget(CTractionUrl url)
    {
    	final TractionId curItem = url.getCurrentItem();
        if (curItem != null) {
            return curItem;
        }
    	final TractionId curEntry = url.getCurrentEntry();
        if (curEntry != null) {
            return curEntry.getItemId(0);
        }
        throw new MessageException("No tag change target ID.");
    }
    
    public ReclassifyDialog(ViewAssembly assembly)
    {
        super(assembly);

        final CTractionUrl url = context.getUrl();
        target = getTarget(url);
        
        origtype = url.getParameter("origtype");
        baseurl = SimpleProperties.loadString(url, FORM_BASEURL);

        // Without a baseurl parameter, the return page is the current URL with its type set back
        // to origtype and its rec part removed.
        if (baseurl == null) {
        	final TractionUrl base = url.copy();
        	base.setType(origtype);
        	base.removeRec();
        	baseurl = base.toString();
        }
        
        {
        	// The dialog's own URL records curitem, origtype and baseurl so a Submit request
        	// rebuilds the same state, with getTarget finding curitem first.
        	final TractionUrl copy = url.copy();
        	copy.setParameter("curitem", target.toString());
        	copy.setParameter("origtype", origtype);
        	copy.setParameter(FORM_BASEURL, baseurl);
        	setUrl(copy);
        }

        {
            // jreq is replaced by a copy scoped to the target's project; initLabels uses that
            // project to fetch the entry and format labels.
            JournalRequest mod = jreq.copy();
            mod.setProject(target.getProject());
            jreq = mod;
        }
        // An item id of 0 is shown with the item part removed; any other id shows the full target.
        setTitle(i18n.core("Reclassify") + " " + (target.getId() == 0 ? target.removeItem() : target));
        setFqLabels(false);
    }

    /**
     * Reclassifying writes to the journal, so the license is checked before any trigger is processed
     * or the dialog is shown (a refusal thrown while the loader creates the view is reported as a
     * failure to create it).
     */
    @Override
    public void generate() throws IOException
    {
        context.getViewGenUtil().checkLicensePermitsWrite();
        super.generate();
    }

    @Override
    public String getHelpLink()
    {
        return i18n.core("help_view_reclassifydialog");
    }

    @Override
    public String getDoneOnClick()
    {
        // selectAll is called on the form's selected field before go('Submit'); process reads that
        // field as the new label list.
        return "selectAll(document.fm.selected);go('Submit')";
    }
    
	@Override
	public ProjectIterator getLabelProjects() {
		return context.getProjects().getReclassifyIterator();
	}

	@Override
	public boolean showCreateNewLabel() {
		// The create-new-label option follows the security manager's check with a null project.
		return context.getSecurityManager().checkCreateNewLabelsQ(null);
	}
    
    /**
     * Builds the starting list in a fixed order, with each label in rapid-selector form for the
     * request's project and listed once. The sources are the item's normal labels the user may
     * reclassify, then the custom action's added and removed labels, then the addlabels and
     * remlabels parameters. Parameter values that fail to parse, or that give invalid names, are
     * reported through addWasUnrecognized or remWasUnrecognized instead of failing the view.
     */
    public void initLabels()
    {
        if (!wasInitLabels) {
            wasInitLabels = true;
            try {
                final TractionSecurityManager security = context.getSecurityManager();
                final Project project = jreq.getProject();
                // The entry is fetched by the target id; an item missing from it gives a not-found
                // message.
                final Entry entry = context.getJournal().getEntry(target, jreq);
                final Item item = entry.getItem(target);
                if (item == null) {
                    throw new GenericNotFoundMessageException(i18n.core("no_such_item_error_message", new String[] {target.toString()}));
                }
                final LabelIterator labels = item.getLabels().getNormal();
                originals = new ArrayList<String>();
                while (labels.hasNext()) {
                    final LabelName ln = labels.nextLabel().getLabelName();
                    // Labels in projects the user cannot reclassify are left out, so the submit
                    // never removes them.
                    if (security.checkReclassifyQ(ln.getProject())) 
                        originals.add(ln.getRapidSelectorFormat(project));
                }
                String customaction = context.getUrl().getParameter(CUSTOM_ACTION_URL_PARAMETER_NAME);
                if (null != customaction) {
                    Journal journal = context.getJournal();
                    CustomLabelActionSet set = journal.getJournalProperties().getCustomLabelActionSet(context);
                    CustomLabelAction action = set.findCustomLabelAction(customaction);
                    if (null != action) {
                        // This code does not submit the action's reclassification; it only merges
                        // the action's label lists for this item into the starting list.
                        NewSingleReclassify recat = action.getReclassification(entry, item);
                        for (LabelName add : recat.getAddedLabels(item.getId())) {
                            if (security.checkReclassifyQ(add.getProject())
                                    && !originals.contains(add.getRapidSelectorFormat(project))) {
                                originals.add(add.getRapidSelectorFormat(project));
                            }
                        }
                        for (LabelName rem : recat.getRemovedLabels(item.getId())) {
                            // A removal needs both permission and presence; a label not in the
                            // list is ignored.
                            int idx = originals.indexOf(rem.getRapidSelectorFormat(project));
                            if (security.checkReclassifyQ(rem.getProject())
                                    && idx != -1) {
                                originals.remove(idx);
                            }
                        }                        
                    }
                }
                final RapidSelector rs = context.getRapidSelector();
                {
                    final ArrayList<String> addlabels = new ArrayList<String>();
                    SimpleProperties.loadList(context.getUrl(), KEY_ADD_LABELS, addlabels, 1);
                    Iterator<String> i = addlabels.iterator();
                    while (i.hasNext()) {
                        final String each = i.next();
                        try {
                            for (final LabelName label : rs.parseLabelNames(each, project)) {
                                // An invalid name, or a parse failure below, records the whole
                                // parameter value as unrecognized, not just the one label.
                                if (!label.isValid()) {
                                    addWasUnrecognized(each);
                                } else if (security.checkReclassifyQ(label.getProject())
                                        && !originals.contains(label.getRapidSelectorFormat(project))) {
                                    originals.add(label.getRapidSelectorFormat(project));
                                }
                            }
                        }
                        catch (UnrecognizedLabelException e) {
                            addWasUnrecognized(each);
                        }
                    }
                }
                {
                    final ArrayList<String> remlabels = new ArrayList<String>();
                    SimpleProperties.loadList(context.getUrl(), KEY_REM_LABELS, remlabels, 1);
                    
                    Iterator<String> i = remlabels.iterator();
                    while (i.hasNext()) {
                        final String each = i.next();
                        try {
                            for (final LabelName label : rs.parseLabelNames(each, project)) {
                                if (!label.isValid()) {
                                    remWasUnrecognized(each);
                                } else if (security.checkReclassifyQ(label.getProject())) {
                                    int idx = originals.indexOf(label.getRapidSelectorFormat(project));
                                    if (idx != -1) {
                                        originals.remove(idx);
                                    }
                                }
                            }
                        }
                        catch (UnrecognizedLabelException e) {
                            remWasUnrecognized(each);
                        }
                    }
                }
                // With nothing reclassifiable, no per-label check has confirmed permission, so the
                // general check runs.
                if (originals.isEmpty()) {
                    /* ensure that the user has reclassify permission */
                    security.checkReclassifyX((Project)null);
                }
            }
            catch (AuthenticationException ae) {
                // A login is needed: the prompt is sent and ViewCompleteException ends the view.
                TractionSecurityException.sendLoginPrompt(ae, context);
                throw new ViewCompleteException();
            } 
            catch (JournalException | CustomLabelActionExecuteException eore) {
                // Journal and custom-action failures are rethrown unchecked.
                throw new TractionRuntimeException(eore);
            }
            // Reached only on the first run, once the list is complete.
            setSelected(originals);
        }
    }
    
    @Override
    public void process(String trigger)
            throws IOException
    {
        // Must run first, because the submit below is built from originals.
        initLabels();
        if (TRIGGER_SUBMIT.equals(trigger)) {
            try {
                final SdkFactory sdk = context.getSdkFactory();
                final RapidSelector rs = context.getRapidSelector();
                final Project curproj = target.getProject();
                // An id of -1 is sent as item 0; any other id, such as 3, is used as is.
                final int itemid = target.getId() == -1 ? 0 : target.getId();
                final NewSingleReclassify recat = sdk.createNewSingleReclassify(target);
                // Every starting label is queued for removal and every selected label for
                // addition, in the same reclassification.
                Iterator oi = originals.iterator();
                while (oi.hasNext()) {
                    try {
                        final LabelName ln = rs.parseLabelName((String)oi.next(), curproj);
                        recat.remove(itemid, ln);
                    }
                    catch (UnrecognizedLabelException ule) {
                        // An unparseable starting label is logged and skipped, unlike an
                        // unparseable selected label, which fails the submit.
                        ule.printStackTrace(Debug.sdk);
                    }
                }
                ArrayList<String> selected = new ArrayList<String>();
                StringSplitUtil.parseCommaSpaceSemicolonSeperatedListSkippingQuoted(context.getUrl().getParameter(FORM_SELECTED), selected);
                Iterator<String> si = selected.iterator();
                while (si.hasNext()) {
                    // An unrecognized label here propagates to the catch below and is rethrown
                    // unchecked.
                    LabelName ln = rs.parseLabelName(si.next(), curproj);
                    recat.add(itemid, ln);
                }
                TractionId result = recat.submit();

                Debug.log.println("Successfully submitted reclassification "
                        + result + " received via old reclassify dialog, as "
                        + context.getUser().getName() + ".");
                // Reached only when submit returns; display relies on this flag.
                wasSubmit = true;
            }
            catch (final SubmitAuthenticationException e) {
                // Authentication failures, from the submit or earlier, are handed to bail with the
                // context rather than rethrown.
                e.bail(context);
            }
            catch (final AuthenticationException e) {
                e.bail(context);
            }
            catch (UnrecognizedLabelException | EntryOutOfRangeException | SubmitException e) {
                throw new TractionRuntimeException(e);
            }
        }
    }
    
    @Override
    public void display(PrintWriter out)
            throws IOException
    {
        initLabels();
        // Before a submit the inherited picker is shown; afterwards a confirmation page is shown.
        if (!wasSubmit) {
            super.display(out);
        } else {
            // Adds the target's entry as the rec parameter, which the default baseurl had dropped.
            baseurl += ("&rec=" + target.getEntry());
            final ViewGenUtil util = context.getViewGenUtil();
            final modernCommentSubmit mcs = new modernCommentSubmit();
            final TractionWriter tout = new TractionPrintWriter(out);
            mcs.writeOpenGeneric(tout, i18n.core("Reclassification_Submitted"));
            util.writeDialogStylesheets(out);
            out.print(context.getUserAgent().getProperty("modern_dialog_styles"));
            util.writeOldStylesheetLinks(out);
            out.println();
            mcs.writeLoadScripts(tout, context.getUserAgent().getJavaScriptURL());
            mcs.writeSuccessSubmitGeneric(tout, i18n.core("Reclassification_Submitted"));
            final Skin skin = context.getViewAssembly().getSkin();
            // The skin's inlinecomment setting, false when absent, chooses between evaluating an
            // inline template and reloading the original page.
            final boolean handleReclassifyInline = SimpleProperties.loadBoolean(skin.getConfiguration(), "inlinecomment", false);
            if (handleReclassifyInline) {
                final SdlFactory sdl = context.getSdlFactory();
                final CompiledTemplate includes = sdl.getCompiledTemplate("com.bralatix.sdl.edit.inlinereclassify_");
                final Tag block = includes.getRootBlock();
                // A template without a root block adds nothing after the success message.
                if (block != null) {
                    final Scope scope = sdl.createScope(includes, context, block);
                    // The template sees the target as the global variable tractionid.
                    scope.setGlobalVariable("tractionid", target);
                    block.eval(scope, out);
                }
            } else {
                // The reload uses the return URL, origtype and the target project's name; the last
                // two arguments are fixed.
                mcs.writeReloadOriginal(tout, 
            		    baseurl, 
                        origtype, 
                        target.getProject().getName(),
                        "false",
                        "");
            }
            // Closes the page in both branches.
            mcs.writeEnd(tout);
        }
    }
}

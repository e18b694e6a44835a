/*
 * Form view that collects a list of entries and erases them, recording the erasure in a chosen
 * project. init builds the row list from posted "row" properties, an optional "newrow" and,
 * failing those, the URL's targets, and it reads the project and description parameters. generate
 * then handles the trigger: Cancel redirects, Erase builds and submits a NewErasure and renders a
 * confirmation template. After the erasure, a ViewCompleteException skips the form. Otherwise
 * display writes the form with one row per entry and a project selector for the erasure record, so
 * init must run before generate.
 */
package com.bralatix.view.all;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.RapidSelector;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionOutputStream;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.UserAgent;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.edit.NewErasure;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.props.ComplexProperty;
import com.bralatix.sdk.props.ComplexPropertyList;
import com.bralatix.sdk.props.GetPropStore2;
import com.bralatix.sdk.props.ReadOnlyPropStore;
import com.bralatix.sdk.props.ReadWritePropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewCompleteException;
import com.bralatix.view.all.html.erase;
import com.bralatix.view.modern.EditRelationships;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Form for erasing and selectively erasing entries. For Traction.
 */
public class Erase
    extends TractionView
{
    
    // //////////////////////////////////////////////////////////////
    // static members
    
    static final public String VIEW_TYPE = "erase";

    public static final String ERASE_WINDOW_FEATURES = "erase_window_features";
    public static final String ERASE_WINDOW_WIDTH = "erase_window_width";
    public static final String ERASE_WINDOW_HEIGHT = "erase_window_height";
    public static final String ERASE_CONFIRM_SDL_TEMPLATE_NAME = "com.bralatix.sdl.edit.eraseconfirmation";
    
    // //////////////////////////////////////////////////////////////
    // static inner classes
    
    static public class RowData
	implements ComplexProperty {
	
	/**
	 * Whether this entry is chosen for erasure; posted checkboxes decide it.
	 */
	public boolean erase = true;
	/**
	 * True erases every version of the entry; false erases only the exact version named.
	 */
	public boolean edits = true;
	/**
	 * Kept as text and parsed on each use, so a value that fails to parse gives a null id.
	 */
	public String tractionID = null;
	
	public RowData() {}
	
	public RowData(TractionId id) {
	    tractionID = id.toString();
	}
	
	/**
	 * Returns the first id that parses, or null when none does.
	 */
	public TractionId getTractionId(RapidSelector rs) {
	    TractionId[] ret = rs.parseTractionIds(tractionID);
	    return (ret != null && ret.length > 0) ? ret[0] : null;
	}

	/**
	 * The returned text stands in for the title when the entry cannot be read: a journal error
	 * gives its message, and an authentication failure gives a localized notice.
	 */
	public String getTitle(Context c) {
	    Journal j = c.getJournal();
	    String ret;
	    try {
		Entry   entry = j.getEntry ( getTractionId(c.getRapidSelector()), 
					     c.getDefaultJournalRequest ());

		ret = entry.getTitleItem().getContent();
	    } catch (JournalException e) {
		ret = e.getMessage ();
	    } catch (AuthenticationException e) {
		ret = i18n.core ("erase_You_arent_authorized_to_read_this_entry");
	    }
	    return ret;
	}

	/**
	 * A JournalException while reading the entry denies erasure; any other failure is ignored and
	 * the security manager's erase check decides.
	 */
	public boolean canErase(Context c, TractionId t) {
	    try {
		Journal j = c.getJournal();
		j.getEntry(t, c.getDefaultJournalRequest ());
	    } catch (JournalException e) {
		return false;
	    } catch (Exception e) {
		// other failures fall through to the security check
	    }
	    
	    return c.getSecurityManager().checkEraseQ(t); 
	}

	@Override
	public boolean loadInstance(ReadOnlyPropStore namespace) {
	    // Missing booleans load as false, so an unchecked box reads as "do not erase". The result
	    // is false when no id was posted, which init uses to reject the new row.
	    erase = SimpleProperties.loadBoolean(namespace, KEY_ERASE, false);
	    edits = SimpleProperties.loadBoolean(namespace, KEY_EDITS, false);
	    tractionID = SimpleProperties.loadString(namespace, KEY_ID, null);
	    return (tractionID != null);
	}
	
	@Override
	public void saveInstance(ReadWritePropStore namespace) {
	    SimpleProperties.saveBoolean(namespace, KEY_ERASE, erase);
	    SimpleProperties.saveBoolean(namespace, KEY_EDITS, edits);
	    SimpleProperties.saveString(namespace, KEY_ID, tractionID);
	}

	@Override
	public String toString() {
	    return KEY_ID+"="+tractionID+" "+KEY_ERASE+"="+erase+" "+KEY_EDITS+"="+edits;
	}

	public boolean isValid(RapidSelector rs) {
	    return getTractionId(rs) != null;
	}

    } // class RowData
    
    // //////////////////////////////////////////////////////////////
    // private/protected members

    ArrayList<RowData> rows = new ArrayList<RowData>();
    /**
     * Request URL, read in init; it supplies the targets, parameters and URL generator.
     */
    CTractionUrl url = null;
    RapidSelector rs = null;
    /**
     * Project name for the erasure record, taken from the URL; null means none was chosen.
     */
    String proj = null;
    String desc = null;
    
    static public final String KEY_ERASE = "erase";
    static public final String KEY_EDITS = "edits";
    static public final String KEY_ID = "id";
    /**
     * Prefix under which the list of rows is posted and loaded.
     */
    public static final String KEY_ROW = "row";
    public static final String KEY_PROJ = "eraserec_proj";
    public static final String KEY_DESC = "desc";

    // //////////////////////////////////////////////////////////////
    // overloaded methods from TractionView

    final public void fillTargetEntries(ArrayList<RowData> selected) {
	// Uses the first source that gives a target: current item, then current entry, then the
	// selected entries. A null selection adds nothing.
	TractionId ret = url.getCurrentItem ();
	if (ret != null) {
	    selected.add(new RowData(ret));
	} else { 
	    ret = url.getCurrentEntry ();
	    if (ret != null) {
		selected.add(new RowData(ret));
	    } else {
		TractionId [] targets = url.getEntriesSelected ();
		int sz = (targets != null) ? targets.length : 0;
		for (int i=0; i< sz; ++i) {
		        selected.add(new RowData(targets[i]));
		}
	    }
	}
    }

    @Override
    public void init (Context context) {
	super.init (context);

	url = context.getUrl ();
	rs = context.getRapidSelector();

	// Restores the rows posted by a previous rendering of this form from the request data.
	ComplexPropertyList<RowData> list = new ComplexPropertyList<RowData>(KEY_ROW, rows, RowData.class);
	ReadOnlyPropStore propstore = new ReadOnlyPropStore(new GetPropStore2(context.getFormParser ().reqdata));
	list.loadInstance(propstore);

	// check for new row
	RowData newrow = new RowData();
	// A "newrow" only counts when it carries an id that parses.
	boolean loadok = newrow.loadInstance (propstore.getSubSpace ("newrow"));
	if (!loadok || !newrow.isValid(rs)) {
	    newrow = null;
	} else {
	    // Is the newrow an update?
	    TractionId t = newrow.getTractionId(rs);
	    // Searches from the end for a row with the same id. A match is replaced, so adding an
	    // entry already listed updates its checkboxes instead of duplicating it.
	    int i = rows.size()-1;
	    while ((i >= 0) && !rows.get(i).getTractionId(rs).equals(t)) --i;
	    if (i != -1) {
		rows.set(i, newrow); // replace that row;
	    } else {
		Debug.erase.println ("newrow=" + newrow);
		rows.add (newrow);    // append new row to the end of the row list.
	    }
	}

	// URL targets are used only when the request posted no rows, so posted form state takes
	// precedence on resubmission.
	if (rows.isEmpty()) {
	    fillTargetEntries (rows);
	}

	// Cancel location, passed to the form and also used by the Cancel trigger.
	referer = context.getViewGenUtil ().getCancelURL (context);
	
	proj  = SimpleProperties.loadString(url,  KEY_PROJ, null);
	// The description defaults to empty, while the project defaults to null.
	desc  = SimpleProperties.loadString(url,  KEY_DESC,  "");
    }

    private void display (TractionOutputStream out) throws IOException {
	UserAgent ua = context.getUserAgent ();
	erase e = new erase(FormUtil.getReadWriteFormAction(context.getUrl().getUrlGenerator ()));
	
	e.writeOpen (out);
	e.writeStylesheetBlock (out, context.getViewGenUtil().getDialogStylesheets(context));
	e.writeAfterStylesheets (out, ua.getJavaScriptURL(), referer,
	    context.getUrl().getSecureHidden(context));
	e.writeStartMainTable (out);

	// Counts every written row, whether erasable or not; the footer receives the total.
	int index = 0;
	Iterator<RowData> iter = rows.iterator ();
	while (iter.hasNext ()) {
	    RowData r = iter.next ();
	    Debug.erase.println ("Printing " + r.toString ());
	    TractionId tid = r.getTractionId(rs);
	    // Rows the user may not erase are still listed, without the erase and edits checkboxes.
	    if (r.canErase(context, tid)) 
		e.writeEraseRow(out,
				r.getTractionId(rs).toString(),
				String.valueOf (index),
				FormUtil.chk (r.erase),
				context.getUrl().getUrlGenerator ().singleEntry (tid),
				r.getTitle (context),
				FormUtil.chk (r.edits));
	    else
		e.writeNoPermissionToEraseRow(out,
				r.getTractionId(rs).toString(),
				String.valueOf (index),
				context.getUrl().getUrlGenerator ().singleEntry (tid),
				r.getTitle (context));
	    ++index;
	}

	e.writeAfterRows (out);
	
	List<Project> postProjs = getPostProjects();

	e.writeStartEraseRecordTable(out);
	// With no eligible project the selector is left out, and erase later fails for lack of a valid
	// project.
	if (postProjs.isEmpty()) {
	    Debug.erase.println("This user has no author permissions in this journal.");
	} else {
	    Project selectedProj = getSelectedEraseRecordProj();
	    e.writeStartProjectSelectRow(out);
	    // The blank option is preselected when no project is chosen or the choice is invalid.
	    FormUtil.printOption(out, i18n.core("modernComment_select_project"), "",
	        selectedProj == null || !selectedProj.isValid());
	      
	    for (Project p: postProjs) {
	        String curText = p.getDisplayName();
	        String curVal  = p.getName();
	        FormUtil.printOption(out, curText, curVal, p.equals(selectedProj));
	    }
	    e.writeEndProjectSelectRow(out);
	}
	
	e.writeEraseDescriptionRow(out, desc==null?"":desc);
	e.writeEndEraseRecordTable(out);
	e.writeEndMainTable(out);
	e.writeFooter (out, 
	              EditRelationships.getFooterStyle (context), 
	              String.valueOf (index));
    }
    
    /**
     * Active projects where the user is an author or may comment; these are the places the erasure
     * record may be posted.
     */
    private final List<Project> getPostProjects() {
	List<Project> ret = new ArrayList<Project>();
	TractionSecurityManager security = context.getSecurityManager();
	for (Project p: context.getJournal().getProjects(context).getActiveProjects()) {
	    if (security.checkAuthorQ(p) || security.checkPermissionQ(p,Permission.COMMENT))
		ret.add(p);
	}
	return ret;
    }
    
    /**
     * Picks the preselected project in this order: the proj parameter; the request's single
     * project; the single project shared by all valid targets; otherwise null. Example: targets in
     * A and A give A, while A and B give null.
     */
    private final Project getSelectedEraseRecordProj() {
	if (proj != null)
	    return context.getSdkFactory().createProject(context, proj);

	// Fall back to only project visible in request
	CJournalRequest jrequest = context.getDefaultJournalRequest();
	Project onlyReqProject = jrequest.getOnlyProject();
	if (onlyReqProject != null && !jrequest.includesAllProjects()) {
	    return onlyReqProject;
	}
	    
	// Fall back to only project targeted by erasure
	Project onlyTargetProj = null;
	for (RowData row : rows) {
	    TractionId target = row.getTractionId(rs);
	    if (target==null || !target.isValid())
		continue;
	      
	    if (onlyTargetProj == null) {
		onlyTargetProj = target.getProject();
	    } else if (!onlyTargetProj.equals(target.getProject())) {
		onlyTargetProj = null;
		break;	// set to null, so that selected is blank
	    }
	}
	if (onlyTargetProj != null)
	    return onlyTargetProj;
	
	// Fall back to blank selector
	return null;
    }

    /**
     * Records the title of the exact version under its id string for the confirmation page; lookup
     * failures are logged and leave that id without a title.
     */
    private void saveTitle(HashMap<String, String> target2title, TractionId id) {
	try {
	    Entry e = context.getJournal().getExactEntry(id, context.getDefaultJournalRequest());
	    target2title.put(id.toString(),e.getTitle());
	} catch (AuthenticationException ae) {
	    Debug.logWarning(ae, "Problem retrieving history for "+id);
	} catch (JournalException ea) {
	    Debug.logWarning(ea, "Problem retrieving history for "+id);
	}
    }

    /**
     * Records titles of every unerased version in the entry's history, keyed by each version's own
     * id.
     */
    private void saveAllTitles(HashMap<String, String> target2title, TractionId id) {
	try {
	    EntryIterator allVersions = context.getJournal().getHistory(id, jreq);
	    while (allVersions.hasNext()) {
		Entry nextVersion = allVersions.nextEntry();
		if (nextVersion.wasErased()) continue;
		target2title.put(nextVersion.getTractionId().toString(), nextVersion.getTitle());
	    }
	} catch (AuthenticationException ae) {
	    Debug.logWarning(ae, "Problem retrieving history for "+id);
	} catch (JournalException ea) {
	    Debug.logWarning(ea, "Problem retrieving history for "+id);
	}
    }

    private void erase() throws IOException {
	TractionOutputStream out = context.getOutputStream();
	TractionId ret = null;
	HashMap <String, String> target2title = new HashMap<String, String>();

	// The browser id check runs before any erasure is built.
	context.getSecurityManager().checkBrowserIdX(context);

	NewErasure erase = null;
	
        Project erasureRecProj = context.getSdkFactory().createProject(context, proj);
	// An erasure needs a valid record project; otherwise the view fails with code 3.
	if (erasureRecProj != null && erasureRecProj.isValid()) {
    	    try {
    	        erase = context.getSdkFactory().createNewErasure(erasureRecProj, context);
		Iterator<RowData> iter = rows.iterator ();
		while (iter.hasNext ()) {
		    RowData r = iter.next ();
		    Debug.erase.println ("RowData = " + r.toString ());
		    TractionId tid = r.getTractionId(rs);
		    String tidStr = tid.toString();
		    // Rows left unchecked or not permitted are skipped and the erasure continues.
		    if (!r.erase || !r.canErase(context, tid)) {
			Debug.erase.println ("NOT adding " + tidStr + " to erase list");
		    } else {
			try {
			    if (r.edits) {
				erase.eraseAllVersions(tid);
				this.saveAllTitles(target2title, tid);
			    } else {
				erase.eraseExactVersion(tid);
				this.saveTitle(target2title, tid);
			    }
			} catch (AuthenticationException ae) {
			    // An authentication failure on any row redirects and abandons the whole erasure
			    // without submitting.
			    ae.sendRedirect (context);
			    return;
			} catch (JournalException eore) {
			    // A JournalException skips only this row.
			    Debug.log.println ("Unable to retrieve this entry in the journal: " + tid);
			}
		    }
		}
		// The description becomes the record's content; submit returns the id of the new erasure
		// record, used for the confirmation link.
		erase.setContent(desc);
		ret = erase.submit();
    		
		
    	    } catch (SubmitException e) {
    		throw new TractionRuntimeException (e);
    	    } catch (AuthenticationException e) {
    		e.sendRedirect (context);
    		return;
    	    }
            
    	    Tag eraseConfirmationTemplate = 
    		context.getSdlFactory().createTemplate(ERASE_CONFIRM_SDL_TEMPLATE_NAME).getRootBlock(context.getSdlFactory());
    	    Scope s = context.getCurrentScope().create(eraseConfirmationTemplate);
	    ArrayList<String> principalTargets = new ArrayList<String>();
	    HashMap<String, ArrayList<String>> target2history = new HashMap<String, ArrayList<String>>();
	    // The confirmation lists the targets and versions the erasure object reports, not the rows
	    // the form posted.
	    for (TractionId pt : erase.getTargetEntries()) {
		String tidStr = pt.toString();
		principalTargets.add(tidStr);
		ArrayList<String> historyIds = new ArrayList<String>();
		target2history.put(tidStr, historyIds);
		for (TractionId t : erase.getTargetVersions(pt)) {
		    historyIds.add(t.toString());
		}
	    }
	    s.setVariable("eraseEntryURL", 
			  context.getUrl().getUrlGenerator ().singleEntry (ret));
	    s.setVariable("targets", principalTargets);
	    s.setVariable("target2title", target2title);
	    s.setVariable("target2history", target2history);
	    s.setVariable("erasureRecordID", ret);
    	    eraseConfirmationTemplate.eval(s, out);
    	    return;
    	} else {
	    throw new TractionRuntimeException(i18n.core ("erase_error_no_project"),
	                                       3);
	}
    }
    
    private void process (String trigger)
	throws IOException
    {
	// Triggers are matched by substring, tested in the order Cancel, Add, Erase.
	if (trigger.indexOf("Cancel") != -1) {
	    context.getHttpResponse().sendRedirect (context.getViewGenUtil().getCancelURL(context));
	} else if (trigger.indexOf("Add") != -1) {
	    // nothing to do; the rows were already loaded in init
	} else if (trigger.indexOf("Erase") != -1) {
	    erase();
	    // Ends the view so the form is not written after the confirmation output.
	    throw new ViewCompleteException ();
	} else {
	    Debug.logWarning ("Unknown Erase trigger action "+trigger);
	}
    }

    @Override
    public void generate ()
	throws IOException
    {
	TractionOutputStream out = context.getOutputStream();

	// The license check runs before any trigger, so an unlicensed write fails before anything is
	// erased.
	context.getViewGenUtil().checkLicensePermitsWrite();
	
	// process trigger first.
	String trigger = context.getFormParser ().findTrigger ();
	if (trigger != null)
	    process (trigger);
	
	display(out);
    }
    
    @Override
    public int getVolumeIndex ()
    {
	return 0;
    }

} // end of class Erase

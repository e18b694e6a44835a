package com.bralatix.sdk.form;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CIdCollection;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.CustomLabelAction;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.IdCollection;
import com.bralatix.sdk.IdCollectionSet;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.RapidSelector;
import com.bralatix.sdk.TractionException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionSecurityException;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewActionHandler;
import com.bralatix.sdk.view.ViewCompleteException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * This class is for extracting parameter values from the collector-handling
 * form sent to the Traction server and carrying out the requested collection action.
 *
 */
public class CollectorFormParser
     extends CachedRapidSelectorExpressionFormParser
{

    public static final String FM_COLLECTOR_ACTION              = "collector_action";
    public static final String FM_COLLECTOR_TITLE               = "collection";
    public static final String FM_COLLECTOR_NEW_TITLE           = "newtitle";
    public static final String FM_COLLECTOR_SELECTION_ONLY      = "selectiononly";
    public static final String FM_COLLECTOR_OVERWRITE           = "overwrite";
    public static final String FM_COLLECTOR_MOVE_DISTANCE       = "distance";
    public static final String FM_COLLECTOR_JOURNAL_ACTION_ID   = "journalactionid";
    public static final String FM_COLLECTOR_STANDARD_ACTION_NAME= "action";
    public static final String FM_COLLECTOR_ADD_IDS             = "addids";
    public static final String FM_COLLECTOR_ENTRIES_URL         = "entriesurl";
    public static final String FM_COLLECTOR_TARGET_CURRENT      = "targetcurrent";
    public static final String FM_COLLECTOR_SELECTED_IDS        = "entryid";
    public static final String FM_COLLECTOR_MEMBER_IDS          = "memberids";
    public static final String FM_COLLECTOR_ERROR               = "collectionerror";
    public static final String FM_COLLECTOR_SORT_ORDER          = "sortorder";
    public static final String FM_COLLECTOR_SORT_DIRECTION      = "sortdirection";

    public static final String STANDARD_COLLECTOR_VIEW_TYPE     = "collector";

    public static enum Action {
        NEW(0, "new"),
        MOVE_UP(1, "moveup"),
        MOVE_DOWN(2, "movedown"),
        MAKE_CURRENT(3, "makecurrent"),
        DELETE(4, "delete"),
        SAVE_COPY(5, "savecopy"),
        SAVE(6, "save"),
        CLEAR(7, "clear"),
        VIEW(8, "view"),
        ADD_IDS(9, "addids"),
        REMOVE_IDS(10, "removeids"),
        JOURNAL_ACTION(11, "journalaction"),
        STANDARD_ACTION(12, "standardaction"),
        ADD_URL_ENTRIES(13, "addurlentries"),
        SORT(14, "sort"),
        ;

        /**
         * returns the enum constant value represented by the supplied {@code values}
         * assuming the property <strong>{@code collector_action}</strong> exists in the object.
         *
         * <p><em>MAKE_CURRENT</em> is returned as a default if no such enum can be mapped<br>
         *
         * @param values object that should expose a {@code collector_action} string property
         * @return {@code Action} object identified OR <em>MAKE_CURRENT</em> if no action could be found.
         */
        public static final Action fromValue(GetProperty values) {
            return fromValue(values, MAKE_CURRENT);
        }
        /**
         * returns the enum constant value represented by the supplied {@code values} or
         * <em>defaultValue</em> if it cannot be extracted
         *
         * @param values object that should expose a {@code collector_action} string property
         * @param defaultValue value to return if enum cannot be extracted
         * @return {@code Action} object identified OR <em>defaultValue</em> if it cannot be extracted
         */
        public static final Action fromValue(GetProperty values, Action defaultValue) {
            return fromValue(values.getProperty(FM_COLLECTOR_ACTION), defaultValue);
        }

        /**
         * looks for a case insensitive match on the supplied value (against token value or name)
         * <p>
         * note: returns *MAKE_CURRENT* if no suitable constant is found
         *
         * @param value value to look up
         * @return suitable enum constant Action or *MAKE_CURRENT* if none can be identified
         */
        public static final Action fromValue(String value) {
            return fromValue(value, MAKE_CURRENT);
        }

        /**
         * looks for a case insensitive match on the supplied value (against token value or name)
         * <p>
         *
         * @param value value to look up
         * @param defaultAction value to return if no suitable enum constant is found
         * @return matching enum constant Action or {@code defaultAction} if none can be identified
         */
        public static final Action fromValue(String value, Action defaultAction) {
            for(Action action : values()) {
                if(StringUtils.equalsAnyIgnoreCase(value, action.getValue(), action.name())) {
                    return action;
                }
            }
            return defaultAction;
        }

        private final int code;
        private final String value;
        private Action(int code, String value) {
            this.code = code;
            this.value = value;
        }

        public final int getCode() {
            return code;
        }

        public final String getValue() {
            return value;
        }
    }

    // the collection for which this form is relevant, together with the selected ids;
    // these are cached so that calls to getRapidSelectorExpr() and the entry getters
    // return the same thing within one request.
    private       CIdCollection current       = null;
    private       String        idsStr        = null;
    private       boolean       selectionOnly = false;

    @Override
    public        String        executeAction(){
        // Cleared first so that every action except VIEW leaves the result null; only VIEW assigns
        // an expression below.
        cachedRS=null;
        try{
            context.getSecurityManager().checkNamedAccountX();
        }
        catch(AuthenticationException aue){
            TractionSecurityException.sendLoginPrompt(aue,context);
        }

        CTractionUrl        url      = context.getUrl();

        IdCollectionSet     set      = context.getUser().getIdCollections(context);
        // Defaults to true: unless the form says otherwise, the current collection is the target
        // and the title is ignored here.
        boolean             currentSelected = SimpleProperties.loadBoolean(url,FM_COLLECTOR_TARGET_CURRENT,true);

        String              title    = SimpleProperties.loadString(url,FM_COLLECTOR_TITLE,null);

        if(!currentSelected){
            current     = set.getCollection(title);
        }

        // If no collection has been chosen (or the collection chosen cannot be located)
        // then just use the current.
        if ( current == null ){
            current  = set.getCurrent();
        }

        // An unknown or missing collector_action falls back to MAKE_CURRENT, which then fails with
        // an error unless a collection title was sent.
        Action action    = Action.fromValue(new RequestProperties(context), Action.MAKE_CURRENT);
        // the error message used to return to the caller - starts at null and only builds
        // if something went wrong.
        StringBuilder errormessage = null;
        // Errors are written onto this copy, and the copy becomes the context's url at the end
        // whatever happened.
        TractionUrl newurl= url.copy();

        // load up the reused value of idsStr as well:
        idsStr = SimpleProperties.loadString(url,FM_COLLECTOR_SELECTED_IDS,null);
        selectionOnly   = SimpleProperties.loadBoolean(url,FM_COLLECTOR_SELECTION_ONLY,false);
        boolean overwrite    = SimpleProperties.loadBoolean(url,FM_COLLECTOR_OVERWRITE,false);

        if (Debug.formparser.enabled()) {
            Debug.formparser.println( "[CollectorFormParser] Action: \"", action,
                "\"; target collection title: ", ((current == null) ? "NONE" : "\""+current.getTitle()+"\""), "." );
        }

        try{
            switch(action){
                case NEW:{
                    set.newCurrent();
                    set.save();
                    break;
                }
                case MOVE_UP:{
                    int dist=SimpleProperties.loadInt(url,FM_COLLECTOR_MOVE_DISTANCE,1);
                    // nothing to do?
                    if (dist < 1
                    ||  idsStr == null
                    ){
                        break;
                    }
                    TractionId [] move=context.getRapidSelector().parseTractionIds(idsStr);
                    // nothing to do?
                    if ( move==null || move.length < 1 ){
                        break;
                    }

                    HashSet<TractionId> moveIds=new HashSet<TractionId>();
                    Collections.addAll(moveIds,move);
                    IdCollection reordered = current.getModifiableVersion();
                    // Works on a snapshot array; the shifted array is written back in one call
                    // after the pass.
                    TractionId ids[] = current.getTractionIds().toArray(TractionId[]::new);
                    int len=ids.length;
                    //the first empty index in the array for the next move-up request:
                    int firstempty=0;
                    // The pass runs top to bottom, so each moved id only shifts ids above it that
                    // have not already been placed.
                    for(int idx=0;idx<len;++idx){
                        TractionId cur=ids[idx];
                        // is this a move-up entry??
                        if(moveIds.contains(cur)){
                            //attempt to move up dist locations.
                            int newidx=idx-dist;
                            // but if we are going to overshoot the bounds of the
                            // array, only move up as far as possible, and make sure
                            // to only move up the same distance as other requests.
                            if(newidx<firstempty){
                                newidx=firstempty;
                            }
                            // walk down the array shifting forward
                            // to open up a hole for the cur element:
                            for(int i=idx;i>newidx;--i){
                                ids[i]=ids[i-1];
                            }
                            // insert the selected TractionID into the
                            // newly opened hole:
                            ids[newidx]=cur;
                            // and mark the array as being one element
                            // more filled up than it was before.
                            // this will block off any other moving up
                            // entries from going up past the bound of
                            // where they can go.
                            ++firstempty;
                        }
                    }
                    // finally that's done, save the collection:
                    reordered.setTractionIds(Arrays.asList(ids));
                    set.saveCollection(reordered);
                    set.setCurrent(reordered);
                    set.save();
                    break;
                }
                case MOVE_DOWN:{
                    int dist=SimpleProperties.loadInt(url,FM_COLLECTOR_MOVE_DISTANCE,1);
                    // nothing to do?
                    if(dist<1 || idsStr==null){
                        break;
                    }
                    TractionId[] move=context.getRapidSelector().parseTractionIds(idsStr);
                    // nothing to do?
                    if ( move==null || move.length < 1 ){
                        break;
                    }

                    HashSet<TractionId> moveIds=new HashSet<TractionId>();
                    Collections.addAll(moveIds,move);
                    IdCollection reordered = current.getModifiableVersion();                    
                    TractionId ids[] = current.getTractionIds().toArray(TractionId[]::new);                    
                    int len=ids.length;
                    //the last empty index in the array for the next 'move down' request
                    //start at the end of the list to ensure doing only one pass
                    int lastempty=len-1;
                    for(int idx=len-1;idx>=0;--idx){
                        TractionId cur=ids[idx];
                        if(moveIds.contains(cur)){
                            int newidx=idx+dist;
                            // are we moving it down too far?
                            if(newidx>lastempty){
                                newidx=lastempty;
                            }
                            for(int i=idx;i<newidx;++i){
                                ids[i]=ids[i+1];
                            }
                            ids[newidx]=cur;
                            // now that a slot has been filled up,
                            // move the filling finger further up the array,
                            --lastempty;
                        }
                    }
                    // finally that's done, save the collection:
                    reordered.setTractionIds(Arrays.asList(ids));
                    set.saveCollection(reordered);
                    set.setCurrent(reordered);
                    set.save();
                    break;
                }
                case MAKE_CURRENT:{
                    if( title != null ){
                        CIdCollection makeCurrent = set.getCollection(title);
                        if( makeCurrent != null ){
                            set.setCurrent(makeCurrent.getModifiableVersion());
                            set.save();
                        }
                        else {
                            errormessage = new StringBuilder("\""+title
                                +"\" does not refer to a known collection.");
                        }
                    }
                    else {
                        errormessage = new StringBuilder("No collection could be made"
                            +" current because no collection title was specified.");
                    }
                    break;
                }
                case DELETE:{
                    // Removes by title; no current collection is assigned afterwards in this
                    // branch.
                    set.removeCollection(current.getTitle());
                    set.save();
                    break;
                }
                case SAVE_COPY:{
                    String  newTitle = SimpleProperties.loadString(url, FM_COLLECTOR_NEW_TITLE, null);

                    if( newTitle != null ){
                        String            cTitle = current.getTitle();

                        if ( ! cTitle.equals( newTitle ) ){
                            CIdCollection ccExisting = set.getCollection(newTitle);
                            // With overwrite set, a copy under an existing title is saved over
                            // that collection.
                            if( (ccExisting != null) && ! overwrite ){
                                errormessage = new StringBuilder("There is already a collection entitled"
                                    + " '"+newTitle+"'.  Please delete that collection before re-using"
                                    + " its title, or choose a different title.");
                                break;
                            }
                            // just confirmed that the new title is allowed.  Now do that, by creating
                            // a copy of the old collection and saving it.
                            IdCollection save = current.getCopy();
                            save.setTitle( newTitle );
                            set.saveCollection(save);
                            set.setCurrent(save);
                            set.save();
                        }
                        else {
                            errormessage = new StringBuilder("The title for the new copy, '"
                                +newTitle+"', is the same as the title of the original.");
                        }
                    }
                    else {
                        errormessage = new StringBuilder("No title was specified for the"
                            +" new copy of this collection.");
                    }
                    break;
                }
                case SAVE:{
                    // saving a collection means ... replacing its old version with a new one,
                    // then setting it as the current version, then saving (committing)
                    // those changes.

                    // the two titles are exposed so the user can change it:
                    String cTitle = current.getTitle();
                    String newTitle = SimpleProperties.loadString(url,FM_COLLECTOR_NEW_TITLE,cTitle);

                    // A missing newTitle keeps the current title, so it passes this check.
                    if(  (!cTitle.equals(newTitle))
                    &&  (set.getCollection(newTitle)!=null)
                    &&  !overwrite) {
                        // can't continue because of a name conflict:
                        errormessage = new StringBuilder("There is already a collection entitled '"+newTitle
                            +"'.  Please delete that collection before re-using its title, or choose"
                            +" a different title.");
                        break;
                    }

                    IdCollection saveState = current.getModifiableVersion();

                    // replace the members if a member id list was sent:
                    String memberIDSpec = SimpleProperties.loadString(url,FM_COLLECTOR_MEMBER_IDS,null);
                    if(memberIDSpec!=null){
                        // A member list that parses to null is treated as an empty list.
                        TractionId[] memberIds = context.getRapidSelector().parseTractionIds(memberIDSpec);
                        saveState.setTractionIds(Arrays.asList(memberIds == null ? new TractionId[0] : memberIds));
                    }

                    // Replaces before the rename, so the set still finds the old version under its
                    // old title.
                    set.replaceCollection(current,saveState);

                    saveState.setTitle(newTitle);
                    set.setCurrent(saveState);
                    set.save();
                    break;
                }
                case CLEAR:{
                    // name of collection does not change, don't use copy constructor:
                    IdCollection save = current.getModifiableVersion();
                    save.setTractionIds(ImmutableList.of());
                    set.saveCollection(save);
                    set.setCurrent(save);
                    set.save();
                    break;
                }
                case VIEW:{
                    String idList = getIDList(" ");
                    // An empty collection, or no collection at all, yields "" from getIDList.
                    if( "".equals( idList )){
                        errormessage = new StringBuilder("The collection"
                            +" \""+current.getTitle()+"\" has no entries in it to be viewed.");
                    }
                    else{
                        // select the collection's entries:
                        cachedRS = "/" + idList;
                    }
                    break;
                }
                case ADD_IDS:{
                    // the ids to add come from the add-ids parameter, else from the
                    // current item or entry of the url, else from the selected ids.
                    String addspec = SimpleProperties.loadString(url,FM_COLLECTOR_ADD_IDS,null);
                    TractionId[] addids;
                    if( addspec != null ){
                        addids=context.getRapidSelector().parseTractionIds(addspec);
                    }
                    else  {
                        TractionId add = url.getCurrentItem();
                        if (add == null) {
                            add = url.getCurrentEntry();
                        }
                        if (add != null) {
                            addids=new TractionId[]{add};
                        } else {
                            // Falls back to "" when no ids were selected, so this parse runs even
                            // with nothing to add.
                            addids=context.getRapidSelector().parseTractionIds(SimpleProperties.loadString(url,FM_COLLECTOR_SELECTED_IDS,""));
                        }
                    }

                    IdCollection addTo=current.getModifiableVersion();
                    addIDs(addids,addTo,context);
                    set.saveCollection(addTo);
                    set.setCurrent(addTo);
                    set.save();
                    break;
                }
                case REMOVE_IDS:{
                    IdCollection removeFrom=current.getModifiableVersion();
                    // idsStr may be null here; the guard below only covers a null or empty result.
                    TractionId[] tids=context.getRapidSelector().parseTractionIds(idsStr);
                    // make sure that at least one TractionId was returned
                    // before trying to do anything:
                    if(tids!=null&&tids.length>=1){
                        for(TractionId id:tids){
                            removeFrom.removeTractionId(id);
                        }
                    }
                    set.saveCollection(removeFrom);
                    set.setCurrent(removeFrom);
                    set.save();
                    break;
                }
                case JOURNAL_ACTION:{
                    // the unique id of the action is retrieved, and then looked up
                    // in the journal's custom label action set.
                    String journalActionID = SimpleProperties.loadString(url,FM_COLLECTOR_JOURNAL_ACTION_ID,null);
                    if( journalActionID != null ){
                        Journal journal = context.getJournal();
                        CustomLabelAction journalAction = journal.getJournalProperties().getCustomLabelActionSet(context).findCustomLabelAction(journalActionID);

                        CJournalRequest jreq=context.getDefaultJournalRequest();

                        if( journalAction != null ){
                            // selectionOnly limits the action to the posted ids; otherwise every
                            // member of the collection is processed.
                            TractionId [] ids=selectionOnly
                                ?context.getRapidSelector().parseTractionIds(idsStr)
                                :current.getTractionIds().toArray(TractionId[]::new);
                            if(ids!=null){
                                for( TractionId id:ids ){
                                    // One entry failing is collected as an error and the loop goes
                                    // on; messages are joined with "<br>".
                                    try{
                                        Entry   e = journal.getEntry(id,jreq);
                                        Item    i = e.getItem(id);
                                        journalAction.execute(e,i);
                                    }
                                    catch(Exception e){
                                        String curError = id.toString()+":  "+e.getMessage();
                                        if (errormessage == null) {
                                            errormessage = new StringBuilder(curError);
                                        }
                                        else {
                                            errormessage.append("<br>").append(curError);
                                        }
                                    }
                                }
                            }
                        }
                        else {
                            errormessage = new StringBuilder("No action could be found with the"
                                +" Unique ID '" + journalActionID + "'.");
                        }
                    }
                    else {
                        errormessage = new StringBuilder("No journal action ID was specified.");
                    }
                    break;
                }
                case STANDARD_ACTION:{
                    // this is pretty simple, just look the thing up and then execute it:
                    String standardActionName=SimpleProperties.loadString(url,FM_COLLECTOR_STANDARD_ACTION_NAME,null);
                    Debug.formparser.println("[CollectorFormParser] Requested standard action ",standardActionName);
                    if( standardActionName != null ){
                        ViewActionHandler actionHandler=
                            ServerConfiguration
                                .getInstance().getViewFactory()
                                .getViewActionHandler(context,standardActionName);
                        Debug.formparser.println("[CollectorFormParser] Executing action ",actionHandler.action.getName());
                        actionHandler.execute();
                    }
                    else{
                        errormessage = new StringBuilder( "There was no action specified.");
                    }
                    break;
                }
                case ADD_URL_ENTRIES:{
                    // adds the entries that a given url refers to.
                    // the name of the form element/url param is 'entriesurl'.

                    String entriesurl=SimpleProperties.loadString(url,FM_COLLECTOR_ENTRIES_URL,null);
                    if( entriesurl != null ){
                        TractionUrl dropped = context.getSdkFactory().createUrl(entriesurl,context);                        
                        TractionId[] addids=null;
                        // This nested parser may itself run a collector action and change the
                        // context url, since executeAction always sets it.
                        String rsexp=dropped.getFormParser().getRapidSelectorExpr(context);
                        if(rsexp==null){
                            rsexp=UrlUtil.getRsFromUrl(entriesurl);
                        }
                        if(rsexp!=null){
                            RapidSelector rs=context.getRapidSelector();
                            addids=rs.extractTractionIds(rsexp,dropped);
                        }
                        // When the expression yields no ids, the entries listed by the dropped url
                        // are used instead.
                        if(addids==null||addids.length==0){
                            addids=dropped.getEntries();
                        }
                        IdCollection addTo=current.getModifiableVersion();
                        addIDs(addids,addTo,context);
                        set.saveCollection(addTo);
                        set.setCurrent(addTo);
                        set.save();
                    }
                    else{
                        errormessage=new StringBuilder("There was no URL specified.");
                    }
                    break;
                }
                case SORT:{
                {
                    // find out if it's alphabetic or entry-date order ...
                    String order = SimpleProperties.loadString(url,FM_COLLECTOR_SORT_ORDER,null);
                    // ...and then find out if it's ascending or descending:
                    String direction = SimpleProperties.loadString(url,FM_COLLECTOR_SORT_DIRECTION,null);

                    CollectionElementComparator sorter;

                    if("title".equals(order)) {
                        sorter=new TitleComparator("descending".equals(direction));
                    }
                    else{
                        // anything other than "title" sorts by date,
                        // descending unless "ascending" is given.
                        sorter=new ChronologicalComparator(!("ascending".equals(direction)));
                    }

                    IdCollection sort=current.getModifiableVersion();
                    List<TractionId> elements=new ArrayList<>(sort.getTractionIds());
                    elements.sort(sorter);
                    sort.setTractionIds(elements);
                    set.saveCollection(sort);
                    set.setCurrent(sort);
                    set.save();
                    break;
                }
                }
                default:{
                    Debug.formparser.println("[CollectorFormParser] Nothing to do for this action.");
                    errormessage = new StringBuilder("\""+action+"\" does not refer to a valid collector action.");
                    break;
                }
            }

        }
        catch(ViewCompleteException vce){
            throw vce;
        }
        catch(TractionRuntimeException tre){
            errormessage=new StringBuilder(tre.getMessage() != null ? tre.getMessage() : tre.toString());
        }
        catch(Exception gen){
            gen.printStackTrace(Debug.formparser);
            // The message may be null, in which case the exception's description is used.
            errormessage=new StringBuilder(gen.getMessage() != null ? gen.getMessage() : gen.toString());
        }

        if( errormessage != null ){
            // add the error message to the new url:
            SimpleProperties.saveString(newurl,FM_COLLECTOR_ERROR,errormessage.toString());
         }

        Debug.formparser.println("[CollectorFormParser] Error: ",errormessage);
        Debug.formparser.println("[CollectorFormParser] New URL: ",newurl);
        Debug.formparser.println("[CollectorFormParser] RS: ",cachedRS);
        // make the context's current url represent the state represented by this form:
        context.setUrl(newurl);
        return cachedRS;
    }

    @Override
    public String getEntriesSelected()
    {
        // Relies on idsStr and selectionOnly that executeAction loaded; before it runs they are
        // null and false.
        if(selectionOnly){
            return idsStr;
        }
        // otherwise, the entire collection counts for selection, so just grab all
        // the ids out of the collection at once and use that as the list.
        return getIDList(",");
    }

    @Override
    public String getEntriesDisplayed()
    {
        // for the collector form, getEntriesSelected() and getEntriesDisplayed()
        // always return the same value.
        return getEntriesSelected();
    }

    @Override
    public String getViewAction()
    {
        // Returns the view action only when the go button was pressed.
        if( reqdata.hasProperty("go.x") ){
            return super.getViewAction();
        }
        else {
            return null;
        }
    }


     /**
     * returns a list of all the ids in this collection joined with the given divider.
     *
     * @param   divider  separator placed between the ids
     * @return  list of all the ids in this collection or empty string if there is no collection
     */
    public String getIDList(String divider){
        if(current==null){
            return "";
        }
        return StringUtil.join(current.getTractionIds(),divider);
    }

     /**
     * adds those of the given ids that are valid and whose entries can be retrieved
     * to the given collection.
     *
     * @param  addids    the ids to add
     * @param  addTo     the IdCollection that is being added to.
     * @param  context   the context used to look up the entries
     */
    public final static void addIDs(TractionId[] addids,IdCollection addTo,Context context) {
        if( addids==null || addids.length == 0 ){
            // nothing to add
        }
        else {
            Journal journal = context.getJournal();
            CJournalRequest jreq=context.getDefaultJournalRequest();
            for( TractionId id:addids ){
                // Invalid ids are dropped silently; duplicates are left to the collection's
                // addTractionId.
                if(id.isValid()){
                    try{
                        // Fetched only to prove that the entry exists; the result is unused.
                        journal.getEntry(id,jreq);
                        addTo.addTractionId(id);
                    }
                    // ids whose entries cannot be retrieved (for instance deleted
                    // entries) are skipped rather than added.
                    catch(TractionException tre){
                        // skip the entry.
                    }
                }
            }
        }
    }    

    private final class ChronologicalComparator extends CollectionElementComparator {
        private final Journal journal;
        private final CJournalRequest jreq;        

        private ChronologicalComparator(boolean isDescending) {
            super(isDescending); 
            journal = context.getJournal();
            jreq=context.getDefaultJournalRequest();            
        }

        @Override
        public int compare(TractionId t1, TractionId t2) {
            // Ids in the same entry compare equal, so the stable List.sort keeps their existing
            // relative order.
            if (t1.isSameEntry(t2)) {
                return multiplier*EQUALS;
            }

            Date d1 = null;
            Date d2 = null;
            try {
                Entry e1 = journal.getEntry(t1,jreq);
                d1 = e1.getDate();
            }
            catch (Exception general) {
                // no date can be retrieved for t1; it stays null.
            }
            try {
                Entry e2 = journal.getEntry(t2,jreq);
                d2 = e2.getDate();
            }
            catch (Exception general) {
                // no date can be retrieved for t2; it stays null.
            }

            if (d1 == null) {
                if (d2 == null) {
                    // no dates: compare the string forms of the ids.
                    return multiplier * String.CASE_INSENSITIVE_ORDER.compare(t1.toString(), t2.toString());
                }
                // elements without a date come last in ascending order
                // and first in descending order.
                return multiplier*SUCCEEDS;

            }

            if (d2 == null) {
                return multiplier*PRECEDES;
            }

            if (d1.before(d2)) {
                return multiplier*PRECEDES;
            }
            if (d2.before(d1)) {
                return multiplier*SUCCEEDS;
            }
            // same dates: fall back to the natural id order
            return multiplier* TRACTION_ID_NATURAL_ORDER.compare(t1, t2);
        }
    }

    private class TitleComparator extends CollectionElementComparator {
        private final Journal journal;
        private final CJournalRequest jreq;        

        private TitleComparator(boolean isDescending) {
            super(isDescending); 
            journal = context.getJournal();
            jreq=context.getDefaultJournalRequest();                       
        }

        @Override
        public int compare(TractionId t1, TractionId t2) {
            if (t1.isSameEntry(t2)) {
                return compareSameEntries(t1, t2);
            }
            else {
                return compareDifferentEntries(t1, t2);
            }
        }

        // ids within the same entry: ids of type 3 come after the others
        // and are ordered by id among themselves.
        protected final int compareSameEntries(TractionId t1, TractionId t2) {
            if (t1.getType() == 3) {
                if (t2.getType() == 3) {
                    int i1 = t1.getId();
                    int i2 = t2.getId();
                    if (i1 < i2) {
                        return multiplier*PRECEDES;
                    }
                    else if (i1 > i2) {
                        return multiplier*SUCCEEDS;
                    }
                    else {
                        return multiplier*EQUALS;
                    }
                }
                else {
                    return multiplier*SUCCEEDS;
                }
            }
            else {
                if (t2.getType() == 3) {
                    return multiplier*PRECEDES;
                }
                else {
                    return multiplier*EQUALS;
                }
            }            
        }

        protected final int compareDifferentEntries(TractionId t1, TractionId t2) {
            String title1 = null;
            String title2 = null;
            try {
                Entry e1 = journal.getEntry(t1,jreq);
                title1 = e1.getTitle();
            }
            catch (Exception general) {
                // no title can be retrieved for t1; it stays null.
            }
            try {
                Entry e2 = journal.getEntry(t2,jreq);
                title2 = e2.getTitle();
            }
            catch (Exception general) {
                // no title can be retrieved for t2; it stays null.
            }

            // If there are no titles, then the elements cannot be
            // sorted alphabetically, so sort by numbering.
            if (title1 == null){
                if (title2 == null) {
                    return multiplier*TRACTION_ID_NATURAL_ORDER.compare(t1, t2);
                }
                else {
                    return multiplier*SUCCEEDS;
                }                    
            }
            else {
                if (title2 == null) {
                    return multiplier*PRECEDES;
                }
            }

            // otherwise we have two titles, so:
            int ret = multiplier*String.CASE_INSENSITIVE_ORDER.compare(title1, title2);
            if (ret == 0) {
                // no clear way to sort, sort by id.
                return multiplier*TRACTION_ID_NATURAL_ORDER.compare(t1, t2);
            }
            else {
                return ret;
            }
        }
    }

    private abstract static class CollectionElementComparator implements Comparator<TractionId> {
        protected static final int EQUALS   =  0;
        protected static final int PRECEDES = -1;
        protected static final int SUCCEEDS =  1;

        protected final int multiplier;

        protected CollectionElementComparator(boolean isDescending) {
            // Descending flips the sign of every result, including the fallback comparisons.
            multiplier  = (isDescending) ? -1 : 1;
        }
    }

    /**
     * A 'natural order' comparator for TractionIds.
     * <p>
     * Sort is as follows:
     * <ol>
     *  <li>sorted by project name, ignoring case</li>
     *  <li> within the same project name: </li>
     *      <ol>
     *          <li> If the ids are in the same entry, sort is numeric by id</li>
     *          <li> else, sort by entry number.</li>
     *      </ol>
     *  </li>
     * </ol>
     */
    public static final Comparator<TractionId> TRACTION_ID_NATURAL_ORDER=new Comparator<TractionId>() {
        @Override
        public int compare(TractionId t1, TractionId t2) {
            String p1 = t1.getProject().getName();
            String p2 = t2.getProject().getName();
            int ret = String.CASE_INSENSITIVE_ORDER.compare(p1, p2);
            if (ret != 0) {
                return ret;
            }
            else if(t1.isSameEntry(t2)){
                // they have the same project entry:
                int i1 = t1.getId();
                int i2 = t2.getId();                
                if (i1 < i2) {
                    return -1;
                }
                else if (i1 > i2) {
                    return 1;
                }
                else {
                    return 0;
                }
            }
            else {
                int e1 = t1.getEntry();
                int e2 = t2.getEntry();
                // Equal entry numbers in different entries still give 1, so compare(a,b) and
                // compare(b,a) can both be 1.
                if (e1 < e2) {
                    return -1;
                }
                else {
                    // otherwise t1 is placed after t2
                    return  1;
                }
            }
        }
    };
}

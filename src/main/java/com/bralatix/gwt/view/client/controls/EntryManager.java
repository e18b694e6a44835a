/*
 * Decides how the page should react after an entry or comment form is posted, then carries out
 * that reaction. The nested enum's fromViewAndEntryType picks one update type from three inputs:
 * the current view type, the posting form's threadPath and edit_comment_id fields, and the regions
 * found in the main content area. updatePageWithNewlyPostedEntry switches on that type to do one
 * of four things: reload the view, fetch and insert a single comment, batch-refresh stacked entry
 * regions, or navigate to the URL returned for the new entry. Inline comment forms on the page
 * steer the choice toward updates that leave those forms in place. Every view request here starts
 * from a copy of the shared ViewEngine.state, or the state itself, and changes only its type and
 * parameters.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.FormElement;
import com.google.gwt.dom.client.InputElement;
import com.google.gwt.query.client.GQuery;
import com.bralatix.gwt.regions.client.Region;
import com.bralatix.gwt.traction.client.Options;
import com.bralatix.gwt.traction.client.Proteus;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.traction.client.util.GwtUtil;
import com.bralatix.gwt.view.client.SimpleViewCallback;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.edit.InlineComment;
import com.bralatix.gwt.view.client.edit.ProteusInlineCommentHandler;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class EntryManager
{

  /**
   * Possible page reactions to a posted entry; the chosen constant decides which private update
   * routine updatePageWithNewlyPostedEntry runs.
   */
  private static enum NewEntryUpdateType
  {
    /* Reload the current view.
     */
    ADD_TO_OR_UPDATE_CURRENT ,

    /**
     * Reloads the current view, handled exactly like ADD_TO_OR_UPDATE_CURRENT.
     */
    UPDATE_SINGLE ,

    /**
     * Fetches only the new comment as a comment_ view, after removing the inline comment form it
     * was posted from.
     */
    INSERT_COMMENT , 
    /**
     * Re-requests one comment_ view for the record, with update set to "true".
     */
    UPDATE_COMMENT , 
    
    /**
     * Re-renders each stacked 'e' region along the thread path through a single batch request.
     */
    UPDATE_STACKED , 

    /**
     * Both of these navigate to the URL given for the new entry, or to its fragment when it has
     * one.
     */
    GO_TO_PROVIDED_URL , 
    INSERT_OR_GO_TO_PROVIDED_URL , 

    /* Do not update the page while work is in progress.
     */
    SHOW_UPDATE_WAITING_WARNING ;

    /**
     * Wraps the decision so that any exception still yields a usable type. The fallback is
     * UPDATE_SINGLE when the live ViewEngine state is a single-entry view, otherwise
     * GO_TO_PROVIDED_URL. The fallback reads ViewEngine.state rather than the viewType argument.
     */
    public static final NewEntryUpdateType fromViewAndEntryType 
    (FormElement fm
    ,String viewType
    ,String newOrUpdatedIdSpec
    ,boolean isUpdate
    ,boolean isComment
    ,boolean refreshOpener
    )
    {
      try
      {
        final NewEntryUpdateType type = fromViewAndEntryTypeImpl
        ( fm
        , viewType
        , newOrUpdatedIdSpec
        , isUpdate
        , isComment
        , refreshOpener
        );
        GwtUtil.consoleInfo("Identified page update type "+type);
        return type;
      }
      catch (Throwable t)
      {
        GwtUtil.logWarning(t,"Problem figuring out update type for "+newOrUpdatedIdSpec);
        if (isSingleEntryView(ViewEngine.state.getType()))
          return UPDATE_SINGLE;
        else
          return GO_TO_PROVIDED_URL; 
      }
    }

    /**
     * Checks run in priority order and the first match wins. Example: view type "single", with an
     * entry on the thread path shown outside any "sect" element. An update whose comment region
     * holds an inline comment form returns SHOW_UPDATE_WAITING_WARNING; without such a form it
     * returns UPDATE_COMMENT.
     */
    private static final NewEntryUpdateType fromViewAndEntryTypeImpl 
    (FormElement fm
    ,String viewType
    ,String newOrUpdatedIdSpec
    ,boolean isUpdate
    ,boolean isComment
    ,boolean refreshOpener
    )
    {
      // A request to refresh the opener overrides every other check.
      if (refreshOpener)
      {
        return ADD_TO_OR_UPDATE_CURRENT ;
      }
  
  
      if (isSingleEntryFocusedOtherView(viewType))
      {
        /* We're in an entry-specific view other than "single".
         * The new entry may not be in the view we show. 
         */
        return GO_TO_PROVIDED_URL ;
      }
      else if (isSingleEntryView(viewType))
      {
        // An in-place reload is chosen only when some entry on the thread path is already shown
        // outside a section.
        if (pageContainsEntryOrThreadNotInSection(getThreadPath(fm)))
        {
          if (isUpdate)
          {
            /* If the entry is visible as a comment, we need to update 
             * the page in a way that doesn't affect unsaved comments
             * elsewhere on the page.
             */
            final Element commentContainer = getCommentRegion(newOrUpdatedIdSpec);
            if (commentContainer!=null)
            {
              if (threadBranchHasWorkInProgress(commentContainer))
                return SHOW_UPDATE_WAITING_WARNING ;
              else
                return UPDATE_COMMENT ;
            }
          }
          // When InlineComment reports forms for the target's inline form id, the comment is
          // inserted instead of reloading the page.
          if (isComment && pageHasWorkInProgress(getCommentTargetId(fm)))
          {
            /* Insert the comment without reloading the page, so
             * unsaved comments are kept.
             */
            return EntryManager.NewEntryUpdateType.INSERT_COMMENT ;
          }
          else
          {
            return EntryManager.NewEntryUpdateType.UPDATE_SINGLE ;
          }
        }
        else
        {
          /* This update is not part of this page.
           */
          return GO_TO_PROVIDED_URL ;
        }
      }
      else if 
      ( (isComment || isUpdate) 
      && pageContainsEntryOrThreadNotInSection(getThreadPath(fm))
      )
      {
        // In other view types, comments and updates touching an entry shown outside a section
        // refresh only the stacked entry regions.
        return UPDATE_STACKED;
      }
      else if (isComment)
      {
        // Insert only when an inline comment form for the target exists on the page to be
        // replaced.
        if (pageContainsInlineCommentForm(getCommentTargetIdElement(fm).getValue()))
        {
          /* Insert the comment into the page without affecting other
           * unsaved comments.
           */
          return NewEntryUpdateType.INSERT_COMMENT ;
        }
        else
        {
          return NewEntryUpdateType.GO_TO_PROVIDED_URL ;
        }
      }
      else if 
      (isUpdate 
      && pageContainsEntryAsComment(newOrUpdatedIdSpec)
      )
      {
        // An update to an entry shown as a comment region in the main content is refreshed in
        // place.
        return NewEntryUpdateType.UPDATE_COMMENT ;
      }
      else
      {
        // Everything else ends in navigation; the switch treats this the same as
        // GO_TO_PROVIDED_URL.
        return NewEntryUpdateType.INSERT_OR_GO_TO_PROVIDED_URL ; 
      }
    }
  }
    
    /* BEGIN basic page and entry scanning code. */
  
    private static final boolean isSingleEntryView(String viewType)
    {
      // True for "single" and for any type starting with "page/", such as "page/intro"; a null
      // type is never a single-entry view.
      if (viewType==null)
      {
        return false;
      }
      if 
      ("single".equals(viewType)
      || viewType.startsWith("page/") 
      )
      {
        return true;
      }
      return false;
    }
  
    private static final boolean isSingleEntryFocusedOtherView(String viewType)
    {
      if (viewType==null)
      {
        return false;
      }
      // These views centre on one entry, but the posted entry may not be the one shown.
      if
      ("exactentry".equals(viewType)
      || "diff".equals(viewType)
      || "history".equals(viewType) 
      )
      {
        return true;
      }
      return false;
    }
  
    private static final boolean pageContainsEntryAsComment (String idSpec)
    {
      if (getCommentRegion(idSpec)==null)
      {
        return false;
      }
      return true;
    }
  
    private static final boolean pageContainsEntryOrThreadNotInSection 
    (String idSpecList)
    {
      // The list is a comma-separated thread path, and each item loses its suffix from the first
      // dot before lookup. Example: "a1.2,b3" checks "a1" and then "b3", returning true at the
      // first one found outside any "sect" ancestor.
      for (String idSpec: idSpecList.split(","))
      {
        Element entryRegion = getAnyKindOfEntryRegion(removeItem(idSpec));
        if (entryRegion!=null)
        {
          if (!isInSection(entryRegion))
          {
            return true;
          }
        }
      }
      return false;
    }
  
    private static final boolean isInSection(Element element)
    {
      // An element counts as in a section when some ancestor carries the class "sect".
      if (ElementPanel.findParentByClassName(element,"sect")==null)
      {
        return false;
      }
      return true;
    }
  
    private static final boolean pageContainsInlineCommentForm
    (String commentTargetId)
    {
      if (InlineComment.get(InlineComment.getInlineCommentFormId(commentTargetId))==null)
      {
        return false;
      }
      return true;
    }
  
    /* END basic page and entry scanning code. 
     * BEGIN work-in-progress-aware entry scanning code.
     */
    
    public static final boolean pageHasWorkInProgress (String commentTargetId)
    {
      // A null target passes null through instead of building a form id from it.
      return InlineComment.pageHasInlineCommentForms
      ( (commentTargetId==null)?
        null
      : InlineComment.getInlineCommentFormId(commentTargetId)
      );
    }
    
    public static final boolean threadBranchHasWorkInProgress
    (Element threadBranchContainer)
    {
      return InlineComment.elementHasInlineCommentForms(threadBranchContainer);
    }
  
    public static final boolean threadEntriesHaveWorkInProgress
    (String idSpecList)
    {
      if (idSpecList==null||idSpecList.isEmpty())
      {
        return false;
      }
      else
      {
        // Every 'e' region for each id is checked, not just the first, and the scan stops at the
        // first region holding an inline comment form.
        for (String idSpec: idSpecList.split(","))
        {
          final GQuery regionQuery = Region.findRegions
          ('e',removeItem(idSpec));
          for (Element matchedElement: regionQuery.elements())
          {
            if (InlineComment.elementHasInlineCommentForms(matchedElement))
            {
              return true;
            }
          }
        }
        
        return false;
      }
    }
  
    /* END work-in-progress-aware entry scanning code. 
     * BEGIN entry scanning utility methods.
     */
    
    /** Removes suffix from a threadpath item. */
    private static final String removeItem(String idSpec)
    {
      // Only the first dot counts: "x.1.2" becomes "x", and an id without a dot is returned
      // unchanged.
      final int itemDividerIdx = idSpec.indexOf(".");
      
      if (itemDividerIdx==-1)
      {
        return idSpec;
      }
      else
      {
        return idSpec.substring(0, itemDividerIdx);
      }
    }
  
    private static final Element getAnyKindOfEntryRegion (String idSpec)
    {
      // Lookup order is item, then entry, then comment region, each searched within the main
      // content area; the result is null when none matches.
      Element e;
  
      e = getItemRegion(idSpec);
      if (e!=null)
      {
        return e;
      }
      
      e = getEntryRegion(idSpec);
      if (e!=null)
      {
        return e;
      }
      
      return getCommentRegion(idSpec);
    }
    
    private static final Element getRegion (char type, String entryIdSpec)
    {
      return Region.findFirstRegion(type,entryIdSpec,GwtUtil.getMainContentArea());
    }
    
    private static final Element getItemRegion (String entryIdSpec)
    {
      return getRegion('i',entryIdSpec);
    }
   
    private static final Element getCommentRegion (String entryIdSpec)
    {
      return getRegion('c',entryIdSpec);
    }
  
    private static final Element getEntryRegion (String entryIdSpec)
    {
      return getRegion('e',entryIdSpec);
    }
    
    /* END entry scanning utility methods. 
     * BEGIN comment form form component utility methods.
     */
    
    /** @param fieldName Assumed to be a field in the comment creation form 
     */
    private static final InputElement getInputElement
    (FormElement fm, String fieldName)
    {
      // Reads the form's property of that name, which for a form is its control of that name, and
      // views it as an input element.
      return InputElement.as(Element.as(fm.getPropertyJSO(fieldName)));
    }
    
    private static final InputElement getThreadPathElement (FormElement fm)
    {
      return getInputElement(fm,"threadPath");  
    }
    
    private static final InputElement getCommentTargetIdElement
    (FormElement fm)
    {
      return getInputElement(fm,"edit_comment_id");  
    }
    
    private static final String getThreadPath (FormElement fm)
    {
      return getThreadPathElement(fm).getValue();
    }
    
    private static final String getCommentTargetId (FormElement fm)
    {
      final InputElement commentTargetIdField = getCommentTargetIdElement(fm);
      // Null when the form has no edit_comment_id control, so callers pass null on rather than
      // failing here.
      if (commentTargetIdField==null)
      {
        return null;
      }
      else
      {
        return commentTargetIdField.getValue();
      }
    }
    
    private static final String getCommentOrUpdatedCommentTargetId
    (FormElement fm
    ,String newOrUpdatedIdSpec
    ,boolean isUpdate
    ,boolean isComment
    )
    {
      // For a comment, the target is the form's edit_comment_id. For an update, it is the thread
      // path item just before the one whose dot-free id equals newOrUpdatedIdSpec: "a,b.1,c" with
      // "b" gives "a". The first item is never matched because it has no predecessor, and the
      // result is null when nothing matches.
      if (isComment)
      {
        return getCommentTargetId(fm);
      }
      else if (isUpdate)
      {
        //get element before new/updated one
        final String[] idSpecList = getThreadPath(fm).split(",");
        for (int i=1;i<idSpecList.length;i++) //i = 1 because we want the one before
        {
          if (removeItem(idSpecList[i]).equals(newOrUpdatedIdSpec))
          {
            return idSpecList[i-1];
          }
        }      
      }
      return null;
    }
    
    /* END comment form component utility methods. 
     * BEGIN entry update routines.
     */
    
    public final void updatePageWithNewlyPostedEntry
    (FormElement fm
    ,String newOrUpdatedIdSpec
    ,String newEntryUrl
    ,boolean isUpdate
    ,boolean isComment
    ,boolean refreshOpener
    )
    {
      // Each case returns at once, so exactly one routine runs for each posted entry.
      switch (NewEntryUpdateType.fromViewAndEntryType
      (fm
      ,ViewEngine.state.getType()
      ,newOrUpdatedIdSpec
      ,isUpdate
      ,isComment
      ,refreshOpener
      ))
      {
      case ADD_TO_OR_UPDATE_CURRENT:
        refreshCurrent();
        return;
        
      case UPDATE_SINGLE:
        refreshSingle();
        return;
        
      case INSERT_COMMENT:
        insertComment
        (getCommentTargetId(fm)
        ,newOrUpdatedIdSpec);
        return;

      case UPDATE_COMMENT:
        updateComment(newOrUpdatedIdSpec);
        return;
    
      case UPDATE_STACKED:
        // The target id tells the stacked refresh which inline form's regions to leave untouched.
        refreshEntriesInStackedView
        (getThreadPath(fm)
        , getCommentOrUpdatedCommentTargetId(fm,newOrUpdatedIdSpec,isUpdate,isComment));
        return;
        
      case GO_TO_PROVIDED_URL:
      case INSERT_OR_GO_TO_PROVIDED_URL:
        goToProvidedUrl(newEntryUrl);
        return;
        
      case SHOW_UPDATE_WAITING_WARNING:
        showUpdateWaitingWarning();
        return;
      }
    }
    
    /** Currently does nothing.
     */
    private final void showUpdateWaitingWarning ()
    {
    }

    private final void insertComment
    (String commentTargetId
    ,String newOrUpdatedIdSpec
    )
    {
      /* Replace the comment form with the new comment.
       */
      String formId = InlineComment.getInlineCommentFormId(commentTargetId);
      // The form is removed before the request, but its id is still handed to the callback that
      // receives the fetched comment_ view.
      InlineComment form = InlineComment.get(formId);
      if (form!=null)
      {
        form.remove();
      }
      ViewState state = ViewEngine.state.copy();
      state.setType("comment_");
      state.setParameter("rec",newOrUpdatedIdSpec);
      ViewEngine.get
      (state
      , new ProteusInlineCommentHandler.GetCallback (formId));
    }
  
    private final void updateComment(String newOrUpdatedIdSpec)
    {
      // Sent with no callback; only the record and the update flag distinguish this request from
      // the current view.
      ViewState state = ViewEngine.state.copy();
      state.setType("comment_");
      state.setParameter("rec",newOrUpdatedIdSpec);
      state.setParameter("update", Boolean.TRUE.toString());
      ViewEngine.get(state,null);
    }
    
    /* END entry update routines.
     * BEGIN top-level options for updating current page.
     */
  
    private final void refreshEntriesInStackedView 
    (String idSpecList
    ,String commentTargetId
    )
    {
      // Groups the 'e' regions to re-render by entry id. Regions whose rg attribute contains
      // "&quoted=1" are skipped, as are regions holding the target's inline comment form.
      final HashMap<String,ArrayList<Element>> id2updateContainers 
      = new HashMap<String,ArrayList<Element>>();
      for (String idSpec: idSpecList.split(","))
      {
        final String entryIdSpec = removeItem(idSpec);
        final GQuery regionQuery = Region.findRegions
        ('e',entryIdSpec);
        final ArrayList<Element> updateForCurrentId = new ArrayList<Element>();
        for (Element matchedElement: regionQuery.elements())
        {
          if 
          (matchedElement.getAttribute("rg").indexOf("&quoted=1")==-1
          &&!InlineComment.elementHasInlineCommentForms
          (matchedElement
          ,InlineComment.getInlineCommentFormId(commentTargetId))
          )
          {
            updateForCurrentId.add(matchedElement);
          }
        }
        // Ids left with no region are dropped, so no request is made for them.
        if (!updateForCurrentId.isEmpty())
        {
          id2updateContainers.put(entryIdSpec,updateForCurrentId);
        }
      }
      
      // Both lists are filled in one pass over the map, so index k of requestStates always matches
      // index k of viewStateIdx2containers, whatever the HashMap order.
      final ArrayList<ViewState> requestStates 
      = new ArrayList<ViewState>(id2updateContainers.size());
      final ArrayList<ArrayList<Element>> viewStateIdx2containers
      = new ArrayList<ArrayList<Element>>();
      for 
      (Map.Entry<String, ArrayList<Element>> needsUpdate
      : id2updateContainers.entrySet()
      )
      {
        ViewState state = ViewEngine.state.copy();
        state.setType("entry_");
        state.setParameter("rec", needsUpdate.getKey());
        requestStates.add(state);
        viewStateIdx2containers.add(needsUpdate.getValue());
      }
  
      ViewEngine.batch
      (requestStates
      , new StackedEntriesViewCallback(viewStateIdx2containers));
    }
    
    private final void refreshSingle ()
    {
    // The single-entry case needs nothing beyond reloading the current state.
    refreshCurrent();
    }
    
    private final void refreshCurrent ()
    {
      // Re-requests the live shared state itself, not a copy, with no callback.
      ViewEngine.get(ViewEngine.state,null,false);
    }
    
    /* END top-level options for updating current page.
     * BEGIN URL help.
     */
      
    private final void goToProvidedUrl(String url)
    {
      // Only the part after the first '#' is navigated to, so "/x#view=single" becomes
      // "view=single"; a URL without '#' is passed whole.
      final int hashIdx = url.indexOf("#");
      if (hashIdx==-1)
      {
        ViewEngine.navigate(url);
      }
      else
      {
        ViewEngine.navigate(url.substring(hashIdx+1, url.length()));
      }
    }
    
    /**
     * Pairs each rendered response with the containers recorded for its request by counting
     * responses. This relies on beforeRender running once per batched state, in the order the
     * states were added.
     */
    private static final class StackedEntriesViewCallback 
    extends
    SimpleViewCallback
    {
      private final ArrayList<ArrayList<Element>> viewStateIdx2containers;
      private int i;
  
      private StackedEntriesViewCallback 
      (ArrayList<ArrayList<Element>> viewStateIdx2containers)
      {
        super();
        this.viewStateIdx2containers = viewStateIdx2containers;
        this.i = 0;
      }
      
      @Override
      public final boolean beforeRender(ViewRequest request, ViewData view)
      {
        for (final Element container : viewStateIdx2containers.get(i))
        {
          // Every container recorded for the same entry receives identical HTML.
          container.setInnerHTML(view.getOutput());
        }
        ++this.i;  
        return false;
      };
      
      @Override 
      public final void afterRender(ViewRequest request, ViewData view)
      {
        // Fires ENTRY_UPDATE with the request's rec parameter as the id, or an empty string when
        // rec is absent.
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("id", request.getState().getProperty("rec", ""));
        Proteus.fireEvent(Proteus.StandardEventType.ENTRY_UPDATE, Options.create(data));
      }
    }
  };

package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.SdkFactory;
import com.bralatix.sdk.iter.PageNameOperationIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.query.tag.PageNameOperationsTag;
import com.bralatix.sdk.sdl.MissingObjectException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.lang.IteratorLoopTag;

import java.util.Iterator;

public class PageNameHistoryTag extends IteratorLoopTag<PageNameOperation, PageNameHistoryTag.PageNameHistory> {

   public static final String ATTR_NAME = "name";

   public static final String ATTR_PROJ = "proj";

   public static final String ATTR_NAMEID = "nameid";


   /**
    * Wraps a single iterator so the loop can iterate it more than once: every call after the first
    * resets and hands back the same iterator, so two live iterators share one position.
    */
   public static final class PageNameHistory implements Iterable<PageNameOperation> {

      private final PageNameOperationIterator results;
      private boolean used;

      public PageNameHistory(PageNameOperationIterator results) {
         this.results = results;
      }

      @Override
      public Iterator<PageNameOperation> iterator() {
         if(used) {
            results.reset();
         } else {
            used = true;
         }
         return results;
      }

   }

   /**
    * Looks up by name first, then by nameid only if the name gave nothing; returns null when
    * neither resolves.
    */
   public static final PageName getPageNameFromAttributes(Tag tag, Scope scope) {
      PageName ret = null;

      Context context = scope.getContext();

      SdkFactory sdk = context.getSdkFactory();

      Journal journal = context.getJournal();

      String name = tag.getAttributeValue(ATTR_NAME, scope, null);
      if(name != null) {
         String proj = tag.getAttributeValue(ATTR_PROJ, scope, null);

         Project project;
         // if there was no proj= passed, then use the current project
         // if one was passed, but it's *, then use null
         // if one was passed but it's not *, then use any valid project name
         if(proj != null) {
            // The value "*" searches without a project, passed as a null project.
            if(proj.equals("*")) {
               project = null;
            } else {
               project = sdk.createProject(proj);
            }
         } else {
            // use the current project if proj= was not set
            project = scope.getCurrentJournalRequest().getProject();
         }

         // if proj= was *, or the project is valid
         if(project == null || project.isValid()) {
            ret = journal.getPageName(project, name, scope.getCurrentJournalRequest());
         }
      }

      // only check nameid if there wasn't a valid name
      if(ret == null) {

         String nameidstr = tag.getAttributeValue(ATTR_NAMEID, scope, null);
         if(nameidstr != null) {
            long nameid = NativeTypeConversion.string2long(nameidstr, -1);
            // An unparsable or absent nameid becomes -1 and is skipped.
            if(nameid != -1) {
               ret = journal.getPageName(nameid, scope.getCurrentJournalRequest());

               // make sure we didn't just get a non-null, empty object
               if(ret != null && ret.getName() == null) {
                  ret = null;
               }
            }
         }
      }

      return ret;
   }

   public PageNameHistoryTag(Configuration config) {
      super(config);
   }

   /**
    * Subclasses override this to choose which history is iterated; authentication failures are
    * reported by getValues as a view error message.
    */
   protected PageNameOperationIterator getPageNameOperationIterator(Scope scope, PageName pagename) throws AuthenticationException {
      PageNameOperationIterator results = scope.getContext().getJournal().getPageNameHistory(pagename, scope.getCurrentJournalRequest());
      return results;

   }

   @Override
   protected final PageNameHistory getValues(Scope scope, Scope localScope) {

      // Returns null so the loop produces no output when no page name can be found.
      PageName pageName = getPageName(scope);
      if (pageName == null) {
         return null;
      }

      try {
         return new PageNameHistory(getPageNameOperationIterator(scope, pageName));
      } catch (AuthenticationException ae) {
         scope.getContext().getTractionView().addErrorMessage(ae.getMessage());
         return null;
      }

   }

   protected PageName getPageName(Scope scope) {
      //Look for a PageName based on the inline attributes, then if that is not set look for a PageName on scope.
      PageName pageName = PageNameHistoryTag.getPageNameFromAttributes(this, scope);
      if(pageName == null) {
         pageName = scope.getCurrent(PageName.class);
      }
      if(pageName == null) {
         logMissingObjectWarning(scope, new MissingObjectException("No PageName could be determined from this tag's attributes, and no PageName was in scope."));
         return null;
      }
      return pageName;
   }

   @Override
   protected void modifyScope(Scope scope, PageNameHistory values, PageNameOperation operation, int loopCounter) {
      PageNameOperationsTag.setCurrentPageNameOperation(scope, operation);
   }

}

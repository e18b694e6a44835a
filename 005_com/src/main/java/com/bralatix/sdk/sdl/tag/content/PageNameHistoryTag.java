package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.SdkFactory;
import com.bralatix.sdk.iter.PageNameOperationIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.query.tag.PageNameOperations;
import com.bralatix.sdk.query.tag.PageNameTag;
import com.bralatix.sdk.sdl.MissingObjectException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.lang.IteratorLoopTag;

import java.util.Iterator;

/**
 * Allows you to get the entire PageName history of a PageName
 */
public class PageNameHistoryTag
                    extends IteratorLoopTag<PageNameOperation, PageNameHistoryTag.PageNameHistory> {

  public static final String ATTR_NAME = "name";

  public static final String ATTR_PROJ = "proj";

  public static final String ATTR_NAMEID = "nameid";

  /**
   * A quick wrapper for handling reset better without having to do
   * More historical resets on the iterator. For maximum cleaness,
   * The method PageNameOperationIterator.reset() should just be
   * eliminated and then we can simply use the iterator directly.
   */
  public static final class PageNameHistory
                      implements Iterable<PageNameOperation> {

    /**
     * The same iterator is handed out on every call; only its position is reset.
     */
    private final PageNameOperationIterator results;

    // remembers if this object was ever iterated
    private boolean used;

    public
        PageNameHistory(final PageNameOperationIterator results) {
      this.results = results;
    }

    /**
     * Each call to iterator() after the first resets the underlying iterator.
     */
    @Override
    public Iterator<PageNameOperation> iterator() {
      // The first call returns the iterator as is, and later calls rewind it first, so a loop can
      // run more than once.
      if (this.used) {
        this.results.reset();
      } else {
        this.used = true;
      }
      return this.results;
    }
  }

  /**
   * Handles expanding a PageName based on a link text - right now, a
   * name with an optional project (otherwise, we use the current
   * project)
   */
  public static final PageName getPageNameFromAttributes(final Tag tag,
                                                         final Scope scope) {

    // Lookup order is name (with optional proj) first, then nameid; null if neither yields a page
    // name.
    PageName ret = null;

    final Context context = scope.getContext();
    final SdkFactory sdk = context.getSdkFactory();
    final Journal journal = context.getJournal();

    // first, let's try to see if there's a name whacked onto us
    final String name = tag.getAttributeValue(ATTR_NAME, scope, null);
    if (name != null) {

      // see if they specified a project
      final String proj = tag.getAttributeValue(ATTR_PROJ, scope, null);
      Project project = null;
      if (proj != null) {

        // we need to support a wild card project
        if (proj.equals("*")) {
          // "*" leaves the project null, which the journal lookup receives as no specific project.
          project = null;
        } else {
          // An unknown project name gives an invalid project, and the lookup below is skipped.
          project = sdk.createProject(context, proj);
        }

      } else {

        // consider the current project in scope
        project = scope.getCurrentJournalRequest().getProject();
      }

      // names are only valid for valid projects
      if (project == null || project.isValid()) {

        // attempt to find it...
        ret =
            journal.getPageName(project, name, scope.getCurrentJournalRequest());
      }
    }

    // next, we can check if there's a named PageName id in the scope
    if (ret == null) {

      final String nameidstr = tag.getAttributeValue(ATTR_NAMEID, scope, null);
      if (nameidstr != null) {

        // don't ignore the odd chance the id will come back -1
        final long nameid = NativeTypeConversion.string2long(nameidstr, -1);
        // Non-numeric ids convert to -1 and are skipped, so an id of -1 can never be looked up.
        if (nameid != -1) {
          ret = journal.getPageName(nameid, scope.getCurrentJournalRequest());

          // complicated way to ensure we didn't find nothing
          if (ret != null && ret.getName() == null) {
            ret = null;
          }
        }
      }
    }
    return ret;
  }

  /**
   * Helps with sub-classes that might have different iterators.
   */
  protected PageNameOperationIterator getPageNameOperationIterator(final Scope scope,
                                                                   final PageName pagename)
                                                                   throws
                                                                   AuthenticationException {
    // Subclasses override this to supply a different history, such as by page name id.
    return scope.getContext().getJournal().getPageNameHistory(pagename,
                                                              scope.getCurrentJournalRequest());
  }

  @Override
  protected final PageNameHistory getValues(final Scope scope,
                                            final Scope localScope) {

    // figure out the name - try the attributes first
    final PageName pageName = getPageName(scope);
    if (pageName == null) {
      return null;
    }

    try {
      // Any authentication failure is shown as an error message in the view, and the loop gets no
      // values.
      return new PageNameHistory(getPageNameOperationIterator(scope, pageName));

    } catch (final AuthenticationException ae) {
      scope.getContext().getTractionView().addErrorMessage(ae.getMessage());
    }

    return null;
  }

  /**
   * Breaks out the determination of which PageName to use.
   */
  protected PageName getPageName(final Scope scope) {
    // figure out the name - try the attributes first
    PageName pageName = getPageNameFromAttributes(this, scope);

    // doing this if this tag is used internally within loop
    if (pageName == null) {
      // Falls back to the page name of an enclosing loop when no attribute matched.
      pageName = PageNameTag.getCurrentPageName(scope);
    }

    if (pageName == null) {
      logMissingObjectWarning(scope, new MissingObjectException("No PageName could be determined from this tag's attributes, "
          + "and no PageName was in scope."));
      return null;
    }
    return pageName;
  }

  @Override
  protected void modifyScope(final Scope scope,
                             final PageNameHistory values,
                             final PageNameOperation operation,
                             final int loopCounter) {

    // Exposes each operation to the loop body through the scope.
    PageNameOperations.setCurrentPageNameOperation(scope, operation);
  }
}

/*
 * Supplies the task list for a meetings tag. The outer tag passes a DbMeetingTasks to its
 * superclass and sets a fixed conjunctionSearch attribute, while DbMeetingTasks provides the SQL
 * and the sort rules. The SQL comes from evaluating an SDL template each time a statement factory
 * is requested, and it runs on the scope's current connection. getResultSetSortOrder and
 * groupDueDateSortingInBuckets read the same sort, section and url inputs, so a change to one must
 * be matched in the other.
 */
package com.bralatix.standardmeetings.sdl.tag;

import com.bralatix.dbconnect.sdk.DbConnectEntries;
import com.bralatix.sdk.db.AbstractSdlStatementFactory;
import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.db.StatementFactory;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.sdl.TextAttribute;

import java.io.PrintWriter;
import java.sql.Connection;
import java.util.HashMap;

public final class MeetingTasks extends DbConnectEntries {

  public MeetingTasks() {
    super( new DbMeetingTasks() );
    addAttribute( new TextAttribute( "conjunctionSearch", "x(sm_task)" ) );
  }

  protected static class DbMeetingTasks extends DbConnectEntries.CustomDbEntries {
    private static final String TASKS_QUERY_SDL_TEMPLATE_SPEC = "com.bralatix.sdl.tasks.tasks#query";

    /**
     * A non-negative sort attribute wins, so sort="12" returns 12. A missing or unparsable
     * attribute becomes -1 and falls through to the checks below.
     */
    protected final int getResultSetSortOrder(Scope scope) {
      int sort = NativeTypeConversion.stringToInt(this.getAttributeValue("sort", scope), -1);
      if (sort >= 0) {
        return sort;
      }
     
      // without the section attribute, a sort given in the url takes over
      if (!NativeTypeConversion.stringToBoolean(this.getAttributeValue("section", scope), false)
          && scope.getContext().getOriginalUrl().hasProperty("sort")) {
        // Returning -1 leaves the order to the url's sort rather than to a fixed value.
        return -1;
      }
      
      // Reached when section is true or when the url has no sort.
      return 5602;
    }

    /**
     * Must agree with getResultSetSortOrder: an unset sort counts as 5602 unless the url
     * names another sort.
     */
    protected boolean groupDueDateSortingInBuckets( final Scope scope ) {
      // true only if the effective sort order is 5602
      int sort = NativeTypeConversion.stringToInt(this.getAttributeValue("sort", scope), -1);
      if (sort >= 0) {
        switch (sort) {
        case 5602:
          return true;
        default :
          return false;
        }
      } else {
        // With no usable sort attribute, the paged case looks only at the url sort and ignores the
        // section attribute.
        if( supportschunking( scope ) ) {
          //Paged variant of the page
          if( scope.getContext().getOriginalUrl().getIntProperty( "sort") == 5602 ) {
            return true;
          } else {
            return false;
          }
        } else {
          // Unpaged with no sort attribute, the default sort 5602 applies unless a url sort takes over.
          if (getResultSetSortOrder(scope) < 0) {
            // getResultSetSortOrder returned -1 here, so the url sort decides: a url with sort=7
            // gives false.
            return scope.getContext().getOriginalUrl().getIntProperty( "sort") == 5602;
          }
          return true;
        }
      }
    }
    
    protected StatementFactory getStatementFactory(Scope scope, PrintWriter out) {
      final Connection connection = AbstractSdlStatementFactory.getCurrentConnection( scope );
      return JdbcUtil.createLocalOrdinaryStatementFactory( connection, getTasksQuery( scope ) );
    }

    /**
     * Binds a new, empty parameter map as a read-only tasksQueryParameters variable, so no
     * parameters carry over between calls. The evaluated template text is the SQL.
     */
    protected String getTasksQuery( final Scope scope ) {
      final SdlEvaluator eval = scope.getContext().getSdlFactory().createSdlEvaluator( scope.getContext(), TASKS_QUERY_SDL_TEMPLATE_SPEC );
      final GetPutProperty taskQueryParameters = SimpleProperties.asGetPutProperty( new HashMap<String, Object>() );
      eval.getScope().setVariable( "tasksQueryParameters", taskQueryParameters.toReadOnly() );
      return eval.eval();
    }
  }

}

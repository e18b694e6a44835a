/*
 * Lists meeting events read from the TSI_PM_EV table, filtered by project and by the focus date
 * range of the current journal request, ordered by start time and then end time. DbMeetings
 * resolves the proj attribute to projects and builds a statement factory whose form depends on the
 * project count. With no projects there is no project condition. With one project, PROJID is
 * bound. With several, the ids are written into the SQL text.
 */
package com.bralatix.standardmeetings.sdl.tag;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.bralatix.dbconnect.sdk.DbConnectEntries;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.db.AbstractSdlStatementFactory;
import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.db.StatementFactory;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.TextAttribute;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.FormUtil;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.io.PrintWriter;
import java.sql.Connection;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class Meetings extends DbConnectEntries {

  public Meetings() {
    this( new DbMeetings() );
  }

  /**
   * Lets a subclass pass its own DbMeetings; the public constructor passes a plain DbMeetings.
   */
  protected Meetings( final DbMeetings dbMeetings ) {
    super( dbMeetings );
    addAttribute( new TextAttribute( "conjunctionSearch", "x(sm_meeting)" ) );
  }

  /**
   * Pieces of the events query. The plain strings carry ? placeholders for prepared statements,
   * while the MessageFormat ones take literal text for the multi-project query.
   */
  protected final static String EVENTS_QUERY_SQL_BASE = "select * from TSI_PM_EV";
  protected final static String EVENTS_QUERY_SQL_CONDITION_PROJECT = "PROJID = ?";
  protected final static String EVENTS_QUERY_SQL_CONDITION_STARTDATE = "STARTTIME >= ? AND STARTTIME <= ?";
  protected final static MessageFormat EVENTS_QUERY_SQL_CONDITION_PROJECTS_FORMAT = new MessageFormat( "PROJID in ({0})" );
  protected final static MessageFormat EVENTS_QUERY_SQL_CONDITION_STARTDATE_FORMAT = new MessageFormat( "STARTTIME >= {0} AND STARTTIME <= {1}" );
  protected final static String EVENTS_QUERY_SQL_SORT_DEFAULT =
      "TSI_PM_EV.STARTTIME ASC"
      + ", "
      + "TSI_PM_EV.ENDTIME ASC";

  protected static class DbMeetings extends DbConnectEntries.CustomDbEntries {
    protected final int getResultSetSortOrder( final Scope scope ) {
      // A non-negative numeric sort attribute wins, and a missing or non-numeric one parses to -1
      // and falls through. -1 is also returned when supportschunking is true and the original url
      // has a sort property; otherwise the result is 5604.
      int sort = NativeTypeConversion.stringToInt( getAttributeValue( "sort", scope ), -1 );
      if ( sort >= 0 ) {
        return sort;
      }

      // in the paged variant, a sort given in the url takes over
      if ( supportschunking( scope ) && scope.getContext().getOriginalUrl().hasProperty( "sort" ) ) {
        return -1;
      }

      return 5604;
    }

    protected StatementFactory getStatementFactory( Scope aScope, PrintWriter sheet ) {
      final Project[] projects = getProjectsForSql( aScope );
      final Connection connection = AbstractSdlStatementFactory.getCurrentConnection( aScope );
      final DateRange dateRange = getDateRangeForSql( aScope );

      // ArrayUtils.getLength returns 0 for a null array, so null takes the all-projects branch.
      // Only the zero and one cases bind values. For two or more projects, ids and dates are
      // written into the SQL text and run as an ordinary statement.
      switch ( ArrayUtils.getLength( projects ) ) {

      case 0:
        return JdbcUtil.createLocalPreparedStatementFactory( connection, getSqlForAllProjects( dateRange ), getArgsForAllProjects( dateRange ) );

      case 1:
        return JdbcUtil.createLocalPreparedStatementFactory( connection, getSqlForOneProject( projects[0], dateRange ), getArgsForOneProject( projects[0], dateRange ) );

      default:
        return JdbcUtil.createLocalOrdinaryStatementFactory( connection, getSqlForMultipleProjects( projects, dateRange ) );
      }
    }

    /**
     * Protected so a subclass can supply another range. Whether the range is all-time decides if
     * any STARTTIME condition is added.
     */
    protected DateRange getDateRangeForSql(final Scope scope) {
      return scope.getCurrentJournalRequest().getFocusRange();
    }

    protected String getSqlForAllProjects( final DateRange dateRange ) {
      if ( dateRange.isAllTime() ) {
        return EVENTS_QUERY_SQL_BASE + " order by " + EVENTS_QUERY_SQL_SORT_DEFAULT;
      } else {
        // A bounded range gives: select * from TSI_PM_EV where STARTTIME >= ? AND STARTTIME <= ?
        // order by TSI_PM_EV.STARTTIME ASC, TSI_PM_EV.ENDTIME ASC.
        return new StringBuilder().append( EVENTS_QUERY_SQL_BASE ).append( " where " ).append( EVENTS_QUERY_SQL_CONDITION_STARTDATE ).append( " order by " )
            .append( EVENTS_QUERY_SQL_SORT_DEFAULT ).toString();
      }
    }

    protected Iterable<? extends JdbcUtil.PreparedStatementArgument> getArgsForAllProjects( final DateRange dateRange ) {
      if ( dateRange.isAllTime() ) {
        return Collections.emptyList();
      } else {
        // Begin comes before end, matching the order of the two STARTTIME placeholders. An
        // all-time range has no placeholders and so no arguments.
        return ImmutableList.of(
            JdbcUtil.getArgumentFromTypeAndValue( "TIMESTAMP", dateRange.getBeginDate() ),
            JdbcUtil.getArgumentFromTypeAndValue( "TIMESTAMP", dateRange.getEndDate() )
            );
      }
    }

    protected String getSqlForOneProject( final Project project, final DateRange dateRange ) {
      if ( dateRange.isAllTime() ) {
        return EVENTS_QUERY_SQL_BASE + " where " + EVENTS_QUERY_SQL_CONDITION_PROJECT + " order by " + EVENTS_QUERY_SQL_SORT_DEFAULT;
      } else {
        return new StringBuilder().append( EVENTS_QUERY_SQL_BASE ).append( " where " ).append( EVENTS_QUERY_SQL_CONDITION_PROJECT ).append( " and " )
            .append( EVENTS_QUERY_SQL_CONDITION_STARTDATE ).append( " order by " ).append( EVENTS_QUERY_SQL_SORT_DEFAULT ).toString();
      }
    }

    protected Iterable<? extends JdbcUtil.PreparedStatementArgument> getArgsForOneProject( final Project project, final DateRange dateRange ) {
      // The project id is bound first because PROJID = ? precedes the STARTTIME conditions. For
      // example, project 12 with a bounded range gives the arguments 12, begin, end, and with an
      // all-time range just 12.
      return Iterables.concat( ImmutableList.of( JdbcUtil.getArgument( Integer.valueOf( project.getId() ) ) ), getArgsForAllProjects( dateRange ) );
    }

    protected String getSqlForMultipleProjects( final Project[] projects, final DateRange dateRange ) {

      if ( dateRange.isAllTime() ) {
        return EVENTS_QUERY_SQL_BASE + " where "
            + EVENTS_QUERY_SQL_CONDITION_PROJECTS_FORMAT.format( new String[] { getProjectIdsJoinedArgument( projects ) } )
            + " order by " + EVENTS_QUERY_SQL_SORT_DEFAULT;
      } else {

        // No arguments are bound in this branch, so begin and end are formatted with the timestamp
        // format and inserted as text through STARTDATE_FORMAT.
        final DateFormat timeStampFormat = DateFormats.getTimeStampFormat();

        return new StringBuilder().append( EVENTS_QUERY_SQL_BASE ).append( " where " )
            .append( EVENTS_QUERY_SQL_CONDITION_PROJECTS_FORMAT.format( new String[] { getProjectIdsJoinedArgument( projects ) } ) ).append( " and " )
            .append( EVENTS_QUERY_SQL_CONDITION_STARTDATE_FORMAT
                .format( new String[] { timeStampFormat.format( dateRange.getBeginDate() ), timeStampFormat.format( dateRange.getEndDate() ) } ) ).append( " order by " )
            .append( EVENTS_QUERY_SQL_SORT_DEFAULT ).toString();
      }
    }

    private final static String getProjectIdsJoinedArgument( final Project[] projectsForSql ) {
      return FormUtil.join( CollectionsUtil.convertingIterable( Arrays.asList( projectsForSql ), Project::getId ), ", " );
    }

    private final Project[] getProjectsForSql( final Scope scope ) {
      final String proj = getAttributeValue( "proj", scope );

      // A blank proj or * means the projects of the current journal request. When that request
      // includes all projects, an empty array is returned, so getStatementFactory drops the
      // project condition.
      if ( StringUtils.isBlank( proj ) || "*".equals( proj.trim() ) ) {
        // get current
        final CJournalRequest jrequest = scope.getCurrentJournalRequest();
        if ( jrequest.includesAllProjects() ) {
          return new Project[0];
        }
        return jrequest.getProjects();
      } else {
        // Otherwise proj is resolved through the SDK factory, and a null result becomes an empty
        // array, which again means no project condition.
        final Context context = scope.getContext();
        final Project[] projs = context.getSdkFactory().createProjects( context, proj, false );
        if ( null == projs ) {
          return new Project[0];
        }
        final Set<Project> projSet = ImmutableSet.copyOf( projs );
        final int sz = projSet.size();

        if ( sz != projs.length ) {
          return projs;
        }

        return projSet.toArray( new Project[sz] );
      }
    }

    protected Project[] getProjectsForJournalRequest( final Scope scope ) {

      // Unlike getProjectsForSql, this returns null rather than an empty array for a blank or
      // unresolvable proj. Here * means the context's active projects rather than the projects of
      // the current request.
      final String proj = getAttributeValue( "proj", scope );

      if ( StringUtils.isBlank( proj ) ) {
        return null;
      }

      final Context context = scope.getContext();
      if ( "*".equals( proj.trim() ) ) {
        return context.getProjects().getActiveProjects();
      }

      final Project[] projs = context.getSdkFactory().createProjects( context, proj, false );
      if ( null == projs ) {
        return null;
      }

      final Set<Project> projSet = ImmutableSet.copyOf( projs );
      final int sz = projSet.size();

      if ( sz != projs.length ) {
        return projs;
      }

      return projSet.toArray( new Project[sz] );
    }

  }

}

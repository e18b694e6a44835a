/*
 * Serves as the base for builders that assemble native SQL strings from a journal request and turn
 * them into JPA queries. The constructor copies the request's flags, user, sort order, comment
 * types and focus range into protected fields, which subclasses read while building. getQuery is
 * the single abstract step. Helpers append project restrictions, evaluator filters and order by
 * clauses to a StringBuilder, and queryManager lazily prepares the QueryManager that supplies
 * evaluator SQL.
 */
package core.traction.db.manager;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.db.atom.DbUser;

import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.persistence.Query;

import tsi.sdk.JournalRequest_;

public abstract class NativeQueryBuilder {
	
	protected boolean includeHidden;
	protected DateRange range;
	protected boolean draftMode;
	protected int sortOrder;
	protected QueryManager queryManager;
	protected DbUser user;
	protected List<String> commentTypes;
	protected JournalRequest_ jrequest;
	protected RepositoryManager repmgr;
	protected String queryString;
	
	/**
	 * True only when the request has a focus range that is not all time. beginning and ending then
	 * hold its bounds; otherwise both stay null.
	 */
	protected boolean haveDates;
	protected Date beginning;
	protected Date ending;
	
	/**
	 * Unless the request includes all projects, appends a clause restricting
	 * E.project_id to the selected projects.
	 * @param jrequest the journal request
	 * @param sql the query being built
	 * @param and true to start the clause with "and", false with "where"
	 * @return true if a clause was appended
	 */
	static final boolean appendProjectClause(CJournalRequest jrequest, StringBuilder sql, boolean and)
	{
		// When every project is included, nothing is appended and false is returned, so callers
		// can tell whether a clause was added.
		if ( jrequest.includesAllProjects() ) {
			return false;
		} else {
			if ( and ) {
				sql.append("and ");
			} else {
				sql.append("where ");
			}		
			sql.append("E.project_id in (select PR.object_id from tsi_project PR ");
			sql.append("where PR.name in ( ");
			appendProjectList(sql, jrequest.getProjects());
			sql.append(") ) ");	
		}
		return true;
	}
	
	// ------------------------------------------------------------------------------
	static final void appendProjectList(StringBuilder sql, Set<? extends Project> projects) {
		// Maps each project to its name, passes each name through the single-quotation enclosure
		// scheme, and joins the results with commas using the null-skipping joiner.
		StringUtil.getNullSkippingJoiner(',').
			appendTo(sql, projects.stream().map(Project ::getName).
					map(StringUtil.StandardTextEnclosureScheme.SINGLE_QUOTATION_MARKS).
					iterator() );
	}
	
	/**
	 * Works like the boolean variant, but the caller picks the opening keyword and the column. For
	 * example, op and with column N.project_id gives and N.project_id in (select PR.object_id
	 * ...).
	 */
	static final boolean appendProjectClause(CJournalRequest jrequest,
			StringBuilder sql, String op, String column)
	{
		if ( jrequest.includesAllProjects() ) {
			return false;
		} else {
			Set<? extends Project> projects =  jrequest.getProjects();
			sql.append(op).append(" ").append(column).
			append(" in (select PR.object_id from tsi_project PR ").
			append("where PR.name in ( ");
			appendProjectList(sql,projects);
			sql.append(") ) ");	
		}
		return true;
	}
	
	// ----------------------------------------------------------
	public NativeQueryBuilder(JournalRequest_ jrequest, RepositoryManager repmgr)
	{
		this.jrequest = jrequest;
		this.repmgr = repmgr;
		includeHidden = jrequest.includeHiddenArticles();
		draftMode = jrequest.isDraftPreviewMode();
		sortOrder = jrequest.getSortOrder();
		user = (DbUser)jrequest.getUser();
		// Comment reference types come from the context user's data interpreter, not from the
		// request user cast on the line above.
		commentTypes = jrequest.ctx.user().getUserDataInterpreter().getAllCommentReferenceTypes();
		
		range = jrequest.getFocusRange();
		// A null or all-time range leaves haveDates false.
		if ( ( range != null ) && !range.isAllTime() ) {
			haveDates = true;
			beginning = range.getBeginDate();
			ending =  range.getEndDate();
		}
	}
	
	// ----------------------------------------------------------
	public QueryManager queryManager()
	{
		// Created and configured once per builder, so later field changes are not copied into it.
		// The exception is the draft and hidden flags, which the addEvaluator methods reapply on
		// every call.
		if ( queryManager == null ) {
			queryManager = repmgr.getQueryManager();
			queryManager.setEvaluator(jrequest.evaluator());
			queryManager.setCommentTypes(commentTypes);
			queryManager.setTheUser(user);
			queryManager.setIncludeHidden(includeHidden);
			queryManager.setIsDraft(draftMode);
		}
		return queryManager;
	}
	
	// ------------------------------------------------------------------
	public DateRange getDateRange()
	{
		return range;
	}
	
	// ------------------------------------------------------------------
	public void setDateRange(DateRange dateRange)
	{
		// Only range changes; haveDates, beginning and ending keep the values set by the
		// constructor.
		range = dateRange;
	}
	
	// ------------------------------------------------------------------
	public abstract Query getQuery();
	
	// ------------------------------------------------------------------
	public String getQueryString()
	{
		return queryString;
	}
	
	// ----------------------------------------------------------
	/**
	   * Appends an " and exists ( ... ) " clause built from the evaluator's query
	   * for the given base field, if the evaluator yields one.
	   * @param builder
	   * @param baseField
	   */
		protected void addEvaluatorQuery(StringBuilder builder, String baseField)
		{
			// The draft and hidden flags are reapplied so the shared QueryManager matches this
			// builder's current fields. A null query string means no evaluator filter, and the
			// builder is left unchanged.
			QueryManager qmgr = queryManager();
			qmgr.setIsDraft(draftMode);
			qmgr.setIncludeHidden(includeHidden);
			String qstring = qmgr.getQueryString(baseField);
			if ( qstring == null ) {
				return;
			}		
			builder.append(" and exists ( ");
			builder.append(qstring);
			builder.append(" ) ");
		}

		/**
		 * Same as the overload above, but asks the QueryManager for its query without a base
		 * field.
		 */
		protected void addEvaluatorQuery(StringBuilder builder)
		{
			QueryManager qmgr = queryManager();
			qmgr.setIsDraft(draftMode);
			qmgr.setIncludeHidden(includeHidden);
			String qstring = qmgr.getQueryString();
			if ( qstring == null ) {
				return;
			}		
			builder.append(" and exists ( ");
			builder.append(qstring);
			builder.append(" ) ");
		}
		
		/**
		 * Wraps the evaluator query as fieldName in (...), so that query must return one column
		 * comparable to fieldName.
		 */
		protected void addEvaluatorINQuery(StringBuilder builder, String fieldName)
		{
			QueryManager qmgr = queryManager();
			qmgr.setIsDraft(draftMode);
			qmgr.setIncludeHidden(includeHidden);
			String qstring = qmgr.getQueryString();
			if ( qstring == null ) {
				return;
			}		
			builder.append(" and "+fieldName+ " in ( ");
			builder.append(qstring);
			builder.append(" ) ");
		}
		
		protected boolean isAlphaSort( int sortOrder )
		{
			// Sort orders 3 and 5 are the alphabetical ones that orderByAlphaString handles.
			if (( sortOrder == 3 ) || 
				(sortOrder == 5 ) ) {
				return true;
			}	
			return false;
		}
		
		// ---------------------------------------------------
		protected void orderByAlphaString(StringBuilder builder, int sortOrder, String alphaField)
		{
			// 3 sorts ascending and 5 descending; any other value appends nothing and leaves the
			// result unordered.
			switch ( sortOrder ) {
				case 3 : 
					builder.append("order by ").append(alphaField).append(" ");
					break;
				case 5 : 
					builder.append( "order by ").append(alphaField).append(" desc ");
					break;
				default:
					break;
			}	
		}
		
		// ---------------------------------------------------
		protected void orderByString(StringBuilder builder, int sortOrder, String dateField)
		{
			// 1 sorts ascending, while 0 and 2 both sort descending; any other value is only
			// logged and no order by is added.
			switch ( sortOrder ) {
				case 1 : 
					builder.append( " order by ").append(dateField).append(" ASC ");
					break;
				case 0 : 
					builder.append( " order by ").append(dateField).append(" DESC ");
					break;
				case 2 : 
					builder.append( " order by ").append(dateField).append(" DESC ");
					break;
				default: Debug.jpa.println("Unhandled sortOrder value: ",sortOrder);
				break;
			}		
		}
		
		// ---------------------------------------------------
		public void orderByString(StringBuilder builder, int sortOrder, 
				String dateField, String displayDate)
		{
			// Uses the same mapping, with displayDate as a tie-breaker in the same direction.
			switch ( sortOrder ) {
				case 1 : 
					builder.append( " order by ").append(dateField).append(" ASC, ").append(displayDate).append(" ASC ");
					break;
				case 0 : 
					builder.append( " order by ").append(dateField).append(" DESC, ").append(displayDate).append(" DESC ");
					break;
				case 2 : 
					builder.append( " order by ").append(dateField).append(" DESC, ").append(displayDate).append(" DESC ");
					break;
				default: Debug.jpa.println("Unhandled sortOrder value: ",sortOrder);
				break;
			}		
		}
		
		// ---------------------------------------------------
		protected void orderByLatestString(StringBuilder builder, int sortOrder)
		{
			// Orders by a latest_edit column, which the calling SQL must provide.
			switch ( sortOrder ) {
				case 1 : 
					builder.append( " order by latest_edit ASC ");
					break;
				case 0 : 
					builder.append( " order by latest_edit DESC ");
					break;
				case 2 : 
					builder.append( " order by latest_edit DESC ");
					break;
				default: Debug.jpa.println("Unhandled sortOrder value: ",sortOrder);
				break;
			}		
		}
	
		protected String getCommentRefTypesString()
		{
			// Wraps each type in single quotes and uses idx to put commas only between entries.
			// For [a, b] the result is 'a','b', and an empty list gives an empty string.
			StringBuffer buf = new StringBuffer();
			int idx = 1;
			for ( String name : commentTypes ) {
				buf.append("'").append(name).append("'");
				if ( idx != commentTypes.size() ) {
					buf.append(",");
				}
				idx++;
			}
			Debug.jpa.println("Comment Ref Types: ", buf);
			return buf.toString();
		}
	
	/**
	 * Shortcuts that pass this builder's own request to the static variants.
	 */
	protected boolean appendProjectClause(StringBuilder sql, boolean and)
	{
		return appendProjectClause(this.jrequest, sql, and);
	}
	
	protected boolean appendProjectClause(StringBuilder sql, String op, String column)
	{
		return appendProjectClause( this.jrequest, sql, op, column );
	}
}

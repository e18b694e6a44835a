/*
 * Builds native SQL that lists content entry ids for one moderation event type, such as publish,
 * hide or lock, within the builder's date range. setModerationType must be called before getQuery,
 * which picks a per-type method. Each method appends hidden, lock, draft and evaluator clauses to
 * a shared base and adds ordering. It then stores the text in queryString and creates the query
 * through the repository manager's entity manager. Every type except PUBLISHES binds the reference
 * type code to the single placeholder.
 */
package core.traction.db.manager;

import com.bralatix.sdk.ReferenceTypeCode;

import javax.persistence.Query;

import tsi.sdk.JournalRequest_;

public class ModerationQueryBuilder extends NativeQueryBuilder {
	
	private ReferenceTypeCode moderationType    = null;

	/**
	 * For each target entry, the subquery keeps the latest record_time of references of the bound
	 * type. REPLACE_RANGE is a token that is swapped for an optional record_time filter before
	 * use.
	 */
	private static final String SELECT 			= "select E.object_id from tsi_content_entry_mat E, (select target_base_id, max(record_time) event_time from tsi_reference where reference_type = ? REPLACE_RANGE group by target_base_id) Q where E.base_id = Q.target_base_id ";
	/**
	 * This string has no placeholder, so the published query binds no parameter and reads no
	 * reference events.
	 */
	private static final String PUBLISH_SELECT = "select E.object_id from tsi_content_entry_mat E where E.base_id NOT in (select entry_id from tsi_erased_entry) and E.latest_pub_id is not null ";
	
	public ModerationQueryBuilder(JournalRequest_ jreq, RepositoryManager repmgr) {
		super(jreq,repmgr);
	}
	@Override
	public Query getQuery() {
		if (moderationType == null) { 
			throw new IllegalArgumentException("Moderation Status must be set before calling getQuery()");
		}
		
		Query retquery;
		
		// Paired types mirror each other: HIDES requires hidden entries while SHOWS requires
		// visible ones, and LOCKS requires locked entries while UNLOCKS requires unlocked ones.
		switch (moderationType) {

		case PUBLISHES:		retquery = getPublishedQuery();  break;
		case UNPUBLISHES:	retquery = getUnPublishedQuery(); break;
		
		case HIDES:			retquery = getRejectedQuery();  break;
		case SHOWS:			retquery = getUnRejectedQuery();  break;
			
		case LOCKS:			retquery = getLockedQuery();  break;
		case UNLOCKS:		retquery = getUnLockedQuery(); break;
			
		default:
			throw new IllegalArgumentException("Unrecognized moderation type: "+moderationType);
		}
		return retquery;		
	}


	private StringBuilder baseQuery() { 
		String temp;
		
		// For an all-time range the token is removed, so every reference of the type counts.
		if (range.isAllTime()) {
			temp =  SELECT.replace("REPLACE_RANGE","");	
			
		} else { // constrain events by record time
			temp = SELECT.replace("REPLACE_RANGE", "and record_time "+ QueryStrings.betweenClause(range.getBeginDate(), range.getEndDate()));	
		
		}
		StringBuilder sql = new StringBuilder(temp);
		sql.append(QueryStrings.notErased());
		appendProjectClause(sql,true);
		return sql;
	}
	
	private StringBuilder publishedQuery() { 
		StringBuilder sql = new StringBuilder(PUBLISH_SELECT);
		sql.append(QueryStrings.notErased());
		appendProjectClause(sql,true);
	
		// Filters on the entry's display_time rather than on event record_time, because this query
		// reads no reference rows.
		if (!range.isAllTime()) { // We're constraining events by display time
			sql.append( "and display_time ");
			sql.append(QueryStrings.betweenClause(range.getBeginDate(), range.getEndDate()) );
		} 
		return sql;
	}



	private Query getRejectedQuery() {
		StringBuilder sql =  baseQuery();
		// HIDES and SHOWS fix the hidden condition themselves and ignore includeHidden.
		sql.append(QueryStrings.andHidden());
		sql.append(draftSpecificClause());
		addEvaluatorQuery(sql);
		orderByString( sql, sortOrder,  "Q.event_time","E.display_time");

		queryString = sql.toString();
		Query query = repmgr.getEntityManager().createNativeQuery(queryString);
		query.setParameter(1, moderationType.code);
		
		return query;

	}


	private Query getUnRejectedQuery() {
		StringBuilder sql =  baseQuery();
		sql.append(QueryStrings.notHidden());
		sql.append(draftLatestClause());
		addEvaluatorQuery(sql);
		orderByString( sql, sortOrder,  "Q.event_time","E.display_time");

		queryString = sql.toString();
		Query query = repmgr.getEntityManager().createNativeQuery(queryString);
		query.setParameter(1, moderationType.code);
		return query;
	}


	private Query getPublishedQuery() {
		StringBuilder sql =  publishedQuery();
		if (!includeHidden) {
			sql.append(QueryStrings.notHidden());
		}			
		addEvaluatorQuery(sql);
		orderByString( sql, sortOrder, "E.display_time");
		
		queryString = sql.toString();
		Query query = repmgr.getEntityManager().createNativeQuery(queryString);
				
		return query;
	}

	private Query getUnPublishedQuery() { // Opposite of the published query
		StringBuilder sql =  baseQuery();
		// Keeps entries whose newest version is a draft the current user may see, and which were
		// never published or have been redrafted since their last publish.
		sql.append("and E.latest_id = E.latest_draft_id ");
		sql.append(QueryStrings.isVisibleClause(user.getUuid().toString(), "E.latest_id"));
		sql.append("and (E.latest_pub_date is null or (E.latest_draft_date > E.latest_pub_date)) ");	
		if (!includeHidden) {
			sql.append(QueryStrings.notHidden());
		}	
		sql.append(draftLatestClause());
		addEvaluatorQuery(sql);
		orderByString( sql,  sortOrder, "Q.event_time","E.display_time");
		queryString = sql.toString();
		Query query = repmgr.getEntityManager().createNativeQuery(queryString);
		query.setParameter(1, moderationType.code);
		
		return query;
	}



	private Query getLockedQuery() {
		StringBuilder sql =  baseQuery();
		sql.append(QueryStrings.locked());
		if (!includeHidden) {
			sql.append(QueryStrings.notHidden());
		}	
		sql.append(draftSpecificClause());
		addEvaluatorQuery(sql);
		orderByString( sql,  sortOrder, "Q.event_time","E.display_time");
		queryString = sql.toString();
		Query query = repmgr.getEntityManager().createNativeQuery(queryString);
		query.setParameter(1, moderationType.code);
		
		return query;
	}




	private final  Query getUnLockedQuery() {

		StringBuilder sql =  baseQuery();
		sql.append(QueryStrings.notLocked());
		if (!includeHidden) {
			sql.append(QueryStrings.notHidden());
		}	
		sql.append(draftLatestClause());
		addEvaluatorQuery(sql);
		orderByString( sql,  sortOrder, "Q.event_time","E.display_time");
		queryString = sql.toString();
		Query query = repmgr.getEntityManager().createNativeQuery(queryString);
		query.setParameter(1, moderationType.code);
		
		return query;
	}

	public final ReferenceTypeCode getModerationType() {
		return moderationType;
	}

	public void setModerationType(ReferenceTypeCode moderationType) {
		this.moderationType = moderationType;
	}
	/**
	 * Used where the latest version matters. Outside draft mode the entry's latest version must be
	 * its published one, and in draft mode a latest draft visible to the user also qualifies.
	 */
	private String draftLatestClause() {
		if  (!draftMode) {
			return "and E.latest_pub_id = E.latest_id ";
		
		}	else  { // Draft Mode is True.
			// The user's UUID is written into the SQL text rather than bound as a parameter.
			return "and (is_visible(latest_in_mode_strict(E.object_id,E.latest_draft_id, E.latest_draft_date,E.latest_pub_id,E.latest_pub_date,1), '"+user.getUuid().toString()+"') = 1 OR E.latest_pub_id = E.latest_id) ";
		}
	}

	/**
	 * Like draftLatestClause, but in draft mode it checks the visibility of the entry object
	 * itself rather than its latest in-mode version.
	 */
	private String draftSpecificClause() {
		if  (!draftMode) {
			return "and E.latest_pub_id = E.latest_id ";
		
		} else {
			return "and (is_visible(E.object_id, '"+user.getUuid().toString()+"') = 1 OR E.latest_pub_id = E.latest_id) ";
		}
	}
	
	


}

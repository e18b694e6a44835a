/*
 * Builds native SQL queries that find entries by label, either by the labels they carry now or by
 * label additions and removals recorded in label history. Callers set a LabelsQueryImpl with
 * setLabelsQuery and then call getQuery, which picks one of five private builders from the
 * requested label status. Each builder turns the label id list into an IN list and appends the
 * visibility, erase, hidden, draft and evaluator filters and an ordering. It then stores the SQL
 * in the inherited queryString and hands it to the entity manager as a native query. Fields dmode
 * and useLabelTable are set in getQuery and read by the builders, so the builders only see current
 * values after getQuery has run.
 */
package core.traction.db.manager;

import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.db.atom.DbLabelName;
import core.traction.journal.atom.User_;
import core.traction.sdk.LabelsQueryImpl;

import java.util.Collection;
import java.util.Date;
import java.util.Set;

import javax.persistence.Query;

import tsi.sdk.JournalRequest_;

/**
 * Queries to determine what changes have occurred to labels
 */
public class LabelChangedQueryBuilder extends NativeQueryBuilder {
	
	
	/**
	 * Mode argument passed into the latest_in_mode2 SQL function for the title column; getQuery
	 * sets it to 1 in draft mode and 0 otherwise.
	 */
	int dmode;
	private LabelsQueryImpl<DbLabelName> labelsQuery;
	/**
	 * When true, the id list is wrapped in TABLE(NUMBER_TT(...)) and read through column_value
	 * instead of being written as a literal IN list. It starts false, and getQuery sets it to true
	 * when more than 150 labels are requested.
	 */
	private boolean useLabelTable;

	public LabelChangedQueryBuilder(JournalRequest_ edr, RepositoryManager repmgr){
		super(edr,repmgr);
		dmode = 0;
		useLabelTable = false; // default
	}
	
	/**
	* Returns a query encompassing the candidate change set for this rule 
	* according to this object's date range
	*/
	@Override
	public Query getQuery(){

		// A missing labels query is a caller error and fails at once. An empty one is not an error
		// but yields no query, so callers must handle a null result.
		if (labelsQuery == null)
			throw new IllegalArgumentException("LabelsQuery is missing.");
		if (labelsQuery.isEmpty()){
			Debug.jpa.println("No label IDS were specified");
			return null;
		}
		final Set<DbLabelName> labelNames = labelsQuery.getRequestedLabelNames();
		// large id lists are passed through a table collection instead of an inline list
		if(labelNames.size() > 150) useLabelTable = true;
		// Recomputed on each call so the title mode follows the current draftMode.
		dmode = draftMode ? 1 : 0;
		final Query labeledEntryQuery;
		// Every branch passes the same quoted id string, user and date range; only the shape of
		// the SQL differs by status.
		switch (labelsQuery.getLabelStatus()) {
		case CURRENT:
			labeledEntryQuery= getLabeledEntryQuery(labels2String(labelNames),user,range.getBeginDate(),range.getEndDate());
			break;
		case ADDED:
			labeledEntryQuery = getLabelAddedEntryQuery(labels2String(labelNames),user,range.getBeginDate(),range.getEndDate());
			break;
		case REMOVED:
			labeledEntryQuery = getLabelRemovedEntryQuery(labels2String(labelNames),user,range.getBeginDate(),range.getEndDate());
			break;
		case ADDED_PRESENT:
			labeledEntryQuery = getLabelAddedPresentEntryQuery(labels2String(labelNames),user,range.getBeginDate(),range.getEndDate());
			break;
		case REMOVED_GONE:
			labeledEntryQuery = getLabelRemovedGoneEntryQuery(labels2String(labelNames),user,range.getBeginDate(),range.getEndDate());
			break;
		default:
			// Unreachable for known label statuses.
			throw new MatchException(null, null);
		}

		return labeledEntryQuery;
	}
	
	public void setLabelsQuery(LabelsQueryImpl<DbLabelName> labelsQuery) { this.labelsQuery = labelsQuery;}
	
    /**
     * Quotes each label id and joins them with commas, so ids 12 and 34 give '12','34'. The
     * builders strip the quotes again to get a numeric list.
     */
    public String labels2String(Collection<DbLabelName> labelNames){
       return StringUtil.join(labelNames.stream().map(labelName -> "'" + labelName.getId() + "'"), ',');
    }
    
 	/**
 	 * CURRENT status: entries whose base entry currently has one of the labels in
 	 * tsi_entry_label_mat. When dates are set, only entries whose display_time falls in the range
 	 * are kept.
 	 */
 	private Query getLabeledEntryQuery(String labelIds, User_ user, Date begin, Date end){
 		// For '12','34' this yields 12,34, which fits directly in a numeric IN list or the
 		// NUMBER_TT constructor.
 		String longIds = labelIds.replace("'","");
		StringBuilder builder = new StringBuilder("select"+QueryStrings.getHint()+"E.object_id, entry_title(latest_in_mode2(E.object_id,"+dmode+")) entry_title  from tsi_content_entry_mat E ");
		if(haveDates){
			builder.append("where E.display_time ").append(QueryStrings.betweenClause(begin, end));
			builder.append("and E.base_id in (select EL.entry_base_id ");
		}else{
			builder.append("where E.base_id in (select EL.entry_base_id ");
		}
		builder.append("from tsi_entry_label_mat EL ");
		 if(useLabelTable){
		 	// The extra closing parenthesis also closes the surrounding subquery on base_id.
		 	builder.append("where EL.label_label_id in (select column_value from TABLE(NUMBER_TT(").append(longIds).append(")))) ");
		 } else builder.append("where EL.label_label_id in (").append(longIds).append(")) ");
		 builder.append(QueryStrings.isVisibleClause(user.getUuid().toString(),"E.object_id"));
		 builder.append(QueryStrings.notErased());
		 Debug.jpa.println("GetLabeledEntryQuery: includeHidden = ", includeHidden);
		 // Hidden entries are excluded only when hidden entries are not requested and the query
		 // manager has no hidden-status condition of its own.
		 if(!includeHidden && !queryManager().hasStatusHidden()){
	   	     builder.append(QueryStrings.notHidden());
	     }
		 // Outside draft mode, only entries with a published version are returned.
		 if(!draftMode){
				builder.append(" and E.latest_pub_id is not null ");
		 }
		 addEvaluatorQuery(builder);
		 
        // Alphabetic sorts use the entry_title column alias; any other sort order uses the entry
        // display time.
        if(isAlphaSort(sortOrder)){
        	orderByAlphaString(builder,sortOrder,"entry_title");
        }else {
        	orderByString(builder,sortOrder,"E.display_time");
        }
		// The SQL text is kept in the inherited queryString field as well as being turned into a
		// query.
		queryString = builder.toString();
		return repmgr.getEntityManager().createNativeQuery(queryString);
	}
 	

	/**
	 * ADDED status: for each entry, the latest date on which one of the labels was added ('+'
	 * operations in label history) becomes its display_time. Only rows that are their own base
	 * entry in tsi_full_entry_mat are kept.
	 */
	private Query getLabelAddedEntryQuery(String labelIds, User_ user, Date begin, Date end){
		String longIds = labelIds.replace("'","");
		Debug.jpa.println("========== getLabeledAddedEntryQuery  ===============");
		StringBuilder builder = new StringBuilder("select Q.object_id, Q.display_time, entry_title(latest_in_mode2(Q.object_id,"+dmode+")) entry_title ");
		builder.append("from (select object_id,max(label_date) display_time ");
		// History rows refer to labels by tsi_label object_id, so the requested label ids are
		// translated through tsi_label instead of being compared directly.
		builder.append("from tsi_entry_label_hist_mat elh where elh.label_id in (select object_id from tsi_label ");
		if(useLabelTable){
			 builder.append("where label_id in (select column_value from TABLE(NUMBER_TT(").append(longIds).append(")))) ");
		 } else builder.append("where label_id in (").append(longIds).append(")) ");
        // The date range here filters the date of the history operation, not the entry's own
        // display time.
        if(haveDates){
        	builder.append("and elh.label_date ").append(QueryStrings.betweenClause(begin, end));
        }
        builder.append("and elh.label_op = '+' ");	
        builder.append("group by elh.object_id) Q, tsi_full_entry_mat E "); 
        builder.append("where Q.object_id = E.object_id and E.object_id = E.base_id ");
        builder.append(QueryStrings.isVisibleClause(user.getUuid().toString(),"Q.object_id"));
        builder.append(QueryStrings.notErased());
        Debug.jpa.println("GetLabelAddedEntryQuery: includeHidden = ", includeHidden);
        if(!includeHidden && !queryManager().hasStatusHidden()){
	   	     builder.append(QueryStrings.notHidden());
	     } 
        if(!draftMode){
				builder.append(" and E.latest_pub_id is not null ");
		}
        addEvaluatorQuery(builder);
        if(isAlphaSort(sortOrder)){
        	orderByAlphaString(builder,sortOrder,"entry_title");
        }else {
        	orderByString(builder,sortOrder,"Q.display_time","E.display_time");
        }
        queryString = builder.toString();
        return repmgr.getEntityManager().createNativeQuery(queryString);
	}
  
	/**
	 * REMOVED status: the same shape as the ADDED query but over '-' operations. It returns the
	 * latest removal date as record_time and joins tsi_content_entry_mat without the base-entry
	 * restriction.
	 */
	private Query getLabelRemovedEntryQuery(String labelIds, User_ user, Date begin, Date end){
		String longIds = labelIds.replace("'","");
		Debug.jpa.println("========== getLabeledRemovedEntryQuery  ===============");
		StringBuilder builder = new StringBuilder("select"+QueryStrings.getHint()+"Q.object_id, Q.record_time, entry_title(latest_in_mode2(Q.object_id,"+dmode+")) entry_title ");
		builder.append("from (select object_id,max(label_date) record_time from tsi_entry_label_hist_mat elh where label_id in (select object_id from tsi_label ");
		if(useLabelTable){
			 builder.append("where label_id in (select column_value from TABLE(NUMBER_TT(").append(longIds).append(")))) ");
		 } else builder.append("where label_id in (").append(longIds).append(")) ");
		if(haveDates){
			builder.append("and label_date ").append(QueryStrings.betweenClause(begin, end));
		}
		builder.append("and label_op = '-' ");
		builder.append("group by object_id) Q, tsi_content_entry_mat E ");
		builder.append("where Q.object_id = E.object_id ");
		builder.append(QueryStrings.isVisibleClause(user.getUuid().toString(), "Q.object_id"));
		builder.append(QueryStrings.notErased());
		Debug.jpa.println("GetLabelRemoveedEntryQuery: includeHidden = ", includeHidden);
		   if(!includeHidden && !queryManager().hasStatusHidden()){
			    Debug.jpa.println("includeHidden = ", includeHidden);
		   	    builder.append(QueryStrings.notHidden());
		    }
		if(!draftMode){
				builder.append(" and E.latest_pub_id is not null ");
		}
		   addEvaluatorQuery(builder);

        if(isAlphaSort(sortOrder)){
        	orderByAlphaString(builder,sortOrder,"entry_title");
        }else {
        	orderByString(builder,sortOrder,"Q.record_time","E.record_time");
        }
		
		queryString = builder.toString();
		return repmgr.getEntityManager().createNativeQuery(queryString);
	}
   
	
	/**
	 * ADDED_PRESENT status: the latest addition of a label within the range, counting only history
	 * rows whose item still carries that label in tsi_item_label. An entry that was labelled and
	 * later unlabelled therefore drops out.
	 */
	private Query getLabelAddedPresentEntryQuery(String labelIds, User_ user, Date begin, Date end){
		String longIds = labelIds.replace("'","");
		Debug.rdb.println("getLabelAddedPresentEntryQuery: labelIds = ",labelIds);
		StringBuilder builder = new StringBuilder("select Q.object_id, Q.record_time, entry_title(latest_in_mode2(Q.object_id,"+dmode+")) entry_title ");
		builder.append("from (select object_id,max(label_date) record_time from tsi_entry_label_hist_mat elh ");
		builder.append("where label_id in (select object_id from tsi_label ");
		if(useLabelTable){
			 builder.append("where label_id in (select column_value from TABLE(NUMBER_TT(").append(longIds).append(")))) ");
		 } else builder.append("where label_id in (").append(longIds).append(")) ");
		if(haveDates){
			builder.append("and label_date ").append(QueryStrings.betweenClause(begin, end));
		}
		builder.append("and label_op = '+' ");
		// Only keep entries whose item still carries the label
		builder.append("and exists (select 1 from tsi_item_label cl ");
		builder.append("where cl.label_id = elh.label_id  ");
		builder.append("and cl.item_id = elh.item_base_id) ");	
		builder.append("group by object_id) Q, tsi_full_entry_mat E ");
		builder.append("where Q.object_id = E.object_id and E.object_id = E.base_id ");
		builder.append(QueryStrings.isVisibleClause(user.getUuid().toString(), "Q.object_id"));
		builder.append(QueryStrings.notErased());
		Debug.jpa.println("GetLabelAddedPresentEntryQuery: includeHidden = ", includeHidden);
		if(!includeHidden && !queryManager().hasStatusHidden()){
		    Debug.jpa.println("includeHidden = ", includeHidden);
		   	builder.append(QueryStrings.notHidden());
		}
		if(!draftMode){
			builder.append(" and E.latest_pub_id is not null ");
		}
		   addEvaluatorQuery(builder);
           if(isAlphaSort(sortOrder)){
        	orderByAlphaString(builder,sortOrder,"entry_title");
           }else {
        	orderByString(builder,sortOrder,"Q.record_time","E.record_time");
           }
           queryString = builder.toString();
           return repmgr.getEntityManager().createNativeQuery(queryString);      
   }   
    
	    
	   /**
	    * REMOVED_GONE status: the latest removal within the range, counting only history rows
	    * whose item no longer carries the label in tsi_item_label. A label that was removed and
	    * later added back therefore drops out.
	    */
	   private Query getLabelRemovedGoneEntryQuery(String labelIds, User_ user, Date begin, Date end){
		    String longIds = labelIds.replace("'","");
			StringBuilder builder = new StringBuilder("select"+QueryStrings.getHint()+"Q.object_id, Q.record_time, entry_title(latest_in_mode2(Q.object_id,"+dmode+")) entry_title ");
			builder.append("from (select object_id,max(label_date) record_time from tsi_entry_label_hist_mat elh where label_id in (select object_id from tsi_label ");
			if(useLabelTable){
				 builder.append("where label_id in (select column_value from TABLE(NUMBER_TT(").append(longIds).append(")))) ");
			} else builder.append("where label_id in (").append(longIds).append(")) ");
			if(haveDates){
				builder.append("and label_date ").append(QueryStrings.betweenClause(begin, end));
			}
			builder.append("and label_op = '-' ");
			// Only keep entries whose item no longer carries the label
			builder.append("and not exists (select 1 from tsi_item_label cl ");
			builder.append("where cl.label_id = elh.label_id  ");
			builder.append("and cl.item_id = elh.item_base_id) ");	
			builder.append("group by object_id) Q, tsi_content_entry_mat E ");
			builder.append("where Q.object_id = E.object_id ");
			builder.append(QueryStrings.isVisibleClause(user.getUuid().toString(), "Q.object_id"));
			builder.append(QueryStrings.notErased());
			Debug.jpa.println("GetLabelRemovedGoneEntryQuery: includeHidden = ", includeHidden);
			if(!includeHidden && !queryManager().hasStatusHidden()){
			    Debug.jpa.println("includeHidden = ", includeHidden);
			   	builder.append(QueryStrings.notHidden());
			}
			if(!draftMode){
				builder.append(" and E.latest_pub_id is not null ");
			}
			   addEvaluatorQuery(builder);
	           if(isAlphaSort(sortOrder)){
	        	orderByAlphaString(builder,sortOrder,"entry_title");
	           }else {
	        	orderByString(builder,sortOrder,"Q.record_time","E.record_time");
	           }
	        queryString = builder.toString();
	        return repmgr.getEntityManager().createNativeQuery(queryString);      
	                
	   }   

}

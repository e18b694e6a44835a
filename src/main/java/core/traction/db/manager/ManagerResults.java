/*
 * Converts a request's offset and max-results values into a JPA row window that fetches one extra
 * row. It runs the query and flags the request when that extra row came back. getQueryResults ties
 * the steps together: apply the window, run, retry with a wider date range if needed, then set the
 * flag.
 */
package core.traction.db.manager;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.form.StandardDateRange;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.persistence.Query;

import tsi.sdk.JournalRequest_;

public class ManagerResults {

	/**
	 * Treats maxres as an end index: offset 20 and maxres 30 read from row 20 with a limit of 11
	 * rows. A negative chunk with positive maxres fetches maxres+1 instead, and otherwise no limit
	 * is set.
	 */
	public static void applyChunking(Query query, CJournalRequest jreq) { 
		if (query != null) {
			int offset = jreq.getResultsOffset();
			int maxres = jreq.getMaxResults();
			int chunk = maxres-offset;
			
			query.setFirstResult(offset);			
			if (chunk >= 0) {
				query.setMaxResults(chunk+1);  // lookahead one
			}
			else if (maxres > 0) {
				query.setMaxResults(maxres+1);
			}
		}
	}

	public static void applyChunking(Query query, int offset, int maxres) { 
		if (query != null) {	
			int chunk = maxres-offset;
			query.setFirstResult(offset);			
			if (chunk >= 0) {
				query.setMaxResults(chunk+1);  // lookahead one
			}
			else if (maxres > 0) {
				query.setMaxResults(maxres+1);
			}
		}
	}
	
	/**
	 * Mirrors the window above: offset 20 and maxres 30 give chunk 10, so 11 returned rows set the
	 * flag. jreq must be a JournalRequest_ or the cast fails.
	 */
	public static void applyHadMoreResults(List<?> results, CJournalRequest jreq) {
		if (results != null) {
			int offset = jreq.getResultsOffset();
			int maxres = jreq.getMaxResults();
			int chunk = maxres-offset;
	
			if (maxres >= 0) {
				int consumed = results.size();
				if (consumed > chunk) { // lookahead bool
					((JournalRequest_)jreq).setHadMoreResults();
				}
			}
		}
	}

	@SuppressWarnings("rawtypes")
	public static List getQueryResults(Query query, CJournalRequest jreq, NativeQueryBuilder builder, int minResults) {
		applyChunking(query,jreq);
		List<?> ret = (query != null) ? ret = query.getResultList() : Collections.emptyList();
		// The retry starts at the first row and is capped at minResults, and the builder keeps the
		// widened range afterwards.
		if (ret.size() < minResults) {
			// Too few results: widen the range back to the epoch and query again
			DateRange old = builder.getDateRange();
			StandardDateRange newrange = new StandardDateRange(new Date(0), old.getEndDate());
			builder.setDateRange(newrange);
			Query query2 = builder.getQuery();
			query2.setMaxResults(minResults);
			ret = query2.getResultList();
		}
			
		applyHadMoreResults(ret,jreq);
		return ret;
	}


}

/*
 * Turns each query result row of per-period deltas into running totals for a burn chart.
 * evalChildren runs once per row, adds the OPENED, CLOSED, ESTIMATE and PROGRESS deltas to totals
 * kept as the scope's current DataRow, and evaluates the child SDL twice with date, jsdate and the
 * four totals set as scope variables. The stored row carries totals forward, so they accumulate in
 * the order the query returns rows.
 */
package com.bralatix.sdk.view.tag;

import com.bralatix.dbconnect.sdk.DbQuery;
import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.DateFormats;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class BurnData extends DbQuery {
	/**
	 * Reads one result row's columns by upper-case name; numeric columns fall back to 0 through
	 * the conversion default.
	 */
	private static class DeltaRow {
		private final Map<String, String> result;
		
		public DeltaRow(Map<String, String> result) {
			this.result = result;
		}

		public Date getDate() {
			return JdbcUtil.getParsedDate( result.get("DATE"), Date::new);
		}
		
		public int getOpenedDelta() {
			return NativeTypeConversion.string2int(result.get("OPENED"), 0);
		}
		
		public int getClosedDelta() {
			return NativeTypeConversion.string2int(result.get("CLOSED"), 0);
		}
		
		public double getEstimateDelta() {
			return NativeTypeConversion.string2double(result.get("ESTIMATE"), 0);
		}

		public double getProgressDelta() {
			return NativeTypeConversion.string2double(result.get("PROGRESS"), 0);
		}
	}
	
	/**
	 * Running totals up to and including date; a fresh instance holds zero totals and no date.
	 */
	private static class DataRow {
		private Date date;
		private int opened;
		private int closed;
		private double estimate;
		private double progress;
				
		public DataRow() {
		}

		/**
		 * Returns a new row instead of changing this one, so the earlier totals remain for the
		 * first emitted step; opened 3 plus a delta of 2 gives 5.
		 */
		public DataRow getNext(DeltaRow delta) {
			DataRow d = new DataRow();
			d.date = delta.getDate();
			d.opened = opened + delta.getOpenedDelta();
			d.closed = closed + delta.getClosedDelta();
			d.estimate = estimate + delta.getEstimateDelta();
			d.progress = progress + delta.getProgressDelta();
			return d;
		}
		
		private void set( Scope s, Date override ) {
			s.setVariable( "date", override );
			s.setVariable("jsdate", jsdate(override));
			SimpleProperties.saveInt(s, "opened", opened);
			SimpleProperties.saveInt(s, "closed", closed);
			SimpleProperties.saveDouble(s, "estimate", estimate);
			SimpleProperties.saveDouble(s, "progress", progress);
		}

		/**
		 * Builds a JavaScript Date constructor string; Calendar.MONTH is zero-based like
		 * JavaScript, so a March timestamp gives month 2.
		 */
		private String jsdate(Date override) {
			Calendar cal = DateFormats.getGregorianCalendar(override);
			return "Date(" + cal.get(Calendar.YEAR)
			        + "," + cal.get(Calendar.MONTH)
			        + "," + cal.get(Calendar.DAY_OF_MONTH)
					+ "," + cal.get(Calendar.HOUR_OF_DAY)
					+ "," + cal.get(Calendar.MINUTE)
					+ "," + cal.get(Calendar.SECOND)
			        + ")";
		}
		
		/**
		 * Emits the earlier totals stamped with this row's date; on the first row, previous is the
		 * all-zero starting row.
		 */
		public void setPreviousEnd( Scope s, DataRow previous ) {
			Date override = new Date(date.getTime());
			previous.set( s, override );
		}

		public void setNextBegin(Scope s) {
			set( s, date);
		}
	}

	@Override
	public final void evalChildren(Scope scope, PrintWriter out) throws IOException {
		Map<String, String> result = JdbcUtil.getCurrentQueryResult( scope );
		DataRow prev = getCurrentRow( scope );
		DeltaRow delta = new DeltaRow(result);
		DataRow next = prev.getNext(delta);
		
		// first emit the previous totals at this row's timestamp, then the new totals,
		// so the chart steps at each change
		next.setPreviousEnd(scope, prev);
		super.evalChildren(scope, out);
		
		next.setNextBegin(scope);
		super.evalChildren(scope, out);
		setCurrentRow( scope, next );
	} 
	
	/**
	 * With no row stored yet, totals start from zero.
	 */
	private static DataRow getCurrentRow( Scope scope ) {
		DataRow current = scope.getCurrent( DataRow.class );
		return current != null ? current : new DataRow();
	}
	
	private static void setCurrentRow( Scope scope, DataRow row ) {
		scope.setCurrent( DataRow.class, row );
	}
}

package com.bralatix.search.shared.tag;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.form.StandardDateRange;
import com.bralatix.sdk.search.SearchQuery;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.UrlUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

/**
 * Centralized search query date range handling.
 *
 * Each query date range is defined as one of:
 * <ul>
 * <li>A specific date range that is used to configure a search query.</li>
 * <li>No date range specified, which leaves the search range unconfigured.</li>
 * <li>A specific date represented as an end date, which is used to configure a
 * search query.</li>
 * <li>A specific date represented as a start date, which is used to configure a
 * search query.</li>
 * </ul>
 */
public final class QueryDateRangeUtil {

	/**
	 * Builds the date range from the request's focus range only, because every other parameter is
	 * null.
	 */
	public static final QueryDateRange getQueryDateRangeForRequest(CJournalRequest jrequest) {
		return getQueryDateRange(getQueryDateRangeParametersForRequest(jrequest));
	}

	/**
	 * Only the focus range is exposed, so the type, start, end and last specs are always null and
	 * the result is either a specific range or a no-op.
	 */
	public static final Params getQueryDateRangeParametersForRequest(final CJournalRequest jrequest) {
		return new Params() {

			@Override
			public final DateRange getSpecificRange() {
				return jrequest.getFocusRange();
			}

			@Override
			public final String getType() {
				return null;
			}

			@Override
			public final String getStartDateSpec() {
				return null;
			}

			@Override
			public final String getEndDateSpec() {
				return null;
			}

			@Override
			public final String getLastDateSpec() {
				return null;
			}

		};
	}

	/**
	 * Parameters for a query date range as defined in a request's URL/query
	 * string or form post data.
	 */
	public interface Params {
		/**
		 * Gets the request's focus range.
		 *
		 * @return The focus range, or <code>null</code> if a focus range is not
		 *         explicitly specified by the request.
		 */
		DateRange getSpecificRange();

		/**
		 * Gets the date range type for the query.
		 *
		 * @return One of "anytime", "last", "before", "after", or "between".
		 *         May return <code>null</code> for any other type of value, or
		 *         if a query range type is omitted by the request.
		 */
		String getType();

		/**
		 * Start date text in the calendar dialog format, used by "after" and "between"; text that
		 * fails to parse gives a no-op range.
		 */
		String getStartDateSpec();

		/**
		 * End date text in the calendar dialog format, used by "before" and "between".
		 */
		String getEndDateSpec();

		/**
		 * Interval spec for "last", passed unparsed to StandardDateRange and echoed back as the
		 * "ld" URL parameter.
		 */
		String getLastDateSpec();

	}

	/**
	 * Searches for content based on a date range.
	 */
	public interface QueryDateRange {
		/**
		 * Applies the range to the query; a range with no bounds leaves the query unchanged.
		 */
		void modifyQuery(SearchQuery<?, ?> query);

		/**
		 * Writes the parameters that getQueryDateRange can read back into the same range.
		 */
		void setUrlParameters(TractionUrl url);

		/**
		 * Gives the same parameters as a string where each one starts with "&", or an empty string
		 * for the no-op range.
		 */
		String getUrlParameters();
	}

	/**
	 * Basic query date range handling.
	 */
	private static abstract class SimpleQueryDateRange {
		/**
		 * Must not be null, because both date accessors dereference it.
		 */
		private final DateRange range;

		protected SimpleQueryDateRange(DateRange range) {
			this.range = range;
		}

		protected final Date startDate() {
			return range.getBeginDate();
		}

		protected final Date endDate() {
			return range.getEndDate();
		}

		/**
		 * Both bounds are copied even when null, which clears any bound the query already had.
		 */
		protected final void copyDateRangeToQuery(SearchQuery<?, ?> query) {
			query.setStartDate(startDate());
			query.setEndDate(endDate());
		}

	}

	/**
	 * Date ranges based on a specific set of start/end dates.
	 */
	private static final class SpecificQueryDateRange
		extends SimpleQueryDateRange
		implements QueryDateRange
	{
		private SpecificQueryDateRange(DateRange range) {
			super(range);
		}

		//
		// QueryDateRange interface
		//

		@Override
		public final void modifyQuery(SearchQuery<?, ?> query) {
			copyDateRangeToQuery(query);
		}

		@Override
		public final void setUrlParameters(TractionUrl url) {
			url.setParameter("datetype", "between");
			Date start = startDate();
			Date end = endDate();
			// The dates are written only when both are set; otherwise the URL says "between" with
			// no dates, and reading it back gives a no-op range.
			if ((start != null) && (end != null)) {
				DateFormat fmt = DateFormats.getCalendarDialogFormat();
				url.setParameter("sd", fmt.format(start));
				url.setParameter("ed", fmt.format(end));
			}
		}

		@Override
		public final String getUrlParameters() {
			StringBuilder extras = new StringBuilder();
			extras.append("&datetype=between");
			Date start = startDate();
			Date end = endDate();
			if ((start != null) && (end != null)) {
				DateFormat fmt = DateFormats.getCalendarDialogFormat();
				extras.append("&sd=");
				extras.append(UrlUtil.getUrlEncoding(fmt.format(start)));
				extras.append("&ed=");
				extras.append(UrlUtil.getUrlEncoding(fmt.format(end)));
			}

			return extras.toString();
		}
	}

	/**
	 * The range for "last": the query gets the dates StandardDateRange computes from ld, while the
	 * URL keeps the original ld text so the interval stays relative.
	 */
	private static final class LastTimeIntervalQueryDateRange
		extends SimpleQueryDateRange
		implements QueryDateRange
	{
		/**
		 * The unparsed interval spec, kept so it can be put back into URLs unchanged.
		 */
		private final String ld;

		private LastTimeIntervalQueryDateRange(String ld, DateRange range) {
			super(range);

			this.ld = ld;
		}

		//
		// QueryDateRange interaface
		//

		@Override
		public void modifyQuery(SearchQuery<?, ?> query) {
			copyDateRangeToQuery(query);
		}

		@Override
		public final void setUrlParameters(TractionUrl url) {
			url.setParameter("datetype", "last");
			url.setParameter("ld", ld);
		}

		@Override
		public String getUrlParameters() {
			StringBuilder extras = new StringBuilder();
			extras.append("&datetype=last");
			extras.append("&ld=");
			extras.append(UrlUtil.getUrlEncoding(ld));
			return extras.toString();
		}

	}

	/**
	 * Holds one bound for the "before" and "after" ranges; the date must not be null, because
	 * formatting it would fail.
	 */
	private static abstract class SingleDateQueryDateRange {
		private final Date date;

		protected SingleDateQueryDateRange(Date date) {
			this.date = date;
		}

		protected final Date getDate() {
			return date;
		}

	}

	/**
	 * Date ranges based on a single end date. In this case, a date is
	 * interpreted as "anything before and including this date".
	 */
	private static final class BeforeTimeQueryDateRange
		extends SingleDateQueryDateRange
		implements QueryDateRange
	{
		private BeforeTimeQueryDateRange(Date date) {
			super(date);
		}

		//
		// QueryDateRange interface
		//

		@Override
		public void modifyQuery(SearchQuery<?, ?> query) {
			query.setEndDate(getDate());
		}

		@Override
		public final void setUrlParameters(TractionUrl url) {
			url.setParameter("datetype", "before");
			url.setParameter("ed", DateFormats.getCalendarDialogFormat().format(getDate()));
		}

		@Override
		public String getUrlParameters() {
			StringBuilder extras = new StringBuilder();
			extras.append("&datetype=before");
			extras.append("&ed=");
			extras.append(UrlUtil.getUrlEncoding(DateFormats.getCalendarDialogFormat().format(getDate())));
			return extras.toString();
		}

	}

	/**
	 * Date ranges based on a single start date. In this case, a date is
	 * interpreted as "anything after and including this date".
	 */
	private static final class AfterTimeQueryDateRange
		extends SingleDateQueryDateRange
		implements QueryDateRange
	{
		private AfterTimeQueryDateRange(Date date) {
			super(date);
		}

		//
		// QueryDateRange interface
		//

		@Override
		public void modifyQuery(SearchQuery<?, ?> query) {
			query.setStartDate(getDate());
		}

		@Override
		public final void setUrlParameters(TractionUrl url) {
			url.setParameter("datetype", "after");
			url.setParameter("sd", DateFormats.getCalendarDialogFormat().format(getDate()));
		}

		@Override
		public String getUrlParameters() {
			StringBuilder extras = new StringBuilder();
			extras.append("&datetype=after");
			extras.append("&sd=");
			extras.append(UrlUtil.getUrlEncoding(DateFormats.getCalendarDialogFormat().format(getDate())));
			return extras.toString();
		}
	}

	// NO-OP query date range for "anytime" and other values that do not map to
	// actual date ranges.
	private static final QueryDateRange NO_OP_QUERY_DATE_RANGE = new QueryDateRange() {

		@Override
		public final void modifyQuery(SearchQuery<?, ?> query) {
		}

		@Override
		public final void setUrlParameters(TractionUrl url) {
		}

		@Override
		public final String getUrlParameters() {
			return "";
		}

	};

	public static final QueryDateRange getQueryDateRange(Params params) {
		// Check if there is a specific date range
		DateRange range = params.getSpecificRange();
		if (range != null) {
			// A focus range whose unit is 15 sets no bounds, so any unit other than 15 becomes a
			// fixed range.
			if (range.getRangeUnit() != 15) {
				// Create a fixed query date range with that range
				return new SpecificQueryDateRange(range);
			} else {
				// Nothing specified, so we have to accept everything
				return NO_OP_QUERY_DATE_RANGE;
			}
		}

		// The date range type (anytime, last, before, etc.)
		String datetype = params.getType();
		if (datetype == null) {
			// Nothing specified, so we have to accept everything
			return NO_OP_QUERY_DATE_RANGE;
		}

		// Handle the various date types
		if (datetype.equals("anytime")) {
			return NO_OP_QUERY_DATE_RANGE;
		} else if (datetype.equals("last")) {
			String ld = params.getLastDateSpec();
			if (ld != null) {
				return new LastTimeIntervalQueryDateRange(ld, new StandardDateRange(null, ld));
			} else {
				return NO_OP_QUERY_DATE_RANGE;
			}
		}

		// Any type that is not recognised falls through every branch to the no-op range at the
		// end.
		String ed = params.getEndDateSpec();
		if (datetype.equals("before")) {
			if (ed != null) {
				Date end = parseDate(ed);
				if (end != null) {
					return new BeforeTimeQueryDateRange(end);
				}
			}

			return NO_OP_QUERY_DATE_RANGE;
		}

		String sd = params.getStartDateSpec();
		if (datetype.equals("after")) {
			if (sd != null) {
				Date start = parseDate(sd);
				if (start != null) {
					return new AfterTimeQueryDateRange(start);
				}
			}

			return NO_OP_QUERY_DATE_RANGE;
		}

		if (datetype.equals("between")) {
			// Both dates must parse; with only one of them the range falls back to no-op instead
			// of becoming half open.
			if ((sd != null) && (ed != null)) {
				Date start = parseDate(sd);
				Date end = parseDate(ed);
				if ((start != null) && (end != null)) {
					return new SpecificQueryDateRange(new StandardDateRange(start, end));
				}
			}
		}
		return NO_OP_QUERY_DATE_RANGE;
	}

	/**
	 * Returns null rather than throwing when the text does not parse, so bad input in a request
	 * only drops the date filter.
	 */
	private static final Date parseDate(String date) {
		// A new format is fetched on every call, so no parser state is shared between calls.
		DateFormat df = DateFormats.getCalendarDialogFormat();

		// Parse the date.
		try {
			return df.parse(date);
		} catch (ParseException e) {
			// Bad date, so return null.
			return null;
		}
	}

}

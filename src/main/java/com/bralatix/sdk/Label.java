package com.bralatix.sdk;

import com.bralatix.sdk.sdl.SDL;

@SDL(tag = "label")
public interface Label extends Comparable<Label>
{

	/**
	 * Numeric codes are matched by code2status and mapped to Status constants; a code outside
	 * these five falls back to the caller's default.
	 */
	public static int STATUS_CURRENT            = 0;
	public static int STATUS_ADDED              = 1;
	public static int STATUS_ADDED_STILL_PRESENT = 101;
	public static int STATUS_REMOVED            = 11;
	public static int STATUS_REMOVED_STILL_GONE = 1001;

	/**
	 * Names are matched case-insensitively by name2status, so "Added" and "ADDED" both resolve to
	 * ADDED.
	 */
	public static String STATUS_CURRENT_NAME        = "current";
	public static String STATUS_ADDED_NAME          = "added";
	public static String STATUS_ADDED_STILL_PRESENT_NAME = "addedstillpresent";
	public static String STATUS_REMOVED_NAME        = "removed";
	public static String STATUS_REMOVED_STILL_GONE_NAME = "removedstillgone";

	/**
	 * Each status carries a numeric code and a legacy view type; the view type strings are the
	 * ones view2status accepts.
	 */
	public static enum Status
	{

		CURRENT(STATUS_CURRENT, "cat"),
		ADDED(STATUS_ADDED, "addcat"),
		ADDED_PRESENT(STATUS_ADDED_STILL_PRESENT, "addcatpresent"),
		REMOVED(STATUS_REMOVED, "remcat"),
		REMOVED_GONE(STATUS_REMOVED_STILL_GONE, "remcatgone");

		/**
		 * Convert a {@link Label#STATUS_CURRENT_NAME Status name} to the
		 * equivalent object-form status. If the name is unrecognized,
		 * {@link #CURRENT} is returned.
		 * @param statusAsName the name to convert to a status.
		 * @return the proper status, or {@link #CURRENT} if the name is unrecognized.
		 */
		public final static Status name2status(String statusAsName)
		{
			return name2status(statusAsName, CURRENT);
		}

		/**
		 * Convert a {@link Label#STATUS_CURRENT_NAME Status name} to the
		 * equivalent object-form status. If the name is unrecognized,
		 * the <code>defaultValue</code> parameter is returned.
		 *
		 * @param statusAsName the name to convert to a status.
		 * @param defaultValue to the value returned when name has an unrecognized value.
		 * @return the proper status, or the <code>defaultValue</code>
		 * 			parameter if the name is null or unknown.
		 */
		public final static Status name2status(String statusAsName, Status defaultValue)
		{
			// A null name yields the default rather than throwing, so callers may pass an absent
			// query parameter directly.
			if (statusAsName == null) return defaultValue;
			if (STATUS_CURRENT_NAME.equalsIgnoreCase(statusAsName)) return CURRENT;
			if (STATUS_ADDED_NAME.equalsIgnoreCase(statusAsName)) return ADDED;
			if (STATUS_ADDED_STILL_PRESENT_NAME.equalsIgnoreCase(statusAsName)) return ADDED_PRESENT;
			if (STATUS_REMOVED_NAME.equalsIgnoreCase(statusAsName)) return REMOVED;
			if (STATUS_REMOVED_STILL_GONE_NAME.equalsIgnoreCase(statusAsName)) return REMOVED_GONE;
			return defaultValue;
		}

		/**
		 * Convert a legacy View type to the {@link Status}.  The
		 * JSP uses the type of the change, instead of the status of
		 * the topic.
		 * @param viewType the desired type
		 * @return the status.
		 */
		public final static Status view2status(String viewType)
		{
			return view2status(viewType, CURRENT);
		}

		/**
		 * Convert a legacy View type to the {@link Status}.  The
		 * JSP uses the type of the change, instead of the status of
		 * the topic.
		 * @param viewType the desired type
		 * @param defaultValue the default if <code>viewType</code> is unknown
		 * @return the status.
		 */
		@SuppressWarnings("fallthrough")
		public final static Status view2status(String viewType, Status defaultValue)
		{
			// The case null label lets a null viewType reach the default instead of the
			// NullPointerException a plain string switch would throw. Unlike name2status, view
			// types match case-sensitively.
			switch (viewType)
			{
				case "cat":
					return CURRENT;
				case "addcat":
					return ADDED;
				case "remcat":
					return REMOVED;
				case "addcatpresent":
					return ADDED_PRESENT;
				case "remcatgone":
					return REMOVED_GONE;
				case null:
				default:
					return defaultValue;
			}
		}

		/**
		 * Convert a {@link Label#STATUS_CURRENT_NAME Status name} to the
		 * equivalent numeric status. If the name is unrecognized, the code of
		 * {@link #CURRENT} is returned.
		 * @param statusAsName the name to convert to a code
		 * @return the proper code, or the code of {@link #CURRENT} if the name is unrecognized.
		 */
		public final static int name2code(String statusAsName)
		{
			// Unknown names resolve to CURRENT first, so this returns 0 rather than signalling an
			// error.
			return name2status(statusAsName).code;
		}

		/**
		 * Convert a numeric (status) code to the equivalent {@link Status}.
		 * If the code is not recognized, the {@link #CURRENT} status is returned.
		 * @param code the numeric code to convert to a status
		 * @return the proper status, or {@link #CURRENT} if the code is unrecognized.
		 */
		public final static Status code2status(int code)
		{
			return code2status(code, CURRENT);
		}

		/**
		 * Convert a numeric (status) code to the equivalent {@link Status}.
		 * If the code is not recognized, the <code>defaultValue</code>
		 * parameter is returned.
		 * @param code the numeric code to convert to a status
		 * @param defaultValue value to return if the <code>code</code> is unrecognized
		 * @return the proper status, or the <code>defaultValue</code>
		 * 			parameter if the code is unrecognized.
		 */
		public final static Status code2status(int code, Status defaultValue)
		{
			if (code == STATUS_CURRENT) return CURRENT;
			if (code == STATUS_ADDED) return ADDED;
			if (code == STATUS_ADDED_STILL_PRESENT) return ADDED_PRESENT;
			if (code == STATUS_REMOVED) return REMOVED;
			if (code == STATUS_REMOVED_STILL_GONE) return REMOVED_GONE;
			return defaultValue;
		}

		private Status(int code, String viewType)
		{
			this.code = code;
			this.viewType = viewType;
		}

		public final int getCode()
		{
			return this.code;
		}

		public final String getViewType()
		{
			return viewType;
		}

		private final int code;
		private final String viewType;
	}

	public abstract String getDisplayName();

	public abstract String getLocalDisplayName();

	public abstract String getName();

	public abstract LabelName getLabelName();


	@SDL(ignore=true)
	public abstract Item getItem();

	@SDL(tag="icon")
	public default boolean hasIcon(CJournalRequest jrequest) {
		return getIcon(jrequest) != null;
	}

	@SDL(tag="icon.html.image", tagNamespace="icon")
	public default Icon getIcon(CJournalRequest jrequest) {
		return getLabelName().getIcon(jrequest);
	}

	/**
	 * Return the Status
	 */
	@SDL(ignore=true)
	public abstract Label.Status getStatus();

	/**
	 * Determine if this label is current, i.e., unchanged.
	 * @return true if the current status is {@link Status#CURRENT}.
	 */
	public default boolean isCurrent()
	{
		return getStatus() == Status.CURRENT;
	}

	/**
	 * Determine if this label has been added.
	 * @return true if the current status is {@link Status#ADDED} or {@link Status#ADDED_PRESENT}.
	 */
	public default boolean isAdded()
	{
		// Only the two added variants return true. Every other status falls out of the switch to
		// false.
		switch (getStatus())
		{
			case Status.ADDED -> { return true; }
			case Status.ADDED_PRESENT -> { return true; }
		}

		return false;
	}

	/**
	 * Determine if this label has been removed.
	 * @return true if the current status is {@link Status#REMOVED} or {@link Status#REMOVED_GONE}.
	 */
	public default boolean isRemoved()
	{
		// Only the two removed variants return true. Every other status falls out of the switch to
		// false.
		switch (getStatus())
		{
			case Status.REMOVED -> { return true; }
			case Status.REMOVED_GONE -> { return true; }
		}

		return false;
	}

	public abstract String getUrl(TractionUrlGenerator urlgen);
}

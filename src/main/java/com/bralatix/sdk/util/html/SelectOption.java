package com.bralatix.sdk.util.html;

import java.util.Comparator;

/** An option used for displaying a set of selectable options in an HTML select menu.
 * The value is what the {@code option} element's {@code value} attribute would be, and the {@code label} is what
 * is displayed to the user.
 * @see SelectOptionGroup */
public interface SelectOption {

   /** @return The value of the option, in most contexts
    * what the {@code option} element's {@code value} attribute would be generated to represent
    * this option. */
   public String getValue();

   /** @return The label of the option, in most contexts what the caller would like to be shown to the user as this
    * option in some visual representation (e.g. what the {@code option} element's content would be
    * generated to represent this option). */
   public String getLabel();

   /** Comparator that orders {@link SimplestSelectOption} instances from {@link #getLabel() getLabel()} values
    * in a case-insensitive manner.  Note that this comparator is not consistent with equals. */
   public static final Comparator<SimplestSelectOption> LABEL_CASE_INSENSITIVE_ORDER = Comparator
	.nullsFirst(Comparator.comparing(SimplestSelectOption::getLabel, String.CASE_INSENSITIVE_ORDER));

   /** Comparator that orders {@link SimplestSelectOption} instances from {@link #getValue() getValue()} values
    * in a case-insensitive manner.  Note that this comparator is not consistent with equals. */
   public static final Comparator<SimplestSelectOption> VALUE_CASE_INSENSITIVE_ORDER = Comparator
	.nullsFirst(Comparator.comparing(SimplestSelectOption::getValue, String.CASE_INSENSITIVE_ORDER));

	/** The default comparator used by a {@link SimplestSelectOption}. Orders by label,
	 * then value, both case-insensitive. Note that this comparator is not consistent with equals. */
	public static final Comparator<SimplestSelectOption> DEFAULT_COMPARATOR = LABEL_CASE_INSENSITIVE_ORDER.thenComparing(VALUE_CASE_INSENSITIVE_ORDER);
}

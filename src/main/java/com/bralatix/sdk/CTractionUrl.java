package com.bralatix.sdk;

import com.bralatix.sdk.props.GetProperty;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.SequencedSet;

import javax.annotation.Nonnull;

/**
 * Interface for read-only parts of TractionUrl instances.
 *
 *
 */
public interface CTractionUrl
    extends GetProperty {

    /**
     * The magic string that represents "all projects" in place of
     * a simple name.
     */
    public static final String PROJ_WILDCARD_ALL = "*";

    /** {@link #PROJ_WILDCARD_ALL} as a character.  Projects names with this
     * character cannot be easily represented in {@link ProjectSet} objects and their
     * encoded string forms, and are strongly discouraged.  Instead these should be
     * decoded and formed with with robust non-character-based string or arrays data.
     * <p>
     * <b>Note:</b> we can't prohibit these since lots of old legacy projects used
     * these character, sometimes in cherished package names, so we have to fail in
     * places vaguely different than creation-time. */
    public static final char PROJ_WILDCARD_ALL_CHAR = '*';

    /**
     * The magic string that represents "any" in place of
     * a proj name.
     */
    public static final String PROJ_WILDCARD_ONE = "?";

    /** {@link #PROJ_WILDCARD_ONE} as a character.  Projects names with this
     * character cannot be easily represented in {@link ProjectSet} objects and their
     * encoded string forms, and are strongly discouraged.  Instead these should be
     * decoded and formed with with robust non-character-based string or arrays data.
     * <p>
     * <b>Note:</b> we can't prohibit these since lots of old legacy projects used
     * these character, sometimes in cherished package names, so we have to fail in
     * places vaguely different than creation-time. */
    public static final char PROJ_WILDCARD_ONE_CHAR = '?';

    /**
     * The context behind this URL.
     */
    public Context getContext();

    /**
     * Returns the form parser behind the original URL parsing.  This
     * will be replaced on the CTractionUrl that isn't read only
     * when a value substitution is made.
     * <p>
     * This should be used very carefully because when it is read only
     * the values currently stored in the form won't match the
     * structured underlying values of the URL.
     *
     * @return Non-null form parser backing this URL object.
     */
    public FormParser getFormParser();

    /**
     * Returns an unsettable mutable copy of this object.
     *
     * @return This object if it is not read only or a mutable copy if it is read only.
     */
    public TractionUrl copy();

    public String getBase();

    public String getAppend();

    public String getHandler();

    /**
     * This is the raw project string from the URL. It may hold the all-projects wildcard, which is
     * also reported by isProjStar, or the single-project wildcard instead of a real name.
     */
    public String getProj();

    public String getType();

    /** Gets the value of the category code, if defined. */
    public String getCat();

    /** Gets the value of the rec or rcid codes, if defined. */
    public String getRec();

    public String getBrief();

    public String getRsin();

    public String getRs();

    /**
     * The start date arrives as a raw string and is not parsed here. Callers are responsible for
     * interpreting its format.
     */
    public String getSdate();

    /**
     * The end date is also a raw string, with the same handling as getSdate.
     */
    public String getEdate();

    public String getFqedate();

    public String getPage();

    public String getFind();

    public String getClient();

    /**
     * Returns the raw value of the type filter string.  Only use this
     * if you have to use the raw form request, where you should be
     * in some 'generic iteration able to count parameter that can
     * be processed structured' case.
     *
     * @return Raw value of the incoming URL parameter that is used
     *         for entry type filtering.
     */
    public String getEntryTypeFilter();

    /**
     * Returns the raw value of the author filter string.  Only use this
     * if you have to use the raw form request, where you should be
     * in some 'generic iteration able to count parameter that can
     * be processed structured' case.  This is also sometimes
     * directly used for validation using field modifiers.
     *
     * @return Raw value of the incoming URL parameter that is used
     *         for entry author filtering.
     */
    public String getAuthorFilter();

    /**
     * This reports whether the project part of the URL is the all-projects wildcard. Callers
     * should check it before treating the project value returned by getProj as a single project
     * name.
     */
    public boolean isProjStar();

    /**
     * Specifies that this is a fully qualified URL and should include
     * https://host.example or https://203.0.113.4 or similar at the
     * beginning of the link.
     *
     * @return true if the user wants fully fully qualified url's
     *                     or if mode is unspecified.
     */
    public boolean getFullyQualified();

    /**
     * Gets the fully qualified mode.  -1 means fully qualify fully always.
     *
     * @return 1 (yes), 0 (no), 2 (use context)
     */
    public int getFullyQualifyMode();

    /**
     * Return the forms from the hidden fields,
     * used to create the FormParser object.
     * <p>
     * When {@link #isReadOnly()} is true this value will not reflect
     * anything set on this object.
     *
     * @return Value of the 'Form' URL parameter, or null not
     *          present.
     */
    public String getForm();

    /**
     * Sometimes instead of generating a URL from the parsed parameters,
     * we will have to use more generic form re-generation mechanisms.
     * This abstracted mechanism provides a location to buffer these uses.
     *
     * @return non-null TractionUrlGenerator for use with this object.
     */
    public TractionUrlGenerator getUrlGenerator();

    /**
     * All label names we intend to care about for this request.
     * This is given to us by the /lfm hidden fields but can be
     * a different list if we need to do the look up ourselves via
     * {@link #getUnexpandedLabelNames()}.
     * <p>
     * <b>Important:</b> this should never return null and should
     * have non-surprising order so that callers can quickly evaluate
     * if a webpage form was submitted with the same label names.
     * This becomes important when having a metadata-based HTML
     * dialog has some label values and they think they need
     * to be updated (likely trimmed).
     * When there's no need for any value, we won't do anything.
     * When there's a need for a value, but it was the same one as
     * when the HTML dialog originated, we won't do anything.
     *
     * @return Label names to be used for organization.
     */
    @Nonnull
    public SequencedSet<? extends LabelName> getLabelNames();

    /**
     * All label names we believe are the currently expected ones. If
     * this doesn't match {@link #getLabelNames()} then getLabelNames
     * is the version that was generated for use with a piece of
     * HTML form that was also saved at that time but is probably
     * getting quite old.
     * <p>
     * This can be the same list as {@link #getLabelNames()} if no
     * HTML form is available to determine what it might be.
     * <p>
     * <b>Important:</b> this should never return null and should
     * have non-surprising order so that callers can quickly evaluate
     * if a webpage form was submitted with the same label names.
     * This becomes important when having a metadata-based HTML
     * dialog has some label values and they think they need
     * to be updated (likely trimmed).
     * When there's no need for any value, we won't do anything.
     * When there's a need for a value, but it was the same one as
     * when the HTML dialog originated, we won't do anything.
     *
     * @return Expected list of label names to use in organization.
     */
    @Nonnull
    public SequencedSet<? extends LabelName> getUnexpandedLabelNames();

    /**
     * Returns the ordered list of requested reference types from
     * the URL, if any.
     * <p>
     * This does not validate that the values in the collection are
     * valid.
     *
     * @return Possibly empty collection of {@link ReferenceType}
     *         objects generated directly from the URL.
     */
    @Nonnull
    public SequencedSet<? extends ReferenceType> getReferenceTypes();

    /**
     * Gets any reference to a specific annotation.
     *
     * @return A local ID, invalid ID, or null if one wasn't
     *          specified.
     */
    public TractionId getEntry();

    /**
     * Gets the set of entries ID strings from the URL.
     *
     * <p>
     * This is used in tracking the collection of selected and operation
     * entries in scope for the request.
     *
     * @return Non-null collection of TractionId instances, possibly empty.
     */
    @Nonnull
    public SequencedSet<? extends TractionId> getEntries();

    /**
     * Returns a list of the entries that were displayed.
     *
     * @return Non-null collection of TractionId instances. */
    @Nonnull()
    public SequencedSet<? extends TractionId> getEntriesDisplayed();

    /**
     * Returns a list of the entries list that was originally (and
     * maybe still is) selected to be bulk-emailed.
     * <p>
     * This is different than the 'ent' list that is loaded into
     * the caart when a cart-backed item list is loaded into the
     * browser that need a backing cart.  In those cases there was no
     * need to bulk-email any of those items, so this list
     * should be empty.
     *
     * @return Non-null collection of TractionId instances. */
    @Nonnull
    public SequencedSet<? extends TractionId> getEntriesSelected();

    public TractionId getCurrentEntry();

    public TractionId getCurrentItem();

    /**
     * Returns a current item if there is one; otherwise
     * this returns the current entry for the client.
     * <p>
     * This is admittedly a weird thing that can trip up
     * code, but sometimes really just means the 'focused'
     * item of some presentation type.
     *
     * @return IDs like {@link #getCurrentEntry()}, or null
     *         if neither has a specific value set.
     */
    public default TractionId getCurrentItemOrEntry() {
        // The current item takes precedence over the current entry. The entry is consulted only
        // when no item is set, so a non-null item always hides whatever entry value is present.
        // The result is null only when both are null.
        final TractionId item = getCurrentItem();
        if (item != null) {
            return item;
        }
        else {
            // This point is reached only when the current item is null. The value returned here
            // may itself be null, and callers must handle that case.
            return getCurrentEntry();
        }
    }

    /**
     * Returns the target ID, which may represent an entry ID as
     * well if is was an entry rather than some other factory.
     *
     * @return ID like {@link #getCurrentEntry()}, or null
     *         if it wasn't set.
     */
    public TractionId getTargetId();

    /**
     * Returns the set of target IDs, which is meant exclusively to
     * replace {@link #getTargetId()}, since the intent of that
     * was more the set of IDs than what a single entity id really
     * referred to.
     * <p>
     * Enumeration order is usually semantic.
     *
     * @return Target IDs if there are any; never null.
     */
    @Nonnull
    public SequencedSet<? extends TractionId> getTargetIds();

    /**
     * Returns a parameter from this object.
     * <p>
     * <b>Warning</b> this probably should not be used as much as
     * possible unless an adequate set of specific field getter functions
     * don't exist.  The reason why is that if the VFS is in use,
     * the uncleaned value will be returned that can have directory
     * sequences in it.
     * <p>
     * This is more careful than {@link #getRawParameter(String)}
     * because if there are no uncommented directories then the
     * string has no directory-like sequences in it, and this method
     * returns a clean value.
     *
     * @return First value of a parameter that has this name, or
     *          null if no values have that name.  May be empty
     *          if the value the client sent was empty or perhaps
     *          an invalid cleaned value if the VFS is missing components.
     */
    public String getParameter(String name);

    /**
     * Unlike {@link #getParameter(String)}, this does <b>no</b> filtering
     * and returns the value precisely as it was in the original request.
     * This is mostly deprecated and should only be used internally.
     */
    public String getRawParameter(String name);

    /**
     * Gets property names accessible to {@link #getParameter(String)}.
     * <p>
     * Unlike the non-URL version of this object, empty names will not be
     * part of the enumeration.  Hence, the {@link #propertyNames()}
     * will have a more viable set to test for by-enumeration not enumerable set.
     *
     * @return Enumeration of non-empty parameter names.
     */
    public Iterator<String> getParameterNames();

    /**
     * Gets possibly multiple parameter values, with granularity so that there's
     * a list rather than a single event.
     *
     * @param name Property name to lookup.
     *
     * @return Non-null list of string values that were
     *          part of the original property request.  If the name
     *          is unknown then the list will be empty.
     */
    @Nonnull
    public List<String> getParameterValues(String name);

    /**
     * Returns a nice valid FORM tag.
     *
     * @return presumptively valid form
     */
    public String toForm();

    /**
     * Returns a nice valid FORM tag, with a list of params
     * to manage being excluded.
     *
     * @param excludeParams List of parameters that will come
     * in from other inputs so that we don't duplicate them.
     *
     * @return presumptively valid form
     */
    public String toForm(Collection<String> excludeParams);

    /**
     * Returns the form portion that is VFS-trusted.  The majority of
     * the time this has no effect since names are standard and
     * controllable like 'brief' or 'lfm'.  However, in this
     * incoming request model there are VFS-mapped directories that
     * have to be cleaned, and they can be a long list.
     * <p>
     * <b>Note:</b>: newer code should just return
     * {@link #toForm()} since from a semantic level it's practically
     * the same thing now.
     *
     * @return presumptively valid form, implement as if VFS in secure mode.
     */
    public String toFormSecure();

    /**
     * Returns the form portion that is VFS-trusted.  The majority of
     * the time this has no effect since names are standard and
     * controllable like 'brief' or 'lfm'.  However, in this
     * incoming request model there are VFS-mapped directories that
     * have to be cleaned, and they can be a long list.
     * <p>
     * <b>Note:</b>: newer code should just return
     * {@link #toForm()} since from a semantic level it's practically
     * the same thing now.
     *
     * @return presumptively valid form, implement as if VFS in secure mode.
     */
    public String toFormSecure(Collection<String> excludeParams);

    /**
     * Returns a single hidden 'opaque' field that will be trusted for nearly whatever.
     *
     * @return presumptively valid form, implement as if VFS in secure mode.
     */
    public String getSecureHidden();

    /**
     * Returns an equivalent URL based on the parsed parameters, with
     * cleaned values if it was properly parsed by the VFS (when it is
     * in use).
     *
     * @return presumptively valid URL, processed with VFS if appropriate.
     */
    @Override
    public String toString();

    /**
     * A read-only view of this interface is this same object, so no copy or wrapper is made. Any
     * mutable implementation of this interface would return itself unchanged unless it overrides
     * this method. Callers therefore cannot rely on the result being protected from later changes
     * made through another reference.
     */
    @Override
    public default CTractionUrl toReadOnly() {
        // The identity is returned as is. Code that compares the result with this object by
        // reference will see the same instance.
        return this;
    }
}

package com.bralatix.sdk;

import com.bralatix.sdk.props.GetPutProperty;

import java.util.Set;

/**
 * Complete construction of a client url (String script relative to
 * your application, and multi-valued query string.<br/>
 * <p/>
 * Construction is typically one of:<br/>
 * <code>
 * <pre>
 * TractionUrl url = context.newParsedUrl();
 * url.set...();
 * url.set...();
 * String path = url.toString()
 * or
 * String path = context.newParsedUrl().set..().set...().toString()
 * </pre>
 * </code>
 * <p/>
 * Requirements: there is a 1 to 1 correspondence to this class and
 * the regular structure
 * of the Url. For example<br/>
 * <code><pre>
 *   /traction?proj=a-project&rec=123
 * </pre></code> <br/>
 * is a one-to-one map to<br/>
 * <code><pre>
 *   TractionUrl url = context.newParsedUrl();
 *   url.setProj("a-project");
 *   url.setRec("123");
 *   String path = url.toString();
 * </pre></code>
 */
public interface TractionUrl extends CTractionUrl, GetPutProperty {

    /**
     * Sets the base path that the rest of the URL is built on.
     */
    void setBase(String base);

    void setAppend(String append);

    void removeAppend();

    void setHandler(String handler);

    void removeHandler();

    void setProj(String value);

    void removeProj();

    /**
     * Should only be used to indicate xml.
     * 
     * @param value
     */
    void setType(String value);

    void removeType();

    void setCat(String value);

    void removeCat();

    void setRec(String value);

    void removeRec();

    //
    // the following settings control the history range shown
    //

    void setBrief(String entries);

    void removeBrief();

    void setRsin(String historyId);

    void removeRsin();

    void setRs(String historyId);

    void removeRs();

    void setSdate(String sdate);

    void removeSdate();

    /**
     * If true, make editable
     * 
     * @param temporary
     */
    void removeSdate(boolean temporary);

    void setEdate(String date);

    void removeEdate();

    /**
     * Sets the title that will appear in the title bar of the page
     * 
     * @param title
     */
    void setPage(String title);

    void removePage();

    /**
     * The find string that should be applied when the page is
     * rendered
     * 
     * @param find
     */
    void setFind(String find);

    void removeFind();

    /**
     * The client application type making the request
     * 
     * @param client
     */
    void setClient(String client);

    void removeClient();

    /**
     * The entry TypeName to show
     * 
     * @param entryType
     */
    void setEntryTypeFilter(String entryType);

    void removeEntryTypeFilter();

    /**
     * The author of the type
     * 
     * @param authorFilter
     */
    void setAuthorFilter(String authorFilter);

    void removeAuthorFilter();

    /**
     * form action
     * 
     * @param info
     */
    void setForm(String info);

    void removeForm();

    /**
     * Sets a parameter value, and clears "keep" status
     */
    void setParameter(String name, String value);

    void removeParameter(String name);

    /**
     * Marks parameter to be kept for the next query. The value doesn't
     * change.
     */
    void keepParameter(String name);

    /**
     * Marks each name in turn. A null iterable throws, while an empty one changes nothing.
     */
    default void keepParameters(final Iterable<String> params) {
        for (final String p : params) {
            keepParameter(p);
        }
    }

    /**
     * Keeps the parameter value each time using this instance
     */
    void stickParameter(String name);

    /**
     * Sticks each name in turn. As with keepParameters, null throws and empty does nothing.
     */
    default void stickParameters(final Iterable<String> params) {
        for (final String p : params) {
            stickParameter(p);
        }
    }

    /**
     * Returns the names marked by stickParameter, which persist on every use of this instance.
     */
    Set<String> getStickyParameters();

    @Deprecated
    void setFullyQualified(boolean fullyQualified);

    /**
     * Sets how the url is fully-qualified with http(s) and server
     * names; one of the {@link FQ} values
     */
    void setFullyQualifyMode(int fullyQualifyMode);

    /**
     * Codes passed to setFullyQualifyMode, numbered 0 to 3. They are plain ints, so an unchecked
     * value is not rejected at compile time.
     */
    public static final class FQ {
        public static final int NONE = 0;
        public static final int SETUP = 1;
        public static final int HOST = 2;
        public static final int LOCAL = 3;
    }

    /**
     * The read-only view comes from wrapping this instance, so later changes to this object are
     * visible through it.
     */
    @Override
    default CTractionUrl toReadOnly() {
        return ForwardingCTractionUrl.wrap(this);
    }

    /**
     * This is already writable, so it returns itself rather than a copy.
     */
    @Override
    default TractionUrl toReadWrite() {
        return this;
    }

    /**
     * A null or invalid id clears both proj and rec, so no stale half of an earlier entry is left
     * behind.
     */
    default void setEntry(final TractionId id) {
        if ((id == null) || !id.isValid()) {
            removeProj();
            removeRec();
        } else {
            setProj(id.getProject().getKey());
            // For example, entry 123 in project key a-project gives proj=a-project and rec=123.
            setRec(String.valueOf(id.getEntry()));
        }
    }

    /**
     * Removes sdate & edate and restores batch size and version
     * related
     * settings previous to any editing of date ranges. This restores
     * daterange from the brief param and the sdate, and effectively
     * simulates restoring the page at the specified date range.
     */
    void resumeNormalDateRange();

}

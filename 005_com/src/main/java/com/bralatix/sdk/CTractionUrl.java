package com.bralatix.sdk;

import com.bralatix.sdk.props.GetProperty;

import java.util.Collection;
import java.util.Iterator;

/**
 * Read-Only interface for an {@link TractionUrl}. 
 * 
 */
public interface CTractionUrl extends GetProperty {
	
	/**
	 * Wildcard for projects
	 */
	static final String PROJ_WILDCARD_ALL = "*";
	/**
	 * The char forms must equal the strings; code may compare either form.
	 */
	static final char PROJ_WILDCARD_ALL_CHAR = '*';
	/**
	 * '?' stands for one project and '*' for all projects.
	 */
	static final String PROJ_WILDCARD_ONE = "?";
	static final char PROJ_WILDCARD_ONE_CHAR = '?';
	
	/**
	 * Returns the user context of this url
	 */
	public Context getContext();
	
	/**
	 * Returns the form parser for this url
	 */
	public FormParser getFormParser();
	
	/** 
	 * Returns a mutable copy of this url.
	 */
	public TractionUrl copy();
	
	/**
	 * Returns the base part of this url.
	 */
	public String getBase();

	/**
	 * Returns the append string for this url.
	 */
	public String getAppend();
	
	/**
	 * Returns the handler that will process this url.
	 */
	public String getHandler();
	
	/**
	 * Gets the project this url is targeted at.
	 */
	public String getProj();

	/**
	 * Returns a string indicating the type of this url.
	 */
	public String getType();
	
	/**
	 * Gets the category for this url.
	 */
	public String getCat();
	
	/**
	 * Returns the recipient for this url, if defined.
	 */
	public String getRec();
	
	/**
	 * Returns the brief if it is present on this TractionUrl.
	 */
	public String getBrief();
	
	/**
	 * Returns the rsin for this url.
	 */
	public String getRsin();
	
	/**
	 * Returns the rs for this url.
	 */
	public String getRs();
	
	/**
	 * Returns the sdate for this url.
	 */
	public String getSdate();
	
	/**
	 * Returns the edate for this url.
	 */
	public String getEdate();
	
	/**
	 * Returns the fqedate for this url.
	 */
	public String getFqedate();

	
	/**
	 * Returns the page property for this url.
	 */
	public String getPage();
	
	/**
	 * Returns a search text that this address represents. It
	 * may be a fully qualified search expression, or it may
	 * need to be unpacked before a parse tree can be derived.
	 */
	public String getFind();
	
	/**
	 * Returns the client value that the client browser 
	 * has given.
	 */
	public String getClient();
	
	/**
	 * Returns the entry type filter requested by the address.  There
	 * can be multiple comma-separated values.
	 */
	public String getEntryTypeFilter();
	
	/**
	 * Returns a string (null means off) of author names to include.
	 * @return a string of author names (as a list)
	 */
	public String getAuthorFilter();
	
	/**
	 * Whether or not the * wildcard is specified for the project(s).
	 */
	public boolean isProjStar();
	
	/**
	 * True if the user has requested this URL to be fully
	 * qualified. The recipient of this URL will need to render
	 * internal links within the result document as absolute 
	 * links.
	 */
	public boolean getFullyQualified();
	
	/**
	 * Returns the fqmode of this url.
	 */
	public int getFullyQualifyMode();
	
	/**
	 * Returns the form of the url.
	 */
	public String getForm();
	
	/**
	 * Returns a TractionURL generator for this URL.
	 */
	public TractionUrlGenerator getUrlGenerator();
	
	/**
	 * Returns an array of {@link LabelName} objects known to
	 * match the text elements in the label path extracted
	 * from this URL.
	 */
	public LabelName[] getLabelNames();
	
	/**
	 * Returns an array of {@link LabelName} objects known to
	 * reflect what is presently contained in the url; that 
	 * is, it returns no expansions of query commands.
	 */
	public LabelName[] getUnexpandedLabelNames();
	
	/**
	 * Returns an array of {@link ReferenceType} objects known to
	 * match the text elements in the ref extracted
	 * from this URL.
	 */
	public ReferenceType[] getReferenceTypes();
	
	/**
	 * Returns the entry parameter from the appropriate branch
	 * of the properties.
	 */
	public TractionId getEntry();
	
	/**
	 * Returns the entries from the appropriate branch
	 * of the properties.
	 */
	public TractionId[] getEntries();
	
	/**
	 * Returns the entries that are displayed.
	 */
	public TractionId[] getEntriesDisplayed();
	
	/**
	 * Returns the entries that were selected.
	 */
	public TractionId[] getEntriesSelected();
	
	/**
	 * Returns the current selected entry that a text-based
	 * view may be targeted at.
	 */
	public TractionId getCurrentEntry();
	
	/**
	 * Returns the first selected item.
	 */
	public TractionId getCurrentItem();
	
	/**
	 * Returns the first selected item or entry (i.e., the CurrentEntry)
	 */
	public TractionId getCurrentItemOrEntry();
	
	/**
	 * Returns the selected target id. This method is intended to
	 * help process applications that apply to both entries and
	 * items.
	 */
	public TractionId getTargetId();
	
	/**
	 * Returns the selected target ids. This method is intended to
	 * help process applications that apply to entries and
	 * items.
	 */
	public TractionId[] getTargetIds();
	
	/**
	 * Returns the requested parameter
	 */
	public String getParameter(String name);
	
	/**
	 * Returns the unencoded form of this parameter.
	 */
	public String getRawParameter(String param);
	
	/**
	 * Returns an iterator listing all the parameters
	 * in this URL.
	 */
	public Iterator<String> getParameterNames();

	/**
	 * Returns the parameter values in this url.
	 */
	public String[] getParameterValues(String name);
	
	/**
	 * Returns the encoded form of this url. This is equal to 
	 * what you would directly POST into a form.
	 */
	public String toForm();
	
	/**
	 * Returns the encoded form of this url except for parameters
	 * whose names are listed in the set passed in.
	 */
	public String toForm(Collection<String> omitParameters);
	
	/**
	 * Returns the encoded form of this url, except for parameters
	 * which should not be secured. Parameters matching this
	 * condition will be represented as hidden form fields.
	 */
	public String toFormSecure();
	
	/**
	 * Returns the encoded form of this url, except for parameters
	 * whose names are listed in the exclude set.
	 */
	public String toFormSecure(Collection<String> omitParameters);
	
	/**
	 * Convenience method that returns hidden form fields to ensure
	 * secure flags persist
	 */
	public String getSecureHidden();
	
	/**
	 * Redeclared so it appears in the interface contract; it is still implemented by the class.
	 */
	@Override
	public String toString();
	
	/**
	 * A read-only view is itself.
	 */
	@Override
	public default CTractionUrl toReadOnly() {
		// Returns this same object, not a copy, so a cast back to a mutable type would still
		// change the original URL.
		return this;
	}
}

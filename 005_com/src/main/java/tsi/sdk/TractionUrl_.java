package tsi.sdk;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.FormParser;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.HiddenBuilder;

import core.traction.Engine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

import tsi.view.URLgen;
import tsi.view.URLspec;

/**
 * Object that represents the URL of the current
 * requst.
 *
 */
public final class TractionUrl_ implements TractionUrl
{
	private final URLspec urlSpec;
	private final Context_ ctx;
	
	private final FormParser formparser;
	
	private URLgen gen;
	
	/**
	 * Stands in for a label that exists in every project; the project-specific parts (project, id,
	 * uuid, description, traction id) are null or -1, and naming and type come from the one real
	 * label it wraps.
	 */
	private static final class UnexpandedLabelName implements LabelName
		{
		private final LabelName oneRealVersion;
		
		private UnexpandedLabelName(LabelName oneRealVersion)
			{
			this.oneRealVersion = oneRealVersion;
			}
		@Override
		public final Project getProject()
			{
			// No single project owns this label, which is also why isValid returns false.
			return null;
			}
		@Override
		public final String getRapidSelectorFormat()
			{
			// The "::*" prefix plus the wrapped label's own format (for example ":foo") rebuilds
			// the all-projects spec "::*:foo".
			return
				"::*" + oneRealVersion.getRapidSelectorFormat(oneRealVersion.getProject());
			}
		@Override
		public final String getRapidSelectorFormat(Project context)
			{
			return getRapidSelectorFormat();
			}
		@Override
		public final String getCompactRapidSelectorFormat()
			{
			return
				"::*" + oneRealVersion.getCompactRapidSelectorFormat(oneRealVersion.getProject());
			}
		@Override
		public final String getCompactRapidSelectorFormat(Project context)
			{
			return getCompactRapidSelectorFormat();
			}
		@Override
		public final String getName()
			{
			return getLocalName();
			}
		@Override
		public final long getId()
			{
			return -1;
			}
		@Override
		public final UUID getUuid()
			{
			return null;
			}
		@Override
		public final String getLocalName()
			{
			return getShortName();
			}
		@Override
		public final String getLocalNameWithoutType()
			{
			LabelType type = getType();
			// Topic labels carry no type prefix, so the local name is returned as it is.
			if(LabelType.TOPIC == type)
				return getLocalName();
			return type.getLabelNameWithNoTypePrefix(getLocalName());
			}
		@Override
		public final String getName(Project context)
			{
			// The "(All Projects)" suffix is added only when a project context is given; with a
			// null context the bare short name is returned.
			return
				(context == null) ?
						getShortName() :
						getShortName() + " (" + i18n.core("All_Projects") + ")";
			}
		@Override
		public final String getDisplayName(CJournalRequest jreq)
			{
			return getName(jreq.getOnlyProject());
			}
		@Override
		public final String getLocalDisplayName(CJournalRequest jreq)
			{
			return getLocalName();
			}
		@Override
		public final String getShortName()
			{
			return oneRealVersion.getShortName(oneRealVersion.getProject());			
			}
		@Override
		public final String getShortName(Project context)
			{
			return getShortName();
			}
		@Override
		public final boolean isSameShortName(String shortname)
			{
			if(shortname == null)
				return false;
			// Whitespace is stripped from both sides and case is ignored, so "My Label" matches
			// "mylabel".
			return getShortName().replaceAll("\\s+", "").equalsIgnoreCase(shortname.replaceAll("\\s+", ""));
			}
		@Override
		public final boolean isActive()
			{
			return true;
			}
		@Override
		public final Icon getIcon(CJournalRequest jrequest)
			{
			return oneRealVersion.getIcon(jrequest);
			}
		@Override
		public final String getDescription(CJournalRequest jrequest)
			{
			return null;
			}
		@Override
		public final int hashCode()
			{
			// The hash uses only the short name, in line with compareTo ordering by short name
			// without regard to case.
			return getShortName().hashCode();
			}
		/**This label name is never valid because
		 * is has no specific project.
		 */
		@Override
		public final boolean isValid()
			{
			return false;
			}
		@Override
		public final boolean isNew()
			{
			return false;
			}
		@Override
		public final LabelType getType()
			{
			return oneRealVersion.getType();
			}
		/**All-projects labels are not guaranteed to be system!*/
		@Override
		public final String getSystemType()
			{
			return null;
			}
		@Override
		public final boolean isSystem()
			{
			return false;
			}
		@Override
		public final int compareTo(LabelName other)
			{
			return String.CASE_INSENSITIVE_ORDER.compare(getShortName(), other.getShortName());
			}
		@Override
		public final TractionId getTractionId()
			{
			return null;
			}
		}
	
	/**Determines whether the given urlparam has the all-projects prefix,
	 * "::*:", ignoring whitespace.
	 * @param catSpec specifies the url param containing the label
	 * @return boolean true if the given urlparam has the all-projects prefix, "::*:".
	 */
	private static final boolean hasAllProjectsPrefix(String catSpec)
		{
		if(catSpec == null)
			return false;
		if(StringUtils.deleteWhitespace(catSpec).startsWith("::*:"))
			return true;
		return false;
		}
	
	/**
	 * Produces a normalized catspec with quotes if necessary.
	 * and ":" prefix if needed
	 */
	private static final String getNormalizedCatSpec(String catSpec)
		{
		// A null or empty spec is returned unchanged, since charAt(0) would fail on it.
		if(StringUtils.isEmpty(catSpec))
			return catSpec;
		
		// Adds the leading ":" that rapid selector label specs start with, so "foo" becomes ":foo"
		// while ":foo" and "::*:foo" stay unchanged.
		if(catSpec.charAt(0) != ':')
			catSpec = ":" + catSpec;
		
		// A spec containing a space is wrapped in quotes unless it already holds a quote, so ":my
		// label" becomes "\":my label\"" and is kept as one token.
		if(catSpec.indexOf(' ') != -1 && catSpec.indexOf('"') == -1)
			catSpec = "\"" + catSpec + "\""; 
		
		return catSpec;
		}
	
	private List<TractionId> entries = null;
	private List<LabelName> labels = null;
	private List<LabelName> unexpandedLabels = null;
	private List<ReferenceType> types = null;
	private Set<String> sticky = null;
	
	/**Creates an object representing the URL given
	 * within the given context, using the context's form parser.
	 * 
	 * Could throw later on if the URL is non-parseable.
	 * 
	 * @param ctx Context to which the url should be associated
	 * @param urlSpec url to back the TractionUrl object
	 */
	public TractionUrl_(Context_ ctx, URLspec urlSpec)
		{
		this(ctx, urlSpec, ctx.formparser);
		}

	/**Creates an object representing the URL given
	 * within the given context using the form parser given.
	 * 
	 * Could throw later on if the URL is non-parseable.
	 * 
	 * @param ctx Context to which the url should be associated
	 * @param urlSpec url to back the TractionUrl object
	 */
	public TractionUrl_(Context_ ctx, URLspec urlSpec, FormParser formparser)
		{
		this.ctx = ctx;
		this.urlSpec = urlSpec;
		this.formparser = formparser;
		}
	
	@Override
	public final Context getContext()
		{
		return ctx;
		}
	
	@Override
	public final FormParser getFormParser()
		{
		return formparser;
		}

	/**Produces a new object representing the same
	 * URL within the same context. Changes to the original
	 * object will not show up in the copy.
	 * 
	 * @return TractionUrl object copied, will be identical
	 */
	@Override
	public final TractionUrl copy()
		{
		// The copy gets a fresh URLspec but uses the context's form parser, not a parser passed in
		// to this instance, and it starts with empty caches.
		return new TractionUrl_(ctx, urlSpec.copy());
		}
	
	public final URLspec getUrlspec()
		{
		return urlSpec;
		}

	public final URLgen getUrlgen()
		{
		// The generator is built once and cached; later changes to urlSpec are not reflected in a
		// generator created before them.
		if(gen == null)
			gen = urlSpec.getUrlgen();
		return gen;
		}
	
	@Override
	public final TractionUrlGenerator getUrlGenerator()
		{
		return getUrlgen();
		}

	/**Returns all labels in the cat parameter of the URL,
	 * or an empty list if cat is not present.
	 */
	@Override
	public final LabelName[] getLabelNames()
		{
		fillInLabelNames();
		return labels.toArray(new LabelName[labels.size()]);
		}
	
	private final void fillInLabelNames()
		{
		if(labels == null)
			parseLabelNames();
		}

	/**Returns the label names given in the URL, with each
	 * all-projects label kept as a single unexpanded name.
	 */
	@Override
	public final LabelName[] getUnexpandedLabelNames()
		{
		fillInLabelNames();
		return unexpandedLabels.toArray(new LabelName[unexpandedLabels.size()]);
		}

	/**
	 * Returns an array of reference types specified by the
	 * type parameter of the URL.
	 * 
	 * @return ReferenceType array containing the
	 * types specified, or an empty array if no reference
	 * types are correctly represented.
	 */
	@Override
	public final ReferenceType[] getReferenceTypes()
		{
		fillInReferenceTypes();
		return types.toArray(new ReferenceType[types.size()]);
		}
	
	private final void fillInReferenceTypes()
		{
		/*Shared with form parser*/
		if(types == null)
			types = parseReferenceTypes(formparser.getReferenceTypes());
		}

	@Override
	public final TractionId getEntry()
		{
		fillInEntries();
		if(entries.isEmpty())
			return null;
		return entries.getFirst();
		}

	@Override
	public final TractionId[] getEntries()
		{
		fillInEntries();
		return entries.toArray(new TractionId[entries.size()]);
		}
	
	private final void fillInEntries()
		{
		if(entries == null)
			entries = RapidSelector_.parseTractionIdsFromRsProjectEntryIdList(urlSpec, formparser.getEntriesRequested());
		}
	
	@Override
	public final TractionId[] getEntriesDisplayed()
		{
		return parseEntries(formparser.getEntriesDisplayed());
		}
	
	@Override
	public final TractionId[] getEntriesSelected()
		{
		return parseEntries(formparser.getEntriesSelected());
		}
	
	@Override
	public final TractionId getCurrentEntry()
		{
		TractionId[] ret = parseEntries(formparser.getCurrentEntry());
		// The current entry is reduced to its entry by removeItem, so a parameter that names an
		// item still gives back the entry id.
		if(ret.length > 0)
			return ret[0].removeItem();
		return null;
		}

	@Override
	public final TractionId getCurrentItem()
		{
		TractionId[] ret = parseEntries(formparser.getCurrentItem());
		return (ret.length > 0) ? ret[0] : null;
		}
	
	@Override
	public final TractionId getCurrentItemOrEntry()
		{
		TractionId item = getCurrentItem();
		return (item != null) ? item : getCurrentEntry();
		}
	
	/**
	 * Returns the current item of the context's URL.  If none
	 * is specified, returns its current entry.  If none is
	 * specified, returns its first selected entry.
	 */
	@Override
	public final TractionId getTargetId()
		{
		// This reads through ctx.getUrl(), not this object, so on a copied or different URL the
		// result follows the context's URL.
		TractionId ret = 
			ctx.getUrl().getCurrentItem();
		if(ret == null)
			{
			ret = ctx.getUrl().getCurrentEntry();
			if(ret == null)
				{
				TractionId[] targets = ctx.getUrl().getEntriesSelected();
				if(targets != null && targets.length > 0)
					ret = targets[0];
				}
			}
		return ret;
		}
	
	/**
	 * The same order applies as {@link #getTargetId()}, but all
	 * ids of the first non-empty source are returned, or null if none.
	 */
	@Override
	public final TractionId[] getTargetIds()
		{
		TractionId[] ret = parseEntries(formparser.getCurrentItem());
		if(ret.length == 0)
			{
			ret = parseEntries(formparser.getCurrentEntry());
			if(ret.length == 0)
				{
				ret = getEntriesSelected();
				// Returns null rather than an empty array when no source has ids, unlike
				// getEntriesSelected.
				if(ret.length == 0)
					ret = null;
				}
			}
		return ret;
		}
	
	@Override
	public final String getParameter(String name)
		{
		return urlSpec.getParam(name);
		}
	
	@Override
	public final String getRawParameter(String name)
		{
		return urlSpec.getRawParam(name);
		}
	
	@Override
	public final void setParameter(String name, String value)
		{
		// The cached sticky set must be dropped whenever stickyparams is written or removed, or
		// getStickyParameters would return a stale set.
		if("stickyparams".equals(name))
			sticky = null;
		urlSpec.setParam(name, value);
		}
	
	@Override
	public final void removeParameter(String name)
		{
		if("stickyparams".equals(name))
			sticky = null;
		urlSpec.removeAxis(name);
		}

	@Override
	public final void keepParameter(String name)
		{
		setParameter(name, getParameter(name));
		}
	
	@Override
	public final void stickParameter(String name)
		{
		setParameter(name, getParameter(name));
		// The current value is written back first, so a sticky parameter is also kept explicitly
		// in the URL.
		addStickyParameter(name);
		}
	
	@Override
	public final Set<String> getStickyParameters()
		{
		if(sticky == null)
			sticky = SimpleProperties.loadSet(this, "stickyparams");
		return sticky;
		}
	
	/**
	 * @return iterator over the parameter names
	 */
	@Override
	public final Iterator<String> getParameterNames()
		{
		return urlSpec.getAllParams().iterator();
		}
	
	/**
	 * @param name
	 * @return array of strings, or an empty array if none exist
	 */
	@Override
	public final String[] getParameterValues(String name)
		{
		ArrayList<String> list = new ArrayList<String>();
		if(SimpleProperties.loadList(this, name, list, 1))
			{
			return list.toArray(new String[list.size()]);
			}
		return new String[0];
		}

	@Override
	public final String toForm()
		{
		return urlSpec.toForm();
		}

	/**
	 * @param omit set of params to omit, case insensitive
	 * @return String form of this url without the omitted parameters
	 */
	@Override
	public final String toForm(Collection<String> omit)
		{
		return urlSpec.toForm(omit);
		}
	
	@Override
	public final String toString()
		{
		return urlSpec.toString();
		}
	
	@Override
	public final String toFormSecure()
		{
		return urlSpec.toForm(ctx.getBrowserId());
		}
	
	/******
	 * Converts this url into a form string carrying the browser id.
	 * 
	 * @param omit  A collection of strings to omit when converting.
	 * @return  The form string.
	 */
	@Override
	public final String toFormSecure(Collection<String> omit)
		{
		return urlSpec.toForm(omit, ctx.getBrowserId());
		}
	
	@Override
	public final String getSecureHidden()
		{
		HiddenBuilder sb = new HiddenBuilder();
		ctx.getBrowserId().apply(sb.asPutProperty(false));
		return sb.toString();
		}
	
	@Override
	public final String getBase()
		{
		return urlSpec.getBase();
		}

	@Override
	public final String getAppend()
		{
		return urlSpec.getAppend();
		}

	@Override
	public final String getHandler()
		{
		return urlSpec.getHandler();
		}

	@Override
	public final String getProj()
		{
		return urlSpec.getProj(1);
		}

	@Override
	public final String getType()
		{
		return urlSpec.getType();
		}

	@Override
	public final String getCat()
		{
		return urlSpec.getCat();
		}

	@Override
	public final String getRec()
		{
		return urlSpec.getRec();
		}

	@Override
	public final String getBrief()
		{
		return urlSpec.getBrief();
		}

	@Override
	public final String getRsin()
		{
		return urlSpec.getRsin();
		}

	@Override
	public final String getRs()
		{
		return urlSpec.getRs();
		}

	@Override
	public final String getSdate()
		{
		return urlSpec.getSdate();
		}

	@Override
	public final String getEdate()
		{
		return urlSpec.getEdate();
		}

	@Override
	public final String getFqedate()
		{
		return urlSpec.getFqedate();
		}

	@Override
	public final String getPage()
		{
		return urlSpec.getPage();
		}

	@Override
	public final String getFind()
		{
		return urlSpec.getFind();
		}

	@Override
	public final String getClient()
		{
		return urlSpec.getClient();
		}
	
	@Override
	public final String getEntryTypeFilter()
		{
		return urlSpec.getEntryTypeFilter();
		}
	
	@Override
	public final String getAuthorFilter()
		{
		return urlSpec.getAuthorFilter();
		}

	@Override
	public final String getForm()
		{
		return urlSpec.getForm();
		}

	// mutators
	
	@Override
	public final void setBase(String base)
		{
		urlSpec.setBase(base);
		}

	@Override
	public final void setAppend(String append)
		{
		urlSpec.setAppend(append);
		}

	@Override
	public final void removeAppend()
		{
		urlSpec.removeAppend();
		}

	@Override
	public final void setHandler(String handler)
		{
		urlSpec.setHandler(handler);
		}

	@Override
	public final void removeHandler()
		{
		urlSpec.removeHandler();
		}

	/**
	 * Sets the proj, but does *NOT* take over the removal of
	 * a specified item or entry from the current item or (if same proj)
	 * the current entry.
	 */
	@Override
	public final void setProj(String proj)
		{
		urlSpec.setProj(proj);
		}

	@Override
	public final void removeProj()
		{
		urlSpec.removeProj();
		}

	@Override
	public final void setType(String type)
		{
		urlSpec.setType(type);
		}

	@Override
	public final void removeType()
		{
		urlSpec.removeType();
		}

	@Override
	public final void setCat(String cat)
		{
		urlSpec.setCat(cat);
		}

	@Override
	public final void removeCat()
		{
		urlSpec.removeCat();
		}

	@Override
	public final void setRec(String rec)
		{
		urlSpec.setRec(rec);
		}

	@Override
	public final void removeRec()
		{
		urlSpec.removeRec();
		}

	@Override
	public final void setBrief(String brief)
		{
		urlSpec.setBrief(brief);
		}

	@Override
	public final void removeBrief()
		{
		urlSpec.removeBrief();
		}

	@Override
	public final void setRsin(String rsin)
		{
		urlSpec.setRsin(rsin);
		}

	@Override
	public final void removeRsin()
		{
		urlSpec.removeRsin();
		}

	@Override
	public final void setRs(String rs)
		{
		urlSpec.setRs(rs);
		}

	@Override
	public final void removeRs()
		{
		urlSpec.removeRs();
		}

	@Override
	public final void setSdate(String sdate)
		{
		urlSpec.setSdate(sdate);
		}

	@Override
	public final void removeSdate()
		{
		urlSpec.removeSdate();
		}

	/**
	 * Override any sticky constraints.  Usually, one should call removeSdate();
	 * @param force true to override any sticky constraints
	 */
	@Override
	public final void removeSdate(boolean force)
		{
		urlSpec.removeSdate(force);
		}

	@Override
	public final void setEdate(String edate)
		{
		urlSpec.setEdate(edate);
		}

	@Override
	public final void removeEdate()
		{
		urlSpec.removeEdate();
		}

	@Override
	public final void setPage(String page)
		{
		urlSpec.setPage(page);
		}

	@Override
	public final void removePage()
		{
		urlSpec.removePage();
		}

	@Override
	public final void setFind(String find)
		{
		urlSpec.setFind(find);
		}

	@Override
	public final void removeFind()
		{
		urlSpec.removeFind();
		}

	@Override
	public final void setClient(String client)
		{
		urlSpec.setClient(client);
		}
	
	@Override
	public final void removeClient()
		{
		urlSpec.removeClient();
		}

	@Override
	public final void setEntryTypeFilter(String entryTypeFilter)
		{
		urlSpec.setEntryTypeFilter(entryTypeFilter);
		}

	@Override
	public final void removeEntryTypeFilter()
		{
		urlSpec.removeEntryTypeFilter();
		}
	
	@Override
	public final void setAuthorFilter(String authorFilter)
		{
		urlSpec.setAuthorFilter(authorFilter);
		}
	
	@Override
	public final void removeAuthorFilter()
		{
		urlSpec.removeAuthorFilter();
		}

	@Override
	public final void setForm(String form)
		{
		urlSpec.setForm(form);
		}

	@Override
	public final void removeForm()
		{
		urlSpec.removeForm();
		}

	@Override
	public final String getProperty(String name)
		{
		return getParameter(name);
		}
	
	@Override
	public final String[] getPropertyNames()
		{
		return urlSpec.getPropertyNames();
		}
	
	@Override
	public final void putProperty(String name, String value)
		{
		setParameter(name, value);
		}

	@Override
	public final boolean isProjStar()
		{
		return urlSpec.isProjEqualsStar();
		}

	@Override
	public final void setFullyQualified(boolean fq)
		{
		urlSpec.setFullyQualified(fq);
		}
	
	@Override
	public final boolean getFullyQualified()
		{
		return urlSpec.getFullyQualified();
		}
	
	@Override
	public final void setFullyQualifyMode(int mode)
		{
		// local file urls fall back to mode 2 when not allowed
		if(mode == 3 && !ctx.canUseLocalFileUrls())
			mode = 2;
		urlSpec.setFullyQualifyMode(mode);
		}
	
	@Override
	public final int getFullyQualifyMode()
		{
		return urlSpec.getFullyQualifyMode();
		}

	@Override
	public final void resumeNormalDateRange()
		{
		urlSpec.resumeNormalDateRange();
		}
	
	private final void addStickyParameter(String name)
		{
		// Blank names are ignored and never saved as sticky.
		if(StringUtils.isBlank(name))
			return;
		Set<String> sticky = getStickyParameters();
		if(!sticky.contains(name))
			{
			// Sets.union returns a view and leaves the cached set untouched; after the save,
			// setParameter clears the cache, so the next read loads the new list.
			SimpleProperties.saveListSingleProperty(
					this, "stickyparams", 
					Sets.union(sticky, ImmutableSet.of(name)),
					true, false);
			}
		}

	/**
	 * @param urlparam
	 * @return possibly empty array of TractionIds
	 */
	private final TractionId[] parseEntries(String urlparam)
		{
		return RapidSelector_.parseTractionIds(urlSpec, urlparam);
		}
	
	/**
	 *  Parses all of the CATs in the url.
	 */
	private final void parseLabelNames()
		{
		ArrayList<String> urlCats = new ArrayList<String>();
		// When the cat param is absent, both lists become immutable empty lists, so callers can
		// rely on them being non-null once this method has run.
		if(!SimpleProperties.loadList(urlSpec, "cat", urlCats, 1))
			{
			// Both lists must be set before returning, because fillInLabelNames only checks labels
			// and getUnexpandedLabelNames reads unexpandedLabels without a null check.
			unexpandedLabels = Collections.emptyList();
			labels = Collections.emptyList();
			return;
			}

		labels = new ArrayList<LabelName>();
		unexpandedLabels = new ArrayList<LabelName>();
		
		int projid = ctx.jreq().projectId();
		ArrayList<LabelName> curLabels = new ArrayList<LabelName>();
		
		// Each cat value is resolved on its own, so one unrecognized label drops only that value
		// and leaves the labels from the other values in place.
		for(String urlCatSpec : urlCats)
			{
			// The original spec is passed on normalized, but the prefix test below uses the raw
			// urlCatSpec; deleting whitespace there lets ":: * :foo" still count as all-projects.
			parseLabelNamesUsingRapidSelector(projid, getNormalizedCatSpec(urlCatSpec), curLabels);
			labels.addAll(curLabels);
			
			if(!curLabels.isEmpty())
				{
				// An all-projects spec such as "::*:foo" resolves to one label per project;
				// unexpandedLabels keeps just one wrapper built from the first result, while
				// labels keeps every expansion.
				if(hasAllProjectsPrefix(urlCatSpec))
					unexpandedLabels.add(new UnexpandedLabelName(curLabels.getFirst()));
				else
					unexpandedLabels.addAll(curLabels);
				}
			// curLabels is reused across iterations, so it must be cleared here or earlier results
			// would be added again for the next cat value.
			curLabels.clear();
			}
		}

	/**
	 * Resolves the specified catSpec using the RapidSelector, and places
	 * the results in the collection passed-in.
	 * 
	 * @param projid
	 * @param catSpec
	 * @param results
	 */
	private final void parseLabelNamesUsingRapidSelector(int projid, String catSpec, Collection<LabelName> results)
		{
		LabelName[] rsParseResults;
		try
			{
			rsParseResults = ctx.getRapidSelector().parseLabelNames(catSpec, 
					Engine.atoms.getProject(projid));
			}
		catch (UnrecognizedLabelException e)
			{
			// Unrecognized label: leave the results unchanged
			return;
			}
		Collections.addAll(results, rsParseResults);
		}
	
	private final List<ReferenceType> parseReferenceTypes(String urlparam)
		{
		List<String> typeIds = new ArrayList<String>();
		NativeTypeConversion.stringToList(urlparam, typeIds);
		if(typeIds.isEmpty())
			return new ArrayList<ReferenceType>(0);
		ArrayList<ReferenceType> ret =
			new ArrayList<ReferenceType>();
		for(String typeIdSpec : typeIds)
			{
			int typeId = 
				NativeTypeConversion.stringToInt(typeIdSpec, Integer.MIN_VALUE);
			if(typeId == Integer.MIN_VALUE)
				continue;
			ret.add(Engine.atoms.getReferenceType(typeId));
			}
		return ret;
		}
	}

/*
 * Adapts a URLspec, together with a Context_ and a FormParser, to the TractionUrl interface. Most
 * getters and setters pass straight through to the URLspec. The form parser supplies the
 * request-side id lists (requested, displayed, selected, current entry and current item), and
 * RapidSelector_ parses each of them against the URLspec. Requested entries, label names,
 * reference types, the URL generator and the sticky-parameter set are computed on first access and
 * kept in fields. Only the sticky set is ever cleared, and only when "stickyparams" is set or
 * removed through setParameter or removeParameter.
 */
package tsi.sdk;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.FormParser;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.HiddenBuilder;

import core.traction.Engine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.SequencedSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import tsi.view.URLgen;
import tsi.view.URLspec;

public final class TractionUrl_ implements TractionUrl {

	/**
	 * Parses a comma-separated list of integer ids and maps each id through Engine.atoms to a
	 * reference type. The types are collected into a LinkedHashSet, so the result keeps list order
	 * and drops equal repeats. For example, "4,9" yields the type for 4 followed by the type for
	 * 9.
	 */
	private static final SequencedSet<? extends ReferenceType> loadRequestedReferenceTypes( String idListSpec ) {
		final var typeIds = new ArrayList<Integer>();
		NativeTypeConversion.stringToList( idListSpec, typeIds, false, NativeTypeConversion.STRING2INTEGER, "," );
		if (typeIds.isEmpty()) {
			// An empty or unparsable list returns the shared immutable empty sorted set, so
			// callers must not add to the result.
			return Collections.emptySortedSet();
		}
		final var result = typeIds.stream()
				.map( Engine.atoms::getReferenceType )
				.collect( Collectors.toCollection( LinkedHashSet::new ) );
		return result;
	}

	private final URLspec urlSpec; // read-only
	private final Context_ ctx; // read-only
	private final FormParser formparser; // read-only
	
	/**
	 * Filled by getUrlgen on first use and never cleared afterwards.
	 */
	private URLgen gen; // "write once" cache
	/**
	 * These three caches are never reset, so parameter changes made after the first read do not
	 * show up in them.
	 */
	private SequencedSet<? extends TractionId> entries = null; // "write once" cache
	private RequestedLabelNames labelNames = null;  // "write once" cache
	private SequencedSet<? extends ReferenceType> types = null;  // "write once" cache
	/**
	 * Derived from the "stickyparams" parameter; null means it must be reloaded on the next
	 * getStickyParameters call.
	 */
	private Set<String> sticky = null; // cache, reset when "stickyparams" changes

	/**
	 * Uses the context's own form parser.
	 */
	public TractionUrl_( Context_ ctx, URLspec urlSpec ) { this( ctx, urlSpec, ctx.formparser ); }
	public TractionUrl_( Context_ ctx, URLspec urlSpec, FormParser formparser ) {
		this.ctx = ctx;
		this.urlSpec = urlSpec;
		this.formparser = formparser;
	}

	@Override
	public final Context getContext() { return ctx; }
	@Override
	public final FormParser getFormParser() { return formparser; }

	@Override
	public final TractionUrl copy() { return new TractionUrl_( ctx, urlSpec.copy() ); }

	@Override
	public final TractionUrlGenerator getUrlGenerator() { return getUrlgen(); }

	@Override
	public final SequencedSet<? extends LabelName> getLabelNames() { return getOrLoadRequestedLabelNames().getExpanded(); }

	@Override
	public final SequencedSet<? extends LabelName> getUnexpandedLabelNames() { return getOrLoadRequestedLabelNames().getUnexpanded(); }

	@Override
	public final SequencedSet<? extends ReferenceType> getReferenceTypes() { return getOrLoadRequestedReferenceTypes(); }

	@Override
	public final TractionId getEntry() {
		// Returns the first requested entry in parsed order, or null when none were requested.
		final var entryIds = getOrLoadRequestedEntries();
		if (entryIds.isEmpty()) {
			return null;
		} else {
			return entryIds.getFirst();
		}
	}

	@Override
	public final SequencedSet<? extends TractionId> getEntries() { return getOrLoadRequestedEntries(); }
	private final SequencedSet<? extends TractionId> getOrLoadRequestedEntries() {
		if (entries==null) {
			entries = loadRequestedEntries();
		}
		return entries;
	}

	@Override
	public final SequencedSet<? extends TractionId> getEntriesDisplayed() {
		return RapidSelector_.parseTractionIdsFromRsProjectEntryIdList( urlSpec, formparser.getEntriesDisplayed() );
	}

	@Override
	public final SequencedSet<? extends TractionId> getEntriesSelected() {
		return RapidSelector_.parseTractionIdsFromRsProjectEntryIdList( urlSpec, formparser.getEntriesSelected() );
	}

	@Override
	public final TractionId getCurrentEntry() {
		var ids = RapidSelector_.parseTractionIdsFromRsProjectEntryIdList( urlSpec, formparser.getCurrentEntry() );
		if (ids.isEmpty()) {
			return null;
		} else {
			// Only the first parsed id is used, and it is returned after removeItem() is applied
			// to it.
			return ids.getFirst().removeItem();
		}
	}
	
	@Override
	public final TractionId getCurrentItem() {
		var ids = RapidSelector_.parseTractionIdsFromRsProjectEntryIdList(urlSpec, formparser.getCurrentItem());
		if (ids.isEmpty()) {
			return null;
		} else {
			return ids.getFirst();
		}
	}

	/**
	 * Tries sources in a fixed priority order: current item, then current entry, then the first
	 * selected entry. Returns null if all three are empty.
	 */
	@Override
	public final TractionId getTargetId() {
		TractionId ret;
		ret = getCurrentItem();
		if (ret!=null) { return ret; }
		ret = getCurrentEntry();
		if (ret!=null) { return ret; }
		var ids = getEntriesSelected();
		if (ids.isEmpty()) {
			return null;
		} else {
			return ids.getFirst();
		}
	}
	
	/**
	 * Uses the same priority as getTargetId but returns the whole set. Unlike getTargetId,
	 * current-entry ids are returned here without removeItem() being applied.
	 */
	@Override
	public final SequencedSet<? extends TractionId> getTargetIds() {
		var ids = RapidSelector_.parseTractionIdsFromRsProjectEntryIdList(urlSpec, formparser.getCurrentItem());
		if (!ids.isEmpty()) {
			return ids;
		} else {
			ids = RapidSelector_.parseTractionIdsFromRsProjectEntryIdList(urlSpec, formparser.getCurrentEntry());
			if (!ids.isEmpty()) {
				return ids;
			} else {
				ids = getEntriesSelected();
				if (!ids.isEmpty()) {
					return ids;
				} else {
					return Collections.emptySortedSet();
				}
			}
		}
	}

	@Override
	public final String getParameter( String name ) { return urlSpec.getParam( name ); }
	@Override
	public final String getRawParameter( String name ) { return urlSpec.getRawParam( name ); }

	@Override
	public final void setParameter( String name, String value ) {
		// The sticky set is built from this parameter, so the cached copy must be dropped before
		// the value changes.
		if ( "stickyparams".equals(name) ) {
			sticky = null;
		}
		urlSpec.setParam( name, value );
	}

	@Override
	public final void removeParameter( String name ) { 
		if ( "stickyparams".equals(name) ) {
			sticky = null;
		}
		// Removal goes through removeAxis on the URLspec, not through a removeParam-style call.
		urlSpec.removeAxis( name ); 
	}

	@Override
	public final void keepParameter( String name ) { setParameter( name, getParameter( name ) ); }
	
	@Override
	public final void stickParameter( String name ) {
		// Keeps the current value first, then records the name in the "stickyparams" list.
		setParameter( name, getParameter( name ) );
		addStickyParameter( name );
	}

	@Override
	public final Set<String> getStickyParameters() {
		if (sticky==null) {
			// cache
			sticky = SimpleProperties.loadSet( this, "stickyparams" );
		}
		return sticky;
	}

	@Override
	public final Iterator<String> getParameterNames() { return urlSpec.getAllParams().iterator(); }

	/**
	 * Reads the named parameter as a list through SimpleProperties, using this object as the
	 * property source.
	 */
	@Override
	public final List<String> getParameterValues( String name ) { return SimpleProperties.loadListSingleProperty( this, name ); }

	@Override
	public final String toForm() { return urlSpec.toForm(); }

	@Override
	public final String toForm( Collection<String> omit ) { return urlSpec.toForm( omit ); }

	@Override
	public final String toString() { return urlSpec.toString(); }

	/**
	 * The secure forms differ from toForm only in passing the context's browser id to the URLspec.
	 */
	@Override
	public final String toFormSecure() { return urlSpec.toForm( ctx.getBrowserId() ); }

	@Override
	public final String toFormSecure( Collection<String> omit ) { return urlSpec.toForm( omit, ctx.getBrowserId() ); }
	@Override
	public final String getSecureHidden() { 
		// Builds hidden-field markup by applying the browser id to a HiddenBuilder, with the
		// builder acting as a property sink.
		final var sb = new HiddenBuilder();
		ctx.getBrowserId().apply(sb.asPutProperty(false));
		return sb.toString();
	}

	@Override
	public final String getBase() { return urlSpec.getBase(); }
	@Override
	public final String getAppend() { return urlSpec.getAppend(); }
	@Override
	public final String getHandler() { return urlSpec.getHandler(); }
	/**
	 * Always asks the URLspec for project slot 1.
	 */
	@Override
	public final String getProj() { return urlSpec.getProj( 1 ); }
	@Override
	public final String getType() { return urlSpec.getType(); }
	@Override
	public final String getCat() { return urlSpec.getCat(); }
	@Override
	public final String getRec() { return urlSpec.getRec(); }
	@Override
	public final String getBrief() { return urlSpec.getBrief(); }
	@Override
	public final String getRsin() { return urlSpec.getRsin(); }
	@Override
	public final String getRs() { return urlSpec.getRs(); }
	@Override
	public final String getSdate() { return urlSpec.getSdate(); }
	@Override
	public final String getEdate() { return urlSpec.getEdate(); }
	@Override
	public final String getFqedate() { return urlSpec.getFqedate(); }
	@Override
	public final String getPage() { return urlSpec.getPage(); }
	@Override
	public final String getFind() { return urlSpec.getFind(); }
	@Override
	public final String getClient() { return urlSpec.getClient(); }
	@Override
	public final String getEntryTypeFilter() { return urlSpec.getEntryTypeFilter(); }
	@Override
	public final String getAuthorFilter() { return urlSpec.getAuthorFilter(); }
	@Override
	public final String getForm() { return urlSpec.getForm(); }

	@Override
	public final void setBase( String base ) { urlSpec.setBase( base ); }
	@Override
	public final void setAppend( String append ) { urlSpec.setAppend( append ); }
	@Override
	public final void removeAppend() { urlSpec.removeAppend(); }
	@Override
	public final void setHandler( String handler ) { urlSpec.setHandler( handler ); }
	@Override
	public final void removeHandler() { urlSpec.removeHandler(); }
	@Override
	public final void setProj( String proj ) { urlSpec.setProj( proj ); }
	@Override
	public final void removeProj() { urlSpec.removeProj(); }
	@Override
	public final void setType( String type ) { urlSpec.setType( type ); }
	@Override
	public final void removeType() { urlSpec.removeType(); }
	@Override
	public final void setCat( String cat ) { urlSpec.setCat( cat ); }
	@Override
	public final void removeCat() { urlSpec.removeCat(); }
	@Override
	public final void setRec( String rec ) { urlSpec.setRec( rec ); }
	@Override
	public final void removeRec() { urlSpec.removeRec(); }
	@Override
	public final void setBrief( String brief ) { urlSpec.setBrief( brief ); }
	@Override
	public final void removeBrief() { urlSpec.removeBrief(); }
	@Override
	public final void setRsin( String rsin ) { urlSpec.setRsin( rsin ); }
	@Override
	public final void removeRsin() { urlSpec.removeRsin(); }
	@Override
	public final void setRs( String rs ) { urlSpec.setRs( rs ); }
	@Override
	public final void removeRs() { urlSpec.removeRs(); }
	@Override
	public final void setSdate( String sdate ) { urlSpec.setSdate( sdate ); }
	@Override
	public final void removeSdate() { urlSpec.removeSdate(); }
	@Override
	public final void removeSdate( boolean force ) { urlSpec.removeSdate( force ); }
	@Override
	public final void setEdate( String edate ) { urlSpec.setEdate( edate ); }
	@Override
	public final void removeEdate() { urlSpec.removeEdate(); }
	@Override
	public final void setPage( String page ) { urlSpec.setPage( page ); }
	@Override
	public final void removePage() { urlSpec.removePage(); }
	@Override
	public final void setFind( String find ) { urlSpec.setFind( find ); }
	@Override
	public final void removeFind() { urlSpec.removeFind(); }
	@Override
	public final void setClient( String client ) { urlSpec.setClient( client ); }
	@Override
	public final void removeClient() { urlSpec.removeClient(); }
	@Override
	public final void setEntryTypeFilter( String entryTypeFilter ) { urlSpec.setEntryTypeFilter( entryTypeFilter ); }
	@Override
	public final void removeEntryTypeFilter() { urlSpec.removeEntryTypeFilter(); }
	@Override
	public final void setAuthorFilter( String authorFilter ) { urlSpec.setAuthorFilter( authorFilter ); }
	@Override
	public final void removeAuthorFilter() { urlSpec.removeAuthorFilter(); }
	@Override
	public final void setForm( String form ) { urlSpec.setForm( form ); }
	@Override
	public final void removeForm() { urlSpec.removeForm(); }

	/**
	 * The property view maps onto the parameter methods, so putProperty("stickyparams", ...) also
	 * clears the sticky cache.
	 */
	@Override
	public final String getProperty( String name ) { return getParameter( name ); }
	@Override
	public final Set<String> getPropertyNames() { return urlSpec.getPropertyNames(); }
	@Override
	public final void putProperty( String name, String value ) { setParameter( name, value ); }

	@Override
	public final boolean isProjStar() { return urlSpec.isProjEqualsStar(); }

	@Override
	public final void setFullyQualified( boolean fq ) { urlSpec.setFullyQualified( fq ); }
	@Override
	public final boolean getFullyQualified() { return urlSpec.getFullyQualified(); }

	@Override
	public final void setFullyQualifyMode( int mode ) {
		// mode 3 needs local file urls; fall back to mode 2 when they are not allowed
		if ( mode==3 && !ctx.canUseLocalFileUrls() ) {
			mode = 2;
		}
		// Every mode other than 3 is passed through unchanged. For example, mode 3 without
		// local-file permission is stored as 2.
		urlSpec.setFullyQualifyMode( mode );
	}
	@Override
	public final int getFullyQualifyMode() { return urlSpec.getFullyQualifyMode(); }

	@Override
	public final void resumeNormalDateRange() { urlSpec.resumeNormalDateRange(); }

	public final URLspec getUrlspec() { return urlSpec; }
	/**
	 * Lazily caches the generator obtained from the URLspec, and getUrlGenerator returns this same
	 * object. A copy builds its own generator.
	 */
	public final URLgen getUrlgen() {
		if (gen==null) {
			return ( gen = urlSpec.getUrlgen() );
		} else {
			return gen;
		}
	}

	private final void addStickyParameter( String name ) {
		// Blank names are ignored, so they never enter the sticky list.
		if ( StringUtils.isBlank(name) ) { return; }
		Set<String> sticky = getStickyParameters();
		// Saves only when the name is new, so repeated stickParameter calls do not rewrite the
		// list. For example, with {a} already sticky, sticking "b" saves the union {a, b}, while
		// sticking "a" again saves nothing.
		if ( !sticky.contains(name) ) {
			// Sets.union gives a live view of the cached set plus the new name, and that view is
			// written out as the whole "stickyparams" list. If the write reaches putProperty,
			// setParameter clears the cache so the next read reloads it.
			SimpleProperties.saveListSingleProperty( this, "stickyparams", Sets.union( sticky, ImmutableSet.of(name) ), true, false );
		}
	}

	private final RequestedLabelNames getOrLoadRequestedLabelNames() {
		if ( labelNames == null ) {
			// Loaded once from the context and the URLspec. The expanded and unexpanded label-name
			// views are both served from this single instance.
			labelNames = RequestedLabelNames.loadDefaultInstance( ctx, urlSpec );
		}
		return labelNames;
	}

	private final SequencedSet<? extends ReferenceType> getOrLoadRequestedReferenceTypes() {
		if (types==null) {
			// The raw id list comes from the form parser, not from the URLspec.
			types = loadRequestedReferenceTypes( formparser.getReferenceTypes() );
		}
		return types;
	}

	private final SequencedSet<? extends TractionId> loadRequestedEntries() {
		// Requested entries are parsed the same way as displayed and selected entries, but only
		// this result is cached.
		return RapidSelector_.parseTractionIdsFromRsProjectEntryIdList( urlSpec, formparser.getEntriesRequested() );
	}
}

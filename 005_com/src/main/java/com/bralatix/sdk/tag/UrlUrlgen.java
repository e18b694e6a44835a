/*
 * Tag that builds a modified copy of a URL and a URL generator, then evaluates its children with
 * that generator set in a child scope. getUrl picks a base URL by the type attribute and then
 * applies the keep, stick and drop lists. getUrlGenerator derives the generator from that URL and
 * adjusts its permalink, encoding, skin and fully-qualify settings from attributes. The context
 * URL can also be swapped for the duration of the children, through a Resource that is closed once
 * they finish.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.util.ResourceUtil;
import com.bralatix.sdk.util.UrlUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import org.apache.commons.lang3.ObjectUtils;

public class UrlUrlgen extends Tag {

	public static final String ATTR_TYPE = "type";

	public static final String ATTR_FULLYQUALIFYLINKS = "fullyqualifylinks";

	public static final String ATTR_PERMALINKS = "permalinks";

	public static final String ATTR_SKIN = "skin";
	public static final String ATTR_NOSKIN = "noskin";

	public static final String ATTR_KEEP = "keep";
	public static final String ATTR_STICK = "stick";
	public static final String ATTR_DROP = "drop";
	public static final String ATTR_OVERRIDE_CONTEXT = "overridecontext";
	public static final String ATTR_URL_ENCODE_PERMALINKS = "encodepermalinks";

	public static final String TYPE_NORMAL = "normal";
	public static final String TYPE_SIMPLE = "simple";
	public static final String TYPE_NOSEARCH = "nosearch";
	public static final String TYPE_EXTSEARCH = "extsearch";
	public static final String TYPE_EXTSEARCH_MORE = "extsearch_more";

	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		// The URL is built before the child scope gets the new generator, so any type that reads
		// scope.getCurrentUrlGenerator() sees the enclosing generator, not the one set up here.
		final TractionUrl url = getUrl(scope);
		final TractionUrlGenerator urlgen = getUrlGenerator(scope, url);

		// The generator goes on a new child scope, so the setting applies to the children rather
		// than to the scope passed in.
		scope = scope.create(this);
		scope.setCurrentUrlGenerator(urlgen);

		// try-with-resources closes the Resource even when a child throws.
		try (Resource changedMode = changeContextUrlIfRequested(scope, url)) {
			evalChildren(scope, out);
		}
	}

	/**
	 * Returns a no-op Resource when no override is wanted, so the caller can always close whatever
	 * comes back.
	 */
	protected final Resource changeContextUrlIfRequested(Scope scope,
			TractionUrl url) {
		if (getOverrideContextUrl(scope)) {
			return scope.getContext().changeUrlAndFullyQualifiedMode(url);
		} else {
			return ResourceUtil.NO_OP_RESOURCE;
		}
	}

	/**
	 * Runs keep, then stick, then drop, each reading its own attribute and passing names to its
	 * own callback.
	 */
	protected final void keepStickAndDrop(Scope scope, TractionUrl url) {
		loadListFromAttrAndModify(scope, ATTR_KEEP, url,
				UrlUtil.URL_PARAMETER_NAMES_KEEP);
		loadListFromAttrAndModify(scope, ATTR_STICK, url,
				UrlUtil.URL_PARAMETER_NAMES_STICK);
		loadListFromAttrAndModify(scope, ATTR_DROP, url,
				UrlUtil.URL_PARAMETER_NAMES_DROP);
	}

	/**
	 * An absent attribute changes nothing. Otherwise the value is parsed into a list, and if the
	 * parse reports failure the method returns before the callback runs for any name. Each listed
	 * name is passed to the callback once per occurrence, so a duplicate name reaches it twice.
	 */
	protected final void loadListFromAttrAndModify(Scope scope, String attrName,
			TractionUrl url, UrlUtil.UrlModifierCallback<String> callback) {
		String attrVal = this.getAttributeValue(attrName, scope);
		if (attrVal == null) {
			// don't do anything here
		} else {
			final ArrayList<String> urlParameterNames = new ArrayList<String>();

			// add the keys
			if (!NativeTypeConversion.stringToList(attrVal,
					urlParameterNames)) {
				return;
			}

			for (String urlParameterName : urlParameterNames) {
				callback.modifyUrl(url, urlParameterName);
			}
		}
	}

	protected TractionUrl getUrl(Scope scope) {
		TractionUrl url = getUrlFromType(scope,
				getAttributeValue(ATTR_TYPE, scope, null));

		// now apply the keep, stick and drop urls
		keepStickAndDrop(scope, url);

		return url;
	}

	protected final TractionUrl getUrlFromType(Scope scope, String type) {
		// A null type becomes the empty string, because switching on a null String throws
		// NullPointerException. Empty and unknown types fall to the default branch.
		switch ((String) ObjectUtils.defaultIfNull(type, "")) {

		// normal starts from the context's original URL instead of the current generator's URL.
		case TYPE_NORMAL:
			return scope.getContext().getOriginalUrl().copy();
		// nosearch works on a copy of the generator's URL, drops any find and resumes the normal
		// date range.
		case TYPE_NOSEARCH: {
			final TractionUrl noSearchUrl = scope.getCurrentUrlGenerator()
					.getUrl(scope.getContext()).copy();
			noSearchUrl.removeFind();
			noSearchUrl.resumeNormalDateRange();
			return noSearchUrl;
		}
		// simple creates a new URL from the fully qualified string of the generator's URL and then
		// removes the sdate.
		case TYPE_SIMPLE: {
			Context context = scope.getContext();
			final TractionUrl simpleUrl = context
					.getSdkFactory()
					.createUrl(
							scope.getCurrentUrlGenerator()
									.getUrl(context)
									.getFullyQualified(), context
							);
			simpleUrl.removeSdate(true);
			return simpleUrl;
		}
		// With no SearchEngine in scope the copy is returned unchanged. Otherwise each of the
		// engine's keep names is marked to keep.
		case TYPE_EXTSEARCH: {
			final TractionUrl extSearchUrl = scope.getCurrentUrlGenerator().getUrl(scope.getContext()).copy();
			final SearchEngine<?, ?> engine = scope.getCurrent(SearchEngine.class);

			if (engine != null) {
				for (String name : engine.getKeepUrlParameterNames()) {
					extSearchUrl.keepParameter(name);
				}
			}

			return extSearchUrl;
		}
		// Same as extsearch, except that the engine's names are marked to stick instead of to
		// keep.
		case TYPE_EXTSEARCH_MORE: {
			final TractionUrl extSearchMoreUrl = scope.getCurrentUrlGenerator().getUrl(scope.getContext()).copy();
			final SearchEngine<?, ?> engine = scope.getCurrent(SearchEngine.class);

			if (engine != null) {
				for (String name : engine.getKeepUrlParameterNames()) {
					extSearchMoreUrl.stickParameter(name);
				}
			}

			return extSearchMoreUrl;
		}
		// Empty or unrecognised types yield a plain copy of the current generator's URL.
		default:
			return scope.getCurrentUrlGenerator().getUrl(scope.getContext())
					.copy();
		}
	}

	/**
	 * Returns -1 when the attribute is absent. getUrlGenerator treats -1 as the signal to keep the
	 * current mode.
	 */
	private final int getNewFqMode(Scope scope) {
		final String fq = getAttributeValue(ATTR_FULLYQUALIFYLINKS, scope);

		if (fq == null) {
			return -1;
		} else {
			return UrlUtil.stringToFqMode(fq);
		}
	}

	/**
	 * The types normal and nosearch always override the context URL, whatever the overridecontext
	 * attribute says.
	 */
	protected boolean getOverrideContextUrl(Scope scope) {
		final String type = getAttributeValue(ATTR_TYPE, scope);
		if (TYPE_NORMAL.equals(type) || TYPE_NOSEARCH.equals(type)) {
			return true;
		}
		return getBooleanAttributeValue(ATTR_OVERRIDE_CONTEXT, scope);
	}

	protected boolean getPermalinkMode(Scope scope) {
		return getBooleanAttributeValue(ATTR_PERMALINKS, scope);
	}

	protected boolean getEncodePermalinks(Scope scope) {
		return getBooleanAttributeValue(ATTR_URL_ENCODE_PERMALINKS, scope);
	}

	protected String getSkinName(Scope scope) {
		return getAttributeValue(ATTR_SKIN, scope);
	}

	protected boolean getRemoveSkin(Scope scope) {
		return getBooleanAttributeValue(ATTR_NOSKIN, scope);
	}

	/**
	 * Each setter's result is reassigned, so the code does not depend on the generator changing in
	 * place. Permalink and encoding modes are always set from their attributes. A skin name wins
	 * over noskin, which sets the skin to null. The fully-qualify mode changes only when its
	 * attribute is present.
	 */
	protected TractionUrlGenerator getUrlGenerator(Scope scope, CTractionUrl url) {
		TractionUrlGenerator urlgen = url.getUrlGenerator();
		urlgen = urlgen.setPermalinkMode(getPermalinkMode(scope));
		urlgen = urlgen.setEncodePermalinksMode(getEncodePermalinks(scope));

		String skinName = getSkinName(scope);
		if (skinName != null) {
			urlgen = urlgen.setSkin(skinName);
		} else if (getRemoveSkin(scope)) {
			urlgen = urlgen.setSkin(null);
		}

		final int newFqMode = getNewFqMode(scope);
		if (newFqMode == -1) {
			// nothing to do, keep the current one
		} else {
			urlgen = urlgen.setFullyQualifyMode(newFqMode);
		}

		return urlgen;
	}
}

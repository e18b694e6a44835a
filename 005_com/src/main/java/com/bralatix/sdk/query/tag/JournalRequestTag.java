/*
 * Builds a modified journal request for the tag body. It starts from the scope's current request
 * or from a clean one, applies sticky query modifications and the display attributes, and installs
 * the result as the scope's current request. On request it also becomes the context's default
 * request. Draft-preview and include-hidden settings are pushed onto the request's Context, and
 * the returned ContextModifications records the prior values so close() can put them back.
 */
package com.bralatix.sdk.query.tag;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.query.QueryBuilder;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.lang.ConditionalWithResourcesTag;
import com.bralatix.sdk.tag.UserTag;
import com.bralatix.sdk.util.Dimensions;
import com.bralatix.sdk.util.ResourceUtil;

public class JournalRequestTag extends ConditionalWithResourcesTag
{
	public static final String ATTR_CLEAN = "clean";
	
	public static final String ATTR_FULLYQUALIFYLINKS = "fullyqualifylinks";
	public static final String ATTR_IMAGEALIGN = "imagealign";
	public static final String ATTR_IMAGEMAXSIZE = "imagemaxsize";
	public static final String ATTR_SHOWIMAGES = "showimages";
	
	public static final String ATTR_MAKEDEFAULT = "makedefault";
	public static final String ATTR_MAKEMAIN = "makemain";
	
	public static final String ATTR_DRAFTPREVIEWMODE = "draftpreviewmode";
	public static final String ATTR_INCLUDEHIDDEN = "includehidden";
	

	private static final String ATTR_NAMESPACE_TARGET_USER = "target_user";

	/**
	 * Remembers what modifyContext overwrote: 0 when a setting was not touched, 1 when its
	 * previous value was true, and -1 when it was false. close() restores only the touched
	 * settings.
	 */
	private final static class ContextModifications implements AutoCloseable
	{
		private final Context context;
		private final int oldDraftPreviewMode;
		private final int oldIncludeHiddenArticles;

		private ContextModifications(Context context,
				                     int oldDraftPreviewMode,
				                     int oldIncludeHiddenArticles)
		{
			this.context = context;
			this.oldDraftPreviewMode = oldDraftPreviewMode;
			this.oldIncludeHiddenArticles = oldIncludeHiddenArticles;
		}
		
		@Override
		public final void close()
		{
			if (oldDraftPreviewMode != 0)
			{
				context.setDraftPreviewMode(oldDraftPreviewMode == 1);
			}
			if (oldIncludeHiddenArticles != 0)
			{
				context.setIncludeHiddenArticles(oldIncludeHiddenArticles == 1);
			}
		}
	}

	@Override
	public final Resource.LoadAttemptResult tryToLoadResource(Scope scope)
	{
		// Start with the base we want to use
		final JournalRequest jreq = getBaseJournalRequest(scope).copy();
		// Attribute changes are made on the object copy() returned, not on the base request.
		// setCurrentJournalRequest runs only after they succeed, so a TractionRuntimeException
		// leaves the scope's current request as it was and reports a SETUP load failure.
		try
		{
			modifyJournalRequest(scope, jreq);
			scope.setCurrentJournalRequest(jreq);
		}
		catch (TractionRuntimeException e)
		{
			return Resource.LoadErrorType.SETUP.createFailedAttemptResult(e);
		}
		// makedefault is read only after a successful setup; when the attribute is absent it
		// counts as false.
		if (NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_MAKEDEFAULT, scope, null), false))
		{
			scope.getContext().setDefaultJournalRequest(jreq);
		}
		return ResourceUtil.createSuccessfulResult(modifyContext(jreq));
	}

	/**
	 * Each setter's boolean return is kept as that setting's previous value, encoded as 1 or -1.
	 * This happens only for attributes actually present on the tag; absent attributes leave the
	 * Context untouched and record 0.
	 */
	private final ContextModifications modifyContext(CJournalRequest jreq)
	{
		final Context context = jreq.getContext();
		int oldDraftPreviewMode = 0, oldIncludeHiddenArticles = 0;
		if (hasAttribute(ATTR_DRAFTPREVIEWMODE))
		{
			oldDraftPreviewMode = context.setDraftPreviewMode(jreq.isDraftPreviewMode()) ? 1 : -1;
		}
		if (hasAttribute(ATTR_INCLUDEHIDDEN))
		{
			oldIncludeHiddenArticles = context.setIncludeHiddenArticles(jreq.includeHiddenArticles()) ? 1 : -1;
		}
		return new ContextModifications(context, oldDraftPreviewMode, oldIncludeHiddenArticles);
	}
	
	protected CJournalRequest getBaseJournalRequest(Scope scope)
	{
		// A true clean attribute starts from a fresh clean request and ignores the current one;
		// otherwise the current request is the base.
		final String clean = getAttributeValue(ATTR_CLEAN, scope);
		if (NativeTypeConversion.stringToBoolean(clean, false))
		{
			return scope.getContext().createCleanJournalRequest();
		}
		
		return scope.getCurrentJournalRequest();
	}
	
	protected void modifyJournalRequest(Scope scope, JournalRequest jreq)
	{
		// Sticky modifications from the tag attributes are applied first, so
		// defaultModifyJournalRequest sets its display attributes after them.
		QueryBuilder.applyStickyJournalRequestModifications(new Tag.TagAttributesStickyJournalRequestModifications(scope),
				                                            jreq,
				                                            scope);
		defaultModifyJournalRequest(scope, jreq);
	}
	
	protected final void defaultModifyJournalRequest(Scope scope, JournalRequest jreq)
	{		
		// Show/hide images
		final String si = getAttributeValue(ATTR_SHOWIMAGES, scope);
		// Each setting below is applied only when its attribute is present, so an omitted
		// attribute keeps the value inherited from the base request.
		if (si != null)
		{
			jreq.setShowImages(NativeTypeConversion.stringToBoolean(si, false));
		}

		// Image alignment
		String imagealign = getAttributeValue(ATTR_IMAGEALIGN, scope);
		if (imagealign != null)
		{
			jreq.setImageAlign(imagealign);
		}
		
		// Fully-qualify links?
		String fqLinks = getAttributeValue(ATTR_FULLYQUALIFYLINKS, scope);
		if (null != fqLinks)
		{
			jreq.setFullyQualifyLinks(NativeTypeConversion.stringToBoolean(fqLinks, false));
		}
		// A null parse result leaves the maximum image dimensions unchanged.
		Dimensions<Integer> imageMaxDimensions = Dimensions.parseMaxImageDimensions(getAttributeValue(ATTR_IMAGEMAXSIZE, scope));
		if (null != imageMaxDimensions)
		{
			jreq.setMaximumImageDimensions(imageMaxDimensions);
		}
		
		
		
		// modifyContext later copies these two values onto the Context, keyed on the same
		// attribute names.
		final String draftPreviewMode = getAttributeValue(ATTR_DRAFTPREVIEWMODE, scope);
		if (draftPreviewMode != null)
		{
			jreq.setDraftPreviewMode(NativeTypeConversion.string2boolean(draftPreviewMode, false));
		}
		final String includeHidden = getAttributeValue(ATTR_INCLUDEHIDDEN, scope);
		if (includeHidden != null)
		{
			jreq.setIncludeHiddenArticles(NativeTypeConversion.string2boolean(includeHidden, false));
		}
		
		final GetProperty getAttrs = getAttributesAsGetProperty(scope);
		
		
		// Target-user attributes are read from the target_user namespace of the tag attributes.
		// The request's target user changes only when they resolve to a non-null, valid user.
		final User newTargetUser = UserTag.getUserFromProperties(scope.getContext(),getAttrs.getNamespace(ATTR_NAMESPACE_TARGET_USER));
		if(newTargetUser != null && newTargetUser.isValid()) {
			jreq.setTargetUser(newTargetUser);
		}
	}
}

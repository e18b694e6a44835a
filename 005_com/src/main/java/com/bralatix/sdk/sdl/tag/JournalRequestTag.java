/*
 * Narrows the current journal request for the tag's children. isTrue takes the base request, calls
 * copy() on it, applies sticky attributes and then this tag's own attributes to the result, and
 * installs it as the scope's current request only if that succeeds. With makedefault set, the
 * request also becomes the context default. evalTrueChildren reads the current request from the
 * scope. When draftpreviewmode or includehidden is given, it pushes that request's flag into the
 * context while the children run and puts the earlier value back afterwards. Subclasses change the
 * starting request or the modification step by overriding the two protected hooks.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;

public class JournalRequestTag extends BooleanScopeTag
{
	public JournalRequestTag(Configuration config)
	{
		super(config);
	}

	public	static final	String		ATTR_FULLYQUALIFYLINKS	= "fullyqualifylinks";
	public	static final	String		ATTR_IMAGEALIGN		= "imagealign";
	public	static final	String		ATTR_IMAGEMAXSIZE	= "imagemaxsize";
	public	static final	String		ATTR_SHOWIMAGES		= "showimages";

	public	static final	String		ATTR_MAKEDEFAULT	= "makedefault";
	public	static final	String		ATTR_MAKEMAIN		= "makemain";
	public	static final	String		ATTR_DRAFTPREVIEWMODE	= "draftpreviewmode";
	public	static final	String		ATTR_INCLUDEHIDDEN	= "includehidden";


	public final void evalTrueChildren(Scope scope, PrintWriter out)
		throws IOException
	{
		// Each of these two holds one of three states: 0 means the attribute is absent and nothing
		// is restored, 1 means the context flag was true before, and -1 means it was false.
		int				oldDraftPreviewMode = 0;
		int				oldIncludeHiddenArticles = 0;

		CJournalRequest	jreq = scope.getCurrentJournalRequest();
		if (hasAttribute(ATTR_DRAFTPREVIEWMODE))
		{
			// The boolean returned by the context setter is treated as the earlier setting, so it
			// can be put back once the children finish.
			oldDraftPreviewMode =
				scope.getContext().setDraftPreviewMode(jreq.isDraftPreviewMode()) ? 1 : -1;
		}
		if (hasAttribute(ATTR_INCLUDEHIDDEN))
		{
			oldIncludeHiddenArticles =
				scope.getContext().setIncludeHiddenArticles(jreq.includeHiddenArticles()) ? 1 : -1;
		}
		super.evalTrueChildren(scope, out);
		// Restoring only when a value was recorded leaves the context alone for tags that never
		// set the attribute.
		if (oldDraftPreviewMode != 0)
		{
			scope.getContext().setDraftPreviewMode(oldDraftPreviewMode == 1);
		}
		if (oldIncludeHiddenArticles != 0)
		{
			scope.getContext().setIncludeHiddenArticles(oldIncludeHiddenArticles == 1);
		}
	}
	
	public final boolean isTrue(Scope scope)
	{
		// Attributes are applied to the object returned by copy(), and it becomes current only
		// when modifyJournalRequest returns true.
		JournalRequest	jreq = getBaseJournalRequest(scope).copy();
		if (modifyJournalRequest(scope, jreq))
		{
			scope.setCurrentJournalRequest(jreq);
			// A missing makedefault attribute arrives as null, which stringToBoolean turns into
			// the false default.
			if (NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_MAKEDEFAULT, scope, null), false))
			{
				scope.getContext().setDefaultJournalRequest(jreq);
			}
			return true;
		}
		return false;
	}

	// Overrides
	protected CJournalRequest getBaseJournalRequest (Scope s)
	{
		return s.getCurrentJournalRequest();
	}

	/**
	 * If applying the sticky attributes fails, this returns false, so isTrue is false and the
	 * tag's own attributes are never applied.
	 */
	protected boolean modifyJournalRequest (Scope s, JournalRequest jreq)
	{
		//	Sticky names
		boolean stickyAttrsOK = Entries.applyStickyAttributesToJournalRequest(
			this,
			jreq,
			s,
			s,
			null,
			false,
			getTagAttributeFilterProvider(s)
		);
		if (stickyAttrsOK)
		{
			defaultModifyJournalRequest(s, jreq);
			return true;
		}
		return false;
	}


	/**
	 * Each attribute changes the request only when present, so an absent attribute keeps whatever
	 * the base request carried; boolean text that cannot be read falls back to false.
	 */
	protected final void defaultModifyJournalRequest (Scope s, JournalRequest jreq)
	{
		String si = getAttributeValue(ATTR_SHOWIMAGES, s, null);
		if (si != null)
		{
			jreq.setShowImages(NativeTypeConversion.stringToBoolean(si, false));
		}
		
		String imagealign = getAttributeValue(ATTR_IMAGEALIGN, s, null);
		if (imagealign != null)
		{
			jreq.setImageAlign(imagealign);
		}

		String fq = getAttributeValue(ATTR_FULLYQUALIFYLINKS, s, null);
		if (fq != null)
		{
			jreq.setFullyQualifyLinks(NativeTypeConversion.stringToBoolean(fq, false));
		}

		int[] imagemax = parseImageMaxSize(getAttributeValue(ATTR_IMAGEMAXSIZE, s, null));
		if (imagemax != null)
		{
			jreq.setImageMaxSize(imagemax);
		}

		String draftPreviewMode = getAttributeValue(ATTR_DRAFTPREVIEWMODE, s, null);
		if (draftPreviewMode != null)
		{
			jreq.setDraftPreviewMode(NativeTypeConversion.string2boolean(draftPreviewMode, false));
		}

		String includeHidden = getAttributeValue(ATTR_INCLUDEHIDDEN, s, null);
		if (includeHidden != null)
		{
			jreq.setIncludeHiddenArticles(NativeTypeConversion.string2boolean(includeHidden, false));
		}
	}



	/**
	 * Splits at the first 'x', so "640x480" gives {640, 480}. A part that string2int cannot read
	 * gets its -1 fallback, as in "640x" giving {640, -1}. Text with no 'x', or a null attribute,
	 * returns null and leaves the request's size unchanged.
	 */
	private int[] parseImageMaxSize (String attr)
	{
		int[] ret = null;
		if (attr != null)
		{
			int x = attr.indexOf('x');
			if (x != -1)
			{
				int w = NativeTypeConversion.string2int(attr.substring(0, x), -1);
				int h = NativeTypeConversion.string2int(attr.substring(x + 1), -1);
				ret = new int[] {w, h};
			}
		}
		return ret;
	}
}

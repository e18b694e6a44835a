/*
 * Boolean tag that reports whether the current journal or server supports one feature. The
 * constructor reads the "feature" configuration property into a Feature constant once per tag
 * instance. isTrue then answers for that constant by asking the journal info, the journal manager
 * or the server settings.
 */
package tsi.admin.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;
import com.tractionsoftware.commons.util.ObjectsUtil;

import core.traction.Engine;

import tsi.admin.ServerAdmin;

/**
 * This tag returns true if the current journal supports the configured feature.
 */
public final class JournalSupports extends BooleanTag {
	public JournalSupports(Configuration config)
	{
		super(config);
		
		// enumFromString is given null as its fallback value.
		this.feature=ObjectsUtil.enumFromString(Feature.class, config.getProperty(PROP_NAME_FEATURE),null);
	}

	public enum Feature {
		PROJECT_RENAME, PROJECT_DELETE,
		RANDOM_SORT,
		WEBDAV
	}

	private static final String PROP_NAME_FEATURE= "feature";
	private final Feature feature;

	@Override	
	public final boolean isTrue(Scope scope)
	{
		switch(feature) {
		default: throw new MatchException(null,null);
		case RANDOM_SORT:
			// Random sort counts as supported only when the journal info reports isRdb as false.
			return !ServerAdmin.getJournalInfo().isRdb();
		case PROJECT_DELETE:
			return Engine.admin.getJournalManager().supportsProjectDelete();
		case PROJECT_RENAME:
			return Engine.admin.getJournalManager().supportsProjectRename();
		case WEBDAV:
			// WebDAV counts as supported unless the server setting disables it.
			return !ServerAdmin.getDisableWebDAV();
		}
	}
}

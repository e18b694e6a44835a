/*
 * Lock tag that finds the importer named by the same "importer" attribute and hands LockTag that
 * importer's setup lock.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.LockTag;

import core.traction.sdk.util.Importer;

import java.util.concurrent.locks.Lock;

import org.apache.commons.lang3.StringUtils;

import tsi.config.ConfigurationManager;

public final class ImportTaskSetupLock extends LockTag {

	public ImportTaskSetupLock(Configuration config) {
		super(config);
	}
	@Override
	protected final Lock getLock(Scope scope) {
		final String importerName = getAttributeValue(ImportTaskRequest.ATTR_IMPORTER, scope);
		// A blank attribute returns no lock. An unknown importer name is thrown as a configuration
		// error rather than returned as null.
		if (StringUtils.isBlank(importerName)) return null;
		Importer importer = ConfigurationManager.getImporters().getImporter(importerName);
		if (importer == null) {
			throw new ConfigurationException("No such Importer " + importerName);
		}
		return importer.getSetupLock();
	}
}

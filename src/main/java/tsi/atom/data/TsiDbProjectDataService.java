/*
 * Serves per-project data for a journal through a Guava loading cache keyed by project id, with no
 * size or expiry limit, so entries stay until clearCache. The new-project and settings-change
 * methods load the project through getProjectData and apply the record to it together with the
 * caller's admin record. getAllProjectDatas walks ids from zero up to the project count in
 * tsiDb.Meta. Loader failures are unwrapped to their root cause, so callers see the IOException or
 * runtime exception that occurred.
 */
package tsi.atom.data;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheStats;
import com.google.common.cache.LoadingCache;
import com.bralatix.sdk.TractionRuntimeException;

import core.traction.journal.atom.data.AbstractProjectDataService;
import core.traction.journal.record.NewProjectRecord;
import core.traction.journal.record.ProjectSettingsChangeRecord;

import java.io.IOException;
import java.util.function.Supplier;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.lang3.exception.ExceptionUtils;

import tsi.admin.AdminRecord;
import tsi.admin.TsiDbJournalInfo;
import tsi.tsiDb;

/**
 * Handles management of TSI project data files.
 */
public final class TsiDbProjectDataService extends AbstractProjectDataService<TsiDbJournalInfo, TsiDbProjectData, AdminRecord> {
	private final LoadingCache<Integer, TsiDbProjectData> id2project = CacheBuilder.newBuilder().recordStats().build(TsiDbProjectData.getCacheLoader());
		
	public static final TsiDbProjectDataService createInstance(TsiDbJournalInfo journalInfo)	{
		return new TsiDbProjectDataService(journalInfo);
	}
	
	private TsiDbProjectDataService(TsiDbJournalInfo journalInfo) {
		super(journalInfo);
	}

	@Override
	public final TsiDbProjectData getProjectData(int id) throws IOException	{
		try {
			return id2project.get(id);
		}
		catch (Exception e) {
			// Guava wraps loader exceptions; the root cause is rethrown when it is a runtime or
			// I/O exception, otherwise it is wrapped in TractionRuntimeException.
			Throwable rootCause = ExceptionUtils.getRootCause(e);
			if (rootCause == null)
				rootCause = e;
			if (rootCause instanceof RuntimeException)
				throw (RuntimeException) rootCause;
			if (rootCause instanceof IOException)
				throw (IOException) rootCause;
			else
				throw new TractionRuntimeException(rootCause);
		}
	}

	@Override
	public final Stream<TsiDbProjectData> getAllProjectDatas()	{
		// Project ids are taken to be the indices 0 to count-1, e.g. a count of 3 yields ids 0, 1
		// and 2, each loaded via getProjectDataSafe.
		return IntStream
				.range(0, tsiDb.Meta.getNumProjects())
				.mapToObj(index -> getProjectDataSafe(index));
	}

	@Override	
	public final void setPropertiesForNewProject(NewProjectRecord record, AdminRecord adminRec) throws IOException	{
		final TsiDbProjectData projData = getProjectData(record.newProject.id);
		projData.applyChanges(record, adminRec);
	}

	@Override
	public final void changePropertiesForExistingProject(ProjectSettingsChangeRecord record,
														 AdminRecord adminRec)
			throws IOException	{
		getProjectData(record.target.id).applyChanges(record, adminRec);			
	}
	
	@Override
	protected final void applyShareableChanges(TsiDbProjectData data,
											   ProjectSettingsChangeRecord record,
											   AdminRecord adminRec)
			throws IOException, UnsupportedOperationException	{
		data.applyShareableChanges(record, adminRec);
	}
	
	public final Supplier<CacheStats> getCacheStatsProvider()	{
		// A method reference, so the stats are read each time the supplier is called, not when it
		// is created.
		return id2project::stats;
	}
	
	public final void clearCache()	{
		id2project.invalidateAll();
	}
	
}

/*
 * Gives server administrators a button scope holding temporary-file statistics and the outcome of
 * a cleanup run. modifyScope rejects anyone who fails the server-admin check, then installs four
 * scope variables that are handed suppliers or method references instead of loaded values. Two of
 * them wrap the referenced and unreferenced statistics as properties, and two render localized
 * HTML summaries when converted to text. All four read through one OnDemandTemporaryFilesStats,
 * which loads from the engine on first use and keeps a successful result. The deletion result or
 * error left under "__deleted_temp_files_stats" is copied into the variables the template
 * displays.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.file.FileCollectionStats;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.DynamicForwardingGetProperty;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.settings.Button;

import core.traction.Engine;
import core.traction.journal.file.TemporaryFilesStats;

import java.io.IOException;
import java.util.function.Supplier;

public final class TemporaryFilesCleanupButton
extends Button
{
	/**
	 * Lazy TemporaryFilesStats shared by all four scope variables of one modifyScope call. A null
	 * from either getter means the load failed.
	 */
	private static final class OnDemandTemporaryFilesStats
	implements TemporaryFilesStats
	{
		private final Scope scope;
		private TemporaryFilesStats stats;
		
		private OnDemandTemporaryFilesStats(Scope scope)
		{
			this.scope = scope;
		}
		
		@Override
		public final FileCollectionStats getReferenced()
		{
			TemporaryFilesStats loaded = delegate();
			return loaded == null ? null : loaded.getReferenced();
		}
		
		@Override
		public final FileCollectionStats getUnreferenced()
		{
			TemporaryFilesStats loaded = delegate();
			return loaded == null ? null : loaded.getUnreferenced();
		}
		
		/**
		 * Only a non-null result is cached, so after an IOException every later getter call tries
		 * the engine again and rewrites "error".
		 */
		private final TemporaryFilesStats delegate()
		{
			if (stats == null)
				stats = tryToLoadStats();
			return stats;
		}
		
		private final TemporaryFilesStats tryToLoadStats()
		{
			try
			{
				return Engine.files.getTemporaryFilesStats(scope.getContext());
			}
			catch (IOException ioe)
			{
				Debug.logError(ioe, "Failed to load temporary file statistics");
				// The template reads the failure through "error", the same variable modifyScope
				// uses for a failed deletion job.
				scope.setVariable("error", "Failed to load temporary file statistics: " + ioe.getMessage());
				return null;
			}
		}
	}
	
	public static final String getReferencedSummary(FileCollectionStats referencedStats)
	{
		return getSummary(referencedStats, 
			"server_control_tempfile_cleanup_referenced_summary_none", 
			"server_control_tempfile_cleanup_referenced_summary_one", 
			"server_control_tempfile_cleanup_referenced_summary_multiple");
	}
	
	/**
	 * Returns an object whose toString builds the summary. The stats are fetched only when the
	 * value is rendered, and again on each toString call.
	 */
	public static final Object getReferencedSummaryDeferred(Supplier<? extends FileCollectionStats> referencedStats)
	{
		return new Object()
			{
				@Override
				public final String toString()
				{
					return getReferencedSummary(referencedStats.get());
				}
			};
	}
	
	public static final String getUnreferencedSummary(FileCollectionStats unreferencedStats)
	{
		return getSummary(unreferencedStats,
			"server_control_tempfile_cleanup_unreferenced_summary_none",
			"server_control_tempfile_cleanup_unreferenced_summary_one",
			"server_control_tempfile_cleanup_unreferenced_summary_multiple");
	}
	
	public static final Object getUnreferencedSummaryDeferred(Supplier<? extends FileCollectionStats> unreferencedStats)
	{
		return new Object()
			{
				@Override
				public final String toString()
				{
					return getUnreferencedSummary(unreferencedStats.get());
				}
			};
	}
	
	/**
	 * Picks the resource key by file count: 0 uses the none key with no arguments, and 1 passes
	 * only the size summary, without strong tags. Any other count, including negatives, uses the
	 * multi key with the formatted count and size, each wrapped in strong tags. Null stats give an
	 * empty string, so a failed load renders no summary.
	 */
	private static final String getSummary(FileCollectionStats stats, String coreResourceNameNone, String coreResourceNameOne, String coreResourceNameMulti)
	{
		if (stats == null)
			return "";
		String s;
		switch (stats.getFileCount())
		{
			case 0:
				s = i18n.core(coreResourceNameNone);
				break;
			case 1:
				s = i18n.core(coreResourceNameOne, new String[] { stats.getSizeSummary() });
				break;
			default:
				s = i18n.core(coreResourceNameMulti, new String[] { "<strong>" + stats.getFormattedFileCount() + "</strong>", "<strong>" + stats.getSizeSummary() + "</strong>" });
				break;
		}
		return s;
	}
	
	private static final void setTempFileStats(Scope scope, TemporaryFilesStats tempFileStats)
	{
		// No statistics are read here; each lambda or method reference calls the shared on-demand
		// stats only when the variable is evaluated.
		scope.setVariable("referencedTempFiles"           , DynamicForwardingGetProperty.wrap(() -> asGetPropertyOrNull(tempFileStats.getReferenced())));
		scope.setVariable("unreferencedTempFiles"         , DynamicForwardingGetProperty.wrap(() -> asGetPropertyOrNull(tempFileStats.getUnreferenced())));
		scope.setVariable("referencedTempFilesSummary"    , getReferencedSummaryDeferred(tempFileStats::getReferenced));
		scope.setVariable("unreferencedTempFilesSummary"  , getUnreferencedSummaryDeferred(tempFileStats::getUnreferenced));
	}
	
	/** Null when the statistics could not be loaded. */
	private static final GetProperty asGetPropertyOrNull(FileCollectionStats stats)
	{
		return stats == null ? null : stats.asGetProperty();
	}
	
	/**
	 * There is no zero or null case here; the caller checks for null, and a count of 0 would take
	 * the multiple branch.
	 */
	private static final String getDeletedTemporaryFilesSummary(FileCollectionStats deletedTempFiles)
	{
		if (deletedTempFiles.getFileCount() == 1)
			return i18n.core("server_control_tempfile_cleanup_unreferenced_delete_summary_one", new String[] { "<strong>" + deletedTempFiles.getSizeSummary() + "</strong>" });
		else
			return i18n.core("server_control_tempfile_cleanup_unreferenced_delete_summary_multiple", new String[] { "<strong>" + deletedTempFiles.getFormattedFileCount() + "</strong>", "<strong>" + deletedTempFiles.getSizeSummary() + "</strong>" });
	}
	
	public TemporaryFilesCleanupButton(Configuration config)
	{
		super(config);
	}
	
	@Override
	public final boolean modifyScope(Scope scope)
	{
		// The admin check runs before super.modifyScope, so non-admins get false without any of
		// the parent's scope setup.
		if (!scope.getContext().getSecurityManager().checkServerAdminQ())
			return false;
		else if (!super.modifyScope(scope))
			return false;
		else
		{
			// Creating the on-demand object does not touch the engine; loading waits until a
			// template reads one of the variables.
			setTempFileStats(scope, getStatsOnDemand(scope));

			// Show if the file deletion job succeeded.
			FileCollectionStats deletedTempFiles = scope.getVariable("__deleted_temp_files_stats", FileCollectionStats.class);
			if (deletedTempFiles != null)
			{
				scope.setVariable("deletedTempFiles", deletedTempFiles.asGetProperty());
				scope.setVariable("confirmationHtml", getDeletedTemporaryFilesSummary(deletedTempFiles));
			}
			
			// Show if the file deletion job failed.
			String deletedTempFilesError = scope.getVariable("__deleted_temp_files_stats", String.class);
			if (deletedTempFilesError != null)
				scope.setVariable("error", deletedTempFilesError);
				
			return true;
		}
	}
	
	private final TemporaryFilesStats getStatsOnDemand(Scope scope)
	{
		return new OnDemandTemporaryFilesStats(scope);
	}
}

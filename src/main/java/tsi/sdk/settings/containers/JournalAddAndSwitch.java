/*
 * A journal-edit flow that registers a new journal configuration, then makes it the current
 * journal and restarts. It starts at the "location" stage, always moves on to "confirmation", and
 * never skips the confirmation stage.
 */
package tsi.sdk.settings.containers;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.props.GetProperty;

import core.traction.journal.admin.JournalInfo;

import java.io.IOException;

import tsi.admin.DbList;

public final class JournalAddAndSwitch extends JournalEdit
{
	/**
	 * Chooses a rebuild restart when the selected journal requires a rebuild on switch, and a
	 * normal restart otherwise.
	 */
	private static final ModeAfterRestart getRestartMode(
		final JournalInfo<?> selectedJournalInfo )
	{
		if( selectedJournalInfo.requiresRebuildOnSwitch( ) )
		{
			return ModeAfterRestart.REBUILD;
		}
		else
		{
			return ModeAfterRestart.NORMAL;
		}
	}
	
	public JournalAddAndSwitch( final Context context, final Configuration config )
	{
		super( context, config );
	}

	@Override
	protected final void performRequestedOperation( final GetProperty values )
	{
		try
		{
			final TractionUrl url = getUrlCopyWithAction( );
			// The lookup below uses savedConfigurationName, so it has to follow the creation of
			// the journal configuration.
			createJournalConfig( values, url );
			final JournalInfo<?> selectedJournalInfo =
				DbList.getInstance( ).getJournalInfoByConfigurationName(
					savedConfigurationName, JournalInfo.Mode.INSPECTION );
			// If no journal matches the saved configuration name, the switch is aborted with the
			// name in the message.
			if( selectedJournalInfo == null )
			{
				throw new IllegalArgumentException( "Can't find a journal for configuration name "
						+ savedConfigurationName + "." );
			}
			setCurrentJournalAndRestart(
				selectedJournalInfo, url, getRestartMode( selectedJournalInfo ) );
		}
		catch( IOException e )
		{
			// An IOException while creating the configuration is wrapped in an error with a
			// message about the newly registered journal.
			throw customUnexpectedErrorException( e,
				"There was an unexpected problem creating the journal configuration file for the newly registered journal." );
		}
	}

	@Override
	protected final String getDefaultStage( )
	{
		return "location";
	}

	@Override
	protected final boolean skipConfirmationStage( GetProperty values )
	{
		return false;
	}

	@Override
	protected final String getNextStage( GetProperty values )
	{
		return "confirmation";
	}
}

package tsi.admin;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.util.task.RequestTaskService;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Manages getting and caching of license state. All methods should be static and should not require an instance of this
 * class to be minted.
 */
public final class LicenseCache
{
	/**
	 * Reloads the license on each call and marks the cache expired when the license or its state
	 * differs from the previous load. The very first load never marks it expired.
	 */
	private static final class BaseSupplier implements Supplier<CLicenseInfo>
	{
		private CLicenseInfo lastLicense;

		@Override
		public final synchronized CLicenseInfo get()
		{
			CLicenseInfo newLicense = CLicenseInfo.loadCurrent();

			if( lastLicense != null )
			{
				if( ! newLicense.equals( lastLicense ) )
				{
					logNewLicense( newLicense );
					expired = true;
				}
				else if( ! newLicense.isInSameState( lastLicense ) )
				{
					logLicenseStateChanged( newLicense );
					expired = true;
				}
			}

			lastLicense = newLicense;
			return newLicense;
		}

		/**
		 * Guarded by this; set in get() and consumed once by checkExpired().
		 */
		private boolean expired = false;
		/**
		 * Clears the flag under the lock but fires the event outside it, so the event is fired
		 * once per change and is not fired while the lock is held.
		 */
		private final void checkExpired()
		{
			boolean didExpire;
			synchronized( this )
			{
				if( expired )
				{
					expired = false;
					didExpire = true;
				}
				else
				{
					didExpire = false;
				}
			}

			if( didExpire )
			{
				fireLicenseCacheExpirationEvent();
			}
		}
	}

	private static final void logNewLicense( CLicenseInfo license )
	{
		Debug.logImportantInfo( "Found a new license." );
		Debug.logImportantInfo( license.getLicenseSummary( "\n" ) );

		String problem = license.getProblemDescription();
		if( problem != null )
		{
			Debug.logImportantInfo( problem );
		}
	}

	private static final void logLicenseStateChanged( CLicenseInfo license )
	{
		Debug.logImportantInfo( "License state has changed." );

		String problem = license.getProblemDescription();
		if( problem != null )
		{
			Debug.logImportantInfo( problem );
		}
	}

	private static final BaseSupplier BASE_SUPPLIER = new BaseSupplier();

	/**
	 * The license is loaded again at most once every 12 hours, unless expire() swaps in a fresh
	 * supplier.
	 */
	private static final Supplier<CLicenseInfo> newSupplier()
	{
		return
				Suppliers.memoizeWithExpiration(
						BASE_SUPPLIER,
						12,
						TimeUnit.HOURS );
	}

	private static volatile Supplier<CLicenseInfo> SUPPLIER = newSupplier();

	/**
	 * Attempts to load a CLicenseInfo from cache. If no license has been placed in cache since the last invocation of
	 * expire() or from the start of the server, a license will be pulled from source, placed in cache and returned.
	 *
	 * @return The license copied from cache if available, otherwise just pulled right from source.
	 */
	public static final CLicenseInfo get()
	{
		CLicenseInfo ret = SUPPLIER.get();
		BASE_SUPPLIER.checkExpired();
		return ret;
	}

	/**
	 * Discards the cached license and loads a new one from source into the cache.
	 */
	public static final void expire()
	{
		Supplier<CLicenseInfo> newSupplier = newSupplier();
		synchronized( LicenseCache.class )
		{
			SUPPLIER = newSupplier;
		}
		get();
	}

	/**
	 * The event is posted as the super user on a separate thread, so the caller does not wait for
	 * listeners.
	 */
	private static final void fireLicenseCacheExpirationEvent()
	{
		RequestTaskService.enqueueInSeparateThreadAsUser(
				Engine.atoms.getSuperUser(),
				"fire-license-cache-expiration-event",
				licenseCacheExpiredTask(),
				null,
				false );
	}

	private static final Consumer<Context> licenseCacheExpiredTask()
	{
		return context -> Engine.events.post( new CachedLicenseExpirationEvent() );
	}
}

/*
 * Caches the license loaded from the server's license file, reloading it at most once a day unless
 * expire() discards the cached copy first.
 */
package tsi.admin;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.concurrent.TimeUnit;

public final class LicenseCache {

	private static final Supplier<CLicenseInfo> SUPPLIER = new Supplier<CLicenseInfo>() {

		@Override
		public final synchronized CLicenseInfo get() {
			CLicenseInfo loaded = CLicenseInfo.load(ServerAdmin
				.getLicenseFile());
			onLoaded(loaded);
			return loaded;
		}

		private final void onLoaded(CLicenseInfo newLicense) {
			// Sets the remaining days from the time of loading.
			newLicense.updateDaysLeft(System.currentTimeMillis());
		}

	};

	private static final Supplier<CLicenseInfo> newSupplier() {
		return Suppliers.memoizeWithExpiration(SUPPLIER, 1, TimeUnit.DAYS);
	}

	private static volatile Supplier<CLicenseInfo> MEMOIZING_SUPPLIER = newSupplier();

	/**
	 * Expires the license so that it is reloaded if necessary.
	 */
	public static final void expire() {
		synchronized (LicenseCache.class) {
			// A fresh memoizer holds nothing, so the next get() reloads. An event then announces
			// the expiry.
			MEMOIZING_SUPPLIER = newSupplier();
		}
		ServerAdmin.events.post(new CachedLicenseExpirationEvent());
	}

	public static final CLicenseInfo get() {
		return MEMOIZING_SUPPLIER.get();
	}

}

/*
 * A skin whose client is always "full" and whose language, theme and style come from the request's
 * SkinPreference, captured in init. init must run first, and the context must be a Context_, or
 * the cast throws ClassCastException.
 */
package tsi.config;

import com.bralatix.sdk.Context;

import tsi.sdk.Context_;

public final class SkinNone extends SkinBasic {
	private SkinPreference skinprefs_;

	public SkinNone(boolean digest) {
		super(digest);
	}

	@Override
	public final void init(Context context) {
		super.init(context);
		Context_ ctx = (Context_) context;
		this.skinprefs_ = ctx.req.getSkinPreference();
	}

	@Override
	public final String getClient() {
		return "full";
	}

	@Override
	public final String getLanguage() {
		return this.skinprefs_.getLang();
	}

	@Override
	public final String getTheme() {
		return this.skinprefs_.getTheme();
	}

	@Override
	public final String getStyle() {
		return this.skinprefs_.getStyle();
	}
}

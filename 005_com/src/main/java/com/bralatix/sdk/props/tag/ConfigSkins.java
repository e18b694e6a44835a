/*
 * Loop tag over skins from either the digest or the normal skin factory. The include names pick
 * the list when any are given; otherwise the source set minus the exclude names is used, or the
 * full source set when there are no excludes either. Any missing forceInclude skins are then
 * appended, and the result is sorted before iteration.
 */
package com.bralatix.sdk.props.tag;

import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.config.SkinFactory;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.VariableUtil;
import com.bralatix.sdk.sdl.tag.lang.SimpleAbstractForeach;
import com.bralatix.sdk.skin.Skin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public final class ConfigSkins extends SimpleAbstractForeach<Skin> {

	public static final String ATTR_INCLUDE = "include";
	public static final String ATTR_EXCLUDE = "exclude";
	public static final String ATTR_FORCE_INCLUDE = "forceInclude";
	public static final String ATTR_TYPE = "type";
	public static final String SET_SELECTED = "selected";
	public static final String SET_ALL = "all";
	public static final String TYPE_SKIN = "skin";
	public static final String TYPE_DIGEST = "digest";

	@Override
	public final List<Skin> getSource(final Scope s) {
		// All tag attributes are viewed as one property store, so the include, exclude and
		// forceInclude lists are read by the same set loader.
		final GetProperty attrProps = getAttributesAsGetProperty(s);
		final SkinFactory skinFactory = getSkinFactory(s);
		final List<Skin> skins = getSkins(s, attrProps, skinFactory);

		final Set<String> forceIncludeSkinNames = SimpleProperties.loadSet(attrProps, ATTR_FORCE_INCLUDE);
		if (!forceIncludeSkinNames.isEmpty()) {
			for (final String skinName : forceIncludeSkinNames) {
				final Skin cur = skinFactory.getSkin(skinName);
				// Unknown names and skins already present are skipped, so forcing a skin never
				// duplicates it.
				if ((cur != null) && !skins.contains(cur)) {
					skins.add(cur);
				}
			}
		}

		// Sorting happens last, so the order given in the attributes does not carry into the loop.
		Collections.sort(skins);

		return skins;
	}

	private final List<Skin> getSkins(final Scope s, final GetProperty attrProps, final SkinFactory skinFactory) {
		final Set<String> includeSkinNames = SimpleProperties.loadSet(attrProps, ATTR_INCLUDE);
		if (!includeSkinNames.isEmpty()) {
			// Example: include names a and b, where b is unknown, yield [a], and exclude is then
			// ignored entirely.
			final List<Skin> skins = new ArrayList<>(includeSkinNames.size());
			for (final String skinName : includeSkinNames) {
				final Skin cur = skinFactory.getSkin(skinName);
				if ((cur != null) && !skins.contains(cur)) {
					skins.add(cur);
				}
			}
			return skins;
		}

		final Set<String> excludeSkinNames = SimpleProperties.loadSet(attrProps, ATTR_EXCLUDE);
		if (!excludeSkinNames.isEmpty()) {
			final List<Skin> skins = getSourceSkins(s, skinFactory);
			for (final String name : excludeSkinNames) {
				// Names the factory does not recognize are skipped instead of being looked up.
				if (skinFactory.isValidSkin(name)) {
					final Skin cur = skinFactory.getSkin(name);
					if (cur != null) {
						skins.remove(cur);
					}
				}
			}
			return skins;
		}

		return getSourceSkins(s, skinFactory);
	}

	private final List<Skin> getSourceSkins(final Scope s, final SkinFactory skinFactory) {
		final String set = getAttributeValue("set", s);
		// Only the exact text all selects every skin; a missing or different value gives the
		// selectable subset.
		if (SET_ALL.equals(set)) {
			return skinFactory.getAllSkins();
		} else {
			return skinFactory.getSelectableSkins();
		}
	}

	@Override
	protected final String getDefaultSetAttribute(final Scope s) {
		return VariableUtil.getVariableNameForCurrentTypeInstance(Skin.class);
	}

	private final SkinFactory getSkinFactory(final Scope s) {
		if (TYPE_DIGEST.equals(getAttributeValue(ATTR_TYPE, s, null))) {
			return ServerConfiguration.getInstance().getDigestSkins();
		} else {
			return ServerConfiguration.getInstance().getNormalSkins();
		}
	}
}

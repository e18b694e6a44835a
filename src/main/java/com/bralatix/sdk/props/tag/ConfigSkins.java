/*
 * Builds the list of skins a foreach body runs over and makes each the scope's current skin in
 * turn. The type attribute picks the digest or normal skin factory. An include list, or else an
 * exclude list applied to the factory's skins, gives the base set. Names under forceInclude are
 * then added and the result is sorted.
 */
package com.bralatix.sdk.props.tag;

import com.bralatix.sdk.Configuration;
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

/**
 * This class extends {@code SimpleAbstractForeach} providing the ability to get the {@code Skin} instances that are registered
 * in one of the main skin locations and evaluate the body against each of them, setting each as the current
 * {@code Skin} of the {@code Scope}.
 *
 */
public final class ConfigSkins extends SimpleAbstractForeach<Skin> {

	public static final String ATTR_INCLUDE = "include";
	public static final String ATTR_EXCLUDE = "exclude";
	public static final String ATTR_FORCE_INCLUDE = "forceInclude";
	public static final String ATTR_TYPE = "type";

	public static final String SET_SELECTED = "selected";
	public static final String SET_ALL = "all";

	public static final String TYPE_SKIN = "skin";
	public static final String TYPE_DIGEST = "digest";

	public ConfigSkins(Configuration config) {
		super(config);
	}

	@Override
	public final List<Skin> getSource(Scope scope) {
		// Attributes are read through a GetProperty view so the include, exclude and forceInclude
		// values can be loaded as sets.
		GetProperty attrProps = getAttributesAsGetProperty(scope);
		SkinFactory skinFactory = getSkinFactory(scope);
		List<Skin> skins = getSkins(scope, attrProps, skinFactory);
		Set<String> forceIncludeSkinNames = SimpleProperties.loadSet(attrProps, ATTR_FORCE_INCLUDE);
		// Forced names are added only when they resolve to a skin not already present, so a skin
		// named in both include and forceInclude appears once.
		if (!forceIncludeSkinNames.isEmpty()) {
			for (String skinName : forceIncludeSkinNames) {
				Skin cur = skinFactory.getSkin(skinName);
				if (cur != null && !skins.contains(cur)) {
					skins.add(cur);
				}
			}
		}
		// Sorting after the forced additions puts them in order instead of leaving them at the
		// end.
		Collections.sort(skins);
		return skins;
	}

	private final List<Skin> getSkins(Scope scope, GetProperty attrProps, SkinFactory skinFactory) {
		Set<String> includeSkinNames = SimpleProperties.loadSet(attrProps, ATTR_INCLUDE);
		// A non-empty include list alone decides the base set; exclude is then not read.
		if (!includeSkinNames.isEmpty()) {
			List<Skin> skins = new ArrayList<Skin>(includeSkinNames.size());
			for (String skinName : includeSkinNames) {
				Skin cur = skinFactory.getSkin(skinName);
				// Names the factory cannot resolve give null and are skipped.
				if (cur != null && !skins.contains(cur)) {
					skins.add(cur);
				}
			}
			return skins;
		}
		Set<String> excludeSkinNames = SimpleProperties.loadSet(attrProps, ATTR_EXCLUDE);
		if (!excludeSkinNames.isEmpty()) {
			List<Skin> skins = getSourceSkins(scope, skinFactory);
			for (String name : excludeSkinNames) {
				// Names the factory does not accept as valid skins are ignored.
				if (skinFactory.isValidSkin(name)) {
					Skin cur = skinFactory.getSkin(name);
					if (cur != null) {
						skins.remove(cur);
					}
				}
			}
			return skins;
		}
		return getSourceSkins(scope, skinFactory);
	}

	private final List<Skin> getSourceSkins(Scope scope, SkinFactory skinFactory) {
		String set = getAttributeValue("set", scope);
		// Only the exact value all selects every skin; any other or missing value gives the
		// selectable skins.
		if (SET_ALL.equals(set)) {
			return skinFactory.getAllSkins();
		}
		return skinFactory.getSelectableSkins();

	}

	@Override
	protected final String getDefaultSetAttribute(final Scope scope) {
		return VariableUtil.getVariableNameForCurrentTypeInstance(Skin.class);
	}

	@Override
	protected final void modifyScope(final Scope scope, final Skin skin, final int index) {
		// Each iteration makes the loop's skin current on the scope.
		scope.setCurrentSkin(skin);
	}

	private final SkinFactory getSkinFactory(Scope scope) {
		// Only type digest selects digest skins; skin, any other value or no type uses the normal
		// skins.
		if (TYPE_DIGEST.equals(getAttributeValue(ATTR_TYPE, scope, null))) {
			return ServerConfiguration.getInstance().getDigestSkins();
		}
		else {
			return ServerConfiguration.getInstance().getNormalSkins();
		}
	}
}

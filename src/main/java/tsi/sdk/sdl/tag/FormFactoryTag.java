package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.data.FormFactory;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.config.tag.ConfiguredElementTag;

import tsi.config.ConfigurationManager;

/**
 * the form_factory tag is used to modify the scope for a specific
 * FormFactory.
 *
 */
public final class FormFactoryTag
	extends ConfiguredElementTag<FormFactory>
{

	public FormFactoryTag(Configuration config) {
		super(config);
	}

	/**
	 * The attribute value is taken as the form name; a lookup miss is left to the base tag.
	 */
	@Override
	protected final FormFactory getConfiguredElement(Scope scope, String formName) {
		return ConfigurationManager.getDataFactory().getFormFactory(formName);
	}

	/**
	 * Intentionally empty: the selected factory adds nothing further to the scope.
	 */
	@Override
	protected final void modifyScope(Scope scope, FormFactory element) {
		//NOOP
	}

}

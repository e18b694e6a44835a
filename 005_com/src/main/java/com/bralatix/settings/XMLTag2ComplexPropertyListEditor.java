package com.bralatix.settings;

import com.bralatix.sdk.props.ComplexProperty;
import com.bralatix.sdk.props.ComplexPropertyList;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.XMLTagProperty;
import com.bralatix.sdk.props.XMLTagPropertyList;
import com.bralatix.sdk.sdl.Scope;

/**
 * Editor that converts between XMLTagProperty lists and ComplexProperty lists.
 * The form data is read from the 'customlabelaction' variable.
 * 
 * @deprecated
 * 
 * @param <E> the XMLTagProperty type
 * @param <T> the ComplexProperty type
 */
@Deprecated
public class XMLTag2ComplexPropertyListEditor<E extends XMLTagProperty, T extends ComplexProperty> extends TextArea.Editor
{
	private final Class<E> xmlType;
	private final Class<T> cpType;
	
	/**
	 * Make an editor for XMLTagProperties that can be turned into ComplexProperties.
	 * 
	 * @param xmlType the XMLTagProperty implementation
	 * @param cpType the ComplexProperty implementation
	 */
	public XMLTag2ComplexPropertyListEditor(Class<E> xmlType, Class<T> cpType)
	{
		// Both classes are kept so the list can be converted in either direction.
		this.xmlType = xmlType;
		this.cpType = cpType;
	}
	
	/**
	 * A missing form value leaves the store untouched. Otherwise the whole list is rebuilt from
	 * the form and saved.
	 */
	public boolean simpleProcess(GetProperty form, GetPutProperty store)
	{
		String newValueRaw = SimpleProperties.loadString(form, null, null);

		if (newValueRaw == null)
			return true;

		/* store the property */
		getXMLTagPropertyList(form).saveInstance(store);

		return true;
	}
	
	/**
	 * Publishes the stored list as ComplexProperty objects under the variable name the caller
	 * chooses.
	 */
	public boolean simpleModifyScope(Scope scope, GetProperty store, String listVariableName)
	{
		scope.setVariable(listVariableName, getComplexPropertyList(store).getList());
		
		return true;
	}
	
	/**
	 * Build the list of ComplexProperty objects from the stored XMLTagProperty data.
	 * 
	 * @param store where to get the data from
	 * @return the list of cp-objects built from the data found in the store
	 */
	protected final ComplexPropertyList<T> getComplexPropertyList(GetProperty store)
	{
		// Converts the stored XMLTagProperty data into the ComplexProperty type given to the
		// constructor.
		return XMLTagPropertyList.toComplexPropertyList(store, xmlType, cpType);
	}
	
	/**
	 * Convert the form into a set of XMLTagProperty objects.
	 *  
	 * @param form the form to get the data from
	 * @return a list of XMLTagProperty objects
	 */
	protected final XMLTagPropertyList<E> getXMLTagPropertyList(GetProperty form)
	{
		// Reads the list from the fixed form variable "customlabelaction", whatever name was used
		// in simpleModifyScope.
		return XMLTagPropertyList.fromComplexPropertyList(form, "customlabelaction", cpType, xmlType);
	}

}

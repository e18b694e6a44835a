package com.bralatix.sdk.data;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>DataSources are used to populate FormValues with outside data for FormFields.
 * </p><p>
 * DataSources are associated with a FormFactory.  External to the FormFactory
 * will be a Form and FormValues object.  
 * </p><p>
 * There may also be an Entry Edit Session open at the same time.
 * </p><p>
 * One of the DataSources associated with a FormFactory is designated as the Entry
 * DataSource and will create a new Entry for the edit session.  The others may
 * just put the data somewhere outside of Traction in the Server's Context of the linked Entry
 * </p>
 */
public interface DataSource {

    /**
     * Does this DataSource guarantee changes to its values will not be made?
     * <p>This does not prevent use cases where other configuration (i.e. perhaps a property elsewhere, 
     * but not in the values property)
     * on the DataSource might change between requests.
     * </p>
     * <p>
     * Some caching "intelligence"  and "shortcuts" may exist in the framework, and some where this returns <code>true</code><br>
     * However correctness in that code should not count on that, so if you care, just return false.
     * </p>
     */
    public boolean isReadOnly();
        
	/**
	 * Names of the fields this source supplies values for; other sources on the same form supply
	 * the rest.
	 */
	public Set<String> getFieldNames();
	
	/**
	 * Configuration of the factory that created this source, shared by every source it creates.
	 */
	public Configuration getSourceFactoryConfiguration();
	public FormDefinition getFormDefinition();
	
	/**
	 * Writes this source's current values into outfields, reading any in-progress state from
	 * formStore; the caller owns and supplies the map.
	 */
	public void getValues(Map<String,String> outfields, GetPutProperty formStore);
	
	/**
	 * Store the provided <code>inFields</code> values associated with this <code>DataSource</code>.
	 * @param inFields the updated values to store
	 * @param formStore the backing store for this DataSource's values
	 */
	public void setValues(GetProperty inFields, GetPutProperty formStore);

	
	/** 
	 * Clean anything up from <code>formStore</code> usually called when form editing is cancelled. 
	 * May be overridden, will default to doing nothing.
	 * @param formStore the store to clean up.
	 */
	public default void cleanupCanceled(GetProperty formStore) {
	}

	/**
	 * Some fields in <code>formStore</code> may have storage details such as local file paths used as part of the "on going edit" process only.
	 * <p>
	 * For any form values still outstanding in the <code>formStore</code>, return the path(s) for any such held values.
	 * </p><p>
	 * Default implementation returns an empty list.
	 * </p>  
	 * @param formStore
	 * @return the path(s) for any such held values, not <code>null</code>
	 */
	public default List<String> getTempFilePaths(GetProperty formStore) {
		// Shared immutable empty list, so callers must not add to the result.
		return Collections.emptyList();
	}
	
	
	/**
	 * @return the dependencies between field values, keyed by field name
	 */
    public Map<String, Set<String>> getFieldValueDependencies();
    
    /**
     * Returns the values of fields that depend on fieldName, recomputed from inValues; the keys
     * are expected to come from getFieldValueDependencies.
     */
    public Map<String, String> getUpdatedDependentValues(GetProperty inValues, String fieldName);

    /**
     * <p>Give this {@link DataSource} a chance to make any changes to <code>draftFormValues</code>
     * before display of an Entry/Workflow Action form when drafts have been loaded.
     * Some default values may be dynamic, so this normalizes before display.
     * </p>
     * <p>
     * Some fields may be calculated based on forms or SDL values, and in this case saved draft
     * values will need localized changes made.
     * </p><p>
     * This implementation does nothing, override in derived class to change values.
     * </p>
     * @param draftFormValues {@link GetPutProperty} values for the entire form from the DataSources which contribute values
     * to the form this {@link DataSource} participates in.  Typically just modify values for this {@link DataSource}
     * if possible.
     */
    public default void modifyLoadedPersonalDraftValues(GetPutProperty draftFormValues) {
    }

}

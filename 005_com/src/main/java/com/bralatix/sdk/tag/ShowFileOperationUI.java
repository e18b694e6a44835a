package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.file.FileOperationSupport;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

import java.io.PrintWriter;

/**
 * <p>Returns true if the UI for a specific file operation is shown.
 * <h3>Configuration</h3>
 * <ul>
 * <li><code>operation</code> (choice, required) - The file operation to display.</li>
 * </ul>
 *
 */
public final class ShowFileOperationUI extends BooleanTag {

    /**
     * The name of the operation property.
     */
    public static final String OPERATION_PROP_NAME = "operation";
    
    private volatile FileOperationSupport.OperationType opType;

    /**
     * Validates configuration. "operation" must be in the config and name a
     * supported operation.
     */
    @Override
    public final boolean validateConfiguration(Configuration config, PrintWriter errorStream) {
    	
    	// see if operation is present
    	if (requireNonEmptyProperty(OPERATION_PROP_NAME, config, errorStream)) return true;
    	
    	// check that the operation is supported  	
    	String opTypeName = SimpleProperties.loadString(config, OPERATION_PROP_NAME, null);
    	if (!FileOperationSupport.isOperationSupported(opTypeName)) {	
    		errorStream.println("The " + OPERATION_PROP_NAME + " property specified in this file, \"" + opTypeName + "\", is not supported.");
    		return true;
    	}
    	
    	// valid
 		return false;
        
    }
    
    /**
     * Gets the operation to check the UI of.
     */
    private final String getOperation() {
    	return opType.name().toLowerCase();
    }
    
	@Override
	public final void setConfiguration(Configuration config) {
		super.setConfiguration(config);
		opType = FileOperationSupport.getOperationType(SimpleProperties.loadString(getConfiguration(), OPERATION_PROP_NAME));
	}

    /**
     * The UI for this file operation shows when the file operation is in fact
     * supported by the file system and the user's permissions. 
     */
    public final boolean isTrue(Scope scope) {
    	return FileOperationSupport.shouldShowUI(scope, opType);
    }

}

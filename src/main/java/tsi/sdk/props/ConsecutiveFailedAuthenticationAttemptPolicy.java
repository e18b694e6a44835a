/*
 * Holds the policy for consecutive failed authentication attempts: whether it is enabled, after
 * how many failures it triggers, and which Action follows. It is persisted as the three short keys
 * "e", "n" and "a" through loadInstance and saveInstance. The fields are volatile, so values set
 * by a load are visible to getters on other threads. toString and saveInstance call action.name(),
 * so both need a successful load first; until then action is null.
 */
package tsi.sdk.props;

import com.bralatix.sdk.props.ComplexProperty;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.tractionsoftware.commons.util.ObjectsUtil;

public final class ConsecutiveFailedAuthenticationAttemptPolicy 
implements ComplexProperty {
    public enum Action {
        PREVENT_FURTHER_ATTEMPTS, DEACTIVATE_ACCOUNT;
    }
    
    private static final String PROP_NAME_ENABLED = "e";
    private static final String PROP_NAME_TRIGGER_NUMBER = "n";
    private static final String PROP_NAME_ACTION = "a";
    
    private volatile boolean enabled;
    private volatile int triggerNumber;
    private volatile Action action;
    
    @Override
    public final String toString() {
        final StringBuilder ret = new StringBuilder();
        ret.append("ConsecutiveFailedAuthenticationAttemptPolicy: [");
        ret.append("enabled: "); ret.append(this.enabled);
        ret.append("; trigger "); ret.append(this.triggerNumber);
        ret.append("; action "); ret.append(this.action.name());
        ret.append("]");
        return ret.toString();
    }
    
    @Override
    public final boolean loadInstance(GetProperty namespace) {
        // Integer.MIN_VALUE is a sentinel for a missing trigger value. In that case the load fails
        // before any field changes.
        int loadedTrigger = SimpleProperties.loadInt(namespace, PROP_NAME_TRIGGER_NUMBER, Integer.MIN_VALUE);
        if (loadedTrigger == Integer.MIN_VALUE) {
            return false;
        }
        // A trigger of zero or below is raised to 1; for example, -3 becomes 1.
        if (loadedTrigger <= 0) {
            loadedTrigger = 1;
        }
        // An unknown or missing action name fails the load, and all fields keep their old values.
        final Action loadedAction = ObjectsUtil.enumFromString(Action.class, SimpleProperties.loadString(namespace, PROP_NAME_ACTION, ""), null);
        if (loadedAction == null) {
            return false;
        }
        // Fields are assigned only after both the trigger and the action have passed their checks.
        triggerNumber = loadedTrigger;
        action = loadedAction;
        
        // A missing enabled flag loads as false.
        enabled = SimpleProperties.loadBoolean( namespace, PROP_NAME_ENABLED, false);
        return true;
    }
    
    @Override
    public final void saveInstance(GetPutProperty namespace) {
        SimpleProperties.saveBoolean(namespace, PROP_NAME_ENABLED, this.enabled);
        SimpleProperties.saveInt(namespace, PROP_NAME_TRIGGER_NUMBER, this.triggerNumber);
        // The enum name written here is what enumFromString parses back in loadInstance.
        SimpleProperties.saveString(namespace, PROP_NAME_ACTION, this.action.name());
    }
    
    public final boolean isEnabled() {
        return this.enabled;
    }
    
    public final Action getAction() {
        return this.action;
    }
    
    public final int getConsecutiveFailedAuthenticationAttemptTriggerNumber() {
        return this.triggerNumber;
    }

}

/*
 * Predicate over LabelInstance objects that asks the held security manager about each instance's
 * label name and returns the negation of checkReadLabelQ.
 */
package core.traction.sdk.iter;

import core.traction.sdk.LabelInstance;

import java.util.function.Predicate;

import tsi.sdk.TractionSecurityManager_;

public final class LabelInstanceLabelNameSeeFilter implements Predicate<LabelInstance>
{
    private final TractionSecurityManager_ security;
    
    public LabelInstanceLabelNameSeeFilter(TractionSecurityManager_ security)
    {
        this.security = security;
    }

    @Override
    public boolean test(LabelInstance data)
    {
        //user must have read permissions for the label name
        if(security.checkReadLabelQ( data.getLabelName() ))
        {
            return false;
        }
        
        return true;
    }
  
}

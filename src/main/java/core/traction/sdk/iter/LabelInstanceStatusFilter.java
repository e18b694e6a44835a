/*
 * Predicate over LabelInstance objects that is true only when a status set was given and the
 * instance's status is not in it.
 */
package core.traction.sdk.iter;

import core.traction.sdk.LabelInstance;

import java.util.Set;
import java.util.function.Predicate;

public final class LabelInstanceStatusFilter implements Predicate<LabelInstance>
{
    private final Set<Integer> includeStatuses;
    
    public LabelInstanceStatusFilter(Set<Integer> includeStatuses)
    {
        this.includeStatuses = includeStatuses;
    }

    @Override
    public final boolean test(LabelInstance data)
    {
        //without a status set no labels are filtered out
        if(includeStatuses == null)
        {
            return false;
        }
        
        // Example: with statuses {1, 2}, an instance with status 2 gives false and one with status
        // 3 gives true.
        if(includeStatuses.contains(data.getStatus()))
        {
            return false;
        }

        return true;
    }
    
}

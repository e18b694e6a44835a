/*
 * Flags label instances by whether their label name is a system name, according to the Include
 * value given at construction.
 */
package core.traction.sdk.iter;

import com.bralatix.sdk.iter.LabelIterator;

import core.traction.sdk.LabelInstance;

import java.util.function.Predicate;

public final class LabelInstanceLabelNameTypeFilter implements Predicate<LabelInstance>
{
    private final LabelIterator.Include include;
    
    public LabelInstanceLabelNameTypeFilter(LabelIterator.Include include)
    {
        this.include = include;
    }
    
    @Override
    public final boolean test(LabelInstance data)
    {
        switch(include)
        {
            // System keeps only system names by flagging every non-system one, and Normal does the
            // reverse.
            case System: return !data.getLabelName().isSystem();
            case Normal: return data.getLabelName().isSystem();
            // Any other Include value flags nothing, so every instance passes.
            default: return false;
        }
    }
    
}

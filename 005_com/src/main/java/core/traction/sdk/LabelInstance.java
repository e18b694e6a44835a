package core.traction.sdk;

import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.iter.HasLabelNameFilter;

import core.traction.journal.atom.LabelName_;

import java.util.function.Predicate;

/**
 * A generic label connection between an item and a name.
 */
public interface LabelInstance {

    public abstract AbstractItem<?> getItem();

    /**
     * Get the id of the connected label name.
     * 
     * @return the label name id
     */
    public abstract long getLabelNameId();

    /**
     * Get the label name
     * 
     * @return the label name
     */
    public abstract LabelName_ getLabelName();

    /**
     * Get the status of the label.
     * 
     * @return the status as a number
     */
    public abstract int getStatus();

    /**
     * Determine if the label can be seen
     * 
     * @return true if the label can be viewed, false if not
     */
    public abstract boolean canSee();

    /**
     * Determine if the label can be read
     * 
     * @return true if the label can be read, false if not
     */
    public abstract boolean canRead();

    /**
     * Selects label instances by whether their label name is normal or system; EITHER accepts
     * every instance, including ones whose label name is neither.
     */
    public enum BaseLabelTypeFilter implements Predicate<LabelInstance> {

        NORMAL(HasLabelNameFilter.createInstance(LabelInstance::getLabelName,
                LabelName::isNormal)),

        SYSTEM(HasLabelNameFilter.createInstance(LabelInstance::getLabelName,
                LabelName::isSystem)),

        EITHER(labelInstance -> true);

        private final Predicate<? super LabelInstance> filterImpl;

        /**
         * Maps a bucket to SYSTEM or NORMAL only, never EITHER, so a non-system bucket always
         * narrows to normal label names.
         */
        public final static BaseLabelTypeFilter forBucket(LabelNameBucket bucket) {
            if (bucket.isSystem()) {
                return SYSTEM;
            } else {
                return NORMAL;
            }
        }

        BaseLabelTypeFilter(Predicate<? super LabelInstance> filterImpl) {
            this.filterImpl = filterImpl;
        }

        @Override
        public final boolean test(LabelInstance t) {
            // Delegates to the predicate fixed at construction; test is final so every constant
            // behaves only through its stored predicate.
            return filterImpl.test(t);
        }

    }

}

/*
 * Filters users, projects or any HasBasicProperties object by active status. Each constant pairs
 * the required isActive value (null for no requirement) with an integer code that fromCode maps
 * back by its sign. Callers test a single boolean with matches, a single object through the
 * Predicate test, or wrap whole iterators. EITHER and iterators that are already empty are
 * returned unwrapped.
 */
package com.bralatix.sdk.util;

import com.bralatix.sdk.HasBasicProperties;
import com.bralatix.sdk.iter.FilteringProjectIterator;
import com.bralatix.sdk.iter.FilteringUserIterator;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.iter.UserIterator;

import java.util.function.Predicate;

/**
 * Tells how to handle the active status of items when filtering them: only
 * active ones, only inactive ones, or either.
 */
public enum ActiveStatusFilter implements Predicate<HasBasicProperties>
{
    ACTIVE(Boolean.TRUE, 1),
    INACTIVE(Boolean.FALSE, -1),
    EITHER(null, 0);


    /**
     * Only the sign counts: 5 gives ACTIVE, -3 gives INACTIVE and 0 gives EITHER, so every code
     * from getCode maps back to its own constant.
     */
    public static final ActiveStatusFilter fromCode(int code)
    {
        if (code > 0)
        {
            return ACTIVE;
        }
        else if (code < 0)
        {
            return INACTIVE;
        }
        else
        {
            return EITHER;
        }
    }


    //
    // impl
    //

    private final Boolean filterRequiredStatus;
    private final int statusCode;

    private ActiveStatusFilter(Boolean filterRequiredStatus, int statusCode)
    {
        this.filterRequiredStatus = filterRequiredStatus;
        this.statusCode = statusCode;
    }


    public final boolean matches(boolean active)
    {
        return switch (this)
        {
            case ACTIVE -> active;
            case INACTIVE -> !active;
            case EITHER -> true;
        };
    }


    public final int getCode()
    {
        return statusCode;
    }


    public final UserIterator getFilteredIterator(UserIterator iter)
    {
        if (filterRequiredStatus == null || !iter.hasNext())
        {
            return iter;
        }

        // The filtering iterator uses this constant as its predicate, so test decides which users
        // pass.
        return new FilteringUserIterator(iter, this);
    }


    public final ProjectIterator getFilteredIterator(ProjectIterator iter)
    {
        if (filterRequiredStatus == null || !iter.hasNext())
        {
            return iter;
        }

        return new FilteringProjectIterator(iter, this);
    }


    @Override
    public final boolean test(HasBasicProperties object)
    {
        // A null requirement, which only EITHER has, accepts every object without calling
        // isActive.
        if (filterRequiredStatus == null)
        {
            return true;
        }
        else if (filterRequiredStatus == object.isActive())
        {
            return true;
        }

        return false;
    }
}

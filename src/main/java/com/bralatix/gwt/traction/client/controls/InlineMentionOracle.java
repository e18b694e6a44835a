/*
 * User oracle for inline mentions whose result value is the user's handle. Queries lose one
 * leading "[" and one trailing "]", so "[jo]" searches for "jo".
 */
package com.bralatix.gwt.traction.client.controls;

import com.bralatix.gwt.traction.client.User;

public class InlineMentionOracle extends UserOracle
{
    @Override
    public String getResultValue(User contents)
    {
        return contents.getHandle();
    }
    
    @Override
    protected String getUseQueryString(String query)
    {
        if(query.startsWith("["))
        {
            query = query.substring(1);
        }
        if(query.endsWith("]"))
        {
            query = query.substring(0, query.length() - 1);
        }
        return query;
    }
}

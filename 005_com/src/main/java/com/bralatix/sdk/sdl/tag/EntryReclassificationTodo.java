package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

public class EntryReclassificationTodo extends EntryReclassificationDone
{
    public EntryReclassificationTodo(Configuration config)
    {
        super(config);
    }

    @Override
    protected String getMatchingName()
    {
        return "todo";
    }
}

package com.bralatix.sdk.sdl.tag;

public class EntryReclassificationTodo extends EntryReclassificationDone
{
    @Override
    protected String getMatchingName()
    {
        return "todo";
    }
}

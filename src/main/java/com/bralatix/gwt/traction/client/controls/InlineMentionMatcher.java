/*
 * Finds and replaces the @-mention word around the editor's cursor. A fragment starts at an @ that
 * begins the text or follows a break character, and it runs to the next break character.
 * getMatchingFragment returns the fragment without the @, and replaceFragment swaps the whole
 * @-word for the chosen value.
 */
package com.bralatix.gwt.traction.client.controls;

public class InlineMentionMatcher implements InlineSuggest.InlineTextMatcher 
{
    private boolean isBreakCharacter(char c)
    {
        switch(c)
        {
        case ' ':
        case '\t':
        case '\r':
        case '\n':
        case '<':
        case '>':
            return true;
        }
        return false;
    }
    
    private int findStartOfFragment(String text, int pos, char match)
    {
        final int len = text.length();
        if(pos > len)
        {
            return -1;
        }
        else if(len == 0)
        {
            return -1;
        }
        else if(pos == len || isBreakCharacter(text.charAt(pos)))
        {
            pos--;
        }
        int start = -1;
        for(int i = pos; i >= 0; i--)
        {
            final char cur = text.charAt(i);
            if(isBreakCharacter(cur))
            {
                break;
            }
            else if(cur == match && (i == 0 || isBreakCharacter(text.charAt(i-1))))
            {
                start = i;
                break;
            }
        }
        return start;
    }
    
    private int findEndOfFragment(String text, int pos)
    {
        int end = text.length();
        for(int i = pos; i < end; i++)
        {
            if(isBreakCharacter(text.charAt(i)))
            {
                end = i;
                break;
            }
        }
        return end;
    }

    @Override
    public void replaceFragment(HasTextEditing editor, String value)
    {
        final char c = '@';
        final String text = editor.getText();
        final int pos = editor.getCursorPos();

        int start = findStartOfFragment(text, pos, c);
        int end = findEndOfFragment(text, pos);
        
        // Without a mention at the cursor, the value is appended at the end of the text.
        if(start < 0 || end < start)
        {
            System.err.println("Didn't find a place to put the value. Adding it to the end.");
            start = text.length();
            end = start;
        }
        
        // Continuing the example, value "@bob" with end 6 gives "hi @bob x". No space is added
        // because one already follows, and the cursor moves to 3+4+1=8.
        String newtext = text.substring(0, start) + value;
        if(end < text.length())
        {
            if(text.charAt(end) != ' ')
            {
                newtext += " ";
            }
            newtext += text.substring(end);
        }
        else
        {
            newtext += " ";
        }
        editor.setText(newtext);
        editor.setCursorPos(start + value.length() + 1);
    }

    @Override
    public String getMatchingFragment(HasTextEditing editor)
    {
        final char c = '@';
        final String text = editor.getText();
        final int pos = editor.getCursorPos();
        final int start = findStartOfFragment(text, pos, c);
        final int end = findEndOfFragment(text, pos);
        if(start < 0 || start >= end)
        {
            System.err.println("No fragment at [" + start + "," + end + ")");
            return null;
        }
        String fragment = text.substring(start + 1, end);
        System.err.println("Found fragment at [" + start + "," + end + ") => " + fragment);
        return fragment;
    }
}

/*
 * A swimlane on a board, either the board's default swimlane or a normal swimlane backed by its
 * own swimlane entry. The default swimlane has no entry and takes its title from the board.
 * Instances come only from the two factory methods. isValid decides whether toString and
 * getDisplayName show the title or "Invalid Swimlane". Equality and hashing use the board, type
 * and entry together, so two default swimlanes of the same board are equal.
 */
package com.bralatix.kanban;

import com.bralatix.sdk.Entry;

import java.util.Objects;

public class Swimlane
    implements KanbanObject
{
    private final Board board;
    private final SwimlaneType type;
    private final Entry swimlaneEntry;


    /**
     * The default swimlane carries a null entry; isValid accepts that only for this type.
     */
    public static final Swimlane createDefaultInstance(Board board)
    {
        return new Swimlane(board, SwimlaneType.DEFAULT, null);
    }


    public static final Swimlane createInstance(Board board, Entry entry)
    {
        return new Swimlane(board, SwimlaneType.NORMAL, entry);
    }


    private Swimlane(
        Board board,
        SwimlaneType type,
        Entry swimlaneEntry)
    {
        this.board = board;
        this.type = type;
        this.swimlaneEntry = swimlaneEntry;
    }


    @Override
    public final String toString()
    {
        // Checking validity first prevents a normal swimlane built with a null entry from being
        // dereferenced.
        if (isValid())
        {
            if (type == SwimlaneType.DEFAULT)
            {
                return "Swimlane: " + board.getDefaultSwimlaneTitle();
            }
            return "Swimlane: " + swimlaneEntry.getTitleText();
        }
        return "Invalid Swimlane";
    }


    @Override
    public final boolean equals(Object other)
    {
        if (!(other instanceof Swimlane))
        {
            return false;
        }
        Swimlane otherSwimlane = (Swimlane)other;
        if ((Objects.equals(this.board, otherSwimlane.board))
            && (this.type == otherSwimlane.type)
            && (Objects.equals(this.swimlaneEntry, otherSwimlane.swimlaneEntry)))
        {
            return true;
        }
        return false;
    }


    @Override
    public final int hashCode()
    {
        return Objects.hash(
            this.board,
            this.type,
            this.swimlaneEntry);
    }


    @Override
    public final boolean isValid()
    {
        // An invalid board makes every swimlane on it invalid, whatever the swimlane's type or
        // entry.
        if (!board.isValid())
        {
            return false;
        }
        if (SwimlaneType.DEFAULT == type)
        {
            return true;
        }
        if (swimlaneEntry == null)
        {
            return false;
        }
        return true;
    }


    @Override
    public final String getDisplayName()
    {
        // Follows the same rules as toString, without the "Swimlane: " prefix.
        if (isValid())
        {
            if (type == SwimlaneType.DEFAULT)
            {
                return board.getDefaultSwimlaneTitle();
            }
            return swimlaneEntry.getTitleText();
        }
        return "Invalid Swimlane";
    }


    public final Board getBoard()
    {
        return board;
    }


    public final SwimlaneType getType()
    {
        return type;
    }


    public final Entry getSwimlaneEntry()
    {
        return swimlaneEntry;
    }
}

/*
 * Signals that a personal draft entry no longer exists and carries the missing draft's id along
 * with the message.
 */
package com.bralatix.gwt.traction.client;

/**
 * Exception thrown when draft entry no longer exists.
 */
public class NoSuchPersonalDraftException extends GwtTractionException
{
    private static final long serialVersionUID = 579953384239066995L;

    /**
     * Set only by the two-argument constructor; it stays null after the no-argument one.
     */
    public String draftId;
    
    public NoSuchPersonalDraftException()
    {
        super();
    }

    public NoSuchPersonalDraftException(String message, String draftId)
    {
        super(message);
        this.draftId = draftId;
    }
}

package com.bralatix.sdk.edit;

/**
 * Thrown when a record is submitted a second time.
 */
public class AlreadySubmittedException extends SubmitException {

    private static final long serialVersionUID = 5200874414129553960L;

    public AlreadySubmittedException() {
        super("This record has already been submitted.");
    }
}

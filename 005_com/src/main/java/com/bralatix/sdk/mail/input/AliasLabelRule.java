/*
 * Read-only pairing of a recipient with a label.
 */
package com.bralatix.sdk.mail.input;

public interface AliasLabelRule {

    public String getRecipient();
    
    public String getLabel();
}

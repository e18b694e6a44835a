/*
 * Holds the user-agent property key that InsertLabel reads to print dialog styles.
 */
package com.bralatix.view.modern;

public class ModernDialogs
{
    public final static String UA_PROP_NAME_STYLES =  "modern_dialog_styles";
}

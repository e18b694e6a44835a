/*
 * Defines a read-write string display property for implementing classes to expose.
 */
package com.bralatix.gwt.traction.client;

public interface HasDisplay {
    public String getDisplay();
    public void setDisplay(String display);
}

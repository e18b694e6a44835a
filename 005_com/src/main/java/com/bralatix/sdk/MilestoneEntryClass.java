/*
 * Entry class that inherits everything from PMEntryClass, including its project-management
 * authoring check.
 */
package com.bralatix.sdk;

public class MilestoneEntryClass extends PMEntryClass {
}

/*
 * Kinds of swimlane; only NORMAL swimlanes pair with columns.
 */
package com.bralatix.kanban;

public enum SwimlaneType {
    DEFAULT,
    NORMAL
}

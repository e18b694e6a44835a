/*
 * Plain StackedEntryFormat subtype, used as the recent entries portlet's format.
 */
package com.bralatix.portlet;

import com.bralatix.sdk.view.StackedEntryFormat;

class RecentEntryFormat
extends StackedEntryFormat
{
}

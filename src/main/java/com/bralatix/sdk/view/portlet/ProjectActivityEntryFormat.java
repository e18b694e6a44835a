package com.bralatix.sdk.view.portlet;

import com.bralatix.sdk.view.StackedEntryFormat;

//
// Entry format used by ProjectActivityPortlet for its per-project
// journal requests.

class ProjectActivityEntryFormat extends StackedEntryFormat {}

/*
 * Holds an Entry and an Attachment together in two public fields.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.Entry;

class AttachData
{
    public Entry msg;

    public Attachment attachment;
}

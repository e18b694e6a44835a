/*
 * Checks that MediaTokenMigration.newRs turns a media type, attachment data and an option map into
 * one token string. The expected strings give the order: type, @ with the attachment id, width x
 * height, then each option as key='value' in the map's insertion order.
 */
package tsi.util;

import com.google.common.collect.ImmutableMap;

import junit.framework.TestCase;

import tsi.rs.RsMediaData;
import tsi.rs.RsProjectEntryID;

public final class TestMediaTokenMigration extends TestCase
{
    /**
     * Builds media data pointing at an attachment with the given id and size.
     */
    private static final RsMediaData mediaDataForAttachment(int id, int width, int height)
    {
        RsMediaData data = new RsMediaData();
        data.attach = new RsProjectEntryID();
        // entry type for an attachment
        data.attach.type = 2;
        data.attach.id = id;
        data.width = width;
        data.height = height;

        return data;
    }

    public void test_newRs1()
    {
        assertEquals(
            "/token quicktime @1 640x480 align='right' autoplay='true'",
            MediaTokenMigration.newRs(
                "quicktime", mediaDataForAttachment(1, 640, 480),
                ImmutableMap.of("align", "right", "autoplay", "true")));
    }

    public void test_newRs2()
    {
        // With zero width and height, the expected token has no size part.
        assertEquals(
            "/token windowsmedia @6 align='right'",
            MediaTokenMigration.newRs(
                "windowsmedia", mediaDataForAttachment(6, 0, 0),
                ImmutableMap.of("align", "right")));
    }
}

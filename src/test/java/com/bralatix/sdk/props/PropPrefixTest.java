package com.bralatix.sdk.props;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

/** A store seen through a prefix: names with the prefix and its separator reach the store without them. */
class PropPrefixTest {

    /** A name that does not begin with the prefix reaches the store as it is, not with its first characters cut off. */
    @Test
    void nameWithoutThePrefixIsKept() {
        MapPropertyStore store = new MapPropertyStore("global", new HashMap<>());
        PropStore spacemgr = store.addPrefix("spacemgr");
        spacemgr.putProperty("spacemgr_port", "80");
        spacemgr.putProperty("mail_server", "example");
        assertEquals("80", store.getProperty("port"));
        assertEquals("example", store.getProperty("mail_server"));
    }
}

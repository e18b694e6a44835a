/*
 * Builds a principal search box through static factories, which by default supply a new
 * PrincipalOracle and principal search options. The constructor is private, so the factories are
 * the only entry points. getPrincipalOracle exposes the oracle so callers can set the user, group
 * and type filters.
 */
package com.bralatix.gwt.traction.client.controls;

import com.bralatix.gwt.traction.client.Principal;

public class PrincipalSearch extends SimpleSuggestBox<Principal, PrincipalOracle> {
    public static PrincipalSearch createDefaultInstance() {
        return createInstanceWithDefaultOptions(new PrincipalOracle());
    }

    public static PrincipalSearch createInstanceWithDefaultOptions(PrincipalOracle oracle) {
        return createInstance(oracle, SimpleSuggestBoxFactory.getOptionsForPrincipalSearch(null));
    }

    public static PrincipalSearch createInstance(PrincipalOracle oracle, SimpleSuggestBoxOptions options) {
        return new PrincipalSearch(oracle, options);
    }

    /**
     * Both arguments pass through unchanged, with no null defaults applied here.
     */
    private PrincipalSearch(PrincipalOracle oracle, SimpleSuggestBoxOptions options) {
        super(oracle, options);
    }

    public PrincipalOracle getPrincipalOracle() {
        return oracle;
    }
}

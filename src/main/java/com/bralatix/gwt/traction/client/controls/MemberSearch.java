package com.bralatix.gwt.traction.client.controls;

import com.bralatix.gwt.traction.client.User;

/**
 * The main wrapper for a member (user) search box, which supports entire user search,
 * project member search, goal member (assignee) search, and/or invitation of
 * new users.
 */
public final class MemberSearch extends SimpleSuggestBox<User, MemberOracle> {

    /** Create an instance with the specified configuration and default search options.
     *
     * @param requireEmailAddress Whether to require an e-mail address for synthetic suggestions; also
     * requires an e-mail address for the minimum search length.
     *
     * @param searchOtherEmailAddresses Whether to search for secondary e-mail address matches.
     *
     * @return A ready-to-use instance.
     *
     * Only create instances with this static factory, do not use the constructor.
     */
    public static final MemberSearch createDefaultInstance(boolean requireEmailAddress, boolean searchOtherEmailAddresses) {
      // The two flags are fixed in the oracle for its lifetime only for requireEmailAddress; the
      // other can be changed later on the oracle.
      return createInstanceWithDefaultOptions(new MemberOracle(requireEmailAddress, searchOtherEmailAddresses));
    }

    /** Create an instance with the specified oracle and default options.
     *
     *  @param oracle The oracle to use, or null for a default oracle.
     *  @return A ready-to-use instance.
     *
     *  Only create instances with this static factory, do not use the constructor.
     */
    public static final MemberSearch createInstanceWithDefaultOptions(MemberOracle oracle) {
        // Passing null to the options factory asks for its defaults; a null oracle still gets
        // replaced in the constructor.
        return createInstance(oracle, SimpleSuggestBoxFactory.getOptionsForMemberSearch(null));
    }

    /** Create a new instance with the specified components.
     *
     * @param oracle Oracle to use for search, or null for a default oracle.
     * @param options Options to use for the suggest box layer, or null for the default options.
     * @return A ready-to-use instance. Calling its suggest box's <code>setFocus(true)</code> is sufficient to give it keyboard focus.
     *
     * Only create instances with this static factory, do not use the constructor.
     */
    public static final MemberSearch createInstance(MemberOracle oracle, SimpleSuggestBoxOptions options) {
      return new MemberSearch(oracle, options);
    }

    /**
     * Null arguments are replaced by defaults; the default oracle does not require an e-mail
     * address and does search other addresses.
     */
    private MemberSearch(MemberOracle oracle, SimpleSuggestBoxOptions options) {
        super(
            oracle == null ? new MemberOracle(false, true) : oracle,
            options == null ? SimpleSuggestBoxFactory.getOptionsForMemberSearch(null) : options
        );
    }
}

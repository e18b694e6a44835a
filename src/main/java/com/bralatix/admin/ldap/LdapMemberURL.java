package com.bralatix.admin.ldap;

import com.bralatix.sdk.util.UrlUtil;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.directory.SearchControls;

import org.apache.commons.lang3.StringUtils;

/**
 * Represents an RFC2255 ldap: URL (but without the LDAP server name).
 */
public final class LdapMemberURL
{
    /**
     * Matching is exact and case-sensitive; "base", null and any other word map to OBJECT_SCOPE.
     */
    private static final int javaScopeCode(String str)
    {
        return switch(str)
        {
            case "one" -> SearchControls.ONELEVEL_SCOPE;
            case "sub" -> SearchControls.SUBTREE_SCOPE;
            case null, default -> SearchControls.OBJECT_SCOPE;
        };
    }

    /**
     * The patterns are tried in this order because each later one also matches strings meant for
     * an earlier one; the fourth group of EXT_SYNTAX holds extensions and is dropped.
     */
    private static final Pattern EXT_SYNTAX = Pattern.compile("ldap:///(.*)\\?\\?(.*)\\?(.*)\\?(.*)");
    private static final Pattern FULL_SYNTAX = Pattern.compile("ldap:///(.*)\\?\\?(.*)\\?(.*)");
    private static final Pattern PART_SYNTAX = Pattern.compile("ldap:///(.*)\\?\\?(.*)");
    private static final Pattern BASE_SYNTAX = Pattern.compile("ldap:///(.*)");

    public static final LdapMemberURL createInstance(
        LdapConfig ldapConfig,
        String url)
    {
        Matcher extMatcher = EXT_SYNTAX.matcher(url);
        if(extMatcher.find()) return createInstance(url, extMatcher.group(1), extMatcher.group(2), extMatcher.group(3));
        Matcher fullMatcher = FULL_SYNTAX.matcher(url);
        if(fullMatcher.find()) return createInstance(url, fullMatcher.group(1), fullMatcher.group(2), fullMatcher.group(3));
        Matcher partMatcher = PART_SYNTAX.matcher(url);
        // With no filter part, the filter becomes a presence test on the configured object-class
        // attribute.
        if(partMatcher.find()) return createInstance(url, partMatcher.group(1), partMatcher.group(2), objectClassFilter(ldapConfig.getObjectClassKey()));
        Matcher baseMatcher = BASE_SYNTAX.matcher(url);
        // With only a base, the search reads that one entry at object scope with the default
        // filter.
        if(baseMatcher.find()) return createInstance(url, baseMatcher.group(1), SearchControls.OBJECT_SCOPE, objectClassFilter(ldapConfig.getObjectClassKey()));
        return createInstanceUnrecognized(url);
    }

    private static final LdapMemberURL createInstance(String url, String base, String scopeSpec, String filter)
    {
        return createInstance(url, base, javaScopeCode(scopeSpec), filter);
    }

    /**
     * Base and filter are URL-decoded here; the scope is already a number and is passed as is.
     */
    private static final LdapMemberURL createInstance(String url, String base, int scope, String filter)
    {
        return new LdapMemberURL(
                url,
                true,
                UrlUtil.getUrlDecoded(base),
                scope,
                UrlUtil.getUrlDecoded(filter));
    }

    private static final LdapMemberURL createInstanceUnrecognized(String url)
    {
        // Scope -1 and null parts mark a string that matched no pattern.
        return new LdapMemberURL(
                url,
                false,
                null,
                -1,
                null);
    }

    private static final String objectClassFilter(String objectClassKey)
    {
        // For key K this yields "(K=*)", which matches every entry that has that attribute.
        return '(' + objectClassKey + "=*)";
    }

    private final String suppliedUrl;
    private final String base;
    private final int scope;
    private final String filter;
    private final boolean recognizedPattern;

    private LdapMemberURL(
            String suppliedUrl,
            boolean recognizedPattern,
            String base,
            int scope,
            String filter)
    {
        super();
        this.suppliedUrl = suppliedUrl;
        this.recognizedPattern = recognizedPattern;
        this.base = base;
        this.scope = scope;
        this.filter = filter;
    }

    @Override
    public final boolean equals(Object other)
    {
        // suppliedUrl is left out, so two spellings that decode to the same search compare equal,
        // and hashCode uses the same four fields to stay consistent.
        if(other instanceof LdapMemberURL otherUrl)
        {
            if(this.recognizedPattern != otherUrl.recognizedPattern) return false;
            if(!Objects.equals(this.base, otherUrl.base)) return false;
            if(this.scope != otherUrl.scope) return false;
            if(!Objects.equals(this.filter, otherUrl.filter)) return false;
            return true;
        }
        else return false;
    }

    @Override
    public final int hashCode()
    {
        return Objects.hash(
                this.recognizedPattern,
                this.base,
                this.scope,
                this.filter);
    }

    @Override
    public final String toString()
    {
        return suppliedUrl;
    }

    public final boolean isValid()
    {
        return recognizedPattern && StringUtils.isNotBlank(base);
    }

    public final String getSearchBase()
    {
        return base;
    }

    public final int getSearchScope()
    {
        return scope;
    }

    public String getSearchFilter()
    {
        return filter;
    }
}

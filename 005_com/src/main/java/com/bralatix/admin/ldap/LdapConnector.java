package com.bralatix.admin.ldap;

import com.google.common.annotations.Beta;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.bralatix.admin.x509LoginManager;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.ClientCertificate;
import com.bralatix.sdk.admin.EmailCompletion;
import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.admin.LookupOptions;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.MultiTimer;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.log.DebugWriter;
import com.bralatix.sdk.util.meter.Meter;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.admin.principal.LdapData;
import tsi.sdk.admin.principal.PrincipalUtil;

/**
 * Performs query operations on an LDAP server through the
 * {@linkplain LdapInterface low-level interface} associated with
 * the {@linkplain LdapConfig configuration}.
 * 
 */
public class LdapConnector
{ 
   
   /**
    * Encapsulates the basic attributes of a single query operation and
    * implements custom
    * {@linkplain java.lang.Object#toString() string representation} behavior.
    * 
    * @param <Q>
    *        Type of the primary query argument (for example {@link String}).
    * @param <R>
    *        Type of the result of the operation.
    */
   private abstract class AbstractQueryOperation<Q, R> implements AutoCloseable
   {
      
      /**
       * Initializes the query operation.
       * 
       * @param operationName
       *        {@linkplain #toString() string representation}
       * @param attributeNames
       *        Names of the attributes to be included in the results. This
       *        array can include references to the
       *        {@linkplain LdapSpecialAttributes} constants.
       * @param query
       *        Primary query argument, for example a filter expression
       *        or a member URL.
       * @param filterArgs
       *        Filter arguments to substitute into a filter expression.
       * @param options
       *        {@linkplain LdapQueryOption Query Options} to use on this
       *        operation.
       * @param meter
       *        duration meter for this operation.
       */
      private AbstractQueryOperation( final String operationName, final String[] attributeNames,
             final Q query, final List<? extends LdapQueryFilterArgument> filterArgs,
             final Set<LdapQueryOption> options, final Meter meter )
      {
         // Fields are assigned before the timer starts because the start log message reads
         // debugName, query, filterArgs and attributeNames.
         this.debugName = operationName;
         this.attributeNames = attributeNames;
         this.query = query;
         this.filterArgs = filterArgs;
         this.options = options;
         
         // The timer starts during construction, so every operation must be closed
         // (try-with-resources) or it keeps running; on stop, the duration is checked against the
         // configured too-long threshold using this operation's debug writer.
         this.runningTimer = MultiTimer.forTimers( meter.getTimer(), Debug.extidentity.getTimer( this::getLogMessage ) )
                                       .start( duration -> checkQueryOperationDuration( this, debugWriter(), duration ) );
      }
      
      
      /**
       * Returns the debugging message for an end-to-end timing.
       * 
       * @param start
       *        whether to get the debug message for the start or end of
       *        the timing.
       * @return debug message
       */
      private final String getLogMessage( final boolean start )
      {
         final String retval;
         if ( start )
         {
            retval = "LdapConnector " + debugName + ' ' + "query=" + query + ' ' + "filterArgs=" + filterArgs + ' '
                     + "attributeNames=" + Arrays.toString( attributeNames );
         }
         else
         {
            // The end message is built after the operation finishes, so it reflects the result set
            // by the connector; if close() runs before a result is stored, this shows the
            // subclass's empty-result text.
            retval = "LdapConnector " + debugName + " finished: " + toResultDebugString();
         }
         return retval;
      }


      /**
       * Returns the appropriate debugging writer for logging the
       * timing for this operation. The default is {@link Debug#extidentity}
       * but this method can be overridden by subclasses.
       * 
       * @return appropriate debugging writer. The default is
       *         {@link Debug#extidentity}
       */
      protected DebugWriter debugWriter()
      {
         return Debug.extidentity;
      }


      /**
       * Returns a debugging string that shows the result of the query
       * operation. Subclasses must provide their own implementations.
       * 
       * @return result debugging string
       */
      protected abstract String toResultDebugString();
      
      
      /**
       * {@inheritDoc}
       * If this operation is still running when this method
       * is called, then it is stopped.
       * 
       * @see #runningTimer
       */
      @Override
      public final void close()
      {
         // Null check makes close() idempotent: the timer is stopped once and later calls do
         // nothing.
         if ( runningTimer != null )
         {
            IOUtil.close( runningTimer );
            runningTimer = null;
         }
      }
      
      
      /**
       * Returns a string representation of the query operation to display
       * in debugging output, built from the contents of the initialization
       * parameters.
       * 
       * @return string representation
       */
      @Override
      public final String toString()
      {
         final StringBuilder ret = new StringBuilder( 200 );
         ret.append( debugName );
         if ( query != null )
         {
            ret.append( ' ' ).append( query );
            // Filter arguments are shown only when a query is present; null entries in the list
            // are skipped by the joiner.
            if ( !CollectionsUtil.isNullOrEmpty( filterArgs ) )
            {
               ret.append( " (" );
               StringUtil.getNullSkippingJoiner( ',' ).appendTo( ret, filterArgs );
               ret.append( ')' );
            }
         }
         return ret.toString();
      }
      
      
      /**
       * Descriptive name of the operation, for example
       * "<code>findAttributes general</code>".
       * See {@link #toString()} for more information.
       */
      public final String debugName;
      
      
      /**
       * Names of the attributes to be included in the results. This
       * array can include references to the
       * {@linkplain LdapSpecialAttributes} constants.
       */
      public final String[] attributeNames;
      
      
      /**
       * Primary query argument, for example a filter expression
       * or a member URL.
       */
      public final Q query;

      
      /**
       * Filter arguments to substitute into a filter expression.
       */
      public final List<? extends LdapQueryFilterArgument> filterArgs;
      
      
      /**
       * {@linkplain LdapQueryOption Query Options} associated with this
       * operation.
       */
      public final Set<LdapQueryOption> options;
      
      
      /**
       * Result of this operation, set by the {@linkplain LdapConnector}.
       */
      public R result;
      
      
      /**
       * Running timer for this operation.
       * 
       * @see #close()
       * @see #getLogMessage(boolean)
       */
      private Resource /* @Nullable */ runningTimer;
   }
   

   /**
    * Extends {@linkplain AbstractQueryOperation}
    * to provide a concrete implementation for operations that
    * find Attributes and provide implementation details.
    */
   private abstract class AbstractFindAttributesOperation extends AbstractQueryOperation<String, LdapAttributes[]>
   {
      private AbstractFindAttributesOperation( final String findAttributesDebugName,
             final String[] attributeNames, final String filterExpr,
             final List<? extends LdapQueryFilterArgument> filterArgs,
             final Set<LdapQueryOption> options, final Meter meter )
      {
         // Example: a debug name of "general" gives the operation name "findAttributes general".
         super( "findAttributes " + findAttributesDebugName, attributeNames, filterExpr, filterArgs, options, meter );
      }
      
      
      @Override
      protected final String toResultDebugString()
      {
         return Arrays.toString( result );
      }
   }
   

   /**
    * Encapsulates all the parameters related to finding
    * Directory entries that match a search string.
    * Special string representation for logging.
    */
   private final class LookupOperation extends AbstractFindAttributesOperation
   {
      /**
       * Initializes the lookup operation with the specified parameters.
       * 
       * @param lookupTypeDebugName
       *        prefix for {@linkplain #toString() string representation}
       * @param attributeNames
       *        Names of the attributes to be included in the results. This
       *        array can include references to the
       *        {@linkplain LdapSpecialAttributes} constants.
       * @param filterExpr
       *        Filter expression to evaluate. The search string is passed
       *        as the <code>search</code> filter argument instead of being
       *        written into this expression.
       * @param search
       *        Search expression to filter against the system.
       */
      private LookupOperation( final String lookupTypeDebugName, final String[] attributeNames,
             final String filterExpr, final String search, final Meter meter )
      {
         // The search string is passed as the "search" filter argument rather than written into
         // the filter expression, and no query options are used. Example: "user" gives
         // "findAttributes user lookup".
         super( lookupTypeDebugName + " lookup", attributeNames, filterExpr,
                ImmutableList.of( new SimplestLdapQueryFilterArgument( "search", search ) ),
                null, meter );
      }
      
      
      @Override
      protected final DebugWriter debugWriter()
      {
         // Lookups log their timing to the lookup writer instead of the default extidentity
         // writer.
         return Debug.lookup;
      }
   }
   

   /**
    * Encapsulates all the parameters related to finding
    * Directory entries that match a filter expression.
    */
   private final class FindAttributesOperation extends AbstractFindAttributesOperation
   {
      public FindAttributesOperation( final String findAttributesDebugName, final String[] attributes,
             final String filterExpr,
             final List<? extends LdapQueryFilterArgument> filterArgs,
             final Set<LdapQueryOption> options,
             final int maxResults, final Meter meter )
      {
         super( findAttributesDebugName, attributes, filterExpr, filterArgs,
                options, meter );
         
         // A value of -1 means no maximum, as passed by the overloads without a limit.
         this.maxResults = maxResults;
      }
      
      
      /**
       * Maximum number of entries to retrieve from the server.
       */
      public final int maxResults;
   }
   
   
   /**
    * Encapsulates all the parameters related to finding
    * Directory entries that make up the members of a group
    * as defined by a {@linkplain LdapMemberURL}.
    */
   private final class DynamicGroupMembersQueryOperation extends AbstractQueryOperation<LdapMemberURL, LdapAttributes[]>
   {
      private DynamicGroupMembersQueryOperation( final LdapMemberURL url, final String[] attributeNames,
             final Set<LdapQueryOption> options )
      {
         // Dynamic group queries have no filter arguments; the member URL itself is the query.
         super( "Dynamic group members lookup", attributeNames, url, null, options, Meter.ldapGetDynamicGroupMembers );
      }


      @Override
      protected final String toResultDebugString()
      {
         return Arrays.toString( result );
      }
   }
   
   
   /**
    * Encapsulates all the parameters related to finding
    * a single directory entry that matches a filter expression.
    */
   private final class FindAttributesSingleOperation extends AbstractQueryOperation<String, LdapAttributes>
   {
      /**
       * @see AbstractQueryOperation#AbstractQueryOperation(String, String[], Object , List, Set, Meter)
       */
      private FindAttributesSingleOperation( final String objectId, final String[] attributeNames,
             final String filterExpr, final List<? extends LdapQueryFilterArgument> filterArgs,
             final Set<LdapQueryOption> options )
      {
         super( "findAttributesSingle for " + objectId, attributeNames, filterExpr, filterArgs, options, Meter.ldapFindAttributesSingle );
         this.objectId = objectId;
      }
         

      @Override
      protected final String toResultDebugString()
      {
         return Objects.toString( result, "[no result]" );
      }
      
      
      /**
       * Object identifier to search for within the LDAP Directory.
       */
      public final String objectId;
   }
   
   
   /**
    * Encapsulates all the parameters related to loading
    * all the values of a single attribute of a Directory entry.
    * The result is the number of values added.
    */
   private final class GetAttributeByRangeOperation extends AbstractQueryOperation<String, Integer>
   {
      /**
       * @see AbstractQueryOperation#AbstractQueryOperation(String, String[], Object , List, Set, Meter)
       */
      private GetAttributeByRangeOperation( final String distinguishedName, final String attributeName,
             final Set<LdapQueryOption> options, final Collection<Object> results )
      {
         // The single attribute name is wrapped in an array so the shared fields hold it; the
         // query is null, so toString() shows only the debug name.
         super( "getAttributeByRange for " + distinguishedName, new String[] { attributeName }, null, null, options, Meter.ldapGetAttributeByRange );
         this.distinguishedName = distinguishedName;
         this.results = results;
      }
         

      @Override
      protected final String toResultDebugString()
      {
         String s;
         // The result is unboxed here, so this must run only after the connector has set it; a
         // null result would throw.
         switch ( result )
         {
            case 0 :
               s = "[no results]";
               break;
            case 1 :
               s = "1 result";
               break;
            default :
               s = result + " results";
               break;
         }
         return s;
      }
      
      
      /**
       * Distinguished name of the LDAP Directory Object to load attributes on.
       */
      private final String distinguishedName;
      
      
      /**
       * Collection to store the retrieved values in.
       */
      private final Collection<Object> results;
   }
   
   
   private final class GetAttributesOfOperation extends AbstractQueryOperation<String, LdapAttributes>
   {
      /**
       * @see AbstractQueryOperation#AbstractQueryOperation(String, String[], Object, List, Set, Meter)
       */
      private GetAttributesOfOperation( final String distinguishedName, final String[] attributeNames,
             final Set<LdapQueryOption> options )
      {
         super( "getAttributesOf for " + distinguishedName, attributeNames, null, null, options, Meter.ldapGetAttributesOf );
         this.distinguishedName = distinguishedName;
      }

      
      @Override
      protected String toResultDebugString()
      {
         return Objects.toString( result, "[no result]" );
      }


      public final String distinguishedName;
   }
   
   
   protected LdapConnector( final LdapConfig ldapConfig, final LdapInterface ldapInterface )
   {
      this.ldapConfig = ldapConfig;
      this.ldapInterface = ldapInterface;
   }
   

   /**
    * Checks the credentials of the specified user name/password combination.
    * How the password is checked depends on the {@linkplain LdapConfig
    * configured authentication}.
    * 
    * @param user
    *           user name.
    * @param pw
    *           password from the client.
    */
   public void checkPassword( final String user, final char[] pw )
   {
      try ( final Resource runningTimer = Meter.ldapCheckPassword.getTimer().start() )
      {
         // Admin checking is used only when admin authentication is configured and checking as the
         // user is not requested; otherwise the user's own credentials are used to bind.
         if ( ldapConfig.getAuthentication() != null && !ldapConfig.getCheckPasswordAsUser() )
         {
            checkPasswordAsAdmin( user, pw );
         }
         else
         {
            checkPasswordAsUser( user, pw );
         }
      }
   }
   
   
   /**
    * Reports statistical information about the number and type of LDAP queries
    * that have been performed against this LDAP server.
    * 
    * @return statistical information about the queries made against this LDAP
    *         server.
    */
   @Beta
   public LdapQueryStats getLdapQueryStats()
   {
      return ldapInterface.getQueryStats();
   }
   
   
   /**
    * Checks the password of the specified user using the administrator
    * credentials on the {@link LdapConfig}.
    * 
    * @param user
    *           user name.
    * @param pw
    *           password from the client.
    */
   public void checkPasswordAsAdmin( final String user, final char[] pw )
   {
      ldapInterface.checkPasswordAsAdmin( user, pw );
   }
   
   
   /**
    * Checks the password of the specified user by connecting as that user.
    * 
    * @param user
    *           user name.
    * @param pw
    *           password from the client.
    */
   public void checkPasswordAsUser( final String user, final char[] pw )
   {
      ldapInterface.checkPasswordAsUser( user, pw );
   }

   
   /**
    * Check that the provided client certificate matches one configured in ldap.
    * If so, return the LdapAttributes of the first matching entry.
    * 
    * @param login
    *           login context for the caller
    * 
    * @return LdapAttributes of a certificate match that the user owns, or null
    *         if no match is found.
    */
   public /* @Nullable */ LdapAttributes findCertificateMatch( final Login<?> login )
   {
      // no client certificate
      final ClientCertificate loginCert = login.getClientCertificate();
      if ( loginCert == null )
      {
         return null;
      }
      
      // no certificate provided to match
      final X509Certificate[] clientCerts = loginCert.getJavaCertificateChain();
      // A present certificate with an empty chain is treated as no certificate.
      if ( clientCerts.length == 0 )
      {
         return null;
      }
      // use the first, client identity
      final X509Certificate clientCert = clientCerts[0];
      
      // get the search attributes from the configuration
      final String[] attributeNames = ldapConfig.getAttributesForVerifyCertificate();
      
      // search expression from the configuration, using the subjectDN from the cert
      final String searchExpr =  ldapConfig.getCertificateSearch();
      // The subject DN is substituted into the configured search template, so the filter is passed
      // with no separate filter arguments.
      final String filterExpr = x509LoginManager.convertTokens( searchExpr, loginCert.getSubjectDN() );
      
      // search for all possibilities ..
      final LdapAttributes[] attributes = findAttributes( filterExpr, /*filterArgs*/null, attributeNames );
      if ( attributes == null )
      {
         return null;
      }

      // Several matching entries are only logged; each is checked in order and the first that
      // holds the exact certificate wins.
      if ( attributes.length > 1 )
      {
         Debug.extidentity.println( "verifyCertificate: ", attributes.length, " match" );
      }

      // look through the entries for one holding this certificate
      for ( final LdapAttributes attr : attributes )
      {
         if ( hasMatchingCertificate( clientCert, attr ) )
         {
            return attr;
         }
      }

      // no entry holds this certificate
      return null;
   }
   
   
   private final boolean hasMatchingCertificate( final X509Certificate clientCert, final LdapAttributes attr )
   {
      // An entry without the configured certificate attribute never matches.
      final Attribute userCertificate = attr.get( ldapConfig.getX509Key() );
      if ( userCertificate == null )
      {
         return false;
      }

      try
      {
         final CertificateFactory x509 = CertificateFactory.getInstance( "X.509" );
         final NamingEnumeration<?> allCerts = userCertificate.getAll();
         while ( allCerts.hasMore() )
         {
            // Each value is expected to be DER or PEM bytes of one certificate; a value of another
            // type throws ClassCastException, which is not caught here.
            final byte[] certbytes = (byte[])allCerts.next();
            final X509Certificate cert = (X509Certificate)x509.generateCertificate( new ByteArrayInputStream( certbytes ) );
            // Matching compares the whole certificate, not just the subject, so a different
            // certificate with the same subject DN is rejected.
            if ( clientCert.equals( cert ) )
            {
               Debug.extidentity.println( "verifyCertificate: certificate matches for ", attr.getDistinguishedName() );
               return true;
            }
            else
            {
               Debug.extidentity.println( "verifyCertificate: match failed for", attr.getDistinguishedName(),
                                          " looking at certificate ", cert.getSerialNumber(), " != ",
                                          clientCert.getSerialNumber() );
            }
         }
      }
      catch ( CertificateException | NamingException e )
      {
         // Parsing or directory errors are logged and treated as no match rather than propagated,
         // so the login continues as unverified.
         Debug.logWarning( Debug.extidentity, e, "Failed to verify certificate" );
      }
      return false;
   }
   
   
   /**
    * Attempts to find a user that matches the specified search expression.
    * This is a convenience wrapper for
    * {@link LdapConfig#getLookupUser()} around
    * {@link LdapConnector#findAttributes(String, List, String[])}.
    * 
    * @param search
    *           Search expression from the pending principal.
    * @param attributes
    *           Names of the attributes to be included in the results. This
    *           array can include references to the
    *           {@linkplain LdapSpecialAttributes} constants.
    * 
    * @return zero or more {@linkplain LdapAttributes attributes} for
    *         entries that matched the search expression including only the
    *         attributes specified by <code>attributes</code>.
    */
   public LdapAttributes[] lookupUser( final String search, final String[] attributes )
   {
      try ( final LookupOperation operation = createUserLookupOperation( search, attributes ) )
      {
         lookup( operation );
         return operation.result;
      }
   }
 
   
   /**
    * Attempts to find a group that matches the specified search expression.
    * This is a convenience wrapper for the {@linkplain LdapConfig#getLookupGroup()}
    * around {@link LdapConnector#findAttributes(String, List, String[])}.
    * 
    * @param search
    *           Search expression from the pending principal.
    * @param attributes
    *           Names of the attributes to be included in the results. This
    *           array can include references to the
    *           {@linkplain LdapSpecialAttributes} constants.
    * 
    * @return zero or more {@linkplain LdapAttributes attributes} for
    *         entries that matched the search expression including only the
    *         attributes specified by <code>attributes</code>.
    * 
    * @see LdapConfig#getLookupGroup()
    */
   public LdapAttributes[] lookupGroup( final String search, final String[] attributes )
   {
      try ( final LookupOperation operation = createGroupLookupOperation( search, attributes ) )
      {
         lookup( operation );
         return operation.result;
      }
   }

   
   /**
    * Attempts to find a user or email address that matches the specified
    * search expression. This is a convenience wrapper for
    * the {@link LdapConfig#getLookupUserOrEmail()} around
    * {@link LdapConnector#findAttributes(String, List, String[])}.
    * 
    * @param search
    *           Search expression from the pending principal.
    * @param attributes
    *           Names of the attributes to be included in the results. This
    *           array can include references to the
    *           {@linkplain LdapSpecialAttributes} constants.
    * 
    * @return zero or more {@linkplain LdapAttributes attributes} for
    *         entries that matched the search expression including only the
    *         attributes specified by <code>attributes</code>.
    */
   public LdapAttributes[] lookupUserOrEmail( final String search, final String[] attributes )
   {
      try ( final LookupOperation operation = createUserOrEmailLookupOperation( search, attributes ) )
      {
         lookup( operation );
         return operation.result;
      }
   }
   
   
   /**
    * Finds attributes of a user by exact email address, using the
    * {@link LdapConfig#getLookupExactEmail()} search expression.
    * 
    * @param emailAddress
    *           email address to check to find matching entries.
    * @param attributes
    *           names of the desired attributes, including convenience values.
    * 
    * @return zero or more entries that matched the search expression.
    */
   public LdapAttributes[] lookupExactEmail( final String emailAddress, final String[] attributes )
   {
      try ( final LookupOperation operation = createExactEmailLookupOperation( emailAddress, attributes ) )
      {
         lookup( operation );
         return operation.result;
      }
   }


   /**
    * Attempts to match email addresses
    * based on the search expression specified over the value in
    * {@link LdapConfig#getEmailSearch()}.
    * 
    * @param type
    *           LDAP type the matching entries belong to.
    * @param queryText
    *           query text (with wildcards, as needed)
    * @param maxResults
    *           maximum number of matching completions to return, as an int.
    * @param includeInactive
    *           whether to include inactive users in pool of users to
    *           complete. True means yes, they can be searched; false means no,
    *           they are completely ignored.
    * 
    * @return the results of the completion lookup, or <tt>null</tt> if no
    *         email search is configured.
    */
   public Set<EmailCompletion> completeEmailAddress( final AbstractLdapType type, final String queryText,
          final int maxResults, final boolean includeInactive )
   {
      final String filterExpr = ldapConfig.getEmailSearch();
      // A blank configured search disables completion and returns null, unlike a search with no
      // hits, which returns an empty set.
      if ( StringUtils.isBlank( filterExpr ) )
      {
         return null;
      }
      final List<LdapQueryFilterArgument> filterArgs = ImmutableList.of( new SimplestLdapQueryFilterArgument( "search", queryText ) );
   
      /*
       * Over-fetch, since entries without email addresses
       * are skipped when building the completions.
       */
      final int useMaximum = maxResults * 3;
      
      final LdapAttributes[] attributes;
      try ( final FindAttributesOperation operation = new FindAttributesOperation( "email completion",
            ldapConfig.getAttributesForEmailCompletion(), filterExpr, filterArgs, EnumSet.of( LdapQueryOption.FAIL_SILENTLY ),
            useMaximum, Meter.ldapCompleteEmailAddress ) )
      {
         findAttributes( operation );
         attributes = operation.result;
      }
      if ( attributes == null )
      {
         Debug.extidentity.println( "no results." );
         return ImmutableSet.of();
      }
      Debug.extidentity.println( Integer.valueOf( attributes.length ), " results." );
      
      // Insertion order is kept so completions follow the server's result order, and duplicates
      // are dropped.
      final Set<EmailCompletion> results = new LinkedHashSet<>();
      // maxResults is passed again here so the completions themselves are capped at the requested
      // count, not the over-fetched count.
      final LookupOptions options = new LookupOptions( includeInactive, true, true, false, maxResults );
   
      for ( final LdapAttributes attrs : attributes )
      {
         addEmailCompletionResults( type, queryText, options, results, attrs );
      }
   
      return results;
   }


   /**
    * Finds all the members of a dynamic group.
    * The <code>url</code> parameter specifies the URL that describes
    * which entries map to group membership.
    * 
    * @param url
    *        LDAP member URL specifying who is in the group
    *        being requested.
    * @param attributes
    *        attributes to load on each entry that is returned.
    * @param options
    *        {@link LdapQueryOption query options} for this query.
    * 
    * @return zero or more entries that made up the members of the dynamic
    *         group.
    */
   public LdapAttributes[] getDynamicGroupMembers( final LdapMemberURL url, final String[] attributes, final Set<LdapQueryOption> options )
   {
      // The URL is required; the attribute names and options are passed through unchecked.
      Objects.requireNonNull( url, "LDAP member URL" );
      try ( final DynamicGroupMembersQueryOperation operation = new DynamicGroupMembersQueryOperation( url, attributes,
            options ) )
      {
         getDynamicGroupMembers( operation );
         return operation.result;   // may be NULL
      }
   }
   
   
   /**
    * Performs a search on the LDAP server for a filter expression.
    * 
    * <p>
    * This method is similar to the
    * {@link #findAttributes(String, List, String[], Set, int)} method but has
    * no options and doesn't specify a maximum number of entries to return.
    * 
    * @param filterExpr
    *           Filter expression to evaluate. Use filter arguments (see
    *           <code>filterArgs</code>) instead of constructing this expression
    *           manually to avoid injection.
    * @param filterArgs
    *           Filter arguments (if any) to include in the search expression.
    * @param attributeNames
    *           name(s) of attributes to return for each of the matches. This
    *           array can include references to the
    *           {@linkplain LdapSpecialAttributes} constants.
    * 
    * @return zero or more entries that matched the search expression.
    */
   public LdapAttributes[] findAttributes( final String filterExpr, final List<? extends LdapQueryFilterArgument> filterArgs, final String[] attributeNames )
   {
      // no options, search until no more results are left
      return findAttributes( filterExpr, filterArgs, attributeNames, EnumSet.noneOf( LdapQueryOption.class ) );
   }


   /**
    * Performs a search on the LDAP server for a filter expression.
    * 
    * <p>
    * This method is similar to the
    * {@link #findAttributes(String, List, String[], Set, int)} method but
    * doesn't specify a maximum number of entries to return.
    * 
    * @param filterExpr
    *           Filter expression to evaluate. Use filter arguments (see
    *           <code>filterArgs</code>) instead of constructing this expression
    *           manually to avoid injection.
    * @param filterArgs
    *           Filter arguments (if any) to include in the search expression.
    * @param attributes
    *           name(s) of attributes to return for each of the matches. This
    *           array can include references to the
    *           {@linkplain LdapSpecialAttributes} constants.
    * @param options
    *           {@linkplain LdapQueryOption query options} for this query.
    * 
    * @return zero or more entries that matched the search expression.
    * 
    * @see #findAttributes(String, List, String[], Set, int)
    */
   public LdapAttributes[] findAttributes( final String filterExpr, final List<? extends LdapQueryFilterArgument> filterArgs, 
                                           final String[] attributes, final Set<LdapQueryOption> options )
   {
      // -1 means no limit on the number of entries.
      return findAttributes( filterExpr, filterArgs, attributes, /*options*/options, /*maxResults*/-1 );
   }


   /**
    * Performs a search on the LDAP server for a filter expression.
    * 
    * @param filterExpr
    *           Filter expression to evaluate. Use filter arguments (see
    *           <code>filterArgs</code>) instead of constructing this expression
    *           manually to avoid injection.
    * @param filterArgs
    *           Filter arguments (if any) to include in the search expression.
    * @param attributes
    *           name(s) of attributes to return for each of the matches. This
    *           array can include references to the
    *           {@linkplain LdapSpecialAttributes} constants.
    * 
    * @param options
    *           {@linkplain LdapQueryOption query options} for this query.
    * 
    * @param maxResults
    *           Maximum number of results; <code>-1</code> for no maximum.
    * 
    * @return zero or more entries that matched the search expression.
    */
   public LdapAttributes[] findAttributes( final String filterExpr, final List<? extends LdapQueryFilterArgument> filterArgs,
                                           final String[] attributes, final Set<LdapQueryOption> options, final int maxResults )
   {
      try ( final FindAttributesOperation operation = new FindAttributesOperation( "general", attributes, filterExpr, filterArgs,
            options, maxResults, Meter.ldapFindAttributes ) )
      {
         findAttributes( operation );
         return operation.result;
      }
   }
   
   
   /**
    * Performs a search on the LDAP server for a filter expression and
    * returns a single matching entry with attributes.
    * 
    * @param filterExpr
    *           Filter expression to evaluate. Use filter arguments (see
    *           <code>filterArgs</code>) instead of constructing this expression
    *           manually to avoid injection.
    * @param filterArgs
    *           Filter arguments (if any) to include in the search expression.
    * @param attributes
    *           name(s) of attributes to return for the match. This
    *           array can include references to the
    *           {@linkplain LdapSpecialAttributes} constants.
    * @param id
    *           identifier of the entry, for debugging and error messages
    * 
    * @return result - returns a single matching result or <tt>null</tt> if
    *         there are no matches.
    */
   public LdapAttributes findAttributesSingle( final String filterExpr, final List<? extends LdapQueryFilterArgument> filterArgs,
                                               final String[] attributes, final String id )
   {
      return findAttributesSingle( filterExpr, filterArgs, attributes, id, EnumSet.noneOf( LdapQueryOption.class ) );
   }
   
   
   /**
    * Performs a search on the LDAP server for a filter expression and
    * returns a single matching entry with attributes.
    * 
    * @param filterExpr
    *           Filter expression to evaluate. Use filter arguments (see
    *           <code>filterArgs</code>) instead of constructing this expression
    *           manually to avoid injection.
    * @param filterArgs
    *           Filter arguments (if any) to include in the search expression.
    * @param attributes
    *           name(s) of attributes to return for the match. This
    *           array can include references to the
    *           {@linkplain LdapSpecialAttributes} constants.
    * @param id
    *           identifier of the entry, for debugging and error messages
    * @param options
    *           {@linkplain LdapQueryOption Query option flags} to apply to this
    *           query.
    * 
    * @return result - returns a single matching result or <tt>null</tt> if
    *         there are no matches.
    */
   public LdapAttributes findAttributesSingle( final String filterExpr, final List<? extends LdapQueryFilterArgument> filterArgs,
                                               final String[] attributes, final String id, final Set<LdapQueryOption> options )
   {
      try ( final FindAttributesSingleOperation operation = new FindAttributesSingleOperation( id, attributes, filterExpr, filterArgs, options ) )
      {
         findAttributesSingle( operation );
         return operation.result;
      }
   }
   
   
   /**
    * Loads <b><i>all</i></b> the attribute values for a specified attribute.
    * 
    * <p>
    * After calling this method, the <code>results</code> collection should be
    * checked to ensure that the expected values were retrieved.
    * 
    * @param distinguishedName
    *       Distinguished Name of the Directory Entry to load the attribute for.
    * @param attributeName
    *       Base name of the attribute to retrieve.
    * @param options
    *       Options used for this request.
    * @param results
    *       Collection that the loaded values are added to.
    */
   public void getAttributeByRange( final String distinguishedName, final String attributeName,
                                    final Set<LdapQueryOption> options, final Collection<Object> results )
   {
      // Like the other queries, this operation is closed so its timer is stopped here.
      try ( final GetAttributeByRangeOperation operation = new GetAttributeByRangeOperation( distinguishedName, attributeName, options, results ) )
      {
         getAttributeByRange( operation );
      }
   }


   public /* @Nullable */ LdapAttributes getAttributesOf( final String distinguishedName, final String[] attributes, final Set<LdapQueryOption> options )
   {
      try ( final GetAttributesOfOperation operation = new GetAttributesOfOperation( distinguishedName, attributes, options ) )
      {
         getAttributesOf( operation );
         return operation.result;
      }
   }


   private final void getAttributesOf( final GetAttributesOfOperation operation )
   {
      operation.result = ldapInterface.getAttributesOf( operation.distinguishedName, operation.attributeNames, operation.options );
   }


   private final void getDynamicGroupMembers( final DynamicGroupMembersQueryOperation operation )
   {
      operation.result = ldapInterface.getDynamicGroupMembers( operation.query, operation.attributeNames, operation.options );
   }
   
   
   private final void findAttributes( final FindAttributesOperation operation )
   {
      operation.result = ldapInterface.findAttributes( operation.query,
                                                       operation.filterArgs,
                                                       operation.attributeNames,
                                                       operation.options,
                                                       operation.maxResults );
   }
   
   
   private final void findAttributesSingle( final FindAttributesSingleOperation operation )
   {
      operation.result = ldapInterface.findAttributesSingle( operation.query,
                                                             operation.filterArgs,
                                                             operation.attributeNames,
                                                             operation.objectId,
                                                             operation.options );
   }
   
   
   private final void getAttributeByRange( final GetAttributeByRangeOperation operation )
   {
      // The collection may already hold values; only the values added by this call are counted.
      // Example: size 5 before and 12 after gives a result of 7.
      final int initSize = operation.results.size();
      ldapInterface.getAttributeByRange( operation.distinguishedName, operation.attributeNames[0], operation.options, operation.results );
      operation.result = operation.results.size() - initSize;
   }


   private final void lookup( final LookupOperation operation )
   {
      // Lookups go through the public no-option overload, so they are also timed and metered as a
      // "general" find in addition to their own meter.
      operation.result = findAttributes( operation.query, operation.filterArgs, operation.attributeNames );
   }


   private final LookupOperation createUserLookupOperation( final String search, final String[] attributeNames )
   {
      return new LookupOperation( "user", attributeNames, ldapConfig.getLookupUser(), search, Meter.ldapLookupUser );
   }


   private final LookupOperation createGroupLookupOperation( final String search, final String[] attributeNames )
   {
      return new LookupOperation( "group", attributeNames, ldapConfig.getLookupGroup(), search, Meter.ldapLookupGroup );
   }


   private final LookupOperation createUserOrEmailLookupOperation( final String search, final String[] attributeNames )
   {
      return new LookupOperation( "user or email", attributeNames, ldapConfig.getLookupUserOrEmail(), search, Meter.ldapLookupUserOrEmail );
   }
   

   private final LookupOperation createExactEmailLookupOperation( final String emailAddress, final String[] attributeNames )
   {
      return new LookupOperation( "exact email", attributeNames, ldapConfig.getLookupExactEmail(), emailAddress, Meter.ldapLookupExactEmail );
   }
   

   private final void addEmailCompletionResults( final AbstractLdapType type, final String queryText, final LookupOptions options,
          final Set<EmailCompletion> completions, final LdapAttributes attrs )
   {
      final Set<String> addresses = attrs.getAsSet( ldapConfig.getEmailKey() );
      // Entries with no email address give no completions; this is why completion over-fetches.
      if ( addresses.isEmpty() )
      {
         return;
      }
      
      final boolean isGroup = LdapData.isGroup( ldapConfig, attrs );
      // The principal encoding is computed lazily through the supplier, only when the mapped user
      // info needs it.
      final PrincipalUtil.MappedUserInfo info = PrincipalUtil.MappedUserInfo.createInstance( () -> type.getPrincipalEncodingParts( attrs, isGroup ).getEncoding() );

      String displayName;
      if ( isGroup )
      {
         displayName = SimpleProperties.loadString( attrs, ldapConfig.getGroupNameKey() );
      }
      else
      {
         displayName = SimpleProperties.loadString( attrs, ldapConfig.getFullNameKey() );
      }
      
      // Display name fallback: a group uses its id; a user uses the mapped user's full name, or
      // their user name if the full name is null, or the id when there is no mapped user.
      if ( StringUtils.isBlank( displayName ) )
      {
         if ( isGroup )
         {
            displayName = type.getId( attrs );
         }
         else
         {
            final User user = info.getUser();
            if ( user != null )
            {
               displayName = Objects.toString( user.getFullName(), user.getName() );
            }
            else
            {
               displayName = type.getId( attrs );
            }
         }
      }

      PrincipalUtil.addEmailCompletionMatches( queryText, options, completions, info, addresses, displayName );
   }
   
   
   private final void checkQueryOperationDuration( final AbstractQueryOperation<?,?> operation,
          final DebugWriter debugWriter, final Duration duration )
   {
      Debug.checkPerformanceIssue( debugWriter,
                                   /*debugFlag*/null,
                                   ldapConfig.getTooLongDurationChecker(),
                                   duration,
                                   () -> operation + " via " + this );
   }
   
   
   /**
    * Configuration of the LDAP Directory instance that
    * is being targeted.
    */
   private final LdapConfig ldapConfig;
   
   
   /**
    * Low-level interface for communicating with this
    * server's LDAP Directory.
    */
   private final LdapInterface ldapInterface;

   
   // <---------------------------------------------------------------------
   // Alternate Constructors
   // <---------------------------------------------------------------------
   

   /**
    * Creates an LDAP connector for the specified testing parameters.
    * 
    * <p>
    * <b>This method is intended for unit tests only</b> to directly initialize
    * this object with the low-level knowledge of how to communicate
    * with the LDAP server.
    * 
    * @param config
    *           low-level configuration data
    * @param server
    *           low-level interface to the server's LDAP Directory
    * 
    * @return LDAP connector for the specified server
    */
   public static final LdapConnector createForTesting( final LdapConfig config, final LdapInterface server )
   {
      return new LdapConnector( config, server );
   }


   /**
    * Creates an LDAP connector for the specified configuration information.
    * The configuration determines the type of object that is created.
    * 
    * @param config
    *           low-level configuration data
    * 
    * @return LDAP connector for use to retrieve data from the
    *         specified LDAP server.
    */
   public static final LdapConnector createInstance( final LdapConfig config )
   {
      return config.createLdapConnector();
   }

   
   // <---------------------------------------------------------------------
}

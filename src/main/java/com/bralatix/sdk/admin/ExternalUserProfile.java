/*
 * Describes a user profile from an outside source: name parts, last refresh date, description and
 * email addresses, plus default methods that build display text. getFullName joins title, first,
 * middle and last names, and getDisplayName by default returns that full name.
 */
package com.bralatix.sdk.admin;

import com.bralatix.sdk.util.StringUtil;

import java.util.Date;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

public interface ExternalUserProfile
{
   default String getDisplayName()
   {
      return getFullName();
   }

   default String getTitle()
   {
      return null;
   }

   Date getLastRefreshed();

   String getFirstName();

   default String getMiddleNameOrInitial()
   {
      return null;
   }

   String getLastName();

   default String getFullName()
   {
      String middle = getMiddleNameOrInitial();
      // A one-character middle value is taken as an initial and gets a period, so "Q" becomes
      // "Q.".
      if( StringUtils.length( middle ) == 1 )
         middle += ".";
      // Blank parts are dropped before joining with spaces; for example, a null title with "Ann",
      // "Q." and "Lee" gives "Ann Q. Lee". If every part is blank, trimToNull turns the empty join
      // into null.
      final String fullName =
         StringUtils.trimToNull(
            StringUtil.join(
               Stream.of(
                  getTitle(),
                  getFirstName(),
                  middle,
                  getLastName() )
               .filter( StringUtils::isNotBlank )
               .iterator(),
               ' '
               ) );
      // When every part is blank this falls back to getDisplayName, unless the implementation
      // keeps its default, which calls getFullName again; then null is returned.
      if( fullName == null )
      {
         try
         {
            // getMethod resolves the getDisplayName that the runtime class inherits.
            if( getClass().getMethod( "getDisplayName" ).getDeclaringClass() == ExternalUserProfile.class )
               return null;
         }
         catch( NoSuchMethodException e )
         {
            return null;
         }
         return getDisplayName();
      }
      return fullName;
   }

   String getDescription();

   Set<String> getEmailAddresses();
}

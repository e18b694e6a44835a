package com.bralatix.sdk.admin;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.FilePermissions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

public enum FilePermission
{
   /** Can check for file existence. */
   CHECK_EXISTENCE   ('e'),
   /** Can read content of the file. */
   READ       ('r'),
   /** Can search within a folder. */
   SEARCH_DIRECTORY  ('q'),
   /** Can put a new file. */
   PUT        ('p'),
   /** Can create a folder. */
   CREATE_DIRECTORY  ('D'),
   /** Can add files to a folder. */
   DIR_ADD_FILE   ('w'),
   /** Can create subfolders in a folder. */
   DIR_CREATE_SUBDIRECTORY('W'),
   /** Can edit. */
   EDIT        ('c'),
   /** Can rename. */
   RENAME      ('n'),
   /** Can move. */
   MOVE        ('m'),
   /** Can delete. */
   DELETE      ('X'),
   /** Can lock a file. */
   LOCK   ('k'),
   /** Can unlock a file. */
   UNLOCK   ('u'),
   /** Can cancel a lock. */
   CANCEL_LOCK ('Y'),
   /** Can steal a lock. */
   STEAL_LOCK ('Z'),
   /** Can use version control. */
   VERSION_CONTROL('V'),
   /** Can check out a file. */
   CHECK_OUT  ('o'),
   /** Can check in a file. */
   CHECK_IN   ('i'),
   /** Can cancel a checkout. */
   CANCEL_CHECKOUT   ('y'),
   /** Can read the history. */
   READ_HISTORY   ('h'),
   /** Can comment. */
   COMMENT  ('C'),
   /** Can reclassify. */
   RECLASSIFY  ('R'),
   /** Can assign tasks. */
   TASK  ('t'),
   /** Can share. */
   SHARE ('S'),
   /** Can describe. */
   DESCRIBE  ('d')
   ;
   

   /**
    * Wraps the given set without copying it, so later changes to the caller's set show through
    * here.
    */
   private static final class SimpleFilePermissions
      implements FilePermissions
   {
      
      private final Set<FilePermission> perms;
      
      private SimpleFilePermissions( final Set<FilePermission> perms )
      {
         this.perms = perms;
      }

      @Override
      public final String getEncoding()
      {
         // Sorting makes equal permission sets produce equal encodings.

         final StringBuilder encoding = new StringBuilder();
         final List<Character> asChars = new ArrayList<>();
         for( FilePermission p : perms )
         {
            asChars.add(p.c);
         }
         // Characters are sorted by char value, so upper case sorts before lower case: READ,
         // DELETE and EDIT encode as "Xcr".
         Collections.sort( asChars );
         for( Character c : asChars )
         {
            encoding.append( c.charValue() );
         }
         return encoding.toString();
      }
      
      @Override
      public final boolean equals( Object other )
      {
         // Any FilePermissions can be equal to this one. Two simple sets compare by content and
         // any other kind by encoding. hashCode is derived from the encoding to match.
         if( !(other instanceof FilePermissions ))
            return false;
         if( other instanceof SimpleFilePermissions )
            return perms.equals( ((SimpleFilePermissions)other).perms );
         return getEncoding().equals( ((FilePermissions)other).getEncoding() );
      }

      @Override
      public final int hashCode()
      {
         return getEncoding().hashCode();
      }

      @Override
      public final boolean canCheckExistence()
      {
         return perms.contains( CHECK_EXISTENCE );
      }

      @Override
      public final boolean canRead()
      {
         return perms.contains( READ );
      }

      @Override
      public final boolean canSearchDirectory()
      {
         return perms.contains( SEARCH_DIRECTORY );
      }

      @Override
      public final boolean canPut()
      {
         return perms.contains( FilePermission.PUT );
      }

      @Override
      public final boolean canCreateDirectory()
      {
         return perms.contains( CREATE_DIRECTORY );
      }

      @Override
      public final boolean canAddFile()
      {
         return perms.contains( DIR_ADD_FILE );
      }

      @Override
      public final boolean canCreateSubdirectory()
      {
         return perms.contains( DIR_CREATE_SUBDIRECTORY );
      }

      @Override
      public final boolean canEdit()
      {
         return perms.contains( EDIT );
      }

      @Override
      public final boolean canRename()
      {
         return perms.contains( RENAME );
      }

      @Override
      public final boolean canMove()
      {
         return perms.contains( MOVE );
      }

      @Override
      public final boolean canDelete()
      {
         return perms.contains( DELETE );
      }

      @Override
      public final boolean canLock()
      {
         return perms.contains( LOCK );
      }

      @Override
      public final boolean canUnlock()
      {
         return perms.contains( UNLOCK );
      }

      @Override
      public final boolean canCheckOut()
      {
         return perms.contains( CHECK_OUT );
      }

      @Override
      public final boolean canCheckIn()
      {
         return perms.contains( CHECK_IN );
      }

      @Override
      public final boolean canVersionControl()
      {
         return perms.contains( VERSION_CONTROL );
      }

      @Override
      public final boolean canCancelCheckout()
      {
         return perms.contains( CANCEL_CHECKOUT );
      }

      @Override
      public final boolean canCancelLock()
      {
         return perms.contains( CANCEL_LOCK );
      }

      @Override
      public final boolean canStealLock()
      {
         return perms.contains( STEAL_LOCK );
      }

      @Override
      public final boolean canComment()
      {
         return perms.contains( COMMENT );
      }

      @Override
      public final boolean canReclassify()
      {
         return perms.contains( RECLASSIFY );
      }

      @Override
      public final boolean canTask()
      {
         return perms.contains( TASK );
      }

      @Override
      public final boolean canShare()
      {
         return perms.contains( SHARE );
      }

      @Override
      public final boolean canDescribe()
      {
         return perms.contains( DESCRIBE );
      }

      @Override
      public final boolean canReadHistory()
      {
         return perms.contains( READ_HISTORY );
      }

      @Override
      public final boolean hasAllOf( final FilePermissions other )
      {
         // For other kinds, each permission the other set holds is checked one at a time against
         // this set.
         if( other instanceof SimpleFilePermissions )
            return perms.containsAll( ((SimpleFilePermissions)other).perms );

         return holdsAllOf( this, other );
      }
   }
   
   /**
    * Each capability query is passed to a predicate that combines two other permission sets, so
    * the answer follows them live and nothing is stored.
    */
   private static final class CompositeFilePermissions
      implements FilePermissions
   {
      private final Predicate<? super Predicate<? super FilePermissions>> tester;
      private CompositeFilePermissions(
         final Predicate<? super Predicate<? super FilePermissions>> tester)
      {
         this.tester = tester;
      }
      
      @Override
      public final String getEncoding()
      {
         final StringBuilder encoding = new StringBuilder();
         for( Character c : FilePermission.getDerivedFilePermissionCharacters( this ))
         {
            encoding.append( c.charValue() );
         }
         return encoding.toString();
      }
      
      private final boolean applyTest( final Predicate<FilePermissions> testToApply )
      {
         return tester.test( testToApply );
      }
      
      @Override
      public final boolean canCheckExistence()
      {
         return applyTest( FilePermissions::canCheckExistence );
      }

      @Override
      public final boolean canRead()
      {
         return applyTest( FilePermissions::canRead );
      }
      
      @Override
      public final boolean canSearchDirectory()
      {
         return applyTest( FilePermissions::canSearchDirectory );
      }

      @Override
      public final boolean canPut()
      {
         return applyTest( FilePermissions::canPut );
      }
      
      @Override
      public final boolean canCreateDirectory()
      {
         return applyTest( FilePermissions::canCreateDirectory );
      }
      
      @Override
      public final boolean canAddFile()
      {
         return applyTest( FilePermissions::canAddFile );
      }
      
      @Override
      public final boolean canCreateSubdirectory()
      {
         return applyTest( FilePermissions::canCreateSubdirectory );
      }
      
      @Override
      public final boolean canEdit()
      {
         return applyTest( FilePermissions::canEdit );
      }
      
      @Override
      public final boolean canRename()
      {
         return applyTest( FilePermissions::canRename );
      }
      
      @Override
      public final boolean canMove()
      {
         return applyTest( FilePermissions::canMove );
      }
      
      @Override
      public final boolean canDelete()
      {
         return applyTest( FilePermissions::canDelete );
      }
      
      @Override
      public final boolean canLock()
      {
         return applyTest( FilePermissions::canLock );
      }
      
      @Override
      public final boolean canUnlock()
      {
         return applyTest( FilePermissions::canUnlock );
      }
      
      @Override
      public final boolean canCheckOut()
      {
         return applyTest( FilePermissions::canCheckOut );
      }
      
      @Override
      public final boolean canCheckIn()
      {
         return applyTest( FilePermissions::canCheckIn );
      }
      
      @Override
      public final boolean canVersionControl()
      {
         return applyTest( FilePermissions::canVersionControl );
      }
      
      @Override
      public final boolean canCancelCheckout()
      {
         return applyTest( FilePermissions::canCancelCheckout );
      }

      @Override
      public final boolean canCancelLock()
      {
         return applyTest( FilePermissions::canCancelLock );
      }
      
      @Override
      public final boolean canStealLock()
      {
         return applyTest( FilePermissions::canStealLock );
      }
      
      @Override
      public final boolean canComment()
      {
         return applyTest( FilePermissions::canComment );
      }
      
      @Override
      public final boolean canReclassify()
      {
         return applyTest( FilePermissions::canReclassify );
      }
      
      @Override
      public final boolean canTask()
      {
         return applyTest( FilePermissions::canTask );
      }
      
      @Override
      public final boolean canShare()
      {
         return applyTest( FilePermissions::canShare );
      }
      
      @Override
      public final boolean canDescribe()
      {
         return applyTest( FilePermissions::canDescribe );
      }
      
      @Override
      public final boolean canReadHistory()
      {
         return applyTest( FilePermissions::canReadHistory );
      }

      @Override
      public final boolean hasAllOf( final FilePermissions other )
      {
         // Every enum value is checked because the composite has no set of its own to iterate.
         return holdsAllOf( this, other );
      }
   }

   /**
    * True when {@code holder} has every permission that {@code other} has; each enum value is
    * checked through hasPermission.
    */
   private static boolean holdsAllOf( final FilePermissions holder, final FilePermissions other )
   {
      for( FilePermission perm : FilePermission.values() )
      {
         if( other.hasPermission( perm ) && !holder.hasPermission( perm ) )
            return false;
      }
      return true;
   }

   /** Gets a sorted derived set of characters from a computed or obtained file
    * permission set.
    * @param perms the file permission set to evaluate
    * @return a set of sorted characters
    * @see FilePermissions#getEncoding()
    */
   public static final Set<Character> getDerivedFilePermissionCharacters( final FilePermissions perms )
   {
      // Sorting makes equal permission sets produce equal encodings.

      final List<Character> asChars = new ArrayList<>();
      for( FilePermission p : FilePermission.values() )
      {
         if( perms.hasPermission(p))
            asChars.add( Character.valueOf( p.getChar() ));
      }
      // Sorting by char value makes the result independent of enum order, so encodings of equal
      // sets match those of SimpleFilePermissions.getEncoding.
      Collections.sort( asChars );
      return new LinkedHashSet<Character>( asChars );
   }
   
   
   /** Gets a file permission set from an encoding.  Characters that do not have
    * a corresponding available permission are ignored.
    * @param encoding the encoding to use; may be <code>null</code> or blank, in
    * which case an empty permission set is created
    * @return the FilePermissions equivalent
    * @see FilePermissions#getEncoding()
    */
   public static final FilePermissions forEncoding( final String encoding )
   {
      if( StringUtils.isBlank( encoding ))
         return forSet( ImmutableSet.<FilePermission>of() );
      
      final EnumSet<FilePermission> fromEncoding = EnumSet.noneOf( FilePermission.class );
      for( FilePermission perm : FilePermission.values() )
      {
         // Order and repeats in the encoding do not matter, and unknown characters are ignored:
         // "rrZ!" gives READ and STEAL_LOCK.
         if( encoding.indexOf( perm.getChar() ) != -1 )
            fromEncoding.add( perm );
      }
      return forSet( fromEncoding );
   }
   
   /** Gets file permissions representation from a set of permissions. Subsequent
    * changes to the set are reflected in the file permissions.
    *
    * @param perms the set whose permissions are wrapped
    * @return the file permissions view
    */
   public static final FilePermissions forSet( final Set<FilePermission> perms )
   {
      return new SimpleFilePermissions(perms);
   }
   
   /** Returns a file permission set that tests positive against a permission
    * used in the testing predicate if either of the set arguments contain
    * that permission.
    *
    * @param some the first permissions set to evaluate; must not be <code>null</code>
    * @param other the other permissions set to evaluate; must not be <code>null</code>
    */
   public static final FilePermissions either( final FilePermissions some, final FilePermissions other )
   {
      // Evaluation short-circuits, so other is not queried when some already grants the
      // permission.
      return new CompositeFilePermissions( test -> test.test( some ) || test.test( other ));
   }
   
   /** Returns a file permission set that tests positive against a permission
    * used in the testing predicate IFF all the set arguments contain that
    * permission.
    *
    * @param some the first permissions set to evaluate; must not be <code>null</code>
    * @param other the other permissions set to evaluate; must not be <code>null</code>
    */
   public static final FilePermissions both( final FilePermissions some, final FilePermissions other )
   {
      // Evaluation short-circuits, so other is not queried when some denies the permission.
      return new CompositeFilePermissions( test -> test.test( some ) && test.test( other ));
   }
   
   /**
    * Each character has to stay unique across the constants, or encodings could not be decoded
    * unambiguously.
    */
   private final char c;
   FilePermission( final char c )
   {
      this.c = c;
   }
   
   public final char getChar()
   {
      return c;
   }
}

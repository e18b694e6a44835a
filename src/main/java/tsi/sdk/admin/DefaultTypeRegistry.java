/*
 * Keeps a name-to-PrincipalType map for one UserDirectory. That directory must be attached once
 * through connectTo before types are loaded, since loading passes it to the configured user
 * directories. Lookups read the concurrent map without locking. getOrLoad takes the instance lock
 * only on a miss, then loads and caches the type. A name the configuration cannot resolve is
 * logged and replaced by a placeholder type carrying the failure, so a load yields a type rather
 * than null.
 */
package tsi.sdk.admin;

import com.bralatix.sdk.admin.PrincipalType;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.util.log.Debug;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import tsi.config.ConfigurationManager;
import tsi.sdk.admin.principal.MissingPrincipalTypeException;
import tsi.sdk.admin.principal.PlaceholderMissingPrincipalType;

//---------------------------------------------------------------------------

/**
 * Registry of {@link PrincipalType}s by name, loading unknown types on demand.
 */
public final class DefaultTypeRegistry implements PrincipalType.Registry
{
   private final ConcurrentMap<String,PrincipalType> name2type = new ConcurrentHashMap<>();

   private volatile UserDirectory directory;

   //------------------------------------------------------------------------

   /**
    * @throws IllegalStateException -- if already connected to a directory.
    */
   @Override
   public final void connectTo(UserDirectory directory)
   {
      // A second call throws even with the same directory; the field is volatile so the directory
      // set here is visible to threads that load later.
      if(this.directory!=null) { throw new IllegalStateException("Already connected to a UserDirectory."); }
      this.directory = directory;
      // Only a directory in use gets the system and traction types loaded eagerly; otherwise the
      // map starts empty.
      if(directory.isForUse())
      {
         this.name2type.put("system",loadPrincipalType("system"));
         this.name2type.put("traction",loadPrincipalType("traction"));
      }
   }

   @Override
   public final PrincipalType getOrLoad(final String typeName)
   {
      // Lock-free fast path; a null name throws from the ConcurrentHashMap lookup, outside the
      // try.
      PrincipalType ret = this.name2type.get(typeName);
      if(ret!=null) { return ret; }

      try
      {
         synchronized(this)
         {
            // Check again under the lock before loading.
            ret = this.name2type.get(typeName);
            if(ret==null)
            {
               ret = loadPrincipalType(typeName);
               // Cached under the loaded type's own name, so a later lookup by typeName hits the
               // cache only when the two names match.
               this.name2type.put(ret.getName(),ret);
            }
         }
      }
      catch(Exception e)
      {
         // Any failure is logged and swallowed, and ret is returned as it stands, which is null if
         // the load itself threw.
         Debug.logError(e,"Failed to load security principal type named '" + typeName + "'");
      }
      return ret;
   }

   @Override
   public final PrincipalType getNoLoad(String type)
   {
      return this.name2type.get(type);
   }

   @Override
   public final Set<PrincipalType> getKnownTypes()
   {
      // A snapshot copy, so callers may change it without touching the registry; its order follows
      // the map's iteration.
      return new LinkedHashSet<>(this.name2type.values());
   }

   @Override
   public final void set(String typeName, PrincipalType type)
   {
      // Overwrites any existing entry without taking the lock.
      this.name2type.put(typeName,type);
   }

   //------------------------------------------------------------------------

   /**
    * Attempt to load the {@link PrincipalType} based on the type name.
    *
    * @param typeName -- must not be {@code null}.
    *
    * @throws NullPointerException -- if the type name is {@code null}.
    */
   private final PrincipalType loadPrincipalType(String typeName)
   {
      Objects.requireNonNull(typeName,"PrincipalType name");

      PrincipalType type = ConfigurationManager.getUserDirectories().getPrincipalType(this.directory,typeName);
      if(type==null)
      {
         final MissingPrincipalTypeException e = MissingPrincipalTypeException.createInstance(typeName);
         Debug.logError(e,"Failed to load security principal type named '" + typeName + "'");

         // Substitute a placeholder type carrying the exception.
         type = PlaceholderMissingPrincipalType.createInstance(this.directory,e);
      }
      return type;
   }
}

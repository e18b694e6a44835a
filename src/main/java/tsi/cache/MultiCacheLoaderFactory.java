package tsi.cache;

import com.google.common.cache.CacheLoader;

import core.traction.journal.atom.AbstractDirectAtomFactory;
import core.traction.journal.atom.LabelName_;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.User_;

import java.util.List;
import java.util.UUID;
import java.util.function.Function;

/**
 * One object supplies the loaders for the project, user and label name caches, all backed by the
 * same atom factory.
 */
public final class MultiCacheLoaderFactory<P extends Project_, U extends User_, L extends LabelName_>
   implements 
      SimpleProjectCache.CacheLoaderFactory<P>, 
      SimpleUserCache.CacheLoaderFactory<U>,
      SimpleLabelNameCache.CacheLoaderFactory<L> {
   
   protected final AbstractDirectAtomFactory<?,P,U,?,L,?,?> source;
   
   public MultiCacheLoaderFactory(AbstractDirectAtomFactory<?,P,U,?,L,?,?> source) {
      this.source = source;
   }
   
   // Load projects and users
   
   public final CacheLoader<Integer,P> getProjectByIdLoader() {
      return new CacheLoader<Integer,P>(){
         // An invalid result becomes null; Guava then throws on get() instead of caching a
         // placeholder.
         public final P load(Integer id) throws Exception {
            P ret = source.getProject(id);
            // The result of getProject is dereferenced at once, so source must never return null
            // here; an invalid project stands for "not found".
            if (ret.isValid())
               return ret;
            // Nothing is cached for null, so a later lookup loads again.
            return null;
         }
      };
   }
   
   public final CacheLoader<String,P> getProjectByNameLoader() {
      return new CacheLoader<String,P>(){
         public final P load(String name) throws Exception {
            P ret = source.getProject(name);
            if (ret.isValid())
               return ret;
            // Nothing is cached for null, so a later lookup loads again.
            return null;
         }
      };
   }
   
   public final CacheLoader<UUID,P> getProjectByUuidLoader() {
      return new CacheLoader<UUID,P>(){
         public final P load(UUID uuid) throws Exception {
            P ret = source.getProject(uuid);
            if (ret.isValid())
               return ret;
            // Nothing is cached for null, so a later lookup loads again.
            return null;
         }
      };
   }
   
   public final CacheLoader<Integer,U> getUserByIdLoader() {
      return new CacheLoader<Integer,U>(){
         public final U load(Integer id) throws Exception {
            U ret = source.getUser(id);
            if (ret.isValid())
               return ret;
            // Nothing is cached for null, so a later lookup loads again.
            return null;
         }
      };
   }
   
   public final CacheLoader<String,U> getUserByNameLoader() {
      return new CacheLoader<String,U>(){
         public final U load(String name) throws Exception {
            U ret = source.getUser(name);
            if (ret.isValid())
               return ret;
            // Nothing is cached for null, so a later lookup loads again.
            return null;
         }
      };
   }
   
   public final CacheLoader<UUID,U> getUserByUuidLoader() {
      return new CacheLoader<UUID,U>(){
         public final U load(UUID uuid) throws Exception {
            U ret = source.getUser(uuid);
            if (ret.isValid())
               return ret;
            // Nothing is cached for null, so a later lookup loads again.
            return null;
         }
      };
   }
   
   // Space label names:
   
   public final CacheLoader<Integer,ProjectLabelNamesMap<L>> getProjectLabelNamesMapLoader() {
      // Returning null from a Guava CacheLoader makes get() throw InvalidCacheLoadException, and
      // nothing is cached, so the next lookup loads again.
      return new CacheLoader<Integer,ProjectLabelNamesMap<L>>(){
         public final ProjectLabelNamesMap<L> load(Integer projectId) {
            // First, attempt to load list of label names:
            List<L> all = source.getLabelNames(projectId);
            if (all == null)
               // Returning null leaves nothing cached, so subsequent
               // cache lookups try again.
               return null;
            // Copy label names into map
            ProjectLabelNamesMap<L> ret = new ProjectLabelNamesMap<L>();
            // A later label with the same id, UUID, or lowercased short name and type replaces an
            // earlier one in the map.
            for (L ln : all)
               ret.storeLabel(ln);
            return ret;
         }
      };
   }
   
   /**
    * The returned function is unboxed to int by its caller, so source should not yield null for an
    * unknown label name id.
    */
   public final Function<Long,Integer> getLabelNameId2ProjectIdProvider() {
      return new Function<Long,Integer>(){
         public final Integer apply(Long labelNameId) {
            return source.projectIdFromLabelNameId(labelNameId);
         }
      };
   }
   
   public final Function<UUID,Integer> getLabelNameUuid2ProjectIdProvider() {
      return new Function<UUID,Integer>(){
         public final Integer apply(UUID labelNameUuid) {
            return source.projectIdFromLabelNameUuid(labelNameUuid);
         }
      };
   }
    
}

/*
 * Supplies the inherited lock tag with a project's read or write lock from the proxy class, chosen
 * by the mode attribute. The project comes from the tag's attributes, or else from the current
 * project in scope. Without a valid project, no lock is returned.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Proxy;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.LockTag;
import com.bralatix.sdk.tag.ProjectTag;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.concurrent.locks.Lock;
import java.util.function.Function;

public final class ProxiesProjectLock extends LockTag {

   private static final String ATTR_MODE = "mode";
   
   /**
    * Each mode maps to the matching static lock getter on the proxy class, so adding a mode means
    * naming its getter here.
    */
   private enum Mode {
      READ(Proxy::getReadLock), WRITE(Proxy::getWriteLock);
      private final Function<Project,Lock> lock;
      Mode(Function<Project,Lock> lock) {
         this.lock = lock;
      }
      
      public final Lock getLock(Project project) {
         return lock.apply(project);
      }
   }

   public ProxiesProjectLock(Configuration config) {
      super(config);
   }

   @Override
   protected final Lock getLock(Scope scope) {
      Project project = getProject(scope);
      
      if(project != null && project.isValid()) {
         return getMode(scope).getLock(project);
      } else {
         return null;
      }
   }
   
   /**
    * An unset or unrecognised mode falls back to READ.
    */
   private final Mode getMode(Scope scope) {
      return ObjectsUtil.enumFromString(Mode.class, getAttributeValue(ATTR_MODE, scope), Mode.READ);
   }
   
   private final Project getProject(Scope scope) {
      return ObjectsUtil.defaultIfNull(ProjectTag.getProjectFromAttributes(this, scope), scope::getCurrentProject);
   }
}

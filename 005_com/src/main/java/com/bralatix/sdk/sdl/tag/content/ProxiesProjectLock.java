/*
 * Gives the lock tag a read or write lock taken from a project. The project comes from the tag's
 * attributes or else the current project in scope, and the mode comes from the mode attribute.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.Proxy;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.LockTag;
import com.bralatix.sdk.tag.ProjectTag;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.concurrent.locks.Lock;
import java.util.function.Function;

public final class ProxiesProjectLock
                      extends LockTag {

  /**
   * Each constant wraps a Proxy accessor that takes a project and returns its lock, so adding a
   * mode means adding a constant with its accessor.
   */
  private enum Mode {
    READ(Proxy::getReadLock),
    WRITE(Proxy::getWriteLock)
    ;

    private final Function<Project, Lock> lock;

    private Mode(final Function<Project, Lock> lock) {
      this.lock = lock;
    }

    public final Lock getLock(final Project project) {
      return lock.apply(project);
    }
  }

  private static final String ATTR_MODE = "mode";


  @Override
  protected final Lock getLock(final Scope scope) {
    final Project project = getProject(scope);
    // A null or invalid project yields a null lock.
    if (project != null
           && project.isValid()) {
      return getMode(scope).getLock(project);
    }
    return null;
  }

  private final Mode getMode(final Scope scope) {
    // READ is passed as the default mode.
    return ObjectsUtil.enumFromString(Mode.class,
                                      getAttributeValue(ATTR_MODE, scope),
                                      Mode.READ);
  }

  private final Project getProject(final Scope scope) {
    return ObjectsUtil.defaultIfNull(ProjectTag.getProjectFromAttributes(this, scope),
                                     scope::getCurrentProject);
  }
}

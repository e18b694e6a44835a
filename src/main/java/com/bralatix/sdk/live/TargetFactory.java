/*
 * Builds targets from ids, files, entries, items, attachments, users and projects.
 */
package com.bralatix.sdk.live;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.File;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;

/**
 * Helper interface for building targets.
 */
public interface TargetFactory {

  Target fromTractionId(TractionId tractionId);

  /**
   * The project-taking variants build a target for a reply that will be posted in the given
   * project.
   */
  Target fromTractionIdAndReplyPostProject(TractionId tractionId,
      Project postProject);

  Target fromFile(File file);

  Target fromEntry(Entry entry);

  Target fromEntryAndReplyPostProject(Entry entry, Project postProject);

  Target fromItem(Item item);

  Target fromItemAndReplyPostProject(Item item, Project postProject);

  Target fromAttachment(Attachment attachment);

  Target fromUser(User user);

  Target fromProject(Project project);
}

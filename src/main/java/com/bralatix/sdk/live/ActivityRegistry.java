/*
 * Records what a user is doing on a target, keyed by operation. Each activity moves through start,
 * renew, and then complete or cancel. The queries return activities either for the target itself
 * or for its container, and can be limited to a set of operations.
 */
package com.bralatix.sdk.live;

import com.bralatix.sdk.Context;

import java.util.List;
import java.util.Set;

/**
 * An interface for denoting the operation a user is currently doing on a target
 * .
 */
public interface ActivityRegistry {

  void start(Context context, Target target, Operation operation);

  void renew(Context context, Target target, Operation operation);

  void complete(Context context, Target target, Operation operation);

  void cancel(Context context, Target target, Operation operation);

  /**
   * The overload without a filter returns activities for every operation.
   */
  List<Activity> getContainerActivity(Context context, Target target);

  List<Activity> getContainerActivity(Context context, Target target,
      Set<Operation> filter);

  List<Activity> getActivity(Context context, Target target);

  List<Activity> getActivity(Context context, Target target,
      Set<Operation> filter);

}

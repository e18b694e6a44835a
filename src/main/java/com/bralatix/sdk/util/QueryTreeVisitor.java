/*
 * Callbacks fired on the AND, OR and NOT nodes of a query tree.
 */
package com.bralatix.sdk.util;

import com.google.common.annotations.Beta;

@Beta
public interface QueryTreeVisitor {

    public void onAnd();

    public void onOr();

    public void onNot();

}

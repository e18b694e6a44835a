/*
 * Result-set provider turning page name operation parameters into a PageNameOperationIterator.
 */
package com.bralatix.sdk.query;

import com.bralatix.sdk.iter.PageNameOperationIterator;

public interface PageNameOperationsProvider
    extends ResultSetProvider<PageNameOperationsQueryParameters, PageNameOperationIterator>
{
}

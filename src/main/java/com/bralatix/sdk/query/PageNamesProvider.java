/*
 * Result-set provider turning page name parameters into a PageNameIterator.
 */
package com.bralatix.sdk.query;

import com.bralatix.sdk.iter.PageNameIterator;

public interface PageNamesProvider
    extends ResultSetProvider<PageNamesQueryParameters, PageNameIterator>
{
}

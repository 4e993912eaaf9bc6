/*
 * Abstract ContentProvider base that keeps a flag value for each thread separately.
 */
package com.mivorio.dev628627.app696305;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider
{
  private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();
}

/*
 * PersonalizationClient whose close does not disconnect but hands the connection back to its pool
 * through clientClosed, for reuse by other callers; the pool itself calls shutdown when it
 * discards a connection.
 */
package com.gallerex.whoisd.personalization;

import com.gallerex.whoisd.personalization.exceptions.PersonalizationClientException;

/*
 * This class is implementation of PersonalizationClient for use with connection pool.
 */

public class PooledPersonalizationClient
  extends PersonalizationClient
{
  /**
   * Shared counter that gives each instance the number shown by toString in log lines.
   */
  private static int instances = 0;
  private int instanceID = ++instances;

  private PersonalizationClientPool pool; /* Connection pool that manages this connection; close() returns the connection to it */

  public PooledPersonalizationClient (String host, int port, int timeout, PersonalizationClientPool pool)
  {
    super (host, port, timeout);
    this.pool = pool;
  }
  public PooledPersonalizationClient (String host, int port, int timeout, String login, String password, PersonalizationClientPool pool)
  {
    super (host, port, timeout, login, password);
    this.pool = pool;
  }
  public PooledPersonalizationClient (String host, int port, int timeout, String accountType, int accountId, PersonalizationClientPool pool) throws PersonalizationClientException
  {
    super (host, port, timeout, accountType, accountId);
    this.pool = pool;
  }

  /**
   * After close the pool may give this object to another caller at once, so the closing caller
   * must stop using it.
   */
  public void close () throws PersonalizationClientException
  {
    if (pool == null)
      throw new PersonalizationClientException (PersonalizationClientException.POOL_EXCEPTION, "Personalization client pool is null");
    pool.clientClosed (this);
  }

  public String toString ()
  {
    return "PooledPersonalizationClient #" + instanceID;
  }
}

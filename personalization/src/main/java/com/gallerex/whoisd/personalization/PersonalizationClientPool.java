/*
 * Keeps a bounded set of connected PooledPersonalizationClient objects for one configured server
 * and hands them out to callers. getClient takes a free client, opens a new one while below
 * maxConnections (never in background connect mode), or queues a PendingJob and waits for one. A
 * client's close calls clientClosed, which gives it to the oldest waiting job or pushes it back on
 * the free stack. The two arrays, their counts and the job queue are guarded by the monitor of the
 * clients array, so init must run before anything else. A PoolController thread periodically
 * closes surplus idle clients, drops broken free ones and refills to minConnections.
 */
package com.gallerex.whoisd.personalization;

import com.gallerex.whoisd.personalization.exceptions.PersonalizationClientException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Category;

public class PersonalizationClientPool
{

   public static final Category logger = Category.getInstance (PersonalizationClientPool.class);

   private int serverPort = 1200;
   private String serverHost = "localhost";
   /**
    * Passed unchanged to every client constructor; its unit is whatever PersonalizationClient
    * expects.
    */
   private int connectTimeout = 10;

   private int maxConnections = 5;   /* Maximum number of client connections in pool */
   private int minConnections  = 5;   /* Minimum number of client connections kept in pool (set to maxConnections in background connect mode) */
   private long maxIdleTime = (long)24*60*60*1000; /* Maximum idle time in milliseconds before a surplus free connection is closed */

   /**
    * Every open client is in clients and each idle one is also in freeClients; both counts stay at
    * or below maxConnections, which sizes both arrays.
    */
   private int clientsCount = 0;
   private int freeClientsCount = 0;
   private PooledPersonalizationClient clients[];
   /**
    * Used as a stack: pushFreeClient appends and popFreeClient takes the last entry, so slot 0
    * holds the client that has sat free the longest, which processIdleClients relies on.
    */
   private PooledPersonalizationClient freeClients[];

   private boolean shutdown = false;
   private long maxShutdownTime = 60*1000; /* Maximum allowed waiting time for shutdown completion */
   private long maxClientConnectTime = 10*1000; /* Maximum allowed time for connection acquisition from server */

   private PoolController poolController = null;
   private long poolControllerInterval = (long)10*60*1000; /* Time between poll requests for idle and broken connections check actions */

   private boolean checkConnections = false; /* Flag indicating if broken connections detection mode is turned on */

   private boolean backgroundConnectMode = false; /* Flag for pre-connecting all clients; no new connections are created on demand */

   private String login;
   private String password;
   private String accountType;
   private int accountId;

   private boolean initialized = false;


   /**
    * Node of a singly linked FIFO queue of callers waiting for a busy pool; clientClosed stores a
    * client in it and notifies on the node's own monitor.
    */
   class PendingJob
   {
     public PendingJob next = null;
     public PooledPersonalizationClient client = null;

     public PendingJob ()
     {
     }
   }

   /**
    * pjobHead is the oldest waiter and pjobTail the newest; both are null when the queue is empty,
    * and both change only while the clients monitor is held.
    */
   protected PendingJob pjobTail = null;
   protected PendingJob pjobHead = null;

   private static String defaultName = "default";
   /**
    * Maps pool name to pool; getInstance also locks on it, so concurrent requests for one name
    * create a single pool.
    */
   private static Map instances = new HashMap ();

   /**
    * A cached pool is returned as is, and config and configPrefix are then ignored. With no
    * config, personalization.properties is loaded from the classpath. If the constructor throws,
    * nothing is stored, so a later call tries again.
    */
   public static PersonalizationClientPool getInstance (String name, Properties config, String configPrefix) throws PersonalizationClientException
   {
     synchronized (instances)
     {
       if (instances.containsKey (name))
         return (PersonalizationClientPool)instances.get (name);

       if (config == null)
       {
         config = new Properties ();
         // getResourceAsStream returns null when the resource is absent, and Properties.load then
         // throws NullPointerException, which is caught below and reported as a pool exception.
         try (InputStream in = PersonalizationClientPool.class.getClassLoader ().getResourceAsStream ("personalization.properties"))
         {
           config.load (in);
         }
         catch (NullPointerException e)
         {
           throw new PersonalizationClientException (PersonalizationClientException.POOL_EXCEPTION, "Personalization client pool \"" + name + "\" is not initialized, can't init pool from properties \"personalization.properties\": " + e, e);
         }
         catch (IOException e)
         {
           throw new PersonalizationClientException (PersonalizationClientException.POOL_EXCEPTION, "Personalization client pool \"" + name + "\" is not initialized, can't init pool from properties \"personalization.properties\": " + e, e);
         }
       }

       PersonalizationClientPool instance = new PersonalizationClientPool (config, configPrefix);
       instances.put (name, instance);

       return instance;
     }
   }

   public static PersonalizationClientPool getInstance (String name, Properties config) throws PersonalizationClientException
   {
     return getInstance (name, config, null);
   }

   public static PersonalizationClientPool getInstance (Properties config, String configPrefix) throws PersonalizationClientException
   {
     return getInstance (defaultName, config, configPrefix);
   }

   public static PersonalizationClientPool getInstance (Properties config) throws PersonalizationClientException
   {
     return getInstance (defaultName, config, null);
   }

   public static PersonalizationClientPool getInstance (String name) throws PersonalizationClientException
   {
     return getInstance (name, null, null);
   }

   public static PersonalizationClientPool getInstance () throws PersonalizationClientException
   {
     return getInstance (defaultName, null, null);
   }

   /**
    * Leaves the pool unconfigured: the clients array stays null until init runs, so init must be
    * called before any other method.
    */
   public PersonalizationClientPool ()
   {
   }

   public PersonalizationClientPool (Properties config, String configPrefix) throws PersonalizationClientException
   {
     init (config, configPrefix);
   }

   public PersonalizationClientPool (Properties config) throws PersonalizationClientException
   {
     init (config);
   }

   public void init (Properties config) throws PersonalizationClientException
   {
     init (config, null);
   }

   /**
    * A second call is a no-op. Keys are read as prefix plus suffix, e.g. "personalization.port"
    * with the default prefix. Times are configured in seconds and stored in milliseconds. The host
    * is required, while bad numbers keep their defaults. Credentials are login plus password, else
    * account type plus entity id, else none. The pool then allocates its arrays, opens
    * minConnections clients and starts the controller.
    */
   public synchronized void init (Properties config, String configPrefix) throws PersonalizationClientException
   {
     if (initialized)
       return;

     if (configPrefix == null)
       configPrefix = "personalization";

     String s;

     try
     {
       // The current field value is the fallback, so a missing key keeps the default 1200 and a
       // malformed one logs and keeps it too.
       serverPort = Integer.parseInt (config.getProperty (configPrefix + ".port", Integer.toString (serverPort)));
     }
     catch (NumberFormatException e)
     {
       logger.error ("Port number specified in properties has bad format for integer. Using default: " + serverPort);
     }

     try
     {
       connectTimeout = Integer.parseInt (config.getProperty (configPrefix + ".timeout", Integer.toString (connectTimeout)));
     }
     catch (NumberFormatException e)
     {
       logger.error ("Timeout specified in properties has bad format for integer. Using default: " + connectTimeout);
     }

     serverHost = config.getProperty (configPrefix + ".host", "");

     // An empty or missing host fails init before any array is allocated.
     if (serverHost.length () == 0)
       throw new PersonalizationClientException (configPrefix + ".host" + " must be specified to create PersonalizationClient");

     s = config.getProperty (configPrefix + ".max.connections");
     if (s != null)
       try
       {
         maxConnections = Integer.valueOf (s).intValue ();
       }
       catch (NumberFormatException ex)
       {
         logger.warn ("Invalid number format for " + configPrefix + ".max.connections. Using default: " + maxConnections);
       }

     s = config.getProperty (configPrefix + ".min.connections");
     if (s != null)
       try
       {
         minConnections = Integer.valueOf (s).intValue ();
       }
       catch (NumberFormatException ex)
       {
         logger.warn ("Invalid number format for " + configPrefix + ".min.connections. Using default: " + minConnections);
       }


     s = config.getProperty (configPrefix + ".max.idle.time");
     if (s != null)
       try
       {
         // Seconds to milliseconds: a value of 3600 gives 3600000 ms, i.e. one hour.
         maxIdleTime = Long.valueOf (s).longValue ()*1000;
       }
       catch (NumberFormatException ex)
       {
         logger.warn ("Invalid number format for " + configPrefix + ".max.idle.time. Using default: " + (maxIdleTime/1000L));
       }

     s = config.getProperty (configPrefix + ".max.shutdown.time");
     if (s != null)
       try
       {
         maxShutdownTime = Long.valueOf (s).longValue ()*1000;
       }
       catch (NumberFormatException ex)
       {
         logger.warn ("Invalid number format for " + configPrefix + ".max.shutdown.time. Using default: " + (maxShutdownTime/1000L));
       }

     s = config.getProperty (configPrefix + ".max.client.connect.time");
     if (s != null)
       try
       {
         maxClientConnectTime = Long.valueOf (s).longValue ()*1000;
       }
       catch (NumberFormatException ex)
       {
         logger.warn ("Invalid number format for " + configPrefix + ".max.client.connect.time. Using default: " + (maxClientConnectTime/1000L));
       }

     s = config.getProperty (configPrefix + ".check.connections");
     // Boolean.valueOf yields true only for "true" in any letter case; any other text turns the
     // mode off.
     if (s != null)
       checkConnections = Boolean.valueOf (s).booleanValue ();

     s = config.getProperty (configPrefix + ".background.connect.mode");
     if (s != null)
       backgroundConnectMode = Boolean.valueOf (s).booleanValue ();

     // In background mode the whole pool is connected up front and nothing is created on demand,
     // so the minimum is raised to the maximum. The minimum never exceeds the maximum, which
     // sizes the arrays below.
     if (backgroundConnectMode || minConnections > maxConnections)
       minConnections = maxConnections;

     // A login takes precedence over account settings. A login without a password sets neither,
     // and the account keys are then not read, so clients connect without credentials.
     s = config.getProperty (configPrefix + ".login");
     if (s == null)
     {
       s = config.getProperty (configPrefix + ".account.type");
       if (s != null)
       {
         String s2 = config.getProperty (configPrefix + ".account.entity.id");
         if (s2 == null)
           throw new PersonalizationClientException (".account.entity.id must be specified with .account.type in properties");

         accountType = s;

         try
         {
           // createClient uses the account only when accountId is above zero, so an id of 0 or
           // less is accepted here but ignored later.
           accountId = Integer.parseInt (s2);
         }
         catch (NumberFormatException e)
         {
           throw new PersonalizationClientException (configPrefix + ".account.entity.id" + " must be specified as integer in properties.");
         }
       }
     }
     else
     {
       String s2 = config.getProperty (configPrefix + ".password");
       if (s2 != null)
       {
         login = s;
         password = s2;
       }
     }

     // createClient stores into clients without a bound check, so every caller must keep
     // clientsCount below maxConnections.
     clients = new PooledPersonalizationClient [maxConnections];
     freeClients = new PooledPersonalizationClient [maxConnections];

     // Failed connections here do not fail init; the pool starts short and the controller's next
     // pass tries to refill it.
     initClients ();

     s = config.getProperty (configPrefix + ".pool.controller.interval");
     if (s != null)
       try
       {
         poolControllerInterval = Long.valueOf (s).longValue ()*1000;
       }
       catch (NumberFormatException ex)
       {
         logger.warn ("Invalid number format for " + configPrefix + ".pool.controller.interval. Using default: " + (poolControllerInterval/1000L));
       }

     // Started only after the arrays exist, since its first pass runs at once and reads them.
     poolController = new PoolController (this, poolControllerInterval);
     poolController.start ();

     // Set only when every step above succeeded; an exception leaves it false so init can run
     // again.
     initialized = true;
   }

   /**
    * Opens clients up to minConnections and stops at the first failure, leaving the pool short.
    * checkClientConnections calls this again on each controller pass. A pool that is shut down
    * opens none.
    */
   private void initClients ()
   {
     synchronized (clients)
     {
       // Starts from the current count so only missing clients are opened: with minConnections 5
       // and 3 open, at most 2 attempts are made.
       for (int i = clientsCount; !shutdown && i < minConnections; )
       {
         try
         {
           PooledPersonalizationClient client = createClient ();
           // createClient has already added the client to clients; putting it on the free stack
           // makes it available to getClient.
           freeClients [freeClientsCount++] = client;
           i++;
         }
         catch (PersonalizationClientException e)
         {
           logger.warn ("Unable to connect to PVSS server", e);
           break;
         }
       }
     }
   }

   protected void finalize () throws Throwable
   {
     logger.debug ("Finalizing personalization client pool");

     shutdown ();

     super.finalize ();
   }

   /**
    * Stops the controller and marks the pool shut, then repeatedly closes every free client and
    * waits up to a second on the clients monitor. The wait releases the lock, so busy clients can
    * come back through clientClosed and be closed on the next pass. Throws once maxShutdownTime
    * has passed with clients still open, and logs a warning for each whole minute spent.
    */
   public void shutdown () throws PersonalizationClientException
   {
     synchronized (clients)
     {
       if (shutdown)
         return;

       if (poolController != null)
         poolController.shutdown ();

       shutdown = true;

       long startTime = System.currentTimeMillis ();
       long minutes = 0;
       PooledPersonalizationClient client;

       for(;;)
       {
         if (clientsCount <= 0)
           break;

         while (freeClientsCount > 0)
         {
           // Always the top of the stack; removeClient lowers freeClientsCount, so this inner loop
           // ends once the stack is empty.
           client = freeClients [freeClientsCount-1];

           logger.debug ("Shutdown: close client " + client);

           removeClient (client);
           client.shutdown ();
         }

         try
         {
           clients.wait (1000);
         }
         catch (InterruptedException ie)
         {
           logger.error (ie.getMessage (), ie);
         }

         if ((clientsCount > 0) && ((System.currentTimeMillis ()-startTime) > (maxShutdownTime)))
           throw new PersonalizationClientException (PersonalizationClientException.POOL_EXCEPTION, "Personalization client pool couldn't shutdown in " + (maxShutdownTime/1000) + " seconds. Not all clients were closed. Exiting shutdown procedure.");

         long curMinute = (System.currentTimeMillis ()-startTime)/60000;
         if (curMinute > minutes)
         {
           minutes = curMinute;
           logger.warn ("Personalization client pool shuting down " + minutes + " minutes. " + clientsCount + " unclosed connections left.");
         }
       }
     }
   }

   /**
    * Removes by identity from both arrays, shifting later entries down so each array stays
    * contiguous and ordered. A client absent from either array is skipped there. Example: clients
    * [A, B, C] minus B copies C into slot 1 and the count goes from 3 to 2. Callers hold the
    * clients monitor.
    */
   protected void removeClient (PooledPersonalizationClient client)
   {
     for (int i = clientsCount-1; i >= 0; i--)
       if (clients [i] == client)
       {
         if (i < clientsCount-1)
           System.arraycopy (clients, i+1, clients, i, clientsCount-i-1);
         clientsCount--;
         break;
       }

     for (int i = freeClientsCount-1; i >= 0; i--)
       if (freeClients [i] == client)
       {
         if (i < freeClientsCount-1)
           System.arraycopy (freeClients, i+1, freeClients, i, freeClientsCount-i-1);
         freeClientsCount--;
         break;
       }
   }

   /**
    * Caller holds the clients monitor; an empty stack yields null rather than blocking.
    */
   protected PooledPersonalizationClient popFreeClient ()
   {
     if (freeClientsCount > 0)
       return freeClients [--freeClientsCount];

     return null;
   }

   /**
    * No capacity check: a free client is always also counted in clients, so the stack cannot
    * exceed maxConnections.
    */
   protected void pushFreeClient (PooledPersonalizationClient client)
   {
     freeClients [freeClientsCount++] = client;
   }

   /**
    * With connection checking on, each client that fails its check is removed and closed after a
    * pause of maxClientConnectTime/10, and another one is fetched. It gives up once
    * maxClientConnectTime has passed since the first attempt. Each fetch may itself wait up to
    * maxClientConnectTime, so the total can be longer.
    */
   public PersonalizationClient getClient () throws PersonalizationClientException
   {
     PooledPersonalizationClient client;

     client = getClientWithoutCheck ();

     if (!checkConnections)
       return client;

     long startTime = System.currentTimeMillis ();
     while (!checkConnection (client))
     {
       try
       {
         // With the default 10000 ms this pauses 1000 ms; a configured time of 0 is raised to a 1
         // ms pause.
         long sleepTime = maxClientConnectTime/10;
         if (sleepTime <= 0)
           sleepTime = 1;
         Thread.sleep (sleepTime);
       }
       catch (InterruptedException ie)
       {
         logger.error (ie.getMessage (), ie);
       }

       synchronized (clients)
       {
         removeClient (client);
       }

       client.shutdown ();

       if ((System.currentTimeMillis ()-startTime) > maxClientConnectTime)
         throw new PersonalizationClientException (PersonalizationClientException.POOL_EXCEPTION, "Personalization client pool couldn't get checked client connection in " + (maxClientConnectTime/1000) + " seconds.");

       client = getClientWithoutCheck ();
     }

     return client;
   }

   /**
    * An exception from the check counts as a failed connection, so the caller discards the client.
    */
   private boolean checkConnection (PooledPersonalizationClient client)
   {
     try
     {
       return client.checkConnection ();
     }
     catch (PersonalizationClientException e)
     {
       logger.debug ("Error on connection check: " + e, e);
       return false;
     }
   }

   /**
    * The credential constructor follows init's choice. connect runs before the client is
    * registered, so a failed connect leaves both counts unchanged. The new client goes into
    * clients but not onto the free stack: the caller either hands it out or pushes it free.
    * Callers hold the clients monitor.
    */
   private PooledPersonalizationClient createClient () throws PersonalizationClientException
   {
     PooledPersonalizationClient client;
     if (login != null && password != null)
       client = new PooledPersonalizationClient (serverHost, serverPort, connectTimeout, login, password, this);
     else if (accountType != null && accountId > 0)
       client = new PooledPersonalizationClient (serverHost, serverPort, connectTimeout, accountType, accountId, this);
     else
       client = new PooledPersonalizationClient (serverHost, serverPort, connectTimeout, this);

     client.connect ();

     if (logger.isDebugEnabled ())
       logger.debug ("Created new client connection: " + client);

     clients [clientsCount++] = client;

     return client;
   }

   /**
    * Tries the free stack, then opening a new client while below maxConnections, then queuing a
    * job and waiting. In background connect mode no job is queued, so an empty free stack throws
    * "All clients are busy" at once. The wait happens outside the clients monitor so clientClosed
    * can run and hand over a client.
    */
   private PooledPersonalizationClient getClientWithoutCheck () throws PersonalizationClientException
   {
     if (shutdown)
       throw new PersonalizationClientException (PersonalizationClientException.POOL_EXCEPTION, "Personalization client pool shutdown");

     PooledPersonalizationClient client = null;
     PendingJob pjob = null;

     synchronized (clients)
     {
       client = popFreeClient ();
       if (client != null)
         return client;

       if (!backgroundConnectMode)
       {
         if (clientsCount < maxConnections)
         {
           client = createClient ();
           return client;
         }

         pjob = new PendingJob ();

         if (logger.isDebugEnabled ())
           logger.debug ("New pending pjob: " + pjob);

         pushJob (pjob);
       }
     }

     if (pjob != null)
     {
       // The client may have been handed over before this monitor was taken. clientClosed must
       // hold this same monitor to notify, so its notify cannot fall before the wait starts.
       synchronized (pjob)
       {
         if (pjob.client != null)
         {
           if (logger.isDebugEnabled ())
             logger.debug ("Pending job activated pjob: " + pjob);
           return pjob.client;
         }

         try
         {
           // Waits once; an interrupt is logged and then handled like a timeout.
           pjob.wait (maxClientConnectTime);
         }
         catch (InterruptedException ie)
         {
           logger.error (ie.getMessage (), ie);
         }

         if (pjob.client != null)
         {
           if (logger.isDebugEnabled ())
             logger.debug ("Pending job activated after wait pjob: " + pjob);

           return pjob.client;
         }
       }

       // After a timeout the job is taken off the queue so later returned clients go to the free
       // list or to other waiters. A client handed over since the wait ended is still taken.
       synchronized (clients)
       {
         removeJob (pjob);
         if (pjob.client != null)
           return pjob.client;
       }
     }

     if (shutdown)
       throw new PersonalizationClientException (PersonalizationClientException.POOL_EXCEPTION, "Personalization client pool shutdown.");
     else
       throw new PersonalizationClientException (PersonalizationClientException.POOL_EXCEPTION, "All clients are busy. Timeout reached.");
   }

   /**
    * Called from PooledPersonalizationClient.close. The oldest waiting job receives the client;
    * otherwise it goes back on the free stack. The client stays counted in clients either way.
    * notifyAll on clients also wakes a shutdown waiting for busy clients to return.
    */
   public void clientClosed (PooledPersonalizationClient client)
   {
     PendingJob pjob = null;

     synchronized (clients)
     {
       pjob = popJob ();
       if (pjob == null)
       {
         pushFreeClient (client);
         return;
       }

       pjob.client = client;

       clients.notifyAll ();
     }

     synchronized (pjob)
     {
       pjob.notify ();
     }
   }

   /**
    * Closes free clients from the bottom of the stack while the pool is above minConnections and
    * the bottom client has been unused for at least maxIdleTime. It stops at the first one that
    * has not. Example: minConnections 5, 7 clients, max idle 24 h; a bottom client idle 25 h is
    * closed, and a next one idle 2 h stops the loop with 6 left.
    */
   protected void processIdleClients ()
   {
     if (clientsCount <= minConnections)
       return;

     if (logger.isDebugEnabled ())
       logger.debug ("Process idle clients...");

     synchronized (clients)
     {
       PooledPersonalizationClient client;
       long curTime = System.currentTimeMillis ();

       while (clientsCount > minConnections)
       {
         if (freeClientsCount == 0)
           return;

         if ((curTime - freeClients [0].getLastUsed()) < maxIdleTime)
           return;

         client = freeClients [0];

         if (logger.isDebugEnabled ())
           logger.debug ("Removing idle client " + client + " that was idle " + ((curTime-client.getLastUsed ())/1000));

         // Takes the client off the free stack here; removeClient then only removes it from
         // clients.
         if (--freeClientsCount > 0)
           System.arraycopy (freeClients, 1, freeClients, 0, freeClientsCount);

         removeClient (client);

         client.shutdown ();
       }
     }
   }

   /**
    * Only free clients are checked, under the lock, so clients in use are not touched. A client
    * whose check fails or throws is closed and removed. The pool is then refilled to
    * minConnections through initClients, which takes the lock itself.
    */
   protected void checkClientConnections ()
   {
     synchronized (clients)
     {
       if (logger.isDebugEnabled ())
         logger.debug ("Check client connections...");

       PooledPersonalizationClient client;
       boolean remove;

       for (int i = 0; i < freeClientsCount; i++)
       {
         client = freeClients [i];
         remove = false;

         try
         {
           if (!client.checkConnection ())
           {
             client.shutdown ();
             remove = true;
           }
         }
         catch (PersonalizationClientException e)
         {
           logger.error ("Error occured while checking client connections: " + e, e);
           client.shutdown ();
           remove = true;
         }

         if (remove)
         {
           logger.debug ("Client " + client + " connection check failed, client shutdown");
           // removeClient shifts the next free client into slot i, which is checked next.
           removeClient (client);
           i--;
         }
       }
     }

     if (clientsCount < minConnections)
       initClients ();
   }

   /**
    * Unlinks the job by identity and moves the tail back when the last node goes. A job that
    * clientClosed already popped is not found, and nothing changes.
    */
   protected void removeJob (PendingJob pjob)
   {
     PendingJob prevJob = null;

     for (PendingJob curJob = pjobHead; curJob != null; curJob = curJob.next)
     {
       if (curJob == pjob)
       {
         if (prevJob == null)
         {
           pjobHead = pjob.next;
           if (pjobHead == null)
             pjobTail = null;
         }
         else
         {
           prevJob.next = pjob.next;
           if (prevJob.next == null)
             pjobTail = prevJob;
         }
         break;
       }

       prevJob = curJob;
     }
   }

   /**
    * Takes the oldest waiter so returned clients are handed out in arrival order.
    */
   protected PendingJob popJob ()
   {
     PendingJob pjob = null;

     if (pjobHead != null)
     {
       pjob = pjobHead;

       pjobHead = pjob.next;
       if (pjobHead == null)
         pjobTail = null;

       return pjob;
     }

     return null;
   }

   /**
    * Appends at the tail; an empty queue gets the job as both head and tail.
    */
   protected void pushJob (PendingJob pjob)
   {
     if (pjobTail != null)
     {
       pjobTail.next = pjob;
       pjobTail = pjob;
     }
     else
     {
       pjobTail = pjob;
       pjobHead = pjob;
     }
   }

   /**
    * Each pollingInterval it runs idle cleanup and then the connection check. Any Throwable is
    * logged so the thread keeps polling. shutdown sets the flag and notifies under this object's
    * monitor. run checks the flag under the same monitor before waiting, so a shutdown made during
    * a pass is not missed.
    */
   class PoolController extends Thread
   {
     PersonalizationClientPool pool;
     /**
      * Separate from the pool's own flag; set only through this controller's shutdown method.
      */
     boolean shutdown = false;
     long pollingInterval;

     public PoolController (PersonalizationClientPool pool, long pollingInterval)
     {
       super ("personalization.client.pool.controller");
       this.pool = pool;
       this.pollingInterval = pollingInterval;
     }

     public synchronized void shutdown ()
     {
       shutdown = true;
       notifyAll ();
     }

     public void run ()
     {
       for(;;)
       {
         if (shutdown)
           return;

         try
         {
           pool.processIdleClients ();
           pool.checkClientConnections ();
         }
         catch (Throwable e)
         {
           logger.error (e);
         }

         synchronized (this)
         {
           try
           {
             if (!shutdown)
               wait (pollingInterval);
           }
           catch (InterruptedException e)
           {
             logger.error (e.getMessage (), e);
           }
         }
       }
     }
   }
}

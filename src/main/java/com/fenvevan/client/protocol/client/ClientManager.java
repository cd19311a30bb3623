package com.fenvevan.client.protocol.client;

import com.fenvevan.client.protocol.nio.AsyncIoConnector;
import com.fenvevan.client.protocol.packet.RosterItem;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * A client manager. This accepts client connection requests in the form of a
 * {@link Client} instance, and using an IO connector, manages the
 * connection. It also provides the IO handler for protocol events and
 * notifies registered listeners of client events.
 * <p>
 * Managed {@link Client} instances are registered according to their session
 * id.
 * 
 */
public class ClientManager
{
   public static final long         DEFAULT_FUTURE_TIMEOUT    = 5000;

   private static final Logger      log                       = Logger.getLogger(ClientManager.class);

   private AsyncIoConnector         ioConnector;
   protected long                   futureTimeout             = DEFAULT_FUTURE_TIMEOUT;

   // Thread pool services
   private ThreadPoolExecutor       threadPool;
   private boolean                  ownThreadPool             = false;

   /**
    * Listeners
    */
   private final ConcurrentLinkedQueue<ClientListener>            listeners = new ConcurrentLinkedQueue<ClientListener>();

   /**
    * Clients managed by this manager, keyed by their session id
    */
   private final ConcurrentHashMap<String, Client> clients                   = new ConcurrentHashMap<String, Client>();

   /**
    * The IO handler
    */
   private final ClientIoHandler    ioHandler                 = new ClientIoHandler(this);

   /**
    * Default constructor; a default io thread pool is created on start
    */
   public ClientManager()
   {
   }

   /**
    * Create a manager with the given thread pool
    * 
    * @param threadPool
    *           A {@link ThreadPoolExecutor} to use for this manager. If this
    *           instance is <code>null</code>, a default io thread pool will be
    *           created and managed (shut down on stop) by this instance.
    */
   public ClientManager(ThreadPoolExecutor threadPool)
   {
      this.threadPool = threadPool;
      this.ownThreadPool = threadPool == null;
   }

   /**
    * Main method arbitrary test code
    * 
    * @param args
    * @throws Exception
    */
   public static void main(String[] args) throws Exception
   {
      // The path is resolved against the working directory.
      PropertyConfigurator.configure("log4j.properties");

      ClientManager mgr = new ClientManager();
      mgr.start();

      // Create configuration
      ClientConfig config = new ClientConfig();
      config.setMsisdn("27820000000");
      config.setPassword("PASSWORD");
      config.setProtocolVersion(53);
      config.setDistributionCode("DISTRIBUTION_CODE");
      config.setClientId("CLIENT_ID");
      config.setServerAddress("192.168.200.60");
      config.setServerPort(9119);

      // Create client and login
      Client client = mgr.createClient(config);
      client.login();
      Thread.sleep(2000);
      
      // Delay
      Thread.sleep(350000);

      // Logout and disconnect
      client.logout();
      Thread.sleep(2000);
      // The pool threads are non-daemon and the manager is never stopped, so the JVM only ends
      // through an explicit exit.
      System.exit(0);
   }

   /**
    * Start this manager's IO thread pool
    * 
    * @throws Exception
    */
   public void start() throws Exception
   {
      // A non-null connector marks the manager as running, so a second start without stop is
      // rejected.
      if (ioConnector != null) throw new IllegalStateException("Already running.");

      // A pool is created only when none was supplied, sized one above the processor count (4
      // processors give 5 threads).
      if (threadPool == null) createThreadPool(Runtime.getRuntime().availableProcessors() + 1);

      ioConnector = new AsyncIoConnector(1);
      ioConnector.setConnectTimeout(10);

      log.info("ClientManager started.");
   }

   /**
    * Shutdown this manager's connector and thread pools
    */
   public void stop()
   {
      // Stop can be called on a manager that never started or is already stopped, because each
      // step checks its own state first.
      log.info("Shutting down ClientManager...");

      if (ioConnector != null)
      {
         ioConnector.close();
         ioConnector = null;
      }

      // Only a pool this manager created is shut down; a pool passed to the constructor stays with
      // its owner.
      if (ownThreadPool && threadPool != null)
      {
         threadPool.shutdown();
         try
         {
            // Queued tasks get up to 10 seconds to finish before the remaining ones are dropped by
            // shutdownNow.
            threadPool.awaitTermination(10, TimeUnit.SECONDS);
         } catch (InterruptedException e)
         {
            // Ignore
         }
         threadPool.shutdownNow();
         threadPool = null;
      }
   }

   /**
    * Create a new client, applying the given configuration
    * 
    * @param config
    *           The client configuration to apply to
    * @return A new client instance
    * @throws IllegalArgumentException
    *            If the configuration is not valid
    */
   public Client createClient(ClientConfig config)
   {
      // Validate config
      if (config.getProtocolVersion() < 50) throw new IllegalArgumentException("Only version 50 and up supported");

      // Create client
      Client client = new Client(this, config);
      return client;
   }

   /**
    * Get the client associated with the session id
    * 
    * @param sessionId
    *           A session id
    * @return The client associated with the session id, <code>null</code> if no
    *         such client is found
    */
   public Client getClient(String sessionId)
   {
      return clients.get(sessionId);
   }

   /**
    * Add a client. A client previously registered under the same session id is
    * replaced and disconnected.
    * 
    * @param client
    */
   protected void addClient(Client client)
   {
      // The new client is registered before the old one is disconnected, so lookups by this
      // session id never return null in between.
      Client clientOld = clients.put(client.getSessionId(), client);
      if (clientOld != null)
      {
         log.error("addClient: Replace of a client! Old=[" + clientOld + "] New=[" + client + "]");

         // A failure while disconnecting the replaced client is only logged, so the new
         // registration still stands.
         try
         {
            clientOld.disconnect();
         } catch (Throwable e)
         {
            log.error(e, e);
         }
      }
   }

   /**
    * Remove the specified client if it is OFFLINE. To remove an active client,
    * the {@link Client#disconnect()} method should be called first.
    * 
    * @param sessionId
    *           The client's session id
    * @return The removed client, null if the client was not found
    */
   protected Client removeClient(String sessionId)
   {
      Client client = clients.get(sessionId);
      // An unknown session id returns null rather than throwing.
      if (client == null)
      {
         client = null;
      } else
      {
         // Only allow removal if the client is OFFLINE, since removing an
         // online client may have unexpected results.
         if (client.getSessionState() != Client.SessionState.Offline) throw new IllegalStateException("Disconnect client first.");

         clients.remove(sessionId);
      }

      return client;
   }

   /**
    * Get an unmodifiable collection of all clients
    * 
    * @return An unmodifiable collection of all clients
    */
   public Collection<Client> getClients()
   {
      // This is a read-only live view of the map, so it reflects clients added or removed after
      // the call.
      return Collections.unmodifiableCollection(clients.values());
   }

   /**
    * Get the IO connector
    * 
    * @return The connector
    */
   protected AsyncIoConnector getConnector()
   {
      return ioConnector;
   }

   /**
    * Get the IO handler
    * 
    * @return An IO handler
    */
   protected ClientIoHandler getIoHandler()
   {
      return ioHandler;
   }

   /**
    * Create the thread pool with the specified core threads
    * 
    * @param coreThreads
    */
   private void createThreadPool(int coreThreads)
   {
      // Threads are named io-thread-0, io-thread-1 and so on, in creation order.
      threadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(coreThreads, new ThreadFactory()
      {
         int ioThreadCnt = 0;

         @Override
         public Thread newThread(Runnable r)
         {
            return new Thread(r, "io-thread-" + (ioThreadCnt++));
         }
      });

      // A pool created here belongs to this manager and is shut down on stop
      ownThreadPool = true;

      // Set reject handler and pre-start threads
      threadPool.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
      // Tasks rejected by the pool run on the submitting thread instead of throwing. All core
      // threads are started now rather than on the first task.
      threadPool.prestartAllCoreThreads();
   }

   public long getFutureTimeout()
   {
      return futureTimeout;
   }

   public void setFutureTimeout(long futureTimeout)
   {
      this.futureTimeout = futureTimeout;
   }

   public void addListener(ClientListener listener)
   {
      listeners.add(listener);
   }

   public void removeListener(ClientListener listener)
   {
      listeners.remove(listener);
   }

   protected void notifyStatusChanged(Client client, Client.SessionState state)
   {
      if (log.isDebugEnabled()) log.debug("notifyStatusChanged: " + client + " " + state);

      // Each listener call is isolated: an exception is passed to every listener's exceptionCaught
      // and does not stop the remaining listeners. The same pattern repeats in the notify methods
      // below.
      for (ClientListener listener : listeners)
      {
         try
         {
            listener.statusChanged(client, state);
         } catch (Throwable e)
         {
            notifyExceptionCaught(client, e);
         }
      }
   }

   protected void notifyConnectFailed(Client client)
   {
      for (ClientListener listener : listeners)
      {
         try
         {
            listener.connectFailed(client);
         } catch (Throwable e)
         {
            notifyExceptionCaught(client, e);
         }
      }
   }

   protected void notifyLoginFailed(Client client, int errorCode, String errorMessage)
   {
      for (ClientListener listener : listeners)
      {
         try
         {
            listener.loginFailed(client, errorCode, errorMessage);
         } catch (Throwable e)
         {
            notifyExceptionCaught(client, e);
         }
      }
   }

   protected void notifyRosterReceived(Client client)
   {
      for (ClientListener listener : listeners)
      {
         try
         {
            listener.rosterReceived(client);
         } catch (Throwable e)
         {
            notifyExceptionCaught(client, e);
         }
      }
   }

   protected void notifyPresenceChanged(Client client, RosterItem contact)
   {
      for (ClientListener listener : listeners)
      {
         try
         {
            listener.presenceChanged(client, contact);
         } catch (Throwable e)
         {
            notifyExceptionCaught(client, e);
         }
      }
   }

   /**
    * Failures here are only logged; sending them back through notifyExceptionCaught could recurse
    * without end.
    */
   protected void notifyExceptionCaught(Client client, Throwable cause)
   {
      for (ClientListener listener : listeners)
      {
         try
         {
            listener.exceptionCaught(client, cause);
         } catch (Throwable e)
         {
            log.error(e, e); // No one to notify about this one :-)
         }
      }
   }

   protected void notifyMessageReceived(Client client, RosterItem buddy, String message, int msgType, long flags, String msgId, long timestamp)
   {

      for (ClientListener listener : listeners)
      {
         try
         {
            listener.messageReceived(client, buddy, message, msgType, flags, msgId, timestamp);
         } catch (Throwable e)
         {
            notifyExceptionCaught(client, e);
         }
      }

   }
   protected void notifyUnexpectedConnectionClose(Client client)
   {
      for (ClientListener listener : listeners)
      {
         try
         {
            listener.unexpectedConnectionClose(client);
         } catch (Throwable e)
         {
            notifyExceptionCaught(client, e);
         }
      }
   }

}

/*
 * Hands out JDBC connections, either one fixed connection given at construction or connections
 * from Oracle connection caches, one cache per distinct instance, port, namespace, user, password
 * and driver type. getConnection builds the URL with getConnStr, creates and stores a cache on
 * first use, and retries once on failure. release closes a connection only in pooled mode, and
 * closeAll closes every cache. The public instance methods are synchronized on the manager.
 */
package oracle.spatial.geocoder.server;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;

import oracle.jdbc.pool.OracleConnectionCacheImpl;
import oracle.spatial.geocoder.util.Logger;

public class ConnectionManager
{
  private static Logger log
    = Logger.getLogger( "oracle.spatial.mapserver.core.ConnectionManager" );

  /**
   * Upper limit on the connections each cache may hold.
   */
  static public final int MAX_CONNECTION = 100;
  /**
   * Passed to each cache as its login timeout.
   */
  static public final int LOGIN_TIMEOUT = 30;

  /**
   * Maps constructKey strings to OracleConnectionCacheImpl objects.
   */
  Hashtable masterPool;

  // When set, getConnection always returns this connection
  Connection conn = null;

  public ConnectionManager()
  {
    masterPool = new Hashtable(3);
  }

  public ConnectionManager( Connection aConn )
  {
    conn = aConn;
    masterPool = new Hashtable(3);
  }

  /**
   * In pooled mode the connection is closed and any error from the close is ignored.
   */
  public synchronized void release( Connection aConn )
  {
    // When always using one connection, that connection stays open.
    if (conn == null)
    {
      try{
        aConn.close();
      } catch (Exception e) {}
    }
  }

  public synchronized Connection getConnection( String instance,
                                                String port,
                                                String namespace,
                                                String user,
                                                String pw,
                                                String driverType ) throws SQLException
  {
    // When always using one connection, that connection is returned.

    if (conn != null)
    {
      return conn;
    }
    else
    {
      // The key includes the password, so the same user with different passwords gets separate
      // caches.
      String key = constructKey( instance, port, namespace, user, pw, driverType );
      OracleConnectionCacheImpl cache = (OracleConnectionCacheImpl)masterPool.get( key );
      if( cache != null )
      {
        log.debug( "Get cached Connection, active:" + cache.getActiveSize() +
                                                " all:" + cache.getCacheSize() );
      }

      if( cache == null )
      {
        // Created once per key and reused on later calls; after that, only the retry path below
        // changes its settings, namely the URL.
        cache = new OracleConnectionCacheImpl();
        String connStr = getConnStr( driverType, instance, port, namespace );

        log.debug( "connection cache on " + connStr );
        cache.setURL( connStr );
        cache.setNetworkProtocol( "tcp" );
        cache.setUser( user );
        cache.setPassword( pw );
        cache.setCacheScheme( 1 );
        cache.setMaxLimit( MAX_CONNECTION );
        cache.setLoginTimeout( LOGIN_TIMEOUT );

        log.debug( "adding a OracleConnectionCache:" + instance + "," + namespace +
                  "," + driverType + ",tcp," + user );

        masterPool.put( key, cache );
      }

      // key without the password, for logging
      String logKey = constructKey( instance, port, namespace, user, "****", driverType );

      try
      {
        return cache.getConnection();
      }
      catch(UnsatisfiedLinkError ule)
      {
        // This error arises when the native OCI library cannot be loaded, so the cache is switched
        // to the thin URL and keeps that URL for later calls.
        log.error(ule.toString());
        log.warn("Trying to get pooled connection for a second time [key=" +
                  logKey + "].");
        cache.setURL(getConnStr("thin", instance, port, namespace));
        return( cache.getConnection() );
      }
      catch(SQLException e)
      {
        // A SQLException gets one more attempt with unchanged settings; a second failure is thrown
        // to the caller.
        log.error(e);
        log.warn("Trying to get pooled connection for a second time [key=" + logKey + "].");
       return( cache.getConnection() );
      }
    }
  }

  /**
   * Closes each cache and logs any close failure without stopping; the entries stay in masterPool.
   */
  public synchronized void closeAll()
  {
    log.warn( "closing all connection caches and their pooled connections." );

    java.util.Iterator iterator = masterPool.values().iterator();
    while( iterator.hasNext() )
    {
      Object obj = iterator.next();
      if( obj == null )
      {
        continue;
      }

      OracleConnectionCacheImpl cache = (OracleConnectionCacheImpl)obj;
      try
      {
        cache.close();
      }
      catch(SQLException e)
      {
        e.printStackTrace();
        log.error("error closing a connection");
      }
    }
  }

  /**
   * Joins the fields with underscores in the order instance, namespace, port, user, password,
   * driver type, for example db_orcl_1521_u_pw_thin.
   */
  private String constructKey( String instance, String port, String namespace,
                                String user, String pw, String driverType )
  {
    return( new StringBuffer().append( instance ).append( "_" ).
                               append( namespace ).append( "_" ).
                               append( port ).append( "_" ).
                               append( user ).append( "_" ).
                               append( pw ).append( "_" ).
                               append( driverType ).toString() );
  }

  public String reportStatus( )
  {
    return( "Connection manager has " + masterPool.size() + " connection caches." );
  }

  public static String getConnStr (String driverType,
                                    String host, String port, String sid)
  {
    // Missing connection parameters: use the default OCI connection.
    if (host == null || host.length() == 0 ||
        port == null || port.length() == 0 ||
        sid == null || sid.length() == 0 ||
        driverType == null)
    {
      return( "jdbc:oracle:oci8:@" );
    }

    if( driverType.equalsIgnoreCase("default") )
    {
      return( "jdbc:oracle:oci8:@" );
    }
    else if (driverType.equalsIgnoreCase("thin"))
    {
      return( new StringBuffer().append("jdbc:oracle:thin:@").
                                 append(host).
                                 append(":").
                                 append(port).
                                 append(":").
                                 append(sid).
                                 toString());
    }
    else if (driverType.equalsIgnoreCase("oci8") ||
             driverType.equalsIgnoreCase("oci") )
    {
      return(new StringBuffer().
          append("jdbc:oracle:oci8:@").
          append("(DESCRIPTION = ").
          append("(ADDRESS_LIST = ").
          append("(ADDRESS = (PROTOCOL = TCP)").
          append("(HOST = ").append(host).append(")").
          append("(PORT = ").append(port).append(")").
          append("))").
          append("(CONNECT_DATA = (SID = ").append(sid).append(")").
          append("))").
          toString());
    }
    else if( driverType.equalsIgnoreCase("kprb") )
    {
      return null;
    }
    else
    {
      return null;
    }
  }
}

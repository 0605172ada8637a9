/*
 * Stand-in for the vendor JDBC driver's connection cache: a small pool over OracleDriver.
 * getConnection hands out an idle connection or opens a new one, up to the max limit; closing a
 * handed-out connection puts it back for reuse.
 */
package oracle.jdbc.pool;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Properties;

import oracle.jdbc.OracleDriver;

public class OracleConnectionCacheImpl
{
  private String url;
  private Properties info = new Properties();
  private int maxLimit = Integer.MAX_VALUE;
  private ArrayList idle = new ArrayList();
  private ArrayList all = new ArrayList();

  public void setURL(String url) { this.url = url; }
  public void setUser(String user) { info.setProperty("user", user); }
  public void setPassword(String password) { info.setProperty("password", password); }
  public void setMaxLimit(int maxLimit) { this.maxLimit = maxLimit; }
  // Only TCP, the dynamic scheme and H2's own login timeout are offered: these settings are taken as they come.
  public void setNetworkProtocol(String protocol) {}
  public void setCacheScheme(int scheme) {}
  public void setLoginTimeout(int seconds) {}

  public synchronized Connection getConnection() throws SQLException
  {
    Connection physical;
    if (!idle.isEmpty())
      physical = (Connection)idle.remove(idle.size() - 1);
    else if (all.size() < maxLimit)
    {
      physical = new OracleDriver().connect(url, info);
      all.add(physical);
    }
    else
      throw new SQLException("Connection cache is full: " + maxLimit + " connections in use");
    final Connection handed = physical;
    final boolean[] closed = { false };
    return (Connection)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Connection.class },
      (proxy, method, args) -> {
        if (method.getName().equals("close"))
        {
          synchronized (OracleConnectionCacheImpl.this)
          {
            if (!closed[0] && all.contains(handed))
              idle.add(handed);
            closed[0] = true;
          }
          return null;
        }
        if (method.getName().equals("isClosed"))
          return Boolean.valueOf(closed[0]);
        if (method.getName().equals("equals"))
          return Boolean.valueOf(proxy == args[0]);
        try
        {
          return method.invoke(handed, args);
        }
        catch (InvocationTargetException e)
        {
          throw e.getCause();
        }
      });
  }

  /** Connections in use. */
  public synchronized int getActiveSize()
  {
    return all.size() - idle.size();
  }

  /** All open connections, in use or idle. */
  public synchronized int getCacheSize()
  {
    return all.size();
  }

  public synchronized void close() throws SQLException
  {
    for (int i = 0; i < all.size(); i++)
      ((Connection)all.get(i)).close();
    all.clear();
    idle.clear();
  }
}

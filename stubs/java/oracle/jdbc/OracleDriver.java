/*
 * Stand-in for the vendor JDBC driver: opens connections to the H2 database stand-in
 * (db.DatabaseServer). jdbc:oracle:thin:@host:port:sid becomes
 * jdbc:h2:tcp://host:port/mem:SID with the user's schema as default schema and MDSYS on the
 * search path; the connections rewrite Oracle SQL as OracleProxy tells.
 */
package oracle.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleDriver
{
  private static final Pattern THIN = Pattern.compile("jdbc:oracle:thin:@([^:]+):(\\d+):(\\w+)");

  private static Connection defaultConnection;

  /** Connects with the "user" and "password" in info. */
  public Connection connect(String url, Properties info) throws SQLException
  {
    Matcher m = url == null ? null : THIN.matcher(url);
    if (m == null || !m.matches())
      throw new SQLException("Unsupported URL: " + url);
    String schema = info.getProperty("user").toUpperCase();
    String h2Url = "jdbc:h2:tcp://" + m.group(1) + ":" + m.group(2) + "/mem:" + m.group(3).toUpperCase()
                 + ";MODE=Oracle;SCHEMA=" + schema + ";SCHEMA_SEARCH_PATH=" + schema + ",MDSYS";
    return (Connection)OracleProxy.wrap(new org.h2.Driver().connect(h2Url, info));
  }

  /**
   * The connection of a stored procedure inside the database: one shared connection to the
   * in-process database named by the system property geocoder.db.url, which db.DatabaseServer sets.
   */
  public Connection defaultConnection() throws SQLException
  {
    synchronized (OracleDriver.class)
    {
      if (defaultConnection == null || defaultConnection.isClosed())
        defaultConnection = (Connection)OracleProxy.wrap(
            new org.h2.Driver().connect(System.getProperty("geocoder.db.url"), new Properties()));
      return defaultConnection;
    }
  }
}

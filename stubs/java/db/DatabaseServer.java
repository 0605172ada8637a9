/*
 * Stand-in for the database server: an in-memory H2 database GEOCODER in Oracle mode, with the
 * user GEOCODER (password geocoder) and its schema GEOCODER, loaded from stubs/sql/*.sql (the
 * host's part) and then sql/*.sql (the project's schema and data), served over H2 TCP on
 * loopback. Clients reach it as jdbc:oracle:thin:@localhost:PORT:GEOCODER via OracleDriver.
 */
package db;

import java.io.File;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;

import org.h2.tools.RunScript;
import org.h2.tools.Server;

public class DatabaseServer
{
  /** The system property OracleDriver.defaultConnection() opens. */
  public static final String URL_PROPERTY = "geocoder.db.url";

  static
  {
    // H2 reads this once, when it first opens a server socket.
    if (System.getProperty("h2.bindAddress") == null)
      System.setProperty("h2.bindAddress", "127.0.0.1");
  }

  private static Server server;

  /** Creates and loads the database once per JVM and serves it on port (0: a free port). */
  public static synchronized Server start(int port) throws SQLException, java.io.IOException
  {
    if (server != null)
      return server;
    String url = "jdbc:h2:mem:GEOCODER;MODE=Oracle";
    // The first user of a new database is its admin; DB_CLOSE_DELAY=-1 keeps it after this closes.
    Connection conn = DriverManager.getConnection(url + ";DB_CLOSE_DELAY=-1", "GEOCODER", "geocoder");
    conn.createStatement().execute("CREATE SCHEMA GEOCODER AUTHORIZATION GEOCODER");
    runScripts(conn, new File("stubs/sql"));
    conn.createStatement().execute("SET SCHEMA GEOCODER");
    conn.createStatement().execute("SET SCHEMA_SEARCH_PATH GEOCODER, MDSYS");
    runScripts(conn, new File("sql"));
    conn.close();
    System.setProperty(URL_PROPERTY, url + ";IFEXISTS=TRUE;SCHEMA=GEOCODER;"
        + "SCHEMA_SEARCH_PATH=GEOCODER,MDSYS;USER=GEOCODER;PASSWORD=geocoder");
    server = Server.createTcpServer("-tcpPort", String.valueOf(port), "-ifExists", "-tcpDaemon").start();
    System.out.println("Database GEOCODER listening on " + System.getProperty("h2.bindAddress") + ":"
        + server.getPort() + " (jdbc:oracle:thin:@localhost:" + server.getPort() + ":GEOCODER, GEOCODER/geocoder)");
    return server;
  }

  private static void runScripts(Connection conn, File dir) throws SQLException, java.io.IOException
  {
    File[] files = dir.listFiles((d, name) -> name.endsWith(".sql"));
    if (files == null)
      return;
    Arrays.sort(files);
    for (int i = 0; i < files.length; i++)
    {
      try (Reader in = Files.newBufferedReader(files[i].toPath(), StandardCharsets.UTF_8))
      {
        RunScript.execute(conn, in);
      }
      catch (SQLException e)
      {
        throw new SQLException(files[i] + ": " + e.getMessage(), e);
      }
    }
  }

  /** Arguments: [port], default 1521. Runs until stopped. */
  public static void main(String[] args) throws Exception
  {
    start(args.length > 0 ? Integer.parseInt(args[0]) : 1521);
    Thread.currentThread().join();
  }
}

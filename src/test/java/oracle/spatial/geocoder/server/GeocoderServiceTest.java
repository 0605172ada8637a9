/*
 * Runs GeocoderServlet under Jetty on loopback against the in-memory database from
 * db.DatabaseServer, then checks it through raw HTTP posts and through HttpClientGeocoder. start()
 * copies the web app's geocodercfg.xml and the US parser profile into a temporary web root,
 * rewriting the database port and the logging element, before Jetty starts. All tests share the
 * static url, dbPort and web root that start() sets, so it must run first. stop() puts the global
 * Logger back on System.err with thread names off. One test replaces the service with a JDK
 * HttpServer whose answer it changes between calls.
 */
package oracle.spatial.geocoder.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.spatial.geocoder.client.HttpClientGeocoder;
import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.common.LBSException;
import oracle.spatial.geocoder.common.XMLHelper4Geocoder;
import oracle.spatial.geocoder.util.Logger;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The service configuration, the HTTP geocoding service and HttpClientGeocoder, with
 * the web app's own geocodercfg.xml pointed at the database stand-in and a log file.
 */
public class GeocoderServiceTest
{
  @TempDir
  static Path webapp;

  static Server jetty;
  static String url;
  static int dbPort;

  @BeforeAll
  static void start() throws Exception
  {
    // Port 0 asks for a free port; DatabaseServer.start builds the database only once per JVM and
    // returns the same server on later calls.
    dbPort = db.DatabaseServer.start(0).getPort();
    // The port replacement only matches the literal port="1521". replaceFirst swaps the first
    // self-closing logging element for one with thread names and two outputs, stderr and
    // geocoder.log. If no such element exists, the log file is never written and
    // configLogOutputReceivesTheServiceLog fails.
    String cfg = new String(Files.readAllBytes(Paths.get("src/main/webapp/WEB-INF/conf/geocodercfg.xml")), "UTF-8")
      .replace("port=\"1521\"", "port=\"" + dbPort + "\"")
      .replaceFirst("<logging [^>]*/>", "<logging log_level=\"info\" log_thread_name=\"true\"><log_output name=\"System.err\"/>"
        + "<log_output name=\"" + webapp.resolve("geocoder.log") + "\"/></logging>");
    // The copies keep the WEB-INF layout because the servlet looks for conf and parser_profiles
    // under the context's resource base.
    Files.createDirectories(webapp.resolve("WEB-INF/conf"));
    Files.write(webapp.resolve("WEB-INF/conf/geocodercfg.xml"), cfg.getBytes("UTF-8"));
    Files.createDirectories(webapp.resolve("WEB-INF/parser_profiles"));
    Files.copy(Paths.get("src/main/webapp/WEB-INF/parser_profiles/us.ppr"), webapp.resolve("WEB-INF/parser_profiles/us.ppr"));

    jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
    ServletContextHandler context = new ServletContextHandler();
    context.setResourceBase(webapp.toString());
    // Init order 1 starts the servlet with Jetty, so its startup lines are in geocoder.log before
    // any request is sent.
    context.addServlet(GeocoderServlet.class, "/geocoder/xmlreq").setInitOrder(1);
    jetty.setHandler(context);
    jetty.start();
    // Port 0 was requested, so the real port is read from the first connector after start.
    url = "http://127.0.0.1:" + ((ServerConnector)jetty.getConnectors()[0]).getLocalPort() + "/geocoder/xmlreq";
  }

  @AfterAll
  static void stop() throws Exception
  {
    jetty.stop();
    // Logger settings are global and outlive this class, so the stderr output and thread-name flag
    // set by the config are undone here.
    Logger.setGlobalOutputStream(System.err);
    Properties props = new Properties();
    props.put("log_thread_name", "false");
    Logger.readGlobalConfig(props);
  }

  static GeocoderAddress address(long id, String country, String line1, String line2)
  {
    GeocoderAddress a = new GeocoderAddress();
    a.setId(id);
    a.country = country;
    a.unformattedAddressLines = new String[] { line1, line2 };
    return a;
  }

  /**
   * With doOutput set, HttpURLConnection sends a POST, and the XML goes as a form-encoded
   * xml_request field. getContentType sends the request, and getInputStream throws if the status
   * is an HTTP error.
   */
  static NodeList post(String xml, String tag) throws Exception
  {
    HttpURLConnection c = (HttpURLConnection)new URL(url).openConnection();
    c.setDoOutput(true);
    try (OutputStream out = c.getOutputStream()) {
      out.write(("xml_request=" + URLEncoder.encode(xml, "UTF-8")).getBytes("UTF-8"));
    }
    // Spaces and case are ignored, so "text/xml; charset=UTF-8" normalizes to
    // "text/xml;charset=utf-8".
    assertEquals("text/xml;charset=utf-8", c.getContentType().replace(" ", "").toLowerCase());
    try (InputStream in = c.getInputStream()) {
      return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName(tag);
    }
  }

  @Test
  void configLogOutputReceivesTheServiceLog() throws Exception
  {
    // This reads only what the servlet logged at startup, so it does not depend on the order the
    // tests run in.
    String log = new String(Files.readAllBytes(webapp.resolve("geocoder.log")), "UTF-8");
    assertTrue(log.contains("] INFO oracle.spatial.geocoder.server.GeocoderServlet: geocoder for US on "
      + "jdbc:oracle:thin:@localhost:" + dbPort + ":GEOCODER"), log);
    assertTrue(log.contains("Create GenericAddressParser from profile " + webapp + "/WEB-INF/parser_profiles/us.ppr"), log);
  }

  /**
   * A configuration file with a two-letter data source and a logging level given as "level":
   * it loads, applies that level and prints no password.
   */
  @Test
  void configFileAppliesLevelAndHidesPassword() throws Exception
  {
    Path log = webapp.resolve("level.log");
    Path file = webapp.resolve("level.xml");
    // This file uses "level" instead of "log_level" and a lower-case data source "us".
    Files.write(file, ("<GeocoderConfig><logging level=\"warn\"><log_output name=\"" + log + "\"/></logging><geocoder>"
      + "<country name=\"US\"/><database mode=\"thin\" host=\"h\" port=\"1\" sid=\"s\" user=\"u\" password=\"secret\"/>"
      + "<data_source name=\"us\"/></geocoder></GeocoderConfig>").getBytes("UTF-8"));
    // Standard output is captured while the file is parsed to show that the password is never
    // printed.
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true, "UTF-8"));
    GeocoderConfig cfg;
    try {
      cfg = (GeocoderConfig)new GeocoderConfigList(file.toFile(), webapp + "/").geocoderConfigList.get(0);
      // With level warn, the info line must be dropped and only the warn line written.
      Logger.getLogger("t").info("hidden line");
      Logger.getLogger("t").warn("shown line");
    } finally {
      // The finally block restores stdout and resets the global Logger to stderr at info even if
      // parsing throws, so later tests log as before.
      System.setOut(out);
      Logger.setGlobalOutputStream(System.err);
      Properties props = new Properties();
      props.put("log_level", "info");
      Logger.readGlobalConfig(props);
    }
    // The password stays readable in the parsed config, and the data source comes back
    // upper-cased, "us" becoming "US".
    assertEquals("secret US", cfg.dbPassword + " " + cfg.dataSource);
    assertFalse(printed.toString("UTF-8").contains("secret"), printed.toString("UTF-8"));
    String logged = new String(Files.readAllBytes(log), "UTF-8");
    assertTrue(logged.contains("shown line") && !logged.contains("hidden line"), logged);
  }

  @Test
  void clientGeocodesThroughTheService() throws Exception
  {
    HttpClientGeocoder client = new HttpClientGeocoder(url, null, 80);
    // geocode returns the match list for one address; here exactly one match is expected.
    ArrayList matches = client.geocode(address(7, "US", "123 Main St", "Boston MA 02110"));
    assertEquals(1, matches.size());
    GeocoderAddress m = (GeocoderAddress)matches.get(0);
    assertEquals(7, m.getId());
    assertEquals(1, m.getMatchCode());
    assertEquals(-71.0595, m.coordinates[0], 1e-4);
    assertEquals(42.3560, m.coordinates[1], 1e-4);
    // The fields are joined with spaces so one assertion checks them all, for example side "L" and
    // edge id 102.
    assertEquals("123 MAIN ST BOSTON MA 02110 L 102",
      m.houseNumber + " " + m.street + " " + m.builtUpArea + " " + m.order1 + " " + m.postalCode + " " + m.side + " " + m.edgeId);

    // One list per input, in order: a miss keeps its id; an unknown country (structured, so it
    // goes through the country check) and a '&' in a line do not break the request.
    GeocoderAddress unknown = new GeocoderAddress();
    unknown.setId(3);
    unknown.setCountry("ATLANTIS");
    unknown.setStreet("1 Sea St");
    ArrayList in = new ArrayList();
    in.add(address(1, "US", "Harbor Tower", "Boston MA"));
    in.add(address(2, "US", "1 Nowhere Rd", "Springfield IL"));
    in.add(unknown);
    in.add(address(4, "US", "Main St & Elm St", "Boston MA"));
    // batchGeocode returns one ArrayList per input. The first element of each list carries the
    // input's id, so positions 0 to 3 hold ids 1 to 4.
    ArrayList results = client.batchGeocode(in);
    assertEquals(4, results.size());
    for (int i = 0; i < 4; i++)
      assertEquals(i + 1, ((GeocoderAddress)((ArrayList)results.get(i)).get(0)).getId());
    assertEquals("HARBOR TOWER", ((GeocoderAddress)((ArrayList)results.get(0)).get(0)).name);
    // Both the unmatched street and the unknown country come back as an element with no
    // coordinates, not as an empty list.
    assertNull(((GeocoderAddress)((ArrayList)results.get(1)).get(0)).coordinates);
    assertNull(((GeocoderAddress)((ArrayList)results.get(2)).get(0)).coordinates);
  }

  @Test
  void rawRequestsWithTimeZoneAndPoints() throws Exception
  {
    // One request mixes three input forms: a us_form2 address, a Point whose coordinates are
    // longitude then latitude, and longitude/latitude attributes.
    NodeList geocodes = post("<geocode_request get_timezone=\"true\"><address_list>"
      + "<input_location id=\"1\"><input_address><us_form2 street=\"123 Main St\" city=\"Boston\" state=\"MA\"/></input_address></input_location>"
      + "<input_location id=\"2\"><Point><coordinates>-71.0595,42.3561</coordinates></Point></input_location>"
      + "<input_location id=\"3\" longitude=\"-71.0580\" latitude=\"42.3540\"/>"
      + "</address_list></geocode_request>", "geocode");
    assertEquals(3, geocodes.getLength());
    Element first = (Element)((Element)geocodes.item(0)).getElementsByTagName("output_address").item(0);
    // get_timezone="true" adds timezone and GMT_offset attributes to output_address.
    assertEquals("America/New_York -5", first.getAttribute("timezone") + " " + first.getAttribute("GMT_offset"));
    Element point = (Element)((Element)geocodes.item(1)).getElementsByTagName("output_address").item(0);
    assertEquals("2 MAIN ST", ((Element)geocodes.item(1)).getAttribute("id") + " " + point.getAttribute("street"));
    Element attrs = (Element)((Element)geocodes.item(2)).getElementsByTagName("output_address").item(0);
    assertEquals("3 ELM ST", ((Element)geocodes.item(2)).getAttribute("id") + " " + attrs.getAttribute("street"));
  }

  @Test
  void unparsableRequestAnswersTheErrorDocument() throws Exception
  {
    // The truncated XML goes as a GET query parameter. getInputStream succeeding shows the service
    // answers with a non-error status, and the body must equal what reverse(null) writes.
    HttpURLConnection c = (HttpURLConnection)new URL(url + "?xml_request=" + URLEncoder.encode("<geocode_request", "UTF-8")).openConnection();
    try (InputStream in = c.getInputStream()) {
      assertEquals(XMLHelper4Geocoder.reverse(null), new String(in.readAllBytes(), "UTF-8"));
    }
  }

  /**
   * Answers that the client reads as the service or a component writes them: an unmatched input
   * as reverse() writes a result without coordinates (a thin-client geocoder's miss), and a
   * component_error, also one in UTF-8 beyond ASCII.
   */
  @Test
  void clientReadsUngeocodedMatchesAndComponentErrors() throws Exception
  {
    GeocoderAddress miss = new GeocoderAddress();
    miss.id = 5;
    // 3000000000 is above 2147483647, the int maximum, so the client must read edgeId as a long.
    miss.edgeId = 3000000000L;
    ArrayList one = new ArrayList();
    one.add(miss);
    ArrayList list = new ArrayList();
    list.add(one);
    // The body is held in a one-element array so the handler lambda can see each new answer the
    // test sets.
    String[] body = { XMLHelper4Geocoder.reverse(list) };
    com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", x -> {
      byte[] b = body[0].getBytes("UTF-8");
      // The handler reads the whole request body before sending a fixed-length reply of b.length
      // bytes.
      x.getRequestBody().readAllBytes();
      x.sendResponseHeaders(200, b.length);
      x.getResponseBody().write(b);
      x.close();
    });
    server.start();
    try {
      HttpClientGeocoder client = new HttpClientGeocoder("http://127.0.0.1:" + server.getAddress().getPort() + "/", null, 80);
      GeocoderAddress m = (GeocoderAddress)client.geocode(address(5, "US", "1 Nowhere Rd", "Springfield IL")).get(0);
      assertEquals(5, m.getId());
      assertNull(m.coordinates);
      assertEquals(3000000000L, m.edgeId);
      // Once the body is swapped, the next call receives a component_error, and the client must
      // throw LBSException carrying its text.
      body[0] = "<component_error>geocoder down</component_error>";
      LBSException e = assertThrows(LBSException.class, () -> client.geocode(address(1, "US", "123 Main St", "Boston MA")));
      assertEquals("geocoder down", e.getMessage());
      // The accented text is sent as UTF-8 bytes, so the message only matches if the client
      // decodes the reply as UTF-8.
      body[0] = "<component_error>g\u00e9ocodeur arr\u00eat\u00e9</component_error>";
      e = assertThrows(LBSException.class, () -> client.geocode(address(1, "US", "123 Main St", "Boston MA")));
      assertEquals("g\u00e9ocodeur arr\u00eat\u00e9", e.getMessage());
    } finally {
      // stop(0) closes the server without waiting for exchanges to finish.
      server.stop(0);
    }
  }
}

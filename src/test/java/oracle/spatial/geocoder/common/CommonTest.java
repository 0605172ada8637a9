/*
 * Checks three things. CountryNameTable lookups by name, alias and code, in both directions. The
 * text LBSException builds for toString and printStackTrace, with and without a cause. And
 * XMLHelper4Geocoder.reverse writing attribute values that parse back unchanged with the JDK DOM
 * parser.
 */
package oracle.spatial.geocoder.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;

/**
 * Country names and codes, and LBSException reporting; the service's response writer.
 */
public class CommonTest
{
  @Test
  void countryNamesAndCodes()
  {
    // any alias, in any case, finds its row
    assertEquals("DK", CountryNameTable.getCountryCode2(" danmark "));
    // A three-letter code resolves to the full upper-case name.
    assertEquals("DENMARK", CountryNameTable.getCountryName("DNK"));
    assertEquals("ESP", CountryNameTable.getCountryCode3("España"));
    // An unknown name gives null rather than an exception.
    assertNull(CountryNameTable.getCountryCode2("ATLANTIS"));

    // data slips: ISO code of Italy, spelling of the United Kingdom, the Vatican's Italian name
    assertEquals("ITA", CountryNameTable.getCountryCode3("ITALY"));
    assertEquals("IT", CountryNameTable.getCountryCode2("ITA"));
    assertEquals("GB", CountryNameTable.getCountryCode2("United Kingdom"));
    assertEquals("UNITED KINGDOM OF GREAT BRITAIN", CountryNameTable.getCountryName("GB"));
    assertEquals("VA", CountryNameTable.getCountryCode2("Stato della Città del Vaticano"));
  }

  @Test
  void exceptionReportsItsFieldsAndNestedCause()
  {
    // The three-argument constructor takes the component, the message and the cause. The fields
    // set afterwards are printed line by line by toString.
    LBSException e = new LBSException(LBSException.GEOCODER, "lookup failed", new IOException("socket closed"));
    e.subComponent = "Road";
    e.severityLevel = 50;
    e.description = "no road table";

    String s = e.toString();
    assertTrue(s.startsWith("Message:lookup failed\n"), s);
    assertTrue(s.contains("Component: Geocoder\nSub-Component: Road\nServer Side\nSeverity: 50\n"), s);
    assertTrue(s.contains("Description: no road table"), s);
    // The report ends with a "Nested exception is:" line followed by the cause's toString.
    assertTrue(s.endsWith("Nested exception is:\njava.io.IOException: socket closed"), s);

    // with a cause: this exception's report, then the cause's own trace
    StringWriter out = new StringWriter();
    e.printStackTrace(new PrintWriter(out, true));
    String trace = out.toString();
    assertTrue(trace.startsWith(s), trace);
    // The cause's frames point into this test class because the IOException was created here.
    assertTrue(trace.contains("java.io.IOException: socket closed\n\tat " + getClass().getName()), trace);

    // without a cause: the usual trace
    out = new StringWriter();
    new LBSException("plain").printStackTrace(new PrintWriter(out, true));
    // Without a cause, the trace still opens with the report's message line and then lists the
    // usual frames.
    assertTrue(out.toString().startsWith("Message:plain\n"), out.toString());
    assertTrue(out.toString().contains("\tat " + getClass().getName()), out.toString());
  }

  @Test
  void responseKeepsQuotesAndMarkupInValues() throws Exception
  {
    GeocoderAddress a = new GeocoderAddress();
    a.name = "THE \"HUB\" <1> & CO";
    a.street = "MAIN ST";
    a.country = "US";
    a.coordinates = new double[] { -71.0595, 42.356 };
    a.errorMessage = new StringBuffer("????#ENUT?B281CP?");
    ArrayList list = new ArrayList();
    list.add(a);

    // The XML is parsed from its UTF-8 bytes. A quote, angle bracket or ampersand left unescaped
    // in an attribute would make parsing fail or change the value read back.
    String xml = XMLHelper4Geocoder.reverse(list);
    org.w3c.dom.Element out = (org.w3c.dom.Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
      .parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getElementsByTagName("output_address").item(0);
    assertEquals("THE \"HUB\" <1> & CO", out.getAttribute("name"));
    assertEquals("MAIN ST", out.getAttribute("street"));
  }
}

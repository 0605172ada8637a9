/*
 * Parses an address for the database and maps the result to a database object type. The static
 * parseAddress overloads take either an XML geocode request string or a database array of address
 * lines. Each parses it with a per-country GenericAddressParser and copies the parsed parts into
 * element 0 of the caller's array. Parsers are cached in a static pool keyed by country and built
 * on first use from an AddressFormatProfile loaded through the default connection. readSQL and
 * writeSQL stream the same fields in one fixed order, and boolean and char parts are kept as
 * strings so they can travel as string attributes.
 */
package oracle.spatial.geocoder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLInput;
import java.sql.SQLOutput;

import oracle.jdbc.OracleDriver;
import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.common.XMLHelper4Geocoder;
import oracle.spatial.geocoder.parser.AddressFormatProfile;
import oracle.spatial.geocoder.parser.AddressParserPool;
import oracle.spatial.geocoder.parser.GenericAddressParser;
import oracle.spatial.geocoder.parser.ProfileValidatorException;
import oracle.spatial.geocoder.server.GeocoderException;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * An instance is both the output slot filled by parseAddress and the Java form of a database
 * object; its public fields hold parsed parts, their string mirrors and match results.
 */
public class SQLParserStub implements SQLData {

  // Address elements

  public int id = 0;

  public String name = null;

  public String street = null;

  public String intersectStreet = null;

  public String secUnit = null;

  public String settlement = null;

  public String municipality = null;

  public String region = null;

  public String country = null;

  public String postalCode = null;

  public String postalAddonCode = null;

  public String fullPostalCode = null;

  public String poBox = null;

  public String houseNumber = null;

  public String baseName = null;

  public String streetType = null;

  /**
   * Holds "T" or "F" for streetTypeBefore as set by parseAddress; readSQL and writeSQL transfer
   * this string, not the boolean.
   */
  public String streetTypeBeforeStr = null;

  public String streetTypeAttachedStr = null;

  public String streetPrefix = null;

  public String streetSuffix = null;

  /**
   * One-character text of side, so a blank side becomes " "; only this string is streamed by
   * writeSQL.
   */
  public String sideStr = null;

  public double percent = 0;

  public long edgeId = 0;
  
  public String errorMessage = null;

  public int matchCode = 0;

  /**
   * Starts as "DEFAULT" for objects built in Java; readSQL overwrites it with the database value.
   */
  public String matchMode = "DEFAULT";

  public String[] addressLines = null;

  public double latitude = 0;

  public double longitude = 0;

  /**
   * Type name passed to readSQL and returned by getSQLTypeName.
   */
  String sql_type = null;

  /**
   * Per-country parser cache shared by all calls in the JVM; it stays null until the first
   * parseAddress call creates it in its NullPointerException handler.
   */
  static AddressParserPool parsers = null;

  /**
   * Set only by the string overload of parseAddress; neither this nor unformattedAddress is
   * streamed by readSQL or writeSQL.
   */
  String[] unformattedAddressLines = null;

  String unformattedAddress = null;

  /**
   * The boolean and char forms of these flags are filled by parseAddress but not streamed; only
   * their string mirrors are.
   */
  public boolean streetTypeBefore = false;

  public boolean streetTypeAttached = false;

  public char side = ' ';

  /**
   * Static default connection, created lazily by the array overload, readSQL or writeSQL and
   * reused after that.
   */
  static Connection conn = null;

  /**
   * Descriptor for MDSYS.SDO_KEYWORDARRAY, built once from conn and used by writeSQL to create the
   * array attribute.
   */
  static ArrayDescriptor aDescriptor = null;

  /**
   * Parses an XML geocode request and fills parsedAddressStores[0]; only that element is read or
   * written, so the array acts as an out-parameter and must hold at least one store.
   */
  public static void parseAddress(String addressStr, String country,
      String countryID, SQLParserStub[] parsedAddressStores)
      throws java.sql.SQLException, XSLException, GeocoderException,
      IOException, SAXException, ProfileValidatorException {
    byte[] addrBytes = addressStr.getBytes("UTF-8");
    parsedAddressStores[0].unformattedAddress = new String(addrBytes, "UTF-8");
    // Only the first input_location under /geocode_request/address_list is used; further locations
    // in the request are ignored.
    NodeList inputAddrList = parseString(
        parsedAddressStores[0].unformattedAddress).selectNodes(
        "/geocode_request/address_list/input_location");

    XMLNode node = null;

    node = (XMLNode) inputAddrList.item(0);

    GeocoderAddress address = XMLHelper4Geocoder.createGCAddrFromLocationNode(node);

    parsedAddressStores[0].unformattedAddressLines = address
        .getUnformattedAddressLines();

    GenericAddressParser parser = null;

    // Unlike the array overload, this one opens the default connection locally and does not store
    // it in the static conn field.
    Connection conn = new OracleDriver().defaultConnection();

    // If the static pool does not exist yet, getParser throws NullPointerException and the catch
    // creates the pool, builds this country's parser and adds it. Otherwise a missing entry is
    // built and cached, so each country's profile is loaded once per pool.
    try {
      parser = (GenericAddressParser) parsers.getParser(country);

      if (parser == null) {
        parser = new GenericAddressParser(new AddressFormatProfile(country,
            conn, countryID));
        parsers.addParser(country, parser);
      }
    } catch (NullPointerException e) {
      parsers = new AddressParserPool();

      parser = new GenericAddressParser(new AddressFormatProfile(country, conn,
          countryID));
      parsers.addParser(country, parser);
    }

    // parse fills the parsed fields of address in place; the copying below reads them back.
    parser.parse(address);

    parsedAddressStores[0].name = address.name;

    parsedAddressStores[0].street = address.street;
    parsedAddressStores[0].intersectStreet = address.intersectStreet;
    parsedAddressStores[0].secUnit = address.secUnit;
    // A non-blank subArea pushes builtUpArea down to municipality: subArea "Soho" with builtUpArea
    // "London" gives settlement Soho and municipality London. A blank subArea puts builtUpArea in
    // settlement and leaves municipality as it was.
    if (isNull(address.subArea)) {
      parsedAddressStores[0].settlement = address.builtUpArea;
    } else {
      parsedAddressStores[0].settlement = address.subArea;
      parsedAddressStores[0].municipality = address.builtUpArea;
    }

    parsedAddressStores[0].region = address.order1;
    parsedAddressStores[0].country = address.country;
    parsedAddressStores[0].postalCode = address.postalCode;
    parsedAddressStores[0].postalAddonCode = address.postalAddonCode;
    parsedAddressStores[0].fullPostalCode = address.fullPostalCode;

    parsedAddressStores[0].poBox = address.poBox;
    parsedAddressStores[0].houseNumber = address.houseNumber;
    parsedAddressStores[0].baseName = address.baseName;
    parsedAddressStores[0].streetType = address.streetType;

    parsedAddressStores[0].streetTypeBefore = address.streetTypeBefore;
    // Mirrors the boolean as "T" or "F", because writeSQL sends streetTypeBeforeStr rather than
    // the boolean.
    if (parsedAddressStores[0].streetTypeBefore) {
      parsedAddressStores[0].streetTypeBeforeStr = "T";
    } else {
      parsedAddressStores[0].streetTypeBeforeStr = "F";
    }
    parsedAddressStores[0].streetTypeAttached = address.streetTypeAttached;
    if (parsedAddressStores[0].streetTypeAttached) {
      parsedAddressStores[0].streetTypeAttachedStr = "T";
    } else {
      parsedAddressStores[0].streetTypeAttachedStr = "F";
    }

    parsedAddressStores[0].streetPrefix = address.streetPrefix;
    parsedAddressStores[0].streetSuffix = address.streetSuffix;

    parsedAddressStores[0].side = address.side;
    // String.valueOf gives a one-character string, e.g. side 'L' becomes "L".
    parsedAddressStores[0].sideStr = String.valueOf(address.side);
    parsedAddressStores[0].percent = address.percent;
    parsedAddressStores[0].edgeId = address.edgeId;
    // When the parser left errorMessage null, toString throws, and the catch stores null instead.
    try {
      parsedAddressStores[0].errorMessage = address.errorMessage.toString();
    } catch (NullPointerException e) {
      parsedAddressStores[0].errorMessage = null;
    }

  }

  /**
   * Same parsing and copying as the string overload, but no XML is read. The database array's
   * elements become the unformatted address lines directly, and country is preset on the address
   * before parsing.
   */
  public static void parseAddress(ARRAY addressLines, String country,
      String countryID, SQLParserStub[] parsedAddressStores)
      throws java.sql.SQLException, XSLException, GeocoderException,
      IOException, SAXException, ProfileValidatorException {
    // getArray returns the collection's elements as a Java array; the cast requires them to be
    // strings.
    String[] addressArray = (String[]) addressLines.getArray();

    GeocoderAddress geocoderAddress = new GeocoderAddress();

    geocoderAddress.unformattedAddressLines = addressArray;
    geocoderAddress.country = country;

    GenericAddressParser parser = null;

    // reuse the shared default connection
    if (conn == null) {
      conn = new OracleDriver().defaultConnection();
    } 

    // Same lazy pool creation and per-country caching as the string overload, but the profile is
    // loaded through the shared static connection.
    try {
      parser = (GenericAddressParser) parsers.getParser(country);

      if (parser == null) {
        parser = new GenericAddressParser(new AddressFormatProfile(country,
            conn, countryID));
        parsers.addParser(country, parser);
      }
    } catch (NullPointerException e) {
      parsers = new AddressParserPool();

      parser = new GenericAddressParser(new AddressFormatProfile(country, conn,
          countryID));
      parsers.addParser(country, parser);
    }

    parser.parse(geocoderAddress);

    parsedAddressStores[0].name = geocoderAddress.name;

    parsedAddressStores[0].street = geocoderAddress.street;
    parsedAddressStores[0].intersectStreet = geocoderAddress.intersectStreet;
    parsedAddressStores[0].secUnit = geocoderAddress.secUnit;
    // Same settlement rule as the string overload: municipality is only set when subArea is
    // non-blank.
    if (isNull(geocoderAddress.subArea)) {
      parsedAddressStores[0].settlement = geocoderAddress.builtUpArea;
    } else {
      parsedAddressStores[0].settlement = geocoderAddress.subArea;
      parsedAddressStores[0].municipality = geocoderAddress.builtUpArea;
    }

    parsedAddressStores[0].region = geocoderAddress.order1;
    parsedAddressStores[0].country = geocoderAddress.country;
    parsedAddressStores[0].postalCode = geocoderAddress.postalCode;
    parsedAddressStores[0].postalAddonCode = geocoderAddress.postalAddonCode;
    parsedAddressStores[0].fullPostalCode = geocoderAddress.fullPostalCode;

    parsedAddressStores[0].poBox = geocoderAddress.poBox;
    parsedAddressStores[0].houseNumber = geocoderAddress.houseNumber;
    parsedAddressStores[0].baseName = geocoderAddress.baseName;
    parsedAddressStores[0].streetType = geocoderAddress.streetType;

    parsedAddressStores[0].streetTypeBefore = geocoderAddress.streetTypeBefore;
    if (parsedAddressStores[0].streetTypeBefore) {
      parsedAddressStores[0].streetTypeBeforeStr = "T";
    } else {
      parsedAddressStores[0].streetTypeBeforeStr = "F";
    }
    parsedAddressStores[0].streetTypeAttached = geocoderAddress.streetTypeAttached;
    if (parsedAddressStores[0].streetTypeAttached) {
      parsedAddressStores[0].streetTypeAttachedStr = "T";
    } else {
      parsedAddressStores[0].streetTypeAttachedStr = "F";
    }

    parsedAddressStores[0].streetPrefix = geocoderAddress.streetPrefix;
    parsedAddressStores[0].streetSuffix = geocoderAddress.streetSuffix;

    parsedAddressStores[0].side = geocoderAddress.side;
    parsedAddressStores[0].sideStr = String.valueOf(geocoderAddress.side);
    parsedAddressStores[0].percent = geocoderAddress.percent;
    parsedAddressStores[0].edgeId = geocoderAddress.edgeId;
    try {
      parsedAddressStores[0].errorMessage = geocoderAddress.errorMessage
          .toString();
    } catch (NullPointerException e) {
      parsedAddressStores[0].errorMessage = null;
    }
  } 

  /**
   * Parses xmlString from its UTF-8 bytes into an Oracle XMLDocument, which parseAddress then
   * queries with XPath.
   */
  static public XMLDocument parseString(String xmlString) throws IOException,
      SAXException {
    DOMParser parser = null;
    parser = new DOMParser();
    ByteArrayInputStream xmlStream = new ByteArrayInputStream(xmlString
        .getBytes("UTF-8"));
    // non-validating mode
    parser.setValidationMode(0);
    // external entities and DTDs resolve to empty content
    parser.setEntityResolver(new EntityResolver() {
      public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new StringReader(""));
      }
    });
    try {
      parser.parse(xmlStream);

      return parser.getDocument();
    } catch (SAXParseException spe) {
      // Prints the position and message of the parse error, then rethrows the same exception to
      // the caller.
      System.out.println(xmlError(spe));
      throw spe;
    } 
  } 

  /**
   * Formats the file, line, column and message of a parse error; when the exception carries no
   * system id, the file part reads "null".
   */
  private static String xmlError(SAXParseException err) {
    int lineno = err.getLineNumber();
    int col = err.getColumnNumber();
    String sysid = err.getSystemId();
    String msg = err.getMessage();
    StringBuffer sb = new StringBuffer();
    sb.append("XML parse error in file ");
    sb.append(sysid);
    sb.append("\n");
    sb.append("at line ");
    sb.append(lineno);
    sb.append(", character ");
    sb.append(col);
    sb.append("\n");
    sb.append(msg);

    return sb.toString();
  } 

  /**
   * Returns the type name recorded by the last readSQL call, or null for an object built in Java
   * and never read.
   */
  public String getSQLTypeName() throws java.sql.SQLException {
    return sql_type;
  }

  /**
   * Reads attributes in the exact order of the database object type. This order must match
   * writeSQL and the type definition, or values land in the wrong fields or the read fails.
   */
  public void readSQL(SQLInput stream, String type)
      throws java.sql.SQLException {
    // readSQL itself never uses the connection or descriptor; it only makes sure both exist before
    // writeSQL needs them.
    if (conn == null) {
      conn = new OracleDriver().defaultConnection();
    }

    if (aDescriptor == null) {
      aDescriptor = new ArrayDescriptor(
          "MDSYS.SDO_KEYWORDARRAY", conn);
    }

    sql_type = type;
    id = stream.readInt();
    // The keyword array attribute is read only to advance the stream; its value is discarded and
    // addressLines is not filled from it.
    stream.readArray();
    name = stream.readString();
    street = stream.readString();
    intersectStreet = stream.readString();
    secUnit = stream.readString();
    settlement = stream.readString();
    municipality = stream.readString();
    region = stream.readString();
    country = stream.readString();
    postalCode = stream.readString();
    postalAddonCode = stream.readString();
    fullPostalCode = stream.readString();
    poBox = stream.readString();
    houseNumber = stream.readString();
    baseName = stream.readString();
    streetType = stream.readString();
    streetTypeBeforeStr = stream.readString();
    streetTypeAttachedStr = stream.readString();
    streetPrefix = stream.readString();
    streetSuffix = stream.readString();
    sideStr = stream.readString();
    percent = stream.readDouble();
    edgeId = stream.readLong();
    errorMessage = stream.readString();
    matchCode = stream.readInt();
    matchMode = stream.readString();
    // Longitude comes before latitude, matching the order in writeSQL.
    longitude = stream.readDouble();
    latitude = stream.readDouble();

  } 

  /**
   * Writes attributes in the same order readSQL reads them; booleans and side travel only through
   * their string mirrors.
   */
  public void writeSQL(SQLOutput stream) throws java.sql.SQLException {
    if (conn == null) {
      conn = new OracleDriver().defaultConnection();
    }

    if (aDescriptor == null) {
      aDescriptor = new ArrayDescriptor(
          "MDSYS.SDO_KEYWORDARRAY", conn);
    }

    stream.writeInt(id);
    // The second attribute is always a fresh ARRAY created with null elements from the shared
    // descriptor, so a keyword array read earlier is not written back.
    stream.writeArray(new ARRAY(aDescriptor, conn, null));
    stream.writeString(name);
    stream.writeString(street);
    stream.writeString(intersectStreet);
    stream.writeString(secUnit);
    stream.writeString(settlement);
    stream.writeString(municipality);
    stream.writeString(region);
    stream.writeString(country);
    stream.writeString(postalCode);
    stream.writeString(postalAddonCode);
    stream.writeString(fullPostalCode);
    stream.writeString(poBox);
    stream.writeString(houseNumber);
    stream.writeString(baseName);
    stream.writeString(streetType);
    stream.writeString(streetTypeBeforeStr);
    stream.writeString(streetTypeAttachedStr);
    stream.writeString(streetPrefix);
    stream.writeString(streetSuffix);
    stream.writeString(sideStr);
    stream.writeDouble(percent);
    stream.writeLong(edgeId);
    stream.writeString(errorMessage);
    stream.writeInt(matchCode);
    stream.writeString(matchMode);
    stream.writeDouble(longitude);
    stream.writeDouble(latitude);
    
  } 

  /**
   * Returns true for null, empty or whitespace-only text, so "  " gives true and " a " gives
   * false.
   */
  public static boolean isNull(String str) {
    boolean isNull = false;
    if (str == null || str.trim().length() == 0) {
      isNull = true;
    }
    return isNull;
  } 

}

package oracle.spatial.geocoder.parser;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.jdbc.OracleResultSet;
import oracle.spatial.geocoder.server.GeocoderException;
import oracle.spatial.geocoder.util.Logger;
import oracle.sql.ARRAY;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Parser profile for one country: a country name list, keyword tables and an address format string
 * (AFS). It loads either from a text profile file or from the gc_parser_profiles and
 * gc_parser_profileAFS tables. Only the database path checks the AFS against the loaded tables.
 * The file path checks only the country table.
 */
public class AddressFormatProfile {

  private static Logger log = oracle.spatial.geocoder.util.Logger
      .getLogger("oracle.lbs.geocoder.server.AddressFormat");

  /** Holds the country name information, for example:
   * 
   * {  "US",  "USA",  "United States of Merica"
   * 
   * '  }
   * 
   * 
   * Both 2-letter and 3-letter ISO codes are valid.
   */
  String[] countryTable = null;

  /** Holds the address format definition data that looks like:
   * 
   * {
   * 
   * 
   * 
   * address_format >
   * 
   * <address_line>
   * 
   * <street_address>
   * 
   * <special_format address_style="street_first">
   * 
   * $[HN] $[SN] $[ST] $[BN], $[CI], $[R] $[PC]
   * 
   * </special_format>
   * 
   * </street_address>
   * 
   * </address_line>
   * 
   * </address_format>
   * 
   * }
   */
  String formatString = null;

  /** Holds the initial contents of the REGION_LIST table:
   * 
   * #######################################################################
   * 
   * # REGION table
   * 
   * #######################################################################
   * 
   * REGION_LIST { 
   *                  1, not applicable, 2 character code for 51 US states
   *                  
   *                  1, not applicable,Alabama,AL
   *                              
   *                  1, not applicable, Alaska,AK
   *                              
   *                  1, not applicable,Arizona, AZ
   *                              
   *                  . . .
   * 
   * } 
   */
  String[][] regionTable = null;

  /** Holds the initial contents of the CITY_LIST table:
   * 
   * #######################################################################
   * 
   * # CITY table
   * 
   * #######################################################################
   * 
   * CITY_LIST { 
   *                  Acacia Ridge 
   *              
   *                  Acton 
   *              
   *                  Ainsle 
   *              
   *                  Albury 
   *              
   *                  . . . 
   * 
   * } 
   */
  String[][] cityTable = null;

  /** Holds the data of the STREET_TYPE_KEYWORD table:
   * 
   * STREET_TYPE_KEYWORD { 
   *           post-position, 2 character code for 51 US states
   *                            
   *           1,post-position,Street, St 
   *               
   *           . . .
   *             } 
   */
  String[][] streetTypeTable = null;

  /** Holds the data of the IN_LINE_STREET_TYPE_KEYWORD table:
   * 
   * IN_LINE_STREET_TYPE_KEYWORD { 
   *                                1, not applicable, Rd, Road 
   *                             1, not applicable, Blvd, boulevard 
   * . . .
   *                           } 
   */
  String[][] inLineStreetTypeTable = null;

  /** Holds the data of the STREET_PREFIX_KEYWORD table:
   * 
   * STREET_PREFIX_KEYWORD { 
   * pre-position, not applicable, How st (abbr)
   * 1, pre-position , State Highway, SH
   *    ....
   *                          } 
   */
  String[][] streetPrefixTable = null;

  /** Holds the data of the STREET_SUFFIX_KEYWORD table:
   * 
   * STREET_SUFFIX_KEYWORD { 
   *       post-position, not applicable, Ave (abbr)
   *       1, optional, access ramp
   *    ....
   *                          } 
   */
  String[][] streetSuffixTable = null;

  /** Holds the data of the SECOND_UNIT_KEYWORD table:
   * 
   * SECOND_UNIT_KEYWORD { 
   * 1, not applicable, Apartment, Apartment (abbr), Apt, Apt. 
   * 1, not applicable, Building, Building (abbr), Bldg, Bldg.
   *   ....
   *                          } 
   */
  String[][] secondUnitTable = null;

  /** Holds the data of the COMMON_KEYWORD_DICTIONARY table:
   * 
   * COMMON_KEYWORD_DICTIONARY { 
   * Saint, St. 
   *                             
   * Lake, Lk. 
   *                             
   * . . . 
   * 
   *                          } 
   */
  String[][] commonDictionaryTable = null;

  /** Holds the data of the LOCALITY_KEYWORD_DICTIONARY table:
   * 
   * LOCALITY_KEYWORD_DICTIONARY { 
   * 1, not applicable, locuation, location
   *                              
   * 1, not applicable, big place name, big place
   *                                 
   * 1, not applicable, long location, LL
   *                                 . . . 
   * 
   *                          } 
   */
  String[][] localityDictionaryTable = null;

  /** Holds the data of the STREET_KEYWORD_DICTIONARY table:
   * 
   * STREET_KEYWORD_DICTIONARY { 
   * 1, Optional, Jefferson
   * 
   * 1, Optional, Garrold
   *                               . . . 
   * 
   *                          } 
   */
  String[][] streetDictionaryTable = null;

  /** Holds the data of the PO_BOX_KEYWORD table:
   * 
   * PO_BOX_KEYWORD { 
   * 1, not applicable, PO Box, Post Office Box, POB
   * ,  not applicable, P.B., P.O. PO
   *                               . . . 
   * 
   *                          } 
   */
  String[][] poBoxTable = null;

  /** Holds the data of the PLACE_NAME_KEYWORD table:
   * 
   * PLACE_NAME_KEYWORD { 
   * 1, not applicable, City of Fairfax, Fairfax
   * 
   * 1, not applicable, Saint, St, St.    
                            * 
  
                                . . . 
   * 
   *                          } 
   */
  String[][] placeNameTable = null;

  /** Contains the name of the profile file. */
  String profileFile = "";

  /** Is set to true when IN_LINE_STREET_TYPE_KEYWORD table is found in profile */
  boolean foundInlineStreetTypeKeywordTable = false;

  /** Is set to true when STREET_TYPE_KEYWORD table is found in profile */
  boolean foundStreetTypeKeywordTable = false;

  /** Is set to true when REGION_LIST table is found in profile */
  boolean foundRegionList = false;

  /**   This Boolean variable is set to true when the PO_BOX_KEYWORD table 
   * has been found in the profile; 
   * false, otherwise. */
  boolean foundPOBoxKeywordTable = false;

  /** This Boolean variable is set to true when the SECOND_UNIT_KEYWORD table 
   * has been found in the profile; 
   * false, otherwise. */
  boolean foundSecondUnitKeywordTable = false;

  /**
   * Section type codes. They are used only inside readTable to choose which field receives the
   * parsed rows.
   */
  static final int IN_LINE_STREET_TYPE_KEYWORD = 0;

  static final int STREET_TYPE_KEYWORD = 1;

  static final int SECOND_UNIT_KEYWORD = 2;

  static final int STREET_PREFIX_KEYWORD = 3;

  static final int STREET_SUFFIX_KEYWORD = 4;

  static final int REGION_LIST = 5;

  static final int CITY_LIST = 6;

  static final int LOCALITY_KEYWORD_DICTIONARY = 7;

  static final int STREET_KEYWORD_DICTIONARY = 8;

  static final int COMMON_KEYWORD_DICTIONARY = 9;

  static final int PO_BOX_KEYWORD = 10;

  static final int PLACE_NAME_KEYWORD = 11;

  /** Constructor
   * Creates an empty profile.
   *
   */
  public AddressFormatProfile() {

  }

  /** Constructor
   * Reads the address format profile from the given file.
   *
   * @param profileName The name of the address definition profile file 
   * to be used.
   *
   */
  public AddressFormatProfile(String profileName)
    throws GeocoderException {

    // A null or blank name is rejected before any file access.
    if (profileName == null || profileName.trim().length() == 0) {
      GeocoderException e = new GeocoderException();
      e.description = "Empty address profile name!";
      throw e;
    }

    BufferedReader profileReader = null;

    try {

      profileReader =
        new BufferedReader(new InputStreamReader(new FileInputStream(profileName)));
    }
    catch (Exception e) {

      // The cause of the open failure is not kept; only the file name goes into the description.
      GeocoderException ge = new GeocoderException();
      ge.description =
          "Error in opening address profile " + profileName;
      throw ge;

    }

    // Set only after the file has opened.
    profileFile = profileName;

    if (profileReader != null) {
      try {
        readDataFromProfile(profileReader);
      }
      finally {
        try {
          profileReader.close();
        }
        catch (IOException e) {
          log.error(e);
        }
      }
    }

  }

  public AddressFormatProfile(String nls, Connection conn,
                              String geocSchemaName)
    throws GeocoderException, SQLException, IOException, ProfileValidatorException, XSLException {

    // A blank country code is rejected before any query runs.
    if (nls == null || nls.trim().length() == 0) {
      GeocoderException e = new GeocoderException();
      e.description = "Country code is empty!";
      throw e;
    }

    readDataFromProfileDB(conn, nls, geocSchemaName);

  }


  /**
   * Runs one query per section, all against gc_parser_profiles with the country code bound as a
   * parameter. The schema name is part of the SQL text because JDBC cannot bind identifiers. Order
   * matters: both street type sections must be read before the street type check, and the AFS must
   * come last because its validation reads the found* flags set by the earlier queries.
   */
  void readDataFromProfileDB(Connection conn, String nls,
                             String geocSchemaName)
    throws SQLException, IOException, ProfileValidatorException, XSLException {

    String selectPart =
      "select * from " + geocSchemaName + "." + "gc_parser_profiles " +
      " where country_code = ";

    // the country code is bound as a parameter
    String countrycodepart = " ? ";
    String section_labelpart =
      " and section_label = 'COUNTRY_NAME'";
    String sql = selectPart + countrycodepart + section_labelpart;
    // Each statement is closed once its rows are read; the finally closes the one still open
    // when a read or a check throws.
    PreparedStatement pStmt = null;
    try {
    pStmt = conn.prepareStatement(sql);
    pStmt.setString(1, nls);
    ResultSet r = pStmt.executeQuery();
    updateCountryTableDB(r);
    pStmt.close();

    selectPart =
      "select * from " + geocSchemaName + "." + "gc_parser_profiles" +
      " where country_code = ";
    section_labelpart =
      " and section_label = 'IN_LINE_STREET_TYPE_KEYWORD'";
    sql = selectPart + countrycodepart + section_labelpart;

    pStmt =
        conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    pStmt.setString(1, nls);
    r = pStmt.executeQuery();
    inLineStreetTypeTable = updateTableDB(r, inLineStreetTypeTable);
    pStmt.close();


    selectPart =
"select * from " + geocSchemaName + "." +
"gc_parser_profiles" + " where country_code = ";
    section_labelpart = " and section_label = 'STREET_TYPE_KEYWORD'";
    sql = selectPart + countrycodepart + section_labelpart;

    pStmt =
conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    pStmt.setString(1, nls);
    r = pStmt.executeQuery();
    streetTypeTable = updateTableDB(r, streetTypeTable);
    pStmt.close();

    // Either street type section is enough to pass here. A $[ST] keyword in the AFS, however,
    // needs STREET_TYPE_KEYWORD itself.
    if ((foundInlineStreetTypeKeywordTable == false) &&
            (foundStreetTypeKeywordTable == false))
      throw new ProfileValidatorException("Street type definition is missing from profile.");

    selectPart =
"select * from " + geocSchemaName + "." + "gc_parser_profiles" +
" where country_code = ";
    section_labelpart = " and section_label = 'SECOND_UNIT_KEYWORD'";
    sql = selectPart + countrycodepart + section_labelpart;
    pStmt =
conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    pStmt.setString(1, nls);
    r = pStmt.executeQuery();
    secondUnitTable = updateTableDB(r, secondUnitTable);
    pStmt.close();
    selectPart =
"select * from " + geocSchemaName + "." +
"gc_parser_profiles" + " where country_code = ";
    section_labelpart = " and section_label = 'STREET_PREFIX_KEYWORD'";
    sql = selectPart + countrycodepart + section_labelpart;
    pStmt =
conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    pStmt.setString(1, nls);
    r = pStmt.executeQuery();
    streetPrefixTable = updateTableDB(r, streetPrefixTable);
    pStmt.close();

    selectPart =
"select * from " + geocSchemaName + "." +
"gc_parser_profiles" + " where country_code = ";
    section_labelpart = " and section_label = 'STREET_SUFFIX_KEYWORD'";
    sql = selectPart + countrycodepart + section_labelpart;
    pStmt =
conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    pStmt.setString(1, nls);
    r = pStmt.executeQuery();
    streetSuffixTable = updateTableDB(r, streetSuffixTable);
    pStmt.close();


    selectPart =
"select * from " + geocSchemaName + "." + "gc_parser_profiles" +
" where country_code = ";
    section_labelpart = " and section_label = 'REGION_LIST'";
    sql = selectPart + countrycodepart + section_labelpart;
    pStmt =
conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    pStmt.setString(1, nls);
    r = pStmt.executeQuery();

    regionTable = updateTableDB(r, regionTable);
    pStmt.close();

    selectPart =
"select * from " + geocSchemaName + "." + "gc_parser_profiles" +
" where country_code = ";
    section_labelpart = " and section_label = 'CITY_LIST'";
    sql = selectPart + countrycodepart + section_labelpart;
    pStmt =
conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    pStmt.setString(1, nls);
    r = pStmt.executeQuery();
    cityTable = updateTableDB(r, cityTable);
    pStmt.close();
    selectPart =
"select * from " + geocSchemaName + "." +
"gc_parser_profiles" + " where country_code = ";
    section_labelpart =
        " and section_label = 'LOCALITY_KEYWORD_DICTIONARY'";
    sql = selectPart + countrycodepart + section_labelpart;
    pStmt =
conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    pStmt.setString(1, nls);
    r = pStmt.executeQuery();
    localityDictionaryTable = updateTableDB(r, localityDictionaryTable);
    pStmt.close();
    selectPart =
"select * from " + geocSchemaName + "." +
"gc_parser_profiles" + " where country_code = ";
    section_labelpart =
        " and section_label = 'STREET_KEYWORD_DICTIONARY'";
    sql = selectPart + countrycodepart + section_labelpart;
    pStmt =
conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    pStmt.setString(1, nls);
    r = pStmt.executeQuery();
    streetDictionaryTable = updateTableDB(r, streetDictionaryTable);
    pStmt.close();
    selectPart =
"select * from " + geocSchemaName + "." + "gc_parser_profiles" +
" where country_code = ";
    section_labelpart = " and section_label = 'PO_BOX_KEYWORD'";
    sql = selectPart + countrycodepart + section_labelpart;
    pStmt =
conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    pStmt.setString(1, nls);
    r = pStmt.executeQuery();
    poBoxTable = updateTableDB(r, poBoxTable);
    pStmt.close();

    selectPart =
"select * from " + geocSchemaName + "." + "gc_parser_profiles" +
" where country_code = ";
    section_labelpart = " and section_label = 'PLACE_NAME_KEYWORD'";
    sql = selectPart + countrycodepart + section_labelpart;
    pStmt = conn.prepareStatement(sql);
    pStmt.setString(1, nls);
    r = pStmt.executeQuery();
    placeNameTable = updateTableDB(r, placeNameTable);
    pStmt.close();
    // The AFS lives in a separate table, one CLOB per country code. Only the first row is used.
    selectPart =
"select address_format_string from " + geocSchemaName + "." +
"gc_parser_profileAFS" + " where country_code = ";

    countrycodepart = " ?";
    sql = selectPart + countrycodepart;
    pStmt = conn.prepareStatement(sql);
    pStmt.setString(1, nls);
    r = pStmt.executeQuery();
    readAFSFromProfileDB(r, nls);
    }
    finally {
      if (pStmt != null)
        pStmt.close();
    }
  }

  void readAFSFromProfileDB(ResultSet r, String nls)
    throws SQLException, IOException, ProfileValidatorException, XSLException, UnsupportedEncodingException {

    // The result of next() is ignored. Reading a column from an empty result set then throws, and
    // that exception is mapped to a profile error below.
    r.next();
    Clob clb = null;
    try {
      clb =
          ((OracleResultSet)r).getClob("address_format_string");
    }
    catch (SQLException e) {
      // Matches the driver's message text exactly. Any other SQLException is rethrown unchanged.
      if (e.getMessage().compareTo("Exhausted Resultset") == 0)
        throw new ProfileValidatorException("Address format definition is missing from profile.");
      else
        throw e;
    }
    // A row whose column is null holds no format string, as an empty one.
    if (clb == null)
      throw new ProfileValidatorException("ADDRESS_FORMAT_STRING is empty.");
    BufferedReader afsReader =
      new BufferedReader(clb.getCharacterStream());


    formatString = "";
    String afString = afsReader.readLine();
    while (afString != null) {
      byte[] bAccents= afString.getBytes("UTF-8");
      afString=new String(bAccents,"UTF-8");
      // Each line gets a leading newline, so the lines "a" and "b" give "\na\nb". An empty CLOB
      // leaves formatString as "", which validateAFS rejects.
      formatString += "\n" + afString;
      afString = afsReader.readLine();
    }

    validateAFS();
  }

  /**
   * Turns each row into {position, separateness, output_keyword, keywords...}, leaving out a null
   * position or separateness. Example: "post-position", "1", "St", {"Street","St"} gives a 5-entry
   * row {"post-position","1","St","Street","St"}. The result always replaces the previous table,
   * so a section with no rows yields an empty array, not null.
   */
  String[][] updateTableDB(ResultSet r,
                           String[][] tableToUpdate)
    throws SQLException, UnsupportedEncodingException {

    ArrayList rows = new ArrayList(100);
    String sectionLabel = "";
    int count = 0;
    while (r.next()) {
      ARRAY keywordArray = null;
      try {
        sectionLabel =
            r.getString("section_label");
      }
      catch (SQLException e) {
        if (e.getMessage().startsWith("Exhausted Resultset"))
          break;
        else
          throw e;
      }
      // These flags exist only through this method. validateAFS, validateRegionTag and
      // validateFormatKeywords read them, so the matching sections must be queried before the AFS
      // is validated. The file loader never sets them.
      if (sectionLabel.startsWith("IN_LINE_STREET_TYPE_KEYWORD"))
        foundInlineStreetTypeKeywordTable = true;
      else if (sectionLabel.startsWith("STREET_TYPE_KEYWORD"))
        foundStreetTypeKeywordTable = true;
      else if (sectionLabel.startsWith("REGION_LIST"))
        foundRegionList = true;
      else if (sectionLabel.startsWith("PO_BOX_KEYWORD"))
        foundPOBoxKeywordTable = true;
      else if (sectionLabel.startsWith("SECOND_UNIT_KEYWORD"))
        foundSecondUnitKeywordTable = true;

      String position_field = r.getString("position");
      String sep_field =
        r.getString("separateness");

      String output_keyword_char = r.getString("output_keyword");
      byte[] bAccents= output_keyword_char.getBytes("UTF-8");
      output_keyword_char=new String(bAccents,"UTF-8");
      keywordArray =
          (ARRAY)((OracleResultSet)r).getArray("keywords");

      String keywords[] = null;
      // A row whose keywords array is null is passed over; the rows after it are still read.
      if (keywordArray == null)
        continue;
      else {
        keywords = (String[])keywordArray.getArray();
        // Three fixed columns plus the keywords, less one for each fixed column that is null.
        int len = 3 + keywords.length;
        if (position_field == null) {
          len--;
        }

        if (sep_field == null) {
          len--;
        }

        String[] item = new String[len];
        count = 0;
        if (position_field != null) {
          item[count] = position_field;
          count++;
        }

        if (sep_field != null) {
          item[count] = sep_field;
          count++;
        }
        item[count] = output_keyword_char;
        count++;
        for (int i = 0; i < keywords.length; i++) {
          item[count] = keywords[i];
          bAccents= item[count].getBytes("UTF-8");
          item[count]=new String(bAccents,"UTF-8");
          count++;
        }

        rows.add(item);
      }
      count++;
    }// end of while
    return (String[][])rows.toArray(new String[rows.size()][]);


  }


  /**
   * Uses only the first COUNTRY_NAME row and copies all of its keywords. Unlike validateProfile,
   * it enforces no minimum length.
   */
  void updateCountryTableDB(ResultSet r) throws SQLException, ProfileValidatorException, UnsupportedEncodingException {
    r.next();
    ARRAY keywordArray = null;
    try {
      keywordArray =
          (ARRAY)((OracleResultSet)r).getArray("keywords");
    }
    catch (SQLException e) {
      if (e.getMessage().compareTo("Exhausted Resultset") == 0) {
        throw new ProfileValidatorException("Country name definition is missing from profile.");
      } else {
        throw e;
      }
    }
    String[] keywords = (String[])keywordArray.getArray();
    countryTable = new String[keywords.length];
    for (int i = 0; i < countryTable.length; i++)
    {
      byte[] bAccents= keywords[i].getBytes("UTF-8");
      countryTable[i]=new String(bAccents,"UTF-8");
    }  }

  /**
   * The whole AFS is lowercased before parsing. Tag names therefore match regardless of case, and
   * keyword codes such as $[PB] reach validateFormatKeywords as $[pb]. The checks stop at the
   * first failure, each throwing ProfileValidatorException.
   */
  public void validateAFS()
    throws IOException, XSLException, ProfileValidatorException {

    if (formatString.compareTo("") == 0)
      throw new ProfileValidatorException("ADDRESS_FORMAT_STRING is empty.");

    else {

      XMLDocument doc = null;
      String formatStringLower = formatString.toLowerCase();

      try {
        doc = parseString(formatStringLower);
      }
      catch (SAXException e) {
        throw new ProfileValidatorException("ADDRESS_FORMAT_STRING is an invalid XML construct.");
      }
      //validate XML structure
      validateAddressFormatTag(doc);
      // Required exactly once: street_address, house_number, street_name, base_name, street_type.
      // Optional, at most once: second_unit, po_box, postal_code. Each tag must sit directly under
      // the parent named as the third argument.
      validateAddressLineTag(doc);
      validateSingletonTag(doc, "street_address", "address_line");
      validateSingletonTag(doc, "house_number", "street_address");
      validateSingletonTag(doc, "street_name", "street_address");
      validateOptionalSingletonTag(doc, "second_unit",
                                   "street_address");
      validateSingletonTag(doc, "base_name", "street_name");
      validateSingletonTag(doc, "street_type", "street_name");
      validateOptionalSingletonTag(doc, "po_box", "address_line");
      // At least one of city and sub_area is required, and each may appear at most once.
      validateCityORsubArea(doc);
      // Region is optional. If present, a REGION_LIST section must already have been loaded.
      validateRegionTag(doc);

      validateOptionalSingletonTag(doc, "postal_code",
                                   "address_line");

      //validate format keywords
      validateFormatKeywords(formatStringLower);

      //no priority or separator validation

      //validateSpecialFormatTags
      validateSpecialFormatTags(doc);

    }
  }

  private void validateAddressFormatTag(XMLDocument doc)
    throws ProfileValidatorException {

    NodeList formatNodes = doc.getElementsByTagName("address_format");
    int len = formatNodes.getLength();
    if (len != 1) {
      throw new ProfileValidatorException("ADDRESS_FORMAT_STRING must have exactly one <address_format> block.");
    } else {
      XMLNode n = (XMLNode)formatNodes.item(0);
      // "#document" is the DOM node name of the document itself, so this requires address_format
      // to be the root element.
      String tagName = n.getParentNode().getNodeName();
      if (tagName.compareTo("#document") != 0) {
        throw new ProfileValidatorException("Bad ADDRESS_FORMAT_STRING: <address_format> must be the root (highest-level) tag.");
      }
    }
  }

  private void validateAddressLineTag(XMLDocument doc)
    throws ProfileValidatorException {

    NodeList nl_AL = doc.getElementsByTagName("address_line");
    int Len_AL = nl_AL.getLength();
    if (Len_AL == 0) {
      throw new ProfileValidatorException("Bad ADDRESS_FORMAT_STRING: at least one <address_line> block must exist.");
    } else {
      for (int i = 0; i < Len_AL; i++) {
        XMLNode nde = (XMLNode)nl_AL.item(i);
        String tagName = nde.getParentNode().getNodeName();
        if (tagName.compareTo("address_format") != 0) {
          throw new ProfileValidatorException("Bad ADDRESS_FORMAT_STRING: <address_line> must always be an immediate child of <address_format>");
        }
      }
    }
  }

  private void validateCityORsubArea(XMLDocument doc)
    throws ProfileValidatorException {
    boolean containsCityORsubArea = false;

    NodeList nl_CITY = doc.getElementsByTagName("city");
    int Len_CITY = nl_CITY.getLength();
    if (Len_CITY == 1) {
      XMLNode n = (XMLNode)nl_CITY.item(0);
      String nodeName = n.getParentNode().getNodeName();
      if (nodeName.compareTo("address_line") != 0) {
        throw new ProfileValidatorException("Bad ADDRESS_FORMAT_STRING: <city> must always be immediate child of <address_line>");
      }
      containsCityORsubArea = true;

    } else if (Len_CITY > 1) {
      throw new ProfileValidatorException("Bad ADDRESS_FORMAT_STRING: At most one <city> specification should exist.");
    }

    NodeList nl_sub_area = doc.getElementsByTagName("sub_area");
    int Len_sub_area = nl_sub_area.getLength();
    if (Len_sub_area == 1) {
      XMLNode n = (XMLNode)nl_sub_area.item(0);
      String nodeName = n.getParentNode().getNodeName();
      if (nodeName.compareTo("address_line") != 0) {
        throw new ProfileValidatorException("Bad ADDRESS_FORMAT_STRING: <sub_area> must always be an immediate child of <address_line>");
      }
      containsCityORsubArea = true;
    } else if (Len_sub_area > 1) {
      throw new ProfileValidatorException("Bad ADDRESS_FORMAT_STRING: At most one <sub_area> specification should exist.");
    }

    if (containsCityORsubArea == false) {
      throw new ProfileValidatorException("Bad ADDRESS_FORMAT_STRING: <city> and <sub_area> specs cannot both be absent.");
    }
  }

  private void validateRegionTag(XMLDocument doc)
    throws ProfileValidatorException {
    NodeList nl_r = doc.getElementsByTagName("region");
    int len = nl_r.getLength();
    if (len == 1) {
      XMLNode n = (XMLNode)nl_r.item(0);
      String nodeName = n.getParentNode().getNodeName();
      if (nodeName.compareTo("address_line") != 0) {
        throw new ProfileValidatorException("Bad ADDRESS_FORMAT_STRING: <region> must always be an immediate child of <address_line>");
      }
      if (foundRegionList)
        return;
      else {
        throw new ProfileValidatorException("Bad ADDRESS_FORMAT_STRING: <region> specification exists in AFS, but REGION_LIST not found in profile.");
      }
    } else if (len > 1) {
      throw new ProfileValidatorException("Bad ADDRESS_FORMAT_STRING: Too many <region> specifications. AFS must have at most one.");
    }
  }

  public void validateOptionalSingletonTag(XMLDocument doc,
                                           String tag,
                                           String dependantTag)
    throws ProfileValidatorException {

    NodeList nl = doc.getElementsByTagName(tag);
    int len = nl.getLength();

    if (len > 1) {
      throw new ProfileValidatorException("Bad ADDRESS_FORMAT_STRING: Too many <" +
                                          tag +
                                          "> specifications. AFS must have at most one.");
    }
    if (len == 1) {
      XMLNode n = (XMLNode)nl.item(0);
      String nodeName = n.getParentNode().getNodeName();
      if (nodeName.compareTo(dependantTag) != 0) {
        throw new ProfileValidatorException("Bad ADDRESS_FORMAT_STRING: <" +
                                            tag +
                                            "> must always be an immediate child of <" +
                                            dependantTag + ">");
      }

    }
  }

  public void validateSingletonTag(XMLDocument doc, String tag,
                                   String dependantTag)
    throws ProfileValidatorException {
    NodeList nl = doc.getElementsByTagName(tag);
    int len = nl.getLength();
    if(len != 1) {
      throw new ProfileValidatorException("Bad ADDRESS_FORMAT_STRING: Exactly one <" +
                                          tag +
                                          "> specification must exist.");
    }
      else {
      XMLNode n = (XMLNode)nl.item(0);
      String nodeName = n.getParentNode().getNodeName();
      if (nodeName.compareTo(dependantTag) != 0) {
        throw new ProfileValidatorException("Bad ADDRESS_FORMAT_STRING: <" +
                                            tag +
                                            "> must always be an immediate child of <" +
                                            dependantTag + ">");
      }

    }
  }

  public void validateSpecialFormatTags(XMLDocument doc)
    throws ProfileValidatorException {

    // A special_format block may not sit directly under address_format, address_line or
    // street_address. Any deeper parent, such as street_name, is accepted.
    NodeList nl = doc.getElementsByTagName("special_format");
    int len = nl.getLength();

    for (int i = 0; i < len; i++) {
      XMLNode n = (XMLNode)nl.item(i);
      XMLNode parent = (XMLNode)n.getParentNode();
      String nodeName = parent.getNodeName();
      if (nodeName.compareTo("address_format") == 0
          || nodeName.compareTo("address_line") == 0
          || nodeName.compareTo("street_address") == 0) {
        throw new ProfileValidatorException("Bad ADDRESS_FORMAT_STRING: misplaced <special_format> block.");
      }
    }
  }

  /**
   * Splits at '$' and keeps each piece up to the first ']'. Only a piece starting with '[' is a
   * keyword code. Example: "$[hn] $[st]" yields "hn" and "st". Text before the first '$' also
   * forms a piece but is skipped unless it starts with '['. Only PB, SU and ST are checked against
   * loaded tables; other codes pass.
   */
  public void validateFormatKeywords(String AFS)
    throws ProfileValidatorException {
    StringTokenizer st = new StringTokenizer(AFS, "$");
    while (st.hasMoreTokens()) {
      String token = st.nextToken();

      String tagType = new StringTokenizer(token, "]").nextToken();

      if (tagType.charAt(0) == '[') {
        tagType = tagType.substring(1, tagType.length());

        if (tagType.toUpperCase().compareTo("PB") == 0) {
          if (!(foundPOBoxKeywordTable)) {
            throw new ProfileValidatorException("No PO_BOX_KEYWORD table found in profile to match $[PB] in AFS.");
          }
        }
        else if (tagType.toUpperCase().compareTo("SU") == 0) {
          if (!(foundSecondUnitKeywordTable)) {
            throw new ProfileValidatorException("No SECOND_UNIT_KEYWORD table found in profile to match $[SU] in AFS.");
          }
        }
        // validating STREET_TYPE_KEYWORD
        else if (tagType.toUpperCase().compareTo("ST") == 0) {
          if (!foundStreetTypeKeywordTable) {
            throw new ProfileValidatorException("No STREET_TYPE_KEYWORD table found in profile to match $[ST].");

          }

        }

      }
    }
  }

  private static XMLDocument parseString(String xmlString)
    throws IOException, SAXException {
    XMLDocument doc = null;
    DOMParser parser = new DOMParser();

    // Encoded as UTF-8, the encoding the parser reads a document without a declaration in.
    ByteArrayInputStream input =
      new ByteArrayInputStream(xmlString.getBytes("UTF-8"));

    // non-validating mode
    parser.setValidationMode(0);

    try {
      parser.parse(input);
      doc = parser.getDocument();
    }

    catch (SAXParseException e) {
      // The parse error is rethrown; validateAFS maps it to a ProfileValidatorException.
      System.out.println("XML parse error in Address Format String.");
      throw e;
    }

    return doc;
  }


  /**
   * Line-based reader. Blank lines and lines starting with '#' are skipped, and each remaining
   * line is taken as a section header. Any exception while reading is logged and replaced by a
   * GeocoderException with a generic description.
   */
  void readDataFromProfile(BufferedReader br) throws GeocoderException {

    try {

      String line = br.readLine();
      while (line != null) {
        if (line.trim().startsWith("#") ||
            line.trim().length() == 0) {
          line = br.readLine();
          continue;
        }

        if (line.trim().toUpperCase().startsWith("COUNTRY_NAME")) {
          readCountryName(br, line);
        }

        else if (line.trim().toUpperCase().startsWith("ADDRESS_FORMAT_STRING")) {
          readAddressFormatString(br, line);
        }

        else {
          readTable(br, line);
        }

        line = br.readLine();
      }

    }
    catch (Exception e) {
      log.error(e);
      GeocoderException ge = new GeocoderException();
      ge.description = "Error in reading data from profile!";
      throw ge;
    }

    //validate profile for existence of requiered sections
    validateProfile();

  }

  /** Ensures existence of a country table. The other required tables must still
   * be checked.
   * 
   */
  void validateProfile() throws GeocoderException {
    if (countryTable == null) {
      GeocoderException ge = new GeocoderException();
      ge.description = "Empty country_name table!";
      throw ge;
    }

    // Fewer than three entries is rejected. Index 0 and index 1 are read by getCountryCode2 and
    // getCountryCode3.
    if (countryTable.length < 3) {
      GeocoderException ge = new GeocoderException();
      ge.description = "Invalid country_name table!";
      throw ge;
    }
  }

  /**
   * Only the first entry line between the braces becomes the country table. Later lines are read
   * and discarded. A second COUNTRY_NAME section does not replace an existing table, and text on
   * the brace lines themselves is ignored.
   */
  void readCountryName(BufferedReader br, String line)
    throws IOException {

    //search for country list definition
    while (line != null && line.indexOf("{") < 0) {
      line = br.readLine();
    }

    if (line == null)
      return;

    //read country list
    String nextCountry = br.readLine();
    while (nextCountry != null && nextCountry.indexOf("}") < 0) {

      if (countryTable == null)
        countryTable = readStringArray(nextCountry);

      nextCountry = br.readLine();
    }

  }

  /**
   * Lines are joined with no separator, unlike the database reader, which inserts newlines. Each
   * section resets formatString, so the last ADDRESS_FORMAT_STRING section wins. Text on the brace
   * lines is dropped.
   */
  void readAddressFormatString(BufferedReader br, String line)
    throws IOException {

    //search for address format string definition
    while (line != null && line.indexOf("{") < 0) {
      line = br.readLine();
    }

    if (line == null)
      return;
    //read address format string
    String afString = br.readLine();
    formatString = "";
    while (afString != null && afString.indexOf("}") < 0) {

      formatString += afString;
      afString = br.readLine();
    }

  }

  /**
   * Headers are matched by prefix on the trimmed, uppercased line. For an unrecognised header it
   * returns before reading any further lines.
   */
  void readTable(BufferedReader br, String line)
    throws IOException {
    if (line == null)
      return;

    int tableType = -1;
    String tableName = line.trim().toUpperCase();
    if (tableName.startsWith("IN_LINE_STREET_TYPE_KEYWORD")) {
      tableType = IN_LINE_STREET_TYPE_KEYWORD;
    }

    else if (tableName.startsWith("STREET_TYPE_KEYWORD")) {
      tableType = STREET_TYPE_KEYWORD;
    }

    else if (tableName.startsWith("SECOND_UNIT_KEYWORD")) {
      tableType = SECOND_UNIT_KEYWORD;
    }

    else if (tableName.startsWith("STREET_PREFIX_KEYWORD")) {
      tableType = STREET_PREFIX_KEYWORD;
    }

    else if (tableName.startsWith("STREET_SUFFIX_KEYWORD")) {
      tableType = STREET_SUFFIX_KEYWORD;
    }

    else if (tableName.startsWith("REGION_LIST")) {
      tableType = REGION_LIST;
    }

    else if (tableName.startsWith("CITY_LIST")) {
      tableType = CITY_LIST;
    }

    else if (tableName.startsWith("LOCALITY_KEYWORD_DICTIONARY")) {
      tableType = LOCALITY_KEYWORD_DICTIONARY;
    }

    else if (tableName.startsWith("STREET_KEYWORD_DICTIONARY")) {
      tableType = STREET_KEYWORD_DICTIONARY;
    }

    else if (tableName.startsWith("COMMON_KEYWORD_DICTIONARY")) {
      tableType = COMMON_KEYWORD_DICTIONARY;
    }

    else if (tableName.startsWith("PO_BOX_KEYWORD")) {
      tableType = PO_BOX_KEYWORD;
    }

    else {
      if (!tableName.startsWith("PLACE_NAME_KEYWORD"))
        return; //unknown section
      tableType = PLACE_NAME_KEYWORD;
    } //find beginning of table

    while (tableName != null && tableName.indexOf("{") < 0) {
      tableName = br.readLine();
    }

    if (tableName == null)
      return;

    //read table
    String entry = br.readLine();
    Vector v = new Vector();
    int index = 0;
    while (entry != null && entry.indexOf("}") < 0) {
      entry = entry.trim();
      if (entry.length() > 0) {
        String[] strArray = readStringArray(entry);
        if (strArray != null)
          v.add(index++, strArray);
      }
      entry = br.readLine();
    }

    // An empty section leaves the target field as it was, either null or a table from an earlier
    // section of the same name.
    if (v.size() > 0) {
      //convert vector data to string matrix
      String[][] convertedTable = new String[v.size()][];

      for (int i = 0; i < v.size(); i++) {
        convertedTable[i] = (String[])v.get(i);
      }

      //set proper table
      if (tableType == IN_LINE_STREET_TYPE_KEYWORD) {
        // Only the in-line street type table is reordered, longest keyword first.
        sortTableByKeywordLength(convertedTable);
        inLineStreetTypeTable = convertedTable;
      }

      else if (tableType == STREET_TYPE_KEYWORD) {
        streetTypeTable = convertedTable;
      }

      else if (tableType == SECOND_UNIT_KEYWORD) {
        secondUnitTable = convertedTable;
      }

      else if (tableType == STREET_PREFIX_KEYWORD) {
        streetPrefixTable = convertedTable;
      }

      else if (tableType == STREET_SUFFIX_KEYWORD) {
        streetSuffixTable = convertedTable;
      }

      else if (tableType == REGION_LIST) {
        regionTable = convertedTable;
      }

      else if (tableType == CITY_LIST) {
        cityTable = convertedTable;
      }

      else if (tableType == LOCALITY_KEYWORD_DICTIONARY) {
        localityDictionaryTable = convertedTable;
      }

      else if (tableType == STREET_KEYWORD_DICTIONARY) {
        streetDictionaryTable = convertedTable;
      }

      else if (tableType == COMMON_KEYWORD_DICTIONARY) {
        commonDictionaryTable = convertedTable;
      }

      else if (tableType == PO_BOX_KEYWORD) {
        poBoxTable = convertedTable;
      }

      else if (tableType == PLACE_NAME_KEYWORD) {
        placeNameTable = convertedTable;
      }

    }

  }


  /**
   * Orders rows by the length of their longest field, longest first. Example: {"Rd","Road"} (4)
   * and {"Blvd","boulevard"} (9) end up with the boulevard row first, so a caller scanning in
   * order sees longer keywords before shorter ones. Rows built by readTable are never null.
   */
  void sortTableByKeywordLength(String[][] tableObj) {
    if (tableObj == null || tableObj.length == 0)
      return;

    //find the max length of the fields of each row
    int[] maxLength = new int[tableObj.length];
    for (int i = 0; i < tableObj.length; i++) {
      if (tableObj[i] == null)
        maxLength[i] = 0;

      int tmpMaxLength = 0;
      int curLen;
      for (int j = 0; j < tableObj[i].length; j++) {
        if (tableObj[i][j] != null) {
          curLen = tableObj[i][j].length();
          if (curLen > tmpMaxLength)
            tmpMaxLength = curLen;
        }
      }

      maxLength[i] = tmpMaxLength;
    }

    //bubble sort maxLength and tableObj, longest first
    boolean sorted = false;
    while (sorted != true) {
      sorted = true;

      for (int i = 1; i < tableObj.length; i++) {
        // The strict comparison never swaps rows of equal length, so they keep their file order.
        if (maxLength[i - 1] < maxLength[i]) {
          int tmpMaxLen = maxLength[i - 1];
          maxLength[i - 1] = maxLength[i];
          maxLength[i] = tmpMaxLen;

          String[] tmpRow = tableObj[i - 1];
          tableObj[i - 1] = tableObj[i];
          tableObj[i] = tmpRow;

          sorted = false;
        }
      }

    }

  }

  /**  Transforms a String versio of a String[] to a String[]. Commas and spaces
   * in the beginning and the end of
   * the String are ignored. Inbetween spaces are substituted by a single space.
   * For null and empty
   * parameter String the return value is a null reference.
   *
   * @param strArrayInFile String entry to be transformed
   * @return the String[] value
   */
  String[] readStringArray(String strArrayInFile) {
    // Splits at commas, skips leading whitespace, collapses runs of whitespace into the first
    // whitespace character and trims each field. Example: "Acacia   Ridge , Acton" gives {"Acacia
    // Ridge", "Acton"}. A trailing comma adds no field.
    if (strArrayInFile != null && strArrayInFile.trim().length() != 0) {
      Vector strVector = new Vector();
      int index = 0;
      StringBuffer strBuffer = new StringBuffer();
      int i = 0;
      while (i < strArrayInFile.length()) {
        strBuffer.delete(0, strBuffer.length());
        if (Character.isWhitespace(strArrayInFile.charAt(i))) {
          i++;
          continue;
        }

        int j;
        for (j = i; j < strArrayInFile.length(); j++) {

          if (strArrayInFile.charAt(j) == ',') {
            i = j + 1; //continue after the comma
            break;
          }

          if (Character.isWhitespace(strArrayInFile.charAt(j))) {
            // Never reads before index 0. Position i is never whitespace, so this branch is only
            // reached for j > i.
            if (Character.isWhitespace(strArrayInFile.charAt(j - 1))) {
              continue; //ignore subsequent whitespaces
            }

            strBuffer.append(strArrayInFile.charAt(j));
          }

          else {
            strBuffer.append(strArrayInFile.charAt(j));
          }

        }

        //creates possibly an empty first entry
        String tmpBuff = new String(strBuffer);
        // The first field is kept even when empty, so ", not applicable, P.B." gives {"", "not
        // applicable", "P.B."}. Later empty fields, as in "a,,b", are dropped.
        if (strBuffer.length() > 0 || index == 0) {
          strVector.add(index++, tmpBuff.trim());
        }

        // Reaching the end without a comma means this was the last field.
        if (j == strArrayInFile.length()) {
          break; //end of the string reached
        }

      }
      if (strVector.size() == 0)
      {
        return null;
      }
      //transfers the strVector to a String[] which is returned
      String[] returnArray = new String[strVector.size()];
      for (int j = 0; j < strVector.size(); j++) {
        returnArray[j] = (String)strVector.get(j);
      }
      return returnArray;
    }
    // strArrayInFile is either null or empty
    return null;
  }

  /** Returns a reference to the country table. 
   * 
   * @return a reference to the country table
   */
  public String[] getCountryTable() {
    return countryTable;
  }

  /**
   * Assumes a loaded country table; throws if none is loaded.
   */
  public String getCountryCode2() {
    return countryTable[0];
  }

  public String getCountryCode3() {
    return countryTable[1];
  }


  /** Returns a reference to a string holding the address definition string. For
   * the format of this string refer to
   * the top of this class header
   * 
   * @return a reference to the string holding the address definition string
   */
  public String getFormatString() {
    return formatString;
  }

  /** Returns a reference to the region table. For the format of this table refer
   * to
   * the top of this class header.
   *
   * @return a reference to the region table
   */

  public String[][] getRegionTable() {
    return regionTable;
  }

  /** Returns a reference to the city table. For the format of the city information
   * refer to
   * the top of this class header.
   *
   * @return a reference to the city table
   */
  public String[][] getCityTable() {
    return cityTable;
  }

  /** Returns a reference to the street type table. For the format of the
   * street type information refer to
   * the top of this class header.
   *
   * @return a reference to the street type table
   */
  public String[][] getStreetTypeTable() {
    return streetTypeTable;
  }

  /**
   * After a file load this table is in longest-keyword-first order; after a database load it is in
   * query order.
   */
  public String[][] getInLineStreetTypeTable() {
    return inLineStreetTypeTable;
  }

  /** Returns a reference to the street prefix table. For the format of the
   * street prefix information refer to
   * the top of this class header.
   *
   * @return a reference to the street prefix table
   */
  public String[][] getStreetPrefixTable() {
    return streetPrefixTable;
  }

  /** Returns a reference to the street suffix table. For the format of the
   * street suffix information refer to
   * the top of this class header.
   *
   * @return a reference to the street suffix table
   */
  public String[][] getStreetSuffixTable() {
    return streetSuffixTable;
  }

  /** Returns a reference to the second unit table. For the format of the
   * second unit information refer to
   * the top of this class header.
   *
   * @return a reference to the second unit table
   */
  public String[][] getSecondUnitTable() {
    return secondUnitTable;
  }

  /** Returns a reference to the locality disctionary table. For the format of the
   * dictionary information refer to
   * the top of this class header.
   *
   * @return a reference to the locality disctionary table
   */
  public String[][] getLocalityDictionaryTable() {
    return localityDictionaryTable;
  }

  /** Returns a reference to the street keyword dictionary table. For the format of
   * the street keyword dictionary information refer to
   * the top of this class header.
   *
   * @return a reference to the street keyword dictionary table
   */
  public String[][] getStreetDictionaryTable() {
    return streetDictionaryTable;
  }

  /** Returns a reference to the common keyword dictionary table. For the format of
   * the dictionary information refer to
   * the top of this class header.
   *
   * @return a reference to the common keyword dictionary table
   */
  public String[][] getCommonDictionaryTable() {
    return commonDictionaryTable;
  }

  /** Returns a reference to the PO Box keyword table. For the format of
   * the PO Box keyword refer to
   * the top of this class header.
   *
   * @return a reference to the PO Box keyword table
   */
  public String[][] getPoBoxTable() {
    return poBoxTable;
  }

  /**  Holds the data of the PLACE_NAME_KEYWORD table.
   * @return a reference to the PLACE_NAME_KEYWORD table
   */
  public String[][] getPlaceNameTable() {
    return placeNameTable;
  }

  /**
   * Builds an SDO_KEYWORDARRAY(...) constructor from list[startIDX..]. Example: {"Street","St"}
   * from 0 gives SDO_KEYWORDARRAY('Street','St'). Returns the text NULL when there is nothing to
   * list.
   */
  private String getKeywordArrayStr(String[] list, int startIDX) {
    if (list == null || list.length == 0 || startIDX >= list.length)
      return "NULL";
    StringBuffer SQLstr = new StringBuffer("SDO_KEYWORDARRAY(");
    for (int i = startIDX; i < list.length; i++) {
      if (i > startIDX)
        SQLstr.append(",");
      SQLstr.append(toSqlVarchar(list[i]));
    }

    SQLstr.append(")");
    return SQLstr.toString();
  }

  /**
   * Builds a SQL string expression. An ampersand and a quote each become a separate literal joined
   * with ||. Example: O'Hara gives 'O'||''''||'Hara', and A&B gives 'A'||'&'||'B'. Null or empty
   * input gives the text NULL.
   */
  private String toSqlVarchar(String strVal) {
    if (strVal == null || strVal.length() == 0)
      return "NULL";

    // Only the initial capacity; the buffer grows as needed.
    StringBuffer tmpBuff =
      new StringBuffer((int)(1.2 * (double)strVal.length()));

    // With the last argument true, each '&' and '\'' is returned as its own token.
    StringTokenizer st = new StringTokenizer(strVal, "&'", true);
    int i = 0;
    while (st.hasMoreTokens()) {
      String token = st.nextToken();
      if (i > 0)
        tmpBuff.append("||");
      if (token.equals("'"))
        tmpBuff.append("''''");
      else
        tmpBuff.append("'" + token + "'");

      // Used only as a "not first token" flag.
      i += 2;
    }

    return tmpBuff.toString();

  }

  /**
   * Prints INSERT statements for the loaded profile to standard output. The values run country
   * code, section label, position, separateness, output keyword, keywords. Prints nothing when no
   * country table is loaded. The first country entry is used as the country code in every row.
   */
  public void convert2SqlStatements() {
    if (countryTable == null || countryTable.length == 0 ||
        getCountryCode2() == null)
      return;
    System.out.println("insert into gc_parser_profiles values " + "('" +
                       getCountryCode2() + "','" + "COUNTRY_NAME', NULL, " +
                       "NULL, NULL, " + getKeywordArrayStr(countryTable, 0) +
                       ");");

    for (int i = 0;
         inLineStreetTypeTable != null && i < inLineStreetTypeTable.length;
         i++) {
      // Row layout: [0] position, [1] separateness, [2] output keyword, [3..] keywords. Position
      // and separateness go into quotes as they stand.
      System.out.println("insert into gc_parser_profiles values " + "('" +
                         getCountryCode2() + "','" + "IN_LINE_STREET_TYPE_KEYWORD" +
                         "','" + inLineStreetTypeTable[i][0] + "','" +
                         inLineStreetTypeTable[i][1] + "'," +
                         toSqlVarchar(inLineStreetTypeTable[i][2]) + "," +
                         getKeywordArrayStr(inLineStreetTypeTable[i], 3) +
                         ");");

    }

    for (int i = 0; streetTypeTable != null && i < streetTypeTable.length;
         i++) {
      System.out.println("insert into gc_parser_profiles values " + "('" +
                         getCountryCode2() + "','" + "STREET_TYPE_KEYWORD" +
                         "','" + streetTypeTable[i][0] + "','" +
                         streetTypeTable[i][1] + "'," +
                         toSqlVarchar(streetTypeTable[i][2]) + "," +
                         getKeywordArrayStr(streetTypeTable[i], 3) + ");");

    }


    for (int i = 0; secondUnitTable != null && i < secondUnitTable.length;
         i++) {
      // Row layout: [0] position, [1] output keyword, and keywords from [1], so the output keyword
      // is also the first keyword. Separateness is always NULL.
      System.out.println("insert into gc_parser_profiles values " + "('" +
                         getCountryCode2() + "','" + "SECOND_UNIT_KEYWORD" +
                         "','" + secondUnitTable[i][0] + "'" + ", NULL, " +
                         toSqlVarchar(secondUnitTable[i][1]) + "," +
                         getKeywordArrayStr(secondUnitTable[i], 1) + ");");

    }


    for (int i = 0; streetPrefixTable != null && i < streetPrefixTable.length;
         i++) {
      // Prefix, suffix, region and city rows: [0] is the output keyword and [1..] the keywords, so
      // a reloaded row is the row as read ({"MA","MASSACHUSETTS"}); a one-entry row such as the
      // city {"Acton"} keeps its keyword: NULL,NULL,'Acton',SDO_KEYWORDARRAY('Acton'). The
      // sections after them list [0] both as output keyword and as first keyword.
      System.out.println("insert into gc_parser_profiles values " + "('" +
                         getCountryCode2() + "','" + "STREET_PREFIX_KEYWORD" +
                         "'," + "NULL,NULL," +
                         toSqlVarchar(streetPrefixTable[i][0]) + "," +
                         getKeywordArrayStr(streetPrefixTable[i], streetPrefixTable[i].length > 1 ? 1 : 0) + ");");

    }


    for (int i = 0; streetSuffixTable != null && i < streetSuffixTable.length;
         i++) {
      System.out.println("insert into gc_parser_profiles values " + "('" +
                         getCountryCode2() + "','" + "STREET_SUFFIX_KEYWORD" +
                         "'," + "NULL,NULL," +
                         toSqlVarchar(streetSuffixTable[i][0]) + "," +
                         getKeywordArrayStr(streetSuffixTable[i], streetSuffixTable[i].length > 1 ? 1 : 0) + ");");

    }


    for (int i = 0; regionTable != null && i < regionTable.length; i++) {
      System.out.println("insert into gc_parser_profiles values " + "('" +
                         getCountryCode2() + "','" + "REGION_LIST" + "'," +
                         "NULL,NULL," + toSqlVarchar(regionTable[i][0]) +
                         "," + getKeywordArrayStr(regionTable[i], regionTable[i].length > 1 ? 1 : 0) + ");");

    }


    for (int i = 0; cityTable != null && i < cityTable.length; i++) {
      System.out.println("insert into gc_parser_profiles values " + "('" +
                         getCountryCode2() + "','" + "CITY_LIST" + "'," +
                         "NULL,NULL," + toSqlVarchar(cityTable[i][0]) +
                         "," + getKeywordArrayStr(cityTable[i], cityTable[i].length > 1 ? 1 : 0) + ");");

    }


    for (int i = 0;
         localityDictionaryTable != null && i < localityDictionaryTable.length;
         i++) {
      System.out.println("insert into gc_parser_profiles values " + "('" +
                         getCountryCode2() + "'," + "'LOCALITY_KEYWORD_DICTIONARY'," +
                         "NULL,NULL," +
                         toSqlVarchar(localityDictionaryTable[i][0]) + "," +
                         getKeywordArrayStr(localityDictionaryTable[i], 0) +
                         ");");

    }


    for (int i = 0;
         streetDictionaryTable != null && i < streetDictionaryTable.length;
         i++) {
      System.out.println("insert into gc_parser_profiles values " + "('" +
                         getCountryCode2() + "'," + "'STREET_KEYWORD_DICTIONARY'," +
                         "NULL," + "NULL," +
                         toSqlVarchar(streetDictionaryTable[i][0]) + "," +
                         getKeywordArrayStr(streetDictionaryTable[i], 0) +
                         ");");

    }


    for (int i = 0; poBoxTable != null && i < poBoxTable.length; i++) {
      System.out.println("insert into gc_parser_profiles values " + "('" +
                         getCountryCode2() + "','" + "PO_BOX_KEYWORD" +
                         "',NULL,NULL," + toSqlVarchar(poBoxTable[i][0]) +
                         "," + getKeywordArrayStr(poBoxTable[i], 0) + ");");

    }


    for (int i = 0; placeNameTable != null && i < placeNameTable.length; i++) {
      System.out.println("insert into gc_parser_profiles values " + "('" +
                         getCountryCode2() + "','" + "PLACE_NAME_KEYWORD" +
                         "',NULL,NULL," + toSqlVarchar(placeNameTable[i][0]) +
                         "," + getKeywordArrayStr(placeNameTable[i], 0) +
                         ");");

    }

    // The AFS goes to its own table, keyed by the same country code.
    System.out.println("insert into gc_parser_profileAFS " + "values ('" +
                       getCountryCode2() + "'," + toSqlVarchar(getFormatString()) +
                       ");");

  }

}

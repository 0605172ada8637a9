/*
 * Road is both the geocoding request and each candidate segment read from the road tables. As the
 * request it holds the parsed street name parts, house number and postal code. resolve rewrites
 * the request's base name over two passes. It first queries segments whose house number ranges
 * contain the number, then falls back to a name-only query of the road table. Each candidate is
 * scored against the request by editDistance, placed on a side and fraction by setHNPercentOnRoad,
 * and given a match vector, code, score and coordinates. Filters and a sort pick the results,
 * which toAddress turns into GeocoderAddress objects.
 */
package oracle.spatial.geocoder.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.util.Logger;
import oracle.spatial.geometry.JGeometry;
import oracle.sql.ARRAY;

public class Road
{

  private static Logger log = Logger.getLogger("oracle.lbs.geocoder.server.Road");

  /**
   * Supplies table and index names, the partition key column, the data version, database
   * connections and country-specific switches such as seperatePrefix and treatSettlementAsCity.
   */
  CountryProfile countryProfile = null;

  final static boolean IGNORE_STYPE  = true;
  final static boolean IGNORE_PRE_SUF = true;
  final static boolean IGNORE_CITY   = true;
  final static boolean IGNORE_BASE   = true;
  final static boolean IGNORE_HN     = true;
  final static boolean IGNORE_POSTCODE = true;

  final static int EXACT_MATCH_SCORE = 13;

  //
  // ROAD_SEGMENT table related information
  //
  long segmentId       = -1;
  /**
   * Read from the first column of the road table in fetchRoadsWithMatchedName; segment queries
   * leave it at -1.
   */
  int roadId = -1;

  //
  // ROAD table related information
  //
  String languageCode  = null;            // language code

  /**
   * In the request road, resolve may prepend the full prefix and the street type, or append the
   * type after, before it queries. It restores the plain value between its house number passes and
   * its name-only passes.
   */
  String baseName      = null;            // base name without street type and 
                                          // any prefix, suffix
  String streetName    = null;            // full street name
  String streetTypeBefore = null;         // type displays before name
  String streetTypeAfter  = null;         // type displays after name
  String streetSuffix     = null;         // suffix displays after name/type
  String streetPrefix     = null;         // prefix displays before name/type
  /**
   * Spelled-out prefix. resolve folds this value, not streetPrefix, into the base name.
   */
  String streetFullPrefix = null;
  /**
   * Appended to a base name by getRoadScore and setMatchCode when a candidate's base name may
   * already contain the suffix.
   */
  String streetFullSuffix = null;
  String leftAddressFormat  = null;       // address format for left range
  String rightAddressFormat = null;       // address format for right range
  String leftAddressScheme  = null;       // address scheme for left range, O type means 
                                          // solely odd; E means solely even; M means mixed
  String rightAddressScheme = null;       // address scheme for right range

  // "Y" if the street type is attached to the street name, "N" otherwise
  String streetTypeAttached = "N";

  /**
   * JDBC getInt yields 0 for a SQL NULL, so a road read from the database never keeps -1 here.
   */
  int settlementId      = -1;    // settlement id in which road is located
  int municipalityId    = -1;    // municipality id in which road is located
  int parentAreaId      = -1;    // parent area id

  int regionId          = -1;    // region id in which road is located
  int startHouseNumber  = -1;
  int centerHouseNumber = -1;
  int endHouseNumber    = -1;
  int leftStartHouseNumber  = -1;        // house number ranges based on sides
  int leftEndHouseNumber    = -1;
  int rightStartHouseNumber = -1;
  int rightEndHouseNumber   = -1;

  // additional house number ranges to support house numbers that are not 100% digit
  String leftStartHouseNumber2 = null;
  /**
   * Compared character-class by character-class by getMatchedHouseNumber2 and
   * getHouseNumberDistance. Only filled when the profile version is not "0.1".
   */
  String leftEndHouseNumber2 = null;
  String rightStartHouseNumber2 = null;
  String rightEndHouseNumber2 = null;

  /**
   * In the request road this is the input postal code that every candidate is compared with, both
   * in the filters and in setMatchCode.
   */
  String postalCode   = null;            // road segment specific postal code

  /**
   * Copied from the admin area's two-letter country code for each candidate.
   */
  String countryCode  = null;

  JGeometry geometry = null;  // geometry
  /**
   * Filled from the segment geometry's ordinate array in fetchRoadsWithMatchedHN. It is read as
   * interleaved x,y pairs by setHouseNumberCoordinates.
   */
  double[] ordinates = null;  // ordinate array; used when geometry is null

  /**
   * Value of the profile's partition key column for the area. It is bound as the second query
   * parameter and copied to the address.
   */
  int dca = -1;               // data change area

  // These are the interpolated portions of geocoding results

  int houseNumber   = -1;
  /**
   * In the request road this is the part of the house number after its leading digits. In a
   * candidate it is the leading part accepted by getMatchedHouseNumber2, or the road table value
   * in name-only matches.
   */
  String houseNumber2 = null;

  /**
   * setHNPercentOnRoad computes (|start distance|+1)/(|end distance|+2). A placed number therefore
   * lies strictly between 0 and 1, or is exactly 0.5 for a single-number range.
   */
  double percent   = -1.0;                          //in [0, 1]; negative means no HN
  char side        = ' ';                           // possible values are 'L', 'R', ' '
  /**
   * 1000.0 lies outside any valid longitude or latitude. It stays as a marker when
   * setHouseNumberCoordinates returns before placing a point.
   */
  double locLongitude  = 1000.0;
  double locLatitude   = 1000.0;
  /**
   * The candidate's settlement or municipality. It can be null when getMatchedArea finds no area
   * in the request list for a parent-area query.
   */
  AdminArea area      = null;

  /**
   * Built by setMatchCode. Only positions 4, 5, 6, 7, 8, 10 and 15 are set or read by the code
   * here.
   */
  String matchVector   = null;                      //symbolic match vector
  /**
   * One of 1, 2, 3, 4, 10 or 11 from getMatchCode, with lower meaning closer. It stays -1 until
   * setMatchCode runs.
   */
  int matchCode        = -1;
  int matchSequence    = 0;

  /**
   * Similarity 0 to 100 from getRoadScore at match levels 4 and above. It is fixed at 100 for
   * stricter levels, where the base name must already be equal.
   */
  int stringScore;
  /**
   * 100 when either side lacks a postal code, otherwise the editDistance similarity of the two
   * codes.
   */
  int postalScore;
  /**
   * Filled by setMatchScore; the highest reachable total is 200+100+400+300+50+50+200 = 1300.
   */
  int matchScore = 0 ; //composite score to indicate the order of road segments

  //
  // the following are internal used for fuzzy match
  //

  private static final int STRG_MAX = 100;

  /**
   * Unit weights make the edit distance a plain count of insertions, deletions and substitutions.
   */
  private static final int W_INS = 1;
  private static final int W_DEL = 1;
  private static final int W_SUB = 1;

  /**
   * Bare candidate road. The fetch methods create one per result row and fill its fields from the
   * columns.
   */
  public Road(CountryProfile countryProfile)
  {
    this.countryProfile = countryProfile;
  }

  /**
   * Request road. A null base name becomes an empty string because resolve and the fetch methods
   * call baseName.length() and substring on it.
   */
  public Road( CountryProfile countryProfile,
    String baseName, String streetTypeBefore, String streetTypeAfter, boolean attached,
    String streetPrefix, String streetFullPrefix, String streetSuffix, 
    String streetFullSuffix, String postalCode)
  {
    this.countryProfile = countryProfile;
    
    // Stored as "Y" or "N" because resolve and fetchRoadsWithMatchedName test the string, the
    // latter by its first character.
    if (attached)
      this.streetTypeAttached = "Y";
    else 
      this.streetTypeAttached = "N";
    
    this.streetPrefix = streetPrefix;
    this.streetFullPrefix = streetFullPrefix;
 
    this.streetTypeBefore = streetTypeBefore;  
    this.streetSuffix = streetSuffix;
    this.streetFullSuffix = streetFullSuffix;

    this.streetTypeAfter = streetTypeAfter;

    if (baseName == null)
      this.baseName = "";
    else
      this.baseName = baseName;
    this.postalCode = postalCode;
  }


  // the full prefix argument is not used; the full prefix is taken from the prefix
  public Road( CountryProfile countryProfile, String streetName, String baseName, 
    String streetTypeBefore, String streetTypeAfter, boolean attached,
    String streetPrefix, String streetFullPrefix, String streetSuffix, String postalCode)
  {
    // Unlike the other request constructor, this one keeps a null base name as null and leaves
    // streetFullSuffix unset.
    this.countryProfile = countryProfile;
    
    this.streetName = streetName;
    this.baseName = baseName;  
    this.streetTypeBefore = streetTypeBefore;  
    this.streetTypeAfter = streetTypeAfter;
    if (attached)
      this.streetTypeAttached = "Y";
    else
      this.streetTypeAttached = "N";
    this.streetSuffix = streetSuffix;
    this.streetPrefix = streetPrefix;
    this.streetFullPrefix = streetPrefix;

    this.postalCode = postalCode;
  }

  /**
   * Side effect: a null houseNumber2 is replaced by "". Examples: 12 with "A" gives "12A"; -1 with
   * "B" gives "B"; -1 with null gives "".
   */
  private String getMatchedHouseNumber()
  {
    if (houseNumber2 == null) houseNumber2 = "";
    if (houseNumber <= 0) return houseNumber2;
    else return (houseNumber + houseNumber2);
  }

  // returns the leading part of HNPart2 whose layout matches the start house number 2 of the matched side

  private String getMatchedHouseNumber2(String HNPart2)
  {
    // Returns null when there is no placement (negative percent) or no second part. The matched
    // side's start value is the layout pattern, the right side being used for any side other than
    // 'L'.
    if (percent < 0 || HNPart2 == null) return null;

    String source = null;
    if (side == 'L') source = leftStartHouseNumber2;
    else source = rightStartHouseNumber2;

    if (source == null) return null;

    // Letters must face letters, whole digit runs face digit runs of any length, and other
    // characters must be identical. After a digit run the next character on each side is stepped
    // over.
    int i = 0;
    int j = 0;
    while (i < HNPart2.length() && j < source.length())
    {
      char c = HNPart2.charAt(i);
      char d = source.charAt(j);
      
      if (isLetter(c))
      {
        if (!isLetter(d)) break;
      }
      else if (isNumber(c))
      {
        if (!isNumber(d)) break;

        int k = i + 1;
        while (k < HNPart2.length() && isNumber(HNPart2.charAt(k))) k++;

        int l = j + 1;
        while (l < source.length() && isNumber(source.charAt(l))) l++;

        // Example: "A5X" against "B12" matches A/B, then the runs "5" and "12". That leaves i=2
        // with the pattern exhausted, so "A5" is returned.
        i = k;
        j = l;
        if (i >= HNPart2.length() || j >= source.length()) break;
      }
      else
      {
        if (c != d) break;
      }

      i++;
      j++;
    }

    // A second part consumed completely returns null, as does a mismatch at the very first
    // character.
    if (i >= HNPart2.length()) return null;
    else 
    {
      if (i == 0) return null;
      else return HNPart2.substring(0, i);
    }
  }


  /**
   * Converts a chosen candidate into a new GeocoderAddress. It takes the id and match mode from
   * the request, the country from this road's countryCode, and the area names from this road's
   * area.
   */
  public GeocoderAddress toAddress(CountryProfile profile, GeocoderAddress input)
  {
    GeocoderAddress address = new GeocoderAddress();

    address.id = input.id;

    address.country = countryCode;
    address.street = streetName;

    address.baseName = baseName;
    address.streetPrefix = streetPrefix;
    address.streetSuffix = streetSuffix;

    // A type shown before the name wins. With neither type set, streetType is null and
    // streetTypeBefore false.
    if (streetTypeBefore != null)
    {
      address.streetType = streetTypeBefore;
      address.streetTypeBefore = true;
    }
    else
    {
      address.streetType = streetTypeAfter;
      address.streetTypeBefore = false;
    }

    if ("Y".equals(streetTypeAttached))
      address.streetTypeAttached = true;
    else
      address.streetTypeAttached = false;

    // getMatchedHouseNumber also turns a null houseNumber2 into "" on this road.
    address.houseNumber = getMatchedHouseNumber();
    address.edgeId = segmentId;

    address.side = side;

    // A negative percent means no house number placement and is reported as 0.0.
    if (percent < 0.0)
      address.percent = 0.0;
    else 
      address.percent = percent;

    // Longitude first. Both values remain 1000.0 when no point was interpolated.
    double[] coordinates = new double[2];  
    coordinates[0] = locLongitude;
    coordinates[1] = locLatitude;
    address.coordinates = coordinates;

    address.matchCode = matchCode;
    // getMatchLevel gives 10 for null, unknown and "RELAX_POSTAL_CODE" modes, so all three are
    // reported as "DEFAULT".
    address.matchMode = 
      (getMatchLevel(input.matchMode) == 10) ? "DEFAULT" : input.matchMode;
    // new StringBuffer(String) throws NullPointerException on null, so setMatchCode must have run
    // on this road first.
    address.errorMessage = new StringBuffer(matchVector);

    // On an exact match (code 1), the input's full postal code, for example code plus add-on,
    // replaces the segment's shorter code.
    if (matchCode == 1 && !stringsAreEqual(input.fullPostalCode, null))
      address.postalCode = input.fullPostalCode;
    else
      address.postalCode = this.postalCode;
    
    address.dca = dca;

    // stringsAreEqual trims and treats null as blank. The add-on is kept only when the reported
    // postal code equals the input's base code; otherwise the full code is just the reported code.
    if (stringsAreEqual(input.postalCode, address.postalCode))
    {
      address.postalAddonCode = input.postalAddonCode;
      address.fullPostalCode = input.fullPostalCode;
    }
    else
    {
      address.fullPostalCode = address.postalCode;
    }

    if (area.isSettlement())
    {
      Settlement city = (Settlement)area;

      // With treatSettlementAsCity set and a non-blank municipality name, the settlement is
      // reported as sub-area under its municipality.
      if (countryProfile.treatSettlementAsCity() && !stringsAreEqual(city.municipalityName, null))
      {
        address.subArea = city.realName;
        address.builtUpArea = city.municipalityName;
      }
      else
        address.builtUpArea = city.realName;
      // Region name of the area becomes order1 on both area paths.
      address.order1 = city.regionName;
    }
    else if (area.isMunicipality())
    {
      // A municipality has no sub-area, so only builtUpArea and order1 are set.
      Municipality municipality = (Municipality)area;

      address.builtUpArea = municipality.realName;
      address.order1 = municipality.regionName;
    }
    return address;
  }

  public GeocoderAddress toAddress(GeocoderAddress input)
  {
    GeocoderAddress address = new GeocoderAddress();

    address.id = input.id;

    // Differs from the other overload by taking the country from the request rather than from
    // countryCode, and by tolerating a null area.
    address.country = input.country;
    address.street = streetName;

    address.baseName = baseName;
    address.streetPrefix = streetPrefix;
    address.streetSuffix = streetSuffix;

    if (streetTypeBefore != null)
    {
      address.streetType = streetTypeBefore;
      address.streetTypeBefore = true;
    }
    else
    {
      address.streetType = streetTypeAfter;
      address.streetTypeBefore = false;
    }

    if ("Y".equals(streetTypeAttached))
      address.streetTypeAttached = true;
    else
      address.streetTypeAttached = false;

    address.houseNumber = getMatchedHouseNumber();
    address.edgeId = segmentId;

    address.side = side;

    if (percent < 0.0)
      address.percent = 0.0;
    else 
      address.percent = percent;

    double[] coordinates = new double[2];  
    coordinates[0] = locLongitude;
    coordinates[1] = locLatitude;
    address.coordinates = coordinates;

    address.matchCode = matchCode;
    address.matchMode = 
      (getMatchLevel(input.matchMode) == 10) ? "DEFAULT" : input.matchMode;
    address.errorMessage = new StringBuffer(matchVector);

    if (matchCode == 1 && !stringsAreEqual(input.fullPostalCode, null))
      address.postalCode = input.fullPostalCode;
    else
      address.postalCode = this.postalCode;
      
    address.dca = dca;

    if (stringsAreEqual(input.postalCode, address.postalCode))
    {
      address.postalAddonCode = input.postalAddonCode;
      address.fullPostalCode = input.fullPostalCode;
    }
    else
    {
      address.fullPostalCode = address.postalCode;
    }

    // A road whose area could not be found (GenericGeocoder.setRoadArea) has no city.
    if (area == null)
      return address;
    if (area.isSettlement())
    {
      Settlement city = (Settlement)area;

      if (countryProfile.treatSettlementAsCity() && !stringsAreEqual(city.municipalityName, null))
      {
        address.subArea = city.realName;
        address.builtUpArea = city.municipalityName;
      }
      else
        address.builtUpArea = city.realName;
      address.order1 = city.regionName;
    }
    else if (area.isMunicipality())
    {
      Municipality municipality = (Municipality)area;

      address.builtUpArea = municipality.realName;
      address.order1 = municipality.regionName;
    }
    return address;
  }

  //
  // resolves street address
  // 
  public ArrayList resolve( GeocoderConfig config, ConnectionManager connectionManager, 
    ArrayList adminAreas, int houseNumber, String houseNumber2, String matchMode, 
    int maxMatchCount ) throws GeocoderException
  {
    // A null or empty area list returns null rather than an empty list, so callers must handle
    // null.
    if (adminAreas == null || adminAreas.size() == 0) return null;
   
    ArrayList matches = null;
    // Pool of every house number candidate not returned early. It becomes the start of the
    // name-only result list.
    ArrayList roads = new ArrayList(4);

    // keep the original values so that they can be restored between passes

    String roadBaseName = this.baseName;
    String streetPrefix = this.streetPrefix;
    String streetFullPrefix = this.streetFullPrefix;
    String streetSuffix = this.streetSuffix;
    String streetFullSuffix = this.streetFullSuffix;
    String streetTypeBefore = this.streetTypeBefore;
    String streetTypeAfter = this.streetTypeAfter;

    // Example: base "MAIN" and type "ST" fold to "MAINST" when attached and to "MAIN ST"
    // otherwise.
    String separator = ("Y".equals(streetTypeAttached)) ? "" : " ";

    // The request road's house number fields are read later by setMatchCode and getExactMatch.
    // Example: "12B" yields houseNumber2 "B", while "12" yields null.
    this.houseNumber = houseNumber;
    this.houseNumber2 = getHouseNumberPart2(houseNumber2); 

    // Levels: 1 exact, 2 relaxed street type, 3 relaxed house number, 4 relaxed base name, 10
    // relaxed postal code, 11 relaxed built-up area.
    int rmc = getMatchLevel(matchMode);

    // House number passes run only when a numeric part or a second part was given; otherwise only
    // the name-only passes run.
    if (houseNumber > 0 || houseNumber2 != null)
    {
      // first pass folds the prefix into the base name, second pass folds the street type
      for (int pass = 0; pass < 2; pass++)
      {
        // prefixLen is the number of folded-in leading characters. The fetch adds it to
        // fuzzyLeadingCharMatch so the LIKE prefix still reaches into the real base name.
        int prefixLen = 0;      
        // Pass 0 folds the prefix only where the country does not keep prefixes separate. With
        // separate prefixes the first query uses the unchanged name and prefixLen 0.
        if (pass == 0) 
        {
          if (!countryProfile.seperatePrefix())
          {
            if (!stringsAreEqual(this.streetPrefix, null))
            {
              if (!stringsAreEqual(this.streetTypeBefore, null))
              {
                // Example: full prefix "NORTH", type "AV", base "MAIN" gives "NORTH AV MAIN" with
                // prefixLen 8. Without a type it gives "NORTH MAIN" with prefixLen 5.
                prefixLen = (this.streetFullPrefix + " " + this.streetTypeBefore).length();    
                this.baseName = this.streetFullPrefix + " " + this.streetTypeBefore + separator + this.baseName;
                this.streetTypeBefore = null;
              }
              else 
              {
                this.baseName = this.streetFullPrefix + " " + this.baseName;
                prefixLen = this.streetFullPrefix.length();
              }
              this.streetPrefix = null;
            }
            else prefixLen = 0;
          }
        }     
        else
        {
          // Pass 1 with no prefix folds the leading type, or appends the trailing type. The break
          // test after pass 0 lets pass 1 reach here only with a type before, or with a type after
          // on a base shorter than fuzzyLeadingCharMatch.
          if (stringsAreEqual(this.streetFullPrefix, null))
          {
            if (!stringsAreEqual(this.streetTypeBefore, null)) 
            {
              prefixLen = this.streetTypeBefore.length();    
              this.baseName = this.streetTypeBefore + separator + this.baseName;
              this.streetTypeBefore = null;
            }
            else 
            {
              // prefixLen is the old base length here. Example: "MAIN" plus "ST" gives "MAIN ST"
              // with prefixLen 4, so the LIKE prefix covers the whole old base and part of the
              // type.
              prefixLen = this.baseName.length();
              this.baseName = this.baseName + separator + this.streetTypeAfter;
              this.streetTypeAfter = null;
            }
          }
          else
          {
            // A prefix that pass 0 already folded is undone, so pass 1 queries the plain base
            // name. A prefix that pass 0 skipped because the country keeps it separate is folded
            // now.
            if (!countryProfile.seperatePrefix()) // restore the original values
            {
              this.baseName = roadBaseName;
              this.streetPrefix = streetPrefix;
              this.streetSuffix = streetSuffix;
              this.streetTypeBefore = streetTypeBefore;
              this.streetTypeAfter = streetTypeAfter;
            }
            else // same logic as the first pass
            {
              if (!stringsAreEqual(this.streetTypeBefore, null))
              {
                prefixLen = (this.streetFullPrefix + " " + this.streetTypeBefore).length();    
                this.baseName = this.streetFullPrefix + " " + this.streetTypeBefore + separator + this.baseName;
                this.streetTypeBefore = null;
              }
              else 
              {
                this.baseName = this.streetFullPrefix + " " + this.baseName;
                prefixLen = this.streetFullPrefix.length();
              }
              this.streetPrefix = null;
            }
          }
        }

        // The query road itself is the reference; each candidate calls setMatchCode with it, so
        // the mutated name fields are what candidates are compared against.
        matches = fetchRoadsWithMatchedHN(connectionManager, adminAreas, houseNumber, 
          this.houseNumber2, rmc, config, prefixLen);

        if (matches != null && matches.size() > 0)
        {
          // Code 1 candidates that also meet the second-part test are returned at once without
          // relaxing anything.
          ArrayList exactMatches = getExactMatch(matches, false);
          if (exactMatches != null && exactMatches.size() > 0) return exactMatches;
        }

        // good matches, relaxing more criteria at each step
        if (matches != null && matches.size() > 0)
        {
          // getGoodMatch flags, in order: settlement, postal code, street type, prefix/suffix,
          // base name, percent. Each step also caps candidates at the request's match level.
          ArrayList goodMatches = getGoodMatch(
            matches, rmc, false, true, false, false, false, false);
          if (goodMatches != null && goodMatches.size() > 0) return goodMatches;

          goodMatches = getGoodMatch(
            matches, rmc, true, false, false, false, false, false);
          if (goodMatches != null && goodMatches.size() > 0) return goodMatches;

          goodMatches = getGoodMatch(
            matches, rmc, true, true, false, false, false, false);
          if (goodMatches != null && goodMatches.size() > 0) return goodMatches;

          // From here prefix/suffix is ignored only above level 1. The last step keeps the postal
          // requirement but drops settlement and placement, so it can return segments with no
          // house number position.
          goodMatches = getGoodMatch(
            matches, rmc, true, true, false, rmc > 1, false, false);
          if (goodMatches != null && goodMatches.size() > 0) return goodMatches;

          goodMatches = getGoodMatch(
            matches, rmc, true, false, false, rmc > 1, false, true);
          if (goodMatches != null && goodMatches.size() > 0) return goodMatches;
        }

        if (matches != null && matches.size() > 0)
        {
          // Unaccepted candidates are kept so the name-only stage can still return them alongside
          // its own results.
          roads.addAll(matches);
        }

        // Stops after pass 0 when no prefix or leading type remains to fold and either the base is
        // long enough or no trailing type exists.
        if (stringsAreEqual(this.streetFullPrefix, null) && stringsAreEqual(this.streetTypeBefore, null) &&
          (this.baseName.length() >= config.fuzzyLeadingCharMatch || 
            stringsAreEqual(this.streetTypeAfter, null))) break;
      }
    }

    matches = roads;

    // At levels 1 and 2 with a numeric house number, no name-only fallback runs. The pooled
    // candidates, possibly an empty list, are returned unchecked.
    if (rmc <= 2 && houseNumber > 0) return matches;

    //
    // restore changed values 
    //
    this.baseName = roadBaseName;
    this.streetPrefix = streetPrefix;
    this.streetSuffix = streetSuffix;
    this.streetTypeBefore = streetTypeBefore;
    this.streetTypeAfter = streetTypeAfter;

    // Same folding rules as the house number passes, but each pass queries the road table by name
    // only.
    for (int pass = 0; pass < 2; pass++)
    {
      int prefixLen = 0;
      if (pass == 0)
      {
        if (!countryProfile.seperatePrefix())
        {
          if (!stringsAreEqual(this.streetPrefix, null))
          {
            if (!stringsAreEqual(this.streetTypeBefore, null))
            {
              prefixLen = (this.streetFullPrefix + " " + this.streetTypeBefore).length();
              this.baseName = this.streetFullPrefix + " " + this.streetTypeBefore + separator + this.baseName;
              this.streetTypeBefore = null;
            }
            else 
            {
              this.baseName = this.streetFullPrefix + " " + this.baseName;
              prefixLen = this.streetFullPrefix.length();
            }
            this.streetPrefix = null;
          }
          else prefixLen = 0;
        }
      }
      else
      {
        if (stringsAreEqual(this.streetFullPrefix, null))
        {
          if (!stringsAreEqual(this.streetTypeBefore, null)) 
          {
            prefixLen = this.streetTypeBefore.length();
            this.baseName = this.streetTypeBefore + separator + this.baseName;
            this.streetTypeBefore = null;
          }
          else 
          {
            prefixLen = this.baseName.length();
            this.baseName = this.baseName + separator + this.streetTypeAfter;
            this.streetTypeAfter = null;
          }
        }
        else
        {
          if (!countryProfile.seperatePrefix()) // restore the original values
          {
            this.baseName = roadBaseName;
            this.streetPrefix = streetPrefix;
            this.streetSuffix = streetSuffix;
            this.streetTypeBefore = streetTypeBefore;
            this.streetTypeAfter = streetTypeAfter;
          }
          else // same logic as the first pass
          {
            if (!stringsAreEqual(this.streetTypeBefore, null))
            {
              prefixLen = (this.streetFullPrefix + " " + this.streetTypeBefore).length();
              this.baseName = this.streetFullPrefix + " " + this.streetTypeBefore + separator + this.baseName;
              this.streetTypeBefore = null;
            }
            else 
            {
              this.baseName = this.streetFullPrefix + " " + this.baseName;
              prefixLen = this.streetFullPrefix.length();
            }
            this.streetPrefix = null;
          }
        }
      }

      ArrayList results = fetchRoadsWithMatchedName(connectionManager, adminAreas, 
        houseNumber, rmc, config, prefixLen);
     
      if (results != null)
      {
        // relax=true also accepts roads whose street name, settlement and postal code flags all
        // match. Name-only candidates lack a placement, so their code is at best 3.
        ArrayList exactMatches = getExactMatch(results, true);
        if (exactMatches != null && exactMatches.size() > 0) return exactMatches;

        // Name-only results join the house number pool for the final ranking.
        matches.addAll(results);
      }

      if (stringsAreEqual(this.streetFullPrefix, null) && stringsAreEqual(this.streetTypeBefore, null) &&
        (this.baseName.length() >= config.fuzzyLeadingCharMatch || 
          stringsAreEqual(this.streetTypeAfter, null))) break;
    }

    // matches is the pool list here, so this returns an empty list, not null, when nothing was
    // found.
    if (matches == null || matches.size() == 0) return matches;

    // keep the best scored roads, dropping duplicates and roads scoring far below the best one
    Sorter sorter = new Sorter(matches);
    // The first road from Sorter is taken as the best, and its matchScore is the reference for the
    // cut-off.
    Road road = (Road)sorter.getNext();

    int topScore = road.matchScore;

    int totalReturned = 0;
    // Only an initial capacity; the cap on results is maxMatchCount.
    int preferredNumOfMatches = 4;
    ArrayList filtered = new ArrayList(preferredNumOfMatches);
    
    Hashtable seenSegments = new Hashtable(filtered.size());

    filtered.add(road);
    seenSegments.put(road.segmentId + "", road);

    totalReturned++;
    // totalReturned counts every road examined, duplicates included, so repeated segments use up
    // the budget. A maxMatchCount of 1 or less returns only the top road.
    while (totalReturned < maxMatchCount && sorter.hasNext())
    {
      road = (Road)sorter.getNext();
      // Example: top 1300 keeps a road at 1100, which is only one settlement or street type flag
      // short, but stops at 1099.
      if (road.matchScore < topScore - 200) break;

      // Each segment appears once; the first, better-ranked copy wins.
      if (seenSegments.get(road.segmentId + "") == null)
      {
        filtered.add(road);
        seenSegments.put(road.segmentId + "", road);
      }

      totalReturned++;
    }

    return filtered ;
  }

  /**
   * Municipality areas are matched on the road's municipalityId, every other area on its
   * settlementId. The first hit wins, and null is returned when none matches.
   */
  private AdminArea getMatchedArea(Road road, ArrayList adminAreas)
  {
    for (int i = 0; i < adminAreas.size(); i++)
    {
      AdminArea adminArea = (AdminArea) adminAreas.get(i);
      if (adminArea.isMunicipality())
      {
        if (road.municipalityId == adminArea.getAreaId()) return adminArea;
      }
      else if (road.settlementId == adminArea.getAreaId()) return adminArea;
    } 
    return null;
  }

  // fetch road segments whose house number ranges contain hn and whose base name is like the input

  private ArrayList fetchRoadsWithMatchedHN( ConnectionManager connectionManager, 
    ArrayList adminAreas, int hn, String HNPart2, int matchLevel, GeocoderConfig config,
    int prefixLen ) throws GeocoderException
  {
    // hn is bound into the range predicate, so a call with only a second part compares the ranges
    // against a number of 0 or less.
    if (hn <= 0 && HNPart2 == null) return null;

    GeocoderException exception = null;
    Connection connection = null; 

    String extraColumns = "";
    // Profiles of any version other than "0.1" also select the four second-part range columns,
    // which land at positions 23 to 26.
    if (!countryProfile.getVersion().equals("0.1"))
      extraColumns = ",l_start_hn2, l_end_hn2, r_start_hn2, r_end_hn2 ";

    // Query by municipality id, partition key, country and base name LIKE, joined to segments
    // whose overall and side ranges contain the number. Each side accepts ascending or descending
    // ranges. The hints name indexes built from the table suffix.
    String town = 
    "select /*+ ORDERED USE_NL(a b) index ( a, idx" + countryProfile.getTableSuffix() + "_road_munbn ) index( b, " + "" + "idx" + countryProfile.getTableSuffix() + "_road_seg_rid) */ " + 
    "b.ROAD_SEGMENT_ID, a.LANG_CODE, a.NAME, a.BASE_NAME, " + 
    "a.PREFIX, a.SUFFIX, a.STYPE_BEFORE, a.STYPE_AFTER, a.STYPE_ATTACHED, " + 
    "L_ADDR_FORMAT, R_ADDR_FORMAT, L_ADDR_SCHEME, R_ADDR_SCHEME, " + 
    "L_START_HN, L_END_HN, R_START_HN, R_END_HN, a.POSTAL_CODE, " + 
    "b.GEOMETRY.sdo_ordinates, a.SETTLEMENT_ID, a.MUNICIPALITY_ID, a.PARENT_AREA_ID " + extraColumns + " from " + 
    countryProfile.getRoadTableName() + " a, " + countryProfile.getRoadSegmentTableName() + " b " + 
    "where a.municipality_id=:1 and a." + countryProfile.getPartitionKeyColumnName() + "=:2 and a.country_code_2=:3 and " + "a.base_name like :4 and " + 
    "a.road_id=b.road_id and a." + countryProfile.getPartitionKeyColumnName() + "=b." + countryProfile.getPartitionKeyColumnName() + " and b.start_hn<=:5 and b.end_hn>=:5 and " +
    "((b.l_start_hn<=:5 and b.l_end_hn>=:5) or " + 
    "(b.l_start_hn>=:5 and b.l_end_hn<=:5) or " + 
    "(b.r_start_hn<=:5 and b.r_end_hn>=:5) or " + 
    "(b.r_start_hn>=:5 and b.r_end_hn<=:5))";

    // Same select list and range test as the municipality query, filtered by settlement id.
    String settlement = 
    "select /*+ ORDERED USE_NL(a b) index ( a, idx" + countryProfile.getTableSuffix() + "_road_setbn ) index( b, " + "" + "idx" + countryProfile.getTableSuffix() + "_road_seg_rid) */ " + 
    "b.ROAD_SEGMENT_ID, a.LANG_CODE, a.NAME, a.BASE_NAME, " + 
    "a.PREFIX, a.SUFFIX, a.STYPE_BEFORE, a.STYPE_AFTER, a.STYPE_ATTACHED, " + 
    "L_ADDR_FORMAT, R_ADDR_FORMAT, L_ADDR_SCHEME, R_ADDR_SCHEME, " + 
    "L_START_HN, L_END_HN, R_START_HN, R_END_HN, a.POSTAL_CODE, " + 
    "b.GEOMETRY.sdo_ordinates, a.SETTLEMENT_ID, a.MUNICIPALITY_ID, a.PARENT_AREA_ID " + extraColumns + " from " + 
    countryProfile.getRoadTableName() + " a, " + countryProfile.getRoadSegmentTableName() + " b " + 
    "where a.settlement_id=:1 and a." + countryProfile.getPartitionKeyColumnName() + "=:2 and a.country_code_2=:3 and " + 
    "a.base_name like :4 and a." + countryProfile.getPartitionKeyColumnName() + "=b." + countryProfile.getPartitionKeyColumnName() + 
    " and a.road_id=b.road_id and b.start_hn<=:5 and b.end_hn>=:5 and " +
    "((b.l_start_hn<=:5 and b.l_end_hn>=:5) or " + 
    "(b.l_start_hn>=:5 and b.l_end_hn<=:5) or " + 
    "(b.r_start_hn<=:5 and b.r_end_hn>=:5) or " + 
    "(b.r_start_hn>=:5 and b.r_end_hn<=:5))";

    // Same select list and range test, filtered by the parent area id column. Used for
    // municipality areas at level 11 when the profile has more than one municipality level.
    String parent = 
    "select /*+ ORDERED USE_NL(a b) index ( a, idx" + countryProfile.getTableSuffix() + "_road_PARBN ) index( b, " + "" + "idx" + countryProfile.getTableSuffix() + "_road_seg_rid) */ " + 
    "b.ROAD_SEGMENT_ID, a.LANG_CODE, a.NAME, a.BASE_NAME, " + 
    "a.PREFIX, a.SUFFIX, a.STYPE_BEFORE, a.STYPE_AFTER, a.STYPE_ATTACHED, " + 
    "L_ADDR_FORMAT, R_ADDR_FORMAT, L_ADDR_SCHEME, R_ADDR_SCHEME, " + 
    "L_START_HN, L_END_HN, R_START_HN, R_END_HN, a.POSTAL_CODE, " + 
    "b.GEOMETRY.sdo_ordinates, a.SETTLEMENT_ID, a.MUNICIPALITY_ID, a.PARENT_AREA_ID " + extraColumns + " from " + 
    countryProfile.getRoadTableName() + " a, " + countryProfile.getRoadSegmentTableName() + " b " + 
    "where a.parent_area_id=:1 and a." + countryProfile.getPartitionKeyColumnName() + "=:2 and a.country_code_2=:3 and " + "a.base_name like :4 and " + 
    "a.road_id=b.road_id and a." + countryProfile.getPartitionKeyColumnName() + "=b." + countryProfile.getPartitionKeyColumnName() + " and b.start_hn<=:5 and b.end_hn>=:5 and " +
    "((b.l_start_hn<=:5 and b.l_end_hn>=:5) or " + 
    "(b.l_start_hn>=:5 and b.l_end_hn<=:5) or " + 
    "(b.r_start_hn<=:5 and b.r_end_hn>=:5) or " + 
    "(b.r_start_hn>=:5 and b.r_end_hn<=:5))";

    // All candidates kept across every area, in query order.
    ArrayList roads = new ArrayList();
    ResultSet resultSet = null;
    PreparedStatement townPreparedStatement = null;
    PreparedStatement settlementPreparedStatement = null;
    PreparedStatement parentPreparedStatement = null;

    // used to suppress duplicate roads
    Hashtable seenRoads = new Hashtable(3);
    // parent areas already queried
    Hashtable usedParentAreaIDs = new Hashtable(adminAreas.size());
    // Points at one of the three statements, which are prepared lazily and reused while open.
    PreparedStatement preparedStatement = null;
    try 
    {
      connection = countryProfile.getConnection(connectionManager);

      for (int i = 0; i < adminAreas.size(); i++) 
      {
        AdminArea adminArea = (AdminArea)adminAreas.get(i);
        // Regions are never queried directly for roads.
        if (adminArea.isRegion()) continue;

        String sql = null;

        // Settlements below level 11 use the settlement query. Municipalities at level 11 with
        // more than one municipality level use the parent query. Everything else uses the
        // municipality query, including settlements at level 11.
        if (adminArea.isSettlement() && matchLevel < 11)
        {
          sql = settlement;
          if (settlementPreparedStatement == null)
            settlementPreparedStatement = connection.prepareStatement(sql);
          preparedStatement = settlementPreparedStatement;
        }
        else if (adminArea.isMunicipality() && matchLevel >= 11 && countryProfile.getMunicipalityLevel() > 1)
        {
          sql = parent;
          if (parentPreparedStatement == null)
            parentPreparedStatement = connection.prepareStatement(sql);
          preparedStatement = parentPreparedStatement;
        }
        else
        {
          sql = town;
          if (townPreparedStatement == null)
            townPreparedStatement = connection.prepareStatement(sql);
          preparedStatement = townPreparedStatement;
        }

        // A settlement at level 11 is widened to its parent at the profile's municipality level.
        // Areas sharing that parent are queried only once.
        if (adminArea.isSettlement() && matchLevel >= 11) 
        {
          if (usedParentAreaIDs.get(new Integer(adminArea.getParentAreaId(countryProfile.getMunicipalityLevel()))) == null)
          {
            usedParentAreaIDs.put(new Integer(adminArea.getParentAreaId(countryProfile.getMunicipalityLevel())), adminArea);
            preparedStatement.setInt(1, adminArea.getParentAreaId(countryProfile.getMunicipalityLevel()));
          }
          else // parent area already queried
            continue;
        }
        else if (adminArea.isMunicipality() && matchLevel >= 11 && countryProfile.getMunicipalityLevel() > 1)
        {
          // A municipality at level 11 is widened to its parent one level up, deduplicated in the
          // same table as settlements.
          if (usedParentAreaIDs.get(new Integer(adminArea.getParentAreaId(countryProfile.getMunicipalityLevel() - 1))) == null)
          {
            usedParentAreaIDs.put(new Integer(adminArea.getParentAreaId(countryProfile.getMunicipalityLevel() - 1)), adminArea);
            preparedStatement.setInt(1, adminArea.getParentAreaId(countryProfile.getMunicipalityLevel() - 1));
          }
          else continue;
        }
        else
          preparedStatement.setInt(1, adminArea.getAreaId());

        // The area's dca fills the partition key filter.
        preparedStatement.setInt(2, adminArea.getDca());
        preparedStatement.setString(3, adminArea.getCountryCode2());

        // Ten rows are fetched per round trip.
        preparedStatement.setFetchSize(10);
         
        // Levels 1 to 3 bind the base name itself as the LIKE pattern, so only SQL wildcards
        // inside it can widen the match.
        if (matchLevel <= 3)
        {
          preparedStatement.setString(4, baseName);
        }
        else
        {
          // Example with fuzzyLeadingCharMatch 3: "MAIN" with prefixLen 0 becomes "MAI%", "NORTH
          // MAIN" with prefixLen 5 becomes "NORTH MA%", and "MA" is bound unchanged.
          if (baseName.length() < config.fuzzyLeadingCharMatch + prefixLen)
            preparedStatement.setString(4, baseName);
          else  
            preparedStatement.setString(4, baseName.substring(0, config.fuzzyLeadingCharMatch + prefixLen) + "%");
        }

        // Each of the ten :5 markers is a separate positional parameter, so the same number is
        // bound as parameters 5 to 14.
        preparedStatement.setInt(5, hn);
        preparedStatement.setInt(6, hn);
        preparedStatement.setInt(7, hn);
        preparedStatement.setInt(8, hn);
        preparedStatement.setInt(9, hn);
        preparedStatement.setInt(10, hn);
        preparedStatement.setInt(11, hn);
        preparedStatement.setInt(12, hn);
        preparedStatement.setInt(13, hn);
        preparedStatement.setInt(14, hn);
         
        resultSet = preparedStatement.executeQuery();
        while (resultSet.next()) 
        {
          // Columns are read by position; the order follows the select list.
          Road road = new Road(countryProfile); 
          road.dca = adminArea.getDca();
          road.segmentId = resultSet.getLong(1);
          road.postalCode = resultSet.getString(18);
          
          road.languageCode = resultSet.getString(2);
          road.streetName = resultSet.getString(3);
          road.baseName = resultSet.getString(4);
          road.streetPrefix = resultSet.getString(5);
          road.streetSuffix = resultSet.getString(6);
          road.streetTypeBefore = resultSet.getString(7);
          road.streetTypeAfter = resultSet.getString(8);
          road.streetTypeAttached = resultSet.getString(9);

          road.leftAddressFormat = resultSet.getString(10);
          road.rightAddressFormat = resultSet.getString(11);
          // skip segments without any address format
          if (road.leftAddressFormat != null || road.rightAddressFormat != null)
          {
            // Schemes are read only for rows with at least one address format.
            road.leftAddressScheme = resultSet.getString(12);
            road.rightAddressScheme = resultSet.getString(13);
          }
          else continue;

          // A NULL range bound reads as 0.
          road.leftStartHouseNumber = resultSet.getInt(14);
          road.leftEndHouseNumber   = resultSet.getInt(15);
          road.rightStartHouseNumber= resultSet.getInt(16);
          road.rightEndHouseNumber  = resultSet.getInt(17);

          road.settlementId = resultSet.getInt(20);
          road.municipalityId = resultSet.getInt(21);
          road.parentAreaId = resultSet.getInt(22);

          // Must follow the same version test as the select list, since the columns exist only
          // then.
          if (!countryProfile.getVersion().equals("0.1"))
          {
            road.leftStartHouseNumber2 = resultSet.getString(23);
            road.leftEndHouseNumber2 = resultSet.getString(24);
            road.rightStartHouseNumber2 = resultSet.getString(25);
            road.rightEndHouseNumber2 = resultSet.getString(26);
          }

          road.countryCode = adminArea.getCountryCode2();
          // Parent queries return roads from any municipality under the parent, so the area is
          // looked up among the request areas by the road's own ids.
          if (adminArea.isMunicipality() && matchLevel >= 11 && countryProfile.getMunicipalityLevel() > 1)
            road.area = getMatchedArea(road, adminAreas);
          else
            road.area = adminArea;

          // Below level 4 the LIKE match must also be exact equality with the request's current
          // base name.
          if (matchLevel < 4 && !road.baseName.equals(baseName)) continue;

          // At level 1 a candidate's street type, when present, must equal the request's.
          if (matchLevel < 2)
          {
            if (road.streetTypeBefore != null && !road.streetTypeBefore.equals(streetTypeBefore))
              continue;
            if (road.streetTypeAfter != null && !road.streetTypeAfter.equals(streetTypeAfter))
              continue;
          }
          // Below level 4, a postal code present on both sides must match exactly.
          if (matchLevel < 4 && !stringsAreEqual(postalCode, null) && road.postalCode != null && !road.postalCode.equals(postalCode)) continue;

          // getRoadScore is called on the request road, with the candidate as argument.
          if (matchLevel >= 4) road.stringScore = getRoadScore(road);
          else road.stringScore = 100;
          
          // fuzzyStrDist is compared against the 0 to 100 similarity scale.
          if (road.stringScore < config.fuzzyStrDist) continue;

          // suppress duplicate roads
          if (!stringsAreEqual(postalCode, null))
          {
            // Without an input postal code, copies differing only in postal code collapse into the
            // first.
            if (seenRoads.get(road.segmentId + ":" + road.postalCode + ":" + road.streetName) != null) continue;
            seenRoads.put(road.segmentId + ":" + road.postalCode + ":" + road.streetName, road);
          }
          else 
          {
            if (seenRoads.get(road.segmentId + ":" + road.streetName) != null) continue;
            seenRoads.put(road.segmentId + ":" + road.streetName, road);
          }
          
          // Missing codes count as full agreement, so they never lower the score.
          if (stringsAreEqual( postalCode, null)) road.postalScore = 100;
          else if (stringsAreEqual( road.postalCode, null)) road.postalScore = 100;
          else road.postalScore = editDistance(road.postalCode, postalCode);

          // Sets side, percent, houseNumber and houseNumber2 on the fresh candidate, whose side is
          // still blank.
          road.setHNPercentOnRoad(hn, HNPart2);
          // Levels 1 and 2 require the number to fall on a side of the segment.
          if (road.percent < 0.0 && matchLevel < 3) continue;

          road.setMatchCode(config, this);
          // Codes share the level scale: level 4 keeps codes 1 to 4 and drops 10 and 11.
          if (road.matchCode > matchLevel) continue;

          // The geometry ordinates are read only for candidates that survived every filter.
          road.ordinates = ((ARRAY)resultSet.getArray(19)).getDoubleArray();

          // Coordinates need percent and ordinates, and the score needs the vector, so this order
          // follows setHNPercentOnRoad and setMatchCode.
          road.setHouseNumberCoordinates();
          road.setMatchScore();
          roads.add(road);
        }

        resultSet.close();

        // periodically close the statements to release resources

        if (i == 1 || (i > 0 && i % 4 == 0))
        {
          // Closing after the areas at index 1 and at every multiple of 4 makes the next area
          // prepare fresh statements. The parent statement stays open until the finally block.
          if (townPreparedStatement != null)
          {
            try 
            {
              townPreparedStatement.close();
              townPreparedStatement = null;
            } 
            catch (Exception e)  
            { 
              log.error(e);
            }
          }

          if (settlementPreparedStatement != null)
          {
            try 
            {
              settlementPreparedStatement.close();
              settlementPreparedStatement = null;
            } 
            catch (Exception e)  
            { 
              log.error(e);
            }
          }
        }
      }
    } 
    catch (SQLException e)
    {
      // Any failure becomes a severity 60 GeocoderException. It is held until the finally block
      // has released the statements and connection.
      e.printStackTrace(System.err);
      exception = new GeocoderException();    
      exception.subComponent = "Road.fetchRoadsWithMatchedHN";
      exception.severityLevel = 60;
      exception.description = e.getMessage();
    }
    catch (Exception e) 
    {
      e.printStackTrace(System.err);
      exception = new GeocoderException();    
      exception.subComponent = "Road.fetchRoadsWithMatchedHN";
      exception.severityLevel = 60;
      exception.description = e.getMessage();
    }
    finally 
    {
      if (resultSet != null)
      {
        try { resultSet.close(); } catch (Exception e) { log.error(e); }
        resultSet = null;   
      }
      if (townPreparedStatement != null) 
      {
        try 
        {
          townPreparedStatement.close();
          townPreparedStatement = null;
        } 
        catch (Exception e)  
        { 
          log.error(e); 
        }
      }
      if (settlementPreparedStatement != null) 
      {
        try 
        {
          settlementPreparedStatement.close();
          settlementPreparedStatement = null;
        } 
        catch (Exception e)  
        { 
          log.error(e); 
        }
      }
      if (parentPreparedStatement != null) 
      {
        try 
        {
          parentPreparedStatement.close();
          parentPreparedStatement = null;
        } 
        catch (Exception e)  
        { 
          log.error(e); 
        }
      }

      // The connection goes back to the manager even after a failure.
      if (connection != null)
      {
        try { connectionManager.release(connection); } 
        catch (Exception e) { log.error(e); }
        connection = null; 
      }
      // Throwing here happens only after cleanup, so the caller never sees an open connection.
      if (exception != null) throw exception;
    }

    return roads;
  }

  // fetch roads whose base name is like the input, without house number range filtering
  public ArrayList fetchRoadsWithMatchedName( ConnectionManager connectionManager, 
    ArrayList adminAreas, int hn, int matchLevel, GeocoderConfig config, int prefixLen )
    throws GeocoderException
  {
    GeocoderException exception = null;
    Connection connection = null; 

    // Name-only query over the road table with SELECT *. Every column read below is positional and
    // depends on the table's column order.
    String town = 
      "select /*+ index(a, idx" + countryProfile.getTableSuffix() + "_ROAD_MUNBN ) */" + 
      " * from " + countryProfile.getRoadTableName() + " a where municipality_id=:1 and " + 
      countryProfile.getPartitionKeyColumnName() + "=:2 and COUNTRY_CODE_2=:3 " + 
      "and base_name like :4";
     
    String settlement = 
      "select /*+ index(a, idx" + countryProfile.getTableSuffix() + "_ROAD_SETBN) */" + 
      " * from " + countryProfile.getRoadTableName() + " a where settlement_id=:1 and " + 
      countryProfile.getPartitionKeyColumnName() + "=:2 and COUNTRY_CODE_2=:3 " + 
      "and base_name like :4";

    String parent = 
      "select /*+ index(a, idx" + countryProfile.getTableSuffix() + "_ROAD_PARBN) */" + 
      " * from " + countryProfile.getRoadTableName() + " a where parent_area_id=:1 and " + 
      countryProfile.getPartitionKeyColumnName() + "=:2 and COUNTRY_CODE_2=:3 " + 
      "and base_name like :4";

    ArrayList roads = new ArrayList();
    ResultSet resultSet = null;
    PreparedStatement townPreparedStatement = null;
    PreparedStatement settlementPreparedStatement = null;
    PreparedStatement parentPreparedStatement = null;

    // used to suppress duplicate roads
    Hashtable seenRoads = new Hashtable(5);
    // parent areas already queried
    Hashtable usedParentAreaIDs = new Hashtable(adminAreas.size());
    PreparedStatement preparedStatement = null;
    try 
    {
      // One connection serves all areas and is released in the finally block.
      connection = countryProfile.getConnection(connectionManager);
      for (int i = 0; i < adminAreas.size(); i++) 
      {
        AdminArea adminArea = (AdminArea)adminAreas.get(i);

        if (adminArea.isRegion()) continue;

        String sql = null;
        // Statement choice and parent widening follow the same rules as in
        // fetchRoadsWithMatchedHN.
        if (adminArea.isSettlement() && matchLevel < 11)
        {
          sql = settlement;
          if (settlementPreparedStatement == null)
            settlementPreparedStatement = connection.prepareStatement(sql);
          preparedStatement = settlementPreparedStatement;
        }
        else if (adminArea.isMunicipality() && matchLevel >= 11 && countryProfile.getMunicipalityLevel() > 1)
        {
          sql = parent;
          if (parentPreparedStatement == null)
            parentPreparedStatement = connection.prepareStatement(sql);
          preparedStatement = parentPreparedStatement;
        }
        else
        {
          sql = town;
          if (townPreparedStatement == null)
            townPreparedStatement = connection.prepareStatement(sql);
          preparedStatement = townPreparedStatement;
        }

        if (adminArea.isSettlement() && matchLevel >= 11)
        {
          if (usedParentAreaIDs.get(new Integer(adminArea.getParentAreaId(countryProfile.getMunicipalityLevel()))) == null)
          {
            usedParentAreaIDs.put(new Integer(adminArea.getParentAreaId(countryProfile.getMunicipalityLevel())), adminArea);
            preparedStatement.setInt(1, adminArea.getParentAreaId(countryProfile.getMunicipalityLevel()));
          }
          else continue;
        }
        else if (adminArea.isMunicipality() && matchLevel >= 11 && countryProfile.getMunicipalityLevel() > 1)
        {
          if (usedParentAreaIDs.get(new Integer(adminArea.getParentAreaId(countryProfile.getMunicipalityLevel() - 1))) == null)
          {
            usedParentAreaIDs.put(new Integer(adminArea.getParentAreaId(countryProfile.getMunicipalityLevel() - 1)), adminArea);
            preparedStatement.setInt(1, adminArea.getParentAreaId(countryProfile.getMunicipalityLevel() - 1));
          }
          else continue;
        }
        else
          preparedStatement.setInt(1, adminArea.getAreaId());
        preparedStatement.setInt(2, adminArea.getDca());
        preparedStatement.setString(3, adminArea.getCountryCode2());

        // Same LIKE pattern rule as the range query: exact at levels 1 to 3, leading characters
        // plus "%" above.
        if (matchLevel <= 3)
          preparedStatement.setString(4, baseName);
        else
        {
           // partial string matching on the leading characters of the base name
           if (baseName.length() < config.fuzzyLeadingCharMatch + prefixLen)
           {
             preparedStatement.setString(4, baseName);
           }
           else
             preparedStatement.setString(4, baseName.substring(0, config.fuzzyLeadingCharMatch + prefixLen) + "%");
        }

        resultSet = preparedStatement.executeQuery();

        while (resultSet.next()) 
        {
          // Each row carries three sample locations: start, middle and end. It gets each
          // location's house number, side, longitude/latitude and segment id.
          Road road = new Road(countryProfile);
          road.dca = adminArea.getDca();
          road.roadId = resultSet.getInt(1);
          // Column 28 holds the postal code, and columns 13 to 27 hold the three locations.
          road.postalCode = resultSet.getString(28);

          int loc1StartHN = resultSet.getInt(13);
          int loc1MiddleHN = resultSet.getInt(14);
          int loc1EndHN = resultSet.getInt(15);
          // pick the start, middle or end location nearest to the house number
          if (hn > 0 && (hn <= loc1StartHN || (hn < loc1MiddleHN && hn - loc1StartHN < loc1MiddleHN - hn)))
          {
            // Example with start 2, middle 50, end 98: number 20 lies closer to 2 than to 50, so
            // the start location is used.
            road.houseNumber = loc1StartHN;

            String side = resultSet.getString(16);
            if (side != null) road.side = side.charAt(0);

            road.locLongitude = resultSet.getDouble(19);
            road.locLatitude = resultSet.getDouble(20);
            road.segmentId = resultSet.getLong(25);
          }
          else if (hn > 0 && (hn >= loc1EndHN || (hn > loc1MiddleHN && hn - loc1MiddleHN > loc1EndHN - hn)))
          {
            // Same example: number 90 is 40 past the middle but only 8 from the end, so the end
            // location is used.
            road.houseNumber = loc1EndHN;

            String side = resultSet.getString(18);
            if (side != null) road.side = side.charAt(0);

            road.locLongitude = resultSet.getDouble(23);
            road.locLatitude = resultSet.getDouble(24);
            road.segmentId = resultSet.getLong(27);
          }
          else 
          {
            // Number 70 (20 from the middle, 28 from the end) and any number of 0 or less fall
            // here. percent stays -1, so no house number flag is set.
            road.houseNumber = loc1MiddleHN;

            String side = resultSet.getString(17);
            if (side != null) road.side = side.charAt(0);

            road.locLongitude = resultSet.getDouble(21);
            road.locLatitude = resultSet.getDouble(22);
            road.segmentId = resultSet.getLong(26);
          }

          // Column 31 is read only for versions other than "0.1".
          if (!countryProfile.getVersion().equals("0.1"))
          {
            road.houseNumber2 = resultSet.getString(31);
          }

          // Ids come from columns 2 to 4 and feed getMatchedArea and the city check in
          // setMatchCode.
          road.settlementId = resultSet.getInt(2);
          road.municipalityId = resultSet.getInt(3);
          road.parentAreaId = resultSet.getInt(4);
          road.languageCode = resultSet.getString(5);
          road.streetName = resultSet.getString(6);

          road.baseName = resultSet.getString(7);
          road.streetPrefix = resultSet.getString(8);
          road.streetSuffix = resultSet.getString(9);
          road.streetTypeBefore = resultSet.getString(10);
          road.streetTypeAfter = resultSet.getString(11);
          road.streetTypeAttached = resultSet.getString(12);

          // Area assignment follows the same rule as the range query.
          road.countryCode = adminArea.getCountryCode2();
          if (adminArea.isMunicipality() && matchLevel >= 11 && countryProfile.getMunicipalityLevel() > 1)
            road.area = getMatchedArea(road, adminAreas);
          else
            road.area = adminArea;

          // the road base name may include the input street type
          if (road.streetTypeAfter == null)
          {  
            if (streetTypeAfter != null)
            {
              // Example: request base "MAIN" with type "ST" not attached matches a road base "MAIN
              // ST". The road is then split into base "MAIN" and type "ST" before the filters.
              if (streetTypeAttached.charAt(0) == 'N' &&
                  road.baseName.equals(baseName + " " + streetTypeAfter))
              {
                road.streetTypeAfter = streetTypeAfter;
                road.baseName = baseName;
              }
              else if (streetTypeAttached.charAt(0) == 'Y' &&
                  road.baseName.equals(baseName + streetTypeAfter))
              {
                road.streetTypeAfter = streetTypeAfter;
                road.baseName = baseName;
              }
            }
          }

          // Filters match those of the range query, except that no placement is required.
          if (matchLevel < 4 && !road.baseName.equals(baseName)) continue;

          if (matchLevel < 2)
          {
            if (road.streetTypeBefore != null && !road.streetTypeBefore.equals(streetTypeBefore))
              continue;
            if (road.streetTypeAfter != null && !road.streetTypeAfter.equals(streetTypeAfter))
              continue;
          }
          // Written out instead of using stringsAreEqual, so a code of only spaces still counts as
          // present.
          if (matchLevel < 4 && postalCode != null && !postalCode.equals("") && road.postalCode != null && !road.postalCode.equals(postalCode)) continue;

          if (matchLevel >= 4) road.stringScore = getRoadScore(road);
          else road.stringScore = 100;
          
          if (road.stringScore < config.fuzzyStrDist)  continue;

          // suppress duplicate roads
          if (seenRoads.get(road.streetName + ":" + road.segmentId + ":" + road.postalCode) != null) continue;
          // Unlike the range query, the key always includes the road's postal code.
          seenRoads.put(road.streetName + ":" + road.segmentId + ":" + road.postalCode, road);

          if (stringsAreEqual( postalCode, null)) road.postalScore = 100;
          else if (stringsAreEqual( road.postalCode, null)) road.postalScore = 100;
          else road.postalScore = editDistance(road.postalCode, postalCode);

          // No setHNPercentOnRoad or interpolation here. Coordinates come from the chosen
          // location's columns, and percent stays negative.
          road.setMatchCode(config, this);

          if (road.matchCode > matchLevel) continue;

          road.setMatchScore();
          roads.add(road);
        }

        // periodically close the statements to release resources

        if (i > 0 && i % 4 == 0)
        {
          // Closed only at indices that are multiples of 4. The parent statement is closed only in
          // the finally block.
          if (townPreparedStatement != null)
          {
            try 
            {
              townPreparedStatement.close();
              townPreparedStatement = null;
            } 
            catch (Exception e)  
            { 
              log.error(e); 
            }
          }

          if (settlementPreparedStatement != null)
          {
            try 
            {
              settlementPreparedStatement.close();
              settlementPreparedStatement = null;
            } 
            catch (Exception e)  
            { 
              log.error(e); 
            }
          }
        }
      }
    } 
    catch (SQLException e)
    {
      // Each exception type is turned into the same severity 60 GeocoderException and rethrown
      // after cleanup.
      exception = new GeocoderException();    
      exception.subComponent = "Road.fetchRoadsWithMatchedName";
      exception.severityLevel = 60;
      exception.description = e.getMessage();
    } 
    catch (NullPointerException e)
    {
      exception = new GeocoderException();    
      exception.subComponent = "Road.fetchRoadsWithMatchedName";
      exception.severityLevel = 60;
      exception.description = e.getMessage();
    }
    catch (Exception e)
    {
      exception = new GeocoderException();    
      exception.subComponent = "Road.fetchRoadsWithMatchedName";
      exception.severityLevel = 60;
      exception.description = e.getMessage();
    }
    finally 
    {
      if (resultSet != null)
      {
        try { resultSet.close(); } 
        catch (Exception e)  { log.error(e); }
        resultSet = null;   
      }  
      if (townPreparedStatement != null) 
      {
        try { townPreparedStatement.close(); } 
        catch (Exception e)  { log.error(e); }
      }
      if (settlementPreparedStatement != null) 
      {
        try { settlementPreparedStatement.close(); } 
        catch (Exception e)  { log.error(e); }
      }
      if (parentPreparedStatement != null) 
      {
        try { parentPreparedStatement.close(); } 
        catch (Exception e)  { log.error(e); }
      }
      if (connection != null)
      {
        try { connectionManager.release(connection); } 
        catch (Exception e) { log.error(e); }
        connection = null;
      }
      if (exception != null) throw exception;
    }
    return roads;
  }

  /**
   * Returns null when nothing qualifies. A code 1 road must first satisfy a second-part test;
   * otherwise the looser second loop decides.
   */
  private ArrayList getExactMatch(ArrayList roads, boolean relax)
  {
    ArrayList filtered = null;

    if (roads == null) return null;

    for (int i = 0; i < roads.size(); i++)
    {
      Road road = (Road)roads.get(i);

      if (road.matchCode == 1)
      {
        // Example: candidate part2 "A" against range parts "A", "C", "B", "D" (shortest length 1)
        // is accepted. End parts are read by length once the start parts exist.
        if (road.leftStartHouseNumber2 != null && 
            road.rightStartHouseNumber2 != null && 
            road.houseNumber2 != null &&
            road.houseNumber2.length() >= Math.min(Math.min(road.leftStartHouseNumber2.length(), 
            road.leftEndHouseNumber2.length()), Math.min(road.rightStartHouseNumber2.length(), 
            road.rightEndHouseNumber2.length())))
        {
          if (filtered == null) filtered = new ArrayList(3);
          filtered.add(road);
        }
        else if (houseNumber2 == null && (road.leftStartHouseNumber2 == null || 
                   road.rightStartHouseNumber2 == null))
        {
          // The unqualified houseNumber2 is the request's. Without an input second part, roads
          // lacking second-part ranges on one side are accepted.
          if (filtered == null) filtered = new ArrayList(3);
          filtered.add(road);
        }
      }
    }

    // The second loop accepts every code 1 road and, when relaxed, roads with street name,
    // settlement and postal flags set.
    if (filtered != null) return filtered;

    // no exact match found; when relaxed, also accept roads whose street name, 
    // settlement and postal code matched

    for (int i = 0; i < roads.size(); i++)
    {
      Road road = (Road)roads.get(i);

      if (road.matchCode == 1 || 
          (relax && road.streetNameMatched() && 
           road.settlementMatched() && road.postalCodeMatched()))
      {
        if (filtered == null) filtered = new ArrayList();
        filtered.add(road);
      } 
    }

    return filtered;
  }

  //
  // return roads within the match level, ignoring the given criteria, one road per segment
  //
  private ArrayList getGoodMatch(ArrayList roads, int matchingLevel, 
    boolean ignoreSettlement, boolean ignorePostalCode, boolean ignoreStreetType, boolean ignorePrefixSuffix, 
    boolean ignoreBaseName, boolean ignorePercent)
  {
    // Returns null when no road qualifies, otherwise the qualifying roads with one per segment,
    // the first in list order winning.
    ArrayList filtered = null;

    Hashtable seenSegments = new Hashtable(roads.size());

    if (roads == null) return null;
 
    for (int i = 0; i < roads.size(); i++) 
    {
      Road road = (Road)roads.get(i);

      // Street name checks read the candidate's match vector, so setMatchCode must have run on
      // every road passed in.
      if (road.matchCode <= matchingLevel &&
          (ignorePercent || road.percent >= 0.0) &&
          (ignoreBaseName || road.baseNameMatched()) &&
          (ignoreStreetType || road.streetTypeMatched()) &&
          (ignorePrefixSuffix || road.prefixSuffixMatched()) && 
          (ignoreSettlement || road.settlementMatched()) &&
          (ignorePostalCode || road.postalCodeMatched()))
      {
        if (filtered == null) filtered = new ArrayList();

        if (seenSegments.get(road.segmentId + "") == null)
        {
          filtered.add(road);
          seenSegments.put(road.segmentId + "", road);
        }
      }
    }

    return filtered;
  }

  // returns the part of the house number after its leading digits, or null

  private String getHouseNumberPart2(String HN)
  {
    // Example: "12B" gives "B", "B7" gives "B7", and "12" or "" give null. A returned part is
    // therefore never empty.
    int i = 0;

    if (HN != null)
    {
      while (i < HN.length() && isNumber(HN.charAt(i))) i++;

      if (i >= 0 && i < HN.length()) return HN.substring(i);
      else return null;
    }
    else return null;
  }

  // finds the side and the relative position of the house number on the road
  private void setHNPercentOnRoad(int hn, String hn2)
  {
    // Expects a candidate whose side is still blank, since the scheme tests below only fill an
    // unset side.
    int leftStartHN = leftStartHouseNumber;
    int leftEndHN = leftEndHouseNumber;
    int rightStartHN = rightStartHouseNumber;
    int rightEndHN = rightEndHouseNumber;

    // Mixed schemes pick a side by range alone, the left first. Min and max accept ascending and
    // descending ranges.
    if (leftAddressScheme != null && leftAddressScheme.equals("M") &&
        hn >= Math.min( leftStartHN, leftEndHN) && hn <= Math.max( leftStartHN, leftEndHN)) 
    {
      side = 'L';
    }

    if (side == ' ' && rightAddressScheme != null && rightAddressScheme.equals("M") &&
        hn >= Math.min( rightStartHN, rightEndHN) && hn <= Math.max( rightStartHN, rightEndHN)) 
    {
      side = 'R';
    }

    // Example: 12 with part "-3", on a road with second-part ranges, counts as odd. The part is
    // never empty here, so its last character can always be read.
    int parityNumber = hn;

    // parity is taken from the last digit of the second part when present

    if (hn2 != null && isNumber(hn2.charAt(hn2.length() - 1)) && 
        (leftStartHouseNumber2 != null || rightStartHouseNumber2 != null))
    {
      try
      {
        parityNumber = Integer.parseInt(hn2.substring(hn2.length() - 1));
      }
      catch (Exception e) {}
    }

    // Even numbers go to an "E" side and odd numbers to an "O" side, with the left tried first.
    // Otherwise side stays blank.
    if (side == ' ')
    { 
      if (parityNumber % 2 == 0) // even
      {
        if (leftAddressScheme != null && leftAddressScheme.equals("E"))
          side = 'L';
        else if (rightAddressScheme != null && rightAddressScheme.equals("E"))
          side = 'R';
      }
      else // odd
      {
        if (leftAddressScheme != null && leftAddressScheme.equals("O"))
          side = 'L';
        else if (rightAddressScheme != null && rightAddressScheme.equals("O"))
          side = 'R';
      }
    }

    // Distances run from the range start: start minus number, and start minus end.
    long startHouseNumberDist = 0; 
    long endHouseNumberDist = 0; 

    boolean outOfRange = false;

    if (side == 'L') 
    {
      // A parity-chosen side can still fail this range check. percent then keeps its initial -1.
      if (hn >=  Math.min(leftStartHN, leftEndHN) && hn <=  Math.max(leftStartHN, leftEndHN))
      {
        startHouseNumberDist = getHouseNumberDistance(leftStartHN, leftStartHouseNumber2, hn, hn2);
        endHouseNumberDist = getHouseNumberDistance(leftStartHN, leftStartHouseNumber2, leftEndHN, leftEndHouseNumber2);
      }
      else
      {
        outOfRange = true;
      }
    }
    else if (side == 'R') 
    {
      if (hn >=  Math.min(rightStartHN, rightEndHN) && hn <=  Math.max(rightStartHN, rightEndHN))
      {
        startHouseNumberDist = getHouseNumberDistance(rightStartHN, rightStartHouseNumber2, hn, hn2);
        endHouseNumberDist = getHouseNumberDistance(rightStartHN, rightStartHouseNumber2, rightEndHN, rightEndHouseNumber2);
      }
      else
      {
        outOfRange = true;
      }
    }
    else 
    {
      // No side means no placement; toAddress later reports percent 0.0.
      percent = -1.0;

      outOfRange = true;
    }
       
    // the house number must lie between start and end of the range
  
    if (!outOfRange)
    {
      // Opposite signs mean the number lies before the start, and a larger start distance means
      // past the end. Example on 2..20 with 8: distances -6 and -18 give 7/20 = 0.35. On 20..2 the
      // same number gives 13/20 = 0.65.
      if (startHouseNumberDist != 0 && 
          !(startHouseNumberDist > 0 && endHouseNumberDist > 0) &&
          !(startHouseNumberDist < 0 && endHouseNumberDist < 0))
      {
        percent = -1;
      }
      else if (Math.abs(startHouseNumberDist) > Math.abs(endHouseNumberDist))
      {
        percent = -1;
      }
      else if (startHouseNumberDist == 0 && endHouseNumberDist == 0) percent = 0.5;
      else percent = (Math.abs(startHouseNumberDist) + 1) * 1.0 / (Math.abs(endHouseNumberDist) + 2);
    }

    // Only a placed number keeps the input value. Otherwise houseNumber becomes -1 and
    // houseNumber2 keeps its previous value.
    if (percent >= 0.0 && percent <= 1.0) 
    {
      houseNumber = hn;
      houseNumber2 = getMatchedHouseNumber2(hn2);
    }
    else 
      houseNumber = -1;
  }  

  /**
   * Only ASCII uppercase counts, so lowercase and accented letters fall into the literal-compare
   * branch of the walkers.
   */
  private boolean isLetter(int c)
  {
    if (c >= 'A' && c <= 'Z') return true;
    else return false;
  }

  private boolean isNumber(int c)
  {
    if (c >= '0' && c <= '9') return true;
    else return false;
  }

  /**
   * Signed distance from fromHN to toHN, refined by the second parts. When either part is null
   * only the numeric difference counts.
   */
  private long getHouseNumberDistance(int fromHN, String fromPart2, int toHN, String toPart2)
  {
    long distance;
    long part1Dist = fromHN - toHN;

    // Example: from 5 to 12 without parts gives -7.
    if (fromPart2 == null || toPart2 == null) distance = part1Dist;
    else
    {
      distance = part1Dist;

      int i = 0;
      int j = 0;
      while (i < fromPart2.length() && j < toPart2.length())
      {
        char c = fromPart2.charAt(i);
        char d = toPart2.charAt(j);

        if (isLetter(c))
        {
          if (isLetter(d)) 
          {
            // Each letter pair scales the distance by 10 and adds the letter gap scaled to 10/26,
            // truncated toward zero. "A" against "C" adds -20/26, which is 0.
            distance = distance * 10 + (c - d) * 10 / 26;
          }
          else break;
        }
        else if (isNumber(c))
        {
          if (isNumber(d))
          {
            int l = i + 1;
            int m = j + 1;

            while (l < fromPart2.length() && isNumber(fromPart2.charAt(l))) l++;
            while (m < toPart2.length() && isNumber(toPart2.charAt(m))) m++;

            // Digit runs scale the distance by ten per digit of the longer run, then add the run
            // difference. With parts "-1" and "-12" from 5 to 5: 0 times 100, then 1 - 12 gives
            // -11.
            for (int k = 0; k < Math.max(Math.abs(l - i), Math.abs(m - j)); k++) 
            {
              distance = distance * 10;
            }

            int x = 0;
            int y = 0;
            try
            {
              x = Integer.parseInt(fromPart2.substring(i, l));
              y = Integer.parseInt(toPart2.substring(j, m));
            }
            catch (Exception e) {}

            distance = distance + (x - y);

            // The loop then steps one character past each run.
            i = l;
            j = m;
          }
          else break;
        }
        else
        {
          if (c != d) break;
        }

        i++;
        j++;
      }
    }

    return distance;
  }

  /**
   * One cell of the edit distance table: the costs of ending with a substitution, deletion or
   * insertion, and their minimum.
   */
  private static class Grid
  {
    int w_subst;
    int w_del;
    int w_ins;
    int dist;
  }


  // string score of the road base name against this base name, also trying the 
  // base name extended with the street type and full suffix
  private int getRoadScore(Road road)
  {
    // Compares the request base name with the candidate's. When lengths differ, the shorter side
    // is retried with its own trailing type and full suffix appended, keeping the best similarity.
    int score = editDistance(baseName, road.baseName);
    if (score == 100) return 100;

    // Equal lengths skip the extension tries, since appending would only lengthen the
    // shorter-or-equal side.
    if (baseName.length() == road.baseName.length()) return score;

    int tmp = 0;
    // Example: request "MAIN" with type "ST" not attached scores "MAIN ST" as 100 through the
    // extended form.
    if (baseName.length() < road.baseName.length())
    {
      String cmp = baseName;

      if (!stringsAreEqual(streetTypeAfter, null))
      {
        if ("Y".equals(streetTypeAttached))
          cmp += streetTypeAfter;
        else
          cmp += (" " + streetTypeAfter);

        tmp  = editDistance(cmp, road.baseName);
        if (tmp == 100) return 100;
        if (score < tmp) score = tmp;
      }

      if (!stringsAreEqual(streetFullSuffix, null))
      {
        tmp = editDistance(cmp + " " + streetFullSuffix, road.baseName);
        if (tmp == 100) return 100;
        if (score < tmp) score = tmp;
      }
    }
    else
    {
      // Mirror case: the candidate's own type and suffix are appended to its shorter base name.
      String cmp = road.baseName;

      if (!stringsAreEqual(road.streetTypeAfter, null))
      {
        if ("Y".equals(road.streetTypeAttached))
          cmp += road.streetTypeAfter;
        else
          cmp += (" " + road.streetTypeAfter);

        tmp = editDistance(cmp, baseName);
        if (tmp == 100) return 100;
        if (score < tmp) score = tmp;
      }

      if (!stringsAreEqual(road.streetFullSuffix, null))
      {
        tmp = editDistance(baseName, cmp + " " + road.streetFullSuffix);
        if (tmp == 100) return 100;
        if (score < tmp) score = tmp;
      }
    }

    return score;
  }  


  private static boolean charsAreEqual(char c, char d)
  {
    // A hyphen equals any Unicode space character. Accented uppercase vowels, Ç, Ñ and Ý equal
    // their plain uppercase letters in either order; lowercase letters get no such folding.
    if (c == d) return true;

    // '-' is equal to a space
    if (c == '-' && Character.isSpaceChar(d) || 
        d == '-' && Character.isSpaceChar(c)) return true;

    // accented upper case letters are equal to their plain letters

    if (((c == 'À') || (c == 'Á') || (c == 'Â') || (c == 'Ã') || (c == 'Ä') || (c == 'Å')) && d == 'A')
      return true;
    else if (((d == 'À') || (d == 'Á') || (d == 'Â') || (d == 'Ã') || (d == 'Ä') || (d == 'Å')) && c == 'A')
      return true;
    else if ((c == 'Ç') && d == 'C')
      return true;
    else if (c == 'C' && d == 'Ç')
      return true;
    else if (((c == 'È') || (c == 'É') || (c == 'Ê') || (c == 'Ë')) && d == 'E')
      return true;
    else if (((d == 'È') || (d == 'É') || (d == 'Ê') || (d == 'Ë')) && c == 'E')
      return true;
    else if (((c == 'Ì') || (c == 'Í') || (c == 'Î') || (c == 'Ï')) && d == 'I')
      return true;
    else if (((d == 'Ì') || (d == 'Í') || (d == 'Î') || (d == 'Ï')) && c == 'I')
      return true;
    else if ((c == 'Ñ') && d == 'N')
      return true;
    else if (c == 'N' && d == 'Ñ')
      return true;
    else if (((c == 'Ò') || (c == 'Ó') || (c == 'Ô') || (c == 'Õ') || (c == 'Ö')) && d == 'O')
      return true;
    else if (((d == 'Ò') || (d == 'Ó') || (d == 'Ô') || (d == 'Õ') || (d == 'Ö')) && c == 'O')
      return true;
    else if (((c == 'Ù') || (c == 'Ú') || (c == 'Û') || (c == 'Ü')) && d == 'U')
      return true;
    else if (((d == 'Ù') || (d == 'Ú') || (d == 'Û') || (d == 'Ü')) && c == 'U')
      return true;
    else if ((c == 'Ý') && d == 'Y')
      return true;
    else if (c == 'Y' && d == 'Ý')
      return true;
    else return false;
  }

  // similarity of two strings in percent, based on the edit distance
  public static int editDistance(String a, String b)
  {
    // Returns a 0 to 100 similarity: distance over the longer length, subtracted from 100 and
    // rounded.
    int m, n;

    String x;
    String y;
    // A leading space is prepended so index 0 stands for the empty prefix and characters sit at
    // 1..n.
    if (a.length() > b.length())
    {
      x = " " + a;
      y = " " + b;
    } 
    else 
    {  
      x= " " + b;
      y= " " + a;
    }

    Grid g[][]= null;

    // here x must be at least as long as y

    n = x.length() - 1;
    // x is the longer string, with n characters, and y the shorter, with m characters.
    m = y.length() - 1;

    // Two empty strings return 0, not 100.
    if (m == 0 && n == 0) return 0;

    // Square table of side max(n, m)+1 = n+1; each cell starts at zero.
    g = new Grid[Math.max(n, m) + 1][Math.max(n, m) + 1];

    for (int i = 0; i < g.length; i++)
    {
      for (int j = 0; j < g[i].length; j++)
      {
        g[i][j] = new Grid();
      }
    }

    g[0][0].dist = 0;

    //Border values
    //The row way:
    for (int i = 1; i <= m; i++)
    {
      // Matching a prefix of y against nothing costs one insertion per character.
      g[0][i].dist = g[0][i-1].dist + W_INS;
    }

    //The column way:
    for (int i = 1; i <= n; i++) 
    {
      // Matching a prefix of x against nothing costs one deletion per character.
      g[i][0].dist = g[i-1][0].dist + W_DEL;
    }

    // Cells are filled in L-shaped bands: row i from column i, then column i from row i+1. Every
    // cell's left, upper and diagonal neighbours are ready before it.
    for (int i = 1; i <= m; i++)
    {
      for (int j = i; j <= m; j++)
      {
        if (charsAreEqual(x.charAt(i), y.charAt(j)))
        {
          g[i][j].w_subst = g[i-1][j-1].dist;
        }
        else
        {
          g[i][j].w_subst = g[i-1][j-1].dist + W_SUB;
        }

        g[i][j].w_del = g[i-1][j].dist + W_DEL;
        g[i][j].w_ins = g[i][j-1].dist + W_INS;
        g[i][j].dist = Math.min(Math.min(g[i][j].w_subst, g[i][j].w_del), 
          g[i][j].w_ins);
      }

      // Rows beyond m of the longer string are filled only through this column walk.
      if (i < n)
      {
        for (int j = i + 1; j <= n; j++)
        {
          if (charsAreEqual(x.charAt(j), y.charAt(i)))
          {
            g[j][i].w_subst = g[j-1][i-1].dist;
          }
          else
          {
            g[j][i].w_subst = g[j-1][i-1].dist + W_SUB;
          } 
          g[j][i].w_del = g[j-1][i].dist + W_DEL;
          g[j][i].w_ins = g[j][i-1].dist + W_INS;
          g[j][i].dist = Math.min(Math.min(g[j][i].w_subst, g[j][i].w_del),
                                  g[j][i].w_ins);
        }
      } 
    }

    // Example: "MAIN" against "MAIM" has distance 1 over length 4, so 100 - 25 + 0.5 gives 75.
    // "MAIN" against "MAIN ST" gives 100 - 42.86 + 0.5 truncated to 57.
    return (int)(100.0 - g[n][m].dist * 100.0 / Math.max(n, m) + 0.5);
  }

  // interpolates the house number location along the road geometry
  private void setHouseNumberCoordinates()
  {
    // A loaded geometry is preferred over the raw ordinates, read as 2D x,y pairs.
    if (geometry == null && ordinates == null) return;
    // A percent above 1 leaves the coordinates unset.
    if (percent > 1.0) return;

    double coords[] = (geometry == null) ? ordinates : geometry.getOrdinatesArray(); 

    double x = 0.0;
    double y = 0.0;
    double diffX;
    double diffY;
    double edgeLength;
    double distance = 0.0;
    double internalCost = 0;

    if (coords == null) return;
    
    // Fewer than two points leave the coordinates unset.
    int numberOfPoints = coords.length / 2;
    if (numberOfPoints < 2) return;

    // A negative percent also lands on the first vertex.
    if (percent <= 0)
    {
      x = coords[0];
      y = coords[1];
    }
    else if (percent == 1.0)
    {
      x = coords[numberOfPoints * 2 - 2];
      y = coords[numberOfPoints * 2 - 1];
    }
    else
    {
      //Get the total length of the road 
      for (int i = 1; i < numberOfPoints; i++)
      {
        diffX = coords[(2 * i) + 0] - coords[2 * (i - 1) + 0];
        diffY = coords[(2 * i) + 1] - coords[2 * (i - 1) + 1];
        distance += Math.sqrt(diffX * diffX + diffY * diffY);
      }
      
      // Example: points (0,0), (3,0), (3,4) are 7 long. percent 0.5 targets 3.5: the first edge
      // adds 3, and the second edge places (3, 0.5).
      double maxCost = distance * percent;
      for (int i = 1; i < numberOfPoints; i++)
      {
        diffX = coords[(2 * i) + 0] - coords[2 * (i - 1) + 0];
        diffY = coords[(2 * i) + 1] - coords[2 * (i - 1) + 1];
        edgeLength = Math.sqrt(diffX * diffX + diffY * diffY);
        // The point lies on the first edge that reaches or passes the target length.
        if (internalCost + edgeLength < maxCost)
        {
          internalCost += edgeLength;
        }
        else
        {
          x = coords[2 * (i - 1) + 0] + (maxCost - internalCost) * 
            diffX / edgeLength;
          y = coords[2 * (i - 1) + 1] + (maxCost - internalCost) *
            diffY / edgeLength;
          locLongitude = x;
          locLatitude  = y;

          // The geometry reference is cleared after use, so later calls fall back to ordinates.
          geometry = null;
          return;
        }
        
        // Guards against rounding leaving the target beyond the summed length; the last vertex is
        // used then.
        if (internalCost >= distance)
        {
          x = coords[(2 * numberOfPoints) - 2]; 
          y = coords[(2 * numberOfPoints) - 1];
          locLongitude = x;
          locLatitude  = y;
          geometry = null;
          return;
        }
      }
    }
    locLongitude = x;
    locLatitude  = y;
    geometry = null;
  }

  // builds the symbolic match vector of this road against the input road and derives the match code

  public void setMatchCode(GeocoderConfig config, Road road)
  {
    // this is the candidate and road the request. Unset positions keep the template characters.
    // Position 4 gets '#' when the request has no house number or the candidate was placed on a
    // side, 5 gets 'E' for equal prefixes, and 6 gets 'N' only for a string score of exactly 100.
    StringBuffer vector = new StringBuffer("???????????281C??");

    // HN
    if ((road.houseNumber <= 0 && road.houseNumber2 == null) || 
        (percent >= 0 && (side == 'R' || side == 'L'))) vector.setCharAt(4, '#');

    // Prefix
    if (stringsAreEqual(this.streetPrefix, road.streetPrefix)) vector.setCharAt(5, 'E');

    // base name
    if (stringScore == 100) vector.setCharAt(6, 'N');

    // the input base name may include the suffix or street type of this road

    if ((stringsAreEqual(streetSuffix, null) && !stringsAreEqual(road.streetSuffix, null)) || 
      (stringsAreEqual(streetTypeAfter, null) && !stringsAreEqual(road.streetTypeAfter, null))) 
    {
      // The candidate's base name may itself contain the request's trailing type or suffix. The
      // request base name extended with them is compared against the candidate's base.
      int dist;
      String roadName = road.baseName;
       
      if (stringsAreEqual(streetTypeAfter, null) && !stringsAreEqual(road.streetTypeAfter, null)) 
      {
        if ("Y".equals(road.streetTypeAttached))
          roadName += road.streetTypeAfter;
        else
          roadName += (" " + road.streetTypeAfter);
      }

      if (stringsAreEqual(this.streetSuffix, null) && !stringsAreEqual(road.streetSuffix, null)) 
        roadName += (" " + road.streetFullSuffix);

      dist = editDistance(baseName, roadName);       

      // Example: candidate base "MAIN ST" without a type, against request "MAIN" plus "ST", scores
      // 100. That sets the base, type and suffix flags.
      if (dist >= stringScore)
      {
        vector.setCharAt(6, 'N');
        vector.setCharAt(8, 'T'); // streetTypeMatched
        vector.setCharAt(7, 'U'); // prefixSuffixMatched
      }
    }

    // Suffix
    if (stringsAreEqual(this.streetSuffix, road.streetSuffix) || 
        (!stringsAreEqual(null, this.streetSuffix) && 
          stringsAreEqual(this.streetSuffix, road.streetPrefix)))
    {
      // Also set when the candidate's suffix equals the request's prefix, for names whose
      // direction word sits at the other end.
      vector.setCharAt(7, 'U');
    }

    // Street type
    if ((stringsAreEqual(this.streetTypeBefore, road.streetTypeBefore) ||
        (!stringsAreEqual(null, this.streetTypeBefore) && !stringsAreEqual(null, road.streetTypeBefore) && 
          this.streetTypeBefore.startsWith(road.streetTypeBefore))) &&
       (stringsAreEqual(this.streetTypeAfter, road.streetTypeAfter) ||
        (!stringsAreEqual(null, this.streetTypeAfter) && !stringsAreEqual(null, road.streetTypeAfter) &&
          this.streetTypeAfter.startsWith(road.streetTypeAfter))))
    {
      // Each side's type must be equal, or the candidate's type must start with the request's.
      // Example: candidate "STREET" accepts request "ST".
      vector.setCharAt(8, 'T');
    }

    // City
    if (area != null && (area.isMunicipality() || 
        (area.isSettlement() && area.areaId == settlementId)))
    {
      // Municipality areas always count as matched. A settlement counts only when it is the road's
      // own settlement, since widened queries return roads from neighbouring settlements.
      vector.setCharAt(10, 'B');
    }

    //Postal code
    if (stringsAreEqual(road.postalCode, "") || postalCode == null || 
        postalCode.startsWith(road.postalCode)) vector.setCharAt(15, 'P');
    // Position 15 got 'P' when the request has no postal code, the candidate has none, or the
    // candidate's code starts with the request's, for example "12345" for "123".
    matchVector = new String(vector);
    matchCode = getMatchCode(vector);
  }

  /**
   * A full street name match needs base name, prefix, suffix and street type flags.
   */
  private boolean streetNameMatched()
  {
    if (matchVector.charAt(6) == 'N' && matchVector.charAt(5) == 'E' &&
        matchVector.charAt(7) == 'U' && matchVector.charAt(8) == 'T')
      return true;
    else return false;
  }
 
  private boolean settlementMatched()
  {
    if (matchVector.charAt(10) == 'B') return true;
    else return false;
  }

  private boolean postalCodeMatched()
  {
    if (matchVector.charAt(15) == 'P') return true;
    else return false;
  }

  private boolean baseNameMatched()
  {
    if (matchVector.charAt(6) == 'N') return true;
    else return false;
  } 

  private boolean streetTypeMatched()
  {
    if (matchVector.charAt(8) == 'T') return true;
    else return false;
  }

  private boolean prefixSuffixMatched()
  {
    // Requires both the suffix and the prefix flags.
    if (matchVector.charAt(7) == 'U' && matchVector.charAt(5) == 'E') return true;
    else return false;
  }

  /**
   * Adds to matchScore, so it must run once per road. Example: all flags but postal, with
   * postalScore 60, gives 1300 - 100 + 60 = 1260. A non-exact base name adds 4 times stringScore
   * in place of 400.
   */
  public void setMatchScore()
  {
    if (matchVector.charAt(10) == 'B') matchScore += 200; // settlement

    if (matchVector.charAt(15) == 'P') matchScore += 100; // postal code
    else matchScore += postalScore;

    if (matchVector.charAt(6) == 'N') matchScore += 400; // base name
    else matchScore += stringScore * 4;

    if (matchVector.charAt(4) == '#') matchScore += 300; // HN
    if (matchVector.charAt(5) == 'E') matchScore += 50; // Prefix
    if (matchVector.charAt(7) == 'U') matchScore += 50; // Suffix
    if (matchVector.charAt(8) == 'T') matchScore += 200; // streetTypeMatched
  }

  /**
   * Flags are tested in priority order: built-up area, postal code, base name, house number, then
   * prefix, suffix and type together. Example: all set except the street type gives 2; missing
   * postal gives 10 whatever else matched.
   */
  public static int getMatchCode(StringBuffer vector)
  {
    if (vector.charAt(10) == 'B') 
    {
      if (vector.charAt(15) == 'P')
      {
        if (vector.charAt(6) == 'N')
        {
          if (vector.charAt(4) == '#')
          {
            if (vector.charAt(5) == 'E' && vector.charAt(7) == 'U' &&
                vector.charAt(8) == 'T') return 1;
            else return 2;
          }
          else return 3;
        }
        else return 4;
      }
      else return 10;
    }
    else return 11;
  }

  /**
   * Compare strings, ignoring surrounding white space; null equals an empty string
   *
   * @param   a      first string
   * @param   b      second string
   * @return  true if string are equal, false otherwise
   */

  public static boolean stringsAreEqual(String a, String b)
  {
    // Comparison is case-sensitive. Example: " ST " equals "ST", and null equals "   ".
    if (a == null) 
    {
      if (b == null || b.trim().length() == 0) return true;
      else return false;
    }
    if (b == null) 
    {
      if (a == null || a.trim().length() == 0) return true;
      else return false;
    }

    a = a.trim();
    b = b.trim();
    return a.equals(b);
  }

  public static int getMatchLevel(String mode)
  {
    // Levels used by the filters: below 2 checks street types, below 3 requires placement, below 4
    // needs exact base name and postal code, 4 and above uses fuzzy LIKE, and 11 widens queries to
    // parent areas.
    if (mode == null) return 10;

    if (mode.equals("EXACT")) return 1;
    else if (mode.equals("RELAX_STREET_TYPE")) return 2;
    else if (mode.equals("RELAX_POI_NAME")) return 2;
    else if (mode.equals("RELAX_HOUSE_NUMBER")) return 3;
    else if (mode.equals("RELAX_BASE_NAME")) return 4;
    else if (mode.equals("RELAX_POSTAL_CODE")) return 10;
    else if (mode.equals("RELAX_BUILTUP_AREA")) return 11;
    else if (mode.equals("RELAX_ALL")) return 11;
    else return 10;
  }
}

/*
 * Resolves a street intersection, given as two parsed street addresses, into candidate points read
 * from the country's road and intersection tables. An Intersection built from two GeocoderAddress
 * objects acts as the request. resolve calls the area-based fetchIntersection once or twice; each
 * call runs a three-way join in both name orders and builds new Intersection candidates, which
 * setMatchCode and setMatchScore grade against the request. resolve returns the exact matches at
 * once when any exist, otherwise a score-limited list, and toAddress turns a chosen candidate back
 * into a GeocoderAddress. A second path, fetchRoads followed by the road-list fetchIntersection,
 * first collects each street's road rows and then the intersection rows whose road ids fall in
 * both lists. During resolve the request's name fields are rewritten in place, so afterwards they
 * may no longer hold the values the constructor set.
 */
package oracle.spatial.geocoder.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.util.Logger;

public class Intersection {
  private static Logger log =
    Logger.getLogger("oracle.lbs.geocoder.server.AdminAreaTable");
  /**
   * Highest value setMatchScore can reach, 200 + 100 + 400 + 100 + 200, when every letter it
   * checks is set; resolve treats a top candidate at this score specially.
   */
  final static int MAX_MATCH_SCORE = 1000;

  /**
   * Supplies table names, the partition key column, the municipality level and connections for the
   * request; candidates made by the empty constructor leave it null, and the methods called on
   * them here do not use it.
   */
  CountryProfile countryProfile = null;

  /**
   * Read from road b of a joined row; setMatchCode compares settlementId with the id of the area
   * searched.
   */
  private int settlementId = -1;
  private int municipalityId = -1;
  private String postalCode = null;
  private String fullPostalCode = null;
  /**
   * Both start at 10000, outside the degree ranges of longitude and latitude, and only a database
   * row overwrites them.
   */
  private double longitude = 10000, latitude = 10000;
  /**
   * Stays -1 until a row sets it; toAddress writes an empty house number for any value not above
   * zero.
   */
  private int houseNumber = -1;
  private long roadSegmentId = -1;
  private String side = null;
  /**
   * Value bound to the country profile's partition key column; candidates copy it from their area.
   */
  private int dca = 0;
  /**
   * Area the candidate was found in; toAddress and setMatchCode dereference it, so it must be set
   * before either runs.
   */
  AdminArea area = null;

  /**
   * Filled on candidates by setMatchCode and setMatchScore; resolve reads matchCode to find exact
   * matches and matchScore to rank and cut the list.
   */
  StringBuffer matchVector = null;
  int matchCode = -1;
  int matchSequence = 0;
  int stringScore = 0;
  int matchScore = 0;

  /**
   * Road-1 fields: on the request they hold the parsed input, on a candidate the values read from
   * the database.
   */
  private int roadId1 = -1;
  private String name1 = null;
  private String baseName1 = null;
  private String streetName1 = null;
  private String streetTypeBefore1 = null;
  private String streetTypeAfter1 = null;
  private String streetSuffix1 = null;
  private String streetPrefix1 = null;
  private String streetFullPrefix1 = null;
  private String streetFullSuffix1 = null;
  private String streetTypeAttached1 = null;

  /**
   * Road-2 fields mirror road 1; the area-based fetchIntersection exchanges the two groups in its
   * second pass.
   */
  private int roadId2 = -1;
  private String name2 = null;
  private String baseName2 = null;
  private String streetName2 = null;
  private String streetTypeBefore2 = null;
  private String streetTypeAfter2 = null;
  private String streetSuffix2 = null;
  private String streetPrefix2 = null;
  private String streetFullPrefix2 = null;
  private String streetFullSuffix2 = null;
  private String streetTypeAttached2 = null;

  /**
   * Used for candidates, whose fields the fetch methods fill from result rows.
   */
  public Intersection() {
  }

  /**
   * Builds a request from two parsed addresses, one per street; the postal code, the name fields
   * and the coordinates keep their defaults.
   */
  public Intersection(CountryProfile countryProfile, GeocoderAddress ga1,
                      GeocoderAddress ga2) {
    this.countryProfile = countryProfile;
    baseName1 = ga1.baseName;
    streetName1 = ga1.street;
    // Only one of the two type slots is filled, chosen by the parsed position, and the other stays
    // null; toAddress relies on this to recover the position.
    if (ga1.streetTypeBefore)
      streetTypeBefore1 = ga1.streetType;
    else
      streetTypeAfter1 = ga1.streetType;
    streetSuffix1 = ga1.streetSuffix;
    streetPrefix1 = ga1.streetPrefix;
    streetFullPrefix1 = ga1.fullStreetPrefix;
    streetFullSuffix1 = ga1.fullStreetSuffix;
    // The attached flag is kept as the string T or F rather than a boolean.
    if (ga1.streetTypeAttached)
      streetTypeAttached1 = "T";
    else
      streetTypeAttached1 = "F";

    baseName2 = ga2.baseName;
    streetName2 = ga2.street;
    if (ga2.streetTypeBefore)
      streetTypeBefore2 = ga2.streetType;
    else
      streetTypeAfter2 = ga2.streetType;
    streetSuffix2 = ga2.streetSuffix;
    streetPrefix2 = ga2.streetPrefix;
    streetFullPrefix2 = ga2.fullStreetPrefix;
    streetFullSuffix2 = ga2.fullStreetSuffix;
    if (ga2.streetTypeAttached)
      streetTypeAttached2 = "T";
    else
      streetTypeAttached2 = "F";
  }

  /**
   * Builds a new address from this candidate, taking id and country from the request address ga
   * and the street parts from road 1 only; road 2's names are not carried over.
   */
  public GeocoderAddress toAddress(GeocoderAddress ga) {
    GeocoderAddress result = new GeocoderAddress();
    result.id = ga.id;
    result.country = ga.country;
    result.dca = dca;
    result.street = streetName1;
    result.baseName = baseName1;
    result.streetPrefix = streetPrefix1;
    result.streetSuffix = streetSuffix1;
    // A request mode whose level is 10 is reported as DEFAULT; any other mode is passed through
    // unchanged.
    result.matchMode =
        Road.getMatchLevel(ga.matchMode) == 10 ?
        "DEFAULT" : ga.matchMode;
    // A non-null before-type wins; otherwise the after-type, possibly null, is used with
    // streetTypeBefore set to false.
    if (streetTypeBefore1 != null) {
      result.streetType = streetTypeBefore1;
      result.streetTypeBefore = true;
    } else {
      result.streetType = streetTypeAfter1;
      result.streetTypeBefore = false;
    }

    if (houseNumber > 0) {
      result.houseNumber = "" + houseNumber;
    } else
      result.houseNumber = "";
    result.edgeId = roadSegmentId;
    // Only the first character of side is kept; a null or empty side leaves the result's default.
    if (side != null && side.length() > 0)
      result.side = side.charAt(0);
    // Stored as longitude then latitude.
    double[] coordinates = new double[2];
    coordinates[0] = longitude;
    coordinates[1] = latitude;
    result.coordinates = coordinates;
    result.matchCode = matchCode;
    // The match vector is handed over in the errorMessage field.
    result.errorMessage = matchVector;
    result.postalCode = postalCode;
    // When the candidate's postal code equals the request's, the request's add-on and full code
    // are kept; otherwise the full code is just the candidate's postal code and no add-on is set.
    if (Road.stringsAreEqual(ga.postalCode, result.postalCode)) {
      result.postalAddonCode = ga.postalAddonCode;
      result.fullPostalCode = ga.fullPostalCode;
    } else {
      result.fullPostalCode = result.postalCode;
    }
    // A settlement with a parent municipality name reports the settlement as subArea and the
    // municipality as builtUpArea; without one, the settlement itself is builtUpArea. Areas that
    // are neither settlement nor municipality leave both unset.
    if (area.isSettlement()) {
      Settlement settlement = (Settlement)area;
      if (settlement.municipalityName != null && settlement.municipalityName.length() != 0) {
        result.subArea = settlement.realName;
        result.builtUpArea = settlement.municipalityName;
      } else {
        result.builtUpArea = settlement.realName;
      }
      result.order1 = settlement.regionName;
    } else if (area.isMunicipality()) {
      Municipality municipality = (Municipality)area;
      result.builtUpArea = municipality.areaName;
      result.order1 = municipality.regionName;
    }
    return result;
  }

  /**
   * Finds intersection candidates for this request within areas, returning at most rowCount of
   * them unless exact matches exist. Returns null for a null or empty area list and an empty list
   * when nothing is found. Runs up to two passes that differ in how prefixes and suffixes are
   * folded into the base names.
   */
  public ArrayList resolve(GeocoderConfig cfg, ConnectionManager cm,
                           ArrayList areas, String matchmode, int rowCount) throws
      GeocoderException {
    if (areas == null || areas.size() == 0)
      return null;
    ArrayList interxns = new ArrayList(20);
    GeocoderException ex = null;
    int matchLevel = Road.getMatchLevel(matchmode);

    // Save a copy of the original values
    String bk_baseName1 = baseName1;
    // Only these five fields per road are backed up; streetFullPrefix, streetName and the attached
    // flag are not, so changes to them persist.
    String bk_streetPrefix1 = streetPrefix1;
    String bk_streetSuffix1 = streetSuffix1;
    String bk_streetTypeBefore1 = streetTypeBefore1;
    String bk_streetTypeAfter1 = streetTypeAfter1;

    String bk_baseName2 = baseName2;
    String bk_streetPrefix2 = streetPrefix2;
    String bk_streetSuffix2 = streetSuffix2;
    String bk_streetTypeBefore2 = streetTypeBefore2;
    String bk_streetTypeAfter2 = streetTypeAfter2;

    // prefLen values start at 0 in every pass and tell fetchIntersection how many leading
    // characters of a base name came from a folded prefix.
    for (int i = 0; i < 2; i++) {
      int prefLen1 = 0, prefLen2 = 0;
      if (i == 0) {
        // When the country keeps no separate prefix, the first pass folds suffix and prefix, each
        // with its adjacent street type, into the base name and clears those fields. Example: MAIN
        // with after-type ST and full suffix NORTH becomes MAIN ST NORTH; on a road with
        // before-type AVE and full prefix W, MAIN becomes W AVE MAIN with prefLen 5.
        if (!countryProfile.seperatePrefix()) {
          if (!Road.stringsAreEqual(streetSuffix1, null)) {
            if (!Road.stringsAreEqual(streetTypeAfter1, null)) {
              baseName1 = baseName1 + " " + streetTypeAfter1 + " " +
                  streetFullSuffix1;
              streetTypeAfter1 = null;
            } else
              baseName1 = baseName1 + " " + streetFullSuffix1;
            streetSuffix1 = null;
          }
          if (!Road.stringsAreEqual(streetPrefix1, null)) {
            if (!Road.stringsAreEqual(streetTypeBefore1, null)) {
              baseName1 = streetFullPrefix1 + " " + streetTypeBefore1 + " " +
                  baseName1;
              prefLen1 = (streetFullPrefix1 + " " + streetTypeBefore1).length();
              streetTypeBefore1 = null;
            } else {
              baseName1 = streetFullPrefix1 + " " + baseName1;
              prefLen1 = (streetFullPrefix1).length();
            }
            streetPrefix1 = null;
          }

          if (!Road.stringsAreEqual(streetSuffix2, null)) {
            if (!Road.stringsAreEqual(streetTypeAfter2, null)) {
              baseName2 = baseName2 + " " + streetTypeAfter2 + " " +
                  streetFullSuffix2;
              streetTypeAfter2 = null;
            } else
              baseName2 = baseName2 + " " + streetFullSuffix2;
            streetSuffix2 = null;
          }
          if (!Road.stringsAreEqual(streetPrefix2, null)) {
            if (!Road.stringsAreEqual(streetTypeBefore2, null)) {
              baseName2 = streetFullPrefix2 + " " + streetTypeBefore2 + " " +
                  baseName2;
              prefLen2 = (streetFullPrefix2 + " " + streetTypeBefore2).length();
              streetTypeBefore2 = null;
            } else {
              baseName2 = streetFullPrefix2 + " " + baseName2;
              prefLen2 = (streetFullPrefix2).length();
            }
            streetPrefix2 = null;
          }
        }
      } else {
        // In the second pass such countries get their backed-up fields back; both prefix lengths
        // stay 0, so the check below skips the fetch and this pass only restores.
        if (!countryProfile.seperatePrefix()) {
          baseName1 = bk_baseName1;
          streetPrefix1 = bk_streetPrefix1;
          streetSuffix1 = bk_streetSuffix1;
          streetTypeBefore1 = bk_streetTypeBefore1;
          streetTypeAfter1 = bk_streetTypeAfter1;

          baseName2 = bk_baseName2;
          streetPrefix2 = bk_streetPrefix2;
          streetSuffix2 = bk_streetSuffix2;
          streetTypeBefore2 = bk_streetTypeBefore2;
          streetTypeAfter2 = bk_streetTypeAfter2;
        } else {
          // Countries with separate prefixes are folded only now: the full prefix and the
          // before-type are joined, trimmed and put in front of the base name, and the pass runs
          // only if something was folded. Example: full prefix N with no type gives prefLen 1 and
          // base name N ELM.
          String prefCache1 = "", prefCache2 = "";
          if (!Road.stringsAreEqual(streetFullPrefix1, null)) {
            prefCache1 = streetFullPrefix1;
            streetFullPrefix1 = null;
            streetPrefix1 = null;
          }
          if (!Road.stringsAreEqual(streetTypeBefore1, null)) {
            prefCache1 += " " + streetTypeBefore1;
            streetTypeBefore1 = null;
          }
          prefCache1 = prefCache1.trim();
          if ( (prefLen1 = prefCache1.length()) > 0)
            baseName1 = prefCache1 + " " + baseName1;

          if (!Road.stringsAreEqual(streetFullPrefix2, null)) {
            prefCache2 = streetFullPrefix2;
            streetFullPrefix2 = null;
            streetPrefix2 = null;
          }
          if (!Road.stringsAreEqual(streetTypeBefore2, null)) {
            prefCache2 += " " + streetTypeBefore2;
            streetTypeBefore2 = null;
          }
          prefCache2 = prefCache2.trim();
          if ( (prefLen2 = prefCache2.length()) > 0)
            baseName2 = prefCache2 + " " + baseName2;
        }

	if (prefLen1 == 0 && prefLen2 ==0) {
	    continue;
	}
      }

      // The first exact match ends the search at once with all matchCode-1 candidates of that
      // pass, unsorted and not limited by rowCount; otherwise candidates of both passes are
      // pooled.
      ArrayList candidates = fetchIntersection(cm, areas, matchLevel, cfg, prefLen1, prefLen2);
      if (candidates != null && candidates.size() >= 0) {
        ArrayList exactMatches = getExactMatch(candidates);
        if (exactMatches != null && exactMatches.size() > 0)
          return exactMatches;
        if (candidates != null)
          interxns.addAll(candidates);
      }
    }

    // interxns is never null here, so an empty list, not null, reports that nothing was found.
    if (interxns == null || interxns.size() == 0)
      return interxns;

    // The sorter's first candidate sets topScore and is kept, so a rowCount of 0 or 1 still yields
    // one result. The list stops at rowCount entries, at any score below a top score of
    // MAX_MATCH_SCORE, or at a score more than 200 under the top: with a top of 900, 710 is kept
    // and 690 ends the list.
    Sorter sorter = new Sorter(interxns);
    Intersection candidate = (Intersection) sorter.getNext();
    int topScore = candidate.matchScore;
    ArrayList results = new ArrayList(4);
    results.add(candidate);
    for (int i = 1; i < rowCount && sorter.hasNext(); i++) {
      candidate = (Intersection) sorter.getNext();
      if (topScore == MAX_MATCH_SCORE && candidate.matchScore < topScore)
        break;
      if (candidate.matchScore < topScore - 200)
        break;
      results.add(candidate);
    }
    return results;
  }

  /**
   * Collects the candidates whose matchCode is 1, keeping their order; returns null rather than an
   * empty list when there are none or the input is null.
   */
  private ArrayList getExactMatch(ArrayList listAllMatched) {
    ArrayList exactMatched = null;
    if (listAllMatched == null)
      return null;
    for (int i = 0; i < listAllMatched.size(); i++) {
      Intersection cur = (Intersection) listAllMatched.get(i);
      if (cur.matchCode == 1) {
        if (exactMatched == null)
          exactMatched = new ArrayList();
        exactMatched.add(cur);
      }
    }
    return exactMatched;
  }

  /**
   * Decides whether a fetched road belongs to the first input road when both inputs search the
   * same name. A larger Road.editDistance value favours a road, matching its use elsewhere, where
   * scores under cfg.fuzzyStrDist are dropped. Ties go to the lower match code against each input,
   * then to the higher match score; a full tie counts as the second road.
   */
  private boolean isCloserToFirstRoad(GeocoderConfig cfg, Road road, Road r1,
                                Road r2) {
    int d1 = Road.editDistance(road.baseName, r1.baseName);
    int d2 = Road.editDistance(road.baseName, r2.baseName);
    if (d1 > d2)
      return true;
    if (d1 < d2)
      return false;

    // Code and score are computed on the same road against r1 and then r2, so the road is left
    // holding the r2 values until fetchRoads sets them again.
    road.setMatchCode(cfg, r1);
    road.setMatchScore();
    int ms1 = road.matchScore;
    int mc1 = road.matchCode;

    road.setMatchCode(cfg, r2);
    road.setMatchScore();
    int mc2 = road.matchCode;

    if (mc1 < mc2)
      return true;
    else if (mc1 > mc2)
      return false;

    if (ms1 > road.matchScore)
      return true;
    else
      return false;
  }

  /**
   * Reads road rows for both input streets from each non-region area and appends the kept ones to
   * roads1 or roads2, which the caller supplies as the output. Each row is assigned to one input
   * street, filtered by how strict matchLevel is, and stored with its match code and score.
   */
  private void fetchRoads(ConnectionManager cm, ArrayList areas,
                          int matchLevel, GeocoderConfig cfg,
                          ArrayList roads1, ArrayList roads2) throws
      GeocoderException {
    GeocoderException ex = null;
    Connection conn = null;
    // The two-name queries fetch rows for both streets at once; the one-name versions below are
    // used when both searches use the same name, and then bind 5 is not set.
    String municipalitySql =
        "select NAME, BASE_NAME, PREFIX, SUFFIX, STYPE_BEFORE, STYPE_AFTER, STYPE_ATTACHED, POSTAL_CODE, SETTLEMENT_ID, ROAD_ID from " +
        countryProfile.getRoadTableName() + " " +
        "where municipality_id=:1 and " +
        countryProfile.getPartitionKeyColumnName() +
        "=:2 and COUNTRY_CODE_2=:3 and " +
        "(base_name like :4 or base_name like :5)";
    String settlementSql =
        "select NAME, BASE_NAME, PREFIX, SUFFIX, STYPE_BEFORE, STYPE_AFTER, STYPE_ATTACHED, POSTAL_CODE, SETTLEMENT_ID, ROAD_ID from " +
        countryProfile.getRoadTableName() + " " +
        "where settlement_id=:1 and " +
        countryProfile.getPartitionKeyColumnName() +
        "=:2 and COUNTRY_CODE_2=:3 and " +
        "(base_name like :4 or base_name like :5)";

    String municipalityOneNameSql =
        "select NAME, BASE_NAME, PREFIX, SUFFIX, STYPE_BEFORE, STYPE_AFTER, STYPE_ATTACHED, POSTAL_CODE, SETTLEMENT_ID, ROAD_ID from " +
        countryProfile.getRoadTableName() + " " +
        "where municipality_id=:1 and " +
        countryProfile.getPartitionKeyColumnName() +
        "=:2 and COUNTRY_CODE_2=:3 and " +
        "base_name like :4";
    String settlementOneNameSql =
        "select NAME, BASE_NAME, PREFIX, SUFFIX, STYPE_BEFORE, STYPE_AFTER, STYPE_ATTACHED, POSTAL_CODE, SETTLEMENT_ID, ROAD_ID from " +
        countryProfile.getRoadTableName() + " " +
        "where settlement_id=:1 and " +
        countryProfile.getPartitionKeyColumnName() +
        "=:2 and COUNTRY_CODE_2=:3 and " +
        "base_name like :4";

    ArrayList rna = new ArrayList();
    PreparedStatement ps = null;
    PreparedStatement municipalityPs = null;
    PreparedStatement settlementPs = null;

    ResultSet rs = null;
    // Input roads built from the current field values, used as the comparison targets for
    // setMatchCode and isCloserToFirstRoad.
    Road inputRoad1 = new Road(countryProfile);
    Road inputRoad2 = new Road(countryProfile);
    inputRoad1.streetName = streetName1;
    inputRoad1.baseName = baseName1;
    inputRoad1.streetTypeBefore = streetTypeBefore1;
    inputRoad1.streetTypeAfter = streetTypeAfter1;
    inputRoad1.streetPrefix = streetPrefix1;
    inputRoad1.streetSuffix = streetSuffix1;
    inputRoad1.streetFullPrefix = streetFullPrefix1;
    inputRoad1.postalCode = postalCode;
    inputRoad2.streetName = streetName2;
    inputRoad2.baseName = baseName2;
    inputRoad2.streetTypeBefore = streetTypeBefore2;
    inputRoad2.streetTypeAfter = streetTypeAfter2;
    inputRoad2.streetPrefix = streetPrefix2;
    inputRoad2.streetSuffix = streetSuffix2;
    inputRoad2.streetFullPrefix = streetFullPrefix2;
    inputRoad2.postalCode = postalCode;

    boolean sameSearchName = false;
    String cmpName1 = null, cmpName2 = null;
    // Search names are the full base names at level 3 or below, otherwise their first
    // cfg.fuzzyLeadingCharMatch characters. Example: with 3 leading characters, MAIN and MAINE
    // both search MAI, so sameSearchName is true and one query serves both streets.
    if (matchLevel <= 3) {
      cmpName1 = baseName1;
      cmpName2 = baseName2;
    } else {
      if (baseName1.length() <= cfg.fuzzyLeadingCharMatch)
        cmpName1 = baseName1;
      else {
        cmpName1 = baseName1.substring(0, cfg.fuzzyLeadingCharMatch);

      }
      if (baseName2.length() <= cfg.fuzzyLeadingCharMatch)
        cmpName2 = baseName2;
      else
        cmpName2 = baseName2.substring(0, cfg.fuzzyLeadingCharMatch);
    }
    if (cmpName1.equals(cmpName2))
      sameSearchName = true;

    try {
      conn = countryProfile.getConnection(cm);

      for (int i = 0; i < areas.size(); i++) {
        AdminArea area = (AdminArea) areas.get(i);

        if (area.isRegion())
          continue;

        // At level 11 or above, settlements are searched through their parent municipality, which
        // widens the area; regions are skipped above.
        if (area.isMunicipality() || matchLevel >= 11) {
          if (sameSearchName)
            municipalitySql = municipalityOneNameSql;
          // Statements are prepared once per kind on first use and reused for later areas; the SQL
          // swap above happens before any prepare, and sameSearchName does not change during the
          // call.
          if (municipalityPs == null)
            municipalityPs = conn.prepareStatement(municipalitySql);
          ps = municipalityPs;
        } else {
          if (sameSearchName)
            settlementSql = settlementOneNameSql;
          if (settlementPs == null)
            settlementPs = conn.prepareStatement(settlementSql);
          ps = settlementPs;
        }

        rna = new ArrayList();
        if (area.isSettlement() && matchLevel >= 11)
          ps.setInt(1,
                    area.getParentAreaId(countryProfile.getMunicipalityLevel()));
        else
          ps.setInt(1, area.getAreaId());
        ps.setInt(2, area.getDca());
        ps.setString(3, area.getCountryCode2());

        // A base name longer than the leading-character limit is searched as a prefix pattern even
        // at exact levels, where the equality check below then drops longer names. Example: limit
        // 3, level 2, base MAIN binds MAIN%, and a row MAINE is skipped unless it is the second
        // street's name.
        if (baseName1.length() <= cfg.fuzzyLeadingCharMatch)
          ps.setString(4, cmpName1);
        else
          ps.setString(4, cmpName1 + "%");

        if (!sameSearchName) {
          if (baseName2.length() <= cfg.fuzzyLeadingCharMatch)
            ps.setString(5, cmpName2);
          else
            ps.setString(5, cmpName2 + "%");
        }

        rs = ps.executeQuery();
        while (rs.next()) {
          boolean isRoad1 = false;
          Road road = new Road(countryProfile);
          road.streetName = rs.getString(1);
          road.baseName = rs.getString(2);
          road.streetPrefix = rs.getString(3);
          road.streetSuffix = rs.getString(4);
          road.streetTypeBefore = rs.getString(5);
          road.streetTypeAfter = rs.getString(6);
          road.streetTypeAttached = rs.getString(7);
          road.postalCode = rs.getString(8);
          road.settlementId = rs.getInt(9);
          road.roadId = rs.getInt(10);
          road.countryCode = area.countryCode2;
          road.dca = area.dca;
          road.area = area;
          // Without a shared search name, an exact hit (below level 4) or prefix hit (fuzzy
          // levels) on the first street's search name makes the row road 1; anything else is road
          // 2.
          if (sameSearchName) {
            if (isCloserToFirstRoad(cfg, road, inputRoad1, inputRoad2))
              isRoad1 = true;
          } else {
            if ( (matchLevel < 4 &&
                  road.baseName.equals(cmpName1)) ||
                (matchLevel >= 4 &&
                 road.baseName.startsWith(cmpName1)))
              isRoad1 = true;

          }

          // Below level 4 the base name must equal the assigned street's, below level 2 any street
          // type given in the input must also match, and below level 4 a given postal code must
          // match.
          if (matchLevel < 4 &&
              ( (isRoad1 && !road.baseName.equals(baseName1)) ||
               (!isRoad1 && !road.baseName.equals(baseName2))))
            continue;
          if (matchLevel < 2) {
            if ( (isRoad1 && streetTypeBefore1 != null &&
                  !streetTypeBefore1.equals(road.streetTypeBefore)) ||
                (!isRoad1 && streetTypeBefore2 != null &&
                 !streetTypeBefore2.equals(road.streetTypeBefore)))
              continue;
            if ( (isRoad1 && streetTypeAfter1 != null &&
                  !streetTypeAfter1.equals(road.streetTypeAfter)) ||
                (!isRoad1 && streetTypeAfter2 != null &&
                 !streetTypeAfter2.equals(road.streetTypeAfter)))
              continue;
          }

          if (matchLevel < 4 && postalCode != null &&
              !road.postalCode.equals(postalCode))
            continue;

          // Fuzzy levels score name similarity, exact levels use 100; scores under
          // cfg.fuzzyStrDist are dropped, as are roads whose match code exceeds matchLevel.
          if (matchLevel >= 4) {
            if (isRoad1)
              road.stringScore = Road.editDistance(road.baseName, baseName1);
            else
              road.stringScore = Road.editDistance(road.baseName, baseName2);
          } else
            road.stringScore = 100;

          if (road.stringScore < cfg.fuzzyStrDist)
            continue;

          if (isRoad1)
            road.setMatchCode(cfg, inputRoad1);
          else
            road.setMatchCode(cfg, inputRoad2);
          if (road.matchCode > matchLevel)
            continue;
          road.setMatchScore();
          if (isRoad1)
            roads1.add(road);
          else
            roads2.add(road);
        }
      }
    }
    catch (SQLException sqlEx) {
      // Every failure, runtime ones included, is wrapped in a GeocoderException of severity 60 and
      // thrown from the finally block only after the result set, statements and connection are
      // released.
      ex = new GeocoderException();
      ex.subComponent = "Intersection.fetchRoads";
      ex.severityLevel = 60;
      ex.description = sqlEx.getMessage();
    }
    catch (NullPointerException nex) {
      ex = new GeocoderException();
      ex.subComponent = "Intersection.fetchRoads";
      ex.severityLevel = 60;
      ex.description = nex.getMessage();
    }
    catch (Exception gex) {
      ex = new GeocoderException();
      ex.subComponent = "Intersection.fetchRoads";
      ex.severityLevel = 60;
      ex.description = gex.getMessage();
    }
    finally {
      if (rs != null)
        try {
        rs.close();
      } catch (Exception sqlEx2) {
        log.error(sqlEx2);
      }
      if (municipalityPs != null)
        try {
        municipalityPs.close();
      } catch (Exception sqlEx2) {
        log.error(sqlEx2);
      }
      if (settlementPs != null)
        try {
        settlementPs.close();
      } catch (Exception sqlEx2) {
        log.error(sqlEx2);
      }
      if (conn != null)
        try {
        cm.release(conn);
      } catch (Exception sqlEx2) {
        log.error(sqlEx2);
      }
      if (ex != null)
        throw ex;
    }

  }

  /**
   * Joins the road ids with commas for an SQL IN list; for example, ids 7, 12 and 30 give 7,12,30.
   */
  private String getRoadIdListString(ArrayList roads) {
    StringBuffer sb = new StringBuffer(100);
    for (int i = 0; i < roads.size(); i++) {
      Road road = (Road) roads.get(i);
      if (i > 0) {
        sb.append(',');
        sb.append(road.roadId);
      } else {
        sb.append(road.roadId);
      }
    }
    return new String(sb);
  }

  /**
   * Linear search that returns the first road with the id, or null when the list is null or holds
   * no such road.
   */
  private Road getRoadById(ArrayList roads, int roadId) {
    if (roads == null)
      return null;
    for (int i = 0; i < roads.size(); i++) {
      Road road = (Road) roads.get(i);
      if (road.roadId == roadId)
        return road;
    }
    return null;
  }

  /**
   * Looks up intersection rows joining a road in roads1 to one in roads2 and builds a candidate
   * for each. The query runs first with roads1 as ROAD_ID_1 and, only if that keeps nothing, in
   * reverse. roads1 must be non-empty, since its first road supplies the area, partition value and
   * country for the whole query. Each candidate's score is the sum of its two roads' scores, and
   * its postal code is the second road's.
   */
  private ArrayList fetchIntersection(ConnectionManager cm,
                                      ArrayList roads1, ArrayList roads2,
                                      int matchLevel,
                                      int trimPref) throws GeocoderException {
    GeocoderException ex = null;
    Connection conn = null;
    AdminArea area = ((Road) (roads1.get(0))).area;
    String roadIds = getRoadIdListString(roads1);
    String roadIds2 = getRoadIdListString(roads2);
    ArrayList intersections = new ArrayList();
    PreparedStatement st = null;
    ResultSet rs = null;
    try {
      // The partition value and the road ids are integers concatenated into the text; only the
      // country code is bound.
      String intersectionSql =
          "select ROAD_ID_1, ROAD_SEGMENT_ID_1, ROAD_ID_2, INTS_LONG, INTS_LAT, HOUSE_NUMBER, SIDE from " +
          countryProfile.getIntersectionTableName() + " " +
          "where " +
          countryProfile.getPartitionKeyColumnName() +
          "=" + area.getDca() + " and " +
          "COUNTRY_CODE_2=? and " +
          "road_id_1 in (" + roadIds + ") and " +
          "road_id_2 in (" + roadIds2 + ")";
      conn = countryProfile.getConnection(cm);
      st = conn.prepareStatement(intersectionSql);
      st.setString(1, area.getCountryCode2());
      rs = st.executeQuery();
      intersections = new ArrayList();
      while (rs.next()) {
        Intersection ix = new Intersection();
        ix.roadId1 = rs.getInt(1);
        ix.roadSegmentId = rs.getLong(2);
        ix.roadId2 = rs.getInt(3);
        ix.longitude = rs.getDouble(4);
        ix.latitude = rs.getDouble(5);
        ix.houseNumber = rs.getInt(6);
        ix.side = rs.getString(7);
        ix.area = area;

        // The first road id is looked up in roads1, then in roads2; the second id is then sought
        // in the other list, and rows whose second road is not found are skipped.
        boolean switchRoad = false;
        Road rd = getRoadById(roads1, ix.roadId1);
        if (rd == null) {
          rd = getRoadById(roads2, ix.roadId1);
          switchRoad = true;
        }
        ix.postalCode = rd.postalCode;
        ix.streetName1 = rd.streetName;
        ix.streetPrefix1 = rd.streetPrefix;
        ix.streetSuffix1 = rd.streetSuffix;
        ix.baseName1 = rd.baseName;
        ix.streetTypeBefore1 = rd.streetTypeBefore;
        ix.streetTypeAfter1 = rd.streetTypeAfter;
        ix.streetTypeAttached1 = rd.streetTypeAttached;
        ix.matchScore += rd.matchScore;

        if (switchRoad)
          rd = getRoadById(roads1, ix.roadId2);
        else
          rd = getRoadById(roads2, ix.roadId2);

        if (rd == null)
          continue;
        ix.postalCode = rd.postalCode;
        ix.streetName2 = rd.streetName;
        ix.streetPrefix2 = rd.streetPrefix;
        ix.streetSuffix2 = rd.streetSuffix;
        ix.baseName2 = rd.baseName;
        ix.streetTypeBefore2 = rd.streetTypeBefore;
        ix.streetTypeAfter2 = rd.streetTypeAfter;
        ix.streetTypeAttached2 = rd.streetTypeAttached;
        ix.matchScore += rd.matchScore;
        intersections.add(ix);
      }
    }
    catch (SQLException sqlEx) {
      ex = new GeocoderException();
      ex.subComponent = "Intersection.fetchIntersection 1";
      ex.severityLevel = 60;
      ex.description = sqlEx.getMessage();
    }
    catch (NullPointerException nex) {
      ex = new GeocoderException();
      ex.subComponent = "Intersection.fetchIntersection 1";
      ex.severityLevel = 60;
      ex.description = nex.getMessage();
    }
    catch (Exception gex) {
      ex = new GeocoderException();
      ex.subComponent = "Intersection.fetchIntersection 1";
      ex.severityLevel = 60;
      ex.description = gex.getMessage();
    }
    finally {
      if (rs != null)
        try {
        rs.close();
      } catch (Exception sqlEx2) {
        log.error(sqlEx2);
      }
      if (st != null)
        try {
        st.close();
      } catch (Exception sqlEx2) {
        log.error(sqlEx2);
      }
      if (conn != null)
        try {
        cm.release(conn);
      } catch (Exception sqlEx2) {
        log.error(sqlEx2);
      }
      if (ex != null)
        throw ex;
    }

    // The reversed query runs only when the forward one kept no row.
    if (intersections.size() > 0)
      return intersections;

    // Try reversing the roads
    try {
      String intersectionSql =
          "select ROAD_ID_1, ROAD_SEGMENT_ID_1, ROAD_ID_2, INTS_LONG, INTS_LAT, HOUSE_NUMBER, SIDE from " +
          countryProfile.getIntersectionTableName() + " " +
          "where " +
          countryProfile.getPartitionKeyColumnName() +
          "=" + area.getDca() + " and " +
          "COUNTRY_CODE_2=? and " +
          "road_id_1 in (" + roadIds2 + ") and " +
          "road_id_2 in (" + roadIds + ")";
      // A fresh connection is taken, as the first one was released in the finally block above;
      // failures are wrapped the same way.
      conn = countryProfile.getConnection(cm);
      st = conn.prepareStatement(intersectionSql);
      st.setString(1, area.getCountryCode2());
      rs = st.executeQuery();
      while (rs.next()) {
        Intersection ix = new Intersection();
        ix.roadId1 = rs.getInt(1);
        ix.roadSegmentId = rs.getLong(2);
        ix.roadId2 = rs.getInt(3);
        ix.longitude = rs.getDouble(4);
        ix.latitude = rs.getDouble(5);
        ix.houseNumber = rs.getInt(6);
        ix.side = rs.getString(7);
        ix.area = area;

        boolean switchRoad = false;
        Road rd = getRoadById(roads1, ix.roadId1);
        if (rd == null) {
          rd = getRoadById(roads2, ix.roadId1);
          switchRoad = true;
        }
        ix.postalCode = rd.postalCode;
        ix.streetName1 = rd.streetName;
        ix.streetPrefix1 = rd.streetPrefix;
        ix.streetSuffix1 = rd.streetSuffix;
        ix.baseName1 = rd.baseName;
        ix.streetTypeBefore1 = rd.streetTypeBefore;
        ix.streetTypeAfter1 = rd.streetTypeAfter;
        ix.streetTypeAttached1 = rd.streetTypeAttached;
        ix.matchScore += rd.matchScore;

        if (switchRoad)
          rd = getRoadById(roads1, ix.roadId2);
        else
          rd = getRoadById(roads2, ix.roadId2);
        if (rd == null)
          continue;

        ix.postalCode = rd.postalCode;
        ix.streetName2 = rd.streetName;
        ix.streetPrefix2 = rd.streetPrefix;
        ix.streetSuffix2 = rd.streetSuffix;
        ix.baseName2 = rd.baseName;
        ix.streetTypeBefore2 = rd.streetTypeBefore;
        ix.streetTypeAfter2 = rd.streetTypeAfter;
        ix.streetTypeAttached2 = rd.streetTypeAttached;
        ix.matchScore += rd.matchScore;
        intersections.add(ix);
      }
    }
    catch (SQLException sqlEx) {
      ex = new GeocoderException();
      ex.subComponent = "Intersection.fetchIntersection 2";
      ex.severityLevel = 60;
      ex.description = sqlEx.getMessage();
    }
    catch (NullPointerException nex) {
      ex = new GeocoderException();
      ex.subComponent = "Intersection.fetchIntersection 2";
      ex.severityLevel = 60;
      ex.description = nex.getMessage();
    }
    catch (Exception gex) {
      ex = new GeocoderException();
      ex.subComponent = "Intersection.fetchIntersection 3";
      ex.severityLevel = 60;
      ex.description = gex.getMessage();
    }
    finally {
      if (rs != null)
        try {
        rs.close();
      } catch (Exception sqlEx2) {
        log.error(sqlEx2);
      }
      if (st != null)
        try {
        st.close();
      } catch (Exception sqlEx2) {
        log.error(sqlEx2);
      }
      if (conn != null)
        try {
        cm.release(conn);
      } catch (Exception sqlEx2) {
        log.error(sqlEx2);
      }
      if (ex != null)
        throw ex;
    }
    return intersections;
  }

  /**
   * Runs one three-way join per non-region area, pairing a road whose base name matches the
   * request's road 1 with one matching road 2 through the intersection table, within the same
   * municipality or settlement, partition and country. Each row becomes a candidate, filtered much
   * as fetchRoads filters roads and then graded against this request. The kept candidates from
   * both name orders and all areas are returned together, with failures wrapped as in fetchRoads.
   */
  private ArrayList fetchIntersection(ConnectionManager cm, ArrayList areas,
                                      int matchLevel, GeocoderConfig cfg,
      int preLen1, int preLen2) throws GeocoderException {

    GeocoderException ex = null;
    Connection conn = null;
    // Road table a holds road 1, b holds road 2 and c the intersection point; only the area column
    // bound to :1 differs between the two queries.
    String municipalitySql =
        "select INTS_LONG, INTS_LAT, HOUSE_NUMBER, SIDE, a.NAME, a.BASE_NAME, a.PREFIX, a.SUFFIX, a.STYPE_BEFORE, a.STYPE_AFTER, a.STYPE_ATTACHED, a.POSTAL_CODE, ROAD_SEGMENT_ID_1, b.NAME, b.BASE_NAME, b.PREFIX, b.SUFFIX, b.STYPE_BEFORE, b.STYPE_AFTER, b.STYPE_ATTACHED, b.SETTLEMENT_ID, b.MUNICIPALITY_ID from " +
        countryProfile.getRoadTableName() + " a, " +
        countryProfile.getRoadTableName() + " b, " +
        countryProfile.getIntersectionTableName() + " c " +
        "where a.municipality_id=b.municipality_id and a." +
        countryProfile.getPartitionKeyColumnName() + "=b." +
        countryProfile.getPartitionKeyColumnName() + " and " +
        "a.COUNTRY_CODE_2=b.COUNTRY_CODE_2 and a." +
        countryProfile.getPartitionKeyColumnName() + "=c." +
        countryProfile.getPartitionKeyColumnName() + " and " +
        "a.COUNTRY_CODE_2=c.COUNTRY_CODE_2 and a.municipality_id=:1 and " +
        "a." + countryProfile.getPartitionKeyColumnName() +
        "=:2 and a.COUNTRY_CODE_2=:3 and " +
        "a.base_name like :4 and b.base_name like :5 and " +
        "a.road_id=c.road_id_1 and b.road_id=c.road_id_2";

    String settlementSql =
        "select INTS_LONG, INTS_LAT, HOUSE_NUMBER, SIDE, a.NAME, a.BASE_NAME, a.PREFIX, a.SUFFIX, a.STYPE_BEFORE, a.STYPE_AFTER, a.STYPE_ATTACHED, a.POSTAL_CODE, ROAD_SEGMENT_ID_1, b.NAME, b.BASE_NAME, b.PREFIX, b.SUFFIX, b.STYPE_BEFORE, b.STYPE_AFTER, b.STYPE_ATTACHED, b.SETTLEMENT_ID, b.MUNICIPALITY_ID from " +
        countryProfile.getRoadTableName() + " a, " +
        countryProfile.getRoadTableName() + " b, " +
        countryProfile.getIntersectionTableName() + " c " +
        "where a.settlement_id=b.settlement_id and a." +
        countryProfile.getPartitionKeyColumnName() + "=b." +
        countryProfile.getPartitionKeyColumnName() + " and " +
        "a.COUNTRY_CODE_2=b.COUNTRY_CODE_2 and a." +
        countryProfile.getPartitionKeyColumnName() + "=c." +
        countryProfile.getPartitionKeyColumnName() + " and " +
        "a.COUNTRY_CODE_2=c.COUNTRY_CODE_2 and a.settlement_id=:1 and " +
        "a." + countryProfile.getPartitionKeyColumnName() +
        "=:2 and a.COUNTRY_CODE_2=:3 and " +
        "a.base_name like :4 and b.base_name like :5 and " +
        "a.road_id=c.road_id_1 and b.road_id=c.road_id_2";

    ArrayList intersections = new ArrayList();
    PreparedStatement ps = null;
    PreparedStatement municipalityPs = null;
    PreparedStatement settlementPs = null;

    ResultSet rs = null;
    try {
      conn = countryProfile.getConnection(cm);
      // The second pass exchanges every road-1 and road-2 field, and the prefix lengths, so the
      // join is also tried with the names in the other order. The fields are not swapped back, so
      // they stay exchanged after the method returns.
      for (int j = 0; j < 2; j++) {
        if (j == 1) {
          String tmp = name1;
          name1 = name2;
          name2 = tmp;
          tmp = baseName1;
          baseName1 = baseName2;
          baseName2 = tmp;
          tmp = streetName1;
          streetName1 = streetName2;
          streetName2 = tmp;
          tmp = streetTypeBefore1;
          streetTypeBefore1 = streetTypeBefore2;
          streetTypeBefore2 = tmp;
          tmp = streetTypeAfter1;
          streetTypeAfter1 = streetTypeAfter2;
          streetTypeAfter2 = tmp;
          tmp = streetSuffix1;
          streetSuffix1 = streetSuffix2;
          streetSuffix2 = tmp;
          tmp = streetPrefix1;
          streetPrefix1 = streetPrefix2;
          streetPrefix2 = tmp;
          tmp = streetFullPrefix1;
          streetFullPrefix1 = streetFullPrefix2;
          streetFullPrefix2 = tmp;
          tmp = streetTypeAttached1;
          streetTypeAttached1 = streetTypeAttached2;
          streetTypeAttached2 = tmp;
          int len = preLen1;
          preLen1 = preLen2;
          preLen2 = len;
        }
        for (int i = 0; i < areas.size(); i++) {
          AdminArea area = (AdminArea) areas.get(i);
          if (area.isRegion())
            continue;

          // As in fetchRoads, level 11 and above search a settlement's parent municipality, and
          // statements are prepared once and reused across areas and both passes.
          if (area.isMunicipality() || matchLevel >= 11) {
            if (municipalityPs == null)
              municipalityPs = conn.prepareStatement(municipalitySql);
            ps = municipalityPs;
          } else {
            if (settlementPs == null)
              settlementPs = conn.prepareStatement(settlementSql);
            ps = settlementPs;
          }

          if (area.isSettlement() &&
              matchLevel >= 11) {
            ps.setInt(1,
                area.getParentAreaId(countryProfile.getMunicipalityLevel()));
          }	else
            ps.setInt(1, area.getAreaId());

	  ps.setInt(2, area.getDca());
          ps.setString(3, area.getCountryCode2());
          // Exact levels bind the whole base names; fuzzy levels bind a prefix pattern covering
          // the folded prefix length plus cfg.fuzzyLeadingCharMatch characters. Example: limit 3,
          // base NORTH MAIN with preLen 5 binds NORTH MA%, while base ELM with preLen 0 binds ELM
          // as is.
          if (matchLevel <= 3) {
            ps.setString(4, baseName1);
            ps.setString(5, baseName2);
          } else {
            if (baseName1.length() <= cfg.fuzzyLeadingCharMatch + preLen1)
              ps.setString(4, baseName1);
            else
              ps.setString(4,
                           baseName1.substring(0,
                                               cfg.fuzzyLeadingCharMatch +
                                               preLen1) + "%");
            if (baseName2.length() <= cfg.fuzzyLeadingCharMatch + preLen2)
              ps.setString(5, baseName2);
            else
              ps.setString(5,
                           baseName2.substring(0,
                                               cfg.fuzzyLeadingCharMatch +
                                               preLen2) + "%");
          }

          rs = ps.executeQuery();
          while (rs.next()) {
            Intersection candidate = new Intersection();
            candidate.longitude = rs.getDouble(1);
            candidate.latitude = rs.getDouble(2);
            candidate.houseNumber = rs.getInt(3);
            candidate.side = rs.getString(4);

            candidate.streetName1 = rs.getString(5);
            candidate.baseName1 = rs.getString(6);
            candidate.streetPrefix1 = rs.getString(7);
            candidate.streetSuffix1 = rs.getString(8);
            candidate.streetTypeBefore1 = rs.getString(9);
            candidate.streetTypeAfter1 = rs.getString(10);
            candidate.streetTypeAttached1 = rs.getString(11);
            candidate.postalCode = rs.getString(12);
            candidate.roadSegmentId = rs.getLong(13);
            candidate.name2 = rs.getString(14);
            candidate.baseName2 = rs.getString(15);
            candidate.streetPrefix2 = rs.getString(16);
            candidate.streetSuffix2 = rs.getString(17);
            candidate.streetTypeBefore2 = rs.getString(18);
            candidate.streetTypeAfter2 = rs.getString(19);
            candidate.streetTypeAttached2 = rs.getString(20);
            candidate.settlementId = rs.getInt(21);
            candidate.municipalityId = rs.getInt(22);
            candidate.area = area;
            candidate.dca = area.dca;

            // Exact levels need both base names equal to the request's; the strictest levels also
            // need every street type present on the row to equal the request's.
            if ( (matchLevel < 4 &&
                  (!candidate.baseName1.equals(baseName1) ||
                   !candidate.baseName2.equals(baseName2))) ||
                (matchLevel < 2 &&
                 (candidate.streetTypeBefore1 != null &&
                  !candidate.streetTypeBefore1.equals(streetTypeBefore1) ||
                  candidate.streetTypeBefore2 != null &&
                  !candidate.streetTypeBefore2.equals(streetTypeBefore2))) ||
                (matchLevel < 2 &&
                 (candidate.streetTypeAfter1 != null &&
                  !candidate.streetTypeAfter1.equals(streetTypeAfter1) ||
                  candidate.streetTypeAfter2 != null &&
                  !candidate.streetTypeAfter2.equals(streetTypeAfter2))))
              continue;
            // Below level 4, a postal code given on the request must equal the row's.
            if (matchLevel < 4 && postalCode != null &&
                !candidate.postalCode.equals(postalCode))
              continue;
            // Fuzzy levels need both names to reach cfg.fuzzyStrDist and add the two scores; exact
            // levels use 200, the same as two exact names at 100 each. The candidate is then
            // graded against this request and dropped when its code exceeds matchLevel.
            if (matchLevel >= 4) {
              int f1 = Road.editDistance(candidate.baseName1, baseName1);
              int f2 = Road.editDistance(candidate.baseName2, baseName2);
              if (f1 < cfg.fuzzyStrDist || f2 < cfg.fuzzyStrDist)
                continue;
              candidate.stringScore = f1 + f2;
            } else
              candidate.stringScore = 200;
            candidate.setMatchCode(cfg, this);
            if (candidate.matchCode > matchLevel)
              continue;
            candidate.setMatchScore();
            intersections.add(candidate);
          }
        }
      }
    }
    catch (SQLException sqlEx) {
      ex = new GeocoderException();
      ex.subComponent = "Intersection.fetchIntersection2";
      ex.severityLevel = 60;
      ex.description = sqlEx.getMessage();
    }
    catch (NullPointerException nex) {
      ex = new GeocoderException();
      ex.subComponent = "Intersection.fetchIntersection2";
      ex.severityLevel = 60;
      ex.description = nex.getMessage();
    }
    catch (Exception gex) {
      ex = new GeocoderException();
      ex.subComponent = "Intersection.fetchIntersection2";
      ex.severityLevel = 60;
      ex.description = gex.getMessage();
    }
    finally {
      if (rs != null)
        try {
        rs.close();
      } catch (Exception sqlEx2) {
        log.error(sqlEx2);
      }
      if (municipalityPs != null)
        try {
        municipalityPs.close();
      } catch (Exception sqlEx2) {
        log.error(sqlEx2);
      }
      if (settlementPs != null)
        try {
        settlementPs.close();
      } catch (Exception sqlEx2) {
        log.error(sqlEx2);
      }
      if (conn != null)
        try {
        cm.release(conn);
      } catch (Exception sqlEx2) {
        log.error(sqlEx2);
      }
      if (ex != null)
        throw ex;
    }
    return intersections;
  }

  /**
   * Called on a candidate, with the request as the argument. The vector and code are stored on the
   * candidate. Each name letter needs both roads to agree, so a match on only one road earns
   * nothing.
   */
  private void setMatchCode(GeocoderConfig cfg, Intersection request) {
    // Starts from a fixed template and writes letters at positions 4 to 15; setMatchScore reads
    // positions 5, 6, 7, 8, 10 and 15.
    matchVector = new StringBuffer("???????????281C??");
    matchVector.setCharAt(4, '#');
    if (Road.stringsAreEqual(streetPrefix1, request.streetPrefix1) &&
        Road.stringsAreEqual(streetPrefix2, request.streetPrefix2))
      matchVector.setCharAt(5, 'E'); // streetPrefix
    if (Road.stringsAreEqual(baseName1, request.baseName1) &&
        Road.stringsAreEqual(baseName2, request.baseName2))
      matchVector.setCharAt(6, 'N'); // baseName
    if (Road.stringsAreEqual(streetSuffix1, request.streetSuffix1) &&
        Road.stringsAreEqual(streetSuffix2, request.streetSuffix2))
      matchVector.setCharAt(7, 'U'); // streetSuffix
    // T needs the before and after types of both roads to agree with the request's.
    if (Road.stringsAreEqual(streetTypeBefore1, request.streetTypeBefore1) &&
        Road.stringsAreEqual(streetTypeAfter1, request.streetTypeAfter1) &&
        Road.stringsAreEqual(streetTypeBefore2, request.streetTypeBefore2) &&
        Road.stringsAreEqual(streetTypeAfter2, request.streetTypeAfter2))
      matchVector.setCharAt(8, 'T'); // streetTypeBefore or streetTypeAfter
    // B is set for any municipality area, or for a settlement area whose id equals the row's
    // settlement id.
    if (area.isMunicipality() ||
        area.isSettlement() && area.areaId == settlementId)
      matchVector.setCharAt(10, 'B');
    // P is set when the request's postal code is empty or the candidate's code starts with it, so
    // a shorter request code matches any longer code that begins with it.
    if (Road.stringsAreEqual(request.postalCode, "") ||
        postalCode.startsWith(request.postalCode))
      matchVector.setCharAt(15, 'P');
    // Road.getMatchCode turns the vector into the code that resolve and the fetch methods compare
    // against 1 and matchLevel.
    matchCode = Road.getMatchCode(matchVector);
    return;
  }

  /**
   * Adds points for the letters setMatchCode set on top of what matchScore already holds, so it is
   * run once per fresh candidate. Example: B, P, N, E with U, and T give 200 + 100 + 400 + 100 +
   * 200 = 1000; without N, a string score of 150 earns 300 in place of 400, for 900.
   */
  private void setMatchScore() {

    if (matchVector.charAt(10) == 'B')
      matchScore += 200;
    if (matchVector.charAt(15) == 'P')
      matchScore += 100;
    if (matchVector.charAt(6) == 'N')
      matchScore += 400;
    else
      matchScore += 2 * stringScore;
    if (matchVector.charAt(5) == 'E' && matchVector.charAt(7) == 'U')
      matchScore += 100;
    if (matchVector.charAt(8) == 'T')
      matchScore += 200;

    return;
  }

}

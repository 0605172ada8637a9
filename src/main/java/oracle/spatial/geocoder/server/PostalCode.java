/*
 * Holds one postal code, either as a lookup request (code plus language) or as one row of the
 * country's postal code table, and turns it into output. resolve looks the request up in the
 * postal code cache or in the database, depending on the country profile, and returns row
 * instances whose region names are abbreviated through the address format. Each row instance can
 * then be turned into an output address with toAddress, or into a settlement or municipality area
 * with toArea. Both need countryProfile to be set, which the resolve paths do for every row they
 * build.
 */
package oracle.spatial.geocoder.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.parser.AddressFormat;
import oracle.spatial.geocoder.util.Logger;

/**
 * the postal code object.
 */
public class PostalCode {
  private static Logger log =
      Logger.getLogger("oracle.lbs.geocoder.server.AdminAreaTable");
  CountryProfile countryProfile = null;


  String postalCode = null;
  String settlementName = null;
  String municipalityName = null;
  String regionName = null;
  String languageCode = null;

  /**
   * Ids stay -1 on a lookup request, because only the row constructor fills them in.
   */
  int settlementId= -1;
  int municipalityId = -1;
  int regionId = -1;

  /**
   * 1000.0 lies outside any valid longitude or latitude in degrees, so it cannot be taken for a
   * real center.
   */
  double centerLongitude = 1000.0;
  double centerLatitude = 1000.0;
  long roadSegmentId = -1;
  String countryCode2 = null;
  int dca = 0;


  /**
  * Creates a postal code to be resolved.
  *
  * @param   countryProfile  the country profile.
  * @param   postalCode            the string containing the postal code.
  * @param   languageCode  the language code.
  */
  public PostalCode(CountryProfile countryProfile,
                          String postalCode, String languageCode
                          ) {
    this.countryProfile = countryProfile;
    this.postalCode = postalCode;
    this.languageCode = languageCode;
  }
  /**
  * Creates a postal code from a row of the postal code table.
  **/
   public PostalCode(String postalCode, String settlementName, String municipalityName,
                          String regionName, String languageCode,
                          int settlementId, int municipalityId, int regionId,
                          double centerLongitude, double centerLatitude,
                          long roadSegmentId, String countryCode2, int dca) {
    this.postalCode = postalCode;
    this.settlementName = settlementName;
    this.municipalityName = municipalityName;
    this.regionName = regionName;
    this.languageCode = languageCode;

    this.settlementId = settlementId;
    this.municipalityId = municipalityId;
    this.regionId = regionId;

    this.centerLongitude = centerLongitude;
    this.centerLatitude = centerLatitude;
    this.roadSegmentId = roadSegmentId;
    this.countryCode2 = countryCode2;
    this.dca = dca;

  }

  /**
   * Returns the settlement id if a settlement name is set,
   * otherwise the municipality id.
   */
  public int getAreaId(){
    if (Road.stringsAreEqual(null, settlementName))
      return municipalityId;
    else
      return settlementId ;
  }

  public GeocoderAddress toAddress(GeocoderConfig gc, GeocoderAddress inAddr) {
    GeocoderAddress res = new GeocoderAddress();
    res.id = inAddr.id;
    res.postalCode = postalCode;
    res.country = this.countryCode2;
    res.dca = dca;
    res.edgeId = roadSegmentId;
    res.side = 'L';
    // When the profile allows municipalities and the row names one, the settlement may move to the
    // sub-area. Otherwise the settlement alone is reported as the built-up area, even when it is
    // null.
    if (municipalityName != null&&
          countryProfile.municipalityIsAllowed()) {
        // The settlement becomes the built-up area only if the input gave no sub-area, the country
        // does not require a municipality and a settlement exists. In every other case the
        // municipality is the built-up area and the settlement, possibly null, is the sub-area.
        if (Road.stringsAreEqual(inAddr.subArea, null) &&
            !countryProfile.municipalityIsRequired() && settlementName != null) {
          res.builtUpArea = this.settlementName;
        } else {
          res.builtUpArea = municipalityName;
          res.subArea = this.settlementName;
        }
      } else {
        res.builtUpArea = this.settlementName;
    }

    res.order1 = regionName;
    res.coordinates = new double[2];
    res.coordinates[0] = centerLongitude;
    res.coordinates[1] =  centerLatitude;
    // The buffer is a fixed template. Only two positions change: 15 always gets 'P', and 10 gets
    // 'B' as decided below. Road.getMatchCode then derives the match code from the finished
    // buffer.
    res.errorMessage = new StringBuffer("???????????281C??");
    //match postal code
    res.errorMessage.setCharAt(15, 'P');
    //match built-up area
    if (inAddr.builtUpArea != null) {
      if (municipalityName != null && municipalityName.equalsIgnoreCase(inAddr.builtUpArea)) {
        res.errorMessage.setCharAt(10, 'B');
      } else if (settlementName != null && settlementName.equalsIgnoreCase(inAddr.builtUpArea)) {
        res.errorMessage.setCharAt(10, 'B');
      }
    } else {
      res.errorMessage.setCharAt(10, 'B');
    }
    res.matchCode = Road.getMatchCode(res.errorMessage);
    // reset the match mode to the default one at this match level
    res.matchMode = (Road.getMatchLevel(inAddr.matchMode) == 10)
    ? "DEFAULT" : inAddr.matchMode;
    return res;
  }

  /**
   * Builds a Settlement when a settlement name is present, otherwise a Municipality. Either way it
   * is filled with this row's ids, names, center, road segment and profile.
   */
  public AdminArea toArea () {
    AdminArea a = null;
    if (!Road.stringsAreEqual(settlementName, null)) {
      a = new Settlement(countryProfile, settlementName, 
          municipalityName, regionName);
         a.adminLevel = countryProfile.getSettlementLevel();
          a.areaId = settlementId;
          a.areaName = settlementName;
          a.realName = settlementName;
          a.centerLatitude = this.centerLatitude;
          a.centerLongitude = this.centerLongitude;
          a.countryCode2 = this.countryCode2;
          Settlement s = (Settlement)a;
          s.countryProfile = this.countryProfile;
          s.dca = dca;
          s.languageCode = languageCode;
          s.regionId = regionId;
          s.regionName = regionName;
          s.roadSegmentId = this.roadSegmentId;
          s.postalCode = postalCode;
          s.municipalityName = municipalityName;
          int municipalityLevel = countryProfile.getMunicipalityLevel();
          // The municipality id is stored in the parent slot matching the country's municipality
          // level. For a level outside 1 to 7, no parent slot is set.
          switch (municipalityLevel) {
              case 1:
                s.level1AreaId = this.municipalityId;
                break;
              case 2:
                s.level2AreaId = this.municipalityId;
                break;
              case 3:
                s.level3AreaId = this.municipalityId;
                break;
              case 4:
                s.level4AreaId = this.municipalityId;
                break;
              case 5:
                s.level5AreaId = this.municipalityId;
                break;
              case 6:
                s.level6AreaId = this.municipalityId;
                break;
              case 7:
                s.level7AreaId = this.municipalityId;
                break;
         }
    } else {
      a = new Municipality(countryProfile, municipalityName, regionName);
     a.adminLevel = countryProfile.getMunicipalityLevel();
      a.areaId = municipalityId;
      a.areaName = municipalityName;
      a.realName = municipalityName;
      a.centerLatitude = this.centerLatitude;
      a.centerLongitude = this.centerLongitude;
      a.countryCode2 = this.countryCode2;

      Municipality municipality = (Municipality)a;
      municipality.countryProfile = this.countryProfile;
      municipality.dca = this.dca;
      municipality.languageCode = languageCode;
      municipality.postalCode = this.postalCode;
      municipality.regionId = regionId;
      municipality.regionName = regionName;
      municipality.roadSegmentId = this.roadSegmentId;
    }

    return a;
}

  /**
   * Cached countries are served from the in-memory cache, all others by a query. Both paths return
   * null when nothing matches.
   */
  public ArrayList resolve(ConnectionManager connectionManager,
                       AddressFormat af) {
    if (countryProfile.postalCodeIsCached()) {
      return this.resolveInMemory(af);
    } else {
      return this.resolveInDB(connectionManager, af);
    }
  }

  /**
   * Try to resolve a postal code in memory.
   *
   * @return ArrayList of PostalCode instances.
   *         Null if no match.
   */
  private ArrayList resolveInMemory(AddressFormat af) {
    // A cache exists, read from cache. Region names are abbreviated as in resolveInDB.
    ArrayList list = countryProfile.
               getPostalCodeCache().getPostalCode(postalCode, languageCode);
    // The listed objects are the cache's own entries, so the abbreviated region name replaces the
    // full one on them for all later lookups as well.
    for (int i = 0; list != null && af != null && i < list.size(); i++) {
      PostalCode pc = (PostalCode)list.get(i);
      String regionAbbr = (pc.regionName == null) ? null : af.getRegionAbbr(pc.regionName);
      if (regionAbbr != null)
        pc.regionName = regionAbbr;
    }
    return list;
  }

  /**
   * Try to resolve a postal code in DB.
   *
   * @return ArrayList of PostalCode instances.
   *         Null if no match.
   */
  private ArrayList resolveInDB(ConnectionManager connectionManager,
                                   AddressFormat af) {
    Connection connection = null;
    PreparedStatement statement = null;
    ResultSet resultSet = null;
    String reloadSql = null;

    // The country code is written into the SQL text, and the postal code is bound as a parameter.
    reloadSql = (new StringBuffer()).append("select * from ").
    append(this.countryProfile.getPostalCodeTableName()).
    append(" WHERE COUNTRY_CODE_2 = ").
    append("'").append(countryProfile.getCountryCode2()).append("' and postal_code=?").
    toString();

    ArrayList list = new ArrayList(1);
    String regionAbbr = null;
    PostalCode pc = null;
    int index = 0;
    PostalCode tempResCode = null;
    try {
      connection = countryProfile.getConnection(connectionManager);
      statement = connection.prepareStatement(reloadSql);
      statement.setString(1, postalCode);
      resultSet = statement.executeQuery();
      while (resultSet.next()) {
        // Columns are read by position, so the table's column order must follow the order in the
        // trailing notes.
        pc = new PostalCode(
            resultSet.getString(1),//postal_code
            resultSet.getString(2),//settlement_name
            resultSet.getString(3),//municipality_name
            resultSet.getString(4),//region_name
            resultSet.getString(5),//lang_code

            resultSet.getInt(6),//settlement_id
            resultSet.getInt(7),//municipality_id
            resultSet.getInt(8), //region_id

            resultSet.getDouble(9), //center_longitude
            resultSet.getDouble(10), //center_latitude
            resultSet.getLong(11),//road_segment_id
            resultSet.getString(12), //country_code_2
            resultSet.getInt(13) //dca
            );
            // Row instances get the requesting profile so that toAddress and toArea can consult
            // it.
            pc.countryProfile = this.countryProfile;
            if ((af != null) && (pc.regionName != null)) {
              regionAbbr = af.getRegionAbbr(pc.regionName);
              if (regionAbbr != null) {
                pc.regionName = regionAbbr;
              }
            }
           list.add(pc);
         }
      } catch (SQLException ex) {
        // On an SQL error the rows read so far are kept. With none read, the method returns null
        // below.
        log.error(ex);
      } finally {
        if (resultSet != null) {
          try
          {
            resultSet.close();
          } catch (Exception ex1) {
            log.error(ex1);
          }
        }
        if (statement != null) {
          try {
            statement.close();
          } catch (Exception ex2) {
            log.error(ex2);
          }
        }
        // The connection is handed back to the manager rather than closed.
        if (connection != null) {
          try {
             connectionManager.release(connection);
          } catch (Exception ex3) {
           log.error(ex3);
          }
        }
      }
      // No rows at all, including after an SQL error, means no match.
      if (list.size() == 0) {
        return null;
      } else {
        ArrayList resArrList = new ArrayList(1);
        for (index = 0; index < list.size(); ++index) {
          tempResCode = (PostalCode)list.get(index);
          // A row is kept if its language equals the requested one, or if none was requested and
          // it is the country's primary language. For example, a request for "fr" against rows en,
          // fr, fr keeps the fr rows, and addToResult merges the two fr rows if they name the same
          // places.
          if (tempResCode.languageCode.equals(this.languageCode) ||
              (this.languageCode == null &&
               tempResCode.languageCode.equals(
                   countryProfile.getPrimaryLangCode()))) {
            this.addToResult(resArrList, tempResCode);
          }
        }
        // If no row passed the language filter, all rows are used instead, so a known postal code
        // never resolves to an empty list.
        if (resArrList.size() == 0) {
          for (index = 0; index < list.size(); ++index) {
            this.addToResult(resArrList, (PostalCode)list.get(index));
          }
        }
        return resArrList;
      }
    }

    /**
     * Skips a row whose municipality, settlement and region names equal those of a row already
     * taken. The first one wins, and insertion order is kept. The cache's version compares ids
     * instead of names.
     */
    private void addToResult(ArrayList result, PostalCode a) {
      PostalCode p2 = null;
      for (int j =0; j< result.size(); j++) {
        p2 = (PostalCode)result.get(j);
        if (Road.stringsAreEqual(p2.municipalityName, a.municipalityName) &&
            Road.stringsAreEqual(p2.settlementName, a.settlementName) &&
            Road.stringsAreEqual(p2.regionName, a.regionName)) {
          return;
        }
      }
      result.add(a);
    }
}

package oracle.spatial.geocoder.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.util.Logger;

/**
 *  The admin area at the region level of a country.
 *
 */
public class Region extends AdminArea {
   private static Logger log = Logger.getLogger("oracle.lbs.geocoder.server.Region");

  /* The Country Profile associated with this object.    */

  CountryProfile countryProfile = null;

   /**
    * Create an instance of region from the areaName.
    *
    * @param countryProfile the country profile to use for add admin areas.
    * @param areaName  the areaName of region.
    **/
  public Region(CountryProfile countryProfile, String areaName) {
    super();
    this.countryProfile = countryProfile;
    this.areaName = areaName;
  }

    /**
     * Create an instance of region from an admin area which
     * represents the region.
     * @param countryProfile the country profile to use for add admin areas.
     * @param a AdminArea
     **/
    public Region(CountryProfile countryProfile, AdminArea a) {
      super();
      copyFromArea(a);
      this.countryProfile = countryProfile;
    }

    /**
     * Create an instance of region with areaid.
     *
     * @param   countryProfile  the country profile.
     * @param   regionId  the area id of the region.
     * @param   dca  the dca.
     * @param   languageCode  the language code.
     */
    public Region(CountryProfile countryProfile, int regionId, int dca,
                      String languageCode) {
      super();
      this.countryProfile = countryProfile;
      this.areaId = regionId;
      this.dca = dca;
      this.languageCode = languageCode;
    }


    /**
     * Create a region output.
     *
     */
    public GeocoderAddress toAddress(GeocoderConfig gc, GeocoderAddress inAddress) {
      GeocoderAddress outAddr = new GeocoderAddress();
      outAddr.id = inAddress.id;
      outAddr.coordinates = new double[2];
      outAddr.coordinates[0] = this.centerLongitude;
      outAddr.coordinates[1] = this.centerLatitude;
      outAddr.edgeId = this.roadSegmentId;
      outAddr.country = this.countryCode2;
      outAddr.dca = dca;
      outAddr.side = 'L';
      outAddr.order1 = this.realName;
      outAddr.errorMessage = new StringBuffer("?????????????1C??");

      outAddr.matchCode = Road.getMatchCode(outAddr.errorMessage);
      // reset the match mode to the default one at this match level
      outAddr.matchMode = (Road.getMatchLevel(inAddress.matchMode) ==10)?
                              "DEFAULT": inAddress.matchMode;
      return outAddr;
    }

    /**
     * Always true, this area is a region.
     */
    public boolean isRegion() {
      return true;
    }

    /**
     * Return all regions matching area name or area id.
     * @param   connectionManager  the connection manager used when the regions are not cached.
     * @return  List of Region instances
     */
   public ArrayList resolve(ConnectionManager connectionManager) {
       ArrayList list = null;
       if (!((areaName !=null || areaId >=0 ) && countryProfile.regionIsAllowed())){
         return null;
       }
       // Now retrieve area from cache or from database.
       if (countryProfile.regionIsCached()) {
         list = resolveInMemory();
       } else {
         list = resolveInDB(connectionManager);
    }
       //remove duplicate entries first.
       if (list == null)
         return list;
       for (int i =0; i<list.size(); i++) {
         for (int j=i+1; j<list.size(); j++) {
            if (((AdminArea)list.get(i)).areaId ==
                ((AdminArea)list.get(j)).areaId) {
            list.remove(j);
            j--;
          }
        }
      }
       return list;
  }


  public int getRegionId() {
    return this.areaId;
 }

  /**
   * Resolve this Region object in memory using the admin cache.
   */
  private ArrayList resolveInMemory() {
    ArrayList aaArrList = null;
    AdminAreaCache aac = countryProfile.getAdminAreaCache();
    // Use the areaId, if the areaId exists.
    if (this.areaId>0) {
      AdminArea a = aac.getAreaById(dca, this.areaId, this.languageCode);
      if (a == null)
        return null;
      aaArrList = new ArrayList(1);
      aaArrList.add(new Region(countryProfile, a));
      return aaArrList;
    }
    int regionLevel = countryProfile.getRegionLevel();
    AdminArea[] results = aac.getAreaByName(areaName, regionLevel);
    if (results == null || results.length == 0) {
      return null;
    }
    //Create region from ADMIN_AREA object.
    ArrayList resArrList = new ArrayList(results.length);
    for (int i = 0; i < results.length; i++) {
      resArrList.add(new Region(countryProfile, results[i]));
    }
    return resArrList;
  }


   /**
    * One areaId may match one area record in case of multiple language
    * code. Just try the lang_code to match the languageCode of address.
    */
   private ArrayList resolveByIdInDB (ConnectionManager connectionManager) {
     Connection connection = null;
     Statement statement = null;
     ResultSet resultSet = null;
     String reloadSql = null;

     AdminArea aa = null;
     AdminArea tempAa = null;


     reloadSql = (new StringBuffer()).append("select * from ").
     append(countryProfile.getAreaTableName()).
     append(" WHERE area_id = ").
     append(this.areaId).toString();


     try {
       connection = countryProfile.getConnection(connectionManager);
       statement = connection.createStatement();
       resultSet = statement.executeQuery(reloadSql);
       while (resultSet.next()) {
         tempAa = new AdminArea(resultSet.getInt(1), //areaId
                                 resultSet.getString(2), //areaName
                                 resultSet.getString(18), //realName
                                 resultSet.getString(3), //countryCode2
                                 resultSet.getInt(4),//adminLevel
                                 resultSet.getLong(14), //roadSegmentId
                                 resultSet.getString(15), //code
                                 resultSet.getString(16), //langCode
                                 resultSet.getInt(17) //dca
                 );
         tempAa.setCenter(resultSet.getDouble(12), //centerX
                          resultSet.getDouble(13) //centerY
                         );
         tempAa.setParentAreaIds(resultSet.getInt(5),
                                 resultSet.getInt(6),
                                 resultSet.getInt(7),
                                 resultSet.getInt(8),
                                 resultSet.getInt(9),
                                 resultSet.getInt(10),
                                 resultSet.getInt(11));
         aa = tempAa;
         if (tempAa.getLangCode().equals(this.languageCode)) {
           break;
         }
       }
     } catch (SQLException ex) {
           ex.printStackTrace();
           log.error(ex);
     } finally {
          if (resultSet != null) {
            try {     resultSet.close();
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
          if (connection != null) {
            try {
                  connectionManager.release(connection);
            } catch (Exception ex3) {
             log.error(ex3);
            }
          }
        }
     if (aa == null)
       return null;
     ArrayList list = new ArrayList(1);
     list.add(new Region(countryProfile, aa));
     return list;
   }

   /**
    * Try to resolve an address in runtime database query.
    *
    * @return ArrayList specifying all matches found. Null if no match.
    */
   private ArrayList resolveInDB(ConnectionManager connectionManager) {
     if (this.areaId > 0) {
       return this.resolveByIdInDB(connectionManager);
     }
     Connection connection = null;
     PreparedStatement statement = null;
     ResultSet resultSet = null;
     String reloadSql = null;

     AdminArea tempAa = null;

     reloadSql = (new StringBuffer()).append("select * from ").
     append(countryProfile.getAreaTableName()).
     append(" WHERE COUNTRY_CODE_2 = ").
     append("'").append(countryProfile.getCountryCode2()).append("' and ").
     append("admin_level=").
     append(countryProfile.getRegionLevel()).
     append(" and area_name=?").toString();

     ArrayList arrList = new ArrayList();
     try {
       connection = countryProfile.getConnection(connectionManager);
       statement = connection.prepareStatement(reloadSql);
       statement.setString(1, areaName);
       resultSet = statement.executeQuery();
       while (resultSet.next()) {
         tempAa = new AdminArea(resultSet.getInt(1), //areaId
                                 resultSet.getString(2), //areaName
                                 resultSet.getString(18), //realName
                                 resultSet.getString(3), //countryCode2

                                 resultSet.getInt(4),//adminLevel

                                 resultSet.getInt(14), //roadSegmentId
                                 resultSet.getString(15), //code
                                 resultSet.getString(16), //langCode
                                 resultSet.getInt(17) //dca
                 );
         tempAa.setCenter(resultSet.getDouble(12), //centerX
                          resultSet.getDouble(13) //centerY
                         );
         tempAa.setParentAreaIds(resultSet.getInt(5),
                                 resultSet.getInt(6),
                                 resultSet.getInt(7),
                                 resultSet.getInt(8),
                                 resultSet.getInt(9),
                                 resultSet.getInt(10),
                                 resultSet.getInt(11));
         arrList.add(new Region(countryProfile, tempAa));
       }
     } catch (SQLException ex) {
       ex.printStackTrace();
       log.error(ex);
     } finally {
       if (resultSet != null) {
         try {
           resultSet.close();
          } catch (Exception ex1)
          {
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
       if (connection != null) {
         try {
           connectionManager.release(connection);
         } catch (Exception ex3) {
           log.error(ex3);
         }
       }
    }
     if (arrList.size() > 0) {
       return arrList;
     }
     return null;
   }
}

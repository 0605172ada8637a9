/*
 * Holds one administrative area: its id, stored and original names, language, admin level, parent
 * area ids for levels one to seven, center point, road segment, postal code, country code and dca.
 * The cache builds each instance with the constructor, then calls setCenter and setParentAreaIds.
 * toAddress turns an area into a geocoder result for a query address. The kind checks all answer
 * false here and resolve returns null, so they act as defaults.
 */
package oracle.spatial.geocoder.server;

import java.util.ArrayList;

import oracle.spatial.geocoder.common.GeocoderAddress;

public class AdminArea
{
  int areaId = -1;          // the id used by the area table
  String areaName;          // the name of this area
  String realName = null; // the original name of this area, can have upper cases/spaces etc.
  String languageCode;     // the language of the name
  int adminLevel;           // the admin level of this area
  /**
   * Ids of the enclosing areas, read back by getParentAreaId with levels 1 to 7.
   */
  int level1AreaId;
  int level2AreaId;
  int level3AreaId;
  int level4AreaId;
  int level5AreaId;
  int level6AreaId;
  int level7AreaId;

  double centerLongitude;
  double centerLatitude;
  long roadSegmentId;
  String postalCode;

  String countryCode2;
  int dca;

  public AdminArea()
  {
  }

  public AdminArea(int areaId, String name, String realName, String languageCode,
                   int level, long roadSegmentId, String postalCode, String countryCode, int dca )
  {
    this.areaId = areaId;
    this.areaName = name;
    this.realName = realName;
    this.languageCode = languageCode;
    this.adminLevel = level;

    this.roadSegmentId = roadSegmentId;
    this.postalCode = postalCode;
    this.countryCode2 = countryCode;
    this.dca = dca;
  }

  public void setParentAreaIds(int level1, int level2, int level3,
                               int level4, int level5, int level6, int level7)
  {
    this.level1AreaId = level1;
    this.level2AreaId = level2;
    this.level3AreaId = level3;
    this.level4AreaId = level4;
    this.level5AreaId = level5;
    this.level6AreaId = level6;
    this.level7AreaId = level7;
  }

  public void setCenter(double x, double y)
  {
    centerLongitude = x;
    centerLatitude = y;
  }

  public int getAreaId()
  {
    return (areaId);
  }

  public int getDca()
  {
    return (dca);
  }

  public String getCountryCode2()
  {
    return (countryCode2);
  }

  public String getLangCode()
  {
    return (this.languageCode);
  }

  public String getName()
  {
    return(areaName);
  }

  /**
   * Falls back to the stored name when no original name was given, so the result is null only when
   * both names are null.
   */
  public String getRealName()
  {
    if (realName == null)
      return(areaName);
    return(realName);
  }

  public int getAdminLevel()
  {
    return(adminLevel);
  }

  /**
   * Any level outside 1 to 7 yields 0 rather than an error.
   */
  public int getParentAreaId(int level)
  {
    switch(level)
    {
      case 1:
        return(level1AreaId);
      case 2:
        return(level2AreaId);
      case 3:
        return(level3AreaId);
      case 4:
        return(level4AreaId);
      case 5:
        return(level5AreaId);
      case 6:
        return(level6AreaId);
      case 7:
        return(level7AreaId);
    }

    return(0);
  }

  /**
   * Copies every field, including the center and the parent ids, from another area; the string
   * fields end up referring to the same objects.
   */
  public void copyFromArea(AdminArea area)
  {
    this.areaId = area.areaId;
    this.areaName = area.areaName; 
    this.realName = area.realName; 
    this.languageCode = area.languageCode;     
    this.adminLevel = area.adminLevel;          
    this.level1AreaId = area.level1AreaId;
    this.level2AreaId = area.level2AreaId;
    this.level3AreaId = area.level3AreaId;
    this.level4AreaId = area.level4AreaId;
    this.level5AreaId = area.level5AreaId;
    this.level6AreaId = area.level6AreaId;
    this.level7AreaId = area.level7AreaId;

    this.centerLongitude = area.centerLongitude;
    this.centerLatitude = area.centerLatitude;
    this.roadSegmentId = area.roadSegmentId;
    this.postalCode = area.postalCode;

    this.countryCode2 = area.countryCode2;
    this.dca = area.dca;
  }

  // Kind of area; all false for a plain AdminArea.
  public boolean isRegion()
  {
    return false;
  }
  
  public boolean isMunicipality()
  {
    return false;
  }
  
  public boolean isSettlement()
  {
    return false;
  }
  

  /**
   * Builds a new address from this area's original name (as order1), postal code, center and
   * country, keeping only the id of the input address.
   */
  public GeocoderAddress toAddress(GeocoderConfig config, GeocoderAddress inAddress)
  {
    GeocoderAddress address = new GeocoderAddress();

    address.id = inAddress.id;
    address.order1 = realName;
    address.postalCode = postalCode;
    address.coordinates = new double[2];
    address.coordinates[0] = centerLongitude;
    address.coordinates[1] = centerLatitude;
    address.edgeId = roadSegmentId;
    address.country = countryCode2;

    // A match mode that Road.getMatchLevel rates as 10 is replaced by DEFAULT; any other mode is
    // passed through unchanged.
    address.matchMode = (Road.getMatchLevel(inAddress.matchMode)==10)? "DEFAULT" : inAddress.matchMode;

    address.dca = this.dca;
    address.side = 'L';

    // The error message starts from a fixed template. Position 10 is always set to B, and position
    // 15 is set to P only when the postal code check below passes.
    address.errorMessage = new StringBuffer("???????????281C??");
    address.errorMessage.setCharAt( 10, 'B' );

    // postal code
    if (Road.stringsAreEqual(inAddress.postalCode, "") ||
        Road.stringsAreEqual(this.postalCode, inAddress.postalCode))
      address.errorMessage.setCharAt( 15, 'P' );

    // The match code is computed from the finished error message, so it must come after every
    // character change above.
    address.matchCode = Road.getMatchCode(address.errorMessage);

    return(address);
  }

  /**
   * Nothing is resolved at this level, so callers get null.
   */
  public ArrayList resolve(ConnectionManager conn)
  {
   return null;
  }
}

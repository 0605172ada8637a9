/*
 * Resolves a municipality given by name, by name plus region name, or by area id into Municipality
 * objects, and turns one of them into a GeocoderAddress. resolve is the entry point: it uses
 * resolveInMemory when the country profile caches municipalities and resolveInDB otherwise, and
 * resolveInDB hands positive ids to resolveByIdInDB. Each area found becomes a new Municipality
 * through the constructors that copy an AdminArea. When no region name is supplied, those
 * constructors fill regionName from the AdminAreaCache at the profile's region level. Both
 * database paths read the area table by column position, so the positions they use must stay in
 * step.
 */
package oracle.spatial.geocoder.server;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.util.Logger;

public class Municipality extends AdminArea
{
  private static Logger log = Logger.getLogger("oracle.lbs.geocoder.server.Municipality");

  CountryProfile countryProfile = null;
  /**
   * Used both as a filter during resolution and as order1 in toAddress. A non-null value enables
   * region filtering only when the profile also allows regions.
   */
  String regionName = null;
  int regionId = -1;

  /**
   * Query constructor for a lookup by name. The region name is stored as null whenever
   * Road.stringsAreEqual reports it equal to null, so the later regionName != null checks decide
   * whether region filtering runs.
   */
  public Municipality( CountryProfile countryProfile,
                       String areaName,
                       String regionName
                     )
  {
    this.countryProfile = countryProfile;
    this.areaName = areaName;
    if( Road.stringsAreEqual( regionName, null ) )
      this.regionName = null;
    else
      this.regionName = regionName;
  }
  
  /**
   * Query constructor for a lookup by name without a region; regionName stays null, so resolution
   * is by name only.
   */
  public Municipality( CountryProfile countryProfile,
                       String areaName
                     )
  {
    this.countryProfile = countryProfile;
    this.areaName = areaName;
  }
  
  /**
   * Builds a result from an area that has already been resolved. copyFromArea runs before the
   * region lookup, which passes this object's dca and languageCode to the cache. When the
   * profile's region level is positive, the region name is taken from the cache entry for the
   * area's parent id at that level, and stays null if the cache has no such entry.
   */
  public Municipality( CountryProfile countryProfile,
                       AdminArea area
                     )
  {
    copyFromArea( area );
    if( countryProfile.getRegionLevel() > 0 )
    {
      int regionId = area.getParentAreaId( countryProfile.getRegionLevel() );
      AdminArea region = countryProfile.getAdminAreaCache().getAreaById( dca, regionId, languageCode );
      if( region != null )
        this.regionName = region.getRealName();
    }
    this.countryProfile = countryProfile;
  }

  /**
   * An explicit region name is kept as given. When it counts as null, the name is looked up from
   * this object's own parent id at the region level, and left null when the profile's region level
   * is not positive.
   */
  public Municipality( CountryProfile countryProfile,
                       AdminArea area,
                       String regionName
                     )
  {
    copyFromArea( area );
    this.regionName = regionName;
    this.countryProfile = countryProfile;
    if( Road.stringsAreEqual(regionName, null ) )
    {
      if( countryProfile.getRegionLevel() > 0 )
      {
        int regId = getParentAreaId( countryProfile.getRegionLevel() );
        AdminArea region = countryProfile.getAdminAreaCache().getAreaById( dca, regId, languageCode );
        if( region != null )
          this.regionName = region.getRealName();
      }
      else
        this.regionName = null;
    }
    else
      this.regionName = regionName;
  }
 
  
  /**
   * Query constructor for a lookup by id. A positive areaId makes both resolve paths ignore name
   * and region, and dca and languageCode select the cache entry or the preferred row.
   */
  public Municipality( CountryProfile countryProfile,
                       int areaId,
                       int dca,
                       String languageCode
                     )
  {
    this.countryProfile = countryProfile;
    this.areaId = areaId;
    this.dca = dca;
    this.languageCode = languageCode;
  }
  
  public int getMunicipalityId()
  {
    return areaId;
  }
  
  public boolean isMunicipality()
  {
    return true;
  }
    
  /**
   * Builds an address located at the municipality's center point, copying only the id and the
   * match mode from the input. The side is fixed to 'L' and the region name goes to order1.
   */
  public GeocoderAddress toAddress( GeocoderConfig config,
                                    GeocoderAddress inAddress
                                  )
  {
    GeocoderAddress address = new GeocoderAddress();
    
    address.id = inAddress.id;
    address.postalCode = postalCode;
    address.coordinates = new double[2];
    address.coordinates[0] = centerLongitude;
    address.coordinates[1] = centerLatitude;
    address.edgeId = roadSegmentId;
    address.country = countryCode2;
    address.dca = dca;
    address.side = 'L';
    address.builtUpArea = realName;
    address.order1 = regionName;
    // The match vector starts from a fixed template. Character 10 is always set, and character 15
    // is set only when the input has an empty postal code or the same postal code as this
    // municipality; Road.getMatchCode then derives matchCode from the result.
    address.errorMessage = new StringBuffer( "???????????281C??" );
    address.errorMessage.setCharAt( 10, 'B');
    if( Road.stringsAreEqual( inAddress.postalCode, "" ) ||
        Road.stringsAreEqual( postalCode, inAddress.postalCode) )
      address.errorMessage.setCharAt( 15, 'P');
    
    address.matchCode = Road.getMatchCode( address.errorMessage );
    // An input match mode whose level Road.getMatchLevel reports as 10 is returned as DEFAULT; any
    // other mode is echoed unchanged.
    address.matchMode = (Road.getMatchLevel( inAddress.matchMode ) == 10)? "DEFAULT": inAddress.matchMode;
    return address;
  }
  
  public ArrayList resolve( ConnectionManager mgr
                          )
  {
    ArrayList municipalities = null;
    
    // With no name and a negative id there is nothing to search for, so null is returned before
    // any cache or database access.
    if( areaName == null && areaId < 0 )
      return null;
    
    if( countryProfile.municipalityIsCached() )
      municipalities = resolveInMemory();
    else
      municipalities = resolveInDB( mgr );
    
    if( municipalities == null )
      return null;
    
    //
    // some municipalities may be resolved multiple times
    // we get rid of the duplicates.
    //
    for( int i = 0; i < municipalities.size(); ++i )
    {
      for( int k = i + 1; k < municipalities.size(); ++k )
      {
        // Two entries count as duplicates only when both area id and dca agree, and the earlier
        // one is kept. After removing index k, k is stepped back so that the element shifted into
        // position k is still compared; for example, ids [5,5,5] shrink to [5] and not to [5,5].
        if( ((AdminArea)municipalities.get(i)).areaId == ((AdminArea)municipalities.get(k)).areaId &&
            ((AdminArea)municipalities.get(i)).dca    == ((AdminArea)municipalities.get(k)).dca )
        {
          municipalities.remove(k);
          k--;
        }
      }
    }
    
    // Can be an empty list, because resolveInDB returns one when no row matches or a query fails.
    return municipalities;
  }
  
  /**
   * Resolves against the AdminAreaCache. Returns null when a required lookup finds nothing, and
   * otherwise a list of new Municipality objects.
   */
  private ArrayList resolveInMemory()
  {
    ArrayList municipalities = null;
    AdminAreaCache cache = countryProfile.getAdminAreaCache();
    
    // A positive id bypasses name and region filtering and returns a single cache entry, or null
    // when the cache does not hold it.
    if( areaId > 0 )
    {
      AdminArea area = cache.getAreaById( dca, areaId, languageCode );
      if( area == null )
        return null;
      municipalities = new ArrayList(1);
      municipalities.add( new Municipality( countryProfile, area ) );
      
      return municipalities;
    }
    
    int regionLevel = countryProfile.getRegionLevel();
  
    if( regionName != null &&
        countryProfile.regionIsAllowed() )
    {
      // Regions and municipalities are each looked up by name at their own level. A municipality
      // is kept when its parent id at the region level equals a found region's id, and it is given
      // that region's real name. Results are grouped by region, in the order the regions were
      // found.
      AdminArea[] regions = cache.getAreaByName( regionName, countryProfile.getRegionLevel() );
      if( regions == null || regions.length == 0 )
        return null;
      
      //
      // Filter municipalities that belong to the resolved regions.
      //
      AdminArea[] tmpMunicipalities = cache.getAreaByName( areaName,
                                                         countryProfile.getMunicipalityLevel() );
      if( tmpMunicipalities == null || tmpMunicipalities.length == 0 )
        return null;           
      municipalities = new ArrayList( tmpMunicipalities.length );

      for( int i = 0; i < regions.length; ++i )
      {
        for( int k = 0; k < tmpMunicipalities.length; ++k )
        {
          if( regions[i].getAreaId() == tmpMunicipalities[k].getParentAreaId( regionLevel ) )
            municipalities.add( new Municipality( countryProfile,
                                           tmpMunicipalities[k],
                                           regions[i].getRealName() ) );
        }
      }
    }
    else
    {
      // resolve by name
      AdminArea[] tmpMunicipalities = cache.getAreaByName( areaName,
                                                         countryProfile.getMunicipalityLevel() );
      if( tmpMunicipalities == null || tmpMunicipalities.length == 0 )
        return null;           
      municipalities = new ArrayList( tmpMunicipalities.length );

      for( int i = 0; i < tmpMunicipalities.length; ++i )
        municipalities.add( new Municipality( countryProfile, tmpMunicipalities[i] ) );
    }
    
    return municipalities;
  }
  
  /**
   * Reads the area row with this object's areaId and wraps it in a one-element list, or returns
   * null when no row is read.
   */
  private ArrayList resolveByIdInDB( ConnectionManager mgr )
  {
    Connection dbConn = null;
    Statement stmt = null;
    ResultSet result = null;
    
    ArrayList municipalities = null;
    
    int regionLevel = countryProfile.getRegionLevel();
    municipalities = new ArrayList( 1 );
    
    AdminArea area = null;
    String sql = "select * from " + countryProfile.getAreaTableName() +
                 " WHERE area_id = " + areaId;
    try 
    {
      //
      // Connect to the database and retrieve
      // area information.
      //
      dbConn = countryProfile.getConnection( mgr );
      stmt = dbConn.createStatement();

      result = stmt.executeQuery( sql );
      // When several rows share the id, the loop stops at the first row in the requested language;
      // if none matches, the last row read is kept.
      while( result.next() )
      {                  
        // Column positions here must match those read in resolveInDB: column 1 is the area id, 12
        // and 13 are the center, and 5 to 11 are the parent area ids.
        area = new AdminArea( result.getInt( 1 ),
                                result.getString( 2 ),
                                result.getString(18),
                                result.getString( 3 ),
                                result.getInt( 4 ),
                                result.getLong( 14 ),
                                result.getString( 15 ),
                                result.getString( 16 ),
                                result.getInt( 17 ) );
        area.setCenter( result.getDouble( 12 ), result.getDouble( 13 ) );
        area.setParentAreaIds( result.getInt( 5 ),
                               result.getInt( 6 ),
                               result.getInt( 7 ),
                               result.getInt( 8 ),
                               result.getInt( 9 ),
                               result.getInt( 10 ),
                               result.getInt( 11 ) );
        // prefer the row in the requested language
        if( area.getLangCode().equals(languageCode) )
          break;
      }
    } 
    catch( SQLException ex ) 
    {
      // A database error is logged and not rethrown; with no row read, null is returned below.
      ex.printStackTrace();
      log.error( ex );
      
    } 
    finally 
    {
      if( result != null )  
      {
        try
        {
          result.close();
        }
        catch( Exception ex )
        {
          log.error( ex );
        }
      }
      
      if( stmt != null )  
      {
        try
        {
          stmt.close();
        }
        catch( Exception ex )
        {
          log.error( ex );
        }
      }
      
      if( dbConn != null )
      {
        try
        {
          mgr.release( dbConn );
        }
        catch( Exception ex )
        {
          log.error( ex );
        }
      }
    }
    
    // area stays null both when no row was read and when the query failed.
    if( area == null )
      return null;
    Municipality municipality = null;
    Region region = null;
    
    // With regions allowed, the region name comes from a Region built from this object's parent id
    // at the region level. Otherwise null is passed, and the three-argument constructor falls back
    // to its own cache lookup.
    if( countryProfile.regionIsAllowed() )
    {
      region = new Region( countryProfile, getParentAreaId( regionLevel ), dca, languageCode );           
      municipality = new Municipality( countryProfile, area, region.areaName );
    }
    else
      municipality = new Municipality( countryProfile, area, null );
    
    municipalities.add( municipality );
    
    return municipalities;
  }
  
  /**
   * Resolves by name through SQL on the area table and delegates positive ids to resolveByIdInDB.
   * Returns null only when region resolution finds no region; a failed query or a search with no
   * matching row gives an empty list.
   */
  private ArrayList resolveInDB( ConnectionManager mgr
                               )
  {
    if( areaId > 0 )
      return resolveByIdInDB( mgr );
    
    Connection dbConn = null;
    Statement stmt = null;
    ResultSet result = null;
    
    int regionLevel = countryProfile.getRegionLevel();
    int municipalityLevel = countryProfile.getMunicipalityLevel();
    String ctryCode2 = countryProfile.getCountryCode2();
    
    String sql = null;
    
    AdminArea area = null;
    Municipality municipality = null;
    
    if( regionName != null &&
        countryProfile.regionIsAllowed() )
    {
      // With cached regions, the region name is first resolved to ids through Region.resolve, and
      // the query filters on an IN list built from them; for example, ids 7 and 9 give (7,9).
      // Finding no region means no municipality can match, so null is returned before querying.
      if( countryProfile.regionIsCached() )
      {
        ArrayList regions = new Region( countryProfile, regionName ).resolve( mgr );
        String regionIds = "(";
        if( regions == null || regions.size() == 0 )
          return null;
        for( int k = 0; k < regions.size(); ++k )
        {
          if( k == 0 )
            regionIds = regionIds + ((Region)regions.get(k)).getRegionId();
          else
            regionIds = regionIds + "," + ((Region)regions.get(k)).getRegionId();
        }
        regionIds = regionIds + ")";
        
        sql = "select * from " + countryProfile.getAreaTableName() +
            " WHERE COUNTRY_CODE_2 = '" + ctryCode2 + "' and " +
            "admin_level=" + municipalityLevel + " and " +
            "area_name='" + Settlement.escapeSingleQuote( areaName ) + "' and " +
            "level" + regionLevel + "_area_id in " + regionIds;
      }
      else
      {
        // Without a region cache, the table is joined to itself. The municipality's parent at the
        // region level must then be an area of that level and country whose name equals
        // regionName.
        sql = "select a.* from " + countryProfile.getAreaTableName() + " a, " +
            countryProfile.getAreaTableName() + " b " + 
            " WHERE a.COUNTRY_CODE_2 = '" + ctryCode2 + "' and " +
            "a.admin_level=" + municipalityLevel + " and " +
            "a.area_name='" + Settlement.escapeSingleQuote( areaName ) + "' and " +
            "a.level" + regionLevel + "_area_id=b.area_id and " +
            "b.COUNTRY_CODE_2 = '" + ctryCode2 + "'" + " and " +
            "b.admin_level=" + regionLevel + " and " +
            "b.area_name='" + Settlement.escapeSingleQuote( regionName ) + "'";
      }
    }
    else
      sql = "select * from " + countryProfile.getAreaTableName() +
          " WHERE COUNTRY_CODE_2 = '" + ctryCode2 + "' and " +
          "admin_level=" + municipalityLevel + " and " +
          "area_name='" + Settlement.escapeSingleQuote( areaName ) + "'";

    ArrayList municipalities = new ArrayList();
    try 
    {
      //
      // Connect to the database and retrieve
      // area information.
      //
      dbConn = countryProfile.getConnection( mgr );
      stmt = dbConn.createStatement();

      result = stmt.executeQuery( sql );
      while( result.next() )
      {                  
        area = new AdminArea( result.getInt( 1 ),
                                result.getString( 2 ),
                                result.getString(18),
                                result.getString( 3 ),
                                result.getInt( 4 ),
                                result.getInt( 14 ),
                                result.getString( 15 ),
                                result.getString( 16 ),
                                result.getInt( 17) );
        area.setCenter( result.getDouble( 12 ), result.getDouble( 13 ) );
        area.setParentAreaIds( result.getInt( 5 ),
                               result.getInt( 6 ),
                               result.getInt( 7 ),
                               result.getInt( 8 ),
                               result.getInt( 9 ),
                               result.getInt( 10 ),
                               result.getInt( 11 ) );
        
        // When filtering by region, the given region name is passed on and kept. Otherwise the
        // two-argument constructor looks the name up from the cache.
        if( regionName != null &&
            countryProfile.regionIsAllowed() )
        {
          municipality = new Municipality( countryProfile, area, regionName );
        }
        else
          municipality = new Municipality( countryProfile, area );
        
        municipalities.add( municipality );
      }
    } 
    catch( SQLException ex ) 
    {
      ex.printStackTrace();
      log.error( ex );
      
    } 
    finally 
    {
      if( result != null )  
      {
        try
        {
          result.close();
        }
        catch( Exception ex )
        {
          log.error( ex );
        }
      }
      
      if( stmt != null )  
      {
        try
        {
          stmt.close();
        }
        catch( Exception ex )
        {
          log.error( ex );
        }
      }
      
      if( dbConn != null )
      {
        try
        {
          mgr.release( dbConn );
        }
        catch( Exception ex )
        {
          log.error( ex );
        }
      }
    }
    
    return municipalities;
  }
  
 }

/*
 * Searches the country's POI table for points of interest whose names match a requested name,
 * optionally limited to a list of settlement, municipality or region areas, and converts matches
 * to GeocoderAddress objects. A POI built from the request name, together with its postalCode
 * field, serves as the query. resolve calls fetchPoi, which runs one prepared query per area,
 * scores each row, drops repeats by POI id and by coordinates, and records a match vector through
 * setMatchCode. resolve then takes results from a Sorter and keeps those whose scores are close
 * enough to the first. toAddress maps a chosen result to an address.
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

public class POI 
{
  private static Logger log = Logger.getLogger("oracle.lbs.geocoder.server.AdminAreaTable");
  
  int poiId = -1;
  String poiName = null;
  String languageCode = null;
  String feutureCode = null;
  int houseNumber = -1;
  int roadSegmentId = -1;
  String streetName = null;
  String settlementName = null;
  String municipalityName = null;
  String realSettlementName = null;
  String regionName = null;
  String postalCode = null;
  
  String side = null;
  double longitude = 1000.0;
  double latitude = 1000.0;
  String countryCode = null;
  
  int dca;
  /**
   * A row scores 200 at fuzzy level 1, or twice Road.editDistance of the names at other levels. It
   * then gains 100 when the query has no postal code, or otherwise Road.editDistance of the two
   * postal codes.
   */
  int matchScore = 0;
  int matchCode = 0;
  StringBuffer matchVector = null;
  AdminArea area = null;
  
  CountryProfile countryProfile = null;
  
  /**
   * The score that a level-1 row reaches when the query has no postal code: 200 + 100.
   */
  static final int MAX_MATCH_SCORE = 300;
  
  public POI( CountryProfile countryProfile,
              String poiName
            )
  {
    this.countryProfile = countryProfile;
    this.poiName = poiName;
  }
    
  /**
   * Copies the id and country from the input and everything else from this result.
   */
  public GeocoderAddress toAddress( GeocoderAddress poiInAddr )
  {
    GeocoderAddress poiOutAddr = new GeocoderAddress();
    poiOutAddr.id = poiInAddr.id;
    poiOutAddr.name = poiName;
    poiOutAddr.country = poiInAddr.country;
    poiOutAddr.dca = dca;
    poiOutAddr.street = streetName;
    if( houseNumber > 0 )
      poiOutAddr.houseNumber = houseNumber + "";
    else
      poiOutAddr.houseNumber = "";
    poiOutAddr.edgeId = roadSegmentId;
    poiOutAddr.coordinates = new double[2];
    poiOutAddr.coordinates[0] = longitude;
    poiOutAddr.coordinates[1] = latitude;
    poiOutAddr.matchCode = matchCode;
    poiOutAddr.matchMode = (Road.getMatchLevel( poiInAddr.matchMode ) == 10)? "DEFAULT": poiInAddr.matchMode;
    poiOutAddr.errorMessage = matchVector;
    // populate the address fields...
    poiOutAddr.postalCode = postalCode;
    poiOutAddr.edgeId = roadSegmentId;
    if( side != null && side.length() > 0 )
      poiOutAddr.side = side.charAt( 0 );
    
    // The input's postal add-on and full postal code are kept only when the input's postal code
    // equals this POI's; otherwise the full postal code is simply this POI's postal code.
    if( Road.stringsAreEqual( poiInAddr.postalCode, poiOutAddr.postalCode ) )
    {
      poiOutAddr.postalAddonCode = poiInAddr.postalAddonCode;
      poiOutAddr.fullPostalCode = poiInAddr.fullPostalCode;
    }
    else
      poiOutAddr.fullPostalCode = poiOutAddr.postalCode;
    
    // When the profile treats settlements as cities and a municipality name exists, the settlement
    // becomes the sub-area and the municipality the built-up area; otherwise the settlement is the
    // built-up area.
    if( countryProfile.treatSettlementAsCity() &&
        !Road.stringsAreEqual( municipalityName, null ) )
    {
      poiOutAddr.subArea = settlementName;
      poiOutAddr.builtUpArea = municipalityName;
      poiOutAddr.order1 = regionName;
    }
    else
    {
      poiOutAddr.builtUpArea = settlementName;
      poiOutAddr.order1 = regionName;
    }
    
    return poiOutAddr;
  }
  
  /**
   * Returns at most maxResults POIs, or an empty list when nothing matched. The first POI taken
   * from the Sorter sets the reference score.
   */
  public ArrayList resolve( GeocoderConfig config,
                            ConnectionManager mgr,
                            ArrayList areas,
                            String matchMode,
                            int maxResults
                          ) throws GeocoderException
  {
    ArrayList poiGroup = null;

    poiGroup = fetchPoi( config, mgr, areas, Road.getMatchLevel( matchMode ) );
    
    Sorter groupSorter = new Sorter( poiGroup );
    if( !groupSorter.hasNext() )
      return new ArrayList( 0 );

    POI poi = (POI)groupSorter.getNext();
    int bestScore = poi.matchScore;

    ArrayList poiArr = new ArrayList(4);
    poiArr.add(poi);
    
    for( int i = 1; i < maxResults && groupSorter.hasNext(); ++i )
     {
       poi = (POI)groupSorter.getNext();

       // Stops at the first POI below a reference score of 300, or more than 50 below any other
       // reference score. For example, a reference of 280 keeps 230 but stops at 229, and a
       // reference of 300 stops at 299.
       if( bestScore == MAX_MATCH_SCORE && poi.matchScore < bestScore ||
           poi.matchScore < bestScore - 50
           )
         break;
       else
         poiArr.add( poi );
     }
  
    return poiArr;
  }
  
  /**
   * Runs the search and returns each POI kept after deduplication. Any exception becomes a
   * GeocoderException with severity 60, which is thrown after cleanup.
   */
  private ArrayList fetchPoi( GeocoderConfig config,
                              ConnectionManager mgr,
                              ArrayList areas,
                              int poiFuzzyLevel
                            ) throws GeocoderException
  {
    String poiTableName = countryProfile.getPOITableName();
    
    // Only this unfiltered query selects the partition key, as column 14, which supplies dca when
    // no area is given. The area queries take dca from the area instead.
    String sql = "select POI_ID, NAME, LANG_CODE, HOUSE_NUMBER, STREET_NAME, " +
                  "SETTLEMENT_NAME, MUNICIPALITY_NAME," +
                  "REGION_NAME, POSTAL_CODE, ROAD_SEGMENT_ID, SIDE, LOC_LONG, LOC_LAT, " +
                  countryProfile.getPartitionKeyColumnName() + " from " +
                  poiTableName + " where name like :1 and country_code_2 = :2";
      
    String sqlByLocation = "select POI_ID, NAME, LANG_CODE, HOUSE_NUMBER, STREET_NAME, " +
                  "SETTLEMENT_NAME, MUNICIPALITY_NAME," +
                  "REGION_NAME, POSTAL_CODE, ROAD_SEGMENT_ID, SIDE, LOC_LONG, LOC_LAT from " +
                  poiTableName + " where name like :1 and country_code_2 = :2 and " +
                  "settlement_id = :3";
    
    String sqlByMunicipality = "select POI_ID, NAME, LANG_CODE, HOUSE_NUMBER, STREET_NAME, " +
                  "SETTLEMENT_NAME, MUNICIPALITY_NAME," +
                  "REGION_NAME, POSTAL_CODE, ROAD_SEGMENT_ID, SIDE, LOC_LONG, LOC_LAT from " +
                  poiTableName + " where name like :1 and country_code_2 = :2 and " +
                  "municipality_id = :3";
                        
    String sqlByRegion =  "select POI_ID, NAME, LANG_CODE, HOUSE_NUMBER, STREET_NAME, " +
                  "SETTLEMENT_NAME, MUNICIPALITY_NAME," +
                  "REGION_NAME, POSTAL_CODE, ROAD_SEGMENT_ID, SIDE, LOC_LONG, LOC_LAT from " +
                  poiTableName + " where name like :1 and country_code_2 = :2 and " +
                  "region_id = :3";
                   
    Connection dbConn = null;
    PreparedStatement pstmt = null;
    PreparedStatement pstmtAll = null;
    PreparedStatement pstmtByArea = null;
    PreparedStatement pstmtByMunicipality = null;
    PreparedStatement pstmtByRegion = null;
    ResultSet result = null;
    
    GeocoderException geoEx = null;
    
    POI poi = null;
    
    ArrayList poiArr = new ArrayList();
    Hashtable hashtableByCoords = null;
    Hashtable hashtable = new Hashtable(5);
   
    int i = 0;
    try {
      dbConn = countryProfile.getConnection( mgr );
      
      // With null or empty areas, the body runs once with the unfiltered query. Otherwise it runs
      // once per area, using the statement for that area's kind; each statement is prepared on
      // first use and reused.
      while( ( areas == null || areas.size() == 0 ) && i < 1 ||
             i < areas.size() )
      {     
        AdminArea area = null;
        
        if( areas != null && areas.size() > 0 )
        {
          area = (AdminArea)areas.get( i );
          if( area.isSettlement() )
          {
            if( pstmtByArea == null )
              pstmtByArea = dbConn.prepareStatement( sqlByLocation );
            pstmt = pstmtByArea;
          }
          else if( area.isMunicipality() )
          {
            if( pstmtByMunicipality == null )
              pstmtByMunicipality = dbConn.prepareStatement( sqlByMunicipality );
            pstmt = pstmtByMunicipality;
          }
          else
          {
            if( pstmtByRegion == null )
              pstmtByRegion = dbConn.prepareStatement( sqlByRegion );
            pstmt = pstmtByRegion;
          }
        }
        else
        {
          if( pstmtAll == null )
            pstmtAll = dbConn.prepareStatement( sql );
          pstmt = pstmtAll;
        }
      
        // At level 1 the name is bound to LIKE as given. At other levels, its first
        // config.fuzzyLeadingCharMatch characters are bound with % appended: with a value of 3,
        // Museum becomes Mus%. Names shorter than that are bound unchanged.
        if( poiFuzzyLevel == 1 )
          pstmt.setString( 1, poiName );
        else if( poiName.length() < config.fuzzyLeadingCharMatch )
          pstmt.setString( 1, poiName );
        else
          pstmt.setString( 1, poiName.substring( 0, config.fuzzyLeadingCharMatch ) + "%" );
        
        pstmt.setString( 2, countryProfile.getCountryCode2() );
        if( area != null )
          pstmt.setInt( 3, area.getAreaId() );
      
        result = pstmt.executeQuery();
        // Coordinate deduplication restarts for each area query, while the id table in hashtable
        // spans all areas.
        hashtableByCoords = new Hashtable(10);
        while( result.next() )
        {
          poi = new POI( countryProfile, result.getString( 2 ) /* poi name */ );
          if( poiFuzzyLevel > 1 )
            poi.matchScore = Road.editDistance( poi.poiName, poiName ) * 2;
          else
            poi.matchScore = 200;
          
          // A row is kept when its score reaches twice config.fuzzyStrDist, or when its name
          // starts with the requested name.
          if( poi.matchScore >= config.fuzzyStrDist * 2 ||
              poi.poiName.startsWith( poiName ) )
          {
            poi.poiId = result.getInt( 1 /* poi id */ );
            // A POI id already seen, in this or an earlier area, is skipped, so the first
            // occurrence wins.
            if( hashtable.get( new Integer(poi.poiId) ) != null )
              continue;
            hashtable.put( new Integer(poi.poiId), poi );
            
            poi.languageCode = result.getString( 3 /* lang code */ );
            poi.houseNumber = result.getInt( 4 /* house number */ );
            poi.streetName = result.getString( 5/* street name */ );
            poi.settlementName = result.getString( 6 );
            poi.municipalityName = result.getString( 7 );
            poi.regionName = result.getString( 8 );
          
            poi.postalCode = result.getString( 9 /* postal code */ );
            poi.roadSegmentId = result.getInt( 10 /* road segment id */ );
            poi.side = result.getString( 11 /* side */ );
            poi.longitude       = result.getDouble( 12 /* longitude */ );
            poi.latitude        = result.getDouble( 13 /* latitude */ );
            
            poi.countryCode = countryProfile.getCountryCode2();
            if( area != null )
              poi.dca = area.dca;
            else
              poi.dca = result.getInt( 14 );

            poi.area = area;
          
            // postalCode here is the query object's field, because this method runs on the request
            // POI.
            if( Road.stringsAreEqual( postalCode, null ) )
              poi.matchScore += 100;
            else 
              poi.matchScore += Road.editDistance( poi.postalCode, postalCode );
          
            // Passes the request POI, so the match vector is built by comparing this row with its
            // name and postal code.
            poi.setMatchCode( config, this );
            //
            // Post process by location...
            //
            if( hashtableByCoords.get( poi.longitude + ":" + poi.latitude ) == null )
            {
              hashtableByCoords.put( poi.longitude + ":" + poi.latitude, poi );
              poiArr.add(poi);
            }
          }
        }
      
        // With null areas there is nothing to index, so the single pass ends here; an empty list
        // instead ends through the loop condition once i reaches 1.
        if( areas == null )
          break;
        ++i;
      }
    }
    catch( SQLException sqlEx )
    {
      geoEx = new GeocoderException();
      geoEx.subComponent = "POI.fetchPoi";
      geoEx.severityLevel = 60;
      geoEx.description = sqlEx.getMessage();
    }
    catch( NullPointerException npe )
    {
      geoEx = new GeocoderException();
      geoEx.subComponent = "POI.fetchPoi";
      geoEx.severityLevel = 60;
      geoEx.description = npe.getMessage();
    }
    catch( Exception ex )
    {
      geoEx = new GeocoderException();
      geoEx.subComponent = "POI.fetchPoi";
      geoEx.severityLevel = 60;
      geoEx.description = ex.getMessage();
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
      
      // close every statement that was prepared, not only the last one used
      PreparedStatement[] pstmts = { pstmtAll, pstmtByArea, pstmtByMunicipality, pstmtByRegion };
      for( int k = 0; k < pstmts.length; ++k )
      {
        if( pstmts[k] != null )  
        {
          try
          {
            pstmts[k].close();
          }
          catch( Exception ex )
          {
            log.error( ex );
          }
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
      // Thrown only after the statements and the connection have been released.
      if( geoEx != null )
        throw geoEx;
    }
    
    return poiArr;
  }
  
  /**
   * Fills matchVector from a fixed template and derives matchCode from it with Road.getMatchCode.
   * Character 15 is set when the request has an empty postal code or this POI's postal code starts
   * with the request's. Characters 4 to 8 are set only when the names are exactly equal.
   */
  private void setMatchCode( GeocoderConfig config, POI origin )
  {
    matchVector =  new StringBuffer( "???????????281C??" );
    matchVector.setCharAt(10, 'B');
    
    
    if( Road.stringsAreEqual( origin.postalCode, "" ) ||
      postalCode.startsWith( origin.postalCode ) )
    {
      matchVector.setCharAt(15, 'P');
    }
    
    if( poiName.equals(origin.poiName ) )
    {
      matchVector.setCharAt(4, '#');
      matchVector.setCharAt(5, 'E');
      matchVector.setCharAt(6, 'N');
      matchVector.setCharAt(8, 'T');
      matchVector.setCharAt(7, 'U');
    }
    matchCode = Road.getMatchCode( matchVector );
  }
}

/*
 * Turns a coordinate into a street address. reverseGeocode looks up the country profile, then
 * findRoad runs a nearest-neighbour spatial query for road segments near the point and builds a
 * Road for each row. For each road, setHouseNumber projects the point onto the road's polyline to
 * get the side and the fraction along it, and setHN interpolates a house number from those.
 * setAreaName then fetches the settlement, municipality and region names for the nearest road.
 * Every query borrows a connection through the profile and hands it back to the shared
 * ConnectionManager in a finally block.
 */
package oracle.spatial.geocoder.server;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.common.LBSException;
import oracle.spatial.geocoder.util.Logger;
import oracle.sql.ARRAY;

public class ReverseGeocoder {

  private static Logger log = 
    Logger.getLogger("oracle.spatial.geocoder.server.ReverseGeocoder");

  /**
   * Shared by both queries; each method returns its connection here instead of closing it.
   */
  ConnectionManager connectionManager;
  GeocoderConfig cfg;
  /**
   * Resolves a country value to the profile that supplies table names, the SRID, the language code
   * and area levels.
   */
  private CountryProfileList countryProfiles = null;

  public ReverseGeocoder(GeocoderConfig cfg) 
    throws GeocoderException {
    this.cfg = cfg;
    connectionManager = new ConnectionManager();
    countryProfiles = new CountryProfileList(this.cfg, connectionManager);
  }
  
  /**
   * Uses a fixed GeocoderConfig and wraps the given connection; the schema is passed on to the
   * profile list.
   */
  public ReverseGeocoder(Connection conn, String schema) throws GeocoderException {
    cfg = new GeocoderConfig(75, 4);
    connectionManager = new ConnectionManager(conn);
    countryProfiles = new CountryProfileList(cfg, connectionManager, schema);
  }
  
  public ArrayList getCountryList(){
    return null;
  }
  
  public ArrayList batchReverseGeocode(ArrayList coordList) throws LBSException{
    return null;
  }

  /**
   * Returns null when the country is missing, has no profile, or no road is found near the
   * coordinates. findRoad must run before setAreaName, because setAreaName reads the settlement
   * and municipality ids that findRoad stores on the Road.
   */
  public GeocoderAddress reverseGeocode(GeocoderAddress gcAddr) 
    throws  LBSException {
    if(gcAddr.country == null) {
	return null;
    }

    CountryProfile profile = countryProfiles.getCountryProfile(gcAddr.country);
    
    if(profile == null) {
	return null;
    }

    Road r = findRoad(profile, gcAddr);
    // no road segment found near the coordinates
    if(r == null) {
	return null;
    }
    setAreaName(profile, r);

    return r.toAddress(profile, gcAddr);
  }
  
  /**
   * Joins the area table up to three times: a for the settlement, b for the municipality, c for
   * the region. The b and c columns are selected only when the profile allows them, so result
   * column positions shift. With municipality disallowed and region allowed, the region name is
   * column 2, not 3. Failures are only logged, which leaves r.area unset.
   */
  private void setAreaName(CountryProfile profile, Road r) {
    int municipalityLevel = profile.getMunicipalityLevel();
    int regionLevel = profile.getRegionLevel();

    boolean treatSettlementAsCity = profile.treatSettlementAsCity();

    boolean municipalityIsAllowed = profile.municipalityIsAllowed();
    boolean regionIsAllowed = profile.regionIsAllowed();

    StringBuffer sqlBuf = new StringBuffer("select a.real_name ");

    if(municipalityIsAllowed) {
      sqlBuf.append(",b.real_name");
    }
    else {
      sqlBuf.append(" ");
    }
    
    if(regionIsAllowed) {
      sqlBuf.append(",c.real_name ");
    }
    else {
      sqlBuf.append(" ");
    }
    
    sqlBuf.append("from ")
	  .append(profile.getAreaTableName())
	  .append(" a ");

    if(municipalityIsAllowed) {
      sqlBuf.append(", ")
	    .append(profile.getAreaTableName())
	    .append(" b ");
    }
    else {
      sqlBuf.append(" ");
    }

    if(regionIsAllowed) {
      sqlBuf.append(", ")
	    .append(profile.getAreaTableName())
	    .append(" c ");
    }
    else {
      sqlBuf.append(" ");
    }

    sqlBuf.append("where a.area_id=");
    sqlBuf.append(r.settlementId);

    sqlBuf.append(" and a.lang_code='");
    sqlBuf.append(profile.getPrimaryLangCode());
    sqlBuf.append("' ");

    if(municipalityIsAllowed) {
      sqlBuf.append(" and b.area_id=");
      sqlBuf.append(r.municipalityId);
      sqlBuf.append(" and b.lang_code='");
      sqlBuf.append(profile.getPrimaryLangCode());
      sqlBuf.append("' ");
    }
    else {
      sqlBuf.append(" ");
    }

    // The region row is reached through a per-level column on the settlement row. With region
    // level 3 this emits a.level3_area_id=c.area_id.
    if(regionIsAllowed) {
      sqlBuf.append(" and a.level");
      sqlBuf.append(profile.getRegionLevel());
      sqlBuf.append("_area_id=c.area_id and c.lang_code='");
      sqlBuf.append(profile.getPrimaryLangCode())
	    .append("' ");
    }
    else {
      sqlBuf.append(" ");
    }

    // Limits the result to at most one row, so the loop below reads at most once.
    sqlBuf.append(" and rownum<2");

    String settlementName = null;
    String municipalityName = null;
    String regionName = null;

    Statement stmt = null;
    ResultSet rs = null;
    Connection conn = null;

    String sql_str = sqlBuf.toString();

    Road[] roads = new Road[10];
    double[] fds = new double[10];

    try {
      
      conn = profile.getConnection(connectionManager);
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql_str);

      while(rs.next()) {
	
	settlementName = rs.getString(1);

	if(municipalityIsAllowed) {
	  municipalityName = rs.getString(2);
	  if(regionIsAllowed) {
	    regionName = rs.getString(3);
	  }
	}
	else if(regionIsAllowed) {
	  regionName = rs.getString(2);
	}
      }

      // Built even when no row matched, in which case all three names are null.
      r.area = new Settlement(profile, 
			      settlementName, 
			      municipalityName, 
			      regionName);

      r.area.realName = settlementName;

    }
    catch(Exception e) {
      log.error(e);
    }
    finally {

      try{if(rs!=null) rs.close();}catch(Exception e){log.error(e);}
      try{if(stmt!=null) stmt.close();}catch(Exception e){log.error(e);}
      try{if(conn!=null) connectionManager.release(conn);}catch(Exception e){log.error(e);}
    }
  }
  

  /**
   * Asks SDO_NN for the 3 nearest segments, ordered by distance. It joins each segment to its road
   * row on road_id, the partition key and the primary language. Returns the nearest road, or null
   * when no row comes back. Any failure is held until the statement and connection are released,
   * then rethrown as an LBSException.
   */
  private Road findRoad(CountryProfile profile, GeocoderAddress gcAddr) 
    throws LBSException {

    StringBuffer sqlBuf = new StringBuffer();
    sqlBuf.append("select /*+ INDEX(a IDX")
	  .append(profile.getTableSuffix())
	  .append("_ROAD_GEOM) ")
	  .append("INDEX(b IDX")
	  .append(profile.getTableSuffix())
	  .append("_ROAD_ID) USE_NL(a b) */ ")
	  .append("a.road_segment_id, a.L_ADDR_FORMAT, a.R_ADDR_FORMAT,")
	  .append("a.L_ADDR_SCHEME, a.R_ADDR_SCHEME, a.L_START_HN, a.L_END_HN,")
	  .append("a.R_START_HN, a.R_END_HN, a.POSTAL_CODE, ")
	  .append(profile.getVersion().equals("0.1") ? "null, null, null, null, a." // no *_HN2 in 0.1
		  : "a.L_START_HN2, a.L_END_HN2, a.R_START_HN2, a.R_END_HN2, a.")
	  .append(profile.getPartitionKeyColumnName())
	  .append(", ")
	  .append("a.geometry.sdo_ordinates, b.name, b.SETTLEMENT_ID, b.MUNICIPALITY_ID, ")
	  .append("b.country_code_2, mdsys.SDO_NN_DISTANCE(1) dist ")
	  .append("from ")
	  .append(profile.getRoadSegmentTableName())
	  .append(" a, ")
	  .append(profile.getRoadTableName())
	  .append(" b ")
	  .append("where SDO_NN(a.geometry, mdsys.sdo_geometry(2001,")
	  .append(profile.getSrid())
	  .append(", mdsys.sdo_point_type(")
	  .append(gcAddr.coordinates[0])
	  .append(",")
	  .append(gcAddr.coordinates[1])
	  .append(",null), null, null), 'SDO_NUM_RES=")
	  .append(3)
	  .append("', 1)=")
	  .append("'TRUE' ")
	  .append(" and a.road_id=b.road_id")
	  .append(" and a.")
	  .append(profile.getPartitionKeyColumnName())
	  .append("=b.")
	  .append(profile.getPartitionKeyColumnName())
	  .append(" and b.lang_code='")
	  .append(profile.getPrimaryLangCode())
	  .append("' order by dist");

    Statement stmt = null;
    ResultSet rs = null;
    Connection conn = null;

    String sql_str = sqlBuf.toString();

    Road[] roads = new Road[10];
    double[] fds = new double[10];

    LBSException ex = null;

    try {
      
      conn = profile.getConnection(connectionManager);
      System.out.println(sql_str);
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql_str);
      int i=0;
      // Stops at whichever comes first, the end of the result set or ten rows.
      for(;i<roads.length && rs.next(); i++) {

	Road road = new Road(profile);
	road.segmentId = rs.getLong(1);
	road.leftAddressFormat = rs.getString(2);
	road.rightAddressFormat = rs.getString(3);
	road.leftAddressScheme = rs.getString(4);
	road.rightAddressScheme = rs.getString(5);
	road.leftStartHouseNumber = rs.getInt(6);
	road.leftEndHouseNumber = rs.getInt(7);
	road.rightStartHouseNumber = rs.getInt(8);
	road.rightEndHouseNumber = rs.getInt(9);
	road.postalCode = rs.getString(10);
	// Column 15 is the partition key column chosen by the profile.
	road.dca = rs.getInt(15);
	// The geometry ordinates arrive as a flat x,y,x,y list, which setHouseNumber reads in pairs.
	ARRAY tempAry = (ARRAY)rs.getArray(16);
	road.ordinates 
	= tempAry.getDoubleArray();
        road.streetName = rs.getString(17);
        road.settlementId = rs.getInt(18);
        road.municipalityId = rs.getInt(19);
        road.countryCode = rs.getString(20);
	road.matchVector = "";
	road.matchCode = 1;

	// Each candidate gets its own side, position and house number, not just the nearest one.
	setHouseNumber(road, 
		       gcAddr.coordinates[0], 
		       gcAddr.coordinates[1]);
	
	roads[i] = road;

	fds[i] = rs.getDouble(21);
	  
      }

    }
    catch(Exception e) {
      ex = new LBSException("Error in ReverseGeocoder", e);
      log.error(e);
    }
    finally {

      try{if(rs!=null) rs.close();}catch(Exception e){log.error(e);}
      try{if(stmt!=null) stmt.close();}catch(Exception e){log.error(e);}
      try{if(conn!=null) connectionManager.release(conn);}catch(Exception e){log.error(e);}

      if(ex != null) {
	throw ex;
      }
    }

    // Row 0 is the smallest distance because the query orders by dist.
    return roads[0];
  }

  /**
   * Reports whether point (tl0, tl1) lies left of the segment directed from (ord0, ord1) to
   * (ordn0, ordn1). It starts from left and flips once for each condition that holds. Example:
   * segment (0,0)→(2,2) with point (2,0). The line's y at x=2 is 2, which is above the point, so
   * it flips to right. The segment runs toward larger x, so there is no second flip, and the
   * result is right. A point exactly on the line counts as left.
   */
  private boolean isOnLeftSide(double ord0, double ord1, 
			       double ordn0, double ordn1, 
			       double tl0, double tl1) 
  {
      boolean isL = true;
      
      if( ord0 == ordn0 ){
	  if( tl0 > ord0 )
	      isL = !isL;
	  
	  if( ord1 > ordn1 )
	      isL = !isL;
      }
      
      else if( ord1 == ordn1 ){
	  if(tl1 < ord1)
	      isL = !isL;
	  if( ord0 > ordn0 )
	      isL = !isL;
      }
      
      else{
	  double y = ((ord1 - ordn1) / (ord0 - ordn0))*tl0 + (ordn0*ord1 - ord0*ordn1)/(ordn0 - ord0);
	  if( y > tl1 )
	      isL = !isL;
	  
	  if(ord0 > ordn0)
	      isL = !isL;
      }
      return isL;
  }

  /**
   * Walks the polyline to find the point on it closest to (pointX, pointY). lineLength adds up
   * segment lengths, so after the loop it is the whole line length; distAlongLine is the distance
   * along the line to the closest point. road.ordinates must hold at least four values, since
   * indexes 0 to 3 are read before the loop.
   */
  private void setHouseNumber(Road road, double pointX, double pointY) {
      double lineLength = 0.0;
      double distAlongLine = 0.0;
      double minDist = 0.0;
      
      double tempX;
      double tempY;
      
      double startLong = road.ordinates[0]; 
      double startLat = road.ordinates[1]; 
      double nearestX = startLong;
      double nearestY = startLat;
      boolean exactHitFound = false;
      
      // The first vertex is the starting best candidate; later loop steps test only each segment's
      // end vertex.
      minDist = Math.sqrt(((startLong - pointX)*(startLong - pointX)) + ((startLat - pointY) * (startLat - pointY)));

      boolean isL = isOnLeftSide( startLong, startLat, road.ordinates[2], road.ordinates[3],
				  pointX, pointY);
      
      // Index of the next vertex's x value; it advances by two per segment.
      int counter = 2;
      
      // A point on the first vertex skips the loop, leaving lineLength and distAlongLine at 0.
      if(minDist > 0.0) {
	while (counter < road.ordinates.length){
	    
	  tempX = startLong;
	  tempY = startLat;
	  startLong = road.ordinates[counter];
	  startLat = road.ordinates[counter+1];
	  
	  // The segment's length is added before the segment is tested. Nearest points inside the
	  // segment therefore subtract their distance back from the segment end. Example: segment
	  // (0,0)→(0,4) and point (1,1) give lineLength 4 and distAlongLine 4−3=1.
	  lineLength += Math.sqrt(((startLong - tempX) * (startLong - tempX)) + ((startLat - tempY) * (startLat - tempY)));
	  
	  // Once an exact hit gives distance 0, every later segment is skipped, but lineLength still
	  // grows to the full length.
	  if(minDist == 0)
	      exactHitFound= true;
	  
	  // skip zero-length segments
	  if(exactHitFound == false && (startLong != tempX || startLat != tempY)){
	    if(startLong == tempX) {
	      if( startLat <= pointY && tempY >= pointY 
		  || startLat >= pointY && tempY <= pointY) {
		double new_dist = Math.abs(pointX - startLong);
		if(new_dist < minDist) {
		    minDist = new_dist; 
		    nearestX = startLong; 
		    nearestY = pointY; 
		   
		    distAlongLine = lineLength - Math.abs(startLat - pointY);
		    isL = isOnLeftSide( tempX, tempY, startLong, startLat, pointX, pointY);
		}
	      }
	      else{
		double new_dist = Math.sqrt(((startLong - pointX)*(startLong - pointX)) + ((startLat - pointY) * (startLat - pointY)));
		if(new_dist < minDist) {
		    minDist = new_dist; 
		    nearestX = startLong; 
		    nearestY = startLat;  
		    distAlongLine = lineLength; 
		    isL = isOnLeftSide( tempX, tempY, startLong, startLat, pointX, pointY);
		}
	      }
	    }
	    else if(startLat == tempY){
	      if( startLong <= pointX && tempX >= pointX 
		  || startLong >= pointX && tempX <= pointX) {
		double new_dist = Math.abs(pointY - startLat);
		if(new_dist < minDist) {
		    minDist = new_dist; 
		    nearestX = pointX; 
		    nearestY = startLat; 
		   
		    distAlongLine = lineLength - Math.abs(startLong - pointX);
		    isL = isOnLeftSide( tempX, tempY, startLong, startLat, pointX, pointY);
		}
	      }
	      else{
		double new_dist = Math.sqrt(((startLong - pointX)*(startLong - pointX)) + ((startLat - pointY) * (startLat - pointY)));
		if(new_dist < minDist) {
		    minDist = new_dist; 
		    nearestX = startLong; 
		    nearestY = startLat; 
		    distAlongLine = lineLength; isL = 
		       isOnLeftSide( tempX, tempY, startLong, startLat, 
				     pointX, pointY);
		}
	      }
	    }
	    else {
	      // foot of the perpendicular from the point onto the segment's line
	      double slope = (startLat-tempY)/(startLong - tempX);
	      double yC = (startLong * tempY - tempX * startLat)/(startLong - tempX);
	      double tmpX = ((pointY + pointX * (startLong - tempX ) / (startLat - tempY)) - yC)/(slope - ((tempX - startLong)/(startLat - tempY)));
	      double tmpY = slope * tmpX + yC;
		
	      // The foot counts only if its x lies between the segment ends; otherwise the segment's
	      // end vertex is the candidate.
	      if( tmpX <= tempX && tmpX >= startLong || 
		  tmpX >= tempX && tmpX <= startLong ){
		double new_dist = Math.sqrt(((tmpX - pointX)*(tmpX - pointX)) + ((tmpY - pointY) * (tmpY - pointY)));
		if(new_dist < minDist) {
		  minDist = new_dist; 
		  nearestX = tmpX; 
		  nearestY = tmpY; 
		  distAlongLine = lineLength - Math.sqrt(((startLong - tmpX) * (startLong - tmpX)) + ((startLat - tmpY)*(startLat - tmpY)));
		  isL = isOnLeftSide( tempX, tempY, startLong, startLat, pointX, pointY);
		}
	      }
	      else {
		double new_dist = Math.sqrt(((startLong - pointX)*(startLong - pointX)) + ((startLat - pointY) * (startLat - pointY)));
		if(new_dist < minDist) {
		    minDist = new_dist; 
		    nearestX = startLong; 
		    nearestY = startLat; 
		    distAlongLine = lineLength; 
		    isL = 
		       isOnLeftSide( tempX, tempY, startLong, startLat, 
				     pointX, pointY);
		}
	      }
	    }
	  }
	  counter += 2;
	}
      }
      
      // A point nearest the first vertex keeps distAlongLine at 0. This branch also covers the
      // no-loop case, where lineLength is 0 and the division would give NaN.
      if(distAlongLine == 0.0) 
	  road.percent = 0.0;
      else
	  road.percent = distAlongLine / lineLength;

      road.side = isL ? 'L' : 'R';
      road.locLongitude = nearestX;
      road.locLatitude = nearestY;

      setHN(road, minDist);

  }

  /**
   * Interpolates the house number on the chosen side's range. A point lying exactly on the line
   * has no clear side, so the left side is used if it has a scheme, then the right; with neither,
   * houseNumber is left untouched. Example: range 100 to 120 at percent 0.3 gives 106, with the
   * cast truncating any fraction.
   */
  private void setHN(Road road, double minDist) {
    if(minDist == 0.0)
    {
      if( road.leftAddressScheme != null )
	road.side = 'L';
      else if( road.rightAddressScheme != null)
	road.side = 'R';
      else
	return;
    }
    
    int startHouseNumber = 0;
    int endHouseNumber = 0; 
    String addressScheme = null;
    String addressFormat = null;
    if (road.side == 'L')
    {
      
      startHouseNumber = road.leftStartHouseNumber;
      endHouseNumber = road.leftEndHouseNumber;
      addressScheme = road.leftAddressScheme;
      addressFormat = road.leftAddressFormat;
    }
    else
    {
      
      startHouseNumber = road.rightStartHouseNumber;
      endHouseNumber = road.rightEndHouseNumber;
      addressScheme = road.rightAddressScheme;
      addressFormat = road.rightAddressFormat;
    }
    
    // A side without an address scheme gets no house number.
    if( addressScheme == null )
      return;
    
    int houseNumber = (int)(startHouseNumber 
      + (endHouseNumber - startHouseNumber) * road.percent);
    
    // Under scheme O, an even result is moved up to the next odd number. If that passes both range
    // ends, it steps back by two. Example: range 1 to 10 at percent 1 gives 10, which becomes 11
    // and then 9.
    if( addressScheme.equals("O") )
      {
	
	if( houseNumber % 2 == 0 )
	  {
	    houseNumber++;
	    if( houseNumber > startHouseNumber && houseNumber > endHouseNumber )
	      houseNumber -= 2;
	  }
      }
    else if( addressScheme.equals("E") )
      {
	
	if( houseNumber % 2 != 0 )
	  {
	    houseNumber++;
	    if( houseNumber > startHouseNumber && houseNumber > endHouseNumber )
	      houseNumber -= 2;
	  }
      }
    road.houseNumber = houseNumber;

  }
}

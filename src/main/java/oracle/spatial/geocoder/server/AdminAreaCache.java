/*
 * Loads the areas of one country, up to the profile's cached admin level, into memory and answers
 * lookups by id and by name. The constructor counts the matching rows, and loadAdminArea then
 * reads them into an array sorted by name and a table keyed by dca, area id and language.
 * getAreaByName binary-searches the array and gathers the neighbouring duplicates; getAreaById and
 * getParentArea use the table. isValid turns false if either query fails.
 */
package oracle.spatial.geocoder.server;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

import oracle.spatial.geocoder.util.Logger;

public class AdminAreaCache
{
  private static Logger log
    = Logger.getLogger( "oracle.spatial.geocoder.server.AdminAreaCache" );

  /**
   * Row count from the count query; it sizes the array and bounds the name search.
   */
  int areaNumber = 0;

  boolean isValid = true;

  /**
   * Kept in area_name order by the load query, which the binary search in getAreaByName depends
   * on.
   */
  AdminArea[] areaArray = null;
  /**
   * Keys have the form dca:areaId:langCode, the same string that getAreaById builds.
   */
  Hashtable areaIdHash = null;
  CountryProfile countryProfile = null;

  public AdminAreaCache(Connection conn,
                        CountryProfile country)
  {
    String queryString;
    Statement stmt = null;
    ResultSet rset = null;

    countryProfile = country;

    // Uses the same country and level filter as the load query in loadAdminArea, so the array is
    // sized for the rows that query returns.
    queryString = "select count(1) from " + country.getAreaTableName() +
                  " WHERE country_code_2 = '" + country.getCountryCode2() +
                  "' and admin_level<=" + country.getCachedAdminAreaLevel();

    try
    {
      stmt = conn.createStatement();
      rset = stmt.executeQuery(queryString);
      if (rset.next())
        areaNumber = rset.getInt(1);
    }
    catch (SQLException e)
    {
      log.error(e);
      log.error(queryString);
      isValid = false;
    }
    finally
    {
      if (rset != null)
      {
        try
        {
          rset.close();
          rset = null;
        }
        catch(Exception ex )
        {
          log.error(ex);
        }    
      }     

      if (stmt != null)
      {
        try
        {
          stmt.close();
          stmt = null;
        }
        catch(Exception ex )
        {
          log.error(ex);
        }    
      }     
    }

    // Runs even when the count failed; a zero count makes the load return at once and leaves the
    // cache empty (and, after a failure, not valid).
    loadAdminArea( conn );
  }

  void loadAdminArea( Connection conn )
  {
    String queryString;
    Statement stmt = null;
    ResultSet rset = null;
    AdminArea area;

    // Nothing is loaded when the count was zero or failed. areaArray and areaIdHash then stay
    // null, so every lookup returns null.
    if (areaNumber <= 0)
      return;

    areaArray = new AdminArea[areaNumber];
    areaIdHash = new Hashtable(areaNumber);

    queryString = "select * from " + countryProfile.getAreaTableName() +
                  " WHERE country_code_2 = '" + countryProfile.getCountryCode2() +
                  "' and admin_level<=" + countryProfile.getCachedAdminAreaLevel() +
                  " order by area_name";

    try
    {
      stmt = conn.createStatement();
      rset = stmt.executeQuery(queryString);

      int i=0;

      while (rset.next())
      {
        // Columns by position: 1 id, 2 name, 18 original name, 3 language, 4 admin level, 14 road
        // segment, 15 postal code, 16 country code, 17 dca. Columns 12 and 13 give the center, and
        // 5 to 11 give the parent ids for levels 1 to 7.
        area = new AdminArea( rset.getInt(1),
                              rset.getString(2),
                              rset.getString(18),
                              rset.getString(3),
                              rset.getInt(4),
                              rset.getLong(14),
                              rset.getString(15),
                              rset.getString(16),
                              rset.getInt(17) );

        area.setCenter(rset.getDouble(12), rset.getDouble(13));
        area.setParentAreaIds( rset.getInt(5),
                               rset.getInt(6),
                               rset.getInt(7),
                               rset.getInt(8),
                               rset.getInt(9),
                               rset.getInt(10),
                               rset.getInt(11) );

        areaArray[i] = area;
        // A later row with an equal key replaces the earlier one in the table, but both stay in
        // the array.
        areaIdHash.put( area.getDca() + ":" + area.getAreaId() + ":" +area.getLangCode(), area );
        i++;
      }

    }
    catch (SQLException e)
    {
      log.error(e);
      log.error(queryString);
      // A zero count makes getAreaByName return null, but the id table keeps whatever rows were
      // loaded before the failure; the cache is not valid, so lookups go to the database.
      areaNumber = 0;
      isValid = false;
    }
    finally
    {
      if (rset != null)
      {
        try
        {
          rset.close();
          rset = null;
        }
        catch(Exception ex )
        {
          log.error(ex);
        }
      }

      if (stmt != null)
      {
        try
        {
          stmt.close();
          stmt = null;
        }
        catch(Exception ex )
        {
          log.error(ex);
        }
      }
    }
  }

  public AdminArea getAreaById( int dca, int areaId, String langCode )
  {
    if( areaIdHash != null )
    {
      return( (AdminArea)areaIdHash.get(dca + ":" + areaId + ":" + langCode) );
    }
    return( null );
  }

  /**
   * Looks the parent up in the area's own language first. If that fails and the languages differ,
   * it tries the country's primary language. A level outside 1 to 7 asks for id 0.
   */
  public AdminArea getParentArea( AdminArea area, int level )
  {
    AdminArea parentArea = getAreaById(area.getDca(),
                                                     area.getParentAreaId(level), 
                                                     area.getLangCode() );
    
    if (parentArea == null && !area.getLangCode().equals(countryProfile.getPrimaryLangCode()))
    {
      parentArea = getAreaById(area.getDca(),
                               area.getParentAreaId(level),
                               countryProfile.getPrimaryLangCode() );
    }
    return(parentArea);
  }

  public AdminArea[] getAreaByName( String name )
  {
    return getAreaByName(name, -1);
  }


  // All areas with the given name. An adminLevel <= 0 means no level filter;
  // if no area has the given admin level, an empty array is returned.
  public AdminArea[] getAreaByName( String name, int adminLevel )
  {
    int low, high, mid;
    int cmp;
    boolean found = false;

    // Null means there is no cache or no name. It differs from the empty array returned when names
    // match but no level does.
    if (areaNumber <= 0 || name == null || areaArray == null)
      return null;

    low = 0;
    high = areaNumber-1;
    mid = (low + high)/2;

    // check the two ends
    cmp = areaArray[low].getName().compareTo(name);
    if (cmp > 0)
      return null;
    else if (cmp == 0)
    {
      found = true;
      mid = low;
    }

    cmp = areaArray[high].getName().compareTo(name);
    if (cmp < 0)
      return null;
    else if (cmp == 0)
    {
      found = true;
      mid = high;
    }

    // now cut in the middle
    while (!found && low < high-1)
    {
      mid = (low + high)/2;
      cmp = areaArray[mid].getName().compareTo(name);

      if (cmp == 0)
      {
        found = true;
        break;
      }
      if (cmp < 0) low = mid; else high = mid;
    }

    if (!found)
      return null;


    // OK. See how many repeated names in this cache.
    int i = 0;
    int lowguess, highguess;
    // A binary hit can land anywhere in a run of equal names, so the scans below walk both ways
    // from mid, counting the rows that pass the level filter.
    int count = (adminLevel <=0 || areaArray[mid].getAdminLevel() == adminLevel)? 1 : 0;

    lowguess = mid-1;
    while (lowguess >= 0)
    {
      if (areaArray[lowguess].getName().equals(name))
      {
        if (adminLevel <=0 || areaArray[lowguess].getAdminLevel() == adminLevel)
         count++;

        lowguess--;
      }
      else
      {
        // Steps back onto the first equal entry, so lowguess is the inclusive start. In the
        // example, B at index 1 fails and lowguess becomes 2.
        lowguess++;
        break;
      }
    }

    // highguess ends one past the last equal entry. In the example it stops at D, index 4, giving
    // the range 2 to 4 and two results.
    highguess = mid+1;
    while (highguess < areaNumber)
    {
      if (areaArray[highguess].getName().equals(name))
      {
        if (adminLevel <=0 || areaArray[highguess].getAdminLevel() == adminLevel)
          count++;

        highguess++;
      }
      else
      {
        break;
      }
    }


    // When the run reaches index 0, the scan leaves lowguess at -1, so it is reset to the start.
    if (lowguess < 0)
      lowguess = 0;

    // With no filter, count equals the range length, so both copies fill the array exactly.
    AdminArea[] array = new AdminArea[count];

    if (adminLevel <=0) //no filter. All parts should match.
    {
      for (i=0; i<highguess-lowguess; i++)
      {
        array[i] = areaArray[lowguess+i];
      }
    }
    else // only records with matching admin_level will be returned
    {
      int j = 0;
      for (i=0; i<highguess-lowguess; i++)
      {
        if (areaArray[lowguess+i].getAdminLevel() == adminLevel)
        {
          array[j] = areaArray[lowguess+i];
          j++;
        }
      }
    }
    return (array);
  }

  /**
   * False after either query failed; the cache may then be empty or hold only part of the id
   * table.
   */
  public boolean isValid()
  {
    return isValid;
  }

}

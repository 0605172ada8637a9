/*
 * Resolves a settlement, given as a name with optional municipality and region names or as an area
 * id, into the matching admin areas, and turns a resolved settlement back into a GeocoderAddress.
 * resolve reads from the country profile's admin area cache when settlements are cached, and
 * otherwise builds and runs a query on the profile's area table through resolveInDB, which hands a
 * positive id to resolveByIdInDB. Either path can return Municipality objects alongside Settlement
 * objects when the settlement name also matches at municipality level, and resolve then drops
 * entries that repeat an areaId. The countryProfile field supplies the admin levels, the cache,
 * the table name and the connections that these methods share.
 */
package oracle.spatial.geocoder.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.util.Logger;

/**
 * Internal representation of the part of a street address that corresponds 
 * to a settlement. 
 */
public class Settlement extends AdminArea
{
    /**
     * Logger that the database methods use to record SQLExceptions and failures while closing
     * result sets, statements and connections.
     */
    private static Logger log = Logger
            .getLogger("oracle.lbs.geocoder.server.Settlement");

    /**
     * Profile of the country this settlement belongs to. toAddress, resolve and the helpers it
     * calls dereference it, so it must be set before they run.
     */
    CountryProfile countryProfile = null;
    /** the municipality to which this settlement belongs */
    String municipalityName = null;
    /** the region to which this settlement belongs */
    String regionName = null;
    /** the region Id to which this settlement belongs */
    int regionId = -1;


    // ALTERNATE CONSTRUCTORS
    // ========================================================================


    public Settlement(CountryProfile countryProfile, String settlementName,
            String municipalityName, String regionName)
    {
        // Blank municipality and region names are stored as null whenever Road.stringsAreEqual
        // matches them against null, so later code only has to test for null.
        this.countryProfile = countryProfile;
        this.areaName = settlementName;
        if (Road.stringsAreEqual(municipalityName, null))
            this.municipalityName = null;
        else
            this.municipalityName = municipalityName;

        if (Road.stringsAreEqual(regionName, null))
            this.regionName = null;
        else
            this.regionName = regionName;
    }

    /**
     * Leaves regionName null, so neither resolve path filters the settlement by region.
     */
    public Settlement(CountryProfile countryProfile, String settlementName,
            String municipalityName)
    {
        this.countryProfile = countryProfile;
        this.areaName = settlementName;
        this.municipalityName = municipalityName;

        if (Road.stringsAreEqual(municipalityName, null))
            this.municipalityName = null;
        else
            this.municipalityName = municipalityName;
    }

    /**
     * With municipality and region left null, resolve matches on the settlement name alone.
     */
    public Settlement(CountryProfile countryProfile, String settlementName)
    {
        this.countryProfile = countryProfile;
        this.areaName = settlementName;
    }

    /**
     * copyFromArea runs first because it fills areaId, dca, languageCode and the parent ids that
     * the region lookup below reads. municipalityName stays null.
     */
    public Settlement(CountryProfile countryProfile, AdminArea area)
    {
        super.copyFromArea(area);

        // A region level of zero or less means the profile has no region level, and regionName
        // stays null.
        if (countryProfile.getRegionLevel() > 0)
        {
            int regionAreaId = area.getParentAreaId(countryProfile.getRegionLevel());
            AdminArea rArea = 
                    countryProfile.getAdminAreaCache().getAreaById(this.dca,
                                                                   regionAreaId, this.languageCode);
            if (rArea != null)
            {
                this.regionName = rArea.getRealName();
            }
        }
        
        // The field is assigned last. The lookups above use the parameter, so the order does not
        // matter for them.
        this.countryProfile = countryProfile;
    }

    /**
     * A region name passed in takes precedence. When it is blank, the region's real name is looked
     * up in the cache using the parent ids copied from the area.
     */
    public Settlement(CountryProfile countryProfile, AdminArea area,
            String municipalityName, String regionName)
    {
        super.copyFromArea(area);
        
        if (Road.stringsAreEqual(municipalityName, null))
            this.municipalityName = null;
        else
            this.municipalityName = municipalityName;

        // Example: with regionName null and region level 2, the parent id at level 2 is looked up
        // in the cache under this dca and language. The cached area's real name is used, or null
        // if the cache has no such entry.
        if (Road.stringsAreEqual(regionName, null))
        {
            if (countryProfile.getRegionLevel() > 0)
            {
                int regionAreaId = getParentAreaId(countryProfile.getRegionLevel());
                AdminArea rArea = 
                        countryProfile.getAdminAreaCache().getAreaById(this.dca,
                                                                       regionAreaId, this.languageCode);
                if (rArea != null)
                {
                    this.regionName = rArea.getRealName();
                }
                else 
                {
                    this.regionName = null;
                }
            }
            else
            {
                this.regionName = null;
            }
        }
        else
            this.regionName = regionName;
        
        this.countryProfile = countryProfile;
    }

    /**
     * Builds an id-only settlement with no name. A positive areaId makes resolveInMemory and
     * resolveInDB skip name matching and look the area up by id.
     */
    public Settlement(CountryProfile cProf, int areaId, int dca, String langCode)
    {
        this.countryProfile = cProf;
        this.areaId = areaId;
        this.dca = dca;
        this.languageCode = langCode;
    }

    /**
     * Overrides the AdminArea check so callers can tell a settlement apart from the other area
     * kinds.
     */
    public boolean isSettlement()
    {
        return true;
    }

    /**
     * Convert this back into an address, verifying if the components specified
     * in the input address match the actual town 
     */
    public GeocoderAddress toAddress(GeocoderConfig config,
                                     GeocoderAddress inputAddress)
    {
        // A new address is built from this resolved settlement. Only the id comes from the input
        // address.
        GeocoderAddress address = new GeocoderAddress();

        address.id = inputAddress.id;
        address.postalCode = postalCode;

        // Coordinates are stored longitude first, then latitude, taken from the area's center.
        address.coordinates = new double[2];
        address.coordinates[0] = centerLongitude;
        address.coordinates[1] = centerLatitude;

        address.edgeId = roadSegmentId;
        address.country = countryCode2;
        address.dca = dca;
        address.side = 'L';

        // The municipality goes out as builtUpArea and the settlement as subArea only when a
        // municipality name is known, the profile allows municipalities, and the input carried a
        // non-blank subArea. Otherwise the settlement's real name is the builtUpArea and subArea
        // stays unset.
        if (municipalityName != null && 
            countryProfile.municipalityIsAllowed() &&
            !Road.stringsAreEqual(inputAddress.subArea, null))
        {
            address.builtUpArea = municipalityName;
            address.subArea = realName;
        }
        else
            // OUTPUT CITY  
            address.builtUpArea = realName;

        // The region name, which may be null, is written as order1.
        address.order1 = regionName;
        // A fresh template is created for each address. Positions 10 and 15 are overwritten below
        // before Road.getMatchCode reads it.
        address.errorMessage = new StringBuffer("???????????281C??");

        // OUTPUT MUNICIPALITY 
        address.errorMessage.setCharAt(10, 'B');

        // OUTPUT POSTAL CODE 
        if (Road.stringsAreEqual(inputAddress.postalCode, "") ||
            Road.stringsAreEqual(postalCode, inputAddress.postalCode))
        {
            // Position 15 becomes 'P' when the input had no postal code or its postal code equals
            // this settlement's. A differing postal code keeps the template character.
            address.errorMessage.setCharAt(15, 'P');
        }

        // Must come after the setCharAt calls, because the match code is derived from the finished
        // error message.
        address.matchCode = Road.getMatchCode(address.errorMessage);

        // When Road.getMatchLevel maps the input mode to 10, the output mode becomes "DEFAULT".
        // Any other mode is echoed back unchanged.
        address.matchMode = Road.getMatchLevel(inputAddress.matchMode) == 10 ? "DEFAULT" : inputAddress.matchMode;
        return address;
    }

    /**
     * Given a settlement, get it's municipality, resolve municipality
     * return an ArrayList of verified Settlements with regionName and
     * municipalityName set appropriately
     * @param cManager the connection manager for the current thread
     */
    public ArrayList resolve(ConnectionManager cManager)
    {
        // With no name and a negative id there is nothing to match, and null is returned. A caller
        // must handle null as well as an empty list.
        if (areaName == null && areaId < 0) return null;

        ArrayList rList = null;
        // The profile decides whether settlements are matched in the admin area cache or in the
        // database.
        if(countryProfile.settlementIsCached())
            rList = resolveInMemory();
        else
		{	
            rList = resolveInDB(cManager);
			
			// When the database finds no settlement by name and a municipality name was given, the
			// result is whatever resolving that municipality, with the same region, returns. This
			// early return skips the duplicate removal below.
			if ((rList == null || rList.size() == 0) && areaName != null) 
			{
				if(municipalityName != null)
					return new Municipality(countryProfile, municipalityName, regionName).resolve(cManager);
			}

		
		}
            
        if(rList == null) 
            return null;

        // Removes later entries whose areaId equals an earlier one, so the first occurrence
        // survives; dca is not compared. The j-- re-checks the element that shifted into slot j.
        // Example: ids [5,7,5,5] become [5,7], because at i=0 index 2 is removed twice.
        for (int i = 0; i < rList.size(); i++)
        {
            for (int j = i + 1; j < rList.size(); j++)
            {
                if (((AdminArea)rList.get(i)).areaId == ((AdminArea)rList.get(j)).areaId)
                {
                    rList.remove(j);
                    j--;
                }
            }
        }
        return rList;
     }
        
    /**
     * Matches names against the admin area cache. Region and municipality matches only narrow the
     * settlement matches through their parent ids, except when the name itself is taken as a
     * municipality.
     */
    private ArrayList resolveInMemory()
    {
        ArrayList settlements = new ArrayList(2);
        AdminAreaCache adminAreaCache = countryProfile.getAdminAreaCache();
                
        // A positive id skips all name matching and returns the cache entry for this id, dca and
        // language, with its municipality's name as resolveByIdInDB gives it, or null when the
        // cache does not hold it.
        if (this.areaId > 0)
        {
            AdminArea settle = adminAreaCache.getAreaById(this.dca,
                                                          this.areaId,
                                                          this.
                                                          languageCode);
            if (settle == null) return null;
            // The settlement's ancestor at municipality level supplies the municipality name. The
            // null region makes the constructor fill the region from the cache.
            AdminArea muni = adminAreaCache.getParentArea(settle, countryProfile.getMunicipalityLevel());
            settlements.add(new Settlement(countryProfile, settle, muni == null ? null : muni.getRealName(), null));
            return settlements;
        }

        /* REGION STUFF */
        AdminArea[] regions = null;
        // Both arrays stay null when the matching name is not given, and a null array means no
        // filter at that level.
        AdminArea[] muncipals = null;

        int regionLevel = countryProfile.getRegionLevel();
        int municipalLevel = countryProfile.getMunicipalityLevel();
        int areaLevel = countryProfile.getSettlementLevel();
        boolean settleIsMunicipality = false;
        // A region name counts only when the profile allows regions. If the cache has no region by
        // that name, resolution stops with null before any settlement lookup.
        if (regionName != null && countryProfile.regionIsAllowed())
        {
            regions =
                    adminAreaCache.getAreaByName(regionName, countryProfile.getRegionLevel());
            if (regions == null || regions.length == 0) return null;
        }
        
        /* MUNICIPALITY STUFF*/
        if (municipalityName != null)
        {
            // A municipality name with no cache match ends resolution with null.
            muncipals =
                    adminAreaCache.getAreaByName(municipalityName, countryProfile.getMunicipalityLevel());
            if (muncipals == null || muncipals.length == 0) return null;
        }
                
        // Without a municipality name, and when the profile treats settlements as cities, the
        // settlement name is also looked up at municipality level. A hit sets
        // settleIsMunicipality. A miss or an empty array leaves muncipals null, so no municipality
        // filter applies.
        if (municipalityName == null && countryProfile.treatSettlementAsCity())
        {
            muncipals =
                    adminAreaCache.getAreaByName(areaName, countryProfile.getMunicipalityLevel());
            if (muncipals != null && muncipals.length == 0) muncipals = null;
            if (muncipals != null) settleIsMunicipality = true;
        }
        
        /* SETTLEMENT STUFF */
        AdminArea[] settle =
                adminAreaCache.getAreaByName(areaName, countryProfile.getSettlementLevel());
                
        // Null is returned only when neither a municipality nor a settlement match exists. A null or
        // empty settlement array with municipality matches returns those municipalities instead.
        if (muncipals == null && (settle == null || settle.length == 0)) return null;

        // muncipals is non-null here because of the return above. When only municipality-level
        // areas carry the name, each of them is returned as a Municipality with the input region
        // name.
        if (settle == null || settle.length == 0)
        {
            for (int i = 0; i < muncipals.length; i++)
                settlements.add(new Municipality(countryProfile, muncipals[i],regionName));
            return settlements;                
        }
        
        // Keeps each settlement match whose ancestors agree with the filters. With no filters,
        // every match is kept. With municipalities, the match's parent id at municipality level
        // must equal one of them, and its region parent must also match if regions are given. With
        // regions only, the region parent must match.
        for (int i = 0; i < settle.length; i++)
        {
            if (muncipals == null && regions == null)
            {
                settlements.add(new Settlement(countryProfile, settle[i]));
            }
            else                    // MUNICIPALITY, WITH OR WITHOUT REGION
            if (muncipals != null)
            {
                for (int j = 0; j < muncipals.length; j++)
                {
                    // When muncipals came from looking up the settlement name, this keeps only
                    // settlements that lie under a municipality of the same name.
                    if (muncipals[j].getAreaId() == 
                        settle[i].getParentAreaId(municipalLevel))
                    {
                        if (regions != null)
                        {
                            for (int k = 0; k < regions.length; k++)
                            {
                                if (regions[k].getAreaId() == 
                                    settle[i].getParentAreaId(regionLevel))
                                {
                                    // The stored region name is the input name, not the cached
                                    // region's real name.
                                    settlements.add(new Settlement(countryProfile, settle[i], muncipals[j].getRealName(), regionName));
                                }
                            }
                        }
                        else
                           settlements.add(new Settlement(countryProfile, settle[i], muncipals[j].getRealName(), null));
                    }
                }
            }
            else                    // ONLY REGION
            for (int j = 0; j < regions.length; j++)
                if (regions[j].getAreaId() ==
                    settle[i].getParentAreaId(regionLevel))
                {
                    // Region-only case: the municipality name is left null, and the input region
                    // name is stored.
                    settlements.add(new Settlement(countryProfile, settle[i], null, regionName));
                }
        }
        // When the settlement name was also found at municipality level, a settlement whose
        // municipality parent has the same real name is replaced by that municipality, and a
        // municipality with no settlement under it is added. The "areaId:dca" key stops the same
        // municipality from being added twice.
        if(settleIsMunicipality)
        {
            // Replacing municipalities are collected here and appended after the scan, so they are
            // not visited by the inner loop that walks the settlements.
            ArrayList conflicts = new ArrayList();

            Hashtable dupicateCheck = new Hashtable();
            boolean found = true;
            for (int j = 0; j < muncipals.length; j++)
            {
                // found is reset for each municipality. It records whether any kept settlement
                // lies under that municipality.
                found = false;
                for (int i = 0; i < settlements.size(); i++)
                {
                    Settlement settlement = (Settlement) settlements.get(i);
                    // The cast holds because settle is non-empty at this point, so the
                    // Municipality-only branch above has not run and the list holds only
                    // Settlements.
                    if(settlement.getParentAreaId(municipalLevel) != muncipals[j].getAreaId()) 
                        continue;

                    found = true;

                    if (settlement.getRealName().equals(muncipals[j].getRealName()))
                    {
                        // Removing shifts the next element into slot i, so i-- makes the loop look
                        // at it.
                        settlements.remove(i);
                        i--;

                        if (dupicateCheck.get(muncipals[j].getAreaId() + ":" +
                                muncipals[j].getDca()) == null)
                        {
                            conflicts.add(new Municipality(countryProfile, muncipals[j],
                                                           regionName));
                            dupicateCheck.put(muncipals[j].getAreaId() + ":" +
                                              muncipals[j].getDca(), "");
                        }
                    }
                }
                // A municipality with no kept settlement under it is added on its own, so a name
                // that exists only at municipality level still resolves.
                if(!found)
                    settlements.add(new Municipality(countryProfile, muncipals[j], regionName));
            }
            settlements.addAll(conflicts);
        }
        return settlements;
        
    }      
      
    /**
     * Reads every row with this areaId. It keeps the row in the requested language, or else the
     * last row read. It then attaches a municipality name, a region name, or neither, as the
     * profile allows, and returns a one-element list or null.
     */
    private ArrayList resolveByIdInDB(ConnectionManager cManager)
    {
        /* STATEMENT STUFF */
        Connection con = null;
        Statement stmt = null;
        ResultSet rset = null;
        String query = null;

        /* REGION STUFF */
        int regionLevel = countryProfile.getRegionLevel();
        /* MUNICIPALITY STUFF*/
        int municipalityLevel = countryProfile.getMunicipalityLevel();


        /*
        1     AA.AREA_ID,
        2     AA.AREA_NAME,
        18    AA.REAL_ADMIN_NAME,
        3     ADMIN_LEVEL,
        4     PARENT_AREA_ID,
        5     LEVEL1_AREA_ID,
        6     LEVEL2_AREA_ID,
        7     LEVEL3_AREA_ID,
        8     LEVEL4_AREA_ID,
        9     LEVEL5_AREA_ID,
        10    LEVEL6_AREA_ID,
        11    LEVEL7_AREA_ID,
        12    AA.CENTER_LONGITUDE,
        13    AA.CENTER_LATITUDE,
        14    AA.DCA,
        15    AA.SRID,
        16    AA.LANG_CODE,
        17    AA.DIM_3D_FLAG
          */
        AdminArea area = null;
        Municipality municipal = null;;

        // This query has no bind parameters. The int id is appended directly into the WHERE
        // clause.
        query = 
                "select * from " + countryProfile.getAreaTableName() + 
                " WHERE area_id = " + areaId;

        try
        {
            con = countryProfile.getConnection(cManager);
            stmt = con.createStatement();
            rset = stmt.executeQuery(query);
            while (rset.next()) // iterate through the rows of the result set
            {
                // Column positions follow the list above. Column 18 is the real name, and columns
                // 5 to 11 are the ancestor ids at levels 1 to 7.
                AdminArea tmpArea =
                    new AdminArea(rset.getInt(1), rset.getString(2),
                                  rset.getString(18), rset.getString(3),
                                  rset.getInt(4), rset.getLong(14),
                                  rset.getString(15), rset.getString(16),
                                  rset.getInt(17));

                tmpArea.setCenter(rset.getDouble(12), rset.getDouble(13));
                        
                tmpArea.setParentAreaIds(rset.getInt(5), 
                        rset.getInt(6),
                        rset.getInt(7),
                        rset.getInt(8),
                        rset.getInt(9),
                        rset.getInt(10),
                        rset.getInt(11));
                 
                // Example: rows in "ENG" then "FRE" with languageCode "FRE" select the "FRE" row
                // and stop. With languageCode "GER", neither row matches, and the last row read is
                // kept.
                if (tmpArea.getLangCode().equals(languageCode))
                {
                    area = tmpArea;
                    break; // break, if we find a match.
                }
                area = tmpArea; // else keep the last one read.
            }
        }
        catch (SQLException e)
        {
           e.printStackTrace();
           log.error(e);
        }
        finally
        {
            // Resources close in reverse order of opening, and the connection goes back to
            // cManager rather than being closed. Each step has its own try, so one failing close
            // does not stop the rest.
            if (rset != null)
                try
                {
                    rset.close();
                }
                catch (Exception e)
                {
                    log.error(e);
                }
            if (stmt != null)
                try
                {
                    stmt.close();
                }
                catch (Exception e)
                {
                    log.error(e);
                }
            if (con != null)
                try
                {
                    cManager.release(con);
                }
                catch (Exception e)
                {
                    log.error(e);
                }
        }
        // No row for the id gives null, as the other resolve paths return when nothing matches.
        if (area == null) return null;
        ArrayList results = null;
        Settlement resolvedSettlement = null;
        // The municipality is resolved from the settlement's parent id at the municipality level,
        // and its names, if it is found, are copied onto the result. The region is used only when
        // municipalities are not allowed.
        if (countryProfile.municipalityIsAllowed())
        {
            // The municipality is resolved recursively by id, through the settlement's parent id
            // at municipality level, with this dca and language. Only the first result is used.
            municipal = 
                    new Municipality(countryProfile, area.getParentAreaId(municipalityLevel), dca, languageCode);
            ArrayList m = municipal.resolve(cManager);
            municipal = (m == null || m.size() == 0) ? null : (Municipality)m.get(0);
            resolvedSettlement = 
                    new Settlement(countryProfile, area, municipal == null ? null : municipal.getRealName(),
                                   municipal == null ? null : municipal.regionName);
        }
        else
            if (countryProfile.regionIsAllowed())
            {
                Region region = 
                    new Region(countryProfile, getParentAreaId(regionLevel), dca, languageCode);
                resolvedSettlement = 
                        new Settlement(countryProfile, area, null, region.areaName);
            }
            else
                resolvedSettlement = 
                        new Settlement(countryProfile, area, null, null);
                
        // A successful id lookup yields exactly one settlement.
        results = new ArrayList(1);
        results.add(resolvedSettlement);
        
        return results;
    }
           
    /**
     * Builds a single query from which of the region and municipality names were given and whether
     * the profile caches those levels, with names bound as parameters. Rows at settlement level
     * become Settlements, and other rows become Municipalities. The two lists are then merged so
     * that a settlement named like its own municipality is replaced by that municipality.
     */
    private ArrayList resolveInDB(ConnectionManager cManager)
    {
        if (this.areaId > 0)
        {
            return resolveByIdInDB(cManager);
        }

        /* STATEMENT STUFF */
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rset = null;
        String query = null;
        // Names are added in the same left-to-right order as the ? placeholders in the query,
        // because binding below goes by position.
        ArrayList params = new ArrayList();

        /* REGION STUFF */
        int regionLevel = countryProfile.getRegionLevel();
        /* MUNICIPALITY STUFF*/
        int municipalityLevel = countryProfile.getMunicipalityLevel();
        /* SETTLEMENT STUFF */
        int areaLevel = countryProfile.getSettlementLevel();
        // The two-letter country code is concatenated into every query as a literal, limiting
        // matches to this country.
        String CC2 = countryProfile.getCountryCode2();

        /*
        1           AA.AREA_ID,
        2           AA.AREA_NAME,
        3           ADMIN_LEVEL,
        4           PARENT_AREA_ID,
        5           LEVEL1_AREA_ID,
        6           LEVEL2_AREA_ID,
        7           LEVEL3_AREA_ID,
        8           LEVEL4_AREA_ID,
        9           LEVEL5_AREA_ID,
        10          LEVEL6_AREA_ID,
        11          LEVEL7_AREA_ID,
        12          AA.CENTER_LONGITUDE,
        13          AA.CENTER_LATITUDE,
        14          AA.DCA,
        15          AA.SRID,
        16          AA.LANG_CODE,
        17          AA.DIM_3D_FLAG,
        18          AA.REAL_ADMIN_NAME
        */
        ArrayList settlesInAdminAreas = new ArrayList();
        ArrayList citiesInAdminAreas = new ArrayList();
        // alvl is the SQL IN list of admin levels to match. Example: settlement level 4 and
        // municipality level 3 give "(4)", or "(3,4)" when no municipality name is given and
        // settlements may be cities.
        String alvl = "(" + areaLevel + ")";
        if (municipalityName == null && countryProfile.treatSettlementAsCity())
            alvl = "(" + municipalityLevel + "," + areaLevel + ")";
        String parentIds = "";
        // IF REGION AND MUNICIPALITY, OR JUST MUNICIPALITY SPECIFIED THEN 1 QUERY
        // IF REGION ONLY, WHICH MIGHT RETURN MULTIPLE REGIONS THEN 2 QUERIES 
        
        if (regionName != null && countryProfile.regionIsAllowed() || municipalityName != null)
        {
          if (regionName != null && countryProfile.regionIsAllowed() && municipalityName != null)
          {
              // With cached municipalities, the municipality and region names are resolved first,
              // and their ids form an IN list on the settlement's ancestor column. Example: ids 12
              // and 15 give "(12,15)". If no municipality is found, the result is null.
              if(countryProfile.municipalityIsCached())
              {
                  Municipality muni = new Municipality(countryProfile, municipalityName, regionName);
                  ArrayList m = muni.resolve(cManager);
                  if(m == null || m.size() == 0) return null;
                  parentIds = "(";
                  if(m == null || m.size() == 0)
                       return null;
                  for(int i=0; i<m.size(); i++)
                  {
                      if(i==0)
                        parentIds += ((Municipality)m.get(i)).getMunicipalityId();
                      else
                        parentIds += "," + ((Municipality)m.get(i)).getMunicipalityId();
                  }
                  parentIds += ")";
                  query =
                      "select * from " + countryProfile.getAreaTableName() + " WHERE " +
                      "COUNTRY_CODE_2 = '" + CC2 + 
                      "' and admin_level=" +  areaLevel +
                      " and area_name=?" + 
                      " and " +  "level" + municipalityLevel +
                      "_area_id in " + parentIds;
                  params.add(areaName);

                  // This query selects only settlement-level rows, so no row goes to the
                  // municipality list. Setting the list to null skips the merge step.
                  citiesInAdminAreas = null;

              }
              else
              {
              /* RETURN FROM SETTLEMENT */
              query =
                      "select a.* from " + countryProfile.getAreaTableName() + " a, " +
                      countryProfile.getAreaTableName() + " b, " +
                      countryProfile.getAreaTableName() + " c " +
                      " WHERE " +
                      "a.COUNTRY_CODE_2 = '" + CC2 + 
                      "' and a.admin_level=" +  areaLevel +
                      " and a.area_name=? " +
                      " and a.level" + municipalityLevel + "_area_id=b.area_id"+  
                      " and b.COUNTRY_CODE_2 = '" + CC2 + "' and b.admin_level=" +   municipalityLevel +
                      " and b.area_name=? and " +
                       "b.level" + regionLevel + "_area_id=c.area_id"+
                       " and c.COUNTRY_CODE_2 = '" + CC2 + 
                       "' and c.admin_level=" + regionLevel +
                       " and c.area_name=?";
              params.add(areaName);
              params.add(municipalityName);
              params.add(regionName);
              }

          }
          else if (regionName != null && countryProfile.regionIsAllowed())
          {
              // With cached regions, the region name is resolved to ids first, and an unknown
              // region gives null.
              if(countryProfile.regionIsCached())
              {
                  Region reg = new Region(countryProfile, regionName);
                  ArrayList m = reg.resolve(cManager);
                  parentIds = "(";
                  if (m == null || m.size() == 0)
                    return null;
                  for (int i = 0; i < m.size(); i++)
                  {
                    if (i == 0) parentIds += ((Region)m.get(i)).getRegionId();
                    else
                        parentIds += "," + ((Region)m.get(i)).getRegionId();
                  }
                  parentIds += ")";
                  // HOWEVER NOW THAT WE HAVE THE REGIONS, WE SHOULD 
                  // IF THIS AREA CAN BE RESOLVED BY BUILT UP YET
                  if (countryProfile.treatSettlementAsCity() &&
                      countryProfile.municipalityIsCached())
                  {
                    Municipality mBUA;
                    mBUA =
                        new Municipality(countryProfile, areaName, regionName);
                    m = mBUA.resolve(cManager);
                    if (m != null && m.size() > 0)
                    {
                      // NOW ITS A PROPERLY A CITY IN ITS MUNICIPALITY 
                      alvl = "(" + areaLevel + ")";
                    }
                    citiesInAdminAreas = m;
                  }

                  query =
                      "select * from " + countryProfile.getAreaTableName() + " WHERE " +
                      "COUNTRY_CODE_2 = '" + CC2 + 
                      "' and admin_level in " +   alvl +
                      " and area_name=?" + 
                      " and " +  "level" + regionLevel +
                      "_area_id in " + parentIds;
                  params.add(areaName);
              }
              else
              {
              /* RETURN FROM SETTLEMENT */
              query =
                      "select a.* from " + countryProfile.getAreaTableName() + " a, " +
                      countryProfile.getAreaTableName() + " b " +
                      " WHERE " +
                      "a.COUNTRY_CODE_2 = '" + CC2 + 
                      "' and a.admin_level in " +  alvl +
                      " and a.area_name=? " +
                      " and a.level" + regionLevel + "_area_id=b.area_id"+  
                      " and b.COUNTRY_CODE_2 = '" + CC2 + "' and b.admin_level=" +   regionLevel +
                      " and b.area_name=?";
              params.add(areaName);
              params.add(regionName);
              }
              
          }
          else
          {
              // Municipality only, with a cached municipality level. This works like the
              // region-and-municipality case, but without a region name to narrow the municipality
              // lookup.
              if(countryProfile.municipalityIsCached())
              {
                Municipality muni = new Municipality(countryProfile, municipalityName);
                ArrayList m = muni.resolve(cManager);
                if(m == null || m.size() == 0) return null;
                parentIds = "(";
                if(m == null || m.size() == 0)
                     return null;
                for(int i=0; i<m.size(); i++)
                {
                    if(i==0)
                      parentIds += ((Municipality)m.get(i)).getMunicipalityId();
                    else
                      parentIds += "," + ((Municipality)m.get(i)).getMunicipalityId();
                }
                parentIds += ")";
                query =
                    "select * from " + countryProfile.getAreaTableName() + " WHERE " +
                    "COUNTRY_CODE_2 = '" + CC2 + 
                    "' and admin_level=" +   areaLevel +
                    " and area_name=?" + 
                    " and " +  "level" + municipalityLevel +
                    "_area_id in " + parentIds;
                params.add(areaName);
    
                citiesInAdminAreas = null;
                
              } else
              {
              /* IF ONLY MUNICIPALITY SPECIFIED THEN RETURN FROM SETTLEMENT */
                query =
                        "select a.* from " + countryProfile.getAreaTableName() + " a, " +
                        countryProfile.getAreaTableName() + " b " +
                        " WHERE " +
                        "a.COUNTRY_CODE_2 = '" + CC2 +
                        "' and a.admin_level=" +   areaLevel +
                        " and a.area_name=? " +
                        " and a.level" + municipalityLevel + "_area_id=b.area_id"+
                        " and b.COUNTRY_CODE_2 = '" + CC2 + "' and b.admin_level=" +   municipalityLevel +
                        " and b.area_name=?";
                params.add(areaName);
                params.add(municipalityName);
              }
          }
        }
        else
        {
            // IF NEITHER MUNICIPALITY OR REGION SPECIFIED, THEN OUR SUBQUERY IS EASY
            /* OUTPUT WILL HAVE DUPLICATES FOR SETTLEMENTS, BUT THAT'S NOT REALLY A PROBLEM */
            if(countryProfile.treatSettlementAsCity() && countryProfile.municipalityIsCached())
            {
                Municipality m = new Municipality(countryProfile, areaName);
                ArrayList citieses = m.resolve(cManager);
                if (citieses != null && citieses.size() > 0)
                    alvl = "(" + areaLevel + ")";
                citiesInAdminAreas = citieses;
            }
            // Single-table query matching the name at the levels in alvl. A name that exists at
            // several places returns one row per place.
            query =
                    "select * from " + countryProfile.getAreaTableName() +
                    " WHERE " +
                    "COUNTRY_CODE_2 = '" + CC2 + 
                    "' and admin_level in " +   alvl +
                    " and area_name=?";
            params.add(areaName);

        }
        try
        {
            con = countryProfile.getConnection(cManager);
            stmt = con.prepareStatement(query);
            // JDBC parameter indexes start at 1, hence p + 1.
            for (int p = 0; p < params.size(); p++)
                stmt.setString(p + 1, (String) params.get(p));
             
            rset = stmt.executeQuery();
            while (rset.next()) // iterate through the row of the result set
            {
                AdminArea tmpArea =
                    new AdminArea(rset.getInt(1), /* area_id */
                                  rset.getString(2), /* area_name */
                                  rset.getString(18), /* real_admin_name */
                                  rset.getString(3), // admin_level
                                  rset.getInt(4), /* parent_area_id */
                                  rset.getLong(14), /* DCA */
                                  rset.getString(15), /* SRID */
                                  rset.getString(16), /* LANG_CODE */
                                  rset.getInt(17)); /* DIM3D_FLAG */
                tmpArea.setCenter(rset.getDouble(12), rset.getDouble(13));
                tmpArea.setParentAreaIds(rset.getInt(5), rset.getInt(6), rset.getInt(7), rset.getInt(8),
                                         rset.getInt(9), rset.getInt(10), rset.getInt(11));
                // The row's admin level decides its kind. Only when alvl includes the municipality
                // level can rows go to the city list.
                if(tmpArea.getAdminLevel() == areaLevel)
                {
                    // IF THE REGION EXISTS, AND THE MUNICIPALITY EXISTS IN THAT REGION, THEN COOL, WE'LL GO AHEAD AND ADD IT
                    Settlement areaSet = new Settlement(countryProfile, tmpArea, municipalityName, regionName);
                    settlesInAdminAreas.add(areaSet);
                }
                else
                    citiesInAdminAreas.add(new Municipality(countryProfile, tmpArea, regionName));
            }
        }
        catch (SQLException e)
        {
           e.printStackTrace();
           log.error(e);
        }
        finally
        {
            if (rset != null)
                try
                {
                    rset.close();
                }
                catch (Exception e)
                {
                    log.error(e);
                }
            if (stmt != null)
                try
                {
                    stmt.close();
                }
                catch (Exception e)
                {
                    log.error(e);
                }
            if (con != null)
                try
                {
                    cManager.release(con);
                }
                catch (Exception e)
                {
                    log.error(e);
                }
        }
        // CULL ANY CITIES THAT ARE ALREADY REPRESENTED IN ONE OF THE ADMIN AREAS
        ArrayList conflicts = new ArrayList();
        Hashtable dupicateCheck = new Hashtable();
        if (settlesInAdminAreas != null && citiesInAdminAreas != null && citiesInAdminAreas.size() > 0)
        {
          for (int i = 0; i < citiesInAdminAreas.size(); i++)
          {
              boolean found = false;
              Municipality city = (Municipality) citiesInAdminAreas.get(i);
                
              for (int j = 0; j < settlesInAdminAreas.size(); j++)
              {
                    Object candidate = settlesInAdminAreas.get(j);
                    // The list can hold Municipalities too, because cities not found in earlier
                    // iterations are appended to it during this loop.
                    if(candidate instanceof Settlement)
                    {
                        Settlement settlement = (Settlement)candidate; 
                        if(settlement.getMunicipalityId() != city.getMunicipalityId()) 
                            continue;
                        
                        found = true;
                        if (settlement.getRealName().equals(city.getRealName()))
                        {
                            settlesInAdminAreas.remove(j);
                            // Removing shifts the next candidate into slot j, so j-- keeps it from
                            // being skipped.
                            j--;
                            if (dupicateCheck.get(city.getAreaId() + ":" +
                                 city.getDca()) == null)
                            {
                                conflicts.add(city);
                                dupicateCheck.put(city.getAreaId() + ":" +
                                     city.getDca(), "");
                            }
                        }
                    }
                    else 
                    {                
                        Municipality candidateCity = (Municipality)candidate;
                        if(candidateCity.areaId == city.areaId && candidateCity.dca == city.dca)
                        {
                            found = true;
                            break;
                        }
                    }
              }
              if(!found)
                  settlesInAdminAreas.add(city);
          }    
          // Replacing municipalities go at the end, after any settlements that were kept.
          settlesInAdminAreas.addAll(conflicts); // city
    
        }
        return settlesInAdminAreas;
    }

    /**
     * Returns the id of the municipality this settlement belongs to.
     */
    public int getMunicipalityId()
    {
        // The municipality id is this settlement's ancestor id at the profile's municipality
        // level.
        return getParentAreaId(countryProfile.getMunicipalityLevel());
    }

    public int getSettlementId()
    {
        return areaId;
    }
        
    
    /**
     * Doubles every single quote so the text can sit inside a SQL string literal. Example:
     * "O'Neil" becomes "O''Neil". Null, and a string without quotes, come back as the same
     * instance.
     */
    public static String escapeSingleQuote(String src) 
    {
        if(src == null) return src;
        
        int index = src.indexOf("'");
        if(index < 0) return src;
    
        // The extra 10 characters only presize the buffer. More quotes than that simply make it
        // grow.
        StringBuffer sb = new StringBuffer(src.length() + 10);
        int from = 0;
        
        while (index >= 0) 
        {
            sb.append(src.substring(from, index));
            sb.append("''");
            // The search resumes just past the quote. from moves there too, so the next substring
            // copies the text between quotes and the quote itself is not copied twice.
            index++;
            from = index;
            index = src.indexOf("'", index);
        }
        sb.append(src.substring(from));
        return new String(sb);
    }

}

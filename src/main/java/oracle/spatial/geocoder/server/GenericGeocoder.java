/*
 * Geocodes parsed addresses against per-country area, postal code, road and place data reached
 * through one shared ConnectionManager. geocode normalizes the country code, picks the country's
 * address parser and CountryProfile, and hands off to geocodeLoc. geocodeLoc resolves postal code,
 * city and region candidates into a list of admin areas, then runs intersection, POI or street
 * matching inside them and falls back to area-level results when nothing finer matches. geocode
 * then swaps region names for abbreviations and adds time zones on request, and batchGeocode
 * repeats geocode for each input address.
 */
package oracle.spatial.geocoder.server;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;

import oracle.spatial.geocoder.Geocoder;
import oracle.spatial.geocoder.common.CountryNameTable;
import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.common.LBSException;
import oracle.spatial.geocoder.parser.AddressFormat;
import oracle.spatial.geocoder.parser.AddressParser;
import oracle.spatial.geocoder.parser.AddressParserPool;
import oracle.spatial.geocoder.parser.GenericAddressParser;
import oracle.spatial.geocoder.util.Logger;

/**
 * Each instance keeps one connection manager and one country profile list for its lifetime, and
 * every database lookup below goes through that manager.
 */
public class GenericGeocoder implements Geocoder
{
    private static Logger log = Logger.getLogger("oracle.spatial.geocoder.server.GenericGeocoder");

    /**
     * Built once in the constructor; geocode looks up the profile for the normalized country code
     * here and throws if none is found.
     */
    private CountryProfileList countryProfiles = null;

    /**
     * Supplies the debug level checked in geocode, the database parameters used by getConnection,
     * and is passed on to area, POI and road conversions.
     */
    public GeocoderConfig cfg = null;
    ConnectionManager connectionManager = null;

    /**
     * Supplies the address parser for a two-letter country code; geocode returns an empty list
     * when it has none for the country.
     */
    AddressParserPool parserPool = null;

    /**
     * Wraps the given connection in the manager and loads country profiles through it from the
     * named profile table.
     */
    public GenericGeocoder(GeocoderConfig cfg, AddressParserPool parserPool,
                    Connection connection, String profileTable) throws GeocoderException
    {
        this.parserPool = parserPool;
        this.cfg = cfg;
        connectionManager = new ConnectionManager(connection);
        countryProfiles = new CountryProfileList(this.cfg, connectionManager, profileTable);
    }

    /**
     * Starts the manager without a connection, so database access relies on the manager and the
     * connection settings held in cfg.
     */
    public GenericGeocoder(GeocoderConfig cfg, AddressParserPool parserPool) throws GeocoderException
    {
        this.parserPool = parserPool;
        this.cfg = cfg;
        connectionManager = new ConnectionManager();
        countryProfiles = new CountryProfileList(this.cfg, connectionManager);
    }

    /**
     * Both constructors assign connectionManager, so the null branch is reached only if the field
     * is cleared afterwards.
     */
    public Connection getConnection() throws SQLException
    {
        if (connectionManager != null)
            return connectionManager.getConnection(cfg.dbHost, cfg.dbPort, cfg.dbSid,
                            cfg.dbUser, cfg.dbPassword, cfg.dbMode);
        return null;
    }

    public void closeConnection()
    {
        connectionManager.closeAll();
    }


    /**
     * Returns one inner list per input address, in input order. An address with no match gets a
     * single placeholder that carries only its id and matchCode 100; for example, three inputs
     * where only the second fails give [[matches], [placeholder], [matches]]. A null element
     * throws, because geocode reads its fields.
     */
    public ArrayList batchGeocode(ArrayList addresses) throws LBSException
    {
        if(addresses == null)
            return new ArrayList();
        GeocoderAddress address = null;
        ArrayList addressesOneId = null;
        ArrayList ret = new ArrayList(addresses.size());
        for(int i=0; i < addresses.size(); i++)
        {
            address = (GeocoderAddress)addresses.get(i);
            addressesOneId = this.geocode(address);
            // geocode returns null on none of its own paths, but the guard keeps the placeholder
            // step working on a null result as well.
            if(addressesOneId==null)
                addressesOneId = new  ArrayList(1);
            if (addressesOneId.size() == 0)
            {
                GeocoderAddress a = new GeocoderAddress();
                a.id = address.id;
                a.matchCode = 100;
                addressesOneId.add(a);
            }
            ret.add(addressesOneId);
        }
        return ret;
    }

    public ArrayList geocode(GeocoderAddress address) throws LBSException
    {
        // Read before matching; it later caps how many results receive a time zone.
        int nMultiMatch = address.nMultiMatch;
        ArrayList vec = null;
        if(cfg.debug >= 1)
        {
            log.info("**" + address.name + " " + address.street + " (" +
                            address.intersectStreet  + ") " + address.builtUpArea + " " +
                            address.postalCode + " " +
                            " " + address.country + "**");
        }
        // check if an empty address
        if (address.isEmpty() == true)
        {
            vec = new ArrayList(0);
            return vec;
        }
        // Converts whatever country name was given into the code used by the parser pool and the
        // profile list; a null or blank result falls back to US.
        address.country = CountryNameTable.getCountryCode2(address.country);
        if (isNull(address.country))
            address.country = "US";
        AddressFormat addrFormat = null;
        // The address format is only taken from a GenericAddressParser; other parser types leave
        // addrFormat null, and region names are then kept as they are.
        AddressParser parser = parserPool.getParser(address.country);
        // instanceof is false for null, so this test can safely come before the null check below.
        if (parser instanceof GenericAddressParser)
        {
            addrFormat = ((GenericAddressParser)parser).getAddressFormat();
        }
        // A missing parser gives an empty result and a log line, while a missing country profile
        // just below throws instead.
        if (parser == null)
        {
            log.error("GenericGeocoder.geocode(): cannot find AddressParser for " + address.country);
            vec = new ArrayList();
            return vec;
        }
        CountryProfile cp = countryProfiles.getCountryProfile(address.country);
        if (cp == null)
        {
            GeocoderException ge = new GeocoderException();
            ge.description = "No country";
            throw ge;
        }
        // geocodeLoc gets addrFormat so postal code and city lookups can use the same region
        // abbreviations.
        vec = geocodeLoc(address, cp, parser, addrFormat);

        // set preferred state/province symbol; a region without one keeps its name
        if (vec != null)
        {
            for (int n=0; n<vec.size(); ++n)
            {
                GeocoderAddress addr = (GeocoderAddress)vec.get(n);
                String regionAbbr = (isNull(addr.getRegion()) || addrFormat == null) ? null : addrFormat.getRegionAbbr(addr.getRegion());
                if (regionAbbr != null)
                {
                    addr.setRegion(regionAbbr);
                }
            }
        }

        // Time zones are added only when there are results, the request asks for them and the
        // country profile allows them; one TimeZone object is reused for all results.
        if (vec != null && address.timeZoneIsRequired() && cp.timeZoneAllowed())
        {
            TimeZone tz = new TimeZone(cp, connectionManager);
            // Only the first nMultiMatch results are touched; with nMultiMatch 2 and five results,
            // results 0 and 1 get a time zone, and a value of 0 or less touches none.
            for (int n = 0; n < nMultiMatch && n < vec.size(); ++n)
            {
                GeocoderAddress addr = (GeocoderAddress)vec.get(n);
                if (addr.coordinates != null)
                {
                    tz.setTimeZone(addr);
                }
            }
        }
        return vec;
    }


    /**
     * Builds the list of candidate admin areas from postal code, city and region, then picks one
     * matcher by what the address holds. Each path returns an empty list when it cannot narrow the
     * search, and the street path returns its own fallbacks directly.
     */
    public ArrayList geocodeLoc(GeocoderAddress address, CountryProfile cp,
                                AddressParser parser, AddressFormat addrFormat)  throws LBSException
    {
        ArrayList postalCodes = null;
        ArrayList adminAreas = null, settlements = null;
        ArrayList ret = null;
        AdminArea postalCodeArea = null;

        // check if almost empty address
        if (isNull(address.builtUpArea) &&
                isNull(address.order1) &&
                isNull(address.name) &&
                isNull(address.postalCode))
        {
            ret = new ArrayList(0);
            return ret;
        }

        boolean postalCodeChecked = false;
        if (!isNull(address.postalCode))
        {
            // Resolved once here; the result is reused for area merging, street matching and every
            // postal-code fallback below.
            postalCodes = resolveZipcode(address, cp, addrFormat);
            postalCodeChecked = true;
        }
        // No city but a postal code. An unknown postal code with a place name ends the search.
        // Otherwise the areas come from the postal codes, and they are null when there were none;
        // with no name as well, that null then ends the search at the name check further down.
        if (isNull(address.builtUpArea) && !isNull(address.postalCode))
        {
            if ((postalCodes == null || postalCodes.size() == 0) &&
                     !isNull(address.name))
            {
                ret = new ArrayList(0);
                return ret;
            }
            else
            {
                adminAreas = postalCodes2Cities(postalCodes);
            }
        }

        // Runs only when a city or region was given and the postal-code-only branch above did not
        // already fill adminAreas.
        if ((!isNull(address.order1) || !isNull(address.builtUpArea)) &&
                adminAreas == null)
        {
            // postalCodeArea is a postal code whose own city and region agree with the address.
            postalCodeArea = findPostalCodeByCity(postalCodes, address, cp);
            settlements = resolveCity(cp, address, addrFormat);
            if (postalCodeArea != null)
            {
                ArrayList areas = new ArrayList(1);
                areas.add(postalCodeArea);
                // Without a street, the matching postal code area leads and resolved cities not
                // already listed by id follow it. With a street, all postal codes are merged into
                // the cities so street matching can search every candidate.
                if (Road.stringsAreEqual(address.street, null))
                    adminAreas = addCitiesIntoList(areas, settlements);
                else
                    adminAreas = addPostalCodesIntoList(settlements, postalCodes);
            }
            else
            {
                adminAreas = addPostalCodesIntoList(settlements, postalCodes);
            }

            // incorrect city should be resolved later by POI name
            if (adminAreas == null || adminAreas.size() == 0)
            {
                // With a postal code: an unknown code and no name ends the search, otherwise the
                // postal code areas replace the empty city result.
                if(!isNull(address.postalCode))
                {
                // invalid postal code
                    if ((postalCodes == null || postalCodes.size() == 0) &&
                             isNull(address.name))
                    {
                        ret = new ArrayList(0);
                        return ret;
                    }
                    else
                    {
                        adminAreas = postalCodes2Cities(postalCodes);
                    }
                }
                // Still no areas and no name: if a region was given, the region itself becomes the
                // answer through cities2Addresses; otherwise the result is empty.
                if ((adminAreas == null || adminAreas.size() == 0) &&
                        isNull(address.name))
                {
                    if (!isNull(address.order1))
                    {
                        settlements =  resolveRegion(cp, address);
                        return  cities2Addresses(settlements, address);
                    }
                    ret = new ArrayList(0);
                    return ret;
                }
            }
        }

        // With a name, the search continues even with no areas, since matchPOI can fall back to a
        // region or search without areas.
        if (isNull(address.name))
        {
            if (adminAreas == null || adminAreas.size() == 0)
            {
                ret = new ArrayList(0);
                return ret;
            }
        }

        // Matcher choice by priority: a non-empty cross street selects intersection matching, a
        // name without a street selects POI matching, any street selects street matching, and a
        // city alone yields area-level results.
        if (address.intersectStreet != null && !address.intersectStreet.equals(""))
        {
            ret = matchIntersection(cp,parser, adminAreas, address);
        }
        else if ((!isNull(address.name)) && isNull(address.street))
        {
            ret = matchPOI(cp, adminAreas, address);
        }
        else if (!isNull(address.street))
        {
            // matchStreetAddress never returns null, so the size checks below are safe. Failed
            // street matches fall back in turn to the named place, the matched postal code area,
            // the resolved cities and finally the postal codes.
            ret = matchStreetAddress(cp, adminAreas, address, postalCodes);
            if (ret.size() == 0 && !isNull(address.name))
            {
               ret = matchPOI(cp,adminAreas, address);
            }
            if (ret.size() == 0)
            {
                if (postalCodeArea != null)
                {
                    ret = new ArrayList(1);
                    ret.add(postalCodeArea.toAddress(cfg,address));
                }
                else if (settlements != null && settlements.size() > 0)
                {
                    ret = cities2Addresses(settlements, address);
                }
                else
                {
                    ret = postalCodes2Addresses(postalCodes, address);
                }
            }
            return ret;
        }
        else if (!isNull(address.builtUpArea))
        {
            // When the profile requires a region, a city alone without order1 gets no result here,
            // and the final fallback below decides instead.
            if (!cp.regionIsRequired() ||
                    (cp.regionIsRequired() && !isNull(address.order1)))
            {
                if (adminAreas != null && adminAreas.size() > 0)
                {
                    ret = cities2Addresses(adminAreas, address);
                }
                else
                {
                    ret = postalCodes2Addresses(postalCodes, address);
                }
            }
        }
        // Shared last resort for the non-street paths: resolved cities first, then postal codes.
        // postalCodes2Addresses turns null into an empty list.
        if (ret == null || ret.size() == 0)
        {
            if (settlements != null && settlements.size() > 0)
            {
                ret = cities2Addresses(settlements, address);
            }
            else
            {
                ret = postalCodes2Addresses(postalCodes, address);
            }
        }
        return ret;
    }


    /**
     * Keeps leadingAreas first and in order, then appends each city whose area id is not already
     * present. If either list is null, the other list itself is returned, not a copy.
     */
    private ArrayList addCitiesIntoList(ArrayList leadingAreas, ArrayList cities)
    {
        if (leadingAreas == null) return cities;
        if (cities == null) return leadingAreas;
        AdminArea a1 = null, a2 = null;
        int k = 0;

        ArrayList areas = new ArrayList(leadingAreas.size() + cities.size());
        areas.addAll(leadingAreas);

        // Areas appended here are also compared against later cities, so duplicates inside cities
        // are dropped too. For example, leading [A id 5] with cities [B id 7, C id 5, D id 7]
        // gives [A, B].
        for (int i=0; i<cities.size(); ++i)
        {
            for (k=0; k<areas.size(); ++k)
            {
                a1 = (AdminArea)cities.get(i);
                a2 = (AdminArea)areas.get(k);
                if (a1.getAreaId() == a2.getAreaId())
                {
                    break;
                }
            }
            // k reaching the list size means the inner loop found no area with the same id.
            if (k >= areas.size())
                    areas.add(cities.get(i));
        }
        return areas;
    }

    /**
     * Merges postal codes into the area list. An area with the same id takes the postal code,
     * center and road segment from the postal code; these are the same objects as in cities, so
     * those are updated too. A settlement-level postal code is dropped when its municipality is
     * already listed.
     */
    private ArrayList addPostalCodesIntoList(ArrayList cities, ArrayList postalCodesForAddress)
    {
        // With no cities the postal code areas stand alone, which is null when there are no postal
        // codes.
        if (cities == null) return postalCodes2Cities(postalCodesForAddress);
        if (postalCodesForAddress == null) return cities;
        AdminArea a1 = null, a2 = null;
        PostalCode pc = null;
        int k = 0;

        ArrayList areas = new ArrayList(cities.size() + postalCodesForAddress.size());
        areas.addAll(cities);

        for (int i=0; i<postalCodesForAddress.size(); ++i)
        {
            pc = (PostalCode)postalCodesForAddress.get(i);
            a1 = pc.toArea();
            for (k=0; k<areas.size(); ++k)
            {
                a2 = (AdminArea)areas.get(k);
                if (a1.getAreaId() == a2.getAreaId())
                {
                    a2.postalCode = a1.postalCode;
                    a2.centerLatitude = a1.centerLatitude;
                    a2.centerLongitude = a1.centerLongitude;
                    a2.roadSegmentId = a1.roadSegmentId;
                    break;
                }
                else if (a2.isMunicipality() && a1.isSettlement())
                {
                    if (a2.getAreaId() == pc.municipalityId)
                        break;
                }
            }
            // Appended areas take part in the comparisons for the postal codes that follow.
            if (k >= areas.size())
                    areas.add(a1);
        }
        return areas;
    }


    /**
     * Returns, as an area, the first postal code whose region equals order1 (when one is given)
     * and whose city names fit the address. Without a sub-area, the settlement name must equal the
     * city, or the municipality name must when the postal code has no settlement. With a sub-area,
     * the municipality must equal the city and the settlement must equal the sub-area.
     */
    private AdminArea findPostalCodeByCity(ArrayList postalCodes, GeocoderAddress address, CountryProfile cp)
    {
        if (postalCodes == null) return null;
        for (int i=0; i < postalCodes.size(); ++i)
        {
            PostalCode pc = (PostalCode)postalCodes.get(i);

            // state should be same
            if (!Road.stringsAreEqual(address.order1, null))
            {
                if (!Road.stringsAreEqual(pc.regionName, address.order1))
                    continue;
            }

            if (address.subArea == null || address.subArea.length() == 0)
            {
                if (Road.stringsAreEqual(pc.settlementName, address.builtUpArea) ||
                        (pc.settlementName == null && Road.stringsAreEqual(pc.municipalityName, address.builtUpArea)))
                    return pc.toArea();
            }
            else // subArea is settlement
            {
                if (Road.stringsAreEqual(pc.municipalityName, address.builtUpArea) &&
                        Road.stringsAreEqual(pc.settlementName, address.subArea))
                    return pc.toArea();
            }
        }

        return null;
    }



    /**
     * Resolves the address's postal code itself; with no hit it returns the given settlements as
     * addresses, otherwise one address per postal code under the per-area limits of
     * postalCodes2Addresses.
     */
    public ArrayList matchZipCode(CountryProfile cp, GeocoderAddress address, ArrayList settlements, AddressFormat addrFormat) throws GeocoderException
    {
        PostalCode pc = new PostalCode(cp, address.postalCode, cp.getPrimaryLangCode());
        ArrayList postalCodes = pc.resolve(connectionManager, addrFormat);
        ArrayList ret = null;
        if(postalCodes == null || postalCodes.size() <= 0)
            return cities2Addresses(settlements,address);

         // match municipality or settlement
         ret = postalCodes2Addresses(postalCodes,  address);
        return ret;
    }




    /**
     * Moves, in place, each postal code whose municipality matches a municipality in cities, or
     * whose settlement matches a settlement there, into the returned list. It returns null, not an
     * empty list, when either input is null or empty.
     */
    private ArrayList removeResolvedCity(ArrayList postalCodes, ArrayList cities)
    {
        if (postalCodes == null || postalCodes.size() == 0 ||
            cities == null || cities.size() == 0)
        {
            return null;
        }

        PostalCode pc;
        AdminArea ca = null;
        ArrayList removed = new ArrayList(0);

        for (int i=0; i<postalCodes.size(); ++i)
        {
            pc = (PostalCode)postalCodes.get(i);
            for (int j=0; j<cities.size(); ++j)
            {
                ca = (AdminArea)cities.get(j);

                if (ca.isMunicipality() &&
                        (ca.areaId == pc.municipalityId))
                {
                    removed.add(postalCodes.remove(i));
                    // Stepping back one index keeps the element that slid into slot i after the
                    // removal from being skipped.
                    --i;
                    break;
                }
                else if ((ca.isSettlement()) &&
                        (ca.areaId == pc.settlementId))
                {
                    removed.add(postalCodes.remove(i));
                    --i;
                    break;
                }
            }
        }

        return removed;
    }

    /**
     * Returns null rather than an empty list for no postal codes, and several callers in
     * geocodeLoc test for null.
     */
    private ArrayList postalCodes2Cities(ArrayList postalCodes)
    {
        if (postalCodes == null || postalCodes.size() == 0)
            return null;
        ArrayList areas = new ArrayList(postalCodes.size());
        for(int i=0; i < postalCodes.size(); i++)
            areas.add(((PostalCode)postalCodes.get(i)).toArea());
        return areas;
    }



    /**
     * A null input gives a new empty list, while an empty input is returned as the same list
     * object.
     */
    private ArrayList postalCodes2Addresses(ArrayList postalCodes, GeocoderAddress address)
    {
        if (postalCodes == null)
        {
            return new ArrayList(0);
        }
        if (postalCodes.size() == 0)
            return postalCodes;
        ArrayList ret = new ArrayList(postalCodes.size());
        PostalCode pc = null;
        // counts the addresses taken per area id, at most three each
        Hashtable matchTable = new Hashtable(postalCodes.size());
        // With a city, only postal codes whose municipality or settlement name equals that city
        // are kept, and each is marked 'B' at errorMessage index 10, so errorMessage must hold at
        // least 11 characters.
        if (!isNull(address.builtUpArea))
        {
            for (int i=0; i<postalCodes.size(); ++i)
            {
                pc = (PostalCode)postalCodes.get(i);
                if (Road.stringsAreEqual(address.builtUpArea, pc.municipalityName) ||
                        Road.stringsAreEqual(address.builtUpArea, pc.settlementName))
                {
                    GeocoderAddress ga = pc.toAddress(cfg,address);
                    ga.errorMessage.setCharAt(10, 'B');
                    ret.add(ga);
                }
            }
            // No postal code matched the city by name, so all of them are taken instead, unmarked,
            // with at most three per area id.
            if (ret.size() == 0)
            {
                for (int i = 0; i < postalCodes.size(); i++)
                {
                    pc = (PostalCode) postalCodes.get(i);
                    int id = pc.getAreaId();
                    // The counts are keyed by the area id as a string; five postal codes with area
                    // id 42 give three addresses.
                    Integer cnt = (Integer) matchTable.get(id + "");
                    if (cnt == null || cnt.intValue() < 3)
                    {
                        if (cnt == null)
                            matchTable.put(id + "", new Integer(1));
                        else if (cnt.intValue() < 3)
                            matchTable.put(id + "", new Integer(cnt.intValue() + 1));
                        ret.add(pc.toAddress(cfg, address));
                    }
                }
            }
        }
        else
        {
            // Without a city, each kept postal code is marked 'B', again capped at three per area
            // id.
            for (int i = 0; i < postalCodes.size(); i++)
            {
                pc = (PostalCode) postalCodes.get(i);
                int id = pc.getAreaId();
                Integer cnt = (Integer) matchTable.get(id + "");
                if (cnt == null || cnt.intValue() < 3)
                {
                    if (cnt == null)
                        matchTable.put(id + "", new Integer(1));
                    else if (cnt.intValue() < 3)
                        matchTable.put(id + "", new Integer(cnt.intValue() + 1));
                    GeocoderAddress ga = pc.toAddress(cfg,address);
                    ga.errorMessage.setCharAt(10, 'B');
                    ret.add(ga);
                }
            }
        }
        return ret;
    }

    /**
     * With no sub-area, the city is looked up as a municipality when the profile allows
     * municipalities and does not make them optional, and as a settlement otherwise. With a
     * sub-area, the sub-area is looked up as a settlement under the city.
     */
    public ArrayList resolveCity(CountryProfile cp, GeocoderAddress address, AddressFormat addrFormat)	throws GeocoderException
    {
        ArrayList ret = null;
        AdminArea area = null;
        if (isNull(address.subArea))
        {
            if (cp.municipalityIsAllowed() && !cp.municipalityIsOptional())
                area = new Municipality(cp, address.builtUpArea,  address.order1);
            else
                area = new Settlement(cp, address.builtUpArea, null, address.order1);
        }
        else
            area = new Settlement(cp, address.subArea, address.builtUpArea,  address.order1);

        ret = area.resolve(connectionManager);

        // Retry when nothing was found, there is no sub-area, the region is optional for the
        // country and order1 is given and differs from the city: the city is then looked up as a
        // settlement with order1 passed both as its parent and as its region.
        if ((ret == null || ret.size() == 0) && (isNull(address.subArea)
                && cp.regionIsOptional() && !isNull(address.order1) &&
                !address.order1.equals(address.builtUpArea)))
        {
            area = new Settlement(cp, address.builtUpArea, address.order1, address.order1);
            ret = area.resolve(connectionManager);
        }

        // Abbreviations are applied only when the caller gave no region and the country has a
        // region level, so the areas carry the abbreviated form of the regions that were found.
        if (isNull(address.order1) && cp.getRegionLevel() > 0)
            standardizeRegion(ret, addrFormat);
        return ret;
    }

    /**
     * Changes the areas in place: each Settlement or Municipality whose region name has an
     * abbreviation in the format gets that abbreviation. Other area types, a null list or a null
     * format leave everything unchanged.
     */
    private void standardizeRegion(ArrayList settlements, AddressFormat addrFormat)
    {
        if (settlements == null || addrFormat == null)
            return;
        AdminArea area;
        String regionName, regionAbbr;
        for (int i = 0; i < settlements.size(); i++)
        {
            area = (AdminArea)settlements.get(i);
            if (area instanceof Settlement)
            {
                Settlement settlement = (Settlement)area;
                regionName = settlement.regionName;
                regionAbbr = addrFormat.getRegionAbbr(regionName);
                if (regionAbbr != null)
                    settlement.regionName = regionAbbr;
            }
            else if (area instanceof Municipality)
            {
                Municipality municipality = (Municipality)area;
                regionName = municipality.regionName;
                regionAbbr = addrFormat.getRegionAbbr(regionName);
                if (regionAbbr != null)
                    municipality.regionName = regionAbbr;
            }
        }
    }


    /**
     * Returns null, not an empty list, when no region was given.
     */
    private ArrayList resolveRegion(CountryProfile cp, GeocoderAddress address) throws GeocoderException
    {
        ArrayList ret = null;
        if (isNull(address.order1))
            return ret;
        Region r = new Region(cp, address.order1);

        ret = r.resolve(connectionManager);

        return ret;
    }

    /**
     * Changes the caller's list: areas with roadSegmentId 0 are removed, and so are later areas
     * whose id was already seen, which keeps the first of each id. Callers reuse settlement lists
     * afterwards, so they see the shortened list.
     */
    private ArrayList cities2Addresses(ArrayList cities, GeocoderAddress address)
    {
        if(cities == null || cities.size() == 0)
            return new ArrayList();
        AdminArea city;
        ArrayList addresses = null;
        Hashtable ht = new Hashtable(cities.size());
        for(int i=0; i < cities.size(); i++)
        {
            city = (AdminArea)cities.get(i);
            if(city.roadSegmentId == 0)
            {
                cities.remove(i);
                i--;
            }
            else if(ht.get(new Integer(city.areaId)) == null)
                ht.put(new Integer(city.areaId), city);
            else
            {
                cities.remove(i);
                i--;
            }
        }
        addresses = new ArrayList(cities.size());

        // check postal code
        if (!Road.stringsAreEqual(address.postalCode, null))
        {
            for(int i=0; i < cities.size(); i++)
            {
                city = (AdminArea)cities.get(i);
                if(address.postalCode.equals(city.postalCode))
                {
                    addresses.add(city.toAddress(cfg,address));
                }
            }
        }
        if (addresses.size()>0)
            return addresses;

        for(int i=0; i < cities.size(); i++)
        {
            addresses.add(((AdminArea)cities.get(i)).toAddress(cfg,address));
        }
        return addresses;
    }

    public ArrayList matchPOI(CountryProfile cp, ArrayList adminAreas, GeocoderAddress address) throws GeocoderException
    {
        POI poi = new POI(cp, address.name);
        ArrayList searchAreas = null;
        // With no candidate areas but a region, the place is searched within the resolved region.
        // Otherwise the given areas are used, even when that is null or empty.
        if ((adminAreas == null || adminAreas.size() == 0) && !isNull(address.order1))
        {
            Region r = new Region(cp, address.order1);
            searchAreas = r.resolve(connectionManager);
        }
        else
        {
            searchAreas = adminAreas;
        }
        ArrayList pois = poi.resolve(cfg,connectionManager, searchAreas, address.matchMode,  address.nMultiMatch);
        if(pois == null || pois.size() == 0)
            return new ArrayList();
        ArrayList addresses = new ArrayList(pois.size());
        for(int i=0; i < pois.size(); i++)
            addresses.add(((POI)pois.get(i)).toAddress(address));
        return addresses;
    }

    public ArrayList matchStreetAddress(CountryProfile cp, ArrayList settlements, GeocoderAddress address, ArrayList postalCodes) throws GeocoderException
    {
        if(settlements == null || settlements.size() == 0)
            return new ArrayList();
        ArrayList roads = null;
        Road rd = null;
        // The street type goes in the slot before or after the base name, depending on where the
        // parser found it.
        if (address.streetTypeBefore)
            rd = new Road(cp, address.baseName, address.streetType, null,  address.streetTypeAttached, address.streetPrefix, address.fullStreetPrefix, address.streetSuffix, address.fullStreetSuffix, address.postalCode);
        else
            rd = new Road(cp, address.baseName, null, address.streetType,  address.streetTypeAttached, address.streetPrefix, address.fullStreetPrefix, address.streetSuffix, address.fullStreetSuffix, address.postalCode);
        int num = -1;
        try
        {
            // A missing or non-numeric house number leaves num at -1; the full house number string
            // is passed to the road lookup as well.
            num = Integer.parseInt(address.houseNumber);
        }
        catch (Exception e)
        {
        }
        roads = rd.resolve(cfg,connectionManager, settlements, num, address.fullHouseNumber, address.matchMode, address.nMultiMatch);
        if(roads == null)
            return new ArrayList(0);

        ArrayList addresses = new ArrayList(roads.size());
        for(int i=0; i < roads.size(); i++)
        {
            Road r = (Road)roads.get(i);
            // setRoadArea may append looked-up areas to settlements, the same list that was just
            // searched.
            if (r.area == null)
                setRoadArea(cp, r, settlements, postalCodes);
            addresses.add(((Road)roads.get(i)).toAddress(address));
        }
        return addresses;
    }

    /**
     * Tries, in order: the candidate areas by id (municipality id for municipalities, settlement
     * id otherwise), then the postal codes, then a database lookup by settlement id, else by
     * municipality id. Looked-up areas are appended to settlements, so later roads in the same
     * batch find them in the first pass. An id without an area row leaves the road without one.
     */
    void setRoadArea(CountryProfile cp, Road rd, ArrayList settlements, ArrayList postalCodes)
    {
        for (int i = 0; i < settlements.size(); i++)
        {
            AdminArea a = (AdminArea)settlements.get(i);
            if (a.isMunicipality())
            {
                if (rd.municipalityId == a.getAreaId())
                {
                    rd.area = a;
                    break;
                }
            }
            else
            {
                if (rd.settlementId == a.getAreaId())
                {
                    rd.area = a;
                    break;
                }
            }
        }
        if (rd.area != null)
            return;
        if (postalCodes != null)
        {
            for (int i = 0; i < postalCodes.size(); i++)
            {
                PostalCode pc = (PostalCode)postalCodes.get(i);
                // A postal code with a settlement name is matched on settlement id, and one
                // without a settlement name on municipality id.
                if (pc.settlementName != null)
                {
                    if (pc.settlementId == rd.settlementId)
                    {
                        rd.area = pc.toArea();
                        break;
                    }
                }
                else
                {
                    if (pc.municipalityId == rd.municipalityId)
                    {
                        rd.area = pc.toArea();
                        break;
                    }

                }
            }
            if (rd.area != null)
                return;
        }

        ArrayList adminAreas = null;
        // Ids of 0 or less are treated as absent; the settlement id is tried before the
        // municipality id, and when neither is positive the road keeps no area.
        if (rd.settlementId > 0)
        {
            Settlement settlement = new Settlement(cp, rd.settlementId, rd.dca,rd.languageCode);
            adminAreas = settlement.resolve(connectionManager);
            if (adminAreas == null || adminAreas.size() == 0)
                return;
            settlements.addAll(adminAreas);
            rd.area = (AdminArea)adminAreas.get(0);
        }
        else if (rd.municipalityId > 0)
        {
            Municipality municipality = new Municipality(cp, rd.municipalityId,rd.dca,rd.languageCode);
            adminAreas = municipality.resolve(connectionManager);
            if (adminAreas == null || adminAreas.size() == 0)
                return;
            settlements.addAll(adminAreas);
            rd.area = (AdminArea)adminAreas.get(0);
        }

    }


    public ArrayList matchIntersection(CountryProfile cp,AddressParser parser,ArrayList settlements, GeocoderAddress address) throws LBSException
    {
        if(settlements == null || settlements.size() == 0)
            return new ArrayList();
        // The cross street is parsed into a separate address so that its base name, type and
        // affixes can be compared on their own.
        GeocoderAddress sec = new GeocoderAddress();
        sec.baseName = "";
        sec.street = address.intersectStreet;
        parser.parseStreet(sec);
        ArrayList intersections = new Intersection(cp,address, sec).resolve(cfg,connectionManager,settlements, address.matchMode, address.nMultiMatch);
        if(intersections == null)
            return new ArrayList();
        ArrayList addresses = new ArrayList(intersections.size());
        for(int i=0; i < intersections.size(); i++)
            addresses.add(((Intersection)intersections.get(i)).toAddress(address));
        return addresses;
    }

    /**
     * Uses the profile's primary language code; the result may be null or empty, and geocodeLoc
     * checks for both.
     */
    public ArrayList resolveZipcode(GeocoderAddress address, CountryProfile cp, AddressFormat addrFormat)
    {
        PostalCode pc = new PostalCode(cp, address.postalCode, cp.getPrimaryLangCode());
        return pc.resolve(connectionManager, addrFormat);
    }


    /**
     * Blank counts as null: "  " gives true.
     */
    private boolean isNull(String str)
    {
        return str == null || str.trim().length() == 0;
    }

    /**
     * Returns true without checking anything.
     */
    public boolean seedTest()
    {
        return true;
    }

    public ArrayList getCountryList()
    {
        // Delegates to the country profile list built in the constructor.
        return countryProfiles.getCountryList();
    }
}

package oracle.spatial.geocoder.client;

import java.io.Serializable;

/**
 * Holds one address for the geocoder. It carries the input parts (raw lines or structured fields)
 * and, after geocoding, the match result (coordinates, match code, match vector). Text setters
 * store values upper-cased.
 */
public class  GeocoderAddress implements Cloneable, Serializable {
    /**
     * Changing this value makes instances serialized before the change fail to deserialize.
     */
    final static long serialVersionUID = -1671644427210214498L;

    /**
     *  Appplication specific ID.
     */
    private long id ;

    /**
     *  Match mode. Default is "DEFAULT". For possible values see setMatchMode below.
     */
    private String matchMode="DEFAULT";

    /**
     *  SDO ID for the spatial coordinate system of the coordinates. Default is 8265 (geographic longitude/latitude).
     */
    private String srsName="SDO:8265";




    /**
     *  Maximum number of matched results to be returned. Default is 4.
     */
    private int nMultiMatch = 4;

    /**
     * When non-null, these raw lines make isUnformatted() true and isEmpty() false, whatever the
     * structured fields hold.
     */
    private String[] unformattedAddressLines = null;

    /**
     *  The following are the output of the parsing
     */
    private String name = null;
    private String street = null;
    private String intersectStreet = null;
    private String secUnit = null;
    private String builtUpArea = null;
    private String subArea = null;
    private String order8 = null;
    private String order2 = null;
    private String order1 = null;
    private String country = null;
    private String postalCode = null;
    private String postalAddonCode = null;

    /**
     * builtUpArea and subArea are driven as a pair by setSettlement/setMunicipality through
     * hasSubArea. setSubArea writes subArea directly and bypasses that pairing.
     */
    private String fullPostalCode = null;

    private String lastline = null;

    private String poBox=null;
    private String houseNumber=null;
    private String baseName=null;
    private String streetType=null;
    private boolean streetTypeBefore = false;
    private boolean streetTypeAttached = false;
    private String streetPrefix=null;
    private String fullStreetPrefix=null;
    private String streetSuffix=null;
    private String fullStreetSuffix=null;

    /**
     * from address range.
     */
    private int rangeFrom=0;
    /**
     * to address range.
     */
    private int rangeTo=1;
    /**
     * L for left, R for Right
     */
    private char side=' ';
    /**
     * 0.0-100.0: offset point from the beginning of the edge, in percentage.
     */
    private double percent=0.0;
    /**
     * digital carto code
     */
    private int dca=0;
    /**
     *  edge ID
     */
    private int edgeId = 0;
    /**
     *  Coordinates: [0] = longitude, [1] = latitude.
     */
    private double[] coordinates = null;
    /**
     *  MatchCode is a 9 digits code XXYYZZNNN
     *  High Zeros means best match.
     *  XX denotes match detail:
     *     01 - All input elements are matched
     * <p>    02 - Without house number
     * <p>    03 - Without street name
     * <p>    04 - Without zip code, but with other exact matched
     * <p>    05 - Both street name and zip code not matched
     * <p>    delete street name, house number, and postcode, then found in POI tables
     * <p>    06 - PO box
     * <p>    07 - Intersection
     * <p>    10 - Nearest address point
     * <p>    20 - city center
     * <p>    YY  0 - Exact
     * <p>   >0 - Tolerant
     * <p>   ZZ  0 - Exact
     * <p>   >0 - Tolerant
     * <p>   In addition 100: main parameter missing
     * <p>                 200: Internal error
     * <p>                 300: range_error
     * <p>   YYZZ
     * <p>       00 All components fully matched
     * <p>       01 P=0, Z<4, the expected postal code, but we get no matches, tolerance > 7
     * <p>       02 P=0, Z>=4, the expected postal code, but we get no matches, tolerance > 50
     * <p>       03 P=0, Z<4, we don't have postalcode in input, but fit the postalcode with a city
     * <p>       04 P=0, Z>=4, we don't have postalcode in input, but fit the postalcode with a city
     * <p>       05 P=1, Z<4, we expect no postal code, however we get one. (A bad case)
     * <p>       06 P=1, Z>=4, we expect no postal code, however we get one. (A bad case)
     * <p>       07 Z>=2, the expect city has one on one mapping with postal code
     * <p>       08 No postal code involved
     * <p>       09 P=1, Z>=4, we expect a postal code, we also find a postal code by string match;
     * <p>                     However, there is no georefeferencable match 1012
     * <p>       12 The found postal code may not mean anything. This is a miss tolerant.
     * <p>       50 Z>=4, we found a too far away city, which has the same name as the city in the input
     * <p>       60 Z>=4, we default to nation center, but null city is not allowed
     * <p>       70 The area name in the input is range, however we find nothing
     * <p>       80 Z>=4, not clean deformatted input, we find nothing.
     * <p>       90 Point address exact match failed, however, icon name exact match succeeds
     * <p>   NNN
     * <p>       Number of matches: for exact matching, this number also
     * <p>       indicate the number of matches on the finest granuality level
     */
    private int matchCode = 0;
    /**
     * Holds the match vector set by setMatchVector, not an error text. The *Matched() methods read
     * fixed positions in it.
     */
    private StringBuffer errorMessage = null;
    private int matchSequence = 0;
    private int stringScore = 0;

    /**
     * True while a municipality is held in builtUpArea, which pushes the settlement into subArea.
     * Only setMunicipality changes it.
     */
    private boolean hasSubArea = false;

    /**
     * constructors
     */
    public GeocoderAddress() {
    }

    /**
     * Constructor for country, longitude, latitude.
     *
     * @param country    Country name.
     * @param longitude  Longitude of reverse geocode coordinate.
     * @param latitude   Latitude of reverse geocode coordinate.
     */
    public GeocoderAddress(String country, double longitude, double latitude) {
        // The country is stored as given, not upper-cased as setCountry would.
        this.country=country;
        coordinates = new double[2];
        coordinates[0] = longitude;
        coordinates[1] = latitude;
    }

    /**
     * Constructor for name, street, builtUpArea, order8, order2, order1, country, postalCode, and postalCodeAddOn components
     *
     * @param name           Name or POI.
     * @param street         Street name.
     * @param builtUpArea    typically correspond to a municipality or settlement (country code, order1, order2 are required parameters).
     * @param order8         typically corresponds to the lowest administrative level for the country (country code, order1, order2, order8 are required parameters for geocoding and end point routing for non-US).
     * @param order2         typically corresponds to a county, department or canton (country code, order1, order2 are required parameters for geocoding).
     * @param order1         typically corresponds to a state or province (country code and order1 are required parameters for geocoding).
     * @param country        Country name.
     * @param postalCode     Postal code.
     * @param postalAddonCode Postal code add on.
     */
    public GeocoderAddress(String name, String street, String builtUpArea,
                           String order8, String order2, String order1, String country, String postalCode,String postalAddonCode) {
        setName(name);
        setStreet(street);
        setBuiltUpArea(builtUpArea);
        setOrder8(order8);
        setOrder2(order2);
        setOrder1(order1);
        setCountry(country);
        setPostalCode(postalCode);
        setPostalAddonCode(postalAddonCode);
    }

    /**
     * Constructor for name, street, settlement, municipality, region(s), country, postalCode, and postalCodeAddOn components
     *
     * @param name           Name or POI.
     * @param street         Street name.
     * @param settlement     typically corresponds to a municipality or settlement (country code, order1, order2 are required parameters).
     * @param municipality   typically corresponds to the lowest administrative level for the country (country code, order1, order2, order8 are required parameters for geocoding and end point routing for non-US).
     * @param region         typically corresponds to a state or province (country code and order1 are required parameters for geocoding).
     * @param country        Country name.
     * @param postalCode     Postal code.
     * @param postalAddonCode Postal code add on.
     */
    public GeocoderAddress(String name, String street, String settlement,
                           String municipality, String region, String country, String postalCode,
                           String postalAddonCode) {
        // Calling setSettlement before or after setMunicipality gives the same result. For
        // example, "Soho" and "London" end as subArea "SOHO" and builtUpArea "LONDON" in either
        // order.
        setName(name);
        setStreet(street);
        setSettlement(settlement);
        setMunicipality(municipality);
        setRegion(region);
        setCountry(country);
        setPostalCode(postalCode);
        setPostalAddonCode(postalAddonCode);
    }

    /**
     *  Constructor for longitude and latitude points.
     *  @param longitude  Longitude of reverse geocode coordinate.
     *  @param latitude   Latitude of reverse geocode coordinate.
     */
    public GeocoderAddress(double longitude, double latitude) {
        // coordinates is always null at this point, so a new two-element array is always
        // allocated.
        if(coordinates == null)
        {
           coordinates = new double[2];
        }
        coordinates[0] = longitude;
        coordinates[1] = latitude;
    }

    /**
     * Returns ID.
     * @return Geocode ID.
     */
    public long getId() {
        return id;
    }

    /**
     * Sets ID.
     * @param id Geocode ID.
     */
    public void setId(long id) {
        this.id = id;
    }


    /**
     * Sets the longitude and latitude.
     *
     * @param longitude
     * @param latitude
     */
    public void setCoordinates(double longitude, double latitude) {
          // The existing array is reused when present, so any reference earlier returned by
          // getCoordinates sees the new values.
          if(coordinates == null)
          {
             coordinates = new double[2];
          }
          coordinates[0]=longitude;
          coordinates[1]=latitude;
    }

    /**
     * Returns coordinates.
     * @return a two element array, [0] = longitude and [1] = latitude.
     */
    public double[] getCoordinates()
    {
       // Returns the internal array itself, or null when no coordinates were set. Writing into it
       // changes this address.
       return coordinates;
    }


    /**
     *   Returns internally matchMode
     */
    public String getMatchMode() {
        return matchMode;
    }


  /**
   * Sets Matching Mode.
   *
   * <p>DEFAULT:
   * <p>This is the default mode. The matching algorithm allows up to the
   * maximum level (house number, street type,
   * street name, street direction, street type, city, state, postal code) to
   * relax successively and only one relaxation
   * is allowed at each level. The location with higher score is returned first.
   * This mode can return multiple matches if nMultiMatch is greater than 1.
   *
   * <li><p>EXACT:
   * <p>This mode is intended to do exact match only. The spelling of the
   * inputs only allows 10% error to keep some spelling tolerance. All inputs
   * have to match exactly at the level they are provided.
   *
   * <li><p>RELAX_HOUSE_NUMBER:
   * <p> This mode allows relaxing house number to match the nearest
   * point on the street. Other inputs have to match exactly including street
   * name (with 20% spelling error tolerance). The geocoder returns the
   * coordinates of the closest point of the road.
   *
   * <li><p>RELAX_STREET_TYPE:
   * <p>This mode allows house number and street type to match approximately
   * with the nearest point on the matched street. The geocoder returns
   * the coordinates of the closest point of the road.
   *
   * <li><p>RELAX_BASE_NAME:
   * <p>In this mode, every input element (except house number) is relaxed by
   * only one component(specifically, base_name, city, postal_code) but
   * always has to match exactly.
   *
   * <li><p>RELAX_POSTAL_CODE:
   * <p>In this mode, the base_name and postal_code levels are tried first
   * and if fail, the postal code level is solely used to return a
   * match.  Other levels may not match.
   * The extent of postal code level is used and the center of the extent is returned.
   *
   * <li><p>ADMIN_BOUND:
   * <p>This mode returns an area match for the input address. The admin_flag
   * in the addr_info output is non-null when this feature is
   * performed, which indicates a match to an area such as a city, county or
   * state. The extent of the intended area is used and the
   * geocoded coordinates indicate the center of the area.
   *
   * <li><p>RELAX_ALL:
   * <p>This mode is the most straight forward
   * <p>All relaxation allowed except input is required to provide a street component
   * but can be relaxed as step one form streetNumber to street address only.
   * If street is not provided in RELAX_ALL mode, then POI lookup is performed and
   * NA is returned, if POI cannot be found.
   *
   * <li><p>PARSE_ONLY:
   * <p>Indicates that no geocoding is to be performed.  This is useful for
   * doing address parsing.
   *
   * </ul>
   *
   * @param mode The possible values are as follows:
   * DEFAULT, EXACT, ADMIN_BOUND, RELAX_HOUSE_NUMBER, RELAX_STREET_TYPE, RELAX_BASE_NAME, POSTALCODE, RELAX_ALL, PARSE_ONLY.
   */
  synchronized public void setMatchMode( String mode ) {
    // Null or empty resets to DEFAULT rather than keeping the previous mode.
    if (mode==null || mode.equals("")) {
	matchMode ="DEFAULT";
	return;
    }
    // Matching is case-insensitive: "exact" is stored as "EXACT".
    String upperMode=mode.toUpperCase();
    // The accepted set also includes RELAX_BUILTUP_AREA, RELAX_POI_NAME and POSTALCODE. Any other
    // value silently becomes DEFAULT without an error.
    if  (!upperMode.equals("EXACT") &&
	!upperMode.equals("RELAX_STREET_TYPE") &&
	!upperMode.equals("RELAX_HOUSE_NUMBER") &&
	!upperMode.equals("RELAX_BASE_NAME") &&
	!upperMode.equals("RELAX_POSTAL_CODE") &&
	!upperMode.equals("RELAX_BUILTUP_AREA") &&
	!upperMode.equals("ADMIN_BOUND") &&
	!upperMode.equals("POSTALCODE") &&
	!upperMode.equals("RELAX_ALL") &&
	!upperMode.equals("RELAX_POI_NAME") &&
	!upperMode.equals("PARSE_ONLY") &&
	!upperMode.equals("DEFAULT")) {
	matchMode="DEFAULT";
    } else matchMode=upperMode.toUpperCase();
  }

    /**
     *  Returns the number of matches are returned.
     */
    public int getNMultiMatch() {
        return nMultiMatch;
    }

    /**
     *  Sets the number of matches are returned.
     *  @param nMultiMatch Number of matched results returned. Default is 4.
     */
    public void setNMultiMatch( int nMultiMatch ) {
      // Values above 32 are ignored and the previous count is kept. Zero and negative values are
      // stored unchanged.
      if (nMultiMatch <= 32)
	this.nMultiMatch = nMultiMatch;
    }


	/**
	 * @return the unformattedAddressLines
	 */
	public String[] getUnformattedAddressLines() {
		return unformattedAddressLines;
	}

	/**
	 * @param unformattedAddressLines the unformattedAddressLines to set
	 */
	public void setUnformattedAddressLines(String[] unformattedAddressLines) {
		// The array is stored by reference, so later changes by the caller show up here.
		this.unformattedAddressLines = unformattedAddressLines;
	}

    /**
     * Methods to store addresses returned from the parser
     */

    /**
     * Sets Name (e.g. POI name).
     *
     * @param value Name (e.g. POI name).
     */
    public void setName(String value) {
        // A null argument leaves the previous name in place, so a name cannot be cleared to null
        // through this setter. An empty string is stored.
        if(value != null)
        {
           name = value.toUpperCase();
        }
    }

    /**
     * Returns Name (e.g. POI name).
     *
     * @return Name (e.g. POI name).
     */
    public String getName() {
        return name;
    }

    /**
     * Sets street name.
     *
     * @param value Street name.
     */
    public void setStreet(String value) {
        // A null argument is ignored, as in setName. The street cannot be cleared to null here.
        if(value != null)
        {
           street = value.toUpperCase();
        }
    }

    /**
     * Returns street name.
     *
     * @return Street name.
     */
    public String getStreet() {
        return street;
    }

    /**
     * Sets intersecting street name (e.g. 'First Avenue and 33rd Street').
     *
     * @param value Intersecting street name.
     */
    public void setIntersectStreet(String value){
       if(value != null)
       {
          intersectStreet = value.toUpperCase();
       }
    }

    /**
     * Returns intersecting street name (e.g. 'First Avenue and 33rd Street').
     *
     * @return Intersecting street name.
     */
    public String getIntersectStreet() {
        return intersectStreet;
    }


	/**
	 * Sets ,secondary unit information.
	 *
	 * @param value
	 *            the Secondary address unit information to set
	 */
	public void setSecUnit(String value) {
		if (value != null) {
			secUnit = value.toUpperCase();
		}
	}



	/**
	 * @return the Secondary address unit information
	 */
	public String getSecUnit() {
		return secUnit;
	}

    /**
     * Sets settlement or municipality for geocoder.
     *
     * @param value Settlement or municipality for geocoder.
     */
    public void setSettlement(String value) {
        // A blank or all-space value is treated as null, and a non-blank one is trimmed before
        // upper-casing.
        String sValue = null;
        if ((value == null) || (value.trim().length() == 0))
            sValue = null;
        else
            sValue = value.trim().toUpperCase();

           // Without a municipality the settlement is the built-up area. Once a municipality is
           // held, the settlement goes to subArea instead.
           if (hasSubArea == false)
        {
           builtUpArea =  sValue;
        }
        else
        {
           subArea = sValue;
        }
    }

    /**
     * Returns settlement or municipality.
     *
     * @return Settlement or municipality.
     */
    public String getSettlement() {

        // An empty subArea counts as absent, so the built-up area is returned instead.
        if( subArea != null && subArea.length() > 0)
        {
             return subArea;
        }
        else
        {
            return builtUpArea;
        }
    }

    /**
     * Sets municipality for geocoder.
     *
     * @param value Municipality for geocoder.
     */
    public void setMunicipality(String value) {
        // A blank value drops a held municipality and moves the settlement back from subArea
        // into builtUpArea. Without a held municipality, builtUpArea already is the settlement.
        if ((value == null) || (value.trim().length() == 0))
        {
           if (hasSubArea)
           {
             hasSubArea = false;
             builtUpArea = subArea;
             subArea = null;
           }
        }
        else
        {
           // On the first municipality, the settlement already in builtUpArea is moved to subArea
           // before being overwritten. A second call just replaces the municipality.
           if (hasSubArea == false)
           {
              subArea = builtUpArea;
           }

           // Unlike setSettlement, the value is not trimmed.
           builtUpArea = value.toUpperCase();
           hasSubArea = true;
        }
    }

    /**
     * Returns municipality.
     *
     * @return Municipality.
     */
    public String getMunicipality() {
        // Returns null whenever no settlement is held in subArea, even if a municipality was set.
        if( subArea == null )
        {
          return null;
        }
        else
        {
           return builtUpArea;
        }
    }

    /**
     * Sets region (i.e. State or Province).
     *
     * @param value Region (i.e. State or Province).
     */
    public void setRegion (String value) {
        // Blank clears the region to null, unlike setOrder1, which ignores null and stores blanks.
        // The value is not trimmed.
        if ((value == null) || (value.trim().length() == 0))
            order1 = null;
        else
            order1=value.toUpperCase();
    }

    /**
     * Returns region (i.e. State or Province).
     *
     * @return Region (i.e. State or Province).
     */
    public String getRegion() {
        return order1;
    }



    /**
     * Sets sub administrative area (e.g. neighborhood),This variable and "BuiltUpArea" are exclusively a pair.
     *
     * @param subArea sub administrative area (e.g. neighborhood).
     */
     public void setSubArea(String subArea)
     {
         // Stored as given, with no upper-casing and no change to hasSubArea.
         this.subArea = subArea;
     }

   /**
    * Sets built up area (e.g. city, village).
    *
    * @param value Built up area (e.g. city, village).
    */
    public void setBuiltUpArea(String value) {
        // Null clears the field. Every other value, including a blank one, is stored upper-cased.
        if ((value == null) || (value.trim().length() < 0))
            builtUpArea = null;
        else
            builtUpArea=value.toUpperCase();
    }

    /**
     * Returns built up area (e.g. city, village).
     *
     * @return Built up area (e.g. city, village).
     */
    public String getBuiltUpArea() {
        return builtUpArea;
    }


   /**
    * Sets order 8 administrative area (e.g. township).
    *
    * @param order8 order 8  administrative area (e.g. township).
    */
     public void setOrder8(String order8)
     {
         // Null is ignored and the previous value kept. The same holds for setOrder2, setOrder1,
         // setCountry, setPostalCode and setPostalAddonCode.
         if (order8 == null)
             return;
         this.order8 = order8.toUpperCase();
     }

    /**
     * Returns order 8 administrative area (e.g. township).
     *
     * @return order 8 administrative area (e.g. township).
     */
     public String getOrder8()
     {
         return order8;
     }


   /**
    * Sets order 2 administrative area (e.g. county, governing district).
    *
    * @param order2 order 2 administrative area (e.g. county, governing district).
    */
     public void setOrder2(String order2)
     {
         if (order2 == null)
             return;
         this.order2 = order2.toUpperCase();
     }

     /**
      * Returns order 2 administrative area (e.g. county, governing district).
      *
      * @return order 2 administrative area (e.g. county, governing district).
      */
     public String getOrder2()
     {
         return order2;
     }


  /**
   * Sets order 1 administrative area (e.g. State or province).
   *
   * @param order1 order 1 administrative area (e.g. State or province).
   */
    public void setOrder1(String order1)
    {
       if (order1 == null)
         return;
       this.order1 = order1.toUpperCase();
    }

  /**
   * Returns order 1 administrative area (e.g. State or province).
   *
   * @return order 1 administrative area (e.g. State or province).
   */
   public String getOrder1()
   {
      return order1;
   }

    /**
     *  Sets country.
     *
     *  @param value Country.
     */
    public void setCountry(String value) {
        if (value == null)
            return;
        else
            country = value.toUpperCase();
    }

    /**
     * Returns country.
     *
     * @return Country.
     */
    public String getCountry() {
        return country;
    }

   /**
    * Sets postal code (i.e. ZIP Code).
    *
    * @param value Postal code (i.e. ZIP Code).
    */
    public void setPostalCode(String value) {
        if (value == null)
            return;
        else
            postalCode = value.toUpperCase();
    }

    /**
     * Returns postal code (i.e. ZIP Code).
     *
     * @return Postal code (i.e. ZIP Code).
     */
    public String getPostalCode() {
        return postalCode;
    }


    /**
     * <p> Postal code add on applies to:
     * <p>1.<i>Canada:</i> Canadian provinces use full postal code without a dash.
     * It is the post FSA in six characters.
     * <p>2.<i>United States:</i> The standard 4 digits called the "zip plus 4".
     * <p>3.Also used for other countries.
     *
     * @param value Postal code add on.
     */
    public void setPostalAddonCode(String value) {
        if (value == null)
            return;
        else
            postalAddonCode = value.toUpperCase();
    }

    /**
     * Returns postal code add on, see setPostalAddonCode for details.
     *
     * @return Postal code add on.
     */
     public String getPostalAddonCode() {
        return postalAddonCode;
    }


    /**
     * Returns a multi-line description of all fields.
     *
     * @return String representation of a GeocoderAddress.
     */
    public String toString() {
        String returnString = null;

        // The output is multi-line debug text. Unset fields print as "null", and the match vector
        // prints under the label errorMessage.
        returnString = "id = "+id+"\n";
        returnString += " seq = "+matchSequence+"\n";
        returnString += " name = "+name+"\n";
        returnString += " street = "+street+"\n";
        returnString += " (houseNumber = "+houseNumber+
                        " streetPrefix = "+streetPrefix+
                        " baseName = "+baseName;
        returnString += " streetType = "+streetType+
                        " streetSuffix = "+streetSuffix+
			" apt = "+secUnit+")\n";
        returnString += " intersecting_street = "+intersectStreet+"\n";
        returnString += " PO Box = "+poBox+"\n";
        returnString += " subArea = "+subArea+"\n";
        returnString += " builtUpArea = "+builtUpArea+"\n";
        returnString += " order8_area = "+order8+"\n";
        returnString += " order2_area = "+order2+"\n";
        returnString += " order1_area = "+order1+"\n";
        returnString += " country = "+country+"\n";
        returnString += " postalCode = "+postalCode+"\n";
        returnString += " postalAddOnCode = "+postalAddonCode+"\n";
        returnString += " edgeId = "+edgeId+
	    " side = "+side+" percent = "+percent+"\n";
        returnString += " rangeFrom = "+rangeFrom+
	    " rangeTo = "+rangeTo+"\n";
	// Coordinates are optional, so their absence is reported instead of indexing a null array.
	if (coordinates != null) {
	  returnString += " longitude = "+coordinates[0]+"\n";
	  returnString += " latitude = "+coordinates[1]+"\n";
	} else {
	  returnString += "Null Coords\n";
	}
    returnString += " matchCode = "+matchCode+"\n";
    returnString += " errorMessage = "+errorMessage+"\n";
    returnString += " dca = "+dca;
    return returnString;
    }

    /**
     * Determines whether or not this address object contains a valid match.
     *
     * @return true if and only if this is a matched address object.
     */
    public boolean isMatched() {
       // Only codes 1 to 20 inclusive count as matched. The default 0 and the 100 from
       // setUnmatched, for example, both give false.
       if(matchCode >0 && matchCode <=20)
       {
          return true;
       }
       else
       {
          return false;
       }
    }

    /**
     * Determines whether or not this address object contains addressing information.
     *
     * @return true if and only if this is an empty address object.
     */
    public boolean isEmpty() {
       // Country, secondary unit, intersecting street, subArea, postal add-on and coordinates are
       // not checked. An address holding only a country and coordinates therefore counts as empty.
       if(unformattedAddressLines == null && 
          (name == null || name.equals("")) &&
          (order1 == null || order1.equals("")) &&
          (order2 == null || order2.equals("")) &&
          (order8 == null || order8.equals("")) &&
          (builtUpArea == null || builtUpArea.equals("")) &&
          (street == null || street.equals("")) &&
          (lastline == null || lastline.equals("")) &&
          (postalCode == null || postalCode.length() == 0))
       {
          return true;
       }
       else
       {
          return false;
       }
    }

    /**
     * Determines whether or not this address object contains unformatted address lines.
     *
     * @return true if this is an unformatted address
     */
    public boolean isUnformatted() {
       // Depends only on whether raw lines were set. An empty array still counts as unformatted.
       if(unformattedAddressLines != null)
       {
          return true;
       }
       else
       {
          return false;
       }
    }

    /**
     * Internal method.
     */
    public void setUnmatched() {
	// 100 lies outside the 1 to 20 range that isMatched accepts.
	matchCode=100;
    }




  /**
   * Returns subarea output from geocoder.
   *
   * @return Subarea output from geocoder.
   */
  public String getSubArea() {
    return subArea;
  }     // end getSubArea()



  /**
   * Returns house number output from geocoder.
   *
   * @return House number output from geocoder.
   */
  public String getHouseNumber() {
    return houseNumber;
  }     // end getHouseNumber



  /**
   * Returns street type output from geocoder.
   *
   * @return Street type output from geocoder.
   */
  public String getStreetType() {
    return streetType;
  }     // end getStreetType



  /**
   * Returns base name output from geocoder.
   *
   * @return Base name output from geocoder.
   */
  public String getStreetBaseName() {
    return baseName;
  }     // end getStreetBaseName



  /**
   * Returns street prefix.
   *
   * @return Street prefix output from geocoder.
   */
  public String getStreetPrefix() {
       return streetPrefix;
  }     // end getStreetPrefix



  /**
   * Returns street suffix
   *
   * @return Street suffix output from geocoder.
   */
  public String getStreetSuffix() {
       return streetSuffix;
  }     // end getStreetSuffix


  /**
   * Returns the match code output from geocoder.
   *
   * @return Match code output from geocoder.
   */
  public int getMatchCode() {
       return matchCode;
  }     // end getMatchCode



    /**
     * Determines quality of match output from geocoder.
     * <p>A return value of '1' indicates an exact match.
     * Tolerance can also be controlled by using Match Mode.
     *
     * @return Quality of match output from geocoder.
     */
    public boolean isExactMatch() {
	// Only code 1 is exact. Codes such as 2 or 3 give false.
	return (matchCode==1);
    }

    /**
     * Determines quality of match output from geocoder.
     * <p>A value of '1' or '2' means house number matching is good.
     * Face, side searching order determines the quality of first 2 digits.
     * Tolerance can also be controlled by using Match Mode.
     *
     * @return Quality of match output from geocoder.
     */
    public boolean isHouseNumberMatch() {
        // Any code at or below 2 passes, including the default 0 and negative codes.
        return (matchCode<=2);
    }

    /**
     * Determines quality of match output from geocoder.
     * <p>A value up to '3' means street name matching is good.
     * Tolerance can also be controlled by using Match Mode.
     *
     * @return Quality of match output from geocoder.
     */
    public boolean isStreetNameMatch() {
        // Any code at or below 3 passes, including the default 0.
        return (matchCode<=3);
    }

    /**
     * Checks the match vector for the house number component.
     * <p>Match vector of the form @#E_BT_C_A1_PZTH_Q_T_NTC_26_W_TNWH@<p>
     * where the number of letters and the order of these letters are very specific:
     * <p>1. SPC: IF 1st '@' is at position 0 and 1 in matchVector.
     * <p>2. HOUSE NUMBER: IF 2nd '#' is at position 4 in matchVector.
     * <p>3. STREET PREFIX: IF 'E' is at position 5 in matchVector.
     * <p>4. BASE NAME: IF 'N' is at position 6 in matchVector.
     * <p>5. STREET SUFFIX: IF 'U' is at position 7 in matchVector.
     * <li>The value 'T' indicates that work_score >= v_exact_score.
     * <li>The value 'C' indicates that work_score >= v_tolerance.
     * <li>The value 'F' indicates that failed.
     * <p>6. STREET TYPE: IF 'T' is at position 8 in matchVector.
     * <li>The value 'T' indicates that work_score >= v_exact_score.
     * <li>The value 'C' indicates that work_score >= v_tolerance.
     * <li>The value 'F' indicates that failed.
     * <p>7. CITY: IF 'I' is at position 9; IF 'B' is at position 10.
     * <li>The value 'T' indicates that work_score >= v_exact_score.
     * <li>The value 'C' indicates that work_score >= v_tolerance.
     * <li>The value 'F' indicates that failed.
     * <p>8. Admin1 AREA: IF 1st'1' is at position 12; IF 2nd '1' is at position 13.
     * <li>The value 'T' indicates that work_score >= v_exact_score.
     * <li>The value 'F' indicates that failed.
     * <li>The value '1' indicates main level.
     * <li>The value '2' indicates sub level templates.
     * <li>The value 'C' indicates that work_score >= v_tolerance.
     * <p>9. POSTAL CODE: IF 'P' is at position 15.
     * <li>The value 'T' indicates that work_score >= v_exact_score.
     * <li>The value 'C' indicates that postalCode fullMatch.
     * <li>The value 'P' indicates that postalCode partMatch.
     * <li>The value 'F' indicates that failed.
     * <p>The 12th char indicates whether ISO Country code was used during parsing (A) or not (N).
     *
     * @return true if the house number matched.
     */
    public boolean houseNumberMatched() {
        // Requires setMatchVector to have been called with a vector of at least 5 characters.
        // Otherwise this throws a NullPointerException or an index exception. The other *Matched
        // methods need lengths of index plus one.
        return (errorMessage.charAt(4)=='#');
    }

    /**
     * True when position 5 of the match vector holds 'E'.
     */
    public boolean streetPrefixMatched() {
        return (errorMessage.charAt(5)=='E');
    }

    /**
     * True when position 6 of the match vector holds 'N'.
     */
    public boolean streetBaseNameMatched() {
        return (errorMessage.charAt(6)=='N');
    }

    /**
     * True when position 7 of the match vector holds 'U'.
     */
    public boolean streetSuffixMatched() {
        return (errorMessage.charAt(7)=='U');
    }

    /**
     * True when position 8 of the match vector holds 'T'.
     */
    public boolean streetTypeMatched() {
        return (errorMessage.charAt(8)=='T');
    }

    /**
     * Only position 10 is checked. Position 9 does not affect the result.
     */
    public boolean cityMatched() {
        return (errorMessage.charAt(10)=='B');
    }

    /**
     * Only position 13 is checked. Position 12 does not affect the result.
     */
    public boolean regionMatched() {
        return (errorMessage.charAt(13)=='1');
    }

    /**
     * True only for 'P' at position 15. Other codes at that position give false.
     */
    public boolean postalCodeMatched() {
        return (errorMessage.charAt(15)=='P');
    }

    //internal methods
	public void setMatchVector(String matchVector) {
       // Copies the text into a new buffer. A null argument throws a NullPointerException, as the
       // StringBuffer constructor requires non-null.
       this.errorMessage = new StringBuffer(matchVector);
	}

  /**
   * Do no use it.
   * @param houseNumber
   */
  public void setHouseNumber(String houseNumber) {
    // Stored as given, without the upper-casing the other text setters apply.
    this.houseNumber=houseNumber;
  }

	/**
	 * Internal method.
	 */
  public void setMatchCode(int matchCode) {
    this.matchCode=matchCode;
  }

	/**
	 *  Sets side.
     * <li>LEFT SIDE: 'L' or 'l'.
     * <li>RIGHT SIDE: 'R' or 'r'.
	 *
	 * @param side Side.
	 */
  public void setSide(char side) {
    // Stored as given, with no case folding or validation. 'l' and 'L' stay distinct.
    this.side=side;
  }

  /**
   *  Sets side.
   *
   * @param value Side.
   */
 public void setSide(String value) {
     // Null or empty leaves the side unchanged. Only the first character is kept, so "Right"
     // becomes 'R'.
     if (value == null || value.length() == 0)
         return;
     else
         side = value.charAt(0);
 }
}

package oracle.spatial.geocoder.common;

import java.io.Serializable;

import oracle.spatial.geocoder.parser.AddressFormat;
import oracle.spatial.geocoder.server.GeocoderException;
import oracle.spatial.geometry.JGeometry;

/**
 * Holds one address, used both as a geocoding query and as its result. Setters store uppercase
 * text, and matching fills the output fields (side, percent, edgeId, coordinates, matchCode, match
 * vector).
 */
public class GeocoderAddress implements Cloneable, Serializable {

	static final long serialVersionUID = -1671644427210214498L;

	public long id; // the id of this address.

	public String matchMode = "DEFAULT";

	public String srsName = "SDO:8265";

	// start: begin information for a query
	public int nMultiMatch = 1000;
	public String[] unformattedAddressLines = null;
	public String name = null;
	public String street = null;
	public String intersectStreet = null;
	public String secUnit = null;
	public String builtUpArea = null;
	public String subArea = null;
	public String order8 = null;
	public String order2 = null;
	public String order1 = null;
	public String country = null;
	public String postalCode = null;
	public String postalAddonCode = null;
	public String fullPostalCode = null;
	// end: begin information for a query

	// start: information for a postal address

	// fields besides name, street, firstAdmin/secondAdmin, and country:
	// begin:
	public String lastline = null;
	public String poBox = null;
	public String houseNumber = null;
	public String fullHouseNumber = null;
	public String baseName = null;
	public String streetType = null;
	public boolean streetTypeBefore = false; // defaults to false
	public boolean streetTypeAttached = false; // defaults to false
	public String streetPrefix = null;
	public String fullStreetPrefix = null;
	public String streetSuffix = null;
	public String fullStreetSuffix = null;
	// end;

	public int rangeFrom = 0;
	public int rangeTo = 1;

	// start: standard geocoding output information
	public char side = ' '; // default isn't given
	public double percent = 0;
	public int dca = 0;
	public long edgeId = 0;
	public double[] coordinates = null;
	public JGeometry edgeGeometry = null;
	/**
	 * isMatched counts 1 through 20 as matched, and setUnmatched stores 100.
	 */
	public int matchCode = 0; // 0: don't know, 1: exact,
								// up to 20: matched,
								// 100: unmatched

	// the match vector of the result
	public StringBuffer errorMessage = null;

	// start: result list related information
	public int matchSequence = 0;
	public int stringScore = 0;

	// start: TimeZone related information
	public String timeZone = "";
	public String gmtOffset = "";
	private boolean hasSubArea = false;
	private boolean timeZoneRequired = false;

	// end: result list related information

	// end: standard geocoding output information

	/**
	 * Creates an empty address.
	 */

	public GeocoderAddress() {

	}

	public GeocoderAddress(String country, double longitude, double latitude) {
		this.country = country;
		// Coordinates are always stored as {longitude, latitude}. toString and clone read exactly
		// two elements.
		coordinates = new double[2];
		coordinates[0] = longitude;
		coordinates[1] = latitude;
	}

	public GeocoderAddress(String name, String street, String builtUpArea,
			String order8, String order2, String order1, String country,
			String postalCode, String postalAddonCode) {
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

	public GeocoderAddress(String name, String street, String settlement,
			String municipality, String region, String country,
			String postalCode, String postalAddonCode) {
		setName(name);
		setStreet(street);
		setSettlement(settlement);
		setMunicipality(municipality);
		setRegion(region);
		setCountry(country);
		setPostalCode(postalCode);
		setPostalAddonCode(postalAddonCode);
	}

	public GeocoderAddress(double longitude, double latitude) {
		if (coordinates == null)
			coordinates = new double[2];
		coordinates[0] = longitude;
		coordinates[1] = latitude;
	}

	/**
	 * Get the unique id associated with the input address. To be used
	 * internally only.
	 */
	public long getId() {
		return id;
	}

	/**
	 * Set the unique id associated with the input address. To be used
	 * internally only.
	 */
	public void setId(long id) {
		this.id = id;
	}

	public void setCoordinates(double longitude, double latitude) {
		if (coordinates == null)
			coordinates = new double[2];
		coordinates[0] = longitude;
		coordinates[1] = latitude;
	}

	public double[] getCoordinates() {
		return coordinates;
	}

	// methods for matching control
	public String getMatchMode() {
		return matchMode;
	}

	/**
	 * Null, empty or unknown modes become DEFAULT instead of raising an error. Stored modes are
	 * uppercase, e.g. "relax_all" becomes "RELAX_ALL".
	 */
	public synchronized void setMatchMode(String s) {
		if (s == null || s.equals("")) {
			matchMode = "DEFAULT";
			return;
		}
		String tmp = s.toUpperCase();

		if (!(
				tmp.equals("EXACT") || tmp.equals("RELAX_STREET_TYPE")
						|| tmp.equals("RELAX_HOUSE_NUMBER") || tmp
						.equals("RELAX_BASE_NAME") || tmp
						.equals("RELAX_POSTAL_CODE") || tmp
						.equals("RELAX_BUILTUP_AREA")
						|| tmp.equals("ADMIN_BOUND") || tmp.equals("POSTALCODE")
						|| tmp.equals("RELAX_ALL") || tmp.equals("RELAX_POI_NAME")
						|| tmp.equals("PARSE_ONLY") || tmp.equals("DEFAULT")))

		{
			matchMode = "DEFAULT";
			return;
		} else {
			matchMode = tmp.toUpperCase();
			return;
		}
	}

	public int getNMultiMatch() {
		return nMultiMatch;
	}

	public void setNMultiMatch(int i) {
		// Zero or negative counts are ignored, keeping the previous value (1000 at start).
		if (i > 0)
			nMultiMatch = i;
	}

	public String[] getUnformattedAddressLines() {
		return unformattedAddressLines;
	}

	public void setUnformattedAddressLines(String[] addrLines) {
		unformattedAddressLines = addrLines;
	}

	// for POI layers
	public String getName() {
		return name;
	}

	/**
	 * A null argument leaves the current value unchanged rather than clearing it. The other
	 * single-field setters below follow the same rule.
	 */
	public void setName(String s) {
		if (s != null)
			name = s.toUpperCase();
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String s) {
		if (s != null)
			street = s.toUpperCase();
	}

	public String getIntersectStreet() {
		return intersectStreet;
	}

	public void setIntersectStreet(String s) {
		if (s != null)
			intersectStreet = s.toUpperCase();
	}

	public String getSecUnit() {
		return secUnit;
	}

	public void setSecUnit(String s) {
		if (s != null)
			secUnit = s.toUpperCase();
	}

	/**
	 * Get the settlement in which the firstAdmin resides. Most areas may skip
	 * this level.
	 */
	public String getSettlement() {
		// Returns subArea when it holds text, otherwise builtUpArea.
		if (this.subArea != null && this.subArea.length() > 0)
			return subArea;
		else
			return builtUpArea;
	}

	/**
	 * Set the settlement in which the firstAdmin resides. Most areas may skip
	 * this level.
	 */
	public void setSettlement(String s) {
		// Blank input clears the target. The target depends on call order: before a municipality
		// is set, the settlement goes to builtUpArea; after setMunicipality, it goes to subArea.
		String tmp = null;
		if (s != null && s.trim().length() != 0)
			tmp = s.trim().toUpperCase();

		if (!hasSubArea)
			this.builtUpArea = tmp;
		else
			this.subArea = tmp;
	}

	/**
	 * Get the municipality in which the firstAdmin resides. Smaller areas may
	 * skip this level. Smaller areas include: town, island, local area or
	 * neighborhood. In US: urbanized area and municipality are similar.
	 */
	public String getMunicipality() {
		// builtUpArea is reported as the municipality only while subArea is non-null.
		if (subArea == null)
			return null;
		return this.builtUpArea;
	}

	/**
	 * Set the municipality in which the firstAdmin resides. Smaller areas may
	 * skip this level. Smaller areas include: town, island, local area or
	 * neighborhood. In US: urbanized area and municipality are similar.
	 */
	public void setMunicipality(String s) {
		// Setting a municipality moves the current builtUpArea down into subArea (only the first
		// time) and stores the municipality in builtUpArea. Clearing a set municipality moves
		// subArea back up; with none set, the settlement stays in builtUpArea.
		// Example: setSettlement("A") then setMunicipality("B") gives subArea "A" and builtUpArea
		// "B". Swapping the two calls gives a different result.
		if (s == null || s.trim().length() == 0) {
			if (hasSubArea) {
				this.builtUpArea = this.subArea;
				this.subArea = null;
			}
			hasSubArea = false;
		} else {
			if (!hasSubArea)
				this.subArea = this.builtUpArea;
			this.builtUpArea = s.toUpperCase();
			hasSubArea = true;
		}
	}

	/**
	 * Get the region for the builtUpArea. In US, this means "State". In some
	 * countries, optional.
	 */
	public String getRegion() {
		return order1;
	}

	/**
	 * Set the region for the builtUpArea. In US, this means "State". In some
	 * countries, optional.
	 */
	public void setRegion(String returnedRegion) {
		// Unlike setOrder1, a null or blank region clears order1.
		if (returnedRegion == null || returnedRegion.trim().length() == 0) {
			this.order1 = null;
			return;
		}
		order1 = returnedRegion.toUpperCase();
	}

	/**
	 * Stored as given, with no trimming or uppercasing.
	 */
	public void setSubArea(String tmpArea) {
		subArea = tmpArea;
	}

	public String getBuiltUpArea() {
		return builtUpArea;
	}

	public void setBuiltUpArea(String s) {
		if (s == null || s.trim().length() == 0)
			builtUpArea = null;
		else
			builtUpArea = s.toUpperCase();
	}

	public String getOrder8() {
		return order8;
	}

	public void setOrder8(String s) {
		if (s != null)
			order8 = s.toUpperCase();
	}

	public String getOrder2() {
		return order2;
	}

	public void setOrder2(String s) {
		if (s != null)
			order2 = s.toUpperCase();
	}

	public String getOrder1() {
		return order1;
	}

	public void setOrder1(String s) {
		if (s != null)
			order1 = s.toUpperCase();
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String s) {
		if (s != null)
			country = s.toUpperCase();
	}

	public String getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(String s) {
		if (s != null)
			postalCode = s.toUpperCase();
	}

	public String getPostalAddonCode() {
		return postalAddonCode;
	}

	public void setPostalAddonCode(String s) {
		if (s != null)
			postalAddonCode = s.toUpperCase();
	}

	// allocate memory for old values
	// don't use when more performance is needed.
	public Object clone() {
		try {
			// super.clone shares field references. The match vector, coordinates and edge geometry
			// are copied so the clone can be changed independently.
			GeocoderAddress addr = (GeocoderAddress) super.clone();
			addr.errorMessage = (errorMessage == null) ? null : new StringBuffer(errorMessage.toString());
			if (coordinates == null)
				addr.coordinates = null;
			else {
				addr.coordinates = new double[2];
				addr.coordinates[0] = coordinates[0];
				addr.coordinates[1] = coordinates[1];
			}

			if (edgeGeometry == null)
				addr.edgeGeometry = null;
			else
				addr.edgeGeometry = (JGeometry) edgeGeometry.clone();
			return addr;
		} catch (CloneNotSupportedException ex) {
			return null;
		}
	}

	/**
	 * Get a string representation for this address
	 * 
	 * @param addrFormat
	 *            the address format
	 * @return The formatted address
	 */
	public String toPostalAddress(AddressFormat addrFormat)
			throws GeocoderException {
		// get the info related with this country
		String outLastLine = addrFormat.getCountry(this.country);
		String outAddress = "";
		// Grid of 8 lines by 11 positions. Line and in-line orders from addrFormat index into it
		// and must stay within these bounds.
		String[][] outAddressLines = new String[8][11];
		// unformatted address lines are returned as they are
		if (unformattedAddressLines != null) {
			for (int i = 0; i < unformattedAddressLines.length; i++)
				outAddress += unformattedAddressLines[i] + "\n";
			return outAddress;
		}

		addEntity(outAddressLines, addrFormat.getPoBoxLineOrder(),
				0, poBox);
		addEntity(outAddressLines, addrFormat.getPlaceNameLineOrder(),
				0, name);
		addEntity(outAddressLines, addrFormat.getStreetAddressLineOrder(),
				addrFormat.getHouseNumberInLineOrder(), houseNumber);
		addEntity(outAddressLines, addrFormat.getStreetAddressLineOrder(),
				addrFormat.getSecondUnitInLineOrder(), secUnit);
		int streetPos[] = {addrFormat.getStreetPrefixInLineOrder(),
				addrFormat.getStreetBaseNameInLineOrder(),
				addrFormat.getStreetSuffixInLineOrder(),
				addrFormat.getStreetTypeInLineOrder()};
		// The whole street goes at the earliest position used by any street part.
		int order = min(streetPos);
		addEntity(outAddressLines, addrFormat.getStreetAddressLineOrder(),
				order, street);
		addEntity(outAddressLines, addrFormat.getCityLineOrder(),
				addrFormat.getCityInLineOrder(), this.builtUpArea);
		// Region is left out when it is missing, or when it equals the city and the format marks
		// region as optional.
		if (this.order1 != null && (!this.order1.equals(this.builtUpArea)
				|| addrFormat.isRegionOptional() == false)) {
			addEntity(outAddressLines, addrFormat.getRegionLineOrder(),
					addrFormat.getRegionInLineOrder(), this.order1);
		}
		addEntity(outAddressLines, addrFormat.getPostalCodeLineOrder(),
				addrFormat.getPostalCodeInLineOrder(), this.postalCode);
		addEntity(outAddressLines, addrFormat.getCountryLineOrder(),
				addrFormat.getCountryInLineOrder(), this.country);

		String preLine = "";
		for (int i = 0; i < outAddressLines.length; i++) {
			String[] tmp = outAddressLines[i];
			String outLine = "";
			for (int j = 0; j < tmp.length; j++) {
				String s = tmp[j];
				if (s == null)
					continue; // ignore
				outLine += s + " ";
			}
			// A line equal to the previous one, ignoring case and outer spaces, is printed once; an
			// empty line is not printed.
			if (outLine.length() > 0 && outLine.toUpperCase().trim()
					.compareTo(preLine.toUpperCase().trim()) != 0) {
				outAddress += outLine + "\n";
				preLine = outLine;
			}
		}

		// The country line from addrFormat goes after a blank line, and the whole result is
		// trimmed.
		if (outLastLine != null)
			return (outAddress + "\n" + outLastLine).trim();

		return (outAddress + "\n").trim();
	}

	private int max(int[] array) {
		int m = array[0];
		for (int i = 1; i < array.length; i++) {
			int n = array[i];
			if (n > m)
				m = n;
		}
		return m;
	}

	/**
	 * Entries of -1 are skipped, and -1 is returned only when every entry is -1. Example: {-1, 3,
	 * 1, -1} gives 1.
	 */
	private int min(int[] array) {
		int m = array[0];
		for (int i = 1; i < array.length; i++) {
			int n = array[i];
			if (m == -1)
				m = n;
			else if (n != -1 && n < m)
				m = n;
		}
		return m;
	}

	/**
	 * A negative line or position means the format leaves the entity out, so nothing is written. A
	 * later call for the same cell replaces the earlier value.
	 */
	public void addEntity(String[][] array, int i, int j, String value) {
		if (i > -1 && j > -1) {

			array[i][j] = value;
		}
	}

	public String toString() {
		String outString = "id = " + id + "\n";
		outString += " seq = " + matchSequence + "\n";
		outString += " name = " + name + "\n";
		outString += " street = " + street + "\n";
		outString += " (houseNumber = " + houseNumber;
		outString += " streetPrefix = " + streetPrefix + " baseName = "
				+ baseName;
		outString += " streetType = " + streetType + " streetSuffix = "
				+ streetSuffix + " apt = " + secUnit + ")\n";
		outString += " intersecting_street = " + intersectStreet + "\n";
		outString += " PO Box = " + poBox + "\n";
		outString += " subArea = " + subArea + "\n";
		outString += " builtUpArea = " + builtUpArea + "\n";
		outString += " order8_area = " + order8 + "\n";
		outString += " order2_area = " + order2 + "\n";
		outString += " order1_area = " + order1 + "\n";
		outString += " country = " + country + "\n";
		outString += " postalCode = " + postalCode + "\n";
		outString += " postalAddOnCode = " + postalAddonCode + "\n";
		outString += " edgeId = " + edgeId + " side = " + side
				+ " percent = " + percent + "\n";
		outString += " rangeFrom = " + rangeFrom + " rangeTo = "
				+ rangeTo + "\n";
		if (this.coordinates != null) {
			outString += " longitude = " + coordinates[0] + "\n";
			outString += " latitude = " + coordinates[1] + "\n";
		} else
			outString += "Null Coords\n";
		outString += " matchCode = " + matchCode + "\n";
		outString += " errorMessage = " + errorMessage + "\n";
		outString += " dca = " + dca;

		return outString;
	}

	public boolean isMatched() {
		if (matchCode > 0 && matchCode <= 20) {
			return true;
		}

		return false;
	}

	/**
	 * Empty means there are no unformatted lines and every listed field is null or empty. secUnit,
	 * country, poBox and intersectStreet are not checked.
	 */
	public boolean isEmpty() {
		if ((unformattedAddressLines == null)
				&& (name == null || name.equals(""))
				&& (order1 == null || order1.equals(""))
				&& (order2 == null || order2.equals(""))
				&& (order8 == null || order8.equals(""))
				&& (builtUpArea == null || builtUpArea.equals(""))
				&& (street == null || street.equals(""))
				&& (lastline == null || lastline.equals(""))
				&& (postalCode == null || postalCode.length() == 0))
			return true;
		return false;
	}

	public boolean isUnformatted() {
		if (unformattedAddressLines != null)
			return true;
		else
			return false;
	}

	public void setUnmatched() {
		matchCode = 100;
	}

	public String getSubArea() {
		return this.subArea;
	}

	public String getHouseNumber() {
		return this.houseNumber;
	}

	public String getFullHouseNumber() {
		return this.fullHouseNumber;
	}

	public String getStreetType() {
		return this.streetType;
	}

	public String getStreetBaseName() {
		return this.baseName;
	}

	public String getStreetPrefix() {
		return this.streetPrefix;
	}

	public String getStreetSuffix() {
		return this.streetSuffix;
	}

	public int getMatchCode() {
		return this.matchCode;
	}

	public boolean isExactMatch() {
		return (matchCode == 1);
	}

	/**
	 * Lower codes count as closer matches. Any code of 2 or less passes, including 0.
	 */
	public boolean isHouseNumberMatch() {
		return (matchCode <= 2);
	}

	public boolean isStreetNameMatch() {
		return (matchCode <= 3);
	}

	public boolean houseNumberMatched() {
		return (this.errorMessage.charAt(4) == '#');
	}

	public boolean streetPrefixMatched() {
		return (this.errorMessage.charAt(5) == 'E');
	}

	public boolean streetBaseNameMatched() {
		return (this.errorMessage.charAt(6) == 'N');
	}

	public boolean streetSuffixMatched() {
		return (this.errorMessage.charAt(7) == 'U');
	}

	public boolean streetTypeMatched() {
		return (this.errorMessage.charAt(8) == 'T');
	}

	public boolean cityMatched() {
		return (this.errorMessage.charAt(10) == 'B');
	}

	public boolean regionMatched() {
		return (this.errorMessage.charAt(13) == '1');
	}

	public boolean postalCodeMatched() {
		return (this.errorMessage.charAt(15) == 'P');
	}

	public void setMatchVector(String matchVector) {
		this.errorMessage = new StringBuffer(matchVector);
	}

	public void setHouseNumber(String houseNumber) {
		this.houseNumber = houseNumber;
	}

	public void setMatchCode(int matchCode) {
		this.matchCode = matchCode;
	}

	public void setSide(char side) {
		this.side = side;
	}

	/**
	 * Only the first character is kept. Null or empty input leaves side unchanged.
	 */
	public void setSide(String side) {
		if (side == null || side.length() == 0)
			return;
		else
			this.side = side.charAt(0);
	}

	public void requireTimeZone() {
		this.timeZoneRequired = true;
	}

	public boolean timeZoneIsRequired() {
		return this.timeZoneRequired;
	}

	/**
	 * Null is stored as an empty string, so the getters return "" rather than null after this
	 * call.
	 */
	public void setTimeZone(String tz, String gmt) {
		if (tz == null)
			timeZone = "";
		else
			this.timeZone = tz;
		if (gmt == null)
			gmtOffset = "";
		else
			this.gmtOffset = gmt;
	}

	public String getTimeZone() {
		return this.timeZone;
	}

	public String getGMTOffset() {
		return this.gmtOffset;
	}
}

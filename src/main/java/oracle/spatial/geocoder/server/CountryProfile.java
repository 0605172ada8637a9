/*
 * Holds one country's geocoding settings: codes, language codes, admin-level numbers, flags and
 * database login details, together with the admin-area and postal-code caches it owns. Setters
 * turn raw text flags into booleans, each with its own matching rule. Table-name getters join an
 * optional schema prefix and an optional suffix to fixed base names, so setGCUsername and
 * setTableSuffix must run before those names are read. The cached checks compare each level
 * against the cached level and look at whether the cache is present and valid, so they return
 * false until loadAdminArea2Cache runs.
 */
package oracle.spatial.geocoder.server;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * This class contains knowledge about each country (such as the country's
 * code, language, and hierachy of administrative divisions).
 * This class also stores cached data for administration area that are used
 * during geocoding workflow.
 */
public class CountryProfile {
	private String name = null;
	private String code2 = null;
	private String code3 = null;
	private String languageCode1 = null;
	private String languageCode2 = null;
	private String languageCode3 = null;
	private String languageCode4 = null;
	private String tableSuffix = null;
	private String srid = null;
	private int numberOfAdminLevels;
	/**
	 * Levels stay -1 until setAdminLevel runs, and -1 fails every allowed and required check.
	 */
	private int municipalityLevel = -1;
	private int settlementLevel = -1;
	private int regionLevel = -1;
	private boolean settlementAsCity = false;
	private boolean postalCodeInSettlement = false;

	/**
	 * These default to true, and only setOptionalAdminLevel can clear them.
	 */
	private boolean settlementIsOptional = true;
	private boolean municipalityIsOptional = true;
	private boolean regionIsOptional = true;

	/**
	 * Stays -1 until loadAdminArea2Cache runs, so no positive level counts as cached before that.
	 */
	private int cachedAdminAreaLevel = -1;

	private boolean seperatePrefix = false;
	private boolean seperateSuffix = false;
	private boolean seperateStreetType = false;

	private String dbHost = null;
	private String dbSid = null;
	private String dbMode = null;
	private String dbPort = null;
	private String dbUser = null;
	private String dbPassword = null;
	/**
	 * Empty rather than null so the name getters can always append it; once set it ends with a
	 * dot.
	 */
	private String gcUsername = "";

	private AdminAreaCache adminAreaTable = null;

	private PostalCodeCache postalCodeCache = null;

	private boolean hasTimeZoneTable = false;

	/**
	 * With this default, getPartitionKeyColumnName returns "dca" unless setVersion supplies
	 * another value.
	 */
	private String version = "0.1";

	public CountryProfile(String name, String code2, String code3) {
		this.name = name;
		this.code2 = code2;
		this.code3 = code3;
	}

	public void setLanguageCode(String languageCodeType1, String languageCodeType2,
			String languageCodeType3, String languageCodeType4) {
		this.languageCode1 = languageCodeType1;
		this.languageCode2 = languageCodeType2;
		this.languageCode3 = languageCodeType3;
		this.languageCode4 = languageCodeType4;
	}

	public void setAdminLevel(int numberOfAdminLevels, int settlementLevel,
			int municipalityLevel, int regionLevel) {
		this.numberOfAdminLevels = numberOfAdminLevels;
		this.settlementLevel = settlementLevel;
		this.municipalityLevel = municipalityLevel;
		this.regionLevel = regionLevel;
	}

	public void setSettlementAsCity(String isSettlementAsACity) {
		if (isSettlementAsACity == null) {
			this.settlementAsCity = false;
		} else if (isSettlementAsACity.trim().equalsIgnoreCase("T")) {
			this.settlementAsCity = true;
		} else {
			this.settlementAsCity = false;
		}
	}

	public void setPostalCodeInSettlement(String isPostalcodeInSettlement) {
		if (isPostalcodeInSettlement == null) {
			this.postalCodeInSettlement = false;
		} else if (isPostalcodeInSettlement.trim().equalsIgnoreCase("T")) {
			this.postalCodeInSettlement = true;
		} else {
			this.postalCodeInSettlement = false;
		}
	}

	public void setDBConnectionInfo(String dbHost, String dbSid, String dbPort, String dbMode, String dbUser,
			String dbPassword) {
		this.dbHost = dbHost;
		this.dbSid = dbSid;
		this.dbPort = dbPort;
		this.dbMode = dbMode;
		this.dbUser = dbUser;
		this.dbPassword = dbPassword;
	}

	public void setTableSuffix(String suffix) {
		this.tableSuffix = suffix;
	}

	public void setOptionalAdminLevel(String settlementIsOptional, String municipalityIsOptional, String regionIsOptional) {
		// Only an exact "F" clears a flag; "f", null or "T" leave it as it was, and nothing here
		// sets a flag back to true.
		if (settlementIsOptional != null && settlementIsOptional.equals("F")) {
			this.settlementIsOptional = false;
		}
		if (municipalityIsOptional != null && municipalityIsOptional.equals("F")) {
			this.municipalityIsOptional = false;
		}
		if (regionIsOptional != null && regionIsOptional.equals("F")) {
			this.regionIsOptional = false;
		}
	}

	public void setSeperateFields (String seperatePrefix, String seperateSuffix, String seperateStreetType) {
		// Exact, case-sensitive match with no trim, unlike setSettlementAsCity: " t" gives false
		// here.
		if ("T".equals(seperatePrefix)) {
			this.seperatePrefix = true;
		} else {
			this.seperatePrefix = false;
		}

		if ("T".equals(seperateSuffix)) {
			this.seperateSuffix = true;
		} else {
			this.seperateSuffix = false;
		}

		if ("T".equals(seperateStreetType)) {
			this.seperateStreetType = true;
		} else {
			this.seperateStreetType = false;
		}
	}

	/**
	 * Returns the same value as getMunicipalityLevel.
	 */
	public int getMunicipalParentLevel() {
		return this.municipalityLevel;
	}

	public int getSettlementParentLevel() {
		return this.settlementLevel;
	}

	public String getCountryCode2() {
		return this.code2;
	}

	public String getDBHost() {
		return this.dbHost;
	}

	public String getDBSid() {
		return this.dbSid;
	}

	public String getDBPort() {
		return this.dbPort;
	}

	public String getDBMode() {
		return this.dbMode;
	}

	public String getDBUser() {
		return this.dbUser;
	}

	public String getDBPassword() {
		return this.dbPassword;
	}

	public int getCachedAdminAreaLevel() {
		return this.cachedAdminAreaLevel;
	}

	public void loadAdminArea2Cache(Connection connection, int cachedAdminAreaLevel) {
		// The level is stored before the cache is built, because the cache constructor receives
		// this profile; calling again replaces the previous cache object.
		this.cachedAdminAreaLevel = cachedAdminAreaLevel;
		this.adminAreaTable = new AdminAreaCache(connection, this);
	}

	public void loadPostalCode2Cache(Connection connection) {
		this.postalCodeCache = new PostalCodeCache(connection, this);
	}

	public AdminAreaCache getAdminAreaCache() {
		return this.adminAreaTable;
	}

	public String getTableSuffix() {
		// A suffix of "US" gives "_US"; a null suffix gives an empty string, so callers can always
		// append the result.
		if (this.tableSuffix == null) {
			return "";
		} else {
			return new StringBuffer().append("_").append(this.tableSuffix).toString();
		}
	}

	public String getAreaTableName() {
		// With username "geo" set through setGCUsername and suffix "US", this returns
		// "geo.GC_AREA_US"; with no suffix it returns "geo.GC_AREA". The other name getters follow
		// the same pattern.
		if (this.tableSuffix == null) {
			return new StringBuffer().append(this.gcUsername).append("GC_AREA").toString();
		} else {
			return new StringBuffer().append(this.gcUsername).append("GC_AREA").append(
					"_").append(
							this.tableSuffix).toString();
		}
	}

	public String getRoadSegmentTableName() {
		if (this.tableSuffix == null) {
			return new StringBuffer().append(this.gcUsername).append("GC_ROAD_SEGMENT").toString();
		} else {
			return new StringBuffer().append(this.gcUsername).append("GC_ROAD_SEGMENT").append(
					"_").append(
							this.tableSuffix).toString();
		}
	}

	public String getRoadTableName() {
		if (this.tableSuffix == null) {
			return new StringBuffer().append(this.gcUsername).append("GC_ROAD").toString();
		} else {
			return new StringBuffer().append(this.gcUsername).append("GC_ROAD").append(
					"_").append(
							this.tableSuffix).toString();
		}
	}

	public String getPostalCodeTableName() {
		if (this.tableSuffix == null) {
			return new StringBuffer().append(this.gcUsername).append("GC_POSTAL_CODE").toString();
		} else {
			return new StringBuffer().append(this.gcUsername).append("GC_POSTAL_CODE").append(
					"_").append(
							this.tableSuffix).toString();
		}
	}

	public String getPOITableName() {
		if (this.tableSuffix == null) {
			return new StringBuffer().append(this.gcUsername).append("GC_POI").toString();
		} else {
			return new StringBuffer().append(this.gcUsername).append("GC_POI").append(
					"_").append(
							this.tableSuffix).toString();
		}
	}

	public String getIntersectionTableName() {
		if (this.tableSuffix == null) {
			return new StringBuffer().append(this.gcUsername).append("GC_INTERSECTION").toString();
		} else {
			return new StringBuffer().append(this.gcUsername).append("GC_INTERSECTION").append(
					"_").append(
							this.tableSuffix).toString();
		}
	}

	public Connection getConnection(ConnectionManager connManager) throws SQLException {
		// The arguments here go in host, port, sid, user, password, mode order, which is not the
		// order setDBConnectionInfo takes them in.
		return connManager.getConnection(this.dbHost, this.dbPort, this.dbSid, this.dbUser, this.dbPassword, this.dbMode);
	}

	public boolean regionIsCached() {
		// Level 0 means the region is not used. Otherwise the level must not exceed the cached
		// level, and the cache must exist and be valid: for example, region level 3 with cached
		// level 2 gives false.
		if (this.regionLevel == 0) {
			return false;
		} else if (regionLevel > this.cachedAdminAreaLevel ||
				this.adminAreaTable == null ||
				this.adminAreaTable.isValid() == false) {
			return false;
		}
		return true;
	}

	public boolean municipalityIsCached() {
		// Uses the same rule as regionIsCached, applied to the municipality level.
		if (this.municipalityLevel == 0) {
			return false;
		} else if (this.municipalityLevel > this.cachedAdminAreaLevel ||
				this.adminAreaTable == null ||
				this.adminAreaTable.isValid() == false) {
			return false;
		}
		return true;
	}

	public boolean settlementIsCached() {
		// Uses the same rule again, applied to the settlement level.
		if (this.settlementLevel == 0) {
			return false;
		} else if (this.settlementLevel > this.cachedAdminAreaLevel ||
				this.adminAreaTable == null ||
				this.adminAreaTable.isValid() == false) {
			return false;
		}
		return true;
	}

	public boolean treatSettlementAsCity() {
		return this.settlementAsCity;
	}

	public int getRegionLevel() {
		return this.regionLevel;
	}

	public int getMunicipalityLevel() {
		return this.municipalityLevel;
	}

	public int getSettlementLevel() {
		return this.settlementLevel;
	}

	public String getPrimaryLangCode() {
		return this.languageCode1;
	}

	/**
	 * Like the admin checks, the cache must exist and be valid.
	 */
	public boolean postalCodeIsCached() {
		return this.postalCodeCache != null && this.postalCodeCache.isValid();
	}

	public PostalCodeCache getPostalCodeCache() {
		return this.postalCodeCache;
	}

	public boolean settlementIsOptional() {
		return settlementIsOptional;
	}

	public boolean municipalityIsOptional() {
		return municipalityIsOptional;
	}

	public boolean regionIsOptional() {
		return regionIsOptional;
	}

	public boolean settlementIsAllowed() {
		// Settlement and municipality need level 2 or above, while region needs only level 1 or
		// above.
		return this.settlementLevel > 1;
	}

	public boolean municipalityIsAllowed() {
		return this.municipalityLevel > 1;
	}

	public boolean regionIsAllowed() {
		return this.regionLevel > 0;
	}

	public boolean settlementIsRequired() {
		// Needs both the allowed test and a cleared optional flag: level 3 with "F" gives true,
		// but level 1 with "F" gives false.
		return this.settlementLevel > 1 && !this.settlementIsOptional;
	}

	public boolean municipalityIsRequired() {
		return this.municipalityLevel > 1 && !this.municipalityIsOptional;
	}

	public boolean regionIsRequired() {
		return this.regionLevel > 0 && !this.regionIsOptional;
	}

	public boolean seperatePrefix() {
		return seperatePrefix;
	}

	public boolean seperateSuffix() {
		return seperateSuffix;
	}

	public boolean seperateStreetType() {
		return seperateStreetType;
	}

	public void setGCUsername(String username) {
		// A null or blank name gives no prefix. Otherwise the name is kept untrimmed and a dot is
		// added, so "geo" becomes "geo.".
		if (username == null || username.trim().length() == 0) {
			this.gcUsername = "";
		} else {
			this.gcUsername = new StringBuffer().append(username).append(".").toString();
		}
	}

	public String getGCUsername() {
		return this.gcUsername;
	}

	public void setSrid(String srid) {
		this.srid = srid;
	}

	public String getSrid() {
		return this.srid;
	}

	public void setTimeZoneAllowed() {
		// This is one-way; no method shown here clears the flag.
		this.hasTimeZoneTable = true;
	}

	public boolean timeZoneAllowed() {
		return this.hasTimeZoneTable;
	}

	public String getVersion() {
		return this.version;
	}

	public void setVersion(String version) {
		// A null version is ignored and the current value is kept.
		if (version != null) {
			this.version = version;
		}
	}

	public String getPartitionKeyColumnName() {
		// Only the exact text "0.1" selects "dca"; any other version, such as "1.0", selects
		// "partition_id".
		if (this.version.equals("0.1")) {
			return "dca";
		} else {
			return "partition_id";
		}
	}
}

package oracle.spatial.geocoder.server;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;

import oracle.spatial.geocoder.common.CountryNameTable;
import oracle.spatial.geocoder.util.Logger;

/**
 * This class keeps track of all country profiles.
 */
public class CountryProfileList {
	private static Logger log = Logger.getLogger("oracle.lbs.geocoder.server.CountryProfileList");

	private Hashtable countryProfileHash = null;
	private ArrayList countryList = null;

	public CountryProfileList(GeocoderConfig config, ConnectionManager connManager) {
		countryProfileHash = new Hashtable(30);
		countryList = new ArrayList();

		// Load all country list
		loadCountryProfiles(connManager, config);
	}

	public CountryProfileList(GeocoderConfig config, ConnectionManager connManager, String gcUsername) {
		countryProfileHash = new Hashtable(30);
		countryList = new ArrayList();

		// Load all country list
		loadCountryProfiles(connManager, config, gcUsername);
	}

	public void loadCountryProfiles(ConnectionManager connManager, GeocoderConfig config) {
		loadCountryProfiles(connManager, config, "");
	}

	/**
	 * Errors are logged, not thrown. Profiles read before a failure stay loaded, and later rows
	 * are skipped. Calling this again on the same list replaces hash entries that have the same
	 * code, but appends that code to the list again.
	 */
	public void loadCountryProfiles(ConnectionManager connManager, GeocoderConfig config, String gcUsername) {
		ResultSet rs = null;
		Statement stmt = null;
		Connection conn = null;
		boolean versionColumnAvailable = false;
		boolean hasTimeZoneTable = false;
		String selectCols = "select COUNTRY_NAME, COUNTRY_CODE_2, " +
				"COUNTRY_CODE_3, LANG_CODE_1, " +
				"LANG_CODE_2, LANG_CODE_3, " +
				"LANG_CODE_4, NUMBER_ADMIN_LEVELS, " +
				"SETTLEMENT_LEVEL, " +
				"MUNICIPALITY_LEVEL, " +
				"REGION_LEVEL, " +
				"POSTCODE_IN_SETTLEMENT, " +
				"SETTLEMENT_AS_CITY, " +
				"CACHED_ADMIN_AREA_LEVEL, " +
				"GC_TABLE_SUFFIX, " +
				"SETTLEMENT_IS_OPTIONAL, " +
				"MUNICIPALITY_IS_OPTIONAL, " +
				"REGION_IS_OPTIONAL, " +
				"SEPARATE_PREFIX, " +
				"SEPARATE_SUFFIX, " +
				"SEPARATE_STYPE ";
		String from = "from "
				+ ((gcUsername == null || gcUsername.trim().length() == 0)
						? ""
						: new StringBuffer().append(gcUsername).append(".").toString())
						+ "gc_country_profile";

		try {
			conn = connManager.getConnection(
					config.dbHost, config.dbPort, config.dbSid,
					config.dbUser, config.dbPassword, config.dbMode);

			// Check whether the GC_TIMEZONE table exists
			stmt = conn.createStatement();
			// user_tables covers only the connecting user's schema, not the gcUsername schema. The
			// count query always returns one row, so next() needs no check.
			rs = stmt.executeQuery("select count(1) from user_tables " +
					"where table_name='GC_TIMEZONE'");
			rs.next();
			if (rs.getInt(1) > 0) {
				hasTimeZoneTable = true;
			}
			rs.close();
			rs = null;
			stmt.close();
			stmt = null;

			// Get all rows from gc_country_profile table,
			// falling back to the query without the 'version' column
			stmt = conn.createStatement();
			// Any SQLException from the first query triggers the retry without the version column.
			// The flag is set only after the first query succeeds, because column 22 exists only
			// then.
			try {
				rs = stmt.executeQuery(new StringBuffer().append(selectCols).append(", version ").append(from).toString());
				versionColumnAvailable = true;
			} catch (SQLException e) {
				rs = stmt.executeQuery(new StringBuffer().append(selectCols).append(from).toString());
			}

			while (rs.next()) {
				// Create a new country profille
				CountryProfile countryProfile = new CountryProfile(rs.getString(1), rs.getString(2), rs.getString(3));

				// Set the language code
				countryProfile.setLanguageCode(
						rs.getString(4),
						rs.getString(5),
						rs.getString(6),
						rs.getString(7));

				// Set administration level information
				// and hierachy information
				countryProfile.setAdminLevel(
						rs.getInt(8),
						rs.getInt(9),
						rs.getInt(10),
						rs.getInt(11));

				// Determines whether the admin levels
				// are optional or required
				countryProfile.setOptionalAdminLevel(
						rs.getString(16),
						rs.getString(17),
						rs.getString(18));

				// Determines whether the postal code
				// belongs to the settlement admin level
				countryProfile.setPostalCodeInSettlement(rs.getString(12));

				// Determines whether the settlement
				// level should be treated as the city name
				countryProfile.setSettlementAsCity(rs.getString(13));

				// Set the suffix for country specific GC tables
				countryProfile.setTableSuffix(rs.getString(15));

				// Set specific fields which are seperated
				countryProfile.setSeperateFields(
						rs.getString(19),
						rs.getString(20),
						rs.getString(21));

				// Set the country profile's database connection info
				countryProfile.setDBConnectionInfo(config.dbHost,
						config.dbSid, config.dbPort, config.dbMode,
						config.dbUser, config.dbPassword);

				// Set the gc username
				countryProfile.setGCUsername(gcUsername);

				// Get GC_ROAD_SEGMENT's SRID from database
				setSrid(connManager, config, countryProfile);

				if (versionColumnAvailable == true) {
					countryProfile.setVersion(rs.getString(22));
				}
				
				if (hasTimeZoneTable == true) {
					countryProfile.setTimeZoneAllowed();
				}

				// Add to cache (if specified)
				// Add administration table to cache
				if (config.cacheAdmin) {
					// Column 14 is read only in this branch.
					countryProfile.loadAdminArea2Cache(conn, rs.getInt(14));
				} else {
					// Without admin caching, areas are still cached up to the region level when
					// one exists, so regionIsCached can be true.
					if (countryProfile.getRegionLevel() > 0) {
						countryProfile.loadAdminArea2Cache(conn, countryProfile.getRegionLevel());
					}
				}

				// Add postal code table to cache
				if (config.cachePostalCode) {
					// The caches are built on conn before it is released in the finally block.
					countryProfile.loadPostalCode2Cache(conn);
				}

				countryProfileHash.put(countryProfile.getCountryCode2(), countryProfile);
				countryList.add(countryProfile.getCountryCode2());

				log.info("Country profile for " + countryProfile.getCountryCode2() + " is loaded from database.");
			}
		} catch (SQLException se) {
			se.printStackTrace();
			log.error(se);
		} catch (Exception e) {
			e.printStackTrace();
			log.error(e);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				log.error(e);
			}

			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				log.error(e);
			}

			try {
				if (conn != null) {
					connManager.release(conn);
				}
			} catch (Exception e) {
				e.printStackTrace();
				log.error(e);
			}
		}
	}

	/**
	 * Any code form is first mapped to a two-letter code; an unmapped code gives null.
	 */
	public CountryProfile getCountryProfile(String countryCode) {
		// Map the given country code to country code 2
		String countryCode2 = CountryNameTable.getCountryCode2(countryCode);
		if (countryCode2 == null) {
			return null;
		}
		return (CountryProfile) countryProfileHash.get(countryCode2);
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList getCountryList() {
		return this.countryList;
	}

	/**
	 * Opens its own connection for each profile. If there is no metadata row, the SRID stays null.
	 * Errors are only logged.
	 */
	private void setSrid(ConnectionManager connManager, GeocoderConfig config, CountryProfile countryProfile) {
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		// The table name carries the suffix but no user prefix, and the lookup goes through the
		// connecting user's metadata view.
		String sql = new StringBuffer()
		.append("select srid from user_sdo_geom_metadata where table_name='")
		.append("GC_ROAD_SEGMENT")
		.append(countryProfile.getTableSuffix())
		.append("'")
		.toString();

		try {
			conn = connManager.getConnection(config.dbHost, config.dbPort, config.dbSid, config.dbUser, config.dbPassword, config.dbMode);
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			if (rs.next()) {
				countryProfile.setSrid(rs.getString(1));
			}
		} catch (Exception ex) {
			log.error(ex);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception ex) {
				log.error(ex);
			}

			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception ex) {
				log.error(ex);
			}

			try {
				if (conn != null) {
					connManager.release(conn);
				}
			} catch (Exception ex) {
				log.error(ex);
			}
		}
	}
}

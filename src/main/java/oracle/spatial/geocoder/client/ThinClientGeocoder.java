package oracle.spatial.geocoder.client;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import oracle.jdbc.OracleResultSet;
import oracle.spatial.geocoder.Geocoder;
import oracle.spatial.geocoder.SQLGeocoderStub;
import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.common.LBSException;
import oracle.spatial.geocoder.server.ConnectionManager;
import oracle.spatial.geocoder.server.GeocoderConfig;
import oracle.spatial.geocoder.server.GeocoderException;
import oracle.spatial.geocoder.util.Logger;
import oracle.sql.ArrayDescriptor;

/**
 * ThinClientGeocoder class: it serves as a local geocoder implementation, but
 * it actually runs geocode functions in the database through SQL. During
 * construction time, it creates the ArrayDescriptor for address lists and
 * loads the list of two letter iso country codes.
 */
public class ThinClientGeocoder implements Geocoder {
	private static Logger log = Logger
			.getLogger("oracle.spatial.geocoder.server.ThinCleintGeocoder");

	private final static String sql = "select sdo_gcdr.batch_geocode(:1, :2) from dual";

	/**
	 * Maximum number of addresses sent in one batch_geocode call.
	 */
	private final static int BATCH_SIZE = 10;

	public GeocoderConfig cfg = null;

	/**
	 * Shared by all instances. Every constructor replaces it with a descriptor created on its own
	 * connection.
	 */
	static ArrayDescriptor inputAddressListDesc = null;

	/**
	 * connection manager: used to manage connections to database
	 */
	ConnectionManager connManager = new ConnectionManager();

	/**
	 * countryList: list of two letter iso country codes
	 */
	ArrayList countryList = new ArrayList();

	/**
	 * Constructor: this constructor takes the database connection parameters.
	 *
	 * @param dbHost
	 *            database host name
	 * @param dbPort
	 *            database port
	 * @param dbSid
	 *            database SID
	 * @param dbUser
	 *            user name
	 * @param dbPassword
	 *            password
	 * @param dbMode
	 *            connection mode
	 * @exception GeocoderException
	 *                GeocoderException is thrown when errors happen
	 */
	public ThinClientGeocoder(String dbHost, String dbPort, String dbSid,
			String dbUser, String dbPassword, String dbMode)
			throws GeocoderException {
		cfg = new GeocoderConfig(3, 3);
		cfg.dbHost = dbHost;
		cfg.dbPort = dbPort;
		cfg.dbSid = dbSid;
		cfg.dbUser = dbUser;
		cfg.dbPassword = dbPassword;
		cfg.dbMode = dbMode;

		Statement stmt = null;
		ResultSet rs = null;
		Connection conn = null;
		try {
			// This connection is used only for setup and is closed in the finally block. Each
			// geocode call opens its own connection.
			conn = connManager.getConnection(cfg.dbHost, cfg.dbPort, cfg.dbSid,
					cfg.dbUser, cfg.dbPassword, cfg.dbMode);
			inputAddressListDesc = ArrayDescriptor.createDescriptor(
					"MDSYS.SDO_KEYWORDARRAY", conn);

			stmt = conn.createStatement();
			rs = stmt.executeQuery("select country_code_2 from gc_country_profile");
			while (rs.next()){
				countryList.add(rs.getString(1));
			}
		} catch (SQLException sqle) {
			// A SQLException during setup is reported as a GeocoderException that carries the
			// driver message.
			GeocoderException e = new GeocoderException();
			e.subComponent = "ThinClientGeocoder Constructor";
			e.description = sqle.getMessage();
			log.fatal(e);
			throw e;
		} finally {
			// Close failures are ignored so they cannot replace an exception already being thrown.
			if (rs != null)
				try {
					rs.close();
				} 
				catch (Exception e){}
			if (stmt != null)
				try {
					stmt.close();
				} 
				catch (Exception e){}
			if (conn != null)
				try {
					conn.close();
				} 
				catch (Exception e){}
		}
	}

	/**
	 * Constructor: this constructor takes config object which contains database
	 * connection parameters.
	 *
	 * @param cfg
	 *            geocoder config object
	 * @exception GeocoderException
	 *                GeocoderException is thrown when errors happen
	 */
	public ThinClientGeocoder(GeocoderConfig cfg) throws GeocoderException {
		// A null config is rejected before any connection is attempted.
		if (cfg == null) {
			GeocoderException e = new GeocoderException();
			e.severityLevel = 100;
			e.subComponent = "ThinCleintGeocoder Constructor";
			e.description = "Empty config object passed in";
			log.fatal(e);
			throw e;
		}

		// The config object is kept by reference, so later changes to it affect this geocoder.
		this.cfg = cfg;

		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			conn = connManager.getConnection(this.cfg.dbHost, this.cfg.dbPort,
					this.cfg.dbSid, this.cfg.dbUser, this.cfg.dbPassword,
					this.cfg.dbMode);

			inputAddressListDesc = ArrayDescriptor.createDescriptor(
					"MDSYS.SDO_KEYWORDARRAY", conn);

			stmt = conn.createStatement();
			rs = stmt.executeQuery("select country_code_2 from gc_country_profile");
			while (rs.next())
				countryList.add(rs.getString(1));
		} catch (SQLException sqle) {
			GeocoderException e = new GeocoderException();
			e.subComponent = "ThinClientGeocoder Constructor";
			e.description = sqle.getMessage();
			log.fatal(e);
			throw e;
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (Exception e) {
				}
			if (stmt != null)
				try {
					stmt.close();
				} catch (Exception e) {
				}
			if (conn != null)
				try {
					conn.close();
				} catch (Exception e) {
				}
		}
	}

	/**
	 * batchGeocode function: does geocoder for each address in the
	 * addressList. BatchGeocode only does forward geocode
	 *
	 * @param addressList
	 *            input address list
	 * @return ArrayList output address list
	 * @exception LBSException
	 */
	public ArrayList batchGeocode(ArrayList addressList) throws LBSException {
		int i = 0;
		// first address of the batch being sent; i itself may be rewound below
		int first = 0;
		OracleResultSet rs = null;
		PreparedStatement pstmt = null;
		Connection conn = null;

		ArrayList result = null;
		StringBuffer strBuffer = new StringBuffer(1500);
		try {
			for (i = 0; i < addressList.size(); i += BATCH_SIZE) {
				first = i;
				conn = connManager.getConnection(cfg.dbHost, cfg.dbPort,
						cfg.dbSid, cfg.dbUser, cfg.dbPassword, cfg.dbMode);
				pstmt = conn
						.prepareStatement("select sdo_gcdr.batch_geocode(:1, :2) from dual");

				// pack up to BATCH_SIZE addresses, keeping the request under
				// 4000 characters; the rest starts the next batch
				for (int k = i; k < addressList.size() && k < i + BATCH_SIZE; k++) {
					int currentLength = strBuffer.length();

					SQLGeocoderStub.putAddressIntoStringBuffer(strBuffer,
							(GeocoderAddress) addressList.get(k));

					if (strBuffer.length() >= 4000 && k > i) {
						// Removes only the address just appended; the addresses already packed
						// stay in this call. An address that overflows on its own goes alone.
						strBuffer.delete(currentLength, strBuffer.length());
						// Rewinds i so that, once the loop adds BATCH_SIZE, the next batch starts
						// at address k, which was just taken back out of the buffer. For example,
						// with i = 0 and address 7 overflowing, i becomes 0 - (10 - 7) = -3, and
						// the next batch starts at -3 + 10 = 7.
						i -= (BATCH_SIZE - (k - i));
						break;
					}
				}
				pstmt.setString(1, strBuffer.toString());
				// The user name is passed in upper case, the form in which Oracle stores unquoted
				// schema names.
				pstmt.setString(2, cfg.dbUser.toUpperCase());

				rs = (OracleResultSet) pstmt.executeQuery();
				if (rs.next()) {
					String strResult = rs.getString(1);
					if (result == null)
						result = SQLGeocoderStub.loadAddresses(strResult);
					else
						result.addAll(SQLGeocoderStub.loadAddresses(strResult));
				}

				if (rs != null) {
					try {
						rs.close();
					} catch (Exception e) {
					}
					rs = null;
				}

				if (pstmt != null) {
					try {
						pstmt.close();
					} catch (Exception e) {
					}
					pstmt = null;
				}

				if (conn != null) {
					try {
						conn.close();
					} catch (Exception e) {
					}
					conn = null;
				}
				// Clears the buffer so the next batch carries only its own addresses.
				strBuffer.delete(0, strBuffer.length());
			}

		} catch (Exception e) {
			// the batch call failed; retry the addresses of the current batch
			// and of all later ones one by one
			try {
				if (rs != null) {
					try {
						rs.close();
					} catch (Exception err) {
					}
					rs = null;
				}

				if (pstmt != null) {
					try {
						pstmt.close();
					} catch (Exception err) {
					}
					pstmt = null;
				}

				if (conn != null) {
					try {
						conn.close();
					} catch (Exception err) {
					}
					conn = null;
				}

				// Restarts from first, the first address of the batch that failed, and goes on to
				// the end of the list. Each address is sent in its own call on a fresh connection.
				for (int k = first; k < addressList.size(); k++) {
					strBuffer.delete(0, strBuffer.length());
					SQLGeocoderStub.putAddressIntoStringBuffer(strBuffer,
							(GeocoderAddress) addressList.get(k));

					conn = connManager.getConnection(cfg.dbHost, cfg.dbPort,
							cfg.dbSid, cfg.dbUser, cfg.dbPassword, cfg.dbMode);

					pstmt = conn
							.prepareStatement("select sdo_gcdr.batch_geocode(:1, :2) from dual");
					pstmt.setString(1, strBuffer.toString());
					pstmt.setString(2, cfg.dbUser.toUpperCase());

					rs = (OracleResultSet) pstmt.executeQuery();
					if (rs.next()) {
						String strResult = rs.getString(1);
						if (result == null)
							result = SQLGeocoderStub.loadAddresses(strResult);
						else
							result.addAll(SQLGeocoderStub
									.loadAddresses(strResult));
					}

					if (rs != null) {
						try {
							rs.close();
						} catch (Exception err) {
						}
						rs = null;
					}

					if (pstmt != null) {
						try {
							pstmt.close();
						} catch (Exception err) {
						}
						pstmt = null;
					}

					if (conn != null) {
						try {
							conn.close();
						} catch (Exception err) {
						}
						conn = null;
					}

					strBuffer.delete(0, strBuffer.length());

				}
			} catch (Exception x) {
				GeocoderException g = new GeocoderException();
				g.subComponent = "ThinClientGeocoder.batchGeocode";
				// The reported description is the message of the original batch failure, not of
				// the retry failure that led here.
				g.description = e.getMessage();
				log.error(g);
				throw g;
			} finally {
				if (rs != null) {
					try {
						rs.close();
					} catch (Exception err) {
					}
				}

				if (pstmt != null) {
					try {
						pstmt.close();
					} catch (Exception err) {
					}
				}

				if (conn != null) {
					try {
						conn.close();
					} catch (Exception err) {
					}
				}
			}
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception err) {
				}
			}
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (Exception err) {
				}
			}
			if (conn != null) {
				try {
					connManager.release(conn);
				} catch (Exception err) {
				}
			}
		}

		return reOrganizeArray(result);
	}

	/**
	 * Groups the flat result into one sublist per run of equal ids, so all candidates for one
	 * input address sit together. Rows with the same id must be adjacent: ids 1, 1, 2, 1 give
	 * three groups, [[1, 1], [2], [1]]. Null or empty input is returned as it is.
	 */
	static ArrayList reOrganizeArray(ArrayList result) {
		if (result == null || result.size() == 0)
			return result;
		
		ArrayList groups = new ArrayList(result.size());
		ArrayList group = null;
		long currID = -1;
		for (int i = 0; i < result.size(); i++) {
			// The i == 0 test opens the first group even when the first id equals the starting
			// value -1.
			if (((GeocoderAddress) result.get(i)).id != currID || i == 0) {
				group = new ArrayList();
				currID = ((GeocoderAddress) result.get(i)).id;
				group.add(result.get(i));
				groups.add(group);
			} else {
				group.add(result.get(i));
			}
		}

		return groups;
	}

	/**
	 * True for null, empty or whitespace-only strings.
	 */
	static boolean isNull(String str) {
		if (str == null || str.trim().length() == 0)
			return true;
		return false;
	}
	
	/**
	 * Geocode function: does geocoder for a given address. Geocode only does forward geocode
	 *
	 * @param address        A GeocoderAddress object to be geocoded
	 * @return ArrayList     A collection of addresses with longitude,latitude information attached. 
	 * @exception LBSException
	 */
    public ArrayList geocode(GeocoderAddress address) throws LBSException {
        OracleResultSet rs = null;
        PreparedStatement pstmt = null;
        Connection conn = null;
        ArrayList result = null;
        try {
    	    conn = connManager.getConnection(cfg.dbHost, cfg.dbPort,cfg.dbSid, cfg.dbUser, cfg.dbPassword, cfg.dbMode);
            pstmt = conn.prepareStatement("select sdo_gcdr.batch_geocode(:1, :2) from dual");
            StringBuffer strBuffer = new StringBuffer(100);
            SQLGeocoderStub.putAddressIntoStringBuffer(strBuffer, address);
            pstmt.setString(1, strBuffer.toString());
            pstmt.setString(2, cfg.dbUser.toUpperCase());

            rs = (OracleResultSet) pstmt.executeQuery();
            // When the query returns no row, an empty list is returned rather than null.
            if (rs.next()) {
                String strResult = rs.getString(1);
                result = SQLGeocoderStub.loadAddresses(strResult);
             }
			else 
				result = new ArrayList();
        } catch (Exception e) {
				GeocoderException g = new GeocoderException();
				g.subComponent = "ThinClientGeocoder.parse";
				g.description = e.getMessage();
  	    	    log.error(g);
             	throw g;
		} finally {
            // Each close has its own try. A null or failing resource, such as when the connection
            // could not be opened, then does not stop the later ones from being closed.
            try{
	    		rs.close();  		
	    	}catch(Exception err){}
	    	try{
	    		pstmt.close();
	    	}catch(Exception err){}
		    try{
		    	conn.close();
		    }catch(Exception err){}        
        }
        return result;
    }

	/**
	 * batchParse function: returns the input address list unchanged.
	 *
	 * @param addressList
	 *            input address list
	 * @return ArrayList output address list
	 * @exception LBSException
	 */
	public ArrayList batchParse(ArrayList addressList) throws LBSException {
		// No parsing is done here; the same list object is returned.
		return addressList;
	}

	/**
	 * Returns the field itself, so changes the caller makes to the list show up in this geocoder.
	 */
	public ArrayList getCountryList() {
		return countryList;
	}
}

/*
 * Finds the time zone of a geocoded point by querying the GC_TIMEZONE table in the country
 * profile's schema for polygons that any-interact with the point. The point is built in the
 * profile's SRID. The first row's zone name and GMT offset are set on the address; with no row,
 * the address is left unchanged. A SQLException becomes a GeocoderException with subComponent
 * TimeZone, and the finally block returns the connection to the ConnectionManager.
 */
package oracle.spatial.geocoder.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.util.Logger;

/**
 * Looks up the GC_TIMEZONE polygon that contains a geocoded point and sets its zone name and
 * GMT offset on the address. A point outside every polygon keeps no time zone.
 */
public class TimeZone
{
  private static Logger log = Logger.getLogger("oracle.spatial.geocoder.server.TimeZone");

  private CountryProfile countryProfile = null;
  private ConnectionManager connectionManager = null;

  public TimeZone(CountryProfile cp, ConnectionManager cm)
  {
    countryProfile = cp;
    connectionManager = cm;
  }

  public void setTimeZone(GeocoderAddress address) throws GeocoderException
  {
    // getGCUsername is pasted directly before GC_TIMEZONE with no separator added. 2001 is the
    // Oracle Spatial gtype for a two-dimensional point, whose x and y are bound below.
    String sql = "select tz_name, gmt_offset from " + countryProfile.getGCUsername() +
      "GC_TIMEZONE t where mdsys.sdo_anyinteract(t.geometry, mdsys.sdo_geometry(2001, ?, " +
      "mdsys.sdo_point_type(?, ?, null), null, null)) = 'TRUE'";
    Connection connection = null;
    PreparedStatement statement = null;
    ResultSet resultSet = null;
    try {
      connection = countryProfile.getConnection(connectionManager);
      statement = connection.prepareStatement(sql);
      statement.setString(1, countryProfile.getSrid());
      // Precondition: the address already has coordinates. coordinates[0] binds x and
      // coordinates[1] binds y.
      statement.setDouble(2, address.coordinates[0]);
      statement.setDouble(3, address.coordinates[1]);
      resultSet = statement.executeQuery();
      // Only the first row is used when several polygons touch the point.
      if (resultSet.next())
        address.setTimeZone(resultSet.getString(1), resultSet.getString(2));
    } catch (SQLException ex) {
      log.error(ex);
      GeocoderException ge = new GeocoderException();
      ge.description = ex.getMessage();
      ge.subComponent = "TimeZone";
      throw ge;
    } finally {
      try {
        if (resultSet != null) resultSet.close();
        if (statement != null) statement.close();
      } catch (SQLException ex) {
        log.error(ex);
      }
      if (connection != null)
        connectionManager.release(connection);
    }
  }
}

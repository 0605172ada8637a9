/*
 * Declares geocoding of one GeocoderAddress or a batch, returning raw ArrayLists and reporting
 * failures as LBSException, plus a country list.
 */
package oracle.spatial.geocoder;

import java.util.ArrayList;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.common.LBSException;

public interface Geocoder {
  public ArrayList geocode(GeocoderAddress address)
    throws LBSException;
      
  public ArrayList batchGeocode(ArrayList addresses)
    throws LBSException;

  public ArrayList getCountryList();
}

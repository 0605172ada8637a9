/*
 * Geocodes the address lines that follow the service URL through HttpClientGeocoder and prints
 * each returned candidate on one line. The address gets id 1 and country US. A candidate without
 * coordinates prints "none" as its point.
 */
import java.util.ArrayList;

import oracle.spatial.geocoder.client.HttpClientGeocoder;
import oracle.spatial.geocoder.common.GeocoderAddress;

/**
 * Geocodes one address through the HTTP geocoding service with HttpClientGeocoder.
 * Arguments: serviceURL addressLine...
 */
public class HttpClientExample {
	public static void main(String[] args) throws Exception {
		HttpClientGeocoder geocoder = new HttpClientGeocoder(args[0], null, 80);

		// The remaining args.length - 1 arguments become the lines, in order. With only a URL
		// given, the address has an empty line array.
		String[] lines = new String[args.length - 1];
		System.arraycopy(args, 1, lines, 0, lines.length);
		GeocoderAddress address = new GeocoderAddress();
		address.setId(1);
		address.country = "US";
		address.unformattedAddressLines = lines;

		ArrayList results = geocoder.geocode(address);
		for (int i = 0; i < results.size(); i++) {
			GeocoderAddress r = (GeocoderAddress) results.get(i);
			System.out.println("id " + r.id + " match " + r.matchCode + " (" + r.errorMessage + "): " + r.houseNumber + " "
					+ r.street + ", " + r.builtUpArea + " " + r.order1 + " " + r.postalCode + "  edge " + r.edgeId
					+ " side " + r.side + " percent " + r.percent + "  point "
					+ (r.coordinates == null ? "none" : r.coordinates[0] + ", " + r.coordinates[1]));
		}
	}
}

/*
 * Connects to the database with ThinClientGeocoder using host, port, sid, user and password,
 * prints the countries it reports, and geocodes the address lines that follow the five connection
 * arguments. Each candidate is printed twice: once as a line of fields, and once as postal lines
 * laid out by the US AddressFormat. That format comes from the parser that AddressParserPool
 * builds from the profile directory.
 */
import java.util.ArrayList;

import oracle.spatial.geocoder.client.ThinClientGeocoder;
import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.parser.AddressFormat;
import oracle.spatial.geocoder.parser.AddressParserPool;
import oracle.spatial.geocoder.parser.GenericAddressParser;

/**
 * Geocodes one address through the database with ThinClientGeocoder and prints each result,
 * also as postal lines in the US profile's order.
 * Arguments: host port sid user password addressLine...
 */
public class ThinClientExample {
	public static void main(String[] args) throws Exception {
		ThinClientGeocoder geocoder = new ThinClientGeocoder(args[0], args[1], args[2], args[3], args[4], "thin");
		System.out.println("countries: " + geocoder.getCountryList());

		String[] lines = new String[args.length - 5];
		System.arraycopy(args, 5, lines, 0, lines.length);
		GeocoderAddress address = new GeocoderAddress();
		address.country = "US";
		address.unformattedAddressLines = lines;

		ArrayList results = geocoder.geocode(address);
		// The profile directory is a relative path, so Java resolves it against the working
		// directory. The cast assumes the pool's US parser is a GenericAddressParser.
		AddressFormat format = ((GenericAddressParser) new AddressParserPool("src/main/webapp/WEB-INF/parser_profiles/")
				.getParser("US")).getAddressFormat();
		for (int i = 0; i < results.size(); i++) {
			GeocoderAddress r = (GeocoderAddress) results.get(i);
			System.out.println("match " + r.matchCode + ": " + r.houseNumber + " " + r.baseName + " " + r.streetType
					+ ", " + r.builtUpArea + " " + r.order1 + " " + r.postalCode + "  edge " + r.edgeId + " side " + r.side
					+ " percent " + r.percent + "  point "
					+ (r.coordinates == null ? "none" : r.coordinates[0] + ", " + r.coordinates[1]));
			System.out.println(r.toPostalAddress(format));
		}
	}
}

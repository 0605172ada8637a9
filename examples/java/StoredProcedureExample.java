import java.sql.Connection;

import oracle.jdbc.OracleDriver;
import oracle.spatial.geocoder.SQLGeocoderStub;
import oracle.spatial.geocoder.SQLParserStub;
import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.parser.AddressFormatProfile;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.STRUCT;

/**
 * Does the database's part for the stored procedures against the running database stand-in:
 * builds the ARRAY of address lines, the serialized record, the geocode_request and the STRUCT,
 * passes a one-element result array and prints the result's fields.
 * Arguments: port addressLine...   or   export profile.ppr (prints the profile's INSERTs)
 */
public class StoredProcedureExample {
	public static void main(String[] args) throws Exception {
		if (args[0].equals("export")) {
			new AddressFormatProfile(args[1]).convert2SqlStatements();
			return;
		}
		// The stored procedures' default connection: the stand-in's database over TCP.
		if (System.getProperty("geocoder.db.url") == null)
			System.setProperty("geocoder.db.url", "jdbc:h2:tcp://localhost:" + args[0] + "/mem:GEOCODER;MODE=Oracle;"
					+ "SCHEMA=GEOCODER;SCHEMA_SEARCH_PATH=GEOCODER,MDSYS;USER=GEOCODER;PASSWORD=geocoder");
		String[] lines = new String[args.length - 1];
		System.arraycopy(args, 1, lines, 0, lines.length);
		Connection conn = new OracleDriver().defaultConnection();
		ARRAY linesArray = new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_KEYWORDARRAY", conn), conn, lines);

		SQLParserStub[] result = { new SQLParserStub() };
		SQLGeocoderStub.geocodeAddress(linesArray, "US", "GEOCODER", "DEFAULT", result);
		print("geocodeAddress(ARRAY)", result[0]);

		GeocoderAddress record = new GeocoderAddress();
		record.id = 1;
		record.country = "US";
		record.unformattedAddressLines = lines;
		StringBuffer serialized = new StringBuffer();
		SQLGeocoderStub.putAddressIntoStringBuffer(serialized, record);
		result[0] = new SQLParserStub();
		SQLGeocoderStub.geocodeAddress(serialized.toString(), "GEOCODER", result);
		print("geocodeAddress(String)", result[0]);

		result[0] = new SQLParserStub();
		SQLParserStub.parseAddress(linesArray, "US", "GEOCODER", result);
		print("parseAddress(ARRAY)", result[0]);

		StringBuffer request = new StringBuffer("<geocode_request><address_list><input_location id=\"1\">"
				+ "<input_address><us_unformatted>");
		for (int i = 0; i < lines.length; i++)
			request.append("<address_line value=\"" + lines[i] + "\"/>");
		request.append("</us_unformatted></input_address></input_location></address_list></geocode_request>");
		result[0] = new SQLParserStub();
		SQLParserStub.parseAddress(request.toString(), "US", "GEOCODER", result);
		print("parseAddress(xml)", result[0]);

		// An address object as the database hands it over: 0 id, 1 street, 15 house number,
		// 26 side, 27 percent, 28 edge id, 30 name.
		Object[] attributes = new Object[31];
		attributes[0] = "1";
		attributes[1] = result[0].street;
		attributes[15] = result[0].houseNumber;
		attributes[26] = "L";
		attributes[27] = "0.23";
		attributes[28] = "102";
		attributes[30] = "SAMPLE";
		GeocoderAddress loaded = SQLGeocoderStub.load(new STRUCT(attributes));
		System.out.println("load(STRUCT): id " + loaded.id + " name " + loaded.name + " street " + loaded.street
				+ " house " + loaded.houseNumber + " side " + loaded.side + " percent " + loaded.percent
				+ " edge " + loaded.edgeId);
	}

	static void print(String call, SQLParserStub s) {
		System.out.println(call + ": " + s.houseNumber + " " + s.baseName + " " + s.streetType + ", " + s.settlement
				+ " " + s.region + " " + s.postalCode + "  match " + s.matchCode + " edge " + s.edgeId + " side "
				+ s.sideStr + " percent " + s.percent + " point " + s.longitude + ", " + s.latitude);
	}
}

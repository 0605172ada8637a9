/*
 * Geocodes addresses handed in from SQL, either one address whose result is copied into the first
 * element of an SQLParserStub array, or a batch packed into one string and returned as a packed
 * string. The batch text format is decoded by loadAddresses and written by
 * putAddressIntoStringBuffer with escape: fields are separated by ';', a backslash makes the next
 * character literal, and address lines inside the fourth field end with ':'. All entry points
 * share static state, created on first use: one Connection, a table of GenericGeocoder and one of
 * ReverseGeocoder keyed by country code, and the parser pool kept in SQLParserStub.parsers. Each
 * country code must be resolved through CountryNameTable.getCountryCode2 before any of these
 * tables are read. The class also works as an SQLData value carrying latitude, longitude, match
 * code and string score.
 */
package oracle.spatial.geocoder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLInput;
import java.sql.SQLOutput;
import java.util.ArrayList;
import java.util.Hashtable;

import oracle.jdbc.OracleDriver;
import oracle.spatial.geocoder.common.CountryNameTable;
import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.common.LBSException;
import oracle.spatial.geocoder.parser.AddressFormatProfile;
import oracle.spatial.geocoder.parser.AddressParser;
import oracle.spatial.geocoder.parser.AddressParserPool;
import oracle.spatial.geocoder.parser.GenericAddressParser;
import oracle.spatial.geocoder.parser.ProfileValidatorException;
import oracle.spatial.geocoder.server.GenericGeocoder;
import oracle.spatial.geocoder.server.GeocoderConfig;
import oracle.spatial.geocoder.server.GeocoderException;
import oracle.spatial.geocoder.server.ReverseGeocoder;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.Datum;
import oracle.sql.STRUCT;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XSLException;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

   /**
    * Holds no per-call state for geocoding; every static method reads and fills the shared tables
    * below, while instance fields only serve the SQLData mapping.
    */
   public class SQLGeocoderStub implements SQLData {

        /**
         * Caps the candidates copied per input address in batchGeocodeAddress, and is also passed
         * as the second GeocoderConfig argument wherever a GenericGeocoder is built here.
         */
        static final int MAX_RESULT_NUMBER = 4;

        /**
         * Country code to GenericGeocoder; an entry is only stored after that country's parser is
         * in SQLParserStub.parsers, so a later lookup can rely on the parser being there.
         */
        public static Hashtable geocoders = null;
        /**
         * Country code to ReverseGeocoder, filled only by batchGeocodeAddress for records that
         * carry coordinates.
         */
        public static Hashtable reverseGeocoders = null;
        static ArrayDescriptor arraydesc = null;
        /**
         * These four values are what readSQL reads and writeSQL writes, in this order.
         */
        public double latitude = 0;
        public double longitude = 0;
        public int matchCode = 0;
        public int stringScore = 0;
        /**
         * Shared by all calls; when still null the first call takes the driver's default
         * connection, and setConnection can supply one beforehand instead.
         */
        static Connection conn = null;

        /**
         * Set by readSQL and returned by getSQLTypeName; stays null on an object that was never
         * read from SQL.
         */
        String sql_type = null;

        /**
         * Decodes the batch, geocodes each record in input order and encodes every result back
         * into one string; the first unknown country name aborts the whole batch with a
         * GeocoderException.
         */
        public static String batchGeocodeAddress( String encodedAddresses, String userName ) throws SQLException, XSLException, GeocoderException,  LBSException, IOException, SAXException, ProfileValidatorException {

                // An empty or absent input gives an empty list, so the method returns an empty
                // string.
                ArrayList addresses = loadAddresses (encodedAddresses);

                if (conn == null){
                        OracleDriver driver = new OracleDriver() ;
                        conn = driver.defaultConnection();
                }

                GenericGeocoder geocoder = null;

                // Created lazily here, since the same static tables may already have been filled
                // by the single-address methods.
                if ( geocoders == null )
                    geocoders = new Hashtable();

                if ( reverseGeocoders == null )
                    reverseGeocoders = new Hashtable();

                if ( SQLParserStub.parsers == null )
                    SQLParserStub.parsers = new AddressParserPool( );

                ArrayList geocodedAddresses = new ArrayList( addresses.size() );
                for ( int i = 0; i < addresses.size(); i ++ ){
                    GeocoderAddress addr = (GeocoderAddress) addresses.get( i );
                    String country = "";
                    // A blank country defaults to US; otherwise the original text is kept only so
                    // the error message can quote it.
                    if ( addr.country == null || addr.country.trim().length() == 0)
                        addr.country = "US";    //this is the default country
                    else {
                        country = addr.country;
                        // Uppercased first, so the lookup sees e.g. "United States" and "united
                        // states" the same way.
                        addr.country = CountryNameTable.getCountryCode2( addr.country.toUpperCase() );
                        if ( addr.country == null ){
                            GeocoderException geocodErr = new GeocoderException ();
                            geocodErr.description = "Country name not recoganized:"+country;
                            throw geocodErr;
                        }
                    }

                    AddressParser parser = null;

                    // One parser per country is built from the country's address format profile
                    // and cached in the pool; later records of the same country reuse it.
                    if ( SQLParserStub.parsers.getParser( addr.country ) == null ){
                        parser = new GenericAddressParser( new AddressFormatProfile ( addr.country, conn, userName ) );
                        SQLParserStub.parsers.addParser( addr.country, parser );
                    }

                    // Always taken from the pool, so whatever parser the pool holds for the
                    // country is the one used.
                    parser = SQLParserStub.parsers.getParser( addr.country );
                    ArrayList geocodedAddress = null;

                    // Records that arrive with coordinates are reverse geocoded and never parsed
                    // or forward geocoded.
                    if ( addr.coordinates != null ){    //reverse geocoding
                        ReverseGeocoder rg = (ReverseGeocoder) reverseGeocoders.get( addr.country );
                        if ( rg == null ){
                            rg = new ReverseGeocoder( conn, userName );
                            reverseGeocoders.put( addr.country, rg );
                        }
                        // A list of at most one element, so a found road gives one result record
                        // for this input.
                        geocodedAddress = new ArrayList (1);
                        GeocoderAddress reversed = rg.reverseGeocode(addr);
                        if ( reversed != null )     //no road found: the id-only record below
                            geocodedAddress.add( reversed );
                    } else {
                            // Parsing fills the record's structured fields before the geocoder
                            // sees it.
                            parser.parse( addr );
                            geocoder =  (GenericGeocoder ) geocoders.get( addr.country );
                            if ( geocoder == null ){
                            // The GenericGeocoder receives the whole parser pool, not just this
                            // country's parser.
                            geocoder = new GenericGeocoder ( new GeocoderConfig( 75, MAX_RESULT_NUMBER ), SQLParserStub.parsers, conn, userName );
                            geocoders.put( addr.country, geocoder );
                        }
                        geocodedAddress = geocoder.geocode( addr );
                    }

                    // Every input yields at least one output record, so the caller can still match
                    // each input id to an answer.
                    if ( geocodedAddress == null || geocodedAddress.size() <= 0  ) {
                        //empty result that only carries the input id
                        GeocoderAddress inptuAddrObj = new GeocoderAddress();
                        inptuAddrObj.id = addr.id;
                        geocodedAddresses.add( inptuAddrObj ) ;
                    }
                    else {
                        // Keeps candidates in the geocoder's order; e.g. six candidates from the
                        // geocoder give four output records, indexes 0 to 3.
                        for ( int j = 0; j < geocodedAddress.size() && j < MAX_RESULT_NUMBER; j ++ )
                            geocodedAddresses.add( geocodedAddress.get( j ) );
                    }
                }

                // The estimate only sets the starting capacity; the buffer grows if results are
                // longer, e.g. three records start at 600 chars.
                StringBuffer serialized = new StringBuffer ( geocodedAddresses.size()*200 );    //estimate the size of the returning result with 200 char for each address
                for ( int i= 0; i < geocodedAddresses.size(); i ++ ){
                    GeocoderAddress gc = (GeocoderAddress) geocodedAddresses.get( i );
                    // Records are written back to back; each one ends with its own ';' so
                    // loadAddresses can split them again.
                    putAddressIntoStringBuffer ( serialized, gc );
                }

                return serialized.toString() ;
        }
        /**
         * Geocodes one address given as SQL array lines and copies only the best match into
         * stubarray[0], which must exist and be non-null.
         */
        public static void geocodeAddress( ARRAY desc, String country, String userName, String matchMode, SQLParserStub[] stubarray ) throws SQLException, XSLException, GeocoderException,  LBSException,  IOException,  SAXException,  ProfileValidatorException {

            // The SQL array is read as its String elements, used unchanged as the unformatted
            // address lines.
            String[] addressLines =  (String[]) desc.getArray();
            GeocoderAddress inptuAddrObj = new GeocoderAddress();
            inptuAddrObj.unformattedAddressLines = addressLines;
            inptuAddrObj.country = country;
            // Uppercased only when present, so the country lookup sees the same case as in the
            // batch path.
            if ( inptuAddrObj.country != null )
                inptuAddrObj.country = inptuAddrObj.country.toUpperCase();
            inptuAddrObj.country = CountryNameTable.getCountryCode2( inptuAddrObj.country );
            // The message quotes the country exactly as the caller passed it, before uppercasing.
            if ( inptuAddrObj.country == null ){
                 GeocoderException geocodErr = new GeocoderException ();
                 geocodErr.description = "Country name not recoganized:"+country;
                 throw geocodErr;
            }
            inptuAddrObj.matchMode = matchMode;

            if (conn == null){
                OracleDriver driver = new OracleDriver() ;
                conn = driver.defaultConnection();
            }

            GenericGeocoder geocoder = null;
            // The geocoder is looked up before the parser is made sure of, but only created after
            // parsing, so a new geocoder is built with a pool that already holds this country's
            // parser.
            if ( geocoders != null )
                geocoder = (GenericGeocoder ) geocoders.get( inptuAddrObj.country );
            else
                geocoders = new Hashtable();

            if ( SQLParserStub.parsers == null )
                SQLParserStub.parsers = new AddressParserPool( );

            if ( SQLParserStub.parsers.getParser( inptuAddrObj.country ) == null ){
                AddressParser parser = new GenericAddressParser( new AddressFormatProfile ( inptuAddrObj.country, conn, userName ) );
                SQLParserStub.parsers.addParser( inptuAddrObj.country, parser );
            }
            // Parsing fills the structured fields from the unformatted lines before geocoding.
            SQLParserStub.parsers.getParser( inptuAddrObj.country ).parse( inptuAddrObj );

            if ( geocoder == null ){
                geocoder = new GenericGeocoder ( new GeocoderConfig( 75, MAX_RESULT_NUMBER ), SQLParserStub.parsers, conn, userName );
                geocoders.put( inptuAddrObj.country, geocoder );
            }

            ArrayList addrs = geocoder.geocode( inptuAddrObj );

             GeocoderAddress gc = null;
             // Only the first candidate is used; with none, a blank address is copied, which shows
             // up as "Not found" below.
             if ( addrs != null && addrs.size() > 0 )
                gc = (GeocoderAddress) addrs.get( 0 );
             else
                gc = new GeocoderAddress (  );

                    // With no sub-area, the built-up area becomes the settlement and municipality
                    // is left as it was; otherwise the sub-area is the settlement and the built-up
                    // area the municipality.
                    if ( SQLParserStub.isNull( gc.subArea ) ){
                        stubarray[0].settlement = gc.builtUpArea;
                    }
                    else {
                        stubarray[0].settlement  = gc.subArea;
                        stubarray[0].municipality   = gc.builtUpArea;
                    }

                    stubarray[0].name 			= gc.name;
                    // order1 is copied into region.
                    stubarray[0].region 		= gc.order1;
                    stubarray[0].country 			= gc.country;
                    stubarray[0].edgeId 			= gc.edgeId;
                    // A missing error message is reported as "Not found", so a blank result always
                    // carries that text.
                    stubarray[0].errorMessage 		= gc.errorMessage == null? "Not found":gc.errorMessage.toString();
                    stubarray[0].houseNumber 		= gc.houseNumber;
                    stubarray[0].percent 			= gc.percent;
                    stubarray[0].postalCode 		= gc.postalCode;

                    stubarray[0].fullPostalCode 	= gc.fullPostalCode;
                    stubarray[0].side					= gc.side;
                    stubarray[0].street 					= gc.street;
                    stubarray[0].baseName 			= gc.baseName;
                    stubarray[0].streetPrefix 		= gc.streetPrefix;

                    stubarray[0].streetSuffix 		= gc.streetSuffix;
                    stubarray[0].streetType 			= gc.streetType;
                    // The side char is also given as a one-character string.
                    stubarray[0].sideStr 					= gc.side + "";
                    // Booleans are passed out as "T" or "F", the same letters load and
                    // loadAddresses read back.
                    stubarray[0].streetTypeAttachedStr = (gc.streetTypeAttached == true)?"T":"F";
                    stubarray[0].streetTypeBeforeStr 	= (gc.streetTypeBefore == true)?"T":"F";
                    stubarray[0].matchMode 			= gc.matchMode;
                    // Coordinates hold longitude first and latitude second; without coordinates
                    // both are reported as 0.
                    stubarray[0].longitude 			= gc.coordinates == null? 0:gc.coordinates[0];
                    stubarray[0].latitude 			= gc.coordinates == null? 0:gc.coordinates[1];
                    stubarray[0].matchCode = gc.matchCode;

            }
        /**
         * Same as the array version, but the address comes as one packed string in the
         * loadAddresses format and only its first record is geocoded.
         */
        public static void geocodeAddress( String address, String userName, SQLParserStub[] stubarray ) throws IOException, SAXException,  SQLException, XSLException,  LBSException,  ProfileValidatorException{

                        ArrayList addresses = loadAddresses ( address );
                        GeocoderAddress gc = null;

                        // An empty or undecodable input is not an error; it yields a blank result
                        // reported as "Not found".
                        if ( addresses != null && addresses.size() != 0 ){
                            GeocoderAddress inptuAddrObj = (GeocoderAddress) addresses.get( 0 );

                            String country = inptuAddrObj.country;
                            // loadAddresses has already mapped the country once and keeps an
                            // unknown name as raw text, so this second lookup is where an unknown
                            // name is rejected.
                            inptuAddrObj.country  = CountryNameTable.getCountryCode2( inptuAddrObj.country);
                            if ( inptuAddrObj.country == null ){
                                GeocoderException geocodErr = new GeocoderException ();
                                geocodErr.description = "Country name not recoganized:"+country;
                                throw geocodErr;
                            }

                            if ( conn == null ){
                                OracleDriver driver = new OracleDriver() ;
                                conn = driver.defaultConnection();
                            }

                            ArrayList addrs = null;
                            GenericGeocoder geocoder = null;
                            if ( geocoders != null )
                                geocoder = (GenericGeocoder ) geocoders.get( inptuAddrObj.country );
                            else
                                geocoders = new Hashtable();

                            // The parser is only ensured when the geocoder is new, which relies on
                            // every path in this class adding the country's parser before storing
                            // its geocoder.
                            if ( geocoder == null ){
                                if ( SQLParserStub.parsers == null )
                                    SQLParserStub.parsers = new AddressParserPool( );

                                if ( SQLParserStub.parsers.getParser( inptuAddrObj.country ) == null ){
                                    SQLParserStub.parsers.addParser( inptuAddrObj.country, new GenericAddressParser( new AddressFormatProfile ( inptuAddrObj.country, conn, userName ) ) );
                                }
                                geocoder = new GenericGeocoder ( new GeocoderConfig( 75, MAX_RESULT_NUMBER ), SQLParserStub.parsers, conn, userName );
                                // Logged to standard error once per country, when its geocoder is
                                // first built.
                                System.err.println("GenericParser created for :"+inptuAddrObj.country );
                                geocoders.put( inptuAddrObj.country, geocoder );
                            }

                            // Parse then geocode, in this order, as in the other entry points.
                            SQLParserStub.parsers.getParser( inptuAddrObj.country ).parse( inptuAddrObj );
                            addrs = geocoder.geocode( inptuAddrObj );
                            if ( addrs != null && addrs.size() > 0 )
                                gc = (GeocoderAddress) addrs.get( 0 );
                            else
                                gc = new GeocoderAddress ();

                        } else {
                            gc = new GeocoderAddress ();
                        }

                            // Settlement and municipality are filled by the same rule as in the
                            // array version.
                            if ( SQLParserStub.isNull( gc.subArea ) ){
                                stubarray[0].settlement  = gc.builtUpArea;
                            }
                            else {
                                stubarray[0].settlement  = gc.subArea;
                                stubarray[0].municipality   = gc.builtUpArea;
                            }
                            stubarray[0].name = gc.name;
                            stubarray[0].region 		= gc.order1;
                            stubarray[0].country = gc.country;
                            stubarray[0].edgeId = gc.edgeId;
                            // A null error message becomes "Not found", as in the array version.
                            stubarray[0].errorMessage 	= gc.errorMessage == null? "Not found":gc.errorMessage.toString();
                            stubarray[0].houseNumber = gc.houseNumber;
                            stubarray[0].percent = gc.percent;
                            stubarray[0].postalCode = gc.postalCode;

                            stubarray[0].fullPostalCode = gc.fullPostalCode;
                            stubarray[0].side					= gc.side;
                            stubarray[0].street 					= gc.street;
                            stubarray[0].baseName 			= gc.baseName;
                            stubarray[0].streetPrefix 		= gc.streetPrefix;

                            stubarray[0].streetSuffix 		= gc.streetSuffix;
                            stubarray[0].streetType 			= gc.streetType;
                            stubarray[0].sideStr 					= gc.side + "";
                            stubarray[0].streetTypeAttachedStr = (gc.streetTypeAttached == true)?"T":"F";
                            stubarray[0].streetTypeBeforeStr 	= (gc.streetTypeBefore == true)?"T":"F";
                            stubarray[0].matchMode 			= gc.matchMode;
                            // Longitude comes from coordinates[0] and latitude from
                            // coordinates[1]; both are 0 when no coordinates were found.
                            stubarray[0].longitude 			= gc.coordinates == null? 0:gc.coordinates[0];
                            stubarray[0].latitude 			= gc.coordinates == null? 0:gc.coordinates[1];
                            stubarray[0].matchCode = gc.matchCode;

                }
            /**
             * Parses an XML string without validation. The bytes are the string's UTF-8 encoding.
             * A parse error is printed and then rethrown unchanged.
             */
            public static XMLDocument parseString( String str) throws IOException, SAXException{
                DOMParser parser = null;
                parser = new DOMParser();
                ByteArrayInputStream bin = new ByteArrayInputStream( str.getBytes("UTF-8") );

                parser.setValidationMode(0);    //non-validating
                try{
                    parser.parse( bin );
                } catch ( SAXParseException sae ) {
                            System.out.println(sae);
                            throw sae;
                }
                return parser.getDocument();
            }

        /**
         * Builds an address from a database object's attributes by position: 0 id, 1 street to
         * 27 percent as read below, 28 edge id, 29 error message, 30 name. A null attribute
         * leaves the matching field at its GeocoderAddress default.
         */
        public static final GeocoderAddress load(STRUCT struct)  throws SQLException {
               // The attribute array needs at least 31 entries, since the name is read from index
               // 30.
               Datum[] attributes = struct.getOracleAttributes();
               GeocoderAddress address = new GeocoderAddress();

                if ( attributes[ 0 ] != null) address.id  = attributes[ 0 ].longValue();
                if ( attributes[ 30 ] != null) address.name  = attributes[ 30 ].stringValue();
                if ( attributes[ 1 ] != null) address.street  = attributes[ 1 ].stringValue();
                if ( attributes[ 2 ] != null) address.intersectStreet  = attributes[ 2 ].stringValue();
                if ( attributes[ 3 ] != null) address.secUnit  = attributes[ 3 ].stringValue();


                if ( attributes[ 4 ] != null) address.builtUpArea  = attributes[ 4 ].stringValue();
                if ( attributes[ 5 ] != null) address.subArea  = attributes[ 5 ].stringValue();
                if ( attributes[ 6 ] != null) address.order8  = attributes[ 6 ].stringValue();
                if ( attributes[ 7 ] != null) address.order2  = attributes[ 7 ].stringValue();
                if ( attributes[ 8 ] != null) address.order1  = attributes[ 8 ].stringValue();
                if ( attributes[ 9 ] != null) address.country  = attributes[ 9 ].stringValue();
                if ( attributes[ 10 ] != null) address.postalCode  = attributes[ 10 ].stringValue();
                if ( attributes[ 11 ] != null) address.postalAddonCode  = attributes[ 11 ].stringValue();
                if ( attributes[ 12 ] != null) address.fullPostalCode  = attributes[ 12 ].stringValue();
                if ( attributes[ 13 ] != null) address.lastline  = attributes[ 13 ].stringValue();

                if ( attributes[ 14 ] != null) address.poBox  = attributes[ 14 ].stringValue();
                if ( attributes[ 15 ] != null) address.houseNumber  = attributes[ 15 ].stringValue();
                if ( attributes[ 16 ] != null) address.baseName  = attributes[ 16 ].stringValue();
                if ( attributes[ 17 ] != null) address.streetType  = attributes[ 17 ].stringValue();
                // True only for a present value whose text starts with T in any case, e.g. "t" or
                // "True"; a null value gives false.
                address.streetTypeBefore = (( attributes[ 18 ] != null ) && (attributes[ 18 ].stringValue().toUpperCase().startsWith("T") ));
                address.streetTypeAttached = (( attributes[ 19 ] != null ) && (attributes[ 19 ].stringValue().toUpperCase().startsWith("T") ));
                if ( attributes[ 20 ] != null) address.streetPrefix  = attributes[ 20 ].stringValue();
                if ( attributes[ 21 ] != null) address.fullStreetPrefix  = attributes[ 21 ].stringValue();
                if ( attributes[ 22 ] != null) address.streetSuffix  = attributes[ 22 ].stringValue();
                if ( attributes[ 23 ] != null) address.fullStreetSuffix  = attributes[ 23 ].stringValue();
                if ( attributes[ 24 ] != null) address.rangeFrom  = attributes[ 24 ].intValue();
                if ( attributes[ 25 ] != null) address.rangeTo  = attributes[ 25 ].intValue();
                // Only the first character of the side text is kept.
                if ( attributes[ 26 ] != null) address.side = attributes[ 26 ].stringValue().charAt(0);
                if ( attributes[ 27 ] != null) address.percent  = attributes[ 27 ].doubleValue();
                if ( attributes[ 28 ] != null) address.edgeId  = attributes[ 28 ].longValue();
                // The message text is wrapped in a new StringBuffer, the type the address uses for
                // errorMessage.
                if ( attributes[ 29 ] != null) address.errorMessage  = new StringBuffer(attributes[ 29 ].stringValue());
             return address;
        }

        public String getSQLTypeName() throws SQLException {
                return sql_type;
        }
        /**
         * Must read in the same order writeSQL writes: latitude, longitude, match code, string
         * score.
         */
        public void readSQL(SQLInput stream, String typeName) throws SQLException {
                // The type name is kept so getSQLTypeName can report it when the value is written
                // back.
                sql_type = typeName;

                latitude = stream.readDouble();
                longitude = stream.readDouble();
                matchCode = stream.readInt();
                stringScore = stream.readInt();
        }
        /**
         * Mirror of readSQL; changing the order here breaks reading the value back.
         */
        public void writeSQL(SQLOutput stream) throws SQLException {
                stream.writeDouble( latitude );
                stream.writeDouble( longitude );
                stream.writeInt( matchCode );
                stream.writeInt( stringScore );
        }


       /**
        * Decodes the packed batch format into addresses: id;country;matchMode;lines; for an
        * unformatted record, or id;country;matchMode;;then fields 4 to 29 for a structured one.
        * Every token is uppercased, so all text fields come back in capitals. A record not closed
        * by its last ';' is dropped, since only a closing token adds it to the list.
        */
       public static ArrayList loadAddresses( String addresses ) throws GeocoderException {
            ArrayList addressList = new ArrayList( 20 );
            if ( SQLParserStub.isNull(addresses) )
                return addressList;
            /******  unserilize the stringbuffer ****	*/
            StringBuffer tokenBuf = new StringBuffer( 100 );
            // Collects fields until the record's closing token adds it to the list and a fresh
            // address replaces it.
            GeocoderAddress curAddr = new GeocoderAddress();
            // Position of the field being read within the current record, from 0 to 29; it picks
            // the case below.
            int tokenCount = 0;
            char c;
            for ( int i = 0; i < addresses.length(); i ++ ){
               // A backslash makes the next character literal, e.g. "A\;B" gives the token text
               // "A;B".
               if ( addresses.charAt(i) == '\\' ){
                   // Within the address lines field an escaped ':' keeps its backslash, so the
                   // inner split below can tell "\:" (a colon in a line) from ':' (end of a line).
                   if( ( tokenCount!= 3 || addresses.charAt(i+1) != ':' ) ){
                        c = addresses.charAt(++i);
                        tokenBuf.append( c );
                   } else
                                   //address line: keep the escape for the line separator
                      tokenBuf.append( addresses.charAt(i) );
               }
               else if ( addresses.charAt(i) == ';' ){
                         //deal with each token
                    String tok = tokenBuf.toString().toUpperCase();

                    // Each case stores the finished token; cases that end a record reset the
                    // counter and continue, the rest fall through to the increment below.
                    switch ( tokenCount ){
                          case 0://id
                                try {
                                    // A non-numeric or empty id leaves the id as it was on the new
                                    // GeocoderAddress.
                                    curAddr.id = Long.parseLong( tok );
                                } catch ( Exception exp ){
                                    //do nothing
                                }
                                break;
                          case 1:
                                        //country
                                curAddr.country = CountryNameTable.getCountryCode2( tok );
                                // An empty country name falls back to "US"; an unknown one is
                                // kept, so the callers' own lookup reports it.
                                if ( curAddr.country == null )
                                    curAddr.country = tok.length() == 0 ? "US" : tok;
                                break;
                          case 2:
                                    //matchMode
                                curAddr.matchMode = tok;
                                break;
                          // A non-empty fourth token means an unformatted record and ends it here;
                          // an empty one means structured fields follow.
                          case 3:
                                    //unformmatted address line
                                if ( tok.length() > 0 ){
                                    StringBuffer addrLine = new StringBuffer(100);
                                    ArrayList addrLines = new ArrayList( 5 );
                                    // Splits on bare ':' and turns "\:" back into ':'; e.g.
                                    // "12\:30 MAIN:BOSTON:" gives lines "12:30 MAIN" and "BOSTON".
                                    // Text after the last ':' is not added, so each line must end
                                    // with ':' as putAddressIntoStringBuffer writes it.
                                    for ( int j = 0; j < tok.length(); j ++ ){
                                        if ( tok.charAt(j) == '\\' && j+1 < tok.length() && tok.charAt(j+1) == ':' ){
                                            addrLine.append( ':' );
                                            j++;
                                        } else if ( tok.charAt(j) == ':' ){
                                            addrLines.add( addrLine.toString() );
                                            addrLine.delete( 0, addrLine.length() );
                                        } else
                                                    //address line
                                            addrLine.append( tok.charAt(j) );
                                    }
                                    // With no completed line, unformattedAddressLines is left as
                                    // the new GeocoderAddress had it.
                                    if ( addrLines.size() > 0 ){
                                        curAddr.unformattedAddressLines = new String[addrLines.size()];
                                        for ( int j = 0; j < addrLines.size(); j ++ ){
                                            curAddr.unformattedAddressLines[j] = (String) addrLines.get(j);
                                        }

                                    }

                                            //next address record, if any
                                    addressList.add( curAddr );
                                    // Resets for the next record, since the unformatted form has
                                    // no fields after the lines.
                                    tokenCount = 0;
                                   //clean the stringbuffer
                                    tokenBuf.delete( 0, tokenBuf.length() );
                                    curAddr = new GeocoderAddress();
                                    // Skips the shared increment below, which would otherwise
                                    // start the next record at field 1.
                                    continue;
                                }
                                    // Empty lines token: fall through to the increment so the
                                    // structured fields are read next.
                                    break;
                          case 4:
                                //name
                                curAddr.name = tok;
                                break;
                          case 5:
                                 //street
                                curAddr.street = tok;
                                break;
                          case 6:
                                //intersection
                                curAddr.intersectStreet = tok;
                               break;
                          case  7:
                                //secondary unit
                               curAddr.secUnit  = tok;
                               break;
                          case 8:
                                 //lower level admirastrative name
                                curAddr.subArea = tok;
                               break;
                          case 9:
                                    //higher level administrative name
                                if ( tok.length() == 0 ){ //no higher level name: the lower level name goes into built-up area
                                     // Relies on field 8 having been read just before; the
                                     // sub-area then ends up empty.
                                     curAddr.builtUpArea = curAddr.subArea;
                                     curAddr.subArea = "";
                                } else
                                         curAddr.builtUpArea = tok;
                               break;
                          case 10:
                                    //order 1 admin
                                curAddr.order1 = tok;
                               break;
                          case 11:
                                 //postalCode
                                curAddr.postalCode = tok;
                               break;
                          case 12:
                                 //postalAddonCode
                                curAddr.postalAddonCode= tok;
                               break;
                          case 13:
                                 //full postal code
                                curAddr.fullPostalCode= tok;
                               break;
                          case 14:
                                 //po box
                                curAddr.poBox= tok;
                               break;
                          case 15:
                                 //housenumber
                                curAddr.houseNumber= tok;
                               break;
                          case 16:
                                 //basename
                                curAddr.baseName= tok;
                               break;
                          case 17:
                                 //streetType
                                curAddr.streetType= tok;
                               break;
                          case 18:
                                 //streetTypeBefore
                                curAddr.streetTypeBefore= tok.equals( "T" );
                               break;
                          case 19:
                                 //streetTypeAttached
                                curAddr.streetTypeAttached= tok.equals( "T" );
                               break;
                          case 20:
                                 //streetPrefix
                                curAddr.streetPrefix = tok;
                               break;
                          case 21:
                                 //streetSuffix
                                curAddr.streetSuffix = tok;
                               break;
                          case 22:
                                 // An empty token stores the NUL char, the same char an address
                                 // with no side carries.
                                 curAddr.side = tok.length() == 0? '\0':tok.charAt(0); //streetSide is char
                               break;
                          case 23:
                                //percent
                                try {
                                    // A malformed percent leaves the field as it was on the new
                                    // GeocoderAddress; the same holds for edge id and match code
                                    // below.
                                    curAddr.percent = Double.parseDouble( tok );
                                } catch ( Exception exp ){
                                    //do nothing
                                }
                               break;
                          case 24:
                                 //edge id
                                try {
                                    curAddr.edgeId = Long.parseLong( tok );
                                } catch ( Exception exp ){
                                    //do nothing
                                }
                               break;
                          case 25:
                                 //error message
                                curAddr.errorMessage = new StringBuffer(tok);
                               break;
                          case 26:
                                 //match code
                                try {
                                    curAddr.matchCode = Integer.parseInt( tok );
                                } catch ( Exception exp ){
                                    //do nothing
                                }
                               break;
                          case 27:
                                      //lastline
                                    curAddr.lastline = tok;
                               break;
                          case 28:
                                  //first coordinate
                                  //check null first
                                 if ( !SQLParserStub.isNull(tok) ){
                                    curAddr.coordinates = new double[2];
                                    try {
                                        // A value that does not parse leaves the element at 0.0,
                                        // the default of a new double array.
                                        curAddr.coordinates[0] = Double.parseDouble( tok );
                                    } catch ( Exception exp ){
                                        //do nothing
                                    }
                                }
                               break;
                          case 29://second coordinate
                                // The second coordinate is only stored when the first created the
                                // array; a lone second value is ignored.
                                if ( !SQLParserStub.isNull( tok ) && curAddr.coordinates != null )
                                    try {
                                        curAddr.coordinates[1] = Double.parseDouble( tok );
                                    } catch ( Exception exp ){
                                        //do nothing
                                    }
                                //adding here and prepair for next object
                                   //next address record, if any
                                addressList.add( curAddr );
                                tokenCount = 0;
                               //clean the stringbuffer
                               tokenBuf.delete( 0, tokenBuf.length() );
                               //create a new address object
                                curAddr = new GeocoderAddress();
                                continue;
                          }

                    // Moves to the next field and empties the token buffer for it.
                    tokenCount ++;
                    //clean the stringbuffer
                    tokenBuf.delete( 0, tokenBuf.length() );
               } else { //normal address strings
                    tokenBuf.append( addresses.charAt(i) );
               }
            }

            /****** end unserializing ********/

            return addressList;
        }
            /**
             * Backslash-escapes the three characters the batch format uses, e.g. "A;B" becomes
             * "A\;B"; null becomes an empty string.
             */
            static String escape( String line ){
                    if ( line == null ) return "";
                    // With none of the special characters present the input string itself is
                    // returned.
                    if ( ( line.indexOf("\\") < 0 ) && ( line.indexOf(";") < 0 ) && ( line.indexOf(":") < 0 ) )
                       return line;

                    // Sized for two escapes; the buffer grows when more are needed.
                    StringBuffer temp = new StringBuffer( line.length() + 2 );
                    for ( int i = 0; i < line.length(); i ++ ){
                        if ( line.charAt(i) == '\\' || line.charAt(i) == ';' || line.charAt(i) == ':' )
                            temp.append( "\\"+line.charAt(i) );
                        else
                            temp.append( line.charAt(i) );
                    }
                    return temp.toString();
            }

            /**
             * Writes one record in the exact field order loadAddresses reads, ending with a ';'
             * after the last field.
             */
            public static void putAddressIntoStringBuffer( StringBuffer ret, GeocoderAddress address ){
                    //id, country, match mode
                    ret.append( address.id ).append( ';' );
                    ret.append( escape( address.country ) ).append( ';' );
                    ret.append( escape( address.matchMode ) ).append( ';' );

                    // An address with lines is written in the short unformatted form and none of
                    // its structured fields are sent.
                    if ( address.unformattedAddressLines != null && address.unformattedAddressLines.length > 0 ){
                                      //system parsable address
                            for ( int j = 0; j < address.unformattedAddressLines.length; j ++ )
                                ret.append( escape( address.unformattedAddressLines[j] ) ).append( ':' );
                        ret.append(';');
                    } else {
                            // The empty fourth token tells loadAddresses that structured fields
                            // follow.
                            ret.append(';');
                            ret.append( escape( address.name ) ).append( ';' );
                            ret.append( escape( address.street ) ).append( ';' );
                            ret.append( escape( address.intersectStreet  ) ).append( ';' );
                            ret.append( escape( address.secUnit  ) ).append( ';' );
                            // Sub-area is written before built-up area, the order cases 8 and 9 of
                            // the reader expect.
                            ret.append( escape( address.subArea ) ).append( ';' );
                            ret.append( escape( address.builtUpArea  ) ).append( ';' );
                            ret.append( escape( address.order1 ) ).append( ';' );
                            ret.append( escape( address.postalCode ) ).append( ';' );
                            ret.append( escape( address.postalAddonCode  ) ).append( ';' );
                            ret.append( escape( address.fullPostalCode  ) ).append( ';' );
                            ret.append( escape( address.poBox ) ).append( ';' );
                            ret.append( escape( address.houseNumber  ) ).append( ';' );
                            ret.append( escape( address.baseName ) ).append( ';' );
                            ret.append( escape( address.streetType  ) ).append( ';' );
                            // Booleans are written as the letters T and F that the reader compares
                            // against.
                            ret.append( address.streetTypeBefore?"T":"F" ).append( ';' );
                            ret.append( address.streetTypeAttached?"T":"F" ).append( ';' );

                            ret.append( escape( address.streetPrefix ) ).append( ';' );
                            ret.append( escape( address.streetSuffix ) ).append( ';' );

                            // The side char is written as is, one character or NUL.
                            ret.append( address.side ).append( ';' );

                            ret.append( address.percent ).append( ';' );
                            ret.append( address.edgeId ).append( ';' );
                            // A null error message is written as an empty field.
                            ret.append( address.errorMessage != null? escape( address.errorMessage.toString() ):"" ).append( ';' );
                            ret.append( address.matchCode ).append( ';' );
                            ret.append( escape( address.lastline  ) ).append( ';' );
                            // Without coordinates two empty fields are written, so the reader
                            // still counts fields 28 and 29 and closes the record.
                            ret.append( address.coordinates == null? ";;":address.coordinates[0]+";"+address.coordinates[1]+";" );
                    }
            }

            /**
             * Sets the shared connection that later calls use; set before the first call, it keeps
             * the driver's default connection from being taken.
             */
            public static void setConnection( Connection con ){
                    conn = con;
            }
        }

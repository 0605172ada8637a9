package oracle.spatial.geocoder.common;

import java.util.Hashtable;

/**
 * CountryNameTable class maintains the mapping among country names, two letter
 * iso code, three letter iso code, full country name
 */
public class CountryNameTable {
	/**
	 * Each row holds the two-letter ISO code, the three-letter code, the name returned as the full
	 * name, and then other accepted names. All entries are upper case because lookups upper-case
	 * the input before searching.
	 */
	static String[][] countryNames = new String[][] {
			{ "AD", "AND", "ANDORRA" },
			{ "AU", "AUS", "AUSTRALIA" },
			{ "AT", "AUT", "AUSTRIA", "AUTRICHE", "ITÄVALTA", "OOSTENRIJK", "RAKOUSKO", "ÖSTERREICH", "ÖSTERRIKE", "ØSTERRIKE", "ØSTRIG" },
			{ "BE", "BEL", "BELGIUM", "KINGDOM OF BELGIUM", "KONINKRIJK BELGIË", "ROYAUME DE BELGIQUE", "KÖNIGREICH BELGIEN" },
			{ "CA", "CAN", "CANADA" },
			{ "DK", "DNK", "DENMARK", "DANEMARK", "DANIMARCA", "DANMARK", "DANSKO", "DENEMARKEN", "DINAMARCA", "DÄNEMARK", "TANSKA" },
			{ "DE", "DEU", "GERMANY" }, 
			{ "GR", "GRC", "GREECE" },
			{ "FI", "FIN", "FINLAND", "FINLANDIA", "FINNLAND", "FINSKO", "SUOMI", "FINLANDE" },
			{ "FR", "FRA", "FRANCE", "FRANCIA", "FRANCIE", "FRANKREICH", "FRANKRIG", "FRANKRIJK", "FRANKRIKE", "FRANÇA" },
			{ "IE", "IRL", "IRELAND" }, 
			{ "IT", "ITA", "ITALY", "ITALIA", "ITALIE", "ITALIEN", "ITALIË" }, 
			{ "LI", "LIE", "LIECHTENSTEIN", "LICHTENSTEJNSKO" },
			{ "LU", "LUX", "LUXEMBOURG", "LUSSEMBURGO", "LUXEMBURG", "LUXEMBURGO" }, 
			{ "MC", "MCO", "MONACO" }, 
			{ "NL", "NLD", "NETHERLANDS", "HOLLAND", "NEDERLAND", "NEDERLÄNDERNA", "NEERLANDIA", "NIEDERLANDE", "NIZOZEMI",
			  "OLANDA", "PAESI BASSI", "PAYS-BAS", "PAÍSES BAJOS", "THE NETHERLANDS" },
			{ "NZ", "NZL", "NEW ZEALAND" }, 
			{ "NO", "NOR", "NORWAY", "NOORWEGEN", "NORGE", "NORJA", "NORSKO", "NORUEGA", "NORVEGIA", "NORVÈGE", "NORWEGEN" },
			{ "PT", "PRT", "PORTUGAL", "PORTOGALLO", "PORTUGALI", "PORTUGALSKO" },
			{ "PR", "PRI", "PUERTO RICO" },
			{ "SM", "SMR", "SAINT-MARIN", "SAN MARINO", "SÃO MARINO" },
			{ "ES", "ESP", "SPAIN", "ESPAGNE", "ESPANHA", "ESPANJA", "ESPAÑA", "SPAGNA", "SPANELSKO", "SPANIA", "SPANIEN", "SPANJE" },
			{ "SE", "SWE", "SWEDEN", "RUOTSI", "SCHWEDEN", "SUECIA", "SUÈDE", "SUÉCIA", "SVEDSKO", "SVERIGE", "SVEZIA", "ZWEDEN" },
			{ "CH", "CHE", "SWITZERLAND", "SCHWEIZ", "SUISSE", "SUIZA", "SUÍÇA", "SVEITS", "SVEITSI", "SVIZZERA", "SVYCARSKO", "ZWITSERLAND" },
			{ "GB", "GBR", "UNITED KINGDOM OF GREAT BRITAIN","UNITED KINGDOM", "GREAT BRITAIN", "UK", "BRITAIN", "ENGLAND", "NORTH IRELAND", "WALES", "SCOTLAND" },
			{ "US", "USA", "UNITED STATES", "U.S.A.", "U.S.", "UNITED STATES OF AMERICA" },
			{ "VA", "VAT", "VATICAANSTAD", "STATO DELLA CITTÀ DEL VATICANO", "VATICAN", "VATICAN CITY STATE", "VATIKAN", "VATIKANSTAAT", "VATIKANSTATEN" }
	};

	static Hashtable countryNameHash = new Hashtable();

	static boolean initialized = false;

	/**
	 * Rebuilds the same mapping; existing keys are put again with the same indexes.
	 */
	public CountryNameTable() {
		initialize();
	}

	public static void initialize() {
		for (int i = 0; i < countryNames.length; i++) {
			for (int j = 0; j < countryNames[i].length; j++) {
				// Every code and name in a row maps to that row's index. If a string appeared in
				// two rows, the later row would win.
				countryNameHash.put(countryNames[i][j], new Integer(i));
			}
		}

		initialized = true;
	}

	/**
	 * get the full name of a country from a given two letter/three letter/full
	 * name of the country
	 * 
	 * @param name
	 *            input two letter/three letter/full name of the country
	 * @return the full name of a country
	 */
	public static String getCountryName(String name) {
		// Builds the table on first use, so the static getters work without an instance being
		// constructed first.
		if (!initialized) {
			initialize();
		}

		if (name == null)
			return null;

		// Input is upper-cased and trimmed; for example, " suomi " finds the Finland row.
		Integer intIndex = (Integer) countryNameHash
				.get(name.toUpperCase().trim());

		if (intIndex == null)
			return null;

		int index = intIndex.intValue();

		// Column 2 is returned whichever alias matched, so "DANMARK" gives "DENMARK". Unknown
		// names give null.
		return countryNames[index][2];
	}

	/**
	 * get the two letter code of a country from a given two letter/three
	 * letter/full name of the country
	 * 
	 * @param name
	 *            input two letter/three letter/full name of the country
	 * @return the two letter code of a country
	 */
	public static String getCountryCode2(String name) {
		if (!initialized) {
			initialize();
		}

		if (name == null)
			return null;

		Integer intIndex = (Integer) countryNameHash
				.get(name.toUpperCase().trim());

		if (intIndex == null)
			return null;

		int index = intIndex.intValue();

		// For example, "uk" and "GBR" both give "GB".
		return countryNames[index][0];
	}

	/**
	 * get the three letter code of a country from a given two letter/three
	 * letter/full name of the country
	 * 
	 * @param name
	 *            input two letter/three letter/full name of the country
	 * @return the three letter code of a country
	 */
	public static String getCountryCode3(String name) {
		if (!initialized) {
			initialize();
		}

		if (name == null)
			return null;

		Integer intIndex = (Integer) countryNameHash
				.get(name.toUpperCase().trim());

		if (intIndex == null)
			return null;

		int index = intIndex.intValue();

		// For example, "España" upper-cases to "ESPAÑA" and gives "ESP".
		return countryNames[index][1];
	}
}

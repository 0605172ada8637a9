package oracle.spatial.geocoder.parser;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;

import oracle.spatial.geocoder.common.CountryNameTable;
import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.util.Logger;

/**
 * <p>Title: AddressParserPool</p>
 *
 * <p>Description: Geocoder parser pool. The purpose of this class is to provide
 * AddressParser by country name<br><br>
 * One big parser can be an instance of AddressParserPool, which make it easier
 * to parse address given country name and raw arrays of information
 * </p>
 *
 */

public class AddressParserPool implements Serializable
{
  private static Logger log = Logger.getLogger("oracle.spatial.geocoder.server.GeocoderRMIServer");

  /**
   * One parser is stored under every country its profile lists. parserList keeps each parser once
   * for seedTest, and dirList records directories for reloadParserProfiles.
   */
  Hashtable parserPool = new Hashtable(50); // Parser pool
  ArrayList parserList = new ArrayList(50); // Parser list
  ArrayList dirList    = new ArrayList(5);  // Dir list

  /**
   * Default constructor for AddressParserPool
   */
  public AddressParserPool()
  {
  }

  /**
   * main constructor with ArrayList of AddressParserConfig
   * @param parserConfigList ArrayList
   */
  public AddressParserPool(ArrayList parserConfigList)
  {
      if (parserConfigList == null)
          return;

      // Directories loaded here are not added to dirList, so reloadParserProfiles does not rebuild
      // them. When two profiles name the same country, the later one replaces the earlier.
      for (int i=0; i<parserConfigList.size(); i++)
      {
	      AddressParserConfig apc = (AddressParserConfig)parserConfigList.get(i);

              // We do not create profile parser for pure Integra parser
	      if (!apc.isPureIntegerateParserConfig())
                  createParserFromProfile(apc.getProfilePath());
      }
  }

  /**
   * constructor with profile dir
   * @param profileDir String
   */
  public AddressParserPool(String profileDir)
  {
	  if (profileDir == null || profileDir.trim().length() == 0)
          return;

	  createParserFromProfile(profileDir);

	  dirList.add(profileDir.trim());
  }
  
  /**
   * Method to set parsers from a dir containing all generic parser profiles
   * @param profileDir String, absolute dir, terminate with slash
   */
  public void addParsersFromDir(String profileDir)
  {
	  if (profileDir == null || profileDir.trim().length() == 0)
          return;

	  // Duplicates are detected on the trimmed string only, so "/a" and "/a/" are loaded twice.
	  if (dirList.indexOf(profileDir.trim()) < 0)
      {
		  createParserFromProfile(profileDir);
		  dirList.add(profileDir.trim());
	  }
  }
  
  /**
   * Method to reload parser profile and re-initialize profile dependent data
   * before use, especially when parser data files changed dynamically
   */
  public void reloadParserProfiles()
  {
	 // Both collections are emptied first, so profiles removed from disk leave no parser behind. A
	 // profile that now fails to load leaves its countries without a parser.
	 parserPool.clear();
	 parserList.clear();
	 
	 for (int i=0; i<dirList.size(); i++)
      createParserFromProfile((String)dirList.get(i));
  }
  
  public void clear()
  {
	  parserPool.clear();
      parserList.clear();
	  dirList.clear();
  }

  /**
   * parse the GeocoderAddress, with country field set
   * @param address GeocoderAddress
   * @return GeocoderAddress, NULL if failed.
   */
  public GeocoderAddress parse(GeocoderAddress address)
  {
        // Defaults to US and writes that value back into the caller's address.
        if (address.country == null)
            address.country = "US";

        AddressParser parser = getParser(address.country);

        if (parser == null){
            return null;
        }

        try
        {
	      // Any parser exception is reported as null, even though the address may already be
	      // partly filled.
	      parser.parse(address);
          return address;
        }
        catch (Exception exp)
        {
          return null;
        }

  }

  /**
   * parse the unformatted address String, with country field specified
   * @param unformattedAddressLines String[]
   * @param country String
   * @return GeocoderAddress, NULL if mach not found
   */
  public GeocoderAddress parse(String[] unformattedAddressLines, String country)
  {
	  if (unformattedAddressLines == null)
          return null;

	  GeocoderAddress address = new GeocoderAddress();
	  address.unformattedAddressLines = unformattedAddressLines;
	  address.country = country;

	  return parse(address);
  }
  

  private void createParserFromProfile(String profileDir)
  {
	 // Profile names are appended directly, so profileDir must end with a separator, e.g. "/p/" +
	 // "us.ppr".
	 File dir = new File(profileDir);

	 // File.list returns null when the path is not a readable directory; nothing is loaded then.
	 String[] fileNames = dir.list();

	 if (fileNames == null)
         return;

	 for (int i=0; i<fileNames.length; i++)
     {
	 	 // Only files ending in ".ppr" (case-sensitive) are treated as profiles.
	 	 if (fileNames[i].endsWith(".ppr"))
         {
		 	  try
              {
              log.info("Create GenericAddressParser from profile "+profileDir+fileNames[i]);
  
			  AddressFormatProfile afp = new AddressFormatProfile(profileDir + fileNames[i]);

			  GenericAddressParser gap = new GenericAddressParser(afp);

			  String[] countryTable = afp.getCountryTable();

			  // getParser looks keys up through CountryNameTable.getCountryCode2, so only entries
			  // stored in that form can be reached.
			  for (int j=0; j<countryTable.length; j++)
		          parserPool.put(countryTable[j], gap);

	          parserList.add(gap);
              }
              catch (Exception exp)
              {
                  log.error("Failed to create GenericParser!");
                  log.error(exp);
              }
	 	 }
	}
  }

  /**
   * get parser
   * @param country String
   * @return AddressParser
   */
  public AddressParser getParser(String country)
  {
	String countryCode2 = CountryNameTable.getCountryCode2(country);
	if (countryCode2 == null) return null;

        return (AddressParser)parserPool.get(countryCode2);
  }

  /**
   * add parser
   * @param country String
   * @param parser AddressParser
   */
  public void addParser(String country, AddressParser parser)
  {
	if (country == null || parser == null)
        return;
        
        // Parsers added here are not in parserList, so seedTest does not cover them.
        String countryCode2 = CountryNameTable.getCountryCode2(country);
        
        if (countryCode2==null) return;

	parserPool.put(countryCode2, parser);
  }


  /**
   * Use all sample tests in all genric parsers standing by to test seed data
   * @return boolean, true if passed
   */
  public boolean seedTest()
  {
      // Stops at the first failing parser; an empty pool passes.
      for (int i=0; i<parserList.size(); i++)
      {
          if (!((AddressParser)parserList.get(i)).seedTest())
              return false;
      }

      return true;
  }

}

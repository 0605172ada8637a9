/*
 * Splits a free-form, multi-line address into geocoder fields such as house number, street type,
 * base name, second unit, PO box, postal code, region, built-up area, subarea and place name,
 * using the locale rules and dictionaries of an AddressFormat. parse tokenizes the lines into word
 * rows and walks them in the format's order, bottom-up for western formats and top-down otherwise.
 * It sends each row to last-line, street, second-unit or place-name handling, depending on which
 * fields are already filled. Helpers such as setPostalCode, setRegion, setBuiltUpArea and
 * getBaseName blank the words they take to empty strings in the shared rows, so later steps see
 * only unclaimed words and the order of calls decides the result. Place-name lines are queued in
 * candidatePlaceNames and narrowed to one by pickBestPlaceName, and several fallbacks fill street,
 * built-up area or name when the walk leaves them empty. Without free-form lines, the street,
 * last-line and postal-code fields are parsed on their own.
 */
package oracle.spatial.geocoder.parser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.common.LBSException;
import oracle.spatial.geocoder.server.GeocoderException;
import oracle.spatial.geocoder.util.Logger;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class GenericAddressParser implements AddressParser
{
  private static Logger log = Logger.getLogger("oracle.lbs.geocoder.server.GenericAddressParser");

  /**
   * Locale rules and dictionaries behind every lookup in this class; the constructor sets it once
   * and nothing here replaces it, so a constructed parser always holds a format that reported
   * itself valid.
   */
  private AddressFormat addressFormat = null;
  /**
   * Uppercased raw lines queued by parsePlaceName as place-name candidates. It is recreated at the
   * start of each multi-line parse and narrowed in place by pickBestPlaceName, so a second pick in
   * the same call sees only the survivors of the first.
   */
  private Vector candidatePlaceNames = null;

  /**
   * Category codes for matchFirst and matchAndReplaceFirst; each code selects both the maximum
   * phrase length in words and the dictionary consulted (city, region, locality, street or
   * common).
   */
  private static final int MATCH_REPLACE_CITY_NAME = 0;
  private static final int MATCH_REPLACE_REGION_NAME = 1;
  private static final int MATCH_REPLACE_LOCALITY = 2;
  private static final int MATCH_REPLACE_STREET = 3;
  private static final int MATCH_REPLACE_COMMON = 4;

  /**
   * Rejects a null profile, and a profile whose AddressFormat reports itself invalid, with a
   * GeocoderException that carries only a description, so no parser is built without a usable
   * format.
   */
  public GenericAddressParser(AddressFormatProfile locale) throws GeocoderException
  {
    if (locale == null)
    {
      GeocoderException exception = new GeocoderException();
      exception.description = "Null locale!";
      throw exception;
    }

    addressFormat = new AddressFormat(locale);

    if (!addressFormat.isValid())
    {
      GeocoderException exception = new GeocoderException();
      exception.description = "AddressFormat not valid! ";
      throw exception;
    }
  }

  public boolean seedTest()
  {
    return true;
  }

  /**
   * Logs the token rows at debug level: a null array logs the word null, null rows are skipped,
   * and each token is written with a leading space, one row per output line.
   */
  void printAddressLinesAsDebugInfo(String[][] lines)
  {
    log.debug("Address Lines:");
    String output = "";

    if (lines == null)
    {
      log.debug("null");

      return;
    }

    for (int i = 0; i < lines.length; i++)
    {
      String line = "";

      if (lines[i] != null)
      {
        for (int j = 0; j < lines[i].length; j++)
        {
          line = new StringBuffer().append(line).append(" ").append(lines[i][j]).toString();
        }

        output = new StringBuffer().append(output).append("\n").append(line).toString();
      }
    }

    log.debug(output);
  }

  /**
   * Parse an address into separate parts
   *
   * @param ga GeocoderAddress containing address to be parsed, and return structure
   * for the parsed values.
   *
   */

  public void parse(GeocoderAddress ga) throws GeocoderException
  {
    // Field mode: when no free-form lines are given, each structured field that is present is
    // tokenized and parsed on its own, and none of the line walk, place-name selection or
    // fallbacks below runs.
    if (ga.unformattedAddressLines == null)
    {
      // Without unformatted address lines, parse the separate street,
      // last line and postal code fields.

      if (!stringIsNull(ga.street)) parseStreet(ga);

      if (!stringIsNull(ga.lastline)) parseLastline(ga);

      if (!stringIsNull(ga.postalCode)) parsePostalCode(ga);

      return;
    }

    // Fresh candidate list for this call; parsePlaceName adds to it and pickBestPlaceName reads
    // and narrows it.
    candidatePlaceNames = new Vector();

    // Set Country.
    if (ga.country == null)
    {
      // A missing country defaults to the format's country name; a given one is only uppercased.
      ga.country = addressFormat.getCountryName();
    }
    else
    {
      ga.country = ga.country.toUpperCase();
    }

    // Initialize intersectStreet
    if (ga.intersectStreet == null)
    {
      ga.intersectStreet = "";
    }

    // Initialize name
    ga.name = "";

    // Divide address into lines and words.
    String[][] addressLines = getTokens(ga.unformattedAddressLines);

    // Save unformattedAddressLines and empty the output parameter unformattedAddressLines
    String[] unformattedLines = ga.unformattedAddressLines;
    // The input lines are moved into a local and the field is cleared, so the caller gets null
    // back in it. Every later step reads the saved copy unformattedLines, whose indexes are paired
    // with the token rows.
    ga.unformattedAddressLines = null;

    printAddressLinesAsDebugInfo(addressLines);

    // An empty token array ends the call after only country, intersectStreet, name and the cleared
    // input lines have been touched.
    if ((addressLines == null) || (addressLines.length == 0))
    {
      return;   //  Nothing to parse.
    }

    // At most two passes over the lines. Pass 1 differs only in the last-line branch, where a
    // locality may be taken even without a region, as long as the line has no place-name keyword.
    // It runs only when pass 0 left region, built-up area, postal code and name all empty.
    for (int cancelGetLastLine = 0; cancelGetLastLine < 2; cancelGetLastLine++)
    {
      // Find first line no.
      int currentLineNo = getFirstLineNo(addressLines);

      // Negative means every candidate row is null.
      if (currentLineNo < 0)
      {
        return;  //  Nothing to parse.
      }

      // A second pass is only needed if the first pass found neither
      // region, builtupArea, postalcode nor place name.

      if (!regionIsEmpty(ga) || !stringIsNull(ga.builtUpArea) || !stringIsNull(ga.postalCode) || !stringIsNull(ga.name))
      {
        // Because this test runs before each pass, a region, built-up area or postal code supplied
        // by the caller skips both passes. Name was cleared above, so it only counts once
        // parsePlaceName has set its marker.
        break;
      }

      // Parsing the whole multiline address.
      do
      {
        // Get lines and words in it.
        String[] currentLine = addressLines[currentLineNo];

        // Prepare uppercase current line
        String upperCaseCurrentLine = (unformattedLines[currentLineNo] == null) ? null : unformattedLines[currentLineNo].toUpperCase();

        // Find post office box
        if (ga.poBox == null)
        {
          // Right-to-left PO box search, done only until a PO box is known; the matched slot is
          // blanked so later steps ignore it.
          setPoBox(ga, currentLine);
        }

        // A line is read as the last line (postal code, region, locality) until some part of that
        // line has been found, unless the format uses no regions at all. Once region, built-up
        // area or postal code is known, later lines are read as street, unit or place-name lines.
        // Western walks are bottom-up, so the last line is normally visited first.
        if ((!addressFormat.regionIsAllowed() && addressFormat.regionTableIsEmpty()) ||
            (!regionIsEmpty(ga)) ||
            (!stringIsNull(ga.builtUpArea)) ||
            (!stringIsNull(ga.postalCode)))
        {
          // Regions are not used, or part of the last line is already found:
          // look for street address, second unit, place names or locality names.

          if (stringIsNull(ga.street) && stringIsNull(ga.builtUpArea))
          {
            // Street and locality both missing and no postal code yet: the line may still hold
            // last-line parts, so locality abbreviation, region and postal code run first and
            // blank what they take.
            if (stringIsNull(ga.postalCode))
            {
              // Abbreviate all locality names
              matchAndReplaceAll(currentLine, MATCH_REPLACE_LOCALITY);

              // Find region abbreviation
              if (addressFormat.regionIsAllowed() || !addressFormat.regionTableIsEmpty())
              {
                // Guarded so that a region taken from an earlier line is not overwritten.
                if (regionIsEmpty(ga)) setRegion(ga, currentLine);
              }

              // Find postalcode
              setPostalCode(ga, currentLine);

              // Read as a street only when a region was found but no postal code, and
              // shouldParseStreet finds no better street line further on in the walk.
              if (stringIsNull(ga.postalCode) && !regionIsEmpty(ga) && shouldParseStreet(ga, addressLines, currentLine, currentLineNo))
              {
                parseStreetOrPlaceName(ga, currentLine, addressLines, upperCaseCurrentLine, unformattedLines, currentLineNo);
              }
              else if (isPlaceName(upperCaseCurrentLine))
              {
                // A place-name line is kept as a place name when place names come after street
                // lines in this format, or when no street evidence remains from this line down to
                // the first row; otherwise the line is skipped.
                if ((addressFormat.getPlaceNameLineOrder() > addressFormat.getStreetAddressLineOrder()) || !streetAddressReallyExists(addressLines, currentLineNo))
                {
                  parsePlaceName(ga, upperCaseCurrentLine);
                }
              }
              else
              {
                // Find locality names
                setBuiltUpArea(ga, currentLine);

                // A subarea is looked for only after a built-up area was set; setBuiltUpArea has
                // already blanked the city words, so the subarea comes from the words left over.
                if (addressFormat.subAreaIsAllowed() && (ga.builtUpArea != null))
                {
                  // Set subarea name if build up area name found for this record.
                  setSubArea(ga, currentLine);
                }
              }
            }
            else
            {
              // Postal code known but street and locality missing: the line is tried as a street
              // first, then as a place name, and otherwise mined for region and locality.
              if (shouldParseStreet(ga, addressLines, currentLine, currentLineNo))
              {
                parseStreetOrPlaceName(ga, currentLine, addressLines, upperCaseCurrentLine, unformattedLines, currentLineNo);
              }
              else if (isPlaceName(upperCaseCurrentLine))
              {
                // Unlike the branch above, a place-name line is taken here only when place names
                // come after street lines in this format.
                if (addressFormat.getPlaceNameLineOrder() > addressFormat.getStreetAddressLineOrder())
                {
                  parsePlaceName(ga, upperCaseCurrentLine);
                }
              }
              else
              {
                // Abbreviate the locality names first
                matchAndReplaceAll(currentLine, MATCH_REPLACE_LOCALITY);

                // Find region abbreviation
                if (addressFormat.regionIsAllowed() || !addressFormat.regionTableIsEmpty())
                {
                  if (regionIsEmpty(ga)) setRegion(ga, currentLine);
                }

                // Find locality names
                setBuiltUpArea(ga, currentLine);

                if (addressFormat.subAreaIsAllowed() && (ga.builtUpArea != null))
                {
                  // Set subarea name if build up area name found for this record.
                  setSubArea(ga, currentLine);
                }
              }
            }
          }
          else if (stringIsNull(ga.street) && stringIsNull(ga.poBox) && addressFormat.subAreaIsAllowed() && (ga.subArea == null))
          {
            // If no street address is found yet, and subarea names are
            // allowed for this address, then take the line as subarea name

            if (shouldParseStreet(ga, addressLines, currentLine, currentLineNo))
            {
              parseStreetOrPlaceName(ga, currentLine, addressLines, upperCaseCurrentLine, unformattedLines, currentLineNo);
            }
            else if (isPlaceName(upperCaseCurrentLine))
            {
              if ((addressFormat.getPlaceNameLineOrder() > addressFormat.getStreetAddressLineOrder()) || !streetAddressReallyExists(addressLines, currentLineNo))
              {
                parsePlaceName(ga, upperCaseCurrentLine);
              }
            }
            else
            {
              // With no street, PO box or subarea yet, a line that is neither street nor place
              // name becomes the subarea; setSubArea does not blank its words.
              setSubArea(ga, currentLine);
            }
          }
          else if (stringIsNull(ga.street))
          {
            // If no street address found, try to find street address or second unit.

            if (shouldParseStreet(ga, addressLines, currentLine, currentLineNo))
            {
              parseStreetOrPlaceName(ga, currentLine, addressLines, upperCaseCurrentLine, unformattedLines, currentLineNo);
            }
            else if (secondUnitExists(currentLine) && stringIsNull(ga.secUnit))
            {
              // A unit line met before any street line fills secUnit; the emptiness check lets
              // only the first such line count.
              setSecondUnit(ga, currentLine);
            }
            else
            {
              // Try pick up place name at last.
              boolean allEmpty = true;

              // Blank slots come from earlier matches; a row holding only blanks is skipped.
              for (int i = 0; i < currentLine.length; i++)
              {
                if (currentLine[i].compareTo("") != 0)
                {
                  allEmpty = false;
                }
              }

              if (allEmpty)
              {
                // No more words, not a valid line.  Nothing to parse.
              }
              else
              {
                // Taken as a place name when place names follow street lines, when no street
                // evidence remains from here down, or when this is the last line the walk will
                // visit.
                if ((addressFormat.getPlaceNameLineOrder() > addressFormat.getStreetAddressLineOrder()) ||
                    !streetAddressReallyExists(addressLines, currentLineNo) ||
                    !hasMoreLines(addressLines, getNextLineNo(addressLines, currentLineNo)))
                {
                  parsePlaceName(ga, upperCaseCurrentLine);
                }
              }
            }
          }
          else
          {
            // Here street address is not empty.
            // Try to find other informations ---- second unit or place names

            if (secondUnitExists(currentLine) && stringIsNull(ga.secUnit))
            {
              // Street already found: a later line adds a second unit if none is set yet, or
              // becomes a place-name candidate when place names precede street lines in this
              // format.
              setSecondUnit(ga, currentLine);
            }
            else if (!hasMoreLines(addressLines, currentLineNo))
            {
              // If there are no more lines, should stop here.
              break;
            }
            else
            {
              boolean allEmpty = true;

              for (int i = 0; i < currentLine.length; i++)
              {
                if (currentLine[i].compareTo("") != 0)
                {
                  allEmpty = false;
                }
              }

              if (allEmpty)
              {
                // No more words, not a valid line.  Nothing to parse.
              }
              else
              {
                // Only formats that put place names before the street take further non-empty lines
                // as place names here.
                if (addressFormat.getPlaceNameLineOrder() < addressFormat.getStreetAddressLineOrder())
                {
                  parsePlaceName(ga, upperCaseCurrentLine);
                }
              }
            }
          }
        }
        else
        {
          // Parse the current line as the last line:
          // postalcode, region and locality names.
          matchAndReplaceAll(currentLine, MATCH_REPLACE_LOCALITY);
          // Last-line parsing: localities are abbreviated first, then postal code and region are
          // pulled out, each blanking its words, so the locality search below sees only what
          // remains.
          setPostalCode(ga, currentLine);
          setRegion(ga, currentLine);

          // The locality is taken when the region is optional, when a region is known from this
          // line or an earlier one, or on the second pass for a line with no place-name keyword,
          // and only while no built-up area is known. A format with a mandatory region and no
          // region on the line therefore leaves the words for pass 1.
          if ((addressFormat.regionIsOptional() || !regionIsEmpty(ga) ||
               ((cancelGetLastLine == 1) && !placeNameKeywordExists(upperCaseCurrentLine))) &&
              stringIsNull(ga.builtUpArea))
          {
            // Find locality names
            setBuiltUpArea(ga, currentLine);

            if (addressFormat.subAreaIsAllowed() && !stringIsNull(ga.builtUpArea))
            {
              setSubArea(ga, currentLine);
            }
          }
        }

        // Find next line.
        currentLineNo = getNextLineNo(addressLines, currentLineNo);
      }
      while (hasMoreLines(addressLines, currentLineNo));  // end of loop
    }

    //  Pick any remaining candidate place name
    pickBestPlaceName(ga, candidatePlaceNames);

    // Fallback when only a postal code was found: the street line is searched with three tests of
    // falling strictness (full street address, then any street type, then a house number),
    // stopping at the first line that passes. Western formats search from the second-to-last row
    // upwards, others from the first row down; the last row is never searched.
    if (stringIsNull(ga.street) && regionIsEmpty(ga) && stringIsNull(ga.builtUpArea) && !stringIsNull(ga.postalCode))
    {
      if (addressFormat.isWesternAddressFormat())
      {
        // Find the most possible street address -- reverse search first.
        int currentLineNo = 0;

        // Running down to -1 without a break is the signal that this test found no line and the
        // next test should run.
        for (currentLineNo = addressLines.length - 2; currentLineNo >= 0; currentLineNo--)
        {
          if (isStreetAddress(addressLines[currentLineNo]))
          {
            parseStreetOrPlaceName(ga, addressLines[currentLineNo], addressLines,  unformattedLines[currentLineNo], unformattedLines, currentLineNo);
            break;
          }
        }

        // In case we do not find street address, try to find a line with street type
        if (currentLineNo < 0)
        {
          for (currentLineNo = addressLines.length - 2; currentLineNo >= 0; currentLineNo--)
          {
            if (streetTypeExists(addressLines[currentLineNo]))
            {
              parseStreetOrPlaceName(ga, addressLines[currentLineNo], addressLines, unformattedLines[currentLineNo], unformattedLines, currentLineNo);
              break;
            }
          }
        }

        // Otherwise try to find a line with house number
        if (currentLineNo < 0)
        {
          for (currentLineNo = addressLines.length - 2; currentLineNo >= 0; currentLineNo--)
          {
            if (isNumberedStreetAddress(addressLines[currentLineNo]))
            {
              parseStreetOrPlaceName(ga, addressLines[currentLineNo], addressLines,  unformattedLines[currentLineNo], unformattedLines, currentLineNo);
              break;
            }
          }
        }
      }
      else
      {
        //  Find the most possible address line.
        int currentLineNo = 0;

        for (currentLineNo = 0; currentLineNo < addressLines.length - 1; currentLineNo++)
        {
          if (isStreetAddress(addressLines[currentLineNo]))
          {
            parseStreetOrPlaceName(ga, addressLines[currentLineNo], addressLines, unformattedLines[currentLineNo], unformattedLines, currentLineNo);
            break;
          }
        }

        // Here a loop that found nothing leaves the index at length - 1, the signal for the next
        // test.
        if (currentLineNo >= addressLines.length - 1)
        {
          for (currentLineNo = 0; currentLineNo < addressLines.length - 1; currentLineNo++)
          {
            if (streetTypeExists(addressLines[currentLineNo]))
            {
              parseStreetOrPlaceName(ga, addressLines[currentLineNo], addressLines,  unformattedLines[currentLineNo], unformattedLines, currentLineNo);
              break;
            }
          }
        }

        // Otherwise try to find a line with house number
        if (currentLineNo >= addressLines.length - 1)
        {
          for (currentLineNo = 0; currentLineNo < addressLines.length - 1; currentLineNo++)
          {
            if (isNumberedStreetAddress(addressLines[currentLineNo]))
            {
              parseStreetOrPlaceName(ga, addressLines[currentLineNo], addressLines,  unformattedLines[currentLineNo], unformattedLines, currentLineNo);
              break;
            }
          }
        }
      }
    }

    // With an optional region and no locality, the region stands in as the built-up area;
    // getRegionName is given the value setRegion stored in the region's order field.
    if (!regionIsEmpty(ga) && addressFormat.regionIsOptional() && ((ga.builtUpArea == null) || (ga.builtUpArea.trim().length() == 0)))
    {
      ga.builtUpArea = addressFormat.getRegionName(getRegion(ga));
    }

    // Last resort when no last-line part and no place name was found: every visited line with a
    // place-name keyword is queued as a candidate, and the first other line yielding a locality
    // sets the built-up area.
    if (regionIsEmpty(ga) && stringIsNull(ga.builtUpArea) && stringIsNull(ga.postalCode) && stringIsNull(ga.name))
    {
      // At last, if region name and postalcode cannot be found
      // get place name or builtupArea name.

      int currentLineNo = getFirstLineNo(addressLines);

      if (currentLineNo < 0) return;  //  Nothing to parse.

      for (currentLineNo = getFirstLineNo(addressLines); hasMoreLines(addressLines, currentLineNo); currentLineNo = getNextLineNo(addressLines, currentLineNo))
      {
        String[] currentLine = addressLines[currentLineNo];
        String upperCaseCurrentLine = (unformattedLines[currentLineNo] == null) ? null : unformattedLines[currentLineNo].toUpperCase();

        if (placeNameKeywordExists(upperCaseCurrentLine))
        {
          parsePlaceName(ga, upperCaseCurrentLine);
        }
        else
        {
          if (stringIsNull(ga.builtUpArea))
          {
            setBuiltUpArea(ga, currentLine);
          }
        }
      }
    }

    //  Pick any remaining candidate place name
    pickBestPlaceName(ga, candidatePlaceNames);

    // Final fallback with neither region nor built-up area: the first token of the last row, which
    // the line walk never visits, becomes the built-up area.
    if (regionIsEmpty(ga) && stringIsNull(ga.builtUpArea) && (addressLines[addressLines.length - 1] != null) && (addressLines[addressLines.length - 1][0] != null))
    {
      ga.builtUpArea = addressLines[addressLines.length - 1][0];
    }

    log.debug("Parsed result:");
    log.debug(ga.toString());
  }

  /**
   * Field mode for the last line: the string becomes one token row and goes through locality
   * abbreviation, postal code, region, built-up area and subarea in that order. Postal code and
   * region blank their words before the city search, so those words cannot be absorbed into the
   * city name.
   */
  public void parseLastline(GeocoderAddress ga) throws GeocoderException
  {
    if ((ga == null) || (ga.lastline == null)) return;

    String[] addressLines = new String[1];
    addressLines[0] = ga.lastline;

    String[][] tokens = getTokens(addressLines);

    matchAndReplaceAll(tokens[0], MATCH_REPLACE_LOCALITY);
    setPostalCode(ga, tokens[0]);
    setRegion(ga, tokens[0]);
    setBuiltUpArea(ga, tokens[0]);

    if (addressFormat.subAreaIsAllowed() && !stringIsNull(ga.builtUpArea))
    {
      setSubArea(ga, tokens[0]);
    }
  }

  /**
   * Field mode: tokenizes the street string as one row and hands it to the word-level parseStreet,
   * which overwrites street, type, base name and the related fields.
   */
  public void parseStreet(GeocoderAddress ga) throws GeocoderException
  {
    if ((ga == null) || (ga.street == null)) return;

    String[] addressLines = new String[1];
    addressLines[0] = ga.street;

    parseStreet(ga, getTokens(addressLines)[0]);
  }

  /**
   * Field mode: re-derives fullPostalCode, postalCode and the add-on from the given text; if
   * postal codes are not allowed or matchPostCode finds none, the fields stay as given.
   */
  public void parsePostalCode(GeocoderAddress ga) throws GeocoderException
  {
    if ((ga == null) || (ga.postalCode == null)) return;

    String[] addressLines = new String[1];
    addressLines[0] = ga.postalCode;

    setPostalCode(ga, getTokens(addressLines)[0]);
  }

  /**
   * Decides whether the current line is the street line by a ladder of tests of falling strength.
   * After each test that fails on this line, the same test is run on the lines after it in walk
   * order, and a hit there defers to that later line. Example: a line with only a street type
   * returns false when a later line holds a full street address, so the street is taken from that
   * later line.
   */
  boolean shouldParseStreet(GeocoderAddress ga, String[][] addressLines, String[] currentLine, int currentLineNo)
  {
    if (isStreetAddress(currentLine)) return true;

    // Starting at the next line, streetAddressExists and the other range tests scan downwards for
    // western formats and upwards otherwise, the same direction the walk moves.
    if (streetAddressExists(addressLines, getNextLineNo(addressLines, currentLineNo))) return false;

    if (streetTypeExists(currentLine)) return true;

    if (streetTypeExists(addressLines, getNextLineNo(addressLines, currentLineNo))) return false;

    // If street address with house number, return true
    if (isNumberedStreetAddress(currentLine)) return true;

    // A later line with house number is the better street line
    if (numberedStreetAddressExists(addressLines, getNextLineNo(addressLines, currentLineNo))) return false;

    // If no region found yet and this line contains a region name, it is not a street line.
    if (regionIsEmpty(ga) && stringIsNull(ga.builtUpArea) && regionExist(currentLine)) return false;

    // In case street address abbreviation is incomplete
    // find possible street address at last.
    // Assume the line with more than two words is the possible street address.
    if (stringIsNull(ga.poBox) && (currentLine.length > 2)) return true;

    // The length test just above counts blanked slots as well as live words, since
    // currentLine.length includes them.
    return false;
  }

  /**
   * Looser than streetAddressExists: after the full street address search in walk direction, it
   * also scans from start down to row 0, whatever the format's order, for any street type or
   * house-number shape.
   */
  boolean streetAddressReallyExists(String[][] addressLines, int start)
  {
    // If real house number or a house number accompanied by word Street
    // exists, return true.
    if (streetAddressExists(addressLines, start)) return true;

    // If word street exists, return true.
    for (int i = start; i >= 0; i--)
    {
      String[] currentLine = addressLines[i];
      if (streetTypeExists(currentLine)) return true;
      if (isNumberedStreetAddress(currentLine)) return true;
    }

    return false;
  }

  /**
   * Treats null and whitespace-only strings alike; used throughout as the test for whether a field
   * has been found.
   */
  boolean stringIsNull(String s)
  {
    return ((s == null) || (s.trim().length() == 0));
  }

  /**
   * The region lives in order1, order2 or order8 as chosen by getRegionOrder; any other order uses
   * order1. Must stay in step with the switches in getRegion and putRegion.
   */
  boolean regionIsEmpty(GeocoderAddress ga)
  {
    switch (addressFormat.getRegionOrder())
    {
      case 1:
        return ((ga.order1 == null) || (ga.order1.trim().length() == 0));
      case 2:
        return ((ga.order2 == null) || (ga.order2.trim().length() == 0));
      case 8:
        return ((ga.order8 == null) || (ga.order8.trim().length() == 0));
      default:
        return ((ga.order1 == null) || (ga.order1.trim().length() == 0));
    }
  }

  /**
   * Returns the raw value of the region's order field, which may be null or blank.
   */
  String getRegion(GeocoderAddress ga)
  {
    switch (addressFormat.getRegionOrder())
    {
      case 1:
        return ga.order1;
      case 2:
        return ga.order2;
      case 8:
        return ga.order8;
      default:
        return ga.order1;
    }
  }

  void putRegion(GeocoderAddress ga, String region)
  {
    switch (addressFormat.getRegionOrder())
    {
      case 1:
        ga.order1 = region;
        break;
      case 2:
        ga.order2 = region;
        break;
      case 8:
        ga.order8 = region;
        break;
      default:
        ga.order1 = region;
        break;
    }
  }

  /**
   * True when a region phrase starts at any position; matchFirst leaves the words unchanged, and
   * the result is always false without a region table.
   */
  boolean regionExist(String[] word)
  {
    if (addressFormat.regionTableIsEmpty()) return false;

    for (int i = 0; i < word.length; i++)
    {
      if (matchFirst(word, i, MATCH_REPLACE_REGION_NAME) > 0) return true;
    }

    return false;
  }

  /**
   * Grows a phrase word by word from firstWordNo and returns the first normalized type found, so
   * the shortest matching phrase wins. The street type table is tried only while the phrase is
   * within its maximum length, and the in-line table only within its own. Example with limits 2
   * and 1: the one-word phrase is tried against both tables, the two-word phrase only against the
   * street type table.
   */
  String getStreetType(String[] word, int firstWordNo)
  {
    int maxLengthOfStreetType = addressFormat.getMaxLengthOfStreetType();
    int maxLengthOfInLineStreetType = addressFormat.getMaxLengthOfInLineStreetType();

    int maxLength = Math.max(maxLengthOfStreetType, maxLengthOfInLineStreetType);
    String str = "";
    String streetType = null;

    for (int i = firstWordNo; i < word.length && i < firstWordNo + maxLength; i++)
    {
      str = new StringBuffer().append(str.trim()).append(" ").append(word[i]).toString();

      if (((i - firstWordNo + 1) <= maxLengthOfStreetType) && ((streetType = addressFormat.getStreetType(str.trim())) != null))
      {
        return streetType;
      }

      if (((i - firstWordNo + 1) <= maxLengthOfInLineStreetType) && ((streetType = addressFormat.getInLineStreetType(str.trim())) != null))
      {
        return streetType;
      }
    }

    return null;
  }

  /**
   * Longest first: tries phrases from min(limit, words left) words down to one and returns the
   * word count of the first phrase found in the stand-alone table, or 0. Example: limit 3 with two
   * words left tries two words, then one.
   */
  int matchStandAloneStreetType(String[] word, int firstWordNo)
  {
    int maxLengthOfStreetType = addressFormat.getMaxLengthOfStreetType();

    String cmpString = "";
    String streetType = null;

    for (int i = Math.min(maxLengthOfStreetType, word.length - firstWordNo); i > 0; i--)
    {
      cmpString = "";

      for (int j = firstWordNo; j < firstWordNo + i; j++)
      {
        cmpString = new StringBuffer().append(cmpString.trim()).append(" ").append(word[j]).toString();
      }

      if ((streetType = addressFormat.getStandAloneStreetType(cmpString.trim())) != null)
      {
        return i;
      }
    }

    return 0;
  }

  /**
   * Shortest first, unlike the stand-alone match: returns the word count of the first phrase found
   * in the in-line table, or 0.
   */
  int matchInLineStreetType(String[] word, int firstWordNo)
  {
    int maxLengthOfInLineStreetType = addressFormat.getMaxLengthOfInLineStreetType();
    String cmpString = "";
    String streetType = null;

    for (int i = firstWordNo; i < word.length && i < firstWordNo + maxLengthOfInLineStreetType; i++)
    {
      cmpString = new StringBuffer().append(cmpString.trim()).append(" ").append(word[i]).toString();

      if (((streetType = addressFormat.getInLineStreetType(cmpString.trim())) != null))
      {
        return (i - firstWordNo + 1);
      }
    }

    return 0;
  }

  /**
   * Blanks typeLength words from firstWordNo and writes the street type table's normal form into
   * the first slot, so a multi-word type ends up as one slot followed by blanks.
   */
  void matchAndReplaceStandAloneStreetType(String[] word, int firstWordNo, int typeLength)
  {
    String str = "";

    for (int i = firstWordNo; i < word.length && i < firstWordNo + typeLength; i++)
    {
      str = new StringBuffer().append(str.trim()).append(" ").append(word[i]).toString();
      word[i] = "";
    }

    word[firstWordNo] = addressFormat.getStreetType(str.trim());
  }

  /**
   * Splits a type written into a word. The typeLength words are joined and blanked, then the type
   * returned by getInLineStreetType is located inside the joined text to cut out the base name:
   * before the type's last occurrence when the type follows the base, after the type when it
   * precedes, and by position otherwise. Two or more words leave base then type in two slots; one
   * word leaves "base type" in its single slot. Returns true when the type was cut from in front
   * of the base.
   */
  boolean matchAndReplaceInLineStreetType(String[] word, int firstWordNo, int typeLength)
  {
    boolean streetTypeBefore = false;
    String str = "";
    String streetType = null;

    for (int i = firstWordNo; i < word.length && i < firstWordNo + typeLength; i++)
    {
      str = new StringBuffer().append(str.trim()).append(" ").append(word[i]).toString();
      word[i] = "";
    }

    str = str.trim();
    streetType = addressFormat.getInLineStreetType(str.trim());

    String baseName = null;

    if (addressFormat.inLineStreetTypeFollowsBaseName(streetType))
    {
      baseName = str.substring(0, str.lastIndexOf(streetType)).trim();
    }
    else if (addressFormat.inLineStreetTypeProceedsBaseName(streetType))
    {
      baseName = str.substring(str.indexOf(streetType) + streetType.length()).trim();
      streetTypeBefore = true;
    }
    else if (str.indexOf(streetType) == 0)
    {
      baseName = str.substring(str.indexOf(streetType) + streetType.length()).trim();
      streetTypeBefore = true;
    }
    else
    {
      baseName = str.substring(0, str.lastIndexOf(streetType)).trim();
    }

    if (typeLength > 1)
    {
      word[firstWordNo] = baseName;
      word[firstWordNo + 1] = streetType;
    }
    else
    {
      word[firstWordNo] = new StringBuffer().append(baseName).append(" ").append(streetType).toString();
    }

    return streetTypeBefore;
  }

  /**
   * True if some row from start onwards in walk direction (down to row 0 for western formats, up
   * to the last row otherwise) is a full street address; null and empty rows are skipped.
   */
  boolean streetAddressExists(String[][] addressLines, int start)
  {
    // Search house number.
    if (addressFormat.isWesternAddressFormat())
    {
      for (int i = start; i >= 0; i--)
      {
        if ((addressLines[i] != null) && (addressLines[i].length > 0) && isStreetAddress(addressLines[i]))
        {
          return true;
        }
      }
    }
    else
    {
      for (int i = start; i < addressLines.length; i++)
      {
        if ((addressLines[i] != null) && (addressLines[i].length > 0) && isStreetAddress(addressLines[i]))
        {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * A full street address needs both a house number and a street-name element in the format's
   * order. House-number-first formats find the number first, skip its matched length, and then
   * accept any later street type, address-form street name or special type; the other order finds
   * the name element first and then needs a house number after it. Example: number, name, type in
   * a house-number-first format is accepted once the scan reaches the type.
   */
  boolean isStreetAddress(String word[])
  {
    if (word == null)
    {
      return false;
    }

    boolean houseNumberExists = false;
    boolean streetNameExists = false;

    for (int i = 0; i < word.length; i++)
    {
      if (addressFormat.streetNameFollowsHouseNumber())
      {
        if (!houseNumberExists)
        {
          int numLen;
          if ((numLen = addressFormat.matchHouseNumber(word, i)) > -1)
          {
            houseNumberExists = true;
            i = i + numLen - 1;
          }
        }
        else
        {
          if (getStreetType(word, i) != null)
          {
            return true;
          }

          if (addressFormat.matchStreetNameInAddForm(word, i) > 0)
          {
            return true;
          }

          if (addressFormat.matchSpecialStreetType(word, i) > 0)
          {
            return true;
          }
        }
      }
      else
      {
        if (!streetNameExists)
        {
          if (getStreetType(word, i) != null)
          {
            streetNameExists = true;
          }
          else
          {
            int length;
            if ((length = addressFormat.matchStreetNameInAddForm(word, i)) > 0)
            {
              streetNameExists = true;
              i = i + length - 1;
            }
            else if ((length = addressFormat.matchSpecialStreetType(word, i)) > 0)
            {
              streetNameExists = true;
              i = i + length - 1;
            }
          }
        }
        else
        {
          if (addressFormat.matchHouseNumber(word, i) > -1)
          {
            return true;
          }
        }
      }
    }

    return false;
  }

  /**
   * Same walk-direction range as streetAddressExists, testing each row for any form of street
   * type.
   */
  boolean streetTypeExists(String[][] addressLines, int start)
  {
    if (addressFormat.isWesternAddressFormat())
    {
      for (int i = start; i >= 0; i--)
      {
        if (streetTypeExists(addressLines[i]))
        {
          return true;
        }
      }
    }
    else
    {
      for (int i = start; i < addressLines.length; i++)
      {
        if (streetTypeExists(addressLines[i]))
        {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Scans start positions right to left and accepts a street-type phrase, an address-form street
   * name or a special street type starting there; a null row gives false.
   */
  boolean streetTypeExists(String word[])
  {
    if (word == null)
    {
      return false;
    }

    for (int i = word.length - 1; i >= 0; i--)
    {
      if (getStreetType(word, i) != null)
      {
        return true;
      }

      if (addressFormat.matchStreetNameInAddForm(word, i) > 0)
      {
        return true;
      }

      if (addressFormat.matchSpecialStreetType(word, i) > 0)
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Walk-direction range test for rows shaped like a numbered street address.
   */
  boolean numberedStreetAddressExists(String[][] addressLines, int start)
  {
    // Search house number.
    if (addressFormat.isWesternAddressFormat())
    {
      for (int i = start; i >= 0; i--)
      {
        if (isNumberedStreetAddress(addressLines[i]))
        {
          return true;
        }
      }
    }
    else
    {
      for (int i = start; i < addressLines.length; i++)
      {
        if (isNumberedStreetAddress(addressLines[i]))
        {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Looks only at the first character, so "12A" counts and "A12" does not.
   */
  boolean isNumber(String word)
  {
    if ((word == null) || (word.length() == 0))
    {
      return false;
    }

    return Character.isDigit(word.charAt(0));
  }

  /**
   * True if any token starts with a digit.
   */
  boolean countainsNumber(String word[])
  {
    if ((word == null) || (word.length == 0))
    {
      return false;
    }

    for (int i = 0; i < word.length; i++)
    {
      if (isNumber(word[i]))
      {
        return true;
      }
    }

    return false;
  }

  /**
   * House-number-first formats need the number at position 0; otherwise a number anywhere after
   * the first word qualifies, since a street name must come before it.
   */
  boolean isNumberedStreetAddress(String[] word)
  {
    if (addressFormat.streetNameFollowsHouseNumber())
    {
      return (addressFormat.matchHouseNumber(word, 0) > -1);
    }
    else
    {
      for (int i = 1; i < word.length; i++)
      {
        if (addressFormat.matchHouseNumber(word, i) > -1)
        {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Substring test against the format's separator string, so any piece of that string counts; null
   * and empty words never count, which keeps blanked slots from being read as separators. Example:
   * with separators ",;" the word "," matches.
   */
  boolean isSeperator(String word)
  {
    if ((word == null) || (word.length() == 0))
    {
      return false;
    }

    String unitSeperators = addressFormat.getUnitSeperators();

    if (unitSeperators == null)
    {
      return false;
    }

    return (unitSeperators.indexOf(word) > -1);
  }

  /**
   * Counts slots that still hold text after earlier steps have blanked what they consumed.
   */
  int getNumOfTokens(String[] word)
  {
    int count = 0;

    for (int i = 0; i < word.length; i++)
    {
      if (word[i].length() > 0)
      {
        count++;
      }
    }

    return count;
  }

  /**
   * Right-to-left search that takes only the rightmost PO box: whatever matchAndReplacePoBox
   * leaves in the matched slot is stored, then the slot is blanked.
   */
  void setPoBox(GeocoderAddress ga, String[] word)
  {
    for (int i = word.length - 1; i >= 0; i--)
    {
      if (addressFormat.matchAndReplacePoBox(word, i) > 0)
      {
        ga.poBox = word[i];
        word[i] = "";
        return;
      }
    }
  }

  /**
   * Takes the first postal code found, scanning right to left when the code follows the city and
   * left to right otherwise. The matched tokens are joined into fullPostalCode and blanked, then
   * the format splits the text into postalCode and postalAddonCode. Example: tokens A, B, C where
   * only position 1 matches, with length 2, store "B C" and blank slots 1 and 2.
   */
  void setPostalCode(GeocoderAddress ga, String[] word)
  {
    // No need to search postalcode if not allowed
    if (!addressFormat.postalCodeIsAllowed()) return;

    int tokenLen = 0;
    String postCode = "";

    if (addressFormat.postalCodeFollowsCity())
    {
      for (int i = word.length - 1; i >= 0; i--)
      {
        // Post code may attach to city name. So reverse search first.
        if ((tokenLen = addressFormat.matchPostCode(word, i)) > 0)
        {
          postCode = "";

          for (int j = 0; j < tokenLen; j++)
          {
            postCode = new StringBuffer().append(postCode).append(" ").append(word[i + j]).toString();
            word[i + j] = "";
          }

          postCode = postCode.trim();
          ga.fullPostalCode = postCode;
          ga.postalCode = addressFormat.getPostCode(postCode);
          ga.postalAddonCode = addressFormat.getAddonPostCode(postCode);

          return;
        }
      }
    }
    else
    {
      for (int i = 0; i < word.length; i++)
      {
        if ((tokenLen = addressFormat.matchPostCode(word, i)) > 0)
        {
          postCode = "";

          for (int j = 0; j < tokenLen; j++)
          {
            postCode = new StringBuffer().append(postCode).append(" ").append(word[i + j]).toString();
            word[i + j] = "";
          }

          postCode = postCode.trim();
          ga.fullPostalCode = postCode;
          ga.postalCode = addressFormat.getPostCode(postCode);
          ga.postalAddonCode = addressFormat.getAddonPostCode(postCode);

          return;
        }
      }
    }
  }

  /**
   * Takes at most one region and stores its abbreviation through putRegion. When the region
   * follows the city the scan runs right to left; at the first position k where a region phrase
   * starts, earlier start positions within the maximum region length are probed, since matchFirst
   * returns the shortest match and a longer name may begin before k. Example: maximum 3 and k = 4
   * give startWordNo 2; if the phrase at 2 matches with length 3, words 2 to 4 are taken instead
   * of the phrase at 4.
   */
  void setRegion(GeocoderAddress ga, String[] word)
  {
    // No need to abbreviate region names if there is no region table
    if (addressFormat.regionTableIsEmpty()) return;

    if (addressFormat.regionFollowsCity())
    {
      for (int k = word.length - 1; k >= 0; k--)
      {
        int regionTokenLen = matchFirst(word, k, MATCH_REPLACE_REGION_NAME);

        if (regionTokenLen > 0)
        {
          int probeTokenLen = 0;

          //  Sometimes this is not the longest one, we should
          //  find the longest one.

          int firstWordNoToProbe = k - addressFormat.getMaxLengthOfRegion() + 1;

          if (firstWordNoToProbe < 0)
          {
            firstWordNoToProbe = 0;
          }

          int startWordNo = firstWordNoToProbe;

          for (; firstWordNoToProbe < k; firstWordNoToProbe++)
          {
            probeTokenLen = matchFirst(word, firstWordNoToProbe, MATCH_REPLACE_REGION_NAME);

            if (probeTokenLen == k - startWordNo + 1)
            {
              break;
            }
          }

          String str = "";

          // The probe index reaches k only when no probe matched, so the shortest match at k is
          // used.
          if (firstWordNoToProbe >= k)
          {
            for (int i = 0; i < regionTokenLen; i++)
            {
              str = new StringBuffer().append(str.trim()).append(" ").append(word[k + i]).toString();
              word[k + i] = "";
            }
          }
          else
          {
            for (int i = 0; i < probeTokenLen; i++)
            {
              str = new StringBuffer().append(str.trim()).append(" ").append(word[startWordNo + i]).toString();
              word[startWordNo + i] = "";
            }
          }

          // The joined phrase is looked up again to get the abbreviation that is stored.
          str = addressFormat.getRegionAbbr(str.trim());

          putRegion(ga, str);

          return;
        }
      }
    }
    else
    {
      // Left-to-right scan; matchAndReplaceFirst leaves the abbreviation in word[i], which is
      // moved into the region's order field and the slot emptied.
      for (int i = 0; i < word.length; i++)
      {
        if (matchAndReplaceFirst(word, i, MATCH_REPLACE_REGION_NAME) > 0)
        {
          putRegion(ga, word[i]);
          word[i] = "";

          return;
        }
      }
    }
  }

  /**
   * A city word must be non-blank, not a separator and free of digits; blanked slots therefore end
   * a run of city words.
   */
  boolean isValidCityString(String town)
  {
    if ((town == null) || (town.trim().length() == 0))
    {
      return false;
    }

    // valid city name should not be seperator
    if (isSeperator(town))
    {
      return false;
    }
    // valid city name should not include digit characters
    else
    {
      for (int i = 0; i < town.length(); i++)
      {
        if (Character.isDigit(town.charAt(i)))
        {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Finds the locality, scanning right to left when the city follows the subarea and left to right
   * otherwise. A city dictionary match wins and is stored as its abbreviation; without one, the
   * first contiguous run of valid city words in scan order is joined, blanked and passed through
   * getCityInSpecialFormat. Example right to left over MAIN, blank, LAKE, CITY: the run takes CITY
   * then LAKE, stops at the blank slot and gives "LAKE CITY".
   */
  void setBuiltUpArea(GeocoderAddress ga, String[] word)
  {
    int idx = 0;
    String town = "";

    if (addressFormat.cityFollowsSubArea())
    {
      if (!addressFormat.cityTableIsEmpty())
      {
        for (int k = word.length - 1; k >= 0; k--)
        {
          if (matchAndReplaceFirst(word, k, MATCH_REPLACE_CITY_NAME) > 0)
          {
            // matchAndReplaceFirst has already put the abbreviation into word[k] and blanked the
            // rest of the phrase; this path skips the special-format step.
            ga.builtUpArea = word[k];
            word[k] = "";

            return;
          }
        }
      }

      // No candidate found in dictionary, put all valid city string into the
      //city field

      for (idx = word.length - 1; idx >= 0; idx--)
      {
        if (isValidCityString(word[idx]))
        {
          break;
        }
      }

      if (idx > -1)
      {
        // Search for a series of tokens from right to left which can
        // be a valid city name.

        for (; idx >= 0; idx--)
        {
          if (!isValidCityString(word[idx]))
          {
            break;
          }

          if (word[idx].length() > 0)
          {
            town = new StringBuffer().append(word[idx].trim()).append(" ").append(town.trim()).toString();
            word[idx] = "";
          }
        }
      }
      else
      {
        // Cannot find a city name candidate, do nothing
      }
    }
    else
    {
      // try to find candidate city names in the dic first

      if (!addressFormat.cityTableIsEmpty())
      {
        for (int k = 0; k < word.length; k++)
        {
          if (matchAndReplaceFirst(word, k, MATCH_REPLACE_CITY_NAME) > 0)
          {
            ga.builtUpArea = word[k];
            word[k] = "";

            return;
          }
        }
      }

      // No candidate found in dictionary, put all valid city string into the
      //city field

      for (idx = 0; idx < word.length; idx++)
      {
        if (isValidCityString(word[idx]))
        {
          break;
        }
      }

      if (idx < word.length)
      {
        // Search for a series of tokens from left to right which can
        // be a valid city name.

        for (; idx < word.length; idx++)
        {
          if (!isValidCityString(word[idx]))
          {
            break;
          }

          if (word[idx].length() > 0)
          {
            town = new StringBuffer().append(town.trim()).append(" ").append(word[idx].trim()).toString();
            word[idx] = "";
          }
        }
      }
      else
      {
        // Cannot find a city name candidate, do nothing
      }
    }

    // Only a non-empty run reaches the special-format lookup; otherwise builtUpArea keeps whatever
    // value it had.
    if ((town != null) && (town.trim().length() > 0))
    {
      ga.builtUpArea = getCityInSpecialFormat(town.trim());
    }
  }

  /**
   * Tries leading parts of the name that end at a space, from the last space backwards, and
   * replaces the first part the dictionary knows with its special form, keeping the rest. Example:
   * for "AB CD EF" it tries "AB CD" then "AB"; a hit on "AB" yields that form followed by " CD
   * EF". A one-word name is looked up whole.
   */
  String getCityInSpecialFormat(String city)
  {
    String cityInSpecialFormat = null;

    if ((city == null) || (city.length() == 0)) return null;

    int spaceIndex = city.lastIndexOf(" ");

    if (spaceIndex < 0)
    {
      spaceIndex = city.length();
    }

    while (spaceIndex > 0)
    {
      // Leading substrings are tested against the city dictionary,
      // longest first. If one matches, its special format replaces
      // that part of the name. If no substring matches, the entire
      // city name is returned.

      if ((cityInSpecialFormat = addressFormat.getCityInSpecialFormat(city.substring(0, spaceIndex))) != null)
      {
        break;
      }

      // Steps to the previous space; when none is left the loop ends.
      spaceIndex = city.lastIndexOf(" ", spaceIndex - 1);
    }

    if (spaceIndex <= 0)
    {
      return city;
    }
    else
    {
      if (spaceIndex == city.length())
      {
        return cityInSpecialFormat;
      }
      else
      {
        return new StringBuffer().append(cityInSpecialFormat).append(city.substring(spaceIndex)).toString();
      }
    }
  }

  /**
   * Takes the first left-to-right run of valid city words as the subarea without blanking them,
   * and leaves subArea untouched when no such run exists.
   */
  void setSubArea(GeocoderAddress ga, String word[])
  {
    int idx = 0;
    String subAreaName = "";

    // Put the first series of valid city strings into the subarea field.

    for (idx = 0; idx < word.length; idx++)
    {
      if (isValidCityString(word[idx]))
      {
        break;
      }
    }

    if (idx < word.length)
    {
      // Search for a series of tokens from left to right which can
      // be a valid city name.

      for (; idx < word.length; idx++)
      {
        if (!isValidCityString(word[idx]))
        {
          break;
        }

        if (word[idx].length() > 0)
        {
          subAreaName = new StringBuffer().append(subAreaName.trim()).append(" ").append(word[idx].trim()).toString();
        }
      }
    }
    else
    {
      // Cannot find a city name candidate, do nothing
    }

    subAreaName = subAreaName.trim();

    if (subAreaName.length() > 0)
    {
      ga.subArea = subAreaName;
    }
  }

  /**
   * Loop guard matching getNextLineNo: western walks stop below row 0, others stop before the last
   * row, which neither direction visits.
   */
  private boolean hasMoreLines(String[][] addressLines, int startLineNo)
  {
    if (addressFormat.isWesternAddressFormat())
    {
      return startLineNo >= 0;
    }
    else
    {
      return ((startLineNo >= 0) && (startLineNo < (addressLines.length - 1)));
    }
  }

  /**
   * Western formats start at the second-to-last row and move up; others start at row 0 and move
   * down. Either way null rows are skipped, and -1 means none is left.
   */
  private int getFirstLineNo(String[][] addressLines)
  {
    if (addressFormat.isWesternAddressFormat())
    {
      return getNextLineNo(addressLines, (addressLines.length - 1));
    }
    else
    {
      return getNextLineNo(addressLines, -1);
    }
  }

  /**
   * Steps one row in walk direction, then skips null rows. For western formats an index beyond
   * length - 2 is clamped to length - 2 instead of being decremented, which is how
   * getFirstLineNo's length - 1 maps to the first row; a negative index on the other path maps to
   * row 0. Example with 4 rows: western visits 2, 1, 0; others visit 0, 1, 2.
   */
  private int getNextLineNo(String[][] addressLines, int currentLineNo)
  {
    if (addressFormat.isWesternAddressFormat())
    {
      if ((addressLines.length - 2) < currentLineNo)
      {
        currentLineNo = (addressLines.length - 2);
      }
      else
      {
        //  Back up only if this is assigned more than minimum value.
        currentLineNo--;
      }

      for (int i = currentLineNo; i >= 0; i--)
      {
        if (addressLines[i] != null) return i;
      }

      return -1;
    }
    else
    {
      if (currentLineNo >= 0)
      {
        currentLineNo++;   // Go forward only counting from the first line.
      }
      else
      {
        currentLineNo = 0;
      }

      for (int i = currentLineNo; i < (addressLines.length - 1); i++)
      {
        if (addressLines[i] != null) return i;
      }

      return -1;
    }
  }

  // Tries to match the first part of a word array {match_start,match_start+1,...}
  // return length matched if successful, -1 otherwise
  // if the match is successful, the matched word(s) is replaced by the matched
  // norm (abbreviation) and other part(s) of the original word array is empty.

  int matchAndReplaceFirst(String word[], int match_start, int category)
  {
    int maxMatchLen = 0; //  the length of the word array to match
    String member = null; //  an entry if successful match

    // A blank or out-of-range start fails at once, so slots blanked by an earlier match are never
    // matched again.
    if ((match_start >= word.length) || (word[match_start] == null) || (word[match_start].trim().length() == 0))
    {
      return -1;
    }
    else
    {
      maxMatchLen = 0;

      switch (category)
      {
        case MATCH_REPLACE_CITY_NAME:
          maxMatchLen = addressFormat.getMaxLengthOfCity();
          break;

        case MATCH_REPLACE_COMMON:
          maxMatchLen = addressFormat.getMaxLengthOfCommonDictionaryEntry();
          break;

        case MATCH_REPLACE_LOCALITY:
          maxMatchLen = addressFormat.getMaxLengthOfLocalityDictionaryEntry();
          break;

        case MATCH_REPLACE_REGION_NAME:
          maxMatchLen = addressFormat.getMaxLengthOfRegion();
          break;

        case MATCH_REPLACE_STREET:
          maxMatchLen = addressFormat.getMaxLengthOfStreetDictionaryEntry();
          break;

        default:
          return -1;
      }

      // A maximum phrase length of zero or less means nothing can match in this category.
      if (maxMatchLen <= 0)
      {
        return -1;
      }

      // Phrases are tried from one word upwards, so the shortest dictionary entry starting here
      // wins. Example: with no entry for the first word alone but one for the first two, i = 1
      // misses, i = 2 hits, the abbreviation goes into the first slot, the second is blanked, and
      // 2 is returned.
      int i = 1;

      while ((i <= maxMatchLen) && (match_start + i - 1 < word.length))
      {
        String str = "";

        for (int j = 0; j < i; j++)
        {
          // Each step trims before appending, so blank slots inside the span add nothing to the
          // phrase.
          str = new StringBuffer().append(str.trim()).append(" ").append(word[match_start + j]).toString();
        }

        switch (category)
        {
          case MATCH_REPLACE_CITY_NAME:
            member = addressFormat.getCityAbbr(str.trim());
            break;

          case MATCH_REPLACE_COMMON:
            member = addressFormat.lookupCommonDictionary(str.trim());
            break;

          case MATCH_REPLACE_LOCALITY:
            member = addressFormat.lookupLocalityDictionary(str.trim());
            break;

          case MATCH_REPLACE_REGION_NAME:
            member = addressFormat.getRegionAbbr(str.trim());
            break;

          case MATCH_REPLACE_STREET:
            member = addressFormat.lookupStreetDictionary(str.trim());
            break;

          default:
            return -1;
        }

        // Here is a successful match ....
        if (member != null)
        {
          // Replace number of words encountered in norm with a word
          // with no white space in between, and empty all other words.
          // so the matched norm is then treated as a normal word when
          // dealing with other fields.

          word[match_start] = member;

          // Empty all other part(s) of the original word array.
          for (int j = 1; j < i; j++)
          {
            word[match_start + j] = "";
          }

          return i;
        }

        i++;
      }
    }

    return -1;
  }

  // Tries to match the first part of a word array {match_start,match_start+1,...}
  // return length matched if successful, -1 otherwise.  Different from
  // matchAndReplaceFirst function, it does not change the words in word array.

  int matchFirst(String word[], int match_start, int category)
  {
    int maxMatchLen = 0; //  the length of the word array to match
    String member = null; //  an entry if successful match

    if ((match_start >= word.length) || (word[match_start] == null) || (word[match_start].trim().length() == 0))
    {
      return -1;
    }
    else
    {
      maxMatchLen = 0;

      switch (category)
      {
        case MATCH_REPLACE_CITY_NAME:
          maxMatchLen = addressFormat.getMaxLengthOfCity();

          break;
        case MATCH_REPLACE_COMMON:
          maxMatchLen = addressFormat.getMaxLengthOfCommonDictionaryEntry();

          break;
        case MATCH_REPLACE_LOCALITY:
          maxMatchLen = addressFormat.getMaxLengthOfLocalityDictionaryEntry();

          break;
        case MATCH_REPLACE_REGION_NAME:
          maxMatchLen = addressFormat.getMaxLengthOfRegion();

          break;
        case MATCH_REPLACE_STREET:
          maxMatchLen = addressFormat.getMaxLengthOfStreetDictionaryEntry();

          break;
        default:
          return -1;
      }

      if (maxMatchLen <= 0)
      {
        return -1;
      }

      // Shortest phrase wins here too; setRegion relies on this when it probes earlier start
      // positions for a longer region name.
      int i = 1;

      while ((i <= maxMatchLen) && (match_start + i - 1 < word.length))
      {
        String str = "";

        for (int j = 0; j < i; j++)
        {
          str = new StringBuffer().append(str.trim()).append(" ").append(word[match_start + j]).toString();
        }

        switch (category)
        {
          case MATCH_REPLACE_CITY_NAME:
            member = addressFormat.getCityAbbr(str.trim());
            break;
          case MATCH_REPLACE_COMMON:
            member = addressFormat.lookupCommonDictionary(str.trim());
            break;
          case MATCH_REPLACE_LOCALITY:
            member = addressFormat.lookupLocalityDictionary(str.trim());
            break;
          case MATCH_REPLACE_REGION_NAME:
            member = addressFormat.getRegionAbbr(str.trim());
            break;
          case MATCH_REPLACE_STREET:
            member = addressFormat.lookupStreetDictionary(str.trim());
            break;
          default:
            return -1;
        }

        // Here is a successful match ....
        // Note that we do not change the words in word array.
        if (member != null)
        {
          return i;
        }

        i++;
      }
    }

    return -1;
  }

  //
  //	for each element of the word array
  //	call matchAndReplaceFirst() to decide
  //	if the element is matched
  //
  void matchAndReplaceAll(String[] word, int category)
  {
    if ((word == null) || (word.length == 0))
    {
      return; // nothing to match
    }

    // Left to right; after a multi-word match the following slots are blank, so their own attempts
    // fail and the phrase is not matched twice.
    for (int i = 0; i < word.length; i++)
    {
      matchAndReplaceFirst(word, i, category);
    }
  }

  public void batchParse(ArrayList alist) throws LBSException
  {
    return;
  }

  /**
   * Limits the house-number search to the part of the line where the format allows it, and returns
   * the first index in that window where matchHouseNumber succeeds, or -1. In house-number-first
   * formats the window ends before the street type and, when the unit precedes the street, starts
   * after the unit; otherwise it starts after the street type and, when the unit follows the
   * street, ends before the unit. Example: 12, OAK, ST with the type at 2 in a house-number-first
   * format searches 0 and 1 and returns 0.
   */
  private int findHouseNumber(String[] words, int streetTypeIndex, int secondUnitIndex, int secondUnitLength)
  {
    int houseNumberIndex = -1;

    int startIndex;
    int endIndex;

    startIndex = 0;
    endIndex = words.length;

    if (addressFormat.streetNameFollowsHouseNumber())
    {
      if (streetTypeIndex > -1)
      {
        endIndex = streetTypeIndex;
      }

      if (!addressFormat.secondUnitFollowsStreetAddress() && (secondUnitIndex > -1) && (secondUnitIndex < words.length))
      {
        if (secondUnitLength <= 0)
        {
          // With no matched unit length, the keyword and one number are skipped: when the keyword
          // follows its number, the number is already behind, so the window starts just after the
          // keyword, else two past it.
          startIndex =
              (addressFormat.secUnitKeywordFollowsUnitNumber(words[secondUnitIndex]) ? (secondUnitIndex + 1) : (secondUnitIndex +
                                                                                                                2));
        }
        else
        {
          startIndex = secondUnitIndex + secondUnitLength;
        }
      }
    }
    else
    {
      if ((streetTypeIndex > -1) && (streetTypeIndex < words.length))
      {
        startIndex = streetTypeIndex + 1;
      }

      if (addressFormat.secondUnitFollowsStreetAddress() && (secondUnitIndex > -1) && (secondUnitIndex < words.length))
      {
        if (secondUnitLength <= 0)
        {
          // Mirror of the case above: the window ends at the unit number when that number precedes
          // the keyword, otherwise at the keyword.
          endIndex =
              (addressFormat.secUnitKeywordFollowsUnitNumber(words[secondUnitIndex]) ? (secondUnitIndex - 1) : (secondUnitIndex));
        }
        else
        {
          endIndex = secondUnitIndex;
        }
      }
    }

    // Return the first house number found within the search range.

    for (int i = startIndex; i < endIndex; i++)
    {
      if (addressFormat.matchHouseNumber(words, i) > -1)
      {
        houseNumberIndex = i;
        break;
      }
    }
    return houseNumberIndex;
  }

  /**
   * True if [startIndex, endIndex) holds a slot with text that is not a separator; an empty or
   * reversed range gives false.
   */
  boolean nonEmptyTokenExists(String[] words, int startIndex, int endIndex)
  {
    for (int i = startIndex; i < endIndex; i++)
    {
      if (!stringIsNull(words[i]) && !isSeperator(words[i]))
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Decides whether the base name comes before the street type. The format answers directly for
   * special types and for in-line or stand-alone types whose side it fixes; only a type allowed on
   * either side is decided by position. With a house number, a house-number-first format puts the
   * type after the base if a real word lies between number and type, and the other order puts it
   * after unless a real word lies between type and number. Without one, the type's position
   * against the line ends decides. A null type gives false.
   */
  boolean streetTypeFollowsBaseName(String[] words, int streetTypeIndex, int houseNumberIndex, int houseNumberLength, String streetType, boolean cutStreetTypeBeforeBaseName, boolean typeIsSpecial)

  {
    boolean streetTypeFollowsBaseName = false;
    boolean streetTypeFollowsOrProceedsBaseName = false;

    if (streetType != null)
    {
      if (cutStreetTypeBeforeBaseName)
      {
        streetTypeFollowsBaseName = addressFormat.inLineStreetTypeFollowsBaseName(streetType);
        streetTypeFollowsOrProceedsBaseName = !streetTypeFollowsBaseName &&
                                              !addressFormat.inLineStreetTypeProceedsBaseName(streetType);
      }
      else if (typeIsSpecial)
      {
        // Special street type should not follow or proceed street base name
        streetTypeFollowsBaseName = addressFormat.specialStreetTypeFollowsBaseName(streetType);
      }
      else
      {
        streetTypeFollowsBaseName = addressFormat.streetTypeFollowsBaseName(streetType);
        streetTypeFollowsOrProceedsBaseName = addressFormat.streetTypeFollowsOrProceedsBaseName(streetType);
      }
    }

    // A street-first format with no house number gets words.length, which still falls into the
    // no-house-number case below.
    if (!addressFormat.streetNameFollowsHouseNumber() && (houseNumberIndex == -1))
    {
      // No house number found, treat it as lying after the end of words.
      houseNumberIndex = words.length;
    }

    if (streetTypeFollowsOrProceedsBaseName)
    {
      if ((houseNumberIndex > -1) && (houseNumberIndex < words.length))
      {
        if (addressFormat.streetNameFollowsHouseNumber())
        {
          if (nonEmptyTokenExists(words, houseNumberIndex + houseNumberLength, streetTypeIndex))
          {
            // Base name lies between house number and street type.
            streetTypeFollowsBaseName = true;
          }
          else
          {
            streetTypeFollowsBaseName = false;
          }
        }
        else
        {
          if (nonEmptyTokenExists(words, streetTypeIndex + 1, houseNumberIndex))
          {
            streetTypeFollowsBaseName = false;
          }
          else
          {
            streetTypeFollowsBaseName = true;
          }
        }
      }
      else
      {
        // no house number
        if (addressFormat.secondUnitFollowsStreetAddress())
        {
          if (streetTypeIndex == 0)
          {
            streetTypeFollowsBaseName = false;
          }
          else
          {
            streetTypeFollowsBaseName = true;
          }
        }
        else
        {
          if (streetTypeIndex == (words.length - 1))
          {
            streetTypeFollowsBaseName = true;
          }
          else
          {
            streetTypeFollowsBaseName = false;
          }
        }
      }
    }
    else
    {
      // assume streetTypeFollowsBaseName is set properly.
    }

    return streetTypeFollowsBaseName;
  }

  public AddressFormat getAddressFormat()
  {
    return addressFormat;
  }

  /**
   * Cuts the base name out of the words as the span between the nearest boundaries, joins it,
   * blanks it and returns it, or null when nothing is left. Boundaries are the street type, prefix
   * and suffix indexes, the house number, the second unit and, where found, a separator; a missing
   * unit or house number that would lie after the base is placed at words.length. Separators at
   * either end of the chosen span are trimmed off.
   */
  String getBaseName(String[] words, int streetTypeIndex, String streetType, boolean streetTypeInLine, boolean streetTypeSeparated, boolean streetTypeIsSpecial, boolean streetTypeInLineFollowsBaseName, int prefixIndex, int suffixIndex, int secondUnitIndex, int secondUnitLength, int houseNumberIndex, int houseNumberLength)
  {
    // Return part of the address lied between prefix/suffix/street type/house number/
    // second unit and the line seperator

    int baseNameBeginIndex = 0;
    int baseNameEndIndex = words.length;
    int separatorIndex;

    if (addressFormat.secondUnitFollowsStreetAddress() && (secondUnitIndex == -1))
    {
      // No second unit found, treat it as lying after the end of words.
      secondUnitIndex = words.length;
    }

    if (!addressFormat.streetNameFollowsHouseNumber())
    {
      if (houseNumberIndex == -1)
      {
        // No house number found, treat it as lying after the end of words.

        houseNumberIndex = words.length;
      }
    }

    if (streetTypeIndex > -1 && streetTypeIndex < words.length)
    {
      if (streetTypeInLineFollowsBaseName)
      {
        // Base name lies before the street type.
        if (streetTypeInLine || !streetTypeSeparated)
        {
          // An in-line or unseparated type slot still holds base-name text, so the end moves past
          // it and the slot is included.
          streetTypeIndex++;
        }

        baseNameEndIndex = Math.min(streetTypeIndex, suffixIndex);

        // Search backwards for a seperator in front of the base name
        separatorIndex = baseNameEndIndex - 1;

        while (separatorIndex >= 0 && !isSeperator(words[separatorIndex]))
        {
          separatorIndex--;
        }

        // No separator found, or one in the last slot of the span for a non-in-line type, becomes
        // -1, so the start is not moved by it.
        if (separatorIndex < 0 || separatorIndex == (baseNameEndIndex - 1) && !streetTypeInLine)
        {
          separatorIndex = -1;
        }

        // Now adjust the beginning index ...

        if (addressFormat.secondUnitFollowsStreetAddress())
        {
          if (addressFormat.streetNameFollowsHouseNumber())
          {
            // Example in a format where the number comes first and the unit follows: house number
            // at 0 with length 1 and the type separated out of slot 2 leave blank, OAK, blank with
            // suffixIndex 3; end = min(2, 3) = 2, begin = max(0 + 1, 0) = 1, so the base name is
            // OAK.
            baseNameBeginIndex =
                Math.max(houseNumberIndex + houseNumberLength, Math.max(0, prefixIndex + 1));
          }
          else
          {
            baseNameBeginIndex = Math.max(0, prefixIndex + 1);
          }
        }
        else
        {
          // When the unit comes first, the start must clear the whole unit: its matched length, or
          // the keyword plus the number that follows it.
          if (secondUnitLength > 0)
          {
            // Move to the last token of the second unit.

            secondUnitIndex = secondUnitIndex + secondUnitLength - 1;
          }
          else if ((secondUnitIndex > -1) && (secondUnitIndex < words.length) &&
                   !addressFormat.secUnitKeywordFollowsUnitNumber(words[secondUnitIndex]))
          {
            // The unit number follows the unit keyword, skip it too.

            secondUnitIndex++;
          }

          if (addressFormat.streetNameFollowsHouseNumber())
          {
            baseNameBeginIndex =
                Math.max(houseNumberIndex + houseNumberLength, Math.max(secondUnitIndex + 1, Math.max(separatorIndex + 1,
                                                                                                      prefixIndex + 1)));
          }
          else
          {
            baseNameBeginIndex = Math.max(secondUnitIndex + 1, Math.max(separatorIndex + 1, prefixIndex + 1));
          }
        }
      }
      else
      {
        // Base name lies after the street type.
        if (streetTypeInLine || !streetTypeSeparated)
        {
          // Mirror of the case above for a type before the base: the slot still holding base-name
          // text is moved into the span.
          streetTypeIndex--;
        }

        baseNameBeginIndex = Math.max(streetTypeIndex + 1, prefixIndex + 1);

        // Search forwards for a seperator behind the base name
        separatorIndex = baseNameBeginIndex + 1;

        while (separatorIndex < words.length && !isSeperator(words[separatorIndex]))
        {
          separatorIndex++;
        }

        // No separator found, or one at begin + 1 for a non-in-line type, leaves the end not
        // bounded by a separator.
        if (separatorIndex >= words.length || separatorIndex == (baseNameBeginIndex + 1) && !streetTypeInLine)
        {
          separatorIndex = words.length;
        }

        // Now adjust the ending index ...

        if (addressFormat.secondUnitFollowsStreetAddress())
        {
          // A unit number that precedes its keyword belongs to the unit, so the end steps back to
          // exclude it.
          if (secondUnitLength < 1 && secondUnitIndex > -1 && secondUnitIndex < words.length &&
              addressFormat.secUnitKeywordFollowsUnitNumber(words[secondUnitIndex]))
          {
            // The unit number precedes the unit keyword, step back to it.

            secondUnitIndex--;
          }

          if (addressFormat.streetNameFollowsHouseNumber())
          {
            baseNameEndIndex =
                Math.min(secondUnitIndex, Math.min(separatorIndex, suffixIndex));
          }
          else
          {
            baseNameEndIndex =
                Math.min(secondUnitIndex, Math.min(houseNumberIndex, Math.min(separatorIndex,
                                                                              suffixIndex)));
          }
        }
        else
        {
          if (addressFormat.streetNameFollowsHouseNumber())
          {
            baseNameEndIndex = Math.min(words.length, Math.min(separatorIndex, suffixIndex));
          }
          else
          {
            baseNameEndIndex = Math.min(houseNumberIndex, Math.min(separatorIndex, suffixIndex));
          }
        }
      }
    }
    else
    {
      // No street type, just check for other boundaries
      if (addressFormat.secondUnitFollowsStreetAddress())
      {
        // No street type: separators, unit, prefix, suffix and house number alone bound the base
        // name.
        separatorIndex = words.length - 1;

        while (separatorIndex >= 0 && !isSeperator(words[separatorIndex]))
        {
          separatorIndex--;
        }

        if (separatorIndex < 0 || separatorIndex == (words.length - 1) && !streetTypeInLine)
        {
          separatorIndex = -1;
        }

        if (secondUnitLength < 1 && secondUnitIndex > -1 && secondUnitIndex < words.length &&
            addressFormat.secUnitKeywordFollowsUnitNumber(words[secondUnitIndex]))
        {
          // The unit number precedes the unit keyword, step back to it.

          secondUnitIndex--;
        }

        if (addressFormat.streetNameFollowsHouseNumber())
        {
          baseNameBeginIndex = Math.max(prefixIndex, Math.max(houseNumberIndex + houseNumberLength, 0));
          baseNameEndIndex = Math.min(secondUnitIndex, suffixIndex);
        }
        else
        {
          baseNameBeginIndex = Math.max(prefixIndex, 0);

          // Without a separator the house number ends the base name; a missing number was set to
          // words.length above.
          if (houseNumberIndex > -1 && separatorIndex < 0)
          {
            baseNameEndIndex = houseNumberIndex;
          }
          else
          {
            baseNameEndIndex = Math.min(secondUnitIndex, suffixIndex);
          }
        }
      }
      else
      {
        if (secondUnitLength > 0)
        {
          // Move to the last token of the second unit.

          secondUnitIndex = secondUnitIndex + secondUnitLength - 1;
        }
        else if ((secondUnitIndex > -1) && (secondUnitIndex < words.length) &&
                 !addressFormat.secUnitKeywordFollowsUnitNumber(words[secondUnitIndex]))
        {
          // The unit number follows the unit keyword, skip it too.

          secondUnitIndex++;
        }

        if (addressFormat.streetNameFollowsHouseNumber())
        {
          baseNameEndIndex = suffixIndex;
          baseNameBeginIndex = Math.max(prefixIndex, Math.max(houseNumberIndex + houseNumberLength,
                                                              secondUnitIndex + 1));
        }
        else
        {
          baseNameEndIndex =
              houseNumberIndex > -1 ? houseNumberIndex : suffixIndex;
          baseNameBeginIndex = Math.max(prefixIndex, secondUnitIndex + 1);
        }
      }
    }

    String baseName = "";

    // Advance starting index if it begins with a line seperator

    while ((baseNameBeginIndex < baseNameEndIndex) && (isSeperator(words[baseNameBeginIndex])))
    {
      baseNameBeginIndex++;
    }

    // Tack back ending index if the words to be picked end with a line
    // seperator

    while ((baseNameEndIndex > 0) && (isSeperator(words[baseNameEndIndex - 1])))
    {
      baseNameEndIndex--;
    }

    // The chosen words are blanked so later steps, such as second-unit recovery, do not reuse
    // them.
    for (int i = baseNameBeginIndex; i < baseNameEndIndex; i++)
    {
      baseName = new StringBuffer().append(baseName.trim()).append(" ").append(words[i]).toString();
      words[i] = "";
    }

    return (baseName.trim().length() > 0 ? baseName.trim() : null);
  }

  /**
   * Sets ga.street to the raw text between the second unit and the house number, stopping at the
   * first separator; the words are read, not blanked. It runs before prefix, suffix, type and
   * house number are removed, so those words are still present. Example in a number-first format
   * whose unit follows the street: 12, OAK, ST, APT, 4 with a one-word house number and a one-word
   * unit keyword at 3 that does not follow its number gives "OAK ST".
   */
  void setStreet(GeocoderAddress ga, String[] words, int houseNumberIndex, int houseNumberLength, int secondUnitIndex, int secondUnitLength)
  {
    int streetBeginIndex = 0;
    int streetEndIndex = words.length;

    if (addressFormat.secondUnitFollowsStreetAddress())
    {
      if ((secondUnitIndex >= 0) && (secondUnitIndex < words.length))
      {
        if ((secondUnitLength <= 0) && addressFormat.secUnitKeywordFollowsUnitNumber(words[secondUnitIndex]))
        {
          streetEndIndex = secondUnitIndex - 1;
        }
        else
        {
          streetEndIndex = secondUnitIndex;
        }
      }

      if (addressFormat.streetNameFollowsHouseNumber())
      {
        if (houseNumberLength > 0)
        {
          streetBeginIndex = Math.max(streetBeginIndex, houseNumberIndex + houseNumberLength);
        }
      }
      else
      {
        if (houseNumberLength > 0)
        {
          streetEndIndex = Math.min(houseNumberIndex, streetEndIndex);
        }
      }
    }
    else
    {
      if ((secondUnitIndex >= 0) && (secondUnitIndex < words.length))
      {
        if (secondUnitLength > 0)
        {
          streetBeginIndex = secondUnitIndex + secondUnitLength;
        }
        else if (addressFormat.secUnitKeywordFollowsUnitNumber(words[secondUnitIndex]))
        {
          streetBeginIndex = secondUnitIndex + 1;
        }
        else
        {
          streetBeginIndex = secondUnitIndex + 2; //  Try skipping two.
        }
      }

      if (addressFormat.streetNameFollowsHouseNumber())
      {
        if (houseNumberLength > 0)
        {
          streetBeginIndex = Math.max(streetBeginIndex, houseNumberIndex + houseNumberLength);
        }
      }
      else
      {
        if (houseNumberLength > 0)
        {
          streetEndIndex = Math.min(houseNumberIndex, streetEndIndex);
        }
      }
    }

    // Advance starting offset to right after a seperator, if any

    while ((streetBeginIndex < streetEndIndex) && (isSeperator(words[streetBeginIndex])))
    {
      streetBeginIndex++;
    }

    String street = "";

    for (int i = streetBeginIndex; i < streetEndIndex; i++)
    {
      if (isSeperator(words[i]))
      {
        break;
      }

      street = new StringBuffer().append(street).append(" ").append(words[i]).toString();
    }

    ga.street = street.trim();
  }

  /**
   * True if any word starts an address-form unit or is a unit keyword; each word is round-tripped
   * through UTF-8 bytes before the keyword lookup, and a word whose encoding fails is skipped.
   */
  boolean secondUnitExists(String words[])
  {
    int secUnitLength = 0;
    int secondUnitIndex = -1;

    for (int i = 0; i < words.length; i++)
    {
      if ((secUnitLength = addressFormat.matchSecondUnitInAddForm(words, i)) > 0)
      {
        secondUnitIndex = i;
        return true;
      }
      else
      {
        String secUnit = null;

        try
        {
          secUnit = addressFormat.getSecUnit(new String(words[i].getBytes("UTF-8"), "UTF-8"));
        }
        catch (UnsupportedEncodingException e)
        {
          continue;
        }

        if (secUnit != null)
        {
          secondUnitIndex = i;
          secUnitLength = 1;
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Finds the first unit word as secondUnitExists does, extracts the unit text with the
   * three-argument setSecondUnit, and places it before any unit already stored. secUnitLength
   * keeps the form-match result at the chosen index, so it is not positive when only the keyword
   * lookup matched.
   */
  void setSecondUnit(GeocoderAddress ga, String words[])
  {
    int secUnitLength = 0;
    int secondUnitIndex = -1;

    for (int i = 0; i < words.length; i++)
    {
      if (((secUnitLength = addressFormat.matchSecondUnitInAddForm(words, i)) > 0) ||
          (addressFormat.getSecUnit(words[i]) != null))
      {
        secondUnitIndex = i;
        break;
      }
    }

    if ((secondUnitIndex > -1) && (secondUnitIndex < words.length))
    {
      if (stringIsNull(ga.secUnit))
        ga.secUnit = setSecondUnit(words, secondUnitIndex, secUnitLength);
      else
        ga.secUnit = new StringBuffer().append(setSecondUnit(words, secondUnitIndex, secUnitLength)).append(" ").append(ga.secUnit).toString();
    }
  }

  //
  //	set the 'unparsed'/'original'/non-abbreviated version
  //	of secondUnit
  //
  String setSecondUnit(String[] words, int secondUnitIndex, int secondUnitLength)
  {
    // Since one may wish to retain the original inputs, this function
    // fills in the variable SecondUnit that is guessed to be the most
    // likely candidate.

    String secondUnit = "";

    if ((secondUnitIndex >= 0) && (secondUnitIndex < words.length))
    {
      if (secondUnitLength > 0)
      {
        // The unit was normalized in its entirety. It is quite simple
        // to get the original form of it.

        String str = "";

        for (int i = 0; i < secondUnitLength; i++)
        {
          str = new StringBuffer().append(str).append(" ").append(words[secondUnitIndex + i]).toString();
          words[secondUnitIndex + i] = "";
        }

        // A multi-word unit is returned in the normal form getSecondUnitInAddForm gives for the
        // joined words.
        secondUnit = addressFormat.getSecondUnitInAddForm(str.trim());
      }
      else
      {
        // Piece back all non-empty tokens around the unit index.

        int unitBoundaryBegin = secondUnitIndex;
        int unitBoundaryEnd = secondUnitIndex;

        // Backtrack to the left.

        while ((unitBoundaryBegin >= 0) && (words[unitBoundaryBegin].length() > 0))
        {
          unitBoundaryBegin--;
        }

        // Tack forward to the right.

        while ((unitBoundaryEnd < words.length) &&
               (words[unitBoundaryEnd].length() > 0))
        {
          unitBoundaryEnd++;
        }

        // Example: blank, APT, 4, blank with index 1 stops at 0 on the left and at 3 on the right,
        // giving "APT 4" and blanking slots 1 and 2.
        for (int i = unitBoundaryBegin + 1; i < unitBoundaryEnd; i++)
        {
          secondUnit = new StringBuffer().append(secondUnit).append(" ").append(words[i]).toString();
          words[i] = "";
        }
      }

      return secondUnit.trim();
    }

    // An index outside the words yields an empty string.
    return "";
  }

  /**
   * Removes the street type and fills streetType, streetTypeBefore, streetTypeAttached and
   * baseName. parseStreet chooses one of three kinds: a special or stand-alone type is normalized
   * in place and moved to streetType only when the format outputs it separately; an in-line type
   * is split from its word and either output separately or written back joined in normal form. An
   * address-form street name skips type handling and becomes the base name directly.
   */
  void setStreetTypeAndBaseName(GeocoderAddress ga, String[] words, boolean streetNameInAddForm, boolean matchSpecialStreetType, boolean matchStandAloneStreetType, boolean matchInLineStreetType, int streetTypeIndex, int streetTypeLength, int prefixIndex, int suffixIndex, int secondUnitIndex, int secondUnitLength, int houseNumberIndex, int houseNumberLength)
  {
    boolean streetTypeSeparated = false;
    String streetType = null;
    String oldWord = null;

    if ((streetTypeIndex > -1) && !streetNameInAddForm)
    {
      if (matchSpecialStreetType)
      {
        // Match special street type
        addressFormat.matchAndReplaceSpecialStreetType(words, streetTypeIndex);
        streetType = words[streetTypeIndex];

        // Only types the format separates leave the words; others stay in the slot and become part
        // of the base name.
        if (addressFormat.seperateSpecialStreetType(streetType))
        {
          ga.streetType = streetType;
          words[streetTypeIndex] = "";
          streetTypeSeparated = true;
        }
      }
      else if (matchStandAloneStreetType)
      {
        // Match stand alone street type
        oldWord = words[streetTypeIndex];
        // The original first word is kept in oldWord so the correction below can undo the
        // replacement.
        matchAndReplaceStandAloneStreetType(words, streetTypeIndex, streetTypeLength);
        streetType = words[streetTypeIndex];

        if (addressFormat.seperateStreetType(streetType))
        {
          ga.streetType = streetType;
          words[streetTypeIndex] = "";
          streetTypeSeparated = true;
        }
      }
      else
      {
        // Match inline street type
        ga.streetTypeBefore = matchAndReplaceInLineStreetType(words, streetTypeIndex, streetTypeLength);

        String baseNameOriginalOrder = null;

        // After a multi-word split the base is in the first slot and the type in the next, which
        // is blanked; a one-word split holds "base type" and is cut at its last space.
        if (streetTypeLength > 1)
        {
          streetType = words[streetTypeIndex + 1];
          baseNameOriginalOrder = words[streetTypeIndex];
          words[streetTypeIndex + 1] = "";
        }
        else
        {
          streetType =
              words[streetTypeIndex].substring(words[streetTypeIndex].lastIndexOf(" ") + 1);
          baseNameOriginalOrder =
              words[streetTypeIndex].substring(0, words[streetTypeIndex].lastIndexOf(" "));
        }

        // A separated in-line type leaves only the base in the slot; otherwise the slot is rebuilt
        // with type and base joined without a space, in the order the format gives.
        if (addressFormat.seperateInLineStreetType(streetType))
        {
          ga.streetType = addressFormat.getOutputInLineStreetType(streetType);
          streetTypeSeparated = true;
          words[streetTypeIndex] = baseNameOriginalOrder;
        }
        else
        {
          // The street type is not output separately.  But reset its form
          // to its normal format.

          if (!addressFormat.inLineStreetTypeFollowsBaseName(streetType)) //basename is encountered second
          {
            words[streetTypeIndex] =
                new StringBuffer().append(addressFormat.getOutputInLineStreetType(streetType)).append(baseNameOriginalOrder).toString(); // Streettype is encountered first
          }
          else //baseName is encountered first
          {
            words[streetTypeIndex] =
                new StringBuffer().append(baseNameOriginalOrder).append(addressFormat.getOutputInLineStreetType(streetType)).toString(); // Streettype is encountered second
          }
        }
      }
    }

    // streetTypeAttached marks any in-line type, whether or not it was output separately.
    if (matchInLineStreetType)
    {
      ga.streetTypeAttached = true;
    }

    // Modify the result for some special cases
    if (streetTypeSeparated && (streetType != null) && !matchInLineStreetType && !matchSpecialStreetType)
    {
      // Special street type should not follow or proceed street base name
      // so no need to do the following corrections.

      if (addressFormat.streetTypeFollowsBaseName(streetType))
      {
        // A type that must follow a base name cannot sit right after the house number or be the
        // first word, since no base name would come before it; the stand-alone match is undone and
        // the line is treated as having no type.
        if (addressFormat.streetNameFollowsHouseNumber())
        {
          if (((houseNumberIndex >= 0) && (houseNumberIndex == streetTypeIndex - 1)) ||
              ((houseNumberIndex < 0) && (streetTypeIndex == 0)))
          {
            // The street type directly follows the house number or is the
            // first token, so it cannot follow a base name.  Unwind the
            // actions above.

            words[streetTypeIndex] = oldWord;
            ga.streetType = "";
            streetTypeIndex = -1;
            streetType = null;
          }
        }
      }
      else if (!addressFormat.streetTypeFollowsOrProceedsBaseName(streetType) &&
               !addressFormat.streetNameFollowsHouseNumber())
      {
        // Mirror case for a type that must precede the base in a street-first format: right before
        // the house number or as the last word, no base name can follow it.
        if (((houseNumberIndex >= 0) && (houseNumberIndex == streetTypeIndex + 1)) ||
            ((houseNumberIndex < 0) && (streetTypeIndex == words.length - 1)))
        {
          // Unwind the undesired actions
          words[streetTypeIndex] = oldWord;
          ga.streetType = "";
          streetTypeIndex = -1;
          streetType = null;
        }
      }
    }

    // For all but in-line types, streetTypeBefore is recomputed from positions after any undo
    // above; with no type left it comes out true, since streetTypeFollowsBaseName returns false
    // for a null type.
    if (!matchInLineStreetType)
    {
      // Cross check the streetTypeBefore field.
      ga.streetTypeBefore =
          !streetTypeFollowsBaseName(words, streetTypeIndex, houseNumberIndex, houseNumberLength, streetType, matchInLineStreetType, matchSpecialStreetType);
    }

    // Fill the baseName accordingly.

    if (streetNameInAddForm && (streetTypeIndex > -1) &&
        (streetTypeIndex < words.length) && (streetTypeLength > 0))
    {
      // An address-form street name spans streetTypeLength words from streetTypeIndex; they are
      // joined, blanked and replaced by the format's normal name.
      String str = "";

      for (int i = 0; i < streetTypeLength; i++)
      {
        str = new StringBuffer().append(str.trim()).append(" ").append(words[streetTypeIndex + i]).toString();
        words[streetTypeIndex + i] = "";
      }

      ga.baseName = addressFormat.getStreetNameInAddForm(str.trim());
    }
    else
    {
      // getBaseName is told the base precedes the type whenever streetTypeBefore is false.
      ga.baseName = getBaseName(words, streetTypeIndex, streetType, matchInLineStreetType, streetTypeSeparated, matchSpecialStreetType, !ga.streetTypeBefore, prefixIndex, suffixIndex, secondUnitIndex, secondUnitLength, houseNumberIndex, houseNumberLength);
    }
  }

  /**
   * Sends a line chosen for the street to parseStreet, parsePlaceName or both, depending on
   * whether it carries a place-name keyword, what street evidence it has and which fields are
   * still empty. A line with neither keyword nor street evidence is acted on only when it is the
   * last line the walk will visit; a keyword line may fill both name and street when the evidence
   * is mixed.
   */
  private void parseStreetOrPlaceName(GeocoderAddress ga, String[] words, String[][] addressLines, String upperCaseCurrentLine, String[] unformattedLines, int currentLineNo) throws GeocoderException
  {
    if (!isPlaceName(upperCaseCurrentLine))
    {
      if (isStreetAddress(words) || streetTypeExists(words) || isNumberedStreetAddress(words) || secondUnitExists(words))
      {
        parseStreet(ga, words);
      }
      else if (!hasMoreLines(addressLines, getNextLineNo(addressLines, currentLineNo)))
      {
        // On the last line to visit with a street already found, only an address-form street name
        // or a special type makes it a street again; anything else becomes a place name.
        if (!stringIsNull(ga.street))
        {
          boolean streetNameExists = false;
          boolean specialStreetTypeExists = false;

          for (int i = 0; i < words.length; i++)
          {
            if (addressFormat.matchStreetNameInAddForm(words, i) > 0)
            {
              streetNameExists = true;
            }

            if (addressFormat.matchSpecialStreetType(words, i) > 0)
            {
              specialStreetTypeExists = true;
            }

            if (streetNameExists || specialStreetTypeExists)
            {
              break;
            }
          }

          if (!specialStreetTypeExists && !streetNameExists)
          {
            parsePlaceName(ga, upperCaseCurrentLine);
          }
          else
          {
            parseStreet(ga, words);
          }
        }
        else
        {
          // With no street yet, the line is queued as a place name when none is marked, and also
          // parsed as a street.
          if (stringIsNull(ga.name)) parsePlaceName(ga, upperCaseCurrentLine);

          parseStreet(ga, words);
        }
      }
    }
    else
    {
      // Current line is a placename line.
      // First check whether street address line exist?

      if (addressFormat.getPlaceNameLineOrder() > addressFormat.getStreetAddressLineOrder())
      {
        // If street address exists, it is quite sure that the current line
        // should be regarded as a placename line.

        if (streetAddressExists(addressLines, currentLineNo - 1))
        {
          // When streetAddressExists, started one row before this one, finds a full street
          // address, the keyword line is only a place name.
          parsePlaceName(ga, upperCaseCurrentLine);
        }
        else
        {
          // Otherwise the line is parsed both as place name and
          // as street address, for the fields still empty.

          if (!stringIsNull(ga.name) || !stringIsNull(ga.street))
          {
            // Only the empty field is filled, so a name or street found earlier is kept.
            if (stringIsNull(ga.name)) parsePlaceName(ga, upperCaseCurrentLine);
            if (stringIsNull(ga.street)) parseStreet(ga, words);
          }
          else
          {
            parsePlaceName(ga, upperCaseCurrentLine);
            parseStreet(ga, words);
          }
        }
      }
      else
      {
        // In formats that put place names first, a numbered line fills the street at once when
        // none is known.
        if (stringIsNull(ga.street) && isNumberedStreetAddress(words))
        {
          parseStreet(ga, words);
        }

        if (streetTypeExists(words) || isNumberedStreetAddress(words))
        {
          // If a previous line is a place name line, this line should be street line.
          if (placeNameExists(unformattedLines, currentLineNo - 1))
          {
            // A place-name keyword on any row with a lower index makes this line the street line,
            // but only if it is a full street address; otherwise it is a place name.
            if (isStreetAddress(words))
            {
              parseStreet(ga, words);
            }
            else
              parsePlaceName(ga, upperCaseCurrentLine);
          }
          else if (!stringIsNull(ga.name) || !stringIsNull(ga.street))
          {
            if (stringIsNull(ga.name)) parsePlaceName(ga, upperCaseCurrentLine);
            if (stringIsNull(ga.street)) parseStreet(ga, words);
          }
          else
          {
            parsePlaceName(ga, upperCaseCurrentLine);
            parseStreet(ga, words);
          }
        }
        else
        {
          parsePlaceName(ga, upperCaseCurrentLine);
        }
      }
    }
  }

  /**
   * Scans the raw lines from start down to row 0 for a place-name keyword; a negative start gives
   * false.
   */
  boolean placeNameExists(String[] addressLines, int start)
  {
    for (int i = start; i >= 0; i--)
    {
      if (isPlaceName(addressLines[i])) return true;
    }

    return false;
  }

  /**
   * A null line never matches; otherwise the format's keyword test decides.
   */
  boolean placeNameKeywordExists(String upperCaseCurrentLine)
  {
    if (upperCaseCurrentLine == null) return false;

    if (addressFormat.matchPlaceNameKeyword(upperCaseCurrentLine))
    {
      return true;
    }

    return false;
  }

  /**
   * Gives the same result as placeNameKeywordExists for every input.
   */
  boolean isPlaceName(String upperCaseCurrentLine)
  {
    if (placeNameKeywordExists(upperCaseCurrentLine))
    {
      return true;
    }

    return false;
  }

  /**
   * Queues a line as a place-name candidate and sets name to the marker "found", which only tells
   * later emptiness checks that a candidate exists; pickBestPlaceName replaces it. A line holding
   * a unit keyword while secUnit is empty yields the second unit instead, taken from a fresh token
   * array rather than the shared rows, and is not queued.
   */
  private void parsePlaceName(GeocoderAddress ga, String upperCaseCurrentLine) throws GeocoderException
  {
    if (candidatePlaceNames == null) candidatePlaceNames = new Vector();

    String[] words = tokenizeLine(upperCaseCurrentLine);

    if (secondUnitExists(words) && stringIsNull(ga.secUnit))
    {
      // A second unit in a place name line is more likely
      // part of the street address

      setSecondUnit(ga, words);
    }
    else
    {
      ga.name = "found";
      candidatePlaceNames.addElement(upperCaseCurrentLine);
    }
  }
  /**
   *  Pick the most possible placeName candidates and store it to ga structure.
   *  This function should only be called at the end of parse so all
   * streetAddressExists will not affect decision on placename.
   *  But even if some residual street address not recognized, it will also have some
   * effect to cut off these residual street addresses.
   */

  private void pickBestPlaceName(GeocoderAddress ga, Vector placeNames)
  {
    if (placeNames == null)
    {
      ga.name = "";

      return;
    }

    if (placeNames.isEmpty())
    {
      ga.name = "";

      return;
    }

    // Drop lines with neither a place name keyword nor a street type.
    // The remaining count will be at least 1.
    for (int i = 0; (i < placeNames.size()) && (placeNames.size() != 1); i++)
    {
      String tmpPlaceName = (String) placeNames.elementAt(i);

      if (!placeNameKeywordExists(tmpPlaceName) && !streetTypeExists(tokenizeLine(tmpPlaceName)))
      {
        // Removing shifts later entries down, so i steps back to recheck the same index.
        placeNames.remove(i);
        i--;
      }
    }

    // Second filter, run only while several remain: drop candidates that look like street lines (a
    // numbered full street address, any street type, an address-form street name or a special
    // type). Example: A with only a keyword and B with a keyword and a street type both pass the
    // first filter; B is dropped here and A is chosen.
    if (placeNames.size() > 1)
    {
      for (int i = 0; (i < placeNames.size()) && (placeNames.size() != 1);
           i++)
      {
        String tmpPlaceName = (String) placeNames.elementAt(i);
        String[] tokens = tokenizeLine(tmpPlaceName);

        if (isStreetAddress(tmpPlaceName) || streetTypeExists(tokens))
        {
          placeNames.remove(i);
          i--;
        }
        else
        {
          int j = 0;
          boolean streetNameExists = false;
          boolean specialStreetTypeExists = false;

          for (j = 0; j < tokens.length; j++)
          {
            if (addressFormat.matchStreetNameInAddForm(tokens, j) > 0)
            {
              streetNameExists = true;
            }

            if (addressFormat.matchSpecialStreetType(tokens, j) > 0)
            {
              specialStreetTypeExists = true;
            }

            if (streetNameExists || specialStreetTypeExists)
            {
              break;
            }
          }

          if (specialStreetTypeExists || streetNameExists)
          {
            placeNames.remove(i);
            i--;
          }
        }
      }
    }

    // The first survivor wins; the Vector itself was narrowed, so a later call starts from these
    // survivors.
    ga.name = (String) placeNames.elementAt(0);
  }

  /**
   * Splits on the space character only, so tabs stay inside tokens; runs of spaces give no empty
   * tokens, and every token is uppercased.
   */
  public String[] tokenizeLine(String line)
  {
    int i = 0;
    StringTokenizer tk = new StringTokenizer(line, " ");
    String words[] = new String[tk.countTokens()];

    while (tk.hasMoreTokens())
    {
      words[i] = tk.nextToken().toUpperCase();
      i++;
    }

    return words;
  }

  /**
   * A line counts only if it has both a numbered-street shape and a full street address.
   */
  public boolean isStreetAddress(String line)
  {
    String[] tokens = tokenizeLine(line);

    if (isNumberedStreetAddress(tokens) && isStreetAddress(tokens))
    {
      return true;
    }

    return false;
  }

  /**
   * Word-level street parse. After street-dictionary abbreviation it locates, in this order,
   * prefix and suffix, the street type, the second unit and the house number, each search bounded
   * by what came before. It then fills street from the untouched words, blanks prefix, suffix and
   * house number, hands type and base name to setStreetTypeAndBaseName, and takes any unit left.
   * Each step blanks what it consumes, so reordering them changes what later steps see.
   */
  void parseStreet(GeocoderAddress ga, String[] words)
  {
    if (words.length == 0)
    {
      return;
    }

    matchAndReplaceAll(words, MATCH_REPLACE_STREET);

    // A single word is the whole street
    if (words.length == 1)
    {
      // A one-word street is street and base name at once; an in-line type inside it is split off
      // into streetType.
      ga.street = words[0];

      String inLineStreetType = addressFormat.getInLineStreetType(words[0]);

      if (inLineStreetType != null)
      {
        ga.streetType = addressFormat.getOutputInLineStreetType(inLineStreetType);

        if (addressFormat.inLineStreetTypeFollowsBaseName(inLineStreetType))
        {
          ga.baseName = words[0].substring(0, words[0].lastIndexOf(inLineStreetType));
        }
        else
        {
          ga.baseName = words[0].substring(words[0].indexOf(inLineStreetType) + inLineStreetType.length());
        }
      }
      else
      {
        ga.baseName = words[0];
      }

      ga.streetPrefix = (ga.streetPrefix == null) ? "" : ga.streetPrefix;
      ga.streetSuffix = (ga.streetSuffix == null) ? "" : ga.streetSuffix;
      ga.streetType = (ga.streetType == null) ? "" : ga.streetType;

      return;
    }

    ga.street = "";
    // Now it is certain that we have at least two words to parse

    int streetPrefixIndex = -1;
    int streetSuffixIndex = -1;
    int streetTypeIndex = -1;
    int secondUnitIndex = -1;
    int streetTypeLength = 0;
    int secondUnitLength = 0;
    boolean streetNameInAddForm = false;
    boolean matchSpecialStreetType = false;
    boolean matchInLineStreetType = false;
    boolean matchStandAloneStreetType = false;
    boolean streetPrefixEquStreetType = false;
    boolean streetSuffixEquStreetType = false;
    int len = 0;

    // Only the first prefix and first suffix count. A prefix may not be the last word and a suffix
    // may not be the first; a word that qualifies as a prefix in a non-final position is not
    // tested as a suffix.
    if (!addressFormat.streetPrefixTableIsEmpty() || !addressFormat.streetSuffixTableIsEmpty())
    {
      for (int j = 0; j < words.length; j++)
      {
        if (j != (words.length - 1) && addressFormat.getStreetPrefixAbbr(words[j]) != null)
        {
          if (streetPrefixIndex == -1)
          {
            streetPrefixIndex = j;
          }
        }
        else if (j != 0 && addressFormat.getStreetSuffixAbbr(words[j]) != null)
        {
          if (streetSuffixIndex == -1)
          {
            streetSuffixIndex = j;
          }
        }
      }
    }

    // Scans from the end when types follow base names in this format and from the start otherwise,
    // stopping at the first type-like element: an address-form street name, a special type (also
    // tried one word earlier), or a stand-alone or in-line type. Stand-alone wins when it is at
    // least as long as the in-line match.
    if (!addressFormat.streetTypeTableIsEmpty())
    {
      for (int j = (addressFormat.streetTypeFollowsBaseName() ? words.length - 1 : 0);
           (addressFormat.streetTypeFollowsBaseName() ? j >= 0 : j < words.length);
           j = (addressFormat.streetTypeFollowsBaseName() ? --j : ++j))
      {
        if ((len = addressFormat.matchStreetNameInAddForm(words, j)) > 0)
        {
          streetNameInAddForm = true;
        }
        else if ((len = addressFormat.matchSpecialStreetType(words, j)) > 0)
        {
          matchSpecialStreetType = true;
        }

        if (len <= 0)
        {
          if (j > 0)
          {
            if ((len = addressFormat.matchSpecialStreetType(words, j - 1)) > 0)
            {
              matchSpecialStreetType = true;
              j--;
            }
          }

          if (len <= 0)
          {
            int standAloneTypeLength = matchStandAloneStreetType(words, j);
            int inLineTypeLength = matchInLineStreetType(words, j);

            if ((standAloneTypeLength > 0) && (standAloneTypeLength >= inLineTypeLength))
            {
              // A stand-alone type on the prefix or suffix word leaves that word to the prefix or
              // suffix; it is used as the type below only if nothing else is found and it is not
              // the first word.
              if (j == streetPrefixIndex)
              {
                streetPrefixEquStreetType = true;
                len = -1; //  Not a street type token. No match.
              }
              else if (j == streetSuffixIndex)
              {
                streetSuffixEquStreetType = true;
                len = -1; //  Not a street type token. No match.
              }
              else
              {
                matchStandAloneStreetType = true;
                len = standAloneTypeLength;
              }
            }
            else if ((inLineTypeLength) > 0)
            {
              matchInLineStreetType = true;
              len = inLineTypeLength;
            }
          }
        }

        if (len > 0)
        {
          streetTypeIndex = j;
          streetTypeLength = len;

          // A prefix found after the type is treated as a suffix instead.
          if (streetTypeIndex < streetPrefixIndex)
          {
            // A prefix after the street type is treated as suffix
            streetSuffixIndex = streetPrefixIndex;
            streetPrefixIndex = -1;
          }

          break;
        }
      }
    }

    // Fallback to a prefix or suffix word that was also a type, provided it is not the first word.
    if ((streetTypeIndex < 0) && streetPrefixEquStreetType && (streetPrefixIndex > 0))
    {
      streetTypeIndex = streetPrefixIndex;
      streetPrefixIndex = -1;
    }
    else if ((streetTypeIndex < 0) && streetSuffixEquStreetType && (streetSuffixIndex > 0))
    {
      streetTypeIndex = streetSuffixIndex;
      streetSuffixIndex = -1;
    }

    // Search second unit
    secondUnitIndex = -1;

    // The second unit is searched only where the format puts it: from the type or suffix position
    // onward when it follows the street, else before the prefix and the type. When it follows,
    // finding none leaves the index at words.length, which later steps treat as lying after the
    // end.
    if (!addressFormat.secondUnitTableIsEmpty())
    {
      if (addressFormat.secondUnitFollowsStreetAddress())
      {
        secondUnitIndex = words.length;

        for (int i = Math.max(0,
                              Math.max(streetSuffixIndex, streetTypeIndex)); i < words.length;
             i++)
        {
          // Look at unit sequentially regardless of
          // literal / internal dictionaries.

          if ((secondUnitLength =
               addressFormat.matchSecondUnitInAddForm(words, i)) > 0)
          {
            secondUnitIndex = i;
            break;
          }
          else if (addressFormat.getSecUnit(words[i]) != null)
          {
            secondUnitIndex = i;
            break;
          }
        }
      }
      else
      {
        // Start from the start.

        secondUnitIndex = -1;
        int secondUnitBeginIndex = 0;
        int secondUnitEndIndex = words.length;

        if (streetPrefixIndex > -1) secondUnitEndIndex = streetPrefixIndex;

        if (streetTypeIndex > -1) secondUnitEndIndex = Math.min(secondUnitEndIndex, streetTypeIndex);

        for (int i = secondUnitBeginIndex; i < secondUnitEndIndex; i++)
        {
          // Look at unit sequentially regardless of
          // literal / internal dictionaries.

          if ((secondUnitLength = addressFormat.matchSecondUnitInAddForm(words, i)) > 0)
          {
            secondUnitIndex = i;
            break;
          }
          else if (addressFormat.getSecUnit(words[i]) != null)
          {
            secondUnitIndex = i;
            break;
          }
        }
      }
    }

    // The house-number window depends on the type and unit just found; matchHouseNumber gives the
    // matched word count.
    int houseNumberIndex = findHouseNumber(words, streetTypeIndex, secondUnitIndex, secondUnitLength);
    int houseNumberLength = addressFormat.matchHouseNumber(words, houseNumberIndex);

    // setStreet runs before prefix, suffix and house number are blanked, so street keeps the whole
    // raw span.
    setStreet(ga, words, houseNumberIndex, houseNumberLength, secondUnitIndex, secondUnitLength);

    // A prefix directly before the type stays in the words as part of the base name; otherwise it
    // is recorded in full and abbreviated form and blanked.
    if ((streetPrefixIndex != -1) && (streetTypeIndex != (streetPrefixIndex + 1)))
    {
      ga.fullStreetPrefix =
          addressFormat.getStreetPrefixName(words[streetPrefixIndex]);
      ga.streetPrefix = addressFormat.getStreetPrefixAbbr(words[streetPrefixIndex]);
      words[streetPrefixIndex] = "";
    }
    else if (streetTypeIndex == (streetPrefixIndex + 1))
    {
      streetPrefixIndex = -1;
    }

    // Only a suffix after the type is recorded; with no type, a type word just before the suffix
    // becomes the type.
    if ((streetSuffixIndex != -1) && (streetSuffixIndex > streetTypeIndex))
    {
      ga.fullStreetSuffix =
          addressFormat.getStreetSuffixName(words[streetSuffixIndex]);
      ga.streetSuffix = addressFormat.getStreetSuffixAbbr(words[streetSuffixIndex]);
      words[streetSuffixIndex] = "";

      if ((streetTypeIndex == -1 && getStreetType(words, streetSuffixIndex - 1) != null)) streetTypeIndex = streetSuffixIndex - 1;
    }
    else if (streetSuffixIndex > streetTypeIndex)
    {
      streetSuffixIndex = -1;
    }

    // From here suffixIndex is an end bound, so no suffix means words.length.
    if (streetSuffixIndex == -1)
    {
      streetSuffixIndex = words.length;
    }

    if (ga.baseName == null)
    {
      ga.baseName = "";
    }

    // Fill the house number
    if (houseNumberIndex > -1)
    {
      // House-number words are joined as fullHouseNumber, normalized into houseNumber and blanked
      // before the base name is cut.
      String str = "";

      for (int i = 0; i < houseNumberLength; i++)
      {
        str =
            new StringBuffer().append(str).append(" ").append(words[houseNumberIndex + i]).toString();
        words[houseNumberIndex + i] = "";
      }

      ga.fullHouseNumber = str.trim();
      ga.houseNumber = addressFormat.getHouseNumber(ga.fullHouseNumber);
    }

    // Fill the street type, and the base name
    setStreetTypeAndBaseName(ga, words, streetNameInAddForm, matchSpecialStreetType,
                             matchStandAloneStreetType, matchInLineStreetType, streetTypeIndex, streetTypeLength,
                             streetPrefixIndex,
                             streetSuffixIndex, secondUnitIndex, secondUnitLength, houseNumberIndex,
                             houseNumberLength);

    // The unit is taken only now, after base name and type were blanked, so blank slots stop it
    // from absorbing them; a non-null secUnit is kept.
    if ((ga.secUnit == null) && (secondUnitIndex >= 0))
      ga.secUnit = setSecondUnit(words, secondUnitIndex, secondUnitLength);

    ga.streetPrefix = (ga.streetPrefix == null) ? "" : ga.streetPrefix;
    ga.streetSuffix = (ga.streetSuffix == null) ? "" : ga.streetSuffix;
    ga.streetType = (ga.streetType == null) ? "" : ga.streetType;

    // Strip away any heading / trailing blank spaces if there is any
    if (ga.street != null)
    {
      ga.street = ga.street.trim();
    }

    if (ga.baseName != null)
    {
      ga.baseName = ga.baseName.trim();
    }

    // A street needs a base name or at least a prefix; otherwise street is cleared to null while
    // the other fields stay.
    if (stringIsNull(ga.baseName) && stringIsNull(ga.streetPrefix))
    {
      // Something must have gone wrong. Discard street field
      ga.street = null;
    }
  }

  /**
   *  parse a string of lines into tokens
   *  @param  lines - string of lines
   *  @return array of strings of tokens
   *
   */
  private String[][] getTokens(String[] lines)
  {
    // parse pairs row i of the result with input line i.
    return AddressTokenizer.getAddressTokens(lines, addressFormat);
  }

  /**
   * Parses an XML string into a DOM document, getting the bytes with the platform default charset;
   * on a parse error the location is logged and printed to standard output before the exception is
   * rethrown.
   */
  private XMLDocument parseString(String xmlString) throws IOException, SAXException
  {
    XMLDocument xmlDocument = null;
    DOMParser parser = new DOMParser();
    ByteArrayInputStream myBAI = new ByteArrayInputStream(xmlString.getBytes());

    parser.setValidationMode(0);

    try
    {
      parser.parse(myBAI);
      xmlDocument = parser.getDocument();
    }
    catch (SAXParseException se)
    {
      log.error(se);
      System.out.println(xmlError(se));
      throw se;
    }

    return xmlDocument;
  }

  /**
   * Formats the error's system id, line, column and message over three lines.
   */
  private String xmlError(SAXParseException exception)
  {
    int line = exception.getLineNumber();
    int column = exception.getColumnNumber();
    String systemId = exception.getSystemId();
    String err = exception.getMessage();

    return new StringBuffer().append("XML parse error in file ").append(systemId).append("\n").append("at line ").append(line).append(", character ").append(column).append("\n").append(err).toString();
  }
}

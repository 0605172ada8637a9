package oracle.spatial.geocoder.parser;

import oracle.spatial.geocoder.server.GeocoderException;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.NodeList;

/**
 * <p>Title: Format Expression  </p>
 *
 * <p>Description: general interface to specify settings for unit</p>
 *
 */

public class FormatExpression
{

  static final int MATCH_MAIN_UNIT    = 0;
  static final int MATCH_ADDON_UNIT   = 1;

  /**
   * All these arrays are parallel, with one slot per format element in profile order.
   */
  String[] format                   = null;		//the format defined in profile file
  String[][] exception             = null;

  /**
   * Inclusive zero-based positions in the format string, read from "effective" as "start-end",
   * e.g. "0-4". Test characters matched by format positions in this range are copied to the
   * result.
   */
  int[] effectiveStart         = null;
  int[] effectiveEnd           = null;

  /**
   * Without addon_effective the range is 0 to -1, so nothing is copied. An addon match then yields
   * an empty result unless addon_output is set.
   */
  int[] addonEffectiveStart    = null;
  int[] addonEffectiveEnd      = null;

  String[] outputFormat    = null;
  String[] addonOutputFormat    = null;

  /**
   * Largest word count over all formats; this bounds the token window tried by match and
   * matchAndReplace.
   */
  int maxLength	=	0;
 
  AddressFormat addressFormat = null;

  /**
   * create the expression from the format elements
   * @param formatElements NodeList
   * @param addressFormat AddressFormat
   */
  public FormatExpression(NodeList formatElements, AddressFormat addressFormat) throws GeocoderException
  {
	 if (formatElements.getLength() == 0)
     {
		 GeocoderException ge = new GeocoderException();
                 ge.description = "No format defined!";
		 throw ge;
	 }

	 this.addressFormat = addressFormat;

	 initialize(formatElements);
  }


  void initialize(NodeList elementList) throws GeocoderException
  {
	  format              = new String[elementList.getLength()];
      exception           = new String[elementList.getLength()][];
      effectiveStart      = new int[elementList.getLength()];
      effectiveEnd        = new int[elementList.getLength()];
      outputFormat        = new String[elementList.getLength()];
      addonEffectiveStart = new int[elementList.getLength()];
      addonEffectiveEnd   = new int[elementList.getLength()];
      addonOutputFormat   = new String[elementList.getLength()];
    
      for (int i=0; i<elementList.getLength(); i++)
      {
          XMLElement element = (XMLElement)elementList.item(i);

          // Check exception
          NodeList exceptionElements = element.getChildrenByTagName("exception");

          if (exceptionElements.getLength() > 0)
          {
              // A format match is rejected if any of these forms also matches.
              exception[i] = new String[exceptionElements.getLength()];

              for (int j=0; j<exceptionElements.getLength(); j++)
              {
                  XMLElement ee = (XMLElement)exceptionElements.item(j);
                  exception[i][j] = ee.getAttribute("form");
              }
          }

          // Get format
          format[i] = element.getAttribute("form");

          if (format[i] == null || format[i].trim().length() == 0)
          {
                  GeocoderException ge = new GeocoderException();
                  ge.description = "Empty postal code format String";
                  throw ge;
          }

          format[i] = format[i].trim();

          int curWordCount = getFormatWordCount(format[i]);

          if (curWordCount > maxLength)
              maxLength = curWordCount;

          outputFormat[i] = element.getAttribute("output");

          // Get effective
          String effective = element.getAttribute("effective");

          if (effective == null || effective.trim().length() == 0)
          {
              effectiveStart[i] = 0;
              // Without "effective", every format position counts, so all matched characters are
              // copied.
              effectiveEnd[i]   = (format[i]).length() - 1;
          }
          else
          {
              try
             {
                 // A value without '-' or with non-numeric parts raises GeocoderException.
                 effectiveStart[i] =
                                 Integer.parseInt(effective.substring(0, effective.indexOf("-")));
                 effectiveEnd[i] =
                                 Integer.parseInt(effective.substring(effective.indexOf("-") + 1,
                                         effective.length()));
             }
             catch (Exception exp)
             {
                 GeocoderException ge = new GeocoderException();
                 ge.description = "Invalid format.";
                 throw ge;
             }
          }
          
         //**Start look for addon unit
 
          // Get addon output
          addonOutputFormat[i] = element.getAttribute("addon_output");

          // Get addon effective
          String addonEffective = element.getAttribute("addon_effective");

          if (addonEffective == null || addonEffective.trim().length() == 0)
          {
              addonEffectiveStart[i] = 0;
              addonEffectiveEnd[i]   = -1;
          }
          else
          {
              try
             {
                 addonEffectiveStart[i] =
                                 Integer.parseInt(addonEffective.substring(0, addonEffective.indexOf("-")));
                 addonEffectiveEnd[i] =
                                 Integer.parseInt(addonEffective.substring(addonEffective.indexOf("-") + 1,
                                         addonEffective.length()));
             }
             catch (Exception exp)
             {
                 GeocoderException ge = new GeocoderException();
                 ge.description = "Invalid format.";
                 throw ge;
             }
          }
          
          //**End look for addon unit

     }

  }


  /**
   * match and replace original content with output
   * @param input String[]
   * @param start int
   * @return int, -1 if not matched
   */
  public int matchAndReplace(String[] input, int start)
  {
      if (format == null || input == null || input.length == 0 || start >= input.length)
          return -1;

      // The longest window is tried first, so the match covering the most tokens wins; windows are
      // clipped at the array end. E.g. with maxLength 2 and input 12345, 6789, X from start 0,
      // "12345 6789" is tried before "12345".
      for (int i=maxLength-1; i>=0; i--)
      {
	  	  String test = "";
          int termCounter = 0;

          for (int j=start; j<start+i+1 && j<input.length; j++)
          {
			  test = test + " " + input[j];
              termCounter++;
          }

          String testOut = null;

	  	  // A window made only of blanked tokens is never matched.
	  	  if (test.trim().length() <= 0)
              testOut = null;
		  else
              testOut = getMatchedOutput(test.trim());

          if (testOut != null) // Find a match
         {
			  //Set the first String to the output, and the rest to ""
	          input[start] = testOut;

			  // Later tokens are set to "" rather than removed, so the caller's indices stay
			  // valid. The return value is the number of tokens consumed.
			  for (int k=start+1; k<start+i+1 && k<input.length; k++)
                  input[k] = "";

		  return termCounter;
          }
      }
	  return -1;
  }

  /**
   * match and NO-replace original content
   * @param input String[]
   * @param start int
   * @return int, -1 if not matched
   */
  public int match(String[] input, int start)
  {
      if ((format == null) || (input == null) || (input.length == 0) || (start >= input.length))
    	  return -1;

      // Unlike matchAndReplace, this never modifies the array.
      for (int i=Math.min(maxLength, input.length - start)-1; i>=0; i--)
      {
          String test = "";
          int    termCounter = 0;

          for (int j=start; j<start+i+1 && j<input.length; j++)
         {
             test = test + " " + input[j];
             termCounter +=1;
         }

         String testOut = null;

         if (test.trim().length() > 0)
             testOut = getMatchedOutput(test.trim());

         if (testOut != null) // Find a match
         {
		     return termCounter;
         }
   	}

   	return -1;
  }

  /**
   * Match a given formated String, return null if nothing matched
   * @param test String
   * @return String, matched output
   */
  public String getMatchedOutput(String test)
  {
      return getMatchedUnit(test, MATCH_MAIN_UNIT);
  }

   /**
   * Match a given formated String, return null if nothing matched
   * @param test String
   * @return String, matched addon_output
   */
  public String getMatchedAddonOutput(String test)
  {
      return getMatchedUnit(test, MATCH_ADDON_UNIT);
  }
  
  public String getMatchedUnit(String test, int which)
  {
  	String res = null;

        if ((format == null) || (test == null) || (test.trim().length() == 0))
          return null;

        // The first format in profile order with a non-empty result and no matching exception
        // wins. An empty result counts as no match.
        for (int k = 0; k < format.length; k++)
        {
          int startIdx = 0, endIdx = 0;
          String outForm = null;
          
          // any option other than MATCH_MAIN_UNIT selects the addon unit settings
          switch(which)
          {
              case MATCH_MAIN_UNIT:
                startIdx = effectiveStart[k];
                endIdx = effectiveEnd[k];
                outForm = outputFormat[k];
                break;
                
              case MATCH_ADDON_UNIT:
              default:
                startIdx = addonEffectiveStart[k];
                endIdx = addonEffectiveEnd[k];
                outForm = addonOutputFormat[k];
                break;
          }

          //start the matching...

          res = getMatchWithFormat(format[k], test, startIdx, endIdx, outForm);

          if (res != null && res.length() > 0)
          {
              if (exception[k] == null)
                  return res;
              else
              {
                  // the match only counts if none of the exception forms matches
                  int counter = 0;
                  // Exceptions are tested with range 0-1 and no output rule; only whether they
                  // match matters.
                  for (; counter < exception[k].length &&
                         getMatchWithFormat(
                             exception[k][counter], test, 0, 1, null) == null; counter++)
                  ;

                  if (counter >= exception[k].length)
                  {
                      return res;
                  }
                  else
                      continue;
              }
          }
          else
          {
              continue;
          }
          
        }

   	    return null;
  }

  /**
   * Match the test String and formatString, return matched String if succeeded,
   * otherwise NULL, testString MUST be trimmed
   */
  private String getMatchWithFormat(String formatString, String testString, int effStart, int effEnd, String outputRule)
  {
    // Format language: '0' is a digit, '1' a letter, '2' a letter or digit, '3' any non-whitespace
    // character. A '*' after one of these allows more of the same type. "$[ST]", "$[SU]" and
    // "$[PB]" match a keyword, and any other character must match literally. The whole test string
    // must be consumed, e.g. "0* 1*" matches "123 MAIN" but not "123 MAIN 5".
    StringBuffer    matchedBuf = new StringBuffer(100);

    boolean oneOrMoreFlag = false;	// '*' flag, -- one or more char of same type
    boolean digitFlag = false;	// '0' flag, -- digit
    boolean letterFlag = false;	// '1' flag, -- real letters
    boolean digitOrLetterFlag = false; // '2' flag, digits or letters, ALPHANUM in SQL
    boolean nonWhitespaceFlag = false; // '3' flag, any non-whitespace char

    int testIndex = 0;
    int formatIndex = 0;

    String matchedString = null; // keyword matched by $[XX], replaces $[XX] in the output rule

    // The +1 keeps the loop running in repetition mode after the last format character has been
    // read.
    while (testIndex < testString.length() && formatIndex < formatString.length() + 1)
    {

      if (oneOrMoreFlag == false)
      {
        if (formatIndex == formatString.length())
          break;

        char currentFormatChar = formatString.charAt(formatIndex++);

        if (currentFormatChar == '0') // digits
        {
          oneOrMoreFlag = false;
          digitFlag = true;
          letterFlag = false;
          digitOrLetterFlag = false;
          nonWhitespaceFlag = false;

          if (Character.isDigit(testString.charAt(testIndex)))
            ; // current test char and current format char matched
          else
            break;
        }
        else if (currentFormatChar == '1') // letters
        {
          oneOrMoreFlag = false;
          digitFlag = false;
          letterFlag = true;
          digitOrLetterFlag = false;
          nonWhitespaceFlag = false;

          if (Character.isLetter(testString.charAt(testIndex)))
            ; // current test char and current format char matched
          else
            break;
        }
        else if (currentFormatChar == '2') // letters or digit
        {
          oneOrMoreFlag = false;
          digitFlag = false;
          letterFlag = false;
          digitOrLetterFlag = true;
          nonWhitespaceFlag = false;

          if (Character.isLetterOrDigit(testString.charAt(testIndex)))
            ; // current test char and current format char matched
          else
            break;
        }
        else if (currentFormatChar == '3') // non-whitespace char
        {
          oneOrMoreFlag = false;
          digitFlag = false;
          letterFlag = false;
          digitOrLetterFlag = false;
          nonWhitespaceFlag = true;

          if (Character.isWhitespace(testString.charAt(testIndex)))
            break;
        }
        else if (testIndex > 0 && // don't care the first char, must at least be otherwise
                 currentFormatChar == '*' && (
                 digitFlag == true||letterFlag == true || digitOrLetterFlag == true || nonWhitespaceFlag == true)) // '*' after a type char
        {
          oneOrMoreFlag = true;

          // the type flags are not reset here
          if (digitFlag == true)
            oneOrMoreFlag = Character.isDigit(testString.charAt(testIndex));
          else if (letterFlag == true)
            oneOrMoreFlag = Character.isLetter(testString.charAt(testIndex));
          else if (digitOrLetterFlag == true)
            oneOrMoreFlag = Character.isLetterOrDigit(testString.charAt(testIndex));
          else if (nonWhitespaceFlag == true)
            oneOrMoreFlag = ( !Character.isWhitespace(testString.charAt(testIndex)));

          // If the current test character is not of that type, the '*' consumes nothing, so the
          // type character alone satisfies "X*". A trailing '*' then fails because test characters
          // remain.
          if (oneOrMoreFlag == true)
            ;
          else
          {
            if (formatIndex == formatString.length()) // tail follow *
              break;

            oneOrMoreFlag = false;
            continue;
          }
        }
        else if (currentFormatChar == '$') // keyword match: $[ST], $[SU] or $[PB]
        {
            boolean matched = false;

            boolean matchST = false;
            boolean matchSU = false;
            boolean matchPB = false;

            if(formatString.substring(formatIndex).startsWith("[ST]"))
            {
                formatIndex += 4;

                matchST = true;
            }
            else if(formatString.substring(formatIndex).startsWith("[SU]"))
            {
                formatIndex += 4;

                matchSU = true;
            }
            else if(formatString.substring(formatIndex).startsWith("[PB]"))
            {
                formatIndex += 4;

                matchPB = true;
            }

            // longer substrings are checked before shorter ones
            int end = testString.length();
            // Candidates run from testIndex to the end of the test, then to each earlier space, so
            // the longest keyword phrase is tried first; e.g. "APT 4B" is tried, then "APT".
            while (end > testIndex )
            {
                String outStr = null;

                if (matchST)
                    outStr = addressFormat.getStandAloneStreetType(testString.substring(testIndex, end));
                else if (matchSU)
                    outStr = addressFormat.getSecUnit(testString.substring(testIndex, end));
                else if (matchPB)
                    outStr = addressFormat.getPoBoxKeyword(testString.substring(testIndex, end));
                else
                    break;

                if (outStr != null)
                {
                    testIndex = end;
                    matched = true;

                    // Only the last keyword matched is kept for substitution into the output rule.
                    matchedString = outStr;

                    if (outputRule == null || outputRule.length() == 0)
                    {
                      //the case here would be the implementation for getMatchedOutput
                      matchedBuf.append(outStr);
                    }

                    break;
                }

                end = testString.lastIndexOf(" ", end-1);
                if (end < 0)
                    break;
                else if (end <= testIndex)
                    break;
            }

            // An unknown tag after '$', or no keyword found, fails the whole match.
            if (!matched)
                break;


            continue;
        }
        else // literal char, must match exactly
        {
          oneOrMoreFlag = false;
          digitFlag = false;
          letterFlag = false;
          digitOrLetterFlag = false;
          nonWhitespaceFlag = false;

          if (testString.charAt(testIndex) != currentFormatChar)
            break;
        }
      }
      else // Current is in "one or more" mode
      {
        // Repetition is greedy and never gives characters back. On a type change it drops back to
        // normal mode and re-reads the same test character against the next format character.
        if (digitFlag == true) // numeric stuff
        {
          if (Character.isDigit(testString.charAt(testIndex)))
            ;
          else // end now, back to normal mode
          {
            oneOrMoreFlag = false;
            digitFlag = false;
            continue; // try again in non-one-or-more mode
          }
        }
        else if (letterFlag == true) // letter stuff
        {
          if (Character.isLetter(testString.charAt(testIndex)))
            ;
          else // end now, back to normal mode
          {
            oneOrMoreFlag = false;
            letterFlag = false;
            continue; // try again in non-one-or-more mode
          }
        }
        else if (digitOrLetterFlag == true) // letter or digit stuff
        {
          if (Character.isLetterOrDigit(testString.charAt(testIndex)))
            ;
          else // end now, back to normal mode
          {
            oneOrMoreFlag = false;
            digitOrLetterFlag = false;
            continue; // try again in non-one-or-more mode
          }
        }
        else if (nonWhitespaceFlag == true) // non-whitespace stuff
        {
          if (Character.isWhitespace(testString.charAt(testIndex)))
          {
            oneOrMoreFlag = false;
            nonWhitespaceFlag = false;
            continue; // try again in non-one-or-more mode
          }
          ;
        }
      }

      // formatIndex is one past the format character just used, so this copies when that position
      // lies in effStart..effEnd. Characters matched by a '*' count at the position of the '*';
      // keyword characters never pass through here.
      if (formatIndex > effStart && formatIndex <= effEnd+1)
        matchedBuf.append(testString.charAt(testIndex)); // only when format char not exceed effetive end

      testIndex++;
    }

    // A trailing '*' that was never read still counts as a complete match, e.g. "1*" against "A".
    if ( (testIndex == testString.length()) &&
          ( (formatIndex == formatString.length()) ||
            (formatIndex == formatString.length() - 1 && formatString.charAt(formatIndex) == '*')
          )) // test end, pattern end with only one *, MATCHED!
    {
      String result = new String(matchedBuf);

      if (outputRule== null || outputRule.trim().length() <= 0) // NO OUTPUT FORMAT
        return result;
      else
      {
        // last, change $ to result here
        int dollarPos = outputRule.indexOf('$');

        // A rule without '$' is returned verbatim, so the output is a fixed string.
        if (dollarPos < 0) // no $ in the output rule
          return outputRule;

        String output = outputRule;

        while(dollarPos >= 0)
        {
          // "$[..]" in the rule is replaced by the matched keyword's output, and a bare "$" by the
          // copied characters; e.g. rule "PO BOX $" with copied "123" gives "PO BOX 123".
          if(matchedString != null && output.length() > dollarPos+1 && output.charAt(dollarPos+1) == '[')
          {
            int rightPBPos = output.indexOf(']', dollarPos+1);
            output = output.substring(0, dollarPos) + matchedString + output.substring(rightPBPos+1);
          }
          else
            output = output.substring(0, dollarPos) + result + output.substring(dollarPos+1);

          dollarPos = output.indexOf('$');
        }

        return output;
      }
    }
    else // not fully matched
      return null;

  }

  /**
   * return the total words of this format
   * @return int
   */
  public int getMaxFormatLength()
  {

      return maxLength;
  }

  /**
   * return how many words there are in the String
   */
  private int getFormatWordCount(String formatString)
  {
      if (formatString == null || formatString.trim().length() == 0)
          return 0;

      // Counts spaces plus one, then adds each keyword tag's maximum keyword length so a
      // multi-word keyword fits in the window. E.g. "$[ST] 0*" counts 2 plus the maximum street
      // type length.
      int count = 1;

      for (int i=0; i<formatString.length(); i++)
      {

              if (formatString.charAt(i) == ' ')
                  count++;
      }

      // Add the max keyword length for each $[XX]
      int dollarPos = formatString.indexOf("$");

      while (dollarPos >=0 && dollarPos < formatString.length())
      {
        int tempCount =  0;

        if (formatString.indexOf("$[ST]", dollarPos) == dollarPos)
           tempCount += addressFormat.getMaxLengthOfStreetType();
        else if (formatString.indexOf("$[SU]", dollarPos) == dollarPos)
           tempCount += addressFormat.getMaxLengthOfSecondUnitKeyword();
        else if (formatString.indexOf("$[PB]", dollarPos) == dollarPos)
           tempCount += addressFormat.getMaxLengthOfPoBoxKeyword();
        else
            break;

        dollarPos = formatString.indexOf("$", dollarPos + 5); // next $[XX]

        count += tempCount;
      }

      return count;
  }


  /**
   * return how many words there are in the String
   */
  public static int getWordCount(String test)
  {
     if (test == null || test.trim().length() == 0)
         return 0;

     // Every space counts separately, so "A  B" gives 3.
     int count = 1;

     for (int i=0; i<test.length(); i++)
     {
            if (test.charAt(i) == ' ')
               count++;
     }

     return count;
  }


}

/*
 * Splits each address line into uppercase word and separator tokens, one row per line, then moves
 * any run of tokens that the address format recognises as a country name into one extra last row.
 * A first pass tokenizes each line on its own. A second pass walks each row's runs between
 * separator tokens and asks AddressFormat.isCountryName about each run joined by spaces. Moved
 * tokens leave empty strings behind, so a row keeps its length and token positions.
 */
package oracle.spatial.geocoder.parser;

import java.util.Vector;

/**
 * <p>
 * Title: AddressTokenizer
 * </p>
 * <p>
 * Description:
 * </p>
 * AddressTokenizer is a helper class to put an address array into a 2-dimension
 * string array, where each line tokenized into separate single tokens.
 *
 */

public class AddressTokenizer
{
    /**
     * tokenize input String[] to String[][]
     * @param input String[]
     * @param addressFormat AddressFormat, supplies the unit separators and country names
     * @return String[][]
     */
    public static String[][] getAddressTokens(String[] input, AddressFormat addressFormat)
    {
        // Null or empty input yields null rather than an empty array, so callers must check before
        // indexing.
        if (input==null||input.length==0) return null;

        // There is one row more than the input lines; the last row is kept for the country tokens
        // and stays null when no run is recognised as a country.
        String[][] stkResult = new String[input.length+1][];

        String separators = addressFormat.getUnitSeperators();

        StringBuffer itemBuff = new StringBuffer();

        Vector buff = new Vector();

        for(int i=0; i<input.length; i++)
        {
           if (input[i] == null)
           {
               stkResult[i] = null;
           }
           else
           {
               buff.clear();
               // Uppercasing makes later comparisons case-insensitive; trim does not remove the
               // non-breaking space (160), which is handled below as whitespace.
               String line = input[i].toUpperCase().trim();

               boolean lastWasBreak = false; // previous char was a white space or a separator
               boolean currCharIsWhiteSpace = false;
               boolean currCharIsInSpString = false;

               // tokenize one line
               int tokenNum = 0;
               for(int j=0; j<line.length(); j++)
               {
                   char currCh = line.charAt(j);

                   if ((Character.isWhitespace(currCh))||(currCh) == 160)
                   {
                      currCharIsWhiteSpace = true;
                      currCharIsInSpString = false;
                   }
                   else if (separators.indexOf(currCh)>-1)
                   {
                      currCharIsWhiteSpace = false;
                      currCharIsInSpString = true;
                   }
                   else
                   {
                      currCharIsWhiteSpace = false;
                      currCharIsInSpString = false;
                   }

                   if (currCharIsWhiteSpace)
                      {
                          // Whitespace ends the current word, and a run of whitespace yields one
                          // token. Because lastWasBreak starts false, a leading non-breaking space
                          // emits an empty token.
                          if (lastWasBreak)
                          {
                            continue;
                          }
                          else // A white space just occured in the succession
                          {
                             lastWasBreak = true;
                             buff.add(tokenNum++, new String(itemBuff));
                             itemBuff.delete(0, itemBuff.length());
                             continue;
                          }
                      }

                  if (currCharIsInSpString)
                      {
                          // A separator right after whitespace, another separator or at the line
                          // start is dropped. Only a separator that follows a word becomes its own
                          // token: "ST," gives "ST" and ",".
                          if (lastWasBreak)
                          {
                            continue;
                          }
                          else
                          {
                             lastWasBreak = true;
                             if (itemBuff.length () < 1) continue;
                             buff.add(tokenNum++, new String(itemBuff));
                             buff.add(tokenNum++, currCh + "");
                             itemBuff.delete(0, itemBuff.length());
                             continue;
                          }
                      }
                      lastWasBreak = false;
                      itemBuff.append(currCh);
               }

               // Flush the last word, since no trailing break emitted it.
               if (itemBuff.length() > 0)
               {
                   buff.add(tokenNum++, new String(itemBuff));
                   itemBuff.delete(0, itemBuff.length());
               }

               // A line with no tokens gets a null row, the same as a null input line.
               if (buff.size() == 0)
               {
                   stkResult[i] = null;
               }
               else
               {
                   stkResult[i] = new String[buff.size()];
                   for (int k = 0; k < buff.size(); k++)
                   {
                      stkResult[i][k] = (String)buff.get(k);
                   }
               }
          }

       }

       if (stkResult != null)
       {

            for(int i=0;i<input.length;i++)
           {
               if (stkResult[i] == null) continue;

               int j=0;
               while (j<stkResult[i].length)
               {
                   // indexOf tests whether the token occurs inside the separator string, so single
                   // separator characters and also empty strings count as breaks between runs.
                   if (separators.indexOf(stkResult[i][j]) >= 0)
                   {
                       j++;
                       continue;
                   }
                   else
                   {
                           String term = "";

                           int k = j;

                           // Join the run of non-separator tokens j..k-1 with spaces, e.g. NEW,
                           // ZEALAND becomes "NEW ZEALAND". Only the whole run is tested, never
                           // part of it.
                           for (; k < stkResult[i].length &&
                                    separators.indexOf(stkResult[i][k]) < 0;
                                    k++)
                           {
                                  term = term + " " + stkResult[i][k] ;
                           }
                           if (addressFormat.isCountryName(term.trim()))
                           {
                                // The extra row receives the country's tokens in order.
                                stkResult[input.length] = new String[k - j];
                                // Moving the tokens advances j to k, so scanning resumes after the
                                // run; if several runs match, the last one overwrites the extra
                                // row.
                                for (int m = 0; j < k; j++, m++)
                                {
                                    stkResult[input.length][m] = stkResult[i][j];
                                    stkResult[i][j] = "";
                                }
                           }
                           else
                           j = k;
                   }
               }
        }
       }
      // For lines "12 Main St, Boston" and "USA", with "," a separator and USA a known country,
      // the rows are {12, MAIN, ST, ",", BOSTON}, {""} and {USA}.
      return stkResult;
    }

}

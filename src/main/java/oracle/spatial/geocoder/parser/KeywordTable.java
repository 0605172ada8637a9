package oracle.spatial.geocoder.parser;

import java.util.StringTokenizer;

/**
 * The rows of one profile section, e.g. a REGION_LIST row {"MA", "MASSACHUSETTS"} or a
 * STREET_TYPE_KEYWORD row {"F", "S", "ST", "STREET", "ST", "STR"}. A word is looked up among the
 * keyword columns of every row, ignoring case; the columns before the first keyword column hold
 * flags (position, separateness) and are never matched. Lookups return one column of the first
 * row that holds the word. A null table is an empty table.
 */
public class KeywordTable
{
  String[][] table = null;

  /** Index of the first column that holds keywords. */
  int firstKeywordColumn = 0;

  /**
   * A one-row table, e.g. the country row {"US", "USA", "UNITED STATES"}.
   */
  public KeywordTable(String[] row)
  {
    if (row != null)
      table = new String[][] { row };
  }

  /**
   * Every column holds keywords.
   */
  public KeywordTable(String[][] table)
  {
    this(table, 0);
  }

  /**
   * Columns from firstKeywordColumn on hold keywords; e.g. 3 for street type rows, whose columns
   * 0 to 2 are position, separateness and output name.
   */
  public KeywordTable(String[][] table, int firstKeywordColumn)
  {
    this.table = table;
    this.firstKeywordColumn = firstKeywordColumn;
  }

  /**
   * Returns column 0 of the row holding the word (the norm of the row, e.g. "MA" for
   * "MASSACHUSETTS"), or null.
   */
  public String getKeyword(String word)
  {
    return getKeyword(word, 0);
  }

  /**
   * Returns the given column of the row holding the word, e.g. column 0 (the position flag) of the
   * street type row holding "STR"; null when no row holds the word or the row is shorter.
   */
  public String getKeyword(String word, int column)
  {
    String[] row = findRow(word);

    if (row == null || column < 0 || column >= row.length)
      return null;

    return row[column];
  }

  /**
   * Returns column i of the first row, e.g. 0, 1 and 2 give the two-letter code, the three-letter
   * code and the name of the country row.
   */
  public String getKeyword(int i)
  {
    if (isEmpty() || i < 0 || i >= table[0].length)
      return null;

    return table[0][i];
  }

  public boolean isEmpty()
  {
    return (table == null || table.length == 0);
  }

  public String[][] getTable()
  {
    return table;
  }

  /**
   * Returns the largest number of words in a keyword, e.g. 2 when "NEW YORK" is the longest;
   * callers join that many words at most before a lookup. 0 for an empty table.
   */
  public int getMaxLengthOfKeyword()
  {
    int max = 0;

    for (int i = 0; table != null && i < table.length; i++)
    {
      for (int j = firstKeywordColumn; j < table[i].length; j++)
      {
        int count = new StringTokenizer(table[i][j], " ").countTokens();

        if (count > max)
          max = count;
      }
    }

    return max;
  }

  private String[] findRow(String word)
  {
    if (word == null || table == null)
      return null;

    for (int i = 0; i < table.length; i++)
    {
      for (int j = firstKeywordColumn; j < table[i].length; j++)
      {
        if (word.equalsIgnoreCase(table[i][j]))
          return table[i];
      }
    }

    return null;
  }
}

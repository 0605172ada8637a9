package oracle.spatial.geocoder.server;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import oracle.spatial.geocoder.util.Logger;

/**
 * Cache of all postal codes of a country.
 */
public class PostalCodeCache {
private static Logger log = Logger.getLogger("oracle.spatial.geocoder.server.PostalCodeCache");

  // Number of rows in the postal code table.
  int cacheSize = 0;

   // Indicate whether the cache is up to date.
  boolean isValid = true;

  // Array of postal codes in the postal code table.
  PostalCode[] postalCodeArray = null;

  // Back pointer to country profile.
CountryProfile countryProfile = null;

/**
 * Create in-memory cache for a PostalCode table.
 *
 * @param   connection  Database connection.
 * @param   countryProfile  the country profile.
 */
public PostalCodeCache(Connection connection, CountryProfile countryProfile) {
  Statement statement = null;
  ResultSet resultSet = null;
  this.countryProfile = countryProfile;
  String sql = (new StringBuffer()).append("select count(1) from ").
          append(countryProfile.getPostalCodeTableName()).
          append(" WHERE postal_code is not null and COUNTRY_CODE_2 = ").append("'").
          append(countryProfile.getCountryCode2()).append("'").toString();

  try {
    statement = connection.createStatement();
    resultSet = statement.executeQuery(sql);

    if (resultSet.next()) {
      cacheSize = resultSet.getInt(1);
    }

  } catch (SQLException ex) {
    ex.printStackTrace();
    log.error(ex);
    isValid = false;
  } finally {
    if (resultSet != null) {
    try {
        resultSet.close();
       } catch (Exception ex2) {
       log.error(ex2);
       }
     }
  if (statement != null) {
      try {
             statement.close();
      } catch (Exception ex3) {
               log.error(ex3);
      }
   }
  }

    loadPostalCode(connection);
}

   void loadPostalCode(Connection connection) {
    // Nothing to do if the cache is empty.
    if (cacheSize <= 0) {
      return;
    }
    postalCodeArray = new PostalCode[cacheSize];

    Statement statement = null;
    ResultSet resultSet = null;
    String sql = (new StringBuffer()).append("select * from ").
            append(countryProfile.getPostalCodeTableName()).
            append(" WHERE postal_code is not null and COUNTRY_CODE_2 = ").
            append("'").append(countryProfile.getCountryCode2()).append("'").
            append(" order by postal_code, lang_code").toString();
    try {
      statement = connection.createStatement();
      resultSet = statement.executeQuery(sql);
      int count = 0;
      PostalCode pc = null;
      while (resultSet.next()) {
        pc = new PostalCode(
            resultSet.getString(1),//postal_code
            resultSet.getString(2),//settlement_name
            resultSet.getString(3),//municipality_name
            resultSet.getString(4),//region_name
            resultSet.getString(5),//lang_code

            resultSet.getInt(6),//settlement_id
            resultSet.getInt(7),//municipality_id
            resultSet.getInt(8), //region_id

            resultSet.getDouble(9), //center_longitude
            resultSet.getDouble(10), //center_latitude
            resultSet.getInt(11),//road_segment_id
            resultSet.getString(12), //country_code_2
            resultSet.getInt(13) //dca
            );
        pc.countryProfile = countryProfile;
        postalCodeArray[count]=pc;
        count++;
      }
    } catch (SQLException ex) {
      ex.printStackTrace();
      log.error(ex);
      cacheSize = 0;
      isValid = false;
    } finally {
      if (resultSet != null) {
        try {
          resultSet.close();
        } catch (Exception ex1) {
          log.error(ex1);
        }
      }
      if (statement != null) {
        try {
          statement.close();
        } catch (Exception ex2) {
          log.error(ex2);
        }
      }
   }
  }
  /**
   * Returns the cached entries of a postal code, preferring the given
   * language, then the primary language of the country, then any language.
   */
 public ArrayList getPostalCode(String postalCode,
                               String languageCode) {
   if (cacheSize <= 0 || postalCode == null) {
     return null;
    }
    int begin = 0;
    int end =cacheSize - 1;

    boolean found  = false;
    int targetId = (begin+end)/2;
    int value = 0;
    ArrayList list = new ArrayList(1);
    value = postalCodeArray[begin].postalCode.compareTo(postalCode);
    if (value >0) {
       return null;
     }
     if (value == 0) {
       found = true;
       targetId = begin;
     }

     //look at last record.
     value = postalCodeArray[end].postalCode.compareTo(postalCode);
     if (value <0) {
        return null;
      }
      if (value == 0){
        found = true;
        targetId = end;
      }

   while (!found && begin < end-1){
     targetId = (begin+end)/2;
     value = postalCodeArray[targetId].postalCode.compareTo(postalCode);
     if (value == 0 ) {
        found = true;
        break;
     }
     if (value > 0) {
       end = targetId;
     } else {
       begin =   targetId;
     }
   }
   if (!found) return null;
     //got target Id
     //step backward
     PostalCode tempResCode = null;
     // rows of other languages are skipped, not taken as the end of the postal code
     for (int i = targetId; i>=0; i--) {
       tempResCode = postalCodeArray[i];
       if (!tempResCode.postalCode.equals(postalCode) ) {
         break;
       } else {
         if (!tempResCode.languageCode.equals(languageCode)) {
           continue;
         } else {
         this.addToResult(list, tempResCode);
         }
       }
     }

     //step forward
     for (int i = targetId+1; i<cacheSize; i++) {
       tempResCode = postalCodeArray[i];
       if (!tempResCode.postalCode.equals(postalCode)) {
         break;
       }
       if (tempResCode.languageCode.equals(languageCode))
         this.addToResult(list, tempResCode);
     }
     if (list.size() >0) {
       return list;
     }
     //no postal code in the requested language, try the primary language
     for (int i = targetId; i>=0; i--) {
       tempResCode = postalCodeArray[i];
       if (!tempResCode.postalCode.equals(postalCode) ) {
         break;
       } else {
         if (!tempResCode.languageCode.equals(
             countryProfile.getPrimaryLangCode())) {
           continue;
         } else {
         this.addToResult(list, tempResCode);
         }
       }
     }

     //step forward
     for (int i = targetId+1; i<cacheSize; i++)
     {
       tempResCode = postalCodeArray[i];
       if (!tempResCode.postalCode.equals(postalCode)) {
         break;
       }
       if (tempResCode.languageCode.equals(countryProfile.getPrimaryLangCode()))
         this.addToResult(list, tempResCode);
     }
     if (list.size() >0) {
       return list;
     }

     //step backward, any language
     for (int i = targetId; i>=0; i--) {
       tempResCode = postalCodeArray[i];
       if (!tempResCode.postalCode.equals(postalCode) ) {
         break;
       }
       this.addToResult(list, tempResCode);
      }

      //step forward, any language
      for (int i = targetId+1; i<cacheSize; i++) {
        tempResCode = postalCodeArray[i];
        if (!tempResCode.postalCode.equals(postalCode)) {
           break;
         }
         this.addToResult(list, tempResCode);
      }
      return list;
  }

  /**
   * Indicate if cache needs to be refreshed.
   *
   * @return   True if the cache is up to date,
   *           False if it is not up to date and needs to be reloaded.
   * @see      AdminAreaCache
   */
  public boolean isValid() {
    return isValid;
  }


  public static void addToResult(ArrayList result, PostalCode a) {
    PostalCode p2 = null;
    for (int j =0; j< result.size(); j++) {
      p2 = (PostalCode)result.get(j);
      if (p2.municipalityId == a.municipalityId &&
          p2.settlementId == a.settlementId &&
          p2.regionId == a.regionId) {
          return;
      }
    }
    result.add(a);
  }
}

/*
 * Checked exception for profile validation errors. Besides the plain and message-only forms, one
 * constructor wraps the message, line number, previous line and current line in a starred block.
 */
package oracle.spatial.geocoder.parser;

public class ProfileValidatorException extends java.lang.Exception
{
  public ProfileValidatorException()
  {
    super();
  }

  public ProfileValidatorException(String s)
  {
    super(s);
  }  

  public ProfileValidatorException(String message, int lineNumber,
                                   String previousLine, String currentLine)
  {
    super( "\n*****\n" + message + "\n" +
             "Line " + lineNumber + "\n" +
             "Previous line = " + previousLine + "\n" +
             "Current line = " + currentLine + "\n*****\n" ); 

  }  
}

package com.brimevio.valor;

/**
 * Static string helpers for display text.
 */
public class TextFormatting {
	/**
	 * Handles adding in commas for numbers above 999; no more than that.
	 * 
	 * @param textToAdd - String value of the number to handle 
	 * @return - The correctly formatted String 
	 */
	public static String addCommaForThousands(String textToAdd)
	{
		String returnString;
		
		if(textToAdd != null)
		{
			int oldStrLength = textToAdd.length();
			if(oldStrLength >= 4)
			{
				// The integer division runs before ceil, so one comma is added per full group
				// after the first digit; 7 characters give 2 commas and 9 in all.
				int newStrLength = oldStrLength + (int) Math.ceil((oldStrLength -1) / 3); // char array size
				char[] stringarray = new char[newStrLength];
				int stringIndexModifier = 0;
				// Decides where the first comma falls: length 4 gives 2, so the comma follows the
				// first digit ("1,234"); length 6 gives 3, so "123,456".
				int commaOffset = 3 - oldStrLength % 3;
				
				for(int i = 0; i <oldStrLength; i++)
		        {
		            if((i + commaOffset) % 3 == 0 && i != 0 )
		            {
		            	stringarray[i + stringIndexModifier++] = ',';
		            }
		            stringarray[i + stringIndexModifier] = textToAdd.charAt(i);
		        }
				String fixedString = new String(stringarray);
				returnString = fixedString;
			}
			else
				returnString = textToAdd;
		}
		else
		{
			// A null input yields an empty string.
			returnString = "";
		}	
		return returnString;
	}
	

	// truncates String to maxCharacters characters, ending in "..."
	public static String truncateString(String toTruncate, int maxCharacters)
	{
		// The result has exactly maxCharacters characters, such as ("abcdefgh", 6) giving
		// "abc...". Longer input needs maxCharacters of at least 3, or substring throws.
		if (toTruncate.length() > maxCharacters)
		{
			toTruncate = toTruncate.substring(0, maxCharacters-3) + "...";
		}
		return toTruncate;
	}
	
	public static String camelToUnderscore(String camel)
	{
		// Splits before an uppercase letter and at letter/non-letter boundaries; "parseHTMLString"
		// gives "parse_HTML_String" with case unchanged.
		String pattern = String.format("%s|%s|%s", "(?<=[A-Z])(?=[A-Z][a-z])",
			       "(?<=[^A-Z])(?=[A-Z])", "(?<=[A-Za-z])(?=[^A-Za-z])");
		return camel.replaceAll(pattern, "_");
	}
}

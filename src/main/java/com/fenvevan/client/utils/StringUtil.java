/*
 * Static string helpers for placeholder substitution, literal replacement, splitting on one
 * character, character-class tests, padding and percent-encoding. FileUtils relies on split and
 * isNullOrEmpty for its file-name checks, and urlEncode is stringEncode with a fixed separator
 * set.
 */
package com.fenvevan.client.utils;

/**
 * A set of string manipulation functions that can extend, but should not overlap, the functionality already available through java.lang.String
 */
public class StringUtil {    
    public static final String CHARSET_LATIN1 = "ISO-8859-1";
    public static final String CHARSET_UTF8 = "UTF-8";

    /**
     * A null or empty replacement returns src unchanged, placeholders included, whereas the array
     * form returns an empty string for a null array.
     */
    public static String format( String src, String replacement ) {
        return isNullOrEmpty( replacement ) ? src : format( src, new String[] { replacement } );
    }

    /**
     * Replaces all occurances of the string {n} where n is the index (base-0) with elements defined by the array of replacements.
     * @param src       the source string
     * @param replacement   the values to insert
     * @return  the string with all occurances of {n} replaced
     */
    public static String format( String src, String[] replacement ) {
        if ( src == null || replacement == null ) {
            return "";
        }

        StringBuffer sb = new StringBuffer( src );
        int index = 0;
        int start = 0;
        int end = 0;

        // Scan the whole string for {n} placeholders
        int pos = 0;
        while ( pos < sb.length() ) {
            boolean indexValid = false;

            if ( sb.charAt( pos ) == '{' ) {
                int scan = pos + 1;

                try {
                    // Find the end indicator '}'
                    StringBuffer valid = new StringBuffer();
                    // Collects characters up to the next '}'; an unclosed '{' runs off the end,
                    // and the exception that follows leaves the text as it is.
                    while ( sb.charAt( scan ) != '}' ) {
                        valid.append( sb.charAt( scan++ ) );
                    }

                    // Non-numeric content such as "{name}" fails to parse and is left in place.
                    index = Integer.parseInt( String.valueOf( valid.toString() ) );
                    end = valid.length() + pos + 1;

                    // Limit our search to valid ranges
                    if ( end >= sb.length() - 1 ) {
                        end = sb.length() - 1;
                    }

                    // Placeholders whose index is outside the array stay in the text, e.g. "{2}"
                    // with two replacements.
                    if ( sb.charAt( end ) == '}' && index >= 0 && index <= replacement.length - 1 ) {
                        indexValid = true;
                    } else {
                        indexValid = false;
                    }
                    start = pos;
                } catch ( Exception e ) {
                    indexValid = false;
                    start = pos;
                }
            }

            // If we have a valid index - replace the value
            if ( indexValid ) {
                // Worked case: "a{0}b" with {"X"}. At pos 1 the digit "0" gives end 3, those three
                // characters are replaced, and pos moves to 2, just past "X", so inserted text is
                // never rescanned for placeholders.
                String insert = replacement[index];
                sb.delete( start, end + 1 );
                sb.insert( start, insert );
                // Move the pointer on as far as the replacement
                pos += insert.length();
                continue;
            }

            pos++;
        }

        return sb.toString();
    }

    public static String getClassName( Object obj ) {
        String className = obj.getClass().getName();
        int pos = className.lastIndexOf( '.' );

        // Keeps the full name when there is no dot or when the dot is the last character.
        if ( pos >= 0 && pos < className.length() - 1 ) {
            className = className.substring( pos + 1, className.length() );
        }

        return className;
    }

    /**
     * An empty string counts as alphabetic.
     */
    public static boolean isAsciiAlpha( String str ) {
        char[] chs = str.toCharArray();

        for ( int index = 0; index < chs.length; index++ ) {
            if ( (chs[index] > 0 && chs[index] < 'A') || (chs[index] > 'Z' && chs[index] < 'a') || (chs[index] > 'z') ) {
                return false;
            }
        }

        return true;
    }

    public static boolean isDigit(char ch) {
        return (ch >= '0') && (ch <= '9');
    }

    /**
     * An empty string returns true; a null one throws NullPointerException.
     */
    public static boolean isDigits(String str) 
    {
        for ( int index = 0; index < str.length(); index++ ) 
        {
            if ( !isDigit( str.charAt( index ) ) ) 
            {
                return false;
            }
        }

        return true;
    }

    public static boolean isHexDigit( char ch ) {
        return isDigit( ch ) || (ch >= 'A') && (ch <= 'F') || (ch >= 'a') && (ch <= 'f');
    }

    public static final boolean isNullOrEmpty( String value ) {
        return value == null || value.length() == 0;
    }

    public static final boolean isNullOrWhiteSpace( String value ) {
        return isNullOrEmpty( value ) || value.trim().length() == 0;
    }

    /**
     * Left-pads up to total characters: pad("7", 3, '0') gives "007"; a value already at least
     * total long comes back unchanged.
     */
    public static final String pad( String value, int total, char padChar ) {
        StringBuffer sb = new StringBuffer( value );
        for ( int pos = value.length(); pos < total; pos++ ) {
            sb.insert( 0, padChar );
        }

        return sb.toString();
    }

    /**
     * Any failure, including null or non-decimal text, yields defaultValue.
     */
    public static int parseInt( String value, int defaultValue ) {
        try {
            return Integer.parseInt( value, 10 );
        } catch ( Exception e ) {
            return defaultValue;
        }
    }

    /**
     * Searches from offset to the end for nextChar anywhere, not only at offset; an offset at or
     * past the end returns false.
     */
    public static boolean peek( String stream, int offset, char nextChar ) {
        if ( offset < stream.length() ) {
            for ( int pos = offset; pos < stream.length(); pos++ ) {
                char check = stream.charAt( pos );
                if ( check == nextChar ) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Checks only the character at offset and leaves the string as it is.
     */
    public static boolean peekAndRemove( String stream, int offset, char nextChar ) {
        if ( offset < stream.length() && stream.charAt( offset ) == nextChar ) {
            return true;
        }

        return false;
    }

    /**
     * Replaces every non-overlapping occurrence of seq1 literally, left to right: replace("a-b-c",
     * "-", "+") gives "a+b+c".
     */
    public static String replace( String candidate, String seq1, String seq2 ) {
        StringBuffer sb = new StringBuffer();
        int pos1 = 0;
        int pos2 = candidate.indexOf( seq1, 0 );
        String body = null;
        String code = null;

        while ( pos2 != -1 ) {
            body = candidate.substring( pos1, pos2 );
            code = new StringBuffer().append( body ).append( seq2 ).toString();
            sb.append( code );
            pos1 = pos2 + seq1.length();
            pos2 = candidate.indexOf( seq1, pos1 );
        }

        body = candidate.substring( pos1 );
        code = new StringBuffer().append( body ).toString();
        sb.append( code );

        return sb.toString();
    }

    /**
     * Counts tokens first to size the array, then fills it. Adjacent or trailing tokens give empty
     * strings: "a..b" gives {"a", "", "b"} and "png." gives {"png", ""}.
     */
    public static final String[] split( String source, char token ) {
        int pos = 0;
        int count = 1;
        int length = source.length();

        pos = source.indexOf( token, 0 );
        while ( pos != -1 && pos < length ) {
            count++;
            pos = source.indexOf( token, pos + 1 );
        }

        String[] result = new String[count];
        int limit = 0;
        int index = 0;
        // Covers an empty source, which yields {""} because the final assignment below is skipped.
        result[0] = "";

        pos = source.indexOf( token, 0 );
        while ( pos != -1 && pos < length ) {
            result[index] = source.substring( limit, pos );
            limit = pos + 1;
            pos = source.indexOf( token, limit );
            index++;
        }

        if ( length > 0 ) {
            result[index] = source.substring( limit, length );
        }

        return result;
    }

    /**
     * Copies source from startPos on and drops earlier characters. Characters in seps or below 32
     * become '%' plus lower-case hex, zero-padded only for values under 16: a space gives "%20"
     * and a tab gives "%09". A null source or a startPos past the end gives an empty string.
     */
    public static String stringEncode(String source, int startPos, String seps) {
        if ( source == null ) {
            return "";
        }

        StringBuffer sb = new StringBuffer();
        int limit = Math.min( startPos, source.length() );

        for ( int pos = limit; pos < source.length(); pos++ ) {
            char ch = source.charAt( pos );
            if ( seps.indexOf( ch ) == -1 && source.charAt( pos ) >= 32 ) {
                sb.append( ch );

                continue;
            }

            sb.append( '%' );
            if ( ch < 16 ) {
                sb.append( '0' );
            }
            sb.append( Integer.toHexString( ch ) );
        }

        return sb.toString();
    }

    /**
     * The separator set contains '%' and the space, so text that is already escaped is encoded
     * again: "%20" becomes "%2520".
     */
    public static String urlEncode( String source, int startPos ) {
        return stringEncode( source, startPos, "<>\"#%{}|\\^~[]`; /?:@=&+" );
    }
}

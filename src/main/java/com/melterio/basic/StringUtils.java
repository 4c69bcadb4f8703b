package com.melterio.basic;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;

public class StringUtils
{

   /**
    * Returns the input unchanged if decoding fails, for example on a malformed "%zz". Note that
    * '+' decodes to a space.
    */
   public static String decodeString( String value )
   {
      String result = value;
      try
      {
         result = URLDecoder.decode( value, "UTF-8" );
      }
      catch( UnsupportedEncodingException e )
      {
         Logger.log( Logger.WARNING, StringUtils.class.getSimpleName(), "Failed decode " + value );
      }
      catch( IllegalArgumentException e )
      {
         Logger.log( Logger.WARNING, StringUtils.class.getSimpleName(), "Failed decode " + value );
      }
      return result;
   }

   /**
    * Percent-encodes the path, then also escapes '&' and '$', which URI leaves as they are. An
    * invalid path leaves uri null, so the call then throws NullPointerException.
    */
   public static String getEncodedHref( String value )
   {
      URI uri = null;
      try
      {
         uri = new URI( null, null, value, null, null );
      }
      catch( URISyntaxException e )
      {
      }
      String encodedHref = uri.toASCIIString().replace( "&", "%26" ).replace( "$", "%24" );
      return encodedHref;
   }

   /**
    * The greedy "(.*)" makes the match land on the last occurrence. The regex is not quoted, so
    * metacharacters in it keep their regex meaning.
    */
   public static String replaceLast( String text, String regex, String replacement )
   {
      return text.replaceFirst( "(?s)(.*)" + regex, "$1" + replacement );
   }

   // extract the file extension from string
   public static String getFileExtension( String value )
   {
      // A dot at index 0 gives null, so ".bashrc" has no extension; "a.TXT" gives "TXT".
      int pos = value.lastIndexOf( '.' );
      return ( pos <= 0 ) ? null : value.substring( pos + 1 );
   }

   // extract the file extension from string and convert it to lower
   // case
   // replace the upper case with lower case
   public static String toLowerFileExtension( String fileName )
   {
      int pos = fileName.lastIndexOf( '.' );
      if( pos > 0 )
      {
         String ext = fileName.substring( pos + 1 );
         // The extension is used as a regex here, for example "Photo.JPG" becomes "Photo.jpg".
         fileName = replaceLast( fileName, ext, ext.toLowerCase() );
      }
      return fileName;
   }

   // make string short. if string length of input (minus
   // charactersAfterEllipsis for barkets '...' which are also
   // characters included in count of length) is greater from
   // maxCharacters, put '...' and cut length of input minus (minus
   // charactersAfterEllipsis)
   // example:
   // input: 1234567890
   // maxCharacters: 8
   // charactersAfterEllipsis: 2
   // output: 123...90
   public static String naiveEllipsize( String input, int maxCharacters, int charactersAfterEllipsis )
   {
      if( maxCharacters < 3 )
         throw new IllegalArgumentException(
               "maxCharacters must be at least 3 because the ellipsis already take up 3 characters" );
      else if( maxCharacters < charactersAfterEllipsis + 3 )
         throw new IllegalArgumentException( "charactersAfterEllipsis must be less than maxCharacters" );
      // Input of exactly maxCharacters length is also cut, since only strings shorter than
      // maxCharacters are returned unchanged.
      if( input == null || ( input.length() < maxCharacters ) )
      {
         return input;
      }
      else
      {
         return input.substring( 0, maxCharacters - 3 - charactersAfterEllipsis ) + "..."
               + input.substring( input.length() - charactersAfterEllipsis );
      }
   }

   // extract the file name from href and take care of file separator
   // in the href as well
   public static String hrefToFileName( String href )
   {
      if( href != null )
      {
         // split() drops trailing empty strings, so "a/b/" still gives "b"; "/" gives an empty
         // array and is returned as it is.
         String[] splitted = href.split( "/" );
         if( splitted.length > 0 )
         {
            String encodeFileName = splitted[ splitted.length - 1 ];
            href = StringUtils.decodeString( encodeFileName );
         }
      }
      else
      {
         href = null;
      }
      return href;
   }

   // extract the parent folder from href
   public static String getParentFolder( String pHref )
   {
      // Returns only the decoded name of the parent folder, not its path; "docs/f/x.txt" gives
      // "f".
      String[] splitted = pHref.split( "/" );
      if( splitted.length < 2 )
      {
         return "";
      }
      else
      {
         String encodeFileName = splitted[ splitted.length - 2 ];
         return StringUtils.decodeString( encodeFileName );
      }
   }

   // get the parent path from href
   // documents/folder/somefolder/ --> documents/folder
   // documents/folder/somefolder --> documents/folder
   // documents/folder/somefile.txt --> documents/folder
   public static String getParentPath( String pHref )
   {
      String theParentPath = "";
      int lastIndex = pHref.lastIndexOf( "/" );
      if( lastIndex >= 0 )
      {
         // A single trailing slash is dropped first so that a folder href gives its parent. A path
         // with no slash left after that gives "".
         if( pHref.length() > 1 && lastIndex == pHref.length() - 1 )
         {
            pHref = pHref.substring( 0, pHref.lastIndexOf( "/" ) );
         }
         int parentIndex = pHref.lastIndexOf( "/" );
         theParentPath = parentIndex >= 0 ? pHref.substring( 0, parentIndex ) : "";
      }
      return theParentPath;
   }

   // remove the first folder from href
   // root/documents/somefile.txt --> /documents/somefile.txt
   public static String removeFirstFolder( String href )
   {
      String theParentPath = "";
      // The slash is kept; "dir" with no slash gives "".
      int firstIndex = href.indexOf( "/" );
      if( firstIndex >= 0 )
      {
         theParentPath = href.substring( firstIndex, href.length() );
      }
      return theParentPath;
   }
   
   // is the href is to the folder in the cloud
   public static boolean isCloudFolder( String href )
   {
      // A cloud folder href is a single non-empty segment with no slash.
      if( !href.isEmpty() && href.indexOf( "/" ) == -1 )
      {
         return true;
      }
      return false;
   }
   
   // This method use only for account browser of shares that path is
   // documents ( or just / ) so there is no use to take in acount for
   // the first 5 slashes
   public static String parseUrlToPath( String redirection )
   {
      String path = "";
      String[] firstSplit = redirection.split( "\\?" );
      String[] secondSplit = firstSplit[ 0 ].split( "/" );
      // the first value that is required is divide by start with
      // number 4
      int numOfRemove = 4;
      // With "dl=" in the URL the last segment, the file, is left out, so only the folder path
      // stays.
      if( redirection.contains( "dl=" ) )
      {
         for( int i = numOfRemove; i < secondSplit.length - 1; i++ )
         {
            path += secondSplit[ i ];
            path += "/";
         }
      }
      else
      {
         for( int i = numOfRemove; i < secondSplit.length; i++ )
         {
            path += secondSplit[ i ];
            path += "/";
         }
      }
      if( path.startsWith( "/" ) )
      {
         path = path.substring( 1 );
      }
      return path;
   }
   
   // This method use only for account browser files that path can be
   // ( documents/file or just file ) so we need to take care for
   // starting slashes too
   public static String parseUrlToFilePath( String redirection )
   {
      String path = "";
      String[] firstSplit = redirection.split( "\\?" );
      String[] secondSplit = firstSplit[ 0 ].split( "/" );
      // the first value that is required is divide by start with
      // number 4
      int numOfRemove = 4;
      // The parts from index 4 are joined with "/" and the trailing slash is then removed.
      for( int i = numOfRemove; i < secondSplit.length; i++ )
      {
         path += secondSplit[ i ];
         path += "/";
      }
      // /documents/folder/file/ --> documents/folder/file
      if( path.startsWith( "/" ) )
      {
         path = path.substring( 1 );
      }
      if( path.endsWith( "/" ) )
      {
         path = path.substring( 0, path.length() - 1 );
      }
      return path;
   }
   
   public static String removeVersionPathFromHref(String versionHref) 
   {
      // The prefix is a regex and only its first match is removed, which need not be at the start.
      String prefixToRemove = "/ServicesPortal/webdav/";
      String href = versionHref.replaceFirst(prefixToRemove, "");

      String[] currentHrefParts = href.split("/");

      String origHref = "";

      int previousVersionPart = 1;
      int versionDatePart = previousVersionPart + 1;

      // Under "backups" the PreviousVersions part and the date part come one segment later.
      if (href.startsWith("backups")) {
         // should be om the form of "/backups/previousVersion/date/..."
         previousVersionPart++;
         versionDatePart++;

      }

      if (currentHrefParts.length > previousVersionPart) {
         // Drops the "PreviousVersions" segment and the date segment after it;
         // "p/PreviousVersions/d/f" gives "p/f". Hrefs without that segment are returned with only
         // the prefix removed.
         if (currentHrefParts[previousVersionPart].equals("PreviousVersions")) {
            for (int i = 0; i < currentHrefParts.length; i++) {
               if (i != previousVersionPart && i != versionDatePart) {
                  origHref += "/" + currentHrefParts[i];
               }
            }
            if (origHref.startsWith("/")) {
               origHref = origHref.substring(1, origHref.length());
            }
            href = origHref;
         }
      }

      return href;
   }

   // the first letter of a name in upper case, "" for an empty name: "ada" --> "A"
   public static String initial( String name )
   {
      return name.isEmpty() ? "" : name.substring( 0, 1 ).toUpperCase();
   }

   /**
    * Compares dot-separated versions part by part as numbers, so "5.10" is later than "5.5". When
    * the shorter one's parts are all equal, the longer one is later, as in a string comparison:
    * "5.5.0" is later than "5.5".
    */
   public static int compareVersions( String version, String otherVersion )
   {
      String[] parts = version.split( "\\." );
      String[] otherParts = otherVersion.split( "\\." );
      for( int i = 0; i < Math.min( parts.length, otherParts.length ); i++ )
      {
         int diff = Long.compare( versionPartNumber( parts[ i ] ), versionPartNumber( otherParts[ i ] ) );
         if( diff != 0 )
         {
            return diff;
         }
      }
      return Integer.compare( parts.length, otherParts.length );
   }

   // the leading digits of a version part, 0 when it has none: "10-beta" --> 10
   private static long versionPartNumber( String part )
   {
      String digits = part.trim().replaceAll( "\\D.*", "" );
      return digits.isEmpty() ? 0 : Long.parseLong( digits );
   }
}

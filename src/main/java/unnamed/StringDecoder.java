/*
 * Turns an encoded string back into text in two passes. The first pulls hex digits out of groups
 * of three characters; the second pairs those digits into character codes and passes the result to
 * HexCodec.decode. Null input returns null, empty input returns "", and a length not divisible by
 * three returns "-1".
 */
package unnamed;

public final class StringDecoder {

    public static String decode(String text) {
    	if (text == null) {
  	      return null;
  	    }
  	    int length = text.length();
  	    if (length == 0) {
  	      return "";
  	    }
  	    String hex = "";
  	    if (length % 3 != 0) {
  	      return "-1";
  	    }
  	    int count = length / 3;

  	    // Which two characters each group keeps depends on the group number mod 3: groups 0, 3, 6
  	    // keep the last two, groups 1, 4, 7 keep the first and last, and the rest keep the first
  	    // two. So the hex string always has an even length.
  	    for (int i = 0; i < count; i++) {
  	      if (i % 3 == 0) {
  	        hex = hex + text.substring(i * 3 + 1, (i + 1) * 3);
  	      }
  	      else if (i % 3 == 1) {
  	        hex = hex + text.substring(i * 3, i * 3 + 1) 
  	          + text.substring(i * 3 + 2, (i + 1) * 3);
  	      }
  	      else {
  	        hex = hex + text.substring(i * 3, i * 3 + 2);
  	      }
  	    }

  	    count = hex.length() / 2;
  	    String bytes = "";

  	    for (int i = 0; i < count; i++) {
  	      // Each char is the first digit's nibble shifted left four bits plus the second digit's
  	      // nibble.
  	      bytes += String.valueOf((char) (
  	        (HexCodec.nibble(hex.charAt(i << 1)) << 4) + 
  	        HexCodec.nibble(hex.charAt((i << 1) + 1))));
  	    }

  	    return HexCodec.decode(bytes);
    }
}

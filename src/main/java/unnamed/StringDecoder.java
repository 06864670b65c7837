package unnamed;

public final class StringDecoder {

    public static String decode(String param) {
    	if (param == null) {
  	      return null;
  	    }
  	    int dataLen = param.length();
  	    if (dataLen == 0) {
  	      return "";
  	    }
  	    int recvLen = 0;
  	    String tempWW = "";
  	    String temp = null; 
  	    String recvStr = param;
  	    dataLen = recvLen = param.length();
  	    if (dataLen % 3 != 0) {
  	      return "-1";
  	    }
  	    recvLen /= 3;

  	    for (int i = 0; i < recvLen; i++) {
  	      if (i % 3 == 0) {
  	        tempWW = tempWW + recvStr.substring(i * 3 + 1, (i + 1) * 3);
  	      }
  	      else if (i % 3 == 1) {
  	        tempWW = tempWW + recvStr.substring(i * 3, i * 3 + 1) 
  	          + recvStr.substring(i * 3 + 2, (i + 1) * 3);
  	      }
  	      else {
  	        tempWW = tempWW + recvStr.substring(i * 3, i * 3 + 2);
  	      }
  	    }

  	    recvLen = tempWW.length();
  	    temp = "";
  	    recvLen /= 2;

  	    for (int i = 0; i < recvLen; i++) {
  	      temp += String.valueOf((char) (
  	        (HexCodec.nibble(tempWW.charAt(i << 1)) << 4) + 
  	        HexCodec.nibble(tempWW.charAt((i << 1) + 1))));
  	    }

  	    return HexCodec.decode(temp);
    }
}

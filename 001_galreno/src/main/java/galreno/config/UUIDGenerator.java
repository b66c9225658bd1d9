package galreno.config;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.Random;

/**
 * UUID Generator using the IP address, the object hash code and a random number
 */
public class UUIDGenerator {
	private Random rand;
    private SecureRandom secureRand;
	private String midValue;

	/**
	 * Generates a UUID seed
	 */
	public UUIDGenerator(boolean secure) {
		try {
        	// Get the concatenation of ip address and hashcode
        	InetAddress inet = InetAddress.getLocalHost();
        	byte[] bytes = inet.getAddress();
        	// Host address as 8 hex digits followed by this object's identity hash as 8 more form
        	// the fixed middle part shared by every id from this generator.
        	String hexInetAddress = hexFormat(getInt(bytes), 8);
        	String thisHashCode = hexFormat(System.identityHashCode(this), 8);
        		    	
            midValue = hexInetAddress + thisHashCode;    // 16 hex digits
		} catch(UnknownHostException e) {
			e.printStackTrace();
			// without an address its 8 digits are zeros
			midValue = hexFormat(0, 8) + hexFormat(System.identityHashCode(this), 8);
		}
		// Exactly one of rand and secureRand is set, address or not; getUUID picks whichever is
		// non-null.
		if (secure) {
		    secureRand = new SecureRandom();
            secureRand.nextInt();
        } else {
            rand = new Random();
        }
	}
	
	/**
	 * Generates a new UUID
	 * @return String the UUID as hex digits
	 */
	public String getUUID() {
		// low 32 bits of the current time
	      long timeNow = System.currentTimeMillis();
	      int timeLow = (int)timeNow;

		  int node;
		  if (rand==null)
		  	node = secureRand.nextInt();
		  else
		  	node = rand.nextInt();

	       // Result is 32 hex digits: 8 of time, 16 fixed, 8 random.
	       return hexFormat(timeLow, 8) + midValue + hexFormat(node, 8);
	}

	/**
	 * Conversion functions for UUID generation
	 * @param nInt value to format
	 * @param nLength minimum number of hex digits
	 * @return String upper case hex, zero padded to nLength
	 */
	public String hexFormat(int nInt, int nLength){
	   String strHex = Integer.toHexString(nInt).toUpperCase();

	   // Pads only; Integer.toHexString never gives more than 8 digits, so a width of 8 never
	   // truncates.
	   while(strHex.length() < nLength){
	      strHex = "0" + strHex;
	   }
	   return strHex;
	}

	/**
	 * Conversion functions for UUID generation
	 * @param bytes bytes to combine
	 * @return int the combined value
	 */
	public int getInt(byte[] bytes){
	   int n = 0;
	   for(int i=0; i < bytes.length; i++){
	      // Each byte is taken unsigned and shifted in below the earlier ones, so 4 bytes fill the int.
	      n = n << 8;
	      n = n | (bytes[i] & 0xFF);
	   }
	   return n;
	}
}

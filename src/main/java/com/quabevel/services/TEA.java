package com.quabevel.services;

import java.io.UnsupportedEncodingException;

public class TEA {
	
	/** Tiny Encryption Algorithm (TEA) implementation.
	 *
	 * Performs basic encipher and decipher functions, as well as convenience methods to encrypt and decrypt of strings of bytes. Primarily focused
	 * on ASCII or UTF-8 character encoding of the raw byte arrays.
	 *
	 */

		// Constants
		private final static long DELTA = 0x9e3779b9L;
		private final static long STEPS = 32;
		private final static long UNDELTA = 0xc6ef3720L;
		// Member variables
		private static long[] encrypted;
		private static long[] decrypted;
		private static long[] key;
		private final static String password ="PLACEHOLDER_KEY!";
		private static String encoding = "UTF-8";
		
		public TEA(String password, String encoding) throws UnsupportedEncodingException
		{
			this.key = convertByteArrayToLongArray(password.getBytes(encoding));
			this.encoding = encoding;
		}
		
		public TEA(String password) throws UnsupportedEncodingException
		{
			this.key = convertByteArrayToLongArray(password.getBytes(this.encoding));
		}
		
		/**
		 * Uses the password given to the constructor, else the default password, to encrypt the string
		 * @param toEncrypt string to encrypt
		 * @return byte array of encrypted characters
		 */
		public static byte[] encrypt(String toEncrypt) throws UnsupportedEncodingException
		{
			encrypted = new long[200];
			if (key == null) key = convertByteArrayToLongArray(password.getBytes(encoding));
			long[] tmp = convertByteArrayToLongArray(toEncrypt.getBytes(TEA.encoding));
			encrypted = new long[tmp.length];
			for (int i = 0;  i < tmp.length; i=i+2){
				long[] val = new long[2];
				long[] dest = new long[2];
				val[0] = tmp[i];
				val[1] = tmp[i+1];
				encipher(val, dest, key); 
				encrypted[i] = dest[0];
				encrypted[i+1] = dest[1];
			}
			return convertLongArrayToByteArray(encrypted, false);
		}	
		
		/**
		 * Uses the password given to the constructor, else the default password, to decrypt the array of bytes
		 * @param toDecrypt bytes to decrypt
		 * @return byte array of decrypted characters
		 */
		public static byte[] decrypt(byte[] toDecrypt) throws UnsupportedEncodingException
		{

			long[] fromInput = convertByteArrayToLongArray(toDecrypt);
			decrypted = new long[fromInput.length];
			if (key == null) key = convertByteArrayToLongArray(password.getBytes(encoding));
			for (int i = 0;  i < fromInput.length; i=i+2){
				long val[] = new long[2];
				long dest[] = new long[2];
				val[0] = fromInput[i];
				val[1] = fromInput[i+1];
				decipher(val, dest, key); 
				decrypted[i] = dest[0];
				decrypted[i+1] = dest[1];
				
			}
			return convertLongArrayToByteArray(decrypted, true);
		}
		
		/**
		 * TEA encipher of one block of two 32-bit values
		 * @param in
		 * @param out
		 * @param key
		 */
		 private static void encipher(long[] in, long[] out, long[] key)
		  {
		    long y = in[0];
		    long z = in[1];
		    long sum = 0;
		    long a = key[0], b = key[1], c = key[2], d = key[3];
		    long n = STEPS;

		    while (n-- > 0)
		    {
		      sum = toUint32(sum + DELTA);
		      y = toUint32(y + ((toUint32(z << 4) + a) ^ (z + sum) ^ (toUint32(z >>> 5) + b)));
		      z = toUint32(z + ((toUint32(y << 4) + c) ^ (y + sum) ^ (toUint32(y >>> 5) + d)));
		    }
		    
		    out[0] = y;
		    out[1] = z;
		  }
		 
		/**
		 * TEA decipher of one block of two 32-bit values
		 * @param in
		 * @param out
		 * @param key
		 */
		  private static void decipher(long[] in, long[] out, long[] key)
		  {
		    long y = in[0];
		    long z = in[1];
		    long sum = UNDELTA;
		    long a = key[0], b = key[1], c = key[2], d = key[3];
		    long n = STEPS;

		    while (n-- > 0)
		    {
		      z = toUint32(z - ((toUint32(y << 4) + c) ^ (y + sum) ^ (toUint32(y >>> 5) + d)));
		      y = toUint32(y - ((toUint32(z << 4) + a) ^ (z + sum) ^ (toUint32(z >>> 5) + b)));
		      sum = toUint32(sum - DELTA);
		    }

		    out[0] = y;
		    out[1] = z;
		  }

		  /**
		   * Keeps only the low 32 bits as an unsigned value
		   * @param n
		   * @return
		   */
		  private static long toUint32(long n)
		  {
		    return ((int) n) & 0xffffffffL;
		  }

		  /**
		   * Converts a byte array to a long array of 32-bit little-endian values
		   * Automatically pads with zeros to make even length
		   * @param inputBytes
		   * @return
		   */
		  private static long[] convertByteArrayToLongArray(byte[] inputBytes){

			    int arraySize = (int) Math.ceil(inputBytes.length / 4.0);		    

			    if (arraySize % 2 != 0)
			      arraySize++;

			    long[] output = new long[arraySize];
			    
			    for(int i=0; i<inputBytes.length; i+=4){
			    	byte b4 = 0; 
			    	if ((i + 3) >= inputBytes.length) b4 = 0;
			    	else b4 = inputBytes[i + 3];
			    	byte b3 = 0; 
			    	if ((i + 2) >= inputBytes.length) b3 = 0;
			    	else b3 = inputBytes[i + 2];
			    	byte b2 = 0; 
			    	if ((i + 1) >= inputBytes.length) b2 = 0;
			    	else b2 = inputBytes[i + 1];
			    	byte b1 = 0; 
			    	if (i >= inputBytes.length) b1 = 0;
			    	else b1 = inputBytes[i];
			    	
			    	long value = ((b4 & 0xffL) << 24) + ((b3 & 0xffL) << 16) + ((b2 & 0xffL) << 8) + (b1 & 0xffL);
			    	output[(int) i/4] = toUint32(value);
			    }
			    
			    return output;
		  }
		  
		  /**
		   * Reverse conversion of the method above
		   * Set the isDecrypt flag to true for the decryption process
		   * @param inputLong
		   * @param isDecrypt
		   * @return
		   */
		  private static byte[] convertLongArrayToByteArray(long[] inputLong, boolean isDecrypt){
			    byte[] byteArray = new byte[inputLong.length * 4];
			    byte[] byteArrayReduced;
			    
			    int size_to_reduce = 0;
			    
			    for(int i=0; i<inputLong.length; i++){ 
			    	
			    	// mask each byte out of the 32-bit value before shifting
					byte b1 = (byte) (inputLong[i]& 0xff);
					byte b2 = (byte) ((inputLong[i]& 0xff00) >> 8);
					byte b3 = (byte) ((inputLong[i]& 0xff0000) >> 16);
					byte b4 = (byte) ((inputLong[i]& 0xff000000) >> 24);
					
					//if after decryption laso reach the end remove from the last two chucks of 4 (the padded block) the trailing '\0' chars
					if (inputLong.length > 1 && i >= (inputLong.length -2) && isDecrypt){
						System.out.println("LAST Chunck of four");
						if( b1 != 0){ byteArray[i*4 ] = b1; size_to_reduce = 0;}
						else{ size_to_reduce++;}
						if( b2 != 0){ byteArray[i*4 + 1] = b2; size_to_reduce = 0;}
						else{ size_to_reduce++;}
						if( b3 != 0){ byteArray[i*4 + 2] = b3; size_to_reduce = 0;}
						else{ size_to_reduce++;}
						if( b4 != 0){ byteArray[i*4 + 3] = b4; size_to_reduce = 0;}
						else{ size_to_reduce++;}
					}
					else{
						byteArray[i*4 ] = b1;
						byteArray[i*4 + 1] = b2;
						byteArray[i*4 + 2] = b3;
						byteArray[i*4 + 3] = b4;
					}
			    }
			    
			    byteArrayReduced = new byte[byteArray.length - size_to_reduce];
			    
			    for(int i=0; i<(byteArray.length - size_to_reduce); i++){
			    	byteArrayReduced[i] = byteArray[i];
			    }
			    
			    return byteArrayReduced;
			    
		  }
		  
		  
		 
}

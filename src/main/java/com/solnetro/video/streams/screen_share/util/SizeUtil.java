/*
 * Turns byte counts into short readable strings: convert(int) gives a size, convert(long)
 * multiplies by 8 and gives a bit rate, and get_kbps gives kilobits with two decimals. Fractions
 * are cut to four characters rather than rounded.
 */
package com.solnetro.video.streams.screen_share.util;

import java.math.BigDecimal;

public class SizeUtil {

    /**
     * Counts up to 512 print as bytes, 513 to 1023 as a fraction of a KB (600 gives 0.5859375, cut
     * to "0.58KB"), and up to 524288 as whole KB (2048 gives "2KB"). Counts up to 1 MB print as a
     * fraction of a MB (786432 gives "0.75MB"). Counts from 1 MB up to 1 GB print as whole MB plus
     * a fraction, and anything larger returns "Large File".
     */
    public static String convert(int fileSize) {
        if (fileSize <= 0) return "0 MB";
      if (fileSize < 1024) {//less than 1 KB
      	if (fileSize > 512){
            double size = (double)fileSize/1024.0;
            String sizeString = size + "";
            if (sizeString.length() > 4) {
                sizeString = sizeString.substring(0, 4);
            }
            return sizeString + "KB";
        	}
        	else return fileSize + "B";
      
      } else if (fileSize < 1048576) {//less than 1 mb
      	if (fileSize > 524288){
      		
        double size = (double)fileSize/1048576.0;//converting to mb
        
        String sizeString = size + "";
        if (sizeString.length() > 4) {
            sizeString = sizeString.substring(0, 4);
        }
        return sizeString + "MB";
      
      } else{
      	return (fileSize/1024) + "KB" ;
      }
     
      } else if (fileSize < 1073741824) {//less than 1GB        
        long extraSize = fileSize % 1048576; //extracting the fractional part
        double size = (double)extraSize/1048576.0;//converting to mb
        
        // Plain notation matters because Double.toString would give 9.5367431640625E-7 for one
        // spare byte, and cutting that to four characters would give a wrong value. The plain form
        // gives "0.00" instead.
        String sizeString = BigDecimal.valueOf(size).toPlainString();//sizeString is like 0.85456
        if (sizeString.length() > 4) {
            sizeString = sizeString.substring(0, 4);
        }
        // substring(1) drops the leading zero: 1572864 has a remainder of 524288, which gives
        // "0.5", so the result is "1.5MB".
        return (fileSize/1048576) + sizeString.substring(1) + "MB";
        
      } else {
          return "Large File";
        }
    }




	/**
	 * Converts bytes to kilobits using 1024, so 1024 bytes gives "8.00".
	 */
	public static String get_kbps(double byte_len) {
		// Assuming byte_len is in bytes
		double kilobits = byte_len / 1024.0 * 8.0;
		return String.format("%.2f", kilobits);
	}
	
	/**
	 * The count is turned into bits before any threshold is checked: 100 bytes becomes 800 bits,
	 * which is over 512, so it prints 800/1024 cut to "0.78Kbps". Values of 2^30 bits or more
	 * return "Too high BW".
	 */
	public static String convert(long fileSize) {
        fileSize *= 8;
        if (fileSize <= 0) return "0 Mbps";
      if (fileSize < 1024) {//less than 1 Kb
    	if (fileSize > 512){
    	    double size = (double)fileSize/1024.0;
    	    String sizeString = size + "";
    	    if (sizeString.length() > 4) {
    	        sizeString = sizeString.substring(0, 4);
    	    }
    	    return sizeString + "Kbps";
    	}
    	else return fileSize + "bps";
  
      } else if (fileSize < 1048576) {//less than 1 Mb
    	if (fileSize > 524288){
      		
        double size = (double)fileSize/1048576.0;//converting to Mb
        
        String sizeString = size + "";
        if (sizeString.length() > 4) {
            sizeString = sizeString.substring(0, 4);
        }
        return sizeString + "Mbps";
      
      } else{
      	return (fileSize/1024) + "Kbps" ;
      }
     
      } else if (fileSize < 1073741824) {//less than 1Gb        
        long extraSize = fileSize % 1048576; //extracting the fractional part
        double size = (double)extraSize/1048576.0;//converting to Mb
        
        String sizeString = BigDecimal.valueOf(size).toPlainString();//sizeString is like 0.85456
        if (sizeString.length() > 4) {
            sizeString = sizeString.substring(0, 4);
        }
        return (fileSize/1048576) + sizeString.substring(1) + "Mbps";
        
      } else {
          return "Too high BW";
        }
    }
	
	
}

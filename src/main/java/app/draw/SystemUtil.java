/*
 * Parses integers, returning a sentinel instead of throwing, and opens data output streams; each
 * instance records its creation time in milliseconds and nanoseconds.
 */
package app.draw;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class SystemUtil {
	long startMillis = System.currentTimeMillis();
	long startNanos = System.nanoTime();
	final int invalidIntValue = -999999999;
	
	/**
	 * Strips only spaces, and only at the front: "  42" gives 42, while "42 " or text led by a tab
	 * returns -999999999, as do null and blank input.
	 */
	final int parseIntTrimmed(final String number) {	// return the number, tolerate leading blanks
		int integerNumber = invalidIntValue;
		String numberString;
		if (number != null) {
			numberString = number;
	        while (numberString.startsWith(" ")) {		// skip leading blanks
	        	numberString = numberString.substring(1);
	        }
			final int length = numberString.length();
			if (length > 0) {
				try {
					Integer i1 = new Integer(numberString);
					integerNumber = i1.intValue();
				}
				catch (NumberFormatException nfe) {
					integerNumber = invalidIntValue;
				}
			}
		}
		return integerNumber;
	}

	/**
	 * Truncates an existing file. Null or an unopenable file gives null after a console message;
	 * the caller must close the stream.
	 */
	static DataOutputStream openDataOutput(File file) {
		FileOutputStream fileOut;
    	DataOutputStream out = null;
		if (file != null) {
			try {
				fileOut = new FileOutputStream(file);
				out = new DataOutputStream(fileOut);
			}
			catch (IOException iox) {
		  		out = null;
		  		System.out.println("l2 openWrite IOException");
			}
		}
		return out;
	}
	
}

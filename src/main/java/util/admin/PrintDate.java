/*
 * Prints the current time as milliseconds since the epoch, without a newline.
 */
package util.admin;

import java.util.Date;

public class PrintDate {

	public static void main ( String [] args ) {
		System.out.print ( new Date().getTime());
	}
}

/*
 * Prints a console banner: ServerAdmin.printVersion output framed by two colon rules, with blank
 * lines outside them.
 */
package com.bralatix;

import tsi.admin.ServerAdmin;

/**
 * Command-line utility to print version information.
 */
public class PrintVersion {

	public static void main( String[] args) {
        System.out.println("\n:::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::");
        ServerAdmin.printVersion();
        // The trailing newline leaves a blank line after the closing rule.
        System.out.println(":::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::\n");
    }

}

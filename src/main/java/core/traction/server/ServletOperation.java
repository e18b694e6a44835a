/*
 * Represents a servlet step with no arguments that may throw ServletException or IOException.
 */
package core.traction.server;

import java.io.IOException;

import javax.servlet.ServletException;

@FunctionalInterface public interface ServletOperation { void run() throws ServletException, IOException; }

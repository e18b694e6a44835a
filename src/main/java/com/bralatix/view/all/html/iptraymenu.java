/*
 * Writes an XML tray-menu template to a PrintWriter. display calls the writer methods in a fixed
 * order and writes a submenu body and a separator directly between those calls. Each writer starts
 * with a newline and leaves its last line open, so the next call ends that line. As a result, the
 * output has no trailing newline. Arguments are copied into the output as given.
 */
package com.bralatix.view.all.html;

import com.bralatix.sdk.Context;

import java.io.PrintWriter;

import tsi.admin.ServerAdmin;

/**
 * Writes the tray menu XML template. The "#$...$" markers are
 * placeholders for values filled in later.
 */
public class iptraymenu
{

	public void display  (PrintWriter out)
	{
		writeBeginMenu (out);

		writeProject (out, "#$name$", "#$caption$");

		writeLabel (out, "#$labelrs$", "#$labelcaption$");

		writeSeparator (out);

		// The same placeholder as the project name becomes the submenu caption, so one substituted
		// value labels both the project and the submenu.
		writeSubMenuBegin (out, "#$name$");


// Ends the caption line that writeSubMenuBegin left open. The two labels below use fixed resource
// paths and handler values instead of placeholders.
out.println ("");
out.println ("         <label>");
out.println ("            <rs>::client:bug:fixed</rs>");
out.println ("            <caption handler=\" 103\">Fixed bug</caption>");
out.println ("         </label>");
out.println ("         <label>");
out.println ("            <rs>::client:bug:open</rs>");
out.println ("            <caption handler=\" 104\">New bug</caption>");
// Printed without a newline so that the leading println in writeSubMenuEnd ends this line.
out.print   ("         </label>");
		writeSubMenuEnd (out);

out.println ("");
// Writes the same markup as writeSeparator, directly after ending the submenu's closing line.
out.print   ("      <separator/>");

		writePresets (out);

		writeEndMenu (out);

	}

	/**
	 * Opens the root element that writeEndMenu closes. The leading println ends any line the
	 * writer already had open.
	 */
	public void writeBeginMenu   (PrintWriter out)
	{
		out.println ();
		out.print   ("   <menu>");
	}

	public void writeProject     (PrintWriter out, String name, String caption)
	{

		out.println ();
		out.println ("      <project>");

		out.print   ("         <projectname>");
		out.print   (name);
		out.println ("</projectname>");

		out.print   ("         <caption handler=\"\">");
		out.print   (caption);
		out.println ("</caption>");

		out.print   ("      </project>");
	}

	public void writeLabel       (PrintWriter out, String labelrs, String labelcaption)
	{
		out.println ();
		out.println ("      <label>");

		out.print   ("         <rs>");
		out.print   (labelrs);
		out.println ("</rs>");

		out.print   ("         <caption handler=\"\">");
		out.print   (labelcaption);
		out.println ("</caption>");

		out.print   ("      </label>");
	}

	public void writeSeparator   (PrintWriter out)
	{
		out.println ();
		out.print   ("      <separator/>");
	}

	public void writeSubMenuBegin(PrintWriter out, String name)
	{
		out.println ();
		out.println ("      <menu>");

		out.print   ("         <caption handler=\"\">");
		out.print   (name);
		out.print   ("</caption>");
	}

	public void writeSubMenuEnd  (PrintWriter out)
	{
		out.println ();
		out.print   ("      </menu>");
	}

	public void writePresets     (PrintWriter out)
	{
		out.println ();
		out.println ("      <menu>");
		out.println ("         <caption handler=\" 105\">Presets</caption>");
		out.println ("         <preset handler=\"\">1</preset>");
		out.println ("         <preset handler=\"\">2</preset>");
		out.print   ("      </menu>");
	}

	public void writeEndMenu     (PrintWriter out)
	{
		out.println ();
		out.print   ("   </menu>");
	}



	/**
	 * This initializer runs on every construction, before either constructor body, so each new
	 * instance queries ServerAdmin.
	 */
	private String VERSION_= ServerAdmin.getServerDataInterpreter().getBumpedVersionString();

	private Context context_ = null;

	public iptraymenu()    {}

	public iptraymenu( Context context ) 
	{
		this.context_ = context;
	}

} //End iptraymenu

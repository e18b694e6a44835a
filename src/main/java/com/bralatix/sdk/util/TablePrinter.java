/*
 * Collects the rows of a seven-column table, each row either a full set of cells or a single
 * label, and prints them as space-aligned plain text or as an HTML table. Every add call appends
 * one entry to types and one string to each column list, so all eight lists stay the same length
 * and index i addresses one row across them. Column widths grow as cells are added, and only the
 * text output uses them.
 */
package com.bralatix.sdk.util;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

class TablePrinter {

    private static String pad(int num) {
        char[] c = new char[num];
        Arrays.fill(c, ' ');
        return new String(c);
    }

    private static final int NUM_COLUMNS = 7;

    private static final Integer TYPE_CELLS = Integer.valueOf(1);

    private static final Integer TYPE_LABEL = Integer.valueOf(2);

    private final ArrayList<Integer> types = new ArrayList<>();

    private final ArrayList< ArrayList<String> > columns =
        new ArrayList<>(NUM_COLUMNS);

    /**
     * Longest non-null cell seen in each column through addrow, since labels never widen a column;
     * for example, cells "ab" then "abcde" in column 2 leave width[2] at 5.
     */
    private final int[] width = new int[NUM_COLUMNS];

    public TablePrinter() {
        for (int i = 0; i < NUM_COLUMNS; i++)
            columns.add( new ArrayList<String>() );
    }

    public void addblank() {
        addlabel("");
    }

    /**
     * Columns 1 to 6 get empty strings only to keep their lists aligned with column 0, which holds
     * the label.
     */
    public void addlabel(String label) {
            types.add(TYPE_LABEL);
            columns.get(0).add(label);
            columns.get(1).add("");
            columns.get(2).add("");
            columns.get(3).add("");
            columns.get(4).add("");
            columns.get(5).add("");
            columns.get(6).add("");
    }

    public void addrow(
            String c0, String c1, String c2, String c3,
            String c4, String c5, String c6) {

        types.add(TYPE_CELLS);
        addcell(0, c0);
        addcell(1, c1);
        addcell(2, c2);
        addcell(3, c3);
        addcell(4, c4);
        addcell(5, c5);
        addcell(6, c6);
    }

    public void text(PrintWriter pw) {

        // Column 0 gets one entry per added row, so its size is the row count.
        int sz = columns.getFirst().size();

        for (int i = 0; i < sz; i++) {
            textrow(pw, i);
            pw.println();
        }
    }

    public void html(
            PrintWriter pw,
            String TABLEattrs,
            String TRattrs,
            String TDattrs) {

        int sz = columns.getFirst().size();

        pw.println("<table " + TABLEattrs + ">");

        for (int i = 0; i < sz; i++)
            htmlrow(pw, i, TRattrs, TDattrs);

        pw.println("</table>");
    }

    private void addcell(int col, String c) {
        // A null cell is stored as empty, so printing never meets null, and it leaves the width
        // unchanged.
        if (c == null)
            columns.get(col).add("");
        else {
            if (c.length() > width[col])
                width[col] = c.length();
            columns.get(col).add(c);
        }
    }

    private void textcell(PrintWriter pw, int row, int col) {
        ArrayList<String> cur = columns.get(col);
        String c = cur.get(row);
        pw.print(c);
        // Pads to the column width: with width 5 and cell "ab", three spaces follow. Widths are
        // raised on every add, so the count is never negative.
        pw.print( pad(width[col]-c.length()) );
    }

    private void htmlcell(
            PrintWriter pw, int row, int col, String TDattrs) {

        ArrayList<String> cur = columns.get(col);
        pw.print("<td " + TDattrs + ">" + cur.get(row) + "</td>");
    }

    private void textrow(PrintWriter pw, int row) {

        Integer type = types.get(row);

        if ( Objects.equals(type, TYPE_CELLS) ) {
            int sz = columns.size();
            for (int i = 0; i < sz; i++) {
                textcell(pw, row, i);
                // One space separates columns, with none after the last, though the last cell is
                // still padded.
                if (i != sz-1)
                    pw.print(' ');
            }
        }
        else if ( Objects.equals(type, TYPE_LABEL) )
            pw.print( columns.getFirst().get(row) );
    }

    private void htmlrow(
            PrintWriter pw, int row, String TRattrs, String TDattrs) {

        Integer type = types.get(row);

        if ( Objects.equals(type, TYPE_CELLS) ) {
            pw.print("<tr " + TRattrs + ">");
            int sz = columns.size();
            for (int i = 0; i < sz; i++)
                htmlcell(pw, row, i, TDattrs);
            pw.println("</tr>");
        }
        else if ( Objects.equals(type, TYPE_LABEL) )
            pw.println(
                "<tr " + TRattrs + ">" +
                "<td " + TDattrs + " colspan=7>" +
                    columns.getFirst().get(row) +
                "</td></tr>"
            );
    }
}

/*
 * Lays out a Table as aligned plain text in two passes. The first measures each column over the
 * header and every row, and the second writes each line padded to those widths.
 */
package com.velberia.ks3util.util.console.table;

import java.io.IOException;

/**
 * Renders a table as text: the title, then the headers and the rows in columns padded to the
 * widest cell, each column at most width characters and separated by separatorWidth spaces.
 */
public class DefaultTableFormatter implements TableFormatter {
    private int width;
    private int separatorWidth;

    public DefaultTableFormatter(int width, int separatorWidth) {
        this.width = width;
        this.separatorWidth = separatorWidth;
    }

    @Override
    public String format(Table table) {
        StringBuilder sb = new StringBuilder();
        try {
            format(table, sb);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    @Override
    public void format(Table table, Appendable appendable) throws IOException {
        String[] headers = table.getHeaders();
        int[] widths = new int[headers.length];
        // Columns come from the headers alone. Cells beyond the header count are neither measured
        // nor printed, and a shorter row leaves its missing cells blank.
        for (int i = 0; i < headers.length; i++) {
            widths[i] = cellText(headers[i]).length();
        }
        for (Row row : table.getRows()) {
            for (int i = 0; i < headers.length && i < row.getCells().length; i++) {
                widths[i] = Math.max(widths[i], cellText(row.getCells()[i]).length());
            }
        }
        if (table.getTitle() != null) {
            appendable.append(table.getTitle()).append(System.lineSeparator());
        }
        appendLine(appendable, headers, widths);
        for (Row row : table.getRows()) {
            appendLine(appendable, row.getCells(), widths);
        }
    }

    private void appendLine(Appendable appendable, Object[] cells, int[] widths) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < widths.length; i++) {
            String text = i < cells.length ? cellText(cells[i]) : "";
            line.append(text);
            // A cell is padded to the column width plus the separator, e.g. with width 3 and
            // separator 2, "ab" gets three spaces; the last column gets none.
            for (int pad = text.length(); pad < widths[i] + separatorWidth && i < widths.length - 1; pad++) {
                line.append(' ');
            }
        }
        // Trailing whitespace is stripped, so blank cells at the end leave no spaces at the end of
        // the line.
        appendable.append(line.toString().replaceAll("\\s+$", "")).append(System.lineSeparator());
    }

    private String cellText(Object cell) {
        String text = cell == null ? "" : cell.toString();
        // Long text is cut, not wrapped: with width 10, a 12-character cell shows its first 10.
        return text.length() > width ? text.substring(0, width) : text;
    }
}

/*
 * In-memory table for the console formatter, holding a title, header names, and rows added one
 * cell array at a time. Headers start empty, and a title left null makes DefaultTableFormatter
 * print no title line.
 */
package com.velberia.ks3util.util.console.table;

import java.util.ArrayList;
import java.util.List;

public class DefaultTable implements Table {
    private String title;
    private String[] headers = new String[0];
    private List<Row> rows = new ArrayList<Row>();

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String[] getHeaders() {
        return headers;
    }

    public void setHeaders(String[] headers) {
        this.headers = headers;
    }

    @Override
    public List<Row> getRows() {
        return rows;
    }

    public void addRow(Object[] cells) {
        rows.add(new Row(cells));
    }
}

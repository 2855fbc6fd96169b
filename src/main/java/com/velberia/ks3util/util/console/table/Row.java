package com.velberia.ks3util.util.console.table;

/**
 * One row of a table: its cells in header order.
 */
public class Row {
    private Object[] cells;

    /**
     * The array is kept by reference, so later changes to it appear in the output.
     */
    public Row(Object[] cells) {
        this.cells = cells;
    }

    public Object[] getCells() {
        return cells;
    }
}

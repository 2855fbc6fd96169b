package com.velberia.ks3util.util.console.table;

/**
 * a formatter for a table cell.
 * 
 */
public interface CellFormatter {
    /**
     * Produces the text for one cell; call only for targets where accepts returns true.
     */
    public String format(Object target); 
    public boolean accepts(Object target);
}

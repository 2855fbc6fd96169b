package com.velberia.ks3util.util.console.table;

import java.io.IOException;

/**
 * a formatter for the whole table.
 *
 */
public interface TableFormatter {
	/**
	 * format the table into a string
	 * @param table
	 * @return
	 */
	public String format(Table table);
	/**
	 * Writes the formatted table into the given Appendable instead of returning a String; write
	 * failures surface as IOException.
	 */
	public void format(Table table, Appendable appendable) throws IOException;
}

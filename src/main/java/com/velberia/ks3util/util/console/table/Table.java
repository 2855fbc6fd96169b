package com.velberia.ks3util.util.console.table;

import java.util.List;

/**
 * A table consists of title line, header lines and all rows being contained
 *
 */
public interface Table {
	/**
	 * @return the title of the table
	 */
	public String getTitle();
	/**
	 * @return header lines
	 */
	public String[] getHeaders();
	/**
	 * @return rows of the table
	 */
	public List<Row> getRows();
 }

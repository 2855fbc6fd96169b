/*
 * Common contract for name and time filters: each returns true when a plain line or an object
 * summary passes.
 */
package com.velberia.ks3util.util.filter;

import com.ksyun.ks3.dto.Ks3ObjectSummary;

public interface Filter {
    String TIME_SEPARATOR = "#";
    String NAME_SEPARATOR = ",";
    String CONFIG_SEPARATOR  = "\\*";
    boolean filter(String line);
    boolean filter(Ks3ObjectSummary tmpobj);


}

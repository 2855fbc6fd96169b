/*
 * Renders buckets, object summaries and per-prefix aggregates as titled console tables, then
 * prints a count line. Each method sets a title and headers on a DefaultTable, adds one row per
 * item, formats it with a DefaultTableFormatter and prints the result after an ANSI escape
 * sequence. Callers pass in fully fetched collections; nothing here pages or filters.
 */
package com.velberia.ks3util.command.console;

import com.velberia.ks3util.constant.DefineConstant;
import com.velberia.ks3util.util.Printf;
import com.velberia.ks3util.util.StringUtils;
import com.velberia.ks3util.util.commandUtils.Prefix;
import com.velberia.ks3util.util.console.table.DefaultTable;
import com.velberia.ks3util.util.console.table.DefaultTableFormatter;
import com.ksyun.ks3.dto.Bucket;
import com.ksyun.ks3.dto.Ks3ObjectSummary;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ConsoleCommonPrint {

    /**
     * Rows follow list order. Each bucket's type must be non-null because toString is called on
     * it. An empty list still prints the header table and a count of 0.
     */
    public static void print(List<Bucket> buckets) {
        String title = "Buckets List";
        String[] headers = {"CreationTime", "Region", "StorageClass", "BucketName"};
        DefaultTable dt = new DefaultTable();
        dt.setTitle(title);
        dt.setHeaders(headers);
        for (Bucket bucket : buckets) {
            dt.addRow(new Object[]{StringUtils.dateToStrLong(bucket.getCreationDate()), bucket.getRegion(), bucket.getType().toString(),bucket.getName()});
        }
        DefaultTableFormatter dtf = new DefaultTableFormatter(100, 2);
        Printf.out("\u001b[1;30m"+dtf.format(dt));
        Printf.out("Bucket Number is:" + buckets.size());
    }

    /**
     * Like print, but lists objects, including size in bytes, ETag and key.
     */
    public static void printObjects(List<Ks3ObjectSummary> objectSummaries) {
        String title = "Object List";
        String[] headers = {"LastModifiedTime", "Size(B)", "StorageClass", "ETAG", "ObjectName"};
        DefaultTable dt = new DefaultTable();
        dt.setTitle(title);
        dt.setHeaders(headers);
        Iterator<Ks3ObjectSummary> iterator = objectSummaries.iterator();
        while (iterator.hasNext()) {
            Ks3ObjectSummary ks3Object = iterator.next();
            dt.addRow(new Object[]{StringUtils.dateToStrLong(ks3Object.getLastModified()), ks3Object.getSize(), ks3Object.getStorageClass(), ks3Object.getETag(), ks3Object.getKey()});
        }
        DefaultTableFormatter dtf = new DefaultTableFormatter(100, 2);
        Printf.out("\u001b[1;30m"+dtf.format(dt));
        Printf.out("Object Number is:" + objectSummaries.size());
    }

    /**
     * Row order follows HashMap iteration and is not stable. The table is written with
     * System.out.println rather than Printf. An empty map prints only the zero count, with no
     * table.
     */
    public static void printObjectsDir(HashMap<String, Ks3ObjectSummary> objectSummaries) {
        String title = "Object Dir List";
        String[] headers = {"LastModifiedTime", "Size(B)", "StorageClass",  "ObjectName"};
        DefaultTable dt = new DefaultTable();
        dt.setTitle(title);
        dt.setHeaders(headers);
        for (Ks3ObjectSummary ks3Object : objectSummaries.values()) {
            dt.addRow(new Object[]{StringUtils.dateToStrLong(ks3Object.getLastModified()), ks3Object.getSize(), ks3Object.getStorageClass(), ks3Object.getKey()});
        }
        DefaultTableFormatter dtf = new DefaultTableFormatter(500, 2);
        if (objectSummaries.size()>0){
            System.out.println("\u001b[1;30m"+dtf.format(dt));
            Printf.out("Object Number is:" + objectSummaries.size());
        }else {
            Printf.out("Object Number is:" + 0);
        }
    }

    /**
     * One row per prefix, with its total size formatted by StringUtils.getSize; an others row,
     * whose size arrives already formatted, is appended last. The printed count covers prefixes
     * only. For example, 3 prefixes plus 5 other files give 4 rows and "Direction Number is:3".
     */
    public static void printCurrentObject(HashMap<String,Prefix> prefixHashMap,int otherObjectFileNum,String otherObjectFileSize) {
        String title = "Object  List";
        String[] headers = {"PrefixDir","ContainsNum","TotalSize"};
        DefaultTable dt = new DefaultTable();
        dt.setTitle(title);
        dt.setHeaders(headers);
        for (Map.Entry<String, Prefix> entry : prefixHashMap.entrySet()) {
            Prefix prefix = entry.getValue();
            dt.addRow(new Object[]{prefix.getPrefixDir(),prefix.getContainsNum(), StringUtils.getSize(prefix.getTotalSize())});
        }
        // A zero count means no others row, even if a size string was passed.
        if (otherObjectFileNum>0){
            dt.addRow(new Object[]{DefineConstant.OTHERS_PREFIX,otherObjectFileNum, otherObjectFileSize});
        }

        DefaultTableFormatter dtf = new DefaultTableFormatter(500, 2);
        // The table prints when there is at least one prefix or an others row.
        if (prefixHashMap.size()>0||otherObjectFileNum>0){
            System.out.println("\u001b[1;30m"+dtf.format(dt));
            Printf.out("Direction Number is:" + prefixHashMap.size());
        }else{
            Printf.out("\u001b[1;30m"+"Direction Number is: 0");
        }

    }




}

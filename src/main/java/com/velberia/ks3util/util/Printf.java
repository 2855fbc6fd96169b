/*
 * Console print helpers: the varargs out URL-decodes every String argument before handing all
 * arguments to String.format, while the other two overloads print their argument as given.
 */
package com.velberia.ks3util.util;

import java.net.URLDecoder;
import java.util.ArrayList;

public class Printf {

    public static void out(String str ,Object... args){
        ArrayList<Object> arrayLists = new ArrayList<>();
        try {
            for(Object obj : args) {
                if(obj instanceof String) {

                    // Decoding also turns "+" into a space; a string that isn't URL-encoded, such as
                    // "50%.txt", is printed as it is.
                    String pringStr;
                    try {
                        // The one-argument URLDecoder.decode uses the platform's default charset,
                        // so an argument such as "a%2Fb.png" prints as "a/b.png".
                        pringStr = URLDecoder.decode((String)obj);
                    } catch (IllegalArgumentException e) {
                        pringStr = (String)obj;
                    }
                    arrayLists.add(pringStr);
                }else {
                    // Numbers and other objects reach String.format unchanged, so a %d placeholder
                    // still works with a long counter.
                    arrayLists.add(obj);
                }
            }
            // Any exception from decoding or formatting, such as more placeholders than arguments,
            // is swallowed by the catch below, and then nothing is printed.
            String out = String.format(str, arrayLists.toArray());
            System.out.println(out);
        }catch (Exception ex) {

        }
    }

    public static void out(String str){
        System.out.println(str);
    }

    public static void main(String[] args){

        String str = "【Copy】 Existed 10/231388%E5%8A%A0.png【success:0/total:444/repeatNum: 187】";
        ArrayList<Object> arrayLists = new ArrayList<>();
        try {
            for(Object obj : args) {

                String pringStr = URLDecoder.decode((String)obj);
                arrayLists.add(pringStr);
            }
            String out = String.format(str, arrayLists);
            System.out.println(out);
        }catch (Exception ex) {

        }

    }

    public static void out(long totalSuccessNum){
        System.out.println(totalSuccessNum);
    }
}

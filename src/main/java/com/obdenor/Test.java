/*
 * Standalone program that pulls the count out of a bracketed title. The pattern matches "[", one
 * digit, then the shortest run up to "]". For the sample title group() returns "[13条]", and
 * stripping "[" and "条]" prints 13.
 */
package com.obdenor;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Test {
    public static void main(String args[]) throws UnsupportedEncodingException {
        String title = "[13条]王小明";
        Pattern p = Pattern.compile("\\[(\\d).*?\\]");
        Matcher m = p.matcher(title);
        m.find();
        String res = m.group();
        if(null != res){
            res = res.replace("[", "");
            res = res.replace("条]", "");
            System.out.print(res);
        }
    }
}

/*
 * Splits text into lines at either the platform line separator or a bare newline.
 */
package jalt;

import java.util.Vector;

import javax.swing.SwingConstants;

// Macros used by some plaf implementations. 
public class PlafMacros implements SwingConstants {

    private static String LINE_SEPARATOR=System.getProperty("line.separator");
    private static int LINE_SEPARATOR_LEN=LINE_SEPARATOR.length();
    
    public static String[] breakupLines(String text){
        int strlen=text.length();
        if (strlen==0) {
            return new String[] { "" };
        }
        
        Vector vec=new Vector(10);
        int pos=0;
        int start=0;
        for (;pos<strlen;){
            // The separator is tested before the bare '\n' so a two-character separator such as
            // "\r\n" is consumed as one break instead of leaving '\r' on the line.
            if (text.startsWith(LINE_SEPARATOR,pos)){
                vec.addElement(text.substring(start,pos));
                pos+=LINE_SEPARATOR_LEN;
                start=pos;
            }
            else if (text.charAt(pos)=='\n'){
                vec.addElement(text.substring(start,pos));
                pos++;
                start=pos;
            }
            else{
                pos++;
            }
        }
        // A trailing break adds no empty last line: "a\nb\n" gives {"a","b"}, while "a\n\nb" keeps
        // the empty middle line.
        if (start != strlen) {
            vec.addElement(text.substring(start));
        }
        
        String[] retval=new String[vec.size()];
        vec.copyInto(retval);
        return retval;
    }
}

/*
 * Reads key=value lines from a class-path resource into a table, then answers lookups, falling
 * back to the caller's default when a key is absent or, for integers, when the value does not
 * parse.
 */
package veltania.microedition.lcdui;

import java.io.InputStream;
import java.util.Hashtable;

/**
 * Key=value settings read from a class-path text resource, one pair per line.
 */
public class Config{
   private Hashtable values = new Hashtable();   //读取的设置

   public Config(){}

   public void loadTxt(String resource)
   {
     InputStream in = getClass().getResourceAsStream(resource);
     if (in == null) return;
     try{
       StringBuffer line = new StringBuffer();
       int c;
       // Each byte read becomes one char, so multi-byte text is not decoded; a line ends at '\n',
       // '\r' or the end of the stream, and c == -1 still flushes the last line.
       do{
         c = in.read();
         if ((c == -1)||(c == '\n')||(c == '\r')){
           String s = line.toString();
           int eq = s.indexOf('=');
           // eq > 0 skips lines with no '=' or with an empty key, which includes the empty line
           // between '\r' and '\n'; a repeated key keeps its last value.
           if (eq > 0)
             values.put(s.substring(0,eq).trim(),s.substring(eq+1).trim());
           line.setLength(0);
         }else{
           line.append((char)c);
         }
       }while(c != -1);
       in.close();
     }catch(java.io.IOException e){}
   }
   public String getStringVal(String key,String def)
   {
     String v = (String)values.get(key);
     return (v == null) ? def : v;
   }
   public int getIntVal(String key,int def)
   {
     try{
       // A missing key parses the text of def, so def comes back.
       return Integer.parseInt(getStringVal(key,String.valueOf(def)));
     }catch(NumberFormatException e){
       return def;
     }
   }
}

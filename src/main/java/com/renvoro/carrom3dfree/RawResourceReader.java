/*
 * Reads a whole raw resource into one string, line by line, using the platform default charset.
 */
package com.renvoro.carrom3dfree;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Helper class for reading the raw resource data.
 */
public class RawResourceReader {
   public static String readTextFileFromRawResource(final Context context, final int resourceId) {
      final InputStream inputStream = context.getResources().openRawResource(resourceId);
      final InputStreamReader inputStreamReader = new InputStreamReader(inputStream);      
      final BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
      
      String nextLine;      
      final StringBuilder stringBuilder = new StringBuilder();        
      
      try {
         while (( nextLine = bufferedReader.readLine()) != null) {
            stringBuilder.append(nextLine);
            // A newline follows every line, including a last line that had none.
            stringBuilder.append('\n');
         }
      }
      catch (IOException e) {
         // A read error yields null rather than partial text, and the finally block still closes
         // the reader.
         return null;
      }        
      finally {
         try {
            bufferedReader.close();
         }
         catch (IOException e) {
         }
      }
      
      return stringBuilder.toString();
   }
}

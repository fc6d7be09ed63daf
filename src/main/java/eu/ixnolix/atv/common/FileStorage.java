/*
 * Reads, writes and deletes files in the app's private storage through App.context, so
 * App.onCreate must have run first. Failures are logged and swallowed: readFile then returns an
 * empty string, and writeFile and deleteFile do nothing.
 */
package eu.ixnolix.atv.common;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * File storage
 */
public class FileStorage {

    public static String readFile(String fileName) {

        InputStream inputStream = null;
        String ret = "";

        try {
            try {
                inputStream = App.context.openFileInput(fileName);
            } catch(IllegalArgumentException e) { Logger.logError(e); }

            // openFileInput throws IllegalArgumentException for a name with a path separator; the
            // stream then stays null and the empty string is returned.
            if ( inputStream != null ) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                StringBuilder stringBuilder = new StringBuilder();

                String receiveString = "";
                // readLine strips line breaks and they are not added back, so a file holding
                // "a\nb" reads as "ab".
                while ( (receiveString = bufferedReader.readLine()) != null ) {
                    stringBuilder.append(receiveString);
                }
                inputStream.close();
                ret = stringBuilder.toString();
            }
        }
        catch (FileNotFoundException e) {
            Logger.log(fileName + " File Not Found");
        }
        catch (IOException e) { Logger.logError(e); }
        return ret;
    }

    public static void writeFile(String fileName, String value) {
        // Names containing a slash are skipped without writing, since openFileOutput rejects path
        // separators.
        if(!fileName.contains("/")) {
            // MODE_PRIVATE replaces any existing content; try-with-resources closes the writer
            // even when write fails.
            try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(App.context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
                outputStreamWriter.write(value);
            } catch (IOException e) { Logger.logError(e); }
        }
    }

    public static void deleteFile(String fileName) {
        try {
            App.context.deleteFile(fileName);
        } catch(IllegalArgumentException e) { Logger.logError(e); }
    }
}

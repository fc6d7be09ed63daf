/*
 * Performs a blocking GET and returns the body as text with each line ending in a newline, or an
 * empty string on I/O failure or when the trimmed body is the literal "null". It is used by
 * VideoUrlResolver for both API calls and playlist downloads.
 */
package eu.ixnolix.atv.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpGetter {

    public static String fetchText(String fUrl) {

        HttpURLConnection conn = null;
        BufferedReader rd;
        String line;
        String result = "";

        try {
            URL url = new URL(fUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setUseCaches(false);
            // Waits up to 5 s to connect and 10 s between reads; a timeout raises IOException,
            // which ends the call with an empty result.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder sb = new StringBuilder();
            Logger.log("Ajax Get Output from Server ....");
            while((line = rd.readLine()) != null) {
                sb.append(line + '\n');
            }
            rd.close();

            if(sb.toString().trim().equals("null")) {
                result = "";
            } else {
                result = sb.toString();
            }
        } catch(IOException e) { Logger.logError(e); }
        finally { if (conn != null) conn.disconnect(); }


        return result;
    }
}

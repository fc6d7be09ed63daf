/*
 * Sends form-encoded POST and query-string GET requests built from the fields of a JSONObject, and
 * parses response text into JSON objects, arrays or string lists. Both request methods read the
 * whole body line by line, return an empty string on I/O failure or a literal "null" body, and
 * disconnect afterwards. The parse helpers turn empty or malformed text into null, or an empty
 * list, which callers such as VideoUrlResolver check before use.
 */
package eu.ixnolix.atv.common;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for executing HTTP requests
 */
public class HttpRequests {

    /**
     * Send HTTP Post request
     */
    public static String httpPost(String url, JSONObject data) {

        HttpURLConnection conn = null;
        DataOutputStream wr;
        BufferedReader rd;
        String line, val, postString, post;
        Object jsonVal;
        String result = "";
        String decoded = "";
        Boolean array = false;
        JSONArray jsonArray = new JSONArray();

        // Null or empty data sends nothing and returns an empty string.
        if(data != null && data.length() != 0) {
            try {
                post = "";
                for (int i = 0; i < data.names().length(); i++) {
                    line = data.names().optString(i);
                    jsonVal = data.opt(data.names().optString(i));
                    // Only the plistJson value is URL-encoded; every other value goes into the
                    // body as its toString text.
                    if(line.equals("plistJson")) {
                        try {
                            decoded = URLEncoder.encode(jsonVal.toString(), "UTF-8");
                            jsonVal = decoded;
                        } catch(UnsupportedEncodingException e) { Logger.logError(e); }
                    }
                    // An array value expands into repeated name[]= pairs, so ids [1,2] gives
                    // ids[]=1&ids[]=2&.
                    if(jsonVal instanceof JSONArray) {
                        array = true;
                        jsonArray = data.optJSONArray(line);
                    } else {
                        array = false;
                    }
                    // urlParameters throws away the pairs built so far and takes its raw value as
                    // the body, so its place in names() order decides which other keys survive.
                    if(line.equals("urlParameters")){
                        post = jsonVal.toString();
                    } else {
                        if(array){
                            for(int j = 0; j < jsonArray.length(); j++) {
                                post += line + "[]=" + jsonArray.optString(j) + "&";
                            }
                        } else post += line + "=" + jsonVal + "&";

                    }
                }
                postString = post.substring(0, post.length() - 1);  // Drop the trailing '&'

                URL obj = new URL(url);
                conn = (HttpURLConnection) obj.openConnection();
                // setDoOutput makes HttpURLConnection send a POST carrying the body written below.
                conn.setDoOutput(true);
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(10000);

                wr = new DataOutputStream(conn.getOutputStream());
                // writeBytes writes only the low byte of each char, so the body must be ASCII, as
                // URL-encoded text is.
                wr.writeBytes(postString);
                wr.flush();
                wr.close();

                rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                while((line = rd.readLine()) != null) {
                    sb.append(line + '\n');
                }
                rd.close();
                val = sb.toString();
                // A trimmed body of "null" leaves result empty.
                if(!val.trim().equals("null")) {
                    result = sb.toString();
                }

            } catch (IOException e) { Logger.logError(e); }
            finally { if (conn != null) conn.disconnect(); }
        } else result = "";

        return result;
    }

    /**
     * Joins the keys of data in names() order into an unencoded query string, so {a:1,b:"x"} gives
     * url?a=1&b=x; data must hold at least one key.
     */
    public static String httpGet(String url, JSONObject data) {

        HttpURLConnection conn = null;
        BufferedReader rd;
        String line, get, getString;
        String result ="";

        get = "";
        for(int i = 0; i < data.names().length(); i++) {
                line = data.names().optString(i);
                get += line + "=" + data.opt(data.names().optString(i)) + "&";
            }
        getString = get.substring(0, get.length() - 1);  // Drop the trailing '&'

        try {
            URL obj = new URL(url + "?" + getString);
            conn = (HttpURLConnection) obj.openConnection();

            conn.setRequestMethod("GET");
            // The reply is expected as JSON, matching the parse helpers below.
            conn.setRequestProperty("Accept", "application/json");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);

            rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder sb = new StringBuilder();
            while ((line = rd.readLine()) != null) {
                sb.append(line + '\n');
            }
            rd.close();
            if (!sb.toString().trim().equals("null")) {
                result = sb.toString();
            } else {
                result = "";
            }

        } catch (IOException e) { Logger.logError(e); }
        finally { if (conn != null) conn.disconnect(); }
        return result;
    }

    /**
     * Returns null for empty text or text that is not a JSON object, so callers need a null check.
     */
    public static JSONObject parseJsonObject(String source) {
        JSONObject result = null;

        if(!source.isEmpty()) {
            try {
                result = new JSONObject(source);
            } catch (JSONException e) {
                Logger.logError(e);
            }
        }
        return result;
    }

    /**
     * Same contract as parseJsonObject, for a top-level JSON array.
     */
    public static JSONArray parseJsonArray(String source) {
        JSONArray result = null;

        if(!source.isEmpty()) {
            try {
                result = new JSONArray(source);
            } catch (JSONException e) {
                Logger.logError(e);
            }
        }
        return result;
    }

    /**
     * Never returns null: unparsable text gives an empty list, and a JSONException while reading
     * elements keeps those already added.
     */
    public static ArrayList<String> parseStringList(String source) {
        ArrayList<String> list = new ArrayList<>();
        String val;

        try {
            JSONArray array = new JSONArray(source);
            for(int i = 0; i < array.length(); i++) {
                val = array.getString(i);
                list.add(val);
            }
        } catch (JSONException e) {
            Logger.logError(e);
        }
        return list;
    }
}

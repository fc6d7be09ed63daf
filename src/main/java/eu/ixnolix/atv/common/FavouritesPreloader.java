/*
 * Appends favourites to a flat group list in which index 0 holds an array of group headers and
 * later indices hold channel objects. When favourites exist, a "Favourites" header flagged new is
 * added to index 0, together with a "Channels" header if index 0 is not yet an array, and then
 * each favourite is appended with its list position and a 1-based favPos. groupsData is changed in
 * place and also returned; an empty favourites array leaves it untouched.
 */
package eu.ixnolix.atv.common;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for preloading Favourites
 */
public class FavouritesPreloader {

    public static JSONArray mergeFavourites(JSONArray groupsData, JSONArray favourties) {

        JSONObject favouritesObj, favChannelObj;
        Logger.log("Preload Favourites");
        if(favourties.length() != 0) {
            favouritesObj = new JSONObject();
            if(groupsData.optJSONArray(0) == null) {
                JSONArray channelsFavouryArr = new JSONArray();
                JSONObject channelObj = new JSONObject();
                try {
                    channelObj.put("name", "Channels");
                    channelObj.put("pos", 0);
                    favouritesObj.put("name", "Favourites");
                    // pos is the last index before favourites are appended; with 5 entries it is
                    // 4.
                    favouritesObj.put("pos", groupsData.length() - 1);
                    favouritesObj.put("new", true);
                    channelsFavouryArr.put(0, channelObj);
                    channelsFavouryArr.put(1, favouritesObj);
                    // Replaces whatever sat at index 0 with the new header array.
                    groupsData.put(0, channelsFavouryArr);
                } catch (JSONException e) { Logger.logError(e); }
            } else {
                JSONArray parseArr = groupsData.optJSONArray(0);
                try {
                    favouritesObj.put("name", "Favourites");
                    favouritesObj.put("pos", groupsData.length() - 1);
                    favouritesObj.put("new", true);
                    parseArr.put(parseArr.length(), favouritesObj);
                    groupsData.put(0, parseArr);
                } catch (JSONException e) { Logger.logError(e); }
            }
            for(int fav = 0; fav < favourties.length(); fav++) {
                favChannelObj = favourties.optJSONObject(fav);
                try {
                    // pos is the index this object is about to take; with 10 entries the first
                    // favourite gets pos 10 and favPos 1.
                    favChannelObj.put("pos", groupsData.length());
                    favChannelObj.put("favPos", fav + 1);
                    groupsData.put(groupsData.length(), favChannelObj);
                } catch (JSONException e) { Logger.logError(e); }
            }
        }
        return groupsData;
    }
}

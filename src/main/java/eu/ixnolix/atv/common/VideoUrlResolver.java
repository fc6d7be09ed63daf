/*
 * Turns video page URLs into playable stream URLs. resolveYoutubeUrl reads the HLS manifest URL
 * from the YouTube get_video_info reply and, unless quality is "auto", picks one variant from that
 * manifest. resolveVkVideo queries the VK API, using a token from file storage, for the video
 * record and its owner's name, and returns a title and stream URL. Lookup failures the code checks
 * map to fixed fail URLs rather than exceptions. The parse*Field helpers read integer parts of a
 * dash-separated string.
 */
package eu.ixnolix.atv.common;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoUrlResolver {

    public static String resolveYoutubeUrl(String url, String quality) {

        String id = "";
        String fUrl = "http://www.youtube.com/get_video_info?video_id=";
        String stream_url = "";
        String result = "";
        String[] list;
        int streamWidth, maxWidth = 0;

        // Short links give the id as the rest of the URL; otherwise it is the text after ?v=, so
        // ...watch?v=abc gives abc, and a URL without ?v= gets id 0.
        if(url.contains("http://youtu.be/")) {
            id = url.replace("http://youtu.be/", "");
        } else {
            try {
                list = url.split("\\?v=");
                id = list[1];
            } catch (ArrayIndexOutOfBoundsException e) { Logger.logError(e); id = "0"; }
        }

        String videoInfo = HttpGetter.fetchText(fUrl + id);
        // Prefixing a host and ? lets Uri.getQueryParameter split and decode the form-encoded
        // reply fields.
        Uri videoQuery = Uri.parse("http://domain.com?" + videoInfo);

        stream_url = videoQuery.getQueryParameter("hlsvp");
        String status = videoQuery.getQueryParameter("status");
        Logger.log("streamUrl " + stream_url);
        // A missing or empty hlsvp, or status fail, yields the fixed yt-fail URL.
        if(stream_url == null || stream_url.isEmpty() || status.equals("fail")) {
            result = "http://localhost/yt-fail.m3u8";
        } else if (quality.equals("auto")) {
            result = stream_url;
        } else {
            // The master playlist is split into lines; in HLS each line carrying RESOLUTION= is
            // followed by that variant's URL, hence the read at i + 1.
            fUrl = HttpGetter.fetchText(stream_url);
            String fUrlArr[] = fUrl.split("[\r\n]");
            for (int i = 0; i < fUrlArr.length; i++) {
                list = fUrlArr[i].split("RESOLUTION=");
                if (list.length > 1) {
                    String res = list[1];
                    String number[] = res.split("x");
                    String height[] = number[1].split(",");
                    // streamWidth holds the number after x; RESOLUTION=1280x720,CODECS=... gives
                    // 720.
                    streamWidth = Integer.parseInt(height[0]);
                    // An empty quality keeps the URL with the largest such number; any other value
                    // takes the first line containing x<quality>, (x720, for "720") and stops.
                    // With no match result stays empty.
                    if (streamWidth > maxWidth && quality.isEmpty()) {
                        maxWidth = streamWidth;
                        result = fUrlArr[i + 1];
                    } else if (!quality.isEmpty() &&
                            fUrlArr[i].contains("x" + quality + ",")) {
                        result = fUrlArr[i + 1];
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns {title, url}; a failed video or owner lookup gives the fixed not-found pair.
     */
    public static String[] resolveVkVideo(String url) {
        String videoId;
        String[] result = new String[2];

        try {
            // The id is the text after vk.com/video, so .../video-123_456 gives -123_456; without
            // that text it becomes 0.
            String[] list = url.split("vk.com/video");
            videoId = list[1];
        } catch (ArrayIndexOutOfBoundsException e) { videoId = "0"; Logger.logError(e); }
        Logger.log(videoId);
        String token = FileStorage.readFile("vkToken");
        String videoUrl = "https://api.vk.com/method/video.get?videos=" + videoId + "&access_token=" + token;
        String videoResponse = HttpGetter.fetchText(videoUrl);
        JSONObject videoResponseObject = HttpRequests.parseJsonObject(videoResponse);
        // A failed request or a reply without a "response" array finds no video.
        JSONArray videoResponseArray = videoResponseObject == null ? null : HttpRequests.parseJsonArray(videoResponseObject.optString("response"));
        // Index 1 of response holds the video record; a shorter array gives an empty string and so
        // a null record.
        String video = videoResponseArray == null ? "" : videoResponseArray.optString(1);
        JSONObject videoObject = HttpRequests.parseJsonObject(video);
        if(videoObject == null) {
            result[0] = "Video not found!";
            result[1] = "http://vk_fail.mp4";
        } else {
            // A negative owner_id is a group, looked up by its absolute value with groups.getById,
            // so -123 queries gid=123; other ids go to users.get.
            Long ownerId = Long.parseLong(videoObject.optString("owner_id"));
            String infoUrl = "groups.getById?gid=";
            if (ownerId >= 0) infoUrl = "users.get?uids=";
            String userUrl = "https://api.vk.com/method/" + infoUrl + Math.abs(ownerId) + "&access_token=" + token;
            Logger.log("String user_url " + userUrl);
            String owner_response = HttpGetter.fetchText(userUrl);
            JSONObject ownerObject = HttpRequests.parseJsonObject(owner_response);
            JSONArray ownerArray = ownerObject == null ? null : HttpRequests.parseJsonArray(ownerObject.optString("response"));
            JSONObject ownerInfo = ownerArray == null ? null : HttpRequests.parseJsonObject(ownerArray.optString(0));
            if(ownerInfo == null) {
                result[0] = "Video not found!";
                result[1] = "http://vk_fail.mp4";
            } else {
                Logger.log("ownerInfo " + ownerInfo);
                String videoAuthor;
                if (ownerId < 0) {
                    videoAuthor = ownerInfo.optString("name");
                } else {
                    videoAuthor = ownerInfo.optString("first_name") + " " + ownerInfo.optString("last_name");
                }
                Logger.log("videoAuthor " + videoAuthor);
                String videoTitle;
                // The title becomes "title / author", or only the title when no author name was
                // found.
                if (videoAuthor.isEmpty()) videoTitle = "";
                else videoTitle = " / " + videoAuthor;
                videoTitle = videoObject.optString("title") + videoTitle;

                String videoStreams = videoObject.optString("files");
                JSONObject streamsObject = HttpRequests.parseJsonObject(videoStreams);
                // Keeps only the URL of the last key in names() order; a record without files keeps
                // the fail URL.
                String videoUrls = "http://vk_fail.mp4";
                for (int i = 0; streamsObject != null && i < streamsObject.length(); i++) {
                    videoUrls = streamsObject.optString(streamsObject.names().optString(i));
                }
                result[0] = videoTitle;
                result[1] = videoUrls;
            }
        }
        return result;
    }

    /**
     * Returns the first dash-separated integer, so "12-34-56" gives 12; non-numeric text throws
     * NumberFormatException, which is not caught here.
     */
    public static Integer parseFirstField(String field) {
        Integer val;
        String[] list = field.split("-");
        try {
            val = Integer.parseInt(list[0]);
        } catch (ArrayIndexOutOfBoundsException e) {
            val = 0;
            Logger.logError(e);
        }
        return val;
    }

    /**
     * Same split, second part: "12-34-56" gives 34, and a string with no dash gives 0.
     */
    public static Integer parseSecondField(String field) {
        Integer val;
        String[] list = field.split("-");
        try {
            val = Integer.parseInt(list[1]);
        } catch (ArrayIndexOutOfBoundsException e) {
            val = 0;
            Logger.logError(e);
        }
        return val;
    }

    /**
     * Third part: "12-34-56" gives 56, and fewer than three parts gives 0.
     */
    public static Integer parseThirdField(String field) {
        Integer val;
        String[] list = field.split("-");
        try {
            val = Integer.parseInt(list[2]);
        } catch (ArrayIndexOutOfBoundsException e) {
            val = 0;
            Logger.logError(e);
        }
        return val;
    }
}

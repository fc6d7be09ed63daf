/*
 * Backs the channel list. It cuts one group's slice out of the full channel JSON array and renders
 * each row with a number, icon, name, current programme, minutes left and a progress bar.
 * Favourite and archive markers are added on top. filterByGroup builds the slice, first in the
 * constructor and again through filterChannels. getCount, getChannel and getView all read that
 * shared channelList. Programme data is looked up by the channel's "chNr" in epgData, which
 * setEpgData replaces. Archive markers come from arcRules entries whose "channels" list names the
 * chNr and whose "check" strings appear in the channel URL.
 */
package eu.ixnolix.atv.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import eu.electricalforcesmartiptv.pro.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChannelAdapter extends BaseAdapter implements ListAdapter {
    /**
     * Base for all icon requests; every icon is loaded from its "icons/small/" folder.
     */
    private String iconBaseUrl = "http://img.media.example/";
    /**
     * Text searched for the quoted chNr, e.g. "\"12\"". Listed channels get a downloaded icon; all
     * others get a placeholder plus the first two letters of their name.
     */
    private String enabledChannels;
    private Activity activity;
    private JSONObject epgData;
    private JSONArray channels;
    /**
     * Slice of channels for the selected group. Every row lookup reads it, and filterChannels
     * replaces it.
     */
    private JSONArray channelList;
    private JSONArray groups;
    private JSONArray arcRules;
    private JSONArray favourites;

    /**
     * These asserts run only when the runtime has assertions enabled, so a null argument is not
     * otherwise rejected here.
     */
    public ChannelAdapter(Activity activity, JSONArray channels, JSONArray groups, String enabledChannels, JSONObject epgData, int groupIndex, JSONArray arcRules, JSONArray favourites) {
        assert activity != null;
        assert channels != null;
        assert groups != null;
        assert enabledChannels != null;
        assert epgData != null;
        this.activity = activity;
        this.channels = channels;
        this.groups = groups;
        this.enabledChannels = enabledChannels;
        this.epgData = epgData;
        this.arcRules = arcRules;
        this.favourites = favourites;
        channelList = filterByGroup(channels, groups, groupIndex, favourites);
    }

    /*
    This method creates the current working channel list filtered by group
     */
    private JSONArray filterByGroup(JSONArray channels, JSONArray groups, int groupIndex, JSONArray favourites) {
        // Group k's "pos" is the channel index where that group starts, and rows are taken from
        // start+1 to end inclusive. Index 0 means all channels: indices 1..length-1. Example: pos
        // 0, 5, 12 with 20 channels; groupIndex 2 gives start 5, end 12, indices 6..12. groupIndex
        // 3 is the last group, so it runs from 13 to 19.
        JSONArray result = new JSONArray();
        int groupStart = 0;
        int groupEnd = 0;
        int size;

        // just in case if groups are missing
        if (groups != null) {
            // size is only compared with groupIndex, to tell whether the selected group is the
            // last one.
            size = groups.length();
        } else {
            size = 0;
        }

        // find starting position of the selected group index
        if (groupIndex == 0) {
            groupStart = 0;
            groupEnd = channels.length()-1;
        } else {
            // "pos" goes through Integer.parseInt, so a missing or non-numeric value throws
            // NumberFormatException.
            groupStart = Integer.parseInt(groups.optJSONObject(groupIndex - 1).optString("pos"));
            // if current selected group is the last one, then get the last index
            if (groupIndex == size) {
                groupEnd = channels.length()-1;
            } else {
                // if it is in between then get current group ending index
                groupEnd = Integer.parseInt(groups.optJSONObject(groupIndex).optString("pos"));
            }
        }

        // iterate this group and collect its channels
        for (int index = groupStart+1; index < groupEnd+1; index++) {
            // mask in case if a channel is in favourites already
            String favPos = channels.optJSONObject(index).optString("favPos");
            // The all-channels view leaves out channels that have a non-empty "favPos". A group
            // view keeps every channel in its range.
            if (groupIndex == 0) {
                if (favPos.isEmpty()) {
                    result.put(channels.optJSONObject(index));
                }
            } else {
                result.put(channels.optJSONObject(index));
            }
        }

        return result;
    }

    /*
    This method creates the filtered list and returns a new JSONArray
     */

    public JSONArray filterChannels(JSONArray channels, JSONArray groups, int groupIndex, JSONArray favourites) {
        // Replaces the slice the adapter reads and returns that same array.
        channelList = filterByGroup(channels, groups, groupIndex, favourites);
        return channelList;
    }


	public JSONObject getChannel(int position) {
        // Returns null when the slice is empty. optJSONObject also yields null for a position out
        // of range.
        if (channelList.length() == 0) {
			return null;
		} else {
            return channelList.optJSONObject(position);
		}
	}


    public void setEpgData(JSONObject epgData) {
        this.epgData = epgData;
    }


	@Override
	public int getCount() {
        if (channelList.length() == 0) {
			return 0;
		} else {
            return channelList.length();
		}
	}

	@Override
	public Object getItem(int position) {
		return getChannel(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

        ChannelViewHolder holder;

        // Holder pattern: child views are looked up once per inflated row and then reused from the
        // tag.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.line_chan, parent, false);

            holder = new ChannelViewHolder();
            holder.number = (TextView) convertView.findViewById(R.id.eachMenuNo);
            holder.favIcon = convertView.findViewById(R.id.eachMenuFav);
            holder.picon = (ImageView) convertView.findViewById(R.id.eachMenuPicon);
            holder.piconText = (TextView) convertView.findViewById(R.id.eachMenuPiconText);
            holder.name = (TextView) convertView.findViewById(R.id.eachMenuName);
            holder.favItem = convertView.findViewById(R.id.eachFavItem);
            holder.arcItem = convertView.findViewById(R.id.eachArcItem);
            holder.epg = (TextView) convertView.findViewById(R.id.eachMenuEPG);
            holder.left = (TextView) convertView.findViewById(R.id.eachMenuLeft);
            holder.progress = (ProgressBar) convertView.findViewById(R.id.eachMenuProgress);

            convertView.setTag(holder);
        } else {
            holder = (ChannelViewHolder) convertView.getTag();
        }

        JSONObject channel = getChannel(position);

        if (channel != null) {
            String number = channel.optString("pos");
            String chNr = channel.optString("chNr");
            String chUrl = channel.optString("chUrl");
            String chURL = channel.optString("chUrl");
            String favPos = channel.optString("favPos");
            String epg = "";
            String start = "";
            String stop = "";
            Integer prc = 0;
            String left = "";


            // Title, start and stop seconds come from three maps in epgData keyed by chNr; stop is
            // read from "start2". Channels with chNr "ext" get no guide data.
            if (epgData != null && !chNr.equals("ext")) {
                epg = epgData.optJSONObject("epg1").optString(chNr);
                start = epgData.optJSONObject("start1").optString(chNr);
                stop = epgData.optJSONObject("start2").optString(chNr);
            }


            // For "avi" channels the label becomes the last URL path segment with "watch?v="
            // removed, e.g. ".../watch?v=abc" gives "abc".
            if (chNr.equals("avi")) {
                String[] videoId = chUrl.split("/");
                epg = videoId[videoId.length-1].replace("watch?v=", "");
            }


            // Example: start 1000, stop 4600, now 2800. fullMin = ceil(1800/60) = 30 and tMin =
            // 3600/60 = 60, so the row shows "+30" and progress round(30/60*100) = 50. start and
            // stop must parse as longs or parseLong throws.
            if (epg != null && !epg.isEmpty() && !chNr.equals("avi")) {

                long nowSeconds = System.currentTimeMillis()/1000;
                int fullMin = (int) Math.ceil(((Long.parseLong(stop) - nowSeconds) / 60f));
                int tMin = (int) (Long.parseLong(stop) - Long.parseLong(start)) / 60;
                int lMin = fullMin;
                left = "+" + Integer.toString(lMin);
                prc = Math.round(((float) (tMin - lMin) / tMin) * 100);
                holder.progress.setVisibility(View.VISIBLE);
                holder.progress.setProgress(prc);

            } else {
                // The bar is hidden and reset to 0 because the holder may come from a recycled
                // row.
                holder.progress.setVisibility(View.GONE);
                holder.progress.setProgress(prc);
            }

            // Favourites show their favourite position in place of their channel position.
            if (!favPos.isEmpty()) {
                holder.number.setText(favPos);
            } else {
                holder.number.setText(number);
            }

            // For every row the favourite icon is hidden and the number is shown.
            holder.favIcon.setVisibility(View.GONE);
            holder.number.setVisibility(View.VISIBLE);

            // URLs containing YouTube or VK domains get that platform's icon; any other channel in
            // the list gets "<chNr>.png". The picon text is cleared so no letters are drawn over
            // the image.
            if (enabledChannels.contains("\"" + chNr + "\"")) {
                holder.piconText.setText("");
                if (chURL.contains("youtube.com") || chURL.contains("youtu.be")) {
                    Picasso.with(activity)
                        .load(iconBaseUrl+"icons/small/youtube.png")
                        .fit()
                        .into(holder.picon);

                } else if (chURL.contains("vk.com") || chURL.contains("vkontakte.com")) {
                    Picasso.with(activity)
                        .load(iconBaseUrl+"icons/small/vk.png")
                        .fit()
                        .into(holder.picon);

                } else {
                    Picasso.with(activity)
                        .load(iconBaseUrl+"icons/small/" + chNr + ".png")
                        .fit()
                        .into(holder.picon);
                }
            } else {
                // A name shorter than two characters makes substring throw
                // StringIndexOutOfBoundsException; the catch then leaves the text blank.
                holder.picon.setImageDrawable(activity.getDrawable(R.drawable.ch_ext));

                try {
                    holder.piconText.setText(channel.optString("chName").substring(0, 2));
                } catch (StringIndexOutOfBoundsException e) {
                    holder.piconText.setText("");
                }
            }

            holder.name.setText(channel.optString("chName"));

            // The marker is shown only on a non-favourite row whose chUrl and chNr both match one
            // favourites entry, stopping at the first match. Each non-matching entry sets it back
            // to GONE, so a recycled row doesn't keep an old marker.
            if (favourites.length() > 0 && favPos.isEmpty())             {
                for (int i = 0; i < favourites.length(); i++) {
                    if (favourites.optJSONObject(i).optString("chUrl").equals(chURL)) {
                         if (favourites.optJSONObject(i).optString("chNr").equals(chNr)) {
                             holder.favItem.setVisibility(View.VISIBLE);
                             break;
                        } else {
                            holder.favItem.setVisibility(View.GONE);
                        }
                    } else {
                        holder.favItem.setVisibility(View.GONE);
                    }


                }
            } else {
                holder.favItem.setVisibility(View.GONE);
            }

            // A rule matches when its "channels" JSON text contains the quoted chNr and the URL
            // contains any of its "check" strings. The labelled break leaves both loops at the
            // first match.
            arcLoop:
            for (int i=0; i < arcRules.length(); i++ ) {
                JSONArray check = arcRules.optJSONObject(i).optJSONArray("check");
                JSONArray fChannels = arcRules.optJSONObject(i).optJSONArray("channels");

                for (int j = 0; j < check.length(); j++ ) {

                    if (fChannels.toString().contains("\"" + chNr + "\"") && chURL.contains(check.optString(j))) {
                        holder.arcItem.setVisibility(View.VISIBLE);
                        break arcLoop;
                    }else {
                        holder.arcItem.setVisibility(View.GONE);
                    }

                }
            }

            // Channels without guide data get empty programme and time-left text.
            holder.epg.setText(epg);
            holder.left.setText(left);

        }
		return convertView;
	}

    /**
     * Caches a row's child views so getView doesn't search the layout each time.
     */
    private static class ChannelViewHolder {
        TextView number;
        View favIcon;
        ImageView picon;
        TextView piconText;
        TextView name;
        View favItem;
        View arcItem;
        TextView epg;
        TextView left;
        ProgressBar progress;
    }
}

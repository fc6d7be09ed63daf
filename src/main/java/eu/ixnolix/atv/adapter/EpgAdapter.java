/*
 * Lists one channel's programme guide. epgData holds parallel "epg", "start" and "stop" arrays
 * indexed by row. The constructor decides once whether the channel has an archive, using filter
 * rules that list channel names and URL check strings. getEntry packs one row into a JSONObject.
 * getView then formats the start and stop times as HH:mm, colours the programme running now, and
 * shows a rewind icon on started programmes of a matching channel.
 */
package eu.ixnolix.atv.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import eu.electricalforcesmartiptv.pro.R;
import eu.ixnolix.atv.common.Logger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EpgAdapter extends BaseAdapter implements ListAdapter {
	private final Activity activity;
    private JSONObject epgData;
	private JSONArray filters;
    private String channelName;
	private String chUrl;
	private String programName;
	private Boolean archive;
	private int startTime;
	private int stopTime;
	private JSONObject entryTemplate = new JSONObject();
	private JSONArray entries = new JSONArray();
	/**
	 * Read once when the adapter is built, so the current-programme colour and rewind icon reflect
	 * that moment, not the time of drawing.
	 */
	long nowSeconds = System.currentTimeMillis()/1000;

    public EpgAdapter(Activity activity, JSONObject epgData, JSONArray filters, String channelName, String chUrl) {
		assert activity != null;
        assert epgData != null;
		assert filters != null;
        assert channelName != null;
        assert chUrl != null;
		this.activity = activity;
        this.epgData = epgData;
		this.filters = filters;
        this.channelName = channelName;
        this.chUrl = chUrl;
        archive = false;
        // archive becomes true when any filter's "channels" text contains the quoted channelName
        // and chUrl contains one of its "check" strings. The return ends the constructor at the
        // first match.
        for (int i = 0; i < filters.length(); i++) {
            JSONArray check = filters.optJSONObject(i).optJSONArray("check");
            JSONArray fChannels = filters.optJSONObject(i).optJSONArray("channels");
            for (int j = 0; j < check.length(); j++){
                if (fChannels.toString().contains("\"" + channelName + "\"") && chUrl.contains(check.optString(j))) {
                    archive = true;
                    return;
                }else {
                    archive = false;
                }
            }
        }
	}

    /**
     * A workaround for aggregating EPG info in a JSONObject
     */
    public JSONObject getEntry(int position) {
        // Returns null when the "epg" array is empty. The same entryTemplate object is overwritten
        // and returned on every call, so an earlier result changes after the next call. Each call
        // also appends it to entries.
        if (epgData.optJSONArray("epg").length() == 0 ) {
            return null;
        } else {

            try {
                // optString returns an empty string for a position past the end of an array.
                entryTemplate.put("epg", epgData.optJSONArray("epg").optString(position));
                entryTemplate.put("start", epgData.optJSONArray("start").optString(position));
                entryTemplate.put("stop", epgData.optJSONArray("stop").optString(position));
                entryTemplate.put("arc", archive);
            } catch (JSONException e) {
                Logger.logError(e);
            }
            entries.put(entryTemplate);
            return entryTemplate;
        }
    }

    @Override
	public int getCount() {
        if (epgData.optJSONArray("epg").length() == 0) {
			return 0;
		} else {
			return epgData.optJSONArray("epg").length();
		}
	}

	@Override
	public Object getItem(int position) {
		return getEntry(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

        EpgViewHolder holder;

        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.line_arc, parent, false);

            holder = new EpgViewHolder();
            holder.time = (TextView) convertView.findViewById(R.id.eachArcTime);
            holder.epg = (TextView) convertView.findViewById(R.id.eachArcEPG);
            holder.rewind = (ImageView) convertView.findViewById(R.id.eachArcRewind);

            convertView.setTag(holder);
        } else {
            holder = (EpgViewHolder) convertView.getTag();
        }

        JSONObject entry = getEntry(position);
        // populate the views here
		if (entry != null) {

			// optInt gives 0 for a missing or non-numeric value. The times are epoch seconds,
			// multiplied by 1000L in long arithmetic before being turned into Dates.
			programName = entry.optString("epg");
			startTime = entry.optInt("start");
			stopTime = entry.optInt("stop");

			long datestamp = startTime * 1000L;
			Date date = new Date(datestamp);
			// SimpleDateFormat formats in the device's default time zone.
			DateFormat formatter = new SimpleDateFormat("HH:mm");
			String epgTime = formatter.format(date);

			datestamp = stopTime * 1000L;
			date = new Date(datestamp);
			formatter = new SimpleDateFormat("HH:mm");
			String epgEndTime = formatter.format(date);

			holder.time.setText(epgTime + " - " + epgEndTime);
			holder.epg.setText(programName);
			// Both ends are inclusive, so a programme counts as current at its exact start and
			// stop second.
			if (nowSeconds >= startTime && nowSeconds <= stopTime) {
				holder.epg.setTextColor(activity.getResources().getColor(R.color.epgSelected));
			} else {
				holder.epg.setTextColor(activity.getResources().getColor(R.color.epgYellow));
			}

			// Rewind shows only for programmes that have already started on a channel a filter
			// matches. The early return keeps the VISIBLE state; otherwise the icon ends up GONE.
			for (int i=0; i < filters.length(); i++ ) {

                JSONArray check = filters.optJSONObject(i).optJSONArray("check");
                JSONArray fChannels = filters.optJSONObject(i).optJSONArray("channels");

                for (int j = 0; j < check.length(); j++ ) {

                    if (fChannels.toString().contains("\"" + channelName + "\"") && (startTime <= nowSeconds) && chUrl.contains(check.optString(j))) {
                        holder.rewind.setVisibility(View.VISIBLE);
                        return convertView;
                    }else {
                        holder.rewind.setVisibility(View.GONE);
                    }
                }
            }
		}
		return convertView;
	}

    private static class EpgViewHolder {
        TextView time;
        TextView epg;
        ImageView rewind;
    }
}

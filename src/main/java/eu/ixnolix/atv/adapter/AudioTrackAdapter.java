/*
 * Feeds a track-picker list with an "Audio" header row and the audio tracks. When there are text
 * tracks, it adds a "Text" header, those tracks and a final "Disable" row. Header rows and track
 * rows are two view types, and only track rows can be selected. A track row is tinted when its id
 * matches the audio or subtitle language held in FullscreenActivity. getTrack re-reads those two
 * values on every lookup, so the tint follows selections made elsewhere.
 */
package eu.ixnolix.atv.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import android.support.v4.content.ContextCompat;

import eu.electricalforcesmartiptv.pro.R;
import eu.ixnolix.atv.FullscreenActivity;
import eu.ixnolix.atv.common.App;
import eu.ixnolix.atv.common.TrackItem;

import java.util.ArrayList;

public class AudioTrackAdapter extends BaseAdapter {
    private final ArrayList<TrackItem> items;
    private final ArrayList<TrackItem> audioTracks;
    private final ArrayList<TrackItem> textTracks;
    /**
     * Starting copy of the shared audio selection; getTrack overwrites it and selectedText on each
     * access.
     */
    private String selectedAudio = FullscreenActivity.audioLang;
    private String selectedText = FullscreenActivity.subsLang;

    public AudioTrackAdapter(ArrayList<TrackItem> audioTracks, ArrayList<TrackItem> textTracks) {
        this.audioTracks = audioTracks;
        this.textTracks = textTracks;

        items = new ArrayList<>();

        // Flattened row order: two audio tracks and one text track give [Audio header, a1, a2,
        // Text header, t1, Disable], 6 rows. Header rows carry the id "section", which
        // getItemViewType uses to recognise them.
        items.add(new TrackItem("Audio", "section"));
        items.addAll(audioTracks);
        if (textTracks.size()>0) {
            items.add(new TrackItem("Text", "section"));
            items.addAll(textTracks);
            // The id "3-off" contains "off", which getView uses to tint this row when no subtitle
            // language is selected.
            items.add(new TrackItem("Disable", "3-off"));
        }
    }

    public TrackItem getTrack(int position) {
         // Refreshing here means getItem, getItemViewType and getView all see the selection as it
         // is right now.
         selectedAudio = FullscreenActivity.audioLang;
         selectedText = FullscreenActivity.subsLang;
        return items.get(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list ask isEnabled for each row, which is what keeps header
        // rows unselectable.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // separators can not be selected
        return getItemViewType(position) == 1;
    }

    @Override
	public int getCount() {
        return items.size();
	}

	@Override
    public Object getItem(int position) {
        return getTrack(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}


    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the id "section" gives type 0 (header). Every other item, the Disable row included,
        // is type 1. Both values must stay below getViewTypeCount.
        return getTrack(position).getId().equals("section") ? 0 : 1;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

        int type = getItemViewType(position);

        // The list recycles views separately per view type, so a non-null convertView already has
        // the layout for this type and only new rows are inflated.
        if (convertView == null){

            switch (type) {
                case 0:
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_audio, parent, false);
                break;

                case 1:
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.line_audio, parent, false);
                break;

                default:
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.line_audio, parent, false);
                    break;
            }
        }

        // populate the views here
        TrackItem item = getTrack(position);

        switch (type) {
            case 0:
                // The header icon depends on the name: the "Audio" header gets the audio icon and
                // the "Text" header the subtitles icon.
                if (item.getName().contains("Audio")) {
                    convertView.findViewById(R.id.audioHeader).setBackgroundResource(R.drawable.ic_audio_strong);
                } else {
                    convertView.findViewById(R.id.audioHeader).setBackgroundResource(R.drawable.ic_subtitles_bubble);
                }
                break;

            // A row is tinted when its id equals the audio or the subtitle selection. If there is
            // no subtitle selection (null), the "off" row is tinted instead, so Disable shows as
            // active. Every other row gets the secondary text colour, which also resets recycled
            // views.
            case 1:

                ((TextView) convertView.findViewById(R.id.audioItem)).setText(item.getName());
                // color codes here
                if (item.getId().equals(selectedAudio) || item.getId().equals(selectedText)) {
                    ((TextView) convertView.findViewById(R.id.audioItem)).setTextColor(ContextCompat.getColor(App.context, R.color.epgYellow));
                } else if ((selectedText == null) && (item.getId().contains("off"))) {
                    ((TextView) convertView.findViewById(R.id.audioItem)).setTextColor(ContextCompat.getColor(App.context, R.color.epgYellow));
                } else {
                    ((TextView) convertView.findViewById(R.id.audioItem)).setTextColor(ContextCompat.getColor(App.context, android.R.color.secondary_text_dark));
                }
                break;
        }
		return convertView;
	}
}

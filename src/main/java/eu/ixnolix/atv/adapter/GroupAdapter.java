/*
 * Shows the channel groups, each row with a 1-based number, an icon, the name and a channel count.
 * Each group's "pos" is the channel index where it begins. The count is the gap to the next
 * group's pos, or to totalChannels for the last group.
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

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupAdapter extends BaseAdapter implements ListAdapter {
    private final Activity activity;
    private JSONArray groups;
    /**
     * Total number of channels; the last group's size runs up to it.
     */
    private final int totalChannels;

    public GroupAdapter(Activity activity, JSONArray groups, int totalChannels) {
        assert activity != null;
        assert groups != null;

        this.activity = activity;
        this.groups = groups;
        this.totalChannels = totalChannels;
    }

    public JSONObject getGroup(int position) {

        // Returns null when there are no groups; optJSONObject also gives null for a position out
        // of range.
        if (groups.length() == 0) {
            return null;
        } else {
            return groups.optJSONObject(position);
        }
    }


    @Override
    public int getCount() {
        if (groups.length() == 0) {
            return 0;
        } else {
            return groups.length();
        }
    }

    @Override
    public Object getItem(int position) {
        return getGroup(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        GroupViewHolder holder;

        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.line_group, parent, false);

            holder = new GroupViewHolder();
            holder.number = (TextView) convertView.findViewById(R.id.eachGroupNo);
            holder.picon = (ImageView) convertView.findViewById(R.id.eachGroupPicon);
            holder.name = (TextView) convertView.findViewById(R.id.eachGroupName);
            holder.size = (TextView) convertView.findViewById(R.id.eachGroupSize);

            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }

        // get data for this row
        JSONObject group = getGroup(position);
        String name = group.optString("name");
        String start = group.optString("pos");
        Integer size = 0;

        // calculate the size of groups; if it is not last one then calculate normal way else count to end
        if (position+1 != getCount()) {
            size = Integer.parseInt(getGroup(position+1).optString("pos")) - Integer.parseInt(start);
        } else {
            size = totalChannels - Integer.parseInt(start);
        }

        holder.number.setText(Integer.toString(position+1));
        // Only the exact name "Favourites" gets the favourite icon; every other group gets the
        // generic icon.
        if (name.equals("Favourites")) {
            holder.picon.setImageDrawable(activity.getDrawable(R.drawable.ic_fav_active));
        } else {
            holder.picon.setImageDrawable(activity.getDrawable(R.drawable.groups));
        }

        holder.name.setText(name);
        holder.size.setText(Integer.toString(size)+ " Channels");

        return convertView;
    }

    private static class GroupViewHolder {
        TextView number;
        ImageView picon;
        TextView name;
        TextView size;
    }
}

/*
 * Lists the entries of an Integer-to-String map, one row per entry. Each row shows the entry's
 * value and uses its key as the row id. The rows are fixed when the adapter is built, in the map's
 * iteration order.
 */
package eu.ixnolix.atv.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import eu.electricalforcesmartiptv.pro.R;

import java.util.ArrayList;
import java.util.Map;

public class HistoryAdapter extends BaseAdapter {
	private final ArrayList entries = new ArrayList();

	public HistoryAdapter(Map<Integer, String> map) {
		entries.addAll(map.entrySet());
	}

	public Map.Entry<Integer, String> getEntry(int position) {
		return (Map.Entry<Integer, String>) entries.get(position);
	}

	@Override
	public int getCount() {
		return entries.size();
	}

	@Override
	public Object getItem(int position) {
        return getEntry(position);
	}

	@Override
	public long getItemId(int position) {
        // The key is turned to text and parsed as a long, e.g. key 42 gives id 42.
        return Long.parseLong(((Map.Entry<Integer, String>) entries.get(position)).getKey().toString());
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null){
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.line_history, parent, false);
        }

		// populate the views here
        Map.Entry<Integer, String> entry = getEntry(position);
        ((TextView) convertView.findViewById(R.id.historyItem)).setText( entry.getValue() );
		return convertView;
	}
}

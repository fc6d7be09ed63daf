/*
 * Supplies a fixed seven-item tools menu whose second label reads either add or remove favourite.
 * getView picks each icon by position, so the label order and the icon cases must stay aligned.
 * The "Sort" row's label is replaced with one chosen by the number stored under "chSortType".
 */
package eu.ixnolix.atv.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import eu.electricalforcesmartiptv.pro.R;
import eu.ixnolix.atv.common.App;
import eu.ixnolix.atv.common.FileStorage;

public class ToolsMenuAdapter extends BaseAdapter {
	private String[] labels;

    /**
     * true gives "Remove Favourite", false gives "Add Favourite".
     */
    public ToolsMenuAdapter(boolean favorite) {
        labels = new String[] {
            "Info",
            (favorite) ? "Remove Favourite" : "Add Favourite",
            "EPG",
            "Sort",
            "All channels",
            "Groups",
            "External Player"
        };
    }

    public String getLabel(int position) {
        // A position outside 0..6 throws ArrayIndexOutOfBoundsException.
        return labels[position];
    }

    @Override
    public int getCount() {
        return labels.length;
    }

    @Override
    public Object getItem(int position) {
        return getLabel(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ToolsViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.line_menu_tools, parent, false);

            holder = new ToolsViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.menuToolsPicon);
            holder.label = (TextView) convertView.findViewById(R.id.menuToolsItem);

            convertView.setTag(holder);
        } else {
            holder = (ToolsViewHolder) convertView.getTag();
        }

        // Get data for this row
        String item = getLabel(position);

        // Choose icon depending on item
        switch (position) {
            case 0: holder.icon.setImageDrawable(App.context.getDrawable(R.drawable.ic_info));
                break;
            case 1:
                // The icon is chosen from the label text: "Add Favourite" lowercased contains
                // "add", "Remove Favourite" does not.
                if (item.toLowerCase().contains("add")) {
                    holder.icon.setImageDrawable(App.context.getDrawable(R.drawable.ic_fav_add));
                } else {
                    holder.icon.setImageDrawable(App.context.getDrawable(R.drawable.ic_fav_remove));
                }
                break;
            case 2: holder.icon.setImageDrawable(App.context.getDrawable(R.drawable.ic_epg));
                break;
            case 3: holder.icon.setImageDrawable(App.context.getDrawable(R.drawable.ic_sort));
                break;
            case 4: holder.icon.setImageDrawable(App.context.getDrawable(R.drawable.ic_all_channels));
                break;
            case 5: holder.icon.setImageDrawable(App.context.getDrawable(R.drawable.ic_group));
                break;
            case 6:
                   holder.icon.setImageDrawable(App.context.getDrawable(R.drawable.ic_ext_player2));
                   break;
        }

        // Part of the adjustment for the sort labels
        if (position == 3) {
            // An empty stored value shows "Sort". Otherwise it must parse as an int or
            // NumberFormatException is thrown: 0 shows "Sort A-Z", 1 "Sort Z-A" and 2 "Unsort".
            if (!FileStorage.readFile("chSortType").isEmpty()) {
                int sMode = Integer.parseInt(FileStorage.readFile("chSortType"));
                if (sMode == 0) {
                    holder.label.setText("Sort A-Z");
                } else if (sMode == 1) {
                    holder.label.setText("Sort Z-A");
                } else if (sMode == 2) {
                    holder.label.setText("Unsort");
                }
            } else {
                holder.label.setText("Sort");
            }
        } else {
            // Every row except the sort row shows its label unchanged.
            holder.label.setText(item);
        }

        return convertView;
    }


    private static class ToolsViewHolder {
        ImageView icon;
        TextView label;
    }

}

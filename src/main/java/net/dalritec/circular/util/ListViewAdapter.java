/*
 * Backs the station and user list dialogs with an in-memory list of ListViewItem rows. Rows are
 * appended with or without a link icon. getView binds each row's logo, title colour and link icon
 * into a recycled listview_item layout, and clear empties the list and redraws it.
 */
package net.dalritec.circular.util;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.dalritec.circular.R;
import net.dalritec.circular.item.ListViewItem;

public class ListViewAdapter extends BaseAdapter {
    private ArrayList<ListViewItem> listViewItemList = new ArrayList<ListViewItem>() ;

    public ListViewAdapter(){

    }

    @Override
    public int getCount() {
        return listViewItemList.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Context context = parent.getContext();
        // Inflates only when no recycled row is offered; attachToRoot is false because the
        // ListView adds the row itself.
        if(convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.listview_item, parent, false);
        }

        ImageView logoImageView = convertView.findViewById(R.id.imageView1) ;
        TextView titleTextView = convertView.findViewById(R.id.textView1) ;
        ImageView linkImageView = convertView.findViewById(R.id.imageView2);
        ListViewItem listViewItem = listViewItemList.get(position);

        logoImageView.setImageDrawable(context.getResources().getDrawable(listViewItem.getLogoIconId()));

        titleTextView.setText(listViewItem.getTitle());
        // On rows get black titles and off rows gray; the colour is set on both branches so a
        // recycled view never keeps the other one.
        if(listViewItem.getIsOn()) {
            titleTextView.setTextColor(Color.BLACK);
        } else {
            titleTextView.setTextColor(Color.GRAY);
        }
        try {
            // A link icon id of 0 clears the image, so a recycled row that showed a link icon
            // doesn't carry it into a row without one.
            if (listViewItem.getLinkIconId() != 0) {
                linkImageView.setImageDrawable(context.getResources().getDrawable(listViewItem.getLinkIconId()));
            } else {
                linkImageView.setImageDrawable(null);
            }
        }catch (Exception e){

        }


        return convertView;
    }

    @Override
    public long getItemId(int position) {
        // Ids are row indexes, so they change when rows are cleared and re-added.
        return position;
    }

    @Override
    public Object getItem(int position) {
        return listViewItemList.get(position) ;
    }

    /**
     * Unlike clear, neither addItem overload calls notifyDataSetChanged.
     */
    public void addItem(int logoIconId, String title, boolean isOn, int linkIconId) {
        ListViewItem item = new ListViewItem();

        item.setLogoIconId(logoIconId);
        item.setLinkIconId(linkIconId);
        item.setTitle(title);
        item.setIsOn(isOn);

        listViewItemList.add(item);
    }

    public void addItem(int logoIconId, String title, boolean isOn) {
        ListViewItem item = new ListViewItem();

        item.setLogoIconId(logoIconId);
        item.setTitle(title);
        item.setIsOn(isOn);

        listViewItemList.add(item);
    }

    public void clear() {
        listViewItemList.clear();
        notifyDataSetChanged();
    }

}

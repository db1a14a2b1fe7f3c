/*
 * Shows UserList entries, each an id and a name, in rows of item_user_list, caching each row's
 * three text views in a ViewHolder kept as the view's tag. The adapter holds the caller's list
 * itself rather than a copy, so addItem and clear change that list too, and getArrayList returns
 * it.
 */
package net.dalritec.circular.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import net.dalritec.circular.R;
import net.dalritec.circular.item.UserList;

public class UserListAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private ViewHolder holder;
    Context context;
    /**
     * Same object that was passed to the constructor, so the caller's list and this adapter share
     * its contents.
     */
    private ArrayList<UserList> InfoArr;
    int mPosition;
    public UserListAdapter(Context c, ArrayList<UserList> arr) {

        mInflater = LayoutInflater.from(c);
        context = c;
        InfoArr = arr;

    }


    public int getCount() {

        return InfoArr.size();

    }

    /**
     * getItem returns null and getItemId returns 0 for every row, so a row's data is reached
     * through getArrayList instead.
     */
    public Object getItem(int position) {

        return null;

    }

    public long getItemId(int position) {

        return 0;

    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {

        View view = convertView;
        if (view == null) {
            holder = new ViewHolder();
            // Inflated with a null parent, so the row root's layout parameters aren't taken from
            // the ListView.
            view = mInflater.inflate(R.layout.item_user_list, null);
            holder.userEmail = view.findViewById(R.id.tvEmail);
            holder.userName = view.findViewById(R.id.tvName);
            holder.en = view.findViewById(R.id.en);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        mPosition = position;
        // The "@" is hidden only for the single placeholder row, whose id is empty.
        if (TextUtils.isEmpty(InfoArr.get(position).getId()) && InfoArr.size()==1) holder.en.setText("");
        else holder.en.setText("@");

        holder.userEmail.setText(InfoArr.get(position).getId());
        holder.userName.setText(InfoArr.get(position).getName());

        return view;
    }

    public void addItem(UserList userList) {

        // Copies only the id and name into a fresh UserList, so later changes to the argument
        // don't affect the row.
        UserList item = new UserList();

        item.setId(userList.getId());
        item.setName(userList.getName());

        InfoArr.add(item);
        Log.d("devtag", "item = " + item.getId());

        notifyDataSetChanged();

    }

    public ArrayList<UserList> getArrayList(){
        return InfoArr;
    }

    public void clear(){
        InfoArr.clear();
        notifyDataSetChanged();
    }

    private class ViewHolder {

        TextView userName;
        TextView userEmail;
        TextView en;

    }
}

/*
 * Fills the search result list: for each UserInfoDTO in the list given at construction it inflates
 * an item_friend_search row, puts the user's name in it and tags the invite icon with the row's
 * position. Rows are recycled through a ViewHolder kept as the row's tag, so the child views are
 * looked up by id only when a row is first inflated.
 */
package com.bririnia.adaptater;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bririnia.R;
import com.bririnia.model.UserInfoDTO;

import java.util.List;

/**
 * Adapter for the user search result. Each row shows the user's name and an invite icon.
 */
public class userSearcheAdapter extends ArrayAdapter<UserInfoDTO> {

    LayoutInflater inflater;
    List<UserInfoDTO> userList;

    public userSearcheAdapter(Context context, int textViewResourceId,
                              List<UserInfoDTO> users) {
        super(context, textViewResourceId, users);
        inflater = LayoutInflater.from(context);
        this.userList = users;
    }

    @Override
    public int getCount() {

        // getView reads userList at the same positions, so this size is what bounds the positions
        // it is asked for.
        return userList.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means there is no row to reuse, so a new one is inflated and its two
        // child views are cached in a holder; otherwise the holder saved with setTag is taken
        // back.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_friend_search, null);
            holder.userName = (TextView) convertView
                    .findViewById(R.id.userName);
            holder.invite = (ImageView) convertView.findViewById(R.id.invite);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // String.valueOf turns a null name into the text "null" instead of throwing.
        holder.userName.setText(String.valueOf(userList.get(position).getName()));
        // The invite icon takes the row position as its view id, so sendInvitation can tell which
        // user was tapped.
        holder.invite.setId(position);

        return convertView;
    }

    private class ViewHolder {
        TextView userName;
        ImageView invite;
    }

}

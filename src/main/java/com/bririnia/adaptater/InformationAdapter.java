/*
 * Binds a list of PositionDTO entries to rows built from the item_friend layout, showing each
 * entry's name, a profile image picked from its icon text, its time and its address. Each row is
 * inflated once, and its child views are cached in a ViewHolder kept in the view's tag. When a row
 * is recycled, getView reads the holder back and only rebinds the data.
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
import com.bririnia.model.PositionDTO;

import java.util.List;

public class InformationAdapter extends ArrayAdapter<PositionDTO> {

    /**
     * Overwritten on every getView call with the user id of the row just bound, so it holds the id
     * of the last row drawn, not of a selected one.
     */
    public int idCurrentDevice;
    public static int idLog;
    LayoutInflater inflater;
    List<PositionDTO> friendList;

    public InformationAdapter(Context context, int textViewResourceId,
                              List<PositionDTO> persons) {
        super(context, textViewResourceId, persons);
        inflater = LayoutInflater.from(context);
        this.friendList = persons;
    }

    @Override
    public int getCount() {

        // The count comes from the list given to the constructor, so rows track that list's
        // current size.
        return friendList.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_friend, null);
            holder.userName = (TextView) convertView
                    .findViewById(R.id.userName);
            holder.marker = (ImageView) convertView
                    .findViewById(R.id.imageprofile);
            holder.heure = (TextView) convertView.findViewById(R.id.heure);
            holder.position = (TextView) convertView
                    .findViewById(R.id.position);

            holder.arrow = (ImageView) convertView
                    .findViewById(R.id.arrowID);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.userName.setText(String.valueOf(friendList.get(position).getName()));


        // An icon string containing "femme" anywhere gets drawable f; every other value, including
        // an empty string, gets h.
        if (friendList.get(position).getIcon().contains("femme"))
            holder.marker.setImageResource(R.drawable.f);
        else
            holder.marker.setImageResource(R.drawable.h);

        holder.heure.setText(friendList.get(position).getTime());
        holder.position.setText(String.valueOf(friendList.get(position).getAdresse()));
        idCurrentDevice = friendList.get(position).getIdUser();
        // The arrow's view id is replaced by the row position so a click handler can call getId()
        // to find the row; for example, the third row's arrow gets id 2.
        holder.arrow.setId(position);

        return convertView;
    }

    /**
     * Holds one inflated row's child views so later getView calls for that recycled row skip the
     * findViewById lookups.
     */
    private class ViewHolder {
        ImageView marker;
        TextView position;
        TextView heure;
        TextView userName;
        ImageView arrow;
    }

}

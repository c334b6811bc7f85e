/*
 * Binds a list of InvitationDTO entries to rows from the item_friend_invitation layout, showing
 * each invitation's name and date. It also gives the add, ignore and message images ids that
 * identify the row. Rows are inflated once and then recycled through a ViewHolder kept in the view
 * tag, so child views are looked up only when a row is first created.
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
import com.bririnia.model.InvitationDTO;

import java.util.List;

public class InvitationInformationAdapter extends ArrayAdapter<InvitationDTO> {

    public static int idLog;
    LayoutInflater inflater;
    private List<InvitationDTO> inivitationList;

    public InvitationInformationAdapter(Context context, int textViewResourceId,
                                        List<InvitationDTO> invitations) {
        super(context, textViewResourceId, invitations);
        inflater = LayoutInflater.from(context);
        this.inivitationList = invitations;
    }

    @Override
    public int getCount() {

        // The count comes from the list passed to the constructor, so rows follow that list's
        // size.
        return inivitationList.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_friend_invitation, null);
            holder.userName = (TextView) convertView
                    .findViewById(R.id.userName);
            holder.add = (ImageView) convertView.findViewById(R.id.add);
            holder.heure = (TextView) convertView.findViewById(R.id.heure);
            holder.ignore = (ImageView) convertView.findViewById(R.id.ignore);
            holder.msg = (ImageView) convertView.findViewById(R.id.msgImage);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Bind on every call so recycled rows show the current item
        holder.userName.setText(String.valueOf(inivitationList.get(position).getName()));

        // The date text goes into the heure view, the same view the friend adapter uses for time.
        holder.heure.setText(inivitationList.get(position).getDate());

        // All three action images take the row position as their view id, so a click on any of
        // them can map back to inivitationList through getId(); for example, row 0 sets id 0 on
        // add, ignore and msg.
        holder.msg.setId(position);
        holder.add.setId(position);
        holder.ignore.setId(position);

        return convertView;
    }

    private class ViewHolder {
        ImageView add;
        TextView position;
        TextView heure;
        TextView userName;
        ImageView ignore;
        ImageView msg;
    }

}

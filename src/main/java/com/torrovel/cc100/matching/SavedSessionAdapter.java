/*
 * Binds each SavedSession to a list row: the partner's user id after the sessionwith text, the
 * session time formatted by DeviceUtils after sessionplayedon, and the partner's photo or a
 * placeholder. Rows are recycled through a SavedSessionViewHolder kept as the view's tag, and a
 * tap on the select view passes the row position to the OnSessionSelectListener given at
 * construction.
 */
package com.torrovel.cc100.matching;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torrovel.cc100.R;
import com.torrovel.cc100.model.SavedSession;
import com.torrovel.cc100.utilities.DeviceUtils;

import java.util.ArrayList;

public class SavedSessionAdapter extends ArrayAdapter<SavedSession> {

    /**
     * Holds the constructor's context for DeviceUtils.formatDate; it is the same object
     * getContext() returns.
     */
    private Context context;
    private OnSessionSelectListener listener;

    public abstract static class OnSessionSelectListener {
        public abstract void onSelect(int index);

    }

    public SavedSessionAdapter(Context context, ArrayList<SavedSession> users, OnSessionSelectListener listener) {
        super(context, 0, users);
        this.listener = listener;
        this.context = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        SavedSession session = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        SavedSessionViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.savedgitem, parent, false);
            viewHolder = new SavedSessionViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (SavedSessionViewHolder) convertView.getTag();
        }
        // A null partner profile still shows the label followed by a space, with no user id after
        // it.
        viewHolder.partnerText.setText(getContext().getString(R.string.sessionwith) + " " +
                (session.getCprofile() != null ? session.getCprofile().getUserid() : ""));
        viewHolder.playedOnText.setText(getContext().getString(R.string.sessionplayedon) + " " +
                DeviceUtils.formatDate(context, session.getTimeinmillisec()));

        // Each link is null-checked, so a missing profile, a null URL or an empty URL all fall
        // back to the placeholder.
        if (session.getCprofile() != null && session.getCprofile().getPhotourl() != null &&
                !session.getCprofile().getPhotourl().isEmpty()) {
            new PhotoLoader(viewHolder.photo).execute(session.getCprofile().getPhotourl());
        } else {
            viewHolder.photo.setTag(null);
            viewHolder.photo.setImageResource(R.drawable.nophotoimage);
        }
        // Replaced on every bind so a recycled row reports its current position rather than its
        // previous one.
        viewHolder.selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSelect(position);
            }
        });
        // Return the completed view to render on screen
        return convertView;
    }

    class SavedSessionViewHolder extends RecyclerView.ViewHolder {

        ImageButton photo;
        View selectButton;
        TextView partnerText;
        TextView playedOnText;

        /**
         * Looks up the same ids as the user-list row holder; a view of another type under one of
         * these ids would fail its cast.
         */
        public SavedSessionViewHolder(View itemView) {
            super(itemView);
            this.photo = (ImageButton) itemView.findViewById(R.id.lookinguserphoto);
            this.selectButton = itemView.findViewById(R.id.lookinguserselect);
            this.partnerText = (TextView) itemView.findViewById(R.id.usernameoremail);
            this.playedOnText = (TextView) itemView.findViewById(R.id.userwaitingsince);
        }
    }
}

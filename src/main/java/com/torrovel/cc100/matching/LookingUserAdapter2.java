/*
 * Binds each UserProfile in the list to a row: user id, one of two invitation strings chosen by
 * isW(), a photo or a placeholder image, and zero to five rating stars derived from getR().
 * getView recycles rows through a LookingUserViewHolder stored as the view's tag, so the child
 * views are looked up once per inflated row rather than on every bind. A tap on a row's select
 * view hands that row's position to the OnUserSelectListener given at construction; the adapter
 * keeps no selection state of its own.
 */
package com.torrovel.cc100.matching;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrovel.cc100.R;
import com.torrovel.cc100.model.UserProfile;

import java.util.ArrayList;

public class LookingUserAdapter2 extends ArrayAdapter<UserProfile> {

    /**
     * Called from every row's click handler, so a null listener throws only when a row is tapped,
     * not at construction.
     */
    private OnUserSelectListener listener;

    /**
     * Subclasses receive the position getView was bound with, so getItem(index) on this adapter
     * returns the tapped profile.
     */
    public abstract static class OnUserSelectListener {
        public abstract void onSelect(int index);

    }

    public LookingUserAdapter2(Context context, ArrayList<UserProfile> users, OnUserSelectListener listener) {
        // Resource id 0 is never used for inflation, because getView below inflates matchitem
        // itself instead of calling the superclass version.
        super(context, 0, users);
        this.listener = listener;

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        UserProfile user = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        LookingUserViewHolder viewHolder;
        // A null convertView means no row is available for reuse; a recycled row must carry the
        // tag set here, or the cast in the else branch fails.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.matchitem, parent, false);
            viewHolder = new LookingUserViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (LookingUserViewHolder) convertView.getTag();
        }
        viewHolder.usernameText.setText(user.getUserid());
        if (user.isW()) {
            viewHolder.waitingSinceText.setText(getContext().getString(R.string.invites2playblack));
        } else {
            viewHolder.waitingSinceText.setText(getContext().getString(R.string.invites2playwhite));
        }

        // A new listener is set on each bind, replacing the one from the row's previous item, so a
        // recycled row reports its current position.
        viewHolder.selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSelect(position);
            }
        });

        // Null and empty URLs both take the placeholder branch; otherwise the URL goes to a
        // PhotoLoader bound to this row's photo view.
        if (user.getPhotourl() != null && !user.getPhotourl().isEmpty()) {
            new PhotoLoader(viewHolder.photo).execute(user.getPhotourl());
        } else {
            // Tag and image are both reset because a recycled row may still hold them from an item
            // that had a photo.
            viewHolder.photo.setTag(null);
            viewHolder.photo.setImageResource(R.drawable.nophotoimage);
        }

        // Stars shown by getR(): above 800 five, above 600 up to 800 four, above 400 up to 600
        // three, above 200 up to 400 two, above 0 up to 200 one, otherwise none. Every branch sets
        // the visibility of all five views, since a recycled row keeps the previous item's stars,
        // and stars are hidden from index 0 upward, so the shown ones are always the last in the
        // array.
        if(user.getR()>900) {
            for (int j = 0; j < viewHolder.ratingStars.length; j++) {
                viewHolder.ratingStars[j].setVisibility(View.VISIBLE);
                viewHolder.ratingStars[j].setImageResource(android.R.drawable.btn_star_big_on);
            }
        } else if(user.getR()>800) {
            for (int j = 0; j < viewHolder.ratingStars.length; j++) {
                viewHolder.ratingStars[j].setVisibility(View.VISIBLE);
                viewHolder.ratingStars[j].setImageResource(android.R.drawable.btn_star_big_on);
            }
        } else if(user.getR()>700) {
            for (int j = 0; j < viewHolder.ratingStars.length - 4; j++) {
                viewHolder.ratingStars[j].setVisibility(View.GONE);
            }
            for (int j = viewHolder.ratingStars.length - 4; j < viewHolder.ratingStars.length; j++) {
                viewHolder.ratingStars[j].setVisibility(View.VISIBLE);
                viewHolder.ratingStars[j].setImageResource(android.R.drawable.btn_star_big_on);
            }
        } else if(user.getR()>600) {
            // Example: getR() of 650 fails the 700 test and passes this one, so with five stars
            // index 0 goes GONE and indices 1 to 4 show, four stars.
            for (int j = 0; j < viewHolder.ratingStars.length - 4; j++) {
                viewHolder.ratingStars[j].setVisibility(View.GONE);
            }
            for (int j = viewHolder.ratingStars.length - 4; j < viewHolder.ratingStars.length; j++) {
                viewHolder.ratingStars[j].setVisibility(View.VISIBLE);
                viewHolder.ratingStars[j].setImageResource(android.R.drawable.btn_star_big_on);
            }
        } else if(user.getR()>500) {
            for (int j = 0; j < viewHolder.ratingStars.length - 3; j++) {
                viewHolder.ratingStars[j].setVisibility(View.GONE);
            }
            for (int j = viewHolder.ratingStars.length - 3; j < viewHolder.ratingStars.length; j++) {
                viewHolder.ratingStars[j].setVisibility(View.VISIBLE);
                viewHolder.ratingStars[j].setImageResource(android.R.drawable.btn_star_big_on);
            }
        } else if(user.getR()>400) {
            for (int j = 0; j < viewHolder.ratingStars.length - 3; j++) {
                viewHolder.ratingStars[j].setVisibility(View.GONE);
            }
            for (int j = viewHolder.ratingStars.length - 3; j < viewHolder.ratingStars.length; j++) {
                viewHolder.ratingStars[j].setVisibility(View.VISIBLE);
                viewHolder.ratingStars[j].setImageResource(android.R.drawable.btn_star_big_on);
            }
        } else if(user.getR()>300) {
            for (int j = 0; j < viewHolder.ratingStars.length - 2; j++) {
                viewHolder.ratingStars[j].setVisibility(View.GONE);
            }
            for (int j = viewHolder.ratingStars.length - 2; j < viewHolder.ratingStars.length; j++) {
                viewHolder.ratingStars[j].setVisibility(View.VISIBLE);
                viewHolder.ratingStars[j].setImageResource(android.R.drawable.btn_star_big_on);
            }
        } else if(user.getR()>200) {
            for (int j = 0; j < viewHolder.ratingStars.length - 2; j++) {
                viewHolder.ratingStars[j].setVisibility(View.GONE);
            }
            for (int j = viewHolder.ratingStars.length - 2; j < viewHolder.ratingStars.length; j++) {
                viewHolder.ratingStars[j].setVisibility(View.VISIBLE);
                viewHolder.ratingStars[j].setImageResource(android.R.drawable.btn_star_big_on);
            }
        } else if(user.getR()>100) {
            // Example: getR() of 150 hides indices 0 to 3 and shows only index 4.
            for (int j = 0; j < viewHolder.ratingStars.length - 1; j++) {
                viewHolder.ratingStars[j].setVisibility(View.GONE);
            }
            for (int j = viewHolder.ratingStars.length - 1; j < viewHolder.ratingStars.length; j++) {
                viewHolder.ratingStars[j].setVisibility(View.VISIBLE);
                viewHolder.ratingStars[j].setImageResource(android.R.drawable.btn_star_big_on);
            }
        } else if(user.getR()>0) {
            for (int j = 0; j < viewHolder.ratingStars.length - 1; j++) {
                viewHolder.ratingStars[j].setVisibility(View.GONE);
            }
            for (int j = viewHolder.ratingStars.length - 1; j < viewHolder.ratingStars.length; j++) {
                viewHolder.ratingStars[j].setVisibility(View.VISIBLE);
                viewHolder.ratingStars[j].setImageResource(android.R.drawable.btn_star_big_on);
            }
        } else {
            // Zero or negative getR() hides every star.
            for (int j = 0; j < viewHolder.ratingStars.length; j++) {
                viewHolder.ratingStars[j].setVisibility(View.GONE);
            }
        }
        // Return the completed view to render on screen
        return convertView;
    }

    /**
     * Holds the row's child views so getView can rebind a recycled row without searching its view
     * hierarchy again.
     */
    class LookingUserViewHolder extends RecyclerView.ViewHolder {

        ImageButton photo;
        View selectButton;
        TextView usernameText;
        TextView waitingSinceText;
        ImageView[] ratingStars;

        public LookingUserViewHolder(View itemView) {
            super(itemView);
            this.photo = (ImageButton) itemView.findViewById(R.id.lookinguserphoto);
            this.selectButton = itemView.findViewById(R.id.lookinguserselect);
            this.usernameText = (TextView) itemView.findViewById(R.id.usernameoremail);
            this.waitingSinceText = (TextView) itemView.findViewById(R.id.userwaitingsince);
            // ratingStars has no initializer, so this always allocates five slots, filled below in
            // star order starting from ratestar1.
            if (ratingStars == null) {
                ratingStars = new ImageView[5];
            }
            ratingStars[0] = (ImageView) itemView.findViewById(R.id.ratestar1);
            ratingStars[1] = (ImageView) itemView.findViewById(R.id.ratestar2);
            ratingStars[2] = (ImageView) itemView.findViewById(R.id.ratestar3);
            ratingStars[3] = (ImageView) itemView.findViewById(R.id.ratestar4);
            ratingStars[4] = (ImageView) itemView.findViewById(R.id.ratestar5);
        }
    }
}

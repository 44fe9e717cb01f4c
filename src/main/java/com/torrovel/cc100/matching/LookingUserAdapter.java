/*
 * Lists the users of other devices that are waiting in the Firebase Realtime Database under
 * lookingforcounterparty/mem, and lets the local user open a profile or send an invitation.
 * start() loads the first page of 10 keys and reads the server clock offset, and only then
 * attaches a child listener for later changes. queryMembers reads a page and pushes its children
 * onto a stack. processSnapshots pops one child at a time and chains reads of du/<device> and
 * accounts/<uid>. Every completion or cancel calls processSnapshots again until the stack is
 * empty, so the records of a page are resolved one after another. The page request, the scroll
 * listener and the child listener share the Tracker counters, lastSeqnum and the sorted entries
 * list, and each load ends in updateEmptyState.
 */
package com.torrovel.cc100.matching;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.ValueEventListener;
import com.torrovel.cc100.BaseActivity;
import com.torrovel.cc100.R;
import com.torrovel.cc100.ViewUserProfileActivity;
import com.torrovel.cc100.model.DeviceRecord;
import com.torrovel.cc100.model.Invitation;
import com.torrovel.cc100.model.LookingEntry;
import com.torrovel.cc100.model.UserProfile;

import java.util.LinkedList;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;

public class LookingUserAdapter extends RecyclerView.Adapter {

    /**
     * Counters for the load in progress. deficit is set to a page's shortfall, rises for each
     * skipped record, and falls when a live child fills a slot. remaining counts a page's children
     * still unresolved. waiting counts the records skipped in the current page.
     */
    class Tracker {
        /**
         * A positive value means the last request left open slots. The scroll listener then stops
         * paging, and the child listener may fill those slots.
         */
        private int deficit;
        /**
         * Reset to 0 by each queryMembers result. Read when the stack empties to decide whether
         * one more record is fetched.
         */
        private int waiting;
        private boolean loading;
        /**
         * Set to the page's child count, and lowered on each skip and each successful insert.
         */
        private long remaining = 0;
        public int getDeficit() {
            return deficit;
        }

        public void setDeficit(int deficit) {
            this.deficit = deficit;
        }

        public void setLoading(boolean loading) {
            this.loading = loading;
        }

        public void setRemaining(long remaining) {
            this.remaining = remaining;
        }
        public long getRemaining() {
            return remaining;
        }

        public void setWaiting(int waiting) {
            this.waiting = waiting;
        }
        public void decrementRemaining() {
            this.remaining--;
        }
        public void decrementDeficit() {
            this.deficit--;
        }
        public void incrementDeficit() {
            this.deficit++;
        }
        public int getWaiting() {
            return waiting;
        }
        public void incrementWaiting() {
            this.waiting++;
        }
    }

    /**
     * Null while no child listener is attached. startListening checks it so that only one listener
     * is attached, and stopListening clears it so that start can attach again.
     */
    private ChildEventListener childListener;
    /**
     * Holds the views of one matchitem row, including five rating stars.
     */
    class LookingUserViewHolder extends RecyclerView.ViewHolder {
        ImageButton photo;
        View selectButton;
        TextView name;
        TextView waitingSince;
        /**
         * stars[0] is ratestar1 and stars[4] is ratestar5. bindItem shows the visible stars at the
         * end of the array.
         */
        ImageView stars[];

        public LookingUserViewHolder(View itemView) {
            super(itemView);
            photo = (ImageButton)itemView.findViewById(R.id.lookinguserphoto);
            selectButton = itemView.findViewById(R.id.lookinguserselect);
            name = (TextView)itemView.findViewById(R.id.usernameoremail);
            waitingSince = (TextView)itemView.findViewById(R.id.userwaitingsince);
            if (stars == null)
                stars = new ImageView[5];
            stars[0] = (ImageView) itemView.findViewById(R.id.ratestar1);
            stars[1] = (ImageView) itemView.findViewById(R.id.ratestar2);
            stars[2] = (ImageView) itemView.findViewById(R.id.ratestar3);
            stars[3] = (ImageView) itemView.findViewById(R.id.ratestar4);
            stars[4] = (ImageView) itemView.findViewById(R.id.ratestar5);
        }
    }

    /**
     * Blocks scroll paging while a load runs. requestMore sets it, and only updateEmptyState
     * clears it.
     */
    private boolean loading = false;
    private RecyclerView recyclerView;
    private TextView emptyText;
    private Button actionButton;
    private Button secondaryButton;

    private BaseActivity activity;
    private String localDeviceId;
    /**
     * Highest numeric key seen in any processed snapshot, skipped ones included. The next page and
     * single-record refills start at lastSeqnum+1.
     */
    private Long lastSeqnum;

    /**
     * Estimated server time when start() ran. onChildAdded uses it to accept only records whose T
     * is later.
     */
    private Long startServerTime;
    private Tracker tracker;
    /**
     * Backs the adapter positions and stays sorted by ascending sequence number through
     * insertEntry.
     */
    private LinkedList<LookingEntry> entries;
    private DatabaseReference database;
    /**
     * Stores the views that updateEmptyState toggles and gets the database root. The scroll
     * listener it attaches needs the RecyclerView to use a LinearLayoutManager, because of the
     * cast inside.
     */
    public LookingUserAdapter(BaseActivity activity, RecyclerView recyclerView, String localDeviceId, TextView emptyText,
                              Button actionButton, Button secondaryButton) {

        this.recyclerView = recyclerView;
        this.emptyText = emptyText;
        this.actionButton = actionButton;
        this.secondaryButton = secondaryButton;
        this.activity = activity;
        this.localDeviceId = localDeviceId;
        this.lastSeqnum = 0L;

        this.tracker= new Tracker();
        this.entries = new LinkedList<LookingEntry>();
        this.database = FirebaseDatabase.getInstance().getReference();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                final int totalItemCount = linearLayoutManager.getItemCount();
                final int lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                // Asks for 10 more only when lastVisibleItem is within 10 of totalItemCount and
                // the previous page came back full (deficit <= 0) and no page is loading. A short
                // page therefore stops scroll loading until its slots are used up.
                if (totalItemCount <= (lastVisibleItem + 10) && tracker.getDeficit() <= 0 && !loading) {
                    final int threshold = 10;
                    requestMore(threshold);
                }
            }
        });
    }
    /**
     * Clears paging so that the next requestMore starts again from key 1. It does not notify the
     * RecyclerView and leaves the child listener attached, so a caller must load or refresh
     * afterwards.
     */
    public void resetState() {
        this.lastSeqnum = 0L;
        this.tracker= new Tracker();
        this.entries = new LinkedList<LookingEntry>();

    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return inflateViewHolder(viewGroup, viewType);
    }
    /**
     * Inflates matchitem without attaching it to the parent, as RecyclerView requires.
     */
    public LookingUserViewHolder inflateViewHolder(ViewGroup viewGroup, int viewType)
    {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.matchitem, viewGroup, false);
        LookingUserViewHolder vh = new LookingUserViewHolder(v);
        return vh;

    }
    /**
     * Reads up to threshold members with keys from fromSeqnum on, and feeds them into
     * processSnapshots. With resetDeficit true the deficit is reset to the page's shortfall, so
     * threshold 10 with 7 children gives deficit 3. With resetDeficit false the current deficit is
     * kept. The return value is always "ok", and a DatabaseException raised while building the
     * query is swallowed.
     */
    private String queryMembers(Long fromSeqnum, final int threshold, final boolean resetDeficit) {
        try {
            // Keys are compared in orderByKey order, where keys that parse as 32-bit integers sort
            // numerically. So starting at fromSeqnum continues the numeric sequence.
            database.child("lookingforcounterparty").child("mem")
                    .orderByKey().startAt(String.valueOf(fromSeqnum)).limitToFirst(threshold)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            Log.d("LookingUserAdapter", "loadDataFromDatabase cancelled = " + databaseError.getMessage());
                            updateEmptyState();
                        }

                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            Log.d("LookingUserAdapter", "loadDataFromDatabase LookingAdapterValue changed key = " + dataSnapshot.getKey() + " childrens count = " + dataSnapshot.getChildrenCount());
                            // The counters are replaced before any child is processed, so skips
                            // and inserts of this page count against the new values.
                            synchronized(tracker) {
                                tracker.setLoading(true);
                                long numberOfChildren = dataSnapshot.getChildrenCount();
                                tracker.setRemaining(numberOfChildren);
                                tracker.setWaiting(0);
                                if (resetDeficit)
                                    tracker.setDeficit((int)(threshold-numberOfChildren));
                            }
                            // An empty page has nothing to resolve, so the load ends at once and
                            // the empty view is shown when the list is empty.
                            if (tracker.getRemaining() <= 0) {
                                updateEmptyState();
                            }
                            else {
                                // Children arrive in ascending key order. The stack makes
                                // processSnapshots handle the highest key first, and insertEntry
                                // restores the ascending order.
                                Stack<DataSnapshot> descendList = new Stack<DataSnapshot>();
                                for (DataSnapshot item : dataSnapshot.getChildren()) {
                                    descendList.push(item);
                                }
                                processSnapshots(descendList);
                            }
                        }
                    });
        }
        catch(DatabaseException e) {
        }
        return "ok";
    }

    private String maskEmail(final String email) {
        if (email != null) {
            String[] value = email.split("@");
            StringBuffer r = new StringBuffer();
            int staying = 2;
            for (String s : value) {
                for (int i = 0; i < s.length(); i++) {
                    if (staying > 1)
                        r.append("" + s.charAt(i));
                    else
                        r.append("x");
                    // Cycles staying through 2, 0, 1. Only the value 2 keeps a character.
                    staying = (staying + 1 > 2 ? 0 : staying + 1);
                }
                r.append("@");
            }
            // Each part gets a trailing @, so the last one is cut off. An empty email gives an
            // empty result.
            return r.toString().substring(0, r.length() - 1);
        }
        return "";
    }
    /**
     * Starts a page load of threshold records after the highest key seen, and shows progress until
     * updateEmptyState hides it.
     */
    private void requestMore(int threshold) {
        loading = true;
        activity.showProgress();
        // With no entries loaded the key sequence restarts, so the query begins at key 1.
        if (entries == null || entries.size() <= 0) {
            lastSeqnum = 0L;
        }

        queryMembers(Long.valueOf(lastSeqnum+1), threshold, true);
    }

    /**
     * Keeps entries sorted by ascending sequence number. An entry with an existing number replaces
     * the old one. For example, inserting 5 into [3, 7] gives [3, 5, 7], and inserting 7 again
     * replaces the 7.
     */
    private void insertEntry(LookingEntry entry) {
        synchronized(entries) {
            // Appending is the common case, because pages continue after the highest key.
            if (entries.size() < 1 || entries.getLast().getSeqnumber() < entry.getSeqnumber()) {
                entries.addLast(entry);
                return;
            }
            int pos = 0;
            for (LookingEntry item: entries) {
                if (item.getSeqnumber() < entry.getSeqnumber()) {
                    pos++;
                    continue;
                }
                // Both changes are followed by break, so the iterator is not used after the list
                // changes. The loop always reaches one of them: when every item is smaller, the
                // append above has already run.
                if (item.getSeqnumber().equals(entry.getSeqnumber())) {
                    entries.set(pos, entry);
                    break;
                }
                entries.add(pos, entry);
                break;
            }

        }
    }
    /**
     * Removes the entry with the given number and asks for one record after lastSeqnum to take its
     * place. The list refreshes when that read ends through updateEmptyState.
     */
    private void removeEntry(Long seqnumber) {
        if (seqnumber != null) {
            for (int i = 0; i < entries.size(); i++) {
                LookingEntry entry = entries.get(i);
                if (entry != null && entry.getSeqnumber().compareTo(seqnumber) == 0) {
                    entries.remove(i);
                    // With slots still open, the deficit grows by one and is kept for the refill.
                    // Otherwise the refill resets it to 1 minus the records found, so 0 or 1.
                    if (tracker.getDeficit() > 0) {
                        tracker.incrementDeficit();
                        queryMembers(Long.valueOf(lastSeqnum+1), 1, false);
                    }
                    else {
                        queryMembers(Long.valueOf(lastSeqnum+1), 1, true);
                    }
                    return;
                }
            }
        }
    }
    /**
     * Resolves the top snapshot of the stack and recurses with the rest, either directly or from
     * the callback of the last async read. Only when the stack is empty does it decide between one
     * more record and ending the load.
     */
    private void processSnapshots(final Stack<DataSnapshot> dataSet) {
        if (dataSet != null && dataSet.size() > 0) {
            final DataSnapshot individual = dataSet.pop();
            Long seqnumber = null;
            try {
                // A key that is not numeric goes to the catch below, and lastSeqnum then stays
                // unchanged.
                seqnumber = Long.valueOf(individual.getKey());
                if (seqnumber > lastSeqnum)
                    lastSeqnum = seqnumber;
                final DeviceRecord rec = individual.getValue(DeviceRecord.class);
                // A record with no device id, the local device's own record, or a record without O
                // is skipped. Each skip adds one to deficit and waiting and removes one from
                // remaining.
                if (rec == null || rec.getS() == null || rec.getS().equals(localDeviceId) || rec.getO() == null) {
                    tracker.incrementDeficit();
                    tracker.decrementRemaining();
                    tracker.incrementWaiting();
                    processSnapshots(dataSet);
                }
                else {
                    Log.d("LookingUserAdapter", "addfromchild LookingAdapterValue seqnumber = " + seqnumber);
                    final Long current = seqnumber;
                    // Reads du/<device id> as a map from uid to DeviceRecord to find the user
                    // behind the device.
                    ValueEventListener deviceUsersListener = new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            Log.d("LookingUserAdapter", "addfromchild onDataChange = " + dataSnapshot.toString());
                            if (dataSnapshot != null) {
                                // A null map, like a null snapshot, drops the record but leaves
                                // deficit and waiting unchanged, unlike the skip branch above.
                                final Map<String, DeviceRecord> map = dataSnapshot.getValue(new GenericTypeIndicator<Map<String, DeviceRecord>>(){});
                                if (map != null) {
                                    String chosenKey = null;
                                    // With several users on one device, the one with the latest T
                                    // is chosen. For example, u1 with T 100 and u2 with T 250
                                    // gives u2. Users with equal T keep the last one put in.
                                    if (map.size() > 1) {
                                        TreeMap<Long, String> uidByTime = new TreeMap<Long, String>();
                                        for (String k : map.keySet()) {
                                            Long recordTime = map.get(k).getT();
                                            if (recordTime != null && k != null && !k.isEmpty()) {
                                                uidByTime.put(recordTime, k);

                                            }
                                        }
                                        if (uidByTime.isEmpty()) {
                                            // No record carries a T: none is chosen, as with no records.
                                            processSnapshots(dataSet);
                                            return;
                                        }
                                        chosenKey = uidByTime.get(uidByTime.lastKey());
                                    } else {
                                        chosenKey = (map.keySet().iterator().next());
                                    }
                                    final String uid = chosenKey;
                                    // The profile under accounts/<uid> is needed for the row's
                                    // name, email and rating. A missing profile adds no entry.
                                    database.child("accounts").child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {
                                            processSnapshots(dataSet);
                                        }

                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                            UserProfile uprofile = dataSnapshot.getValue(UserProfile.class);
                                            if (uprofile != null) {
                                                // The entry keeps the page key as its sequence
                                                // number and the device id as the invitation target.
                                                // The device name comes from the chosen user's
                                                // record.
                                                LookingEntry entry = new LookingEntry(current, rec.getS());
                                                entry.setUprofile(uprofile);
                                                entry.setDevicename(map.get(uid).getN());
                                                insertEntry(entry);
                                                synchronized(tracker) {
                                                    tracker.decrementRemaining();
                                                }
                                            }
                                            // Continues with the next snapshot whether or not an
                                            // entry was added, so the chain always reaches the
                                            // empty-stack branch.
                                            processSnapshots(dataSet);
                                        }
                                    });
                                } else {
                                    Log.d("LookingUserAdapter", ">>BAD DATA ON Location = du/" + rec.getS() + " ;key probably should be deleted");
                                    processSnapshots(dataSet);
                                }
                            } else {
                                Log.d("LookingUserAdapter", ">BAD DATA ON Location = du/" + rec.getS() + " ;key probably should be deleted");
                                processSnapshots(dataSet);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            processSnapshots(dataSet);
                        }
                    };
                    // A single-value read, so each record costs one read of du and one read of
                    // accounts.
                    database.child("du").child(rec.getS()).addListenerForSingleValueEvent(deviceUsersListener);
                }
            }
            catch (NumberFormatException ne) {
                tracker.incrementDeficit();
                tracker.decrementRemaining();
                tracker.incrementWaiting();
                processSnapshots(dataSet);
            }
        }
        else if (tracker.getWaiting() > 0 && entries.size() > 0){
            //take care of filling in WAITING, which is when we ask for a non existant record and dont get it

            if (tracker.getDeficit() <= tracker.getWaiting()) {
                // After a page that came back full but with skipped records (every open slot is a
                // skipped one), one more record is fetched and its result sets the deficit: 0 when
                // it is found, so scrolling loads the next page. After a short page loading ends.
                queryMembers(Long.valueOf(lastSeqnum+1), 1, true);
            }
            else {
                // Here a page came back short as well as with skips, so no refill is fetched and
                // the load ends.
                updateEmptyState();
            }
        }
        else {
            // The stack is empty and nothing was skipped, or no entries exist, so the load ends
            // here.
            updateEmptyState();
        }
    }


    /**
     * Writes an Invitation whose F is the signed-in user's uid, then shows a dialog saying whether
     * the write succeeded.
     */
    private void sendInvite(final int position) {
        final Invitation invitation = new Invitation();
        invitation.setF(FirebaseAuth.getInstance().getCurrentUser().getUid());
        // The path counterparties/<their device>/<local device> holds one invitation per pair of
        // devices, so a second invite to the same device overwrites the first.
        database.child("counterparties").child(entries.get(position).getDeviceid()).child(localDeviceId).setValue(invitation)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        String message = "";

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.CheckersClubDialogChoosePartner);
                        builder.setCancelable(false);
                        builder.setPositiveButton(activity.getString(R.string.OK), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        if (task.isSuccessful()) {
                            message = activity.getString(R.string.yourinvitesent);
                        }
                        else {
                            message = activity.getString(R.string.yourinvitefailed);
                        }
                        // The position is read again from entries when the write completes, so it
                        // names whatever entry is at that position by then.
                        message = message + " " + entries.get(position).getUprofile().getUserid();
                        builder.setMessage(message);
                        AlertDialog alert = builder.create();
                        // The dialog is stored on the activity, and it is shown only when the
                        // activity is not finishing and still holds a dialog.
                        activity.setDialog(alert);
                        if (!activity.isFinishing()) {
                            if (activity.getDialog() != null)
                                alert.show();
                        }
                    }});

    }
    /**
     * Fills a row from the entry at the position. The click listeners capture the position and
     * read entries again when clicked.
     */
    public void bindItem(LookingUserViewHolder holder, int p_position) {
        final int position = p_position;
        Log.d("LookingUserAdapter", "onBindViewHolder position = " + position);
        // Positions past the list leave the holder as it was.
        if (position < entries.size()) {
            UserProfile uprofile = entries.get(position).getUprofile();
            String devicename = entries.get(position).getDevicename();
            holder.name.setText(uprofile.getUserid());
            holder.waitingSince.setText("" + activity.getString(R.string.withemail)
                    + maskEmail(uprofile.getE())
                    + "\n" + activity.getString(R.string.ondevice)
                    + " " + (devicename == null ? "" : devicename));

            // A non-empty photo URL is passed to PhotoLoader for the button. Otherwise the
            // placeholder image is set, so a recycled holder does not keep another user's photo.
            if (uprofile != null && uprofile.getPhotourl() != null && !uprofile.getPhotourl().isEmpty()) {
                PhotoLoader photoLoader = new PhotoLoader(holder.photo);
                photoLoader.execute(uprofile.getPhotourl());
            }
            else {
                holder.photo.setTag(null);
                holder.photo.setImageResource(R.drawable.nophotoimage);
            }
            holder.photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes the profile as JSON under useridbundle, with request code 10004 for
                    // the activity's result handling.
                    Intent intent = new Intent(activity.getApplicationContext(), ViewUserProfileActivity.class);
                    intent.putExtra("useridbundle", entries.get(position).getUprofile().toJson());
                    if (activity != null)
                        activity.startActivityForResult(intent, 10004);
                }
            });
            holder.selectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendInvite(position);
                }
            });
            // Maps R to a star count: above 800 gives 5, above 600 gives 4, above 400 gives 3,
            // above 200 gives 2, above 0 gives 1, and otherwise none. For example, R 650 gives 4.
            // Every branch sets the visibility of all five stars, because holders are recycled.
            if (uprofile.getR() > 900) {
                for (int i = 0; i < holder.stars.length; i++) {
                    holder.stars[i].setVisibility(View.VISIBLE);
                    holder.stars[i].setImageResource(android.R.drawable.btn_star_big_on);
                }
            }
            else if (uprofile.getR() > 800) {
                for (int i = 0; i < holder.stars.length; i++) {
                    holder.stars[i].setVisibility(View.VISIBLE);
                    holder.stars[i].setImageResource(android.R.drawable.btn_star_big_on);
                }
            }
            else if (uprofile.getR() > 700) {
                // length-4 is 1, so only stars[0] is hidden and four stars show.
                for (int i = 0; i < holder.stars.length-4; i++) {
                    holder.stars[i].setVisibility(View.GONE);
                }
                for (int i = holder.stars.length-4; i < holder.stars.length; i++) {
                    holder.stars[i].setVisibility(View.VISIBLE);
                    holder.stars[i].setImageResource(android.R.drawable.btn_star_big_on);
                }
            }
            else if (uprofile.getR() > 600) {
                for (int i = 0; i < holder.stars.length-4; i++) {
                    holder.stars[i].setVisibility(View.GONE);
                }
                for (int i = holder.stars.length-4; i < holder.stars.length; i++) {
                    holder.stars[i].setVisibility(View.VISIBLE);
                    holder.stars[i].setImageResource(android.R.drawable.btn_star_big_on);
                }
            }
            else if (uprofile.getR() > 500) {
                for (int i = 0; i < holder.stars.length-3; i++) {
                    holder.stars[i].setVisibility(View.GONE);
                }
                for (int i = holder.stars.length-3; i < holder.stars.length; i++) {
                    holder.stars[i].setVisibility(View.VISIBLE);
                    holder.stars[i].setImageResource(android.R.drawable.btn_star_big_on);
                }
            }
            else if (uprofile.getR() > 400) {
                for (int i = 0; i < holder.stars.length-3; i++) {
                    holder.stars[i].setVisibility(View.GONE);
                }
                for (int i = holder.stars.length-3; i < holder.stars.length; i++) {
                    holder.stars[i].setVisibility(View.VISIBLE);
                    holder.stars[i].setImageResource(android.R.drawable.btn_star_big_on);
                }
            }
            else if (uprofile.getR() > 300) {
                for (int i = 0; i < holder.stars.length-2; i++) {
                    holder.stars[i].setVisibility(View.GONE);
                }
                for (int i = holder.stars.length-2; i < holder.stars.length; i++) {
                    holder.stars[i].setVisibility(View.VISIBLE);
                    holder.stars[i].setImageResource(android.R.drawable.btn_star_big_on);
                }
            }
            else if (uprofile.getR() > 200) {
                for (int i = 0; i < holder.stars.length-2; i++) {
                    holder.stars[i].setVisibility(View.GONE);
                }
                for (int i = holder.stars.length-2; i < holder.stars.length; i++) {
                    holder.stars[i].setVisibility(View.VISIBLE);
                    holder.stars[i].setImageResource(android.R.drawable.btn_star_big_on);
                }
            }
            else if (uprofile.getR() > 100) {
                for (int i = 0; i < holder.stars.length-1; i++) {
                    holder.stars[i].setVisibility(View.GONE);
                }
                for (int i = holder.stars.length-1; i < holder.stars.length; i++) {
                    holder.stars[i].setVisibility(View.VISIBLE);
                    holder.stars[i].setImageResource(android.R.drawable.btn_star_big_on);
                }
            }
            else if (uprofile.getR() > 0) {
                for (int i = 0; i < holder.stars.length-1; i++) {
                    holder.stars[i].setVisibility(View.GONE);
                }
                for (int i = holder.stars.length-1; i < holder.stars.length; i++) {
                    holder.stars[i].setVisibility(View.VISIBLE);
                    holder.stars[i].setImageResource(android.R.drawable.btn_star_big_on);
                }
            }
            else
            {
                // A rating of 0 or below hides every star.
                for (int i = 0; i < holder.stars.length; i++) {
                    holder.stars[i].setVisibility(View.GONE);
                }
            }
        }
    }
    @Override
    public int getItemCount() {
        if (entries == null)
            return 0;
        return entries.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder v, int position) {
        bindItem((LookingUserViewHolder) v, position);
    }

    /**
     * Ends any load. It clears both loading flags, hides progress and redraws every row. Scroll
     * paging stays off until this runs. With no entries, the list is hidden and the empty text and
     * both buttons are shown.
     */
    private void updateEmptyState() {
        loading = false;
        activity.hideProgress();
        tracker.setLoading(false);
        notifyDataSetChanged();
        if (entries == null || entries.size() == 0) {
            emptyText.setText(R.string.pleasewaituntilmembercome);
            emptyText.setVisibility(View.VISIBLE);
            secondaryButton.setVisibility(View.VISIBLE);
            actionButton.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyText.setVisibility(View.GONE);
            secondaryButton.setVisibility(View.GONE);
            actionButton.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Loads the first 10 records and at the same time reads .info/serverTimeOffset, which holds
     * the server clock minus the local clock in milliseconds.
     */
    public void start() {
        requestMore(10);
        FirebaseDatabase.getInstance().getReference(".info/serverTimeOffset").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                double offset = dataSnapshot.getValue(Double.class);
                // startServerTime is the estimated server time in milliseconds at this moment: the
                // local clock plus the offset, so local 1,000,000 with offset -2,000 gives 998,000.
                startServerTime = System.currentTimeMillis() + Double.valueOf(offset).longValue();
                // The child listener is attached only after startServerTime is set, because
                // onChildAdded compares record times with it. If the offset read is cancelled, no
                // listener is attached.
                startListening();
            }

            @Override
            public void onCancelled(DatabaseError error) {
                System.err.println("Listener was cancelled");
            }
        });
    }

    /**
     * Watches all children of lookingforcounterparty/mem. Added and changed records fill open
     * slots, and cleared or removed ones drop their rows.
     */
    private void startListening() {
        if (childListener == null) {

            Log.d("LookingUserAdapter", "SelectCP start looking listener");

            childListener = new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                    Long seqnumber = null;
                    try {
                         seqnumber = Long.valueOf(dataSnapshot.getKey());
                    }
                    catch (NumberFormatException ne) {
                    }
                    if (seqnumber != null) {
                        DeviceRecord rec = dataSnapshot.getValue(DeviceRecord.class);
                        Log.d("LookingUserAdapter", "onChild Added SelectCP event seqnumber = " + seqnumber);
                        // onChildAdded also fires for every child already present. Only records
                        // with a T later than startServerTime pass, so children that the page
                        // query already covers are not added twice.
                        if (rec != null && rec.getT() != null && rec.getT() > startServerTime) {
                            // A new record is taken only while the last page left open slots. It
                            // uses one slot before it is resolved, so scroll paging resumes once
                            // the deficit reaches 0.
                            if (tracker.getDeficit() > 0) {
                                synchronized(tracker) {
                                    tracker.decrementDeficit();
                                }
                                Stack<DataSnapshot> descendList = new Stack<DataSnapshot>();
                                descendList.push(dataSnapshot);
                                processSnapshots(descendList);
                            }
                        }
                    }

                }

                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                    Long seqnumber = null;
                    try {
                        seqnumber = Long.valueOf(dataSnapshot.getKey());
                    }
                    catch (NumberFormatException ne) {
                    }
                    DeviceRecord rec = dataSnapshot.getValue(DeviceRecord.class);
                    Log.d("LookingUserAdapter", "on Child Changed SelectCP event seqnumber = " + seqnumber + rec + "serverTimeMs = " + startServerTime + "Deficit = "+tracker.getDeficit());
                    if (seqnumber != null) {
                        // A changed record that still has T and O fills an open slot. If it is
                        // already listed, insertEntry replaces it by sequence number.
                        if (rec != null && rec.getT() != null && rec.getO() != null) {
                            if (tracker.getDeficit() > 0) {
                                synchronized(tracker) {
                                    tracker.decrementDeficit();
                                }
                                Stack<DataSnapshot> descendList = new Stack<DataSnapshot>();
                                descendList.push(dataSnapshot);
                                processSnapshots(descendList);
                            }
                        }
                    }
                    // A record whose O was cleared is removed, but only if its key is within the
                    // loaded range, meaning not above the last entry's number. Keys beyond that
                    // range have not been loaded yet.
                    if (rec.getO() == null && seqnumber != null) {
                        if (entries != null && entries.size() > 0 && entries.getLast().getSeqnumber().compareTo(seqnumber) >= 0) {
                            removeEntry(seqnumber);
                        }
                    }
                }

                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {
                    Long seqnumber = null;
                    try {
                        seqnumber = Long.valueOf(dataSnapshot.getKey());
                    }
                    catch (NumberFormatException ne) {
                    }
                    if (seqnumber != null) {
                        // A removed child drops its row under the same range check, and
                        // removeEntry then fetches a replacement.
                        if (entries != null && entries.size() > 0 && entries.getLast().getSeqnumber().compareTo(seqnumber) >= 0) {
                            removeEntry(seqnumber);
                        }
                    }
                }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            };
            database.child("lookingforcounterparty").child("mem").addChildEventListener(childListener);
        }
    }
    /**
     * Detaches the child listener and clears it, so that a later start() attaches a fresh one.
     */
    public void stopListening() {
        if (childListener != null) {
            Log.d("LookingUserAdapter", "SelectCP stop looking listener");
            database.child("lookingforcounterparty").child("mem").removeEventListener(childListener);
            childListener = null;
        }
    }

}

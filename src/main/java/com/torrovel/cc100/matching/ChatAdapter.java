/*
 * Backs a RecyclerView chat list. addMessage sets ownership by comparing the sender id with the
 * counterparty id in AppState, skips keys already seen, appends the new message and scrolls to it.
 * Binding shows the text and the chatyou or chatpartner string followed by the formatted time.
 */
package com.torrovel.cc100.matching;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrovel.cc100.BoardActivity;
import com.torrovel.cc100.R;
import com.torrovel.cc100.model.ChatMessage;
import com.torrovel.cc100.state.AppState;
import com.torrovel.cc100.utilities.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat of a session, one row a message with its time; messages keep their keys so one
 * delivered twice is listed once.
 */
public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.MessageHolder> {

    private final BoardActivity activity;
    private final RecyclerView recyclerView;
    /**
     * Kept parallel to messages: index i of keys is the key of message i. contains is a linear
     * scan over all keys.
     */
    private final List<String> keys = new ArrayList<>();
    private final List<ChatMessage> messages = new ArrayList<>();

    static class MessageHolder extends RecyclerView.ViewHolder {
        final TextView text;
        final TextView time;

        MessageHolder(View itemView) {
            super(itemView);
            // These are the two text views of the platform's two-line list item, inflated in
            // onCreateViewHolder.
            text = (TextView) itemView.findViewById(android.R.id.text1);
            time = (TextView) itemView.findViewById(android.R.id.text2);
        }
    }

    public ChatAdapter(BoardActivity activity, RecyclerView recyclerView) {
        this.activity = activity;
        this.recyclerView = recyclerView;
    }

    /**
     * Lists a message not listed yet; true when it came from the partner's device, also when it
     * arrives a second time.
     */
    public boolean addMessage(String key, ChatMessage message) {
        if (message == null) {
            return false;
        }
        // A message is the user's own when its id i is null or differs from the counterparty id.
        // Ownership is set before the duplicate check, so a repeated delivery still gets an
        // answer.
        message.setOwner(message.getI() == null || !message.getI().equals(AppState.getInstance().getCounterpartyId()));
        if (!keys.contains(key)) {
            keys.add(key);
            messages.add(message);
            // Only the new row is announced, and the list scrolls to the newest message.
            notifyItemInserted(messages.size() - 1);
            recyclerView.scrollToPosition(messages.size() - 1);
        }
        return !message.isOwner();
    }

    @Override
    public MessageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MessageHolder(LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_2, parent, false));
    }

    @Override
    public void onBindViewHolder(MessageHolder holder, int position) {
        ChatMessage message = messages.get(position);
        holder.text.setText(message.getM());
        holder.time.setText((message.isOwner() ? activity.getString(R.string.chatyou) : activity.getString(R.string.chatpartner))
                + " " + DeviceUtils.formatTime(activity, message.getT()));
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }
}

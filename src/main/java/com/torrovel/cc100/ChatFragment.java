/*
 * Shows the game screen's chat list and message box and sends typed messages. Its views are found
 * in the host activity's layout during onActivityCreated, not in onViewCreated. The host must be a
 * BoardActivity for the adapter's cast to succeed.
 */
package com.torrovel.cc100;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.torrovel.cc100.matching.ChatAdapter;
import com.torrovel.cc100.model.ChatMessage;
import com.torrovel.cc100.state.AppState;
import com.torrovel.cc100.utilities.DeviceUtils;

public class ChatFragment extends BaseFragment {

    private RecyclerView chatList;
    private EditText messageInput;
    private Button sendButton;
    private ChatAdapter chatAdapter;

    /**
     * Delegates to the adapter created in onActivityCreated, so it fails if called before then;
     * the boolean goes back unchanged to BoardActivity, which opens or closes the pane with it.
     */
    public boolean addMessage(String messageKey, ChatMessage chatMessage) {
        return chatAdapter.addMessage(messageKey, chatMessage);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cht, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    }


    @Override
    public void onReady() {
    }

    public void requestContentFocus() {
        if(chatList != null) {
            chatList.requestFocus();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        chatList = (RecyclerView) getActivity().findViewById(R.id.chtlist);
        chatList
                .setLayoutManager(new LinearLayoutManager(getActivity()));
        chatAdapter = new ChatAdapter((BoardActivity) this.getActivity(), chatList);
        chatList.setAdapter(chatAdapter);

        messageInput = (EditText) getActivity().findViewById(R.id.input4Board);
        sendButton = (Button) getActivity().findViewById(R.id.send2Board);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String inputText = messageInput.getText().toString();
                // Whitespace-only input such as "   " is ignored and stays in the box.
                if (inputText == null || inputText.trim().isEmpty()) {
                    return;
                }
                // When the stored chat status counts as blocked, the click does nothing and the
                // typed text is kept.
                if(DeviceUtils.isChatBlocked(AppState.getInstance().getChatStatus())) {
                    return;
                }
                // Surrounding spaces are trimmed before sending, so "  hi " goes out as "hi", and
                // the box is cleared only after the send call.
                sendChatMessage(inputText.trim());
                messageInput.setText("");
                BoardActivity boardActivity = (BoardActivity) getActivity();
                // getActivity returns null once the fragment is detached, and the keyboard hide is
                // skipped then.
                if(boardActivity != null) {
                    boardActivity.hideKeyboard();
                }
            }
        });
    }
}

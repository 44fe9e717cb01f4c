/*
 * Hosts a game screen that pairs a board fragment and a chat fragment inside a sliding pane and
 * passes game events on to them. Most update methods forward the same call to both fragments
 * through fields assigned in onCreate, so they must not run before onCreate. startNewGame,
 * leaveToCounterpartySelect, offerReward and toggleOnAir instead look the board fragment up by its
 * tag and do nothing when it is absent. Each incoming chat message also decides whether the pane
 * opens or closes, and online flags go into the shared AppState before the fragments see them.
 */
package com.torrovel.cc100;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SlidingPaneLayout;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.torrovel.cc100.model.BoardRecord;
import com.torrovel.cc100.model.ChatMessage;
import com.torrovel.cc100.state.AppState;
import com.torrovel.cc100.view.BoardPanel;

public class BoardActivity extends BaseActivity {

    private BoardPanel boardPanel;

    private BoardFragment boardFragment;

    private ChatFragment chatFragment;

    /**
     * Copied from the "skey" intent extra in onCreate; it stays null when the extra is absent.
     */
    private String sessionKey;

    public void setHeader(CharSequence text) {
        boardFragment.setHeader(text);
        chatFragment.setHeader(text);
    }

    /**
     * A true result from the chat fragment's addMessage opens the pane and false closes it, so
     * every message sets the pane state instead of leaving it as it was.
     */
    public void handleChatMessage(String messageKey, ChatMessage chatMessage) {
        if(chatFragment.addMessage(messageKey, chatMessage)) {
            boardPanel.openPane();
        } else {
            boardPanel.closePane();
        }
    }

    public void updatePlayers(String deviceId, BoardRecord boardRecord) {
        try {
            boardFragment.updatePlayers(deviceId, boardRecord);
            chatFragment.updatePlayers(deviceId, boardRecord);
        } catch (Exception e) {
            ;
        }
    }

    public void setMoveTimeTexts(String partyTime, String opponentTime) {
        boardFragment.setMoveTimeTexts(partyTime, opponentTime);
        chatFragment.setMoveTimeTexts(partyTime, opponentTime);
    }

    /**
     * AppState is written before the fragments are told, so a fragment that reads the shared state
     * during its own update already sees the new flag.
     */
    public void setPartyOnline(boolean online) {
        AppState.getInstance().setPartyOnline(online);
        boardFragment.setPartyOnline(online);
        chatFragment.setPartyOnline(online);
    }

    /**
     * Same order as setPartyOnline: AppState first, then both fragments.
     */
    public void setOpponentOnline(boolean online) {
        AppState.getInstance().setOpponentOnline(online);
        boardFragment.setOpponentOnline(online);
        chatFragment.setOpponentOnline(online);
    }

    public void startNewGame(boolean white) {
        // Uses the fragment manager instead of the field, so it reaches whichever BoardFragment is
        // currently registered; instanceof is false for null, so a missing fragment makes this a
        // no-op.
        Fragment boardFragment = getSupportFragmentManager().findFragmentByTag("boardfragmentag");
        if(boardFragment instanceof BoardFragment) {
            ((BoardFragment) boardFragment).startNewGame(white);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionKey = getIntent().getStringExtra("skey");
        setContentView(R.layout.boardlayout);
        boardPanel = (BoardPanel) findViewById(R.id.boardframe);
        boardPanel.setPanelSlideListener(new PanelListener());
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment boardfragmentag = getSupportFragmentManager().findFragmentByTag("boardfragmentag");
        // After a recreation such as a rotation, the fragment manager still holds the previous
        // fragment under this tag, so that instance is reused; anything else under the tag is
        // replaced by a new BoardFragment.
        boardFragment = (boardfragmentag == null || !(boardfragmentag instanceof BoardFragment)) ? new BoardFragment() : (BoardFragment) boardfragmentag;
        // Runs on every creation, so a rotation that recreates the activity shows or hides the
        // action bar for the new orientation.
        applyOrientation(getResources().getConfiguration());
        // This tag must match the one looked up in startNewGame, leaveToCounterpartySelect,
        // offerReward and toggleOnAir.
        fragmentTransaction.replace(R.id.boardframelayout, boardFragment, "boardfragmentag");
        Fragment chatfragmentag = getSupportFragmentManager().findFragmentByTag("chtfragmentag");
        chatFragment = (chatfragmentag == null || !(chatfragmentag instanceof ChatFragment)) ? new ChatFragment() : (ChatFragment) chatfragmentag;
        fragmentTransaction.replace(R.id.chtframelayout, chatFragment, "chtfragmentag");
        // The commit is scheduled, not run at once, so the fragments' views and the chat adapter
        // do not exist yet when onCreate returns.
        fragmentTransaction.commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The keyboard is hidden before focus moves to each fragment's content; the chat fragment
        // skips its focus request while its list is still null.
        hideKeyboard();
        boardFragment.requestContentFocus();
        chatFragment.requestContentFocus();
    }

    // Hides the soft keyboard
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        // With nothing focused, a new View that belongs to no window supplies the token for the
        // hide call.
        if (view == null) {
            view = new View(this);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void clearCounterparty() {
        boardFragment.clearCounterparty();
        chatFragment.clearCounterparty();
    }

    public void leaveToCounterpartySelect() {
        Fragment boardFragment = getSupportFragmentManager().findFragmentByTag("boardfragmentag");
        if(boardFragment instanceof BoardFragment) {
            ((BoardFragment) boardFragment).leaveToCounterpartySelect();
        }
    }

    public void offerReward() {
        Fragment boardFragment = getSupportFragmentManager().findFragmentByTag("boardfragmentag");
        if(boardFragment instanceof BoardFragment) {
            ((BoardFragment) boardFragment).offerReward();
        }
    }

    public void toggleOnAir() {
        Fragment boardFragment = getSupportFragmentManager().findFragmentByTag("boardfragmentag");
        if(boardFragment instanceof BoardFragment) {
            ((BoardFragment) boardFragment).toggleOnAir();
        }
    }

    public void showNotOnAir() {
        boardFragment.showNotOnAir();
        chatFragment.showNotOnAir();
    }

    public void showOnAir() {
        boardFragment.showOnAir();
        chatFragment.showOnAir();
    }

    /**
     * Gets slide callbacks from the board panel and only writes debug log lines under the
     * "BoardActivity" tag; the pane does not depend on it.
     */
    private class PanelListener implements SlidingPaneLayout.PanelSlideListener {

        @Override
        public void onPanelOpened(View v) {
            Log.d("BoardActivity", "Panel opened");
        }

        @Override
        public void onPanelSlide(View v, float slideOffset) {
            Log.d("BoardActivity", "Panel sliding");
        }

        @Override
        public void onPanelClosed(View v) {
            Log.d("BoardActivity", "Panel closed");
        }

    }

    // Landscape hides the action bar, portrait shows it
    private void applyOrientation(Configuration configuration) {
        ActionBar supportActionBar = getSupportActionBar();
        // Any orientation other than landscape or portrait leaves the action bar as it is, and a
        // missing action bar is skipped in both branches.
        if(configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if(supportActionBar != null) {
                supportActionBar.setDisplayShowTitleEnabled(false);
                supportActionBar.hide();
            }
        } else if(configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if(supportActionBar != null) {
                supportActionBar.setDisplayShowTitleEnabled(true);
                supportActionBar.show();
            }
        }
    }
}

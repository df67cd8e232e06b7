/*
 * Shows a paged list of past game records for one of three board types, fetched from the server
 * and drawn by HistoryAdapter. Each tab button restyles the header and buttons, sets boardType and
 * calls loadBoards, which empties games and fetches again from index 0. Scrolling to the end
 * fetches the next page, starting at the current row count. LoadBoardsTask builds GameRecord rows
 * in the background and appends them to games on the UI thread, where the adapter reads them. show
 * starts the first load only while games is empty.
 */
package com.apps.mizpick.screen;

import android.app.Dialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.apps.mizpick.R;
import com.apps.mizpick.a.AppState;
import com.apps.mizpick.a.AppUtils;
import com.apps.mizpick.a.ScreenView;
import com.apps.mizpick.a.ServerRequest;
import com.apps.mizpick.a.ServerResult;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoryPage extends ScreenView {
    private TextView greenButton, redButton, blackButton;
    private HistoryAdapter adapter;

    /**
     * Shared by the adapter, which reads it for every row, and LoadBoardsTask, which only appends
     * to it in onPostExecute; loadBoards is the one place that empties it.
     */
    private ArrayList<GameRecord> games = new ArrayList<>();
    /**
     * Sent as BOARD_TYPE on every request and set to GREEN, RED or BLACK by the tab buttons.
     */
    private String boardType = "GREEN";
    /**
     * Set by onScroll and consumed by onScrollStateChanged, which clears it so one idle stop
     * triggers one page request.
     */
    private boolean atBottom = false;

    public HistoryPage(View view) {
        super(view);
        try {
            adapter = new HistoryAdapter();
            ListView list = view.findViewById(R.id.list);
            list.setAdapter(adapter);
            list.setSelection(0);
            // Loads the next page once scrolling stops at the end of the list
            list.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // True when the last or second-to-last row is visible: with 20 rows, first
                    // visible 12 and 7 visible, 12 + 7 = 19 >= 19. An empty list gives 0 >= -1, so
                    // it is true there too.
                    atBottom = (firstVisibleItem + visibleItemCount >= totalItemCount - 1);
                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    if (atBottom && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        atBottom = false;
                        // The row count is the start index of the next page, so with 20 rows shown
                        // the server is asked for rows from index 20; atBottom is cleared first so
                        // later idle events do not repeat the request until onScroll sees the end
                        // again.
                        new LoadBoardsTask().execute(adapter.getCount());
                    }
                }
            });

            view.findViewById(R.id.subscribe).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Switches to the wallet page with this page as the previous screen, then
                    // looks that page up and opens its subscribe view.
                    AppState.mainActivity.switchPage(WalletHolder.class, HistoryPage.this);
                    ((WalletHolder) AppState.mainActivity.findPage(WalletHolder.class)).showSubscribe();
                }
            });
            view.findViewById(R.id.refresh).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadBoards();
                }
            });

            greenButton = view.findViewById(R.id.green);
            redButton = view.findViewById(R.id.red);
            blackButton = view.findViewById(R.id.black);

            // The selected tab gets its filled drawable and mostly opaque white text, and the
            // other two get their round drawable and faint translucent dark text; the three
            // handlers differ only in which button is selected, the header drawable and boardType.
            greenButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HistoryPage.this.view.findViewById(R.id.top_layout).setBackgroundResource(R.drawable.history_green);
                    greenButton.setBackgroundResource(R.drawable.history_button_green);
                    greenButton.setTextColor(Color.parseColor("#BBFFFFFF"));
                    redButton.setBackgroundResource(R.drawable.round_history_red_button);
                    redButton.setTextColor(Color.parseColor("#33000000"));
                    blackButton.setBackgroundResource(R.drawable.round_history_black_button);
                    blackButton.setTextColor(Color.parseColor("#33000000"));
                    // boardType must be set before loadBoards, since the task reads it when its
                    // background work runs.
                    boardType = "GREEN";
                    loadBoards();
                }
            });
            redButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HistoryPage.this.view.findViewById(R.id.top_layout).setBackgroundResource(R.drawable.history_red);
                    greenButton.setBackgroundResource(R.drawable.round_history_green_button);
                    greenButton.setTextColor(Color.parseColor("#33000000"));
                    redButton.setBackgroundResource(R.drawable.history_button_red);
                    redButton.setTextColor(Color.parseColor("#BBFFFFFF"));
                    blackButton.setBackgroundResource(R.drawable.round_history_black_button);
                    blackButton.setTextColor(Color.parseColor("#33000000"));
                    boardType = "RED";
                    loadBoards();
                }
            });
            blackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HistoryPage.this.view.findViewById(R.id.top_layout).setBackgroundResource(R.drawable.history_black);
                    greenButton.setBackgroundResource(R.drawable.round_history_green_button);
                    greenButton.setTextColor(Color.parseColor("#33000000"));
                    redButton.setBackgroundResource(R.drawable.round_history_red_button);
                    redButton.setTextColor(Color.parseColor("#33000000"));
                    blackButton.setBackgroundResource(R.drawable.history_button_black);
                    blackButton.setTextColor(Color.parseColor("#BBFFFFFF"));
                    boardType = "BLACK";
                    loadBoards();
                }
            });
        } catch (Exception ex) {
            // A failure while wiring views stops the constructor here, leaving later listeners
            // unset, and only shows a message.
            AppUtils.showMessage("HISTORY : " + AppUtils.getErrorMessage(ex));
        }
    }

    private void loadBoards() {
        // Clearing and notifying before the task starts empties the list at once, so rows of the
        // previous board type are not shown while the new page loads and the new rows do not land
        // after them.
        games.clear();
        adapter.notifyDataSetChanged();
        new LoadBoardsTask().execute(0);
    }

    @Override
    public void show(boolean showing, ScreenView previousScreen) {
        super.show(showing, previousScreen);

        // Returning to a page that already holds rows keeps them; only an empty list triggers a
        // load from index 0.
        if (showing)
            if (games.size() < 1)
                new LoadBoardsTask().execute(0);
    }

    private class LoadBoardsTask extends AsyncTask<Integer, Void, Void> {
        /**
         * Stays empty on success; any exception in the background work becomes this text, which
         * onPostExecute uses to choose between showing rows and showing an error.
         */
        private String errorMessage = "";
        private Dialog progressDialog;
        /**
         * Rows are collected here off the UI thread and only merged into games in onPostExecute,
         * so the adapter's list is not changed from the background thread.
         */
        private ArrayList<GameRecord> loaded = new ArrayList<>();

        @Override
        protected Void doInBackground(Integer... params) {
            ServerResult result;

            try {
                int startIndex = params[0];

                JSONObject request = AppUtils.createGetRequest("GetBoardListForApp");
                AppUtils.addInParam(request, "BOARD_TYPE", "NVarChar", boardType);
                AppUtils.addInParam(request, "IS_KR", "NVarChar", AppState.isKorean ? "Y" : "N");
                AppUtils.addInParam(request, "START_INDEX", "Int", startIndex);

                result = ServerRequest.request(request.toString());
                if (result.failed)
                    throw new Exception(result.message);

                JSONObject packet = new JSONObject(result.message);
                // Only the Table array is read; an empty array adds no rows and still counts as
                // success.
                JSONArray rows = packet.getJSONArray("Table");
                for (int index = 0; index < rows.length(); index++) {
                    JSONObject row = rows.getJSONObject(index);
                    // A missing column makes getLong or getString throw, which sets errorMessage;
                    // rows already parsed stay in loaded but are never shown because onPostExecute
                    // then takes the error branch.
                    GameRecord board = new GameRecord(
                            row.getLong("BOARD_NO"), row.getString("GAME_DT"), row.getString("HOME_AWAY"),
                            row.getString("GAME_TIP"), row.getString("GAME_ALLOC"), row.getString("GAME_SCORE"),
                            row.getString("GAME_RESULT")
                    );
                    loaded.add(board);
                }
            } catch (Exception ex) {
                errorMessage = AppUtils.getErrorMessage(ex);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            AppUtils.hideKeyboard();

            // A spinner in a non-cancelable dialog blocks input until onPostExecute dismisses it,
            // which it does on both the success and the error path.
            progressDialog = new Dialog(AppState.mainActivity, R.style.trans_dialog);
            ProgressBar spinner = new ProgressBar(AppState.mainActivity);
            progressDialog.addContentView(spinner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            progressDialog.setCancelable(false);
            progressDialog.show();

            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void nothing) {
            super.onPostExecute(nothing);

            // A message of only whitespace counts as success.
            if (errorMessage.trim().equals("")) {
                games.addAll(loaded);
                adapter.notifyDataSetChanged();
            } else
                AppUtils.showTitledMessage(R.string.message, errorMessage);

            progressDialog.dismiss();
        }
    }

    private class HistoryAdapter extends BaseAdapter {
        public int getCount() {
            return games.size();
        }

        public Object getItem(int i) {
            // Returns the record's board number rather than the record itself; the full record is
            // stored as the row view's tag.
            return games.get(i).id;
        }

        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null)
                view = AppUtils.inflate(R.layout.item_history);
            view.setTag(games.get(position));

            // Even positions get white and odd positions a light blue-grey, giving alternating
            // stripes.
            if (position % 2 == 0)
                view.setBackgroundColor(Color.parseColor("#FFFFFF"));
            else
                view.setBackgroundColor(Color.parseColor("#E3ECF1"));

            ((TextView) view.findViewById(R.id.game_dt)).setText(games.get(position).gameDate);
            ((TextView) view.findViewById(R.id.home_away)).setText(games.get(position).homeAway);
            ((TextView) view.findViewById(R.id.game_tip)).setText(games.get(position).gameTip);
            ((TextView) view.findViewById(R.id.game_alloc)).setText(games.get(position).gameAlloc);
            ((TextView) view.findViewById(R.id.game_score)).setText(games.get(position).gameScore);
            ((TextView) view.findViewById(R.id.game_result)).setText(games.get(position).gameResult);

            return view;
        }
    }

    /**
     * Holds one server row: id from BOARD_NO and the other fields as the strings the server sends,
     * shown unchanged in the row's text views.
     */
    private class GameRecord {
        long id;
        String gameDate, homeAway, gameTip, gameAlloc, gameScore, gameResult;
        GameRecord(long id, String gameDate, String homeAway, String gameTip, String gameAlloc, String gameScore, String gameResult) {
            this.id = id;
            this.gameDate = gameDate;
            this.homeAway = homeAway;
            this.gameTip = gameTip;
            this.gameAlloc = gameAlloc;
            this.gameScore = gameScore;
            this.gameResult = gameResult;
        }
    }
}

/*
 * Shows the day's tips screen, which fetches one tip row from the server each time it becomes
 * visible and rebuilds three tip cards from it: green, red and, when enabled, black. The inner
 * loader shows a blocking progress dialog in onPreExecute, runs the GetTodayTipForApp request off
 * the UI thread in doInBackground, and fills the cards in onPostExecute. Each card is a frame
 * holding a "ready" cover view on top of an initially invisible detail view, and tapping the cover
 * either reveals the details, shows a not-ready message, or offers a jump to the wallet screen.
 * The response also sets the shared AppState.blackOpen flag and may trigger a one-time notice
 * dialog guarded by AppState.noticeShown.
 */
package com.apps.mizpick.screen;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.apps.mizpick.R;
import com.apps.mizpick.a.AppState;
import com.apps.mizpick.a.AppUtils;
import com.apps.mizpick.a.ImageLoadTask;
import com.apps.mizpick.a.ScreenView;
import com.apps.mizpick.a.ServerRequest;
import com.apps.mizpick.a.ServerResult;

import org.json.JSONObject;

public class TodayTipHolder extends ScreenView {
    public TodayTipHolder(View view) {
        super(view);
    }

    @Override
    public void show(boolean show, ScreenView before) {
        // Each call with show true starts a fresh loader, so every time the screen returns the tip
        // is fetched again and all cards are rebuilt from scratch.
        super.show(show, before);
        if (show)
            (new TodayTipLoader()).execute();
    }

    /**
     * Fields are written in doInBackground and read in onPostExecute; the AsyncTask framework
     * orders those calls, so no extra locking is used between them.
     */
    private class TodayTipLoader extends AsyncTask<Void, Void, Void> {
        /**
         * The progress dialog created in onPreExecute and dismissed at the end of onPostExecute on
         * both the success and the error path.
         */
        private Dialog dialog;
        private JSONObject tip;
        /**
         * Empty means success; onPostExecute tests this with trim, so any non-blank message
         * switches to the error path and the cards are left as they were.
         */
        private String error = "";

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The request carries the user id and a Y/N language flag taken from AppState as
                // NVarChar input parameters.
                JSONObject data = AppUtils.createGetRequest("GetTodayTipForApp");
                AppUtils.addInParam(data, "USR_ID", "NVarChar", AppState.userId);
                AppUtils.addInParam(data, "IS_KR", "NVarChar", AppState.isKorean ? "Y" : "N");
                ServerResult result = ServerRequest.request(data.toString());
                // A failed result is turned into an exception so that the single catch below
                // records its message in error.
                if (result.failed)
                    throw new Exception(result.message);
                // Only the first row of the "Table" array is used; an empty array or missing key
                // throws a JSONException, which ends up in error like a server failure.
                tip = new JSONObject(result.message).getJSONArray("Table").getJSONObject(0);
            } catch (Exception e) {
                error = AppUtils.getErrorMessage(e);
            }
            return null;
        }

        @SuppressLint("CutPasteId")
        @Override
        protected void onPostExecute(Void dummy) {
            super.onPostExecute(dummy);

            if (error.trim().equals("")) {
                try {
                    // Stored in shared AppState, so other screens can read whether the black tip
                    // is enabled after this load.
                    AppState.blackOpen = AppUtils.isSameText(tip.getString("BLACK_OPEN_YN"), "Y");

                    final String greenYn = tip.getString("GREEN_YN");
                    final String redYn = tip.getString("RED_YN");
                    final String blackYn = tip.getString("BLACK_YN");
                    final String redSubscribeYn = tip.getString("RED_SUBSCRIBE_YN");
                    final String blackSubscribeYn = tip.getString("BLACK_SUBSCRIBE_YN");

                    // Clearing the frame first keeps repeated loads from stacking old cards under
                    // the new ones, since each load inflates new views.
                    FrameLayout frameGreen = view.findViewById(R.id.green_frame);
                    frameGreen.removeAllViews();
                    final View viewGreenReady = AppUtils.inflate(R.layout.item_today_tip_ready);
                    final View viewGreen = AppUtils.inflate(R.layout.item_today_tip);

                    viewGreenReady.setBackgroundResource(R.drawable.round_today_tip_empty);
                    TextView goViewGreen = viewGreenReady.findViewById(R.id.go_view);
                    goViewGreen.setText(R.string.today_tip_green);
                    goViewGreen.setBackgroundResource(R.drawable.button_touch_effect_green_tip);
                    // The green card keeps the raw GREEN_YN value as its tag; unlike red and black
                    // it has no subscription check, so "Y" reveals the details and anything else
                    // shows the not-ready message.
                    goViewGreen.setTag(greenYn);
                    goViewGreen.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (AppUtils.isSameText(view.getTag(), "Y")) {
                                // The detail view sits in the same frame as the cover, so swapping
                                // visibility makes the details take the cover's place.
                                viewGreenReady.setVisibility(View.INVISIBLE);
                                viewGreen.setVisibility(View.VISIBLE);
                            } else
                                AppUtils.showMessageRes(R.string.message_ready_green_tip);
                        }
                    });
                    // The cover is added before the detail view; both share the frame, and the
                    // detail view stays INVISIBLE until the cover is tapped.
                    frameGreen.addView(viewGreenReady);
                    viewGreenReady.setVisibility(View.VISIBLE);

                    viewGreen.setBackgroundResource(R.drawable.round_today_tip);
                    ((TextView) viewGreen.findViewById(R.id.home_team)).setText(tip.getString("GREEN_HOME_TEAM"));
                    ((TextView) viewGreen.findViewById(R.id.away_team)).setText(tip.getString("GREEN_AWAY_TEAM"));
                    // Team images are loaded only when the server sends a non-empty file name,
                    // which is appended to AppState.filesUrl; otherwise the image view keeps its
                    // layout default.
                    if (!AppUtils.isEmpty(tip.getString("GREEN_HOME_TEAM_IMAGE")))
                        ImageLoadTask.load(viewGreen.findViewById(R.id.home_image), AppState.filesUrl + tip.getString("GREEN_HOME_TEAM_IMAGE"), true, true);
                    if (!AppUtils.isEmpty(tip.getString("GREEN_AWAY_TEAM_IMAGE")))
                        ImageLoadTask.load(viewGreen.findViewById(R.id.away_image), AppState.filesUrl + tip.getString("GREEN_AWAY_TEAM_IMAGE"), true, true);
                    ((TextView) viewGreen.findViewById(R.id.game_date)).setText(tip.getString("GREEN_GAME_DATE"));
                    ((TextView) viewGreen.findViewById(R.id.game_time)).setText(tip.getString("GREEN_GAME_TIME"));
                    ((TextView) viewGreen.findViewById(R.id.game_alloc)).setText(AppState.mainActivity.getString(R.string.today_tip_alloc) + " " + tip.getString("GREEN_GAME_ALLOC"));
                    ((TextView) viewGreen.findViewById(R.id.game_tip)).setText(AppState.mainActivity.getString(R.string.today_tip_tip) + " " + tip.getString("GREEN_GAME_TIP"));
                    // The parsed color is applied to both the alloc and tip bands so each card's
                    // detail view carries its own color; red uses a different string and black
                    // uses Color.BLACK.
                    viewGreen.findViewById(R.id.alloc_layout).setBackgroundColor(Color.parseColor("#1D917A"));
                    viewGreen.findViewById(R.id.tip_layout).setBackgroundColor(Color.parseColor("#1D917A"));

                    frameGreen.addView(viewGreen);
                    viewGreen.setVisibility(View.INVISIBLE);

                    FrameLayout frameRed = view.findViewById(R.id.red_frame);
                    frameRed.removeAllViews();
                    final View viewRedReady = AppUtils.inflate(R.layout.item_today_tip_ready);
                    final View viewRed = AppUtils.inflate(R.layout.item_today_tip);

                    viewRedReady.setBackgroundResource(R.drawable.round_today_tip_empty);
                    TextView goViewRed = viewRedReady.findViewById(R.id.go_view);
                    goViewRed.setText(R.string.today_tip_red);
                    goViewRed.setBackgroundResource(R.drawable.button_touch_effect_red_tip);
                    // "1": tip not ready, "2": not subscribed, "3": tip can be shown
                    goViewRed.setTag(!AppUtils.isSameText(redYn, "Y") ? "1" : !AppUtils.isSameText(redSubscribeYn, "Y") ? "2" : "3");
                    goViewRed.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The tag is converted to text before comparing, since setTag stored
                            // it as an Object.
                            if (AppUtils.isSameText(AppUtils.toText(view.getTag()), "1"))
                                AppUtils.showMessageRes(R.string.message_ready_red_tip);
                            else if (AppUtils.isSameText(AppUtils.toText(view.getTag()), "2"))
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        new AlertDialog.Builder(AppState.mainActivity).setTitle(R.string.message).setMessage(R.string.message_not_red_member)
                                                .setNegativeButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialogInterface, int which) {
                                                        AppState.mainActivity.switchPage(WalletHolder.class, TodayTipHolder.this);
                                                    }
                                                }).setPositiveButton(android.R.string.no, null).show();
                                    }
                                });
                            else {
                                viewRed.setVisibility(View.VISIBLE);
                                viewRedReady.setVisibility(View.INVISIBLE);
                            }
                        }
                    });
                    // Same cover-over-details stacking as the green card: cover visible, details
                    // added after it and hidden.
                    frameRed.addView(viewRedReady);
                    viewRedReady.setVisibility(View.VISIBLE);

                    viewRed.setBackgroundResource(R.drawable.round_today_tip);
                    ((TextView) viewRed.findViewById(R.id.home_team)).setText(tip.getString("RED_HOME_TEAM"));
                    ((TextView) viewRed.findViewById(R.id.away_team)).setText(tip.getString("RED_AWAY_TEAM"));
                    if (!AppUtils.isEmpty(tip.getString("RED_HOME_TEAM_IMAGE")))
                        ImageLoadTask.load(viewRed.findViewById(R.id.home_image), AppState.filesUrl + tip.getString("RED_HOME_TEAM_IMAGE"), true, true);
                    if (!AppUtils.isEmpty(tip.getString("RED_AWAY_TEAM_IMAGE")))
                        ImageLoadTask.load(viewRed.findViewById(R.id.away_image), AppState.filesUrl + tip.getString("RED_AWAY_TEAM_IMAGE"), true, true);
                    ((TextView) viewRed.findViewById(R.id.game_date)).setText(tip.getString("RED_GAME_DATE"));
                    ((TextView) viewRed.findViewById(R.id.game_time)).setText(tip.getString("RED_GAME_TIME"));
                    ((TextView) viewRed.findViewById(R.id.game_alloc)).setText(AppState.mainActivity.getString(R.string.today_tip_alloc) + " " + tip.getString("RED_GAME_ALLOC"));
                    ((TextView) viewRed.findViewById(R.id.game_tip)).setText(AppState.mainActivity.getString(R.string.today_tip_tip) + " " + tip.getString("RED_GAME_TIP"));
                    viewRed.findViewById(R.id.alloc_layout).setBackgroundColor(Color.parseColor("#AF392D"));
                    viewRed.findViewById(R.id.tip_layout).setBackgroundColor(Color.parseColor("#AF392D"));

                    frameRed.addView(viewRed);
                    // The red details stay hidden until a tap with tag "3" swaps them with the
                    // cover.
                    viewRed.setVisibility(View.INVISIBLE);

                    FrameLayout frameBlack = view.findViewById(R.id.black_frame);
                    frameBlack.removeAllViews();
                    // When the black tip is closed, both its frame and the black_space spacer are
                    // set to GONE, so they take no layout space, and none of the BLACK_ fields
                    // below are read.
                    if (AppState.blackOpen) {
                        frameBlack.setVisibility(View.VISIBLE);
                        view.findViewById(R.id.black_space).setVisibility(View.VISIBLE);
                        final View viewBlackReady = AppUtils.inflate(R.layout.item_today_tip_ready);
                        final View viewBlack = AppUtils.inflate(R.layout.item_today_tip);

                        viewBlackReady.setBackgroundResource(R.drawable.round_today_tip_empty);
                        TextView goViewBlack = viewBlackReady.findViewById(R.id.go_view);
                        goViewBlack.setText(R.string.today_tip_black);
                        goViewBlack.setBackgroundResource(R.drawable.button_touch_effect_black_tip);
                        // Same three-state tag as the red card, built from BLACK_YN and
                        // BLACK_SUBSCRIBE_YN.
                        goViewBlack.setTag(!AppUtils.isSameText(blackYn, "Y") ? "1" : !AppUtils.isSameText(blackSubscribeYn, "Y") ? "2" : "3");
                        goViewBlack.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (AppUtils.isSameText(AppUtils.toText(view.getTag()), "1"))
                                    AppUtils.showMessageRes(R.string.message_ready_black_tip);
                                else if (AppUtils.isSameText(AppUtils.toText(view.getTag()), "2"))
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            new AlertDialog.Builder(AppState.mainActivity).setTitle(R.string.message).setMessage(R.string.message_not_black_member)
                                                    .setNegativeButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialogInterface, int which) {
                                                            // Like the red prompt, confirming opens the wallet
                                                            // screen with this holder as the previous screen.
                                                            AppState.mainActivity.switchPage(WalletHolder.class, TodayTipHolder.this);
                                                        }
                                                    }).setPositiveButton(android.R.string.no, null).show();
                                        }
                                    });
                                else {
                                    viewBlack.setVisibility(View.VISIBLE);
                                    viewBlackReady.setVisibility(View.INVISIBLE);
                                }
                            }
                        });
                        frameBlack.addView(viewBlackReady);
                        viewBlackReady.setVisibility(View.VISIBLE);

                        viewBlack.setBackgroundResource(R.drawable.round_today_tip);
                        ((TextView) viewBlack.findViewById(R.id.home_team)).setText(tip.getString("BLACK_HOME_TEAM"));
                        ((TextView) viewBlack.findViewById(R.id.away_team)).setText(tip.getString("BLACK_AWAY_TEAM"));
                        if (!AppUtils.isEmpty(tip.getString("BLACK_HOME_TEAM_IMAGE")))
                            ImageLoadTask.load(viewBlack.findViewById(R.id.home_image), AppState.filesUrl + tip.getString("BLACK_HOME_TEAM_IMAGE"), true, true);
                        if (!AppUtils.isEmpty(tip.getString("BLACK_AWAY_TEAM_IMAGE")))
                            ImageLoadTask.load(viewBlack.findViewById(R.id.away_image), AppState.filesUrl + tip.getString("BLACK_AWAY_TEAM_IMAGE"), true, true);
                        ((TextView) viewBlack.findViewById(R.id.game_date)).setText(tip.getString("BLACK_GAME_DATE"));
                        ((TextView) viewBlack.findViewById(R.id.game_time)).setText(tip.getString("BLACK_GAME_TIME"));
                        ((TextView) viewBlack.findViewById(R.id.game_alloc)).setText(AppState.mainActivity.getString(R.string.today_tip_alloc) + " " + tip.getString("BLACK_GAME_ALLOC"));
                        ((TextView) viewBlack.findViewById(R.id.game_tip)).setText(AppState.mainActivity.getString(R.string.today_tip_tip) + " " + tip.getString("BLACK_GAME_TIP"));
                        viewBlack.findViewById(R.id.alloc_layout).setBackgroundColor(Color.BLACK);
                        viewBlack.findViewById(R.id.tip_layout).setBackgroundColor(Color.BLACK);

                        frameBlack.addView(viewBlack);
                        // The black details start hidden, as for the other two cards.
                        viewBlack.setVisibility(View.INVISIBLE);
                    } else {
                        frameBlack.setVisibility(View.GONE);
                        view.findViewById(R.id.black_space).setVisibility(View.GONE);
                    }

                    // The URL is trimmed first, so a value of only spaces counts as empty and no
                    // notice is shown.
                    final String url = tip.getString("URL").trim();
                    // The notice needs NOTICE_YN "Y", a non-empty URL and no earlier notice; the
                    // flag is set before the dialog is built, so later reloads in the same app
                    // state skip it even if building the dialog fails.
                    if (AppUtils.isSameText(tip.getString("NOTICE_YN"), "Y") && !AppUtils.isEmpty(url) && !AppState.noticeShown) {
                        AppState.noticeShown = true;
                        View noticeLayout = AppUtils.inflate(R.layout.dialog_notice);
                        AlertDialog.Builder builder = new AlertDialog.Builder(AppState.mainActivity);
                        builder.setView(noticeLayout);
                        // This local dialog is the notice, separate from the progress-dialog
                        // field; the click listeners below close this one, while the dismiss at
                        // the end of onPostExecute closes the progress dialog.
                        final AlertDialog dialog = builder.show();

                        ImageView noticeImage = noticeLayout.findViewById(R.id.notice_image);
                        String noticeUrl = tip.getString("NOTICE_IMAGE").trim();
                        if (!AppUtils.isEmpty(noticeUrl))
                            ImageLoadTask.load(noticeImage, AppState.filesUrl + noticeUrl, true, true);
                        // The target URL rides on the view's tag and is read back as text when the
                        // notice is tapped.
                        noticeLayout.findViewById(R.id.notice_view).setTag(url);
                        noticeLayout.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });
                        noticeLayout.findViewById(R.id.notice_view).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                                // Tapping the notice closes it and hands the URL to the system
                                // with ACTION_VIEW, leaving the choice of app to Android.
                                Uri uri = Uri.parse(AppUtils.toText(view.getTag()));
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                AppState.mainActivity.startActivity(intent);
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any JSON or view error while filling the cards is shown as a message; the
                    // progress dialog is still dismissed below because this catch does not return.
                    AppUtils.showMessage(AppUtils.getErrorMessage(e));
                }
            } else
                AppUtils.showTitledMessage(R.string.message, error);
            // Reached on every path through onPostExecute, so the non-cancelable progress dialog
            // from onPreExecute is closed whether loading succeeded or not.
            dialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            AppUtils.hideKeyboard();
            // The transparent-style dialog holding only a spinner blocks input while the request
            // runs, since setCancelable false stops back presses from closing it.
            dialog = new Dialog(AppState.mainActivity, R.style.trans_dialog);
            ProgressBar pb = new ProgressBar(AppState.mainActivity);
            dialog.addContentView(pb, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            dialog.setCancelable(false);
            dialog.show();
            super.onPreExecute();
        }
    }
}

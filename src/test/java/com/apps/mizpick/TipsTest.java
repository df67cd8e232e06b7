/*
 * Checks the tip screen, the history board and the web pages after logging in as demo. On the tip
 * screen each colour frame holds a ready card at child 0 and the tip card at child 1. Tapping
 * go_view on the ready card reveals the tip only when the user may see it. History loads ten rows
 * a page and loads more when scrolled to its end.
 */
package com.apps.mizpick;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.apps.mizpick.a.AppState;
import com.apps.mizpick.screen.HistoryPage;
import com.apps.mizpick.screen.TodayTipHolder;
import com.apps.mizpick.screen.WalletHolder;
import com.apps.mizpick.screen.WebPageHolder;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Jobs 4, 5 and 6: today's tips, the history boards and the web pages. */
public class TipsTest extends AppTestBase {
    /**
     * Index 0 is the ready card and index 1 the tip card within the given frame on the current
     * screen.
     */
    private View card(int frame, int index) {
        return ((ViewGroup) AppState.currentScreen.view.findViewById(frame)).getChildAt(index);
    }

    @Test
    public void greenTipIsRevealedWithItsTeamsAndBadges() {
        loginDemo();
        View ready = card(R.id.green_frame, 0), tip = card(R.id.green_frame, 1);
        assertEquals(View.INVISIBLE, tip.getVisibility());
        // Revealing swaps the visibility of the two cards, and the tip fields come from the
        // backend's data.
        click(ready, R.id.go_view);
        assertEquals(View.VISIBLE, tip.getVisibility());
        assertEquals(View.INVISIBLE, ready.getVisibility());
        assertEquals("Seoul", text(tip, R.id.home_team));
        assertEquals("Busan", text(tip, R.id.away_team));
        assertEquals("2026-12-17", text(tip, R.id.game_date));
        assertEquals("19:30", text(tip, R.id.game_time));
        assertEquals("Odds 1.85", text(tip, R.id.game_alloc));
        assertEquals("Tip HOME", text(tip, R.id.game_tip));
        assertNotNull(((ImageView) tip.findViewById(R.id.home_image)).getDrawable());
        assertNotNull(((ImageView) tip.findViewById(R.id.away_image)).getDrawable());
    }

    @Test
    public void redTipAsksANonMemberToSubscribeAndBlackIsNotReady() {
        loginDemo();
        // demo holds only GREEN, so the red tip stays hidden and a message offers to subscribe.
        // Confirming opens the wallet.
        click(card(R.id.red_frame, 0), R.id.go_view);
        assertEquals(View.INVISIBLE, card(R.id.red_frame, 1).getVisibility());
        assertEquals(string(R.string.message_not_red_member), message());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(AppState.currentScreen instanceof WalletHolder);

        nav(R.id.tip);
        // BLACK is open but no tip is ready, so the card stays hidden and a message shows.
        click(card(R.id.black_frame, 0), R.id.go_view);
        assertEquals(string(R.string.message_ready_black_tip), message());
        assertEquals(View.INVISIBLE, card(R.id.black_frame, 1).getVisibility());
    }

    @Test
    public void blackCardShowsOnlyWhileBlackIsOpen() throws Exception {
        // This is set before login because the flag is read when the tip screen loads. The black
        // frame and its spacer are then gone, and the frame is left empty.
        backend.set("BLACK_OPEN_YN", "N");
        loginDemo();
        assertEquals(View.GONE, AppState.currentScreen.view.findViewById(R.id.black_frame).getVisibility());
        assertEquals(View.GONE, AppState.currentScreen.view.findViewById(R.id.black_space).getVisibility());
        assertEquals(0, ((ViewGroup) AppState.currentScreen.view.findViewById(R.id.black_frame)).getChildCount());
    }

    @Test
    public void noticePopsUpOncePerStartAndOpensItsLink() {
        loginDemo();
        // After login the notice is the latest message box. Its view button closes it and opens
        // its link.
        AlertDialog notice = alert();
        assertNotNull(((ImageView) notice.findViewById(R.id.notice_image)).getDrawable());
        notice.findViewById(R.id.notice_view).performClick();
        assertFalse(notice.isShowing());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getDataString().endsWith("/CommonWCF/files/MIZPICK/notice.html"));

        // Counts the dialogs shown so far, then leaves the tip screen and returns. None shown
        // after that may be the notice, so it appears once per start.
        int shown = ShadowDialog.getShownDialogs().size();
        nav(R.id.history);
        nav(R.id.tip);
        for (int i = shown; i < ShadowDialog.getShownDialogs().size(); i++) {
            assertNull(ShadowDialog.getShownDialogs().get(i).findViewById(R.id.notice_view));
        }
    }

    @Test
    public void noticeCancelClosesIt() {
        loginDemo();
        AlertDialog notice = alert();
        notice.findViewById(R.id.cancel).performClick();
        assertFalse(notice.isShowing());
        assertNotEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void historyLoadsPagesSwitchesColoursAndRefreshes() {
        loginDemo();
        nav(R.id.history);
        assertTrue(AppState.currentScreen instanceof HistoryPage);
        ListView list = AppState.currentScreen.view.findViewById(R.id.list);
        // The first page holds ten rows, newest first.
        assertEquals(10, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("2026-11-15", text(first, R.id.game_dt));

        // a load runs at once here; the list may see its rows change only when the main thread takes them
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
        // First visible row 5 plus 5 visible rows reaches the total of 10, so the end of the list
        // is on screen. The idle scroll state that follows is what the test expects to start the
        // next page.
        scroll.onScroll(list, 5, 5, 10);
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(list.getCount(), list.getAdapter().getCount());
        settle();
        // Five more rows make 15, and the last row is older than those on the first page.
        assertEquals(15, list.getAdapter().getCount());
        assertEquals("2026-11-01", text(list.getAdapter().getView(14, null, list), R.id.game_dt));

        // Each colour button shows its own board, here with 5 red rows and 3 black rows.
        click(R.id.red);
        assertEquals(5, list.getAdapter().getCount());
        click(R.id.black);
        assertEquals(3, list.getAdapter().getCount());
        click(R.id.green);
        // Refresh is tapped without click so the check below runs before settle. Once settled, the
        // board is back to its first page of 10 rows.
        AppState.currentScreen.view.findViewById(R.id.refresh).performClick();
        assertEquals(list.getCount(), list.getAdapter().getCount());
        settle();
        assertEquals(10, list.getAdapter().getCount());
    }

    @Test
    public void historySubscribeOpensTheWalletAndItsSubscribeDialog() {
        loginDemo();
        nav(R.id.history);
        click(R.id.subscribe);
        assertTrue(AppState.currentScreen instanceof WalletHolder);
        AlertDialog dialog = alert();
        assertNotNull(dialog.findViewById(R.id.subscribe_select));
        // Three plans are offered while BLACK is open, and WalletTest shows two when it is closed.
        assertEquals(3, ((android.widget.Spinner) dialog.findViewById(R.id.subscribe_select)).getCount());
    }

    @Test
    public void serviceAndMemberItemsShowTheirPages() {
        loginDemo();
        nav(R.id.service);
        assertTrue(AppState.currentScreen instanceof WebPageHolder);
        // Both items load into the same WebView, so the second URL replaces the first.
        WebView web = AppState.currentScreen.view.findViewById(R.id.webView);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/CommonWCF/files/MIZPICK/service.html"));
        nav(R.id.member);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/CommonWCF/files/MIZPICK/membership.html"));
    }
}

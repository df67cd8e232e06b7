/*
 * Logs in as demo and checks the order of the screens in AppState.screens. It then taps each
 * bottom bar item and checks which screen class becomes current and is shown.
 */
package com.apps.mizpick;

import static org.junit.Assert.*;

import com.apps.mizpick.a.AppState;
import com.apps.mizpick.screen.HistoryPage;
import com.apps.mizpick.screen.JoinPage;
import com.apps.mizpick.screen.LoginPage;
import com.apps.mizpick.screen.TodayTipHolder;
import com.apps.mizpick.screen.WalletHolder;
import com.apps.mizpick.screen.WebPageHolder;

import org.junit.Test;

/** The app opens with its six screens, and the bottom bar switches them. */
public class AppTest extends AppTestBase {
    @Test
    public void opensWithItsScreensAndTheBottomBarSwitchesThem() {
        loginDemo();
        Class<?>[] screens = {LoginPage.class, JoinPage.class, TodayTipHolder.class, HistoryPage.class, WalletHolder.class, WebPageHolder.class};
        for (int i = 0; i < screens.length; i++) {
            assertEquals(screens[i], AppState.screens.get(i).getClass());
        }
        int[] items = {R.id.history, R.id.service, R.id.member, R.id.config, R.id.tip};
        // The service and member items both show a WebPageHolder, and config shows the
        // WalletHolder. Tip comes last, so the loop ends back on the screen login landed on.
        Class<?>[] shown = {HistoryPage.class, WebPageHolder.class, WebPageHolder.class, WalletHolder.class, TodayTipHolder.class};
        for (int i = 0; i < items.length; i++) {
            activity.findViewById(items[i]).performClick();
            settle();
            assertEquals(shown[i], AppState.currentScreen.getClass());
            assertTrue(AppState.currentScreen.view.isShown());
        }
        assertTrue(activity.findViewById(R.id.navigation).isShown());
    }
}

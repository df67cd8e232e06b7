package com.apps.mizpick;

import static org.junit.Assert.*;

import com.apps.mizpick.a.AppState;
import com.apps.mizpick.screen.LoginPage;
import com.apps.mizpick.screen.TodayTipHolder;

import org.junit.Test;

public class SmokeTest extends AppTestBase {
    @Test
    public void startsAndLogsIn() {
        firstStart();
        assertTrue(AppState.currentScreen instanceof LoginPage);
        login("demo", "demo1234");
        assertTrue(AppState.currentScreen instanceof TodayTipHolder);
        System.out.println("MSG " + message());
    }
}

/*
 * Drives the config (wallet) screen as demo, as coach or as a new user. It covers the balance and
 * profile shown, the push switch, subscribing, charging, withdrawing, changing the password,
 * sending a question, the history lists and the supporters page. Amounts show in USD unless the
 * default locale is Korea; then they show in KRW and the bank options appear, which is why some
 * tests start through startInKorea. Dialog fields are reached through the dialog's content view,
 * since the single-id helpers search only the current screen.
 */
package com.apps.mizpick;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;

import com.apps.mizpick.a.AppState;
import com.apps.mizpick.screen.TodayTipHolder;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Locale;

/** Jobs 7 to 14: the wallet and settings screen and its dialogs. */
public class WalletTest extends AppTestBase {
    @After
    public void restoreLocale() {
        // Locale.setDefault changes the whole JVM, so it is put back to US after each test.
        // Otherwise later tests would see KRW amounts.
        Locale.setDefault(Locale.US);
    }

    /** A phone in Korea, with its number: amounts in KRW and the bank transfer options. */
    private void loginDemoInKorea() {
        startInKorea();
        login("demo", "demo1234");
        nav(R.id.config);
    }

    private void startInKorea() {
        // The locale is set before the activity is built so the app sees Korea from its start.
        Locale.setDefault(Locale.KOREA);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The number is set before the permissions are answered. The check below shows the app
        // turns +82-10-1234-5678 into 01012345678, with the country code replaced by 0 and the
        // dashes dropped.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setLine1Number("+82-10-1234-5678");
        Robolectric.buildService(FCMInstanceIdService.class).create().startCommand(0, 1);
        answerPermissions(true);
        assertEquals("01012345678", AppState.phoneNumber);
    }

    private AlertDialog open(int button) {
        // Clicks a button on the current screen and returns the dialog it opens.
        click(button);
        return alert();
    }

    /** Subscribes to the plan at position with a supporter code, and confirms. */
    private void subscribe(int position, String code) {
        AlertDialog dialog = open(R.id.subscribe);
        ((Spinner) dialog.findViewById(R.id.subscribe_select)).setSelection(position);
        // The dialog's own subscribe button has the same id as the screen's button, so it is found
        // through the dialog's content view.
        type(dialog.findViewById(android.R.id.content), R.id.supp_code, code);
        click(dialog.findViewById(android.R.id.content), R.id.subscribe);
    }

    @Test
    public void walletShowsTheUsersStateAndKeepsThePushSwitch() {
        loginDemo();
        nav(R.id.config);
        // Under the default US locale, demo starts with 200 USD and code DEMO01. demo holds one
        // GREEN level with no end date and no second subscription.
        assertEquals("200 USD", text(R.id.cash));
        assertEquals("DEMO01", text(R.id.p_code));
        assertEquals("demo", text(R.id.usr_id));
        assertEquals("GREEN", text(R.id.subscribe_1_level));
        assertEquals(View.GONE, AppState.currentScreen.view.findViewById(R.id.subscribe_1_date).getVisibility());
        assertEquals(View.GONE, AppState.currentScreen.view.findViewById(R.id.subscribe_2_layout).getVisibility());
        assertEquals("GREEN", text(R.id.supp_level));

        Switch push = AppState.currentScreen.view.findViewById(R.id.push);
        assertTrue(push.isChecked());
        // The switch writes PUSH at once. Leaving and returning shows that the screen reloads the
        // setting from the preferences.
        push.performClick();
        assertEquals("N", PreferenceManager.getDefaultSharedPreferences(activity).getString("PUSH", ""));
        nav(R.id.tip);
        nav(R.id.config);
        assertFalse(push.isChecked());
    }

    @Test
    public void subscribingTakesThePriceAndShowsTheLevelAndTheTip() {
        loginDemo();
        nav(R.id.config);
        // Position 0 is RED for one week at 30 USD. The question comes first, then a receipt
        // message, and 200 minus 30 leaves 170 USD.
        subscribe(0, "COACH1");
        assertEquals(string(R.string.message_subscribe_question), message());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(message().startsWith("RED 1 week 30 USD"));
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("170 USD", text(R.id.cash));

        // Position 2 with no code costs 50 USD, taking 170 to 120, and adds BLACK as the second
        // level. The first level becomes RED, with its end date shown after "~ ".
        subscribe(2, "");
        press(DialogInterface.BUTTON_NEGATIVE);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("120 USD", text(R.id.cash));
        nav(R.id.tip);
        nav(R.id.config);
        assertEquals("RED", text(R.id.subscribe_1_level));
        assertTrue(text(R.id.subscribe_1_date).startsWith("~ 20"));
        assertEquals("BLACK", text(R.id.subscribe_2_level));

        nav(R.id.tip);
        View redReady = ((android.view.ViewGroup) AppState.currentScreen.view.findViewById(R.id.red_frame)).getChildAt(0);
        // With RED bought, the red tip now opens.
        click(redReady, R.id.go_view);
        assertEquals(View.VISIBLE, ((android.view.ViewGroup) AppState.currentScreen.view.findViewById(R.id.red_frame)).getChildAt(1).getVisibility());
    }

    @Test
    public void subscribeChecksTheCodeAndTheBalance() throws Exception {
        // With BLACK closed, the coach is offered two plans instead of three.
        backend.set("BLACK_OPEN_YN", "N");
        firstStart();
        login("coach", "coach1234");
        nav(R.id.config);
        AlertDialog dialog = open(R.id.subscribe);
        assertEquals(2, ((Spinner) dialog.findViewById(R.id.subscribe_select)).getCount());
        // Cancelling this first dialog leaves the screen ready for subscribe to open a new one.
        dialog.cancel();
        // The code checks run in this order: ABC is refused by the app's own check, and COACH1 is
        // refused for the coach. ZZZZZZ passes both, and after confirming, the backend reports it
        // unknown.
        subscribe(0, "ABC");
        assertEquals(string(R.string.message_missing_supp_code), message());
        subscribe(0, "COACH1");
        assertEquals(string(R.string.message_dont_my_pcode), message());
        subscribe(0, "ZZZZZZ");
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(string(R.string.message_not_exists_supp_code), message());
        // Plan 1 costs more than the coach's balance.
        subscribe(1, "");
        assertEquals(string(R.string.message_over_subscribe_money), message());
    }

    @Test
    public void bankChargeChecksTheFormThenShowsThePendingCharge() {
        loginDemoInKorea();
        // In Korea demo's balance shows as 200,000 KRW, with grouping commas.
        assertEquals("200,000 KRW", text(R.id.cash));
        AlertDialog dialog = open(R.id.charge);
        View layout = dialog.findViewById(android.R.id.content);
        // The charge dialog is one layout whose sections show in turn. A method must be picked
        // before next shows the bank form.
        click(layout, R.id.next);
        assertEquals(string(R.string.message_missing_charge_method), message());
        click(layout, R.id.bank);
        click(layout, R.id.next);
        assertEquals(View.VISIBLE, layout.findViewById(R.id.bank_charge).getVisibility());
        click(layout, R.id.req_bank);
        assertEquals(string(R.string.message_missing_bank_name), message());
        ((Spinner) layout.findViewById(R.id.bank_name)).setSelection(2);
        // Spinner position 2 satisfies the bank name check. The form then asks for the owner, the
        // account number and an amount, in that order.
        click(layout, R.id.req_bank);
        assertEquals(string(R.string.message_missing_bank_owner), message());
        type(layout, R.id.bank_owner, "Demo Lee");
        click(layout, R.id.req_bank);
        assertEquals(string(R.string.message_missing_bank_account_no), message());
        type(layout, R.id.bank_account_no, "110-222-333444");
        // 9999 is below what the form accepts, and 50000 passes.
        type(layout, R.id.bank_money, "9999");
        click(layout, R.id.req_bank);
        assertEquals(string(R.string.message_missing_bank_money), message());
        type(layout, R.id.bank_money, "50000");
        click(layout, R.id.req_bank);
        // The first account number is refused with message_same_bank_info, and a different one
        // passes.
        assertEquals(string(R.string.message_same_bank_info), message());
        type(layout, R.id.bank_account_no, "555-666");
        click(layout, R.id.req_bank);
        assertEquals(string(R.string.message_question_charge), message());
        // Confirming shows the finish section with the bank and account to pay into and the
        // amount, 50,000 KRW.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(View.VISIBLE, layout.findViewById(R.id.bank_charge_finish).getVisibility());
        assertEquals("KB Kookmin", text(layout, R.id.bank_finish_bank_name));
        assertEquals("100-200-300400", text(layout, R.id.bank_finish_bank_account_no));
        assertEquals("50,000 KRW", text(layout, R.id.bank_finish_money));
        click(layout, R.id.bank_finish);

        nav(R.id.tip);
        nav(R.id.config);
        // A pending charge shows again as soon as bank is picked, with the same amount.
        layout = open(R.id.charge).findViewById(android.R.id.content);
        click(layout, R.id.bank);
        click(layout, R.id.next);
        assertEquals(View.VISIBLE, layout.findViewById(R.id.bank_charge_finish).getVisibility());
        assertEquals("50,000 KRW", text(layout, R.id.bank_finish_money));
    }

    @Test
    public void chargeAbroadShowsTheMethodAndItsRequestForm() {
        loginDemo();
        nav(R.id.config);
        View layout = open(R.id.charge).findViewById(android.R.id.content);
        // Outside Korea the bank option is hidden, and a transfer service opens the internet
        // charge form with its title and image.
        assertEquals(View.GONE, layout.findViewById(R.id.bank).getVisibility());
        click(layout, R.id.moneygram);
        click(layout, R.id.next);
        assertEquals(View.VISIBLE, layout.findViewById(R.id.internet_charge).getVisibility());
        assertEquals("MoneyGram", text(layout, R.id.internet_title));
        assertNotNull(((ImageView) layout.findViewById(R.id.image)).getDrawable());
        click(layout, R.id.req);
        // The request dialog fills its email field with the user ID.
        assertEquals("demo", text(alert().findViewById(android.R.id.content), R.id.email));
    }

    @Test
    public void withdrawChecksTheAmountThenKeepsATenthBack() {
        loginDemoInKorea();
        // Subscribing to RED for a week costs 30,000 KRW here, taking 200,000 to 170,000.
        subscribe(0, "");
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(message().startsWith("RED 1 week 30,000 KRW"));
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("170,000 KRW", text(R.id.cash));
        View layout = open(R.id.out_cash).findViewById(android.R.id.content);
        click(layout, R.id.next);
        assertEquals(string(R.string.message_missing_withdraw_method), message());
        click(layout, R.id.bank);
        click(layout, R.id.next);
        click(layout, R.id.next_withdraw);
        assertEquals(string(R.string.message_missing_withdraw_money), message());
        // 170001 is one more than the balance of 170,000 and is refused, and 9000 is below the
        // accepted amount. 50000 is accepted and copied into the bank form as 50,000.
        type(layout, R.id.req_money, "170001");
        click(layout, R.id.next_withdraw);
        assertEquals(string(R.string.message_missing_over_money), message());
        type(layout, R.id.req_money, "9000");
        click(layout, R.id.next_withdraw);
        assertEquals(string(R.string.message_missing_bank_money), message());
        type(layout, R.id.req_money, "50000");
        click(layout, R.id.next_withdraw);
        assertEquals("50,000", text(layout, R.id.bank_money));
        click(layout, R.id.req_bank);
        assertEquals(string(R.string.message_missing_bank_name), message());
        ((Spinner) layout.findViewById(R.id.bank_name)).setSelection(1);
        type(layout, R.id.bank_owner, "Demo Lee");
        type(layout, R.id.bank_account_no, "555-666");
        click(layout, R.id.req_bank);
        assertEquals(string(R.string.message_question_withdraw), message());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(View.VISIBLE, layout.findViewById(R.id.bank_withdraw_finish).getVisibility());
        // A tenth is kept back, so 50,000 less 5,000 pays out 45,000 KRW. The balance still drops
        // by the full 50,000, to 120,000.
        assertEquals("45,000 KRW", text(layout, R.id.bank_finish_money));
        click(layout, R.id.bank_finish);
        nav(R.id.tip);
        nav(R.id.config);
        assertEquals("120,000 KRW", text(R.id.cash));
    }

    @Test
    public void withdrawNeedsABalance() {
        // A user who has just joined has no balance.
        startInKorea();
        click(R.id.login_join);
        click(R.id.agree);
        type(R.id.usr_id, "newbie");
        type(R.id.pwd1, "pass1");
        type(R.id.pwd2, "pass1");
        click(R.id.join_finish);
        nav(R.id.config);
        View layout = open(R.id.out_cash).findViewById(android.R.id.content);
        // The transfer service shows the internet withdraw form, which is then closed.
        click(layout, R.id.westunion);
        click(layout, R.id.next);
        assertEquals(View.VISIBLE, layout.findViewById(R.id.internet_withdraw).getVisibility());
        assertEquals("Western Union", text(layout, R.id.internet_title));
        click(layout, R.id.close_internet);

        layout = open(R.id.out_cash).findViewById(android.R.id.content);
        click(layout, R.id.bank);
        click(layout, R.id.next);
        type(layout, R.id.req_money, "10000");
        // With no balance, 10,000 is refused with message_missing_able_money.
        click(layout, R.id.next_withdraw);
        assertEquals(string(R.string.message_missing_able_money), message());
    }

    @Test
    public void changePasswordChecksItsFieldsThenTheNewOneLogsIn() {
        loginDemo();
        nav(R.id.config);
        AlertDialog dialog = open(R.id.chg_pwd);
        View layout = dialog.findViewById(android.R.id.content);
        // The checks run in this order: current password, new password, its repeat, that the two
        // new ones match, that the new one differs from the current one. Last comes the backend's
        // check of the current password.
        click(layout, R.id.yes);
        assertEquals(string(R.string.message_missing_pwd), message());
        type(layout, R.id.pwd, "demo1234");
        click(layout, R.id.yes);
        assertEquals(string(R.string.message_missing_pwd1), message());
        type(layout, R.id.pwd1, "next5678");
        click(layout, R.id.yes);
        assertEquals(string(R.string.message_missing_pwd2), message());
        type(layout, R.id.pwd2, "other");
        click(layout, R.id.yes);
        assertEquals(string(R.string.message_different_pwd), message());
        type(layout, R.id.pwd1, "demo1234");
        type(layout, R.id.pwd2, "demo1234");
        click(layout, R.id.yes);
        assertEquals(string(R.string.message_same_password), message());
        type(layout, R.id.pwd, "wrong");
        type(layout, R.id.pwd1, "next5678");
        type(layout, R.id.pwd2, "next5678");
        click(layout, R.id.yes);
        assertEquals("The current password is wrong.", message());
        type(layout, R.id.pwd, "demo1234");
        click(layout, R.id.yes);
        // Success closes the dialog.
        assertFalse(dialog.isShowing());

        // Logging out and back in shows that the old password now fails and the new one works.
        click(R.id.logout);
        press(DialogInterface.BUTTON_NEGATIVE);
        login("demo", "demo1234");
        assertEquals(string(R.string.message_login_fail), message());
        login("demo", "next5678");
        assertTrue(AppState.currentScreen instanceof TodayTipHolder);
    }

    @Test
    public void questionChecksItsFieldsThenReachesTheBackend() throws Exception {
        loginDemo();
        nav(R.id.config);
        AlertDialog dialog = open(R.id.qna);
        View layout = dialog.findViewById(android.R.id.content);
        click(layout, R.id.send);
        assertEquals(string(R.string.message_missing_req_name), message());
        type(layout, R.id.name, "Demo Lee");
        // The email field is cleared first, so the empty-email check is reached whatever the form
        // put there.
        type(layout, R.id.email, "");
        click(layout, R.id.send);
        assertEquals(string(R.string.message_missing_req_email), message());
        type(layout, R.id.email, "demo@example.com");
        click(layout, R.id.send);
        assertEquals(string(R.string.message_missing_req_contents), message());
        type(layout, R.id.contents, "When is the next BLACK tip?");
        click(layout, R.id.send);
        // The finish message shows, the dialog closes, and the backend holds exactly one question,
        // with the text as REQ_CONTENTS.
        assertEquals(string(R.string.message_missing_req_finish), message());
        assertFalse(dialog.isShowing());
        assertEquals(1, backend.questions().size());
        assertEquals("When is the next BLACK tip?", backend.questions().get(0).getString("REQ_CONTENTS"));
    }

    @Test
    public void myHistoryShowsUsageAndTheSupportersRewards() {
        loginDemo();
        nav(R.id.config);
        // demo subscribes to RED with the code COACH1, which the coach's rewards below are tied
        // to.
        subscribe(0, "COACH1");
        press(DialogInterface.BUTTON_NEGATIVE);
        press(DialogInterface.BUTTON_NEGATIVE);
        View layout = open(R.id.search).findViewById(android.R.id.content);
        ListView usage = layout.findViewById(R.id.usage_list);
        // demo's usage list holds that one purchase, and demo's rewards list is empty.
        assertEquals(1, usage.getAdapter().getCount());
        assertEquals("RED 1 week 30 USD", text(usage.getAdapter().getView(0, null, usage), R.id.contents));
        assertEquals(0, ((ListView) layout.findViewById(R.id.active_list)).getAdapter().getCount());
        click(layout, R.id.close);

        click(R.id.logout);
        press(DialogInterface.BUTTON_NEGATIVE);
        login("coach", "coach1234");
        nav(R.id.config);
        layout = open(R.id.search).findViewById(android.R.id.content);
        // The coach's rewards section lists demo's RED subscription of 30,000 with a reward of
        // 3,000, a tenth of it.
        click(layout, R.id.active_button);
        assertEquals(View.VISIBLE, layout.findViewById(R.id.active).getVisibility());
        ListView rewards = layout.findViewById(R.id.active_list);
        View row = rewards.getAdapter().getView(0, null, rewards);
        assertEquals("demo", text(row, R.id.usr_id));
        assertEquals("30,000", text(row, R.id.subscribe_money));
        assertEquals("RED", text(row, R.id.level));
        assertEquals("3,000", text(row, R.id.reward_money));
    }

    @Test
    public void supportersPageOpensItsLinkAndBackReturns() {
        loginDemo();
        nav(R.id.config);
        click(R.id.supporters);
        // Supporters switches the screen from page1 to page2, and its link opens through an
        // ACTION_VIEW intent.
        assertEquals(View.VISIBLE, AppState.currentScreen.view.findViewById(R.id.page2).getVisibility());
        click(R.id.about_supporters);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getDataString().endsWith("/CommonWCF/files/MIZPICK/supporters.html"));
        // Back here only returns from page2 to page1, and the wallet screen stays current.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, AppState.currentScreen.view.findViewById(R.id.page1).getVisibility());
        assertEquals(View.INVISIBLE, AppState.currentScreen.view.findViewById(R.id.page2).getVisibility());
    }
}

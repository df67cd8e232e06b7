/*
 * Runs the wallet and settings screen. The constructor binds views and click handlers once. Each
 * call to show with showing true reloads the push switch and starts a ConfigTask, which fetches
 * one config row and fills the shared fields for prices, bank details, cash and pending amounts.
 * The charge, withdraw, subscribe, password, inquiry and history dialogs read those fields, so
 * they hold server values only after a ConfigTask has finished. Each dialog inflates one layout
 * and moves between panels by toggling visibility, sending JSON requests through ServerRequest.
 * When AppState.isKorean is false, server amounts are divided by 1000 for display and subscription
 * prices are multiplied back.
 */
package com.apps.mizpick.screen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.apps.mizpick.R;
import com.apps.mizpick.a.AppState;
import com.apps.mizpick.a.AppUtils;
import com.apps.mizpick.a.ImageLoadTask;
import com.apps.mizpick.a.ScreenView;
import com.apps.mizpick.a.ServerRequest;
import com.apps.mizpick.a.ServerResult;

import java.text.NumberFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen-level lookups go through the view field inherited from ScreenView, while dialog lookups
 * go through each inflated layout. The fields below are shared by the constructor, ConfigTask and
 * the dialog builders. A dialog opened before any ConfigTask has completed therefore sees the Java
 * defaults: zero for the prices and the balance, null for the image and bank strings.
 */
public class WalletHolder extends ScreenView {


    /**
     * cashText shows the formatted balance with the currency unit, and its text is copied verbatim
     * into the withdraw and subscribe dialogs. pCodeText holds P_CODE, which showSubscribe
     * compares with an entered supporter code.
     */
    private TextView cashText, pCodeText;
    /**
     * subscribe1Layout and subscribe2Layout are the two subscription badges. show() hides both,
     * and applyConfig makes one or both visible again depending on the RED and BLACK subscription
     * flags.
     */
    private LinearLayout supporterLayout, subscribe1Layout, subscribe2Layout;
    private LinearLayout supportLevelLayout;
    private TextView subscribe1LevelText, subscribe2LevelText;
    private TextView subscribe1DateText, subscribe2DateText;
    /**
     * Backing list for subscribeAdapter, rebuilt by applyConfig with two or three plan labels.
     * showSubscribe maps spinner positions 0, 1 and 2 to the plans, so the order in which
     * applyConfig adds them must stay the same.
     */
    private ArrayList<String> subscribeItems;
    private ArrayAdapter<String> subscribeAdapter;
    private Switch pushSwitch;


    public WalletHolder(View rootView) {
        super(rootView);
        // Any exception while binding is caught here and reported with a CONFIG prefix. Fields
        // that were not yet assigned stay null, and later calls such as show() would then fail on
        // them.
        try {

            cashText = view.findViewById(R.id.cash);
            pCodeText = view.findViewById(R.id.p_code);
            supporterLayout = view.findViewById(R.id.about_supporters);
            subscribe1Layout = view.findViewById(R.id.subscribe_1_layout);
            subscribe2Layout = view.findViewById(R.id.subscribe_2_layout);
            supportLevelLayout = view.findViewById(R.id.supp_level_layout);
            subscribe1LevelText = view.findViewById(R.id.subscribe_1_level);
            subscribe2LevelText = view.findViewById(R.id.subscribe_2_level);
            subscribe1DateText = view.findViewById(R.id.subscribe_1_date);
            subscribe2DateText = view.findViewById(R.id.subscribe_2_date);
            // The tag of supporterLayout is filled with SUPP_URL by applyConfig, so the link this
            // opens depends on a config load having completed first.
            supporterLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = AppUtils.toText(v.getTag());
                    AppState.mainActivity.openLink(url, false);
                }
            });
            subscribeItems = new ArrayList<>();
            // ArrayAdapter keeps the supplied list, so the clear and add calls in applyConfig
            // followed by notifyDataSetChanged update every spinner that uses this adapter.
            subscribeAdapter = new ArrayAdapter<>(AppState.mainActivity, R.layout.item_subscribe, subscribeItems);


            pushSwitch = view.findViewById(R.id.push);
            // Stores the switch state under the PUSH key as Y or N. show() reads the key back and
            // treats anything other than N, including a missing value, as switched on. Because
            // show() calls setChecked, this listener can also run then and rewrite the stored
            // value.
            pushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences
                            (AppState.mainActivity.getApplicationContext());
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("PUSH", isChecked ? "Y" : "N");
                    editor.apply();
                    editor.commit();
                }
            });
            view.findViewById(R.id.logout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The confirmation dialog is posted to the main looper. Its yes label sits in
                    // the negative button slot and calls logout on the LoginPage instance returned
                    // by findPage. The cancel label sits in the positive slot and only dismisses.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(AppState.mainActivity)
                                    .setTitle(R.string.message)
                                    .setMessage(R.string.message_logout_question)
                                    .setNegativeButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ((LoginPage) AppState.mainActivity.findPage
                                                    (LoginPage.class)).logout();
                                        }
                                    })
                                    .setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    });
                }
            });

            view.findViewById(R.id.chg_pwd).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showChangePassword();
                }
            });
            view.findViewById(R.id.charge).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCharge();
                }
            });
            view.findViewById(R.id.out_cash).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showWithdraw();
                }
            });
            view.findViewById(R.id.subscribe).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSubscribe();
                }
            });
            view.findViewById(R.id.qna).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showRequest();
                }
            });
            view.findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMySearch();
                }
            });
            view.findViewById(R.id.supporters).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The supporters button swaps the two pages: page1 becomes invisible and page2
                    // visible. Nothing shown here swaps them back.
                    view.findViewById(R.id.page1).setVisibility(View.INVISIBLE);
                    view.findViewById(R.id.page2).setVisibility(View.VISIBLE);
                }
            });
            // Sets the starting state so page1 is visible whenever the holder is constructed.
            view.findViewById(R.id.page1).setVisibility(View.VISIBLE);
            view.findViewById(R.id.page2).setVisibility(View.INVISIBLE);
        } catch (Exception ex) {
            AppUtils.showMessage("CONFIG : " + AppUtils.getErrorMessage(ex));
        }
    }


    /**
     * Returns an empty string on success and the error text on any failure, so the caller checks
     * emptiness instead of catching. A non-empty suppCode is first checked with CheckSuppCode and
     * must return at least one row in Table. subscribeMoney is expected in server units, already
     * multiplied by the caller.
     */
    private String subscribe(final String suppCode, final int subscribeMoney, final String subscribeType, final String subscribeTypeStr) {
        String result = "";
        try {
            if (!AppUtils.isEmpty(suppCode)) {
                JSONObject checkRequest = AppUtils.createGetRequest("CheckSuppCode");
                AppUtils.addInParam(checkRequest, "SUPP_CODE", "NVarChar", suppCode);
                ServerResult serverResult = ServerRequest.request(checkRequest);
                if (serverResult.failed)
                    throw new Exception(serverResult.message);
                JSONObject resultObject = new JSONObject(serverResult.message);
                JSONArray resultArray = resultObject.getJSONArray("Table");
                if (resultArray.length() < 1)
                    throw new Exception(AppState.mainActivity.getString(R.string.message_not_exists_supp_code));
            }
            // SaveSubscribeForApp returns the new balance in the RESULT output parameter, declared
            // with a size of 20. A value that does not parse becomes 0 through parseIntOr.
            JSONObject requestObject = AppUtils.createSetRequest("SaveSubscribeForApp");
            AppUtils.addInParam(requestObject, "USR_ID", "NVarChar", AppState.userId);
            AppUtils.addInParam(requestObject, "SUBSCRIBE_TYPE", "NVarChar", subscribeType);
            AppUtils.addInParam(requestObject, "SUBSCRIBE_TYPE_STR", "NVarChar", subscribeTypeStr);
            AppUtils.addInParam(requestObject, "SUBSCRIBE_MONEY", "Int", subscribeMoney);
            AppUtils.addInParam(requestObject, "SUPP_CODE", "NVarChar", suppCode);
            AppUtils.addOutParam(requestObject, "RESULT", "NVarChar", 20);
            ServerResult serverResult = ServerRequest.request(requestObject);
            if (serverResult.failed)
                throw new Exception(serverResult.message);
            JSONObject resultObject = new JSONObject(serverResult.message);
            int changeCash = AppUtils.parseIntOr(resultObject.getString("RESULT"), 0);
            // Converts the returned balance for display. For example, a RESULT of 45000 shows as
            // 45 when isKorean is false and as 45000 otherwise. setCash also updates cashText.
            setCash(!AppState.isKorean ? (changeCash / 1000) : changeCash);
        } catch (Exception ex) {
            result = AppUtils.getErrorMessage(ex);
        }
        return result;
    }

    /**
     * cashBalance is kept in display units, meaning already divided by 1000 when isKorean is
     * false. chargePending and withdrawPending, when above zero, make the bank branch of the
     * charge or withdraw dialog jump straight to its finish panel.
     */
    private int cashBalance;
    private int chargePending;
    private int withdrawPending;

    /**
     * The one place where cashBalance and cashText change together. showWithdraw and showSubscribe
     * copy cashText as a display string rather than the number.
     */
    private void setCash(int cash) {
        cashBalance = cash;
        cashText.setText(AppUtils.formatNumber(cashBalance) + " " + AppState.currencyUnit);
    }

    /**
     * Filled by applyConfig. The image names are appended to AppState.filesUrl for the three
     * internet panels. bankName, bankOwner and bankAccountNo are shown on the bank charge finish
     * panel. The userBank fields hold the user's registered account; a non-empty userBankName
     * locks the bank inputs. A non-empty suppCode locks the supporter code field.
     */
    private String westUnionImage, moneyGramImage, payPalImage;
    private int red1WeekPrice, red4WeekPrice, blackPrice;
    private int payBackBonus;
    private String bankName, bankOwner, bankAccountNo;
    private String userBankName, userBankOwner, userBankAccountNo;
    private String suppCode;

    /**
     * Switches the charge dialog to the bank input panel. The bank spinner is preselected with the
     * registered bank when there is one. Position 0 of the spinner counts as no selection in the
     * request handler.
     */
    private void showBankCharge(final AlertDialog dialog, final View layout) {
        layout.findViewById(R.id.internet_charge).setVisibility(View.INVISIBLE);
        layout.findViewById(R.id.select_charge).setVisibility(View.INVISIBLE);
        layout.findViewById(R.id.bank_charge).setVisibility(View.VISIBLE);
        layout.findViewById(R.id.bank_charge_finish).setVisibility(View.INVISIBLE);

        ((TextView) layout.findViewById(R.id.unit)).setText(AppState.currencyUnit);
        layout.findViewById(R.id.close_bank).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        final Spinner bankName = layout.findViewById(R.id.bank_name);
        ArrayAdapter bankListAdapter = ArrayAdapter.createFromResource(AppState.mainActivity, R.array.bank_list, R.layout.item_bank);
        bankListAdapter.setDropDownViewResource(R.layout.item_bank);
        bankName.setAdapter(bankListAdapter);
        if (!AppUtils.isEmpty(userBankName))
            bankName.setSelection(bankListAdapter.getPosition(userBankName));


        final EditText bankOwner = layout.findViewById(R.id.bank_owner);
        final EditText bankAccountNo = layout.findViewById(R.id.bank_account_no);

        // The bank message stays visible unless both the registered owner and the registered
        // account number are present.
        layout.findViewById(R.id.bank_msg).setVisibility(
                !AppUtils.isEmpty(userBankOwner) && !AppUtils.isEmpty(userBankAccountNo) ? View.GONE : View.VISIBLE);
        // All three bank inputs are editable only while no bank name is registered. Owner and
        // account number copy the spinner's enabled state, so the three always match.
        bankName.setEnabled(AppUtils.isEmpty(userBankName));
        bankOwner.setEnabled(bankName.isEnabled());
        bankOwner.setText(userBankOwner);
        bankAccountNo.setEnabled(bankName.isEnabled());
        bankAccountNo.setText(userBankAccountNo);

        // Validation runs in a fixed order: bank, owner, account number, amount. At the first
        // failure, focus moves to the offending field and an exception is thrown with the message.
        // The outer catch shows that message, and the dialog stays on this panel.
        layout.findViewById(R.id.req_bank).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    AppUtils.hideKeyboard();
                    EditText chargeMoney = layout.findViewById(R.id.bank_money);
                    final String bankNameText = AppUtils.toText(bankName.getSelectedItem());
                    if (bankName.getSelectedItemPosition() < 1) {
                        bankName.requestFocus();
                        throw new Exception(AppState.mainActivity.getString(R.string.message_missing_bank_name));
                    }
                    final String bankOwnerText = AppUtils.toText(bankOwner.getText());
                    if (AppUtils.isEmpty(bankOwnerText)) {
                        bankOwner.requestFocus();
                        throw new Exception(AppState.mainActivity.getString(R.string.message_missing_bank_owner));
                    }

                    final String bankAccountNoText = AppUtils.toText(bankAccountNo.getText());
                    if (AppUtils.isEmpty(bankAccountNoText)) {
                        bankAccountNo.requestFocus();
                        throw new Exception(AppState.mainActivity.getString(R.string.message_missing_bank_account_no));
                    }

                    // Empty or non-numeric input becomes 0. For non-Korean users the value is
                    // divided by 1000 before the minimum check. For a Korean user, 9000 is
                    // rejected and 10000 passes.
                    int chargeMoneyInt = AppUtils.parseIntOr(chargeMoney.getText(), 0);
                    if (!AppState.isKorean)
                        chargeMoneyInt /= 1000;
                    if (chargeMoneyInt < 10000) {
                        chargeMoney.requestFocus();
                        throw new Exception(AppState.mainActivity.getString(R.string.message_missing_bank_money));
                    }


                    /* Duplicate accounts are only checked while no account is registered yet */
                    if (bankAccountNo.isEnabled()) {
                        // checkSameBankInfo returns one row whose CNT counts existing
                        // registrations of this bank and account number. Any count above zero
                        // aborts the charge request.
                        JSONObject checkRequest = AppUtils.createGetRequest("checkSameBankInfo");
                        AppUtils.addInParam(checkRequest, "BANK_NAME", "NVarChar", bankNameText);
                        AppUtils.addInParam(checkRequest, "BANK_ACCOUNT_NO", "NVarChar", bankAccountNoText);
                        ServerResult serverResult = ServerRequest.request(checkRequest);
                        if (serverResult.failed)
                            throw new Exception(serverResult.message);
                        JSONObject resultObject = new JSONObject(serverResult.message);
                        JSONArray resultArray = resultObject.getJSONArray("Table");
                        if (resultArray.getJSONObject(0).getInt("CNT") > 0)
                            throw new Exception(AppState.mainActivity.getString(R.string.message_same_bank_info));
                    }

                    // A final copy is needed because the anonymous listener below can only capture
                    // effectively final locals, and chargeMoneyInt is reassigned above.
                    final int finalChargeMoneyInt = chargeMoneyInt;
                    // The confirmation is posted to the main looper. Its yes button, in the
                    // negative slot, sends SaveBankMoneyForApp with REQ_TYPE C. Server failures
                    // are shown as messages, and the input panel stays open.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(AppState.mainActivity)
                                    .setTitle(R.string.message)
                                    .setMessage(R.string.message_question_charge)
                                    .setNegativeButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface confirmDialog, int which) {
                                            try {
                                                JSONObject requestObject = AppUtils.createSetRequest("SaveBankMoneyForApp");
                                                AppUtils.addInParam(requestObject, "USR_ID", "NVarChar", AppState.userId);
                                                AppUtils.addInParam(requestObject, "REQ_TYPE", "NVarChar", "C");
                                                AppUtils.addInParam(requestObject, "BANK_NAME", "NVarChar", bankNameText);
                                                AppUtils.addInParam(requestObject, "BANK_OWNER", "NVarChar", bankOwnerText);
                                                AppUtils.addInParam(requestObject, "BANK_ACCOUNT_NO", "NVarChar", bankAccountNoText);
                                                AppUtils.addInParam(requestObject, "BANK_MONEY", "Int", finalChargeMoneyInt);
                                                ServerResult serverResult = ServerRequest.request(requestObject);
                                                if (serverResult.failed)
                                                    throw new Exception(serverResult.message);
                                                // Recording the requested amount makes the next bank
                                                // choice in showCharge skip the input panel and open
                                                // the finish panel directly, until a later config
                                                // load resets chargePending.
                                                chargePending = finalChargeMoneyInt;
                                                showBankChargeFinish(dialog, layout);
                                            } catch (Exception ex) {
                                                AppUtils.showMessage(AppUtils.getErrorMessage(ex));
                                            }
                                        }
                                    })
                                    .setPositiveButton(android.R.string.cancel, null)
                                    .show();
                        }
                    });
                } catch (Exception ex) {
                    AppUtils.showMessage(AppUtils.getErrorMessage(ex));
                }
            }
        });
    }

    /**
     * money is the amount already accepted by showBankWithdrawInput and written to its bank_money
     * field. This method only hides the input panel, shows the bank account panel and wires its
     * buttons.
     */
    private void showBankWithdraw(final AlertDialog dialog, final View layout, final int money) {
        layout.findViewById(R.id.select_withdraw).setVisibility(View.INVISIBLE);
        layout.findViewById(R.id.internet_withdraw).setVisibility(View.INVISIBLE);
        layout.findViewById(R.id.bank_withdraw_input).setVisibility(View.INVISIBLE);
        layout.findViewById(R.id.bank_withdraw).setVisibility(View.VISIBLE);
        layout.findViewById(R.id.bank_withdraw_finish).setVisibility(View.INVISIBLE);

        ((TextView) layout.findViewById(R.id.unit)).setText(AppState.currencyUnit);
        final Spinner spinner = layout.findViewById(R.id.bank_name);
        ArrayAdapter bankListAdapter = ArrayAdapter.createFromResource(AppState.mainActivity, R.array.bank_list, R.layout.item_bank);
        bankListAdapter.setDropDownViewResource(R.layout.item_bank);
        spinner.setAdapter(bankListAdapter);
        if (!AppUtils.isEmpty(userBankName))
            spinner.setSelection(bankListAdapter.getPosition(userBankName));
        layout.findViewById(R.id.cancel_bank).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        final EditText bankOwner = layout.findViewById(R.id.bank_owner);
        final EditText bankAccountNo = layout.findViewById(R.id.bank_account_no);
        TextView bankMsg = layout.findViewById(R.id.bank_msg);
        // The message text depends on whether both a registered owner and a registered account
        // number exist. The inputs below are locked under the same registered-bank rule as in the
        // charge flow.
        bankMsg.setText(!AppUtils.isEmpty(userBankOwner) && !AppUtils.isEmpty(userBankAccountNo) ?
                R.string.message_one_time_reg_account_after : R.string.message_one_time_reg_account_first);

        spinner.setEnabled(AppUtils.isEmpty(userBankName));
        bankOwner.setEnabled(spinner.isEnabled());
        bankOwner.setText(userBankOwner);
        bankAccountNo.setEnabled(spinner.isEnabled());
        bankAccountNo.setText(userBankAccountNo);


        // Performs the same bank, owner and account checks as the charge panel, without the amount
        // check, which showBankWithdrawInput has already done. Failures focus the field and are
        // shown by the outer catch.
        layout.findViewById(R.id.req_bank).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    AppUtils.hideKeyboard();
                    final String bankNameText = AppUtils.toText(spinner.getSelectedItem());
                    if (spinner.getSelectedItemPosition() < 1) {
                        spinner.requestFocus();
                        throw new Exception(AppState.mainActivity.getString(R.string.message_missing_bank_name));
                    }
                    final String bankOwnerText = AppUtils.toText(bankOwner.getText());
                    if (AppUtils.isEmpty(bankOwnerText)) {
                        bankOwner.requestFocus();
                        throw new Exception(AppState.mainActivity.getString(R.string.message_missing_bank_owner));
                    }

                    final String bankAccountNoText = AppUtils.toText(bankAccountNo.getText());
                    if (AppUtils.isEmpty(bankAccountNoText)) {
                        bankAccountNo.requestFocus();
                        throw new Exception(AppState.mainActivity.getString(R.string.message_missing_bank_account_no));
                    }

                    /* Duplicate accounts are only checked while no account is registered yet */
                    if (bankAccountNo.isEnabled()) {
                        // Same duplicate lookup as the charge flow: a CNT above zero in the first
                        // Table row rejects the request. It runs only while the inputs are
                        // editable.
                        JSONObject checkRequest = AppUtils.createGetRequest("checkSameBankInfo");
                        AppUtils.addInParam(checkRequest, "BANK_NAME", "NVarChar", bankNameText);
                        AppUtils.addInParam(checkRequest, "BANK_ACCOUNT_NO", "NVarChar", bankAccountNoText);
                        ServerResult serverResult = ServerRequest.request(checkRequest);
                        if (serverResult.failed)
                            throw new Exception(serverResult.message);
                        JSONObject resultObject = new JSONObject(serverResult.message);
                        JSONArray resultArray = resultObject.getJSONArray("Table");
                        if (resultArray.getJSONObject(0).getInt("CNT") > 0)
                            throw new Exception(AppState.mainActivity.getString(R.string.message_same_bank_info));
                    }

                    // The confirmation is posted to the main looper, and its yes button sends the
                    // withdrawal with REQ_TYPE W.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(AppState.mainActivity)
                                    .setTitle(R.string.message)
                                    .setMessage(R.string.message_question_withdraw)
                                    .setNegativeButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface confirmDialog, int which) {
                                            try {
                                                /* a tenth of the amount is kept back */
                                                int realMoney = money - (money / 10);
                                                JSONObject requestObject = AppUtils.createSetRequest("SaveBankMoneyForApp");
                                                AppUtils.addInParam(requestObject, "USR_ID", "NVarChar", AppState.userId);
                                                AppUtils.addInParam(requestObject, "REQ_TYPE", "NVarChar", "W");
                                                AppUtils.addInParam(requestObject, "BANK_NAME", "NVarChar", bankNameText);
                                                AppUtils.addInParam(requestObject, "BANK_OWNER", "NVarChar", bankOwnerText);
                                                AppUtils.addInParam(requestObject, "BANK_ACCOUNT_NO", "NVarChar", bankAccountNoText);
                                                // BANK_MONEY carries the full requested amount. Only
                                                // withdrawPending, which the finish panel displays,
                                                // uses realMoney.
                                                AppUtils.addInParam(requestObject, "BANK_MONEY", "Int", money);
                                                ServerResult serverResult = ServerRequest.request(requestObject);
                                                if (serverResult.failed)
                                                    throw new Exception(serverResult.message);
                                                // Setting withdrawPending makes the next bank choice
                                                // in showWithdraw open the finish panel directly.
                                                // cashBalance drops by the full amount. cashText is
                                                // not touched here and keeps its old text until the
                                                // next setCash call.
                                                withdrawPending = realMoney;
                                                cashBalance -= money;
                                                showBankWithdrawFinish(dialog, layout);
                                            } catch (Exception ex) {
                                                AppUtils.showMessage(AppUtils.getErrorMessage(ex));
                                            }
                                        }
                                    })
                                    .setPositiveButton(android.R.string.cancel, null)
                                    .show();
                        }
                    });

                } catch (Exception ex) {
                    AppUtils.showMessage(AppUtils.getErrorMessage(ex));
                }
            }
        });
    }

    /**
     * method selects the title and image. W picks the first, M the second, and any other value,
     * including null, falls through to the third. An empty image name clears the ImageView instead
     * of loading.
     */
    private void showInternetCharge(final AlertDialog dialog, final View layout, final String method) {
        layout.findViewById(R.id.internet_charge).setVisibility(View.VISIBLE);
        layout.findViewById(R.id.select_charge).setVisibility(View.INVISIBLE);
        layout.findViewById(R.id.bank_charge).setVisibility(View.INVISIBLE);
        layout.findViewById(R.id.bank_charge_finish).setVisibility(View.INVISIBLE);

        ((TextView) layout.findViewById(R.id.internet_title)).setText(
                AppUtils.isSameText(method, "W") ? R.string.config_westunion :
                        AppUtils.isSameText(method, "M") ? R.string.config_moneygram :
                                R.string.config_paypal);
        ImageView image = layout.findViewById(R.id.image);
        String imageName = AppUtils.isSameText(method, "W") ? westUnionImage :
                AppUtils.isSameText(method, "M") ? moneyGramImage : payPalImage;
        if (!AppUtils.isEmpty(imageName))
            ImageLoadTask.load(image, AppState.filesUrl + imageName, true, false);
        else
            image.setImageBitmap(null);
        // The request button closes this dialog before opening the inquiry dialog, so only one of
        // the two is shown at a time.
        layout.findViewById(R.id.req).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showRequest();
            }
        });
        layout.findViewById(R.id.close_internet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Fills the finish panel with the operator account values from the config and the pending
     * charge amount. NumberFormat uses the device's default locale for digit grouping, so 30000
     * appears with that locale's separators.
     */
    private void showBankChargeFinish(final AlertDialog dialog, final View layout) {
        layout.findViewById(R.id.bank_finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ((TextView) layout.findViewById(R.id.bank_finish_bank_name)).setText(bankName);
        ((TextView) layout.findViewById(R.id.bank_finish_bank_owner)).setText(bankOwner);
        ((TextView) layout.findViewById(R.id.bank_finish_bank_account_no)).setText(bankAccountNo);
        NumberFormat numberFormat = NumberFormat.getNumberInstance();
        ((TextView) layout.findViewById(R.id.bank_finish_money))
                .setText(numberFormat.format(chargePending) + " " + AppState.currencyUnit);

        // Hiding bank_charge is needed because this method is reached both from the confirmation,
        // where the input panel is showing, and directly from showCharge.
        layout.findViewById(R.id.bank_charge).setVisibility(View.INVISIBLE);
        layout.findViewById(R.id.bank_charge_finish).setVisibility(View.VISIBLE);
    }

    /**
     * Mirrors showInternetCharge on the withdraw layout, and hides all four other withdraw panels
     * first. The request button again routes the user to the inquiry dialog instead of sending a
     * withdrawal.
     */
    private void showInternetWithdraw(final AlertDialog dialog, final View layout, final String method) {
        layout.findViewById(R.id.select_withdraw).setVisibility(View.INVISIBLE);
        layout.findViewById(R.id.internet_withdraw).setVisibility(View.VISIBLE);
        layout.findViewById(R.id.bank_withdraw_input).setVisibility(View.INVISIBLE);
        layout.findViewById(R.id.bank_withdraw).setVisibility(View.INVISIBLE);
        layout.findViewById(R.id.bank_withdraw_finish).setVisibility(View.INVISIBLE);

        ((TextView) layout.findViewById(R.id.internet_title)).setText(
                AppUtils.isSameText(method, "W") ? R.string.config_westunion :
                        AppUtils.isSameText(method, "M") ? R.string.config_moneygram :
                                R.string.config_paypal);

        ImageView image = layout.findViewById(R.id.image);
        String imageName = AppUtils.isSameText(method, "W") ? westUnionImage :
                AppUtils.isSameText(method, "M") ? moneyGramImage : payPalImage;
        if (!AppUtils.isEmpty(imageName))
            ImageLoadTask.load(image, AppState.filesUrl + imageName, true, false);
        else
            image.setImageBitmap(null);

        layout.findViewById(R.id.req).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showRequest();
            }
        });
        layout.findViewById(R.id.close_internet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * The dialog is shown before its buttons are wired; the captured dialog reference lets the
     * handlers dismiss it.
     */
    private void showChangePassword() {
        final View layout = AppUtils.inflate(R.layout.dialog_change_pwd);
        AlertDialog.Builder builder = new AlertDialog.Builder(AppState.mainActivity);
        builder.setView(layout);
        final AlertDialog dialog = builder.show();
        layout.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    AppUtils.hideKeyboard();
                    EditText pwd = layout.findViewById(R.id.pwd);
                    EditText pwd1 = layout.findViewById(R.id.pwd1);
                    EditText pwd2 = layout.findViewById(R.id.pwd2);
                    String password = AppUtils.toText(pwd.getText());
                    String password1 = AppUtils.toText(pwd1.getText());
                    String password2 = AppUtils.toText(pwd2.getText());
                    // The checks run in order: current password present, new password present,
                    // confirmation present, new matches confirmation, new differs from current.
                    // The first failing check decides the message and focus, and the dialog stays
                    // open.
                    if (AppUtils.isEmpty(password)) {
                        pwd.requestFocus();
                        throw new Exception(AppState.mainActivity.getString(R.string.message_missing_pwd));
                    } else if (AppUtils.isEmpty(password1)) {
                        pwd1.requestFocus();
                        throw new Exception(AppState.mainActivity.getString(R.string.message_missing_pwd1));
                    } else if (AppUtils.isEmpty(password2)) {
                        pwd2.requestFocus();
                        throw new Exception(AppState.mainActivity.getString(R.string.message_missing_pwd2));
                    } else if (!AppUtils.isSameText(password1, password2)) {
                        pwd2.requestFocus();
                        throw new Exception(AppState.mainActivity.getString(R.string.message_different_pwd));
                    } else if (AppUtils.isSameText(password, password1)) {
                        pwd2.requestFocus();
                        throw new Exception(AppState.mainActivity.getString(R.string.message_same_password));
                    }

                    JSONObject requestObject = AppUtils.createSetRequest("ChangePasswordForApp");
                    AppUtils.addInParam(requestObject, "USR_ID", "NVarChar", AppState.userId);
                    AppUtils.addInParam(requestObject, "OLD_PWD", "NVarChar", password);
                    AppUtils.addInParam(requestObject, "NEW_PWD", "NVarChar", password1);
                    AppUtils.addOutParam(requestObject, "RUN_RESULT", "NVarChar", 1000);
                    ServerResult serverResult = ServerRequest.request(requestObject);
                    if (serverResult.failed)
                        throw new Exception(serverResult.message);

                    // A non-empty RUN_RESULT carries the server's rejection text and is thrown as
                    // the error. Only an empty RUN_RESULT closes the dialog.
                    JSONObject resultObject = new JSONObject(serverResult.message);
                    String logicResult = resultObject.getString("RUN_RESULT");
                    if (!AppUtils.isEmpty(logicResult))
                        throw new Exception(logicResult);
                    dialog.dismiss();
                } catch (Exception ex) {
                    AppUtils.showMessage(AppUtils.getErrorMessage(ex));
                }
            }
        });
        layout.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Shows the amount input panel of the withdraw dialog and fills both currency unit labels. The
     * next button validates the amount before moving to the bank account panel.
     */
    private void showBankWithdrawInput(final AlertDialog dialog, final View layout) {
        layout.findViewById(R.id.select_withdraw).setVisibility(View.INVISIBLE);
        layout.findViewById(R.id.internet_withdraw).setVisibility(View.INVISIBLE);
        layout.findViewById(R.id.bank_withdraw_input).setVisibility(View.VISIBLE);
        layout.findViewById(R.id.bank_withdraw).setVisibility(View.INVISIBLE);
        layout.findViewById(R.id.bank_withdraw_finish).setVisibility(View.INVISIBLE);

        ((TextView) layout.findViewById(R.id.able_money_unit)).setText(AppState.currencyUnit);
        ((TextView) layout.findViewById(R.id.req_money_unit)).setText(AppState.currencyUnit);

        layout.findViewById(R.id.close_bank).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        layout.findViewById(R.id.next_withdraw).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.hideKeyboard();
                EditText withdrawText = layout.findViewById(R.id.req_money);

                // Input that does not parse becomes 0. The checks then run in order: no balance,
                // no amount, amount above the balance, amount below 10000. With a balance of 8000
                // and a request of 8000, the first three pass and the minimum check rejects it.
                // With a balance of 50000 and a request of 20000, all checks pass.
                int withdraw = AppUtils.parseIntOr(withdrawText.getText(), 0);

                if (cashBalance < 1)
                    AppUtils.showMessageRes(R.string.message_missing_able_money);
                else if (withdraw < 1) {
                    withdrawText.requestFocus();
                    AppUtils.showMessageRes(R.string.message_missing_withdraw_money);
                } else if (cashBalance < withdraw)
                    AppUtils.showMessageRes(R.string.message_missing_over_money);
                else if (withdraw < 10000) {
                    withdrawText.requestFocus();
                    AppUtils.showMessage(AppState.mainActivity.getString(R.string.message_missing_bank_money));
                } else {
                    ((TextView) layout.findViewById(R.id.bank_money)).setText(AppUtils.formatNumber(withdraw));
                    showBankWithdraw(dialog, layout, withdraw);
                }
            }
        });
    }

    /**
     * Inflates the charge dialog, starts on the method selection panel, and hides the bank option
     * and its separators for non-Korean users.
     */
    private void showCharge() {
        final View layout = AppUtils.inflate(R.layout.dialog_charge);

        if (!AppState.isKorean) {
            layout.findViewById(R.id.bank).setVisibility(View.GONE);
            layout.findViewById(R.id.bank_underline).setVisibility(View.GONE);
            layout.findViewById(R.id.bank_space).setVisibility(View.GONE);
        }

        layout.findViewById(R.id.select_charge).setVisibility(View.VISIBLE);
        layout.findViewById(R.id.internet_charge).setVisibility(View.INVISIBLE);
        layout.findViewById(R.id.bank_charge).setVisibility(View.INVISIBLE);
        layout.findViewById(R.id.bank_charge_finish).setVisibility(View.INVISIBLE);

        AlertDialog.Builder builder = new AlertDialog.Builder(AppState.mainActivity);
        builder.setView(layout);
        final AlertDialog dialog = builder.show();
        ((CheckBox) layout.findViewById(R.id.westunion)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    ((CheckBox) layout.findViewById(R.id.moneygram)).setChecked(false);
                    ((CheckBox) layout.findViewById(R.id.paypal)).setChecked(false);
                    ((CheckBox) layout.findViewById(R.id.bank)).setChecked(false);
                }
            }
        });
        ((CheckBox) layout.findViewById(R.id.moneygram)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    ((CheckBox) layout.findViewById(R.id.westunion)).setChecked(false);
                    ((CheckBox) layout.findViewById(R.id.paypal)).setChecked(false);
                    ((CheckBox) layout.findViewById(R.id.bank)).setChecked(false);
                }
            }
        });
        ((CheckBox) layout.findViewById(R.id.paypal)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    ((CheckBox) layout.findViewById(R.id.westunion)).setChecked(false);
                    ((CheckBox) layout.findViewById(R.id.moneygram)).setChecked(false);
                    ((CheckBox) layout.findViewById(R.id.bank)).setChecked(false);
                }
            }
        });
        ((CheckBox) layout.findViewById(R.id.bank)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    ((CheckBox) layout.findViewById(R.id.westunion)).setChecked(false);
                    ((CheckBox) layout.findViewById(R.id.moneygram)).setChecked(false);
                    ((CheckBox) layout.findViewById(R.id.paypal)).setChecked(false);
                }
            }
        });
        layout.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // With nothing checked, a message is shown. If only the bank box is checked, a positive
        // chargePending goes to the finish panel, otherwise to the input panel. Any other choice
        // goes to the internet panel with W, M or P, taken in that priority order.
        layout.findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox westunion = layout.findViewById(R.id.westunion);
                CheckBox moneygram = layout.findViewById(R.id.moneygram);
                CheckBox paypal = layout.findViewById(R.id.paypal);
                CheckBox bank = layout.findViewById(R.id.bank);
                if (!westunion.isChecked() && !moneygram.isChecked() && !paypal.isChecked() && !bank.isChecked()) {
                    AppUtils.showMessageRes(R.string.message_missing_charge_method);
                } else {
                    if (!westunion.isChecked() && !moneygram.isChecked() && !paypal.isChecked()) {
                        if (chargePending < 1)
                            showBankCharge(dialog, layout);
                        else
                            showBankChargeFinish(dialog, layout);
                    } else {
                        showInternetCharge(dialog, layout, westunion.isChecked() ? "W" : moneygram.isChecked() ? "M" : "P");
                    }
                }
            }
        });
    }

    /**
     * runOnUiThread runs the block at once when already on the main thread and posts it otherwise.
     * Either way, the amount and the panel switch are applied on the UI thread.
     */
    private void showBankWithdrawFinish(final AlertDialog dialog, final View layout) {
        layout.findViewById(R.id.bank_finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        AppState.mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // withdrawPending holds realMoney after a new request, or the config value divided
                // by 1000 for non-Korean users, so the text matches the net amount.
                NumberFormat numberFormat = NumberFormat.getNumberInstance();
                ((TextView) layout.findViewById(R.id.bank_finish_money))
                        .setText(numberFormat.format(withdrawPending) + " " + AppState.currencyUnit);
                layout.findViewById(R.id.bank_withdraw).setVisibility(View.INVISIBLE);
                layout.findViewById(R.id.bank_withdraw_finish).setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Builds the withdraw dialog. For non-Korean users the bank option is hidden and the
     * commission note shown. The available amount copies cashText verbatim, including the currency
     * unit.
     */
    private void showWithdraw() {
        final View layout = AppUtils.inflate(R.layout.dialog_withdraw);

        if (!AppState.isKorean) {
            layout.findViewById(R.id.bank).setVisibility(View.GONE);
            layout.findViewById(R.id.bank_underline).setVisibility(View.GONE);
            layout.findViewById(R.id.bank_space).setVisibility(View.GONE);
            layout.findViewById(R.id.withdraw_commission).setVisibility(View.VISIBLE);
        }

        layout.findViewById(R.id.select_withdraw).setVisibility(View.VISIBLE);
        layout.findViewById(R.id.internet_withdraw).setVisibility(View.INVISIBLE);
        layout.findViewById(R.id.bank_withdraw_input).setVisibility(View.INVISIBLE);
        layout.findViewById(R.id.bank_withdraw).setVisibility(View.INVISIBLE);
        layout.findViewById(R.id.bank_withdraw_finish).setVisibility(View.INVISIBLE);

        TextView ableMoneyText = layout.findViewById(R.id.able_money);
        ableMoneyText.setText(cashText.getText());

        AlertDialog.Builder builder = new AlertDialog.Builder(AppState.mainActivity);
        builder.setView(layout);
        final AlertDialog dialog = builder.show();
        ((CheckBox) layout.findViewById(R.id.westunion)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    ((CheckBox) layout.findViewById(R.id.moneygram)).setChecked(false);
                    ((CheckBox) layout.findViewById(R.id.paypal)).setChecked(false);
                    ((CheckBox) layout.findViewById(R.id.bank)).setChecked(false);
                }
            }
        });
        ((CheckBox) layout.findViewById(R.id.moneygram)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    ((CheckBox) layout.findViewById(R.id.westunion)).setChecked(false);
                    ((CheckBox) layout.findViewById(R.id.paypal)).setChecked(false);
                    ((CheckBox) layout.findViewById(R.id.bank)).setChecked(false);
                }
            }
        });
        ((CheckBox) layout.findViewById(R.id.paypal)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    ((CheckBox) layout.findViewById(R.id.westunion)).setChecked(false);
                    ((CheckBox) layout.findViewById(R.id.moneygram)).setChecked(false);
                    ((CheckBox) layout.findViewById(R.id.bank)).setChecked(false);
                }
            }
        });
        ((CheckBox) layout.findViewById(R.id.bank)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    ((CheckBox) layout.findViewById(R.id.westunion)).setChecked(false);
                    ((CheckBox) layout.findViewById(R.id.moneygram)).setChecked(false);
                    ((CheckBox) layout.findViewById(R.id.paypal)).setChecked(false);
                }
            }
        });
        layout.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Routing mirrors showCharge. Only the bank box leads to the input panel, or to the finish
        // panel when withdrawPending is positive. The other boxes pick the internet panel with W,
        // M or P in that priority.
        layout.findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox westunion = layout.findViewById(R.id.westunion);
                CheckBox moneygram = layout.findViewById(R.id.moneygram);
                CheckBox paypal = layout.findViewById(R.id.paypal);
                CheckBox bank = layout.findViewById(R.id.bank);
                if (!westunion.isChecked() && !moneygram.isChecked() && !paypal.isChecked() && !bank.isChecked()) {
                    AppUtils.showMessageRes(R.string.message_missing_withdraw_method);
                } else {
                    if (!westunion.isChecked() && !moneygram.isChecked() && !paypal.isChecked()) {
                        if (withdrawPending < 1)
                            showBankWithdrawInput(dialog, layout);
                        else
                            showBankWithdrawFinish(dialog, layout);
                    } else {
                        showInternetWithdraw(dialog, layout, westunion.isChecked() ? "W" : moneygram.isChecked() ? "M" : "P");
                    }
                }
            }
        });
    }

    /**
     * Pre-fills the email field with AppState.userId, which the user may edit. Callers from the
     * internet panels dismiss their own dialog before calling this.
     */
    private void showRequest() {
        AppUtils.hideKeyboard();
        final View layout = AppUtils.inflate(R.layout.dialog_req);
        EditText email = layout.findViewById(R.id.email);
        email.setText(AppState.userId);

        AlertDialog.Builder builder = new AlertDialog.Builder(AppState.mainActivity);
        builder.setView(layout);
        final AlertDialog dialog = builder.show();

        layout.findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    EditText name = layout.findViewById(R.id.name);
                    EditText email = layout.findViewById(R.id.email);
                    EditText contents = layout.findViewById(R.id.contents);
                    String nameText = AppUtils.toText(name.getText());
                    String emailText = AppUtils.toText(email.getText());
                    String contentsText = AppUtils.toText(contents.getText());
                    // Name, email and contents must all be non-empty, and they are checked in that
                    // order. On success a confirmation message is shown and the dialog closes. On
                    // failure it stays open with the message.
                    if (AppUtils.isEmpty(nameText)) {
                        name.requestFocus();
                        throw new Exception(AppState.mainActivity.getString(R.string.message_missing_req_name));
                    } else if (AppUtils.isEmpty(emailText)) {
                        email.requestFocus();
                        throw new Exception(AppState.mainActivity.getString(R.string.message_missing_req_email));
                    } else if (AppUtils.isEmpty(contentsText)) {
                        contents.requestFocus();
                        throw new Exception(AppState.mainActivity.getString(R.string.message_missing_req_contents));
                    }

                    JSONObject requestObject = AppUtils.createSetRequest("SaveReqUserForApp");
                    AppUtils.addInParam(requestObject, "USR_ID", "NVarChar", AppState.userId);
                    AppUtils.addInParam(requestObject, "USR_NM", "NVarChar", nameText);
                    AppUtils.addInParam(requestObject, "USR_EMAIL", "NVarChar", emailText);
                    AppUtils.addInParam(requestObject, "REQ_CONTENTS", "NVarChar", contentsText);
                    ServerResult serverResult = ServerRequest.request(requestObject);
                    if (serverResult.failed)
                        throw new Exception(serverResult.message);
                    AppUtils.showMessageRes(R.string.message_missing_req_finish);
                    dialog.dismiss();
                } catch (Exception ex) {
                    AppUtils.showMessage(AppUtils.getErrorMessage(ex));
                }
            }
        });
        layout.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Two tabs share one dialog. Each tab button recolours both labels and toggles the two list
     * containers, and the usage tab is the starting state.
     */
    private void showMySearch() {
        final View layout = AppUtils.inflate(R.layout.dialog_my_search);
        layout.findViewById(R.id.usage).setVisibility(View.VISIBLE);
        layout.findViewById(R.id.active).setVisibility(View.INVISIBLE);

        final TextView usageButton = layout.findViewById(R.id.usage_button);
        usageButton.setTextColor(Color.BLACK);
        final TextView activeButton = layout.findViewById(R.id.active_button);
        activeButton.setTextColor(Color.parseColor("#848484"));

        usageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                usageButton.setTextColor(Color.BLACK);
                activeButton.setTextColor(Color.parseColor("#848484"));
                layout.findViewById(R.id.usage).setVisibility(View.VISIBLE);
                layout.findViewById(R.id.active).setVisibility(View.INVISIBLE);
            }
        });
        activeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                usageButton.setTextColor(Color.parseColor("#848484"));
                activeButton.setTextColor(Color.BLACK);
                layout.findViewById(R.id.usage).setVisibility(View.INVISIBLE);
                layout.findViewById(R.id.active).setVisibility(View.VISIBLE);
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(AppState.mainActivity);
        builder.setView(layout);
        final AlertDialog dialog = builder.show();
        layout.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The task is started after the dialog is shown and receives the layout as rootView, so
        // onPostExecute can find the two lists inside the dialog.
        MySearchTask mySearchTask = new MySearchTask();
        mySearchTask.rootView = layout;
        mySearchTask.execute();
    }

    /**
     * onPreExecute runs on the main thread and shows a non-cancellable progress dialog, then
     * creates empty adapters. doInBackground fills the adapters through loadMySearch.
     * onPostExecute attaches them, or shows errorMessage. The adapters are populated before any
     * ListView uses them, so no change notification is needed.
     */
    private class MySearchTask extends AsyncTask<Void, Void, Void> {
        View rootView;
        private Dialog progressDialog;
        private UsageAdapter usageAdapter;
        private RewardAdapter rewardAdapter;
        private String errorMessage = "";

        @Override
        protected Void doInBackground(Void... voids) {
            return loadMySearch(voids);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            showMySearchResult(aVoid);
        }

        @Override
        protected void onPreExecute() {
            AppUtils.hideKeyboard();
            progressDialog = new Dialog(AppState.mainActivity, R.style.trans_dialog);
            ProgressBar progressBar = new ProgressBar(AppState.mainActivity);
            progressDialog.addContentView(progressBar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            progressDialog.setCancelable(false);
            progressDialog.show();
            usageAdapter = new UsageAdapter();
            rewardAdapter = new RewardAdapter();
            super.onPreExecute();
        }

        /**
         * Table supplies usage rows with a date and a plan label. Table1 supplies reward rows with
         * a date, a user, amounts and a level. A missing key or table throws, the message goes to
         * errorMessage, and any rows added so far are never shown.
         */
        protected Void loadMySearch(Void... voids) {
            try {
                JSONObject requestObject = AppUtils.createGetRequest("GetConfigMySearch");
                AppUtils.addInParam(requestObject, "USR_ID", "NVarChar", AppState.userId);
                AppUtils.addInParam(requestObject, "IS_KR", "NVarChar", AppState.isKorean ? "Y" : "N");
                ServerResult serverResult = ServerRequest.request(requestObject.toString());
                if (serverResult.failed)
                    throw new Exception(serverResult.message);

                JSONObject resultObject = new JSONObject(serverResult.message);
                JSONArray resultArray = resultObject.getJSONArray("Table");
                for (int i = 0; i < resultArray.length(); i++) {
                    JSONObject row = resultArray.getJSONObject(i);
                    UsageItem usageItem = new UsageItem(
                            row.getString("REG_DT"),
                            row.getString("SUBSCRIBE_TYPE_STR"));
                    usageAdapter.addItem(usageItem);
                }

                resultArray = resultObject.getJSONArray("Table1");
                for (int i = 0; i < resultArray.length(); i++) {
                    JSONObject row = resultArray.getJSONObject(i);
                    RewardItem rewardItem = new RewardItem(
                            row.getString("REG_DT"),
                            row.getString("USR_ID"),
                            row.getInt("SUBSCRIBE_MONEY"),
                            row.getString("SUPP_LEVEL_STR"),
                            row.getInt("REWARD_MONEY"));
                    rewardAdapter.addItem(rewardItem);
                }

            } catch (Exception ex) {
                errorMessage = AppUtils.getErrorMessage(ex);
            }
            return null;
        }

        protected void showMySearchResult(Void aVoid) {
            super.onPostExecute(aVoid);
            // errorMessage starts empty, so the lists are attached unless loadMySearch caught an
            // exception. The progress dialog is dismissed on both paths.
            if (errorMessage.trim().equals("")) {
                ListView usageList = rootView.findViewById(R.id.usage_list);
                usageList.setAdapter(usageAdapter);
                ListView activeList = rootView.findViewById(R.id.active_list);
                activeList.setAdapter(rewardAdapter);
            } else
                AppUtils.showTitledMessage(R.string.message, errorMessage);
            progressDialog.dismiss();
        }
    }

    private class UsageItem {
        String regDate;
        String contents;

        UsageItem(String regDate, String contents) {
            this.regDate = regDate;
            this.contents = contents;
        }
    }

    /**
     * getView reuses convertView when one is passed and inflates item_usage otherwise. Rows
     * alternate between two background colours by index parity, even and odd. The item is stored
     * as the row's tag.
     */
    private class UsageAdapter extends BaseAdapter {
        private ArrayList<UsageItem> items = new ArrayList<>();

        UsageAdapter() {
        }

        void addItem(UsageItem item) {
            items.add(item);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            if (convertView == null)
                convertView = AppUtils.inflate(R.layout.item_usage);
            convertView.setTag(items.get(i));
            if (i % 2 == 0)
                convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));
            else
                convertView.setBackgroundColor(Color.parseColor("#E3ECF1"));
            ((TextView) convertView.findViewById(R.id.reg_dt)).setText(items.get(i).regDate);
            ((TextView) convertView.findViewById(R.id.contents)).setText(items.get(i).contents);
            return convertView;
        }
    }

    /**
     * Both amounts are formatted once, here, so the adapter only copies strings into the row
     * views.
     */
    private class RewardItem {
        String regDate;
        String userId, subscribeMoney;
        String level;
        String rewardMoney;

        RewardItem(String regDate, String userId, int subscribeMoney, String level, int rewardMoney) {
            this.regDate = regDate;
            this.userId = userId;
            this.subscribeMoney = AppUtils.formatNumber(subscribeMoney);
            this.level = level;
            this.rewardMoney = AppUtils.formatNumber(rewardMoney);
        }
    }

    /**
     * Same reuse, tag and alternating-colour scheme as UsageAdapter, bound to item_reward with
     * five text fields per row.
     */
    private class RewardAdapter extends BaseAdapter {
        private ArrayList<RewardItem> items = new ArrayList<>();

        RewardAdapter() {

        }

        void addItem(RewardItem item) {
            items.add(item);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            if (convertView == null)
                convertView = AppUtils.inflate(R.layout.item_reward);
            convertView.setTag(items.get(i));
            if (i % 2 == 0)
                convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));
            else
                convertView.setBackgroundColor(Color.parseColor("#E3ECF1"));
            ((TextView) convertView.findViewById(R.id.reg_dt)).setText(items.get(i).regDate);
            ((TextView) convertView.findViewById(R.id.usr_id)).setText(items.get(i).userId);
            ((TextView) convertView.findViewById(R.id.subscribe_money)).setText(items.get(i).subscribeMoney);
            ((TextView) convertView.findViewById(R.id.level)).setText(items.get(i).level);
            ((TextView) convertView.findViewById(R.id.reward_money)).setText(items.get(i).rewardMoney);
            return convertView;
        }
    }


    /**
     * Same lifecycle as MySearchTask: a progress dialog in onPreExecute, the network call in the
     * background, and field assignments in applyConfig on the main thread. A new instance is
     * needed for each load because an AsyncTask can execute only once.
     */
    private class ConfigTask extends AsyncTask<Void, Void, Void> {
        private Dialog progressDialog;
        private JSONObject config;
        private String errorMessage = "";

        @Override
        protected Void doInBackground(Void... voids) {
            return loadConfig(voids);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            applyConfig(aVoid);
        }

        @Override
        protected void onPreExecute() {
            AppUtils.hideKeyboard();
            progressDialog = new Dialog(AppState.mainActivity, R.style.trans_dialog);
            ProgressBar progressBar = new ProgressBar(AppState.mainActivity);
            progressDialog.addContentView(progressBar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onPreExecute();
        }

        protected Void loadConfig(Void... voids) {
            try {
                JSONObject requestObject = AppUtils.createGetRequest("GetConfigForApp");
                AppUtils.addInParam(requestObject, "USR_ID", "NVarChar", AppState.userId);
                AppUtils.addInParam(requestObject, "IS_KR", "NVarChar", AppState.isKorean ? "Y" : "N");
                ServerResult serverResult = ServerRequest.request(requestObject.toString());
                if (serverResult.failed)
                    throw new Exception(serverResult.message);
                JSONObject origin = new JSONObject(serverResult.message);
                // Only the first row of Table is used. An empty table throws here, and the error
                // is shown by applyConfig.
                config = origin.getJSONArray("Table").getJSONObject(0);
            } catch (Exception ex) {
                errorMessage = AppUtils.getErrorMessage(ex);
            }
            return null;
        }

        protected void applyConfig(Void aVoid) {
            super.onPostExecute(aVoid);
            if (errorMessage.trim().equals("")) {
                try {
                    westUnionImage = config.getString("WU_IMAGE");
                    moneyGramImage = config.getString("MG_IMAGE");
                    payPalImage = config.getString("PP_IMAGE");
                    bankName = config.getString("BANK_NM");
                    bankOwner = config.getString("BANK_OWNER");
                    bankAccountNo = config.getString("BANK_ACCOUNT_NO");
                    red1WeekPrice = config.getInt("RED_PAY_1WEEK");
                    red4WeekPrice = config.getInt("RED_PAY_4WEEK");
                    blackPrice = config.getInt("BLACK_PAY");
                    // Prices are scaled for non-Korean users. For example, RED_PAY_1WEEK 5000
                    // becomes 5, and the labels and the balance check in showSubscribe use the
                    // scaled value.
                    if (!AppState.isKorean) {
                        red1WeekPrice /= 1000;
                        red4WeekPrice /= 1000;
                        blackPrice /= 1000;
                    }
                    supporterLayout.setTag(config.getString("SUPP_URL"));

                    AppState.blackOpen = AppUtils.isSameText(config.getString("BLACK_OPEN_YN"), "Y");

                    // The list is rebuilt on every load: the two red plans always, and the black
                    // plan only when BLACK_OPEN_YN is Y. With black closed, the spinner has just
                    // positions 0 and 1.
                    subscribeItems.clear();
                    subscribeItems.add(AppState.mainActivity.getString(R.string.config_subscribe_red_1week)
                            + " " + AppUtils.formatNumber(red1WeekPrice) + " " + AppState.currencyUnit);
                    subscribeItems.add(AppState.mainActivity.getString(R.string.config_subscribe_red_4week)
                            + " " + AppUtils.formatNumber(red4WeekPrice) + " " + AppState.currencyUnit);
                    if (AppState.blackOpen)
                        subscribeItems.add(AppState.mainActivity.getString(R.string.config_subscribe_black)
                                + " " + AppUtils.formatNumber(blackPrice) + " " + AppState.currencyUnit);
                    subscribeAdapter.notifyDataSetChanged();


                    // The RED and BLACK subscription flags give four cases. Neither flag shows a
                    // green badge without a date. Red only or black only shows one badge with its
                    // end date. Both flags show red in the first badge and black in the second.
                    // The second badge is made visible only in that last case.
                    if (!AppUtils.isSameText(config.getString("RED_SUBSCRIBE_YN"), "Y")
                            && !AppUtils.isSameText(config.getString("BLACK_SUBSCRIBE_YN"), "Y")) {
                        subscribe1Layout.setBackgroundResource(R.drawable.setting_green);
                        subscribe1LevelText.setText(R.string.config_green);
                        subscribe1DateText.setVisibility(View.GONE);
                        subscribe1Layout.setVisibility(View.VISIBLE);
                    } else if (AppUtils.isSameText(config.getString("RED_SUBSCRIBE_YN"), "Y")
                            && !AppUtils.isSameText(config.getString("BLACK_SUBSCRIBE_YN"), "Y")) {
                        subscribe1Layout.setBackgroundResource(R.drawable.setting_red);
                        subscribe1LevelText.setText(R.string.config_red);
                        subscribe1DateText.setVisibility(View.VISIBLE);
                        subscribe1DateText.setText(String.format("~ %s", config.getString("RED_DATE")));
                        subscribe1Layout.setVisibility(View.VISIBLE);
                    } else if (!AppUtils.isSameText(config.getString("RED_SUBSCRIBE_YN"), "Y")
                            && AppUtils.isSameText(config.getString("BLACK_SUBSCRIBE_YN"), "Y")) {
                        subscribe1Layout.setBackgroundResource(R.drawable.setting_black);
                        subscribe1LevelText.setText(R.string.config_black);
                        subscribe1DateText.setVisibility(View.VISIBLE);
                        subscribe1DateText.setText(String.format("~ %s", config.getString("BLACK_DATE")));
                        subscribe1Layout.setVisibility(View.VISIBLE);
                    } else {
                        subscribe1Layout.setBackgroundResource(R.drawable.setting_red);
                        subscribe1LevelText.setText(R.string.config_red);
                        subscribe1DateText.setVisibility(View.VISIBLE);
                        subscribe1DateText.setText(String.format("~ %s", config.getString("RED_DATE")));
                        subscribe1Layout.setVisibility(View.VISIBLE);

                        subscribe2Layout.setBackgroundResource(R.drawable.setting_black);
                        subscribe2LevelText.setText(R.string.config_black);
                        subscribe2DateText.setVisibility(View.VISIBLE);
                        subscribe2DateText.setText(String.format("~ %s", config.getString("BLACK_DATE")));
                        subscribe2Layout.setVisibility(View.VISIBLE);
                    }

                    userBankName = config.getString("USER_BANK_NM");
                    userBankOwner = config.getString("USER_BANK_OWNER");
                    userBankAccountNo = config.getString("USER_BANK_ACCOUNT_NO");

                    TextView supportLevelText = view.findViewById(R.id.supp_level);
                    // SUPP_LEVEL B gives the black badge, R the red one, and any other value,
                    // including empty, falls back to green.
                    if (AppUtils.isSameText(config.getString("SUPP_LEVEL"), "B")) {
                        supportLevelLayout.setBackgroundResource(R.drawable.setting_black);
                        supportLevelText.setText(R.string.config_black);
                    } else if (AppUtils.isSameText(config.getString("SUPP_LEVEL"), "R")) {
                        supportLevelLayout.setBackgroundResource(R.drawable.setting_red);
                        supportLevelText.setText(R.string.config_red);
                    } else {
                        supportLevelLayout.setBackgroundResource(R.drawable.setting_green);
                        supportLevelText.setText(R.string.config_green);
                    }
                    supportLevelLayout.setVisibility(View.VISIBLE);

                    pCodeText.setText(config.getString("P_CODE"));

                    // CURRENT_MONEY 120000 shows as 120 for non-Korean users. The two pending
                    // amounts are scaled the same way, so the withdraw and charge routing compares
                    // consistent units.
                    int currentMoney = config.getInt("CURRENT_MONEY");
                    setCash(!AppState.isKorean ? (currentMoney / 1000) : currentMoney);
                    chargePending = config.getInt("CHARGE_PENDING_MONEY");
                    withdrawPending = config.getInt("WITHDRAW_PENDING_MONEY");

                    if (!AppState.isKorean) {
                        chargePending /= 1000;
                        withdrawPending /= 1000;
                    }
                    // Trimmed so that a blank code counts as empty, which unlocks the supporter
                    // code field in showSubscribe.
                    suppCode = config.getString("SUPP_CODE").trim();
                    payBackBonus = config.getInt("PAY_BACK_BONUS");
                } catch (Exception ex) {
                    AppUtils.showMessage(AppUtils.getErrorMessage(ex));
                }
            } else
                AppUtils.showTitledMessage(R.string.message, errorMessage);
            progressDialog.dismiss();
        }
    }

    @Override
    public void show(boolean showing, ScreenView previousView) {
        super.show(showing, previousView);
        // The badges are hidden on every call, whether showing or hiding, so old badges never
        // appear while a new config load is in flight.
        subscribe1Layout.setVisibility(View.GONE);
        subscribe2Layout.setVisibility(View.GONE);
        supportLevelLayout.setVisibility(View.GONE);

        if (showing) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences
                    (AppState.mainActivity.getApplicationContext());
            String push = settings.getString("PUSH", "");
            // Only a stored N turns the switch off, so a first run with no stored value starts
            // with push switched on.
            pushSwitch.setChecked(!AppUtils.isSameText(push, "N"));

            ((TextView) view.findViewById(R.id.usr_id)).setText(AppState.userId);
            new ConfigTask().execute();
        }
    }

    /**
     * Builds the subscription dialog from the fields of the last config load. The plan spinner
     * shares subscribeAdapter with the screen. The supporter code field is prefilled and locked
     * when suppCode is already set.
     */
    void showSubscribe() {
        final View layout = AppUtils.inflate(R.layout.dialog_subscribe);
        TextView subscribeNullText = layout.findViewById(R.id.subscribe_null);
        // The format pattern is the first resource string plus a space and %d, filled with
        // payBackBonus. A literal percent sign and the second resource string are appended
        // afterwards. With payBackBonus 10, the text reads first string, 10, percent sign, second
        // string.
        String recommendText = String.format(AppState.mainActivity.getString(R.string.message_subscribe_supp_code_1) + " %d", payBackBonus) +
                "%" + AppState.mainActivity.getString(R.string.message_subscribe_supp_code_2);
        subscribeNullText.setText(!AppUtils.isEmpty(suppCode) ? "" : recommendText);
        LinearLayout.LayoutParams subscribeNullParam = (LinearLayout.LayoutParams) subscribeNullText.getLayoutParams();
        // The hint line gets weight 300 while the user has no supporter code and 100 otherwise;
        // when a code is set, its text is empty.
        subscribeNullParam.weight = AppUtils.isEmpty(suppCode) ? 300 : 100;
        TextView ableMoneyText = layout.findViewById(R.id.able_money);
        ableMoneyText.setText(cashText.getText());

        final EditText supportCodeText = layout.findViewById(R.id.supp_code);
        supportCodeText.setText(suppCode);

        /* An already registered supporter code cannot be changed */
        supportCodeText.setEnabled(AppUtils.isEmpty(suppCode));

        final Spinner subscribeSelect = layout.findViewById(R.id.subscribe_select);
        subscribeSelect.setAdapter(subscribeAdapter);
        subscribeAdapter.notifyDataSetChanged();

        AlertDialog.Builder builder = new AlertDialog.Builder(AppState.mainActivity);
        builder.setView(layout);
        final AlertDialog dialog = builder.show();

        layout.findViewById(R.id.subscribe).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.hideKeyboard();
                int position = subscribeSelect.getSelectedItemPosition();
                // Position 0 maps to the 1-week red plan, position 1 to the 4-week red plan, and
                // any other position to the black plan. The price, the label and the type code are
                // all derived from the same position.
                final int price = position == 0 ? red1WeekPrice : position == 1 ? red4WeekPrice : blackPrice;
                final String item = subscribeAdapter.getItem(position);
                final String type = position == 0 ? "R_1_WEEK" : position == 1 ? "R_4_WEEK" : "B_1_DAY";
                final String spCode = supportCodeText.getText().toString().trim();

                // The checks run in order: balance below price, non-empty code not exactly 6
                // characters, code equal to the user's own P_CODE. The code is trimmed first, so a
                // 6-character code with spaces around it passes the length check.
                if (cashBalance < price) {
                    AppUtils.showMessage(AppState.mainActivity.getString(R.string.message_over_subscribe_money));
                } else if (!AppUtils.isEmpty(spCode) && spCode.length() != 6) {
                    AppUtils.showMessageRes(R.string.message_missing_supp_code);
                } else if (AppUtils.isSameText(spCode, pCodeText.getText())) {
                    AppUtils.showMessageRes(R.string.message_dont_my_pcode);
                } else {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(AppState.mainActivity)
                                    .setTitle(R.string.config_subscribe)
                                    .setMessage(R.string.message_subscribe_question)
                                    .setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface confirmDialog, int which) {
                                            // The request uses the field text through toText, not
                                            // the trimmed spCode used in the checks above.
                                            String code = AppUtils.toText(supportCodeText.getText());
                                            // Converts the displayed price back to server units. A
                                            // displayed price of 5 becomes 5000 for non-Korean
                                            // users and is sent unchanged otherwise.
                                            int money = !AppState.isKorean ? price * 1000 : price;
                                            // subscribe runs synchronously inside the click
                                            // handler and returns an empty string on success. The
                                            // finish dialog is then posted, and its button closes
                                            // the subscription dialog captured from the outer
                                            // scope.
                                            String errorMessage = subscribe(code, money, type, item);
                                            if (AppUtils.isEmpty(errorMessage)) {
                                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        String message = item + "\n\n" + AppState.mainActivity.getString(R.string.message_subscribe_finish);
                                                        new AlertDialog.Builder(AppState.mainActivity)
                                                                .setTitle(R.string.config_subscribe_finish)
                                                                .setMessage(message)
                                                                .setNegativeButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface finishDialog, int which) {
                                                                        dialog.dismiss();
                                                                    }
                                                                })
                                                                .show();
                                                    }
                                                });
                                            } else
                                                AppUtils.showMessage(errorMessage);
                                        }
                                    })
                                    .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface confirmDialog, int which) {
                                            confirmDialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    });
                }
            }
        });
        // Cancel only dismisses the subscription dialog. The shared adapter and the fields loaded
        // from the config stay as they are for the next time the dialog is opened.
        layout.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
}

/*
 * Stand-in for the app's backend (stubs/backend): the commands the app sends and the state they
 * work on, kept in memory and loaded from the seed data file (stubs/backend/data/seed.json).
 * GET commands answer row sets {"Table": [...], "Table1": [...]}; SET commands answer their OUT params by name.
 */
package backend;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves the app's commands against state held in memory: users are loaded from the seed's USERS
 * rows, while subscription uses, bank requests and questions start empty and are gone when a new
 * instance is made. run() turns the request's PARAMS array into a name-to-value map through
 * Params, then picks a handler by COMMAND. Handlers that read answer {"Table": [...]}, built from
 * seed settings and the user's own fields, with seed file names put after filesUrl, while handlers
 * that write change the user objects in place. A subscription takes money from the balance, moves
 * RED_DATE or BLACK_DATE forward, and credits PAY_BACK_BONUS percent to the user whose P_CODE
 * matches the stored SUPP_CODE. mySearch reads the recorded uses back, newest first. An unknown
 * command or user id throws, while a wrong password or an ID already in use comes back in
 * RUN_RESULT instead.
 */
public class BackendState {
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    private final JSONObject seed;
    private final List<JSONObject> users = new ArrayList<>();
    private final List<JSONObject> uses = new ArrayList<>();
    private final List<JSONObject> bankRequests = new ArrayList<>();
    private final List<JSONObject> questions = new ArrayList<>();
    private final Random random = new Random();

    BackendState(String seedText) throws JSONException {
        seed = new JSONObject(seedText);
        JSONArray seedUsers = seed.getJSONArray("USERS");
        for (int i = 0; i < seedUsers.length(); i++) {
            users.add(seedUsers.getJSONObject(i));
        }
    }

    /** Changes a setting of the seed data, such as BLACK_OPEN_YN, as the service's operator does. */
    public void set(String name, Object value) throws JSONException {
        seed.put(name, value);
    }

    /** The questions the users sent. */
    public List<JSONObject> questions() {
        return questions;
    }

    /** Runs one request {"USER", "COMMAND_TYPE", "COMMAND", "PARAMS"}; filesUrl is where the stand-in's files are. */
    JSONObject run(JSONObject request, String filesUrl) throws Exception {
        Params p = new Params(request.getJSONArray("PARAMS"));
        String command = request.getString("COMMAND");
        switch (command) {
            case "GetLoginConfig":
                boolean korean = p.text("IS_KR").equalsIgnoreCase("true") || p.text("IS_KR").equalsIgnoreCase("Y");
                return table(new JSONObject().put("ACCOUNT_HELP", seed.getString(korean ? "ACCOUNT_HELP_KR" : "ACCOUNT_HELP")));
            case "UserLoginForApp":
                return login(p, filesUrl);
            case "UserJoinForApp":
                return join(p);
            case "GetTodayTipForApp":
                return todayTip(user(p.text("USR_ID")), filesUrl);
            case "GetBoardListForApp":
                return boards(p.text("BOARD_TYPE"), p.number("START_INDEX"));
            case "GetConfigForApp":
                return config(user(p.text("USR_ID")), filesUrl);
            case "CheckSuppCode":
                return checkSuppCode(p.text("SUPP_CODE"));
            case "SaveSubscribeForApp":
                return subscribe(user(p.text("USR_ID")), p);
            case "checkSameBankInfo":
                return table(new JSONObject().put("CNT", sameBankCount(p.text("BANK_NAME"), p.text("BANK_ACCOUNT_NO"))));
            case "SaveBankMoneyForApp":
                return saveBankMoney(user(p.text("USR_ID")), p);
            case "ChangePasswordForApp":
                return changePassword(user(p.text("USR_ID")), p.text("OLD_PWD"), p.text("NEW_PWD"));
            case "SaveReqUserForApp":
                questions.add(new JSONObject().put("USR_ID", p.text("USR_ID")).put("USR_NM", p.text("USR_NM"))
                        .put("USR_EMAIL", p.text("USR_EMAIL")).put("REQ_CONTENTS", p.text("REQ_CONTENTS"))
                        .put("REG_DT", LocalDateTime.now().format(STAMP)));
                return new JSONObject();
            case "GetConfigMySearch":
                return mySearch(user(p.text("USR_ID")));
            default:
                throw new Exception("Unknown command: " + command);
        }
    }

    private JSONObject login(Params p, String filesUrl) throws JSONException {
        JSONArray rows = new JSONArray();
        JSONObject user = find(p.text("USR_ID"));
        if (user != null && user.getString("USR_PWD").equals(p.text("USR_PWD"))) {
            user.put("HP", p.text("HP")).put("GOOGLE_REG_ID", p.text("GOOGLE_REG_ID"));
            rows.put(new JSONObject()
                    .put("RED_SUBSCRIBE_YN", yn(subscribed(user, "RED_DATE")))
                    .put("BLACK_SUBSCRIBE_YN", yn(subscribed(user, "BLACK_DATE")))
                    .put("BLACK_OPEN_YN", seed.getString("BLACK_OPEN_YN"))
                    .put("SERVICE_URL", filesUrl + seed.getString("SERVICE_URL"))
                    .put("MEMBERSHIP_URL", filesUrl + seed.getString("MEMBERSHIP_URL")));
        }
        return new JSONObject().put("Table", rows);
    }

    private JSONObject join(Params p) throws JSONException {
        String id = p.text("USR_ID");
        if (find(id) != null) {
            return new JSONObject().put("RUN_RESULT", "The ID " + id + " is already in use.");
        }
        String code;
        do {
            code = String.format("P%05d", random.nextInt(100000));
        } while (byPCode(code) != null);
        users.add(new JSONObject().put("USR_ID", id).put("USR_PWD", p.text("USR_PWD")).put("P_CODE", code)
                .put("CURRENT_MONEY", 0).put("SUPP_LEVEL", "G").put("SUPP_CODE", "")
                .put("RED_DATE", "").put("BLACK_DATE", "").put("USER_BANK_NM", "").put("USER_BANK_OWNER", "")
                .put("USER_BANK_ACCOUNT_NO", "").put("HP", p.text("HP")).put("GOOGLE_REG_ID", p.text("GOOGLE_REG_ID")));
        return new JSONObject().put("RUN_RESULT", "");
    }

    private JSONObject todayTip(JSONObject user, String filesUrl) throws JSONException {
        JSONObject row = new JSONObject();
        JSONObject tips = seed.getJSONObject("TIPS");
        for (String colour : new String[] {"GREEN", "RED", "BLACK"}) {
            JSONObject tip = tips.getJSONObject(colour);
            row.put(colour + "_YN", tip.getString("YN"));
            for (String field : new String[] {"HOME_TEAM", "AWAY_TEAM", "HOME_TEAM_IMAGE", "AWAY_TEAM_IMAGE",
                    "GAME_DATE", "GAME_TIME", "GAME_ALLOC", "GAME_TIP"}) {
                row.put(colour + "_" + field, tip.getString(field));
            }
        }
        JSONObject notice = seed.getJSONObject("NOTICE");
        return table(row.put("RED_SUBSCRIBE_YN", yn(subscribed(user, "RED_DATE")))
                .put("BLACK_SUBSCRIBE_YN", yn(subscribed(user, "BLACK_DATE")))
                .put("BLACK_OPEN_YN", seed.getString("BLACK_OPEN_YN"))
                .put("NOTICE_YN", notice.getString("NOTICE_YN"))
                .put("URL", filesUrl + notice.getString("URL"))
                .put("NOTICE_IMAGE", notice.getString("NOTICE_IMAGE")));
    }

    private JSONObject boards(String type, int start) throws JSONException {
        JSONArray all = seed.getJSONObject("BOARDS").optJSONArray(type);
        JSONArray rows = new JSONArray();
        int end = all == null ? 0 : Math.min(all.length(), start + seed.getInt("PAGE_SIZE"));
        for (int i = Math.max(start, 0); i < end; i++) {
            rows.put(all.getJSONObject(all.length() - 1 - i));
        }
        return new JSONObject().put("Table", rows);
    }

    private JSONObject config(JSONObject user, String filesUrl) throws JSONException {
        JSONObject row = new JSONObject();
        for (String field : new String[] {"WU_IMAGE", "MG_IMAGE", "PP_IMAGE", "BANK_NM", "BANK_OWNER", "BANK_ACCOUNT_NO",
                "RED_PAY_1WEEK", "RED_PAY_4WEEK", "BLACK_PAY", "BLACK_OPEN_YN", "PAY_BACK_BONUS"}) {
            row.put(field, seed.get(field));
        }
        for (String field : new String[] {"RED_DATE", "BLACK_DATE", "USER_BANK_NM", "USER_BANK_OWNER", "USER_BANK_ACCOUNT_NO",
                "SUPP_LEVEL", "P_CODE", "CURRENT_MONEY", "SUPP_CODE"}) {
            row.put(field, user.get(field));
        }
        return table(row.put("SUPP_URL", filesUrl + seed.getString("SUPP_URL"))
                .put("RED_SUBSCRIBE_YN", yn(subscribed(user, "RED_DATE")))
                .put("BLACK_SUBSCRIBE_YN", yn(subscribed(user, "BLACK_DATE")))
                .put("CHARGE_PENDING_MONEY", pending(user, "C"))
                .put("WITHDRAW_PENDING_MONEY", pending(user, "W")));
    }

    private JSONObject checkSuppCode(String code) throws JSONException {
        JSONArray rows = new JSONArray();
        for (JSONObject user : users) {
            if (user.getString("P_CODE").equals(code)) {
                rows.put(new JSONObject().put("USR_ID", user.getString("USR_ID")).put("P_CODE", code));
            }
        }
        return new JSONObject().put("Table", rows);
    }

    private JSONObject subscribe(JSONObject user, Params p) throws Exception {
        int money = p.number("SUBSCRIBE_MONEY");
        int balance = user.getInt("CURRENT_MONEY");
        if (money < 0 || balance < money) {
            throw new Exception("The balance is too low for this plan.");
        }
        String type = p.text("SUBSCRIBE_TYPE");
        String dateField = type.startsWith("B") ? "BLACK_DATE" : "RED_DATE";
        int days = type.equals("R_1_WEEK") ? 7 : type.equals("R_4_WEEK") ? 28 : 1;
        LocalDate from = subscribed(user, dateField) ? LocalDate.parse(user.getString(dateField)).plusDays(1) : LocalDate.now();
        user.put(dateField, from.plusDays(days - 1).toString());
        user.put("CURRENT_MONEY", balance - money);
        if (user.getString("SUPP_CODE").isEmpty() && byPCode(p.text("SUPP_CODE")) != null) {
            user.put("SUPP_CODE", p.text("SUPP_CODE"));
        }

        JSONObject use = new JSONObject().put("REG_DT", LocalDateTime.now().format(STAMP)).put("USR_ID", user.getString("USR_ID"))
                .put("SUBSCRIBE_TYPE_STR", p.text("SUBSCRIBE_TYPE_STR")).put("SUBSCRIBE_MONEY", money).put("REWARD_MONEY", 0);
        JSONObject supporter = byPCode(user.getString("SUPP_CODE"));
        if (supporter != null) {
            int reward = money * seed.getInt("PAY_BACK_BONUS") / 100;
            supporter.put("CURRENT_MONEY", supporter.getInt("CURRENT_MONEY") + reward);
            use.put("SUPP_CODE", supporter.getString("P_CODE")).put("SUPP_LEVEL_STR", level(supporter)).put("REWARD_MONEY", reward);
        }
        uses.add(use);
        return new JSONObject().put("RESULT", String.valueOf(user.getInt("CURRENT_MONEY")));
    }

    private int sameBankCount(String bank, String accountNo) throws JSONException {
        int count = 0;
        for (JSONObject user : users) {
            if (user.getString("USER_BANK_NM").equals(bank) && user.getString("USER_BANK_ACCOUNT_NO").equals(accountNo)) {
                count++;
            }
        }
        return count;
    }

    private JSONObject saveBankMoney(JSONObject user, Params p) throws Exception {
        String type = p.text("REQ_TYPE");
        int money = p.number("BANK_MONEY");
        if (money < 1 || !(type.equals("C") || type.equals("W"))) {
            throw new Exception("Wrong request.");
        }
        if (type.equals("W")) {
            if (user.getInt("CURRENT_MONEY") < money) {
                throw new Exception("The amount is more than the balance.");
            }
            user.put("CURRENT_MONEY", user.getInt("CURRENT_MONEY") - money);
            money -= money / 10;
        }
        if (user.getString("USER_BANK_NM").isEmpty()) {
            user.put("USER_BANK_NM", p.text("BANK_NAME")).put("USER_BANK_OWNER", p.text("BANK_OWNER"))
                    .put("USER_BANK_ACCOUNT_NO", p.text("BANK_ACCOUNT_NO"));
        }
        bankRequests.add(new JSONObject().put("USR_ID", user.getString("USR_ID")).put("REQ_TYPE", type).put("MONEY", money));
        return new JSONObject();
    }

    private JSONObject changePassword(JSONObject user, String oldPassword, String newPassword) throws JSONException {
        if (!user.getString("USR_PWD").equals(oldPassword)) {
            return new JSONObject().put("RUN_RESULT", "The current password is wrong.");
        }
        user.put("USR_PWD", newPassword);
        return new JSONObject().put("RUN_RESULT", "");
    }

    private JSONObject mySearch(JSONObject user) throws JSONException {
        JSONArray usage = new JSONArray();
        JSONArray rewards = new JSONArray();
        for (int i = uses.size() - 1; i >= 0; i--) {
            JSONObject use = uses.get(i);
            if (use.getString("USR_ID").equals(user.getString("USR_ID"))) {
                usage.put(new JSONObject().put("REG_DT", use.getString("REG_DT")).put("SUBSCRIBE_TYPE_STR", use.getString("SUBSCRIBE_TYPE_STR")));
            }
            if (use.optString("SUPP_CODE").equals(user.getString("P_CODE"))) {
                rewards.put(new JSONObject().put("REG_DT", use.getString("REG_DT")).put("USR_ID", use.getString("USR_ID"))
                        .put("SUBSCRIBE_MONEY", use.getInt("SUBSCRIBE_MONEY")).put("SUPP_LEVEL_STR", use.getString("SUPP_LEVEL_STR"))
                        .put("REWARD_MONEY", use.getInt("REWARD_MONEY")));
            }
        }
        return new JSONObject().put("Table", usage).put("Table1", rewards);
    }

    private int pending(JSONObject user, String type) throws JSONException {
        int sum = 0;
        for (JSONObject request : bankRequests) {
            if (request.getString("USR_ID").equals(user.getString("USR_ID")) && request.getString("REQ_TYPE").equals(type)) {
                sum += request.getInt("MONEY");
            }
        }
        return sum;
    }

    private static boolean subscribed(JSONObject user, String dateField) throws JSONException {
        String date = user.getString(dateField);
        return !date.isEmpty() && !LocalDate.parse(date).isBefore(LocalDate.now());
    }

    private static String level(JSONObject user) throws JSONException {
        String level = user.getString("SUPP_LEVEL");
        return level.equals("B") ? "BLACK" : level.equals("R") ? "RED" : "GREEN";
    }

    private static String yn(boolean value) {
        return value ? "Y" : "N";
    }

    private static JSONObject table(JSONObject row) throws JSONException {
        return new JSONObject().put("Table", new JSONArray().put(row));
    }

    /** The user with that id, or null. */
    public JSONObject find(String id) throws JSONException {
        for (JSONObject user : users) {
            if (user.getString("USR_ID").equals(id)) {
                return user;
            }
        }
        return null;
    }

    private JSONObject byPCode(String code) throws JSONException {
        for (JSONObject user : users) {
            if (!code.isEmpty() && user.getString("P_CODE").equals(code)) {
                return user;
            }
        }
        return null;
    }

    private JSONObject user(String id) throws Exception {
        JSONObject user = find(id);
        if (user == null) {
            throw new Exception("No such user: " + id);
        }
        return user;
    }

    /** The request's PARAMS by name. */
    private static class Params {
        private final JSONObject values = new JSONObject();

        Params(JSONArray params) throws JSONException {
            for (int i = 0; i < params.length(); i++) {
                JSONObject param = params.getJSONObject(i);
                values.put(param.getString("PARAM_NAME"), param.opt("VALUE"));
            }
        }

        String text(String name) {
            return values.optString(name, "").trim();
        }

        int number(String name) {
            return values.optInt(name, 0);
        }
    }
}

// Part of the stand-in for the SDK's backend (see BackendServer): the platform module's passport
// and pay paths (channel sign-in, account info, product list, pay limit, order, order status).
package com.ralsatra.pao.server;

import com.xiaomi.gamecenter.sdk.MiCommplatform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The platform paths, as the request interfaces of com.teltatra.sdk.allin.platform.request name
 * them:
 * <ul>
 * <li>POST {host_passport}/passport/channel/login (form app_id, channel, the channel's sign-in:
 * uid, session, nickName) and GET /passport/user/info?app_id&amp;game_id answer the "result"
 * envelope with data {game_id, game_token, uid, login_type}. One SDK user per channel account
 * (channel + uid); each sign-in issues a new game_token, which identifies the user after it.</li>
 * <li>GET {host_pay}/pay/product/list?app_id&amp;channel_id: the app's catalogue, the products sold
 * through that channel.</li>
 * <li>POST /pay/limit/check: refused when the user's paid total this month plus this pay passes
 * the limit the operator set for the user (none by default).</li>
 * <li>POST /pay/order?app_id= (JSON body): checks the user, product and price and records the
 * order; a third_party_trade_no already paid answers 160 with that order.</li>
 * <li>GET /pay/order/status?out_trade_no&amp;app_id: the recorded status (0 unpaid, 2 paid); an
 * unpaid Xiaomi order is first checked with Xiaomi, as the backend's order query would.</li>
 * </ul>
 * The pay paths answer the "code"/"message" envelope: 1 success, 10001 a parameter is missing or
 * wrong, 10002 unknown order, 10003 the user is not identified, {@link #CODE_PAY_LIMIT} refused.
 */
public final class BackendPlatform {

    /** The pay limit check refuses the pay. */
    static final int CODE_PAY_LIMIT = 10060;
    /** The order's third_party_trade_no was paid already. */
    static final int CODE_ALREADY_PAID = 160;

    static final int STATUS_UNPAID = 0;
    static final int STATUS_PAID = 2;

    private static final String CHANNEL_XIAOMI = "xiaomi";

    /** channel + ":" + channel uid → the SDK user. */
    private static final Map<String, User> USERS = new ConcurrentHashMap<>();
    /** app id → its products, in list order. */
    private static final Map<String, List<Product>> CATALOGUE = new ConcurrentHashMap<>();
    /** out_trade_no → order. */
    private static final Map<String, Order> ORDERS = new ConcurrentHashMap<>();
    /** game_id → the most it may pay in a calendar month (smallest currency unit). */
    private static final Map<String, Integer> MONTHLY_LIMITS = new ConcurrentHashMap<>();
    private static final AtomicInteger SEQUENCE = new AtomicInteger();

    static {
        resetCatalogue();
    }

    private BackendPlatform() {
    }

    // ---- operator side (tests) ----

    /** Takes every product of the app off sale. */
    public static void clearCatalogue(String appId) {
        CATALOGUE.put(appId, new CopyOnWriteArrayList<>());
    }

    /** Puts the game's own catalogue back (pao_game: two gem packs and a month card). */
    public static void resetCatalogue() {
        List<Product> products = new CopyOnWriteArrayList<>();
        products.add(new Product("pao_gem_60", "60宝石", "60颗宝石", 600, "CNY", CHANNEL_XIAOMI));
        products.add(new Product("pao_gem_300", "300宝石", "300颗宝石", 3000, "CNY", CHANNEL_XIAOMI));
        products.add(new Product("pao_month_card", "月卡", "30天每日领取宝石", 3000, "CNY", CHANNEL_XIAOMI, "huawei"));
        CATALOGUE.put("pao_game", products);
    }

    /** The most this user may pay in a calendar month, in fen; a negative value lifts the limit. */
    public static void setMonthlyPayLimit(String gameId, int fen) {
        if (fen < 0) {
            MONTHLY_LIMITS.remove(gameId);
        } else {
            MONTHLY_LIMITS.put(gameId, fen);
        }
    }

    /** The recorded status of an order (0 unpaid, 2 paid), -1 for an unknown one. */
    public static int orderStatus(String outTradeNo) {
        Order order = outTradeNo == null ? null : ORDERS.get(outTradeNo);
        return order == null ? -1 : order.status;
    }

    /** The orders received, oldest first, each as the JSON body it was placed with. */
    public static List<JSONObject> orders() {
        List<Order> list = new ArrayList<>(ORDERS.values());
        list.sort((a, b) -> Long.compare(a.sequence, b.sequence));
        List<JSONObject> bodies = new ArrayList<>();
        for (Order order : list) {
            bodies.add(order.body);
        }
        return bodies;
    }

    // ---- passport: POST {host_passport}/passport/channel/login ----

    static void channelLogin(BackendExchange ex) throws Exception {
        String appId = ex.param("app_id");
        String channel = ex.param("channel");
        String uid = ex.form.get("uid");
        String session = ex.form.get("session");
        if (isEmpty(appId) || isEmpty(channel) || isEmpty(uid) || isEmpty(session)) {
            ex.json(200, result(BackendApi.RESULT_BAD_PARAM, "app_id, channel, uid and session are required"));
            return;
        }
        User user = USERS.computeIfAbsent(channel + ":" + uid, key -> new User(channel, uid));
        synchronized (user) {
            user.session = session;
            user.token = UUID.randomUUID().toString().replace("-", "");
            if (!isEmpty(ex.form.get("nickName"))) {
                user.nickName = ex.form.get("nickName");
            }
            ex.json(200, result(BackendApi.RESULT_OK, "").put("data", user.toJSON()));
        }
    }

    // ---- passport: GET {host_passport}/passport/user/info?app_id=&game_id= ----

    static void userInfo(BackendExchange ex) throws Exception {
        if (isEmpty(ex.param("app_id")) || isEmpty(ex.param("game_id"))) {
            ex.json(200, result(BackendApi.RESULT_BAD_PARAM, "app_id and game_id are required"));
            return;
        }
        User user = identify(ex);
        if (user == null || !user.gameId.equals(ex.param("game_id"))) {
            ex.json(200, result(BackendApi.RESULT_NOT_IDENTIFIED, "not logged in"));
            return;
        }
        ex.json(200, result(BackendApi.RESULT_OK, "").put("data", user.toJSON()));
    }

    // ---- pay: GET {host_pay}/pay/product/list?app_id=&channel_id= ----

    static void productList(BackendExchange ex) throws Exception {
        String appId = ex.param("app_id");
        String channel = ex.param("channel_id");
        if (isEmpty(appId) || isEmpty(channel)) {
            ex.json(200, code(BackendApi.RESULT_BAD_PARAM, "app_id and channel_id are required"));
            return;
        }
        JSONArray data = new JSONArray();
        List<Product> products = CATALOGUE.get(appId);
        if (products != null) {
            for (Product product : products) {
                if (product.payChannels.contains(channel)) {
                    data.put(product.toJSON());
                }
            }
        }
        ex.json(200, code(BackendApi.RESULT_OK, "").put("data", data));
    }

    // ---- pay: POST {host_pay}/pay/limit/check (form) ----

    static void payLimitCheck(BackendExchange ex) throws Exception {
        String gameId = ex.param("game_id");
        String currency = ex.param("currency_type");
        int money = parseMoney(ex.param("money"));
        if (isEmpty(ex.param("app_id")) || isEmpty(gameId) || isEmpty(currency) || money <= 0) {
            ex.json(200, code(BackendApi.RESULT_BAD_PARAM, "app_id, game_id, currency_type and money are required")
                    .put("isAlert", false));
            return;
        }
        User user = identify(ex);
        if (user == null || !user.gameId.equals(gameId)) {
            ex.json(200, code(BackendApi.RESULT_NOT_IDENTIFIED, "not logged in").put("isAlert", false));
            return;
        }
        Integer limit = MONTHLY_LIMITS.get(gameId);
        if (limit != null && paidThisMonth(gameId) + money > limit) {
            ex.json(200, code(CODE_PAY_LIMIT, "本月充值已达上限（" + limit / 100 + "元），暂时无法充值")
                    .put("isAlert", true));
            return;
        }
        ex.json(200, code(BackendApi.RESULT_OK, "").put("isAlert", false));
    }

    // ---- pay: POST {host_pay}/pay/order?app_id= (JSON body) ----

    static void order(BackendExchange ex) throws Exception {
        JSONObject body;
        try {
            body = new JSONObject(ex.bodyText());
        } catch (Exception e) {
            ex.json(200, code(BackendApi.RESULT_BAD_PARAM, "a JSON body is required"));
            return;
        }
        String appId = ex.query.get("app_id");
        for (String key : new String[]{"app_id", "channel_id", "game_id", "role_id", "server_id", "product_id", "currency_type"}) {
            if (body.optString(key).isEmpty()) {
                ex.json(200, code(BackendApi.RESULT_BAD_PARAM, key + " is required"));
                return;
            }
        }
        if (!body.optString("app_id").equals(appId)) {
            ex.json(200, code(BackendApi.RESULT_BAD_PARAM, "app_id of the query and the body differ"));
            return;
        }
        User user = identify(ex);
        if (user == null || !user.gameId.equals(body.optString("game_id"))) {
            ex.json(200, code(BackendApi.RESULT_NOT_IDENTIFIED, "not logged in"));
            return;
        }
        Product product = findProduct(appId, body.optString("product_id"));
        if (product == null || !product.payChannels.contains(body.optString("channel_id"))) {
            ex.json(200, code(BackendApi.RESULT_BAD_PARAM, "product " + body.optString("product_id") + " is not on sale"));
            return;
        }
        String currency = body.optString("currency_type");
        Integer price = product.priceIn(currency);
        if (price == null || price != parseMoney(body.optString("money"))) {
            ex.json(200, code(BackendApi.RESULT_BAD_PARAM, "money does not match the price of " + product.id + " in " + currency));
            return;
        }
        // The game's own trade number makes the order idempotent: a paid one is not paid twice.
        String thirdParty = body.optString("third_party_trade_no");
        if (!thirdParty.isEmpty()) {
            for (Order old : ORDERS.values()) {
                if (old.gameId.equals(user.gameId) && thirdParty.equals(old.body.optString("third_party_trade_no"))) {
                    ex.json(200, code(old.status == STATUS_PAID ? CODE_ALREADY_PAID : BackendApi.RESULT_OK,
                            old.status == STATUS_PAID ? "order already paid" : "ok").put("data", old.orderText()));
                    return;
                }
            }
        }
        Order order = new Order(appId, user.gameId, price, body);
        ORDERS.put(order.outTradeNo, order);
        ex.json(200, code(BackendApi.RESULT_OK, "ok").put("data", order.orderText()));
    }

    // ---- pay: GET {host_pay}/pay/order/status?out_trade_no=&app_id= ----

    static void orderStatus(BackendExchange ex) throws Exception {
        String outTradeNo = ex.param("out_trade_no");
        if (isEmpty(outTradeNo) || isEmpty(ex.param("app_id"))) {
            ex.json(200, code(BackendApi.RESULT_BAD_PARAM, "out_trade_no and app_id are required"));
            return;
        }
        Order order = ORDERS.get(outTradeNo);
        if (order == null || !order.appId.equals(ex.param("app_id"))) {
            ex.json(200, code(BackendApi.RESULT_NOT_FOUND, "no order " + outTradeNo));
            return;
        }
        User user = identify(ex);
        if (user == null || !user.gameId.equals(order.gameId)) {
            ex.json(200, code(BackendApi.RESULT_NOT_IDENTIFIED, "not the order's user"));
            return;
        }
        synchronized (order) {
            if (order.status == STATUS_UNPAID && CHANNEL_XIAOMI.equals(order.channel)
                    && MiCommplatform.isOrderPaid(order.outTradeNo)) {
                order.status = STATUS_PAID;
                order.paidAt = System.currentTimeMillis();
            }
            ex.json(200, code(BackendApi.RESULT_OK, "").put("data", new JSONObject().put("status", order.status).toString()));
        }
    }

    // ---- helpers ----

    /** The user the request's game-id/game-token (header or cookie) sign in, else null. */
    private static User identify(BackendExchange ex) {
        String gameId = ex.gameId();
        String token = ex.gameToken();
        if (gameId == null || token == null) {
            return null;
        }
        for (User user : USERS.values()) {
            if (user.gameId.equals(gameId)) {
                return token.equals(user.token) ? user : null;
            }
        }
        return null;
    }

    private static Product findProduct(String appId, String productId) {
        List<Product> products = CATALOGUE.get(appId);
        if (products != null) {
            for (Product product : products) {
                if (product.id.equals(productId)) {
                    return product;
                }
            }
        }
        return null;
    }

    private static int paidThisMonth(String gameId) {
        Calendar start = Calendar.getInstance();
        start.set(Calendar.DAY_OF_MONTH, 1);
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        int total = 0;
        for (Order order : ORDERS.values()) {
            if (order.status == STATUS_PAID && order.gameId.equals(gameId) && order.paidAt >= start.getTimeInMillis()) {
                total += order.money;
            }
        }
        return total;
    }

    private static int parseMoney(String value) {
        try {
            return Integer.parseInt(value);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static JSONObject result(int result, String message) throws Exception {
        return new JSONObject().put("result", result).put("error_msg", message);
    }

    private static JSONObject code(int code, String message) throws Exception {
        return new JSONObject().put("code", code).put("message", message);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /** One SDK user: a channel account. */
    private static final class User {
        final String gameId;
        final String channel;
        final String uid;
        volatile String session;
        volatile String token;
        volatile String nickName = "";

        User(String channel, String uid) {
            this.channel = channel;
            this.uid = uid;
            gameId = String.valueOf(100000000L + SEQUENCE.incrementAndGet());
        }

        JSONObject toJSON() throws Exception {
            return new JSONObject().put("game_id", gameId).put("game_token", token).put("uid", uid)
                    .put("login_type", channel);
        }
    }

    /** One product of a catalogue. */
    private static final class Product {
        final String id;
        final String name;
        final String desc;
        final int price;
        final String currency;
        final List<String> payChannels = new ArrayList<>();

        Product(String id, String name, String desc, int price, String currency, String... payChannels) {
            this.id = id;
            this.name = name;
            this.desc = desc;
            this.price = price;
            this.currency = currency;
            this.payChannels.addAll(Arrays.asList(payChannels));
        }

        /** The price in this currency, null when the product is not sold in it. */
        Integer priceIn(String currencyType) {
            return currency.equals(currencyType) ? Integer.valueOf(price) : null;
        }

        JSONObject toJSON() throws Exception {
            return new JSONObject().put("product_id", id).put("product_name", name).put("product_desc", desc)
                    .put("price", price).put("currency_type", currency)
                    .put("multi_currency_pay", new JSONObject().put(currency, price))
                    .put("payChannel", new JSONArray(payChannels));
        }
    }

    /** One order as placed. */
    private static final class Order {
        final long sequence = SEQUENCE.incrementAndGet();
        final String outTradeNo;
        final String appId;
        final String gameId;
        final String channel;
        final int money;
        final JSONObject body;
        volatile int status = STATUS_UNPAID;
        volatile long paidAt;

        Order(String appId, String gameId, int money, JSONObject body) {
            this.appId = appId;
            this.gameId = gameId;
            this.money = money;
            this.body = body;
            channel = body.optString("channel_id");
            outTradeNo = "PAO" + System.currentTimeMillis() + String.format("%06d", sequence);
        }

        /** The order as the SDK reads it: out_trade_no plus the channel's fields, as JSON text. */
        String orderText() throws Exception {
            JSONObject text = new JSONObject().put("out_trade_no", outTradeNo).put("amount", money)
                    .put("currency_type", body.optString("currency_type"));
            if (CHANNEL_XIAOMI.equals(channel)) {
                // What XiaomiPlatform hands miUniPay: the order number, the game's pass-through
                // text and the amount in fen.
                text.put("biz_content", new JSONObject().put("cpOrderNumber", outTradeNo)
                        .put("extInfo", body.optString("extension")).put("amount", money).toString());
            }
            return text.toString();
        }
    }
}

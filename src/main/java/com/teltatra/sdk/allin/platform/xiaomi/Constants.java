/*
 * Integer result codes for login, payment, initialization and exit callbacks. CODE_LOGIN_CANCEL,
 * CODE_EXIT_APP_CANCEL and CODE_PAY_CANCEL all equal 10001, so that value alone does not tell
 * which flow was cancelled, while the failure codes 11500 to 11504 are all distinct.
 */
package com.teltatra.sdk.allin.platform.xiaomi;

public class Constants {


    // ======================== 登录结果回调码 ========================
    public static final int CODE_SUCCESS = 1;//登录、支付成功
    public static final int CODE_LOGIN_CANCEL = 10001;//登录取消
    public static final int CODE_EXIT_APP_CANCEL = 10001;//退出游戏弹框，用户点击取消
    public static final int CODE_LOGIN_FAILURE = 11501;//登录失败
    public static final int CODE_INIT_FAILURE = 11500;//初始化失败

    // ======================== 支付结果回调码 ========================
    public static final int CODE_PAY_CANCEL = 10001;//支付取消
    public static final int CODE_PAY_FAILURE = 11503;//支付失败
    public static final int CODE_ORDER_INFO_ERROR = 11502;//获取订单信息错误

    // ====================== 调用退出接口的回调码 ======================
    public static final int CODE_EXIT_APP_ACTIVITY_ERROR = 11504;//未传递游戏Activity对象




}

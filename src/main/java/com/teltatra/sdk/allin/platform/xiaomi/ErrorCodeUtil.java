/*
 * Turns integer result codes from login and payment calls into readable Chinese messages, each
 * returned as "code:<n>  msg:<text>". Callers choose getLoginErrorMessage or getPayErrorMessage by
 * which operation failed, because several negative codes mean different things in each table. Each
 * public method checks its own switch first and, on a miss, falls through to the private
 * getCommonErrorMessage, whose default gives "其他错误" for any code found nowhere. All members are
 * static and share no state, so calls need no setup and may run in any order.
 */
package com.teltatra.sdk.allin.platform.xiaomi;

/**
 * Static lookup holder with no fields, so there is nothing to construct or reset between calls.
 */
public class ErrorCodeUtil {

    /**
     * 登录错误码
     */
    public static String getLoginErrorMessage(int code){
        // This empty start value is never returned, because every branch below, default included,
        // assigns msg before the format call.
        String msg = "";
        // Codes matched here take precedence over the shared table. None of these login codes also
        // appears in getCommonErrorMessage, so the order only decides which table answers for
        // codes missing from this switch.
        switch (code) {
            case -104:
                msg = "登陆失败,没有进行实名认证";
                break;
            case -18006:
                msg = "登录操作正在进行中,请稍后";
                break;
            // -102 and -18003 share one message through case fall-through; in getPayErrorMessage,
            // -102 instead tells the user to log in first and -18003 reports a failed payment.
            case -102:
            case -18003:
                msg = "登录失败";
                break;
            // -12 and -18004 both report a cancelled login; the pay table gives the same pair its
            // own cancel wording.
            case -12:
            case -18004:
                msg = "登录取消";
                break;
            default:
                // An unknown code such as 42 matches no case here or in the shared table and ends
                // at its default, giving "code:42  msg:其他错误".
                msg = getCommonErrorMessage(code);
                break;
        }
        // %s prints the int in decimal, followed by two spaces before msg, so -104 becomes
        // "code:-104  msg:登陆失败,没有进行实名认证".
        return String.format("code:%s  msg:%s",code,msg);
    }

    /**
     * 支付错误码
     */
    public static String getPayErrorMessage(int code){
        // As in the login method, every branch assigns msg, so this start value never reaches the
        // result.
        String msg = "";
        // The negative codes reuse numbers from the login table but carry payment wording, so
        // passing a login code here gives a misleading message. The positive codes cover order,
        // amount, signature and account checks, and none of them is repeated in
        // getCommonErrorMessage.
        switch (code) {
            // In this table -102 asks the user to log in first, while the login table reads the
            // same code as a failed login.
            case -102:
                msg = "请先登录";
                break;
            case -12:
                msg = "取消支付";
                break;
            case -18006:
                msg = "支付操作正在进行中，请稍后";
                break;
            case -18005:
                msg = "重复支付";
                break;
            // -18004 gives the same text as -12, so the two cancel codes differ only in the
            // numeric prefix of the returned string.
            case -18004:
                msg = "取消支付";
                break;
            case -18003:
                msg = "支付失败";
                break;
            case 1506:
                msg = "cp订单号错误，检查CpOrderId参数是否为空";
                break;
            case 1507:
                msg = "订单金额错误";
                break;
            case 1508:
                msg = "支付方式错误";
                break;
            case 1509:
                msg = "订单id错误，请求的订单号不存在";
                break;
            case 1510:
                msg = "支付订单id错误";
                break;
            case 1511:
                msg = "支付结果错误";
                break;
            case 1512:
                msg = "支付金额错误";
                break;
            case 1513:
                msg = "订单类型错误";
                break;
            case 1514:
                msg = "CP编号错误，输入的CpOrderId参数为空";
                break;
            case 1515:
                msg = "AppId错误";
                break;
            case 1516:
                msg = "内部用户编号错误(uid错误)";
                break;
            case 1517:
                msg = "渠道号错误";
                break;
            case 1518:
                msg = "账户状态错误";
                break;
            case 1519:
                msg = "产品id错误";
                break;
            case 1520:
                msg = "session错误";
                break;
            case 1521:
                msg = "手机号码错误";
                break;
            case 1522:
                msg = "产品单价错误";
                break;
            case 1523:
                msg = "购买数量错误";
                break;
            case 1524:
                msg = "没有signature参数";
                break;
            case 1525:
                msg = "验证signature错误";
                break;
            case 1526:
                msg = "apkName错误";
                break;
            case 1527:
                msg = "apkSign错误";
                break;
            case 1528:
                msg = "sdkVersionCode错误";
                break;
            case 1529:
                msg = "卡面值错误";
                break;
            case 1530:
                msg = "cpUserInfo错误，透传参数超长，不要大于100个字符";
                break;
            case 1531:
                msg = "对账开始时间错误";
                break;
            case 1532:
                msg = "对账结束时间错误";
                break;
            case 1533:
                msg = "p参数错误";
                break;
            case 1534:
                msg = "订单描述信息错误";
                break;
            case 1535:
                msg = "充值金额错误";
                break;
            case 1536:
                msg = "充值类型错误";
                break;
            case 1537:
                msg = "充值订单号错误";
                break;
            case 1541:
                msg = "支付时间错误";
                break;
            case 1545:
                msg = "订单请求时间错误";
                break;
            case 1549:
                msg = "未配置计费信息";
                break;
            case 1569:
                msg = "交易订单已过期";
                break;
            case 1986:
                msg = "该商品已购买";
                break;
            case 1987:
                msg = "价格变化";
                break;
            case 1988:
                msg = "手机充值卡错误";
                break;
            case 1994:
                msg = "米币卡充值失败";
                break;
            case 1995:
                msg = "小米内部回调地址错误";
                break;
            case 1996:
                msg = "礼券调用异常";
                break;
            case 1997:
                msg = "银行卡号错误";
                break;
            case 1998:
                msg = "没有对应银行卡信息";
                break;
            case 1999:
                msg = "参数异常";
                break;
            case 2000:
                msg = "米币调用错误";
                break;
            case 2001:
                msg = "余额不足";
                break;
            case 2002:
                msg = "重复交易";
                break;
            case 2004:
                msg = "重复充值";
                break;
            case 2005:
                msg = "充值订单不存在";
                break;
            case 2006:
                msg = "充值订单状态不存在";
                break;
            case 2007:
                msg = "业务系统公钥不存在";
                break;
            case 2008:
                msg = "计费系统私钥不存在";
                break;
            case 2010:
                msg = "存储用户银行卡信息出错";
                break;
            case 2011:
                msg = "短信对应的PAYID错误";
                break;
            case 2012:
                msg = "订单不是直充直销";
                break;
            case 2013:
                msg = "充值订单不是只充值";
                break;
            case 2014:
                msg = "消费订单不存在";
                break;
            case 2015:
                msg = "直冲直销订单";
                break;
            case 3001:
                msg = "产品不存在或已经下线";
                break;
            case 3004:
                msg = "米粒账户金额错误";
                break;
            case 3301:
                msg = "获取用户米粒账户错误";
                break;
            case 3302:
                msg = "订单创建错误";
                break;
            case 3303:
                msg = "卡支付调用错误";
                break;
            case 3501:
                msg = "订单处理中";
                break;
            case 3502:
                msg = "订单处理超时";
                break;
            case 3510:
                msg = "订单失败，未知原因";
                break;
            case 3511:
                msg = "订单不存在，检查输入的订单号参数是否正确";
                break;
            case 3512:
                msg = "订单已支付";
                break;
            case 3513:
                msg = "输入参数miBi错误";
                break;
            case 3514:
                msg = "订购关系已经存";
                break;
            default :
                // Codes outside this table resolve through the shared one, e.g. 1984 gives
                // "code:1984  msg:Token过期", and 7 gives "code:7  msg:其他错误".
                msg = getCommonErrorMessage(code);
                break;
        }
        // Same format string as the login method, so both results can be logged or parsed the same
        // way.
        return String.format("code:%s  msg:%s",code,msg);
    }

    /**
     * 登录与支付共用的错误码
     */
    private static String getCommonErrorMessage(int code){
        // Returns only the bare message; the two public callers add the "code:" prefix, so the
        // code is never printed twice.
        String msg = "";
        // Holds codes used by both flows. A code added here changes login and pay output for that
        // number only if neither public switch already matches it, since their own cases are
        // checked first.
        switch (code) {
            case -107:
                msg = "通用错误，所有米聊社交API的错误返回都是-107";
                break;
            case -109:
                msg = "API接口访问受限";
                break;
            case 3005:
                msg = "auth验证失败";
                break;
            case 5000:
                msg = "获取设备ID失败";
                break;
            case 1546:
                msg = "已下线的应用，应用的包名错误，检查AppId、包名与开发者站配置的是否一致";
                break;
            case 1538:
                msg = "签名为空";
                break;
            case 4006:
                msg = "上传用户玩过的游戏失败";
                break;
            case 4007:
                msg = "修改用户信息错误";
                break;
            case 1984:
                msg = "Token过期";
                break;
            case 1985:
                msg = "需要登录";
                break;
            case 2003:
                msg = "签名错误";
                break;
            case 2009:
                msg = "网元不存在";
                break;
            case 4000:
                msg = "请求的authToken已过期，请重新登录";
                break;
            case 4001:
                msg = "请求的authToken非法，请重新登录";
                break;
            case 4002:
                msg = "serviceToken过期，请重新登录";
                break;
            case 4003:
                msg = "获取serviceToken失败，请重新登录";
                break;
            case 4004:
                msg = "验证serviceToken失败，请重新登录";
                break;
            case 6000:
                msg = "获取充值比例失败";
                break;
            case 6001:
                msg = "流量切分信息出错";
                break;
            case 6002:
                msg = "支付不合规被风控";
                break;
            case 1001:
                msg = "系统错误,请检查在后台是否配置计费";
                break;
            case 1002:
                msg = "数据库错误,联系小米开发解决";
                break;
            case 1003:
                msg = "缓存处理错误,联系小米开发解决";
                break;
            case 1004:
                msg = "http请求错误,联系小米开发解决";
                break;
            case 1006:
                msg = "json解析错误";
                break;
            case 1007:
                msg = "RSA签名错误";
                break;
            case 1008:
                msg = "查询结果为空";
                break;
            case 1009:
                msg = "AES解密错误";
                break;
            case 1010:
                msg = "风险控制非法请求";
                break;
            case 1501:
                msg = "未输入请求参数";
                break;
            case 1502:
                msg = "IP鉴权错误";
                break;
            case 1503:
                msg = "消息号错误";
                break;
            case 1504:
                msg = "网元错误";
                break;
            case 1505:
                msg = "小米id错误";
                break;
            case 1989:
                msg = "授权失败";
                break;
            case 1990:
                msg = "用户ID不匹配";
                break;
            case 1991:
                msg = "非法请求";
                break;
            case 1992:
                msg = "签名错误";
                break;
            case 1993:
                msg = "账号被冻结";
                break;
            // As the last fallback, this default means the public methods always return a
            // non-empty message, even for codes such as 0 or 9999 that no table lists.
            default:
                msg = "其他错误";
                break;
        }
        // The value goes back unformatted; formatting happens once, in the public caller.
        return msg;
    }
}

// Stand-in for the ThinkingData Android SDK (cn.thinkingdata.android, ThinkingAnalyticsSDK 2.8.x),
// which is not served here: only the members the SDK's BIThinkingData calls. The key pair used to
// encrypt uploads; the stand-in keeps it but sends plain JSON.
package cn.thinkingdata.android.encrypt;

public class TDSecreteKey {
    public String publicKey;
    public int version;
    public String symmetricEncryption;
    public String asymmetricEncryption;
}

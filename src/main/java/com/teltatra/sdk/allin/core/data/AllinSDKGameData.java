package com.teltatra.sdk.allin.core.data;

/**
 * The game's current role, as the game last reported it through updateRoleData.
 */
public class AllinSDKGameData {
    public String roleId = "";
    public String roleName = "";
    public String roleLevel = "";
    public String serverId = "";
    public String zoneId = "";
    public String roleSex = "";
    public String serverName = "";
    public String rolePower = "";
    public String extension = "";
    public String updateTiming = "";
}

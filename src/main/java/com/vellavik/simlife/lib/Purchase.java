package com.vellavik.simlife.lib;

import org.cocos2dx.lib.Cocos2dxActivity;

public class Purchase {
	
	/**
	 * Set only by init; Quit, SwitchUser and pay all dereference it, so init must run first.
	 */
	private static QHPlatform mPurchase;
	
	public static void init(Cocos2dxActivity activity) {
		mPurchase = new QHPlatform(activity);
	}
	
	public static void Quit() {
		mPurchase.exit();
	}
	
	public static void SwitchUser() {
		mPurchase.switchAccount();
	}
	
	
	/**
	 * userdata doubles as item id, roleid goes in as role name, and the description is always
	 * empty.
	 */
	public static void pay(String gameid, String areaid, String serverid, String accountid, String roleid, String payprice, String paymemo, String cburl, String channel, String userdata, String paytype, String productName, String qihuid, String token) {
		String m_itemid = userdata;
		String m_itemprice = payprice;
		String m_itemname = productName;
		String m_itemdesc = "";
		String m_userid = accountid;
		String m_channelid = channel;
		String m_callbackuri = cburl;
		String m_userdata = userdata;
		String m_rolename = roleid;
		String m_qihuid = qihuid;
		String m_token = token;
		mPurchase.payPurchase(m_itemid,m_itemprice,m_itemname,m_itemdesc,m_userid,m_channelid,m_callbackuri,m_userdata,m_rolename,m_qihuid,m_token);
	}
	
}

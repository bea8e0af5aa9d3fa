/*
 * Static facade that forwards purchase, quit and account-switch calls from the game to one shared
 * QHPlatform object, which init creates from the running Cocos2dxActivity.
 */
package com.vellavik.simlife.lib;

import org.cocos2dx.lib.Cocos2dxActivity;

public class Purchase {
	
	private static QHPlatform mPurchase;
	
	/**
	 * Must run before Quit, SwitchUser or pay, because each of them dereferences mPurchase.
	 */
	public static void init(Cocos2dxActivity activity) {
		mPurchase = new QHPlatform(activity);
	}
	
	public static void Quit() {
		mPurchase.exit();
	}
	
	public static void SwitchUser() {
		mPurchase.switchAccount();
	}
	
	
	public static void pay(String gameid, String areaid, String serverid, String accountid, String roleid, String payprice, String paymemo, String cburl, String channel, String userdata, String paytype, String productName, String qihuid, String token) {
		mPurchase.payPurchase(userdata,payprice,productName,"",accountid,channel,cburl,userdata,roleid,qihuid,token);
	}
	
}

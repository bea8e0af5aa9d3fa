/*
 * Stand-in for the 360 game-center SDK's screen activity (the SDK is not part of this project):
 * intents name it, nothing is shown.
 */
package com.qihoo.gamecenter.sdk.activity;

import android.app.Activity;

public class ContainerActivity extends Activity {
}

/*
 * Declares an activity that adds nothing to Activity's default behaviour.
 */
package com.elrira.xiaoer;

import android.app.Activity;

public class NavigationActivity extends Activity {

}

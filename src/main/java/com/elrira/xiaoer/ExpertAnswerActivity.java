/*
 * Declares an empty activity that adds no behaviour of its own.
 */
package com.elrira.xiaoer;

import android.app.Activity;

public class ExpertAnswerActivity extends Activity {
}

/*
 * Stand-in for Instabug's annotation screen (not the real SDK): an empty activity where the real
 * one lets the user mark up a screenshot for a bug report.
 */
package com.instabug.wrapper.impl.v10;

import android.app.Activity;

public class InstabugAnnotationActivity extends Activity {
}

package com.obtalin.ydncpt;

import android.app.Activity;

/*
 * 欢迎页: Global在它上面请求时不显示进度框
 */
public class WelcomeActivity extends Activity {
}

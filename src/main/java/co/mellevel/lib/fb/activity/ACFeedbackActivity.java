package co.mellevel.lib.fb.activity;

import android.app.Activity;

/**
 * The feedback form, opened with the extras "user_id" and "token".
 */
public class ACFeedbackActivity extends Activity {
}

/*
 * Checks a feedback message and email on the main thread, sends them as a JSON body on a
 * TaskExecutor thread, and reports the outcome back on the main thread. send() does the checks and
 * builds the body. post() makes the HTTP call and returns only whether the server answered 200, so
 * the screen cannot tell a network error from a rejection.
 */
package co.mellevel.lib.fb.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import co.mellevel.lib.fb.R;
import co.mellevel.lib.host.ApiHosts;
import co.mellevel.lib.host.TaskExecutor;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The feedback form, opened with the extras "user_id" and "token" of the signed-in user, and
 * "email_required" when the reply must go to an email. It sends to the API host.
 */
public class ACFeedbackActivity extends Activity {
    private static final String FEEDBACK_PATH = "/feedback/";
    private TextView messageEdit;
    private TextView emailEdit;
    private View sendButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        messageEdit = (TextView) findViewById(R.id.feedback_message_et);
        emailEdit = (TextView) findViewById(R.id.feedback_email_et);
        sendButton = findViewById(R.id.feedback_send_bt);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    private void send() {
        String message = messageEdit.getText().toString().trim();
        String email = emailEdit.getText().toString().trim();
        if (TextUtils.isEmpty(message)) {
            toast(R.string.feedback_empty_message);
            return;
        }
        // The email may be blank unless the opener set email_required; the message is never
        // optional.
        if (TextUtils.isEmpty(email) && getIntent().getBooleanExtra("email_required", false)) {
            toast(R.string.feedback_empty_email);
            return;
        }
        // LinkedHashMap keeps insertion order, so the JSON lists user_id, token, email, message in
        // that order.
        Map<String, Object> feedback = new LinkedHashMap<>();
        // A missing user_id extra is sent as 0.
        feedback.put("user_id", getIntent().getLongExtra("user_id", 0));
        feedback.put("token", getIntent().getStringExtra("token"));
        feedback.put("email", email);
        feedback.put("message", message);
        final String body = new JSONObject(feedback).toString();
        // One send at a time: the button comes back only if this one fails.
        sendButton.setEnabled(false);
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final boolean sent = post(body);
                // The toasts, finish and the button are all handled back on the main thread, never
                // from the pool thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (sent) {
                            toast(R.string.feedback_sent);
                            finish();
                        } else {
                            toast(R.string.feedback_failed);
                            sendButton.setEnabled(true);
                        }
                    }
                });
            }
        });
    }

    private static boolean post(String json) {
        try {
            byte[] body = json.getBytes("UTF-8");
            // Sends to the API host plus /feedback/; setDoOutput makes HttpURLConnection send a
            // POST.
            HttpURLConnection connection = (HttpURLConnection) new URL(ApiHosts.getServerHost() + FEEDBACK_PATH).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            // The length is the UTF-8 byte count, not the character count, so a message with é
            // (two bytes) still matches the declared length.
            connection.setFixedLengthStreamingMode(body.length);
            connection.getOutputStream().write(body);
            // Only 200 counts as sent; any other status, even another 2xx code, makes send()
            // re-enable the button.
            boolean sent = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
            connection.disconnect();
            return sent;
        } catch (Exception e) {
            return false;
        }
    }

    private void toast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }
}

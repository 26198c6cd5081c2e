/*
 * Collects free-text feedback. The send button runs onClick, which shows a toast for blank input
 * and otherwise logs the text as a "feedback" event and closes. The title bar's callback also
 * closes the screen.
 */
package com.daldato.flashlight;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.daldato.flashlight.util.Analytics;
import com.daldato.flashlight.util.TitleBarHelper;
import com.daldato.flashlight.view.Callback;
import com.flashlight.power.shin.R;

/**
 * Feedback screen: the typed text goes out through Analytics and the screen closes.
 */
public class FeedbackActivity extends Activity implements View.OnClickListener, Callback {
    private EditText feedbackText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fl_feedback_activity_layout);
        TitleBarHelper.setupTitleBar(getWindow().getDecorView(), R.id.titlebar, R.string.feedback_title, this);
        feedbackText = (EditText) findViewById(R.id.feedback_text);
        findViewById(R.id.feedback_send).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Trimming makes whitespace-only input count as empty. For example, "   " becomes "", gets
        // the toast, and the screen stays open.
        String text = feedbackText.getText().toString().trim();
        if (text.length() == 0) {
            Toast.makeText(this, R.string.feedback_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // This only queues the text, and Analytics reports it later on the main looper. Finishing
        // straight after does not drop the event, because the queue lives in the Analytics
        // singleton.
        Analytics.getInstance(this).logEvent("feedback", text);
        finish();
    }

    @Override
    public void onFinished() {
        finish();
    }
}

/*
 * Wires the three buttons of the main layout to a PhoneToneProcessor built in onCreate, which runs
 * on its own thread and reports back through the handler on the main thread. Start and Stop call
 * start_engine and stop_engine; Clear empties the shared tones and the text at once. If building
 * the processor throws, its message is shown and onCreate returns before any listener is set, so
 * the buttons then do nothing. onDestroy stops the processor and interrupts its thread.
 */
package dk.pelratix.PhoneTone_Extractor;

import android.app.Activity;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import dk.pelratix.phonetoneextractor.R;

/**
 * Main screen: starts, stops and clears the DTMF extraction and shows the keys heard.
 */
public class PhoneToneExtractor extends Activity {

    /**
     * Stays null when the constructor throws, which is why onDestroy checks it.
     */
    private PhoneToneProcessor processor = null;
    private TextView tv1;

    // Messages of PhoneToneProcessor: 1 is a key, -1 an error, 2 the read time (not shown).
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // Shows the whole string Ai.getTones() returns rather than the key in msg.obj, so
                // after the keys 1, 1, 2 and 3 the text reads "1123".
                tv1.setText(Ai.getTones());
            } else if (msg.what == -1) {
                // The error text replaces the keys shown; msg.obj must be a String here.
                tv1.setText((String) msg.obj);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        tv1 = (TextView) findViewById(R.id.tv1);

        // The error message is shown in tv1 instead of the keys.
        try {
            processor = new PhoneToneProcessor(handler, this, MediaRecorder.AudioSource.MIC);
        } catch (Exception e) {
            tv1.setText("" + e.getLocalizedMessage());
            return;
        }

        findViewById(R.id.start_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                processor.start_engine();
            }
        });
        findViewById(R.id.stop_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                processor.stop_engine();
            }
        });
        findViewById(R.id.clear_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Ai.resetTones();
                // Cleared here directly, since no message follows the reset.
                tv1.setText("");
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Ends the processor thread: the interrupted sleep throws, and run releases the recorder.
        if (processor != null) {
            processor.stop_engine();
            processor.interrupt();
        }
        super.onDestroy();
    }
}

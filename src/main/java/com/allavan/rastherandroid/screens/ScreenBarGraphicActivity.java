/*
 * Drives a progress bar from messages whose items are hex byte strings, each parsed with radix 16
 * through the hooks it overrides from ScreenDefaultActivity. onScreenCreate reads an optional
 * title index, a 16-bit maximum and a cancel flag, and resets progress to zero. Later onScreenSend
 * calls move the bar to the first data byte. setConstants supplies the layout and the state codes.
 */
package com.allavan.rastherandroid.screens;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.allavan.rastherandroid.R;

import java.util.ArrayList;

public class ScreenBarGraphicActivity extends ScreenDefaultActivity {

    public String nextState;
    public String currentState;

    /**
     * Maximum of the bar, built in onScreenCreate from bytes 4 (high) and 3 (low).
     */
    private int maxProgress;

    private TextView txtTitle;
    private Button cancelBtn;
    private ProgressBar progressBar1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        txtTitle = (TextView) findViewById(R.id.textView1);
        progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
        cancelBtn = (Button) findViewById(R.id.button4);
        // Stays hidden until onScreenCreate finds a nonzero byte 5.
        cancelBtn.setVisibility(View.INVISIBLE);
        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel acts exactly like the back button.
                onBackPressed();
            }
        });
        setLabel("");
    }

    @Override
    void onScreenCreate(ArrayList<String> receivedMessage) {
        setNextState(SCREEN_NONE);
        // The title is set unless bytes 1 and 2 are both "FF".
        if (!(receivedMessage.get(1)).equals("FF") || !(receivedMessage.get(2)).equals("FF")) {
            // indice do texto em 16 bits: byte 2 alto, byte 1 baixo
            Integer title = Integer.parseInt(receivedMessage.get(2), 16) * 256 + Integer.parseInt(receivedMessage.get(1),
                                                                                                  16);
            // The text is looked up by its decimal index. For example, byte 1 "2C" and byte 2 "01"
            // give 1*256+44 = 300, which is queried as "300".
            txtTitle.setText(getStringDB("INFO",
                                         Integer.toString(title),
                                         "LONG"));
        }
        // Byte 4 is the high part and byte 3 the low part. For example, "27" and "10" give
        // 39*256+16 = 10000 as the maximum.
        Integer maxValue0 = Integer.parseInt(receivedMessage.get(4), 16) * 256;
        Integer maxValue1 = Integer.parseInt(receivedMessage.get(3), 16);
        maxProgress = maxValue0 + maxValue1;
        progressBar1.setMax(maxProgress);
        // Each onScreenCreate restarts the bar from zero against the new maximum.
        progressBar1.setProgress(0);
        // byte 5 diferente de zero: a operacao pode ser cancelada
        if (Integer.parseInt(receivedMessage.get(5), 16) != 0) {
            cancelBtn.setVisibility(View.VISIBLE);
        } else {
            cancelBtn.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    void onScreenReceive(ArrayList<String> receivedMessage) {
    }

    @Override
    void onScreenSend(ArrayList<String> receivedMessage) {
        // Byte 0 is the count of data bytes that follow. All of them are parsed, but only the
        // first becomes the progress, so ["02","32","00"] sets it to 50. A count of 0 leaves the
        // bar unchanged.
        Integer length = Integer.parseInt(receivedMessage.get(0), 16);
        if (length > 0) {
            Integer value[] = new Integer[length];
            for (int i = 0; i < length; i++) {
                value[i] = Integer.parseInt(receivedMessage.get(i + 1), 16);
            }
            progressBar1.setProgress(value[0]);
        }
    }

    @Override
    void onScreenEnd(ArrayList<String> receivedMessage) {
    }

    @Override
    void setConstants() {
        // Layout and state codes read by ScreenDefaultActivity; the codes are hex strings compared
        // with message bytes.
        layoutResId = R.layout.activity_screen_bar_graphic;
        SCREEN_CANCEL = "00";
        SCREEN_END = "01";
        SCREEN_NONE = "FF";
    }

}

/*
 * Reads a 16-bit index from message bytes 2 (low) and 3 (high), parsed as hex, and stores it as a
 * decimal string under "Global DTC" in sharedPreferences. This happens in onScreenCreate and again
 * on each onScreenSend whose length byte is nonzero. The cancel button behaves like back, and
 * setConstants gives "FF" to both the end and none codes.
 */
package com.allavan.rastherandroid.screens;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.allavan.rastherandroid.R;

import java.util.ArrayList;

public class ScreenChangeDtcActivity extends ScreenDefaultActivity {

    private TextView txtSubtitle;
    private Button cancelBtn;

    private String title = "";
    private String subtitle = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        txtSubtitle = (TextView) findViewById(R.id.text_center);
        cancelBtn = (Button) findViewById(R.id.button4);
        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        setLabel("");
    }

    @Override
    void onScreenCreate(ArrayList<String> receivedMessage) {
        // For example, byte 2 "0A" and byte 3 "01" give 1*256+10 = 266, stored as the string
        // "266".
        Integer indexGlobalDTC = Integer.parseInt(receivedMessage.get(3),
                                                  16) * 256 + Integer.parseInt(receivedMessage.get(2),
                                                                               16);
        // commit() writes the preference synchronously before returning.
        sharedPreferences.edit()
                         .putString("Global DTC",
                                    String.valueOf(indexGlobalDTC))
                         .commit();
    }

    @Override
    void onScreenReceive(ArrayList<String> receivedMessage) {
    }

    @Override
    void onScreenSend(ArrayList<String> receivedMessage) {
        // Byte 0 is the length; zero skips the update, and any other value still reads only bytes
        // 2 and 3.
        Integer length = Integer.parseInt(receivedMessage.get(0), 16);
        if (length > 0) {
            Integer indexGlobalDTC = Integer.parseInt(receivedMessage.get(3), 16) * 256 + Integer.parseInt(receivedMessage.get(2),
                                                                                                           16);
            sharedPreferences.edit()
                             .putString("Global DTC",
                                        String.valueOf(indexGlobalDTC))
                             .commit();
        }

    }

    @Override
    void onScreenEnd(ArrayList<String> receivedMessage) {
    }

    @Override
    void setConstants() {
        layoutResId = R.layout.activity_screen_change_dtc;
        SCREEN_CANCEL = "00";
        // SCREEN_END and SCREEN_NONE share the same code "FF".
        SCREEN_END = "FF";
        SCREEN_NONE = "FF";
    }

}

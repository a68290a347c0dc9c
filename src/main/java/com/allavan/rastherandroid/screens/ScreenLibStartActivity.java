/*
 * Brief start-up screen that shows a wait message and closes itself. startDefault hands over to
 * the communication screen, and startScreen finishes this activity right after the inherited start
 * logic runs. The other screen hooks do nothing here, and setConstants assigns no layout or codes.
 */
package com.allavan.rastherandroid.screens;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.allavan.rastherandroid.R;

import java.util.ArrayList;

public class ScreenLibStartActivity extends ScreenDefaultActivity {

    protected TextView txtContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        txtContent = (TextView) findViewById(R.id.text_center);
    }

    @Override
    public void startDefault() {
        startCommunicationScreen();
    }

    @Override
    public void startScreen(Context context, Bundle extras, ArrayList<String> receivedData) {
        super.startScreen(context, extras, receivedData);
        // finish() comes after the super call, so this activity closes only once the start has
        // been passed on.
        finish();
    }

    @Override
    void onScreenCreate(ArrayList<String> receivedMessage) {
        txtContent.setVisibility(View.VISIBLE);
        txtContent.setText(R.string.wait);
    }

    @Override
    void onScreenReceive(ArrayList<String> receivedMessage) {
    }

    @Override
    void onScreenSend(ArrayList<String> receivedMessage) {
    }

    @Override
    void onScreenEnd(ArrayList<String> receivedMessage) {
    }

    @Override
    void setConstants() {
    }
}

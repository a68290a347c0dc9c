/*
 * Shows a device information message made of a title and a subtitle. Each is a 16-bit
 * little-endian id looked up in the INFO string table, and the two are joined on separate lines in
 * the centre text view. onScreenCreate sets them from the screen's opening message, and
 * onScreenSend replaces them from later messages, where a missing title becomes the literal
 * "Info". The only input is a cancel button that takes the back path.
 */
package com.allavan.rastherandroid.screens;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.allavan.rastherandroid.R;

import java.util.ArrayList;

public class ScreenInfoActivity extends ScreenDefaultActivity {

    private TextView txtSubtitle;
    public String currentState;
    public String nextState;

    /**
     * title persists between calls, so onScreenCreate keeps an earlier title when a message
     * carries none.
     */
    private String title = "";
    private String subtitle = "";

    private Button cancelBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        txtSubtitle = (TextView) findViewById(R.id.text_center);

        cancelBtn = (Button) findViewById(R.id.button4);

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                onBackPressed();
            }
        });

        setLabel("");
    }
    @Override
    void onScreenCreate(ArrayList<String> receivedMessage) {

        // "FF FF" means no title message
        if(!receivedMessage.get(1).equals("FF") || !receivedMessage.get(2).equals("FF"))
        {
            // Id 0 is raised to 1 for both title and subtitle, so "00","00" looks up entry 1.
            int message = Integer.parseInt(receivedMessage.get(2),16)*256 + Integer.parseInt(receivedMessage.get(1),16);
            if(message == 0)
                message = 1;
            title = getStringDB("INFO", Integer.toString(message), "LONG");
        }
        // Bytes 3 and 4 give the subtitle id the same way, and they are read even when the title
        // is absent.
        int messageSub = Integer.parseInt(receivedMessage.get(4),16)*256 + Integer.parseInt(receivedMessage.get(3),16);
        if(messageSub == 0)
            messageSub = 1;

        // Without a title, the subtitle stands alone rather than following an empty first line.
        if(!title.equalsIgnoreCase(""))
            subtitle = title + "\n" + getStringDB("INFO", Integer.toString(messageSub), "LONG");
        else
            subtitle = getStringDB("INFO", Integer.toString(messageSub), "LONG");

        if (!subtitle.equalsIgnoreCase("")) {
            txtSubtitle.setText(subtitle);
        }
    }

    @Override
    void onScreenReceive(ArrayList<String> receivedMessage) {

    }

    @Override
    void onScreenSend(ArrayList<String> receivedMessage) {
        // Any parse or index error, such as a message with fewer than five entries, is swallowed
        // and leaves the shown text as it was.
        try{
            if(receivedMessage.size() > 2)
            {
                // A zero count in byte 0 means no update.
                if(Integer.parseInt(receivedMessage.get(0),16) > 0)
                {
                    if(receivedMessage.get(1).equals("FF") && receivedMessage.get(2).equals("FF"))
                    {
                        // Unlike onScreenCreate, a missing title here becomes the literal "Info",
                        // so the text always has two lines.
                        title = "Info";
                    }
                    else
                    {
                        int message = Integer.parseInt(receivedMessage.get(2),16)*256 + Integer.parseInt(receivedMessage.get(1),16);
                        if(message == 0)
                            message = 1;
                        title = getStringDB("INFO", Integer.toString(message), "LONG");
                    }

                    int messageSub = Integer.parseInt(receivedMessage.get(4),16)*256 + Integer.parseInt(receivedMessage.get(3),16);
                    if(messageSub == 0)
                        messageSub = 1;

                    subtitle = title  + "\n" + getStringDB("INFO", Integer.toString(messageSub), "LONG");
                    if (!subtitle.equalsIgnoreCase("")) {
                        txtSubtitle.setText(subtitle);
                    }
                }
            }
        }catch(Exception e){ }

    }

    @Override
    void onScreenEnd(ArrayList<String> receivedMessage) {

    }

    @Override
    void setConstants() {
        layoutResId = R.layout.activity_screen_info;
        SCREEN_CANCEL 		= "00";
        // End and none share the code FF.
        SCREEN_END 			= "FF";
        SCREEN_NONE 		= "FF";
    }
}

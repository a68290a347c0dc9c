/*
 * Shows a diagnostic trouble code that arrives as a length-prefixed list of hex bytes, together
 * with its text looked up in up to three DTC tables. onCreate wires the buttons and starts with
 * empty tables. onScreenCreate fills them from the module's XML, from an optional global module
 * stored in preferences, and from module "1511". onScreenSend then decodes the code and searches
 * those tables in that order. The tables are shared fields, so onScreenCreate must run before
 * onScreenSend for any match to be found.
 */
package com.allavan.rastherandroid.screens;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.allavan.rastherandroid.R;
import com.allavan.rastherandroid.controller.XmlReader;
import com.allavan.rastherandroid.functions.RastherListActivity;
import com.allavan.rastherandroid.utils.Logger;
import com.allavan.rastherandroid.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Tela que mostra um código de falha (DTC) e a mensagem correspondente.
 */

public class ScreenPrintDtcActivity extends ScreenDefaultActivity
{

    protected TextView txtTitle;
    protected TextView txtContent;

    /**
     * Code that the next button stores in nextState; it differs from SCREEN_END and SCREEN_NONE,
     * which setConstants sets to "FF".
     */
    private String SCREEN_NEXT = "01";

    public static final String ITEM_DTC = "DTC";
    public static final String ITEM_STATUS = "Status";
    public static final String ITEM_MSG = "Msg";
    public static final String ITEM_COND = "Cond";
    public static final String ITEM_MAN = "Man";

    /**
     * DTC tables whose items carry ITEM_DTC and ITEM_MSG. They start empty in onCreate, so if
     * loading fails the searches in onScreenSend run over empty lists rather than null.
     */
    ArrayList<RastherListActivity.Item> xmlData;
    ArrayList<RastherListActivity.Item> xmlDataGlobalModule;
    ArrayList<RastherListActivity.Item> xmlDataOBDII;

    /**
     * Module id of the global DTC table; "65535" means none is configured, and then that table is
     * neither loaded nor searched.
     */
    private String globalModule = "65535";

    private Button cancelBtn;
    private Button nextBtn;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        txtTitle = (TextView) findViewById(R.id.textView1);
        txtContent = (TextView) findViewById(R.id.text_center);

        cancelBtn = (Button) findViewById(R.id.button4);
        nextBtn = (Button) findViewById(R.id.button3);

        // Cancel flags the click and goes back, while next only flags the click and records
        // SCREEN_NEXT in nextState.
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicked = true;
                onBackPressed();
            }
        });

        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicked = true;
                nextState = SCREEN_NEXT;
            }
        });

        setLabel("");

        xmlData = new ArrayList<>();
        xmlDataGlobalModule = new ArrayList<>();
        xmlDataOBDII = new ArrayList<>();
    }

    @Override
    void onScreenCreate(ArrayList<String> receivedMessage) {
        setNextState(SCREEN_NONE);

        try {
            // The three loads share one try block, so an exception in one leaves the later tables
            // as they were, usually still empty, and the error is only printed.
            xmlData = XmlReader.getXmlDataDtc(Utils.getXmlParserFromModule(this, extras.getString("Module XML")),this);

            globalModule = sharedPreferences.getString("Global DTC", "65535");

            if (!globalModule.equals("65535")) {
                xmlDataGlobalModule = XmlReader.getXmlDataDtc(Utils.getXmlParserFromModule(this, globalModule), this);
            }

            // The OBD-II table is loaded from module "1511" whether or not a global module is set.
            xmlDataOBDII = XmlReader.getXmlDataDtc(Utils.getXmlParserFromModule(this, "1511"), this);

        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

    }

    @Override
    void onScreenReceive(ArrayList<String> receivedMessage) {

    }

    @Override
    void onScreenSend(ArrayList<String> receivedMessage) {
        String valueAux;

        // Byte 0 gives how many character bytes follow, each one a hex string; for
        // ["05","50","30","31","30","30"] the loop builds "P0100". A count of zero returns without
        // touching the display.
        int aux = Integer.parseInt(receivedMessage.get(0), 16);//Lê o tamanho do campo

        if (aux <= 0) {//Verifica se o campo tem conteúdo
            return;
        } else {//Lê o valor do campo da variável
            valueAux = "";

            for (int i = 0; i < aux; i++) {//Encontra o valor em ASCII
                valueAux = valueAux + (char) (Integer.parseInt(receivedMessage.get(i + 1), 16));
            }
        }

        // Starts as INFO message 26, which stays as the text when no table holds the code.
        String msgValue = getStringDB("INFO", "26", "LONG");
        boolean flagDtcFound = false;
        boolean flagDtcGlobalFound = false;

        // Matches ignore case and the first hit wins; each later table is searched only when the
        // earlier ones found nothing.
        for (int i = 0; i < xmlData.size(); i++) {
            if (xmlData.get(i).getString(ITEM_DTC).equalsIgnoreCase(valueAux)) {
                msgValue = getStringDB("DTC", xmlData.get(i).getString(ITEM_MSG), "LONG");
                Logger.d("ScreenPrintDtc", "flagDtcFound");
                flagDtcFound = true;
                break;
            }
        }

        if (!globalModule.equals("65535") && !flagDtcFound) {
            for (int i = 0; i < xmlDataGlobalModule.size(); i++) {
                if (xmlDataGlobalModule.get(i).getString(ITEM_DTC).equalsIgnoreCase(valueAux)) {
                    msgValue = getStringDB("DTC", xmlDataGlobalModule.get(i).getString(ITEM_MSG), "LONG");
                    Logger.d("ScreenPrintDtc", "flagDtcGlobalFound");
                    flagDtcGlobalFound = true;
                    break;
                }
            }
        }

        if (!flagDtcFound && !flagDtcGlobalFound) {
            for (int i = 0; i < xmlDataOBDII.size(); i++) {
                if (xmlDataOBDII.get(i).getString(ITEM_DTC).equalsIgnoreCase(valueAux)) {
                    msgValue = getStringDB("DTC", xmlDataOBDII.get(i).getString(ITEM_MSG), "LONG");
                    Logger.d("ScreenPrintDtc", "OBDIIFound");
                    break;
                }
            }
        }



        // A match whose message text comes back empty also falls back to INFO message 26.
        if(msgValue.equalsIgnoreCase(""))
            msgValue = getStringDB("INFO", "26", "LONG");


        // The code goes in the content view and its message in the title view.
        txtContent.setVisibility(View.VISIBLE);
        txtContent.setText(valueAux);
        txtTitle.setText(msgValue);
        Logger.d("ScreenPrintDtc", "Title: " + valueAux + " - " + msgValue);

    }

    @Override
    void onScreenEnd(ArrayList<String> receivedMessage) {

    }

    @Override
    void setConstants() {
        // SCREEN_END and SCREEN_NONE share the value "FF" here.
        layoutResId = R.layout.activity_screen_print_dtc;
        SCREEN_CANCEL = "00";
        SCREEN_END = "FF";
        SCREEN_NONE = "FF";
    }
}

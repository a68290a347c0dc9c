/*
 * Shows the chosen vehicle position grid, connector images and pin table for an application. When
 * the OK button is pressed, it drives a Bluetooth exchange with the device and opens
 * DiagnosticActivity once that exchange ends. onCreate reads the intent extras, loads the module
 * XML and builds the views, and onClickBtnOk then hands the software device messages, pins and
 * module to BluetoothService and starts communication. Each reply reaches the Handler, which moves
 * communicatingIndex through a firmware check, firmware download steps, a status check and a
 * graphic analysis query, alternating acks with sends through isReceivingAck. Timeouts and
 * application search messages call reloadApplication, which rewrites extras, module and pins from
 * the database.
 */
package com.allavan.rastherandroid.choice;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allavan.rastherandroid.DiagnosticActivity;
import com.allavan.rastherandroid.R;
import com.allavan.rastherandroid.RastherDefaultActivity;
import com.allavan.rastherandroid.SettingsActivity;
import com.allavan.rastherandroid.controller.BluetoothService;
import com.allavan.rastherandroid.controller.XmlReader;
import com.allavan.rastherandroid.db.DataBaseAdapter;
import com.allavan.rastherandroid.functions.RastherListActivity.Item;
import com.allavan.rastherandroid.utils.Logger;
import com.allavan.rastherandroid.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Classe que sera chamada quando uma posicao nao nula for definida em uma escolha. Duas imagens serao mostradas. Uma para posicao, que pode ser "dentro" ou "fora" do veiculo, e outra,sobreposta,
 * para a posicao acessada dentro do grid.
 */
public class PositionActivity extends RastherDefaultActivity {

    // ID do modulo para comunicacao
    private String module;
    // Armazena os dados do xml
    private ArrayList<Item> allItemsFromXml;
    // armazena o conjunto de hex que serão enviados durante o download
    private ArrayList<String> softwareDeviceMessages = new ArrayList<String>();

    /**
     * Step counter for the handler's exchange. -2 means the firmware check is still due. Values up
     * to softwareDeviceMessages.size() + 3 are sent through firmwareDownload. size() + 3 itself is
     * the status check, and anything larger is the graphic analysis stage. onResume and the retry
     * popup's negative button set it back to -2, while the restart and lib start paths jump it to
     * size() + 4.
     */
    private int communicatingIndex;
    /**
     * Pins handed to firmwareDownload and setSoftwareDeviceMessages. They are "7" and "1" for the
     * vehicle connector; otherwise they come from the extras or, after reloadApplication, from the
     * APLICACAO_CONECTOR row.
     */
    private String pinXToSend;
    private String pinYToSend;
    /**
     * When true, the next reply advances communicatingIndex and sends the next step. When false,
     * the next reply is only acknowledged and the flag turns true. Replies therefore alternate
     * between an ack and a step.
     */
    private boolean isReceivingAck;
    /**
     * Set after sendStop at the status check. While it is set, the next reply is acked and the one
     * after that restarts communication from the firmware check.
     */
    private boolean isSendingProtocolStop;
    /**
     * Initial timeout read from the module XML by loadModule and passed to BluetoothService before
     * each start. It keeps its previous value for module "2000", where no XML is read.
     */
    private int xmlTimeOut;
    /**
     * Starts false, so the first pass beyond the last step sends the graphic analysis query
     * instead of leaving. readXml is the only place that sets it, and nothing in this class sets
     * it back to false.
     */
    private boolean communicatingGraphicAnalysis = false;
    /**
     * Set only to true, by checkGraphicAnalysis, when a supported item has its graph flag. It is
     * forwarded to DiagnosticActivity as "Option Graphic Analysis".
     */
    private boolean hasGraphicAnalysisOption = false;
    /**
     * Starts true, so it stays true if no supported list is ever parsed. checkGraphicAnalysis sets
     * it to whether that list is non-empty, and it is forwarded as "has measure".
     */
    private boolean hasMeasures = true;
    /**
     * Refers to this activity; showTerminalTable uses it to open config.xml from the internal
     * directory.
     */
    private Context context;
    /**
     * Opened for the CR, MSG and HIST_FAV indexes in onCreate and closed in onDestroy. Every
     * cursor query in this class goes through it.
     */
    protected DataBaseAdapter db;

    /**
     * Built during activity construction on the main thread, so every branch runs there and can
     * touch views and fields directly. Each case is chosen by the message kind BluetoothService
     * posts.
     */
    private final Handler handler = new Handler(){
        // Payload of the latest reply as returned by getDataOrNull. Its first entry is tested for
        // the battery response and the command response kinds.
        private ArrayList<String> data;

        @Override
        public void handleMessage(Message msg){
            switch(msg.what){
            case BluetoothService.MESSAGE_READ:
                // msg.obj holds the raw reply as a list of strings. getDataOrNull extracts its
                // payload, while the raw list is kept below for the status byte and the firmware
                // check.
                data = bluetoothService.cmd.getDataOrNull((ArrayList<String>) msg.obj);

                // Battery replies, requested in onResume for function screens, are handled on
                // their own and never move communicatingIndex or the ack flag.
                if(bluetoothService.cmd.isMpuReadBatteryResponse(data.get(0))){
                    verifyBattery(bluetoothService.cmd.get4DigitInt(data));
                    break;
                }

                final ArrayList<String> receivedMessage = (ArrayList<String>) msg.obj;

                // Stop phase. After sendStop, the first reply only gets an ack. The second
                // restarts communication with the same service settings as onClickBtnOk and index
                // -2, leaving isReceivingAck true just as onResume does.
                if(isSendingProtocolStop){
                    if(isReceivingAck){
                        isSendingProtocolStop = false;
                        communicatingIndex = -2;
                        bluetoothService.setXmlTimeOut(xmlTimeOut);
                        bluetoothService.setProtocolStarted(false);
                        bluetoothService.setSoftwareDeviceMessages(softwareDeviceMessages, pinXToSend, pinYToSend, module);
                        bluetoothService.sendStartCommunication(0);
                    }else{
                        isReceivingAck = true;
                        bluetoothService.cmd.sendAck();
                    }
                }else{

                    // While the firmware check is due, each reply's data is compared with
                    // softwareDeviceMessages. On a match the index jumps to size(), so the steps
                    // below it are skipped. Example with size() 2: -2 becomes 2, the increment
                    // below makes it 3, and firmwareDownload(3) is sent.
                    if(communicatingIndex == -2){
                        if(bluetoothService.cmd.checkCurrentFirmware(softwareDeviceMessages, bluetoothService.cmd.getData(receivedMessage))){
                            communicatingIndex = softwareDeviceMessages.size();
                        }
                    }

                    // Advance on the reply that follows an ack. Trace with size() 2 and no
                    // firmware match: -2 becomes -1 and firmwareDownload(-1) is sent. Each later
                    // pair of replies moves it by one up to 5, the status step, and the advance
                    // after the status ack reaches 6, which is past the end.
                    if(isReceivingAck){

                        isReceivingAck = false;
                        communicatingIndex++;

                        // Beyond size() + 3 the download steps are over. The first time, the
                        // graphic analysis query is sent. After readXml has run, the progress
                        // dialog closes and DiagnosticActivity opens.
                        if(communicatingIndex > (softwareDeviceMessages.size() + 3)){
                            if(communicatingGraphicAnalysis){
                                dismissDialog();
                                startNextActivity();
                            }else{
                                sendGraphicAnalysisCheckCmd();
                            }
                        }else{
                            // The current index, the whole message list and the pins as a
                            // two-element array, X then Y, are passed for each download step.
                            bluetoothService.cmd.firmwareDownload(communicatingIndex, softwareDeviceMessages, new String[] {
                                    pinXToSend, pinYToSend
                            }, false);
                        }

                    }else if(communicatingIndex == (softwareDeviceMessages.size() + 3)){
                        // Status step at index size() + 3. A fifth raw entry other than "00" sends
                        // a stop and enters the stop phase. "00" is acked, so the next advance
                        // goes past the end.
                        if(!receivedMessage.get(4).equalsIgnoreCase("00")){
                            isSendingProtocolStop = true;
                            bluetoothService.cmd.sendStop();

                        }else{
                            isReceivingAck = true;
                            bluetoothService.cmd.sendAck();
                        }
                    }else if(communicatingIndex > (softwareDeviceMessages.size() + 3)){

                        // Graphic analysis stage, reached with the ack flag false. A reply that is
                        // not a command response sends the query again. A command response is
                        // parsed into supported measure indexes, recorded in the two flags, and
                        // acked so the next reply advances past the end and opens diagnostics.
                        if(!bluetoothService.cmd.isCommandResponse(data.get(0))){
                            sendGraphicAnalysisCheckCmd();
                        }else{
                            ArrayList<Integer> supportedList = getSupported(bluetoothService.cmd.getData(receivedMessage));
                            checkGraphicAnalysis(supportedList);
                            isReceivingAck = true;
                            bluetoothService.cmd.sendAck();
                        }

                    }else{
                        // Any other reply between steps is acknowledged, arming the next advance.
                        isReceivingAck = true;
                        bluetoothService.cmd.sendAck();
                    }
                }

                break;
            // On timeout while an application search is running, the current candidate is reloaded
            // before the retry popup is shown. With an empty search list, only the popup appears.
            case BluetoothService.MESSAGE_XML_TIME_OUT:
                if(bluetoothService.getSearchingApplication().size() > 0){
                    Integer sAplId = bluetoothService.getSearchingApplication().get(bluetoothService.getSearchingApplicationIndex());
                    Logger.d(PositionActivity.class.getSimpleName(), "LOADSEARCHAPPLICATION: " + sAplId);
                    // OR-ing 0x80000000 sets the sign bit, so an id of 5 becomes -2147483643.
                    // reloadApplication then filters APLID on that negative text.
                    reloadApplication(sAplId | 0x80000000);
                }
                restartProtocol();
                break;
            // After a restart the firmware steps are skipped. size() + 4 is already past the end,
            // so the next command response is read as the supported list.
            case BluetoothService.MESSAGE_PROTOCOL_RESTARTED:
                isReceivingAck = false;
                communicatingIndex = softwareDeviceMessages.size() + 4;
                sendGraphicAnalysisCheckCmd();
                break;
            case BluetoothService.MESSAGE_SCREENLIBSTART:
                // On return, onResume sees libStartScreens and resumes the exchange at the graphic
                // analysis stage.
                startLibStartScreens(activityContext);
                break;
            case BluetoothService.MESSAGE_CONNECTION_LOST:
                dismissAlertDialog();
                showConnectionLost();
                break;
            // The service asks for the next search candidate. It is reloaded with the sign bit
            // set, which also reloads the module messages and pins, and communication starts again
            // with those values.
            case BluetoothService.MESSAGE_LOADSEARCHAPPLICATION:
                Integer sAplId = bluetoothService.getSearchingApplication().get(bluetoothService.getSearchingApplicationIndex());
                Logger.d(PositionActivity.class.getSimpleName(), "LOADSEARCHAPPLICATION: " + sAplId);

                reloadApplication(sAplId | 0x80000000);
                bluetoothService.resumeSending();
                bluetoothService.setXmlTimeOut(xmlTimeOut);
                bluetoothService.setProtocolStarted(false);
                bluetoothService.setSoftwareDeviceMessages(softwareDeviceMessages, pinXToSend, pinYToSend, module);
                bluetoothService.sendStartCommunication(0);
                break;

            }
        }
    };

    /**
     * Keys for Item entries and extras. OBDII_NAME and ITEM_NAME share the text "Name".
     */
    public static final String OBDII_NAME = "Name";
    public static final String OBDII_MODULE = "Module";
    public static final String OBDII_PINX = "Pin x";
    public static final String OBDII_PINY = "Pin y";
    public static final String ITEM_NAME = "Name";
    public static final String ITEM_MSG = "Message";
    public static final String ITEM_MSGVALUE = "Message value";
    public static final String ITEM_TYPE = "Typename";
    public static final String ITEM_UNIT = "Unit";
    public static final String ITEM_DP = "Decimal Point";
    public static final String ITEM_MEASURE = "Measure";
    public static final String ITEM_ORIGINAL_MEASURE = "Original Measure";
    public static final String ITEM_ANALISIS_GRAPH = "Analisis Graph Flag";
    public static final String ITEM_MIN = "Min";
    public static final String ITEM_MAX = "Max";
    /**
     * ITEM_CHECKED and ITEM_MAN are the same key "Man", so the man text that itemConstructor
     * writes through ITEM_CHECKED is read back with ITEM_MAN.
     */
    public static final String ITEM_CHECKED = "Man";
    public static final String ITEM_MAN = "Man";

    /**
     * Request code for DiagnosticActivity, matched in onActivityResult to trigger the reload.
     */
    public static final int requestDiagnostic = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState, handler);
        libStartScreens = false;
        isSendingProtocolStop = false;
        context = this;

        // Null means the measures are not loaded yet. readXml fills them on first use and keeps
        // them for the rest of the screen's life.
        allItemsFromXml = null;

        setContentView(R.layout.activity_position);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Init Data base
        db = new DataBaseAdapter(this);
        // The databases must be open before loadViews, which queries APLICACAO_CONECTOR for the
        // connection and terminal images.
        db.open(DataBaseAdapter.DB_INDEX_CR);
        db.open(DataBaseAdapter.DB_INDEX_MSG);
        db.open(DataBaseAdapter.DB_INDEX_HIST_FAV);

        // extras is not declared here, and reloadApplication and startNextActivity later rewrite
        // it. From then on it carries this screen's current application, not only what the intent
        // delivered.
        extras = getIntent().getExtras();

        loadHeader();

        // The vehicle connector always uses pins 7 and 1; other connectors take the pins the
        // previous screen chose.
        if(extras.getBoolean("Is Connector D0")){
            pinXToSend = "7";
            pinYToSend = "1";
        }else{
            pinXToSend = extras.getString("Connector Pin X");
            pinYToSend = extras.getString("Connector Pin Y");
        }

        // loadModule must run before the exchange starts, as it fills softwareDeviceMessages and
        // xmlTimeOut, which onClickBtnOk hands to the service.
        loadModule(extras.getString("Module XML"));

        loadViews();

    }

    /**
     * Shows the error popup. Its button finishes the screen through finishActivity, so an
     * unreadable module or a failed measure load ends this activity.
     */
    private void handleError(){

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1){
                finishActivity();
            }
        };

        alertDialog = Utils.showErrorPopUp(getResources().getString(R.string.error_popup_title), getResources().getString(R.string.error_popup_msg),
                PositionActivity.this, onClickListener);
        alertDialog.show();
    }

    @Override
    protected void onResume(){
        // Two paths. Returning from the lib start screens resumes at the graphic analysis stage by
        // acking with index size() + 4 and the flag false. Any other resume rearms the firmware
        // check at -2 with the flag true, so the first reply after OK advances.
        super.onResume();
        if(libStartScreens){
            libStartScreens = false;

            isReceivingAck = false;
            communicatingIndex = softwareDeviceMessages.size() + 4;

            // Notifying the BluetoothService
            bluetoothService.resumeSending();
            bluetoothService.setHandler(handler);
            bluetoothService.cmd.sendAck();

        }else{
            // The service is resumed and reattached to this handler on a worker thread after a 500
            // ms pause. A battery read follows only for function screens, and any failure is only
            // printed.
            Thread thread = new Thread(){

                @Override
                public void run(){
                    try{
                        sleep(500);
                        bluetoothService.resumeSending();
                        bluetoothService.setHandler(handler);
                        if(extras.containsKey("Function ID")){
                            bluetoothService.mpuReadBattery();
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            };
            thread.start();
            // These two assignments run on the main thread immediately, before the delayed thread
            // does its work.
            communicatingIndex = -2;
            isReceivingAck = true;
        }
    }

    @Override
    public void onBackPressed(){
        // Back closes the screen with a slide to the right.
        finish();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    protected void onDestroy(){
        // Closes the three database indexes opened in onCreate.
        super.onDestroy();
        db.close(DataBaseAdapter.DB_INDEX_CR);
        db.close(DataBaseAdapter.DB_INDEX_MSG);
        db.close(DataBaseAdapter.DB_INDEX_HIST_FAV);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // Inflate the menu; this adds items to the action bar if it is present.
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_system, menu);
        this.menu = menu;

        // Manual entry is removed for platform 4 and for function screens. "Platform" must hold a
        // decimal string, since Integer.valueOf parses it.
        if(Integer.valueOf(extras.getString("Platform")) == 4 || extras.containsKey("Function ID")){
            menu.removeItem(R.id.manualtec);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Returns true for the two items handled here and defers the rest to the parent.
        boolean flag = true;
        switch(item.getItemId()){
        case R.id.new_choice:
            startActivityForNewChoice();
            break;
        case R.id.manualtec:
            startManualtec();
            break;
        default:
            flag = super.onOptionsItemSelected(item);
        }
        return flag;
    }

    /**
     * Fills the title bar from the extras. With a function ID the automaker line reads "function -
     * automaker", for example "F - A"; without one it is the automaker name alone. The engine name
     * and separator appear only when "Engine Flag" is set. reloadApplication calls this again
     * after rewriting "System Name".
     */
    protected void loadHeader(){

        String functionName = "";

        if(extras.containsKey("Function ID")){
            functionName = extras.getString("Function Name");
        }

        TextView txt_title_automaker = (TextView) this.findViewById(R.id.txt_title_automaker);
        txt_title_automaker.setText(String.format("%s%s", functionName.isEmpty() ? "" : functionName + " - ", extras.getString("Automaker Name")));
        txt_title_automaker.setVisibility(View.VISIBLE);

        TextView txt_title_vehicle = (TextView) this.findViewById(R.id.txt_title_vehicle);
        txt_title_vehicle.setText(extras.getString("Vehicle Name"));
        txt_title_vehicle.setVisibility(View.VISIBLE);

        if(extras.getBoolean("Engine Flag")){
            TextView txt_separator = (TextView) this.findViewById(R.id.txt_separator);
            txt_separator.setVisibility(View.VISIBLE);

            TextView txt_title_engine = (TextView) this.findViewById(R.id.txt_title_engine);
            txt_title_engine.setText(extras.getString("Engine Name"));
            txt_title_engine.setVisibility(View.VISIBLE);
        }

        ImageView img_title_right = (ImageView) this.findViewById(R.id.img_title_right);
        // The system type icon is read from the assets at the path stored in the extras.
        img_title_right.setImageBitmap(Utils.getBitmapFromAssets(this, extras.getString("System Type Image Path")));
        img_title_right.setVisibility(View.VISIBLE);

        TextView txt_subtitle = (TextView) this.findViewById(R.id.txt_subtitle);
        txt_subtitle.setText(extras.getString("System Name"));
        txt_subtitle.setVisibility(View.VISIBLE);
    }

    private void loadViews(){
        // The key is spelled "Conector Position" both here and in reloadApplication, and the two
        // must match.
        String strPosition = extras.getString("Conector Position");

        // mostrar nome da posição
        if(strPosition.equals("null") || strPosition.equals("")){
        }else{
            // Reached only for a real value. The text "null" is treated like an empty string and
            // leaves the position title unset.
            TextView position = (TextView) findViewById(R.id.txt_title_position);
            position.setText(getResources().getString(R.string.position) + ": " + strPosition);
        }

        TextView connector = (TextView) findViewById(R.id.txt_title_connector);
        if(extras.getBoolean("Is Connector D0")){
            connector.setText(getResources().getString(R.string.vehicle_connector));
        }else{
            connector.setText(getResources().getString(R.string.connector) + ": " + extras.getString("Conector Name"));
        }

        // Positions are separated by "/"; for example, "B2 / G5" gives "B2" and "G5" after the
        // trim loop below.
        String arrayPosition[] = strPosition.split("/");
        // separar em array as posições

        int i = 0;
        // tirar espaços em branco
        while(i < arrayPosition.length){
            if(arrayPosition[i] != null){
                arrayPosition[i] = arrayPosition[i].trim();
            }
            i++;
        }

        // A B C D E = fora
        // F G H I J K L M = dentro

        // definir imagem grid
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        ImageView imgGrid;
        String gridPath = null;
        String position = "";

        Bitmap gridBitmap;
        float ratio = 1;
        boolean fora = false;
        boolean dentro = false;
        // Cars pick the grid from the first letter of each entry. An empty entry clears both
        // flags, cancelling every entry before it, and a letter beyond M sets neither flag. For
        // example, "B2 / G5" sets both flags and picks duplo.png with prefix "DUPLO_", while "B2"
        // alone picks fora.png with no prefix.
        if(!extras.getBoolean("Motorcycle Flag")){

            // tratado em caso de haver mais de uma posição
            i = 0;
            while(i < arrayPosition.length){
                if(arrayPosition[i].equals("")){
                    dentro = false;
                    fora = false;
                }else{
                    if(arrayPosition[i].charAt(0) == 'A' || arrayPosition[i].charAt(0) == 'B' || arrayPosition[i].charAt(0) == 'C' || arrayPosition[i].charAt(0) == 'D' || arrayPosition[i].charAt(0) == 'E'){
                        fora = true;
                    }
                    if(arrayPosition[i].charAt(0) == 'F' || arrayPosition[i].charAt(0) == 'G' || arrayPosition[i].charAt(0) == 'H' || arrayPosition[i].charAt(0) == 'I' || arrayPosition[i].charAt(0) == 'J' || arrayPosition[i].charAt(0) == 'K' || arrayPosition[i].charAt(0) == 'L' || arrayPosition[i].charAt(0) == 'M'){
                        dentro = true;
                    }
                }
                i++;
            }

            if(fora && dentro){
                gridPath = "images/positions/duplo.png";
                position = "DUPLO_";
            }
            if(fora && !dentro){
                gridPath = "images/positions/fora.png";
            }
            if(!fora && dentro){
                gridPath = "images/positions/dentro.png";
            }
            if(!fora && !dentro){
                /** caso em que não foi definida a posição **/
                gridPath = "images/positions/dentro.png";
            }
        }else{
            /** caso de moto **/
            gridPath = "images/positions/moto.png";
            // Motorcycles use a single grid and the "MOTO_" prefix whatever the letters are.
            position = "MOTO_";
        }

        imgGrid = (ImageView) findViewById(R.id.img_position_grid);
        try{
            // ratio is the grid asset's height over its width. An 800 by 600 asset gives 0.75, so
            // a 1080 pixel wide screen draws it at 1080 by 810. If the asset cannot be opened,
            // ratio stays 1.
            gridBitmap = Utils.decodeAndClose(getResources().getAssets().open(gridPath));
            ratio = (float) gridBitmap.getHeight() / (float) gridBitmap.getWidth();
            gridBitmap = Bitmap.createScaledBitmap(gridBitmap, metrics.widthPixels, (int) ((float) metrics.widthPixels * ratio), true);
            imgGrid.setVisibility(View.VISIBLE);
            imgGrid.setImageBitmap(gridBitmap);
            imgGrid.setAdjustViewBounds(true);
            imgGrid.setMaxWidth(metrics.widthPixels);
            imgGrid.setMaxHeight((int) (metrics.widthPixels * ratio));
        }catch(IOException e){
            e.printStackTrace();
        }
        // There are five overlay views, so the position string must hold at most five entries,
        // filled in order.
        int vetor[] = new int[5];
        vetor[0] = R.id.img_position_1;
        vetor[1] = R.id.img_position_2;
        vetor[2] = R.id.img_position_3;
        vetor[3] = R.id.img_position_4;
        vetor[4] = R.id.img_position_5;

        // imagens das posições sobrepostas ao grid
        ImageView img;
        for(i = 0; i < arrayPosition.length; i++){
            img = (ImageView) findViewById(vetor[i]);
            try{
                // The overlay asset name is the prefix plus the entry, for example
                // "images/positions/DUPLO_B2.png". It is scaled with the grid's ratio rather than
                // its own, so it lines up with the grid. A missing overlay is only printed.
                gridBitmap = Utils.decodeAndClose(getResources().getAssets().open("images/positions/" + position + arrayPosition[i] + ".png"));
                gridBitmap = Bitmap.createScaledBitmap(gridBitmap, metrics.widthPixels, (int) ((float) metrics.widthPixels * ratio), true);
                img.setVisibility(View.VISIBLE);
                img.setImageBitmap(gridBitmap);
                img.setAdjustViewBounds(true);
                img.setMaxWidth(metrics.widthPixels);
                img.setMaxHeight((int) (metrics.widthPixels * ratio));
            }catch(IOException e){
                e.printStackTrace();
            }
        }

        // The vehicle connector shows its own picture plus the terminal image or pin table. Other
        // connectors show their picture and hide the terminal part.
        if(extras.getBoolean("Is Connector D0")){
            Logger.i("PositionActivity", "is D0");
            showImgVehicleConnector(metrics);
            showTerminalTable(metrics);
        }else{
            showImgConnector(metrics);
            hideVehicleConnectorAndTerminal();
        }

        // imagem de ligacao real
        ImageView img_connectorReal = (ImageView) findViewById(R.id.img_connectorReal);
        LinearLayout connectorRealBar = (LinearLayout) findViewById(R.id.connectorRealBar);

        try{
            // The real connection photo is read from the app's private "Images" directory, named
            // "Img" plus IMGAPLCONV; a null id gives "Imgnull.jpg". A missing file raises
            // FileNotFoundException, an IOException, which hides the photo and its bar.
            File f = new File(getDir("Images", Context.MODE_PRIVATE), "Img" + getImgAplConV() + ".jpg");
            Bitmap bitmapf = Utils.decodeAndClose(new FileInputStream(f));
            // ratio is recomputed from this photo; the grid's value is not used past this point.
            ratio = (float) bitmapf.getHeight() / (float) bitmapf.getWidth();
            bitmapf = Bitmap.createScaledBitmap(bitmapf, metrics.widthPixels, (int) ((float) metrics.widthPixels * ratio), true);
            connectorRealBar.setVisibility(View.VISIBLE);
            img_connectorReal.setVisibility(View.VISIBLE);
            img_connectorReal.setImageBitmap(bitmapf);
            img_connectorReal.setAdjustViewBounds(true);
            img_connectorReal.setMaxWidth(metrics.widthPixels);
            img_connectorReal.setMaxHeight((int) (metrics.widthPixels * ratio));
        }catch(IOException e){
            img_connectorReal.setVisibility(View.GONE);
            connectorRealBar.setVisibility(View.GONE);
        }

    }

    /**
     * Hides both the terminal image and the pin table. It is used for connectors other than the
     * vehicle one.
     */
    private void hideVehicleConnectorAndTerminal(){
        ImageView img_terminal = (ImageView) findViewById(R.id.img_terminal);
        img_terminal.setVisibility(View.GONE);

        LinearLayout linear_terminal = (LinearLayout) findViewById(R.id.linear_terminal);
        linear_terminal.setVisibility(View.GONE);
    }

    private void showImgVehicleConnector(DisplayMetrics metrics){
        /** Mostrar imagem referente ao conector do veiculo **/
        Bitmap bitmap;
        float ratio;
        // mostrar imagem do conector
        ImageView imgConnector = (ImageView) findViewById(R.id.img_connector);
        try{

            // The vehicle connector picture is named "Vei" plus the connector ID. When the file is
            // absent, the view is hidden.
            File f = new File(getDir("Images", Context.MODE_PRIVATE), "Vei" + extras.getString("Conector ID") + ".jpg");
            bitmap = Utils.decodeAndClose(new FileInputStream(f));
            ratio = (float) bitmap.getHeight() / (float) bitmap.getWidth();
            bitmap = Bitmap.createScaledBitmap(bitmap, metrics.widthPixels, (int) ((float) metrics.widthPixels * ratio), true);
            imgConnector.setVisibility(View.VISIBLE);
            imgConnector.setImageBitmap(bitmap);
            imgConnector.setAdjustViewBounds(true);
            imgConnector.setMaxWidth(metrics.widthPixels);
            imgConnector.setMaxHeight((int) (metrics.widthPixels * ratio));
        }catch(IOException e){

            imgConnector.setVisibility(View.GONE);
        }
    }

    private void showTerminalTable(DisplayMetrics metrics){
        // A terminal image recorded for this application and connector replaces the pin table.
        // Without one, the image is hidden and the pins are read from config.xml.
        String idImage = getImgAplConJ();
        if(idImage != null){
            LinearLayout pontosConector = (LinearLayout) findViewById(R.id.linear_terminal);
            pontosConector.setVisibility(View.GONE);
            Bitmap bitmap;
            float ratio;
            // mostrar imagem do terminal
            ImageView imgConnector = (ImageView) findViewById(R.id.img_terminal);
            try{

                File f = new File(getDir("Images", Context.MODE_PRIVATE), "Img" + idImage + ".jpg");
                bitmap = Utils.decodeAndClose(new FileInputStream(f));
                ratio = (float) bitmap.getHeight() / (float) bitmap.getWidth();
                bitmap = Bitmap.createScaledBitmap(bitmap, metrics.widthPixels, (int) ((float) metrics.widthPixels * ratio), true);
                imgConnector.setVisibility(View.VISIBLE);
                imgConnector.setImageBitmap(bitmap);
                imgConnector.setAdjustViewBounds(true);
                imgConnector.setMaxWidth(metrics.widthPixels);
                imgConnector.setMaxHeight((int) (metrics.widthPixels * ratio));
            }catch(IOException e){
                imgConnector.setVisibility(View.GONE);
            }
        }else{
            ImageView imgConnector = (ImageView) findViewById(R.id.img_terminal);
            imgConnector.setVisibility(View.GONE);
            String[] pin = new String[3];
            try{
                // getTerminalPins receives the connector ID and both chosen pins. Its result is
                // read as black, green and yellow, in that order. After a parse error, pin keeps
                // its three nulls and no pin text is shown.
                pin = XmlReader.getTerminalPins(Utils.getXmlParserFromInternalDir(context, "config.xml", null), extras.getString("Conector ID"), extras.getString("Connector Pin X"), extras.getString("Connector Pin Y"));
            }catch(Resources.NotFoundException e){

                e.printStackTrace();
            }catch(XmlPullParserException e){

                e.printStackTrace();
            }catch(IOException e){

                e.printStackTrace();
            }

            TextView black = (TextView) findViewById(R.id.txt_pin_black);
            if(pin[0] != null){
                black.setText(pin[0]);
                black.setVisibility(View.VISIBLE);
            }
            TextView green = (TextView) findViewById(R.id.txt_pin_green);
            if(pin[1] != null){
                green.setText(pin[1]);
                green.setVisibility(View.VISIBLE);
            }
            TextView yellow = (TextView) findViewById(R.id.txt_pin_yellow);
            if(pin[2] != null){
                yellow.setText(pin[2]);
                yellow.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showImgConnector(DisplayMetrics metrics){
        /** Mostrar imagem referente ao conector **/
        Bitmap bitmap;
        float ratio;
        // mostrar imagem do conector
        ImageView imgConnector = (ImageView) findViewById(R.id.img_connector);
        try{

            // Same steps as the vehicle connector picture, but the file name prefix is "Con".
            File f = new File(getDir("Images", Context.MODE_PRIVATE), "Con" + extras.getString("Conector ID") + ".jpg");
            bitmap = Utils.decodeAndClose(new FileInputStream(f));
            ratio = (float) bitmap.getHeight() / (float) bitmap.getWidth();
            bitmap = Bitmap.createScaledBitmap(bitmap, metrics.widthPixels, (int) ((float) metrics.widthPixels * ratio), true);
            imgConnector.setVisibility(View.VISIBLE);
            imgConnector.setImageBitmap(bitmap);
            imgConnector.setAdjustViewBounds(true);
            imgConnector.setMaxWidth(metrics.widthPixels);
            imgConnector.setMaxHeight((int) (metrics.widthPixels * ratio));
        }catch(IOException e){

            imgConnector.setVisibility(View.GONE);
        }
    }

    /**
     * Returns IMGAPLCONV from the first APLICACAO_CONECTOR row for the application. It returns
     * null when there is no "Application id" or no row. The cursor is closed in finally even if
     * reading throws.
     */
    private String getImgAplConV(){
        String auxReturn = null;
        if(extras.getString("Application id") != null){
            Cursor cursorIDIMG = null;
            try{
                cursorIDIMG = db.getEntries("APLICACAO_CONECTOR", new String[] {
                        "IMGAPLCONV"
                }, new String[] {
                    "APLID"
                }, new String[] {
                    extras.getString("Application id")
                }, null);
                startManagingCursor(cursorIDIMG);
                cursorIDIMG.moveToFirst();
                if(cursorIDIMG.getCount() > 0){
                    auxReturn = cursorIDIMG.getString(0);
                }else{
                    auxReturn = null;
                }
                stopManagingCursor(cursorIDIMG);
            }finally{
                if(cursorIDIMG != null){
                    cursorIDIMG.close();
                }
            }
        }
        return auxReturn;
    }

    /**
     * Like getImgAplConV, but reads IMGAPLCONJ and also filters on the connector ID, so it returns
     * null unless that exact pair has a row.
     */
    private String getImgAplConJ(){
        String auxReturn = null;
        if(extras.getString("Application id") != null){
            Cursor cursorIDIMG = null;
            try{
                cursorIDIMG = db.getEntries("APLICACAO_CONECTOR", new String[] {
                        "IMGAPLCONJ"
                }, new String[] {
                        "APLID", "CONID"
                }, new String[] {
                        extras.getString("Application id"), extras.getString("Conector ID")
                }, null);
                startManagingCursor(cursorIDIMG);
                cursorIDIMG.moveToFirst();
                if(cursorIDIMG.getCount() > 0){
                    auxReturn = cursorIDIMG.getString(0);
                }else{
                    auxReturn = null;
                }
                stopManagingCursor(cursorIDIMG);
            }finally{
                if(cursorIDIMG != null){
                    cursorIDIMG.close();
                }
            }
        }
        return auxReturn;
    }

    /**
     * Stores the module the service ended with, plus the two flags from checkGraphicAnalysis, in
     * extras. It then starts DiagnosticActivity for a result, so onActivityResult runs when that
     * screen returns.
     */
    private void startNextActivity(){
        Intent diagnosticIntent = new Intent(this, DiagnosticActivity.class);
        extras.putString("Module XML", bluetoothService.getXmlModule());
        extras.putBoolean("Option Graphic Analysis", hasGraphicAnalysisOption);
        extras.putBoolean("has measure", hasMeasures);
        diagnosticIntent.putExtras(extras);
        startActivityForResult(diagnosticIntent, requestDiagnostic);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){

        // Back from diagnostics, the application is reloaded so that extras, module messages, pins
        // and header match the database row again.
        if(requestCode == requestDiagnostic){

            Integer sAplId = Integer.valueOf(extras.getString("Application id"));
            // Keeps mask -2147483648 if it comes in the Application ID
            if(sAplId < 0){
                sAplId = sAplId | 0x80000000;
            }
            reloadApplication(sAplId);
        }
    }

    public void onClickBtnOk(View view){

        // Assigns the shared sharedPreferences field, which reloadApplication and fillDataMeasures
        // later read for "Language Position". The saved ECU FF entries are cleared before each
        // start.
        sharedPreferences = getSharedPreferences("Rasther Preferences", MODE_PRIVATE);
        sharedPreferences.edit().remove("ECU FF ID").commit();
        sharedPreferences.edit().remove("ECU FF NAME").commit();

        // This start sequence matches the stop phase and LOADSEARCHAPPLICATION in the handler:
        // resume, timeout, protocol marked not started, messages with pins and module, then
        // sendStartCommunication(0).
        showDialog();
        bluetoothService.resumeSending();
        bluetoothService.setXmlTimeOut(xmlTimeOut);
        bluetoothService.setProtocolStarted(false);
        bluetoothService.setSoftwareDeviceMessages(softwareDeviceMessages, pinXToSend, pinYToSend, module);
        bluetoothService.sendStartCommunication(0);
    }

    private Cursor searchDataBase(DataBaseAdapter db_, String table, String[] select, String[] filter, String[] filterIds, String orderBy){
        // Thin wrapper over getEntries; the caller owns the returned cursor and closes it.
        Cursor cursor_ = db_.getEntries(table, select, filter, filterIds, orderBy);
        return cursor_;
    }

    private void loadModule(String aModule){

        module = aModule;

        // Module "2000" reads no XML. It only passes the connector name to the service and flags
        // "Is Module 2000", leaving softwareDeviceMessages and xmlTimeOut as they were. Any other
        // module turns off the OBDII search and replaces both values from its XML.
        if(module.equalsIgnoreCase("2000")){
            bluetoothService.setObdiiConnectorName(extras.getString("Conector Name"));
            extras.putBoolean("Is Module 2000", true);
        }else{
            extras.putBoolean("Is Module 2000", false);
            bluetoothService.setSearchingObdiiFalse();
            try{
                // Each XmlReader call gets its own parser, since a pull parser is used up as it
                // reads. A null parser or a read failure shows the error popup, whose button
                // finishes the screen.
                if(Utils.getXmlParserFromModule(this, module) == null){
                    handleError();
                }else{

                    softwareDeviceMessages = XmlReader.getXmlDataSoftwareDevice(Utils.getXmlParserFromModule(this, module));
                    xmlTimeOut = XmlReader.getInitTimeout(Utils.getXmlParserFromModule(this, module));
                }
            }catch(Resources.NotFoundException e1){

                e1.printStackTrace();
                handleError();
            }catch(XmlPullParserException e1){

                e1.printStackTrace();
                handleError();
            }catch(IOException e1){

                e1.printStackTrace();
                handleError();
            }
        }
    }

    /**
     * Looks up an application by APLID and rewrites the extras for connector position, module,
     * schematic, system name and pins. It then reloads the module and header. The first row of
     * each query is used, so APLICACAO and SISTEMA must have a row for the given ids.
     */
    private void reloadApplication(Integer aAplId){
        Logger.d(PositionActivity.class.getSimpleName(), "reloadApplication:: " + aAplId);
        // Loads the data of the new application
        String[] filter = new String[] {
            "APLID"
        };
        String[] filterIds = new String[] {
            String.valueOf(aAplId)
        };
        Cursor cursorAplicacao = searchDataBase(db, "APLICACAO", new String[] {
                "APLID", "SISID", "APLPOSCONECTOR", "APLMODULO", "APLREP"
        }, filter, filterIds, null);
        cursorAplicacao.moveToFirst();
        Logger.d(PositionActivity.class.getSimpleName(), "Application COUNT: " + Integer.valueOf(cursorAplicacao.getCount()).toString());

        String sisId = cursorAplicacao.getString(1);
        String connectorPosition = cursorAplicacao.getString(2);
        extras.putString("Conector Position", connectorPosition);

        // verifica se o module é negativo.
        if(cursorAplicacao.getInt(3) < 0){
            module = String.valueOf(cursorAplicacao.getInt(3) & 0x7FFFFFFF);
            bluetoothService.setSearchApplication(true);
        }else{
            module = String.valueOf(cursorAplicacao.getInt(3));
            bluetoothService.setSearchApplication(false);
        }

        extras.putString("Module XML", module);
        String repId = cursorAplicacao.getString(4);
        extras.putString("Schematic", repId);
        cursorAplicacao.close();
        Logger.i(PositionActivity.class.getSimpleName(), "Application database::AplId:  " + aAplId);
        Logger.i(PositionActivity.class.getSimpleName(), "Application database::SisId:  " + sisId);
        Logger.i(PositionActivity.class.getSimpleName(), "Module database::Module:  " + module);
        Logger.i(PositionActivity.class.getSimpleName(), "Reparation database::Repair:  " + repId);

        // System Name
        Cursor cursorSistema = searchDataBase(db, "SISTEMA", new String[] {
                "SISID", "SISNOME", "SISSPA", "SISENG"
        }, new String[] {
            "SISID"
        }, new String[] {
            sisId
        }, null);
        cursorSistema.moveToFirst();

        // Column language + 1 of SISID, SISNOME, SISSPA and SISENG is read, so position 2 reads
        // SISENG and position 0 reads SISNOME. A null name in that language falls back to SISNOME.
        int language = sharedPreferences.getInt("Language Position", 0);
        if(cursorSistema.getString(language + 1) == null){
            extras.putString("System Name", cursorSistema.getString(1));
        }else{
            extras.putString("System Name", cursorSistema.getString(language + 1));
        }
        cursorSistema.close();

        // Conector Pin
        Cursor cursorAplConector = searchDataBase(db, "APLICACAO_CONECTOR", new String[] {
                "APLCONPINOX", "APLCONPINOY"
        }, new String[] {
            "APLID"
        }, new String[] {
            String.valueOf(aAplId)
        }, "CONID");
        // Rows are ordered by CONID, so the application's lowest connector supplies the pins.
        cursorAplConector.moveToFirst();
        // The vehicle connector keeps pins 7 and 1, as in onCreate.
        if(!extras.getBoolean("Is Connector D0")){
            pinXToSend = Utils.getPin(cursorAplConector.getString(0));
            pinYToSend = Utils.getPin(cursorAplConector.getString(1));
            extras.putString("Connector Pin X", pinXToSend);
            extras.putString("Connector Pin Y", pinYToSend);
        }
        cursorAplConector.close();

        // loadModule gets the reloaded module, so softwareDeviceMessages and xmlTimeOut follow the
        // new application before the next start.
        loadModule(module);
        loadHeader();
    }

    /**
     * Method responsible for filling all measures
     * 
     * @return list with all measures
     * @throws Resources.NotFoundException
     * @throws XmlPullParserException
     * @throws IOException
     */
    private ArrayList<Item> fillDataMeasures() throws Resources.NotFoundException, XmlPullParserException, IOException{
        // Builds one Item per entry of the module XML, in XML order. The indexes from getSupported
        // are used directly as positions in this list.
        ArrayList<Item> returnItem = new ArrayList<Item>();
        ArrayList<String> addedConversions = new ArrayList<String>();

        // Obtains all items from the module xml
        ArrayList<Item> xmlData = XmlReader.getXmlDataValue(Utils.getXmlParserFromModule(this, module), this);
        for(int i = 0; i < xmlData.size(); i++){
            String itemUnit = null;
            String itemMsg = xmlData.get(i).getString("Message");

            // Message text fallback: medium form in the chosen language, then long, then medium,
            // long and short in language position 0. It stops at the first non-empty value.
            String itemMsgValue = getStringDB("VALUE", xmlData.get(i).getString("Message"), "MED", sharedPreferences.getInt("Language Position", 0));
            if(itemMsgValue == null || itemMsgValue.equals("")){
                itemMsgValue = getStringDB("VALUE", xmlData.get(i).getString("Message"), "LONG", sharedPreferences.getInt("Language Position", 0));

                if(itemMsgValue == null || itemMsgValue.equals("")){
                    itemMsgValue = getStringDB("VALUE", xmlData.get(i).getString("Message"), "MED", 0);

                    if(itemMsgValue == null || itemMsgValue.equals("")){
                        itemMsgValue = getStringDB("VALUE", xmlData.get(i).getString("Message"), "LONG", 0);

                        if(itemMsgValue == null || itemMsgValue.equals("")){
                            itemMsgValue = getStringDB("VALUE", xmlData.get(i).getString("Message"), "SHORT", 0);
                        }
                    }
                }
            }

            String itemType = xmlData.get(i).getString("Typename");

            if(xmlData.get(i).getString("Unit") != null){
                // A unit is looked up, in the long form of the chosen language, only when the XML
                // gives one; otherwise itemUnit stays null.
                itemUnit = getStringDB("UNIT", xmlData.get(i).getString("Unit"), "LONG", sharedPreferences.getInt("Language Position", 0));
            }
            String itemDP = xmlData.get(i).getString("Decimal Point");

            String analisisGraph = xmlData.get(i).getString("Analisis Graph Flag");
            
            // The man text comes from the XML when present. Otherwise it is the long message text
            // in the chosen language, then in language position 0.
            String itemMan = xmlData.get(i).getString("Man");
            if(itemMan == null || itemMan.equals("")){
                itemMan = getStringDB("VALUE", xmlData.get(i).getString("Message"), "LONG", sharedPreferences.getInt("Language Position", 0));
                if(itemMan == null || itemMan.equals("")){
                    itemMan = getStringDB("VALUE", xmlData.get(i).getString("Message"), "LONG", 0);
                }
            }
            
            // Items
            returnItem.add(itemConstructor(itemMsg, itemMsgValue, itemType, itemUnit, itemDP, itemMan, analisisGraph));
        }

        return returnItem;
    }

    /**
     * @param table
     *            Nome da tabela
     * @param search
     *            Id da measura
     * @param size
     *            Tamanho da string
     * @param language
     *            Idioma que está sendo utilizado
     * @return valor encontrado ou null
     */
    private String getStringDB(String table, String search, String size, int language){

        // The table argument picks UNIT_TAB, VALUE_TAB or STATE_TAB, size picks the suffix and
        // language picks the column. For example, VALUE, LONG and the English position query
        // VALUE_EN_LONG where VALUE_IDX equals search. Any position other than Spanish or English
        // reads the PT column. table must be UNIT, VALUE or STATE and size MED, LONG or SHORT,
        // ignoring case, otherwise no query is made.
        Cursor cursorReturn = null;
        String auxReturn;

        try{
            if(size.equalsIgnoreCase("MED")){

                if(table.equalsIgnoreCase("UNIT")){
                    if(language == SettingsActivity.IDIOMA_POS_ESPANHOL){
                        cursorReturn = db.getEntries("UNIT_TAB", new String[] {
                                "UNIT_ES_MED"
                        }, new String[] {
                            "UNIT_IDX"
                        }, new String[] {
                            search
                        }, null);

                    }else if(language == SettingsActivity.IDIOMA_POS_INGLES){
                        cursorReturn = db.getEntries("UNIT_TAB", new String[] {
                                "UNIT_EN_MED"
                        }, new String[] {
                            "UNIT_IDX"
                        }, new String[] {
                            search
                        }, null);
                    }else{
                        cursorReturn = db.getEntries("UNIT_TAB", new String[] {
                                "UNIT_PT_MED"
                        }, new String[] {
                            "UNIT_IDX"
                        }, new String[] {
                            search
                        }, null);
                    }
                }else if(table.equalsIgnoreCase("VALUE")){
                    if(language == SettingsActivity.IDIOMA_POS_ESPANHOL){
                        cursorReturn = db.getEntries("VALUE_TAB", new String[] {
                                "VALUE_ES_MED"
                        }, new String[] {
                            "VALUE_IDX"
                        }, new String[] {
                            search
                        }, null);

                    }else if(language == SettingsActivity.IDIOMA_POS_INGLES){
                        cursorReturn = db.getEntries("VALUE_TAB", new String[] {
                                "VALUE_EN_MED"
                        }, new String[] {
                            "VALUE_IDX"
                        }, new String[] {
                            search
                        }, null);
                    }else{
                        cursorReturn = db.getEntries("VALUE_TAB", new String[] {
                                "VALUE_PT_MED"
                        }, new String[] {
                            "VALUE_IDX"
                        }, new String[] {
                            search
                        }, null);
                    }
                }else if(table.equalsIgnoreCase("STATE")){
                    if(language == SettingsActivity.IDIOMA_POS_ESPANHOL){
                        cursorReturn = db.getEntries("STATE_TAB", new String[] {
                                "STATE_ES_MED"
                        }, new String[] {
                            "STATE_IDX"
                        }, new String[] {
                            search
                        }, null);

                    }else if(language == SettingsActivity.IDIOMA_POS_INGLES){
                        cursorReturn = db.getEntries("STATE_TAB", new String[] {
                                "STATE_EN_MED"
                        }, new String[] {
                            "STATE_IDX"
                        }, new String[] {
                            search
                        }, null);
                    }else{
                        cursorReturn = db.getEntries("STATE_TAB", new String[] {
                                "STATE_PT_MED"
                        }, new String[] {
                            "STATE_IDX"
                        }, new String[] {
                            search
                        }, null);
                    }
                }
            }else if(size.equalsIgnoreCase("LONG")){
                if(table.equalsIgnoreCase("UNIT")){
                    if(language == SettingsActivity.IDIOMA_POS_ESPANHOL){
                        cursorReturn = db.getEntries("UNIT_TAB", new String[] {
                                "UNIT_ES_LONG"
                        }, new String[] {
                            "UNIT_IDX"
                        }, new String[] {
                            search
                        }, null);

                    }else if(language == SettingsActivity.IDIOMA_POS_INGLES){
                        cursorReturn = db.getEntries("UNIT_TAB", new String[] {
                                "UNIT_EN_LONG"
                        }, new String[] {
                            "UNIT_IDX"
                        }, new String[] {
                            search
                        }, null);
                    }else{
                        cursorReturn = db.getEntries("UNIT_TAB", new String[] {
                                "UNIT_PT_LONG"
                        }, new String[] {
                            "UNIT_IDX"
                        }, new String[] {
                            search
                        }, null);
                    }
                }else if(table.equalsIgnoreCase("VALUE")){
                    if(language == SettingsActivity.IDIOMA_POS_ESPANHOL){
                        cursorReturn = db.getEntries("VALUE_TAB", new String[] {
                                "VALUE_ES_LONG"
                        }, new String[] {
                            "VALUE_IDX"
                        }, new String[] {
                            search
                        }, null);

                    }else if(language == SettingsActivity.IDIOMA_POS_INGLES){
                        cursorReturn = db.getEntries("VALUE_TAB", new String[] {
                                "VALUE_EN_LONG"
                        }, new String[] {
                            "VALUE_IDX"
                        }, new String[] {
                            search
                        }, null);
                    }else{
                        cursorReturn = db.getEntries("VALUE_TAB", new String[] {
                                "VALUE_PT_LONG"
                        }, new String[] {
                            "VALUE_IDX"
                        }, new String[] {
                            search
                        }, null);
                    }
                }else if(table.equalsIgnoreCase("STATE")){
                    if(language == SettingsActivity.IDIOMA_POS_ESPANHOL){
                        cursorReturn = db.getEntries("STATE_TAB", new String[] {
                                "STATE_ES_LONG"
                        }, new String[] {
                            "STATE_IDX"
                        }, new String[] {
                            search
                        }, null);

                    }else if(language == SettingsActivity.IDIOMA_POS_INGLES){
                        cursorReturn = db.getEntries("STATE_TAB", new String[] {
                                "STATE_EN_LONG"
                        }, new String[] {
                            "STATE_IDX"
                        }, new String[] {
                            search
                        }, null);
                    }else{
                        cursorReturn = db.getEntries("STATE_TAB", new String[] {
                                "STATE_PT_LONG"
                        }, new String[] {
                            "STATE_IDX"
                        }, new String[] {
                            search
                        }, null);
                    }
                }
            }else if(size.equalsIgnoreCase("SHORT")){

                if(table.equalsIgnoreCase("UNIT")){
                    if(language == SettingsActivity.IDIOMA_POS_ESPANHOL){
                        cursorReturn = db.getEntries("UNIT_TAB", new String[] {
                                "UNIT_ES_SHORT"
                        }, new String[] {
                            "UNIT_IDX"
                        }, new String[] {
                            search
                        }, null);

                    }else if(language == SettingsActivity.IDIOMA_POS_INGLES){
                        cursorReturn = db.getEntries("UNIT_TAB", new String[] {
                                "UNIT_EN_SHORT"
                        }, new String[] {
                            "UNIT_IDX"
                        }, new String[] {
                            search
                        }, null);
                    }else{
                        cursorReturn = db.getEntries("UNIT_TAB", new String[] {
                                "UNIT_PT_SHORT"
                        }, new String[] {
                            "UNIT_IDX"
                        }, new String[] {
                            search
                        }, null);
                    }
                }else if(table.equalsIgnoreCase("VALUE")){
                    if(language == SettingsActivity.IDIOMA_POS_ESPANHOL){
                        cursorReturn = db.getEntries("VALUE_TAB", new String[] {
                                "VALUE_ES_SHORT"
                        }, new String[] {
                            "VALUE_IDX"
                        }, new String[] {
                            search
                        }, null);

                    }else if(language == SettingsActivity.IDIOMA_POS_INGLES){
                        cursorReturn = db.getEntries("VALUE_TAB", new String[] {
                                "VALUE_EN_SHORT"
                        }, new String[] {
                            "VALUE_IDX"
                        }, new String[] {
                            search
                        }, null);
                    }else{
                        cursorReturn = db.getEntries("VALUE_TAB", new String[] {
                                "VALUE_PT_SHORT"
                        }, new String[] {
                            "VALUE_IDX"
                        }, new String[] {
                            search
                        }, null);
                    }
                }else if(table.equalsIgnoreCase("STATE")){
                    if(language == SettingsActivity.IDIOMA_POS_ESPANHOL){
                        cursorReturn = db.getEntries("STATE_TAB", new String[] {
                                "STATE_ES_SHORT"
                        }, new String[] {
                            "STATE_IDX"
                        }, new String[] {
                            search
                        }, null);

                    }else if(language == SettingsActivity.IDIOMA_POS_INGLES){
                        cursorReturn = db.getEntries("STATE_TAB", new String[] {
                                "STATE_EN_SHORT"
                        }, new String[] {
                            "STATE_IDX"
                        }, new String[] {
                            search
                        }, null);
                    }else{
                        cursorReturn = db.getEntries("STATE_TAB", new String[] {
                                "STATE_PT_SHORT"
                        }, new String[] {
                            "STATE_IDX"
                        }, new String[] {
                            search
                        }, null);
                    }
                }
            }

            // Returns the first row's column, or null when the index has no row. The cursor is
            // closed in finally.
            startManagingCursor(cursorReturn);
            cursorReturn.moveToFirst();
            if(cursorReturn.getCount() > 0){
                auxReturn = cursorReturn.getString(0);
            }else{
                auxReturn = null;
            }
            stopManagingCursor(cursorReturn);
        }finally{
            cursorReturn.close();
        }

        return auxReturn;

    }

    protected Item itemConstructor(String... strings){
        // Expects seven strings in this order: message, message value, type, unit, decimal point,
        // man text and graph flag; extra strings are ignored. Both measure fields start empty and
        // the checked boolean starts false.
        Item item = new Item();

        item.addString(ITEM_MSG, strings[0]);
        item.addString(ITEM_MSGVALUE, strings[1]);
        item.addString(ITEM_TYPE, strings[2]);
        item.addString(ITEM_UNIT, strings[3]);
        item.addString(ITEM_DP, strings[4]);
        item.addString(ITEM_CHECKED, strings[5]);
        item.addString(ITEM_ANALISIS_GRAPH, strings[6]);
        item.addString(ITEM_MEASURE, "");
        item.addString(ITEM_ORIGINAL_MEASURE, "");
        item.addBoolean(ITEM_CHECKED, false);
        return item;
    }

    private ArrayList<Integer> getSupported(ArrayList<String> message){
        ArrayList<Integer> supportedIndex = new ArrayList<Integer>();
        // The byte at index 2 is a hex count and the entries from index 3 follow. For example,
        // with 10 items, "03", "00", "05", "1A" gives count 3 and values 0, 5 and 26; only 0 and 5
        // are kept, since 26 is not below the item count. A count of 0 yields an empty list.
        int index = 2;
        int size = Integer.parseInt(message.get(index), 16);
        index++;

        if(size > 0){
            for(int i = index; i < (size + 3); i++){
                if(Integer.parseInt(message.get(i), 16) < allItemsFromXml.size()){
                    supportedIndex.add(Integer.parseInt(message.get(i), 16));
                }
            }
            return supportedIndex;

        }
        return supportedIndex;
    }

    /**
     * Runs off the UI thread. Setting communicatingGraphicAnalysis makes the next pass past the
     * end open DiagnosticActivity. Measures are loaded once and kept. The result is "error" when
     * loading failed, and the error popup is shown instead of the request.
     */
    private class readXml extends AsyncTask<Context, String, String>{

        @Override
        protected String doInBackground(Context... _context){
            // The module is taken from the service before the XML is read, so the measures match
            // the module the exchange used.
            module = bluetoothService.getXmlModule();

            communicatingGraphicAnalysis = true;

            // Measures load only once per screen; a later call reuses them even if the module has
            // changed since.
            if(allItemsFromXml == null){
                try{
                    allItemsFromXml = fillDataMeasures();

                }catch(Resources.NotFoundException e){

                    e.printStackTrace();
                }catch(XmlPullParserException e){

                    e.printStackTrace();
                }catch(IOException e){

                    e.printStackTrace();
                }
            }

            return allItemsFromXml == null ? "error" : "success";
        }

        @Override
        protected void onPostExecute(String result){

            // On success the service is resumed and reattached before the write, so the reply
            // reaches this handler's graphic analysis stage.
            if(result.equals("success")){
                bluetoothService.resumeSending();
                ArrayList<String> message = new ArrayList<String>();
                // These three entries form the graphic analysis check request that the handler
                // waits on.
                message.add("10");
                message.add("27");
                message.add("00");
                bluetoothService.setHandler(handler);
                bluetoothService.write(message);

            }else{
                // On failure the progress dialog closes and the error popup finishes the screen.
                dismissDialog();
                handleError();
            }
        }
    }

    /**
     * Each call starts a new readXml task. The request is written from its onPostExecute, which
     * runs on the main thread.
     */
    private void sendGraphicAnalysisCheckCmd(){
        // Loads the measures from the xml and sends the graphic analysis check command
        new readXml().execute(this);

    }

    private void checkGraphicAnalysis(ArrayList<Integer> supportedList){
        // hasMeasures follows whether any supported index came back. The loop stops at the first
        // supported item whose graph flag reads "true", ignoring case, and never clears the
        // option.
        if(supportedList.size() > 0){
            hasMeasures = true;
        }else{
            hasMeasures = false;
        }
        for(int i = 0; i < supportedList.size(); i++){
            if(supportedList.get(i) < allItemsFromXml.size()){
                if(allItemsFromXml.get(supportedList.get(i)).getString(ITEM_ANALISIS_GRAPH).equalsIgnoreCase("true")){
                    hasGraphicAnalysisOption = true;
                    break;
                }
            }
        }
    }

    /**
     * Offers a retry after a timeout. Retry shows the progress dialog and starts communication
     * again with the settings the service already holds. Cancel closes the dialog and rearms the
     * firmware check at -2 with the flag true, as onResume does, so a later OK starts clean.
     */
    private void restartProtocol(){
        try{

            DialogInterface.OnClickListener onClickListenerPositive = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int arg1){
                    showDialog();
                    bluetoothService.setProtocolStarted(false);
                    bluetoothService.sendStartCommunication(0);
                }
            };

            DialogInterface.OnClickListener onClickListenerNegative = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int arg1){
                    dismissDialog();
                    communicatingIndex = -2;
                    isReceivingAck = true;
                }
            };

            // Any exception while building or showing the popup is swallowed, leaving the exchange
            // state as it was.
            alertDialog = Utils.showRetryPopUp(getResources().getString(R.string.error_popup_title), getResources().getString(R.string.try_again), PositionActivity.this, onClickListenerPositive, onClickListenerNegative);

            alertDialog.show();
        }catch(Exception e1){
        }
    }
}

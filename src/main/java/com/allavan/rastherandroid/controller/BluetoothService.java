package com.allavan.rastherandroid.controller;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.allavan.rastherandroid.functions.RastherListActivity;
import com.allavan.rastherandroid.utils.Logger;
import com.allavan.rastherandroid.utils.Utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

/**
 * This class manages all the communication between the protocol and BluetoothConnection. Its
 * functions are: calling BluetoothConnection.read/write(), buffering and handling errors.
 */
public class BluetoothService extends Service {

    SharedPreferences sharedPreferences;
    private BluetoothAdapter bluetoothAdapter;

    private BluetoothConnection bluetoothConnection;
    private String address;
    private ArrayList<String> sentMessage;
    private ArrayList<String> receivedMessage;
    private ArrayList<RastherListActivity.Item> obdIiModuleD1;
    private ArrayList<RastherListActivity.Item> obdIiModuleD5;
    private ArrayList<String> softwareDeviceMessages = new ArrayList<String>();

    private ArrayList<Integer> searchingApplication = new ArrayList<Integer>();

    private ArrayList<String> messageToSend = new ArrayList<String>();
    private int xmlTimeOut;
    private int byteTimeOut;

    private int readMessageCount;
    private int readMessageSize;
    private boolean isGreaterThan63;

    private Thread timeOutThread;
    private Thread timeOutThread7F;
    private Thread timeOutThread5000;
    private long lastRead;
    private long lastRead7F;
    private long lastRead5000;
    private volatile boolean threadRunning;

    private Handler activityHandler;
    public CommunicationProtocol cmd;

    private String connectedDeviceName = null;

    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    public static final int MESSAGE_CONNECTED = 6;
    public static final int MESSAGE_CONNECTING = 7;
    public static final int MESSAGE_ERROR = 8;
    public static final int MESSAGE_NO_ADDRESS = 9;
    public static final int MESSAGE_CONNECTION_LOST = 10;
    public static final int MESSAGE_XML_TIME_OUT = 11;
    public static final int MESSAGE_PROTOCOL_RESTARTED = 12;
    public static final int MESSAGE_SCREENLIBSTART = 13;
    public static final int MESSAGE_LOADSEARCHAPPLICATION = 14;

    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";

    public static final String OBDII_MODULE = "Module";
    public static final String OBDII_NAME = "Name";
    public static final String OBDII_PINX = "Pin x";
    public static final String OBDII_PINY = "Pin y";

    public static final int STATE_NONE = 0;
    public static final int STATE_INITIALIZED = 1;

    private int state;

    private final IBinder localBinder = new LocalBinder();

    private boolean firstConnect;

    private boolean pauseSending;
    private boolean isReceiving;
    private boolean isHandlingErrorMessage;
    private boolean isRestartingProtocol;
    private boolean isRestartingDiag;
    private boolean isReceivingAck;
    private boolean isStartingCommunication;
    private boolean isStartingScript;

    private long serialNumber;
    private int version;
    private int platform;

    private int indexRestartProtocol;
    private int indexRestartDiag;
    private int indexSendCommunication;

    private boolean isReconnecting;
    private String module;
    private String pin_x;
    private String pin_y;
    private String connectorName;
    private int obdiiMaxIndex;
    protected boolean pauseSendingFor7F;

    private ArrayList<String> keyMessage;
    private boolean protocolStarted;
    private boolean isTimingOut;

    private int stopAndAckCount;
    private boolean isSendingProtocolStop;

    private boolean isSearchApplication = false;
    private int searchingApplicationIndex;

    @Override
    public void onCreate() {
        super.onCreate();

        threadRunning = true;
        firstConnect = true;
        bluetoothConnection = null;
        connectedDeviceName = null;
        pauseSending = false;
        address = null;
        xmlTimeOut = 10000;
        byteTimeOut = 800;
        isHandlingErrorMessage = false;
        isRestartingProtocol = false;
        isRestartingDiag = false;
        isStartingScript = false;
        this.pauseSendingFor7F = false;
        setState(STATE_NONE);

        sharedPreferences = getSharedPreferences("Rasther Preferences",
                MODE_PRIVATE);

        cmd = new CommunicationProtocol(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The polling threads exit only after their current sleep, which can be up to xmlTimeOut /
        // 4.
        threadRunning = false;
        if (bluetoothConnection != null)
            bluetoothConnection.stop();
    }

    public void stopCommunication() {
        if (bluetoothConnection != null) {
            cmd.stopCommunication();
            bluetoothConnection.stop();
            this.isSearchApplication = false;
        }
    }

    /**
     * Unlike stopCommunication, this closes the link without sending the protocol stop command.
     */
    public void stopCommunicationToUnder() {
        if (bluetoothConnection != null) {
            bluetoothConnection.stop();

            this.isSearchApplication = false;
        }
    }

    /**
     * The mpu calls are silently ignored before initialize has created a connection.
     */
    public void mpuStart() {
        if (bluetoothConnection != null) {
            cmd.mpuStart();
        }
    }

    public void mpuRead(int address) {
        if (bluetoothConnection != null) {
            cmd.mpuRead(address);
        }
    }

    public void mpuStop() {
        if (bluetoothConnection != null) {
            cmd.mpuStop();
        }
    }

    public void mpuReadKey() {
        if (bluetoothConnection != null) {
            cmd.mpuReadKey();
        }
    }

    public void mpuReadBattery() {
        if (bluetoothConnection != null) {
            cmd.mpuReadBattery();
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return localBinder;
    }

    /**
     * Set the state of this class to an integer described on STATE constants
     * 
     * @param state
     */

    private void setState(int state) {
        this.state = state;
    }

    /**
     * Returns the state of this class
     * 
     * @return state - an integer described in the STATE constants
     */
    public int getState() {
        return this.state;
    }

    /**
     * Returns if the bluetoothService is free to use.
     */
    public boolean isFree() {
        // Free means no protocol restart, diag restart or start sequence is running.
        return !(isRestartingDiag || isRestartingProtocol || isStartingCommunication);
    }

    /**
     * Sets maximum wait time for a read after a write.
     * 
     * @param timeOutTime
     *            Timeout time in milliseconds.
     */
    public void setByteTimeOut(int timeOutTime) {
        this.byteTimeOut = timeOutTime;
        Logger.d("BluetoothService", "setTimeOut: " + timeOutTime);
    }

    public int getConnectionState() {
        if (bluetoothConnection != null) {
            return bluetoothConnection.getState();
        } else {
            return STATE_NONE;
        }
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }

    /**
     * Beggins the bluetooth connection.
     * 
     * @param theHandler
     *            is the activity's handler, used to handler the
     *            messages on the handle function
     * @param mBluetoothAdapter
     */
    public void initialize(Handler theHandler,
            BluetoothAdapter mBluetoothAdapter) {
        // Each call creates a new connection and three new polling threads. Threads from an
        // earlier call keep running until threadRunning is cleared. initialize must run before
        // connect, write or noAddress, because they use activityHandler and bluetoothAdapter.
        bluetoothAdapter = mBluetoothAdapter;
        activityHandler = theHandler;

        bluetoothConnection = new BluetoothConnection(this, handler);
        bluetoothConnection.start();

        // This polls instead of scheduling per message. It sleeps byteTimeOut + 20 ms per round,
        // so a time-out is noticed between byteTimeOut and about twice that after the last byte.
        // With the default 800 ms that is 800 to roughly 1620 ms. A new byteTimeOut takes effect
        // after the current sleep.
        timeOutThread = new Thread() {
            public void run() {
                while (threadRunning) {
                    if (isReceiving
                            && SystemClock.uptimeMillis() > lastRead
                                    + byteTimeOut) {
                        isReceiving = false;

                        Logger.d("BluetoothService", "Time Out");

                        // connection state 2: connected
                        if (getConnectionState() == 2) {
                            handleErrorMessage();
                        }
                    }
                    try {
                        sleep(byteTimeOut + 20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        timeOutThread.start();

        // This checks every xmlTimeOut / 4 ms (2500 ms by default) whether an error series has
        // outlasted xmlTimeOut. During an OBDII search it drops the next read chunk, waits 500 ms
        // and switches to 5000 handling. Otherwise it pauses and reports an XML time-out.
        timeOutThread7F = new Thread() {
            public void run() {
                while (threadRunning) {
                    if (isHandlingErrorMessage
                            && SystemClock.uptimeMillis() > lastRead7F
                                    + xmlTimeOut) {
                        Logger.d("BluetoothService", "------ Time Out 7F");

                        if (isSearchingObdii) {
                            pauseSendingFor7F = true;
                            try {
                                sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();

                            }

                            isHandlingErrorMessage = false;
                            handleError5000Message(true);
                        } else {
                            pauseSending();
                            activityHandler
                                    .obtainMessage(MESSAGE_XML_TIME_OUT)
                                    .sendToTarget();
                        }
                    }
                    try {
                        sleep(xmlTimeOut / 4);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        timeOutThread7F.start();
        
        // When the 5000 timer expires and more searched applications remain, it moves to the next
        // one and queues a protocol stop. For example, with 3 applications, indices 0 and 1
        // advance and index 2 gives up. Giving up resets the index to 0 and reports an XML
        // time-out.
        timeOutThread5000 = new Thread() {
            public void run() {
                while (threadRunning) {
                    if(isTimingOut) {
                        Logger.d("BluetoothService", "Timingout?: system: " + 
                                SystemClock.uptimeMillis() + " dead end: " + 
                                (lastRead5000 + xmlTimeOut));
                        if(SystemClock.uptimeMillis() > lastRead5000
                                + xmlTimeOut) {
                            Logger.d("BluetoothService", "Time Out 5000: " + SystemClock.uptimeMillis());
                            if (searchingApplicationIndex < searchingApplication.size() - 1) {
                            	Logger.i("BluetoothService", 
                            			"searchingApplicationIndex++");
                            	pauseSending();
                                searchingApplicationIndex++;
                            	isTimingOut = false;
                                isSendingProtocolStop = true;
                                stopAndAckCount = 0;
                                isTimingOut = false;
                                activityHandler
                                .obtainMessage(MESSAGE_LOADSEARCHAPPLICATION, -1, -1,
                                        receivedMessage.clone()).sendToTarget();
                                resetReadHelpers();
                            } else {
                            	Logger.d("BluetoothService", "MESSAGE_XML_TIME_OUT");
                            	searchingApplicationIndex = 0;
                                pauseSending();
                                activityHandler
                                        .obtainMessage(MESSAGE_XML_TIME_OUT)
                                        .sendToTarget();
                            }
                        }
                    }
                    try {
                        sleep(xmlTimeOut / 4);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        timeOutThread5000.start();

        setState(STATE_INITIALIZED);
    }

    /**
     * Sets the handler to receive messages from the BluetoothConnection when this class is in
     * background.
     * 
     * @param theHandler
     *            the handler used to receive messages when the
     *            Activity goes to background
     */
    public void setHandler(Handler theHandler) {
        activityHandler = theHandler;
    }

    /**
     * Stops the bluetooth connection and notifies the activity that there is no address.
     */
    public void noAddress() {
        Logger.d("BluetoothService", "nao tem address");
        if (bluetoothConnection != null) {
            bluetoothConnection.stop();
        }
        activityHandler.obtainMessage(MESSAGE_NO_ADDRESS, -1, -1)
                .sendToTarget();
    }

    /**
     * Starts a connection with the user's preferred bluetooth device. If there is
     * no selected device, stops the connection and calls <code>noAddress()</code>.
     */
    public void connect() {
        // Any existing link is stopped first. A missing preference, a missing connection, or any
        // exception from the address lookup or the connect all end in noAddress.
        if (bluetoothConnection != null) {
            bluetoothConnection.stop();
        }

        if (sharedPreferences.contains("Bluetooth")
                && bluetoothConnection != null
                && bluetoothConnection.getState() != 2) {
            address = sharedPreferences.getString("Bluetooth", "");
            try{
                BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
                bluetoothConnection.connect(device);
            }catch (Exception e) {
                noAddress();
            }            
        } else {
            noAddress();
        }
    }

    /**
     * Sets the timer to be waiting for an ACK message from the module.
     * 
     * @param timeOut
     *            time to wait for the ACK.
     */
    public void setXmlTimeOut(int timeOut) {
        this.xmlTimeOut = timeOut;
    }

    /**
     * Stops the sending and receiving of messages and prepares this class to a condition where it is not
     * possible to send messages.
     */
    public void pauseSending() {
        // Clears every in-progress flag so none of the polling threads fires again. resumeSending
        // clears only pauseSending and leaves these flags false.
        isReceiving = false;

        pauseSending = true;
        isHandlingErrorMessage = false;
        isTimingOut = false;

        // restartProtocol/Diag
        isRestartingProtocol = false;
        isRestartingDiag = false;
        isStartingCommunication = false;

        isStartingScript = false;
        isReconnecting = false;
    }

    /**
     * Prepares this class to send messages.
     */
    public void resumeSending() {
        pauseSending = false;
    }

    /**
     * Sets whether a script is being started.
     */
    public void setScriptState(boolean state) {
        isStartingScript = state;
    }

    /**
     * Writes the list unchanged, without createMessage, and without touching the read state or the
     * time-out stamps.
     */
    public void writeRaw(ArrayList<String> message) {
        bluetoothConnection.write(message);
    }

    /**
     * Sends a message to the BluetoothConnection through the outStream. Used by
     * BluetoothService to write only one message and restart protocol messages. So does not need
     * to use temporary variables.
     * 
     * The possible sending messages:
     * <ul>
     * <li>Send integer list message</li>
     * <li>Send string list message</li>
     * <li>Send XML message</li>
     * <li>Restart Protocol message</li>
     * <li>Restart Diagnostic message</li>
     * <li>Send Keep Alive message</li>
     * </ul>
     * 
     * @param message
     *            message to be sent via outStream
     */
    public void write(ArrayList<String> message) {
        // if message is null (OBDII being tested)
        // or pauseSending (5000)
        if (message == null || pauseSending) {
            return;
        }

        // message is valid, so we are expecting an answer
        isReceiving = true;
        // The message is kept in its unencrypted form so handleErrorMessage can resend it.
        // isReceiving is set even when the link is down or the list is empty. A null message or
        // paused sending returns before any state changes.
        messageToSend = message;

        if (bluetoothConnection != null) { // If there is a connection
            // If the connection is NOT "connected"
            if (bluetoothConnection.getState() != 2) {
                activityHandler.obtainMessage(MESSAGE_CONNECTION_LOST, -1, -1)
                        .sendToTarget();
                Logger.d("BluetoothService",
                        "write:: Connection Lost on WRITE");
            }

            // If the length is bigger than 0
            else if (message.size() > 0) {
                // send the message to module
                ArrayList<String> cryptedMessage = cmd
                        .createMessage(message);
                sentMessage = cryptedMessage;
                Logger.d("BluetoothService", "TX: " + getSentMessage());
                // Read state is cleared before the write so the first reply byte is counted as
                // byte 1.
                resetReadHelpers();
                bluetoothConnection.write(cryptedMessage);
                // Stamped after the write, so the byte time-out is measured from the send.
                lastRead = SystemClock.uptimeMillis();
            }
        } else {
            activityHandler.obtainMessage(MESSAGE_CONNECTION_LOST, -1, -1)
                    .sendToTarget();
            Logger.d("BluetoothService",
                    "write :: Connection Lost on WRITE");
        }
    }

    public ArrayList<String> read(int length) {

        ArrayList<String> messageFromBluetoothConnection = bluetoothConnection
                .read(length);
        return messageFromBluetoothConnection;
    }

    /**
     * Attempts to reestablish the connection with the client device,
     * reusing the BluetoothDevice described by address.
     */
    public void reconnect() {
        // Reuses the address stored by connect. Does nothing while the state is 2.
        if (bluetoothConnection != null
                && bluetoothConnection.getState() != 2) {

            BluetoothDevice device = bluetoothAdapter
                    .getRemoteDevice(address);
            bluetoothConnection.connect(device);
        }
    }

    /**
     * Function that is called when a message return from the USB module is
     * an error message (40xx, 7Fxx, 5000)
     */
    private void handleErrorMessage() {
        // If we are not pause sending messages
        if (!pauseSending) {
            Logger.d("BluetoothService", "handleErrorMessage");
            // if this is the first received 7F, set the variables to receive the message
            if (!isHandlingErrorMessage) {
                // lastRead7F is set only on the first error of a series. The xmlTimeOut window
                // therefore covers all retries together, not each one.
                lastRead7F = SystemClock.uptimeMillis();
                isHandlingErrorMessage = true;
            }
            // resets the read message helpers and writes again to receive the 
            // after 7F message
            resetReadHelpers();
            // The last message is sent again as is. write re-encodes it and resets the read state,
            // so the reply is framed from byte 1.
            write(messageToSend);
        }
    }
    

    protected void sendStop() {
        cmd.sendStop();
    }

    public void setProtocolStarted(boolean state) {
        this.protocolStarted = state;
    }

    /**
     * Function that is called when a message return from the USB module is
     * an error message to handle the protocol's 5000 message.
     *
     * @param timerStart
     *            whether the 5000 time-out timer should be started
     */
    public void handleError5000Message(boolean timerStart) {

        // If we are not pause sending messages
        if (!pauseSending) {
            // The 5000 timer starts only once per series. Repeated 5000 replies do not push
            // lastRead5000 forward.
            if (!this.isTimingOut & timerStart) {
                lastRead5000 = SystemClock.uptimeMillis();
                isTimingOut = true;
            }
            // protocol is not running on the ECU
            if (!this.protocolStarted) {
                this.isReceivingAck = true;
                // Starts the restart protocol process
                isRestartingProtocol = true;
                isStartingCommunication = false;
                isRestartingDiag = false;
                // -3 is the first step of restartProtocol. It is what triggers the one-second
                // pause before the firmware download.
                indexRestartProtocol = -3;

                // if is searching obdii
                if (isSearchingObdii && !isSendingProtocolStop) {
                    // The search index is advanced before the bounds check. With D1's five
                    // modules, the fifth failure (index 5) ends the search with an XML time-out,
                    // not a retry.
                    this.obdiiSearchIndex++;
                    
                    if (this.obdiiSearchIndex < this.obdiiMaxIndex) {
                        isSendingProtocolStop = true;
                        stopAndAckCount = 0;
                        isTimingOut = false;
                        cmd.sendAck();
                    } else {
                        pauseSending();
                        activityHandler.obtainMessage(MESSAGE_XML_TIME_OUT)
                            .sendToTarget(); 
                    }
                }
                else {
                	if (isSendingProtocolStop) {
                		isTimingOut = false;
                	}
                    cmd.sendAck();
                }
            } else {
                this.isReceivingAck = true;
                // Starts the restart diagnose process
                isRestartingProtocol = false;
                isStartingCommunication = false;
                isRestartingDiag = true;
                indexRestartDiag = 0;
                cmd.sendAck();
            }
        }
    }

    public void afterStartCommunication(boolean timerStart) {
        Logger.d("BluetoothService", "afterStartCommunication");
        // If we are not pause sending messages
        if (!pauseSending) {

            // protocol is not running on the ECU
            if (!this.protocolStarted) {
                Logger.d("BluetoothService",
                        "afterStartCommunication - OBD 5000 protocol non started");
                this.isReceivingAck = true;
                // Starts the restart protocol process
                isRestartingProtocol = true;
                isStartingCommunication = false;
                isRestartingDiag = false;
                indexRestartProtocol = -3;

                // if is searching obdii
                if (isSearchingObdii && !isSendingProtocolStop) {
                    Logger.d("BluetoothService",
                            "afterStartCommunication - OBD isSearchingObdii && !isSendingProtocolStop: obdiiSearchIndex: " 
                                    + obdiiSearchIndex + " obdiiMaxIndex: " + obdiiMaxIndex);
                    // The module loaded here is the one handleError5000Message advanced to. If the
                    // index is already at the maximum, no ACK is sent.
                    if (this.obdiiSearchIndex < this.obdiiMaxIndex) {
                        Logger.d("BluetoothService", "OBD obdiiSearchIndex < obdiiMaxIndex");
                        // load the new OBDII to be tested
                        this.loadObdii(obdiiSearchIndex);
                        cmd.sendAck();
                    }
                } else {
                    Logger.d("BluetoothService",
                            "afterStartCommunication - sendAck");
                    cmd.sendAck();
                }
                Logger.d("BluetoothService",
                        "afterStartCommunication - sending restartProtocol()");
            } else {
                Logger.d("BluetoothService",
                        "afterStartCommunication - protocolStarted");
                this.isReceivingAck = true;
                // Starts the restart diagnose process
                isRestartingProtocol = false;
                isStartingCommunication = false;
                isRestartingDiag = true;
                indexRestartDiag = 0;
                cmd.sendAck();
            }
        }
    }

    /**
     * Function that is the first method of the automatic start communication
     * action, it has to send many messages until the module is communicating
     * with the APP. Doesn't need to call the Activity using handlers.
     */
    public void sendStartCommunication(int indexToStart) {
        // keyMessage is reset to an empty list on each start. Steps before 3 therefore send an
        // empty key, and starting at step 8 never builds one.
        isStartingCommunication = true;
        indexSendCommunication = indexToStart;

        keyMessage = new ArrayList<String>();
        cmd.sendCommand(indexSendCommunication, keyMessage);
    }

    /**
     * Function that runs when a message is received while the
     * communication is being started. Doesn't need to call the Activity using
     * handlers.
     */
    private void startCommunication(ArrayList<String> receivedMessage) {
        // The steps must stay in order. Step 0 clears the cipher, step 2 reads the serial number,
        // and step 3 builds the key from the reply plus that serial. Step 4 installs the key, and
        // step 5 reads version and platform. Any index of 8 or more ends the sequence.
        if (indexSendCommunication >= 8) {
            // stops the StartCommunication protocol flag.
            Logger.d("BluetoothService",
                    "FIM DO START (DENTRO DO BLUETOOTH SERVICE)");
            isStartingCommunication = false;

            afterStartCommunication(false);
        } else {
            if (indexSendCommunication == 0)
                Security.ClearCrypt();

            if (indexSendCommunication == 4)
                Security.SetCrypt(keyMessage);

            if (indexSendCommunication == 2)
                serialNumber = cmd.getSerialNumber(cmd
                        .getData(receivedMessage));

            if (indexSendCommunication == 3)
                keyMessage = cmd.generateKey(receivedMessage, serialNumber);

            if (indexSendCommunication == 5) {
                version = cmd.getVersion(receivedMessage);
                platform = cmd.getPlatform(receivedMessage);

                Logger.d("BluetoothService", "Versao e plataforma: "
                        + version + " e " + platform);
            }
            indexSendCommunication++;
            cmd.sendCommand(indexSendCommunication, keyMessage);
        }
    }

    /**
     * Function that restart the Communication protocol actions from the
     * restartTheProtocol function IMPORTANT NOTE: Doesn't need to call the
     * Activity using handlers.
     */
    private void restartDiag() {
        Logger.d("BluetoothService", "restartDiag");
        // If the module had sent a valid message, continue with the
        // restartProtocol function
        if (isReceivingAck) {
            isReceivingAck = false;
            indexRestartDiag++;

            // Restart-diag steps run as follows: 1 resets the module, 2 and 3 send protocol
            // sequences, and 4 ends the restart and notifies the activity. Like restartProtocol,
            // it advances only on replies that arrive while an ACK is expected.
            if (indexRestartDiag == 1) {
                cmd.moduleReset();
            } else if (indexRestartDiag <= 3) {
                ArrayList<String> comm = cmd.protocolSequence(
                        indexRestartDiag,
                        null);
                write(comm);
            } else {
                // The stopCommunication diag has been COMPLETED, so
                // reset the counter
                Logger.d("BluetoothService",
                        "restartDiag - restart diag completo");
                isTimingOut = false;
                isRestartingDiag = false;
                activityHandler.obtainMessage(MESSAGE_PROTOCOL_RESTARTED)
                        .sendToTarget();
            }
        }
        // If the module do NOT send any valid message, wait to receive
        // before continuing all functions
        else {
            this.isReceivingAck = true;
            cmd.sendAck();
        }
    }

    // OBDII search helpers
    private boolean isSearchingObdii;
    private int obdiiSearchIndex;

    public void setSearchingObdiiFalse() {
        isSearchingObdii = false;
    }
    
    public void setSearchApplication(Boolean isSearch) {
    	this.isSearchApplication = isSearch;
    	
    	if (isSearch) {
    		searchingApplication.clear();
    	}
    }
    
    public boolean getSearchApplication() { 
    	return isSearchApplication;
    }
    
    public ArrayList<Integer> getSearchingApplication() {
    	return searchingApplication;
    }
  
    public int getSearchingApplicationIndex() {
    	return searchingApplicationIndex;
    }

    /**
     * Sets the connector type of ecu to be searched on the xml.
     * @param cName is the name of the connector
     */
    public void setObdiiConnectorName(String cName) {
        obdiiSearchIndex = 0;
        isStartingScript = false;
        this.isSearchingObdii = true;
        connectorName = cName;

        // auxItem is reused and overwritten for every entry. Each list receives its own new Item
        // built from it. D1 gets all five modules, while D5 gets only CAN and SAE.
        RastherListActivity.Item auxItem = new RastherListActivity.Item();
        obdIiModuleD1 = new ArrayList<RastherListActivity.Item>();
        obdIiModuleD5 = new ArrayList<RastherListActivity.Item>();

        // OBDII D1 - CAN
        auxItem.addString("Module", "2312");
        auxItem.addString("Name", "CAN");
        // Pins are stored as lowercase hex without padding, so 14 becomes "e" and 10 becomes "a".
        // loadObdii uppercases them.
        auxItem.addString("Pin x", Integer.toHexString(6));
        auxItem.addString("Pin y", Integer.toHexString(14));
        obdIiModuleD1.add(new RastherListActivity.Item(auxItem));
        obdIiModuleD5.add(new RastherListActivity.Item(auxItem));
        // OBDII D1 - ISO
        auxItem.addString("Module", "2307");
        auxItem.addString("Name", "ISO");
        auxItem.addString("Pin x", Integer.toHexString(7));
        auxItem.addString("Pin y", Integer.toHexString(15));
        obdIiModuleD1.add(new RastherListActivity.Item(auxItem));
        // OBDII D1 - PWM
        auxItem.addString("Module", "2311");
        auxItem.addString("Name", "PWM");
        auxItem.addString("Pin x", Integer.toHexString(2));
        auxItem.addString("Pin y", Integer.toHexString(10));
        obdIiModuleD1.add(new RastherListActivity.Item(auxItem));
        // OBDII D1 - VPW
        auxItem.addString("Module", "2313");
        auxItem.addString("Name", "VPW");
        auxItem.addString("Pin x", Integer.toHexString(2));
        auxItem.addString("Pin y", Integer.toHexString(0));
        obdIiModuleD1.add(new RastherListActivity.Item(auxItem));
        // OBDII D1 - SAE
        auxItem.addString("Module", "3069");
        auxItem.addString("Name", "SAE");
        auxItem.addString("Pin x", Integer.toHexString(6));
        auxItem.addString("Pin y", Integer.toHexString(14));
        obdIiModuleD1.add(new RastherListActivity.Item(auxItem));
        obdIiModuleD5.add(new RastherListActivity.Item(auxItem));

        // Any connector name other than "D1", ignoring case, uses the D5 list. That gives 2
        // modules instead of 5.
        if (connectorName.equalsIgnoreCase("D1")) {
            obdiiMaxIndex = obdIiModuleD1.size();
        } else {
            obdiiMaxIndex = obdIiModuleD5.size();
        }
    }

    /**
     * Loads the module and pins into the CommunicationProtocol
     * @param index of the Item interface to be loaded
     */
    private void loadObdii(int index) {
        Logger.d("BluetoothService", "OBDII loading new...");
        if (connectorName.equalsIgnoreCase("D1")) {
            pin_x = obdIiModuleD1.get(index).getString("Pin x")
                    .toUpperCase();
            pin_y = obdIiModuleD1.get(index).getString("Pin y")
                    .toUpperCase();
            module = obdIiModuleD1.get(index).getString("Module");
        } else {
            pin_x = obdIiModuleD5.get(index).getString("Pin x")
                    .toUpperCase();
            pin_y = obdIiModuleD5.get(index).getString("Pin y")
                    .toUpperCase();
            module = obdIiModuleD5.get(index).getString("Module");

        }
        Logger.d("BluetoothService", "OBDII loading module..." + module);
        Logger.d("BluetoothService", "OBDII loading pinX....." + pin_x);
        Logger.d("BluetoothService", "OBDII loading pinY....." + pin_y);
        try {
            softwareDeviceMessages = XmlReader
                    .getXmlDataSoftwareInit(Utils
                            .getXmlParserFromModule(this, module));
			// Loading a module also replaces xmlTimeOut, which changes both the 7F and the 5000
			// windows. If parsing throws, the earlier messages or time-out stay in place.
			xmlTimeOut = XmlReader.getInitTimeout(Utils
					.getXmlParserFromModule(this, module));
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();

        }
    }

    public String getXmlModule() {
        return module;
    }

    /**
     * Function that restart the InitCommunication protocol actions from the
     * restartTheProtocol function IMPORTANT NOTE: Doesn't need to call the
     * Activity using handlers.
     */
    private void restartProtocol() {
        // sending stop and waiting for ack.
        if (isSendingProtocolStop) {
            // After a stop has been sent, an ACK skips straight to start-communication step 8.
            // That step only finishes the sequence via afterStartCommunication. It does not repeat
            // the handshake.
            if (isReceivingAck) {
                this.isRestartingProtocol = false;
                isSendingProtocolStop = false;
                sendStartCommunication(8);
            } else {
                this.isReceivingAck = true;
                cmd.sendAck();
            }
        } else {
            Logger.d("BluetoothService", "restartProtocol - isSearchingObdii: " + isSearchingObdii);
            // At step -2, outside an OBDII search, matching firmware makes the index jump to the
            // message count. That skips the whole download and leaves only the closing steps.
            if (indexRestartProtocol == -2 && !isSearchingObdii
                    && cmd.checkCurrentFirmware(softwareDeviceMessages,
                            cmd.getData(receivedMessage))) {
                indexRestartProtocol = softwareDeviceMessages.size();
            }

            // indexRestartProtocol == -3 sleeps and then starts the firmware download.
            if (indexRestartProtocol == -3 && !isSearchApplication) {
                // Step -3 runs without waiting for an ACK. It waits one second on the thread that
                // runs this handler, then issues step -2. During an application search, -3 is
                // instead advanced through the ACK branch below, which sends firmwareDownload(-1).
                indexRestartProtocol++;
                try {
                    Thread.sleep(1000);
                    Logger.d("BluetoothService",
                            "restartProtocol - sleep 500 after reset");
                } catch (InterruptedException e) {
                    Logger.d("BluetoothService",
                            "restartProtocol - EXCEPTION sleep 500 after reset");
                    e.printStackTrace();
                }
                cmd.firmwareDownload(indexRestartProtocol,
                        softwareDeviceMessages, new String[] { pin_x, pin_y }, isSearchingObdii);
            }
            // If the module had sent a valid message and the order is not
            // the -3 (do not skip the -3 step).
            else if (isReceivingAck) {
                // Each step consumes the ACK flag. A reply that arrives while the flag is clear
                // only re-arms it and sends an ACK, so steps advance every other reply. The
                // restart ends once the index passes size + 3. For example, with 10 messages that
                // happens at 14, or after four more steps if the index jumped to 10.
                this.isReceivingAck = false;
                indexRestartProtocol++;
                // if all the firmware messages have been sent
                if (indexRestartProtocol > (softwareDeviceMessages.size() + 3)) {

                    if (isSearchingObdii) {
                        // range of obdii search ends
                        this.setSearchingObdiiFalse();
                        try {
                            // After a successful OBDII search, the device's full software list
                            // replaces the init list. pauseSending followed by resumeSending
                            // clears every in-progress flag, and the start sequence then runs from
                            // step 0. FileNotFoundException is caught before IOException because
                            // it is a subclass and would otherwise be unreachable.
                            softwareDeviceMessages = XmlReader
                                    .getXmlDataSoftwareDevice(Utils
                                            .getXmlParserFromModule(this,
                                                    module));
                            pauseSending();
                            resumeSending();
                            this.setProtocolStarted(false);

                            // starts the startCommunication protocol.
                            sendStartCommunication(0);
                        } catch (FileNotFoundException e) {
                            pauseSending();
                            activityHandler.obtainMessage(
                                    MESSAGE_XML_TIME_OUT).sendToTarget();

                        } catch (XmlPullParserException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // The stopCommunication protocol has been
                        // COMPLETED, so reset the counter
                        Logger.d("BluetoothService",
                                "restartProtocol - restart protocol completo");
                        isTimingOut = false;
                        isRestartingProtocol = false;
                        if(this.isSearchApplication) {
                        	cmd.getSearchApplication();
                        	
                        }else {
                        	activityHandler.obtainMessage(
                                MESSAGE_PROTOCOL_RESTARTED).sendToTarget();
                        }
                    }
                } else if (indexRestartProtocol == -2) {
                    Logger.d("BluetoothService", "protocolStart");
                    cmd.firmwareDownload(-1, softwareDeviceMessages,
                            new String[] { pin_x, pin_y }, false);
                } else {
                    Logger.d("BluetoothService",
                            "restartProtocol - communicatingIndexRestartProtocol <= softwareDeviceMessages");
                    cmd.firmwareDownload(indexRestartProtocol,
                            softwareDeviceMessages,
                            new String[] { pin_x, pin_y },
                            isSearchingObdii);
                }
            }
            // If the module do NOT send any valid message, wait to receive
            // before continuing all functions
            else {
                this.isReceivingAck = true;
                cmd.sendAck();
            }
        }
    }

    public void setSoftwareDeviceMessages(
            ArrayList<String> softwareDeviceMessages, String pin_x,
            String pin_y, String module) {
        // Ignored during an OBDII search, so the init messages loaded for the module under test
        // are not overwritten.
        if (!isSearchingObdii) {
            this.softwareDeviceMessages = softwareDeviceMessages;
            this.pin_x = pin_x;
            this.pin_y = pin_y;
            this.module = module;
        }
    }

    /**
     * Sets the variables to zero in order to receive a new message
     */
    private void initializeReadHelpers() {
        // Creates a new list, unlike resetReadHelpers, which clears the existing one in place.
        // Lists already handed to the activity are clones, so clearing in place is safe for them.
        readMessageCount = 1;
        readMessageSize = -1;
        isGreaterThan63 = false;

        receivedMessage = new ArrayList<String>();
    }

    /**
     * Reset the variables to zero in order to receive a new message
     */
    private void resetReadHelpers() {
        readMessageCount = 1;
        readMessageSize = -1;
        isGreaterThan63 = false;

        if(receivedMessage != null) {
            receivedMessage.clear();
        } else {
            receivedMessage = new ArrayList<String>();
        }
    }

    /**
     * Builds/retrieves (decriptograph + check for errors) the message returned by the scanner.
     * 
     * @param readMessage - the raw message read
     * @return boolean value: true, if a complete message was received
     *                               false, if the message received is incomplete
     */
    private boolean buildReceivedMessage(String readMessage) {
        // Frames the reply one hex byte at a time; readMessageCount is the 1-based position of the
        // byte being added. The first byte picks the framing: "80" means the length comes later,
        // in bytes 4 and 5. Any other value gives the whole frame length directly. A frame is
        // complete only when the byte at position readMessageSize arrives.
        if (readMessageCount == 1) {
            if (readMessage.equals("80")) {// size is given in the following bytes
                isGreaterThan63 = true;
            } else {
                isGreaterThan63 = false;
                // Short frame: the first byte minus 0x80, plus 4, is the total byte count. For
                // example, first byte "85" gives 0x85 - 0x80 + 4 = 9, so the 9th byte completes
                // the frame.
                readMessageSize = (int) (Long.parseLong(
                        readMessage, 16) // message size in hex
                        - Long.parseLong("80", 16) // subtract the 80 in hex
                        + 4); // and add 4, to get the total message size
            }
            receivedMessage.add(readMessage.toUpperCase());

            readMessageCount++;
            return false;
        }

        // if the size is given in two bytes
        if (isGreaterThan63) {
            if (readMessageCount == 5) {
                // Long frame: the length is read when the 5th byte arrives. It is the 4th byte
                // (index 3) times 256, plus the 5th byte, plus 6. For example, "01" then "2C"
                // gives 256 + 44 + 6 = 306 bytes. Until then readMessageSize stays -1, and since
                // the count is already at least 2 here, the completion check cannot match early.
                readMessageSize = (int) ((Long
                        .parseLong(receivedMessage.get(3), 16) * 256)
                        + Long.parseLong(readMessage, 16) + 6);
                receivedMessage.add(readMessage.toUpperCase());
                readMessageCount++;
                return false;
            } else if (readMessageCount == readMessageSize) {
                // Only bytes from index 6 up to, but not including, the last byte are decrypted.
                // The header and the final byte keep their received values. The short form does
                // the same from index 4.
                receivedMessage.add(readMessage.toUpperCase());
                isReceiving = false;

                // Decriptografa a mensagem
                for (int i = 6; i < receivedMessage.size() - 1; i++) {
                    try {
                        String cryptedByte = Security.Decrypt(receivedMessage
                                .get(i));
                        receivedMessage.set(i, cryptedByte);
                    } catch (Exception e) {
                        // isReceiving was already cleared above, so a failed decrypt leaves the
                        // frame unreported. Later bytes are ignored until the next write sets
                        // isReceiving again.
                        return false;
                    }
                }

                try {
                    Logger.d("BluetoothService", "RX: "
                            + receivedMessage);
                } catch (Exception e) {
                    return false;
                }
                return true;
            } else {
                receivedMessage.add(readMessage.toUpperCase());

                readMessageCount++;

                return false;
            }
        } else {
            if (readMessageCount == readMessageSize) {
                receivedMessage.add(readMessage.toUpperCase());
                isReceiving = false;

                // Decriptografa a mensagem
                for (int i = 4; i < receivedMessage.size() - 1; i++) {
                    try {
                        String cryptedByte = Security.Decrypt(receivedMessage
                                .get(i));
                        receivedMessage.set(i, cryptedByte);
                    } catch (Exception e) {
                        return false;
                    }
                }
                try {
                    Logger.d("BluetoothService", "RX: "
                            + receivedMessage);
                } catch (Exception e) {
                    return false;
                }
                return true;

            } else {
                receivedMessage.add(readMessage.toUpperCase());

                readMessageCount++;

                return false;
            }
        }
    }

    /**
     * The Handler that gets information back from the BluetoothConnection
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MESSAGE_STATE_CHANGE:
                Log.i("Handler", "MESSAGE_STATE_CHANGE: " + msg.arg1);
                switch (msg.arg1) {
                case 2: // connected

                    // Read state is set up only on the first connection. Later reconnects rely on
                    // write resetting it.
                    if (firstConnect) {
                        initializeReadHelpers();
                        firstConnect = false;
                    }

                    break;
                }
                break;

            case MESSAGE_WRITE:
                byte[] writeBufArray = (byte[]) msg.obj;
                for (int i = 0; i < writeBufArray.length; i++) {
                    Integer.toHexString(writeBufArray[i] & 0xff);
                }
                break;

            case MESSAGE_READ:
                // One whole read chunk is dropped after the 7F timeout sets this flag during an
                // OBDII search. The flag is then cleared, so only that single chunk is skipped.
                if (pauseSendingFor7F) {
                    pauseSendingFor7F = false;
                    break;
                }
                
                // Every chunk refreshes lastRead, so the byte time-out counts from the last bytes
                // received, not from the write.
                lastRead = SystemClock.uptimeMillis();

                byte[] readBuf = (byte[]) msg.obj;

                // converting the bytes to string with hexadecimal value
                for (int i = 0; i < msg.arg1; i++) {
                    // toHexString gives lowercase digits with no leading zero, so 0x05 becomes
                    // "5". Only the "80" comparison relies on the raw form. Stored bytes are
                    // uppercased, and Long.parseLong accepts both lengths.
                    String readMessage = Integer.toHexString(readBuf[i] & 0xff);

                    // If we are expecting a message
                    if (isReceiving) {
                        // if the message is complete
                        if (buildReceivedMessage(readMessage)) {

                            // if there is an error message
                            if (cmd.checkForErrors(sentMessage, receivedMessage)) {
                                handleErrorMessage();
                            } else // if received message is not an error message
                            {
                                isHandlingErrorMessage = false;
                                
                                // While a protocol stop is pending, the first good reply with an
                                // ACK expected sends the stop exactly once. stopAndAckCount goes
                                // to 1 so later replies do not repeat it. The break that follows
                                // leaves the byte loop, so the remaining bytes of this chunk are
                                // discarded.
                                if (isSendingProtocolStop && isReceivingAck
                                        && stopAndAckCount == 0) {
                                    stopAndAckCount = 1;
                                    isReceivingAck = false;
                                    sendStop();
                                    // stops reading the rest of the buffer
                                    break;
                                } else if (cmd.checkForLibStart(receivedMessage)) {
                                        Logger.d("BluetoothService", "handler - Execute LibStart");
                                        // The activity gets a clone because resetReadHelpers
                                        // clears receivedMessage in place right after. Without the
                                        // clone the activity would receive an emptied list. The
                                        // same applies to every clone sent below.
                                        pauseSending();
                                        // Message to execute the LibStart behavior
                                        activityHandler
                                                .obtainMessage(MESSAGE_SCREENLIBSTART, -1, -1,
                                                        receivedMessage.clone()).sendToTarget();
                                        // cleaning the receivedMessage
                                        resetReadHelpers();
                                } else {
                                    // if there is a 5000 message, restart the
                                    // "interface read".
                                    if (cmd.checkFor5000Errors(sentMessage,
                                            receivedMessage)) {
                                        Logger.d("BluetoothService",
                                                "handler - --ACHOU ERRO 50 00--");
                                        if (isStartingScript) {
                                            activityHandler
                                                    .obtainMessage(MESSAGE_READ, -1, -1,
                                                            receivedMessage.clone())
                                                    .sendToTarget();
                                            resetReadHelpers();
                                        } else {
                                            handleError5000Message(true);
                                        }
                                    } else {
                                        if (isRestartingProtocol) {
                                            Logger.d("BluetoothService",
                                                    "handler - read and isRestartingProtocol");
                                            restartProtocol();
                                        } else if (isStartingCommunication) {
                                            Logger.d("BluetoothService",
                                                    "handler - read and isStartingCommunication");
                                            startCommunication(receivedMessage);
                                        } else if (isSearchApplication) {
                                            Logger.d("BluetoothService",
                                                    "handler - isSearchingApplication");
                                            // continue the loading if there is the searching Application
                                            searchingApplication = 
                                            		cmd.getModuleBySearchingApplication(
                                            				receivedMessage);
                                            // An empty search result continues the protocol
                                            // restart. A non-empty one resets the application
                                            // index to 0 and pauses sending, which leaves the next
                                            // step to the activity.
                                            if(searchingApplication.size() == 0) {
                                            	restartProtocol();
                                            }
                                            else {
                                            	searchingApplicationIndex = 0;
                                            	isSearchApplication = false;
                                            	pauseSending();
                                            	indexSendCommunication = -3;
                                            	activityHandler
                                                .obtainMessage(MESSAGE_LOADSEARCHAPPLICATION, -1, -1,
                                                        receivedMessage.clone()).sendToTarget();
                                                resetReadHelpers();
                                            }
                                        }else{
                                            Logger.d("BluetoothService",
                                            "handler - isStartedCommunication");
                                            if (isRestartingDiag) {
                                                Logger.d("BluetoothService",
                                                "handler - read and isRestartingDialog");
                                                restartDiag();
                                            }
                                            else {
                                                Logger.d("BluetoothService",
                                                "handler - read and none");
                                                // just handler the message
                                                // sending it to Activity through
                                                // Handler.
                                                activityHandler.obtainMessage(
                                                MESSAGE_READ, -1, -1,
                                                receivedMessage.clone())
                                                .sendToTarget();
                                                resetReadHelpers();
                                            }
                                        }
                                    }
                                }
                            }
                        }

                    }
                }
                
                break;

            case MESSAGE_DEVICE_NAME:
                // save the connected device's name
                connectedDeviceName = msg.getData().getString(DEVICE_NAME);

                // The device name is stored, and only this message, not the state change, tells
                // the activity the link is up.
                activityHandler.obtainMessage(MESSAGE_CONNECTED, -1, -1)
                        .sendToTarget();
                break;

            case MESSAGE_TOAST:
                Logger.d("BluetoothService", "handler - MESSAGE_TOAST");
                
                // Any toast from the connection is reported to the activity as a lost connection.
                activityHandler.obtainMessage(MESSAGE_CONNECTION_LOST, -1, -1)
                        .sendToTarget();
                break;

            default:
                break;
            }
        }
    };
    
    /**
     * Returns last message sent to the scanner.
     * @return sentMessage
     */
    public ArrayList<String> getSentMessage() {
        return this.sentMessage;
    }

    /**
     * Local binding only; clients call the service directly on the returned instance.
     */
    public class LocalBinder extends Binder {

        public BluetoothService getService() {
            return BluetoothService.this;
        }
    }
}

/*
 * Runs a device upgrade session on one screen, showing each stage in its own panel of title, icon,
 * message, progress bar and percentage. In full mode it first talks to the equipment over
 * Bluetooth to read firmware version, boot id and serial number. It then walks through license
 * acceptance, product registration, enablement, software update and logic interface update, with
 * runStep as the single dispatcher. Child activities report back through onActivityResult, and
 * background updaters report through the Observer callback update. The stages share
 * upgradeSuccess, which is only ever cleared, and the final dialog reads it to report the whole
 * session.
 */
package com.allavan.rastherandroid;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.allavan.rastherandroid.controller.BluetoothService;
import com.allavan.rastherandroid.functions.MeasuresActivity;
import com.allavan.rastherandroid.service.update.ProductRegisterActivity;
import com.allavan.rastherandroid.service.update.UserLicenseActivity;

import java.util.ArrayList;
import java.util.Observable;

import org.ksoap2.serialization.SoapObject;

import unnamed.KeyUtil;
import unnamed.EnablerTask;
import unnamed.StringHelper;
import unnamed.InternalInterfaceUpdater;
import unnamed.JsonParser;
import unnamed.UpdateProgress;
import unnamed.DiagType;
import unnamed.ClientInfo;
import unnamed.EquipmentData;
import unnamed.BaseActivity;
import unnamed.AppLog;
import unnamed.SetClientResponse;
import unnamed.AppUtils;
import unnamed.SoftwareUpdater;
import unnamed.EquipmentManager;
import unnamed.SetEquipmentResponse;
import unnamed.SoapRequest;
import unnamed.SoapEntity;

/**
 * The class is both the UI of the upgrade and the observer of every worker it starts (equipment
 * manager, enabler task, software and interface updaters), so all progress funnels into update.
 */
public class UpgradeActivity extends BaseActivity {

    public LinearLayout userLicenseLayout;
    public LinearLayout productRegisterLayout;
    public LinearLayout enablementLayout;
    public LinearLayout softwareLayout;
    public LinearLayout logicInterfaceLayout;

    /**
     * Created fresh for each software update run; the activity registers itself as its observer
     * before starting it.
     */
    public SoftwareUpdater softwareUpdater;
    public EnablerTask enablerTask;
    public InternalInterfaceUpdater internalUpdater;
    public EquipmentManager equipmentManager = new EquipmentManager();
    /**
     * Holds the equipment record the server last reported through the equipment manager; while it
     * is null, sendSetEquipment always treats the local data as changed.
     */
    public EquipmentData equipamentoServer = null;

    /**
     * Starts true in onCreate, and each failing stage sets it false. No code path sets it back to
     * true, so a single failure marks the whole session as failed even though later stages still
     * run.
     */
    public boolean upgradeSuccess;
    /**
     * While false, onBackPressed ignores the back key; it is cleared once the license step begins
     * and restored in finishUpgrade.
     */
    public boolean backEnabled;

    /**
     * Static, so its content outlives this activity instance; it is logged and sent to the
     * equipment manager once product registration returns OK.
     */
    public static ClientInfo clientInfo = new ClientInfo();
    public String serialNumber;

    /**
     * These four static strings are the local equipment description that sendSetEquipment compares
     * with the server copy and sends. All four must be non-empty for a send, and version must
     * parse as a decimal integer.
     */
    public static String version = "";
    public static String equipmentName = "";
    public static String firmwareVersion = "";
    public static String manufacturers = "";

    /**
     * 1 is the full session starting with Bluetooth, 2 is software update only, and 3 is logic
     * interface recovery; onCreate chooses it from intent extras.
     */
    public int upgradeMode = 1;
    /**
     * Index of the current Bluetooth request: 1 start communication, 2 version, 3 serial number, 4
     * stop. The handler advances it only when the expected reply arrives.
     */
    public int nextOperation;

    public BluetoothAdapter bluetoothAdapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_upgrade);

        getActionBar().setDisplayHomeAsUpEnabled(false);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //findViewById assigments
        userLicenseLayout = (LinearLayout) findViewById(R.id.ln_user_license);
        productRegisterLayout = (LinearLayout) findViewById(R.id.ln_product_register);
        enablementLayout = (LinearLayout) findViewById(R.id.ln_update_habilitacao);
        softwareLayout = (LinearLayout) findViewById(R.id.ln_update_soft);
        logicInterfaceLayout = (LinearLayout) findViewById(R.id.ln_update_int_logica);
        LinearLayout graphInterfaceLayout = (LinearLayout) findViewById(R.id.ln_update_int_grafica);

        // The cached values seed the static description; firmwareVersion drops dots and commas, so
        // a stored "2.1,5" becomes "215".
        equipmentName = preferences.getString( "NomeEquipamento", "" );
        firmwareVersion = preferences.getString("FirmwareVersion", "").replace(".", "").replace(",", "");
        version = preferences.getString( "Version", "" );

        // The enabled makers preference holds a JSON list that is parsed and joined into one
        // manufacturers string. An empty stored value or a null parse leaves manufacturers as it
        // was.
        String strMontadoras = preferences.getString("enabled makers", "");
        ArrayList<String> montadoras = new ArrayList<String>();
        JsonParser parser = new JsonParser();
        if (strMontadoras != null) {
            montadoras = parser.fromJson(strMontadoras, montadoras.getClass());
        }
        if (montadoras != null) {
            manufacturers = AppUtils.joinList(montadoras);
        }

        // The activity must observe the equipment manager before any request is sent, or the
        // server replies handled in update would be missed.
        equipmentManager.addObserver(this);

        backEnabled = true;
        upgradeSuccess = true;
        upgradeMode = 1;

        // Each mode extra only counts if its value equals its own key, ignoring case. The
        // software-only check runs second, so if both extras are present mode 2 wins.
        String upgradeIntent = getIntent().getStringExtra("recuperar interface lógica");
        if (upgradeIntent != null && upgradeIntent != "" && upgradeIntent.equalsIgnoreCase("recuperar interface lógica")) {
            upgradeMode = 3;
        }
        upgradeIntent = getIntent().getStringExtra("atualizar apenas software");
        if (upgradeIntent != null && upgradeIntent != "" && upgradeIntent.equalsIgnoreCase("atualizar apenas software")) {
            upgradeMode = 2;
        }

        // The default branch falls into case 1, so any unexpected mode value runs the full
        // Bluetooth session.
        switch (upgradeMode) {
            default:
            case 1:
                startBluetoothConnection();
                break;
            case 3:
                try {
                    AppUtils.prepareStorage(getBaseContext());
                    startLogicInterfaceUpdate();
                } catch (Exception e) {
                    // When storage preparation or the interface update throws, the stored update
                    // date is trimmed to its first whitespace-separated token (for example "10/03
                    // 14:22" becomes "10/03"), and the session falls back to a software update.
                    String updateDate = preferences.getString( "Update Date", "" ).split("\\s+")[0];
                    preferences.edit().putString("Update Date", updateDate).commit();
                    startSoftwareUpdate();
                }
                break;
            case 2:
                startSoftwareUpdate();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request codes pair with the launches below: 8 is the user license, 9 is product
        // registration and 0 is the connection screen. A result code of -1 is Activity.RESULT_OK.
        if (requestCode == 8) {
            handleLicenseResult(resultCode);
        } else if (requestCode == 9) {
            LinearLayout layout = productRegisterLayout;
            String msg = "Acabou o registro de produto: " + resultCode;
            AppLog.debug("UpgradeActivity", msg);
            // On success the panel is forced to 100% before the client data is sent, then the
            // enablement stage starts.
            if (resultCode == -1) {
                setLayoutProgress(layout, 100);
                setLayoutPercent(layout, String.valueOf(100) + "%");
                showLayoutResult(layout, 0);
                AppLog.info("Cliente", "NumSerie  : " + clientInfo.getSerialNumber());
                AppLog.info("Cliente", "Nome      : " + clientInfo.getName());
                AppLog.info("Cliente", "Email     : " + clientInfo.getEmail());
                AppLog.info("Cliente", "Tel       : " + clientInfo.getPhone());
                AppLog.info("Cliente", "Pais      : " + clientInfo.getCountry());
                AppLog.info("Cliente", "Estado    : " + clientInfo.getState());
                AppLog.info("Cliente", "Cidade    : " + clientInfo.getCity());
                AppLog.info("Cliente", "Valido    : " + clientInfo.isValid());
                equipmentManager.sendClientInfo(clientInfo);
                runStep(2);
            } else {
                upgradeSuccess = false;

                // A missing intent or a missing extra both count as error 8, which shows the
                // cancelled message. Any other code shows the no-network message (5).
                int error = (intent == null) ? 8 : intent.getIntExtra("Código de erro do registro de produto", 8);
                if (error == 8){
                    showLayoutResult(layout, 8);
                }else{
                    showLayoutResult(layout, 5);
                }
                finishUpgrade();
            }
        } else if (requestCode == 0) {
            if (resultCode == -1) {
                startBluetoothConnection();
            } else {
                upgradeSuccess = false;
                finishUpgrade();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Blocks leaving the screen while stages that talk to the equipment or server are running.
        if (backEnabled) {
            super.onBackPressed();
        }
    }

    // Conecta com o Rasther
    public final void startBluetoothConnection(){
        // performNow stays true only when the service already reports connection state 2, so the
        // first request can go out without waiting for a connect event.
        boolean performNow = true;
        nextOperation = 1;

        prepareBluetooth();
        // The shared Bluetooth service is reset and pointed at this activity's handler, so replies
        // and state messages come here and not to the previous screen.
        this.bluetoothService.reset();

        // O bluetoothService é limpo e colocamos uma nova referência com a handler desta Activity para receber as mensagens
        this.bluetoothService.setHandler(handler);

        this.bluetoothService.setActive(false);

        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A connect is tried directly only when the adapter is on, a device has been saved under
        // the Bluetooth preference, and the service is not yet in state 2.
        if (this.bluetoothAdapter.isEnabled()  && this.preferences.contains("Bluetooth") &&
                this.bluetoothService.getConnectionState() != 2 ){
            AppLog.debug("UpgradeActivity", "BluetoothAdapter.isEnabled");
            // bluetooth está ligado ...
            if (this.bluetoothService.state != 1) {
                AppLog.debug("UpgradeActivity", "BluetoothService Initializing...");
                this.bluetoothService.initialize(handler, bluetoothAdapter);
            }else{
                this.bluetoothService.setHandler(handler);
                AppLog.debug("UpgradeActivity", "BluetoothService.isInitialized.");
            }
            // conecta o bluetooth
            AppLog.debug("UpgradeActivity", "BluetoothService.connect().");
            this.bluetoothService.connect();
            performNow = false;
        } else {
            AppLog.debug("UpgradeActivity", "BluetoothAdapter.isNotEnabled.");
            // With the adapter off or no saved device, the connection screen is opened only if the
            // service is not already in state 2. On return, onActivityResult request 0 restarts
            // this method.
            if (this.bluetoothService.getConnectionState() != 2 ){
                 AppLog.debug("UpgradeActivity", "BluetoothService.isNotConnected.");

                 this.disconnect();
                 // abre a activity de conexão
                 AppLog.debug("UpgradeActivity", "showConfigDiagParam");
                 Intent intent = new Intent(this, InitConnectionActivity.class);
                 intent.putExtra("DIAG_TYPE_PARAM", DiagType.JUST_CONNECT);
                 this.startActivityForResult(intent, 0);
                 return;
            }
            AppLog.debug("UpgradeActivity", "BluetoothService.isConnected.");
        }

        // Se já estiver conectado, envia o próximo comando; caso contrário aguarda a conexão
        if (performNow){
            this.performOperation(this.nextOperation);
        }
    }

    /**
     * Sends one request for the given step and records it in nextOperation, so the handler knows
     * which reply to expect. The name is only used for logging; unknown values log a placeholder
     * and send nothing.
     */
    public final void performOperation(int op){
        nextOperation = op;
        String operationName = (nextOperation == 2)? "REQUEST_VERSION" :
                               (nextOperation == 3)? "REQUEST_SERIAL_NUMBER" :
                               (nextOperation == 4)? "REQUEST_STOP_COMMUNICATION" :
                               (nextOperation == 1)? "REQUEST_START_COMM" : "Comando não definido! Atualizar getNomeProximaOperacao.";
        AppLog.warn( "UpgradeActivity" , "proximaOperacao: " + operationName);

        switch (nextOperation) {
            case 1:
                // Starting communication also clears any measurements held statically by
                // MeasuresActivity.
                bluetoothService.protocol.requestStartCommunication();
                MeasuresActivity.resetMeasures();
                break;
            case 2:
                bluetoothService.protocol.requestVersion();
                break;
            case 3:
                bluetoothService.protocol.requestSerialNumber();
                break;

            // Stop does not wait for a reply: it disconnects at once and moves to the license
            // step, which begins the server and UI stages.
            case 4:
                bluetoothService.protocol.requestStopCommunication();
                disconnect();
                runStep(0);
                break;
        }
    }

    /**
     * Receives Bluetooth service messages on the thread that created it. The fields keep the last
     * reply's command and raw data between checks.
     */
    public final Handler handler = new Handler() {
        String command;
        ArrayList<String> data;

        @Override
        public void handleMessage(Message msg) {
            // Message 2 carries a reply, 6 means the link is ready so the pending request is
            // resent, and every other code is treated as a fatal error.
            switch (msg.what) {
                case 2:
                    // The first parsed element is the reply's command code. A reply is acted on
                    // only when it matches the request in nextOperation; any other reply is
                    // dropped at the final return.
                    this.command = (String) bluetoothService.protocol.parseResponse((ArrayList<String>) msg.obj).get(0);
                    this.data = (ArrayList<String>) msg.obj;
                    // After the start reply, a 100 ms pause on the handler thread comes before the
                    // version request is sent.
                    if (nextOperation == 1 && command.equals("41")) {
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        performOperation(++nextOperation);
                        return;
                    }
                    // The version reply gives the firmware text and a boot id. The boot id selects
                    // the equipment name from config.xml, and all three go to preferences, while
                    // only firmwareVersion in memory is updated (without dots and commas).
                    if (nextOperation == 2 && command.equals("45")) {
                        String versaoFirmware = bluetoothService.protocol.extractFirmwareVersion(data);
                        firmwareVersion = versaoFirmware.replace(".", "").replace(",", "");
                        int bootver = bluetoothService.protocol.extractBootId(data);
                        String nomeEquipamento = KeyUtil.getNomeEquipamento(
                                AppUtils.loadConfig(UpgradeActivity.this, "config.xml", null),
                                String.valueOf(bootver)
                        )[0];
                        preferences.edit()
                                .putInt("BootId", bootver)
                                .putString("FirmwareVersion", versaoFirmware)
                                .putString("NomeEquipamento", nomeEquipamento)
                                .commit();
                        performOperation(++nextOperation);
                        return;
                    }
                    // The serial number and the key derived from it go to the equipment manager
                    // and to preferences; the pre-increment then makes nextOperation 4, so the
                    // stop request follows.
                    if (nextOperation == 3 && command.equals("61")) {
                        serialNumber = bluetoothService.protocol.extractSerial(bluetoothService.protocol.parseResponse(data));
                        equipmentManager.setSerialAndKey(serialNumber, KeyUtil.deriveKey(serialNumber));
                        preferences.edit().putString("Serial Number", serialNumber).commit();
                        performOperation(++nextOperation);
                        return;
                    }
                    return;
                case 6:
                    performOperation(nextOperation);
                    break;
                // Any other message code is logged through the service's describeCode and ends the
                // session as failed.
                default:
                    AppLog.warn("UpgradeActivity", bluetoothService.describeCode(msg.what));

                    upgradeSuccess = false;
                    finishUpgrade();
            }
        }
    };

    /**
     * Stages are chained by number: 0 license, 1 product registration, 2 enablement, 3 software, 4
     * logic interface, 5 finish. Each stage calls the next from its completion callback, and a
     * failure in stages 2 to 4 still moves on to the next one.
     */
    public final void runStep(int proxima) {
        switch (proxima) {
            // Disabling back and sending the equipment record come before the license check, so
            // the record goes out even if the license is later refused.
            case 0:
                backEnabled = false;

                sendSetEquipment();

                LinearLayout layout = userLicenseLayout;
                showLayoutTitle(layout, getString(R.string.title_activity_user_license));
                setLayoutIcon(layout, 2);
                setLayoutMessage(layout, getString(R.string.mensagem_fazendo_user_license));

                // When the license was accepted in an earlier session, the license screen is
                // skipped and the accept path runs directly.
                boolean aceitou = preferences.getBoolean("Usuário aceitou licença de uso", false);
                if (!aceitou) {
                    startActivityForResult(new Intent(this, UserLicenseActivity.class), 8);
                } else {
                    handleLicenseResult(-1);
                }

                break;

            case 1:
                layout = productRegisterLayout;
                showLayoutTitle(layout, getString(R.string.title_activity_product_register));
                setLayoutIcon(layout, 2);
                setLayoutMessage(layout, getString(R.string.mensagem_fazendo_product_register));

                Intent intent = new Intent(this, ProductRegisterActivity.class);
                startActivityForResult(intent, 9);
                break;

            // The enabler task gets the shared Bluetooth service; its phase 4 progress arrives in
            // update and step 6 moves on to stage 3.
            case 2:
                layout = enablementLayout;
                showLayoutTitle(layout, getString(R.string.titulo_update_habilitacao));
                setLayoutIcon(layout, 2);
                setLayoutMessage(layout, getString(R.string.mensagem_iniciando));

                enablerTask = new EnablerTask(this, bluetoothService);
                enablerTask.addObserver(this);
                enablerTask.start();
                break;

            case 3:
                startSoftwareUpdate();
                break;
            // Software-only sessions end after the software stage; the others go on to the logic
            // interface update.
            case 4:
                if (upgradeMode == 2) {
                    finishUpgrade();
                } else {
                    startLogicInterfaceUpdate();
                }
                break;
            // In recovery mode the equipment record is not re-sent before the finish dialog.
            case 5:
                if (upgradeMode != 3) {
                    sendSetEquipment();
                }
                finishUpgrade();
                break;
        }
    }

    /**
     * Sends the local equipment description to the server only when it differs from the last
     * server copy and all four static fields are filled. Returns true when a request was sent, not
     * when it succeeded; the reply arrives later through the equipment manager.
     */
    public final boolean sendSetEquipment(){
        AppLog.warn("UpgradeActivity", "SET EQUIPMENT");

        // Short-circuit order matters: with no server copy the comparisons are skipped, so the
        // version is not parsed here. With a copy, version text "12" compared against a server
        // version of 12 counts as unchanged.
        boolean equipamentoModificado = (equipamentoServer == null || !equipamentoServer.getName().equals(UpgradeActivity.equipmentName) || equipamentoServer.getVersion() != Integer.valueOf(UpgradeActivity.version) ||
            !equipamentoServer.getManufacturers().equals(UpgradeActivity.manufacturers) || !equipamentoServer.getFirmwareVersion().equals(UpgradeActivity.firmwareVersion));
        if ((equipamentoModificado) && !UpgradeActivity.equipmentName.equals("") && !UpgradeActivity.firmwareVersion.equals("") && !UpgradeActivity.version.equals("") && !UpgradeActivity.manufacturers.equals("")){
            AppLog.info("UpgradeActivity", "setEquipment");
            EquipmentData equipment = new EquipmentData();
            SoapObject soapObject = equipment.soapObject;
            // Each property is added only when the entity exposes a SOAP object. The security key
            // is derived from the serial number read over Bluetooth, so in modes 2 and 3, where no
            // serial is read, the serial field is still null.
            if (soapObject != null) {
                soapObject.addProperty("numserie", this.serialNumber);
            }
            String keySecurity = KeyUtil.deriveKey(this.serialNumber);
            soapObject = equipment.soapObject;
            if (soapObject != null) {
                soapObject.addProperty("keysecurity", keySecurity);
            }
            soapObject = equipment.soapObject;
            if (soapObject != null) {
                soapObject.addProperty("nome", UpgradeActivity.equipmentName);
            }
            soapObject = equipment.soapObject;
            if (soapObject != null) {
                soapObject.addProperty("firmware", UpgradeActivity.firmwareVersion);
            }
            // Integer.valueOf throws NumberFormatException for non-numeric text; the emptiness
            // check above only rules out "".
            Integer versao = Integer.valueOf(UpgradeActivity.version);
            soapObject = equipment.soapObject;
            if (soapObject != null) {
                soapObject.addProperty("versao", versao);
            }
            soapObject = equipment.soapObject;
            if (soapObject != null) {
                soapObject.addProperty("montadoras", UpgradeActivity.manufacturers);
            }

            AppLog.debug("UpgradeActivity", "Equipamento atualizado: " );
            equipment.log();

            SoapRequest request = new SoapRequest("urn:rastherserver", "SetEquipment",
                    "https://updates.example/knowledge/kserver_rasther6.php");
            // The equipment manager observes the request, and this activity observes the manager,
            // so the SetEquipment reply reaches update as a SetEquipmentResponse.
            request.addObserver(equipmentManager);
            SoapEntity entity = new SoapEntity("equipment", equipment);
            request.body.addProperty(entity);
            request.send();
            return true;
        }
        return false;
    }

    @Override
    public void update(Observable observable, Object obj) {
        if (observable.getClass().equals(SoftwareUpdater.class) || observable.getClass().equals(InternalInterfaceUpdater.class) || observable.getClass().equals(EnablerTask.class)) {
            // Reading phase inside the try returns quietly when the progress object is null; step
            // -1 updates are ignored.
            UpdateProgress progress = (UpdateProgress) obj;

            int phase;
            try {
                phase = progress.phase;
            } catch (Exception e) {
                return;
            }

            if (progress.step == -1) {
                return;
            }

            // Extrai percentual de progresso
            int percent;

            String percentStr;
            LinearLayout layout;

            // Phase 2 is the logic interface, 4 is enablement and 1 is software; any other phase
            // is ignored.
            switch (phase) {
                case 2:
                    layout = logicInterfaceLayout;
                    // Step 6 marks the end of the stage. A failed result clears upgradeSuccess,
                    // the error code picks the panel message, and stage 5 follows.
                    if (progress.step == 6) {
                        AppLog.debug("UpgradeActivity", "Acabou a atualização do firmware");
                        if (!progress.isSuccess()) upgradeSuccess = progress.isSuccess();

                        showLayoutResult(layout, progress.errorCode);
                        runStep(5);
                    } else {
                        // current is zero-based, so adding one gives a count of items done; with
                        // total 8 and current 3 the bar shows 4*100/8 = 50%. The last item gives
                        // 100%, which switches the text to the finishing message.
                        percent = (progress.current + 1) * 100 / progress.total();
                        setLayoutProgress(layout, percent);

                        percentStr = String.valueOf(percent) + "%";
                        setLayoutPercent(layout, percentStr);

                        // Below 100% the text reads updating, then current, then of, then total,
                        // using the zero-based current.
                        String mensagemProgresso = percent >= 100 ? getString(R.string.mensagem_finalizando) :
                                getString(R.string.mensagem_atualizando) + " " + String.valueOf(progress.current) + " " + getString(R.string.mensagem_de) + " " + String.valueOf(progress.total());
                        setLayoutMessage(layout, mensagemProgresso);
                    }
                    break;
                case 4:
                    layout = enablementLayout;

                    // The percentage is set before the step is checked, so an unknown step still
                    // moves the bar but leaves the message unchanged.
                    percent = (progress.current + 1) * 100 / progress.total();
                    setLayoutProgress(layout, percent);

                    percentStr = String.valueOf(percent) + "%";
                    setLayoutPercent(layout, percentStr);

                    int msgID;
                    switch (progress.step) {
                        case 1:
                            msgID = R.string.mensagem_iniciando;
                            break;
                        case 2:
                            msgID = R.string.mensagem_habilitando;
                            break;
                        case 3:
                            msgID = R.string.mensagem_verificando_info_rasther;
                            break;
                        case 4:
                            msgID = R.string.mensagem_baixando_senhas;
                            break;
                        case 5:
                            msgID = R.string.mensagem_finalizando;
                            break;
                        // The end of enablement always continues to the software stage (3), even
                        // after a failure.
                        case 6:
                            AppLog.debug("UpgradeActivity", "Acabou a habilitação automática");
                            if (!progress.isSuccess()) upgradeSuccess = progress.isSuccess();

                            showLayoutResult(layout, progress.errorCode);
                            runStep(3);
                            return;
                        default:
                            return;
                    }
                    setLayoutMessage(layout, getString(msgID));

                    break;
                case 1:
                    layout = softwareLayout;

                    // In software step 1, current already holds a percentage and is shown as is,
                    // not divided by total.
                    if (progress.step == 1) {
                        setLayoutPercent(layout, String.valueOf(progress.current) + "%");
                        setLayoutProgress(layout, progress.current);
                        return;
                    }

                    // Steps 2 and 5 count items like the other phases; for example, current 0 of
                    // total 4 shows 25%.
                    if (progress.step == 2 || progress.step == 5) {
                        percent = (progress.current + 1) * 100 / progress.total();
                        setLayoutProgress(layout, percent);

                        percentStr = String.valueOf(percent) + "%";
                        setLayoutPercent(layout, percentStr);

                        String mensagemProgresso = percent >= 100 ? getString(R.string.mensagem_finalizando) :
                                getString(R.string.mensagem_atualizando) + " " + String.valueOf(progress.current) + " " + getString(R.string.mensagem_de) + " " + String.valueOf(progress.total());
                        setLayoutMessage(layout, mensagemProgresso);
                        return;
                    }

                    // The end of the software stage leads to stage 4, which either finishes a
                    // software-only session or starts the logic interface update.
                    if (progress.step == 6) {
                        AppLog.debug("UpgradeActivity", "Acabou a atualização do software");
                        if (!progress.isSuccess()) upgradeSuccess = progress.isSuccess();

                        showLayoutResult(layout, progress.errorCode);
                        runStep(4);
                    }

                    break;
            }
        } else if (observable.getClass() == EquipmentManager.class) {
            if (obj.getClass() == SetClientResponse.class) {
                SetClientResponse response = (SetClientResponse) obj;
                StringHelper.appendAndLog(StringHelper.newBuilder("Resultado setClient: "), response.status, "UpgradeActivity");
            } else if (obj.getClass() == SetEquipmentResponse.class) {
                SetEquipmentResponse response = (SetEquipmentResponse) obj;
                StringHelper.appendAndLog(StringHelper.newBuilder("status setEquipmentResponse: "), response.status, "UpgradeActivity");
            } else if (obj.getClass() == EquipmentData.class) {
                AppLog.debug("UpgradeActivity", "getEquipment response: EquipamentoServer");
                equipamentoServer = (EquipmentData) obj;
                equipamentoServer.log();
            } else {
                AppLog.warn("UpgradeActivity", "data.toString(): " + obj.toString());
            }
        }
    }

    /**
     * Shows the software panel in its checking state, then runs the updater through its own
     * executor; progress returns through update with phase 1.
     */
    public final void startSoftwareUpdate() {
        LinearLayout layout = softwareLayout;
        showLayoutTitle(layout, getString(R.string.titulo_update_soft));
        setLayoutIcon(layout, 2);
        setLayoutMessage(layout, getString(R.string.update_verify));
        softwareUpdater = new SoftwareUpdater(this);
        if (softwareUpdater == null) {
            upgradeSuccess = false;
            runStep(4);
        } else {
            softwareUpdater.addObserver(this);
            softwareUpdater.executor.execute(softwareUpdater.context);
        }
    }

    /**
     * The third constructor argument is true only in recovery mode. Any exception while creating
     * or starting the updater is marked as a failure and jumps to stage 5.
     */
    public final void startLogicInterfaceUpdate() {
        LinearLayout layout = logicInterfaceLayout;
        showLayoutTitle(layout, getString(R.string.titulo_update_int_logica));
        setLayoutIcon(layout, 2);
        setLayoutMessage(layout, getString(R.string.mensagem_iniciando));
        try {
            internalUpdater = new InternalInterfaceUpdater(this, bluetoothService, upgradeMode == 3);
            internalUpdater.addObserver(this);
            internalUpdater.start();
        } catch (Exception e) {
            upgradeSuccess = false;
            runStep(5);
        }
    }

    /**
     * When the panel is hidden, a new TextView that is not attached to the screen is returned
     * instead, so setText calls made on a hidden panel have no visible effect.
     */
    public final TextView findLayoutTextView(LinearLayout layout, int id) {
        TextView text = new TextView(this);
        if (layout.getVisibility() == View.VISIBLE)
            text = (TextView) layout.findViewById(id);
        return text;
    }

    /**
     * This is the only helper that makes a panel visible, so every stage calls it first; until
     * then the other helpers skip or discard their updates.
     */
    public final void showLayoutTitle(LinearLayout layout, String titulo) {
        layout.setVisibility(View.VISIBLE);
        if (layout.getVisibility() == View.VISIBLE)
            findLayoutTextView(layout, R.id.titulo).setText(titulo);
    }

    public final void setLayoutMessage(LinearLayout layout, String message) {
        if (layout.getVisibility() == View.VISIBLE)
            findLayoutTextView(layout, R.id.mensagem).setText(message);
    }

    /**
     * Codes 1 to 4 select the traco, seta, sucesso and erro drawables. Stages use 2 on start, and
     * showLayoutResult picks 3 or 4; other codes leave the icon unchanged.
     */
    public final void setLayoutIcon(LinearLayout layout, int startTime) {
        if (layout.getVisibility() == View.VISIBLE) {
            ImageView image = (ImageView) layout.findViewById(R.id.checkbox);
            if (image != null) {
                switch (startTime) {
                    case 1:
                        image.setImageResource(R.drawable.traco);
                        break;
                    case 2:
                        image.setImageResource(R.drawable.seta);
                        break;
                    case 3:
                        image.setImageResource(R.drawable.sucesso);
                        break;
                    case 4:
                        image.setImageResource(R.drawable.erro);
                        break;
                }
            }
        }
    }

    /**
     * Updates the panel's progress bar only while the panel is visible and the bar exists.
     */
    public final void setLayoutProgress(LinearLayout layout, int percent) {
        if (layout.getVisibility() == View.VISIBLE) {
            ProgressBar pb = null;
            if (layout.getVisibility() == View.VISIBLE) {
                pb = (ProgressBar) layout.findViewById(R.id.progressBar);
            } else {
                pb = new ProgressBar(this);
            }
            if (pb != null) pb.setProgress(percent);
        }
    }

    public final void setLayoutPercent(LinearLayout layout, String percent) {
        TextView percentTextView = findLayoutTextView(layout, R.id.percent);
        if (layout.getVisibility() == View.VISIBLE)
            percentTextView.setText(percent);
    }

    /**
     * Error 0 sets the success icon and the updated message and forces 100%. Each listed error
     * code sets its own message. An unlisted non-zero code changes only the icon to error and
     * keeps the previous text.
     */
    public final void showLayoutResult(LinearLayout layout, int erro) {
        setLayoutIcon(layout, (erro == 0) ? 3 : 4);
        int msgID;
        switch (erro) {
            case 0:
                msgID = R.string.mensagem_atualizado;

                setLayoutMessage(layout, getString(msgID));

                setLayoutProgress(layout, 100);
                setLayoutPercent(layout, String.valueOf(100) + "%");
                return;
            case -5:
                msgID = R.string.mensagem_erro_servidor_atualizacacao;
                break;
            case 3:
                msgID = R.string.mensagem_arquivo_nao_encontrado;
                break;
            case 4:
                msgID = R.string.mensagem_erro_comunicacao;
                break;
            case 6:
                msgID = R.string.mensagem_erro_download;
                break;
            case 5:
                msgID = R.string.mensagem_sem_rede;
                break;
            case 7:
                msgID = R.string.mensagem_licenca_nao_aceita;
                break;
            case 8:
                msgID = R.string.mensagem_registro_cancelado;
                break;
            default:
                return;
        }

        setLayoutMessage(layout, getString(msgID));
    }

    /**
     * Sets the activity result before closing: -1 (RESULT_OK) when no stage failed, 0 otherwise. A
     * successful software-only session closes at once without a dialog; every other case waits for
     * OK.
     */
    public final void showFinishDialog() {
        String titulo;
        int icone;

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        titulo = getResources().getString(R.string.update);
        dialog.setTitle(titulo);
        if (upgradeSuccess) {
            setResult(-1);
            if (upgradeMode == 2) {
                closeActivity();
                return;
            } else {
                icone = R.drawable.sucesso;
                titulo = getResources().getString(R.string.success_upgrade_message);
            }
        } else {
            setResult(0);
            icone = R.drawable.erro_p;
            titulo = getResources().getString(R.string.no_success_upgrade_message);
        }
        dialog.setIcon(getResources().getDrawable(icone));
        dialog.setMessage(titulo);
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                closeActivity();
            }
        });

        AlertDialog alertDialog = dialog.create();
        AppUtils.styleDialog(alertDialog);
        alertDialog.show();
    }

    /**
     * Restores back and up navigation before showing the dialog, so the user can still leave if
     * showing the dialog throws.
     */
    public final void finishUpgrade(){
        AppLog.warn( "UpgradeActivity" , "POS_UPGRADE");
        getActionBar().setDisplayHomeAsUpEnabled(true);
        backEnabled = true;
        try {
            showFinishDialog();
        } catch (Exception e) {
            AppLog.error( "UpgradeActivity" , "Problema na exibição do showFinishUpgradeDiag");
        }
    }

    /**
     * Handles both the license screen's result and the shortcut for an earlier acceptance.
     * Acceptance is saved so that later sessions skip the screen, then product registration
     * starts. A refusal shows error 7 and ends the session.
     */
    public final void handleLicenseResult(int result) {
        LinearLayout layout = userLicenseLayout;
        String msg = "Acabou a licença de uso: " + result;
        AppLog.debug("UpgradeActivity", msg);
        if (result == -1) {
            StringHelper.putPreference(preferences, "Usuário aceitou licença de uso", true);

            setLayoutProgress(layout, 100);
            setLayoutPercent(layout, String.valueOf(100) + "%");
            showLayoutResult(layout, 0);
            runStep(1);
        } else {
            upgradeSuccess = false;
            showLayoutResult(layout, 7);
            finishUpgrade();
        }
    }


}

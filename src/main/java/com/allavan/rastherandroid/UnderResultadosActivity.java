/*
 * Runs a four-wheel suspension test screen: a background thread polls a Bluetooth device for key
 * presses and battery level, and a short key press or a wheel button opens a single-wheel test
 * activity for the current position. Each wheel result comes back through onActivityResult and is
 * stored as a zeta value in an UnderTest. From those values the screen computes the left/right
 * difference per axle and the front/rear difference, and grades each one against limits from the
 * shared preferences. The runThread flag stops both worker threads before any child activity
 * opens, and startCommunication restarts them when most results return. Saving attaches the test,
 * and any visual inspection, to a new or existing report and then locks the screen.
 */
package com.allavan.rastherandroid;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.allavan.rastherandroid.controller.BluetoothService;
import com.allavan.rastherandroid.db.DataBaseAdapter;
import com.allavan.rastherandroid.model.InspecaoVisual;
import com.allavan.rastherandroid.model.Relatorio;
import com.allavan.rastherandroid.model.UnderTest;
import com.allavan.rastherandroid.model.UnderVehicleType;
import com.allavan.rastherandroid.screens.CreateOrChooseReportActivity;
import com.allavan.rastherandroid.screens.ViewReportActivity;
import com.allavan.rastherandroid.under.PosicaoUnderTest;

import java.util.ArrayList;
import java.util.List;

/**
 * The four wheel positions and request codes 11 to 14 share onActivityResult, so a position's
 * value must never equal one of these codes.
 */
public class UnderResultadosActivity extends RastherDefaultActivity
{

  public static final String VEHICLE_TYPE_PARAM = "VEHICLE_TYPE_PARAM";
  public static final String REPORT_PARAM = "REPORT_PARAM";
  public static final int REQUEST_CREATE_OR_CHOOSE_REPORT = 11;
  public static final int REQUEST_SHOW_REPORT = 12;
  public static final int REQUEST_EDIT_SETTINGS = 13;
  public static final int REQUEST_INSPECAO_VISUAL = 14;
  
  private UnderVehicleType vehicleType;
  private Relatorio relatorio;
  private DataBaseAdapter db;
  private UnderTest underTest = new UnderTest();
  /**
   * One entry for each poll that saw the key held down; its size measures how long the current
   * press lasted.
   */
  private List<Boolean> clickTrueList = new ArrayList<>();
  /**
   * Order in which positions are suggested after each wheel result; filled in onCreate and read by
   * changeSelectedPosicao.
   */
  private List<PosicaoUnderTest> sequenciaPosicaoTest = new ArrayList<>();
  private PosicaoUnderTest posicaoAtual;
  private SharedPreferences sharedPreferences;
  private InspecaoVisual inspecaoVisual;
  private String observacao;
  
  private TextView zetaDianteiraEsquerdaTv;
  private TextView zetaTraseiraEsquerdaTv;
  private TextView zetaDianteiraDireitaTv;
  private TextView zetaTraseiraDireitaTv;
  private ProgressBar diferencaDianteira;
  private ProgressBar diferencaTraseira;
  private TextView diferencaDianteiraText;
  private TextView diferencaTraseiraText;
  private TextView diferencaEixosText;
  private ImageButton btnDianteiraEsquerda;
  private ImageButton btnTraseiraEsquerda;
  private ImageButton btnDianteiraDireita;
  private ImageButton btnTraseiraDireita;
  private ImageView imgCarro;
  private LinearLayout llSalvar;
  private LinearLayout llFinalizar;
  
  /**
   * Set by the handler once a device reply has been processed, and cleared by the polling thread
   * when it sends the next request, so only one request is normally outstanding.
   */
  private boolean canRead;
  /**
   * Loop condition for both worker threads; setting it false ends them after their current sleep,
   * and startCommunication creates new threads rather than resuming old ones.
   */
  private boolean runThread;
  private ThreadCommunication threadCommunication;
  private ArrayList<String> data;
  private ThreadAnimateImg threadAnimateImg;
  
  /**
   * Reads the vehicle type and any report from the intent, binds the views, opens the report and
   * CR databases, starts polling and shows the preparation checklist dialog.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.under_resultados);
    getActionBar().setDisplayHomeAsUpEnabled(true);

    // The extra is an index into the enum's values, so a missing extra selects the first constant.
    vehicleType = UnderVehicleType.values()[getIntent().getIntExtra(VEHICLE_TYPE_PARAM, 0)];
    batteryTension = getIntent().getIntExtra("BATTERY_EXTRA", 0);
    // When a report is passed in, its vehicle type replaces the one from the index extra, and its
    // observation becomes the starting text for the observation dialog.
    if (getIntent().hasExtra(REPORT_PARAM))
    {
      relatorio = (Relatorio) getIntent().getSerializableExtra(REPORT_PARAM);
      vehicleType = relatorio.getVehicleType();
      observacao = relatorio.getObservacao();
    }
    setTitle(getString(R.string.shock) + " - " + vehicleType.toString(this));
    db = new DataBaseAdapter(this);
    db.open(DataBaseAdapter.DB_INDEX_REPORTS);
    db.open(DataBaseAdapter.DB_INDEX_CR);
    sharedPreferences = getSharedPreferences("Rasther Preferences", 0);
    zetaDianteiraEsquerdaTv = (TextView) findViewById(R.id.zetaDianteiraEsquerda);
    zetaTraseiraEsquerdaTv = (TextView) findViewById(R.id.zetaTraseiraEsquerda);
    zetaDianteiraDireitaTv = (TextView) findViewById(R.id.zetaDianteiraDireita);
    zetaTraseiraDireitaTv = (TextView) findViewById(R.id.zetaTraseiraDireita);
    diferencaDianteira = (ProgressBar) findViewById(R.id.diferencaDianteira);
    diferencaTraseira = (ProgressBar) findViewById(R.id.diferencaTraseira);
    diferencaDianteiraText = (TextView) findViewById(R.id.diferencaDianteiraText);
    diferencaTraseiraText = (TextView) findViewById(R.id.diferencaTraseiraText);
    diferencaEixosText = (TextView) findViewById(R.id.diferencaEixosText);
    btnDianteiraEsquerda = (ImageButton) findViewById(R.id.btnDianteiraEsquerda);
    btnTraseiraEsquerda = (ImageButton) findViewById(R.id.btnTraseiraEsquerda);
    btnDianteiraDireita = (ImageButton) findViewById(R.id.btnDianteiraDireita);
    btnTraseiraDireita = (ImageButton) findViewById(R.id.btnTraseiraDireita);
    imgCarro = (ImageView) findViewById(R.id.carro);
    llSalvar = (LinearLayout) findViewById(R.id.llSalvar);
    llFinalizar = (LinearLayout) findViewById(R.id.llFinalizar);
    
    // Suggested test order: front left, front right, rear right, rear left, then back to front
    // left.
    sequenciaPosicaoTest.add(PosicaoUnderTest.DIANTEIRA_ESQUERDA);
    sequenciaPosicaoTest.add(PosicaoUnderTest.DIANTEIRA_DIREITA);
    sequenciaPosicaoTest.add(PosicaoUnderTest.TRASEIRA_DIREITA);
    sequenciaPosicaoTest.add(PosicaoUnderTest.TRASEIRA_ESQUERDA);
    
    posicaoAtual = PosicaoUnderTest.DIANTEIRA_ESQUERDA;
    
    // Polling starts before the info dialog is shown, so key presses can already start a test
    // while the dialog is open.
    startCommunication();
    showDiagInfo();
  }

  /**
   * The menu is stored so that verifyBattery, the handler and saveUnderTestToReport can change its
   * battery icon and item visibility later.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.activity_under, menu);
    this.menu = menu;
    verifyBattery(batteryTension);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    Intent intent;
    
    switch (item.getItemId())
    {
      case android.R.id.home:
        onBackPressed();
        break;
      case R.id.settings: // Settings
        // Polling stops while settings are edited; onActivityResult restarts it and then reapplies
        // colours and grades if the result is OK.
        runThread = false;
        intent = new Intent(this, UnderSettingsActivity.class);
        startActivityForResult(intent, REQUEST_EDIT_SETTINGS);
        break;
      case R.id.obs: // Obs.
        setObsDiag();
        break;
      case R.id.inspecaoVisual: // Inspecao Visual
        runThread = false;
        intent = new Intent(this, UnderVisualInspection.class);
        // Passes any earlier inspection so it can be edited rather than started again; a cancelled
        // result leaves the stored one unchanged.
        if (inspecaoVisual != null) intent.putExtra("INSPECAO_VISUAL_PARAM", inspecaoVisual);
        startActivityForResult(intent, REQUEST_INSPECAO_VISUAL);
        break;
    }
    
    return true;
  }
  
  //region Rasther Methods
  private final Handler handler = new Handler() // Handler leitura RX Bluetooth
  {
    // Runs on the main thread for each message from the Bluetooth service and always sets canRead
    // again unless it throws, so the polling thread can send the next request.
    @Override
    public void handleMessage(Message msg) // Metodo chamado ao receber dados
    {
      // On connection loss the polling thread stops, the wheel buttons are hidden and the battery
      // icon is reset, but the message is still passed to the parser below.
      if(msg.what == BluetoothService.MESSAGE_CONNECTION_LOST) // Disconnect
      {
        runThread = false;
        showDesconnectInfo();
        setVisibilityTestButtons(View.INVISIBLE);
        if (menu != null)
        {
          menu.findItem(R.id.battery).setIcon(R.drawable.ic_battery_unknown);
        }
      }
      
      // The parser returns null for a frame it cannot use; that only releases the poller so the
      // next request goes out.
      data = bluetoothService.cmd.getDataOrNull((ArrayList<String>) msg.obj);
      
      if(data == null)
      {
        canRead = true;
        return;
      }
      
      // A battery reply updates the battery indicator, a key reply feeds the press counter, and
      // any other reply is ignored.
      if (!bluetoothService.cmd.isMpuReadBatteryResponse(data.get(0))) //Se nao for resposta de leitura da bateria
      {
        if (!bluetoothService.cmd.isMpuKeyReadResponse(data.get(0)))
        {
          canRead = true;
          return;
        }
        else // tecla verificada
        {
          // The second field is a hex key state; 1 counts as pressed, and any other value counts
          // as released.
          verifyButtonAction((Integer.parseInt(data.get(1), 16) == 1));
        }
      }
      else // resposta de bateria
      {
        verifyBattery(bluetoothService.cmd.get4DigitInt(data));
      }
      
      canRead = true;
      return;
    }
  };
  
  /**
   * Polls the device every 25 ms tick and sends at most one request per tick, either a key read
   * or, about every 5 s, a battery read.
   */
  private class ThreadCommunication extends Thread
  {
    private int timeout = 0;
    /**
     * Tick counters: timeout forces a new request after 20 ticks without a reply, and timeBateria
     * decides when the request is a battery read.
     */
    private int timeBateria = 0; // *max 200 ~= 5 s.
    
    public void run()
    {
      while(runThread)
      {
        // Both counters grow on every tick, even on ticks when nothing is sent.
        timeBateria++;
        timeout++;
        // A new request goes out when the last reply was handled, or after about 500 ms without
        // one so a lost reply does not stall polling.
        if(canRead || timeout > 20) // MAX 20 ~= 500 ms.
        {
          canRead = false;
          timeout = 0;

          // A battery read replaces the key read only on a sending tick after more than 200 ticks;
          // for example, at tick 201 with canRead true the battery is read and the counter resets.
          if (timeBateria > 200)
          {
            timeBateria = 0;
            bluetoothService.mpuReadBattery();
          }
          else
          {
            bluetoothService.mpuReadKey();
          }
        }
        
        try
        {
          Thread.sleep(25); // Delay = 25;
        }
        catch (InterruptedException e)
        {
          e.printStackTrace();
        }
      }
    }
  }
  
  /**
   * Blinks the car picture every 500 ms while the suggested position has no valid result, and
   * hides the picture when the thread stops.
   */
  private class ThreadAnimateImg extends Thread
  {
    private boolean visible = true;
    
    public void run()
    {
      while(runThread)
      {
        try
        {
          sleep(500);
          // Blinking stops once the current position holds a positive zeta, so a tested position
          // shows a steady picture.
          if (!wasTested(posicaoAtual))
          {
              runOnUiThread(new Thread()
              {
                public void run()
                {
                  imgCarro.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
                  visible = !visible;
                  super.run();
                }
              });
          }
        }
        catch (InterruptedException e)
        {
          e.printStackTrace();
        }
      }

      // Hides the picture once the thread stops, so it is hidden while a child activity is open;
      // updatePosicaoImage shows it again after a wheel result.
      runOnUiThread(new Thread()
      {
        public void run()
        {
          imgCarro.setVisibility(View.INVISIBLE);
        }
      });
    }
  }
  
  /**
   * Must run after each child activity returns, because the threads started here end as soon as
   * runThread is false.
   */
  private void startCommunication()
  {
    // Sends device replies to this screen's handler, which processes them on the main thread.
    bluetoothService.setHandler(handler);
    bluetoothService.resumeSending();
    runThread = true;
    canRead = true;
    threadCommunication = new ThreadCommunication();
    threadCommunication.start();
    threadAnimateImg = new ThreadAnimateImg();
    threadAnimateImg.start();
  }
  
  /**
   * Treats a release after a short hold as a command to test the current position; a release with
   * no counted presses does nothing.
   */
  private void verifyButtonAction(boolean newClick)
  {
    if (newClick)
    {
      clickTrueList.add(newClick);
    }
    else
    {
      if (clickTrueList.size() != 0)
      {
        // A hold of 1 to 7 pressed polls counts as a short press: for example, 5 pressed readings
        // and then a release stop polling and start the test. A hold of 8 or more readings is
        // discarded.
        if (clickTrueList.size() <= 7)
        {
          clickTrueList.clear();
          runThread = false;
          startTestInPosicao();
        }
        else
        {
          clickTrueList.clear();
        }
      }
    }
  }
  
  /**
   * Handles three cases: report selection, settings or inspection screens, and wheel tests whose
   * request code is the position value.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == REQUEST_CREATE_OR_CHOOSE_REPORT)
    {
      if (resultCode == RESULT_OK)
      {
        relatorio = (Relatorio) data.getSerializableExtra("POS_REPORT");
        // Merges observations: if nothing was typed here, the report's text is kept; if both
        // exist, the local text is added on a new line (for example "A" and "B" give "A", a line
        // break, then "B"); otherwise the local text is used.
        relatorio.setObservacao(observacao == null ? relatorio.getObservacao() : (relatorio.getObservacao() != null ? relatorio.getObservacao() + System.lineSeparator() + observacao : observacao));
        db.updateObservacaoReport(relatorio);
        saveUnderTestToReport();
        return;
      }
      
      // If report selection is cancelled, the report is cleared and the code falls through to
      // restart polling; the missing OK result then returns before any wheel data is read.
      relatorio = null;
    }
    
    // Returning from the report view does not restart polling, so the screen stays idle once it
    // has been saved.
    if (requestCode == REQUEST_SHOW_REPORT)
    {
        return;
    }
    
    // Every other return, including settings, inspection and wheel results, resumes polling and
    // blinking.
    startCommunication();
    
    if (requestCode == REQUEST_EDIT_SETTINGS)
    {
      if (resultCode == RESULT_OK)
      {
        reloadTextStyle();
        reloadUnitResults();
      }
      return;
    }

    if (requestCode == REQUEST_INSPECAO_VISUAL)
    {
      if (resultCode == RESULT_OK)
      {
        inspecaoVisual = (InspecaoVisual) data.getSerializableExtra("INSPECAO_VISUAL_PARAM");
      }
      return;
    }
    
    // The wheel test sends back its last battery reading, so the battery icon is updated even when
    // the test was cancelled.
    if(data != null)
    {
        verifyBattery(data.getIntExtra("BATTERY_EXTRA", 0));
    }
    
    if(resultCode != RESULT_OK)
    {
      return;
    }
    
    Drawable icRefresh = getResources().getDrawable(R.drawable.ic_refresh);
    // A wheel test with no ZETA_EXTRA gives -1, and the branches below then keep the wheel's
    // earlier value instead of replacing it.
    int zeta = data.getIntExtra("ZETA_EXTRA", -1);
    // The request code is used as an index into the position constants, so the value passed in
    // startTestInPosicao must match that index.
    PosicaoUnderTest posicao = PosicaoUnderTest.values()[requestCode];
    
    switch (posicao)
    {
      case DIANTEIRA_ESQUERDA:
          btnDianteiraEsquerda.setImageDrawable(icRefresh);
          underTest.setDianteiraEsquerda(zeta >= 0 ? zeta : underTest.getDianteiraEsquerda());
          setZetaValue(zetaDianteiraEsquerdaTv, underTest.getDianteiraEsquerda());
          underTest.setResultadoDianteiraEsquerda(UnderSettingsActivity.getResultSuspensao(underTest.getDianteiraEsquerda(), vehicleType, sharedPreferences));
          changeDiferencaDianteiraValue();
          break;
      case TRASEIRA_ESQUERDA:
          btnTraseiraEsquerda.setImageDrawable(icRefresh);
          underTest.setTraseiraEsquerda(zeta >= 0 ? zeta : underTest.getTraseiraEsquerda());
          setZetaValue(zetaTraseiraEsquerdaTv, underTest.getTraseiraEsquerda());
          underTest.setResultadoTraseiraEsquerda(UnderSettingsActivity.getResultSuspensao(underTest.getTraseiraEsquerda(), vehicleType, sharedPreferences));
          changeDiferencaTraseiraValue();
          break;
      case DIANTEIRA_DIREITA:
          btnDianteiraDireita.setImageDrawable(icRefresh);
          underTest.setDianteiraDireita(zeta >= 0 ? zeta : underTest.getDianteiraDireita());
          setZetaValue(zetaDianteiraDireitaTv, underTest.getDianteiraDireita());
          underTest.setResultadoDianteiraDireita(UnderSettingsActivity.getResultSuspensao(underTest.getDianteiraDireita(), vehicleType, sharedPreferences));
          changeDiferencaDianteiraValue();
          break;
      case TRASEIRA_DIREITA:
          btnTraseiraDireita.setImageDrawable(icRefresh);
          underTest.setTraseiraDireita(zeta >= 0 ? zeta : underTest.getTraseiraDireita());
          setZetaValue(zetaTraseiraDireitaTv, underTest.getTraseiraDireita());
          underTest.setResultadoTraseiraDireita(UnderSettingsActivity.getResultSuspensao(underTest.getTraseiraDireita(), vehicleType, sharedPreferences));
          changeDiferencaTraseiraValue();
          break;
    }
    
    // After each wheel result the suggestion moves to the next position in the sequence, even when
    // that position was already tested.
    changeSelectedPosicao(posicao);
  }
  //endregion
  
  private void setZetaValue(TextView textView, Integer zeta)
  {
    // The text colour comes from the grading rules for this vehicle type; a null or negative zeta
    // shows the placeholder text instead of a number.
    textView.setTextColor(UnderSettingsActivity.getColorSuspensao(zeta, vehicleType, this, sharedPreferences));
    textView.setText((zeta == null || zeta < 0 ? getString(R.string.under_none_value) : String.valueOf(zeta)));
  }
  
  /**
   * Needs both front wheels; with either one missing, the difference and its bar are cleared and
   * the front/rear value is left alone.
   */
  private void changeDiferencaDianteiraValue()
  {
    if (underTest.getDianteiraEsquerda() == null || underTest.getDianteiraDireita() == null)
    {
      underTest.setDiferencaDianteira(null);
      diferencaDianteira.setProgress(0);
      diferencaDianteiraText.setText(getString(R.string.under_none_value));
      return;
    }
    
    underTest.setDiferencaDianteira(getDiferenca(underTest.getDianteiraEsquerda(), underTest.getDianteiraDireita()));
    
    underTest.setResultadoEixoDianteiro(UnderSettingsActivity.getResultByDiferencaSuspensao(underTest.getDiferencaDianteira(), sharedPreferences));
    
    // The bar is always drawn full; the drawable chosen from the percentage carries the grade, not
    // the bar's length.
    diferencaDianteira.setProgress(100);
    diferencaDianteira.setProgressDrawable(UnderSettingsActivity.getProgressStyleDiferencaSuspensao(underTest.getDiferencaDianteira(), this, sharedPreferences));
    diferencaDianteiraText.setText(String.valueOf(underTest.getDiferencaDianteira()) + "%");
    changeDiferencaEixosValue();
  }
  
  /**
   * Works like the front axle method, using the two rear wheels.
   */
  private void changeDiferencaTraseiraValue()
  {
    if (underTest.getTraseiraEsquerda() == null || underTest.getTraseiraDireita() == null)
    {
      underTest.setDiferencaTraseira(null);
      diferencaTraseira.setProgress(0);
      diferencaTraseiraText.setText(getString(R.string.under_none_value));
      return;
    }

    underTest.setDiferencaTraseira(getDiferenca(underTest.getTraseiraEsquerda(), underTest.getTraseiraDireita()));
    
    underTest.setResultadoEixoTraseiro(UnderSettingsActivity.getResultByDiferencaSuspensao(underTest.getDiferencaTraseira(), sharedPreferences));
    
    diferencaTraseira.setProgress(100);
    diferencaTraseira.setProgressDrawable(UnderSettingsActivity.getProgressStyleDiferencaSuspensao(underTest.getDiferencaTraseira(), this, sharedPreferences));
    diferencaTraseiraText.setText(String.valueOf(underTest.getDiferencaTraseira()) + "%");
    changeDiferencaEixosValue();
  }
  
  /**
   * Needs both axle differences, which means all four wheel values are set and can be unboxed
   * safely for getDiferencaEixos.
   */
  private void changeDiferencaEixosValue()
  {
    if (underTest.getDiferencaDianteira() == null || underTest.getDiferencaTraseira() == null)
    {
      underTest.setDiferencaEixos(null);
      diferencaEixosText.setText(getString(R.string.under_none_value));
      diferencaEixosText.setTextColor(getResources().getColor(R.color.underGrayDark));
      return;
    }
    
    underTest.setDiferencaEixos(getDiferencaEixos(underTest.getDianteiraEsquerda(), underTest.getDianteiraDireita(), underTest.getTraseiraEsquerda(), underTest.getTraseiraDireita()));
    
    underTest.setResultadoDiferencaEixos(UnderSettingsActivity.getResultByDiferencaEixo(underTest.getDiferencaEixos(), sharedPreferences));

    diferencaEixosText.setTextColor(UnderSettingsActivity.getColorDiferencaEixo(underTest.getDiferencaEixos(), this, sharedPreferences));
    diferencaEixosText.setText(String.valueOf(underTest.getDiferencaEixos()) + "%");
  }
  
  // Percentage difference relative to the larger value
  private int getDiferenca(float a, float b)
  {
    // For example, a=40 and b=50 give 10/50*100 = 20. If both are zero the division gives NaN,
    // which Math.round turns into 0.
    return (int) Math.round(((Math.abs(a - b)) / (a >= b ? a : b)) * 100.0);
  }
  
  // Percentage difference between axle averages, relative to the larger average
  private int getDiferencaEixos(float de, float dd, float te, float td)
  {
    float mediaDianteira = (de + dd) / 2;
    float mediaTraseira = (te + td) / 2;
    float diferencaMedias = Math.abs(mediaDianteira - mediaTraseira);
    
    // For example, front wheels 40 and 50 average 45 and rear wheels 30 and 30 average 30; the
    // difference of 15 over 45 gives 33.
    return (int) Math.round((diferencaMedias / (mediaDianteira >= mediaTraseira ? mediaDianteira : mediaTraseira)) * 100.0);
  }
  
  /**
   * Shows the car picture that highlights the given wheel and makes it visible, which also undoes
   * any hidden state left by the blink thread.
   */
  private void updatePosicaoImage(PosicaoUnderTest posicao)
  {
    switch (posicao)
    {
      case DIANTEIRA_ESQUERDA:
          imgCarro.setImageDrawable(getResources().getDrawable(R.drawable.carro_de));
          break;
      case TRASEIRA_ESQUERDA:
          imgCarro.setImageDrawable(getResources().getDrawable(R.drawable.carro_te));
          break;
      case DIANTEIRA_DIREITA:
          imgCarro.setImageDrawable(getResources().getDrawable(R.drawable.carro_dd));
          break;
      case TRASEIRA_DIREITA:
          imgCarro.setImageDrawable(getResources().getDrawable(R.drawable.carro_td));
          break;
    }
    
    imgCarro.setVisibility(View.VISIBLE);
  }
  
  /**
   * Picks the position after the given one in the sequence and wraps around: after rear left
   * (index 3) the index becomes 4, which exceeds 3, so it returns to front left.
   */
  private void changeSelectedPosicao(PosicaoUnderTest posicao)
  {
    int indexAtual = sequenciaPosicaoTest.indexOf(posicao) + 1;
    if (indexAtual > sequenciaPosicaoTest.size() - 1)
    {
      indexAtual = 0;
    }
    
    posicaoAtual = sequenciaPosicaoTest.get(indexAtual);
    
    updatePosicaoImage(posicaoAtual);
  }
  
  /**
   * Only a positive stored zeta counts as tested; null or zero keeps the position blinking.
   */
  private boolean wasTested(PosicaoUnderTest posicao)
  {
    switch (posicao)
    {
      case DIANTEIRA_ESQUERDA:
          return (underTest.getDianteiraEsquerda() != null && underTest.getDianteiraEsquerda() > 0);
      case TRASEIRA_ESQUERDA:
          return (underTest.getTraseiraEsquerda() != null && underTest.getTraseiraEsquerda() > 0);
      case DIANTEIRA_DIREITA:
          return (underTest.getDianteiraDireita() != null && underTest.getDianteiraDireita() > 0);
      case TRASEIRA_DIREITA:
          return (underTest.getTraseiraDireita() != null && underTest.getTraseiraDireita() > 0);
    }
    
    return false;
  }
  
  //region On Click
  public void test(View view)
  {
    // Called from the wheel buttons. It stops polling and picks the position from the button id;
    // an unknown id keeps the current position.
    runThread = false;
    int viewId = view.getId();
    
    if (viewId == R.id.btnDianteiraEsquerda)
    {
      posicaoAtual = PosicaoUnderTest.DIANTEIRA_ESQUERDA;
    }
    else if (viewId == R.id.btnTraseiraEsquerda)
    {
      posicaoAtual = PosicaoUnderTest.TRASEIRA_ESQUERDA;
    }
    else if (viewId == R.id.btnDianteiraDireita)
    {
      posicaoAtual = PosicaoUnderTest.DIANTEIRA_DIREITA;
    }
    else if (viewId == R.id.btnTraseiraDireita)
    {
      posicaoAtual = PosicaoUnderTest.TRASEIRA_DIREITA;
    }
    
    startTestInPosicao();
  }
  
  public void salvar(View view)
  {
    // The front/rear difference exists only when all four wheels have values, so this checks that
    // the test is complete.
    if (underTest.getDiferencaEixos() == null)
    {
      showInvalidTest();
      return;
    }
    
    runThread = false;
    selectReport();
  }
  
  public void startTestInPosicao()
  {
    Intent intent = new Intent(this, UnderRodaUnicaActivity.class);
    intent.putExtra("POSICAO_UNDER_EXTRA", posicaoAtual);
    intent.putExtra("BATTERY_EXTRA", batteryTension);
    intent.putExtra(VEHICLE_TYPE_PARAM, vehicleType.value);
    // The position's value doubles as the request code that onActivityResult turns back into a
    // position.
    startActivityForResult(intent, posicaoAtual.getValue());
  }
  
  public void sair(View view)
  {
    onBackPressed();
  }
  
  @Override
  public void onBackPressed()
  {
    // Stops both worker threads before the screen closes.
    runThread = false;
    super.onBackPressed();
  }
  //endregion
  
  //region Dialogs
  protected void selectReport()
  {
    // With a report already set, which happens when one came in through the intent, the test is
    // saved to it at once and the local observation replaces the stored one.
    if (relatorio != null)
    {
      saveUnderTestToReport();
      relatorio.setObservacao(observacao);
      db.updateObservacaoReport(relatorio);
      return;
    }
    
    relatorio = new Relatorio();
    // Builds a draft report from the active preferences; the stored platform id is converted to
    // its name through the PLATAFORMA table.
    String platform = sharedPreferences.getString("Platform", "0"); // Plataforma Ativa
    relatorio.setPlataforma(getPlatform(platform));
    String version = sharedPreferences.getString("Version", "0"); // Versao Ativa
    relatorio.setVersao(version);
    try
    {
      relatorio.setVersaoRastherAndroid(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
    }
    catch (PackageManager.NameNotFoundException e)
    {
      relatorio.setVersaoRastherAndroid("");
    }
    // Ids of -1 are placeholders for the draft until the chooser screen sends back the report,
    // which is then used in onActivityResult.
    relatorio.setSisId(-1L);
    relatorio.setSisTypeId(-1L);
    relatorio.setNumSerie(sharedPreferences.getString("Serial Number", getResources().getString(R.string.unavailable_information)));
    relatorio.setVehicleType(vehicleType);

    Intent intent = new Intent(this, CreateOrChooseReportActivity.class);
    intent.putExtra("PRE_REPORT", relatorio);
    startActivityForResult(intent, REQUEST_CREATE_OR_CHOOSE_REPORT);
  }
  
  /**
   * Saves the current test under relatorio, so relatorio must already be set. It then opens the
   * report view and locks this screen by hiding the controls and most menu items.
   */
  protected void saveUnderTestToReport()
  {
    // Copies the grading criteria in force now into the test, so the saved report keeps the limits
    // used even if the settings change later.
    underTest.setTesteSuspensaoPadrao(UnderSettingsActivity.getSuspensaoIsPadraoByVehicleType(vehicleType, sharedPreferences));
    underTest.setTesteSuspensaoLimAprovado(UnderSettingsActivity.getLimSuspensaoAprovado(vehicleType, sharedPreferences));
    underTest.setTesteSuspensaoLimReprovado(UnderSettingsActivity.getLimSuspensaoReprovado(vehicleType, sharedPreferences));
    underTest.setTesteDiferencaSuspensaoPadrao(UnderSettingsActivity.getDiferencaSuspensaoIsPadrao(sharedPreferences));
    underTest.setTesteDifSuspensaoLimAprovado(UnderSettingsActivity.getLimDifSuspensaoAprovado(sharedPreferences));
    underTest.setTesteDifSuspensaoLimReprovado(UnderSettingsActivity.getLimDifSuspensaoReprovado(sharedPreferences));
    underTest.setTesteDiferencaEixoPadrao(UnderSettingsActivity.getDiferencaEixoIsPadrao(sharedPreferences));
    underTest.setTesteDifEixoLimAprovado(UnderSettingsActivity.getLimDifEixoAprovado(sharedPreferences));
    underTest.setTesteDifEixoLimReprovado(UnderSettingsActivity.getLimDifEixoReprovado(sharedPreferences));

    db.insertUnderTest(underTest, relatorio);
    
    if (inspecaoVisual != null)
    {
      db.insertInspecaoVisual(inspecaoVisual, relatorio);
    }
    
    Intent intent = new Intent(this, ViewReportActivity.class);
    intent.putExtra("REPORT", relatorio);
    intent.putExtra("SHOW_OPTIONS", false);
    startActivityForResult(intent, REQUEST_SHOW_REPORT);
    
    // After saving, only the finish area stays visible; menu must already exist because it is set
    // in onCreateOptionsMenu.
    setVisibilityOpButtons(View.GONE);
    llFinalizar.setVisibility(View.VISIBLE);
    menu.findItem(R.id.inspecaoVisual).setVisible(false);
    menu.findItem(R.id.settings).setVisible(false);
    menu.findItem(R.id.battery).setVisible(false);
    menu.findItem(R.id.obs).setVisible(false);
  }

  protected void setVisibilityOpButtons(int status)
  {
    setVisibilityTestButtons(status);
    llSalvar.setVisibility(status);
    imgCarro.setVisibility(status);
  }
  
  protected void setVisibilityTestButtons(int status)
  {
    btnDianteiraEsquerda.setVisibility(status);
    btnTraseiraEsquerda.setVisibility(status);
    btnDianteiraDireita.setVisibility(status);
    btnTraseiraDireita.setVisibility(status);
  }
  
  private String getPlatform(String platform)
  {
    // Returns the platform name for the given id, or null when no row matches; the cursor is
    // closed in both cases.
    String auxReturn = null;
    Cursor cursor = searchDataBase(db, "PLATAFORMA", new String[] { "PLANOME" },
        new String[] { "PLAID" }, new String[] { platform }, null);
    cursor.moveToFirst();
    
    if (cursor.getCount() > 0)
    {
      auxReturn = cursor.getString(0);
    }
    
    if(cursor != null)
    {
      cursor.close();
    }
    return auxReturn;
  }
  
  private Cursor searchDataBase(DataBaseAdapter dataBase, String table, String[] select, String[] filter, String[] filterIds, String orderBy) {
    return dataBase.getEntries(table, select, filter, filterIds, orderBy);
  }

  private void showDiagInfo()
  {
    AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
    myAlertDialog.setTitle(R.string.title_under_info);
    myAlertDialog.setMessage(" - " + getString(R.string.under_info_calibragem) + "\n - " + getString(R.string.under_info_solo) + "\n - " + getString(R.string.under_info_freio) + "\n - " + getString(R.string.under_info_cambio));
    myAlertDialog.setPositiveButton(R.string.resume, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int id)
      {
        // Do nothing. Resume vehicle test.
      }
    });
    myAlertDialog.create();
    myAlertDialog.show();
  }

  /**
   * Edits the free-text observation kept in memory; it is written to the database only when the
   * test is saved to a report.
   */
  private void setObsDiag()
  {
    AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
    myAlertDialog.setTitle(getString(R.string.observation));
    myAlertDialog.setMessage(getString(R.string.observation_adicional));

    final EditText input = new EditText(this);
    input.setSingleLine(false);
    input.setLines(5);
    input.setMaxLines(10);
    input.setVerticalScrollBarEnabled(true);
    input.setGravity(Gravity.TOP);
    input.setText(observacao);
    input.setSelection(input.getText().length());

    myAlertDialog.setView(input);
    myAlertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int id)
      {
        observacao = input.getText().toString();
      }
    });
    
    // Dismissing the dialog in any way also stores the text, so edits are kept even when the
    // dialog is closed without OK.
    myAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
    {
      
      @Override
      public void onDismiss(DialogInterface dialog)
      {
        observacao = input.getText().toString();
      }
    });

    myAlertDialog.create();
    myAlertDialog.show();
  }

  private void showDesconnectInfo()
  {
    AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
    myAlertDialog.setTitle(R.string.error_popup_title);
    myAlertDialog.setMessage(getString(R.string.connection_device_lost));
    myAlertDialog.setPositiveButton(R.string.resume, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int id)
      {
        // Do nothing. Resume vehicle test.
      }
    });
    myAlertDialog.create();
    myAlertDialog.show();
  }
  
  private void showInvalidTest()
  {
    AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
    myAlertDialog.setTitle(R.string.warning);
    myAlertDialog.setMessage(getString(R.string.under_invalid_test));
    myAlertDialog.setPositiveButton(R.string.resume, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int id)
      {
        // Do nothing. Resume vehicle test.
      }
    });
    myAlertDialog.create();
    myAlertDialog.show();
  }
  //endregion
  
  //region Edit Settings
  private void reloadTextStyle()
  {
    // Recolours each wheel and difference using the updated settings; the axle methods also
    // recompute the stored differences.
    setZetaValue(zetaDianteiraEsquerdaTv, underTest.getDianteiraEsquerda());
    setZetaValue(zetaTraseiraEsquerdaTv, underTest.getTraseiraEsquerda());
    setZetaValue(zetaDianteiraDireitaTv, underTest.getDianteiraDireita());
    setZetaValue(zetaTraseiraDireitaTv, underTest.getTraseiraDireita());
    changeDiferencaDianteiraValue();
    changeDiferencaTraseiraValue();
    changeDiferencaEixosValue();
  }
  
  /**
   * Regrades every stored value against the updated limits; a null value is passed through to the
   * grading methods as it is.
   */
  private void reloadUnitResults()
  {
    underTest.setResultadoDianteiraEsquerda(UnderSettingsActivity.getResultSuspensao(underTest.getDianteiraEsquerda(), vehicleType, sharedPreferences));
    underTest.setResultadoTraseiraEsquerda(UnderSettingsActivity.getResultSuspensao(underTest.getTraseiraEsquerda(), vehicleType, sharedPreferences));
    underTest.setResultadoDianteiraDireita(UnderSettingsActivity.getResultSuspensao(underTest.getDianteiraDireita(), vehicleType, sharedPreferences));
    underTest.setResultadoTraseiraDireita(UnderSettingsActivity.getResultSuspensao(underTest.getTraseiraDireita(), vehicleType, sharedPreferences));
    underTest.setResultadoEixoDianteiro(UnderSettingsActivity.getResultByDiferencaSuspensao(underTest.getDiferencaDianteira(), sharedPreferences));
    underTest.setResultadoEixoTraseiro(UnderSettingsActivity.getResultByDiferencaSuspensao(underTest.getDiferencaTraseira(), sharedPreferences));
    underTest.setResultadoDiferencaEixos(UnderSettingsActivity.getResultByDiferencaEixo(underTest.getDiferencaEixos(), sharedPreferences));
  }
  //endregion
}

/*
 * Dashboard is the app's home screen. On first launch it hands off to the terms screen; otherwise
 * it wires up the feature buttons, an optional Wi-Fi warning, the asset copy, a QR prompt popup
 * and print-order defaults. Each resume starts a Wi-Fi scan and a PrintMate discovery. Discovery
 * results arrive through onPrintMateDiscovered and onError, which post MSG_CONNECTED or MSG_ERROR
 * to mHandler, and mHandler swaps the Wi-Fi icon and may auto-connect to the print-place network.
 * The fields isConnect, isScanned, isStopConnect and isActOnTop are shared by the callbacks, the
 * ConnectVPM thread and the click handlers. A scanned QR code supplies an SSID and password, which
 * are used to join that network and then rediscover the device.
 */
package com.vallenor.mobile.lck.consumer;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vallenor.mobile.create.R;
import com.vallenor.mobile.lck.util.PHEventHandler;
import com.vallenor.mobile.lck.util.WifiHelper;
import com.vallenor.mobile.util.lck.api.AssetsSaver;
import com.vallenor.mobile.util.lck.api.BaseActivity;
import com.vallenor.mobile.util.lck.api.PrintJobInfo;
import com.vallenor.mobile.util.lck.api.PrintOrderWrapper;
import com.vallenor.mobile.util.lck.api.PrintProgressListener;
import com.vallenor.mobile.util.lck.api.PrinterInfo;
import com.vallenor.mobile.util.lck.api.Result;
import com.vallenor.mobile.util.lck.api.SharedPreferrenceUtil;
import com.vallenor.mobile.util.lck.discover.PrintMate;
import com.vallenor.mobile.util.lck.discover.PrintMateHelper;
import com.vallenor.mobile.util.lck.discover.PrintMateListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Implements PrintMateListener so that PrintMateHelper.seekPrintMate(this) can report back through
 * onPrintMateDiscovered and onError.
 */
public class Dashboard extends BaseActivity implements PrintMateListener
{

    private ImageButton ibtnPrints, ibtnGreetingCard, ibtnCollage, ibtnWifi;
    /**
     * Created once per instance in onCreate and given to the base activity; onStart and onStop
     * attach and detach apiServiceState on it.
     */
    private PHEventHandler mPHEventHandler;
    /**
     * Message codes sent to mHandler; MSG_CONNECTED sets the connected icon, and MSG_ERROR sets
     * the broken icon and may start an auto-connect.
     */
    private final int MSG_CONNECTED = 1;
    private final int MSG_ERROR = 2;
    private WifiManager mWifiManager;
    private PopupWindow popQRscan;
    private Button btnYes, btnNo;
    private RelativeLayout rlytBottom;
    private LinearLayout llytProcess;
    /**
     * SSID that auto-connect targets on error, and that the connectivity receiver ignores in both
     * its bare and quoted forms.
     */
    final String printPlaceSSID = "KODAK-PRINT-PLACE";
    /**
     * Three-state flag. Null (the start value, and after onStop) and false let MSG_ERROR be
     * handled. True (after discovery or back-press) makes the handler ignore MSG_ERROR. ConnectVPM
     * keeps looping only while it is exactly false.
     */
    private Boolean isStopConnect;
    /**
     * Whether a print device currently counts as reachable; set by discovery, onError and
     * apiServiceState, and read by the Wi-Fi button to decide whether to show the hint.
     */
    Boolean isConnect = false;
    Boolean isScanned = false;
    /**
     * True from onResume until the user navigates away; the printer-info callback only applies its
     * result while this is true.
     */
    boolean isActOnTop = false;
    int dstTop, dstLeft, dstWidth, dstHeight;
    /**
     * Checked in onBackPressed; while this thread is alive, back stops the connect loop instead of
     * leaving.
     */
    private ConnectVPM tConncectVPM;
    TextView tvPrints, tvCollage;
    private ProgressDialog dialog;
    /**
     * Request code compared in onActivityResult; a RESULT_OK there stores EULA as false.
     */
    private int TERMS_PRIVACY = 16;

    SharedPreferences settings;
    private ConsumerApplication conSumerApp;
    private final String log = "Dashboard";
    /**
     * Action of the broadcast that makes mBoradcastReceiver call conSumerApp.Exit().
     */
    private final String BORADCAST_TEXT = "exitApp";
    private Handler mHandler;
    /**
     * Built lazily by initPoorWifiConfirmDialog the first time showPoorNetworkAvoidanceConfirm
     * needs it.
     */
    private Dialog poorWifiConfirmDialog;

    @Override
    @SuppressLint("HandlerLeak")
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (mPHEventHandler == null)
        {
            mPHEventHandler = new PHEventHandler();
        }

        // The base activity receives the handler before the layout is set; the API-state callback
        // is attached to it later, in onStart.
        super.setPHEventHandler(mPHEventHandler);
        setContentView(R.layout.dashboard_new);
        conSumerApp = (ConsumerApplication) getApplication();
        // Registers this activity with the application object; if the app's exit flag is already
        // set, the app exits straight away.
        conSumerApp.add(this);
        if (conSumerApp.getExit())
        {
            conSumerApp.Exit();
        }

        // EULA defaults to true, so a fresh install with no stored value goes to TermsPrivacy.
        firstLoading = getSharedPreferences("first_loading", MODE_PRIVATE);
        isFirstLoaded = firstLoading.getBoolean("EULA", true);
        if (isFirstLoaded)
        {
            Intent intent = new Intent(Dashboard.this, TermsPrivacy.class);
            startActivity(intent);
            // Finishing here skips the whole else branch, so this instance never registers
            // mBoradcastReceiver; onDestroy uses isFirstLoaded to skip the matching unregister.
            finish();
        } else
        {
            ibtnWifi = (ImageButton) findViewById(R.id.ibtnWifiSign);
            llytProcess = (LinearLayout) findViewById(R.id.llytConnect);
            rlytBottom = (RelativeLayout) findViewById(R.id.llytBottom);
            Log.e("DPI", getResources().getDisplayMetrics().densityDpi + ":"
                    + getResources().getDisplayMetrics().density);
            settings = getSharedPreferences("default_settings", 0);

            // The warning shows at most once while the application state is false; setState(true)
            // is called before show, so later Dashboard instances skip it.
            if (!conSumerApp.getState())
            {
                // SWM defaults to true; ibtnDone stores the negation of the "remember" checkbox,
                // so ticking it suppresses this dialog next time.
                if (settings.getBoolean("SWM", true))
                {
                    warningDialog = new Dialog(this, R.style.low_definition_dialog);
                    warningDialog.setContentView(View
                            .inflate(this, R.layout.wifi_warning_dialog, null));
                    warningDialog.setCanceledOnTouchOutside(false);
                    warningDialog.setCancelable(false);
                    conSumerApp.setState(true);
                    warningDialog.show();
                }
            }

            // The Handler is created on the main thread in onCreate, so discovery callbacks that
            // post here update ibtnWifi on the UI thread.
            mHandler = new Handler()
            {
                @Override
                public void handleMessage(Message msg)
                {
                    super.handleMessage(msg);
                    switch (msg.what)
                    {
                    case MSG_CONNECTED:
                        ibtnWifi.setImageResource(R.drawable.print_connect);
                        break;
                    case MSG_ERROR:
                        // Written null-safe because isStopConnect starts as null; only an explicit
                        // true, set after discovery or a back-press, suppresses error handling.
                        if (isStopConnect != null && isStopConnect)
                        {
                            return;
                        }
                        ibtnWifi.setImageResource(R.drawable.print_broken);
                        // Auto-connect runs on a new background thread for each handled error. It
                        // targets the open print-place SSID with an empty password and the no-pass
                        // cipher.
                        if (settings.getBoolean("auto_connect", true))
                        {
                            new Thread()
                            {
                                public void run()
                                {
                                    WifiHelper.getInstance(Dashboard.this).autoConnectPrintPlace(
                                            printPlaceSSID, "",
                                            WifiHelper.WifiCipherType.WIFICIPHER_NOPASS);

                                }
                            }.start();
                        }

                        break;
                    }

                }
            };

            ibtnPrints = (ImageButton) findViewById(R.id.ibtnPrint);
            ibtnGreetingCard = (ImageButton) findViewById(R.id.ibtnGreetingCard);
            ibtnCollage = (ImageButton) findViewById(R.id.ibtnCollages);
            tvPrints = (TextView) findViewById(R.id.tvPrints);
            tvCollage = (TextView) findViewById(R.id.tvCollage);
            // An UNSPECIFIED spec of size 0 lets each button report its natural size before
            // layout, so the label margins can be computed in onCreate.
            int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            ibtnPrints.measure(w, h);
            ibtnCollage.measure(w, h);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tvPrints
                    .getLayoutParams();
            // Prints label sits at 12/15 of the button height, using integer math: a measured
            // height of 150 gives 120 and 100 gives 80; the touch listener moves it to 13/15 while
            // pressed.
            lp.bottomMargin = ibtnPrints.getMeasuredHeight() * 12 / 15;
            tvPrints.setLayoutParams(lp);
            RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) tvCollage
                    .getLayoutParams();
            // Collage label top margin is 2/15 of the height (150 gives 20), moving to 1/15 (150
            // gives 10) while pressed.
            lp1.topMargin = ibtnCollage.getMeasuredHeight() * 2 / 15;
            tvCollage.setLayoutParams(lp1);
            ibtnPrints.setOnTouchListener(onTouchEvent);
            ibtnCollage.setOnTouchListener(onTouchEvent);

            // ini returns how many assets still need copying; with zero there is no progress
            // dialog and no copy.
            int cnt = AssetsSaver.getInstance().ini(this);
            if (cnt > 0)
            {
                dialog = ProgressDialog
                        .show(this, null, getResources().getString(R.string.loading));
                AssetsSaver.getInstance().startCopying(this, new AssetsSaver.CopyProgress()
                {
                    @Override
                    public void progress(int cur, int all)
                    {
                        // The dialog is dismissed only on the callback where cur reaches all, that
                        // is, after the last file.
                        if (cur == all)
                        {
                            dialog.dismiss();
                        }
                    }
                });
            }
            // Popup first holds the QR-scan prompt; the Wi-Fi button later swaps in a different
            // content view, and buttonClick dismisses it.
            View view = LayoutInflater.from(this).inflate(R.layout.confirm_dialog, null);
            TextView tv = (TextView) view.findViewById(R.id.tvContent);
            tv.setText(R.string.w2scan_qrcode);

            popQRscan = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, false);
            popQRscan.setFocusable(true);

            // Fixed client and device type codes are set on the shared wrapper. Then the
            // 3R-support flag saved by setPrinterInfo is restored from preferences before printer
            // info is requested.
            PrintOrderWrapper.getInstance().setClientType(1);
            PrintOrderWrapper.getInstance().setDeviceType(3);
            PrintOrderWrapper
                    .getInstance()
                    .saveNoritsuSupport3RWrapper(
                            SharedPreferrenceUtil.getBoolean(this,
                                    com.vallenor.mobile.util.R.string.sps_isnoritsu_3r));
            PrintOrderWrapper.getInstance().getPrinterInfo(Dashboard.this);

            IntentFilter filter = new IntentFilter();
            filter.addAction(BORADCAST_TEXT);
            // Registered only on this non-first-launch path, and that matches the isFirstLoaded
            // check in onDestroy.
            registerReceiver(mBoradcastReceiver, filter);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Attaches the API-state callback while visible; onStop detaches it, so no icon updates
        // arrive while stopped.
        mPHEventHandler.setAPIService(apiServiceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Both Wi-Fi receivers are registered only with auto_connect on (default true); onPause
        // tests the same preference to decide whether to unregister them.
        if (settings.getBoolean("auto_connect", true))
        {
            registerReceiver(mWifiScanReceiver, new IntentFilter(
                    WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            mWifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
            mWifiManager.startScan();
            // The cached list is cleared after the scan starts, and mWifiConnectionReceiver
            // ignores events until mWifiScanReceiver fills it again.
            WifiHelper.getInstance(this).setWifiListNull();
            registerReceiver(mWifiConnectionReceiver, new IntentFilter(
                    ConnectivityManager.CONNECTIVITY_ACTION));
        }
        isScanned = false;
        try
        {
            // Discovery restarts on every resume; an IOException is only logged, and the icon is
            // left as it was.
            PrintMateHelper.getInstance().seekPrintMate(Dashboard.this);
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        isActOnTop = true;
        // Returning to the dashboard discards the pending order and job and closes the other
        // activities the application tracks, so each feature starts fresh.
        PrintOrderWrapper.getInstance().clear();
        PrintOrderWrapper.getInstance().clearJob();
        conSumerApp.closeActivities();
        conSumerApp.reset();
        Log.e(log, "onResume");
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Null ends any ConnectVPM loop, whose condition needs a non-null value, and stops later
        // MSG_ERROR from being ignored.
        isStopConnect = null;
        mPHEventHandler.setAPIService(null);
        Log.e(log, "onStop");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_switch, menu);
        // The menu is inflated, but onPrepareOptionsMenu returns false, so it is never displayed.
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        // When focus is lost while the popup shows, the Yes and No buttons get the taller of their
        // two heights; for example, 96 and 80 both become 96.
        if (!hasFocus)
        {
            if (popQRscan != null && popQRscan.isShowing())
            {
                if (btnNo != null)
                {
                    int yesHeight = btnYes.getHeight();
                    int noHeight = btnNo.getHeight();
                    if (yesHeight != noHeight)
                    {
                        if (yesHeight > noHeight)
                        {
                            noHeight = yesHeight;
                        } else
                        {
                            yesHeight = noHeight;
                        }
                        btnYes.setHeight(noHeight);
                        btnNo.setHeight(noHeight);
                    }
                }
            }

        }
    }

    /**
     * Each feature button first calls showPoorNetworkAvoidanceConfirm; if that dialog appears,
     * navigation is skipped. isActOnTop is cleared before leaving so a late printer-info result is
     * ignored.
     */
    public void onClick(View v)
    {
        Intent iFolderList;
        switch (v.getId())
        {
        case R.id.ibtnSetting:
            isActOnTop = false;
            Intent iSetting = new Intent(Dashboard.this, Setting.class);
            startActivity(iSetting);
            break;
        case R.id.ibtnPrint:
            if (!showPoorNetworkAvoidanceConfirm())
            {
                isActOnTop = false;
                iFolderList = new Intent(Dashboard.this, FolderList.class);
                // The Prints path clears the greeting-card and collage flags and the shared order
                // list, and sets job type 0 on the wrapper.
                conSumerApp.setIsGreetingCard(false);
                conSumerApp.setIsCollage(false);
                conSumerApp.getPrintOrderInfos().clear();
                PrintOrderWrapper.getInstance().setJobType(0);
                startActivity(iFolderList);
            }
            break;
        case R.id.ibtnWifiSign:
            if (!showPoorNetworkAvoidanceConfirm())
            {
                // Acts only while not connected. It shows a "not connected" hint for 2000 ms and
                // restarts discovery; when already connected the button does nothing.
                if (!isConnect)
                {
                    View contentView = View.inflate(Dashboard.this, R.layout.low_definition_dialog, null);
                    TextView tv = (TextView) contentView.findViewById(R.id.tvContent);
                    tv.setText(R.string.hint_not_connected);
                    View img = (View) contentView.findViewById(R.id.imgAlert);
                    img.setVisibility(View.GONE);
                    // Replacing the content view means the popup no longer holds the QR prompt
                    // text after this.
                    popQRscan.setBackgroundDrawable(null);
                    popQRscan.setOutsideTouchable(false);
                    popQRscan.setContentView(contentView);
                    mHandler.postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            popQRscan.dismiss();
                        }
                    }, 2000);
                    popQRscan.showAsDropDown(v);
                    isScanned = false;
                    try
                    {
                        PrintMateHelper.getInstance().seekPrintMate(this);
                    } catch (IOException e1)
                    {
                        e1.printStackTrace();
                    }
                }
            }
            break;
        case R.id.ibtnGreetingCard:
            if (!showPoorNetworkAvoidanceConfirm())
            {
                isActOnTop = false;
                // The greeting-card path clears the collage flag and the order list, but sets no
                // job type here.
                conSumerApp.setIsCollage(false);
                conSumerApp.getPrintOrderInfos().clear();
                startActivity(new Intent(Dashboard.this, GCardMain.class));
            }
            break;
        case R.id.ibtnCollages:
            if (!showPoorNetworkAvoidanceConfirm())
            {
                isActOnTop = false;
                iFolderList = new Intent(Dashboard.this, FolderList.class);
                // The collage path sets the collage flag, clears isMake and the order list, tags
                // the intent with the collage extra, and uses job type 3.
                conSumerApp.setIsCollage(true);
                conSumerApp.setIsMake(false);
                conSumerApp.getPrintOrderInfos().clear();
                iFolderList.putExtra("collage", "DashBoard");
                PrintOrderWrapper.getInstance().setJobType(3);
                startActivity(iFolderList);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Always dismisses the popup first. Yes turns Wi-Fi on and opens the scanner with request code
     * 0, whose result onActivityResult parses.
     */
    public void buttonClick(View v)
    {
        popQRscan.dismiss();
        switch (v.getId())
        {
        case R.id.btnYes:
            WifiManager wifi = (WifiManager) getSystemService(WIFI_SERVICE);
            wifi.setWifiEnabled(true);
            Intent iUDP = new Intent(Dashboard.this, Barcodescan.class);
            startActivityForResult(iUDP, 0);
            break;
        default:
            break;
        }
    }

    /**
     * Returns true when the dialog was shown, so callers skip their action; the dialog instance is
     * built once and reused.
     */
    private boolean showPoorNetworkAvoidanceConfirm()
    {
        boolean wifiNeedConfirm = false;
        if (WifiHelper.getInstance(Dashboard.this).isNeedDisablePoorNetworkAvoidance())
        {
            wifiNeedConfirm = true;
            if (poorWifiConfirmDialog == null)
            {
                initPoorWifiConfirmDialog();
            }
            poorWifiConfirmDialog.show();
        }
        return wifiNeedConfirm;
    }

    /**
     * Reuses the Wi-Fi warning layout, hiding its warning bar and showing the Wi-Fi bar. It cannot
     * be cancelled, so only ibtnCancel or ibtnOK in imageButtonClick close it.
     */
    private void initPoorWifiConfirmDialog()
    {
        poorWifiConfirmDialog = new Dialog(Dashboard.this, R.style.low_definition_dialog);
        View conView = View.inflate(Dashboard.this, R.layout.wifi_warning_dialog, null);
        TextView tv = (TextView) conView.findViewById(R.id.tvWarningMessage);
        tv.setText(R.string.disablePoorNetworkAvoidance);
        conView.findViewById(R.id.rlytBottomWarning).setVisibility(View.GONE);
        conView.findViewById(R.id.rlytBottomWifi).setVisibility(View.VISIBLE);
        poorWifiConfirmDialog.setContentView(conView);
        poorWifiConfirmDialog.setCanceledOnTouchOutside(false);
        poorWifiConfirmDialog.setCancelable(false);
    }

    /**
     * Gives pressed feedback: ACTION_DOWN swaps in the selected image and shifts the label, and
     * ACTION_UP restores both. It returns false so the click still reaches onClick.
     */
    private View.OnTouchListener onTouchEvent = new View.OnTouchListener()
    {
        @SuppressWarnings("deprecation")
        public boolean onTouch(View v, MotionEvent event)
        {
            switch (event.getAction())
            {

            case MotionEvent.ACTION_DOWN:
                switch (v.getId())
                {
                case R.id.ibtnPrint:
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tvPrints
                            .getLayoutParams();
                    lp.bottomMargin = ibtnPrints.getMeasuredHeight() * 13 / 15;
                    tvPrints.setLayoutParams(lp);
                    ibtnPrints.setImageResource(R.drawable.main_prints_sel);
                    break;
                case R.id.ibtnCollages:
                    RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) tvCollage
                            .getLayoutParams();

                    lp1.topMargin = ibtnCollage.getMeasuredHeight() * 1 / 15;
                    tvCollage.setLayoutParams(lp1);
                    ibtnCollage.setImageResource(R.drawable.main_collage_sel);
                    break;
                default:
                    break;
                }
                break;
            case MotionEvent.ACTION_UP:
                switch (v.getId())
                {
                case R.id.ibtnPrint:
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tvPrints
                            .getLayoutParams();
                    lp.bottomMargin = ibtnPrints.getMeasuredHeight() * 12 / 15;
                    tvPrints.setLayoutParams(lp);
                    ibtnPrints.setImageResource(R.drawable.main_prints);
                    break;
                case R.id.ibtnCollages:
                    RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) tvCollage
                            .getLayoutParams();
                    lp1.topMargin = ibtnCollage.getMeasuredHeight() * 2 / 15;
                    tvCollage.setLayoutParams(lp1);
                    ibtnCollage.setImageResource(R.drawable.main_collage);
                    break;
                default:
                    break;
                }
                break;
            }
            return false;
        }
    };

    /**
     * Handles the image buttons inside the poor-network and Wi-Fi warning dialogs.
     */
    public void imageButtonClick(View v)
    {
        switch (v.getId())
        {
        case R.id.ibtnCancel:
            if (poorWifiConfirmDialog != null && poorWifiConfirmDialog.isShowing())
            {
                poorWifiConfirmDialog.dismiss();
            }
            break;
        case R.id.ibtnOK:
            if (poorWifiConfirmDialog != null && poorWifiConfirmDialog.isShowing())
            {
                poorWifiConfirmDialog.dismiss();
            }
            // After dismissing the dialog, OK opens the system Wi-Fi IP settings so the user can
            // change the network option.
            transferToWifiAdvanced();
            break;
        case R.id.ibtnDone:
            if (warningDialog != null && warningDialog.isShowing())
            {
                warningDialog.dismiss();
                if (settings != null)
                {
                    CheckBox isChecked = (CheckBox) warningDialog.findViewById(R.id.chbRember);
                    // Stores the inverse of the checkbox, so ticking it writes SWM=false and
                    // onCreate skips the warning next time.
                    settings.edit().putBoolean("SWM", !isChecked.isChecked()).commit();
                }
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onBackPressed()
    {
        // While ConnectVPM runs, back sets isStopConnect to true. The loop ends within about 500
        // ms and posts MSG_ERROR, which the handler then ignores because the flag is true.
        if (tConncectVPM != null && tConncectVPM.isAlive())
        {
            isStopConnect = true;
            isScanned = false;
        } else
        {
            super.onBackPressed();
            // Otherwise the activity closes and the whole application exits.
            conSumerApp.Exit();
        }
    }

    /**
     * Polls every 500 ms while isStopConnect is exactly false, marking isScanned, and posts
     * MSG_ERROR once the flag becomes true or null.
     */
    private class ConnectVPM extends Thread
    {
        public void run()
        {
            while (isStopConnect != null && !isStopConnect)
            {
                isScanned = true;
                try
                {
                    Thread.sleep(500);
                } catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
            mHandler.sendEmptyMessage(MSG_ERROR);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        Log.e("Dashboard", "onResult");
        // Request code 0 is the barcode scanner started by buttonClick or onDialogClick.
        if (requestCode == 0)
        {
            if (resultCode == RESULT_OK)
            {
                String strResult = intent.getStringExtra("RESULT");
                // The QR text is expected as an SSID line plus an optional password line; for
                // example, "MyNet\r\nsecret" gives the SSID MyNet (with \r stripped) and the
                // password secret.
                String[] qrStr = strResult.split("\n");
                if (qrStr == null || qrStr.length == 0)
                {
                    return;
                }
                try
                {
                    qrStr[0] = qrStr[0].replace("\r", "");
                    String SSID = qrStr[0];
                    String password = "";
                    if (qrStr.length > 1)
                    {
                        password = qrStr[1];
                    }
                    boolean conResult;
                    // An empty or absent password selects the no-pass cipher; any other password
                    // uses WPA.
                    if (password.equals(""))
                    {
                        conResult = WifiHelper.getInstance(Dashboard.this).Connect(SSID, password,
                                WifiHelper.WifiCipherType.WIFICIPHER_NOPASS);
                    } else
                    {
                        conResult = WifiHelper.getInstance(Dashboard.this).Connect(SSID, password,
                                WifiHelper.WifiCipherType.WIFICIPHER_WPA);
                    }
                    if (conResult)
                    {
                        try
                        {
                            isScanned = true;
                            PrintMateHelper.getInstance().seekPrintMate(Dashboard.this);

                            // After a successful join the flag is forced to false, so a later
                            // discovery error is handled rather than ignored.
                            if (isStopConnect == null || isStopConnect)
                            {
                                isStopConnect = false;
                            }

                        } catch (IOException e)
                        {
                            e.printStackTrace();
                            if (isStopConnect == null || !isStopConnect)
                            {
                                mHandler.sendEmptyMessage(MSG_ERROR);
                                isConnect = false;
                            }
                        }
                    } else
                    {
                        // A Toast duration of 1 equals Toast.LENGTH_LONG; this toast is shown when
                        // Connect returns false.
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.connect_network_failed), 1).show();

                    }
                } catch (Exception e)
                {
                    // Exceptions thrown inside the try block give the same failure toast as a
                    // failed connect.
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.connect_network_failed), 1).show();
                }
            } else if (resultCode == RESULT_CANCELED)
            {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.cancel_qrcode), 1).show();
            }
        } else if (requestCode == TERMS_PRIVACY)
        {
            if (resultCode == RESULT_OK)
            {
                firstLoading.edit().putBoolean("EULA", false).commit();
            } else
            {
                finish();
            }
        }
    }

    @Override
    public void onPrintMateDiscovered(PrintMate printMate)
    {
        // Posts the connected icon, marks the device reachable and sets isStopConnect to true,
        // which ends ConnectVPM and makes later MSG_ERROR be ignored, then fetches printer info.
        mHandler.sendEmptyMessage(MSG_CONNECTED);
        isConnect = true;
        isScanned = false;
        isStopConnect = true;
        setPrinterInfo(printMate);
    }

    /**
     * Saves the device IP to preferences, then asks for printer info asynchronously. The result is
     * applied only if the dashboard is still on top, succeeded and is a PrinterInfo. The
     * 3R-support flag goes both to preferences, which onCreate reads, and to the wrapper.
     */
    private void setPrinterInfo(PrintMate printMate)
    {
        SharedPreferrenceUtil.saveString(getApplicationContext(), R.string.spsn_pm_ip,
                printMate.getIP());
        PrintOrderWrapper.getInstance().getPrinterInfo(Dashboard.this, false,
                new PrintProgressListener()
                {
                    @Override
                    public void actionResult(Object anything, int id, Result result)
                    {
                        if (isActOnTop)
                        {
                            if (Result.SUCCESS.equals(result) && anything != null
                                    && anything instanceof PrinterInfo)
                            {
                                PrintOrderWrapper.getInstance().setPrinterInfo(Dashboard.this,
                                        (PrinterInfo) anything);
                                SharedPreferrenceUtil.saveBoolean(
                                        Dashboard.this,
                                        com.vallenor.mobile.util.R.string.sps_isnoritsu_3r,
                                        PrintOrderWrapper.getInstance().isNoritsuSupport3R());

                                PrintOrderWrapper
                                        .getInstance()
                                        .saveNoritsuSupport3RWrapper(
                                                PrintOrderWrapper.getInstance()
                                                        .isNoritsuSupport3R());
                            }
                        }
                    }

                    @Override
                    public void onQurePrinitOrderFinished(PrintJobInfo[] pos, Result result)
                    {

                    }

                    @Override
                    public void onPrinitOrderCreated(String orderID, int totalCount)
                    {

                    }

                    @Override
                    public void onFinishedOnePrint(int jobId, int orderID, int totalCount,
                            int printCount)
                    {

                    }

                });
    }

    @Override
    public void onError(String string)
    {
        // Errors are ignored once discovery has succeeded or back was pressed (flag true);
        // otherwise the icon breaks, auto-connect may run and isConnect becomes false.
        if (isStopConnect == null || !isStopConnect)
        {
            mHandler.sendEmptyMessage(MSG_ERROR);
            isConnect = false;
        }
    }

    /**
     * Returns null when external storage is not mounted or the PNG file cannot be opened, and also
     * null when bmp is null. Otherwise it returns the full path under lck/tmp/layout/res.
     */
    public String save(Bitmap bmp, String fileName)
    {
        String path = null;

        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            return path;
        }
        if (bmp != null)
        {
            path = Environment.getExternalStorageDirectory() + "/lck/tmp/layout/res/" + fileName;
            File fl = new File(path);

            if (!fl.exists())
            {
                // Parent folders are created first; a createNewFile failure is only logged, since
                // opening the stream can still create the file.
                fl.getParentFile().mkdirs();
                try
                {
                    fl.createNewFile();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            FileOutputStream fou;
            try
            {
                fou = new FileOutputStream(fl);
                // PNG is lossless, so the quality value 100 has no effect on the output.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fou);
                try
                {
                    fou.close();
                } catch (IOException e)
                {
                    e.printStackTrace();

                }
            } catch (FileNotFoundException e)
            {
                e.printStackTrace();
                return null;
            }

        }

        return path;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Returning false keeps the options menu from being shown.
        return false;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if (settings.getBoolean("auto_connect", true))
        {
            unregisterReceiver(mWifiConnectionReceiver);
            unregisterReceiver(mWifiScanReceiver);
        }
        Log.e(log, "onPause");
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // While the terms are not yet accepted, the application's warning-shown state is reset so
        // the Wi-Fi warning can appear on a later creation.
        if (firstLoading.getBoolean("EULA", true))
        {
            conSumerApp.setState(false);
        }
        if (!isFirstLoaded)
        {
            unregisterReceiver(mBoradcastReceiver);
        }
        Log.e(log, "onDestroy");
        // Asks the base activity to stop its notification UDP server when the dashboard is
        // destroyed.
        super.stopNotificationUDPServer();
    }

    /**
     * Any broadcast with the exitApp action makes the application exit.
     */
    private BroadcastReceiver mBoradcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals(BORADCAST_TEXT))
            {
                conSumerApp.Exit();
            }
        }
    };

    /**
     * BUTTON3, BUTTON2 and BUTTON1 are the legacy aliases for the neutral, negative and positive
     * dialog buttons: neutral opens the QR scanner, negative retries discovery, and positive shows
     * the connect progress and then retries.
     */
    DialogInterface.OnClickListener onDialogClick = new DialogInterface.OnClickListener()
    {

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            switch (which)
            {
            case DialogInterface.BUTTON3:

                WifiManager wifi = (WifiManager) getSystemService(WIFI_SERVICE);
                wifi.setWifiEnabled(true);
                Intent iUDP = new Intent(Dashboard.this, Barcodescan.class);
                startActivityForResult(iUDP, 0);
                break;
            case DialogInterface.BUTTON2:
                try
                {
                    PrintMateHelper.getInstance().seekPrintMate(Dashboard.this);
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
                break;
            case DialogInterface.BUTTON1:
                llytProcess.setVisibility(View.VISIBLE);
                rlytBottom.setVisibility(View.GONE);
                try
                {
                    PrintMateHelper.getInstance().seekPrintMate(Dashboard.this);
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
                break;
            }

        }
    };

    private Dialog warningDialog;

    static final int height = 320;
    static final int width = 480;

    /**
     * Passes each completed scan result list to WifiHelper, and that unblocks
     * mWifiConnectionReceiver.
     */
    private BroadcastReceiver mWifiScanReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
            {
                List<ScanResult> list = mWifiManager.getScanResults();
                WifiHelper.getInstance(Dashboard.this).updateWifiList(list);
            }
        }
    };
    private BroadcastReceiver mWifiConnectionReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
            {
                // Connectivity changes are ignored until a scan list exists.
                if (WifiHelper.getInstance(Dashboard.this).getWifiList() == null)
                {
                    return;
                }
                // Also ignored with no IP address (0), no SSID, or on the print-place network;
                // getSSID may return the name in quotes, so both forms are compared.
                if (mWifiManager.getConnectionInfo().getIpAddress() == 0
                        || mWifiManager.getConnectionInfo().getSSID() == null
                        || mWifiManager.getConnectionInfo().getSSID().equals(printPlaceSSID)
                        || mWifiManager.getConnectionInfo().getSSID()
                                .equals("\"" + printPlaceSSID + "\""))
                {
                    return;
                }
                // Calling run() directly performs discovery synchronously on the thread delivering
                // the broadcast.
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            PrintMateHelper.getInstance().seekPrintMate(Dashboard.this);
                        } catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }.run();
            }
        }
    };

    /**
     * Updates the icon only on a change: connected to no server shows broken, and not connected to
     * a server shows connected. isConnect then mirrors hasSever.
     */
    @SuppressLint("HandlerLeak")
    private PHEventHandler.APIServiceState apiServiceState = new PHEventHandler.APIServiceState()
    {
        @SuppressLint("HandlerLeak")
        @Override
        public void upldateFlag(boolean hasSever)
        {
            if (isConnect)
            {
                if (!hasSever)
                {
                    ibtnWifi.setImageResource(R.drawable.print_broken);
                }
            } else
            {
                if (hasSever)
                {
                    ibtnWifi.setImageResource(R.drawable.print_connect);
                }
            }
            isConnect = hasSever;

        }
    };
    /**
     * Preferences file that holds the EULA flag; isFirstLoaded caches its value read in onCreate.
     */
    SharedPreferences firstLoading;
    boolean isFirstLoaded;

    private void transferToWifiAdvanced()
    {
        // Opens the system Wi-Fi IP settings screen through its intent action string.
        Intent intent = new Intent("android.settings.WIFI_IP_SETTINGS");
        startActivity(intent);
    }
}

package com.vallenor.mobile.util.lck.api;

import android.content.Context;
import android.util.Log;

import com.google.gson.stream.JsonReader;
import com.vallenor.mobile.util.R;
import com.vallenor.utils.MeasureTypeSetter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Stack;

public class PrintOrderWrapper {

    boolean PRINT_SAFTY_LOCK;
    boolean cancelPreExectur;
    PrintProgressListener mPrintProgressListener;
    /**
     * static instance of this
     */
    static PrintOrderWrapper pw;
    String jobID = null;
    public boolean post_cancel = false;
    String postUrl = null;
    String clientID = null;
    boolean is305 = false;
    int size = 4;
    boolean ifJobCanceled = false;
    int currentUploading = -1;
    Stack<PrintOrder> printStackTempStore;
    PrinterInfo prin;
    PrintHubInfo print_hub_info;
    private boolean selfUnlock;

    final int MAX_RESEND = 3;
    int sendCount = 0;

    public int mJobType = -1;
    private int mClientType = -1;
    private int mDeviceType = -1;
    private int defaultSize = 1;
    private int defalutSurface = 2;

    private int defalutFillMode = 1;

    private String username;
    private String telephone;

    final int TIME_OUT = 30000;

    public final static int JOB_NOT_COUNT = 99;

    public final static int JOB_TYPE_PRINTS = 0;
    public final static int JOB_TYPE_ID = 1;
    public final static int JOB_TYPE_GREET = 2;
    public final static int JOB_TYPE_COLLAGE = 3;
    public final static int JOB_TYPE_CUSCOL = 4;
    public final static int JOB_TYPE_COMPOUND = 90;


    public final static int ORDER_TYPE_PRINTS = JOB_TYPE_PRINTS;
    public final static int ORDER_TYPE_ID = JOB_TYPE_ID;
    public final static int ORDER_TYPE_PICTURECARD = JOB_TYPE_GREET;
    public final static int ORDER_TYPE_COLLAGE = JOB_TYPE_COLLAGE;
	public final static int ORDER_TYPE_CUSCOL = JOB_TYPE_CUSCOL ;
    public final static int CLIENT_TYPE_STORE = 0;
    public final static int CLIENT_TYPE_CUST = 1;

    public final static int DEVICE_TYPE_CUST = 0;
    public final static int DEVICE_TYPE_IPH = 1;
    public final static int DEVICE_TYPE_IPAD = 2;
    public final static int DEVICE_TYPE_ANDPH = 3;
    public final static int DEVCIE_TYPE_ANDTAB = 4;

    public final static String KEY_ID = "id";
    public final static String KEY_SUCCESS = "success";
    public final static String KEY_FAIL = "fail";
    public final static String KEY_STATUS = "status";
    public final static String KEY_ASSETS = "assets";
    public final static String JOBID = "jobId";
    public final static String KEY_STATUS_WT = "waiting";
    public final static String KEY_STATUS_LK = "locked";
    public final static String KEY_STATUS_SD = "sending";
    public final static String KEY_STATUS_SENT = "sent";
    public final static String KEY_STATUS_FL = "failed";
    public final static String KEY_STATUS_PR = "printing";
    public final static String KEY_STATUS_DONE = "Done";
    public final static String POSTURL = "postUrl";
    
    public final static String KEY_CLIENT_TYPE = "clientType";
    public final static String KEY_JOB_TYPE = "jobType";
    public final static String KEY_PRINT_OPTION_SURFACE = "paperType";
    public final static String KEY_PRINT_OPTION_DIRECT = "directPrint";
    public final static String KEY_PRINT_OPTION_HEADSHEET = "hasHeaderSheet";
    public final static String KEY_PRINT_OPTION_HASBARCODE = "headerSheetHasBarcode";
    public final static String KEY_NEEDS_UNLOCK = "needUnlock";
    private boolean needsUnlock;
    
    public static final String KEY_DEVICE_TYPE = "deviceType";
    public static final String KEY_USER_NAME = "ownerName";
    public static final String KEY_USER_PHONE = "ownerPhone";
    
    
    public final static int ID_PRINT_FINISHED = 0;
    public final static int ID_CANCEL_PRINT_ORDER = 1;
    public final static int ID_CONFIRM_PRINT_JOB = 2;
    public final static int ID_FINISH_SENDING = 3;
    public final static int ID_UPLOADING_DATA_FAILED = 4;
    public final static int ID_GET_PRINT_OPTION = 5;
    public final static int ID_SET_PRINT_OPTION = 6;
    public final static int ID_PRINT_STATSTICS = 7;
    public final static int ID_RESET_STATSTICS = 8;
    public final static int ID_CLEAR_LOGFILE = 9;
    public final static int ID_GET_LOGFILE = 10;
    public final static int ID_GET_PRINTJOB_INFO = 11;
    public final static int ID_GET_PRINTHUB_INFO = 12;
    public final static int ID_IS_REGESTERED = 13;
    public final static int ID_REGESTER_DEVICE = 14;
    public final static int ID_GET_PRINTER_INFO = 15;
    public final static int ID_PRINT_DIRECTLY = 16;
    public final static int ID_UNLOCK_JOBS = 17;
    public final static int ID_GET_UNLOCK_CODE = 18;
    public final static int ID_UNCLOCK_CODE_UNLOCK_JOB = 19;
    public final static int ID_QUEUED_JOBS_NUM = 20;
    public final static int ID_QUERY_CONTENT = 21;
    public final static int ID_IMPORTCONTENT = 22;
    public final static int ID_ADD_CONTENT = 23;
    public final static int ID_REMOVE_CONTENT = 24;
    public final static int ID_CHANGE_CONTENT_VISBILITY = 25;
    public final static int ID_SETUP_PRINTER = 26;
    public final static int ID_NORITSU_CONFIGURATION = 27;
    public final static int ID_NORITSU_SETUP = 28;
    public final static int ID_GET_PRINTER_STATUS = 29;
    public final static int ID_RESET_REGISTER_CODE = 30;
    public final static int ID_UNREGISTER_DEVICE = 31;
    public final static int ID_GET_CURRENT_REGISTER_CODE = 32;
    public final static int ID_GET_EVENT_LOG = 33;
    public final static int ID_CLEAR_EVENT_LOG = 34;
    public final static int ID_SEPARATOR_SHEET_TEXT = 35;
    public final static int ID_GET_UPLOAD_STATUS = 36;


    public final static String MATTE = "matte";
    public final static String GLOSS = "gloss";

    boolean doRender = true;
    private Hashtable<String, PrintOrder> drafts;
    private List<PrintOrder> delPrint;
    boolean isNoritsuSupport3RWrapper = false;
    int[] amount;
    int[] amount_od;
    
    public PrintOrderWrapper() {
        PRINT_SAFTY_LOCK = false;
        amount = new int[size];
        amount_od = new int[size];
        printStack = new Stack<PrintOrder>();
        drafts = new Hashtable<String, PrintOrder>();    
        delPrint = new ArrayList<PrintOrder>();
        HW = new CarlHandlerThread("print_order_wrapper");
        HW.start();
    }

    public void addOrder(PrintOrder pn) {
        PrintOrder pm = getPrintOrder(pn);
        if (pm != null) {
            pm.setPrintOrder(pn);
        } else {
            pn.setType(getOrderType());
            printStack.add(pn);
        }
    }

    private void addAmount(int size, int amount) {
        switch (size) {
        case -1:
            if (defaultSize == -1) {
                throw new NullPointerException(
                        "L124:defaultSize is undefined in PrintOrdwerWrapper");
            }
            addAmount(defaultSize, amount);
            break;
        case 1:
            this.amount[0] += amount;
            break;
        case 2:
            this.amount[1] += amount;
            break;
        case 3:
            this.amount[2] += amount;
            break;
        case 4:
            this.amount[3] += amount;
            break;
        }
    }

    public String getPrintInfo(Context mContext) {
        if (mContext == null) {
            return null;
        }

        if (JOB_TYPE_COMPOUND == mJobType) {
            return getPrintsSummary(mContext);
        } else {
            amount[0] = 0;
            amount[1] = 0;
            amount[2] = 0;
            amount[3] = 0;
            StringBuilder sb = new StringBuilder();
            int size = -1;
            int amount = -1;
            for (PrintOrder p : printStack) {
                if(p.requestSize != null){
                if (p.requestSize.equals(get4RString())) {
                    addAmount(1,p.getAmount());
                } else if (p.requestSize.equals(get5RString())) {
                    addAmount(2,p.getAmount());
                } else if (p.requestSize.equals(get6RString())) {
                    addAmount(3,p.getAmount());
                } else if (p.requestSize.equals(get3RString())) {
                    addAmount(4,p.getAmount());
                }
                }else{
                    size = p.getSize();
                    amount = p.getAmount();
                addAmount(size, amount);
                }
            }
            if (mContext != null) {
            	sb
                .append(
                        MeasureTypeSetter.getInstance()
                                .sizeMachine(mContext, 3))
                .append(",")
                .append(this.amount[3])
                .append("@")
                .append(
                        MeasureTypeSetter.getInstance()
                                .sizeMachine(mContext, 4))
                .append(",")
                .append(this.amount[0])
                .append("@")
                .append(
                        MeasureTypeSetter.getInstance()
                                .sizeMachine(mContext, 5))
                .append(",")
                .append(this.amount[1])
                .append("@")
                .append(
                        MeasureTypeSetter.getInstance()
                                .sizeMachine(mContext, 6))
                .append(",").append(this.amount[2]);
                }
            return sb.toString();
        }
    }

    public void removeOrder(PrintOrder pn) {
        if (pn != null)
            printStack.remove(pn);
    }

    public void setDefaultSize(int sz) {
        handleCghangeDefaultSizeEvent(sz);
        this.defaultSize = sz;
    }

    public void setDefaultSurface(int surface) {
        this.defalutSurface = surface;
    }
    
    public void setDefaultFillMode(int fillmode) {
        this.defalutFillMode = fillmode;
    }

    private PrintOrder getPrintOrder(PrintOrder pn) {
        int sz = printStack.size();
        for (int i = 0; i < sz; i++) {
            PrintOrder pm = printStack.get(i);
            if (pm.equals(pn)) {
                return pm;
            }
        }

        return null;
    }

    public static PrintOrderWrapper getInstance() {
        if (pw == null) {
            pw = new PrintOrderWrapper();
        }
        return pw;
    }

    public void clear() {
        drafts.clear();
        delPrint.clear();
        jobID = null;
        postUrl = null;
        username="";
        telephone="";
        clearOrders();
    }

    /**
     * clear all orders, reset amounts, return to the beginning
     */
    public void clearOrders() {
        synchronized (CLK) {
            printStack.clear();
        }
        amount[0] = 0;
        amount[1] = 0;
        amount[2] = 0;
        amount[3] = 0;
    }

    /**
     * clear all orders, reset amounts, reset job type return to the beginning
     */
    public void clearJob() {
        this.mJobType = -1;
        AssetsSaver.getInstance().deleTempFiles();
        clearShoppingCart();
    }

    public int getOrdersSize() {
        synchronized (CLK) {
            return printStack.size();
        }
    }

    public PrintOrder getOrderAt(int location) {
        PrintOrder pn = null;
        int sz = getOrdersSize();

        if (location >= 0 && location < sz) {
            synchronized (CLK) {
                pn = printStack.get(location);
            }
        }
        return pn;
    }
    
    
    public PrintOrder getOrderByKey(String key) {
        if (printStack != null && key != null) {          
            for (PrintOrder pn : printStack){
                if (pn != null && pn.path.equals(key)){
                        return pn;
                     }                   
                }          
            }
        return null;
    }

    public void uploadAsset(int i) {
    }

    Object CLK = new Object();
    Stack<PrintOrder> printStack;
    CarlHandlerThread HW;

    private boolean _creatPrintJob(Context con) {
        StringBuilder url = new StringBuilder();
   
        String url_addr = SharedPreferrenceUtil.getString(con, R.string.spsn_pm_ip);
        url.append(url_addr);
        url.append("createjob?");
        url.append(getClientId(con));
        if(mJobType!=-1){
        url.append("&");
        url.append(KEY_JOB_TYPE+"="+mJobType);
        }
        if (mClientType != -1) {
            url.append("&");
            url.append(KEY_CLIENT_TYPE + "=" + mClientType);
        }
        if (mDeviceType != -1) {
            url.append("&");
            url.append(KEY_DEVICE_TYPE + "=" + mDeviceType);
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        Date d = new Date();
        url.append("&timestamp=");
        url.append(sdf.format(d));
        String tmp = getClientApp();
        url.append(makeParams(tmp, 1));
        tmp = getUserNameURL();
        url.append(makeParams(tmp, 1));
        tmp = getUserPhoneURL();
        url.append(makeParams(tmp, 1));
        JsonReader reader = null;
        try {
            URL u = new URL(url.toString());

            Log.e("SENDER", u.toString());

            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) u.openConnection();
                connection.setConnectTimeout(TIME_OUT);
                connection.setRequestMethod("GET");

                int response = connection.getResponseCode();

                if (response == HttpURLConnection.HTTP_OK) {

                    InputStream in = connection.getInputStream();
                    reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
                    reader.beginObject();

                    while (reader.hasNext()) {
                        String name = reader.nextName();
                        if (name.equals(JOBID)) {
                            jobID = reader.nextString();
                        } else if (name.equals(POSTURL)) {
                            postUrl = reader.nextString();
                        } else if (name.equals(KEY_NEEDS_UNLOCK)) {
                            String temp = reader.nextString();
                            if (temp != null && temp.equals("false")) {
                                needsUnlock = false;
                            } else {
                                needsUnlock = true;
                            }
                        }else if (name.equals("selfUnlock")) {
                            String temp = reader.nextString();
                            if (temp != null && temp.equals("false")) {
                                selfUnlock = false;
                            } else {
                                selfUnlock = true;
                            }
                        }
                        else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();

                    if (mPrintProgressListener != null && mPrintProgressListener.cancel == false) {
                        PrintHubCaller.getInstance().setupDisplayingText(con, false, new PrintProgressListener() {
                            
                            @Override
                            public void onQurePrinitOrderFinished(PrintJobInfo[] result, Result state) {
                            }
                            
                            @Override
                            public void onPrinitOrderCreated(String result, int branch) {
                            }
                            
                            @Override
                            public void onFinishedOnePrint(int jonCount, int index, int totalLen, int len) {
                            }
                            
                            @Override
                            public void actionResult(Object job, int action, Result state) {
                            }
                        }, jobID);
                        mPrintProgressListener.onPrinitOrderCreated(jobID, 0);
                    }
                    return true;

                } else {
                    if (mPrintProgressListener != null && mPrintProgressListener.cancel == false) {
                        mPrintProgressListener.onPrinitOrderCreated("connect failure", 1);
                    }
                    return false;

                }

            } catch (IOException e) {
                e.printStackTrace();
                if (mPrintProgressListener != null && mPrintProgressListener.cancel == false) {
                    mPrintProgressListener.onPrinitOrderCreated("An erro has accured when creating a print job!", 1);
                }
                return false;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            if (mPrintProgressListener != null && mPrintProgressListener.cancel == false) {
                mPrintProgressListener.onPrinitOrderCreated("MalformedURLException", 1);
            }
        }
        return false;
    }

    /**
     * prefixes a parameter with '?' when ini is 0, otherwise with '&'
     */
    private String makeParams(String tmp, int ini) {
        String sign = (ini == 0 ? "?" : "&");
        if (tmp == null || tmp == "") {
            return "";
        } else {
            return sign + tmp;
        }
    }

    protected String getClientId(Context con) {
        if (clientID == null) {
            clientID = OpenUDID.getInstance(con).getOpenUDID();
        }
        return "clientId=" + clientID;
    }

    private String getClientApp() {
        return "clientApp=KodakTabletApp";
    }

    private String getJobId() {
        return "jobId=" + jobID;
    }

    public Object PrintSafeCall = new Object();

    @Deprecated
    public void printOrders(final Context con) {
        if (!PRINT_SAFTY_LOCK) {
            PRINT_SAFTY_LOCK = true;
            cancelPreExectur = false;
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    postUrl = null;
                    sendCount = 0;
                    boolean res = _creatPrintJob(con);
                    if (!res) {
                        PRINT_SAFTY_LOCK = false;
                    } else {
                        if (prin == null) {
                            prin = getPrinterInfo(con, true, null);
                            prin.save(con);
                        }
                        if (postUrl != null) {
                            is305 = is305Printter();
                            Result result = disPatchOrders(con);
                            if (result == Result.SUCCESS) {
                                result = finishAssetUpload(con);
                            }
                            if (mPrintProgressListener != null && mPrintProgressListener.cancel == false) {
                                mPrintProgressListener.actionResult(jobID, ID_FINISH_SENDING, result);
                            }
                        } else if (mPrintProgressListener != null && mPrintProgressListener.cancel == false) {
                            mPrintProgressListener.actionResult(jobID, ID_FINISH_SENDING, Result.FAILURE_CREATE_JOB);
                        }
                        PRINT_SAFTY_LOCK = false;
                    }
                }
            };
            HW.post(run);
        }
    }

    public Result finishAssetUpload(Context con) {
        StringBuilder url1 = new StringBuilder();
        String url_addr = SharedPreferrenceUtil.getString(con, R.string.spsn_pm_ip);
        url1.append(url_addr);
        url1.append("finishupload?");
        url1.append(getJobId()+"&");
        String assetIds = getAssetsIds();
        url1.append("assetIds="+assetIds);
        String uri = getClientId(con);
        url1.append(makeParams(uri, 1));
        HttpURLConnection connection = null;
        Result result = null;
        InputStream in = null;
        JsonReader reader = null;
        try {
            URL url = new URL(url1.toString());
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIME_OUT);
            connection.setRequestMethod("GET");

            int response = connection.getResponseCode();

            if (response == HttpURLConnection.HTTP_OK) {
                in = connection.getInputStream();
                String tmp = null;
                reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
                reader.beginObject();
                int queueJobs = -1;
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    if (name.equals(KEY_STATUS)) {
                        tmp = reader.nextString();
                    } else if (name.equals("message")) {
                        reader.nextString();
                    } else if (name.equals("queueJobs")) {
                        queueJobs = reader.nextInt();
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
                reader.close();
                result = KEY_SUCCESS.equals(tmp) ? Result.SUCCESS : Result.FAILURE_UNKNOWN;
                if (mPrintProgressListener != null && mPrintProgressListener.cancel == false) {
                    mPrintProgressListener.actionResult(queueJobs, ID_QUEUED_JOBS_NUM, result);
                }
            } else {
                result = Result.FAILURE_CONECTION;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            result = Result.FAILURE_URL_WRONG;
        } catch (IOException e) {
            e.printStackTrace();
            result = Result.FAILURE_IO_EXCEPTION;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

}

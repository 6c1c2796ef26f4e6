/*
 * Keeps one shared cart of PrintOrder items and drives a print hub through HTTP GET requests whose
 * JSON replies are read with Gson's JsonReader. A send runs in order: _creatPrintJob stores jobID
 * and postUrl from createjob, disPatchOrders renders and uploads each order, checkIfAllUploaded
 * asks getjobinfo what arrived and re-dispatches, and finishAssetUpload closes the upload. Most
 * other methods build one URL from the hub address in shared preferences plus the clientId
 * fragment, and report through PrintProgressListener.actionResult with an action code. Work runs
 * inline when isOnCurrent is true and otherwise through HW.post. PRINT_SAFTY_LOCK and post_cancel
 * let a cancel made mid-send be done by the dispatch loop.
 */
package com.vallenor.mobile.util.lck.api;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.util.Log;

import com.google.gson.stream.JsonReader;
import com.vallenor.mobile.util.R;
import com.vallenor.mobile.util.image.tool.FileImageUtil;
import com.vallenor.mobile.util.images.BaseRect;
import com.vallenor.mobile.util.images.CLJPEGlib;
import com.vallenor.mobile.util.opencv.ImageProcessor;
import com.vallenor.mobile.util.opencv.LayoutInfo;
import com.vallenor.mobile.util.opencv.LayoutLayer;
import com.vallenor.utils.MeasureTypeSetter;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PrintOrderWrapper {

    /**
     * Set while a create or upload sequence owns the job (printOrders, createPrintOrder,
     * sendPictures, reTryUpload). cancelPrintJob reads it under PrintSafeCall. When it is set,
     * cancelPrintJob only raises post_cancel, so disPatchOrders performs the cancel between steps
     * instead of state being cleared mid-upload.
     */
    boolean PRINT_SAFTY_LOCK;
    /**
     * Stop flag for rendering: pre_processing returns at once and the preExectur loop breaks when
     * it is true. printOrders, preExectur and sendPictures reset it to false when they begin, so a
     * cancel raised before one of them starts is discarded.
     */
    boolean cancelPreExectur;
    /**
     * Default listener for job-level callbacks; methods taking a listener argument fall back to it
     * through getMPrintProgressListener when that argument is null. Most callback sites skip the
     * call when the listener's cancel field is true.
     */
    PrintProgressListener mPrintProgressListener;
    /**
     * static instance of this
     */
    static PrintOrderWrapper pw;
    /**
     * Job id returned by createjob. It goes into the job-scoped URLs (upload, finishupload,
     * confirmjob, getjobinfo) and into upload file names. clear() sets it back to null, which is
     * why my_handle_cancle copies it before clearing.
     */
    String jobID = null;
    /**
     * Deferred cancel request, raised by cancelPrintJob while PRINT_SAFTY_LOCK is set;
     * disPatchOrders tests and resets it under PrintSafeCall both before and after its upload
     * loop.
     */
    public boolean post_cancel = false;
    /**
     * Upload endpoint returned by createjob. printOrders and createPrintOrder null it before
     * creating a job, so a null value afterwards means no job is ready for upload.
     */
    String postUrl = null;
    /**
     * Device id cached by getClientId on first use; later calls reuse it without asking OpenUDID
     * again.
     */
    String clientID = null;
    /**
     * Cached result of is305Printter(), refreshed by printOrders and preExectur before rendering.
     * pre_processing reads this field rather than running the model check again.
     */
    boolean is305 = false;
    /**
     * Length of amount and amount_od: one bucket per size code 1 to 4 (4x6, 5x7, 6x8, 3.5x5),
     * stored at index code - 1.
     */
    int size = 4;
    boolean ifJobCanceled = false;
    /**
     * Index in printStack of the order being uploaded. It is -1 before any upload, which
     * getOrderAt turns into null, so setPrintProgressListener then has no order to update.
     */
    int currentUploading = -1;
    /**
     * Side cart, filled by saveOrders and addOrderToCart and moved back by restoreOrders. It is
     * created lazily and stays null until one of the filling methods creates it.
     */
    Stack<PrintOrder> printStackTempStore;
    /**
     * Cached printer description, taken from getprinterinfo or restored from storage. Its model
     * and size table drive is305Printter, isNoritsuConnected and the resolution lookups; a null
     * value makes those fall back to built-in defaults.
     */
    PrinterInfo prin;
    /**
     * Hub description stored by getPrintHubInfo's response handler. It is set to null when the hub
     * answers with status fail or with no status, and printOrdersDirectly fetches it only while it
     * is null.
     */
    PrintHubInfo print_hub_info;
    private boolean selfUnlock;

    final int MAX_RESEND = 3;
    /**
     * Counts dispatch passes: disPatchOrders increments it, and checkIfAllUploaded re-dispatches
     * only while it is at most the literal 3, the same value as MAX_RESEND. printOrders,
     * createPrintOrder, printOrdersDirectly and reTryUpload reset it to 0 before the first pass.
     */
    int sendCount = 0;

    /**
     * Current job type, one of the JOB_TYPE_* values or JOB_NOT_COUNT. -1 means unset: createjob
     * then omits jobType and getOrderType returns -1.
     */
    public int mJobType = -1;
    /**
     * -1 leaves clientType out of the createjob URL; mDeviceType below works the same way for
     * deviceType.
     */
    private int mClientType = -1;
    private int mDeviceType = -1;
    /**
     * Size code used for orders whose own size is -1. addAmount redirects code -1 here, and
     * setDefaultSize moves those orders' copies between buckets when it changes. The value is also
     * passed to every upload.
     */
    private int defaultSize = 1;
    /**
     * Surface and fill-mode defaults handed to each PrintOrder.upLoad call in disPatchOrders;
     * their codes are interpreted by PrintOrder.
     */
    private int defalutSurface = 2;

    private int defalutFillMode = 1;

    private String username;
    private String telephone;

    /**
     * Connect timeout in milliseconds for createjob and finishupload; the other requests use the
     * literal 30000 or 30 * 1000, the same value.
     */
    final int TIME_OUT = 30000;

    /**
     * Job type that printOrdersDirectly sends when the hub passes its version check; getOrderType
     * maps it to -1.
     */
    public final static int JOB_NOT_COUNT = 99;

    /**
     * Job types double as order types: addOrder stamps each new order with getOrderType(), which
     * returns the values 0 to 4 unchanged.
     */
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
    /**
     * Values for mClientType and mDeviceType, sent as clientType and deviceType in createjob
     * whenever they are not -1.
     */
    public final static int CLIENT_TYPE_STORE = 0;
    public final static int CLIENT_TYPE_CUST = 1;

    public final static int DEVICE_TYPE_CUST = 0;
    public final static int DEVICE_TYPE_IPH = 1;
    public final static int DEVICE_TYPE_IPAD = 2;
    public final static int DEVICE_TYPE_ANDPH = 3;
    public final static int DEVCIE_TYPE_ANDTAB = 4;

    /**
     * JSON field names and status words used in hub replies; several parsers compare against the
     * same words as literals instead of these constants.
     */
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
    
    
    /**
     * Action codes passed as the second argument of actionResult, so one listener can tell replies
     * apart. Many call sites pass the matching literal instead, e.g. 11 for ID_GET_PRINTJOB_INFO
     * and 16 for ID_PRINT_DIRECTLY.
     */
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


    /**
     * paperType words. setPrintOption writes them as literals, and getPrintOption treats any
     * paperType other than matte as gloss.
     */
    public final static String MATTE = "matte";
    public final static String GLOSS = "gloss";

    /**
     * When false, disPatchOrders skips pre_processing and uploads each order's original path.
     */
    boolean doRender = true;
    /**
     * drafts and delPrint are only exposed through their getters and setters here, and are emptied
     * by clear().
     */
    private Hashtable<String, PrintOrder> drafts;
    private List<PrintOrder> delPrint;
    /**
     * Stored by saveNoritsuSupport3RWrapper and combined with the job type or the order type by
     * the isNoritsuSupport3RWrapper overloads.
     */
    boolean isNoritsuSupport3RWrapper = false;
    /**
     * amount holds per-size print counts (sum of copies) and amount_od per-size order counts, both
     * indexed by size code - 1. getPrintInfo and makeCounts recompute them, and
     * handleCghangeDefaultSizeEvent adjusts them in place.
     */
    int[] amount;
    int[] amount_od;
    
    /**
     * Allocates the counters and collections and starts HW, which the run-or-post methods hand
     * their runnables to. getInstance() creates the shared instance through this constructor.
     */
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

    /**
     * Upserts an order. When printStack already holds an order equal to pn under
     * PrintOrder.equals, that stored object takes pn's data through setPrintOrder and pn itself is
     * not added. Otherwise pn gets the current job's order type and is appended.
     */
    public void addOrder(PrintOrder pn) {
        PrintOrder pm = getPrintOrder(pn);
        if (pm != null) {
            pm.setPrintOrder(pn);
        } else {
            pn.setType(getOrderType());
            printStack.add(pn);
        }
    }

    /**
     * Adds amount copies to the bucket for a size code: 1 to 4 go to amount[0] to amount[3], -1 is
     * redirected to defaultSize, and any other code is ignored. Example: with defaultSize 3,
     * addAmount(-1, 2) becomes addAmount(3, 2) and adds 2 to amount[2]. A negative amount
     * subtracts.
     */
    private void addAmount(int size, int amount) {
        switch (size) {
        case -1:
            // Guards the redirect: with defaultSize -1, the recursive call would redirect to
            // itself without end.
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

    /**
     * Returns a per-size summary string, or null when there is no context. Compound jobs delegate
     * to getPrintsSummary. Otherwise the buckets are rebuilt from printStack: a non-null
     * requestSize is matched by name and takes precedence over the numeric size, and a requestSize
     * matching none of the four names is not counted.
     */
    public String getPrintInfo(Context mContext) {
        if (mContext == null) {
            return null;
        }

        if (JOB_TYPE_COMPOUND == mJobType) {
            return getPrintsSummary(mContext);
        } else {
            // The buckets are zeroed first so that repeated calls do not accumulate.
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
            	// Pairs are emitted in the order 3.5x5, 4x6, 5x7, 6x8 as label,count joined by @,
            	// with labels from MeasureTypeSetter. Example: two orders counted as 4x6 with 2
            	// copies each, plus one 5x7 order with 1 copy, give <3.5x5 label>,0@<4x6
            	// label>,4@<5x7 label>,1@<6x8 label>,0.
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

    /**
     * Removes by PrintOrder.equals. Unlike clearOrders, this does not lock CLK and leaves the
     * amount buckets unchanged.
     */
    public void removeOrder(PrintOrder pn) {
        if (pn != null)
            printStack.remove(pn);
    }

    /**
     * The bucket shift must run before the field changes, because it subtracts the copies from the
     * old defaultSize bucket before adding them to the new one.
     */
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

    /**
     * Linear search that returns the stored instance equal to pn, or null; addOrder relies on it
     * so that an equal order is not stored twice.
     */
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

    /**
     * Returns the process-wide instance, creating it on the first call; parseToPrintType also
     * reaches the size strings through it.
     */
    public static PrintOrderWrapper getInstance() {
        if (pw == null) {
            pw = new PrintOrderWrapper();
        }
        return pw;
    }

    /**
     * Resets job state for a new job: drafts, the deleted list, jobID, postUrl and the owner
     * fields, then the orders and buckets. The owner fields become empty strings, which
     * getUserNameURL and getUserPhoneURL turn into null, so createjob omits them.
     */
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
        // Only the stack itself is cleared under CLK; the buckets are reset afterwards, outside
        // the lock.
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
        // Besides resetting the job type, asks AssetsSaver to delete its temporary files and
        // empties the side cart; printStack itself is left as it is.
        this.mJobType = -1;
        AssetsSaver.getInstance().deleTempFiles();
        clearShoppingCart();
    }

    /**
     * Reads the size under CLK, so it pairs with getOrderAt in index loops.
     */
    public int getOrdersSize() {
        synchronized (CLK) {
            return printStack.size();
        }
    }

    /**
     * Returns null instead of throwing for an index outside 0 to size - 1, including the -1 of
     * currentUploading.
     */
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
    
    
    /**
     * Returns the first order whose path equals key; a null key or no match returns null.
     */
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

    /**
     * Lock for printStack in clearOrders, getOrdersSize and getOrderAt; the other accessors read
     * the stack without it.
     */
    Object CLK = new Object();
    Stack<PrintOrder> printStack;
    CarlHandlerThread HW;

    /**
     * Creates a job on the hub, stores the reply, and returns true only for HTTP 200. The URL is
     * createjob?clientId=… followed by jobType, clientType and deviceType (each only when not -1),
     * timestamp=yyyyMMddHHmmss, clientApp, ownerName and ownerPhone. The listener hears
     * onPrinitOrderCreated with branch 0 and the job id on success, or with branch 1 and a message
     * on any failure.
     */
    private boolean _creatPrintJob(Context con) {
        StringBuilder url = new StringBuilder();
   
        // The stored hub address is joined directly to the endpoint name, so it has to carry its
        // own trailing separator; the other hub requests here build their URLs the same way.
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
        // SimpleDateFormat here uses the device's default locale and time zone.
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
                        // Only these four fields are read. Any other field, whatever its type, is
                        // consumed by skipValue so that the object can be closed.
                        if (name.equals(JOBID)) {
                            jobID = reader.nextString();
                        } else if (name.equals(POSTURL)) {
                            postUrl = reader.nextString();
                        } else if (name.equals(KEY_NEEDS_UNLOCK)) {
                            // For both needUnlock and selfUnlock, any value other than the exact
                            // string false counts as true. If a field is absent, its flag keeps
                            // its value from the previous job.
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

                    // Runs only when a listener is present and not cancelled: setupDisplayingText
                    // is called with a listener whose callbacks do nothing, and then the caller
                    // hears the new job id with branch 0. Without a listener, true is still
                    // returned but setupDisplayingText is skipped.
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
                // The connection is released and the reader closed on every exit path, including
                // the early returns above.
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
        // Example: makeParams("clientId=x", 1) gives &clientId=x, and makeParams("clientId=x", 0)
        // gives ?clientId=x, the form queryjobs needs because its URL has no ? yet. A null
        // fragment yields an empty string, so absent owner fields simply drop out.
        String sign = (ini == 0 ? "?" : "&");
        if (tmp == null || tmp == "") {
            return "";
        } else {
            return sign + tmp;
        }
    }

    /**
     * Returns the clientId=<id> fragment carried by the hub URLs. The id comes from OpenUDID once
     * and is then cached in clientID.
     */
    protected String getClientId(Context con) {
        if (clientID == null) {
            clientID = OpenUDID.getInstance(con).getOpenUDID();
        }
        return "clientId=" + clientID;
    }

    /**
     * Fixed clientApp parameter, appended only to createjob.
     */
    private String getClientApp() {
        return "clientApp=KodakTabletApp";
    }

    /**
     * Fragment for finishupload; through string concatenation, a null jobID becomes the text
     * jobId=null.
     */
    private String getJobId() {
        return "jobId=" + jobID;
    }

    /**
     * Lock that pairs the PRINT_SAFTY_LOCK test in cancelPrintJob with the post_cancel checks in
     * disPatchOrders, so each cancel request is either deferred or handled at once in a single
     * step.
     */
    public Object PrintSafeCall = new Object();

    /**
     * Runs a full send in one posted runnable: create the job, fetch and save printer info if none
     * is cached, refresh is305, dispatch, close with finishupload, then report ID_FINISH_SENDING.
     * A second call while PRINT_SAFTY_LOCK is set does nothing. If createjob fails, only
     * onPrinitOrderCreated reports it and no ID_FINISH_SENDING follows.
     */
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
                        // The lock is released on both branches so that later sends are not
                        // ignored forever.
                        PRINT_SAFTY_LOCK = false;
                    } else {
                        if (prin == null) {
                            prin = getPrinterInfo(con, true, null);
                            if (prin != null) prin.save(con);
                        }
                        if (postUrl != null) {
                            // is305 must be fresh before disPatchOrders, because pre_processing
                            // chooses the target resolution from it.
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

    /**
     * Tells the hub that uploading is over, listing assetIds 0 to n-1 for the current order count.
     * It returns SUCCESS only for HTTP 200 with status success. Any other status gives
     * FAILURE_UNKNOWN, another HTTP code gives FAILURE_CONECTION, and URL or IO failures give
     * their own results. On 200 the listener also receives the hub's queueJobs count (-1 when
     * absent) under ID_QUEUED_JOBS_NUM.
     */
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
                // A missing status leaves tmp null, which also maps to FAILURE_UNKNOWN.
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

	/**
	 * Asset ids are the positions in printStack, matching the assetId each order gets in
	 * disPatchOrders. Example: three orders give 0,1,2. No orders give an empty string, because
	 * the trailing comma is only cut when something was appended.
	 */
	private String getAssetsIds(){
		int sz = getOrdersSize();
		StringBuilder sb = new StringBuilder();
		for(int i=0;i<sz;i++){
			sb.append(i);
			sb.append(",");
		}
		String  s="";

		if(sz!=0){
			sb.setLength(sb.length()-1);
			s = sb.toString();
		}
		return s;
	}

	/**
	 * Confirms each job id, either inline one after another or by posting one runnable per id; a
	 * null array does nothing. Each result arrives as action 2 through getRunnableConfiormPrints.
	 */
	public void conformPrintJobs(String[] ids, boolean isOncurrent,Context con,PrintProgressListener ls){
		if(ids!=null){

		if(isOncurrent){
			for(String _s : ids){
				Runnable ru = getRunnableConfiormPrints(_s,con,ls);
				ru.run();
			}
		}else{
			for(String _s : ids){
				Runnable ru = getRunnableConfiormPrints(_s,con,ls);
				HW.post(ru);
			}

		}

		}

	}
	/**
	 * Confirms the current job with the instance listener.
	 */
	public void confirmPrintJob(final boolean isOncurrent, final Context con) {
		confirmPrintJob(jobID, isOncurrent, con, mPrintProgressListener);
	}

	/**
	 * Runs mConfirmPrintJob inline or through HW.post and reports the result as action 2
	 * (ID_CONFIRM_PRINT_JOB). This path only checks that ls is non-null, not its cancel flag.
	 */
	public void confirmPrintJob(final String jobID, final boolean isOncurrent, final Context con, final PrintProgressListener ls) { 

		final Runnable run = new Runnable() {
			@Override
			public void run() {
				Result rs = mConfirmPrintJob(jobID, con);
				if (ls != null)
					ls.actionResult(jobID, 2, rs);

			}
		};

		if(isOncurrent){
			run.run();

		}
		else{
			HW.post(run);
		}

	}


	/**
	 * Sends confirmjob for jobID and maps the reply. Status success gives SUCCESS and any other
	 * status FAILURE_FEEDBACK. A bad URL, an HTTP code other than 200, an IO failure or a reply
	 * without status all give FAILURE_CONECTION.
	 */
	private Result mConfirmPrintJob(String jobID,Context con){
		StringBuilder sb = new StringBuilder();
		String ip = SharedPreferrenceUtil.getString(con, R.string.spsn_pm_ip);
		sb.append(ip);
		sb.append("confirmjob?");
		sb.append("jobId="+jobID);
		sb.append(makeParams(getClientId(con),1));

		URL ur;

		try {
			ur = new URL(sb.toString());
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return Result.FAILURE_CONECTION;
		}
		HttpURLConnection huc = null;
		InputStream in=null;
		try {

			huc = (HttpURLConnection) ur.openConnection();
			huc.setConnectTimeout(30 * 1000);
			huc.setRequestMethod("GET");

			if (huc.getResponseCode() != 200) {
				return Result.FAILURE_CONECTION;
			}
			in = huc.getInputStream();
			JsonReader reader = new JsonReader(new InputStreamReader(in,
					"UTF-8"));

			reader.beginObject();


			while (reader.hasNext()) {
				String q_name = reader.nextName();


				// The method returns as soon as status is read, so fields that follow it are never
				// parsed.
				if (q_name.equals("status")) {
					String  state = reader.nextString();
					if(state!=null&&state.equals("success")){
						reader.close();
						return Result.SUCCESS;
					}else{
						reader.close();
						return Result.FAILURE_FEEDBACK;
					}


				}else{
					reader.skipValue();
				}

			}
			reader.endObject();
			reader.close();

		} catch (IOException e) {

			e.printStackTrace();

		} finally {
			if (huc != null)
				huc.disconnect();
		}

		return Result.FAILURE_CONECTION;

	}
	/**
	 * Besides storing the listener, hands it to the order currently uploading, so an upload
	 * already under way reports to the new listener. With currentUploading -1 there is no such
	 * order.
	 */
	public void setPrintProgressListener(PrintProgressListener listener) {
		mPrintProgressListener = listener;
		PrintOrder po = getOrderAt(currentUploading);
		if(po!=null){
			po.mPrintProgressListener = this.mPrintProgressListener;
		}

	}

	/**
	 * Maps the first entry of the printer's supported sizes to a size code; with prin null,
	 * getPrinterInfo restores it from storage first. When that array was filled from
	 * getprinterinfo, its order comes from getMapArray's HashMap keys.
	 */
	public int getDefaultSize(Context con) {
		int i = parseToPrintType(getPrinterInfo(con).getSurportSize()[0]);
		return i;
	}

	/**
	 * Maps a size name to a size code: 5x7 gives 2, 6x8 gives 3, 3.5x5 gives 4, and everything
	 * else (4x6, null or an unknown name) gives 1.
	 */
	public int parseToPrintType(String s) {
		int i = 1;
		if (s != null) {
			if (s.equals(getInstance().get5RString())) {
				i = 2;
			} else if (s.equals(getInstance().get6RString())) {
				i = 3;
			} else if (s.equals(getInstance().get3RString())) {
				i = 4;
			}
		}

		return i;
	}

	public int getDefaultSurface() {
		return defalutSurface;
	}

	public int getDefaultFillMode() {
		return defalutFillMode;
	}

	public Hashtable<String,PrintOrder> getDrafts() {
		return drafts;
	}

	public void setDrafts(Hashtable<String,PrintOrder> drafts) {
		this.drafts = drafts;
	}

	/**
	 * True when an order whose path equals the given path, compared with String.equals, is in
	 * printStack.
	 */
	public boolean contains(String path) {
		boolean isContains=false;
		Iterator<PrintOrder> it = printStack.iterator();
		PrintOrder po;
		while(it.hasNext()){
			po = it.next();
			if(po!=null&&po.path.equals(path)){
				isContains = true;
				break;
			}
		}

		return isContains;
	}

	public List<PrintOrder> getDelPrint() {
		return delPrint;
	}

	public void setDelPrint(List<PrintOrder> delPrint) {
		this.delPrint = delPrint;
	}



	/**
	 * Moves the copies of orders that follow the default size from the old default bucket to the
	 * new one. Example: defaultSize 1, two such orders with 3 and 2 copies, new default 2:
	 * amount[0] drops by 5 and amount[1] rises by 5.
	 */
	private void handleCghangeDefaultSizeEvent(int newDefaultSize){
		int sz = getOrdersSize();
		PrintOrder pm;
		int count = 0;
		for(int i = 0;i<sz;i++){
			pm = getOrderAt(i);
			// orders of type -1 follow the default size
			if(pm!=null&&pm.typeSize==-1){
				count+=pm.amount;
			}
		}
		addAmount(defaultSize, -count);
		addAmount(newDefaultSize, count);
	}

	/**
	 * Renders and uploads each order not yet sent or cancelled, then verifies with
	 * checkIfAllUploaded, which may call this method again. Returns FAILURE_UPLOADING_CANCELED
	 * when checkUploadStatus refuses or a deferred cancel is found, and otherwise the result of
	 * the check. Each call raises sendCount, which bounds that recursion.
	 */
	private Result disPatchOrders(Context con) {
		Result result;

		if(!PrintHubCaller.getInstance().checkUploadStatus(con, true,jobID)){
			return Result.FAILURE_UPLOADING_CANCELED;
		}
		// A cancel requested during the send is carried out here: the flag is reset,
		// my_handle_cancle clears local state and sends canceljob, and the upload stops.
		synchronized (PrintSafeCall) {
			if (post_cancel) {
				post_cancel = false;
				my_handle_cancle(con, true);
				return Result.FAILURE_UPLOADING_CANCELED;
			}
		}
		sendCount++;
		// The order count is read once, so orders added during the loop wait for a later pass.
		int sz = this.getOrdersSize();

		for (int i = 0; i < sz; i++) {

			PrintOrder printOrder = this.getOrderAt(i);

			if (printOrder != null) {
				// sent comes from the previous checkIfAllUploaded pass, so a re-dispatch only
				// resends missing assets. cancelPrintJob sets isCanceled on all orders.
				if(printOrder.sent||printOrder.isCanceled){
					continue;
				}
				if(doRender){
					pre_processing(con, printOrder);
					Log.e("PRINTORDER wRAPPER", "RETURNED FORM NATIVE");
					// give the collector a moment after native processing
					Object OBK = new Object();
					synchronized (OBK) {
						try {
							System.gc();
							OBK.wait(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

				}else{
					// Without rendering, the original file is uploaded.
					printOrder.proxecuetedPath = printOrder.path;
				}
				currentUploading = i;

				// Upload URL: postUrl?jobId=J&clientId=C&assetId=i&fileName=J_i plus the file
				// extension. Example: jobID J7, index 2 and rendered path /t/x.jpg give
				// …&assetId=2&fileName=J7_2.jpg. A path without a dot gets no extension.
				StringBuilder sb = new StringBuilder();
				sb.append(postUrl);
				sb.append("?");
				sb.append("jobId=" + jobID);
				String s = getClientId(con);
				sb.append(makeParams(s, 1));
				sb.append("&");
				sb.append("assetId=" + i );
				sb.append("&");
				sb.append("fileName=" + jobID + "_" + i );
				String path = printOrder.path;
				// The rendered file wins over the original when proxecuetedPath is set; a failed
				// render does not clear an output left by an earlier pass.
				if(printOrder.proxecuetedPath!=null&&!printOrder.proxecuetedPath.isEmpty()){

					path = printOrder.proxecuetedPath;
				}
				int la = path.lastIndexOf(".");

				if (la != -1) {
					sb.append(path.substring(la));
				}
				printOrder.mPrintProgressListener = this.mPrintProgressListener;
				// A failed upload is reported with action 4 (ID_UPLOADING_DATA_FAILED) but does
				// not stop the loop; the later check decides whether to resend.
				Result bm = printOrder.upLoad(sb.toString(), i, sz, defaultSize,defalutSurface,defalutFillMode);
				if (this.mPrintProgressListener != null&&!this.mPrintProgressListener.cancel && bm != Result.SUCCESS) {
					mPrintProgressListener.actionResult(printOrder.path, 4, bm);
				}

			}
		}


		// Checked again after the loop, so a cancel that arrived during the uploads is carried out
		// before verification.
		synchronized(PrintSafeCall){
			if(post_cancel){
				post_cancel  = false;
				my_handle_cancle(con, true);
				return Result.FAILURE_UPLOADING_CANCELED;
			}
		}

		result = checkIfAllUploaded(con,mPrintProgressListener);

		Log.e("PRINT ORDER WRAPPER:", "END DISPATCH ORDER...");

		return result;

	}

	/**
	 * Lists the client's jobs through queryjobs?clientId=…, built with makeParams(s, 0) because
	 * the URL has no ? yet. Each element of jobIds becomes a PrintJobInfo whose default index is
	 * its arrival position, and an empty unlockCode is stored as null. Status success delivers the
	 * array (null if jobIds was absent) with SUCCESS; any other status gives FAILURE_FEEDBACK.
	 */
	public void qurePrintMateState(boolean isOnCurrent,final Context con,final PrintProgressListener ls){

		Runnable ru = new Runnable() {

			@Override
			public void run() {
				StringBuilder sb = new StringBuilder();
				String ip = SharedPreferrenceUtil.getString(con, R.string.spsn_pm_ip);
				sb.append(ip);
				sb.append("queryjobs");
				String s = getClientId(con);
				sb.append(makeParams(s, 0));
				URL ur = null;

				try {
					ur = new URL(sb.toString());
				} catch (MalformedURLException e) {
					e.printStackTrace();
					if(ls!=null&&!ls.cancel){
						ls.onQurePrinitOrderFinished(null, Result.FAILURE_URL_WRONG);
					}
					return;
				}

				HttpURLConnection huc = null;
				InputStream in=null;
				JsonReader reader = null;
				try {

					huc = (HttpURLConnection) ur.openConnection();
					huc.setConnectTimeout(30 * 1000);
					huc.setRequestMethod("GET");

					if (huc.getResponseCode() == 200) {
						boolean isFail;
						String sts=null;
						PrintJobInfo[]pos=null;
						in = huc.getInputStream();
						reader = new JsonReader(new InputStreamReader(in,
								"UTF-8"));

						reader.beginObject();

						while (reader.hasNext()) {
							String q_name = reader.nextName();


							if (q_name.equals("status")) {
								sts = reader.nextString();


							} else if(q_name.equals("jobIds")) {

								reader.beginArray();
								PrintJobInfo tmp;
								LinkedList<PrintJobInfo>list= new LinkedList<PrintJobInfo>();
								int c = 0;
								while (reader.hasNext()) {
									tmp = new PrintJobInfo();
									tmp.setDefaultIndex(c++);
									reader.beginObject();
									while (reader.hasNext()) {
										String cn = reader.nextName();

										if (cn.equals("jobId")) {
											tmp.jobId = reader.nextString();
										} else if (cn.equals("status")) {
											tmp.status = reader.nextString();

										} else if (cn.equals("ownerName")) {
											tmp.userName= reader.nextString();
										}else if(cn.equals("ownerPhone")){
											tmp.telNum = reader.nextString();
										}else if(cn.equals("needUnlock")){
											tmp.needUnlock = parseBoolean(reader.nextString());
										}

										else if(cn.equals("unlockCode")){
											tmp.unlockCode = reader.nextString();
										}else {
											reader.skipValue();
										}

									}
									if("".equals(tmp.unlockCode)){
										tmp.unlockCode = null;
									}
									reader.endObject();
									list.add(tmp);

								}
								reader.endArray();
								// The list is copied into an array in arrival order.
								c = 0;
								int  sz = list.size();
								pos = new PrintJobInfo[sz];
								for(PrintJobInfo asl:list){
									pos[c++] = asl;
								}


							}else{
								reader.skipValue();
							}

						}
						reader.endObject();
						reader.close();

						isFail = (!"success".equals(sts))?true:false;
						if(isFail){
							if(ls!=null&&!ls.cancel){
								ls.onQurePrinitOrderFinished(null, Result.FAILURE_FEEDBACK);
							}
							return;
						}else{
							if(ls!=null&&!ls.cancel){
								ls.onQurePrinitOrderFinished(pos, Result.SUCCESS);
							}
						}


					}else{
						if(ls!=null&&!ls.cancel){
							ls.onQurePrinitOrderFinished(null, Result.FAILURE_CONECTION);
						}
					}


				} catch (IOException e) {
					e.printStackTrace();
					if(ls!=null&&!ls.cancel){
						ls.onQurePrinitOrderFinished(null, Result.FAILURE_IO_EXCEPTION);
					}

				} finally {
					if (huc != null)
						huc.disconnect();
				}

			}
		};

		if(isOnCurrent){
			ru.run();
		}
		else{
			HW.post(ru);
		}

	}

	/**
	 * Fills jbi in place from getjobinfo and reports it as action 11 (ID_GET_PRINTJOB_INFO).
	 * Assets are parsed into PrintOrder objects and added by their position in the reply, not by
	 * their id field. An empty unlockCode becomes null. Any 200 reply delivers jbi, with SUCCESS
	 * or FAILURE_FEEDBACK depending on status; other failures deliver null.
	 */
	public void querePrintJobInfo(final Context con,boolean isOnCurrent,final PrintJobInfo jbi,final PrintProgressListener ls){

		Runnable ru = new Runnable() {

			@Override
			public void run() {
				StringBuilder sb = new StringBuilder();
				String ip = SharedPreferrenceUtil.getString(con, R.string.spsn_pm_ip);
				sb.append(ip);
				sb.append("getjobinfo");
				sb.append("?jobId=" + jbi.jobId);
				String s = getClientId(con);
				sb.append(makeParams(s, 1));
				URL ur = null;

				try {
					ur = new URL(sb.toString());
				} catch (MalformedURLException e) {
					e.printStackTrace();
					if(ls!=null&&!ls.cancel){
						ls.actionResult(null, 11, Result.FAILURE_URL_WRONG);
					}

					return;

				}

				HttpURLConnection huc = null;
				InputStream in = null;
				JsonReader reader = null;
				try {

					huc = (HttpURLConnection) ur.openConnection();
					huc.setConnectTimeout(30 * 1000);
					huc.setRequestMethod("GET");

					if (huc.getResponseCode() == 200) {
						boolean isFail;
						in = huc.getInputStream();
						String sts=null;
						reader = new JsonReader(new InputStreamReader(in,
								"UTF-8"));

						reader.beginObject();

						while (reader.hasNext()) {
							String q_name = reader.nextName();

							if (q_name.equals("status")) {
								sts = reader.nextString();


							}else if (q_name.equals("jobType")) {
							    jbi.jobType	=	reader.nextInt();

							}
							else if (q_name.equals("needUnlock")) {
								jbi.needUnlock = parseBoolean(reader.nextString());

							}
							else if (q_name.equals("ownerName")) {
								jbi.userName = reader.nextString();

							}

							else if (q_name.equals("ownerPhone")) {
								jbi.telNum = reader.nextString();

							}
							else if (q_name.equals("unlockCode")) {
								jbi.unlockCode = reader.nextString();

							} else if(q_name.equals("assets")) {

								PrintOrder tmp;
								LinkedList<PrintOrder>list= new LinkedList<PrintOrder>();
								int c = 0;
								reader.beginArray();
								while (reader.hasNext()) {
									reader.beginObject();
									tmp = new PrintOrder();
									while (reader.hasNext()) {
										String cn = reader.nextName();

										if (cn.equals("id")) {

											tmp.assetId = reader.nextLong();
										} else if (cn.equals("copies")) {
											tmp.amount = reader.nextInt();

										} else if (cn.equals("size")) {
											tmp.setSize(reader.nextString());
										} else if (cn.equals("fitMode")) {
											tmp.setFillMode(reader.nextString());
										}else if(cn.equals("paperType")){
											tmp.setSurface(reader.nextString());
										}else if(cn.equals("status")){
											tmp.setStatus(reader.nextString());
										}else {
											reader.skipValue();
										}

									}
									reader.endObject();
									list.add(tmp);

								}
								reader.endArray();
								c = 0;
								int  sz = list.size();
								// checkIfAllUploaded pre-sizes the slots to the local order count,
								// so this sizing applies only to callers that pass a fresh
								// PrintJobInfo.
								if(jbi.getAssetsNumver()==0){
									jbi.setAssetsIds(sz);
								}
								for(PrintOrder asl:list){
									jbi.addAssets(c++, asl);
								}


							}else if(q_name.equals("timestamp")){
								jbi.setTimestamp(reader.nextString());
							}

							else {
								reader.skipValue();
							}

						}
						reader.endObject();
						if("".equals(jbi.unlockCode)){
							jbi.unlockCode = null;
						}

						isFail = (!"success".equals(sts))?true:false;

						if(isFail){
							if(ls!=null&&!ls.cancel){
								ls.actionResult(jbi,11 ,Result.FAILURE_FEEDBACK);
							}

						}else{
							if(ls!=null&&!ls.cancel){
								ls.actionResult(jbi, 11,Result.SUCCESS);
							}
						}

					}else{
						if(ls!=null&&!ls.cancel){
							ls.actionResult(null, 11,Result.FAILURE_CONECTION);
						}
					}

				} catch (IOException e) {
					e.printStackTrace();
					if(ls!=null&&!ls.cancel){
						ls.actionResult(null, 11,Result.FAILURE_IO_EXCEPTION);
					}


				} finally {
					if (huc != null)
						huc.disconnect();
					if(reader!=null){
						try {
							reader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

			}
		};

		if(isOnCurrent){
			ru.run();
		}
		else{
			HW.post(ru);
		}

	}

	 /**
	  * Target pixel size for the printer family whose model contains 305. A null size name falls
	  * back to 1864x1218; otherwise getPrinterSupportResolution decides.
	  */
	 private Point parse305(String RATE_TYPE) {

			Point p;
			if(RATE_TYPE==null){
				p = new Point(1864, 1218);
			}
			else{
				p = getPrinterSupportResolution(RATE_TYPE);
			}

			return p;
		}

	/**
	 * Same as parse305, for the family matched by isNoritsuConnected; the context argument is not
	 * read.
	 */
	private Point parseNoritsu(String RATE_TYPE, Context con) {
		Point p;
		if (RATE_TYPE == null) {
			p = new Point(1864, 1218);
		} else {
			p = getPrinterSupportResolution(RATE_TYPE);
		}

		return p;
	}

	/**
	 * Common family; a null size name falls back to 1800x1200.
	 */
	private Point parseSizeComm(String RATE_TYPE, Context con) {
		Point p;
		if (RATE_TYPE == null) {
			p = new Point(1800, 1200);
		} else {
			p = getPrinterSupportResolution(RATE_TYPE);
		}
		return p;
	}

	/**
	 * Asks the printer info (restored from storage when prin is null) for the resolution of size,
	 * and substitutes the given defaults when none is listed.
	 */
	private Point getPreferedSize(Context con, String size, int defaultWidth,
			int defaultHeight) {

		Point p = getPrinterInfo(con).getSupportedResolution(size);
		if (p == null) {
			p = new Point(defaultWidth, defaultHeight);
		}

		return p;
	}


	/**
	 * Chooses the target resolution by printer family: the 305 check wins over isNoritsuConnected,
	 * and otherwise the common table is used. The three helpers differ only in the fallback for a
	 * null size.
	 */
	public Point parseSize(String RATE_TYPE) {
		if(is305Printter()){
		     return parse305( RATE_TYPE);
		}
		return isNoritsuConnected() ? parseNoritsu( RATE_TYPE,null)
				: parseSizeComm(RATE_TYPE, null);
	}

	/**
	 * True when prin's model contains 305. The regex accepts 305 not surrounded by digits, and the
	 * contains check accepts any occurrence, so a model such as X13050 also counts. Without
	 * printer info or a model, the answer is false.
	 */
	public boolean is305Printter(){
		boolean is305 = false;
	    if(prin!=null&&prin.model!=null){
	    	Pattern p = Pattern.compile("305\\D|\\D305\\D|\\D305$");
	        Matcher ma = p.matcher(prin.model);
	        if(ma.find()||prin.model.contains("305")){
	        	is305 = true;
	        }
	    }
		return is305;
	}

	/**
	 * Maps pixel dimensions to a size code after putting the longer side first; unknown dimensions
	 * give 1. Example: 1200x1800 is swapped to 1800x1200 and gives 1, and 1050x1500 gives 4.
	 */
	@Deprecated
	public static int parseSize(int wd, int ht) {
		int rs = 1;
		if (wd < ht) {
			int tm = wd;
			wd = ht;
			ht = tm;
		}
		if (wd == 1800 && ht == 1200) {
			rs = 1;
		} else if (wd == 2100 && ht == 1500) {
			rs = 2;
		} else if (wd == 2400 && ht == 1800) {
			rs = 3;
		} else if (wd == 1500 && ht == 1050) {
			rs = 4;
		}

		return rs;
	}

    /**
     * Marks every order cancelled so that a running dispatch loop skips them. It then defers the
     * cancel to disPatchOrders when a send holds PRINT_SAFTY_LOCK, or otherwise performs it now
     * through my_handle_cancle.
     */
    public void cancelPrintJob(boolean isOnCurrent, Context con) {
        int sz = getOrdersSize();
        for (int i = 0; i < sz; i++) {
            PrintOrder printOrder = getOrderAt(i);
            printOrder.isCanceled = true;
        }
        synchronized (PrintSafeCall) {
            if (PRINT_SAFTY_LOCK) {
                post_cancel = true;
                return;
            }
        }
        my_handle_cancle(con, isOnCurrent);
    }

    /**
     * jobID is copied before clear() resets it, so canceljob still names the job that was cleared.
     */
    public void my_handle_cancle(Context con, boolean isOnCuurent) {
        String jobId = jobID;
        clear();
        Log.e("PRINT ORDER WRAPPER:", "CMD CANCEL");
        cancelPrintJob(jobId, isOnCuurent, con, mPrintProgressListener);
    }

    /**
     * Sends canceljob for each id, either inline in sequence or as one posted runnable per id; a
     * null array does nothing.
     */
    public void cancelPrintJobs(String[] ids, boolean isOnCurrent,
            Context con, PrintProgressListener ls) {
        if (ids == null)
            return;
        if (!isOnCurrent) {
            for (String jobID : ids) {
                Runnable ru = getRunnableCancelPrints(jobID, con, ls);
                HW.post(ru);
            }
        } else {
            for (String jobID : ids) {
                Runnable ru = getRunnableCancelPrints(jobID, con, ls);
                ru.run();
            }
        }
    }

    public void cancelPrintJob(String jobID, boolean isOnCurrent, Context con,
            PrintProgressListener ls) {
        Runnable ru = getRunnableCancelPrints(jobID, con, ls);
        if (isOnCurrent) {
            ru.run();
        } else {
            HW.post(ru);
        }
    }

    /**
     * Builds a runnable that sends canceljob?jobId=…&clientId=… and reports action 1
     * (ID_CANCEL_PRINT_ORDER). Only the HTTP status decides SUCCESS; the reply body is not read.
     */
    private Runnable getRunnableCancelPrints(final String jobID,
            final Context con, final PrintProgressListener ls) {

        Runnable run = new Runnable() {
            @Override
            public void run() {
                StringBuilder sb = new StringBuilder();
                String ip = SharedPreferrenceUtil.getString(con,
                        R.string.spsn_pm_ip);
                sb.append(ip);
                sb.append("canceljob?jobId=");
                sb.append(jobID);
                String s = getClientId(con);
                sb.append(makeParams(s, 1));
                URL ur = null;
                try {
                    ur = new URL(sb.toString());
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    if (ls != null && !ls.cancel) {
                        ls.actionResult(jobID, 1,
                                Result.FAILURE_URL_WRONG);
                    }
                    return;
                }
                HttpURLConnection huc = null;
                try {
                    huc = (HttpURLConnection) ur.openConnection();
                    huc.setConnectTimeout(30000);
                    huc.setRequestMethod("GET");
                    if (huc.getResponseCode() == 200) {
                        if (ls != null && !ls.cancel) {
                            ls.actionResult(jobID, 1,
                                    Result.SUCCESS);
                        }
                    } else {
                        if (ls != null && !ls.cancel) {
                            ls.actionResult(jobID, 1,
                                    Result.FAILURE_CONECTION);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (ls != null && !ls.cancel) {
                        ls.actionResult(jobID, 1,
                                Result.FAILURE_IO_EXCEPTION);
                    }
                } finally {
                    if (huc != null) {
                        huc.disconnect();
                    }
                }
            }
        };

        return run;
    }

    /**
     * Builds a runnable that confirms one job and reports action 2, unless ls is missing or
     * cancelled.
     */
    private Runnable getRunnableConfiormPrints(final String jobID,
            final Context con, final PrintProgressListener ls) {

        Runnable run = new Runnable() {
            @Override
            public void run() {
                Result rs = PrintOrderWrapper.this.mConfirmPrintJob(jobID, con);
                if (ls != null && !ls.cancel) {
                    ls.actionResult(jobID, 2, rs);
                }
            }
        };

        return run;
    }

    /**
     * Checks which assets of the current job have been uploaded and
     * re-dispatches the orders when some are missing.
     */
    private Result checkIfAllUploaded(Context con,
            PrintProgressListener mPrintProgressListener) {
        // The info object is sized to the local order count before the query, so isUploaded(i)
        // refers to the same positions used as assetIds. querePrintJobInfo runs inline here and
        // also sends its own action 11 callback to the listener.
        PrintJobInfo jbi = new PrintJobInfo();
        jbi.jobId = jobID;
        final int sz = getOrdersSize();
        jbi.setAssetsIds(sz);
        querePrintJobInfo(con, true, jbi, mPrintProgressListener);
        int count = 0;
        for (int i = 0; i < sz; i++) {
            boolean b = jbi.isUploaded(i);
            PrintOrder po = getOrderAt(i);
            // Each order's sent flag is rewritten, so a re-dispatch skips assets that are already
            // on the hub.
            if (po != null) {
                po.sent = b;
            }
            if (b) {
                count++;
            }
        }
        Result result = null;
        // Example: dispatch pass 1 sets sendCount to 1. While assets are missing and sendCount is
        // at most 3, the orders are dispatched again, so after the fourth pass the check gives
        // FAILURE_CONFIRM_JOB_LOST. Each re-dispatch returns the result of its own nested check.
        if (count == sz) {
            result = Result.SUCCESS;
        } else if (count < sz && sendCount <= 3) {
            Log.e("ORDER:", "ready to re-upload " + count + "   " + sz
                    + "   send count" + sendCount);
            result = disPatchOrders(con);
        } else {
            result = Result.FAILURE_CONFIRM_JOB_LOST;
        }
        return result;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    /**
     * Only the value is stored; orders already in printStack keep the type stamped when they were
     * added.
     */
    public void setJobType(int type) {
        mJobType = type;
    }

    public void setClientType(int type) {
        mClientType = type;
    }

    public int getClientType() {
        return mClientType;
    }

    public void setDeviceType(int type) {
        mDeviceType = type;
    }

    /**
     * Reads the hub's print options and reports them as action 5 (ID_GET_PRINT_OPTION), packed
     * into a PrintOption and passed as its decimal string. Example: directPrint true,
     * hasHeaderSheet true, paperType matte, printQuality ultra fine and headerSheetHasBarcode
     * false set bits 0, 2 and 4 and yield 21. An empty object yields 2, because a missing
     * paperType counts as gloss.
     */
    public void getPrintOption(final Context con, boolean isOnCurrent,
            PrintProgressListener mls) {
        // A null listener argument falls back to the instance listener.
        final PrintProgressListener ls = mls == null ? mPrintProgressListener
                : mls;
        Runnable run = new Runnable() {
            @Override
            public void run() {
                StringBuilder sb = new StringBuilder();
                String ip = SharedPreferrenceUtil.getString(con,
                        R.string.spsn_pm_ip);
                sb.append(ip);
                sb.append("getprintoption?");
                sb.append(getClientId(con));
                URL ur = null;
                try {
                    ur = new URL(sb.toString());
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    if (ls != null && !ls.cancel) {
                        ls.actionResult("get print opetion url wrong!",
                                5,
                                Result.FAILURE_UNKNOWN);
                    }
                    return;
                }
                HttpURLConnection huc = null;
                try {
                    huc = (HttpURLConnection) ur.openConnection();
                    huc.setConnectTimeout(30000);
                    huc.setRequestMethod("GET");
                    if (huc.getResponseCode() == 200) {

                        InputStream in = huc.getInputStream();
                        JsonReader reader = null;
                        String directPrint = null, message = null, papertype = null, printqulity = null, barcode = null;
                        try {
                            reader = new JsonReader(new InputStreamReader(in,
                                    "UTF-8"));

                            reader.beginObject();
                            while (reader.hasNext()) {
                                String name = reader.nextName();
                                if (name.equals("directPrint")) {
                                    directPrint = reader.nextString();
                                } else if (name.equals("hasHeaderSheet")) {
                                    message = reader.nextString();
                                } else if (name.equals("paperType")) {
                                    papertype = reader.nextString();
                                } else if (name.equals("printQuality")) {
                                    printqulity = reader.nextString();
                                } else if (name.equals("headerSheetHasBarcode")) {
                                    barcode = reader.nextString();
                                } else {
                                    reader.skipValue();
                                }
                            }
                            reader.endObject();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            if (reader != null) {
                                try {
                                    reader.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        boolean s1 = parseBoolean(directPrint);
                        boolean s2 = parseBoolean(message);
                        boolean sBarCode = parseBoolean(barcode);
                        PrintOption ps = new PrintOption();
                        // option slots: 0 header sheet, 1 glossy surface, 2 direct print,
                        // 4 print quality, 8 barcode on header sheet
                        if ("matte".equals(papertype)) {
                            ps.set(1, false);
                        } else {
                            ps.set(1, true);
                        }

                        ps.set(0, s2);
                        ps.set(8, sBarCode);

                        // Release is a 2-bit field at offset 2, but only the values 0 and 1 are
                        // written here.
                        if (s1) {
                            ps.set(2, 1, 2);
                        } else {
                            ps.set(2, 0, 2);
                        }

                        if ("ultra fine".equals(printqulity)) {
                            ps.set(4, 1, 1);
                        } else {
                            ps.set(4, 0, 1);
                        }
                        if (ls != null && !ls.cancel) {
                            ls.actionResult(ps.toString(), 5,
                                    Result.SUCCESS);
                        }
                    } else {
                        if (ls != null && !ls.cancel) {
                            ls.actionResult("connection rejected by VPM",
                                    5, Result.FAILURE_UNKNOWN);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (ls != null && !ls.cancel) {
                        ls.actionResult(null, 5, Result.FAILURE_IO_EXCEPTION);
                    }
                } finally {
                    if (huc != null) {
                        huc.disconnect();
                    }
                }
            }
        };
        if (isOnCurrent) {
            run.run();
        } else {
            HW.post(run);
        }
    }

    /**
     * Sends a PrintOption back through setupprintoption and reports action 6
     * (ID_SET_PRINT_OPTION); a null option sends nothing. Example: value 21 without maxPrints
     * gives directPrint=true&hasHeaderSheet=true&headerSheetHasBarcode=false&paperType=matte.
     * printQuality=ultra+fine is added only when prin lists supported qualities.
     */
    public void setPrintOption(final Context con, boolean isOnCurrent,
            PrintProgressListener mls, final PrintOption po) {
        if (po == null)
            return;
        final PrintProgressListener ls = mls == null ? mPrintProgressListener
                : mls;
        Runnable run = new Runnable() {
            @Override
            public void run() {
                StringBuilder sb = new StringBuilder();
                String ip = SharedPreferrenceUtil.getString(con,
                        R.string.spsn_pm_ip);
                sb.append(ip);
                sb.append("setupprintoption?");
                sb.append(getClientId(con));
                sb.append("&");
                // Any nonzero value (1 to 3) in the 2-bit release field is sent as
                // directPrint=true.
                int rls = po.get(2, 2);
                if (rls == 0) {
                    sb.append("directPrint=false");
                } else {
                    sb.append("directPrint=true");
                }
                sb.append("&");
                sb.append("hasHeaderSheet=" + po.get(0));
                sb.append("&");
                sb.append("headerSheetHasBarcode");
                sb.append("=");
                sb.append(po.get(8));
                sb.append("&");
                boolean surface = po.get(1);
                if (surface) {
                    sb.append("paperType=gloss");
                } else {
                    sb.append("paperType=matte");
                }
                if (prin != null && prin.paperQuanlity != null) {
                    sb.append("&");
                    boolean quality = po.get(4);
                    if (quality) {
                        sb.append("printQuality=ultra+fine");
                    } else {
                        sb.append("printQuality=fine");
                    }
                }

                // -99 means no maximum was set
                int maxPrints = po.getMaxPrints();
                if (-99 != maxPrints) {
                    sb.append("&");
                    sb.append("maxPrints=" + maxPrints);
                }

                URL ur = null;
                try {
                    ur = new URL(sb.toString());
                    Log.e("Sender", ur.toString());
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    if (ls != null && !ls.cancel) {
                        ls.actionResult("set print opetion url wrong!",
                                6,
                                Result.FAILURE_UNKNOWN);
                    }
                    return;
                }

                try {
                    HttpURLConnection huc = (HttpURLConnection) ur
                            .openConnection();
                    huc.setConnectTimeout(30000);
                    huc.setRequestMethod("GET");
                    // The reply body is read only when a listener will be told, and its status
                    // field then overrides the HTTP-code result. For error codes, getInputStream
                    // throws, which lands in the IOException branch and reports FAILURE_CONECTION.
                    boolean cs = huc.getResponseCode() == 200;
                    if (ls != null && !ls.cancel) {
                        InputStream inp = huc.getInputStream();
                        JsonReader reader = null;
                        reader = new JsonReader(new InputStreamReader(inp,
                                "UTF-8"));
                        reader.beginObject();
                        while (reader.hasNext()) {
                            String name = reader.nextName();
                            if (name.equals("status")) {
                                String state = reader.nextString();
                                cs = (state != null && state.equals("success"));
                                break;
                            } else {
                                reader.skipValue();
                            }
                        }
                        reader.close();
                        if (cs) {
                            ls.actionResult(null,
                                    6,
                                    Result.SUCCESS);
                        } else {
                            ls.actionResult(null,
                                    6,
                                    Result.FAILURE_CONECTION);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (ls != null && !ls.cancel) {
                        ls.actionResult(null,
                                6,
                                Result.FAILURE_CONECTION);
                    }
                }

            }
        };
        if (isOnCurrent) {
            run.run();
        } else {
            HW.post(run);
        }

    }

    /**
     * Only the exact lowercase string true is true; null and anything else are false.
     */
    private boolean parseBoolean(String s) {
        return s != null && s.equals("true");
    }

    /**
     * Unlock requirement from the last createjob reply; printOrdersDirectly reads the field to
     * decide whether to confirm the job.
     */
    public boolean ifNeedUnlock() {
        return needsUnlock;
    }

    /**
     * Owner name as a form-encoded query fragment, e.g. A B becomes ownerName=A+B. Null or empty
     * gives null, so makeParams drops it. The one-argument URLEncoder.encode uses the platform
     * default charset.
     */
    public String getUserNameURL() {
        return username != null && !username.equals("") ? "ownerName="
                + URLEncoder.encode(username) : null;
    }

    public String getUserPhoneURL() {
        return telephone != null && !telephone.equals("") ? "ownerPhone="
                + URLEncoder.encode(telephone) : null;
    }

    /**
     * Order type stamped onto new orders: job types 0 to 4 keep their value, while -1,
     * JOB_TYPE_COMPOUND and JOB_NOT_COUNT all map to -1.
     */
    int getOrderType() {
        switch (mJobType) {
        case 0:
            return 0;
        case 1:
            return 1;
        case 2:
            return 2;
        case 3:
            return 3;
        case 4:
            return 4;
        default:
            return -1;
        }
    }

    /**
     * Display name for the current job type from string resources; null for any type outside 0 to
     * 4.
     */
    public String getJobTypeName(Context con) {
        switch (mJobType) {
        case 0:
            return con.getString(R.string.common_print);
        case 1:
            return con.getString(R.string.photo_print);
        case 2:
            return con.getString(R.string.greet_print);
        case 3:
            return con.getString(R.string.collage_print);
        case 4:
            return con.getString(R.string.customized_print);
        default:
            return null;
        }
    }

    /**
     * Same mapping as getJobTypeName, for an explicit order type.
     */
    public String getProductName(Context con, int orderType) {
        switch (orderType) {
        case 0:
            return con.getString(R.string.common_print);
        case 1:
            return con.getString(R.string.photo_print);
        case 2:
            return con.getString(R.string.greet_print);
        case 3:
            return con.getString(R.string.collage_print);
        case 4:
            return con.getString(R.string.customized_print);
        default:
            return null;
        }
    }

    /**
     * Returns the orders whose type equals orderType, in stack order. -1 always yields an empty
     * array, even when orders carry type -1.
     */
    public PrintOrder[] getOrdersByOrderType(int orderType) {
        List<PrintOrder> proNames = new ArrayList<PrintOrder>();
        int size = getOrdersSize();
        for (int i = 0; i < size; i++) {
            PrintOrder po = getOrderAt(i);
            if (orderType != -1 && orderType == po.getType()) {
                proNames.add(po);
            }
        }
        int proSize = proNames.size();
        PrintOrder[] rel = new PrintOrder[proSize];
        for (int i = 0; i < proSize; i++) {
            rel[i] = proNames.get(i);
        }
        return rel;
    }

    /**
     * Distinct order types in first-seen order, skipping -1; List.contains compares the boxed
     * Integers by value.
     */
    public int[] getProductType() {
        List<Integer> proNames = new ArrayList<Integer>();
        int size = getOrdersSize();
        for (int i = 0; i < size; i++) {
            PrintOrder po = getOrderAt(i);
            int name = po.getType();
            if (name != -1 && !proNames.contains(name)) {
                proNames.add(name);
            }
        }
        int proSize = proNames.size();
        int[] rel = new int[proSize];
        for (int i = 0; i < proSize; i++) {
            rel[i] = proNames.get(i);
        }
        return rel;
    }

    /**
     * Distinct display names in first-seen order; types without a name are skipped.
     */
    public String[] getProductNames(Context con) {
        List<String> proNames = new ArrayList<String>();
        int size = getOrdersSize();
        for (int i = 0; i < size; i++) {
            PrintOrder po = getOrderAt(i);
            String name = getProductName(con, po.getType());
            if (name != null && !proNames.contains(name)) {
                proNames.add(name);
            }
        }
        int proSize = proNames.size();
        String[] rel = new String[proSize];
        for (int i = 0; i < proSize; i++) {
            rel[i] = proNames.get(i);
        }
        return rel;
    }

    /**
     * True as soon as one order's file fails FileImageUtil.checkPrintValid at the target
     * resolution for its size, resolved with defaultSize and parseSize. False when all orders pass
     * or the stack is empty.
     */
    public boolean CheckAlertWarning() {
        int size = getOrdersSize();
        for (int i = 0; i < size; i++) {
            PrintOrder order = getOrderAt(i);
            Point point = parseSize(order.parsetypeSize(defaultSize));
            if (!FileImageUtil.checkPrintValid(order.path, point.x, point.y)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requests print statistics between two dates and reports them as action 7. Both dates must be
     * non-null and digits only, or this throws before any request; an empty string passes, because
     * no character fails the check. A bad URL is caught in the runnable without any callback.
     */
    public void getPrintStatisticData(Context con, String stt, String end,
            boolean isOnCurrent, PrintProgressListener mls) {
        if (stt == null || end == null) {
            throw new NullPointerException(
                    "start date or end date can not be null!");
        }
        if (!isValidDate(stt)) {
            throw new RuntimeException(stt + " date format is Illegal");
        }
        if (!isValidDate(end)) {
            throw new RuntimeException(end + " date format is Illegal");
        }
        String ip = SharedPreferrenceUtil.getString(con, R.string.spsn_pm_ip);
        String clientId = getClientId(con);
        String s = "startDate=" + stt;
        String s1 = "endDate=" + end;
        Runnable run = getRunnablePrintStatics(ip + "getprintstatistic?"
                + clientId + "&" + s + "&" + s1, mls);
        if (isOnCurrent) {
            run.run();
        } else {
            HW.post(run);
        }
    }

	/**
	 * The listener is resolved when the runnable runs, so a setPrintProgressListener call made
	 * after posting still takes effect.
	 */
	private Runnable getRunnablePrintStatics(final String url, final PrintProgressListener mls) {
		Runnable run = new Runnable() {

			@Override
			public void run() {
				PrintProgressListener mPL;
				if (mls == null) {
					mPL = mPrintProgressListener;
				} else {
					mPL = mls;
				}
				try {
					URL ur = new URL(url);
					HttpURLConnection huc = null;
					try {
						huc = (HttpURLConnection) ur.openConnection();
						huc.setConnectTimeout(30000);
						huc.setRequestMethod("GET");
						int rsCode = huc.getResponseCode();
						String sts = null;
						if (rsCode == HttpURLConnection.HTTP_OK) {
							InputStream in = huc.getInputStream();
							PrintStatisticInfo pinfo = new PrintStatisticInfo();
							JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
							reader.beginObject();
							while (reader.hasNext()) {
								String name = reader.nextName();
								if (name.equals("status")) {
									sts = reader.nextString();
								} else if (name.equals("printsBySheet")) {
									reader.beginArray();
									while (reader.hasNext()) {
										reader.beginObject();
										while (reader.hasNext()) {
											String cn = reader.nextName();
											if (cn.equals(get4RString())) {
												pinfo.set(1, reader.nextInt());
											} else if (cn.equals(get5RString())) {
												pinfo.set(2, reader.nextInt());
											} else if (cn.equals(get6RString())) {
												pinfo.set(3, reader.nextInt());
											} else if (cn.equals(get3RString())) {
												pinfo.set(18, reader.nextInt());
											} else {
												reader.skipValue();
											}
										}
										reader.endObject();
									}
									reader.endArray();
								} else if (name.equals("printsByProduct")) {
									reader.beginArray();
									while (reader.hasNext()) {
										reader.beginObject();
										while (reader.hasNext()) {
											String cn = reader.nextName();
											if (cn.equals("collage")) {
												pinfo.set(6, reader.nextInt());
											} else if (cn.equals("id")) {
												pinfo.set(5, reader.nextInt());
											} else if (cn.equals("prints")) {
												pinfo.set(4, reader.nextInt());
											} else if (cn.equals("card")) {
												pinfo.set(7, reader.nextInt());
											} else if (cn.equals("custom")) {
												pinfo.set(15, reader.nextInt());
											} else {
												reader.skipValue();
											}
										}
										reader.endObject();
									}
									reader.endArray();
								} else if (name.equals("printsByClient")) {
									reader.beginArray();
									while (reader.hasNext()) {
										reader.beginObject();
										while (reader.hasNext()) {
											String cn = reader.nextName();
											if (cn.equals("consumer")) {
												pinfo.set(9, reader.nextInt());
											} else if (cn.equals("store")) {
												pinfo.set(8, reader.nextInt());
											} else {
												reader.skipValue();
											}
										}
										reader.endObject();
									}
									reader.endArray();
								} else if (name.equals("ordersByProduct")) {
									reader.beginArray();
									while (reader.hasNext()) {
										reader.beginObject();
										while (reader.hasNext()) {
											String cn = reader.nextName();
											if (cn.equals("collage")) {
												pinfo.set(12, reader.nextInt());
											} else if (cn.equals("id")) {
												pinfo.set(11, reader.nextInt());
											} else if (cn.equals("prints")) {
												pinfo.set(10, reader.nextInt());
											} else if (cn.equals("card")) {
												pinfo.set(13, reader.nextInt());
											} else if (cn.equals("custom")) {
												pinfo.set(16, reader.nextInt());
											} else if (cn.equals("compound")) {
												pinfo.set(17, reader.nextInt());
											} else {
												reader.skipValue();
											}
										}
										reader.endObject();
									}
									reader.endArray();
								} else if (name.equals("ordersByClient")) {
									reader.beginArray();
									while (reader.hasNext()) {
										reader.beginObject();
										while (reader.hasNext()) {
											String cn = reader.nextName();
											if (cn.equals("consumer")) {
												pinfo.set(0, reader.nextInt());
											} else if (cn.equals("store")) {
												pinfo.set(14, reader.nextInt());
											} else {
												reader.skipValue();
											}
										}
										reader.endObject();
									}
									reader.endArray();
								} else {
									reader.skipValue();
								}
							}
							reader.endObject();
							reader.close();
							// Parsed counts are delivered only when status is success; otherwise
							// the listener gets a fixed failure text.
							if ("success".equals(sts)) {
								if (mPL != null && !mPL.cancel) {
									mPL.actionResult(pinfo, 7, Result.SUCCESS);
								}
							} else {
								if (mPL != null && !mPL.cancel) {
									mPL.actionResult("feed back:failed", 7, Result.FAILURE_FEEDBACK);
								}
							}
						} else {
							if (mPL != null && !mPL.cancel) {
								mPL.actionResult("", 7, Result.FAILURE_CONECTION);
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
						if (mPL != null && !mPL.cancel) {
							mPL.actionResult(null, 7, Result.FAILURE_IO_EXCEPTION);
						}
					} finally {
						if (huc != null) {
							huc.disconnect();
						}
					}

				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}
		};
		return run;
	}

	/**
	 * True when every character is an ASCII digit 0 to 9 (codes 48 to 57); null gives false and an
	 * empty string gives true.
	 */
	private boolean isValidDate(String s) {
		boolean ret = false;
		if (s != null) {
			ret = true;
			int len = s.length();
			for (int i = 0; i < len; i++) {
				int c = (int) s.charAt(i);
				if (c > 57 || c < 48) {
					ret = false;
					break;
				}
			}
		}
		return ret;
	}

	private void log(String s) {
		Log.d("Print Order Wrapper:", s);
	}

	/**
	 * Sends resetcounter and reports action 8 with the hub's message; any status other than
	 * success gives FAILURE_UNKNOWN.
	 */
	public void resetPrintStatisticsCounter(Context con, boolean isOnCurrent, PrintProgressListener mls) {
		final PrintProgressListener mPL = getMPrintProgressListener(mls);
		String ip = SharedPreferrenceUtil.getString(con, R.string.spsn_pm_ip);
		String clientId = getClientId(con);
		Responce rs = new Responce(mPL, 8) {

			@Override
			public Object handleResponce(InputStream in, PrintProgressListener mPL) {
				String s = null;
				String msg = null;
				JsonReader reader = null;
				try {
					reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
					try {
						reader.beginObject();
						while (reader.hasNext()) {
							String name = reader.nextName();
							if (name.equals("status")) {
								s = reader.nextString();
							} else if (name.equals("message")) {
								msg = reader.nextString();
							} else {
								reader.skipValue();
							}
						}
						reader.endObject();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} finally {
					if (reader != null) {
						try {
							reader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				if (s != null && s.equals("success")) {
					handleResults(mPL, msg, 8, Result.SUCCESS);
				} else {
					handleResults(mPL, msg, 8, Result.FAILURE_UNKNOWN);
				}
				return msg;
			}
		};
		commitURLEvent(ip + "resetcounter?" + clientId, isOnCurrent, rs);
	}

	/**
	 * Single place that drops callbacks when the listener is null or cancelled.
	 */
	private void handleResults(PrintProgressListener mls, Object ob, int actionCode, Result rs) {
		if (mls != null && !mls.cancel) {
			mls.actionResult(ob, actionCode, rs);
		}
	}

	/**
	 * Shared GET pipeline for the Responce-based calls, with 30-second connect and read timeouts.
	 * HTTP 200 goes to the handler; otherwise the callback gets the HTTP code, the text
	 * IOException or the URL, with a failure result. The connection is disconnected in finally
	 * right after the handler returns, so a handler has to finish reading before it returns.
	 * Returns the handler's object, or null on failure.
	 */
	private Object handleURLCommiteEvent(String url, Responce rs) {
		URL ur;
		PrintProgressListener mPL = rs.mls;
		try {
			ur = new URL(url);
			Log.i("API SENDER", url);
			HttpURLConnection huc = null;
			try {
				huc = (HttpURLConnection) ur.openConnection();
				huc.setConnectTimeout(30000);
				huc.setReadTimeout(30000);
				huc.setRequestMethod("GET");
				int rsCode = huc.getResponseCode();
				if (rsCode == HttpURLConnection.HTTP_OK) {
					InputStream in = huc.getInputStream();
					Object ob = rs.handleResponce(in, rs.mls);
					return ob;
				} else {
					handleResults(mPL, rsCode, rs.ID, Result.FAILURE_HTTP_RESPONCE_ERRO);
				}
			} catch (IOException e) {
				e.printStackTrace();
				handleResults(mPL, "IOException", rs.ID, Result.FAILURE_IO_EXCEPTION);
			} finally {
				if (huc != null) {
					huc.disconnect();
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			handleResults(mPL, url, rs.ID, Result.FAILURE_URL_WRONG);
		}
		return null;
	}

	/**
	 * Runs the request inline and returns the handler's object, or posts it to HW and returns null
	 * at once. Callers that need the object, such as getPrintHubInfo and getPrinterInfo, only get
	 * it in inline mode.
	 */
	protected Object commitURLEvent(final String url, boolean isOnCurrent, final Responce rs) {
		Object ob = null;
		Runnable run = new Runnable() {
			@Override
			public void run() {
				handleURLCommiteEvent(url, rs);
			}
		};
		if (isOnCurrent) {
			ob = handleURLCommiteEvent(url, rs);
		} else {
			HW.post(run);
			ob = null;
		}
		return ob;
	}

	/**
	 * An explicit listener wins; null falls back to the instance listener.
	 */
	PrintProgressListener getMPrintProgressListener(PrintProgressListener mls) {
		return (mls == null ? mPrintProgressListener : mls);
	}

	/**
	 * Sends clearlogfile and reports action 9 with the hub's message.
	 */
	public void clearActivityLogFile(Context con, boolean isOnCurrent, PrintProgressListener mls) {
		final PrintProgressListener mPL = getMPrintProgressListener(mls);
		String ip = SharedPreferrenceUtil.getString(con, R.string.spsn_pm_ip);
		String clientId = getClientId(con);
		Responce rs = new Responce(mPL, 9) {

			@Override
			public Object handleResponce(InputStream in, PrintProgressListener mPL) {
				String s = null;
				String msg = null;
				JsonReader reader = null;
				try {
					reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
					try {
						reader.beginObject();
						while (reader.hasNext()) {
							String name = reader.nextName();
							if (name.equals("status")) {
								s = reader.nextString();
							} else if (name.equals("message")) {
								msg = reader.nextString();
							} else {
								reader.skipValue();
							}
						}
						reader.endObject();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} finally {
					if (reader != null) {
						try {
							reader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				if (s != null && s.equals("success")) {
					handleResults(mPL, msg, 9, Result.SUCCESS);
				} else {
					handleResults(mPL, msg, 9, Result.FAILURE_UNKNOWN);
				}
				return msg;
			}
		};
		commitURLEvent(ip + "clearlogfile?" + clientId, isOnCurrent, rs);
	}

	/**
	 * Sends getlogfile and hands the raw response stream to the listener as action 10 without
	 * parsing it.
	 */
	public void getActivityLogFile(Context con, boolean isOnCurrent, PrintProgressListener mls) {
		final PrintProgressListener mPL = getMPrintProgressListener(mls);
		String ip = SharedPreferrenceUtil.getString(con, R.string.spsn_pm_ip);
		String clientId = getClientId(con);
		Responce rs = new Responce(mPL, 10) {

			@Override
			public Object handleResponce(InputStream in, PrintProgressListener mPL) {
				handleResults(mPL, in, 10, Result.SUCCESS);
				return in;
			}
		};
		commitURLEvent(ip + "getlogfile?" + clientId, isOnCurrent, rs);
	}

	/**
	 * Reads the hub description and reports it as action 12. With no stored hub address it reports
	 * FAILURE_URL_WRONG at once, without checking the cancel flag. A status of null or fail clears
	 * print_hub_info, while any other status builds and stores a new PrintHubInfo. The return
	 * value is non-null only when the call runs inline and succeeds.
	 */
	public PrintHubInfo getPrintHubInfo(Context con, boolean isOnCurrent, PrintProgressListener mls) {
		PrintHubInfo phbi = null;
		String ip = SharedPreferrenceUtil.getString(con, R.string.spsn_pm_ip);
		PrintProgressListener mPL = getMPrintProgressListener(mls);
		if (ip == null) {
			if (mPL != null) {
				mPL.actionResult(null, 12, Result.FAILURE_URL_WRONG);
			}
		} else {
			String clientId = getClientId(con);
			Responce rs = new Responce(mPL, 12) {

				@Override
				public Object handleResponce(InputStream in, PrintProgressListener mPL) {
					String sts = null;
					String guid = null;
					String model = null;
					String version = null;
					String apiVersion = null;
					String name = null;
					// -99 marks maxPrints as absent, so setMaxPrints is only called when the hub
					// sent a value.
					int maxPrints = -99;
					boolean isContentProvider = false;
					boolean supportCompoundOrder = false;
					boolean supportNoritsu = false;
					JsonReader reader = null;
					try {
						reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
						try {
							reader.beginObject();
							while (reader.hasNext()) {
								String n = reader.nextName();
								if (n.equals("status")) {
									sts = reader.nextString();
								} else if (n.equals("message")) {
									reader.nextString();
								} else if (n.equals("guid")) {
									guid = reader.nextString();
								} else if (n.equals("model")) {
									model = reader.nextString();
								} else if (n.equals("version")) {
									version = reader.nextString();
								} else if (n.equals("apiVersion")) {
									apiVersion = reader.nextString();
								} else if (n.equals("name")) {
									name = reader.nextString();
								} else if (n.equals("maxPrints")) {
									maxPrints = reader.nextInt();
								} else if (n.equals("isContentProvider")) {
									isContentProvider = isTrue(reader.nextString());
								} else if (n.equals("supportCompoundOrder")) {
									supportCompoundOrder = isTrue(reader.nextString());
								} else if (n.equals("supportNoritsu")) {
									supportNoritsu = isTrue(reader.nextString());
								} else {
									reader.skipValue();
								}
							}
							reader.endObject();
						} catch (IOException e) {
							e.printStackTrace();
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} finally {
						if (reader != null) {
							try {
								reader.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					PrintHubInfo phbi = null;
					if (sts == null || sts.equals("fail")) {
						print_hub_info = null;
						handleResults(this.mls, null, 12, Result.FAILURE_FEEDBACK);
					} else {
						phbi = new PrintHubInfo();
						phbi.status = sts;
						phbi.guid = guid;
						phbi.model = model;
						phbi.version = version;
						phbi.apiVersion = apiVersion;
						phbi.name = name;
						phbi.setContentProvider(isContentProvider);
						phbi.setSupportCompoundOrder(supportCompoundOrder);
						phbi.setSupportNoritsu(supportNoritsu);
						if (maxPrints != -99) {
							phbi.setMaxPrints(maxPrints);
						}
						print_hub_info = phbi;
						handleResults(this.mls, phbi, 12, Result.SUCCESS);
					}
					return phbi;
				}
			};
			Object ob = commitURLEvent(ip + "getprinthubinfo?" + clientId, isOnCurrent, rs);
			phbi = (ob == null ? null : (PrintHubInfo) ob);
		}
		return phbi;
	}
	boolean isTrue(String s){
		return "true".equals(s);
	}

	/**
	 * Asks getregisterinfo whether this client is registered and records the answer in
	 * PrintHubWrapper. Both outcomes are reported as action 13 with SUCCESS; the object, the
	 * string true or false, carries the answer. A failed request never reaches the handler, so the
	 * stored flag stays unchanged.
	 */
	public void isClientRegestered(final Context con,final boolean isOnCurrent,PrintProgressListener mls){
		PrintProgressListener mPL=getMPrintProgressListener(mls);
		String ip=SharedPreferrenceUtil.getString(con, R.string.spsn_pm_ip);
		final String clientId=getClientId(con);
		Responce rs = new Responce(mPL,13) {
			public Object handleResponce(final InputStream in, PrintProgressListener listener) {
				String sts = null;
					JsonReader reader = null ;
					try {
						reader = new JsonReader( new InputStreamReader( in, "UTF-8"));
						try{
						reader.beginObject();
							while( reader.hasNext() ) {
								String cn = reader.nextName();
								if(cn.equals("status")) {
									sts=reader.nextString();
								}
								else {
									reader.skipValue();
								}
							}
							reader.endObject();
					    }catch (IOException e){
					    	e.printStackTrace();
					    }
					}catch(UnsupportedEncodingException  e){
						e.printStackTrace();
					}finally{
				    	if(reader != null)
							try {
								reader.close();
							}catch (IOException e) {
								e.printStackTrace();
							}						
				    }
				if("success".equals(sts)) {
					handleResults(this.mls, "true", 13, Result.SUCCESS);
					PrintHubWrapper.getInstance().setRegistered2PH(true);
					return "true";
				}else {
					handleResults(this.mls, "false", 13, Result.SUCCESS);
					PrintHubWrapper.getInstance().setRegistered2PH(false);
					return "false";
				}
			}
		};
		commitURLEvent(ip+"getregisterinfo?"+clientId, isOnCurrent, rs);	
	}
	/**
	 * Registers the client with a code through register and reports action 14 with the status
	 * string. Success marks the client registered; a failure leaves the stored flag as it was. The
	 * code is appended without URL encoding.
	 */
	public void regetserClient(final Context con,final boolean isOnCurrent,PrintProgressListener mls,String regesterCode){
		PrintProgressListener mPL=getMPrintProgressListener(mls);
		String ip=SharedPreferrenceUtil.getString(con, R.string.spsn_pm_ip);
		final String clientId=getClientId(con);
		Responce rs = new Responce(mPL,14){
			public Object handleResponce(InputStream in, PrintProgressListener listener) {
				String sts = null;
				JsonReader reader = null ;
				try {
					reader = new JsonReader( new InputStreamReader( in, "UTF-8"));
					try{
					reader.beginObject();
						while( reader.hasNext() ) {
							String cn = reader.nextName();
							if(cn.equals("status")) {
								sts=reader.nextString();
							}else if(cn.equals("message")) {
								// the message is consumed but not used
								reader.nextString();
							}
							else {
								reader.skipValue();
							}
						}
						reader.endObject();
				    }catch (IOException e){
				    	e.printStackTrace();
				    }
				}catch(UnsupportedEncodingException  e){
					e.printStackTrace();
				}finally{		
				   	if(reader != null)
						try {
							reader.close();
						}catch (IOException e) {
							e.printStackTrace();
						}			
			    }
				if("success".equals(sts)) {
					handleResults(this.mls, sts, 14, Result.SUCCESS);
					PrintHubWrapper.getInstance().setRegistered2PH(true);
				}else{
					handleResults(this.mls, sts, 14, Result.FAILURE_UNKNOWN);
				}
				return sts;
			}
		};
		commitURLEvent(ip+"register?"+clientId+"&registerCode="+regesterCode, isOnCurrent, rs);	
	}
	/**
	 * Reads an array of objects and collects the string under key from each, in order. Objects
	 * lacking the key add nothing, and other fields are skipped. Used for supportPaper and
	 * supportQuality.
	 */
	private String[] getStringArray(JsonReader reader,String key) throws IOException{
		LinkedList<String> list = new LinkedList<String>();
		reader.beginArray();
		while(reader.hasNext()){
			reader.beginObject();
			while(reader.hasNext()){
				String cn = reader.nextName();
				if(cn.equals(key)){
					list.add(reader.nextString());
				}
				else {
					reader.skipValue();
				}
			}
			reader.endObject();
		}
		String[] ret = new String[list.size()];
		int id=0;
		for(String s:list){
			ret[id++]=s;
		}
		reader.endArray();
		return ret;
	}
	/**
	 * Reads an array of objects into a map from the key field to the value field. An object with a
	 * size but no value maps to null, one without a size is dropped, and a repeated size keeps the
	 * last value. HashMap does not keep the server's order.
	 */
	private Map<String, String> getMapArray(JsonReader reader, String key, String value) throws IOException {
		Map<String, String> list = new HashMap<String, String>();
		String size = null, pixelsize = null;
		reader.beginArray();
		while(reader.hasNext()){
			size = null;
			pixelsize = null;
			reader.beginObject();
			while(reader.hasNext()){
				String cn = reader.nextName();
				if(cn.equals(key)){
					size = reader.nextString();
				}else if(cn.equals(value)){
					// A JSON null makes nextString throw. When the exception message names NULL,
					// the catch consumes the value with nextNull so the loop can continue.
					try{
						pixelsize = reader.nextString();
					}catch(Exception ex){
						Log.e("JSONREADER",ex.getMessage());
						if(ex.getMessage().contains("NULL")){
							reader.nextNull();
						}
					}
				}
				else {
					reader.skipValue();
				}
			}
			if(size != null && pixelsize != null){
				list.put(size, pixelsize);
			}else if(size != null){
				list.put(size, pixelsize);
			}
			reader.endObject();
		}
		reader.endArray();
		return list;
	}
	/**
	 * Reads an array of paper magazine objects into info objects, one per element in order, taking
	 * the integer fields type, width, length, surface and fit. Missing fields keep the info
	 * object's defaults.
	 */
	private NoritsuPaperMagazineInfo[] getNoritPaperMagazine(JsonReader reader) throws IOException{
		List<NoritsuPaperMagazineInfo> list = new ArrayList<NoritsuPaperMagazineInfo>();
		reader.beginArray();
		while(reader.hasNext()){
			reader.beginObject();
			NoritsuPaperMagazineInfo _pmInfo = new NoritsuPaperMagazineInfo();
			while(reader.hasNext()){
				String cn = reader.nextName();
				if(cn.equals("type")){
					_pmInfo.set_type(reader.nextInt());
				}else if(cn.equals("width")){
					_pmInfo.set_width(reader.nextInt());
				}else if(cn.equals("length")){
					_pmInfo.set_length(reader.nextInt());
				}else if(cn.equals("surface")){
					_pmInfo.set_surface(reader.nextInt());
				}
				else if(cn.equals("fit")){
					_pmInfo.set_fit(reader.nextInt());
				}
				else {
					reader.skipValue();
				}
			}
			reader.endObject();
			list.add(_pmInfo);
		}
		reader.endArray();
		NoritsuPaperMagazineInfo[] ret = new NoritsuPaperMagazineInfo[list.size()];
		int id=0;
		for(NoritsuPaperMagazineInfo s:list){
			ret[id++]=s;
		}
		
		return ret;
	}
	/**
	 * Fetches the printer description through getprinterinfo and reports it as action 15. The body
	 * is read into a string first and then parsed; sharedFolder, username and password are
	 * URL-decoded. On status success the result becomes prin, is saved, and gets its supported
	 * size names; otherwise the result is null with FAILURE_UNKNOWN. The info is returned only
	 * when the call runs inline.
	 */
	public PrinterInfo getPrinterInfo(final Context con,boolean isOnCurrent,PrintProgressListener mls){
		PrintProgressListener mPL=getMPrintProgressListener(mls);
		String ip=SharedPreferrenceUtil.getString(con, R.string.spsn_pm_ip);
		final String clientId=getClientId(con);
		Responce rs = new Responce(mPL,15){
			public Object handleResponce(InputStream in, PrintProgressListener listener) {
				String sts = null;
				final PrinterInfo pin=new PrinterInfo();
				String[] supportSize = null;
				JsonReader reader = null ;
				try {
					String response = null;
					BufferedReader br = new BufferedReader(new InputStreamReader(in));
					StringBuilder sb = new StringBuilder();
					String line = null;
					try {
						// Lines are rejoined with newline characters; JsonReader ignores the added
						// whitespace.
						while ((line = br.readLine()) != null) {
						    sb.append(line + "\n");
						}
					} catch (IOException e) {
						e.printStackTrace();
					}finally {
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					response = sb.toString();
					// the response holds printer credentials, so only its size is logged
					Log.e("API RESPONSE", "received " + response.length() + " chars");
					InputStream inStream = new ByteArrayInputStream(response.getBytes());
					reader = new JsonReader( new InputStreamReader( inStream , "UTF-8"));
					try{
						reader.beginObject();
						try{
							while( reader.hasNext() ) {
								String cn = reader.nextName();
		
								if(cn.equals("status")) {
									sts=reader.nextString();
								}else if(cn.equals("model")) {
									pin.model=reader.nextString();
								}
								else if(cn.equals("serialNum")) {
									pin.seriaNumber=reader.nextString();
								}
								else if(cn.equals("firmwareVersion")) {
									pin.firmwareVersion=reader.nextString();
								}
								else if(cn.equals("driverVersion")) {
									pin.driverVersion=reader.nextString();
								}
								else if(cn.equals("iccProfile")) {
									pin.color=reader.nextString();
								}
								else if(cn.equals("sharedFolder")) {
									pin.sharedFolder=URLDecoder.decode(reader.nextString(),"UTF-8");
								}
								else if(cn.equals("domainName")) {
									pin.domainName=reader.nextString();
								}
								else if(cn.equals("username")) {
									pin.username=URLDecoder.decode(reader.nextString(),"UTF-8");
								}
								else if(cn.equals("password")) {
									pin.password=URLDecoder.decode(reader.nextString(),"UTF-8");
								}
								else if(cn.equals("ipaddress")) {
									pin.ipaddress=reader.nextString();
								}
								else if(cn.equals("netmask")) {
									pin.netmask=reader.nextString();
								}
								else if(cn.equals("gateway")) {
									pin.gateway=reader.nextString();
								}
								else if(cn.equals("cmsFlag")) {
									pin.cmsFlag=reader.nextInt();
								}
								else if(cn.equals("backPrint1")) {
									pin.backPrint1=reader.nextString();
								}
								else if(cn.equals("backPrint2")) {
									pin.backPrint2=reader.nextString();
								}
								else if(cn.equals("deleteImage")) {
									pin.deleteImage=reader.nextString();
								}
								else if(cn.equals("priority")) {
									pin.priority=reader.nextInt();
								}
								else if(cn.equals("autoCorrect")) {
									pin.autoCorrect=reader.nextInt();
								}
								else if(cn.equals("supportSizes")) {
									// The size names for setSurportSize come from the map's key
									// set, so their order follows HashMap iteration, not the
									// reply.
									pin.surpportSizePixelsize = getMapArray(reader,"size","pixelsize");
									String[] arr = new String[pin.surpportSizePixelsize.keySet().size()];
									Set<String> ketSet = pin.surpportSizePixelsize.keySet();
									int count = 0 ;
									for(String s : ketSet){
										arr[count++] = s;
									}
									supportSize = arr;
								}else if(cn.equals("supportPaper")) {
									pin.paperType=getStringArray(reader,"type");
								}else if(cn.equals("supportQuality")) {
									pin.paperQuanlity=getStringArray(reader,"quality");
								}else if(cn.equals("stateCode")) {
									pin.setStateCode(reader.nextInt());
								}else if(cn.equals("paperMagazine")){
									pin.setNoritsuPaperMagazineInfo(getNoritPaperMagazine(reader));
								}
								else {
									reader.skipValue();
								}
							}
						}catch(Exception e){
							// parsing stops at the first bad field; what was read so far is kept
						}
						reader.endObject();
				    }catch (IOException e) {
				    	e.printStackTrace();
				    }
				}catch(UnsupportedEncodingException  e){
					e.printStackTrace();
				}finally{
				    if(reader != null)
						try {
							reader.close();
						}catch (IOException e){
							e.printStackTrace();
						}					
			    }
				if("success".equals(sts)) {
					// setPrinterInfo makes pin the cached prin, so the next line sets the sizes on
					// this same object.
					setPrinterInfo(con, pin);
					prin.setSurportSize(supportSize);
					handleResults(this.mls, pin, 15, Result.SUCCESS);
					return pin;
				}else {
					handleResults(this.mls, null, 15, Result.FAILURE_UNKNOWN);
					return null;
				}

			}
		};
		Object ob=commitURLEvent(ip+"getprinterinfo?"+clientId, isOnCurrent, rs);
		if(ob==null)return null;
		return (PrinterInfo)ob;
		
	}

	// Parses the server's reply for one request and reports it to the listener.
	abstract class Responce {
		/**
		 * Listener and action code captured when the request is built; handleURLCommiteEvent uses
		 * them for failures, and the handlers use them for replies.
		 */
		PrintProgressListener mls;
		int ID;

		public Responce(PrintProgressListener l, int id) {
			mls = l;
			ID = id;
		}

		public abstract Object handleResponce(InputStream in, PrintProgressListener listener);
	}

	/**
	 * Sends printer settings through setupprinter and reports action 26 with the hub's message.
	 * Null or empty strings and zero numbers are left out. model is always sent, so a null model
	 * becomes model=null. sharedFolder, username and password are URL-encoded; the other values
	 * are appended as given.
	 */
	public void setupPrinter(final Context con,final boolean isOnCurrent,
			PrintProgressListener mls, String model,String size1, String size2, String size3, String size4,
			String size5, int supportPaper, int glossValue, int matteValue, int supportQuality,
			String sharedFolder, String username, String password, String domainName, String ipaddress,String netmask, String gateway) {
		
		final PrintProgressListener mPL = getMPrintProgressListener(mls);
		
		StringBuilder sb = new StringBuilder();
		String ip = SharedPreferrenceUtil.getString(con, R.string.spsn_pm_ip); 
		sb.append(ip);
		sb.append("setupprinter?");
		sb.append(getClientId(con));
		
		sb.append("&model="+model);
		
		if(size1!=null && !size1.isEmpty()){
			sb.append("&size1="+size1);
		}
		if(size2!=null && !size2.isEmpty()){
			sb.append("&size2="+size2);
		}
		if(size3!=null && !size3.isEmpty()){
			sb.append("&size3="+size3);
		}
		if(size4!=null && !size4.isEmpty()){
			sb.append("&size4="+size4);
		}
		if(size5!=null && !size5.isEmpty()){
			sb.append("&size5="+size5);
		}
		if(supportPaper!=0){
			sb.append("&supportPaper="+supportPaper);
		}
		if(supportQuality!=0){
			sb.append("&supportQuality="+supportQuality);
		}
		if(glossValue!=0){
			sb.append("&glossValue="+glossValue);
		}
		if(matteValue!=0){
			sb.append("&matteValue="+matteValue);
		}
		if(sharedFolder!=null && !sharedFolder.isEmpty()){
			sb.append("&sharedFolder="+URLEncoder.encode(sharedFolder));
		}
		if(username!=null && !username.isEmpty()){
			sb.append("&username="+URLEncoder.encode(username));
		}
		if(password!=null && !password.isEmpty()){
			sb.append("&password="+URLEncoder.encode(password));
		}
		if(domainName!=null && !domainName.isEmpty()){
			sb.append("&domainName="+domainName);
		}
		if(ipaddress!=null && !ipaddress.isEmpty()){
			sb.append("&ipaddress="+ipaddress);
		}
		if(netmask!=null && !netmask.isEmpty()){
			sb.append("&netmask="+netmask);
		}
		if(gateway!=null && !gateway.isEmpty()){
			sb.append("&gateway="+gateway);
		}

		Responce rs = new Responce(mPL, 26) {
			@Override
			public Object handleResponce(InputStream in,
					final PrintProgressListener mPL) {
				JsonReader reader = null;
				String sts = null;
				String msg = null;
				try {
					reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
					reader.beginObject();
					while (reader.hasNext()) {
						String name = reader.nextName();
						if (name.equals("status")) {
							sts = reader.nextString();
						} else if (name.equals("message")) {
							msg = reader.nextString();
						} else {
							reader.skipValue();
						}

					}
					reader.endObject();

				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (reader != null) {
						try {
							reader.close();

						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				if ("success".equals(sts)) {
					handleResults(this.mls, msg, 26,
							Result.SUCCESS);
				} else {
					handleResults(this.mls, null,
							26, Result.FAILURE_UNKNOWN);
					msg = null;
				}
				// The message is returned only on success; failures return null.
				return msg;
			}
		};
		commitURLEvent(sb.toString(),isOnCurrent , rs);
	}

	/**
	 * Replaces the cached printer info and persists it when a context is given.
	 */
	public void setPrinterInfo(Context con, PrinterInfo p) {

		prin = p;
		if (con != null) {
			prin.save(con);
		}
	}

	/**
	 * Never returns null: without a cached object, a new PrinterInfo is restored from storage and
	 * cached.
	 */
	public PrinterInfo getPrinterInfo(Context con) {
		if (prin == null) {
			prin = new PrinterInfo();
			prin.restore(con);
		}
		return prin;
	}

	/**
	 * Runs a whole direct print in one posted runnable and reports action 16 (ID_PRINT_DIRECTLY)
	 * with the outcome. It does not take PRINT_SAFTY_LOCK, so cancelPrintJob acts at once instead
	 * of deferring.
	 */
	public void printOrdersDirectly(final Context con,
			final PrintProgressListener mls) {
		setPrintProgressListener(mls);
		
		Runnable run = new Runnable() {

			@Override
			public void run() {
				final PrintProgressListener mPL = getMPrintProgressListener(mls);
				// Hub info is fetched inline on first use. When isVersionHier("1.6.3") holds, the
				// job is sent as JOB_NOT_COUNT; otherwise it is sent as JOB_TYPE_COLLAGE.
				if (print_hub_info == null) {
					print_hub_info = PrintOrderWrapper.this.getPrintHubInfo(con,true, mls);
				}
				boolean if_spt_job_no_count=false;
				if(print_hub_info!=null){
					if_spt_job_no_count=print_hub_info.isVersionHier("1.6.3");
				}
				if(if_spt_job_no_count){
					setJobType(99);
				}else{
					setJobType(3);
				}
				// The steps run in order: create, dispatch, finishupload, then confirmjob only
				// when createjob reported needUnlock. Each failure reports its own message and
				// stops.
				if (_creatPrintJob(con)) {
					sendCount = 0;
					Result r_res = null;
					if (postUrl == null) {

						if (mPL != null && !mPL.cancel) {
							mPL.actionResult("post url is null",
									16,
									Result.FAILURE_UNKNOWN);
						}
					} else if ((r_res = disPatchOrders(con)) == Result.SUCCESS) {
						r_res = finishAssetUpload(con);

						if (r_res == Result.SUCCESS) {
							if (!needsUnlock) {
								if (mPL != null && !mPL.cancel) {
									mPL.actionResult(
											"",
											16,
											r_res);
								}
								return;
							}
							String msg = null;
							Result confirm_res = mConfirmPrintJob(jobID,
									con);

							if (confirm_res == Result.SUCCESS) {
								if (mPL != null && !mPL.cancel) {
									mPL.actionResult(
											"",
											16,
											confirm_res);
									return;
								}
							} else {
								msg = "failed ConfirmPrintJob";
							}
							// A failed confirmation clears the cart and job state before
							// reporting.
							clear();

							if (mPL != null && !mPL.cancel) {
								mPL.actionResult(msg,
										16,
										Result.FAILURE_UNKNOWN);
							}
							return;
						}

						if (mPL != null && !mPL.cancel) {
							mPL.actionResult("failed finishAssetUpload",
									16,
									Result.FAILURE_UNKNOWN);
						}
					} else {

						if (mPL != null && !mPL.cancel) {
							mPL.actionResult("failed dispatch orders",
									16,
									Result.FAILURE_UNKNOWN);
						}
					}
				} else {
					if (mPL != null && !mPL.cancel) {
						mPL.actionResult("create job failed",
								16,
								Result.FAILURE_UNKNOWN);
					}
				}
			}
		};
		HW.post(run);
	}

	/**
	 * Sends unlockjobs with an optional unlock code and reports action 17. Success delivers the
	 * hub's jobIds string and failure its message. The code is appended without URL encoding.
	 */
	public void unLockJobs(final Context con,final boolean isOnCurrent,
			final String pswd, PrintProgressListener mls) {
		final PrintProgressListener mPL = getMPrintProgressListener(mls);

		StringBuilder sb = new StringBuilder();
		String ip = SharedPreferrenceUtil.getString(con, R.string.spsn_pm_ip); 
		sb.append(ip);
		sb.append("unlockjobs?");
		sb.append(getClientId(con));
		if (pswd != null) {
			sb.append('&');
			sb.append("unlockCode=");
			sb.append(pswd);
		}

		Responce rs = new Responce(mPL, 17) {
			@Override
			public Object handleResponce(InputStream in,
					final PrintProgressListener mPL) {
				JsonReader reader = null;
				String status = null;
				String msg = null;
				String jobIds = null;
				try {
					reader = new JsonReader(new InputStreamReader(in, "UTF-8"));

					try {
						reader.beginObject();
						while (reader.hasNext()) {
							String name = reader.nextName();
							if (name.equals("status")) {
								status = reader.nextString();
							} else if (name.equals("message")) {
								msg = reader.nextString();
							} else if (name.equals("jobIds")) {
								jobIds = reader.nextString();
							} else {
								reader.skipValue();
							}

						}
						reader.endObject();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				} finally {
					if (reader != null) {
						try {
							reader.close();

						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				if ("success".equals(status)) {
					handleResults(this.mls, jobIds, ID, Result.SUCCESS);
				} else {
					handleResults(this.mls, msg, ID,
							Result.FAILURE_UNKNOWN);
					jobIds = msg;
				}
				return jobIds;
			}
		};
		commitURLEvent(sb.toString(),isOnCurrent , rs);
	}

	public boolean isSelfUnlock() {
		return selfUnlock;
	}

	/**
	 * Asks getunlockcode for a job's code, optionally scoped by jbi.jobId, and reports action 18.
	 * On success jbi.unlockCode is set (an empty code is stored as null) and jbi is delivered; on
	 * failure the hub's message is delivered.
	 */
	public void getUnlockCode(final Context con,final boolean isOnCurrent,
			final PrintJobInfo jbi, PrintProgressListener mls) {
		final PrintProgressListener mPL = getMPrintProgressListener(mls);

		StringBuilder sb = new StringBuilder();
		String ip = SharedPreferrenceUtil.getString(con, R.string.spsn_pm_ip); 
		sb.append(ip);
		sb.append("getunlockcode?");
		sb.append(getClientId(con));
		if (jbi != null && jbi.jobId != null) {
			sb.append('&');
			sb.append("jobId=");
			sb.append(jbi.jobId);
		}
		Responce rs = new Responce(mPL, 18) {
			@Override
			public Object handleResponce(InputStream in,
					final PrintProgressListener mPL) {
				JsonReader reader = null;
				String sts = null;
				Object responseObj = null;
				String unlockCode = null;
				try {
					reader = new JsonReader(new InputStreamReader(in, "UTF-8"));

					try {
						reader.beginObject();
						while (reader.hasNext()) {
							String name = reader.nextName();
							if (name.equals("status")) {
								sts = reader.nextString();
							} else if (name.equals("message")) {
								responseObj = reader.nextString();
							} else if (name.equals("unlockCode")) {
								unlockCode = reader.nextString();
							} else {
								reader.skipValue();
							}

						}
						reader.endObject();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				} finally {
					if (reader != null) {
						try {
							reader.close();

						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				if ("success".equals(sts)) {
					if ("".equals(unlockCode)) {
						unlockCode = null;
					}
					jbi.unlockCode = unlockCode;
					responseObj = jbi;
					handleResults(this.mls, jbi, ID, Result.SUCCESS);

				} else {
					handleResults(this.mls, responseObj, ID,
							Result.FAILURE_UNKNOWN);
				}
				return responseObj;
			}
		};
		commitURLEvent(sb.toString(),isOnCurrent , rs);
	}

	/**
	 * Sends the same getunlockcode endpoint as getUnlockCode, but with an unlockCode parameter
	 * instead of jobId. Reports action 19 with the returned jobId, or with the message on failure.
	 */
	public void unLockJob(final Context con,final boolean isOnCurrent,
			final String unlock_code, PrintProgressListener mls) {
		final PrintProgressListener mPL = getMPrintProgressListener(mls);

		StringBuilder sb = new StringBuilder();
		String ip = SharedPreferrenceUtil.getString(con, R.string.spsn_pm_ip); 
		sb.append(ip);
		sb.append("getunlockcode?");
		sb.append(getClientId(con));
		if (unlock_code != null) {
			sb.append('&');
			sb.append("unlockCode=");
			sb.append(unlock_code);
		}

		Responce rs = new Responce(mPL, 19) {
			@Override
			public Object handleResponce(InputStream in,
					final PrintProgressListener mPL) {
				JsonReader reader = null;
				String sts = null;
				String msg = null;
				String job_id = null;
				try {
					reader = new JsonReader(new InputStreamReader(in, "UTF-8"));

					try {
						reader.beginObject();
						while (reader.hasNext()) {
							String name = reader.nextName();
							if (name.equals("status")) {
								sts = reader.nextString();
							} else if (name.equals("message")) {
								msg = reader.nextString();
							} else if (name.equals("jobId")) {
								job_id = reader.nextString();

							} else {
								reader.skipValue();
							}

						}
						reader.endObject();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				} finally {
					if (reader != null) {
						try {
							reader.close();

						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				if ("success".equals(sts)) {
					handleResults(this.mls, job_id, ID, Result.SUCCESS);

				} else {
					handleResults(this.mls, msg, ID,
							Result.FAILURE_UNKNOWN);
					job_id = msg;
				}

				return job_id;
			}
		};
		commitURLEvent(sb.toString(),isOnCurrent , rs);
	}

	/**
	 * Order count for a size code 1 to 4, or -1 for any other code; the counts are only current
	 * after makeCounts.
	 */
	public int getOderNumByType(int tp) {
		switch (tp) {
		case 1:
			return amount_od[0];
		case 2:
			return amount_od[1];
		case 3:
			return amount_od[2];
		case 4:
			return amount_od[3];
		default:
			return -1;
		}
	}

	/**
	 * Print count for a size code 1 to 4, or -1; the buckets reflect the last recount or
	 * default-size shift.
	 */
	public int getPrintsNumByType(int tp) {
		switch (tp) {
		case 1:
			return amount[0];
		case 2:
			return amount[1];
		case 3:
			return amount[2];
		case 4:
			return amount[3];
		default:
			return -1;
		}
	}

	/**
	 * Recounts, then returns one entry per size bucket that has prints, in code order 1 to 4.
	 * Example: buckets {4, 0, 1, 0} give two entries, code 1 with 4 prints and code 3 with 1
	 * print.
	 */
	public OrderSummaryInfo[] getOrderSummary() {
		makeCounts();
		int len = amount.length;
		int cc = 0;
		for (int i = 0; i < len; i++) {
			if (amount[i] != 0) {
				cc++;
			}
		}
		OrderSummaryInfo[] ods = new OrderSummaryInfo[cc];
		int p = 0;
		for (int i = 0; i < len; i++) {
			if (amount[i] != 0) {
				ods[p] = new OrderSummaryInfo();
				ods[p].amount = amount[i];
				switch (i) {
				case 0:
					ods[p].print_type_id = 1;
					break;
				case 1:
					ods[p].print_type_id = 2;
					break;
				case 2:
					ods[p].print_type_id = 3;
					break;
				case 3:
					ods[p].print_type_id = 4;
					break;
				default:
					break;
				}
				p++;
			}
		}
		return ods;
	}

	/**
	 * Adds sz to the order counter of a size code 1 to 4; other codes are ignored.
	 */
	private void addAmount_od(int tp, int sz) {
		switch (tp) {
		case 1:
			amount_od[0] += sz;
			break;
		case 2:
			amount_od[1] += sz;
			break;
		case 3:
			amount_od[2] += sz;
			break;
		case 4:
			amount_od[3] += sz;
			break;
		default:
			break;
		}
	}

	/**
	 * Rebuilds both counters from each order's typeSize. Orders with typeSize -1, which follow the
	 * default size, fall to default and are not counted.
	 */
	public void makeCounts() {
		Iterator<PrintOrder> it = printStack.iterator();
		amount_od[0] = 0;
		amount_od[1] = 0;
		amount_od[2] = 0;
		amount_od[3] = 0;
		amount[0] = 0;
		amount[1] = 0;
		amount[2] = 0;
		amount[3] = 0;
		while (it.hasNext()) {
			PrintOrder p = it.next();
			switch (p.typeSize) {
			case 1:
				amount[0] += p.amount;
				amount_od[0]++;
				break;
			case 2:
				amount[1] += p.amount;
				amount_od[1]++;
				break;
			case 3:
				amount[2] += p.amount;
				amount_od[2]++;
				break;
			case 4:
				amount[3] += p.amount;
				amount_od[3]++;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Restarts the upload of the current job and reports action 3 (ID_FINISH_SENDING). sendCount
	 * is reset first. checkIfAllUploaded then refreshes the sent flags and may already re-dispatch
	 * missing assets, before the explicit dispatch and finishupload. The lock is set even when the
	 * run is posted.
	 */
	public void reTryUpload(final Context con, boolean isOnCurrent) {
		PRINT_SAFTY_LOCK = true;
		Runnable run = new Runnable() {

			@Override
			public void run() {
				sendCount = 0;
				checkIfAllUploaded(con, mPrintProgressListener);
				Result result1 = disPatchOrders(con);
				if (result1 == Result.SUCCESS) {
					result1 = finishAssetUpload(con);
				}
				if (mPrintProgressListener != null
						&& !mPrintProgressListener.cancel) {
					mPrintProgressListener.actionResult(jobID, 3, result1);
				}
				PRINT_SAFTY_LOCK = false;
			}
		};
		if (isOnCurrent) {
			run.run();
		} else {
			HW.post(run);
		}
	}

	/**
	 * Composes one image on a white canvas sized from the 6x8 resolution, with the source drawn at
	 * the 5x7 resolution and centred. The canvas takes p.x as its height and p.y as its width.
	 * Returns the temp file path, or null after showing a toast when processLayout fails.
	 */
	private String _305_convert_save(Context con,
			ImageProcessor ip, String file) {
		String s = null;
		LayoutInfo li = new LayoutInfo();
		File fl = AssetsSaver.getInstance().creatTempFile(con, ".jpg");
		li.setDestImageFileName(fl.getAbsolutePath());

		Point p = parse305(this.get6RString());
		Point p2 = parse305(this.get5RString());

		li.setTargetHeight(p.x);
		li.setTargetWidth(p.y);
		li.setBackgroundColor(Color.WHITE);
		LayoutLayer lay = new LayoutLayer();
		lay.setSrcImageFile(file);
		lay.setImgHeight(p2.y);
		lay.setImgWidth(p2.x);
		lay.setImgCenterX(p.x >> 1);
		lay.setImgCenterY(p.y >> 1);
		li.addLayer(lay);

		int code = ip.processLayout(li);
		if (code == 0) {
			s = fl.getAbsolutePath();
		} else {
			String s1 = con.getString(R.string.warn_render_image_failed); 
			DialogBuilderKodak.showToast(null, con, 0, s1,
					300);
		}
		return s;
	}

	/**
	 * Progress callbacks for preExectur: after each rendered order, on1stGrade receives the number
	 * done so far as its first argument and the total as its second.
	 */
	public interface _2GradeExecturListener{
		public void on1stGrade(int totalonStackSize, int totalRendered);
		public void on2dGrade(int totalRendered, int totalSent);
	}
	
	/**
	 * Raises the stop flag checked by pre_processing and the preExectur loop; an order already
	 * being rendered when it is raised still finishes.
	 */
	public void cancelPreExectur(){
		this.cancelPreExectur=true;
	}
	
	/**
	 * Renders orders ahead of sending, in one posted runnable. In all cases it first loads printer
	 * info if none is cached; rendering happens only for JOB_TYPE_PRINTS jobs, after is305 is
	 * refreshed. The stop flag is reset when the runnable starts, so only a cancel raised during
	 * the loop stops it.
	 */
	public void preExectur(final Context con,final _2GradeExecturListener ls) {

		Runnable run = new Runnable() {

			@Override
			public void run() {
				if (prin == null) {
					prin = getPrinterInfo(con, true, null);
					if (prin != null) prin.save(con);
				}
				cancelPreExectur = false;
				if(mJobType==0){
					is305 = is305Printter();
					int sz = getOrdersSize();
					if (sz > 0) {
						for (int i = 0; i < sz; i++) {
							logs(con, "working on pre_ex " + cancelPreExectur);
							if (cancelPreExectur == false) {
								PrintOrder po = printStack.get(i);
								long sys_t = System.currentTimeMillis();
								pre_processing(con, po);
								Log.d("render consuming", (System.currentTimeMillis() - sys_t) + "");
								if(ls!=null)ls.on1stGrade(i+1, sz);
							} else {
								break;
							}
						}
					}
				}
			}
		};
		HW.post(run);
	}

	private void logs(Context con, String s) {
	}
	
	/**
	 * Creates the job in a posted runnable under PRINT_SAFTY_LOCK. A second call while the lock is
	 * held does nothing, and a failed createjob releases the lock.
	 */
	public void createPrintOrder(final Context con){
		if (!this.PRINT_SAFTY_LOCK) {
			this.PRINT_SAFTY_LOCK = true;
			Runnable run = new Runnable() {

				@Override
				public void run() {
					postUrl = null;
					sendCount = 0;

					boolean b = _creatPrintJob(con);
					if (b == false) {
						PRINT_SAFTY_LOCK=false;
						return;
					}else{
						logs(con, "create job success");
					}
				}
			};
			HW.post(run);
			
		}		
	}


	/**
	 * Uploads the orders of a job created earlier and reports action 3 (ID_FINISH_SENDING). The
	 * lock is tested inside the runnable, so a call made while another send holds it ends without
	 * a callback. Without postUrl it reports FAILURE_NOT_FIND_VPM.
	 */
	public void sendPictures(final Context con){
		Runnable run = new Runnable() {
			@Override
			public void run() {
				logs(con, "began sending..."+postUrl);
				if (PRINT_SAFTY_LOCK) return;
				PRINT_SAFTY_LOCK=true;

				cancelPreExectur=false;

				if(postUrl!=null){
					Result res = disPatchOrders(con);
					if(res == Result.SUCCESS){
						res = finishAssetUpload(con);
					}
					if (mPrintProgressListener != null&&!mPrintProgressListener.cancel){
						mPrintProgressListener.actionResult(jobID, 3,
								res);}
				}else{
					if (mPrintProgressListener != null&&!mPrintProgressListener.cancel){
					mPrintProgressListener.actionResult(jobID, 3,
							Result.FAILURE_NOT_FIND_VPM);}
				}
				
				PRINT_SAFTY_LOCK=false;
			}
		};
		HW.post(run);
		
	}
	
	/**
	 * Renders one raw picture to the target resolution and stores the output in proxecuetedPath;
	 * null orders, orders that are not raw, and calls after a cancel leave things as they are. A
	 * crop rectangle switches to kktImageRender, which works on path4Render when that is set. On
	 * failure a message goes to the listener and proxecuetedPath is not touched.
	 */
	private void pre_processing(Context con, PrintOrder po) {
		if(po==null) return;
		if(cancelPreExectur) return;
		ImageProcessor ip = new ImageProcessor();
		
		logs(con, "working on pre_ex " + cancelPreExectur);
		if (po.isRawPic()){

			Point p;
			if (is305) {
				p = parse305(po.getPrintSizeType());
			} else if(isNoritsuConnected()){
				p = parseNoritsu(po.getPrintSizeType(), con);
			}else{
				p = parseSizeComm(po.getPrintSizeType(), con);
			}

			File fl = AssetsSaver.getInstance().creatTempFile(con, ".jpg");
			String newPath = fl.getAbsolutePath();
			String oldPath = po.path;
			int rscode;

			// Orders that are not TYPE_PRINTS use fill mode; TYPE_PRINTS orders are cropped.
			boolean fitModeFill = PrintOrder.TYPE_PRINTS != po.getType();
			// render mode: 0 fills the target area, 1 crops to it
			int fitMode = fitModeFill ? 0 : 1;
			
			// On a 305 printer, an order with size code 2 is rendered in two steps. It is first
			// rendered to its current size's resolution. Then the order is switched to size code
			// 3, and the image is placed onto a canvas at the new size's resolution, using the
			// resource background colour for templates listed in rendering_templateIds. Only the
			// second step's return code is checked.
			if (po.typeSize == 2 && is305) {
				if(po.getCropRect()==null)
				ip.fillImage(oldPath, newPath, p.x, p.y, fitModeFill);
				else{
					BaseRect br = po.getCropRect();
					ip.kktImageRender(po.path4Render==null?oldPath:po.path4Render, newPath, br.left, br.top, br.getWidth(), br.getHeight(), p.x, p.y, fitMode);
				}
				po.setRequestSize(po.getPrintSizeType());
				po.setSize(3, false);
				p = parse305(po.getPrintSizeType());
				File fl2 = AssetsSaver.getInstance().creatTempFile(con, ".jpg");
				String _newPath = fl2.getAbsolutePath();
				
				List<String> templateIds = Arrays.asList(con.getResources().getStringArray(R.array.rendering_templateIds));
				if (templateIds.contains(po.getTemplateId())) {
					rscode = ip.placeImageToRegion(newPath, _newPath, p.x, p.y, con.getResources().getColor(R.color.bg_rendering_5r_collage));
				} else {
					rscode = ip.placeImageToRegion(newPath, _newPath, p.x, p.y);
				}
				newPath = _newPath;
				
			} else {
				if(po.getCropRect()==null)
					rscode = ip.fillImage(oldPath, newPath, p.x, p.y, fitModeFill);
				else{
					BaseRect br = po.getCropRect();
					rscode = ip.kktImageRender(po.path4Render==null?oldPath:po.path4Render, newPath, br.left, br.top, br.getWidth(), br.getHeight(), p.x, p.y, fitMode);
				}
			}
			
			if (rscode == 0) {
				
				po.proxecuetedPath = newPath;
				
			} else {
				String s = con.getString(R.string.warn_render_image_failed);
				showMessage(s);
			}
		}
	}
	/**
	 * Alternative renderer using CLJPEGlib. Fill mode follows the job type instead of the order
	 * type, and there is no crop rectangle or isNoritsuConnected branch. A size-code-2 order on a
	 * 305 printer goes through processImage57, with the 6x8 resolution as its second size.
	 */
	private void pre_processing_CL(Context con, PrintOrder po) {
		logs(con, "working on pre_ex " + cancelPreExectur);
		if (cancelPreExectur == true)
			return;
			
		if (po.isRawPic()){
		
		Point p;
		if (is305) {
			p = parse305(po.getPrintSizeType());
		} else {
			p = parseSizeComm(po.getPrintSizeType(), con);
		}

		File fl = AssetsSaver.getInstance().creatTempFile(con, ".jpg");
		String newPath = fl.getAbsolutePath();
		String oldPath = po.path;
		int rscode;

		boolean fitModeFill = mJobType != 0;

		CLJPEGlib clc = new CLJPEGlib();
		
		if (po.typeSize == 2 && is305) {
			Point pxx = parse305(this.get6RString());
			rscode = clc.processImage57(oldPath, newPath, p.x, p.y, pxx.x, pxx.y);
		} else
			rscode = clc.processImage(oldPath, newPath, p.x, p.y, fitModeFill);

		if (rscode == 0) {
			
			po.proxecuetedPath = newPath;
			
		} else {
			String s = con.getString(R.string.warn_render_image_failed);
			showMessage(s);
		}
		}
	}

	/**
	 * Sends a text message with action -1 and Result.MESSAGE; unlike most callbacks, the cancel
	 * flag is not checked.
	 */
	private void showMessage(String s) {
		if (mPrintProgressListener != null) {
			mPrintProgressListener.actionResult(s,
					-1, Result.MESSAGE);
		}
	}

	public void setDoRender(boolean b) {
		doRender = b;
	}
	
	public PrintHubInfo getPrintHubInfo() {
		return this.print_hub_info;
	}
	/**
	 * Case-insensitive substring test on the printer model, lowering case with the default locale;
	 * false without printer info or a model.
	 */
	public boolean isNoritsuConnected(){
		if(prin==null || prin.model==null){
			return false;
		}else{ return (prin.model.toLowerCase(Locale.getDefault()).contains("noritsu")); }
	}
	
	/**
	 * True when the printer lists 3.5x5 among its sizes and its model contains the name with this
	 * exact capitalisation, unlike the case-insensitive check in isNoritsuConnected.
	 */
	public boolean isNoritsuSupport3R(){
		boolean rel = false;
		boolean isContains35 = false;
		if(prin!=null&&prin.getSurportSize()!=null){
			for(String str:prin.getSurportSize()){
				if(str.equals(this.get3RString())){
					isContains35 = true;
					break;
				}
			}
			if(prin!=null&&prin.model!=null&&prin.model.contains("Noritsu")&&isContains35)
				rel = true;
		}
		return rel;
	}
	
	/**
	 * Stored flag, honoured only for JOB_TYPE_PRINTS jobs; the overload below tests the order's
	 * type instead.
	 */
	public boolean isNoritsuSupport3RWrapper(){
		return isNoritsuSupport3RWrapper && mJobType == 0 ;
	}

	/**
	 * Stores the flag and returns it.
	 */
	public boolean saveNoritsuSupport3RWrapper(boolean isSupported){
		return isNoritsuSupport3RWrapper=isSupported;
	}
	
	public boolean isNoritsuSupport3RWrapper(PrintOrder o){
		return isNoritsuSupport3RWrapper&&PrintOrder.TYPE_PRINTS==o.getType() ;
	}
	
	/**
	 * Returns false at the first order whose size PrintHubWrapper reports as unsupported, and true
	 * for an empty stack.
	 */
	public boolean validateAllPrintSize(Context con){
		PrintHubWrapper phw = PrintHubWrapper.getInstance();
		boolean rel;
		int num = printStack.size();
		for(int i=0;i<num;i++){
			PrintOrder po = printStack.get(i);
			rel = phw.isPrinterSupportSize(po.getSize(), con);
			if(!rel)return false;
			
		}
		return true;
	}

	/**
	 * Size names are exact strings compared with requestSize, server size keys and statistics
	 * fields. The reverse forms name the swapped orientation and are only looked up in
	 * printerDefaultResolution.
	 */
	public String get3RString(){
		return "3.5x5";
	}
	
	public String getReverse3RString(){
		return "5x3.5";
	}

	
	public String get4RString(){
		return "4x6";
	}
	
	public String getReverse4RString(){
		return "6x4";
	}
	
	public String get5RString(){
		return "5x7";
	}
	
	public String getReverse5RString(){
		return "7x5";
	}
	
	public String get6RString(){
		return "6x8";
	}
	
	public String getReverse6RString(){
		return "8x6";
	}
	
	
	public String get8RString(){
		return "8x10";
	}
	
	public String getReverse8RString(){
		return "10x8";
	}
	
	
	/**
	 * Copies references from printStack into the side cart, replacing its content; an empty stack
	 * returns early and leaves the cart as it was.
	 */
	public void saveOrders(){
		if(printStack==null||printStack.size()==0){
			return ; 
		}
		if(printStackTempStore==null) printStackTempStore = new Stack<PrintOrder>();
		printStackTempStore.clear();
		for(int i=0;i<printStack.size();i++){
			PrintOrder po = getOrderAt(i);
			printStackTempStore.add(po);
		}

	}
	
	/**
	 * Appends the cart's orders after whatever printStack already holds, then empties the cart.
	 */
	public void restoreOrders(){
		if(printStackTempStore==null||printStackTempStore.size()==0){
			return ; 
		}
		for(int i=0;i<printStackTempStore.size();i++){
			PrintOrder po = printStackTempStore.get(i);
			printStack.add(po);
		}
		printStackTempStore.clear();
	}

	/**
	 * Adds an order to the side cart unless an equal one, by PrintOrder.equals, is already there.
	 */
	public void addOrderToCart(PrintOrder po) {
		if(printStackTempStore==null) printStackTempStore = new Stack<PrintOrder>();
		if(!printStackTempStore.contains(po))printStackTempStore.add(po);
	}
	

	public void clearShoppingCart() {
		if(printStackTempStore!=null)printStackTempStore.clear();
	}
	
	/**
	 * printStackTempStore is null until addOrderToCart, or saveOrders with a non-empty stack,
	 * creates it.
	 */
	public int getOrderCountInCart(){
		return printStackTempStore.size();
	}
	
	/**
	 * Summary for compound jobs in the same label,count@… layout as getPrintInfo, counting only
	 * orders whose requestSize is one of the four names; returns null when printStack is empty.
	 * Example: orders requesting 6x8 with 2 copies and 3.5x5 with 1 copy give <3.5x5 label>,1@<4x6
	 * label>,0@<5x7 label>,0@<6x8 label>,2.
	 */
	public String getPrintsSummary(Context context) {
		int count = getOrdersSize();
		String s = null;
		if (count > 0) {
			Map<String, Integer> rel = new HashMap<String, Integer>();
			rel.put(this.get3RString(), 0);
			rel.put(this.get4RString(), 0);
			rel.put(this.get5RString(), 0);
			rel.put(this.get6RString(), 0);

			for (int i = 0; i < count; i++) {
				PrintOrder po = getOrderAt(i);
				if (po.requestSize != null) {
					if (po.requestSize.equals(this.get4RString())) {
						calcOrderByPrintSize(rel, this.get4RString(), po.getAmount());
					} else if (po.requestSize.equals(this.get5RString())) {
						calcOrderByPrintSize(rel, this.get5RString(), po.getAmount());
					} else if (po.requestSize.equals(this.get6RString())) {
						calcOrderByPrintSize(rel, this.get6RString(), po.getAmount());
					}else if (po.requestSize.equals(this.get3RString())) {
						calcOrderByPrintSize(rel, this.get3RString(), po.getAmount());
					}
				}
			}
			
			s = MeasureTypeSetter.getInstance().sizeMachine(context, 3)+","+String.valueOf(rel.get(this.get3RString()))+"@" +
			MeasureTypeSetter.getInstance().sizeMachine(context, 4)+","+String.valueOf(rel.get(this.get4RString()))+"@"+
					MeasureTypeSetter.getInstance().sizeMachine(context, 5)+","+String.valueOf(rel.get(this.get5RString()))+"@"+
					MeasureTypeSetter.getInstance().sizeMachine(context, 6)+","+String.valueOf(rel.get(this.get6RString()));
		}
		return s;
	}
	
	/**
	 * Adds increment to the count for size; a size not yet in the map starts at 1 instead.
	 * getPrintsSummary seeds all four names first, so its calls always take the first branch.
	 */
	private void calcOrderByPrintSize(Map<String, Integer> rel, String size,int increment) {
		if (rel.containsKey(size)) {
			int value = rel.get(size);
			rel.put(size, value + increment);
		} else {
			rel.put(size, 1);
		}
	}
	
	/**
	 * Resolution for a size name: the built-in table when there is no printer info or
	 * isNoritsuConnected is true, and otherwise the printer's own table with the built-in table as
	 * fallback. May return null for a name neither table knows.
	 */
	public Point getPrinterSupportResolution(String size){
		Point rel = null;
		
		if(this.prin==null){
			rel = printerDefaultResolution(size);
		}else if(isNoritsuConnected()){
			rel = printerDefaultResolution(size);
		}else{
			rel = prin.getSupportedResolution(size);
			if(rel==null)
				rel=printerDefaultResolution(size);
		}
		return rel;
	}
		
	/**
	 * Built-in resolutions per size name and printer family. Landscape names give the width first
	 * and the reverse names swap it; 8x10 and unknown names give null. Example: 6x8 gives
	 * 2422x1864 when is305Printter is true and isNoritsuConnected is false, and 2400x1800 for the
	 * common family.
	 */
	public Point printerDefaultResolution(String size){
		if(this.get3RString().equals(size)){
			return isNoritsuConnected()?
					new Point(1250,875):
					new Point(1500,1050);
		}else if(this.get4RString().equals(size)){
			return isNoritsuConnected()?
					new Point(1500,1000):
					is305Printter()?new Point(1864,1218): new Point(1800,1200);
		}else if(this.get5RString().equals(size)){
			return isNoritsuConnected()?
					new Point(1750,1250):
					is305Printter()?new Point(2100,1500):new Point(2100,1500);
		}else if(this.get6RString().equals(size)){
			return isNoritsuConnected()?
					new Point(2000,1500):
					is305Printter()?new Point(2422,1864):new Point(2400,1800);
		}else if(this.getReverse3RString().equals(size)){
			return isNoritsuConnected()?
					new Point(875,1250):new Point(1050,1500);
		}else if(this.getReverse4RString().equals(size)){
			return isNoritsuConnected()?
					new Point(1000,1500):new Point(1200,1800);
		}else if(this.getReverse5RString().equals(size)){
			return isNoritsuConnected()?
					new Point(1250,1750):new Point(1500,2100);
		}else if(this.getReverse6RString().equals(size)){
			return isNoritsuConnected()?
					new Point(1500,2000): new Point(1800,2400);
		}
		return null;
	}
	


	/**
	 * Replaces the registration code through resetregistercode, appending newCode without
	 * encoding. Reports action 30 with the hub's message and returns the status string.
	 */
	public void resetRegisterCode(Context con,
			boolean isOnCurrent, PrintProgressListener mls, String newCode) {
		final PrintProgressListener mPrintProgressListener = getMPrintProgressListener(mls);
		String ip = SharedPreferrenceUtil.getString(con, R.string.spsn_pm_ip);
		
		String clientId = getClientId(con);
		Responce rs = new Responce(mPrintProgressListener,
				30) {

			@Override
			public Object handleResponce(InputStream in, PrintProgressListener listener) {
				JsonReader reader=null;
				String status=null;
				String msg = null;
				// The do-while(false) lets a failed reader construction break straight to the
				// close-and-report code below. Any non-IO throwable closes the reader and is
				// rethrown.
				do {
					try {
						reader = new JsonReader(new InputStreamReader(
								in, "UTF-8"));
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
						break;
					}
					try {
						reader.beginObject();
						while (reader.hasNext()) {
							String name = reader.nextName();
							if (name.equals("status")) {
								status = reader.nextString();
							} else if (name.equals("message")) {
								msg = reader.nextString();
							} else {
								reader.skipValue();
							}
						}
						reader.endObject();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (Throwable t) {
						try {
							reader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						throw t;
					}

				} while (false);

				if (reader!= null) {
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if(status!=null && status.equals("success")){
					handleResults(listener, msg, ID,
							Result.SUCCESS);
				}else{
					handleResults(listener, msg, ID,
							Result.FAILURE_UNKNOWN);
				}
				return status;
			}

		};

		commitURLEvent(ip+"resetregistercode?" + clientId+"&newCode="+newCode, isOnCurrent, rs);

	
	}

    /**
     * One size bucket of getOrderSummary. Its orders are gathered by typeSize on the first
     * getOrders call and cached in ods.
     */
    public class OrderSummaryInfo {
        public int amount;
        public int print_type_id;
        public PrintOrder[] ods = null;

        public PrintOrder[] getOrders() {
            if (ods == null) {
                LinkedList<PrintOrder> cls = new LinkedList<PrintOrder>();
                Iterator<PrintOrder> it = printStack.iterator();
                while (it.hasNext()) {
                    PrintOrder p = it.next();
                    if (p.typeSize == print_type_id) {
                        cls.addLast(p);
                    }
                }

                int i = 0;
                ods = new PrintOrder[cls.size()];
                it = cls.iterator();
                while (it.hasNext()) {
                    PrintOrder p = it.next();
                    ods[i++] = p;
                }
            }
            return ods;
        }

        /**
         * Drops po from the cached array by identity. It assumes po occurs there exactly once,
         * since the copy is one element shorter. It does nothing before getOrders has filled the
         * cache, and printStack is not touched.
         */
        public void removeOrder(PrintOrder po) {
            if (ods != null) {
                int len = ods.length;
                PrintOrder[] nods = new PrintOrder[len - 1];
                int i = 0, j = 0;
                for (; i < len; i++) {
                    PrintOrder p = ods[i];
                    if (p != po) {
                        nods[j++] = p;
                    }
                }
                ods = nods;
            }
        }
    }

    /**
     * Sends unregister and reports action 31 with the hub's message; success marks the client as
     * not registered in PrintHubWrapper.
     */
    public void unregisterDevice(final Context con, boolean isOnCurrent,
                                 PrintProgressListener mls) {
        final PrintProgressListener mPL = getMPrintProgressListener(mls);

        String ip = SharedPreferrenceUtil.getString(con, R.string.spsn_pm_ip);
        String clientId = getClientId(con);

        Responce rs = new Responce(mPL, 31) {
            public Object handleResponce(InputStream in,
                                         PrintProgressListener mPL) {
                String res = null, message = null;
                JsonReader jr = null;
                try {
                    jr = new JsonReader(new InputStreamReader(in, "UTF-8"));
                    jr.beginObject();
                    while (jr.hasNext()) {
                        String name = jr.nextName();
                        if (name.equals("status")) {
                            res = jr.nextString();
                        } else if (name.equals("message")) {
                            message = jr.nextString();
                        } else {
                            jr.skipValue();
                        }
                    }
                    jr.endObject();

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (jr != null) {
                        try {
                            jr.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (res != null && res.equals("success")) {
                    handleResults(mPL, message, 31, Result.SUCCESS);
                    PrintHubWrapper.getInstance().setRegistered2PH(false);

                } else {
                    handleResults(mPL, message, 31, Result.FAILURE_UNKNOWN);
                }
                return res;
            }
        };

        StringBuilder sb = new StringBuilder();
        sb.append(ip).append("unregister?").append(clientId);
        commitURLEvent(sb.toString(), isOnCurrent, rs);
    }

    /**
     * Sends getregistercode and reports action 32, with the code on success and the message
     * otherwise; returns the status string.
     */
    public void getCurrentRegisterCode(final Context con,
                                       boolean isOnCurrent, PrintProgressListener mls) {
        final PrintProgressListener mPL = getMPrintProgressListener(mls);
        String ip = SharedPreferrenceUtil.getString(con, R.string.spsn_pm_ip);
        String clientId = getClientId(con);

        Responce rs = new Responce(mPL, 32) {
            public Object handleResponce(InputStream in,
                                         PrintProgressListener mPL) {

                String res = null, message = null, registerCode = null;
                JsonReader jr = null;
                try {
                    jr = new JsonReader(new InputStreamReader(in, "UTF-8"));
                    jr.beginObject();
                    while (jr.hasNext()) {
                        String name = jr.nextName();
                        if (name.equals("status")) {
                            res = jr.nextString();
                        } else if (name.equals("message")) {
                            message = jr.nextString();
                        } else if (name.equals("registerCode")) {
                            registerCode = jr.nextString();
                        } else {
                            jr.skipValue();
                        }
                    }
                    jr.endObject();

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (jr != null) {
                        try {
                            jr.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (res != null && res.equals("success")) {
                    handleResults(mPL, registerCode, 32, Result.SUCCESS);

                } else {
                    handleResults(mPL, message, 32, Result.FAILURE_UNKNOWN);
                }

                return res;
            }
        };

        StringBuilder sb = new StringBuilder();
        sb.append(ip).append("getregistercode?").append(clientId);
        commitURLEvent(sb.toString(), isOnCurrent, rs);
    }

    /**
     * Requests the event log from startDate, adding endDate only when it is non-empty, and hands
     * the raw response stream to the listener as action 33. startDate is appended as given, so
     * null becomes startDate=null.
     */
    public void getEventLog(final Context con, boolean isOnCurrent,
                            PrintProgressListener mls, String startDate, String endDate) {

        final PrintProgressListener mPL = getMPrintProgressListener(mls);
        StringBuilder sb = new StringBuilder();
        String ip = SharedPreferrenceUtil.getString(con, R.string.spsn_pm_ip);
        sb.append(ip).append("geteventlog?");
        sb.append(getClientId(con));

        sb.append("&startDate=");
        sb.append(startDate);
        if (endDate != null && !endDate.isEmpty()) {
            sb.append("&endDate=");
            sb.append(endDate);
        }

        Responce rs = new Responce(mPL, 33) {
            public Object handleResponce(InputStream in,
                                         PrintProgressListener mPL) {
                handleResults(mPL, in, 33, Result.SUCCESS);
                return in;
            }
        };

        commitURLEvent(sb.toString(), isOnCurrent, rs);
    }

    /**
     * Sends cleareventlog and reports action 34 with the hub's message.
     */
    public void clearEventLog(final Context con, boolean isOnCurrent,
                              PrintProgressListener mls) {

        final PrintProgressListener mPL = getMPrintProgressListener(mls);
        String ip = SharedPreferrenceUtil.getString(con, R.string.spsn_pm_ip);
        String clientId = getClientId(con);

        Responce rs = new Responce(mPL, 34) {

            public Object handleResponce(InputStream in,
                                         PrintProgressListener mPL) {
                String res = null, message = null;
                JsonReader jr = null;
                try {
                    jr = new JsonReader(new InputStreamReader(in, "UTF-8"));
                    jr.beginObject();
                    while (jr.hasNext()) {
                        String name = jr.nextName();
                        if (name.equals("status")) {
                            res = jr.nextString();
                        } else if (name.equals("message")) {
                            message = jr.nextString();
                        } else {
                            jr.skipValue();
                        }
                    }
                    jr.endObject();

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (jr != null) {
                        try {
                            jr.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (res != null && res.equals("success")) {
                    handleResults(mPL, message, 34, Result.SUCCESS);

                } else {
                    handleResults(mPL, message, 34, Result.FAILURE_UNKNOWN);
                }

                return message;
            }
        };
        StringBuilder sb = new StringBuilder();
        sb.append(ip).append("cleareventlog?").append(clientId);
        commitURLEvent(sb.toString(), isOnCurrent, rs);

    }

    /**
     * Reads the printer state through getprinterstatus. Success delivers a PrinterStatusInfo with
     * stateCode and the two puCount values as action 29; failure delivers the message.
     */
    public void getPrinterStatus(final Context con, boolean isOnCurrent,
                                 PrintProgressListener mls) {
        final PrintProgressListener mPL = getMPrintProgressListener(mls);
        String ip = SharedPreferrenceUtil.getString(con, R.string.spsn_pm_ip);
        String clientId = getClientId(con);

        Responce rs = new Responce(mPL, 29) {
            public Object handleResponce(InputStream in,
                                         PrintProgressListener mPL) {
                String res = null, message = null;
                PrinterStatusInfo psi = new PrinterStatusInfo();
                JsonReader jr = null;
                try {
                    jr = new JsonReader(new InputStreamReader(in, "UTF-8"));
                    jr.beginObject();
                    while (jr.hasNext()) {
                        String name = jr.nextName();
                        if (name.equals("status")) {
                            res = jr.nextString();
                        } else if (name.equals("message")) {
                            message = jr.nextString();
                        } else if (name.equals("stateCode")) {
                            psi.setStateCode(jr.nextInt());
                        } else if (name.equals("puCountTotal")) {
                            psi.setPuCountTotal(jr.nextInt());
                        } else if (name.equals("puCountRemain")) {
                            psi.setPuCountRemain(jr.nextInt());
                        } else {
                            jr.skipValue();
                        }
                    }
                    jr.endObject();

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (jr != null) {
                        try {
                            jr.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (res != null && res.equals("success")) {
                    handleResults(mPL, psi, 29, Result.SUCCESS);

                } else {
                    handleResults(mPL, message, 29, Result.FAILURE_UNKNOWN);
                }

                return res;
            }
        };
        StringBuilder sb = new StringBuilder();
        sb.append(ip).append("getprinterstatus?").append(clientId);
        commitURLEvent(sb.toString(), isOnCurrent, rs);

    }

    /**
     * Option flags packed into one int, so they travel as a single decimal string between
     * getPrintOption, its callers and setPrintOption.
     */
    public static class PrintOption {
        // Bit offsets of the options packed into value

        public static final int HEADSHEET = 0, SURFACE = 1, RELEASE = 2,
                QUALITY = 4, BARCODE = 8;

        /**
         * value holds the packed bits. maxPrints -99 means not set and keeps setPrintOption from
         * sending it.
         */
        private int value, maxPrints = -99;

        public PrintOption() {
            value = 0;
        }

        /**
         * Parses a value produced by toString plus optional maxPrints text. Any parse failure
         * leaves value 0. Because maxprints is parsed before value is stored, ("21", "x") gives 0
         * and maxPrints -99, while ("21", "5") gives 21 and 5.
         */
        public PrintOption(String s, String maxprints) {
            try {
                int i = Integer.parseInt(s);
                if (maxprints != null && maxprints.length() > 0) {
                    int mpc = Integer.parseInt(maxprints);
                    setMaxPrints(mpc);
                }
                value = i;
            } catch (Exception e) {
                value = 0;
            }
        }

        public String toString() {
            return (value + "");
        }

        /**
         * Writes va into the sz-bit field starting at bit id: the field is cleared with a mask,
         * then the shifted value is masked in, so extra high bits are dropped. Example: set(2, 1,
         * 2) uses mask 12 and ORs in 4; set(2, 5, 2) also stores 1, because 20 & 12 is 4. A
         * negative id does nothing.
         */
        public void set(int id, int va, int sz) {
            if (id >= 0) {
                int striper = ((1 << sz) - 1) << id;
                int tmp = ~striper;
                this.value &= tmp;
                this.value |= ((va << id) & striper);
            }
        }

        public void set(int id, boolean b) {
            if (b) {
                set(id, 1, 1);
            } else {
                set(id, 0, 1);
            }
        }

        /**
         * Reads the sz-bit field at bit id; a negative id gives 0. Example: with value 21, get(2,
         * 2) is (21 >> 2) & 3 = 1, and get(4, 1) is 1.
         */
        public int get(int id, int sz) {
            int i = 0;
            if (id < 0) {
                i = 0;
            } else {
                int tmp = (value >> id);
                i = tmp & ((1 << sz) - 1);
            }
            return i;
        }

        /**
         * True when the single bit at id is set.
         */
        public boolean get(int id) {
            return 1 == get(id, 1);
        }

        public int getMaxPrints() {
            return maxPrints;
        }

        public void setMaxPrints(int maxPrints) {
            this.maxPrints = maxPrints;
        }
    }

}

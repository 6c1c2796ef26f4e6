package com.vallenor.mobile.util.lck.api;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;

import com.google.gson.stream.JsonReader;
import com.vallenor.mobile.util.R;
import com.vallenor.mobile.util.image.tool.FileImageUtil;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class PrintOrderWrapper {

    PrintProgressListener mPrintProgressListener;

    public int mJobType;
    private String username;
    private String telephone;

    private int defaultSize;
    private boolean needsUnlock;

    String jobID;

    private int mClientType;
    public Object PrintSafeCall;

    public boolean post_cancel;

    boolean PRINT_SAFTY_LOCK;

    PrinterInfo prin;
    int sendCount;
    CarlHandlerThread HW;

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

    public void my_handle_cancle(Context con, boolean isOnCuurent) {
        String jobId = jobID;
        clear();
        Log.e("PRINT ORDER WRAPPER:", "CMD CANCEL");
        cancelPrintJob(jobId, isOnCuurent, con, mPrintProgressListener);
    }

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
        PrintJobInfo jbi = new PrintJobInfo();
        jbi.jobId = jobID;
        final int sz = getOrdersSize();
        jbi.setAssetsIds(sz);
        querePrintJobInfo(con, true, jbi, mPrintProgressListener);
        int count = 0;
        for (int i = 0; i < sz; i++) {
            boolean b = jbi.isUploaded(i);
            PrintOrder po = getOrderAt(i);
            if (po != null) {
                po.sent = b;
            }
            if (b) {
                count++;
            }
        }
        Result result = null;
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

    public void setJobType(int type) {
        mJobType = type;
    }

    public void setClientType(int type) {
        mClientType = type;
    }

    public int getClientType() {
        return mClientType;
    }

    private int mDeviceType;

    public void setDeviceType(int type) {
        mDeviceType = type;
    }

    public void getPrintOption(final Context con, boolean isOnCurrent,
            PrintProgressListener mls) {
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
                if (prin.paperQuanlity != null) {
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

    private boolean parseBoolean(String s) {
        return s != null && s.equals("true");
    }

    public boolean ifNeedUnlock() {
        return needsUnlock;
    }

    public String getUserNameURL() {
        return username != null && !username.equals("") ? "ownerName="
                + URLEncoder.encode(username) : null;
    }

    public String getUserPhoneURL() {
        return telephone != null && !telephone.equals("") ? "ownerPhone="
                + URLEncoder.encode(telephone) : null;
    }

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
}

package com.vallenor.mobile.util.lck.api;

import android.content.Context;

import com.google.gson.stream.JsonReader;
import com.vallenor.mobile.util.R;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Stack;

public class PrintOrderWrapper {

    public interface _2GradeExecturListener {
        void on1stGrade(int frampe, int ofOverall);

        void on2dGrade(int frampe, int ofOverall);
    }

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

    Stack<PrintOrder> printStack;
    int size = 4;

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

    public static class PrintOption {
        // Bit offsets of the options packed into value

        public static final int HEADSHEET = 0, SURFACE = 1, RELEASE = 2,
                QUALITY = 4, BARCODE = 8;

        private int value, maxPrints = -99;

        public PrintOption() {
            value = 0;
        }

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

    abstract class Responce {
        PrintProgressListener mls;
        int ID;

        public Responce(PrintProgressListener listener, int id) {
            this.mls = listener;
            this.ID = id;
        }

        public abstract Object handleResponce(InputStream in,
                                              PrintProgressListener listener);
    }

}

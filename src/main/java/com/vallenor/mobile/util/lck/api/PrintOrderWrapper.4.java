package com.vallenor.mobile.util.lck.api;

import android.content.Context;
import android.util.Log;

import com.google.gson.stream.JsonReader;
import com.vallenor.mobile.util.R;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class PrintOrderWrapper {

	CarlHandlerThread HW;
	PrintProgressListener mPrintProgressListener;
	PrintHubInfo print_hub_info;

	abstract class Responce {
		PrintProgressListener mls;
		int ID;

		public Responce(PrintProgressListener mls, int id) {
			this.mls = mls;
			this.ID = id;
		}

		public abstract Object handleResponce(InputStream in, PrintProgressListener p);
	}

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

	private void handleResults(PrintProgressListener mls, Object ob, int actionCode, Result rs) {
		if (mls != null && !mls.cancel) {
			mls.actionResult(ob, actionCode, rs);
		}
	}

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

	PrintProgressListener getMPrintProgressListener(PrintProgressListener mls) {
		return (mls == null ? mPrintProgressListener : mls);
	}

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

}

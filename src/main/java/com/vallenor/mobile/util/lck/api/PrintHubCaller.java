/*
 * Sends HTTP requests to a print hub and a content service, whose base URLs come from shared
 * preferences, and turns their JSON replies into callbacks on a PrintProgressListener. Each public
 * request call builds a URL from a base address, the client id from the PrintOrderWrapper
 * singleton and optional query parameters. It then pairs the URL with a Responce subclass carrying
 * a numeric request id and hands both to handleURLCommiteEvent. That method opens the connection,
 * optionally writes a request body and, for HTTP 200 only, lets the Responce parse status and
 * message and report the outcome through handleResults. Upload readiness is instead polled with
 * blocking calls in a retry loop that drives an UploadStatusCallBack and can block on the shared
 * instance's monitor. getInstance lazily creates that one shared instance, so the callback and
 * handleUploadStatus are shared by every caller using it.
 */
package com.vallenor.mobile.util.lck.api;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;
import com.vallenor.mobile.util.R;
import com.vallenor.mobile.util.lck.entity.SeparatorSheetTextInfo;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;

public class PrintHubCaller {
	/**
	 * Connect and read timeout of 30 seconds, used for every request except request id 27 and also
	 * by the upload-status poll.
	 */
	final int TIME_OUT = 30 * 1000;
	/**
	 * Sixty-second connect and read timeout, chosen in handleURLCommiteEvent only when the
	 * Responce id is 27, which is the printer network check.
	 */
	final int TIME_OUT_NORITSU_CHECK = 60 * 1000;

	/**
	 * Charset passed to URLEncoder by the printer setup, printer check and header-sheet calls;
	 * queryContentList passes the same name as a literal.
	 */
	final String URLEncodeCharsetName = "UTF-8";

	/**
	 * OK and CANCEL are the values handleUploadStatus is compared against after checkUploadStatus
	 * wakes from its wait; only OK lets polling go on.
	 */
	public final int OK = 1;
	public final int CANCEL = 0;
	/**
	 * Starts at -1, which matches neither OK nor CANCEL, so a wake-up without a prior assignment
	 * ends polling with false.
	 */
	public int handleUploadStatus = -1;
	/**
	 * Drops the report when the listener is null or its cancel flag is set, so a cancelled
	 * operation receives neither a success nor a failure callback.
	 */
	private void handleResults(PrintProgressListener mls, Object ob, int id, Result rs) {
		if (mls != null && !mls.cancel)
			mls.actionResult(ob, id, rs);
	}

	/**
	 * Variant for requests without a body; the null stream skips the upload step.
	 */
	private Object handleURLCommiteEvent(String url, Responce rs) {
		return handleURLCommiteEvent(url, null, rs);
	}

	/**
	 * Returns the handler's result on HTTP 200 and null otherwise. Failures are reported through
	 * rs.mls, which may be a wrapper listener: a malformed URL as FAILURE_URL_WRONG with the URL
	 * text, a non-200 status as FAILURE_HTTP_RESPONCE_ERRO with the integer code, and any
	 * exception as FAILURE_HTTP_RESPONCE_ERRO with its text.
	 */
	private Object handleURLCommiteEvent(String url, InputStream stream, Responce rs) {
		URL ur = null;
		PrintProgressListener mPL = rs.mls;
		try {
			ur = new URL(url);
			// Masks the password value before logging, e.g. "a=1&password=x&b=2" is logged as
			// "a=1&password=***&b=2".
			Log.i("API SENDER", url.replaceAll("password=[^&]*", "password=***"));
		} catch (MalformedURLException e) {
			e.printStackTrace();
			handleResults(mPL, url, rs.ID, Result.FAILURE_URL_WRONG);
			return null;
		}
		HttpURLConnection huc = null;

		try {
			huc = (HttpURLConnection) ur.openConnection();
			// the Noritsu check gets a longer timeout
			if (27 == rs.ID) {
				huc.setConnectTimeout(TIME_OUT_NORITSU_CHECK);
				huc.setReadTimeout(TIME_OUT_NORITSU_CHECK);
			} else {
				huc.setConnectTimeout(TIME_OUT);
				huc.setReadTimeout(TIME_OUT);
			}

			huc.setRequestMethod("GET");
			// Copies the body in 64 KB chunks, flushing after each, then closes both the
			// connection's output and the caller's stream, so callers must not reuse the stream
			// afterwards.
			if (stream != null) {
				huc.setDoOutput(true);
				byte[] buf = new byte[64 * 1024];
				int bytesRead;
				OutputStream os = huc.getOutputStream();
				while ((bytesRead = stream.read(buf)) != -1) {
					os.write(buf, 0, bytesRead);
					os.flush();
				}
				os.close();
				stream.close();
			}
			// getResponseCode completes the request; only 200 goes to the handler, and any other
			// code, including other 2xx codes, is reported as a failure carrying that code.
			int code = huc.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				InputStream in = huc.getInputStream();
				// The handler reads and closes the stream itself, and its return value becomes
				// this method's result.
				return rs.handleResponce(in, rs.mls);
			} else {
				handleResults(mPL, code, rs.ID, Result.FAILURE_HTTP_RESPONCE_ERRO);
			}
		} catch (Exception e) {
			// Catches anything thrown while opening, writing, reading the status or inside the
			// handler, so a handler that throws still produces one failure report here.
			e.printStackTrace();
			handleResults(mPL, e.toString(), rs.ID, Result.FAILURE_HTTP_RESPONCE_ERRO);
		} finally {
			// disconnect runs after the handler has returned, so a handler must finish reading the
			// body before it returns.
			if (huc != null)
				huc.disconnect();
		}
		return null;
	}

	/**
	 * Entry point used by most requests without a body; addContent, the JSON printer setup and the
	 * header-sheet call go to handleURLCommiteEvent directly.
	 */
	protected Object commitURLEvent(String url, Responce rs) {
		return handleURLCommiteEvent(url, rs);
	}

	/**
	 * Turns an array of objects into "type:count" strings, appending text in the order the keys
	 * arrive: {"type":3,"count":5} gives "3:5", an object with only count gives ":5", and an empty
	 * object adds nothing. Other keys are skipped.
	 */
	private String[] getTypeCountArray(JsonReader reader) throws IOException {
		LinkedList<String> list = new LinkedList<String>();
		reader.beginArray();
		while (reader.hasNext()) {
			reader.beginObject();
			StringBuilder sb = null;
			while (reader.hasNext()) {
				if (sb == null)
					sb = new StringBuilder();
				String cn = reader.nextName();
				if (cn.equals("type")) {
					String ss = String.valueOf(reader.nextInt());
					sb.append(ss);
				} else if (cn.equals("count")) {
					String ss = String.valueOf(reader.nextInt());
					sb.append(":");
					sb.append(ss);
				} else {
					reader.skipValue();
				}
			}
			if (sb != null) {
				list.add(sb.toString());
			}
			reader.endObject();
		}

		// Copies the list into an array in order; endArray then consumes the closing bracket,
		// leaving the caller's reader at the next key of the enclosing object.
		String[] scc = new String[list.size()];
		int c = 0;
		Iterator<String> das = list.iterator();
		while (das.hasNext()) {
			scc[c++] = das.next();
		}
		reader.endArray();
		return scc;
	}

	/**
	 * Builds one ContentInfo per non-empty object in the array, setting only the fields whose keys
	 * appear and skipping unknown keys; an empty object {} adds no entry.
	 */
	private ContentInfo[] getContentArray(JsonReader reader) throws IOException {
		LinkedList<ContentInfo> list = new LinkedList<ContentInfo>();
		reader.beginArray();
		while (reader.hasNext()) {
			reader.beginObject();
			ContentInfo ci = null;
			while (reader.hasNext()) {
				if (ci == null)
					ci = new ContentInfo();
				String cn = reader.nextName();
				if (cn.equals("id")) {
					String ss = reader.nextString();
					ci.setId(ss);
				} else if (cn.equals("name")) {
					String ss = reader.nextString();
					ci.setName(ss);
				} else if (cn.equals("desc")) {
					String ss = reader.nextString();
					ci.setDesc(ss);
				} else if (cn.equals("type")) {
					int ss = reader.nextInt();
					ci.setType(ss);
				} else if (cn.equals("isHidden")) {
					// isHidden is read as text; any value other than "true" or "false" leaves the
					// hidden flag as ContentInfo's default.
					String ss = reader.nextString();
					if (ss.equals("false")) {
						ci.setHidden(false);
					} else if (ss.equals("true")) {
						ci.setHidden(true);
					}
				} else if (cn.equals("size")) {
					int ss = reader.nextInt();
					ci.setSize(ss);
				} else if (cn.equals("thumbnail")) {
					String ss = reader.nextString();
					ci.setThumbnail(ss);
				} else if (cn.equals("archiveUrl")) {
					String ss = reader.nextString();
					ci.setArchiveUrl(ss);
				} else if (cn.equals("catalogId")) {
					String ss = reader.nextString();
					ci.setCatalogId(ss);
				} else if (cn.equals("timestamp")) {
					String ss = reader.nextString();
					ci.setTimestamp(ss);
				} else if (cn.equals("author")) {
					String ss = reader.nextString();
					ci.setAuthor(ss);
				} else if (cn.equals("location")) {
					String ss = reader.nextString();
					ci.setLocation(ss);
				} else if (cn.equals("expiration")) {
					String ss = reader.nextString();
					ci.setExpiration(ss);
				} else {
					reader.skipValue();
				}
			}
			if (ci != null) {
				list.add(ci);
			}
			reader.endObject();
		}
		// The array keeps the server's order; endArray hands the reader back positioned after the
		// "contents" value.
		ContentInfo[] scc = new ContentInfo[list.size()];
		int c = 0;
		Iterator<ContentInfo> das = list.iterator();
		while (das.hasNext()) {
			scc[c++] = das.next();
		}
		reader.endArray();
		return scc;
	}

	/**
	 * Queries the content list. Optional values are only sent when set.
	 * 
	 * @param keyword
	 *            search keyword, URL-encoded
	 * @param includeHidden
	 *            include hidden content
	 * @param indexStart
	 *            query content start index
	 * @param indexEnd
	 *            sent as the count parameter
	 * @param orderby
	 *            sort order, sent only when positive
	 */
	public void queryContentList(Context con, PrintProgressListener mls, int type, int size, String lang, String keyword, boolean includeHidden, int indexStart,
			int indexEnd, int orderby) {
		// Example: type=2, size=0, lang="en", keyword=null, includeHidden=false, indexStart=0,
		// indexEnd=20, orderby=1 gives base + "getcontentlist?" + client id +
		// "&type=2&lang=en&includeHidden=false&count=20&orderBy=1".
		StringBuilder sb = new StringBuilder();
		String ip = SharedPreferrenceUtil.getString(con, R.string.spsn_pm_ip_contenturl);//get content url
		sb.append(ip);
		sb.append("getcontentlist?");
		// Whatever getClientId returns is appended as its string form directly after the '?'.
		sb.append(getClientId(con));
		sb.append("&");

		sb.append("type=");
		sb.append(type);
		if (size > 0) {
			sb.append("&");
			sb.append("size=");
			sb.append(size);
		}
		// lang is inserted without encoding, unlike keyword, where "red car" becomes "red+car".
		if (lang != null) {
			sb.append("&");
			sb.append("lang=");
			sb.append(lang);
		}
		if (keyword != null) {
			sb.append("&");
			sb.append("keyword=");
			try {
				sb.append(URLEncoder.encode(keyword, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				// On an encoding failure, an empty keyword value is sent.
				sb.append("");
				e.printStackTrace();
			}
		}
		sb.append("&");
		sb.append("includeHidden=");
		sb.append(includeHidden);
		// Zero or negative start, count and order values are left out, so the server's defaults
		// apply.
		if (indexStart > 0) {
			sb.append("&");
			sb.append("indexStart=");
			sb.append(indexStart);
		}
		if (indexEnd > 0) {
			sb.append("&");
			sb.append("count=");
			sb.append(indexEnd);
		}
		if (orderby > 0) {
			sb.append("&");
			sb.append("orderBy=");
			sb.append(orderby);
		}

		// Request id 21 parses status, contents and message in whatever order they arrive; an
		// IOException stops parsing but keeps any status already read.
		Responce rs = new Responce(mls, 21) {
			@Override
			public Object handleResponce(InputStream in, PrintProgressListener mPL) {
				String s = null;
				JsonReader reader = null;
				String msg = null;
				ContentInfo[] os = null;
				try {
					reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
					reader.beginObject();
					while (reader.hasNext()) {
						String name = reader.nextName();
						if (name.equals("status")) {
							s = reader.nextString();
						} else if (name.equals("contents")) {
							os = getContentArray(reader);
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
					if (reader != null)
						try {
							reader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
				}
				// On "success" the parsed array, which may be null when "contents" is absent, goes
				// to the listener and is returned; otherwise the message is reported and null
				// returned.
				if ("success".equals(s)) {
					handleResults(mls, os, 21, Result.SUCCESS);
				} else {
					handleResults(mls, msg, 21, Result.FAILURE_UNKNOWN);
					os = null;
				}
				return os;
			}
		};
		// The parsed array returned through commitURLEvent is discarded here, so callers get
		// contents only through the listener.
		commitURLEvent(sb.toString(), rs);
	}

	/**
	 * Uploads the file at templatePath as the request body under request id 23; contentId is added
	 * only when positive.
	 */
	public void addContent(Context con, PrintProgressListener mls, int contentId, String templatePath) throws FileNotFoundException {
		StringBuilder sb = new StringBuilder();
		String ip = SharedPreferrenceUtil.getString(con, R.string.spsn_pm_ip_contenturl);
		sb.append(ip);
		sb.append("addcontent?");
		sb.append(getClientId(con));
		if (contentId > 0) {
			sb.append("&");
			sb.append("contentId=");
			sb.append(contentId);
		}
		Responce rs = new Responce(mls, 23) {
			@Override
			public Object handleResponce(InputStream in, PrintProgressListener mPL) {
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
					if (reader != null)
						try {
							reader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
				}
				// Both outcomes report the server's message text, so a listener tells them apart
				// only by the Result value.
				if ("success".equals(sts)) {
					handleResults(mls, msg, 23, Result.SUCCESS);
				} else {
					handleResults(mls, msg, 23, Result.FAILURE_UNKNOWN);
				}
				return null;
			}
		};
		InputStream is = null;
		// With a null path or a missing file, the request is still sent, just without a body. A
		// file that exists but cannot be opened throws FileNotFoundException before anything is
		// sent.
		if (null != templatePath) {
			File file = new File(templatePath);
			if (file.exists()) {
				is = new FileInputStream(templatePath);
			}
		}
		handleURLCommiteEvent(sb.toString(), is, rs);
	}

	/**
	 * Asks the content service to remove a content under request id 24; a contentId of zero or
	 * less leaves the parameter out.
	 */
	public void removeContent(Context con, PrintProgressListener mls, int contentId) {
		StringBuilder sb = new StringBuilder();
		String ip = SharedPreferrenceUtil.getString(con, R.string.spsn_pm_ip_contenturl);
		sb.append(ip);
		sb.append("removecontent?");
		sb.append(getClientId(con));
		if (contentId > 0) {
			sb.append("&");
			sb.append("contentId=");
			sb.append(contentId);
		}
		Responce rs = new Responce(mls, 24) {
			@Override
			public Object handleResponce(InputStream in, PrintProgressListener mPL) {
				JsonReader reader = null;
				String conId = null;
				String sts = null;
				try {
					reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
					reader.beginObject();
					while (reader.hasNext()) {
						String name = reader.nextName();
						if (name.equals("status")) {
							sts = reader.nextString();
						} else if (name.equals("message")) {
							// The message is consumed and discarded; only the contentId echoed by
							// the server, or null, is given to the listener in both outcomes.
							reader.nextString();
						} else if (name.equals("contentId")) {
							conId = reader.nextString();
						} else {
							reader.skipValue();
						}
					}
					reader.endObject();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (reader != null)
						try {
							reader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
				}
				if ("success".equals(sts)) {
					handleResults(mls, conId, 24, Result.SUCCESS);
				} else {
					handleResults(mls, conId, 24, Result.FAILURE_UNKNOWN);
				}
				return null;
			}
		};
		commitURLEvent(sb.toString(), rs);
	}

	/**
	 * Sends "visible=true" or "visible=false" in every case; the contentId parameter is added only
	 * when positive, and request id 25 reports the echoed contentId.
	 */
	public void changeContentVisibility(Context con, PrintProgressListener mls, int contentId, boolean isVisible) {
		StringBuilder sb = new StringBuilder();
		String ip = SharedPreferrenceUtil.getString(con, R.string.spsn_pm_ip_contenturl);
		sb.append(ip);
		sb.append("changevisibility?");
		sb.append(getClientId(con));
		if (contentId > 0) {
			sb.append("&");
			sb.append("contentId=");
			sb.append(contentId);
		}
		sb.append("&");
		sb.append("visible=");
		sb.append(isVisible);
		Responce rs = new Responce(mls, 25) {
			@Override
			public Object handleResponce(InputStream in, PrintProgressListener mPL) {
				String sts = null;
				JsonReader reader = null;
				String contentId = null;
				try {
					reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
					reader.beginObject();
					while (reader.hasNext()) {
						String name = reader.nextName();
						if (name.equals("status")) {
							sts = reader.nextString();
						} else if (name.equals("message")) {
							reader.nextString();
						} else if (name.equals("contentId")) {
							contentId = reader.nextString();
						} else {
							reader.skipValue();
						}
					}
					reader.endObject();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (reader != null)
						try {
							reader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
				}
				if ("success".equals(sts)) {
					handleResults(mls, contentId, 25, Result.SUCCESS);
				} else {
					handleResults(mls, contentId, 25, Result.FAILURE_UNKNOWN);
				}
				return null;
			}
		};
		commitURLEvent(sb.toString(), rs);
	}

	/**
	 * Triggers an import under request id 22; only the client id is sent.
	 */
	public void importContent(Context con, PrintProgressListener mls) {
		String ip = SharedPreferrenceUtil.getString(con, R.string.spsn_pm_ip_contenturl);
		String s1 = String.valueOf(getClientId(con));
		StringBuilder sb = new StringBuilder();
		sb.append(ip);
		sb.append("importcontent?");
		sb.append(s1);
		Responce rs = new Responce(mls, 22) {
			@Override
			public Object handleResponce(InputStream in, PrintProgressListener mPL) {
				String sts = null;
				JsonReader reader = null;
				String msg = null;
				String[] rel = null;
				int total = 0;
				try {
					reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
					reader.beginObject();
					while (reader.hasNext()) {
						String name = reader.nextName();
						if (name.equals("status")) {
							sts = reader.nextString();
						} else if (name.equals("total")) {
							total = reader.nextInt();
						} else if (name.equals("detail")) {
							rel = getTypeCountArray(reader);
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
					if (reader != null)
						try {
							reader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
				}
				if ("success".equals(sts)) {
					// Success payload is total, a bar, then the detail strings, e.g. total 7 with
					// details "1:4" and "2:3" gives "7|[1:4, 2:3]"; a missing detail array gives
					// "7|null".
					handleResults(mls, total + "|" + Arrays.toString(rel), 22, Result.SUCCESS);
				} else {
					handleResults(mls, msg, 22, Result.FAILURE_UNKNOWN);
				}
				return null;
			}
		};
		commitURLEvent(sb.toString(), rs);
	}

	/**
	 * Reads the stream line by line with the default charset and appends "\n" after each line, so
	 * a non-empty result always ends in a newline; the stream is closed in every case.
	 */
	public String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return sb.toString();

	}

	/**
	 * Asks the print hub to check the Noritsu printer's network
	 * configuration. Empty values are not sent; shared folder, user name and
	 * password are URL-encoded.
	 */
	public void checkNoritsuNetworkConfiguration(Context con, final boolean isOnCurrent, final PrintProgressListener mls, final String sharedFolder,
			final String username, final String password, final String domainName, final String ipaddress, final String netmask, final String gateway) {

		// The wrapper from getMPrintProgressListener goes into the Responce and receives the
		// HTTP-level failures, while the parsed outcome is reported to the original mls.
		PrintProgressListener mPL = getWrapper().getMPrintProgressListener(mls);
		StringBuilder sb = new StringBuilder();

		try {
			String ip = SharedPreferrenceUtil.getString(con, R.string.spsn_pm_ip);
			sb.append(ip);
			sb.append("checknoritsu?");
			sb.append(getClientId(con));
			// Only parameters that are non-null and non-empty are added; shared folder, user name
			// and password are URL-encoded, but the domain and network values are sent as given.
			if ((sharedFolder != null) && !sharedFolder.isEmpty()) {
				sb.append("&sharedFolder=");
				sb.append(URLEncoder.encode(sharedFolder, URLEncodeCharsetName));
			}
			if ((username != null) && !username.isEmpty()) {
				sb.append("&username=");
				sb.append(URLEncoder.encode(username, URLEncodeCharsetName));
			}
			if ((password != null) && !password.isEmpty()) {
				sb.append("&password=");
				sb.append(URLEncoder.encode(password, URLEncodeCharsetName));
			}
			if ((domainName != null) && !domainName.isEmpty()) {
				sb.append("&domainName=");
				sb.append(domainName);
			}
			if ((ipaddress != null) && !ipaddress.isEmpty()) {
				sb.append("&ipaddress=");
				sb.append(ipaddress);
			}
			if ((netmask != null) && !netmask.isEmpty()) {
				sb.append("&netmask=");
				sb.append(netmask);
			}
			if ((gateway != null) && !gateway.isEmpty()) {
				sb.append("&gateway=");
				sb.append(gateway);
			}
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		// Request id 27 makes handleURLCommiteEvent use the sixty-second timeouts.
		Responce rs = new Responce(mPL, 27) {
			@Override
			public Object handleResponce(InputStream in, PrintProgressListener mPL) {
				String s = null;
				JsonReader reader = null;
				String msg = null;
				int errorNum = -1;
				try {
					// Buffers the whole body so it can be logged, then re-wraps the bytes for the
					// JSON reader.
					String ss = convertStreamToString(in);
					Log.e("Response:", ss);
					in = new ByteArrayInputStream(ss.getBytes());

					reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
					try {
						reader.beginObject();
						while (reader.hasNext()) {
							String name = reader.nextName();
							if (name.equals("status")) {
								s = reader.nextString();
							} else if (name.equals("message")) {
								msg = reader.nextString();
							} else if (name.equals("errorNum")) {
								// errorNum stays -1 when the reply lacks that key or parsing fails
								// before it.
								errorNum = reader.nextInt();
							} else {
								reader.skipValue();
							}
						}
						reader.endObject();
						Log.i("API SENDER", s + "_" + msg + "_" + errorNum);
					} catch (IOException e) {
						e.printStackTrace();
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					// Runs only if UTF-8 is reported as unsupported; the report below still
					// follows, so the listener can then get two callbacks.
					handleResults(mls, s, 27, Result.FAILURE_UNKNOWN);
				} finally {
					if (reader != null)
						try {
							reader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
				}
				// errorNum is the payload in both outcomes, and the status string, or null, is
				// returned.
				if ("success".equals(s)) {
					handleResults(mls, errorNum, 27, Result.SUCCESS);
				} else {
					handleResults(mls, errorNum, 27, Result.FAILURE_UNKNOWN);
				}
				return s;
			}
		};
		commitURLEvent(sb.toString(), rs);
	}

	/**
	 * Sets up the Noritsu printer by sending its settings as URL parameters.
	 * Unset values are not sent.
	 */
	@Deprecated
	public void setupNoritsuPrinter(Context con, final boolean isOnCurrent, final PrintProgressListener mls, final String sharedFolder, final int glossValue,
			final int matteValue, final int paperWidth, final String size1, final String size2, final String size3, final String size4, final String size5,
			final int paperFit, final int cmsFlag, final String backPrint1, final String backPrint2, final String deleteImage, final int priority,
			final int autoCorrect, final String username, final String password, final String domainName, final String ipaddress, final String netmask,
			final String gateway) {

		// Same listener split as the network check: the wrapper gets HTTP failures, mls gets the
		// parsed outcome.
		PrintProgressListener mPL = getWrapper().getMPrintProgressListener(mls);
		StringBuilder sb = new StringBuilder();

		try {
			String ip = SharedPreferrenceUtil.getString(con, R.string.spsn_pm_ip);
			sb.append(ip);
			sb.append("setupnoritsu?");
			sb.append(getClientId(con));
			// sharedFolder is always appended and encoded, whatever its value.
			sb.append("&sharedFolder=" + URLEncoder.encode(sharedFolder, URLEncodeCharsetName));
			// Gloss and matte values are sent when non-zero, negatives included; the other numeric
			// settings only when positive.
			if (glossValue != 0) {
				sb.append("&glossValue=" + glossValue);
			}
			if (matteValue != 0) {
				sb.append("&matteValue=" + matteValue);
			}
			if (paperWidth > 0) {
				sb.append("&paperWidth=" + paperWidth);
			}
			if ((size1 != null) && !size1.isEmpty()) {
				sb.append("&size1=" + size1);
			}
			if ((size2 != null) && !size2.isEmpty()) {
				sb.append("&size2=" + size2);
			}
			if ((size3 != null) && !size3.isEmpty()) {
				sb.append("&size3=" + size3);
			}
			if ((size4 != null) && !size4.isEmpty()) {
				sb.append("&size4=" + size4);
			}
			if ((size5 != null) && !size5.isEmpty()) {
				sb.append("&size5=" + size5);
			}
			if (paperFit > 0) {
				sb.append("&paperFit=" + paperFit);
			}
			if (cmsFlag > 0) {
				sb.append("&cmsFlag=" + cmsFlag);
			}
			if ((backPrint1 != null) && !backPrint1.isEmpty()) {
				sb.append("&backPrint1=" + URLEncoder.encode(backPrint1, URLEncodeCharsetName));
			}
			if ((backPrint2 != null) && !backPrint2.isEmpty()) {
				sb.append("&backPrint2=" + URLEncoder.encode(backPrint2, URLEncodeCharsetName));
			}
			if ((deleteImage != null) && !deleteImage.isEmpty()) {
				sb.append("&deleteImage=" + deleteImage);
			}
			if (priority > 0) {
				sb.append("&priority=" + priority);
			}
			if (autoCorrect > 0) {
				sb.append("&autoCorrect=" + autoCorrect);
			}
			if ((username != null) && !username.isEmpty()) {
				sb.append("&username=" + URLEncoder.encode(username, URLEncodeCharsetName));
			}
			if ((password != null) && !password.isEmpty()) {
				sb.append("&password=" + URLEncoder.encode(password, URLEncodeCharsetName));
			}
			if ((domainName != null) && !domainName.isEmpty()) {
				sb.append("&domainName=" + domainName);
			}
			if ((ipaddress != null) && !ipaddress.isEmpty()) {
				sb.append("&ipaddress=" + ipaddress);
			}
			if ((netmask != null) && !netmask.isEmpty()) {
				sb.append("&netmask=" + netmask);
			}
			if ((gateway != null) && !gateway.isEmpty()) {
				sb.append("&gateway=" + gateway);
			}
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		// Shares request id 28 with the JSON setup, so a listener cannot tell the two variants
		// apart by id.
		Responce rs = new Responce(mPL, 28) {
			@Override
			public Object handleResponce(InputStream in, PrintProgressListener mPL) {
				String s = null;
				JsonReader reader = null;
				String msg = null;
				try {
					String resp = convertStreamToString(in);
					Log.i("RESPONSE", resp);
					in = new ByteArrayInputStream(resp.getBytes());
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
					handleResults(mls, s, 28, Result.FAILURE_UNKNOWN);
				}finally {
					if (reader != null)
						try {
							reader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
				}
				if ("success".equals(s)) {
					handleResults(mls, msg, 28, Result.SUCCESS);
				} else {
					handleResults(mls, msg, 28, Result.FAILURE_UNKNOWN);
				}
				return s;
			}
		};
		commitURLEvent(sb.toString(), rs);
	}

	/**
	 * Sets up the Noritsu printer by posting the configuration as JSON.
	 * Empty values are left out, except the shared folder.
	 * 
	 * @param noritsuConfig
	 *            printer settings and paper magazines
	 */
	public void setupNoritsuPrinter(Context con, final boolean isOnCurrent, final PrintProgressListener mls,
			final NoritsuConfig noritsuConfig) throws UnsupportedEncodingException {
		// Builds a JSON body rather than query parameters; the URL carries only the client id.
		PrintProgressListener mPL = getWrapper().getMPrintProgressListener(mls);
		JsonObject json = new JsonObject();
		JsonArray jArray=new JsonArray();
		// "paperMagazine" is always present, as an empty array when the config has no magazine
		// list.
		if (noritsuConfig.get_paperMagazineInfo()!=null) {
			for (NoritsuPaperMagazineInfo info : noritsuConfig.get_paperMagazineInfo()) {
				JsonObject jo=new JsonObject();
				jo.addProperty("fit", info.get_fit());
				jo.addProperty("length", info.get_length());
				jo.addProperty("surface", info.get_surface());
				jo.addProperty("type", info.get_type());
				jo.addProperty("width", info.get_width());
				jArray.add(jo);
			}
		}
		json.add("paperMagazine", jArray);
		// Which isEmpty overload applies follows each getter's type: null or "" is left out for
		// strings, 0 for ints.
		if (!isEmpty(noritsuConfig.getCmsFlag())) {
			json.addProperty("cmsFlag", noritsuConfig.getCmsFlag());
		}
		if (!isEmpty(noritsuConfig.getBackPrint1())) {
			json.addProperty("backPrint1", noritsuConfig.getBackPrint1());
		}
		if (!isEmpty(noritsuConfig.getBackPrint2())) {
			json.addProperty("backPrint2", noritsuConfig.getBackPrint2());
		}
		if (!isEmpty(noritsuConfig.getDeleteImage())) {
			json.addProperty("deleteImage", noritsuConfig.getDeleteImage());
		}
		if (!isEmpty(noritsuConfig.getPriority())) {
			json.addProperty("priority", noritsuConfig.getPriority());
		}
		if (!isEmpty(noritsuConfig.getAutoCorrect())) {
			json.addProperty("autoCorrect", noritsuConfig.getAutoCorrect());
		}
		//not empty property
		json.addProperty("sharedFolder",noritsuConfig.getSharedFolder());
		if (!isEmpty(noritsuConfig.getUsername())) {
			json.addProperty("username", noritsuConfig.getUsername());
		}
		if (!isEmpty(noritsuConfig.getPassword())) {
			json.addProperty("password", noritsuConfig.getPassword());
		}
		if (!isEmpty(noritsuConfig.getDomainName())) {
			json.addProperty("domainName", noritsuConfig.getDomainName());
		}
		if (!isEmpty(noritsuConfig.getIpaddress())) {
			json.addProperty("ipaddress", noritsuConfig.getIpaddress());
		}
		if (!isEmpty(noritsuConfig.getNetmask())) {
			json.addProperty("netmask", noritsuConfig.getNetmask());
		}
		if (!isEmpty(noritsuConfig.getGateway())) {
			json.addProperty("gateway", noritsuConfig.getGateway());
		}
		// Logs the body with the password value masked; the pattern also matches escaped quotes
		// inside the value, e.g. "password":"a\"b" is logged as "password":"***".
		Log.e("PHCALLER", json.toString().replaceAll("\"password\":\"(?:[^\"\\\\]|\\\\.)*\"", "\"password\":\"***\""));
		
		String ip = SharedPreferrenceUtil.getString(con, R.string.spsn_pm_ip);
		String s1 = String.valueOf(getClientId(con));
		// Unlike the query-string variant, this handler parses the stream directly without
		// buffering and logging it first.
		Responce rs = new Responce(mPL, 28) {
			@Override
			public Object handleResponce(InputStream in, PrintProgressListener mPL) {
				String s = null;
				JsonReader reader = null;
				String msg = null;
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
					handleResults(mls, s, 28, Result.FAILURE_UNKNOWN);
				}finally {
					if (reader != null)
						try {
							reader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
				}
				if ("success".equals(s)) {
					handleResults(mls, msg, 28, Result.SUCCESS);
				} else {
					handleResults(mls, msg, 28, Result.FAILURE_UNKNOWN);
				}
				return s;
			}
		};
		// Sends the JSON body through the upload path, encoded with the default charset.
		handleURLCommiteEvent(ip + "setupnoritsu?" + s1,
				new ByteArrayInputStream(json.toString().getBytes()), rs);
	}

	
	/**
	 * Sets up the header sheet texts for the job from the string resources.
	 */
	public void setupDisplayingText(Context con, final boolean isOnCurrent, final PrintProgressListener mls, String printJobId) {
		// The header-sheet texts are taken from string resources; only the job id comes from the
		// caller.
		SeparatorSheetTextInfo sheetTextInfo = new SeparatorSheetTextInfo();
		sheetTextInfo.setJobId(printJobId);
		sheetTextInfo.setName(con.getResources().getString(R.string.txt_hs_name));
		sheetTextInfo.setOrderNo(con.getResources().getString(R.string.txt_hs_order_no));
		sheetTextInfo.setPhone(con.getResources().getString(R.string.txt_hs_tel));
		sheetTextInfo.setSheet(con.getResources().getString(R.string.txt_hs_sheet));
		sheetTextInfo.setSummary(con.getResources().getString(R.string.txt_hs_summary));
		sheetTextInfo.setTime(con.getResources().getString(R.string.txt_hs_time));
		// An encoding failure is only printed; the listener gets no callback in that case.
		try {
			setupDisplayingText(con, isOnCurrent, mls, sheetTextInfo);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public void setupDisplayingText(Context con, final boolean isOnCurrent, final PrintProgressListener mls, SeparatorSheetTextInfo sheetTextInfo)
			throws UnsupportedEncodingException {
		// Sends only when no hub info is known or isVersionHier("2.2.1") returns true; otherwise
		// nothing is sent and the listener is never called.
		if (PrintOrderWrapper.getInstance().getPrintHubInfo() == null
				|| PrintOrderWrapper.getInstance().getPrintHubInfo().isVersionHier("2.2.1")) {

			PrintProgressListener mPL = getWrapper().getMPrintProgressListener(mls);
			String ip = SharedPreferrenceUtil.getString(con, R.string.spsn_pm_ip);
			String s1 = String.valueOf(getClientId(con));
			// jobId is appended raw, while every text field is URL-encoded, so each of those
			// getters must return a non-null value.
			String s2 = "&jobId=" + sheetTextInfo.getJobId();
			String s3 = "&orderNo=" + URLEncoder.encode(sheetTextInfo.getOrderNo(), URLEncodeCharsetName);
			String s4 = "&time=" + URLEncoder.encode(sheetTextInfo.getTime(), URLEncodeCharsetName);
			String s5 = "&name=" + URLEncoder.encode(sheetTextInfo.getName(), URLEncodeCharsetName);
			String s6 = "&phone=" + URLEncoder.encode(sheetTextInfo.getPhone(), URLEncodeCharsetName);
			String s7 = "&summary=" + URLEncoder.encode(sheetTextInfo.getSummary(), URLEncodeCharsetName);
			String s8 = "&sheet=" + URLEncoder.encode(sheetTextInfo.getSheet(), URLEncodeCharsetName);
			// Request id 35 reports the server message in both outcomes and returns the status
			// string.
			Responce rs = new Responce(mPL, 35) {
				@Override
				public Object handleResponce(InputStream in, PrintProgressListener mPL) {
					String s = null;
					JsonReader reader = null;
					String msg = null;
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
						handleResults(mls, s, 35, Result.FAILURE_UNKNOWN);
					} finally {
						if (reader != null)
							try {
								reader.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
					}
					if ("success".equals(s)) {
						handleResults(mls, msg, 35, Result.SUCCESS);
					} else {
						handleResults(mls, msg, 35, Result.FAILURE_UNKNOWN);
					}
					return s;
				}
			};
			handleURLCommiteEvent(ip + "setupheadersheet?" + s1 + s2 + s3 + s4 + s5 + s6 + s7 + s8, rs);
		}
	}
	
	/**
	 * Blocking poll returning true only when the reply's isReady is exactly 0; a non-200 status,
	 * any exception or a missing key leaves -1 and gives false.
	 */
	private boolean getUploadStatus(Context con, final boolean isOnCurrent, String jobId) {

		StringBuilder sb = new StringBuilder();
		String ip = SharedPreferrenceUtil.getString(con, R.string.spsn_pm_ip);
		sb.append(ip);
		sb.append("getuploadstatus?");
		sb.append(getClientId(con));
		sb.append("&jobId=" + jobId);
		URL ur = null;
		try {
			ur = new URL(sb.toString());
			Log.i("API SENDER", sb.toString());
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		HttpURLConnection huc = null;
		int uploadStatus = -1;
		try {
			// A malformed URL leaves ur null, so this line throws, the exception is caught below,
			// and the result is false.
			huc = (HttpURLConnection) ur.openConnection();
			huc.setConnectTimeout(TIME_OUT);
			huc.setReadTimeout(TIME_OUT);

			huc.setRequestMethod("GET");
			int code = huc.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				InputStream in = huc.getInputStream();
				JsonReader reader = null;
				try {
					reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
					reader.beginObject();
					while (reader.hasNext()) {

						String name = reader.nextName();
						if (name.equals("status")) {
							reader.nextString();
						} else if (name.equals("message")) {
							reader.nextString();
						} else if ("isReady".equals(name)) {
							uploadStatus = reader.nextInt();
						} else {
							reader.skipValue();
						}

					}
					reader.endObject();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (reader != null)
						try {
							reader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (huc != null)
				huc.disconnect();
		}
		return uploadStatus == 0;
	}

	/**
	 * Returns true at once for hubs outside the version gate or when the first poll is ready.
	 * Otherwise it polls every 3 seconds, reporting each retry to the callback. After ten unready
	 * polls it asks the user and blocks until notified. It returns false on cancel, on a refusal,
	 * or when no callback is set.
	 */
	public boolean checkUploadStatus(Context con, final boolean isOnCurrent, String jobId) {
		if (PrintOrderWrapper.getInstance().getPrintHubInfo() == null
				|| PrintOrderWrapper.getInstance().getPrintHubInfo().isVersionHier("2.2.1")) {
			boolean uploadStatus = getUploadStatus(con, true, jobId);
			if (!uploadStatus) {
				int retryCount = 1;
				// With no callback at loop entry, the loop is skipped and the method returns
				// false.
				while (uploadStatusCallBack != null) {
					// Polls 1 to 10 run without prompting, about 30 seconds of waiting; only the
					// check after the tenth failure reaches the prompt.
					if (retryCount > 10) {
						uploadStatusCallBack.onPromptWait(con.getString(R.string.hint_wait_upload_channel));
						// wait until the user decides whether to keep waiting
						synchronized (getInstance()) {
							try {
								getInstance().wait();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							// Resuming depends on another thread setting handleUploadStatus and
							// notifying this singleton; OK resets the count to 0, so the next
							// round reports retry 0 and ten more polls run before the next prompt.
							if (handleUploadStatus == PrintHubCaller.getInstance().OK) {
								retryCount = 0;
								continue;
							} else {
								return false;
							}
						}
					}
					try {
						// The sleep comes before each repeat poll, so the first retry is reported
						// about 3 seconds after the initial check.
						Thread.sleep(3 * 1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Re-checked because the callback can be cleared while sleeping; clearing it
					// ends polling with false.
					if (uploadStatusCallBack != null)
					{
						uploadStatusCallBack.onRetryProgress(retryCount);
					}
					else
					{
						return false;
					}
					// A pending cancel is consumed under the PrintSafeCall lock, cleared and
					// handled before returning false, so it acts only once.
					synchronized (PrintOrderWrapper.getInstance().PrintSafeCall){
						if (PrintOrderWrapper.getInstance().post_cancel)
						{
							PrintOrderWrapper.getInstance().post_cancel = false;
							PrintOrderWrapper.getInstance().my_handle_cancle(con, true);
							return false;
						}
					}
					if (getUploadStatus(con, true, jobId)) {
						return true;
					}
					retryCount++;
				}
			} else {
				return true;
			}
		} else {
			return true;
			
		}
		// Reached only when the callback was null at loop entry.
		return false;
	}

	/**
	 * Treats null and "" alike, used for the optional string fields of the JSON setup.
	 */
	boolean isEmpty(String str) {
		return (str == null || str.isEmpty());
	}

	/**
	 * Treats 0 as "not set", so a setting whose real value is 0 is left out of the JSON body.
	 */
	boolean isEmpty(int i) {
		return (i == 0);
	}

	/**
	 * Pairs a listener with a request id; handleURLCommiteEvent uses both for its failure reports,
	 * and handleResponce must read and close the stream it receives.
	 */
	abstract class Responce {
		PrintProgressListener mls;
		int ID;

		public Responce(PrintProgressListener listener, int id) {
			mls = listener;
			ID = id;
		}

		public abstract Object handleResponce(InputStream in, PrintProgressListener mPL);
	}

	/**
	 * Holder for the lazily created shared instance; the upload-wait handshake locks and waits on
	 * it.
	 */
	static PrintHubCaller caller;

	public static PrintHubCaller getInstance() {
		if (caller == null) {
			caller = new PrintHubCaller();
		}
		return caller;
	}

	/**
	 * Delegates to PrintOrderWrapper; the returned object is appended to URLs as its string form.
	 */
	private Object getClientId(Context con) {
		return getWrapper().getClientId(con);
	}

	private PrintOrderWrapper getWrapper() {
		return PrintOrderWrapper.getInstance();
	}
	
	/**
	 * Set by the UI side; checkUploadStatus needs it non-null to poll at all.
	 */
	private UploadStatusCallBack uploadStatusCallBack;

	/**
	 * onPromptWait receives the hint text after ten unready polls, and onRetryProgress receives
	 * each retry number, starting at 1 or at 0 after a resume.
	 */
	public interface UploadStatusCallBack{
		public abstract void onPromptWait(String hint);
		public abstract void onRetryProgress(int retryCount);
	}
	
	public UploadStatusCallBack getUploadStatusCallBack() {
		return uploadStatusCallBack;
	}

	public void setUploadStatusCallBack(UploadStatusCallBack uploadStatusCallBack) {
		this.uploadStatusCallBack = uploadStatusCallBack;
	}
	
}

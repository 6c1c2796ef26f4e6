/*
 * The print API client is tested against the stub PrintHub started by AppTestBase. Each call
 * passes its result to the listener ls, which records {action, result object, Result} in told.
 * result() waits for and removes the entry for one action, so each call's outcome is read after
 * the call that caused it. The tests cover registration, printer and hub info, print options,
 * statistics, logs, job queries, Noritsu setup and contents, and the failure paths of printing.
 * The wrapper is a shared instance, so setUp sets the job type and listener again for each test.
 */
package com.vallenor.mobile.util.lck.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Color;

import com.vallenor.mobile.AppTestBase;
import com.vallenor.mobile.util.R;

import java.io.File;
import java.io.InputStream;
import java.util.Scanner;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.PrintHub;

@Config(application = Application.class)
public class PrintOrderWrapperTest extends AppTestBase {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	Context con;
	PrintOrderWrapper pw;
	/** what the listener was told: {action, result object, Result} */
	final List<Object[]> told = new ArrayList<Object[]>();
	final PrintProgressListener ls = new PrintProgressListener() {
		public void actionResult(Object o, int action, Result r) {
			// InputStream results are read whole into a String, because the "\\A" delimiter makes
			// next() return the entire stream. This lets log results be checked with contains.
			tell(action, o instanceof InputStream ? new Scanner((InputStream) o).useDelimiter("\\A").next() : o, r);
		}

		public void onQurePrinitOrderFinished(PrintJobInfo[] jobs, Result r) {
			tell(QUERY_JOBS, jobs, r);
		}

		// Upload progress is not recorded; no test needs it.
		public void onFinishedOnePrint(int total, int index, int bytes, int sent) {
		}

		// Branch 0 is recorded as CREATED and any other branch as NOT_CREATED, each carrying the
		// job id.
		public void onPrinitOrderCreated(String jobId, int branch) {
			tell(branch == 0 ? CREATED : NOT_CREATED, jobId, null);
		}
	};
	/**
	 * Pseudo-actions for the listener callbacks that do not go through actionResult, so result()
	 * can wait on them like any other action.
	 */
	static final int QUERY_JOBS = -10, CREATED = -11, NOT_CREATED = -12;

	void tell(int action, Object o, Result r) {
		synchronized (told) {
			told.add(new Object[] { action, o, r });
		}
	}

	@Before
	public void setUp() throws Exception {
		startHub();
		con = RuntimeEnvironment.getApplication();
		SharedPreferrenceUtil.saveString(con, R.string.spsn_pm_ip, hub.base);
		// Both the hub address and the content URL point at the stub, so the PrintHubCaller
		// content calls reach it too.
		SharedPreferrenceUtil.saveString(con, R.string.spsn_pm_ip_contenturl, hub.base);
		pw = PrintOrderWrapper.getInstance();
		pw.setJobType(PrintOrderWrapper.JOB_TYPE_PRINTS);
		pw.setPrintProgressListener(ls);
	}

	/** waits for the listener to be told of the action; returns {result object, Result} */
	Object[] result(int action) throws InterruptedException {
		// Polls every 20 ms for up to 60 seconds. The first matching entry is removed, so a later
		// wait for the same action needs a new result; this is why registration can ask
		// ID_IS_REGESTERED three times.
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(20))
			synchronized (told) {
				for (Object[] t : told)
					if (t[0].equals(action) && told.remove(t))
						return new Object[] { t[1], t[2] };
			}
		throw new AssertionError("no result for action " + action);
	}

	PrintHub.Job print(PrintOrder... orders) throws Exception {
		for (PrintOrder po : orders)
			pw.addOrder(po);
		pw.printOrders(con);
		// The job id from onPrinitOrderCreated is the key used to look the job up in the stub hub
		// once sending has finished.
		Object[] created = result(CREATED);
		assertEquals(Result.SUCCESS, result(PrintOrderWrapper.ID_FINISH_SENDING)[1]);
		return hub.jobs.get(created[0]);
	}

	@Test
	public void registration() throws Exception {
		pw.isClientRegestered(con, true, ls);
		assertEquals("false", result(PrintOrderWrapper.ID_IS_REGESTERED)[0]);
		pw.regetserClient(con, true, ls, "wrong");
		// An unknown registration code fails with FAILURE_UNKNOWN, not with a feedback result.
		assertEquals(Result.FAILURE_UNKNOWN, result(PrintOrderWrapper.ID_REGESTER_DEVICE)[1]);
		pw.getCurrentRegisterCode(con, true, ls);
		// The code the hub reports as current is the one that registers the device.
		pw.regetserClient(con, true, ls, (String) result(PrintOrderWrapper.ID_GET_CURRENT_REGISTER_CODE)[0]);
		assertEquals(Result.SUCCESS, result(PrintOrderWrapper.ID_REGESTER_DEVICE)[1]);
		pw.isClientRegestered(con, true, ls);
		assertEquals("true", result(PrintOrderWrapper.ID_IS_REGESTERED)[0]);
		pw.resetRegisterCode(con, true, ls, "9753");
		pw.getCurrentRegisterCode(con, true, ls);
		assertEquals("9753", result(PrintOrderWrapper.ID_GET_CURRENT_REGISTER_CODE)[0]);
		pw.unregisterDevice(con, true, ls);
		assertEquals(Result.SUCCESS, result(PrintOrderWrapper.ID_UNREGISTER_DEVICE)[1]);
		pw.isClientRegestered(con, true, ls);
		assertEquals("false", result(PrintOrderWrapper.ID_IS_REGESTERED)[0]);
	}

	@Test
	public void printerHubOptionsAndStatistics() throws Exception {
		pw.getPrinterInfo(con, true, ls);
		PrinterInfo printer = (PrinterInfo) result(PrintOrderWrapper.ID_GET_PRINTER_INFO)[0];
		// The model and the 4x6 horizontal resolution are read together to check the stub's first
		// printer report.
		assertEquals("DS-RX1 1844", printer.model + " " + printer.getSupportedResolution("4x6").x);
		pw.setupPrinter(con, true, ls, "DS620", "4x6", "5x7", "6x8", null, null, 0, 0, 0, 0, "\\\\nas\\prints", "ann", null, null, null, null, null);
		assertEquals(Result.SUCCESS, result(PrintOrderWrapper.ID_SETUP_PRINTER)[1]);
		pw.getPrinterInfo(con, true, ls);
		printer = (PrinterInfo) result(PrintOrderWrapper.ID_GET_PRINTER_INFO)[0];
		// The three sizes passed to setupPrinter come back as the supported sizes, in the same
		// order.
		assertEquals("DS620 [4x6, 5x7, 6x8]", printer.model + " " + java.util.Arrays.toString(printer.getSurportSize()));
		assertEquals("\\\\nas\\prints ann", printer.sharedFolder + " " + printer.username);
		pw.getPrintHubInfo(con, true, ls);
		PrintHubInfo hubInfo = (PrintHubInfo) result(PrintOrderWrapper.ID_GET_PRINTHUB_INFO)[0];
		assertTrue(hubInfo.isVersionHier("2.2.1") && hubInfo.isContentProvider());
		PrintOrderWrapper.PrintOption option = new PrintOrderWrapper.PrintOption();
		option.set(PrintOrderWrapper.PrintOption.HEADSHEET, true);
		option.set(PrintOrderWrapper.PrintOption.RELEASE, 1, 2);
		pw.setPrintOption(con, true, ls, option); // matte, direct print, header sheet
		assertEquals(Result.SUCCESS, result(PrintOrderWrapper.ID_SET_PRINT_OPTION)[1]);
		pw.getPrintOption(con, true, ls);
		// The option is checked by comparing its string form with what the hub returns.
		assertEquals(String.valueOf(option), result(PrintOrderWrapper.ID_GET_PRINT_OPTION)[0]);
		PrintOrder po = new PrintOrder(photo(400, 300, Color.GRAY), PrintOrder.TYPE68, PrintOrder.TYPE_SMT);
		po.setAmount(2);
		print(po);
		pw.getPrinterStatus(con, true, ls);
		// The remaining count is read after the two-copy print above, so it reflects that job.
		assertEquals(698, ((PrinterStatusInfo) result(PrintOrderWrapper.ID_GET_PRINTER_STATUS)[0]).getPuCountRemain());
		String today = new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date());
		pw.getPrintStatisticData(con, today, today, true, ls);
		PrintStatisticInfo stats = (PrintStatisticInfo) result(PrintOrderWrapper.ID_PRINT_STATSTICS)[0];
		assertEquals("2 2 1", stats.get(3) + " " + stats.get(4) + " " + stats.get(10));
		pw.resetPrintStatisticsCounter(con, true, ls);
		assertEquals(Result.SUCCESS, result(PrintOrderWrapper.ID_RESET_STATSTICS)[1]);
	}

	@Test
	public void logsAndJobQueries() throws Exception {
		PrintHub.Job job = print(new PrintOrder(photo(400, 300, Color.GRAY), PrintOrder.TYPE46, PrintOrder.TYPE_SMT));
		pw.getActivityLogFile(con, true, ls);
		// The finished upload is logged; the same check after clearing expects that entry gone.
		assertTrue(((String) result(PrintOrderWrapper.ID_GET_LOGFILE)[0]).contains("finishupload"));
		pw.clearActivityLogFile(con, true, ls);
		assertEquals(Result.SUCCESS, result(PrintOrderWrapper.ID_CLEAR_LOGFILE)[1]);
		pw.getActivityLogFile(con, true, ls);
		assertFalse(((String) result(PrintOrderWrapper.ID_GET_LOGFILE)[0]).contains("finishupload"));
		pw.getEventLog(con, true, ls, "20000101", null);
		assertTrue(((String) result(PrintOrderWrapper.ID_GET_EVENT_LOG)[0]).contains("job " + job.id + " uploaded"));
		pw.clearEventLog(con, true, ls);
		assertEquals(Result.SUCCESS, result(PrintOrderWrapper.ID_CLEAR_EVENT_LOG)[1]);
		pw.qurePrintMateState(true, con, ls);
		PrintJobInfo[] jobs = (PrintJobInfo[]) result(QUERY_JOBS)[0];
		// The new job is listed first and still waiting, as nothing has printed it yet.
		assertEquals(job.id + " waiting", jobs[0].jobId + " " + jobs[0].status);
		pw.querePrintJobInfo(con, true, jobs[0], ls);
		PrintJobInfo info = (PrintJobInfo) result(PrintOrderWrapper.ID_GET_PRINTJOB_INFO)[0];
		assertTrue(info.isUploaded(0));
		assertEquals(PrintOrder.TYPE_SMT, info.getAssets()[0].getSurface()); // the hub's "gloss"
		pw.confirmPrintJob(job.id, true, con, ls);
		assertEquals(Result.FAILURE_FEEDBACK, result(PrintOrderWrapper.ID_CONFIRM_PRINT_JOB)[1]); // not locked
	}

	@Test
	public void noritsuAndContents() throws Exception {
		PrintHubCaller caller = PrintHubCaller.getInstance();
		// An empty shared folder gives 1 as the result object instead of a Result check.
		caller.checkNoritsuNetworkConfiguration(con, true, ls, "", null, null, null, null, null, null);
		assertEquals(1, result(PrintOrderWrapper.ID_NORITSU_CONFIGURATION)[0]);
		caller.checkNoritsuNetworkConfiguration(con, true, ls, "\\\\lab\\orders", "lab", "pw", null, "127.0.0.1", null, null);
		assertEquals(Result.SUCCESS, result(PrintOrderWrapper.ID_NORITSU_CONFIGURATION)[1]);
		NoritsuConfig config = new NoritsuConfig();
		config.setSharedFolder("\\\\lab\\orders");
		config.setUsername("lab user");
		caller.setupNoritsuPrinter(con, true, ls, config);
		assertEquals(Result.SUCCESS, result(PrintOrderWrapper.ID_NORITSU_SETUP)[1]);
		pw.getPrinterInfo(con, true, ls);
		PrinterInfo printer = (PrinterInfo) result(PrintOrderWrapper.ID_GET_PRINTER_INFO)[0];
		assertEquals("Noritsu QSS lab user \\\\lab\\orders", printer.model + " " + printer.username + " " + printer.sharedFolder);
		File template = tmp.newFile("card.zip");
		java.nio.file.Files.write(template.toPath(), "template".getBytes());
		caller.addContent(con, ls, 7, template.getPath());
		assertEquals(Result.SUCCESS, result(PrintOrderWrapper.ID_ADD_CONTENT)[1]);
		caller.changeContentVisibility(con, ls, 7, false);
		// The visibility change reports the content id, 7, as its result object.
		assertEquals("7", result(PrintOrderWrapper.ID_CHANGE_CONTENT_VISBILITY)[0]);
		caller.queryContentList(con, ls, 0, 0, null, null, true, 0, 0, 0);
		assertEquals(1, ((ContentInfo[]) result(PrintOrderWrapper.ID_QUERY_CONTENT)[0]).length);
		caller.importContent(con, ls);
		assertEquals("1|[1:1]", result(PrintOrderWrapper.ID_IMPORTCONTENT)[0]); // total|type:count
		caller.removeContent(con, ls, 7);
		assertEquals(Result.SUCCESS, result(PrintOrderWrapper.ID_REMOVE_CONTENT)[1]);
	}

	@Test
	public void errorPaths() throws Exception {
		pw.setPrintOption(con, true, ls, new PrintOrderWrapper.PrintOption()); // before the printer info is known
		assertEquals(Result.SUCCESS, result(PrintOrderWrapper.ID_SET_PRINT_OPTION)[1]);
		String missing = tmp.getRoot() + "/gone.jpg";
		pw.addOrder(new PrintOrder(missing, PrintOrder.TYPE46, PrintOrder.TYPE_SMT));
		// FAILURE_FILE_NOT_EXIST is reported for the upload, and sending then ends with
		// FAILURE_CONFIRM_JOB_LOST. The hub still created the job, but it has no assets.
		pw.printOrders(con); // the photo can't be rendered: the hub never receives it
		assertEquals(Result.FAILURE_FILE_NOT_EXIST, result(PrintOrderWrapper.ID_UPLOADING_DATA_FAILED)[1]);
		assertEquals(Result.FAILURE_CONFIRM_JOB_LOST, result(PrintOrderWrapper.ID_FINISH_SENDING)[1]);
		assertTrue(hub.jobs.values().iterator().next().assets.isEmpty());
		hub.stop(); // unreachable
		// clear() empties the wrapper's order list before the next print.
		pw.clear();
		pw.addOrder(new PrintOrder(photo(40, 30, Color.GRAY), PrintOrder.TYPE46, PrintOrder.TYPE_SMT));
		pw.printOrders(con);
		// With the hub stopped, the created callback comes on its non-zero branch, still carrying
		// a non-null object.
		assertNotNull(result(NOT_CREATED)[0]);
		pw.qurePrintMateState(true, con, ls);
		// A job query to the stopped hub fails with FAILURE_IO_EXCEPTION.
		assertEquals(Result.FAILURE_IO_EXCEPTION, result(QUERY_JOBS)[1]);
	}
}

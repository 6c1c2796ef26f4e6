// Stand-in for the print hub: the server on the kiosk's network that takes print jobs and commands the
// printers. It is not part of this project and can't be had, so this plain replacement answers the HTTP calls
// that PrintOrderWrapper, PrintHubCaller and PrintOrder make, each answer computed from what it has been sent
// (jobs, uploaded assets and their sizes, unlock and register codes, options, printer setup, contents), and
// the UDP discovery: a datagram "<anything>:<port>" to 127.0.0.1:9987 is answered with this server's base URL
// (http://127.0.0.1:PORT/) sent to that port. It listens on loopback only.
// Run: java stubs/PrintHub.java [httpPort]     In tests: PrintHub hub = new PrintHub(0); ... hub.stop();
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PrintHub {
	public static class Asset {
		public String size, fitMode, paperType, requestSize, fileName;
		public int copies, type;
		public byte[] data;
	}

	public static class Job {
		public String id, clientId, status = "sending", unlockCode = "", ownerName = "", ownerPhone = "", time;
		public int jobType, clientType, seq;
		public boolean needUnlock;
		public final Map<Integer, Asset> assets = new TreeMap<>();
		public final Map<String, String> headerSheet = new HashMap<>();
	}

	/** pixel sizes of the print sizes the printer can have */
	static final Map<String, String> PIXELS = Map.of("3.5x5", "1548x1088", "4x6", "1844x1240", "5x7", "2138x1548",
			"6x8", "2436x1836", "8x10", "3036x2436");
	public final Map<String, Job> jobs = new LinkedHashMap<>();
	public final Set<String> registered = new HashSet<>();
	public String registerCode = "2468";
	public final Map<String, String> options = new HashMap<>(Map.of("directPrint", "true", "hasHeaderSheet", "false",
			"headerSheetHasBarcode", "false", "paperType", "gloss", "printQuality", "fine"));
	public final Map<String, String> printer = new HashMap<>(Map.of("model", "DS-RX1", "serialNum", "RX1-0001",
			"firmwareVersion", "1.10", "driverVersion", "1.4", "iccProfile", "sRGB", "ipaddress", "127.0.0.1"));
	public final List<String> sizes = new ArrayList<>(List.of("4x6", "5x7", "6x8"));
	public final List<Map<String, Object>> contents = new ArrayList<>();
	public final List<String> log = new ArrayList<>(), events = new ArrayList<>();
	public final String base;
	int seq = 1000, statsFrom, mediaTotal = 700;
	final Random random = new Random();
	final HttpServer http;
	DatagramSocket udp;
	Thread discovery;

	public PrintHub(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::exchange);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
		base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
		try {
			udp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 9987));
			udp.setSoTimeout(200);
			discovery = new Thread(this::discovery, "PrintHubDiscovery");
			discovery.setDaemon(true);
			discovery.start();
		} catch (IOException e) {
			System.err.println("PrintHub: no discovery, UDP port 9987 is taken: " + e);
		}
	}

	public static void main(String[] args) throws IOException {
		PrintHub hub = new PrintHub(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Print hub stand-in at " + hub.base);
	}

	public void stop() {
		http.stop(0);
		if (udp != null) {
			udp.close();
			try {
				discovery.join(); // the port is free once the receiving thread has left
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	void discovery() {
		byte[] buf = new byte[512];
		while (!udp.isClosed()) {
			try {
				DatagramPacket in = new DatagramPacket(buf, buf.length);
				udp.receive(in);
				String text = new String(buf, 0, in.getLength(), StandardCharsets.UTF_8).trim();
				int port = Integer.parseInt(text.substring(text.lastIndexOf(':') + 1));
				byte[] out = base.getBytes(StandardCharsets.UTF_8);
				udp.send(new DatagramPacket(out, out.length, in.getAddress(), port));
				event("discovered by " + in.getAddress().getHostAddress());
			} catch (java.net.SocketTimeoutException e) {
				// look again whether the hub was stopped
			} catch (IOException | RuntimeException e) {
				if (!udp.isClosed())
					System.err.println("PrintHub: bad discovery datagram: " + e);
			}
		}
	}

	void exchange(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String kv : raw == null ? new String[0] : raw.split("&"))
			if (!kv.isEmpty())
				q.put(URLDecoder.decode(kv.replaceAll("=.*", ""), StandardCharsets.UTF_8),
						kv.contains("=") ? URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), StandardCharsets.UTF_8) : "");
		byte[] body = ex.getRequestBody().readAllBytes();
		String path = ex.getRequestURI().getPath().substring(1);
		Object answer;
		synchronized (this) {
			log.add(date("yyyy-MM-dd HH:mm:ss") + " " + ex.getRequestMethod() + " " + path + " " + q.getOrDefault("clientId", ""));
			answer = answer(path, q, body);
		}
		byte[] out = (answer instanceof String ? (String) answer : json(answer)).getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(answer == null ? 404 : 200, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	static Map<String, Object> ok(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("status", "success");
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static Map<String, Object> fail(String message) {
		return new LinkedHashMap<>(Map.of("status", "fail", "message", message));
	}

	Object answer(String path, Map<String, String> q, byte[] body) {
		String client = q.getOrDefault("clientId", "");
		Job job = jobs.get(q.get("jobId"));
		switch (path) {
		case "createjob": {
			job = new Job();
			job.id = String.valueOf(++seq);
			job.seq = seq;
			job.clientId = client;
			job.jobType = Integer.parseInt(q.getOrDefault("jobType", "0"));
			job.clientType = Integer.parseInt(q.getOrDefault("clientType", "1"));
			job.ownerName = q.getOrDefault("ownerName", "");
			job.ownerPhone = q.getOrDefault("ownerPhone", "");
			job.time = q.getOrDefault("timestamp", date("yyyyMMddHHmmss"));
			job.needUnlock = !"true".equals(options.get("directPrint"));
			job.unlockCode = job.needUnlock ? String.format("%04d", random.nextInt(10000)) : "";
			jobs.put(job.id, job);
			event("job " + job.id + " created");
			return ok("jobId", job.id, "postUrl", base + "upload", "needUnlock", job.needUnlock,
					"selfUnlock", registered.contains(client));
		}
		case "upload": {
			if (job == null || !job.status.equals("sending"))
				return fail("no job being uploaded: " + q.get("jobId"));
			if (!String.valueOf(body.length).equals(q.get("fileLength")))
				return fail("received " + body.length + " of " + q.get("fileLength") + " bytes");
			Asset a = new Asset();
			a.copies = Integer.parseInt(q.getOrDefault("copies", "1"));
			a.type = Integer.parseInt(q.getOrDefault("type", String.valueOf(job.jobType)));
			a.size = q.get("size");
			a.requestSize = q.getOrDefault("requestSize", a.size);
			a.fitMode = q.get("fitMode");
			a.paperType = q.getOrDefault("paperType", options.get("paperType"));
			a.fileName = q.get("fileName");
			a.data = body;
			job.assets.put(Integer.parseInt(q.get("assetId")), a);
			return ok("assetId", q.get("assetId"));
		}
		case "getuploadstatus":
			return job == null ? fail("no such job") : ok("isReady", job.status.equals("sending") ? 0 : 1);
		case "getjobinfo": {
			if (job == null)
				return fail("no such job");
			List<Object> list = new ArrayList<>();
			for (Map.Entry<Integer, Asset> e : job.assets.entrySet())
				list.add(ok("id", e.getKey(), "copies", e.getValue().copies, "size", e.getValue().size, "fitMode",
						e.getValue().fitMode, "paperType", e.getValue().paperType, "status", "received"));
			return ok("jobType", job.jobType, "needUnlock", job.needUnlock, "ownerName", job.ownerName, "ownerPhone",
					job.ownerPhone, "unlockCode", job.unlockCode, "timestamp", job.time, "assets", list);
		}
		case "finishupload": {
			if (job == null || !job.status.equals("sending"))
				return fail("no job being uploaded");
			List<String> missing = new ArrayList<>();
			for (String id : q.getOrDefault("assetIds", "").split(","))
				if (!id.isEmpty() && !job.assets.containsKey(Integer.parseInt(id)))
					missing.add(id);
			if (!missing.isEmpty() || job.assets.isEmpty())
				return fail("assets not received: " + missing);
			int ahead = 0;
			for (Job j : jobs.values())
				ahead += j != job && (j.status.equals("waiting") || j.status.equals("locked")) ? 1 : 0;
			job.status = job.needUnlock ? "locked" : "waiting";
			event("job " + job.id + " uploaded, " + job.status);
			return ok("message", job.assets.size() + " assets", "queueJobs", ahead);
		}
		case "confirmjob":
			if (job == null || !job.status.equals("locked"))
				return fail("no locked job " + q.get("jobId"));
			return ok("jobIds", release(job));
		case "canceljob":
			if (job == null || job.status.equals("canceled"))
				return fail("no such job");
			job.status = "canceled";
			event("job " + job.id + " canceled");
			return ok();
		case "queryjobs": {
			List<Object> list = new ArrayList<>();
			for (Job j : jobs.values())
				if (!j.status.equals("canceled"))
					list.add(ok("jobId", j.id, "status", j.status, "ownerName", j.ownerName, "ownerPhone", j.ownerPhone,
							"needUnlock", j.needUnlock, "unlockCode", j.unlockCode));
			return ok("jobIds", list);
		}
		case "getunlockcode":
			if (job != null)
				return ok("unlockCode", job.unlockCode);
			if (q.get("unlockCode") == null)
				return fail("no such job");
			// fall through: a code unlocks its job
		case "unlockjobs": {
			List<String> ids = new ArrayList<>();
			for (Job j : jobs.values())
				if (j.status.equals("locked") && j.unlockCode.equals(q.get("unlockCode")))
					ids.add(release(j));
			if (ids.isEmpty())
				return fail("no locked job has the code " + q.get("unlockCode"));
			return ok(path.equals("unlockjobs") ? "jobIds" : "jobId", String.join(",", ids));
		}
		case "getregisterinfo":
			return registered.contains(client) ? ok() : fail("not registered");
		case "register":
			if (!registerCode.equals(q.get("registerCode")))
				return fail("wrong register code");
			registered.add(client);
			event("client " + client + " registered");
			return ok("message", "registered");
		case "unregister":
			return registered.remove(client) ? ok("message", "unregistered") : fail("not registered");
		case "getregistercode":
			return ok("registerCode", registerCode);
		case "resetregistercode":
			if (q.getOrDefault("newCode", "").isEmpty())
				return fail("no new code");
			registerCode = q.get("newCode");
			return ok("message", "register code changed");
		case "getprintoption":
			return ok("directPrint", options.get("directPrint"), "hasHeaderSheet", options.get("hasHeaderSheet"),
					"headerSheetHasBarcode", options.get("headerSheetHasBarcode"), "paperType", options.get("paperType"),
					"printQuality", options.get("printQuality"));
		case "setupprintoption":
			for (String k : List.of("directPrint", "hasHeaderSheet", "headerSheetHasBarcode", "paperType", "printQuality", "maxPrints"))
				if (q.containsKey(k))
					options.put(k, q.get(k));
			return ok();
		case "getprinthubinfo":
			Map<String, Object> info = ok("guid", "hub-" + base.hashCode(), "model", "PrintHub stand-in", "version", "2.3.0",
					"apiVersion", "2.3.0", "name", "Print hub", "isContentProvider", true, "supportCompoundOrder", true,
					"supportNoritsu", printer.get("model").toLowerCase().contains("noritsu"));
			if (options.containsKey("maxPrints"))
				info.put("maxPrints", Integer.parseInt(options.get("maxPrints")));
			return info;
		case "getprinterinfo": {
			Map<String, Object> p = ok();
			for (Map.Entry<String, String> e : new TreeMap<>(printer).entrySet())
				p.put(e.getKey(), e.getKey().matches("sharedFolder|username|password") ? enc(e.getValue()) : e.getValue());
			if (p.containsKey("paperMagazine"))
				p.put("paperMagazine", new Raw(printer.get("paperMagazine")));
			List<Object> s = new ArrayList<>();
			for (String size : sizes)
				s.add(Map.of("size", size, "pixelsize", PIXELS.get(size)));
			p.put("supportSizes", s);
			p.put("supportPaper", List.of(Map.of("type", "gloss"), Map.of("type", "matte")));
			p.put("supportQuality", List.of(Map.of("quality", "fine"), Map.of("quality", "ultra fine")));
			p.put("stateCode", 0);
			return p;
		}
		case "getprinterstatus": {
			int used = 0;
			for (Job j : jobs.values())
				used += j.status.equals("waiting") ? prints(j) : 0;
			return ok("stateCode", used < mediaTotal ? 0 : 1, "puCountTotal", mediaTotal, "puCountRemain", Math.max(0, mediaTotal - used));
		}
		case "setupprinter":
			if (q.getOrDefault("model", "").isEmpty())
				return fail("no model");
			List<String> chosen = new ArrayList<>();
			for (int i = 1; i <= 5; i++)
				if (PIXELS.containsKey(q.getOrDefault("size" + i, "")))
					chosen.add(q.get("size" + i));
			if (!chosen.isEmpty()) {
				sizes.clear();
				sizes.addAll(chosen);
			}
			printer.put("model", q.get("model"));
			for (String k : List.of("glossValue", "matteValue", "sharedFolder", "username", "password", "domainName", "ipaddress", "netmask", "gateway"))
				if (q.containsKey(k))
					printer.put(k, q.get(k));
			return ok("message", "printer " + q.get("model") + " with " + sizes);
		case "getprintstatistic":
			return statistics(q.getOrDefault("startDate", "0"), q.getOrDefault("endDate", "99999999"));
		case "resetcounter":
			statsFrom = seq + 1;
			return ok("message", "counters reset");
		case "getlogfile":
			return String.join("\n", log) + "\n";
		case "clearlogfile":
			log.clear();
			return ok("message", "log cleared");
		case "geteventlog": {
			List<Object> list = new ArrayList<>();
			for (String e : events)
				if (e.substring(0, 8).compareTo(q.getOrDefault("startDate", "0")) >= 0
						&& e.substring(0, 8).compareTo(q.getOrDefault("endDate", "99999999")) <= 0)
					list.add(e);
			return ok("events", list);
		}
		case "cleareventlog":
			events.clear();
			return ok("message", "event log cleared");
		case "setupheadersheet":
			if (job == null)
				return fail("no such job");
			for (String k : List.of("orderNo", "time", "name", "phone", "summary", "sheet"))
				job.headerSheet.put(k, q.get(k));
			return ok();
		case "checknoritsu": {
			int error = q.getOrDefault("sharedFolder", "").isEmpty() ? 1
					: !q.getOrDefault("ipaddress", "127.0.0.1").matches("(\\d{1,3}\\.){3}\\d{1,3}") ? 2 : 0;
			return error == 0 ? ok("errorNum", 0) : new LinkedHashMap<>(Map.of("status", "fail", "message",
					error == 1 ? "no shared folder" : "bad ip address", "errorNum", error));
		}
		case "setupnoritsu": {
			Map<String, String> set = new HashMap<>(q);
			String json = new String(body, StandardCharsets.UTF_8);
			Matcher m = Pattern.compile("\"(\\w+)\":(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(-?\\d+))").matcher(json.replaceAll("\"paperMagazine\":\\[.*?\\]", ""));
			while (m.find())
				set.put(m.group(1), m.group(2) != null ? unescape(m.group(2)) : m.group(3));
			m = Pattern.compile("\"paperMagazine\":(\\[.*?\\])").matcher(json);
			if (m.find())
				set.put("paperMagazine", m.group(1));
			set.remove("clientId");
			if (set.getOrDefault("sharedFolder", "").isEmpty())
				return fail("no shared folder");
			printer.putAll(set);
			printer.put("model", "Noritsu QSS");
			return ok("message", "Noritsu set up");
		}
		case "getcontentlist": {
			int type = Integer.parseInt(q.getOrDefault("type", "0")), from = Integer.parseInt(q.getOrDefault("indexStart", "0"));
			List<Object> list = new ArrayList<>();
			for (Map<String, Object> c : contents)
				if ((type == 0 || c.get("type").equals(type)) && ("true".equals(q.get("includeHidden")) || !(Boolean) c.get("isHidden"))
						&& (q.get("keyword") == null || c.get("name").toString().contains(q.get("keyword"))))
					list.add(c);
			int to = Math.min(list.size(), q.containsKey("count") ? from + Integer.parseInt(q.get("count")) : list.size());
			return ok("contents", from < to ? list.subList(from, to) : List.of());
		}
		case "addcontent": {
			String id = q.getOrDefault("contentId", String.valueOf(contents.size() + 1));
			if (content(id) != null || body.length == 0)
				return fail(body.length == 0 ? "no content sent" : "content " + id + " exists");
			contents.add(new LinkedHashMap<>(Map.of("id", id, "name", "content " + id, "desc", "", "type", 1, "isHidden", false,
					"size", body.length, "archiveUrl", base + "content/" + id, "timestamp", date("yyyyMMddHHmmss"))));
			return ok("message", "content " + id + " added");
		}
		case "removecontent":
		case "changevisibility": {
			Map<String, Object> c = content(q.get("contentId"));
			if (c == null)
				return new LinkedHashMap<>(Map.of("status", "fail", "contentId", String.valueOf(q.get("contentId"))));
			if (path.equals("removecontent"))
				contents.remove(c);
			else
				c.put("isHidden", !"true".equals(q.get("visible")));
			return ok("contentId", c.get("id"));
		}
		case "importcontent": {
			Map<Integer, Integer> byType = new TreeMap<>();
			for (Map<String, Object> c : contents)
				byType.merge((Integer) c.get("type"), 1, Integer::sum);
			List<Object> detail = new ArrayList<>();
			byType.forEach((t, n) -> { // type before count, as the hub sends them
				Map<String, Object> d = new LinkedHashMap<>();
				d.put("type", t);
				d.put("count", n);
				detail.add(d);
			});
			return ok("total", contents.size(), "detail", detail);
		}
		default:
			return null;
		}
	}

	/** a JSON string's text, its escapes undone */
	static String unescape(String s) {
		return Pattern.compile("\\\\(?:u(\\p{XDigit}{4})|(.))").matcher(s).replaceAll(e -> Matcher.quoteReplacement(
				e.group(1) != null ? String.valueOf((char) Integer.parseInt(e.group(1), 16)) : e.group(2)));
	}

	String release(Job j) {
		j.status = "waiting";
		j.needUnlock = false;
		event("job " + j.id + " unlocked");
		return j.id;
	}

	static int prints(Job j) {
		int n = 0;
		for (Asset a : j.assets.values())
			n += a.copies;
		return n;
	}

	Map<String, Object> statistics(String from, String to) {
		Map<String, Integer> sheets = new TreeMap<>(), byProduct = new TreeMap<>(), byClient = new TreeMap<>(),
				orders = new TreeMap<>(), ordersByClient = new TreeMap<>();
		String[] products = { "prints", "id", "card", "collage", "custom" };
		for (Job j : jobs.values()) {
			if (!j.status.equals("waiting") || j.seq < statsFrom || j.time.substring(0, 8).compareTo(from) < 0
					|| j.time.substring(0, 8).compareTo(to) > 0)
				continue;
			String product = j.jobType == 90 ? "compound" : j.jobType < products.length ? products[j.jobType] : "custom";
			String clientType = j.clientType == 0 ? "store" : "consumer";
			for (Asset a : j.assets.values()) {
				sheets.merge(a.requestSize, a.copies, Integer::sum);
				byProduct.merge(j.jobType == 90 ? products[Math.min(a.type, 4)] : product, a.copies, Integer::sum);
				byClient.merge(clientType, a.copies, Integer::sum);
			}
			orders.merge(product, 1, Integer::sum);
			ordersByClient.merge(clientType, 1, Integer::sum);
		}
		return ok("printsBySheet", List.of(sheets), "printsByProduct", List.of(byProduct), "printsByClient", List.of(byClient),
				"ordersByProduct", List.of(orders), "ordersByClient", List.of(ordersByClient));
	}

	Map<String, Object> content(String id) {
		for (Map<String, Object> c : contents)
			if (c.get("id").equals(id))
				return c;
		return null;
	}

	void event(String text) {
		events.add(date("yyyyMMdd HH:mm:ss") + " " + text);
	}

	static String date(String pattern) {
		return new SimpleDateFormat(pattern, Locale.US).format(new Date());
	}

	static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/** JSON text kept as it is */
	record Raw(String json) {
	}

	/** JSON of maps, lists, numbers and strings; booleans are written as the strings "true"/"false" */
	static String json(Object o) {
		if (o instanceof Raw)
			return ((Raw) o).json();
		if (o instanceof Number)
			return o.toString();
		if (o instanceof Map) {
			StringJoiner sj = new StringJoiner(",", "{", "}");
			((Map<?, ?>) o).forEach((k, v) -> sj.add(json(k) + ":" + json(v)));
			return sj.toString();
		}
		if (o instanceof Collection) {
			StringJoiner sj = new StringJoiner(",", "[", "]");
			((Collection<?>) o).forEach(v -> sj.add(json(v)));
			return sj.toString();
		}
		return "\"" + String.valueOf(o).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
	}
}

package stubs.server;

import cc.catalysts.cp.shared.entities.NewsContainerDto;
import cc.catalysts.cp.shared.entities.NewsDownloadDto;
import cc.catalysts.cp.shared.entities.NewsExportDto;
import cc.catalysts.cp.shared.entities.PushClientDto;
import cc.catalysts.cp.util.ISODateFormatUtils;
import cc.catalysts.eeuro.android.EeuroConstants;
import cc.catalysts.eeuro.shared.entities.ChargingCodeMobileDto;
import cc.catalysts.eeuro.shared.entities.CheckQrCodeResponseDto;
import cc.catalysts.eeuro.shared.entities.IssuerExportDto;
import cc.catalysts.eeuro.shared.entities.PartnerBranchExportDto;
import cc.catalysts.eeuro.shared.entities.PartnerExportDto;
import cc.catalysts.eeuro.shared.entities.RedeemVouchersDto;
import cc.catalysts.eeuro.shared.entities.RedeemVouchersResponseDto;
import cc.catalysts.eeuro.shared.entities.VoucherDto;
import cc.catalysts.eeuro.shared.resources.PartnerClientErrorConstants;
import cc.catalysts.eeuro.shared.util.EncryptionUtils;
import cc.catalysts.eeuro.shared.util.IdEncoderUtil;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the issuer's server (the serverUrl of the issuer data), which cannot be had here: a
 * small HTTP server on localhost answering every call of the app's clients.
 * <ul>
 * <li>POST /api/redeemvoucher (login, startup call, vouchers), POST /api/charge (charging codes)</li>
 * <li>GET /api/checkQrcode, GET /api/checkBranchBelongsToIssuer (QR codes decoded with IdEncoderUtil)</li>
 * <li>GET /downloadExportedAppData/&lt;issuerId&gt; (zip of the issuer's published app data)</li>
 * <li>GET /api/newscont, GET /api/news, POST /api/downloadnews, GET /api/setAllNewsRead,
 * POST /api/registerpushclient/android, GET /assets/&lt;path&gt; (news logos)</li>
 * <li>for tests and the launcher: POST /admin/news (add a news item), POST /admin/appdata?issuerId=
 * (publish the newer app data), POST /admin/reachable?on=false|true (the device's network off or on),
 * POST /admin/reset (back to the initial state), GET /admin/ping</li>
 * </ul>
 * The issuer data is the app's own: the encrypted data.json of each src/main/assets/export&lt;id&gt;
 * folder. The initial state (users, charging codes, news, newer app data) is
 * stubs/server/server-data.json; changes are kept in memory. Start with main (port as argument or
 * -Dstandin.port, default the port of the sample data's serverUrl) or with start() from tests.
 */
public class ServerStandIn implements HttpHandler {

	/** Users per issuer; a null password matches the null password of a fixed-username login. */
	public static class User {
		public long issuerId;
		public String username;
		public String password;
		public int credits;
		public String redeemCode;
		public List<Long> redeemedPartnerVoucherIds = new ArrayList<Long>();
	}

	/** Charging code of an issuer, credited once. */
	public static class ChargeCode {
		public long issuerId;
		public String code;
		public int value;
		public boolean used;
	}

	/** News item of an issuer with its detail page. */
	public static class News {
		public long issuerId;
		public long id;
		public String name;
		public String title;
		public String contentPreview;
		public String detailTitle;
		public String sent;
		public String validUntil;
		public String logoUrl;
		public String html;
	}

	/** Changes of a newer app data version, merged into the issuer's data.json (arrays are extended). */
	public static class AppDataUpdate {
		public long issuerId;
		public String version;
		public boolean offered;
		public ObjectNode changes;
	}

	public static class State {
		public List<User> users = new ArrayList<User>();
		public List<ChargeCode> chargeCodes = new ArrayList<ChargeCode>();
		public List<News> news = new ArrayList<News>();
		public List<AppDataUpdate> appDataUpdates = new ArrayList<AppDataUpdate>();
		/** "issuerId:deviceId" to push token */
		public Map<String, String> pushClients = new HashMap<String, String>();
		/** "issuerId:deviceId" to the highest news id marked read */
		public Map<String, Long> newsRead = new HashMap<String, Long>();
	}

	private static ServerStandIn running;

	private final ObjectMapper mapper = new ObjectMapper();
	private final File assets;
	private final File dataFile;
	private State state;
	/** False while the device's network is off: calls other than /admin/ are closed unanswered. */
	private volatile boolean reachable;

	public ServerStandIn(File baseDir) throws IOException {
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		assets = new File(baseDir, "src/main/assets");
		dataFile = new File(baseDir, "stubs/server/server-data.json");
		reset();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("standin.port", 0);
		System.out.println("server stand-in on http://localhost:" + start(port));
	}

	/** Starts the stand-in on the port of the sample data's serverUrl. */
	public static int start() throws IOException {
		return start(0);
	}

	/**
	 * Starts the stand-in (port 0: the port of the sample data's serverUrl) unless it already runs
	 * in this process or another stand-in answers on that port. Returns the port.
	 */
	public static synchronized int start(int port) throws IOException {
		ServerStandIn server = running != null ? running
				: new ServerStandIn(new File(System.getProperty("basedir", System.getProperty("user.dir"))));
		if (port <= 0) {
			port = server.defaultPort();
		}
		if (running != null) {
			return port;
		}
		try {
			HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			http.createContext("/", server);
			http.setExecutor(Executors.newCachedThreadPool());
			http.start();
			running = server;
		} catch (BindException e) {
			if (!isStandInAt(port)) {
				throw e;
			}
		}
		return port;
	}

	private static boolean isStandInAt(int port) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/admin/ping").openConnection();
			return c.getResponseCode() == 200 && "ServerStandIn".equals(new String(readAll(c.getInputStream()), "UTF-8"));
		} catch (IOException e) {
			return false;
		}
	}

	private int defaultPort() throws IOException {
		long first = issuerIds().iterator().next();
		return URI.create(mapper.treeToValue(baseData(first), IssuerExportDto.class).getServerUrl()).getPort();
	}

	/** Back to the initial state of the data file. */
	public synchronized void reset() throws IOException {
		state = mapper.readValue(dataFile, State.class);
		reachable = true;
	}

	// ---------------------------------------------------------------- HTTP

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String call = ex.getRequestMethod() + " " + path;
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			if (!reachable && !path.startsWith("/admin/")) {
				ex.close();
				return;
			}
			byte[] body = readAll(ex.getRequestBody());
			if (call.equals("POST /api/redeemvoucher")) {
				json(ex, redeem(mapper.readValue(body, RedeemVouchersDto.class)));
			} else if (call.equals("POST /api/charge")) {
				json(ex, charge(mapper.readValue(body, ChargingCodeMobileDto.class)));
			} else if (call.equals("GET /api/checkQrcode")) {
				json(ex, checkQrCode(number(q, "issuerId", 0), number(q, "partnerId", 0), q.get("qrcode")));
			} else if (call.equals("GET /api/checkBranchBelongsToIssuer")) {
				json(ex, findBranch(knownData(number(q, "issuerId", 0)), number(q, "partnerId", 0),
						number(q, "branchId", 0)) != null);
			} else if (call.startsWith("GET /downloadExportedAppData/")) {
				send(ex, 200, "application/zip", appDataZip(Long.parseLong(path.substring(path.lastIndexOf('/') + 1))));
			} else if (call.equals("GET /api/newscont")) {
				json(ex, newsContainer(q));
			} else if (call.equals("GET /api/news")) {
				json(ex, newsContainer(q).getNews());
			} else if (call.equals("POST /api/downloadnews")) {
				String html = newsHtml(mapper.readValue(body, NewsDownloadDto.class));
				send(ex, html != null ? 200 : 404, "text/html; charset=UTF-8", html != null ? html.getBytes("UTF-8") : new byte[0]);
			} else if (call.equals("GET /api/setAllNewsRead")) {
				json(ex, setAllNewsRead(q));
			} else if (call.equals("POST /api/registerpushclient/android")) {
				json(ex, registerPushClient(mapper.readValue(body, PushClientDto.class)));
			} else if (call.startsWith("GET /assets/") && !path.contains("..")) {
				File f = new File(assets, path.substring("/assets/".length()));
				send(ex, f.isFile() ? 200 : 404, path.endsWith(".png") ? "image/png" : "application/octet-stream",
						f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0]);
			} else if (call.equals("GET /admin/ping")) {
				send(ex, 200, "text/plain", "ServerStandIn".getBytes("UTF-8"));
			} else if (call.equals("POST /admin/news")) {
				json(ex, addNews(mapper.readValue(body, News.class)));
			} else if (call.equals("POST /admin/appdata")) {
				json(ex, offerAppData(number(q, "issuerId", 0)));
			} else if (call.equals("POST /admin/reachable")) {
				reachable = !"false".equals(q.get("on"));
				json(ex, reachable);
			} else if (call.equals("POST /admin/reset")) {
				reset();
				json(ex, true);
			} else {
				send(ex, 404, "text/plain", ("no such path: " + call).getBytes("UTF-8"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
		}
	}

	private void json(HttpExchange ex, Object answer) throws IOException {
		send(ex, 200, "application/json; charset=UTF-8", mapper.writeValueAsBytes(answer));
	}

	private static void send(HttpExchange ex, int status, String contentType, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return q;
	}

	private static long number(Map<String, String> q, String name, long otherwise) {
		String v = q.get(name);
		return v == null || v.isEmpty() ? otherwise : Long.parseLong(v);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	// ---------------------------------------------------------------- issuer data

	/** Issuer ids of the asset folders export&lt;id&gt;, ascending. */
	private List<Long> issuerIds() {
		TreeMap<Long, File> ids = new TreeMap<Long, File>();
		for (File f : assets.listFiles()) {
			if (f.isDirectory() && f.getName().matches("export\\d+")) {
				ids.put(Long.parseLong(f.getName().substring("export".length())), f);
			}
		}
		return new ArrayList<Long>(ids.keySet());
	}

	/** The decrypted data.json of the issuer's asset folder, or null for an unknown issuer. */
	private ObjectNode baseData(long issuerId) throws IOException {
		File f = new File(assets, "export" + issuerId + "/data.json");
		if (!f.isFile()) {
			return null;
		}
		InputStream in = new FileInputStream(f);
		try {
			return (ObjectNode) mapper.readTree(EncryptionUtils.decryptInputStream(in, EeuroConstants.DATA_KEY));
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		} finally {
			in.close();
		}
	}

	/** The issuer's data with the updates applied: all of them, or only those offered to the app. */
	private synchronized ObjectNode data(long issuerId, boolean offeredOnly) throws IOException {
		ObjectNode data = baseData(issuerId);
		if (data != null) {
			for (AppDataUpdate u : state.appDataUpdates) {
				if (u.issuerId == issuerId && (u.offered || !offeredOnly)) {
					merge(data, u.changes);
					data.put("latestAppDataVersion", u.version);
				}
			}
		}
		return data;
	}

	private static void merge(ObjectNode target, JsonNode changes) {
		for (Iterator<Map.Entry<String, JsonNode>> it = changes.getFields(); it.hasNext();) {
			Map.Entry<String, JsonNode> change = it.next();
			JsonNode old = target.get(change.getKey());
			if (old instanceof ObjectNode && change.getValue().isObject()) {
				merge((ObjectNode) old, change.getValue());
			} else if (old instanceof ArrayNode && change.getValue().isArray()) {
				((ArrayNode) old).addAll((ArrayNode) change.getValue());
			} else {
				target.put(change.getKey(), change.getValue());
			}
		}
	}

	/** What the server knows of the issuer: its data with every update, published or not. */
	private IssuerExportDto knownData(long issuerId) throws IOException {
		ObjectNode data = data(issuerId, false);
		return data == null ? null : mapper.treeToValue(data, IssuerExportDto.class);
	}

	private String publishedVersion(long issuerId) throws IOException {
		ObjectNode data = data(issuerId, true);
		return data == null ? null : data.get("latestAppDataVersion").asText();
	}

	/** Zip of the published app data: a folder export&lt;id&gt;_&lt;version&gt; with the asset files. */
	private byte[] appDataZip(long issuerId) throws Exception {
		ObjectNode data = data(issuerId, true);
		if (data == null) {
			throw new IllegalArgumentException("unknown issuer " + issuerId);
		}
		File folder = new File(assets, "export" + issuerId);
		String top = "export" + issuerId + "_" + data.get("latestAppDataVersion").asText() + "/";
		ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(zipBytes);
		List<File> files = new ArrayList<File>();
		collect(folder, files);
		for (File f : files) {
			String name = top + folder.toURI().relativize(f.toURI()).getPath();
			zip.putNextEntry(new ZipEntry(name));
			if (name.equals(top + "data.json")) {
				OutputStream encrypted = EncryptionUtils.encryptOutputStream(new ByteArrayOutputStream() {
					@Override
					public void close() throws IOException {
						zip.write(toByteArray());
					}
				}, EeuroConstants.DATA_KEY);
				encrypted.write(mapper.writeValueAsBytes(data));
				encrypted.close();
			} else {
				zip.write(Files.readAllBytes(f.toPath()));
			}
			zip.closeEntry();
		}
		zip.close();
		return zipBytes.toByteArray();
	}

	private static void collect(File dir, List<File> files) {
		for (File f : dir.listFiles()) {
			if (f.isDirectory()) {
				collect(f, files);
			} else {
				files.add(f);
			}
		}
	}

	private synchronized String offerAppData(long issuerId) throws IOException {
		for (AppDataUpdate u : state.appDataUpdates) {
			if (u.issuerId == issuerId) {
				u.offered = true;
			}
		}
		return publishedVersion(issuerId);
	}

	// ---------------------------------------------------------------- accounts

	private synchronized User user(long issuerId, String username, String password) {
		for (User u : state.users) {
			if (u.issuerId == issuerId && u.username.equals(username)
					&& (u.password == null ? password == null : u.password.equals(password))) {
				return u;
			}
		}
		return null;
	}

	private synchronized RedeemVouchersResponseDto response(long issuerId, User user, int credits) throws IOException {
		RedeemVouchersResponseDto r = new RedeemVouchersResponseDto();
		r.setCredits(credits);
		r.setNumberOfNews(validNews(issuerId).size());
		r.setLatestAppDataVersion(publishedVersion(issuerId));
		r.setRedeemedPartnerVoucherIds(new long[0]);
		if (user != null) {
			r.setCode(user.redeemCode);
			long[] ids = new long[user.redeemedPartnerVoucherIds.size()];
			for (int i = 0; i < ids.length; i++) {
				ids[i] = user.redeemedPartnerVoucherIds.get(i);
			}
			r.setRedeemedPartnerVoucherIds(ids);
		}
		return r;
	}

	/**
	 * Login, startup call and vouchers: a regular voucher lowers the credits, a coupon is remembered
	 * by partner id. Without a username only the startup data is answered.
	 */
	synchronized RedeemVouchersResponseDto redeem(RedeemVouchersDto request) throws IOException {
		long issuerId = request.getIssuerId();
		IssuerExportDto issuer = knownData(issuerId);
		if (issuer == null) {
			return response(issuerId, null, PartnerClientErrorConstants.ISSUER_MISSING);
		}
		if (request.getUsername() == null) {
			return response(issuerId, null, PartnerClientErrorConstants.STARTUP_RESPONSE);
		}
		User user = user(issuerId, request.getUsername(), request.getPassword());
		if (user == null) {
			return response(issuerId, null, PartnerClientErrorConstants.NOT_AUTHENTICATED);
		}
		List<VoucherDto> vouchers = request.getVouchers() != null ? request.getVouchers() : new ArrayList<VoucherDto>();
		int cost = 0;
		for (VoucherDto v : vouchers) {
			PartnerExportDto partner = v.getPartnerId() == null ? null : findPartner(issuer, v.getPartnerId());
			if (partner == null) {
				return response(issuerId, user, PartnerClientErrorConstants.UNKNOWN_ERROR);
			}
			cost += partner.getVoucher() ? 0 : v.getValue();
		}
		if (cost > user.credits) {
			return response(issuerId, user, PartnerClientErrorConstants.NOT_ENOUGH_CREDITS);
		}
		user.credits -= cost;
		for (VoucherDto v : vouchers) {
			PartnerExportDto partner = findPartner(issuer, v.getPartnerId());
			if (partner.getVoucher() && !user.redeemedPartnerVoucherIds.contains(partner.getId())) {
				user.redeemedPartnerVoucherIds.add(partner.getId());
			}
		}
		return response(issuerId, user, user.credits);
	}

	/**
	 * Credits a charging code once: -1 unknown issuer, -2 wrong user or password, -3 unknown code,
	 * -5 code already used.
	 */
	synchronized RedeemVouchersResponseDto charge(ChargingCodeMobileDto request) throws IOException {
		long issuerId = request.getIssuerId();
		if (knownData(issuerId) == null) {
			return response(issuerId, null, PartnerClientErrorConstants.ISSUER_MISSING);
		}
		User user = request.getUsername() == null ? null : user(issuerId, request.getUsername(), request.getPassword());
		if (user == null) {
			return response(issuerId, null, PartnerClientErrorConstants.NOT_AUTHENTICATED);
		}
		String code = request.getCode() == null ? "" : request.getCode().trim();
		for (ChargeCode c : state.chargeCodes) {
			if (c.issuerId == issuerId && c.code.equals(code)) {
				if (c.used) {
					return response(issuerId, user, -5);
				}
				c.used = true;
				user.credits += c.value;
				RedeemVouchersResponseDto r = response(issuerId, user, user.credits);
				r.setCreditsCharged(c.value);
				return r;
			}
		}
		return response(issuerId, user, -3);
	}

	// ---------------------------------------------------------------- QR codes and branches

	/**
	 * A code is a branch's fixed code or "prefix-partner-branch" with the ids encoded by
	 * IdEncoderUtil under the key index prefix; valid if the server knows the branch (of the given
	 * partner, if one is given).
	 */
	CheckQrCodeResponseDto checkQrCode(long issuerId, long partnerId, String qrcode) throws IOException {
		CheckQrCodeResponseDto r = new CheckQrCodeResponseDto();
		IssuerExportDto issuer = knownData(issuerId);
		if (issuer == null || qrcode == null) {
			return r;
		}
		PartnerExportDto partner = null;
		PartnerBranchExportDto branch = null;
		for (PartnerExportDto p : issuer.getPartnersMap().values()) {
			for (PartnerBranchExportDto b : p.getBranches()) {
				if (qrcode.equals(b.getQrcode())) {
					partner = p;
					branch = b;
				}
			}
		}
		String[] parts = qrcode.split("-");
		if (branch == null && parts.length >= 3) {
			try {
				int prefix = Integer.parseInt(parts[0]);
				long decodedPartnerId = IdEncoderUtil.decodeId(Long.parseLong(parts[1]), prefix);
				branch = findBranch(issuer, decodedPartnerId, IdEncoderUtil.decodeId(Long.parseLong(parts[2]), prefix));
				partner = branch == null ? null : findPartner(issuer, decodedPartnerId);
			} catch (RuntimeException e) {
				// not a number or a key index out of range: no branch
			}
		}
		if (branch != null && (partnerId <= 0 || partner.getId() == partnerId)) {
			r.setPartnerId(partner.getId());
			r.setBranchId(branch.getId());
			r.setValid(true);
		}
		return r;
	}

	private static PartnerExportDto findPartner(IssuerExportDto issuer, long partnerId) {
		for (PartnerExportDto p : issuer.getPartnersMap().values()) {
			if (p.getId() == partnerId || (p.getSourceIds() != null && p.getSourceIds().contains(partnerId))) {
				return p;
			}
		}
		return null;
	}

	private static PartnerBranchExportDto findBranch(IssuerExportDto issuer, long partnerId, long branchId) {
		PartnerExportDto p = issuer == null ? null : findPartner(issuer, partnerId);
		if (p != null) {
			for (PartnerBranchExportDto b : p.getBranches()) {
				if (b.getId() == branchId || (b.getSourceIds() != null && b.getSourceIds().contains(branchId))) {
					return b;
				}
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- news and push

	/** News of the issuer (all issuers for 0) that have not expired, by ascending id. */
	private synchronized List<News> validNews(long issuerId) {
		TreeMap<Long, News> valid = new TreeMap<Long, News>();
		for (News n : state.news) {
			if ((issuerId <= 0 || n.issuerId == issuerId) && !expired(n)) {
				valid.put(n.id, n);
			}
		}
		return new ArrayList<News>(valid.values());
	}

	private static boolean expired(News n) {
		try {
			return n.validUntil != null && !n.validUntil.isEmpty()
					&& ISODateFormatUtils.parseISODateTime(n.validUntil).before(new Date());
		} catch (java.text.ParseException e) {
			return false;
		}
	}

	/** The valid news after lastNewsId and the ids of all valid news. */
	private NewsContainerDto newsContainer(Map<String, String> q) {
		long lastNewsId = number(q, "lastNewsId", -1);
		NewsContainerDto c = new NewsContainerDto();
		c.setNews(new ArrayList<NewsExportDto>());
		c.setValidNewsIds(new ArrayList<Long>());
		for (News n : validNews(number(q, "issuerId", 0))) {
			c.getValidNewsIds().add(n.id);
			if (n.id > lastNewsId) {
				c.getNews().add(mapper.convertValue(n, NewsExportDto.class));
			}
		}
		return c;
	}

	private synchronized String newsHtml(NewsDownloadDto request) {
		for (News n : state.news) {
			if (n.id == request.getNewsId() && (request.getIssuerId() <= 0 || n.issuerId == request.getIssuerId())) {
				return n.html;
			}
		}
		return null;
	}

	private synchronized int setAllNewsRead(Map<String, String> q) {
		long issuerId = number(q, "issuerId", 0);
		List<News> news = validNews(issuerId);
		state.newsRead.put(issuerId + ":" + q.get("deviceId"), news.isEmpty() ? -1L : news.get(news.size() - 1).id);
		return 1;
	}

	private synchronized int registerPushClient(PushClientDto client) {
		state.pushClients.put(client.getIssuerId() + ":" + client.getDeviceId(), client.getToken());
		return 0;
	}

	/** Adds a news item; without an id it gets the next one, without a sent date the current time. */
	private synchronized long addNews(News n) {
		if (n.id <= 0) {
			for (News other : state.news) {
				n.id = Math.max(n.id, other.id);
			}
			n.id++;
		}
		if (n.sent == null) {
			n.sent = ISODateFormatUtils.formatISODateTime(new Date());
		}
		state.news.add(n);
		return n.id;
	}
}

// Stand-in for the app's backend (the .../mobileapp/apis/professional/account/... and
// .../mobileapp/apis/video/... endpoints), written from the app's callers only.
// Everything is kept in memory. Activation codes and new passwords, which a real service
// would text or mail, are printed to System.out with the prefix "[BackendServer]".
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendServer {

    private static final String ACCOUNT = "/mobileapp/apis/professional/account/";
    private static final String VIDEO = "/mobileapp/apis/video/";
    private static final long OFFER_MILLIS = 60000;
    private static final String CATEGORIES = "src/main/assets/category.json";  // the list that the app ships
    private static final String LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";

    /** Thrown by an endpoint; answered as {"ResultCode":"error","Message":...}. */
    private static class Failure extends Exception {
        private static final long serialVersionUID = 1L;

        Failure(String message) {
            super(message);
        }
    }

    private static class Professional {
        String id, email, password, activationCode;
        String firstName = "", lastName = "", address = "", city = "", state = "", zipcode = "", mobileNumber = "";
        String isActivated = "P", isPaymentVerified = "P";
        String accountNumber = "", routingNumber = "";
        boolean online;
        List<String> categories = new ArrayList<String>();
    }

    private static class Call {
        String threadId, callSessionId, otSessionId, customerName, categoryCode, customerToken;
        long requestedAt;
        Set<String> rejectedBy = new HashSet<String>();
        String takenBy, proToken, callLogId, comment;
        Long connectedAt, endedAt;
        Boolean charged;
        Integer starRating;
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Professional> professionals = new LinkedHashMap<String, Professional>();
    private final Map<String, Call> calls = new LinkedHashMap<String, Call>();  // by CALLSESSIONID
    private final Map<String, Call> callsBySession = new HashMap<String, Call>();  // by OpenTok session id
    private final Map<String, String> referrals = new HashMap<String, String>();
    private final Map<String, String> issuedPasswords = new HashMap<String, String>();
    private final Map<String, String> categoryNames = readCategoryNames();
    private int nextNumber = 1001;
    private HttpServer server;
    private ExecutorService executor;

    public static BackendServer start() {
        final BackendServer backend = new BackendServer();
        try {
            backend.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the backend", e);
        }
        backend.executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "BackendServer");
            thread.setDaemon(true);
            return thread;
        });
        backend.server.setExecutor(backend.executor);
        backend.server.createContext("/", exchange -> backend.serve(exchange));
        backend.server.start();
        log("listening on " + backend.url());
        return backend;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Customer side (not an endpoint): asks for a call; returns the OpenTok session id made for it. */
    public synchronized String requestCall(String customerName, String categoryCode) {
        Call call = new Call();
        int n = nextNumber++;
        call.threadId = "TH" + n;
        call.callSessionId = "CS" + n;
        call.otSessionId = "1_MX" + randomString(24);
        call.customerToken = "T1==cust-" + randomString(32);
        call.customerName = customerName;
        call.categoryCode = categoryCode;
        call.requestedAt = System.currentTimeMillis();
        calls.put(call.callSessionId, call);
        callsBySession.put(call.otSessionId, call);
        log("call request " + call.callSessionId + " from " + customerName + " for " + categoryCode + ", session " + call.otSessionId);
        return call.otSessionId;
    }

    public synchronized String customerToken(String otSessionId) {
        Call call = callsBySession.get(otSessionId);
        if (call == null) {
            throw new IllegalArgumentException("unknown session " + otSessionId);
        }
        return call.customerToken;
    }

    public synchronized String activationCode(String email) {
        Professional pro = byEmail(email);
        return pro == null ? null : pro.activationCode;
    }

    public synchronized String newPassword(String email) {
        return issuedPasswords.get(email.trim().toLowerCase());
    }

    public synchronized boolean charged(String otSessionId) {
        Call call = callsBySession.get(otSessionId);
        return call != null && Boolean.TRUE.equals(call.charged);
    }

    public synchronized boolean rejected(String callSessionId) {
        Call call = calls.get(callSessionId);
        return call != null && !call.rejectedBy.isEmpty();
    }

    // ---- HTTP ----

    private void serve(HttpExchange exchange) throws IOException {
        String answer;
        try {
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                throw new Failure("Only POST is supported");
            }
            JSONObject body;
            try {
                body = new JSONObject(new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
            } catch (JSONException | NoSuchElementException e) {
                throw new Failure("The request body is not a JSON object");
            }
            synchronized (this) {
                answer = route(exchange.getRequestURI().getPath(), body).put("ResultCode", "success").toString();
            }
        } catch (Failure e) {
            answer = "{\"ResultCode\":\"error\",\"Message\":" + JSONObject.quote(e.getMessage()) + "}";
        } catch (Exception e) {
            answer = "{\"ResultCode\":\"error\",\"Message\":" + JSONObject.quote("Internal error: " + e) + "}";
        }
        byte[] bytes = answer.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private JSONObject route(String path, JSONObject in) throws Failure, JSONException {
        String name = path.startsWith(ACCOUNT) ? "account/" + path.substring(ACCOUNT.length())
                : path.startsWith(VIDEO) ? "video/" + path.substring(VIDEO.length()) : path;
        switch (name) {
            case "account/RegisterAccount": return register(in);
            case "account/authenticate": return authenticate(in);
            case "account/ForgotPassword": return forgotPassword(in);
            case "account/VerifyPayment": return payment(in, true);
            case "account/UpdatePaymentProfile": return payment(in, false);
            case "account/GetActivationCode": return getActivationCode(in);
            case "account/ActivateAccount": return activate(in);
            case "account/GoOnlineOffline": return goOnlineOffline(in);
            case "account/UpdateProfile": return updateProfile(in);
            case "account/ChangePassword": return changePassword(in);
            case "account/ReferFriend": return referFriend(in);
            case "account/CallHistory": return callHistory(in);
            case "account/CallDetails": return callDetails(in);
            case "account/CallRating": return callRating(in);
            case "video/CallAccepted": return callAccepted(in);
            case "video/CallRejected": return callRejected(in);
            case "video/ProfessionalConnected": return professionalConnected(in);
            case "video/EndCall": return endCall(in);
            case "video/ChargeCall": return chargeCall(in);
            default: throw new Failure("Unknown endpoint " + path);
        }
    }

    // ---- account endpoints ----

    private JSONObject register(JSONObject in) throws Failure, JSONException {
        String email = required(in, "email").trim();
        if (byEmail(email) != null) {
            throw new Failure("An account with this email already exists");
        }
        Professional pro = new Professional();
        pro.id = "PRO" + nextNumber++;
        pro.email = email;
        pro.password = required(in, "password");
        setProfile(pro, in);
        pro.activationCode = newActivationCode(email);
        professionals.put(pro.id, pro);
        log("registered " + pro.id + " <" + email + ">");
        return json();
    }

    private JSONObject authenticate(JSONObject in) throws Failure, JSONException {
        Professional pro = login(in);
        JSONObject out = json(
                "Professional", json("professionalId", pro.id, "email", pro.email, "firstName", pro.firstName,
                        "lastName", pro.lastName, "address", pro.address, "city", pro.city, "state", pro.state,
                        "zipcode", pro.zipcode, "mobileNumber", pro.mobileNumber, "isActivated", pro.isActivated,
                        "isPaymentVerified", pro.isPaymentVerified, "online", String.valueOf(pro.online)),
                "ProfessionalCategory", new JSONArray(pro.categories),
                "PaymentDetails", json("accountNumber", pro.accountNumber, "routingNumber", pro.routingNumber));
        Call call = waitingCallFor(pro);
        if (call != null) {
            JSONObject payload = json("THREADID", call.threadId, "CATEGORYCODE", call.categoryCode,
                    "CALLSESSIONID", call.callSessionId, "PROCOUNTER", String.valueOf(call.rejectedBy.size()),
                    "ACTION", "INCOMING_CALL");
            int elapsed = (int) ((System.currentTimeMillis() - call.requestedAt) / 1000);
            out.put("NotificationData", json("payload", payload.toString(), "elapseTime", elapsed));
        }
        return out;
    }

    private JSONObject forgotPassword(JSONObject in) throws Failure, JSONException {
        Professional pro = byEmail(in.optString("email"));
        if (pro == null) {
            throw new Failure("No account found for this email");
        }
        pro.password = randomString(8);
        issuedPasswords.put(pro.email.toLowerCase(), pro.password);
        log("new password for " + pro.email + ": " + pro.password);
        return json();
    }

    /** VerifyPayment (where "0"/"0" means skipped) and UpdatePaymentProfile. */
    private JSONObject payment(JSONObject in, boolean skippable) throws Failure, JSONException {
        Professional pro = login(in);
        JSONObject details = in.optJSONObject("paymentDetails");
        String account = details == null ? "" : details.optString("accountNumber").trim();
        String routing = details == null ? "" : details.optString("routingNumber").trim();
        if (skippable && account.equals("0") && routing.equals("0")) {
            return json();
        }
        if (account.isEmpty() || routing.isEmpty()) {
            throw new Failure("Please enter the account and routing numbers");
        }
        pro.accountNumber = account;
        pro.routingNumber = routing;
        pro.isPaymentVerified = "V";
        return json();
    }

    private JSONObject getActivationCode(JSONObject in) throws Failure, JSONException {
        Professional pro = login(in);
        pro.activationCode = newActivationCode(pro.email);
        return json();
    }

    private JSONObject activate(JSONObject in) throws Failure, JSONException {
        Professional pro = login(in);
        JSONObject verification = in.optJSONObject("phoneVerification");
        if (verification == null || !verification.optString("verificationCode").trim().equals(pro.activationCode)) {
            throw new Failure("Invalid activation code");
        }
        pro.isActivated = "V";
        return json();
    }

    private JSONObject goOnlineOffline(JSONObject in) throws Failure, JSONException {
        login(in).online = in.optString("onlineFlag").equalsIgnoreCase("Y");
        return json();
    }

    /** The account is found by the email and password sent; the other fields are replaced. */
    private JSONObject updateProfile(JSONObject in) throws Failure, JSONException {
        setProfile(login(in), in);
        return json();
    }

    private JSONObject changePassword(JSONObject in) throws Failure, JSONException {
        Professional pro = login(in);
        pro.password = required(in, "newPassword");
        return json();
    }

    private JSONObject referFriend(JSONObject in) throws Failure, JSONException {
        Professional pro = login(in);
        String friendEmail = required(in, "friendEmail").trim().toLowerCase();
        if (referrals.containsKey(friendEmail)) {
            throw new Failure("This friend has already been referred");
        }
        referrals.put(friendEmail, pro.id);
        log(pro.id + " referred " + in.optString("friendFullName") + " <" + friendEmail + ">");
        return json();
    }

    private JSONObject callHistory(JSONObject in) throws Failure, JSONException {
        Professional pro = login(in);
        String after = in.optString("lastAccessTime");
        JSONArray history = new JSONArray();
        for (Call call : calls.values()) {
            if (pro.id.equals(call.takenBy) && call.callLogId != null && startTime(call).compareTo(after) > 0) {
                history.put(json("callStartTime", startTime(call), "customerName", call.customerName,
                        "callDuration", duration(call), "categoryName", categoryNames.getOrDefault(call.categoryCode, call.categoryCode), "callLogId", call.callLogId,
                        "callStarted", call.connectedAt != null ? "Y" : "N", "proRated", call.starRating != null ? "Y" : "N",
                        "otSessionId", call.otSessionId, "dateCreated", format(call.requestedAt)));
            }
        }
        return json("CallHistory", history);
    }

    private JSONObject callDetails(JSONObject in) throws Failure, JSONException {
        for (Call call : calls.values()) {
            if (in.optString("callLogId").equals(call.callLogId)) {
                JSONObject out = json("callStartTime", startTime(call), "callDuration", duration(call),
                        "categoryName", categoryNames.getOrDefault(call.categoryCode, call.categoryCode), "customerName", call.customerName);
                if (call.starRating != null) {
                    out.put("CallRating", json("starRating", String.valueOf(call.starRating), "comment", call.comment));
                }
                return out;
            }
        }
        throw new Failure("Call not found");
    }

    private JSONObject callRating(JSONObject in) throws Failure, JSONException {
        Professional pro = login(in);
        Call call = callsBySession.get(in.optString("otSessionId"));
        if (call == null || !pro.id.equals(call.takenBy)) {
            throw new Failure("Call not found");
        }
        if (call.starRating != null) {
            throw new Failure("This call has already been rated");
        }
        int stars = (int) Math.round(in.optDouble("starRating", 0));
        if (stars < 1 || stars > 5) {
            throw new Failure("The star rating must be between 1 and 5");
        }
        call.starRating = stars;
        call.comment = in.optString("comment");
        return json();
    }

    // ---- video endpoints ----

    private JSONObject callAccepted(JSONObject in) throws Failure, JSONException {
        Call call = callById(in);
        String proId = in.optString("PROID");
        if (!professionals.containsKey(proId)) {
            throw new Failure("Unknown professional");
        }
        if (call.takenBy != null && !call.takenBy.equals(proId)) {
            throw new Failure("This call has already been accepted by another professional");
        }
        if (call.endedAt != null) {
            throw new Failure("The customer has ended this call");
        }
        if (call.takenBy == null) {
            if (System.currentTimeMillis() - call.requestedAt >= OFFER_MILLIS) {
                throw new Failure("This call request has expired");
            }
            call.takenBy = proId;
            call.proToken = "T1==pro-" + randomString(32);
            log(proId + " accepted " + call.callSessionId);
        }
        return json("OTSESSION", call.otSessionId, "OTTOKEN", call.proToken);
    }

    private JSONObject callRejected(JSONObject in) throws Failure, JSONException {
        Call call = callById(in);
        call.rejectedBy.add(in.optString("PROID"));
        log(in.optString("PROID") + " rejected " + call.callSessionId);
        return json();
    }

    private JSONObject professionalConnected(JSONObject in) throws Failure, JSONException {
        Call call = callBySessionOrFail(in);
        if (call.connectedAt == null) {
            call.connectedAt = System.currentTimeMillis();
        }
        return json();
    }

    private JSONObject endCall(JSONObject in) throws Failure, JSONException {
        Call call = callBySessionOrFail(in);
        if (call.endedAt == null) {
            call.endedAt = System.currentTimeMillis();
            if (call.takenBy != null) {
                call.callLogId = "CL" + nextNumber++;  // from now on in the professional's history
            }
            log("call " + call.callSessionId + " ended after " + duration(call) + " min");
        }
        return json("CallDuration", duration(call));
    }

    private JSONObject chargeCall(JSONObject in) throws Failure, JSONException {
        callBySessionOrFail(in).charged = in.optString("doCharge").equalsIgnoreCase("Y");
        return json();
    }

    // ---- helpers ----

    private Professional login(JSONObject in) throws Failure {
        Professional pro = byEmail(in.optString("email"));
        if (pro == null || !pro.password.equals(in.optString("password"))) {
            throw new Failure("Invalid email or password");
        }
        return pro;
    }

    private Professional byEmail(String email) {
        for (Professional pro : professionals.values()) {
            if (pro.email.equalsIgnoreCase(email.trim())) {
                return pro;
            }
        }
        return null;
    }

    private static void setProfile(Professional pro, JSONObject in) {
        pro.firstName = in.optString("firstName", pro.firstName);
        pro.lastName = in.optString("lastName", pro.lastName);
        pro.address = in.optString("address", pro.address);
        pro.city = in.optString("city", pro.city);
        pro.state = in.optString("state", pro.state);
        pro.zipcode = in.optString("zipcode", pro.zipcode);
        pro.mobileNumber = in.optString("mobileNumber", pro.mobileNumber);
        JSONArray categories = in.optJSONArray("professionalCategories");
        if (categories != null) {
            pro.categories = new ArrayList<String>();
            for (int i = 0; i < categories.length(); i++) {
                JSONObject category = categories.optJSONObject(i);
                if (category != null && !category.optString("categoryCode").isEmpty()) {
                    pro.categories.add(category.optString("categoryCode"));
                }
            }
        }
    }

    /** The oldest call request still offered to this professional, or null. */
    private Call waitingCallFor(Professional pro) {
        long now = System.currentTimeMillis();
        for (Call call : calls.values()) {
            if (pro.online && call.takenBy == null && call.endedAt == null && now - call.requestedAt < OFFER_MILLIS
                    && pro.categories.contains(call.categoryCode) && !call.rejectedBy.contains(pro.id)) {
                return call;
            }
        }
        return null;
    }

    private Call callById(JSONObject in) throws Failure {
        Call call = calls.get(in.optString("CALLSESSIONID"));
        if (call == null || !call.threadId.equals(in.optString("THREADID"))) {
            throw new Failure("Call not found");
        }
        return call;
    }

    private Call callBySessionOrFail(JSONObject in) throws Failure {
        Call call = callsBySession.get(in.optString("otSessionId"));
        if (call == null) {
            throw new Failure("Unknown session");
        }
        return call;
    }

    /** Category names by code, from the list that the app ships. */
    private static Map<String, String> readCategoryNames() {
        try {
            JSONArray categories = new JSONArray(new String(Files.readAllBytes(Paths.get(CATEGORIES)), StandardCharsets.UTF_8));
            Map<String, String> names = new HashMap<String, String>();
            for (int i = 0; i < categories.length(); i++) {
                names.put(categories.getJSONObject(i).optString("categoryCode"), categories.getJSONObject(i).optString("categoryName"));
            }
            return names;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot read " + CATEGORIES, e);
        }
    }

    /** Connect time (or end time if the professional never connected), "yyyy-MM-dd HH:mm:ss". */
    private static String startTime(Call call) {
        return format(call.connectedAt != null ? call.connectedAt : call.endedAt);
    }

    /**
     * Minutes between connect and end from whole seconds, taken at the middle of the last second
     * and rounded to 3 decimals, so that the app's (minutes - floor(minutes)) * 60 truncation gives
     * the seconds back even where a double falls just short of a whole second: 69 s is "1.158".
     */
    private static String duration(Call call) {
        if (call.connectedAt == null || call.endedAt == null) {
            return "0";
        }
        long seconds = Math.round((call.endedAt - call.connectedAt) / 1000.0);
        return BigDecimal.valueOf(2 * seconds + 1).divide(BigDecimal.valueOf(120), 3, RoundingMode.HALF_UP)
                .stripTrailingZeros().toPlainString();
    }

    private static String format(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    private String newActivationCode(String email) {
        String code = String.format("%06d", random.nextInt(1000000));
        log("activation code for " + email + ": " + code);
        return code;
    }

    private String randomString(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(LETTERS.charAt(random.nextInt(LETTERS.length())));
        }
        return sb.toString();
    }

    private static String required(JSONObject in, String key) throws Failure {
        String value = in.optString(key);
        if (value.trim().isEmpty()) {
            throw new Failure("Missing " + key);
        }
        return value;
    }

    /** json("a", 1, "b", "x") is {"a":1,"b":"x"}. */
    private static JSONObject json(Object... keysAndValues) throws JSONException {
        JSONObject object = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            object.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return object;
    }

    private static void log(String message) {
        System.out.println("[BackendServer] " + message);
    }
}

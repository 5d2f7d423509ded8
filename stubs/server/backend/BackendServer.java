/*
 * Stand-in for the app's backends, which cannot be reached here: the breakdown-service backend (bts, /v7/api), the job
 * backend (tssapi, /v3/api/jobrequest), the fleet backend (fleetapi, /v3/api/setting and /v3/api/Vehicle), the version
 * file host (/version_driver.json) and Mapbox directions (/directions/v5/mapbox/driving-traffic/...). Every answer is
 * computed from state kept in memory, loaded from data.json beside this file. Listens on 127.0.0.1 only.
 * Run alone: java -cp <test class path> backend.BackendServer [port]; the app finds it through -Droadservice.backend=<base URL>.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

public class BackendServer {

    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    private static final String[] LOGS = {"gpsPoints", "registrations", "enquiries", "smsSent", "slips"};

    private final Gson gson = new Gson();
    private final int requestedPort;
    private final Map<String, byte[]> files = new HashMap<>();
    private HttpServer server;
    private String base;
    private JsonObject data;
    private int uploads;
    private volatile int served;

    public BackendServer(int port) { requestedPort = port; }

    public static void main(String[] args) throws IOException {
        BackendServer s = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 0).start();
        System.out.println("Backend stand-in listening at " + s.baseUrl() + " (run the app with -Droadservice.backend=" + s.baseUrl() + ")");
    }

    public synchronized BackendServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0);
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        reset();
        return this;
    }

    public synchronized void stop() { if (server != null) server.stop(0); server = null; }

    public String baseUrl() { return base; }

    /** Reloads every part of the state from data.json: dates relative to now, logs and uploads emptied. */
    public synchronized void reset() {
        String text;
        try (InputStream in = BackendServer.class.getResourceAsStream("data.json")) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) { throw new IllegalStateException("backend/data.json not readable", e); }
        data = JsonParser.parseString(text.replace("${base}", base)).getAsJsonObject();
        long now = System.currentTimeMillis();
        for (JsonObject j : list("jobs")) {
            String created = date(now - (long) (num(j, "AgeHours") * 3600000));
            j.addProperty("CreatedTimestamp", created);
            j.addProperty("AssignedTimestamp", created);
            if (j.has("ScheduledInHours")) j.addProperty("ScheduledTimestamp", date(now + (long) (num(j, "ScheduledInHours") * 3600000)));
            if ("COMPLETED".equals(str(j, "Status"))) j.addProperty("CompletedTimestamp", created);
            j.addProperty("StatusDesc", statusDesc(str(j, "Status")));
            if (!j.has("ImageList")) j.add("ImageList", new JsonArray());
        }
        for (JsonObject c : list("collections")) c.addProperty("Date", day(-(int) num(c, "AgeDays")));
        for (String log : LOGS) data.add(log, new JsonArray());
        files.clear();
        for (Map.Entry<String, JsonElement> f : data.getAsJsonObject("files").entrySet())
            files.put(f.getKey(), Base64.getDecoder().decode(f.getValue().getAsString()));
    }

    // ---- accessors for tests: they read and change the live state ----
    public synchronized JsonObject state() { return data; }
    public synchronized JsonObject driver(String email) { return first("drivers", d -> str(d, "Email").equalsIgnoreCase(email)); }
    public synchronized String driverStatus(String email) { return str(driver(email), "DriverStatus"); }
    public synchronized void setDriverStatus(String email, String status) { driver(email).addProperty("DriverStatus", status); }
    public synchronized JsonObject job(int id) { return first("jobs", j -> num(j, "JobRequestID") == id); }
    public synchronized String jobStatus(int id) { return str(job(id), "Status"); }
    public synchronized void setJobStatus(int id, String status) { job(id).addProperty("Status", status); job(id).addProperty("StatusDesc", statusDesc(status)); }
    public synchronized int stock(int storeId, int batteryId) { JsonObject s = stockRow(storeId, batteryId); return s == null ? 0 : (int) num(s, "Qty"); }
    public synchronized void setStock(int storeId, int batteryId, int qty) { addStock(storeId, batteryId, qty - stock(storeId, batteryId)); }
    public synchronized JsonArray gpsPoints() { return data.getAsJsonArray("gpsPoints"); }
    public synchronized JsonArray registrations() { return data.getAsJsonArray("registrations"); }
    public synchronized JsonArray enquiries() { return data.getAsJsonArray("enquiries"); }
    public synchronized JsonArray smsSent() { return data.getAsJsonArray("smsSent"); }
    public synchronized JsonArray slips() { return data.getAsJsonArray("slips"); }
    public synchronized void setVersion(String minVersion, String latestVersion) {
        JsonObject a = data.getAsJsonObject("version").getAsJsonObject("android");
        a.addProperty("minVersion", minVersion);
        a.addProperty("latestVersion", latestVersion);
    }
    /** The bytes served at a URL of this server (an upload or a file of the data), or null. */
    public synchronized byte[] file(String url) { return files.get(url.substring(url.lastIndexOf('/') + 1)); }

    // ---- HTTP ----
    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        byte[] out;
        String type = "application/json; charset=UTF-8";
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
            Map<String, List<String>> q = query(ex.getRequestURI().getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject in = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
            String key = path.startsWith("/v7/api/") ? "bts" : path.startsWith("/v3/api/jobrequest/") ? "tss"
                    : path.startsWith("/v3/api/") ? "fleet" : null;
            JsonElement r;
            synchronized (this) {
                byte[] file = path.startsWith("/files/") ? files.get(path.substring(7)) : null;
                if (file != null) {
                    out = file;
                    type = path.endsWith(".png") ? "image/png" : "image/jpeg";
                    r = null;
                } else if (key != null && !str(data.getAsJsonObject("apiKeys"), key).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                    r = http(401, "Message", "Authorization has been denied for this request.");
                    out = null;
                } else {
                    r = route(ex.getRequestMethod() + " " + path, q, in);
                    if (r == null) r = http(404, "Message", "No endpoint " + ex.getRequestMethod() + " " + path);
                    out = null;
                }
            }
            if (r != null) {
                if (r.isJsonObject() && r.getAsJsonObject().has("_http")) status = r.getAsJsonObject().remove("_http").getAsInt();
                out = gson.toJson(r).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 500;
            out = gson.toJson(res(500, String.valueOf(e))).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
        served++;
    }

    /** How many requests have been answered so far. */
    public int served() { return served; }

    private JsonElement route(String call, Map<String, List<String>> q, JsonObject in) {
        switch (call) {
            // breakdown-service backend (DriverAccountWebService)
            case "POST /v7/api/driver/driverapplogin": {
                JsonObject d = first("drivers", x -> str(x, "Email").equalsIgnoreCase(str(in, "Email")));
                if (d == null || str(in, "Password").isEmpty() || !str(d, "Password").equals(str(in, "Password")))
                    return res(401, "Invalid e-mail or password.");
                return profile(d);
            }
            case "GET /v7/api/driver/SelectDriverProfile": {
                JsonObject d = driverByManja(p(q, "ManjaLinkID"));
                return d == null ? res(404, "No rows") : profile(d);
            }
            case "POST /v7/api/driver/SubmitEnquiry":
                if (str(in, "FullName").isEmpty() || str(in, "Mobile").isEmpty() || str(in, "Email").isEmpty())
                    return res(400, "Name, mobile and e-mail are required.");
                data.getAsJsonArray("enquiries").add(in);
                return res(200, "Enquiry submitted");
            case "POST /v7/api/driver/IsBypassPhoneNumberVerification": {
                String number = digits(str(in, "CountryCode")) + digits(str(in, "PhoneNumber")).replaceFirst("^0+", "");
                return data.getAsJsonArray("bypassPhones").contains(new JsonPrimitive(number))
                        ? res(200, "Bypass phone number") : res(404, "Phone number needs verification");
            }
            case "POST /v7/api/gcm/register": {
                if (str(in, "regToken").isEmpty()) return res(400, "regToken is required.");
                data.getAsJsonArray("registrations").add(in);
                JsonObject d = driverByManja(str(in, "manjalinkId"));
                if (d != null && !str(in, "freshchatRestoreID").isEmpty())
                    d.getAsJsonObject("Info").addProperty("FreshchatRestoreID", str(in, "freshchatRestoreID"));
                return res(200, "Registered");
            }
            // job backend (JobRequestWebService)
            case "GET /v3/api/jobrequest/SelectScheduledJobs":
                return page(jobsOf(p(q, "manjalinkid"), List.of("SCHEDULED"), "ScheduledTimestamp", false), q, true);
            case "GET /v3/api/jobrequest/SelectScheduledJobsCount":
                return with(res(200, "Success"), "JobCount", jobsOf(p(q, "manjalinkid"), List.of("SCHEDULED"), "ScheduledTimestamp", false).size());
            case "GET /v3/api/jobrequest/SelectJobRequestHistory":
                return page(jobsOf(p(q, "manjalinkid"), q.get("status"), "CreatedTimestamp", true), q, true);
            case "GET /v3/api/jobrequest/SelectCollectionSummary": {
                List<JsonObject> c = filter("collections", x -> str(x, "ManjaLinkID").equals(p(q, "manjalinkid")));
                c.sort(Comparator.comparing((JsonObject x) -> str(x, "Date")).reversed());
                return page(c, q, false);
            }
            case "GET /v3/api/jobrequest/SelectNoOfJobsAndCommissionInTheMonth": {
                JsonObject d = driverByManja(p(q, "manjalinkid"));
                if (d == null) return res(404, "No rows");
                String month = day(0).substring(0, 7);
                List<JsonObject> done = filter("jobs", j -> str(j, "ManjaLinkID").equals(p(q, "manjalinkid"))
                        && "COMPLETED".equals(str(j, "Status")) && str(j, "CompletedTimestamp").startsWith(month));
                double charges = 0, ratings = 0;
                int rated = 0;
                for (JsonObject j : done) {
                    charges += num(j, "Charge");
                    if (num(j, "Rating") > 0) { rated++; ratings += num(j, "Rating"); }
                }
                JsonObject r = with(res(200, "Success"), "TotalNumberOfJobs", done.size());
                with(r, "TotalCommission", (int) Math.round(charges * num(d, "CommissionRate")));
                with(r, "TotalNumberOfRatedJobs", rated);
                return with(r, "AverageRating", rated == 0 ? 0 : (float) (ratings / rated));
            }
            case "GET /v3/api/jobrequest/SelectJobRequestDetail": {
                JsonObject j = job((int) pnum(q, "job_request_id"));
                if (j == null || !str(j, "ManjaLinkID").equals(p(q, "user_id"))) return res(404, "No rows");
                JsonObject r = j.deepCopy();
                r.add("ReturnCode", new JsonPrimitive(200));
                r.addProperty("ReturnDesc", "Success");
                return r;
            }
            case "GET /v3/api/jobrequest/SelectJobRequestImages": {
                JsonObject j = job((int) pnum(q, "JobRequestID"));
                return j == null ? res(404, "No rows") : with(res(200, "Success"), "Item", j.get("ImageList").deepCopy());
            }
            case "GET /v3/api/jobrequest/SendSMSHoolah":
            case "GET /v3/api/jobrequest/CreditCardSendSMS": {
                if (job((int) pnum(q, "JobRequestID")) == null) return res(404, "No such job");
                if (p(q, "PhoneNumber").isEmpty()) return res(400, "Phone number is required.");
                JsonObject sms = new JsonObject();
                sms.addProperty("Type", call.contains("Hoolah") ? "HOOLAH" : "CREDIT CARD");
                for (String k : List.of("PhoneNumber", "JobRequestID", "ManjalinkID")) sms.addProperty(k, p(q, k));
                data.getAsJsonArray("smsSent").add(sms);
                return res(200, "SMS sent");
            }
            case "POST /v3/api/jobrequest/UpdateJobRequestStatus":
                return updateStatus(in, new JsonArray(), new JsonArray(), false);
            case "POST /v3/api/jobrequest/UpdateJobRequestStatusAndDetails":
                return updateStatus(in.getAsJsonObject("JobRequestStatus"), arr(in, "ListKeyValue"), arr(in, "ListKeyValueRemove"),
                        in.has("RemovePromoCodeUsage") && in.get("RemovePromoCodeUsage").getAsBoolean());
            case "POST /v3/api/jobrequest/UploadCollectionSlip": {
                String owner = str(in, "CreatedBy"), date = str(in, "Date");
                JsonObject c = first("collections", x -> str(x, "ManjaLinkID").equals(owner)
                        && date.length() >= 10 && str(x, "Date").startsWith(date.substring(0, 10)));
                if (c == null) return res(404, "No collection of " + owner + " on " + date);
                JsonArray urls = store(arr(in, "ImageList"), "slip-" + owner);
                if (urls.size() == 0) return res(400, "A slip image is required.");
                c.addProperty("Collected", num(in, "Collected"));
                c.add("SlipImage", urls.get(0));
                c.addProperty("StatusDesc", "PENDING");
                c.addProperty("StatusID", 2);
                JsonObject slip = in.deepCopy();
                slip.add("ImageList", urls);
                data.getAsJsonArray("slips").add(slip);
                return with(res(200, "Slip uploaded"), "Item", urls.get(0));
            }
            case "POST /v3/api/jobrequest/UploadJobRequestImages": {
                JsonObject j = job((int) num(in, "JobRequestID"));
                if (j == null) return res(404, "No such job");
                j.getAsJsonArray("ImageList").addAll(store(arr(in, "ImageList"), "job-" + str(in, "JobRequestID")));
                return with(res(200, "Uploaded"), "Item", j.get("ImageList").deepCopy());
            }
            case "POST /v3/api/jobrequest/DeleteJobRequestImages": {
                JsonObject j = job((int) num(in, "JobRequestID"));
                if (j == null) return res(404, "No such job");
                for (JsonElement url : arr(in, "ImageList")) {
                    if (j.getAsJsonArray("ImageList").remove(url)) files.remove(url.getAsString().substring(url.getAsString().lastIndexOf('/') + 1));
                }
                return res(200, "Deleted");
            }
            case "POST /v3/api/jobrequest/VerifyPromotionCodeByDriverApp": {
                JsonObject promo = first("promoCodes", x -> str(x, "PromoCode").equalsIgnoreCase(str(in, "PromoCode")));
                if (promo == null) return res(404, "Promo code " + str(in, "PromoCode") + " does not exist.");
                if (promo.has("Services") && !arr(promo, "Services").contains(new JsonPrimitive(str(in, "BreakdownService"))))
                    return res(400, "Promo code " + str(in, "PromoCode") + " is not valid for " + str(in, "BreakdownService") + ".");
                return res(200, "Promo code valid");
            }
            case "GET /v3/api/jobrequest/SelectAllSubPaymentType":
                return with(res(200, "Success"), "List", data.get("subPaymentTypes").deepCopy());
            // fleet backend (BatteryStockWebService)
            case "GET /v3/api/setting/SelectAvailableBatteryStockByStoreId": {
                int storeId = (int) pnum(q, "BatterystoreID");
                if (first("stores", s -> num(s, "BatteryStoreID") == storeId) == null) return res(404, "No such store");
                return inventory(storeId);
            }
            case "GET /v3/api/setting/SelectAvailableBatteryStockByDriverID":
            case "GET /v3/api/setting/SelectBatteryStockCountByDriverId": {
                JsonObject d = first("drivers", x -> str(x, "DriverID").equals(p(q, "driverID")));
                if (d == null) return res(404, "No such driver");
                if (num(d, "DefaultStoreID") <= 0) return res(417, "Current account doesn't link to a default store.");
                JsonObject r = inventory((int) num(d, "DefaultStoreID"));
                if (call.contains("Count")) {
                    int count = 0;
                    for (JsonElement i : arr(r, "List")) count += i.getAsJsonObject().get("Qty").getAsInt();
                    return with(res(200, "Success"), "Item", count);
                }
                return r;
            }
            case "GET /v3/api/setting/SelectBatteryStoreByDriverID": {
                JsonObject d = first("drivers", x -> str(x, "DriverID").equals(p(q, "driverID")));
                if (d == null) return res(404, "No such driver");
                JsonArray stores = new JsonArray();
                for (JsonObject s : filter("stores", s -> arr(d, "StoreIDs").contains(s.get("BatteryStoreID")))) {
                    JsonObject c = s.deepCopy();
                    c.addProperty("IsDefault", num(s, "BatteryStoreID") == num(d, "DefaultStoreID"));
                    stores.add(c);
                }
                return stores.size() == 0 ? res(404, "No rows") : with(res(200, "Success"), "List", stores);
            }
            case "GET /v3/api/setting/VerifyBatteryStock": {
                JsonObject d = first("drivers", x -> str(x, "DriverID").equals(p(q, "driverID")));
                if (d == null) return res(404, "No such driver");
                JsonObject r = num(d, "DefaultStoreID") <= 0 ? res(417, "Current account doesn't link to a default store.")
                        : stock((int) num(d, "DefaultStoreID"), battery(p(q, "Brand"), p(q, "Model"))) > 0 ? res(200, "In stock")
                        : res(417, "Not enough stock of " + p(q, "Brand") + " " + p(q, "Model") + ".");
                return with(r, "AcceptJobWithoutBatteryStock", d.get("AcceptJobWithoutBatteryStock").getAsBoolean());
            }
            case "GET /v3/api/setting/SelectAvailableAndNotRecommendedBattery": {
                String car = p(q, "manufacturer") + " " + p(q, "model");
                JsonObject tier = tier(p(q, "pricingtier"));
                JsonArray fit = new JsonArray(), other = new JsonArray();
                for (JsonObject b : list("batteries")) {
                    JsonObject c = b.deepCopy();
                    boolean fits = false;
                    for (JsonElement f : arr(b, "Fits")) fits |= f.getAsString().equalsIgnoreCase(car);
                    c.addProperty("IsAvailable", fits);
                    c.addProperty("IsDefault", fits && fit.size() == 0);
                    c.addProperty("Price", money(markup(tier, Double.parseDouble(str(b, "Price")))));
                    (fits ? fit : other).add(c);
                }
                fit.addAll(other);
                return fit.size() == 0 ? res(404, "No rows") : with(res(200, "Success"), "List", fit);
            }
            case "GET /v3/api/setting/SelectDriverCashCollectionOutstanding": {
                double cash = 0;
                for (JsonObject c : filter("collections", x -> str(x, "ManjaLinkID").equals(p(q, "manjalinkID"))
                        && List.of("NEW", "REJECTED").contains(str(x, "StatusDesc")))) cash += num(c, "Cash");
                return with(res(200, "Success"), "Item", (float) cash);
            }
            case "GET /v3/api/setting/SelectBreakdownService": {
                JsonArray s = new JsonArray();
                filter("services", x -> str(x, "BreakdownType").equalsIgnoreCase(p(q, "BreakdownType"))).forEach(s::add);
                return s.size() == 0 ? res(404, "No rows") : with(res(200, "Success"), "List", s);
            }
            case "GET /v3/api/setting/SelectBreakdownServicePricingWithTier":
                return pricing(q);
            case "POST /v3/api/setting/UpdateDriverToBusy":
            case "POST /v3/api/setting/UpdateDriverToOnline":
            case "POST /v3/api/setting/UpdateDriverToOffline": {
                JsonObject d = driverByManja(str(in, "ManjalinkID"));
                if (d == null) return res(404, "No such driver");
                d.addProperty("DriverStatus", call.substring(call.lastIndexOf("To") + 2).toUpperCase(Locale.ROOT));
                return res(200, "Driver is " + str(d, "DriverStatus"));
            }
            case "POST /v3/api/setting/UpdateDriverImage": {
                JsonObject d = first("drivers", x -> num(x, "DriverID") == num(in, "DriverID"));
                if (d == null || !in.has("DriverImageByte")) return res(d == null ? 404 : 400, d == null ? "No such driver" : "No image");
                String name = "driver-" + str(d, "DriverID") + "-" + (++uploads) + ".jpg";
                files.put(name, gson.fromJson(in.get("DriverImageByte"), byte[].class));
                d.getAsJsonObject("Info").addProperty("ProfilePicture", base + "/files/" + name);
                return with(res(200, "Image updated"), "Item", base + "/files/" + name);
            }
            case "POST /v3/api/Vehicle/InsertAndBroadcastGpsData":
                data.getAsJsonArray("gpsPoints").add(in);
                return res(200, "GPS data inserted");
            case "POST /v3/api/setting/TransferBatteryStock":
                return transfer(in);
            // version file host and Mapbox
            case "GET /version_driver.json":
                return data.get("version").deepCopy();
            default:
                if (call.startsWith("GET /directions/v5/mapbox/driving-traffic/")) return directions(call, q);
                return null;
        }
    }

    private JsonObject updateStatus(JsonObject req, JsonArray set, JsonArray remove, boolean removePromo) {
        JsonObject j = job((int) num(req, "JobRequestID"));
        if (j == null) return res(404, "No such job");
        String from = str(j, "Status"), to = str(req, "Status");
        if (from.equals("COMPLETED") || from.startsWith("REJECT")) return res(400, "Job " + str(j, "JobRequestID") + " is already " + from + ".");
        if (to.equals("COMPLETED") && !from.equals("ACCEPTED")) return res(400, "Only an accepted job can be completed.");
        Map<String, String> fields = new LinkedHashMap<>();
        for (JsonElement kv : set) fields.put(str(kv.getAsJsonObject(), "Key"), str(kv.getAsJsonObject(), "Value"));
        // the battery fitted leaves the store named by BatteryStoreID, else the driver's default store
        JsonObject d = driverByManja(str(j, "ManjaLinkID"));
        int battery = to.equals("COMPLETED") && !fields.getOrDefault("BatteryModel", "").isEmpty()
                ? battery(fields.get("BatteryBrand"), fields.get("BatteryModel")) : 0;
        int store = fields.getOrDefault("BatteryStoreID", "").matches("\\d+") ? Integer.parseInt(fields.get("BatteryStoreID"))
                : d == null ? 0 : (int) num(d, "DefaultStoreID");
        if (battery != 0 && store > 0 && stock(store, battery) < 1) return res(417, "Inventory doesn't have enough stock.");
        if (battery != 0 && store > 0) addStock(store, battery, -1);
        for (Map.Entry<String, String> f : fields.entrySet()) {
            JsonElement old = j.get(f.getKey());
            String v = f.getValue();
            if (v.matches("-?\\d+(\\.\\d+)?")) j.addProperty(f.getKey(), Double.parseDouble(v));
            else if (v.equals("true") || v.equals("false")) j.addProperty(f.getKey(), Boolean.parseBoolean(v));
            else if (v.isEmpty() && old != null && old.isJsonPrimitive() && !old.getAsJsonPrimitive().isString()) j.remove(f.getKey());
            else j.addProperty(f.getKey(), v);
        }
        for (JsonElement kv : remove) j.remove(str(kv.getAsJsonObject(), "Key"));
        if (removePromo) for (String k : List.of("PromoCode", "PromoCodeType", "PromoCodeValue")) j.remove(k);
        j.addProperty("Status", to);
        j.addProperty("StatusDesc", statusDesc(to));
        j.addProperty(statusDesc(to).replace(" ", "") + "Timestamp", date(System.currentTimeMillis()));
        if (!str(req, "Reason").isEmpty() && (to.equals("COMPLETED") || to.startsWith("REJECT")))
            j.addProperty(to.equals("COMPLETED") ? "CompletedRemark" : "CancelledRemark", str(req, "Reason"));
        // cash taken on a completed job is owed in today's collection
        if (to.equals("COMPLETED") && "CASH".equals(str(j, "PaymentType")) && !"true".equals(str(j, "IsNoPayment"))) {
            JsonObject c = first("collections", x -> str(x, "ManjaLinkID").equals(str(j, "ManjaLinkID")) && str(x, "Date").equals(day(0)));
            if (c == null) {
                c = JsonParser.parseString("{\"Cash\":0,\"NP\":0,\"CC\":0,\"OT\":0,\"Collected\":0,\"StatusDesc\":\"NEW\",\"StatusID\":1,\"SlipImage\":\"\"}").getAsJsonObject();
                c.addProperty("ManjaLinkID", str(j, "ManjaLinkID"));
                c.addProperty("Date", day(0));
                data.getAsJsonArray("collections").add(c);
            }
            c.addProperty("Cash", num(c, "Cash") + num(j, "Charge"));
        }
        return res(200, "Job " + str(j, "JobRequestID") + " is " + to);
    }

    private JsonObject transfer(JsonObject in) {
        for (JsonElement t : arr(in, "StockList")) {
            JsonObject tr = t.getAsJsonObject();
            for (String k : List.of("FromStoreID", "ToStoreID"))
                if (first("stores", s -> num(s, "BatteryStoreID") == num(tr, k)) == null) return res(404, "No store " + str(tr, k));
            for (JsonElement b : arr(tr, "BatteryList")) {
                JsonObject i = b.getAsJsonObject();
                if (num(i, "Qty") < 1 || stock((int) num(tr, "FromStoreID"), (int) num(i, "BatteryID")) < num(i, "Qty"))
                    return res(417, "Not enough stock of " + str(i, "Brand") + " " + str(i, "Model") + " in store " + str(tr, "FromStoreID") + ".");
            }
        }
        for (JsonElement t : arr(in, "StockList")) {
            JsonObject tr = t.getAsJsonObject();
            for (JsonElement b : arr(tr, "BatteryList")) {
                int battery = (int) num(b.getAsJsonObject(), "BatteryID"), qty = (int) num(b.getAsJsonObject(), "Qty");
                addStock((int) num(tr, "FromStoreID"), battery, -qty);
                addStock((int) num(tr, "ToStoreID"), battery, qty);
            }
        }
        return res(200, "Transferred");
    }

    private JsonObject pricing(Map<String, List<String>> q) {
        JsonObject s = first("services", x -> str(x, "BreakdownType").equalsIgnoreCase(p(q, "BreakdownType"))
                && str(x, "ServiceName").equalsIgnoreCase(p(q, "BreakdownService")));
        if (s == null) return res(404, "No such service");
        JsonObject tier = tier(p(q, "PricingTier"));
        double price = num(s, "BasePrice");
        if (s.get("IsBatterySelectionEnabled").getAsBoolean() && !p(q, "BatteryModel").isEmpty()) {
            int id = battery(p(q, "BatteryBrand"), p(q, "BatteryModel"));
            if (id == 0) return res(404, "No such battery");
            price += Double.parseDouble(str(first("batteries", b -> num(b, "BatteryID") == id), "Price"));
        }
        double towLat = pnum(q, "TowLocationLat"), towLng = pnum(q, "TowLocationLong");
        double km = towLat == 0 && towLng == 0 ? 0
                : haversine(pnum(q, "BreakdownLocationLat"), pnum(q, "BreakdownLocationLong"), towLat, towLng) / 1000;
        price += Math.max(0, km - num(s, "FreeKm")) * num(s, "PerKm");
        JsonObject r = res(200, "Success");
        r.addProperty("Price", money(markup(tier, price)));
        if (num(tier, "Markup") != 0) {
            r.addProperty("BeforeMarkupPrice", money(price));
            r.addProperty("Markup", str(tier, "Markup"));
            r.addProperty("MarkupType", str(tier, "MarkupType"));
        }
        r.addProperty("Discount", money(num(tier, "Discount")));
        r.addProperty("DiscountType", "FIXED_AMOUNT");
        r.addProperty("DistanceInKM", String.format(Locale.ENGLISH, "%.1f", km));
        long minutes = Math.round(km / num(data, "averageSpeedKmh") * 60);
        return with(r, "DurationText", (minutes >= 60 ? minutes / 60 + " hr " : "") + minutes % 60 + " min");
    }

    private JsonObject directions(String call, Map<String, List<String>> q) {
        if (p(q, "access_token").isEmpty()) return http(401, "message", "Not Authorized - No Token");
        String[] points = call.substring(call.lastIndexOf('/') + 1).replaceFirst("\\.json$", "").split(";");
        if (points.length < 2) return http(422, "message", "At least two coordinates are needed.");
        double meters = 0;
        // Sums straight great-circle legs between consecutive "longitude,latitude" points, while
        // Mapbox measures the road route; duration is that distance over averageSpeedKmh turned
        // into meters per second (60 km/h gives about 16.7 m/s), not a traffic estimate.
        for (int i = 1; i < points.length; i++) {
            String[] a = points[i - 1].split(","), b = points[i].split(",");
            meters += haversine(Double.parseDouble(a[1]), Double.parseDouble(a[0]), Double.parseDouble(b[1]), Double.parseDouble(b[0]));
        }
        // Each route has only distance and duration, and the answer has no waypoints, unlike
        // Mapbox, which also returns each route's geometry and legs and the snapped waypoints.
        JsonObject route = new JsonObject();
        route.addProperty("distance", meters);
        route.addProperty("duration", meters / (num(data, "averageSpeedKmh") / 3.6));
        JsonArray routes = new JsonArray();
        routes.add(route);
        JsonObject r = new JsonObject();
        r.addProperty("code", "Ok");
        r.add("routes", routes);
        return r;
    }

    // ---- state helpers ----
    private JsonObject profile(JsonObject d) {
        JsonObject r = res(200, "Success");
        for (String k : List.of("DriverID", "Info", "VehicleList", "DriverStatus", "ViewCustomerInfo", "ViewBatteryStores", "Company"))
            r.add(k, d.get(k).deepCopy());
        return r;
    }

    private JsonObject driverByManja(String id) {
        return first("drivers", d -> str(d.getAsJsonObject("Info"), "ManjaLinkID").equals(id));
    }

    private List<JsonObject> jobsOf(String owner, List<String> statuses, String sortKey, boolean newestFirst) {
        List<JsonObject> jobs = filter("jobs", j -> str(j, "ManjaLinkID").equals(owner)
                && (statuses == null || statuses.contains(str(j, "Status"))));
        Comparator<JsonObject> c = Comparator.comparing(j -> str(j, sortKey));
        jobs.sort(newestFirst ? c.reversed() : c);
        return jobs;
    }

    private JsonObject page(List<JsonObject> rows, Map<String, List<String>> q, boolean summaries) {
        int number = (int) pnum(q, "pageNumber"), size = (int) pnum(q, "pageSize");
        JsonArray list = new JsonArray();
        for (int i = number * size; i < Math.min(rows.size(), (number + 1) * size); i++) {
            JsonObject row = rows.get(i).deepCopy();
            if (summaries) {
                JsonObject s = new JsonObject();
                for (String k : List.of("JobRequestID", "BreakdownType", "Status", "Charge", "ScheduledTimestamp", "CreatedTimestamp",
                        "DoEarlier", "Rating", "PaymentType", "IsNoPayment"))
                    if (row.has(k)) s.add(k, row.get(k));
                s.addProperty("IsJobCancelled", str(row, "Status").startsWith("REJECT") || str(row, "Status").startsWith("CANCEL"));
                row = s;
            }
            list.add(row);
        }
        JsonObject r = list.size() == 0 ? res(404, "No rows") : res(200, "Success");
        r.addProperty("PageNumber", number);
        r.addProperty("TotalCount", rows.size());
        return with(r, "List", list);
    }

    private JsonObject inventory(int storeId) {
        JsonObject store = first("stores", s -> num(s, "BatteryStoreID") == storeId);
        JsonArray items = new JsonArray();
        for (JsonObject s : filter("stock", s -> num(s, "BatteryStoreID") == storeId && num(s, "Qty") > 0)) {
            JsonObject b = first("batteries", x -> num(x, "BatteryID") == num(s, "BatteryID"));
            JsonObject i = new JsonObject();
            i.addProperty("BatteryStoreID", storeId);
            i.add("BatteryStoreName", store.get("BatteryStoreName"));
            for (String k : List.of("BatteryID", "Brand", "Model", "Image")) i.add(k, b.get(k));
            i.add("Qty", s.get("Qty"));
            items.add(i);
        }
        JsonObject r = res(200, "Success"); // an empty store is a 200 with no rows: InventoryFragment takes other codes as errors
        r.addProperty("BatteryStoreID", storeId);
        return with(r, "List", items);
    }

    private int battery(String brand, String model) {
        JsonObject b = first("batteries", x -> str(x, "Brand").equalsIgnoreCase(brand) && str(x, "Model").equalsIgnoreCase(model));
        return b == null ? 0 : (int) num(b, "BatteryID");
    }

    private JsonObject stockRow(int storeId, int batteryId) {
        return first("stock", s -> num(s, "BatteryStoreID") == storeId && num(s, "BatteryID") == batteryId);
    }

    private void addStock(int storeId, int batteryId, int qty) {
        JsonObject s = stockRow(storeId, batteryId);
        if (s == null) {
            s = new JsonObject();
            s.addProperty("BatteryStoreID", storeId);
            s.addProperty("BatteryID", batteryId);
            s.addProperty("Qty", 0);
            data.getAsJsonArray("stock").add(s);
        }
        s.addProperty("Qty", (int) num(s, "Qty") + qty);
    }

    private JsonObject tier(String name) {
        JsonObject t = first("pricingTiers", x -> str(x, "Name").equalsIgnoreCase(name));
        return t != null ? t : first("pricingTiers", x -> str(x, "Name").equals("STANDARD"));
    }

    private static double markup(JsonObject tier, double price) {
        return "PERCENTAGE".equals(str(tier, "MarkupType")) ? price * (1 + num(tier, "Markup") / 100) : price + num(tier, "Markup");
    }

    /** Decodes each Base64 image (line breaks allowed), keeps it under a new name and returns the URLs. */
    private JsonArray store(JsonArray images, String prefix) {
        JsonArray urls = new JsonArray();
        for (JsonElement image : images) {
            String name = prefix + "-" + (++uploads) + ".png";
            files.put(name, Base64.getMimeDecoder().decode(image.getAsString()));
            urls.add(base + "/files/" + name);
        }
        return urls;
    }

    // ---- small JSON helpers ----
    private List<JsonObject> list(String name) { return filter(name, x -> true); }

    private List<JsonObject> filter(String name, Predicate<JsonObject> p) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray(name)) if (p.test(e.getAsJsonObject())) out.add(e.getAsJsonObject());
        return out;
    }

    private JsonObject first(String name, Predicate<JsonObject> p) {
        List<JsonObject> l = filter(name, p);
        return l.isEmpty() ? null : l.get(0);
    }

    private static JsonArray arr(JsonObject o, String k) {
        return o != null && o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray();
    }

    private static String str(JsonObject o, String k) {
        if (o == null || !o.has(k) || o.get(k).isJsonNull()) return "";
        JsonPrimitive v = o.getAsJsonPrimitive(k);
        return v.isNumber() && v.getAsDouble() == Math.rint(v.getAsDouble()) ? String.valueOf(v.getAsLong()) : v.getAsString();
    }

    private static double num(JsonObject o, String k) {
        return o == null || !o.has(k) || o.get(k).isJsonNull() || str(o, k).isEmpty() ? 0 : o.get(k).getAsDouble();
    }

    private static JsonObject res(int code, String desc) {
        JsonObject r = new JsonObject();
        r.addProperty("ReturnCode", code);
        r.addProperty("ReturnDesc", desc);
        return r;
    }

    private static JsonObject http(int status, String key, String message) {
        JsonObject r = new JsonObject();
        r.addProperty(key, message);
        r.addProperty("_http", status);
        return r;
    }

    private JsonObject with(JsonObject o, String k, Object v) {
        o.add(k, v instanceof JsonElement ? (JsonElement) v : gson.toJsonTree(v));
        return o;
    }

    private static Map<String, List<String>> query(String raw) {
        Map<String, List<String>> q = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.computeIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
                    .add(kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    private static String p(Map<String, List<String>> q, String k) { return q.containsKey(k) ? q.get(k).get(0) : ""; }

    private static double pnum(Map<String, List<String>> q, String k) { return p(q, k).isEmpty() ? 0 : Double.parseDouble(p(q, k)); }

    private static String digits(String s) { return s.replaceAll("\\D", ""); }

    private static String money(double v) { return String.format(Locale.ENGLISH, "%.2f", v); }

    private static String date(long millis) { return new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH).format(new Date(millis)); }

    /** Midnight of today plus the given days, in the job backend's date format. */
    private static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, offset);
        return date(c.getTimeInMillis());
    }

    /** "TO_BE_ACCEPTED" gives "To Be Accepted". */
    private static String statusDesc(String status) {
        StringBuilder b = new StringBuilder();
        for (String w : status.toLowerCase(Locale.ROOT).split("_"))
            if (!w.isEmpty()) b.append(b.length() > 0 ? " " : "").append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        return b.toString();
    }

    /** Great-circle distance in meters. */
    private static double haversine(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}

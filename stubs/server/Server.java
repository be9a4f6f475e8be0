/*
 * Local replacement of the app's own server, for development and tests only.
 *
 * A plain Java 17 program on the JDK's com.sun.net.httpserver, no dependencies, no build step:
 *     java stubs/server/Server.java [port] [--content DIR] [--update-apk FILE --update-version N]
 * It listens on localhost only (default port 8097) and keeps everything in memory: accounts,
 * devices, persons, sessions and session sheets are lost when it stops.
 *
 * GET  /app?newPilotSession=true&service=<name>&...   (the client's BASE_URL)
 * POST /pilot?service=<name>&...                      (the client's BASE_URL_POST; a form body is read too)
 * POST /bugsnag/notify, /bugsnag/sessions             (crash-report endpoints: empty 200)
 *
 * It does the real work of the services the app calls (device check, accounts, login, persons,
 * sessions, the resource zip built from stubs/server/content/, the app-update check). It REFUSES
 * every subscription, code, renew, retrieve, promo, payment-confirmation and activation service,
 * always: subscriptionState is never "OK", no code is valid, no trial is granted.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Server {

    static final int DEFAULT_PORT = 8097;

    // Error strings of the protocol.
    static final String ERR_DEVICE_NOT_EXISTS = "deviceNotExists";
    static final String ERR_DUPLICATE_EMAIL = "duplicateEmail";
    static final String ERR_DUPLICATE_PSEUDO = "duplicatePseudo";
    static final String ERR_ACCOUNT_CREATION_FAILED = "accountCreationFailed";
    static final String ERR_USER_NOT_FOUND = "userNotFound";
    static final String ERR_WRONG_PASSWORD = "wrongPassword";
    static final String ERR_INSTITUTION_NOT_FOUND = "institutionNotFound";
    static final String ERR_INVALID_CODE = "invalidCode";
    static final String ERR_SUBSCRIPTION = "subscription_error";
    static final String ERR_PERSON_NOT_FOUND = "personNotFound";
    static final String ERR_PERSON_DELETED = "personDeleted";
    static final String ERR_SESSION_NOT_FOUND = "sessionNotFound";
    static final String ERR_NO_SUCH_VERSION = "noSuchVersion";
    static final String ERR_UNKNOWN_SERVICE = "unknownService";
    static final String DUPLICATE_PERSON = "duplicatePerson";


    // ---------------------------------------------------------------- in-memory state

    static class Account {
        int id;
        Map<String, String> fields = new LinkedHashMap<>();   // as sent to createAccount, without password
        String password;
        String type;          // "HOME" or the institution type
        String institution;   // institution name, "" for none
    }

    static class Person {
        int id;
        String scope;
        String name, firstname, sex, birthdate, conflictId;
        String role = "A";
        String active = "A";  // "I" once deactivated from the mobile
    }

    final Path contentDir;
    final Path updateApk;
    final String updateVersion;

    final Map<Integer, Account> accounts = new LinkedHashMap<>();
    final Map<String, Integer> deviceToUser = new LinkedHashMap<>();        // serial -> userId
    final Map<Integer, Person> persons = new LinkedHashMap<>();
    final Map<Integer, Map<String, Object>> sessions = new LinkedHashMap<>();
    final Map<Integer, Map<String, Object>> sessionSheets = new LinkedHashMap<>();
    final List<Map<String, Object>> uploadedSheets = new ArrayList<>();     // personal sheets sent by devices
    final Map<Integer, String> uploadedSheetScope = new LinkedHashMap<>();
    final Map<String, byte[]> uploadedPhotos = new LinkedHashMap<>();       // file name -> picture of a personal sheet

    int nextAccountId = 1, nextPersonId = 1, nextSessionId = 1, nextSessionSheetId = 1, nextUploadedSheetId = 100001;

    Server(Path contentDir, Path updateApk, String updateVersion) {
        this.contentDir = contentDir;
        this.updateApk = updateApk;
        this.updateVersion = updateVersion;
    }

    // ---------------------------------------------------------------- start

    public static void main(String[] args) throws Exception {
        int port = DEFAULT_PORT;
        Path content = null, apk = null;
        String version = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--content": content = Paths.get(args[++i]); break;
                case "--update-apk": apk = Paths.get(args[++i]); break;
                case "--update-version": version = args[++i]; break;
                default: port = Integer.parseInt(args[i]);
            }
        }
        if ((apk == null) != (version == null)) {
            System.err.println("--update-apk and --update-version go together");
            System.exit(2);
        }
        if (apk != null && !Files.isRegularFile(apk)) {
            System.err.println("no such file: " + apk);
            System.exit(2);
        }
        if (content == null) {
            // content/ next to this source file, else stubs/server/content from the working directory
            Path here = Paths.get("stubs", "server", "content");
            String src = System.getProperty("jdk.launcher.sourcefile");
            content = src != null ? Paths.get(src).toAbsolutePath().getParent().resolve("content") : here;
        }
        Server server = new Server(content.toAbsolutePath().normalize(), apk, version);
        server.checkContent();

        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", server::handle);
        http.start();
        log("listening on http://localhost:" + port + "/app?newPilotSession=true  (content " + server.contentDir
                + (apk != null ? ", update " + version + " = " + apk : ", no update") + ")");
    }

    /** Reports at start what the content holds and what it lacks, so a broken content is seen early. */
    void checkContent() {
        try {
            Map<String, Object> sheets = readSheetsJson();
            int std = list(sheets.get("sheetsStandard")).size(), perso = list(sheets.get("sheetsPerso")).size();
            Set<Long> ids = new HashSet<>();
            for (String key : new String[]{"sheetsStandard", "sheetsPerso"}) {
                for (Object o : list(sheets.get(key))) {
                    Map<String, Object> s = map(o);
                    long id = s.get("serverId") instanceof Number ? ((Number) s.get("serverId")).longValue() : 0;
                    if (id == 0 || !ids.add(id)) {
                        log("content: sheet " + s.get("name") + " has a zero or repeated serverId");
                    }
                    List<String> files = new ArrayList<>();
                    if (!"video".equalsIgnoreCase(str(s.get("resourceType")))) {
                        files.add(str(s.get("resourceName")));
                    }
                    files.add(str(s.get("resourceNameTh")));
                    for (String f : files) {
                        if (!Files.isRegularFile(contentDir.resolve(f))) {
                            log("content: sheet " + s.get("name") + " names a missing file '" + f + "'");
                        }
                    }
                }
            }
            log("content: " + std + " standard and " + perso + " personal sheets");
        } catch (IOException | RuntimeException e) {
            log("content: cannot read " + contentDir.resolve("sheets.json") + ": " + e);
        }
    }

    // ---------------------------------------------------------------- HTTP

    void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/bugsnag/")) {
                log(ex.getRequestMethod() + " " + path + " (" + body.length + " bytes, dropped)");
                ex.sendResponseHeaders(200, -1);
                return;
            }
            if (!path.equals("/app") && !path.equals("/pilot")) {
                log(ex.getRequestMethod() + " " + path + ": not found");
                sendJson(ex, 404, obj("error", "notFound"));
                return;
            }
            Map<String, String> p = parseQuery(ex.getRequestURI().getRawQuery());
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, byte[]> files = new LinkedHashMap<>();
            if (body.length > 0 && contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                for (Map.Entry<String, String> e : parseQuery(new String(body, StandardCharsets.UTF_8)).entrySet()) {
                    p.putIfAbsent(e.getKey(), e.getValue());
                }
            } else if (contentType != null && contentType.startsWith("multipart/form-data")) {
                files = parseMultipart(body, contentType, p);
            }
            String service = p.getOrDefault("service", "");
            log(ex.getRequestMethod() + " " + path + " " + service + " " + printable(p));
            synchronized (this) {
                dispatch(ex, service, p, files);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            sendJson(ex, 500, obj("error", "serverError"));
        } finally {
            ex.close();
        }
    }

    void dispatch(HttpExchange ex, String service, Map<String, String> p, Map<String, byte[]> files) throws IOException {
        switch (service) {
            case "checkAndSetDevice": sendJson(ex, 200, checkAndSetDevice(p)); break;
            case "createAccount": sendJson(ex, 200, createAccount(p)); break;
            case "logIn": sendJson(ex, 200, logIn(p)); break;
            case "attachToInstitution": sendJson(ex, 200, attachToInstitution(p)); break;
            case "saveSerialNumbers": sendJson(ex, 200, saveSerialNumbers(p)); break;
            case "addPerson": sendJson(ex, 200, addPerson(p)); break;
            case "updatePersonFromMobile": sendJson(ex, 200, updatePersonFromMobile(p)); break;
            case "synchroPersons": sendJson(ex, 200, synchroPersons(p)); break;
            case "addSession": sendJson(ex, 200, addSession(p)); break;
            case "addSessionSheet": sendJson(ex, 200, addSessionSheet(p)); break;
            case "addPersonPhoto": sendJson(ex, 200, addPersonPhoto(p, files.get("photo"))); break;
            case "getAllSheetsToSynchro": sendJson(ex, 200, allSheets(scopeOf(p.get("serialNumber")))); break;
            case "synchroEnd": sendJson(ex, 200, synchroEnd(p)); break;
            case "getResourcesForApp": sendBytes(ex, "application/zip", resourcesZip(p)); break;
            case "checkAppUpdate": sendJson(ex, 200, checkAppUpdate(p)); break;
            case "downloadAppUpdate": downloadAppUpdate(ex, p); break;
            // Subscription, code, renew, retrieve, promo, payment-confirmation and activation
            // services: always refused.
            case "activateSubscription": {
                Map<String, Object> r = subscriptionBlock(accountOfDevice(p.get("serialNumber")));
                r.put("error", ERR_SUBSCRIPTION);
                sendJson(ex, 200, r);
                break;
            }
            case "googlePaymentConfirmation": {
                Map<String, Object> r = obj("status", "KO", "error", ERR_SUBSCRIPTION);
                r.putAll(subscriptionBlock(accountOfDevice(p.get("serialNumber"))));
                sendJson(ex, 200, r);
                break;
            }
            case "subscription": sendJson(ex, 200, obj("status", "KO", "error", ERR_SUBSCRIPTION)); break;
            case "consumeCode":
            case "renewCode":
            case "getInAppPromo": sendJson(ex, 200, obj("error", ERR_INVALID_CODE)); break;
            case "retrieveCode": sendJson(ex, 200, obj("status", "KO", "error", ERR_INVALID_CODE)); break;
            default:
                log("unknown service '" + service + "'");
                sendJson(ex, 200, obj("error", ERR_UNKNOWN_SERVICE));
        }
    }

    // ---------------------------------------------------------------- devices and accounts

    /** "undefined", empty or placeholder serials (the client's own rule) are replaced by a generated one. */
    static boolean isUsableSerial(String s) {
        return s != null && !s.isEmpty()
                && !s.equalsIgnoreCase("undefined")
                && !s.startsWith("000000")
                && !s.contains("123456")
                && !s.toUpperCase(Locale.ROOT).contains("ABCDEF");
    }

    static String generateSerial() {
        return "GEN" + UUID.randomUUID().toString().replace("-", "").substring(0, 12).toUpperCase(Locale.ROOT);
    }

    Account accountOfDevice(String serial) {
        Integer id = deviceToUser.get(serial == null ? "" : serial);
        return id == null ? null : accounts.get(id);
    }

    /** Persons, sessions and uploaded sheets belong to the device's account, or to the device while it has none. */
    String scopeOf(String serial) {
        Account a = accountOfDevice(serial);
        return a != null ? "user:" + a.id : "device:" + (serial == null ? "" : serial);
    }

    /** The device becomes known, tied to the account; what it held alone moves to the account. */
    void linkDevice(String serial, Account account) {
        serial = serial == null ? "" : serial;
        String deviceScope = "device:" + serial;
        deviceToUser.put(serial, account.id);
        for (Person person : persons.values()) {
            if (person.scope.equals(deviceScope)) {
                person.scope = "user:" + account.id;
            }
        }
        for (Map<String, Object> s : sessions.values()) {
            if (deviceScope.equals(s.get("scope"))) {
                s.put("scope", "user:" + account.id);
            }
        }
        uploadedSheetScope.replaceAll((id, scope) -> scope.equals(deviceScope) ? "user:" + account.id : scope);
    }

    /** The subscription block, as far as it exists: there never is a valid subscription here. */
    Map<String, Object> subscriptionBlock(Account a) {
        Map<String, Object> r = obj("subscriptionState", "KO");
        if (a != null) {
            r.put("mode", "subscription");
            r.put("type", a.type);
            r.put("institution", a.institution);
            r.put("userId", a.id);
            r.put("testMode", "N");
        }
        return r;
    }

    /** Reply of createAccount, logIn and attachToInstitution: the account (no password) and its block. */
    Map<String, Object> accountReply(Account a) {
        Map<String, Object> r = new LinkedHashMap<>(a.fields);
        r.putAll(subscriptionBlock(a));
        return r;
    }

    Map<String, Object> checkAndSetDevice(Map<String, String> p) {
        String serial = p.getOrDefault("serialNumber", "");
        Account a = accountOfDevice(serial);
        if (a == null) {
            return obj("error", ERR_DEVICE_NOT_EXISTS, "subscriptionState", "KO");
        }
        if (!isUsableSerial(serial)) {
            // A serial shared by many devices ("undefined", "") is swapped for one of this device only.
            String generated = generateSerial();
            deviceToUser.remove(serial);
            linkDevice(generated, a);
            serial = generated;
        }
        Map<String, Object> r = subscriptionBlock(a);
        r.put("serialNumberGenerated", serial);
        return r;
    }

    static final String[] ACCOUNT_FIELDS = {"email", "pseudo", "name", "firstname", "institutionType", "contactName",
            "institutionName", "establishment", "address", "city", "zip", "phone",
            "letterEndSubscription", "newsletter", "letterStats"};

    Account findAccount(String login) {
        if (login == null || login.trim().isEmpty()) {
            return null;
        }
        String l = login.trim();
        for (Account a : accounts.values()) {
            if (l.equalsIgnoreCase(a.fields.get("email")) || l.equalsIgnoreCase(a.fields.get("pseudo"))) {
                return a;
            }
        }
        return null;
    }

    Map<String, Object> createAccount(Map<String, String> p) {
        String email = p.getOrDefault("email", "").trim();
        String pseudo = p.getOrDefault("pseudo", "").trim();
        String password = p.getOrDefault("password", "");
        if (email.isEmpty() || password.isEmpty()) {
            return obj("error", ERR_ACCOUNT_CREATION_FAILED);
        }
        for (Account a : accounts.values()) {
            if (email.equalsIgnoreCase(a.fields.get("email"))) {
                return obj("error", ERR_DUPLICATE_EMAIL);
            }
            if (!pseudo.isEmpty() && pseudo.equalsIgnoreCase(a.fields.get("pseudo"))) {
                return obj("error", ERR_DUPLICATE_PSEUDO);
            }
        }
        if (!p.getOrDefault("code", "").trim().isEmpty()) {
            return obj("error", ERR_INVALID_CODE);   // no code is valid
        }
        Account a = new Account();
        a.id = nextAccountId++;
        for (String f : ACCOUNT_FIELDS) {
            String v = p.get(f);
            if (v != null && !v.isEmpty()) {
                a.fields.put(f, f.equals("email") || f.equals("pseudo") ? v.trim() : v);
            }
        }
        a.password = password;
        String institutionType = p.getOrDefault("institutionType", "");
        a.type = institutionType.isEmpty() ? "HOME" : institutionType;
        a.institution = p.getOrDefault("institutionName", p.getOrDefault("establishment", ""));
        accounts.put(a.id, a);
        linkDevice(p.get("serialNumber"), a);
        return accountReply(a);
    }

    Map<String, Object> logIn(Map<String, String> p) {
        Account a = findAccount(p.get("login"));
        if (a == null) {
            return obj("error", ERR_USER_NOT_FOUND);
        }
        if (!a.password.equals(p.getOrDefault("password", ""))) {
            return obj("error", ERR_WRONG_PASSWORD);
        }
        linkDevice(p.get("serialNumber"), a);
        return accountReply(a);
    }

    /**
     * login/password: the user's account. codeLogin/codeValue: the institution's own login and
     * password (an account created with an institutionType). The user then belongs to it.
     */
    Map<String, Object> attachToInstitution(Map<String, String> p) {
        Account user = findAccount(p.get("login"));
        if (user == null) {
            return obj("error", ERR_USER_NOT_FOUND);
        }
        if (!user.password.equals(p.getOrDefault("password", ""))) {
            return obj("error", ERR_WRONG_PASSWORD);
        }
        Account institution = findAccount(p.get("codeLogin"));
        if (institution == null || "HOME".equals(institution.type)) {
            return obj("error", ERR_INSTITUTION_NOT_FOUND);
        }
        if (!institution.password.equals(p.getOrDefault("codeValue", ""))) {
            return obj("error", ERR_INVALID_CODE);
        }
        user.type = institution.type;
        user.institution = institution.institution;
        linkDevice(p.get("serialNumber"), user);
        Map<String, Object> r = obj("status", "OK");
        r.putAll(accountReply(user));
        return r;
    }

    /** Answers with the serial the device should use, taken from its raw serial properties when needed. */
    Map<String, Object> saveSerialNumbers(Map<String, String> p) {
        String request = p.getOrDefault("serialNumberRequest", "");
        String serial = p.get("serialNumber");
        if (!isUsableSerial(serial)) {
            serial = null;
            // "ril.serialnumber:X+sys.serialnumber:Y+ro.serialno:Z+ro.boot.serialno:W" ('+' arrives as a space)
            for (String part : request.split("[ +]")) {
                int colon = part.indexOf(':');
                String value = colon < 0 ? "" : part.substring(colon + 1).trim();
                if (isUsableSerial(value)) {
                    serial = value.toUpperCase(Locale.FRENCH);
                    break;
                }
            }
        }
        if (serial == null) {
            serial = generateSerial();
        }
        return obj("serialNumber", serial);
    }

    // ---------------------------------------------------------------- persons

    static String personKey(String name, String firstname) {
        return (name == null ? "" : name.trim().toLowerCase(Locale.ROOT)) + "\u0000"
                + (firstname == null ? "" : firstname.trim().toLowerCase(Locale.ROOT));
    }

    Person findDuplicate(String scope, String name, String firstname, int exceptId) {
        String key = personKey(name, firstname);
        for (Person other : persons.values()) {
            if (other.scope.equals(scope) && other.id != exceptId && "A".equals(other.active)
                    && personKey(other.name, other.firstname).equals(key)) {
                return other;
            }
        }
        return null;
    }

    Map<String, Object> addPerson(Map<String, String> p) {
        String scope = scopeOf(p.get("serialNumber"));
        String name = p.getOrDefault("name", ""), firstname = p.getOrDefault("firstname", "");
        Person dup = findDuplicate(scope, name, firstname, -1);
        if (dup != null) {
            // Sent again with the conflictId it was given: the device's person is that same person.
            if (String.valueOf(dup.id).equals(p.get("conflictId"))) {
                return obj("serverId", dup.id);
            }
            return obj("serverId", DUPLICATE_PERSON, "conflictId", dup.id);
        }
        Person person = new Person();
        person.id = nextPersonId++;
        person.scope = scope;
        person.name = name;
        person.firstname = firstname;
        person.sex = p.getOrDefault("sex", "");
        person.birthdate = p.get("birthdate");
        persons.put(person.id, person);
        return obj("serverId", person.id);
    }

    Person personInScope(String idText, String scope) {
        Person person = persons.get(toInt(idText));
        return person != null && person.scope.equals(scope) ? person : null;
    }

    /** active=I deactivates the person; active=A updates name, first name, sex and birthdate. */
    Map<String, Object> updatePersonFromMobile(Map<String, String> p) {
        String scope = scopeOf(p.get("serialNumber"));
        Person person = personInScope(p.get("id"), scope);
        if (person == null || !"A".equals(person.active)) {
            return obj("error", ERR_PERSON_DELETED);
        }
        if ("I".equals(p.get("active"))) {
            person.active = "I";
        } else {
            String name = p.getOrDefault("name", person.name), firstname = p.getOrDefault("firstname", person.firstname);
            if (findDuplicate(scope, name, firstname, person.id) != null) {
                return obj("error", DUPLICATE_PERSON);
            }
            person.name = name;
            person.firstname = firstname;
            person.sex = p.getOrDefault("sex", person.sex);
            if (p.containsKey("birthdate")) {
                person.birthdate = p.get("birthdate");
            }
        }
        return obj("status", "OK", "serverId", person.id, "active", person.active);
    }

    Map<String, Object> synchroPersons(Map<String, String> p) {
        String scope = scopeOf(p.get("serialNumber"));
        List<Object> list = new ArrayList<>();
        for (Person person : persons.values()) {
            if (person.scope.equals(scope)) {
                Map<String, Object> o = obj("serverId", person.id, "name", person.name,
                        "firstname", person.firstname, "sex", person.sex);
                if (person.birthdate != null) {
                    o.put("birthdate", person.birthdate);
                }
                o.put("role", person.role);
                o.put("active", person.active);
                list.add(o);
            }
        }
        return obj("persons", list);
    }

    // ---------------------------------------------------------------- sessions

    Map<String, Object> addSession(Map<String, String> p) {
        String scope = scopeOf(p.get("serialNumber"));
        Person person = personInScope(p.get("personId"), scope);
        if (person == null) {
            return obj("error", ERR_PERSON_NOT_FOUND);
        }
        int id = nextSessionId++;
        sessions.put(id, obj("scope", scope, "personId", person.id, "date", p.getOrDefault("date", ""),
                "duration", toInt(p.get("duration")), "satisfaction", p.getOrDefault("satisfaction", ""),
                "type", p.getOrDefault("type", "")));
        return obj("resultId", id);
    }

    /** A sheet seen in a session (sessionId given), or the upload of a personal sheet (name given). */
    Map<String, Object> addSessionSheet(Map<String, String> p) {
        String scope = scopeOf(p.get("serialNumber"));
        if (!p.containsKey("sessionId") && p.containsKey("name")) {
            int id = nextUploadedSheetId++;
            Map<String, Object> sheet = obj("serverId", id, "name", p.get("name"), "category", "",
                    "date", p.getOrDefault("date", ""));
            for (String k : new String[]{"question1", "question2", "question3"}) {
                sheet.put(k, p.getOrDefault(k, ""));
            }
            for (String k : new String[]{"hint1", "hint2", "hint3"}) {
                sheet.put(k, "");
            }
            String file = p.getOrDefault("resourceName", "");
            String type = p.getOrDefault("resourceType", "").toLowerCase(Locale.ROOT).replace("image", "img");
            sheet.put("resourceName", "images/" + file);
            sheet.put("resourceNameTh", "images/" + file);
            sheet.put("resourceType", type);
            sheet.put("type", "P");
            sheet.put("description", "");
            sheet.put("personId", toInt(p.get("personId")));
            uploadedSheets.add(sheet);
            uploadedSheetScope.put(id, scope);
            return obj("resultId", id);
        }
        Map<String, Object> session = sessions.get(toInt(p.get("sessionId")));
        if (session == null || !scope.equals(session.get("scope"))) {
            return obj("error", ERR_SESSION_NOT_FOUND);
        }
        int id = nextSessionSheetId++;
        Map<String, Object> link = obj("sessionId", toInt(p.get("sessionId")), "sheetId", toInt(p.get("sheetId")),
                "duration", toInt(p.get("duration")));
        if (p.containsKey("liked")) {
            link.put("liked", p.get("liked"));
        }
        if (p.containsKey("legend")) {
            link.put("legend", p.get("legend"));
        }
        sessionSheets.put(id, link);
        return obj("resultId", id);
    }

    /** The picture of a personal sheet, kept under the file name it is sent with; the zip gives it with its sheet. */
    Map<String, Object> addPersonPhoto(Map<String, String> p, byte[] photo) {
        if (photo == null || p.getOrDefault("photo", "").isEmpty()) {
            return obj("status", "KO");
        }
        uploadedPhotos.put(p.get("photo"), photo);
        return obj("status", "OK");
    }

    Map<String, Object> synchroEnd(Map<String, String> p) {
        return obj("status", "OK");
    }

    // ---------------------------------------------------------------- sheets and the resource zip

    Map<String, Object> readSheetsJson() throws IOException {
        Path file = contentDir.resolve("sheets.json");
        if (!Files.isRegularFile(file)) {
            return obj("sheetsStandard", new ArrayList<>(), "sheetsPerso", new ArrayList<>());
        }
        return map(new JsonParser(Files.readString(file, StandardCharsets.UTF_8)).parse());
    }

    /** {"sheetsStandard":[…], "sheetsPerso":[…]}: the content's sheets plus the personal sheets this account uploaded. */
    Map<String, Object> allSheets(String scope) throws IOException {
        Map<String, Object> content = readSheetsJson();
        List<Object> perso = new ArrayList<>(list(content.get("sheetsPerso")));
        for (Map<String, Object> s : uploadedSheets) {
            if (scope.equals(uploadedSheetScope.get(((Number) s.get("serverId")).intValue()))) {
                perso.add(s);
            }
        }
        return obj("sheetsStandard", list(content.get("sheetsStandard")), "sheetsPerso", perso);
    }

    /**
     * The resources zip: sheets.json, sheetsToDelete.json, mediasToDelete.json and the
     * images/ and audios/ folders, from the content folder, plus the uploaded pictures of the
     * personal sheets this account sent.
     */
    byte[] resourcesZip(Map<String, String> p) throws IOException {
        if (!p.getOrDefault("code", "").isEmpty()) {
            log("getResourcesForApp: code '" + p.get("code") + "' ignored (no code is valid)");
        }
        String scope = scopeOf(p.get("serialNumber"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("sheets.json"));
            zip.write(Json.write(allSheets(scope)).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            for (String dir : new String[]{"images/", "audios/"}) {
                zip.putNextEntry(new ZipEntry(dir));
                zip.closeEntry();
            }
            if (Files.isDirectory(contentDir)) {
                List<Path> files;
                try (Stream<Path> walk = Files.walk(contentDir)) {
                    files = walk.sorted().collect(Collectors.toList());
                }
                for (Path f : files) {
                    String name = contentDir.relativize(f).toString().replace('\\', '/');
                    if (name.isEmpty() || name.equals("sheets.json") || name.equals("images") || name.equals("audios")) {
                        continue;
                    }
                    if (Files.isDirectory(f)) {
                        zip.putNextEntry(new ZipEntry(name + "/"));
                    } else {
                        zip.putNextEntry(new ZipEntry(name));
                        zip.write(Files.readAllBytes(f));
                    }
                    zip.closeEntry();
                }
            }
            Set<String> photos = new HashSet<>();
            for (Map<String, Object> s : uploadedSheets) {
                String file = ((String) s.get("resourceName")).substring("images/".length());
                if (scope.equals(uploadedSheetScope.get(((Number) s.get("serverId")).intValue()))
                        && uploadedPhotos.containsKey(file) && photos.add(file)) {
                    zip.putNextEntry(new ZipEntry("images/" + file));
                    zip.write(uploadedPhotos.get(file));
                    zip.closeEntry();
                }
            }
        }
        return bytes.toByteArray();
    }

    // ---------------------------------------------------------------- app update

    /** Dotted versions compared part by part as numbers ("1.10" > "1.9"); a plain number is a versionCode. */
    static int compareVersions(String a, String b) {
        String[] x = a.trim().split("\\."), y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long u = i < x.length ? toLong(x[i]) : 0, v = i < y.length ? toLong(y[i]) : 0;
            if (u != v) {
                return Long.compare(u, v);
            }
        }
        return 0;
    }

    Map<String, Object> checkAppUpdate(Map<String, String> p) {
        if (updateVersion == null) {
            return obj("updateNeeded", "NO");
        }
        // A held version with a dot is compared with the client's versionName, a plain number with its versionCode.
        String client = updateVersion.contains(".") ? p.get("versionName") : p.get("versionCode");
        if (client == null || client.isEmpty()) {
            log("checkAppUpdate: the client sent no version");
            return obj("updateNeeded", "NO");
        }
        if (compareVersions(updateVersion, client) > 0) {
            return obj("updateNeeded", "YES", "versionNumber", updateVersion);
        }
        return obj("updateNeeded", "NO");
    }

    void downloadAppUpdate(HttpExchange ex, Map<String, String> p) throws IOException {
        if (updateApk == null || !updateVersion.equals(p.get("versionNumber"))) {
            sendJson(ex, 404, obj("error", ERR_NO_SUCH_VERSION));
            return;
        }
        sendBytes(ex, "application/vnd.android.package-archive", Files.readAllBytes(updateApk));
    }

    // ---------------------------------------------------------------- helpers

    static void sendJson(HttpExchange ex, int status, Map<String, Object> reply) throws IOException {
        String text = Json.write(reply);
        log("  -> " + status + " " + (text.length() > 300 ? text.substring(0, 300) + "…" : text));
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    /** Fixed length, so the client gets a Content-Length (its progress divides by it). */
    static void sendBytes(HttpExchange ex, String type, byte[] b) throws IOException {
        log("  -> 200 " + type + ", " + b.length + " bytes");
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    /** Query or form text to a map; '+' is a space, bad %-escapes are kept as they are. */
    static Map<String, String> parseQuery(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null) {
            return m;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            m.putIfAbsent(k, v);
        }
        return m;
    }

    static String decode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < b.length; i++) {
            if (b[i] == '+') {
                out.write(' ');
            } else if (b[i] == '%' && i + 2 < b.length && hex(b[i + 1]) >= 0 && hex(b[i + 2]) >= 0) {
                out.write(hex(b[i + 1]) * 16 + hex(b[i + 2]));
                i += 2;
            } else {
                out.write(b[i]);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    static int hex(byte c) {
        return Character.digit((char) c, 16);
    }

    /** Text parts go into p; a file part puts its file name in p under the part's name, and its bytes in the result. */
    static Map<String, byte[]> parseMultipart(byte[] body, String contentType, Map<String, String> p) {
        Map<String, byte[]> files = new LinkedHashMap<>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        for (String part : text.split(Pattern.quote(delimiter))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0 || !part.endsWith("\r\n")) {
                continue;
            }
            String head = part.substring(0, headEnd);
            byte[] data = part.substring(headEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(head);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (!name.find()) {
                continue;
            }
            if (file.find()) {
                p.putIfAbsent(name.group(1), file.group(1));
                files.put(name.group(1), data);
            } else {
                p.putIfAbsent(name.group(1), new String(data, StandardCharsets.UTF_8));
            }
        }
        return files;
    }

    static String printable(Map<String, String> p) {
        Map<String, String> shown = new LinkedHashMap<>(p);
        shown.remove("service");
        shown.remove("newPilotSession");
        shown.replaceAll((k, v) -> k.toLowerCase(Locale.ROOT).contains("password") || k.equals("codeValue") ? "***" : v);
        return shown.toString();
    }

    static int toInt(String s) {
        return (int) toLong(s);
    }

    static long toLong(String s) {
        try {
            return s == null ? 0 : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) {
        return o instanceof List ? (List<Object>) o : new ArrayList<>();
    }

    /** A JSON object from key, value, key, value… */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static void log(String s) {
        System.out.println(LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")) + " " + s);
    }

    // ---------------------------------------------------------------- JSON

    static class Json {
        static String write(Object o) {
            StringBuilder sb = new StringBuilder();
            write(o, sb);
            return sb.toString();
        }

        static void write(Object o, StringBuilder sb) {
            if (o == null) {
                sb.append("null");
            } else if (o instanceof Map) {
                sb.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                    if (!first) {
                        sb.append(',');
                    }
                    first = false;
                    write(String.valueOf(e.getKey()), sb);
                    sb.append(':');
                    write(e.getValue(), sb);
                }
                sb.append('}');
            } else if (o instanceof List) {
                sb.append('[');
                boolean first = true;
                for (Object e : (List<?>) o) {
                    if (!first) {
                        sb.append(',');
                    }
                    first = false;
                    write(e, sb);
                }
                sb.append(']');
            } else if (o instanceof Number || o instanceof Boolean) {
                sb.append(o);
            } else {
                sb.append('"');
                for (char c : o.toString().toCharArray()) {
                    switch (c) {
                        case '"': sb.append("\\\""); break;
                        case '\\': sb.append("\\\\"); break;
                        case '\n': sb.append("\\n"); break;
                        case '\r': sb.append("\\r"); break;
                        case '\t': sb.append("\\t"); break;
                        default:
                            if (c < 0x20) {
                                sb.append(String.format("\\u%04x", (int) c));
                            } else {
                                sb.append(c);
                            }
                    }
                }
                sb.append('"');
            }
        }
    }

    /** Reads the content's JSON files: objects, arrays, strings, numbers, true, false, null. */
    static class JsonParser {
        final String s;
        int i;

        JsonParser(String s) {
            this.s = s;
        }

        Object parse() {
            Object v = value();
            space();
            if (i != s.length()) {
                throw error("trailing text");
            }
            return v;
        }

        Object value() {
            space();
            if (i >= s.length()) {
                throw error("unexpected end");
            }
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                space();
                if (peek('}')) {
                    return m;
                }
                do {
                    space();
                    String k = string();
                    space();
                    expect(':');
                    m.put(k, value());
                    space();
                } while (peek(','));
                expect('}');
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                space();
                if (peek(']')) {
                    return l;
                }
                do {
                    l.add(value());
                    space();
                } while (peek(','));
                expect(']');
                return l;
            }
            if (c == '"') {
                return string();
            }
            if (s.startsWith("true", i)) {
                i += 4;
                return Boolean.TRUE;
            }
            if (s.startsWith("false", i)) {
                i += 5;
                return Boolean.FALSE;
            }
            if (s.startsWith("null", i)) {
                i += 4;
                return null;
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            String n = s.substring(start, i);
            if (n.isEmpty()) {
                throw error("unexpected '" + c + "'");
            }
            if (n.contains(".") || n.contains("e") || n.contains("E")) {
                return Double.parseDouble(n);
            }
            return Long.parseLong(n);
        }

        String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                if (i >= s.length()) {
                    throw error("unterminated string");
                }
                char c = s.charAt(i++);
                if (c == '"') {
                    return sb.toString();
                }
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: sb.append(e);
                }
            }
        }

        void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        boolean peek(char c) {
            if (i < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        void expect(char c) {
            if (!peek(c)) {
                throw error("expected '" + c + "'");
            }
        }

        RuntimeException error(String what) {
            return new IllegalArgumentException("JSON: " + what + " at " + i);
        }
    }
}

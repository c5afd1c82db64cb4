/*
 * Stand-in for the school's dismissal web service, which these machines can't reach. It serves the
 * one school described in stubs/school/school.txt over HTTPS on this machine (port 443), keeps in
 * memory what the app changes, and answers every endpoint from that state. JDK only.
 *
 * Requests are form posts to /<endpoint>; answers are JSON with isError (0 = ok, 3 = wrong e-mail
 * or password, 11 = unknown token, 1 = any other refusal) and errorMsg.
 */
package schoolserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SchoolServer {

    public static class Student {
        public final long id;
        final String reference, code;
        public final String firstName, lastName, grade, schoolClass;
        public final List<Long> options = new ArrayList<>();
        public long currentOption = -1;
        public String carpool = "";
        public String dismissedAt;

        Student(String[] f) {
            id = Long.parseLong(f[1]);
            reference = f[2];
            code = f[3];
            firstName = f[4];
            lastName = f[5];
            grade = f[6];
            schoolClass = f[7];
            for (String option : f[8].split(",")) {
                options.add(Long.parseLong(option));
            }
        }

        public String status() {
            String status = dismissedAt != null ? "Dismissed at " + dismissedAt : "Not Dismissed";
            return currentOption == -3 ? status + " (alternate carpool " + carpool + ")" : status;
        }
    }

    public static class Parent {
        public String username, password, firstName, lastName, token;
        public final Set<Long> students = new LinkedHashSet<>();
        public boolean setReason = true, enterDismissal = true;
    }

    private String code, domain;
    private int hourLimit, minuteLimit;
    private final Map<Long, String> options = new HashMap<>();
    private final Map<Long, String[]> locations = new LinkedHashMap<>();
    private final Map<Long, Student> students = new LinkedHashMap<>();
    private final List<Parent> parents = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private HttpsServer server;

    /**
     * Loads the school from -Dschool.data and serves it on 127.0.0.1:443 with the key in
     * -Dschool.keystore (password -Djavax.net.ssl.trustStorePassword: one store serves both ends).
     */
    public static SchoolServer start() throws Exception {
        SchoolServer school = new SchoolServer();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("school.data")), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                school.load(line.split("\t"));
            }
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("school.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        school.server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        school.server.setHttpsConfigurator(new HttpsConfigurator(tls));
        school.server.createContext("/", school::handle);
        school.server.start();
        return school;
    }

    public void stop() {
        server.stop(0);
    }

    private void load(String[] f) {
        switch (f[0]) {
            case "school":
                code = f[1];
                domain = f[2];
                hourLimit = Integer.parseInt(f[3]);
                minuteLimit = Integer.parseInt(f[4]);
                break;
            case "option":
                options.put(Long.parseLong(f[1]), f[2]);
                break;
            case "location":
                locations.put(Long.parseLong(f[1]), f);
                break;
            case "student":
                Student student = new Student(f);
                students.put(student.id, student);
                break;
            case "parent":
                Parent parent = new Parent();
                parent.username = f[1];
                parent.password = f[2];
                parent.firstName = f[3];
                parent.lastName = f[4];
                for (String id : f[5].split(",")) {
                    parent.students.add(Long.parseLong(id));
                }
                parents.add(parent);
                break;
        }
    }

    public synchronized Parent parent(String username) {
        for (Parent parent : parents) {
            if (parent.username.equals(username)) {
                return parent;
            }
        }
        return null;
    }

    public synchronized Student student(long id) {
        return students.get(id);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String answer;
        synchronized (this) {
            try {
                answer = answer(exchange.getRequestURI().getPath().substring(1), form);
            } catch (NumberFormatException e) {
                answer = error(1, "Not a number: " + e.getMessage());
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String endpoint, Map<String, String> form) {
        String value = form.getOrDefault("uid", "");
        switch (endpoint) {
            case "parent_signin.php": {
                Parent parent = parent(value);
                if (parent == null || !parent.password.equals(form.get("pw")) || !code.equals(form.get("schoolcode"))) {
                    return error(3, "Wrong e-mail or password.");
                }
                return ok("\"token\":" + quote(newToken(parent)) + ",\"fname\":" + quote(parent.firstName)
                        + ",\"lname\":" + quote(parent.lastName));
            }
            case "parent_create_account.php": {
                if (!code.equals(form.get("schoolcode")) || !domain.equals(form.get("domain"))) {
                    return error(1, "This school code and domain belong to another school.");
                }
                String password = form.getOrDefault("pw1", "");
                if (password.isEmpty() || !password.equals(form.get("pw2"))) {
                    return error(1, "The passwords do not match.");
                }
                if (value.isEmpty() || parent(value) != null) {
                    return error(1, "An account with this e-mail already exists.");
                }
                Student student = findStudent(form);
                if (student == null) {
                    return error(1, "No student matches this reference and code.");
                }
                Parent parent = new Parent();
                parent.username = value;
                parent.password = password;
                parent.firstName = form.getOrDefault("fname", "");
                parent.lastName = form.getOrDefault("lname", "");
                parent.students.add(student.id);
                parents.add(parent);
                return ok("\"token\":" + quote(newToken(parent)));
            }
        }

        Parent parent = null;
        for (Parent each : parents) {
            if (each.token != null && each.token.equals(form.get("token"))) {
                parent = each;
            }
        }
        if (parent == null) {
            return error(11, "Your session is no longer valid.");
        }

        switch (endpoint) {
            case "parent_get_student_data.php":
                return studentData(parent);
            case "parent_change_password.php": {
                if (!parent.password.equals(form.get("pw"))) {
                    return error(1, "The current password is wrong.");
                }
                String password = form.getOrDefault("pw1", "");
                if (password.isEmpty() || !password.equals(form.get("pw2"))) {
                    return error(1, "The new passwords do not match.");
                }
                parent.password = password;
                return ok(null);
            }
            case "parent_change_account.php": {
                if (!parent.password.equals(form.get("pw"))) {
                    return error(1, "The current password is wrong.");
                }
                Parent owner = parent(value);
                if (value.isEmpty() || (owner != null && owner != parent)) {
                    return error(1, "An account with this e-mail already exists.");
                }
                parent.username = value;
                parent.firstName = form.getOrDefault("fname", "");
                parent.lastName = form.getOrDefault("lname", "");
                return ok(null);
            }
            case "parent_add_student.php": {
                Student student = findStudent(form);
                if (student == null) {
                    return error(1, "No student matches this reference and code.");
                }
                parent.students.add(student.id);
                return ok(null);
            }
            case "parent_remove_student.php":
                parent.students.removeAll(ids(form.getOrDefault("studentref1", "")));
                return ok(null);
            case "parent_set_explicit.php": {
                if (!parent.setReason) {
                    return error(1, "You are not allowed to set the dismissal method.");
                }
                long option = Long.parseLong(form.getOrDefault("explicitid", "0"));
                String carpool = form.getOrDefault("altcarpoolid", "");
                if (option == -3 && carpool.trim().isEmpty()) {
                    return error(1, "Enter the alternate carpool number.");
                }
                List<Long> ids = ids(form.getOrDefault("studentid", ""));
                for (long id : ids) {
                    if (!parent.students.contains(id) || !students.get(id).options.contains(option)) {
                        return error(1, "This dismissal method is not available for every selected student.");
                    }
                }
                for (long id : ids) {
                    students.get(id).currentOption = option;
                    students.get(id).carpool = option == -3 ? carpool : "";
                }
                return ok(null);
            }
            case "parent_dismiss_student.php": {
                if (!parent.enterDismissal) {
                    return error(1, "You are not allowed to dismiss students.");
                }
                String[] location = locations.get(Long.parseLong(form.getOrDefault("locationid", "0")));
                List<Long> ids = ids(form.getOrDefault("studentid", ""));
                if (location == null || ids.isEmpty() || !parent.students.containsAll(ids)) {
                    return error(1, "These students can't be dismissed at this location.");
                }
                for (long id : ids) {
                    students.get(id).dismissedAt = location[2];
                }
                return ok(null);
            }
            default:
                return error(1, "Unknown service " + endpoint);
        }
    }

    private String studentData(Parent parent) {
        StringBuilder json = new StringBuilder("\"setreason\":" + (parent.setReason ? 1 : 0)
                + ",\"enterdismissal\":" + (parent.enterDismissal ? 1 : 0)
                + ",\"hourlimit\":" + hourLimit + ",\"minutelimit\":" + minuteLimit + ",\"students\":{");
        String comma = "";
        for (long id : parent.students) {
            Student s = students.get(id);
            json.append(comma).append(quote(String.valueOf(id))).append(":{\"sid\":").append(quote(String.valueOf(id)))
                    .append(",\"fname\":").append(quote(s.firstName)).append(",\"lname\":").append(quote(s.lastName))
                    .append(",\"grade\":").append(quote(s.grade)).append(",\"class\":").append(quote(s.schoolClass))
                    .append(",\"currentoption\":").append(s.currentOption).append(",\"status\":").append(quote(s.status()))
                    .append(",\"studentoptions\":{");
            String optionComma = "";
            for (long option : s.options) {
                json.append(optionComma).append(quote(String.valueOf(option))).append(':').append(quote(options.get(option)));
                optionComma = ",";
            }
            json.append("}}");
            comma = ",";
        }
        json.append("},\"locations\":{");
        comma = "";
        for (String[] l : locations.values()) {
            json.append(comma).append(quote(l[1])).append(":{\"lid\":").append(quote(l[1])).append(",\"location\":").append(quote(l[2]))
                    .append(",\"nlat\":").append(quote(l[3])).append(",\"slat\":").append(quote(l[4]))
                    .append(",\"elon\":").append(quote(l[5])).append(",\"wlon\":").append(quote(l[6])).append('}');
            comma = ",";
        }
        return ok(json.append('}').toString());
    }

    private Student findStudent(Map<String, String> form) {
        for (Student student : students.values()) {
            if (student.reference.equals(form.get("studentref1")) && student.code.equals(form.get("studentref2"))) {
                return student;
            }
        }
        return null;
    }

    /** Ids as the app sends them, each followed by a comma: "25,33,". */
    private static List<Long> ids(String value) {
        List<Long> ids = new ArrayList<>();
        for (String id : value.split(",")) {
            if (!id.trim().isEmpty()) {
                ids.add(Long.parseLong(id.trim()));
            }
        }
        return ids;
    }

    /** A new token for the parent; the one it had before stops working. */
    private String newToken(Parent parent) {
        parent.token = Long.toHexString(random.nextLong());
        return parent.token;
    }

    private static String ok(String fields) {
        return "{\"isError\":0,\"errorMsg\":\"No Errors\"" + (fields == null ? "" : "," + fields) + "}";
    }

    private static String error(int code, String message) {
        return "{\"isError\":" + code + ",\"errorMsg\":" + quote(message) + "}";
    }

    private static String quote(String text) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                quoted.append('\\').append(c);
            } else if (c < 0x20) {
                quoted.append(String.format("\\u%04x", (int) c));
            } else {
                quoted.append(c);
            }
        }
        return quoted.append('"').toString();
    }
}

/*
 * Stand-in for the servers the app calls, which can't be had here: the setup and ticket service
 * (https://service.example/app/) and each company's time-clock server, all served by this one
 * HTTPS server, a company's at https://service.example/<company ID>/.
 * Companies and employees come from stubs/data.txt; bound devices and check-ins live in memory;
 * tickets are appended to stubs/tickets.txt. The hosts file stubs/hosts points the names at it.
 * Alone, as root (port 443): java stubs/TimeClockStub.java
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TimeClockStub {

    /** The key that the tests' and the start's JVMs trust (-Djavax.net.ssl.trustStore). */
    static final String KEY_STORE = "stubs/stub.p12";
    static final char[] PASSWORD = "changeit".toCharArray();

    // company ID -> host_url, site addresses, lunch start, lunch end
    static final Map<String, String[]> companies = new HashMap<>();
    // temporary ID -> company ID, name, surname
    static final Map<String, String[]> employees = new HashMap<>();
    // company ID + " " + device_id -> temporary ID
    static final Map<String, String> devices = new HashMap<>();
    static final Set<String> checkedIn = new HashSet<>();

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("The stand-in is serving https://service.example/");
    }

    public static void start() throws Exception {
        for (String line : Files.readAllLines(Paths.get("stubs/data.txt"))) {
            String[] f = line.trim().split("\\s+");
            if (f[0].equals("company")) companies.put(f[1], Arrays.copyOfRange(f, 2, f.length));
            if (f[0].equals("employee")) employees.put(f[1], Arrays.copyOfRange(f, 2, f.length));
        }
        if (!new File(KEY_STORE).exists()) {
            new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "stub", "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=service.example",
                    "-ext", "SAN=dns:service.example", "-storetype", "PKCS12",
                    "-keystore", KEY_STORE, "-storepass", new String(PASSWORD)).inheritIO().start().waitFor();
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(KEY_STORE)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", TimeClockStub::handle);
        server.start();
    }

    static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        // The path is /<company ID or "app">/<file>.
        String[] path = exchange.getRequestURI().getPath().split("/");
        String answer = path.length == 3
                ? answer(path[1], path[2], form, exchange.getRemoteAddress().getAddress().getHostAddress())
                : null;
        byte[] bytes = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String answer(String company, String file, Map<String, String> form, String client) throws IOException {
        switch (file) {
            case "getSetupData.php":
                String[] setup = companies.get(form.get("companyID"));
                return setup == null ? "{\"status\":-1}" : "{\"status\":1,\"host_url\":\"" + setup[0] + "\"}";
            case "troubleTicket.php":
                if (isEmpty(form.get("subject")) || isEmpty(form.get("body")) || isEmpty(form.get("email"))) return "-1";
                System.out.println("Trouble ticket: " + form);
                Files.writeString(Paths.get("stubs/tickets.txt"), form + "\n",
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                return "1";
            case "validateUser_ios.php":
                String[] employee = employees.get(form.get("temp_id"));
                if (employee == null || !employee[0].equals(company)) return "-1";
                devices.put(company + " " + form.get("device_id"), form.get("temp_id"));
                return "1";
        }
        String tempID = devices.get(company + " " + form.get("device_id"));
        if (tempID == null) return "-1";
        switch (file) {
            case "authenticateUser.php":
                String[] user = employees.get(tempID);
                return "[{\"nome\":\"" + user[1] + "\",\"cognome\":\"" + user[2] + "\"}]";
            case "checkSession.php":
                return checkedIn.contains(tempID) ? "1" : "0";
            case "clockIn.php":
                String[] site = companies.get(company);
                if (!Arrays.asList(site[1].split(",")).contains(client)) return "-3";
                String now = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"));
                if (site.length > 3 && site[2].compareTo(now) <= 0 && now.compareTo(site[3]) <= 0) {
                    return "{\"code\":-4,\"StartLunch\":\"" + site[2] + "\",\"EndLunch\":\"" + site[3] + "\"}";
                }
                if (checkedIn.remove(tempID)) return "CHECK OUT";
                checkedIn.add(tempID);
                return "CHECK IN";
        }
        return null;
    }

    static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}

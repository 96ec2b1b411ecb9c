/*
 * Stand-in for the app's dictionary server, which is not on this machine. A small working server on
 * the JDK's HTTP server: it keeps users, sessions, exercise items and profiles in memory and serves
 * the English-Indonesian entries of entries.tsv beside this file. Its paths are the URL templates
 * of res/values/strings.xml (values as path segments); it answers JSON with an operationCode
 * (0 success, 1000 unknown session, 2001 wrong credentials, 4004 not found).
 */
package dictionaryserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.codehaus.jackson.map.ObjectMapper;

public class DictionaryServer {
    private static final int DICTIONARY_ID = 1;
    private static final String DICTIONARY_NAME = "English-Indonesian";

    private final ObjectMapper mapper = new ObjectMapper();
    private final List<String[]> entries = new ArrayList<String[]>();
    private final Map<String, Map<String, String>> users = new HashMap<String, Map<String, String>>();
    private final Map<String, String> sessions = new HashMap<String, String>();
    private final Map<String, List<Map<String, Object>>> items = new HashMap<String, List<Map<String, Object>>>();
    private long nextItemId = 1;
    private HttpServer http;

    public DictionaryServer(File entriesFile) throws IOException {
        for (String line : Files.readAllLines(entriesFile.toPath(), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && line.trim().length() > 0) {
                entries.add(line.split("\t"));
            }
        }
    }

    /** Usage: DictionaryServer [host] [port]; defaults are the app's http_host and http_port. */
    public static void main(String[] args) throws IOException {
        String host = args.length > 0 ? args[0] : "localhost";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 18765;
        new DictionaryServer(new File("stubs/dictionaryserver/entries.tsv")).start(host, port);
        System.out.println("Dictionary server on http://" + host + ":" + port);
    }

    public synchronized DictionaryServer start(String host, int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(host, port), 0);
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            List<String> path = new ArrayList<String>(Arrays.asList(uri.getPath().substring(1).split("/")));
            byte[] body;
            synchronized (this) {
                Object answer = answer(path, exchange.getRequestBody());
                body = answer instanceof byte[] ? (byte[]) answer : mapper.writeValueAsBytes(answer);
            }
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        } catch (RuntimeException e) {
            exchange.sendResponseHeaders(400, -1);
        } finally {
            exchange.close();
        }
    }

    private Object answer(List<String> path, InputStream requestBody) throws IOException {
        String call = path.get(0);
        if ("register".equals(call)) {
            return register(path.get(5), path.get(6), path.get(7));
        } else if ("session".equals(call)) {
            return login(path.get(1), path.get(2));
        } else if ("recovery".equals(call)) {
            return recovery(path.get(1));
        }
        String user = sessions.get(path.get(1));
        if (user == null) {
            return code(1000, "Unknown session");
        }
        if ("ts".equals(call)) {
            return path.size() > 2 ? createItems(user, requestBody) : listItems(user);
        } else if ("statistics".equals(call)) {
            return statistics(user, requestBody);
        } else if ("word".equals(call) || "entry".equals(call)) {
            return lookup(path.get(2));
        } else if ("translations".equals(call)) {
            return translations(Long.parseLong(path.get(2)));
        } else if ("copyright".equals(call)) {
            return copyright(Long.parseLong(path.get(2)));
        } else if ("resource".equals(call)) {
            return resource(Long.parseLong(path.get(2)));
        } else if ("profile".equals(call)) {
            users.get(user).put("email", path.get(2));
            return code(0, null);
        }
        throw new IllegalArgumentException(call);
    }

    private Map<String, Object> code(int operationCode, String message) {
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("operationCode", operationCode);
        if (message != null) {
            answer.put("message", message);
        }
        return answer;
    }

    private Map<String, Object> register(String name, String password, String email) {
        Map<String, String> user = new HashMap<String, String>();
        user.put("password", password);
        user.put("email", "-".equals(email) ? "" : email);
        users.put(name, user);
        items.put(name, new ArrayList<Map<String, Object>>());
        return code(0, null);
    }

    private Map<String, Object> login(String name, String password) {
        Map<String, String> user = users.get(name);
        if (user == null || !user.get("password").equals(password)) {
            return code(2001, "Wrong user ID or password");
        }
        String sessionId = UUID.randomUUID().toString();
        sessions.put(sessionId, name);
        Map<String, Object> answer = code(0, null);
        answer.put("sessionId", sessionId);
        answer.put("email", user.get("email"));
        return answer;
    }

    private Map<String, Object> recovery(String email) {
        for (Map<String, String> user : users.values()) {
            if (email.equalsIgnoreCase(user.get("email"))) {
                return code(0, "success");
            }
        }
        return code(4004, "No account has this email");
    }

    private Map<String, Object> listItems(String user) {
        Map<String, Object> answer = code(0, null);
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> item : items.get(user)) {
            Map<String, Object> ts = new LinkedHashMap<String, Object>();
            ts.put("id", item.get("id"));
            ts.put("type", String.valueOf(item.get("type")));
            ts.put("translationId", item.get("translationId"));
            ts.put("timestamp", item.get("timestamp"));
            Map<String, Object> status = new LinkedHashMap<String, Object>();
            status.put("status", item.get("status"));
            status.put("viewCount", item.get("viewCount"));
            status.put("cValue", item.get("cValue"));
            ts.put("status", status);
            list.add(ts);
        }
        answer.put("ts", list);
        return answer;
    }

    /** Creates the passive (direct), active (backward) and spelling items of each translation. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> createItems(String user, InputStream requestBody) throws IOException {
        Map<String, Object> request = mapper.readValue(requestBody, Map.class);
        List<Map<String, Object>> created = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> info : (List<Map<String, Object>>) request.get("exerciseReqInfo")) {
            long translationId = ((Number) info.get("translation")).longValue();
            long timestamp = ((Number) info.get("timestamp")).longValue();
            Map<String, Object> ids = new LinkedHashMap<String, Object>();
            ids.put("translationId", translationId);
            String[] names = { "direct", "backward", "fillinblank" };
            for (int type = 0; type < names.length; type++) {
                Map<String, Object> item = findItem(user, translationId, type);
                if (item == null) {
                    item = new HashMap<String, Object>();
                    item.put("id", nextItemId++);
                    item.put("type", type);
                    item.put("translationId", translationId);
                    item.put("timestamp", timestamp);
                    item.put("status", 0);
                    item.put("viewCount", 0);
                    item.put("cValue", 0);
                    items.get(user).add(item);
                }
                ids.put(names[type], item.get("id"));
            }
            created.add(ids);
        }
        Map<String, Object> answer = code(0, null);
        answer.put("created", created);
        return answer;
    }

    private Map<String, Object> findItem(String user, long translationId, int type) {
        for (Map<String, Object> item : items.get(user)) {
            if (((Number) item.get("translationId")).longValue() == translationId && item.get("type").equals(type)) {
                return item;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> statistics(String user, InputStream requestBody) throws IOException {
        Map<String, Object> request = mapper.readValue(requestBody, Map.class);
        for (Map<String, Object> stat : (List<Map<String, Object>>) request.get("items")) {
            for (Map<String, Object> item : items.get(user)) {
                if (((Number) item.get("id")).longValue() == ((Number) stat.get("ts")).longValue()) {
                    item.put("status", stat.get("status"));
                    item.put("cValue", stat.get("tc"));
                    item.put("viewCount", stat.get("viewcnt"));
                }
            }
        }
        return code(0, null);
    }

    private Map<String, Object> detail(String[] e) {
        Map<String, Object> detail = new LinkedHashMap<String, Object>();
        long translationId = Long.parseLong(e[0]);
        detail.put("id", translationId);
        detail.put("translationId", translationId);
        detail.put("lexemeId", translationId);
        detail.put("dictionaryId", DICTIONARY_ID);
        detail.put("baseform", e[1]);
        detail.put("partfspeech", e[2]);
        detail.put("translation", e[3]);
        detail.put("definition", e[4]);
        detail.put("translationdefinition", e[5]);
        detail.put("example", Arrays.asList(e[6]));
        detail.put("translationexample", e[7]);
        detail.put("inflection", e[8]);
        detail.put("translationmeaning", e[9]);
        return detail;
    }

    private List<Map<String, Object>> dictionaryInfo() {
        Map<String, Object> info = new LinkedHashMap<String, Object>();
        info.put("id", DICTIONARY_ID);
        info.put("name", DICTIONARY_NAME);
        return Arrays.asList(info);
    }

    /**
     * The entries of a word, matched on the base form or an inflection ("-" marks an entry that has
     * none); none for an unknown word.
     */
    private Map<String, Object> lookup(String word) {
        List<Map<String, Object>> details = new ArrayList<Map<String, Object>>();
        for (String[] e : entries) {
            if (e[1].equalsIgnoreCase(word) || (!"-".equals(e[8]) && e[8].equalsIgnoreCase(word))) {
                details.add(detail(e));
            }
        }
        Map<String, Object> link = new LinkedHashMap<String, Object>();
        link.put("worddetails", details);
        Map<String, Object> dictionary = new LinkedHashMap<String, Object>();
        dictionary.put("id", DICTIONARY_ID);
        dictionary.put("dictionaryInfo", dictionaryInfo());
        dictionary.put("textItemWordInfo", Arrays.asList(link));
        Map<String, Object> answer = code(0, null);
        answer.put("lookupDictionary", dictionary);
        return answer;
    }

    private Map<String, Object> translations(long translationId) {
        for (String[] e : entries) {
            if (Long.parseLong(e[0]) == translationId) {
                Map<String, Object> answer = code(0, null);
                answer.put("dictionaryInfo", dictionaryInfo());
                answer.put("worddetails", Arrays.asList(detail(e)));
                return answer;
            }
        }
        return code(4004, "Unknown translation");
    }

    private Map<String, Object> copyright(long dictionaryId) {
        if (dictionaryId != DICTIONARY_ID) {
            return code(4004, "Unknown dictionary");
        }
        Map<String, Object> answer = code(0, null);
        answer.put("copyright", DICTIONARY_NAME + " dictionary, " + entries.size() + " entries");
        return answer;
    }

    /** A resource is the text of the entry with that translation id. */
    private Object resource(long translationId) {
        for (String[] e : entries) {
            if (Long.parseLong(e[0]) == translationId) {
                return (e[1] + " (" + e[2] + "): " + e[3]).getBytes(StandardCharsets.UTF_8);
            }
        }
        throw new IllegalArgumentException("No resource " + translationId);
    }
}

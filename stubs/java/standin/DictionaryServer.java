// Stand-in for the online dictionary server the app's floating dictionary queries
// (GET <dictUrl><word>, answer = AES-encrypted definition HTML, hex encoded). Local test use only.
package standin;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Looks words up in stubs/data/dictionary/words.json (folder overridable with system property
 * {@code standin.data}); "{base}" in a definition is replaced by {@link #dictUrl()}. The cipher
 * settings come from the app's strings.xml (system property {@code standin.strings} overrides
 * the default path src/main/res/values/strings.xml).
 */
public class DictionaryServer {

    private final HttpServer server;
    private final Map<String, String> definitions = new HashMap<String, String>();
    private final String cipherType;
    private final byte[] key;
    private final byte[] iv;

    private DictionaryServer(HttpServer server, String cipherType, byte[] key, byte[] iv) {
        this.server = server;
        this.cipherType = cipherType;
        this.key = key;
        this.iv = iv;
    }

    public static DictionaryServer start() throws IOException {
        Map<String, String> strings = readStrings(
                new File(System.getProperty("standin.strings", "src/main/res/values/strings.xml")));
        String type = strings.get("type_cipher");
        String key = strings.get("key");
        String iv = strings.get("iv");
        if (type == null || key == null || iv == null) {
            throw new IOException("strings.xml lacks type_cipher, key or iv");
        }
        File wordsFile = new File(new File(System.getProperty("standin.data", "stubs/data"), "dictionary"),
                "words.json");
        Map<String, String> words;
        try (Reader r = Files.newBufferedReader(wordsFile.toPath(), StandardCharsets.UTF_8)) {
            words = new Gson().fromJson(r, new TypeToken<Map<String, String>>() {
            }.getType());
        }
        if (words == null) {
            throw new IOException("words.json is empty");
        }

        // Binds only the loopback address on a port the system picks, so the URL the app must use
        // is known only after start, through dictUrl.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final DictionaryServer s = new DictionaryServer(http, type, to16(key), to16(iv));
        try {
            s.encrypt("check"); // fail early on a bad cipher configuration
        } catch (Exception e) {
            throw new IOException("cipher configuration not usable: " + e, e);
        }
        for (Map.Entry<String, String> e : words.entrySet()) {
            // Each word becomes a lower-cased key, and handle lower-cases the request word too, so
            // lookups ignore case; {base} in a definition becomes this server's own URL.
            s.definitions.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue().replace("{base}", s.dictUrl()));
        }
        http.createContext("/dict/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                s.handle(ex);
            }
        });
        http.start();
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    public String dictUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/dict/";
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (!"GET".equalsIgnoreCase(ex.getRequestMethod())) {
                ex.getResponseHeaders().set("Allow", "GET");
                send(ex, 405, "use GET");
                return;
            }
            String raw = ex.getRequestURI().getRawPath().substring("/dict/".length());
            String word;
            try {
                word = URLDecoder.decode(raw, "UTF-8").trim().toLowerCase(Locale.ROOT);
            } catch (IllegalArgumentException e) {
                send(ex, 400, "bad word encoding");
                return;
            }
            if (word.isEmpty()) {
                send(ex, 400, "empty word");
                return;
            }
            String html = definitions.get(word);
            if (html == null) {
                send(ex, 404, "word not found");
                return;
            }
            String answer;
            try {
                answer = encrypt(html);
            } catch (Exception e) {
                send(ex, 500, "encryption failed");
                return;
            }
            send(ex, 200, answer);
        } finally {
            ex.close();
        }
    }

    /** Encrypts like the app decrypts: cipher from type_cipher, 16-byte key and iv; lower-case hex. */
    String encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance(cipherType);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] out = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder(out.length * 2);
        for (byte b : out) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    /** UTF-8 bytes of s copied into a 16-byte array, cut or zero-padded. */
    private static byte[] to16(String s) {
        byte[] out = new byte[16];
        byte[] in = s.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(in, 0, out, 0, Math.min(in.length, out.length));
        return out;
    }

    /** Reads every &lt;string name="..."&gt; of an Android values file. */
    private static Map<String, String> readStrings(File file) throws IOException {
        Map<String, String> result = new HashMap<String, String>();
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
            NodeList list = doc.getElementsByTagName("string");
            for (int i = 0; i < list.getLength(); i++) {
                Element e = (Element) list.item(i);
                result.put(e.getAttribute("name"), resourceValue(e.getTextContent()));
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("cannot parse " + file + ": " + e, e);
        }
        return result;
    }

    /** Applies Android's string resource rules: quotes keep spaces, backslash escapes. */
    private static String resourceValue(String text) {
        String raw = text.trim();
        StringBuilder sb = new StringBuilder();
        boolean quoted = false;
        boolean lastSpace = false;
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == '\\' && i + 1 < raw.length()) {
                char n = raw.charAt(++i);
                if (n == 'n') {
                    sb.append('\n');
                } else if (n == 't') {
                    sb.append('\t');
                } else if (n == 'u' && i + 4 < raw.length()) {
                    sb.append((char) Integer.parseInt(raw.substring(i + 1, i + 5), 16));
                    i += 4;
                } else {
                    sb.append(n);
                }
                lastSpace = false;
            } else if (c == '"') {
                quoted = !quoted;
            } else if (!quoted && Character.isWhitespace(c)) {
                if (!lastSpace) {
                    sb.append(' ');
                }
                lastSpace = true;
            } else {
                sb.append(c);
                lastSpace = false;
            }
        }
        return sb.toString();
    }

    private static void send(HttpExchange ex, int code, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }
}

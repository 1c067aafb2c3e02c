/*
 * Stand-in for the app's remote services: the content host (brochure listing, brochures and their
 * files), the dealer and common web services (dealers, dealer search, range models, postcode
 * lookup, the encryption key and the two encrypted request forms) and the accessories e-mail
 * service. One JDK HTTP server answers all of them from the data files in the data folder beside
 * this class, read from the file system relative to the project root.
 */
package uk.co.evrirel.vision.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class VisionServer {

    /** Data folder, relative to the project root (the working directory of tests and main). */
    public static final File DATA = new File("stubs/server/uk/co/evrirel/vision/server/data");

    private static final String BROCHURES = "/content/AudiVision/brochures/";
    private static final String POSTFIX = "/jcr:content.list.json";
    private static final String FILES = "/content/dam/vision/";
    private static final String DEALERS = "/audi-dealercentre-service/dealerservice/";
    private static final String COMMON = "/commonws/services/";

    private static final Pattern PNG_SIZE = Pattern.compile("_(\\d+)x(\\d+)\\.png$");
    private static final ObjectMapper JSON = new ObjectMapper();

    /** One key pair for ssid 4, the only one the app asks for. */
    private static final RSAPublicKey PUBLIC_KEY;
    private static final RSAPrivateKey PRIVATE_KEY;

    static {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            KeyPair pair = generator.generateKeyPair();
            PUBLIC_KEY = (RSAPublicKey) pair.getPublic();
            PRIVATE_KEY = (RSAPrivateKey) pair.getPrivate();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final List<Received> RECEIVED = new ArrayList<>();

    private static HttpServer server;

    private static volatile boolean failing;

    /** A form or e-mail request as the server received it. */
    public static final class Received {
        /** "testdrive", "brochure" or "wishlist". */
        public final String kind;
        /** The decrypted form fields (forms), or only "email" (wishlist). */
        public final Map<String, String> fields;
        /** The body as sent: the form body, or the wishlist JSON. */
        public final String body;
        /** The status answered: 200, or 400 when a required field was missing. */
        public final int status;

        Received(String kind, Map<String, String> fields, String body, int status) {
            this.kind = kind;
            this.fields = fields;
            this.body = body;
            this.status = status;
        }
    }

    private VisionServer() {
    }

    public static synchronized void start(int port) throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", VisionServer::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "vision-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** While failing, every request is answered with the services' error document. */
    public static void setFailing(boolean fail) {
        failing = fail;
    }

    /** The form and e-mail requests received so far, oldest first. */
    public static List<Received> received() {
        synchronized (RECEIVED) {
            return new ArrayList<>(RECEIVED);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        start(port);
        System.out.println("Vision stand-in server on http://127.0.0.1:" + port + " (data " + DATA.getAbsolutePath() + ")");
    }

    private static void handle(HttpExchange ex) throws IOException {
        // The app's URLs carry doubled slashes; URI would read "//content/..." as a host, so the
        // path is taken from the raw text.
        String raw = ex.getRequestURI().toString().replaceAll("[?#].*", "");
        String path = URLDecoder.decode(raw.replace("+", "%2B"), "UTF-8").replaceAll("/+", "/");
        String query = ex.getRequestURI().getRawQuery();
        try {
            if (failing) {
                json(ex, 200, "{\"error\":\"service unavailable\"}");
            } else if (path.equals(BROCHURES + POSTFIX.substring(1))) {
                json(ex, 200, listing().toString());
            } else if (path.startsWith(BROCHURES) && path.endsWith(POSTFIX)) {
                File file = new File(DATA, "brochures/" + path.substring(BROCHURES.length(), path.length() - POSTFIX.length()) + ".json");
                if (file.isFile()) {
                    json(ex, 200, read(file).replace("{host}", ex.getRequestHeaders().getFirst("Host")));
                } else {
                    json(ex, 404, "{\"error\":\"no such brochure\"}");
                }
            } else if (path.startsWith(FILES)) {
                file(ex, path.substring(FILES.length()));
            } else if (path.equals(DEALERS + "centres/all/")) {
                json(ex, 200, read(new File(DATA, "dealers.json")));
            } else if (path.equals(DEALERS + "gettopxdealersbylocation") || path.equals(DEALERS + "gettopxdealersbyll")) {
                json(ex, 200, searchDealers(params(query)).toString());
            } else if (path.startsWith(COMMON + "address/postcodeLookup/")) {
                addresses(ex, path.substring(path.lastIndexOf('/') + 1));
            } else if (path.equals(COMMON + "audiref/rangemodels")) {
                json(ex, 200, read(new File(DATA, "rangemodels.json")));
            } else if (path.equals(COMMON + "encryption/4")) {
                json(ex, 200, "{\"e\":\"" + PUBLIC_KEY.getPublicExponent().toString(16) + "\",\"n\":\""
                        + PUBLIC_KEY.getModulus().toString(16) + "\",\"maxdigits\":\"131\"}");
            } else if (path.equals(COMMON + "requests/v2/requesttestdrive")) {
                form(ex, "testdrive", "dealerCode");
            } else if (path.equals(COMMON + "requests/v2/requestbrochure")) {
                form(ex, "brochure", "houseNoName", "street", "city", "postcode");
            } else if (path.equals("/")) {
                wishlist(ex, params(query).get("email"));
            } else {
                json(ex, 404, "{\"error\":\"not found\"}");
            }
        } catch (Exception e) {
            e.printStackTrace();
            json(ex, 500, "{\"error\":\"server error\"}");
        }
    }

    /**
     * Builds the listing from the brochure files, stored as brochures/year/season/name.json, and
     * the trigger sets from the dataset files named triggers*.xml.
     */
    private static ObjectNode listing() throws IOException {
        ObjectNode listing = JSON.createObjectNode();
        ObjectNode years = listing.putObject("years");
        for (File year : sorted(new File(DATA, "brochures"))) {
            ObjectNode seasons = years.putObject(year.getName()).putObject("seasons");
            for (File season : sorted(year)) {
                ArrayNode brochures = seasons.putObject(season.getName()).putArray("brochures");
                for (File file : sorted(season)) {
                    JsonNode brochure = JSON.readTree(file);
                    ObjectNode summary = brochures.addObject();
                    for (String key : Arrays.asList("title", "name", "coverMarkerName", "isAdvertisement", "isAccessory")) {
                        summary.put(key, brochure.get(key));
                    }
                }
            }
        }
        ArrayNode triggerSets = listing.putArray("triggerSets");
        for (File file : sorted(new File(DATA, "files"))) {
            String name = file.getName();
            if (name.startsWith("triggers") && name.endsWith(".xml")) {
                Matcher targets = Pattern.compile("<ImageTarget ").matcher(read(file));
                int size = 0;
                while (targets.find()) {
                    size++;
                }
                ObjectNode set = triggerSets.addObject();
                set.put("ARxml", FILES + name);
                set.put("ARdat", FILES + name.replace(".xml", ".dat"));
                set.put("size", size);
            }
        }
        return listing;
    }

    /**
     * Serves a stored file (the dataset .xml files); a .dat for any stored dataset .xml (the
     * tracker stand-in reads only the .xml); a plain PNG for any .png name, in a colour taken from
     * the name and 160x120 unless the name ends in _WxH.png; a few bytes for any .mp4 name (the
     * media player stand-in is told what it holds).
     */
    private static void file(HttpExchange ex, String name) throws IOException {
        File file = new File(DATA, "files/" + name);
        File dataset = new File(DATA, "files/" + name.replaceAll("\\.dat$", ".xml"));
        if (file.isFile()) {
            send(ex, 200, "text/xml", Files.readAllBytes(file.toPath()));
        } else if (name.endsWith(".dat") && dataset.isFile()) {
            send(ex, 200, "application/octet-stream", ("stand-in dataset " + dataset.getName()).getBytes(StandardCharsets.UTF_8));
        } else if (name.endsWith(".png")) {
            Matcher size = PNG_SIZE.matcher(name);
            boolean sized = size.find();
            send(ex, 200, "image/png", png(sized ? Integer.parseInt(size.group(1)) : 160,
                    sized ? Integer.parseInt(size.group(2)) : 120, name.hashCode() & 0xffffff));
        } else if (name.endsWith(".mp4")) {
            send(ex, 200, "video/mp4", ("stand-in video " + name).getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Finds where the place is (a stored postcode or its outward part, else a dealer's town or
     * postcode, else a stored postcode's town) or takes ll=lat,lng, and lists the dealers nearest
     * to it first, at most limit of them. An unknown place gives an empty list.
     */
    private static ObjectNode searchDealers(Map<String, String> params) throws IOException {
        ObjectNode result = JSON.createObjectNode();
        ArrayNode found = result.putArray("dealers");
        JsonNode dealers = JSON.readTree(new File(DATA, "dealers.json"));
        double[] from = null;
        if (params.containsKey("ll")) {
            String[] ll = params.get("ll").split(",");
            from = new double[] {Double.parseDouble(ll[0]), Double.parseDouble(ll[1])};
        } else {
            String place = params.get("place").trim();
            Iterator<Map.Entry<String, JsonNode>> postcodes = JSON.readTree(new File(DATA, "postcodes.json")).getFields();
            List<Map.Entry<String, JsonNode>> towns = new ArrayList<>();
            while (from == null && postcodes.hasNext()) {
                Map.Entry<String, JsonNode> postcode = postcodes.next();
                towns.add(postcode);
                if (postcodeMatches(postcode.getKey(), place)) {
                    from = new double[] {postcode.getValue().get("lat").asDouble(), postcode.getValue().get("lng").asDouble()};
                }
            }
            for (Iterator<JsonNode> it = dealers.getElements(); from == null && it.hasNext(); ) {
                JsonNode location = it.next().get("centre").get("centreLocations").get(0);
                JsonNode address = location.get("address");
                if (address.get("town").asText().equalsIgnoreCase(place) || postcodeMatches(address.get("postCode").asText(), place)) {
                    from = new double[] {location.get("latitude").asDouble(), location.get("longitude").asDouble()};
                }
            }
            for (int i = 0; from == null && i < towns.size(); i++) {
                JsonNode postcode = towns.get(i).getValue();
                if (postcode.get("town").asText().equalsIgnoreCase(place)) {
                    from = new double[] {postcode.get("lat").asDouble(), postcode.get("lng").asDouble()};
                }
            }
        }
        if (from == null) {
            return result;
        }
        List<ObjectNode> nearest = new ArrayList<>();
        for (JsonNode dealer : dealers) {
            JsonNode centre = dealer.get("centre");
            JsonNode location = centre.get("centreLocations").get(0);
            ObjectNode item = JSON.createObjectNode();
            item.put("dealerCode", centre.get("externalID").asText());
            item.put("name", dealer.get("dealerName").asText());
            item.put("type", centre.get("type").asText());
            ObjectNode at = item.putObject("location");
            at.put("latitude", location.get("latitude").asDouble());
            at.put("longitude", location.get("longitude").asDouble());
            item.put("distance", Math.round(miles(from, location.get("latitude").asDouble(), location.get("longitude").asDouble()) * 10) / 10d);
            nearest.add(item);
        }
        Collections.sort(nearest, Comparator.comparingDouble(item -> item.get("distance").asDouble()));
        int limit = params.containsKey("limit") ? Integer.parseInt(params.get("limit")) : 4;
        for (ObjectNode item : nearest.subList(0, Math.min(limit, nearest.size()))) {
            found.add(item);
        }
        return result;
    }

    private static boolean postcodeMatches(String postcode, String place) {
        String wanted = place.replace(" ", "").toUpperCase();
        return postcode.replace(" ", "").equals(wanted) || postcode.split(" ")[0].equals(wanted);
    }

    private static double miles(double[] from, double lat, double lng) {
        double dLat = Math.toRadians(lat - from[0]);
        double dLng = Math.toRadians(lng - from[1]);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(from[0])) * Math.cos(Math.toRadians(lat)) * Math.pow(Math.sin(dLng / 2), 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The stored addresses of a postcode (any spacing or case), or 404 when it is unknown. */
    private static void addresses(HttpExchange ex, String postcode) throws IOException {
        Iterator<Map.Entry<String, JsonNode>> postcodes = JSON.readTree(new File(DATA, "postcodes.json")).getFields();
        while (postcodes.hasNext()) {
            Map.Entry<String, JsonNode> entry = postcodes.next();
            if (entry.getKey().replace(" ", "").equals(postcode.replace(" ", "").toUpperCase())) {
                JsonNode area = entry.getValue();
                ArrayNode list = JSON.createArrayNode();
                for (JsonNode stored : area.get("addresses")) {
                    // Each stored address is [premise, house or flat number, street].
                    String premise = stored.get(0).asText();
                    String number = stored.get(1).asText();
                    String street = stored.get(2).asText();
                    ObjectNode address = list.addObject();
                    address.put("simpleAddress", (premise.isEmpty() ? "" : premise + ", ") + (number.isEmpty() ? "" : number + " ")
                            + street + ", " + area.get("town").asText() + ", " + entry.getKey());
                    address.put("premise", premise);
                    address.put("houseFlatNumber", number);
                    address.put("street", street);
                    address.put("town", area.get("town").asText());
                    address.put("district", area.get("district").asText());
                    address.put("county", area.get("county").asText());
                    address.put("postCode", entry.getKey());
                    address.put("postcodeArea", entry.getKey().split(" ")[0]);
                    address.put("country", "United Kingdom");
                }
                json(ex, 200, list.toString());
                return;
            }
        }
        json(ex, 404, "{\"error\":\"postcode not found\"}");
    }

    /**
     * Decrypts a form sent as ssid=4&encryptedJSONString=... (see JCryptionUtil: the reversed text
     * in 128-byte blocks, raw RSA, hex, last block first), checks the fields every request needs
     * plus the given ones, and records it.
     */
    private static void form(HttpExchange ex, String kind, String... required) throws IOException {
        String body = new String(readAll(ex), StandardCharsets.UTF_8);
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.contains("=")) {
                form.put(URLDecoder.decode(pair.substring(0, pair.indexOf('=')), "UTF-8"),
                        URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
            }
        }
        if (!"4".equals(form.get("ssid")) || form.get("encryptedJSONString") == null) {
            record(new Received(kind, Collections.<String, String>emptyMap(), body, 400));
            json(ex, 400, "{\"status\":\"ERROR\",\"error\":\"not encrypted with key 4\"}");
            return;
        }
        List<String> blocks = new ArrayList<>(Arrays.asList(form.get("encryptedJSONString").trim().split(" +")));
        Collections.reverse(blocks);
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        for (String block : blocks) {
            byte[] m = new BigInteger(block, 16).modPow(PRIVATE_KEY.getPrivateExponent(), PRIVATE_KEY.getModulus()).toByteArray();
            byte[] padded = new byte[128];
            int length = Math.min(m.length, 128);
            System.arraycopy(m, m.length - length, padded, 128 - length, length);
            plain.write(padded);
        }
        String text = new String(plain.toByteArray(), StandardCharsets.UTF_8).replaceAll(" +$", "");
        Map<String, String> fields = new TreeMap<>();
        Iterator<Map.Entry<String, JsonNode>> it = JSON.readTree(new StringBuilder(text).reverse().toString()).getFields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> field = it.next();
            fields.put(field.getKey(), field.getValue().asText());
        }
        List<String> missing = new ArrayList<>();
        List<String> needed = new ArrayList<>(Arrays.asList("title", "forename", "surname", "email", "modelCode", "campaignCode"));
        needed.addAll(Arrays.asList(required));
        for (String key : needed) {
            if (fields.get(key) == null || fields.get(key).trim().isEmpty()) {
                missing.add(key);
            }
        }
        if (isEmpty(fields.get("mobilePhoneNo")) && isEmpty(fields.get("homePhoneNo"))) {
            missing.add("mobilePhoneNo");
        }
        record(new Received(kind, fields, body, missing.isEmpty() ? 200 : 400));
        if (missing.isEmpty()) {
            json(ex, 200, "{\"status\":\"OK\"}");
        } else {
            json(ex, 400, "{\"status\":\"ERROR\",\"missing\":" + JSON.writeValueAsString(missing) + "}");
        }
    }

    /** Records the e-mail address and the wishlist JSON it is sent; an address is required. */
    private static void wishlist(HttpExchange ex, String email) throws IOException {
        String body = new String(readAll(ex), StandardCharsets.UTF_8);
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("email", email);
        int status = isEmpty(email) ? 400 : 200;
        record(new Received("wishlist", fields, body, status));
        json(ex, status, status == 200 ? "{\"status\":\"OK\"}" : "{\"status\":\"ERROR\",\"missing\":[\"email\"]}");
    }

    private static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static void record(Received received) {
        synchronized (RECEIVED) {
            RECEIVED.add(received);
        }
    }

    /** Query pairs, form-decoded. */
    private static Map<String, String> params(String query) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return params;
    }

    /** A solid-colour RGB PNG. */
    private static byte[] png(int width, int height, int rgb) throws IOException {
        byte[] raw = new byte[(width * 3 + 1) * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * (width * 3 + 1) + 1 + x * 3;
                raw[i] = (byte) (rgb >> 16);
                raw[i + 1] = (byte) (rgb >> 8);
                raw[i + 2] = (byte) rgb;
            }
        }
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(pixels)) {
            deflater.write(raw);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put((byte) 8).put((byte) 2).array());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(name);
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    private static List<File> sorted(File dir) {
        File[] files = dir.listFiles();
        List<File> list = files == null ? new ArrayList<File>() : new ArrayList<>(Arrays.asList(files));
        Collections.sort(list);
        return list;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static byte[] readAll(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = ex.getRequestBody().read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void json(HttpExchange ex, int status, String body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}

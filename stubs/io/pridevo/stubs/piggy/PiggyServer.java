// Stand-in for the Piggy loyalty API (api.piggy.nl: OAuth client-credentials token and the API v3
// contact, contact-verification and contact-identifier endpoints that PiggyRepository calls).
// Plain HTTP on 127.0.0.1; the app reaches it through the system property piggy.server. Login
// codes go to an outbox (outbox(), GET /outbox, stdout) instead of an email.
package io.pridevo.stubs.piggy;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

public class PiggyServer {

    private static final String API = "/api/v3/oauth/clients";
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    private static final class Contact {
        final String uuid = UUID.randomUUID().toString();
        final String email;
        final int creditBalance;
        final int prepaidBalanceInCents;

        Contact(String email, int creditBalance, int prepaidBalanceInCents) {
            this.email = email;
            this.creditBalance = creditBalance;
            this.prepaidBalanceInCents = prepaidBalanceInCents;
        }
    }

    /** Thrown by a handler to answer with a Piggy error body. */
    private static final class PiggyError extends Exception {
        final int statusCode;
        final int code;

        PiggyError(int statusCode, int code, String message) {
            super(message);
            this.statusCode = statusCode;
            this.code = code;
        }
    }

    private final String mClientId;
    private final String mClientSecret;
    private final long mTokenLifetimeSeconds;
    private final SecureRandom mRandom = new SecureRandom();

    private final Map<String, Long> mTokenExpiries = new HashMap<>();
    private final Map<String, Contact> mContactsByEmail = new HashMap<>();
    private final Map<String, String> mLoginCodesByEmail = new HashMap<>();
    // identifier value -> {name, contact email}
    private final Map<String, String[]> mIdentifiers = new HashMap<>();
    private final List<String> mOutbox = new ArrayList<>();
    private final List<String> mRequests = new ArrayList<>();

    private HttpServer mServer;

    public PiggyServer(String clientId, String clientSecret, long tokenLifetimeSeconds) {
        mClientId = clientId;
        mClientSecret = clientSecret;
        mTokenLifetimeSeconds = tokenLifetimeSeconds;
    }

    /** Adds a contact with its balances, as the loyalty program's data holds them. */
    public synchronized void addContact(String email, int creditBalance, int prepaidBalanceInCents) {
        mContactsByEmail.put(email, new Contact(email, creditBalance, prepaidBalanceInCents));
    }

    /** Lines "email code" of every login code sent, oldest first. */
    public synchronized List<String> outbox() {
        return new ArrayList<>(mOutbox);
    }

    /** The last login code sent to the email, or null. */
    public synchronized String lastLoginCode(String email) {
        for (int i = mOutbox.size() - 1; i >= 0; i--) {
            String[] parts = mOutbox.get(i).split(" ");
            if (parts[0].equals(email)) return parts[1];
        }
        return null;
    }

    /** Lines "METHOD path" of every request received, oldest first. */
    public synchronized List<String> requests() {
        return new ArrayList<>(mRequests);
    }

    /** Ends every token issued so far, as their lifetime running out would. */
    public synchronized void expireTokens() {
        mTokenExpiries.clear();
    }

    public void start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        String body;
        synchronized (this) {
            String path = exchange.getRequestURI().getPath();
            mRequests.add(exchange.getRequestMethod() + " " + path);
            try {
                Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
                JSONObject json = "POST".equals(exchange.getRequestMethod())
                        ? new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                        : new JSONObject();
                status = 200;
                if (path.equals("/oauth/token")) {
                    body = token(json);
                } else if (path.equals("/outbox")) {
                    body = String.join("\n", mOutbox);
                } else {
                    checkToken(exchange.getRequestHeaders().getFirst("Authorization"));
                    if (path.equals(API + "/contacts/find-or-create")) {
                        body = findOrCreateContact(query.get("email"));
                    } else if (path.equals(API + "/contact-verification/send")) {
                        body = sendLoginCode(json.optString("email"));
                    } else if (path.equals(API + "/contact-verification/verify")) {
                        body = verifyLoginCode(json.optString("email"), json.optString("code"));
                    } else if (path.equals(API + "/contact-identifiers/find")) {
                        body = findIdentifier(query.get("contact_identifier_value"));
                    } else if (path.equals(API + "/contact-identifiers")) {
                        body = createIdentifier(json);
                        status = 201;
                    } else {
                        throw new PiggyError(404, 404, "Not found.");
                    }
                }
            } catch (PiggyError e) {
                status = e.statusCode;
                body = "{\"status_code\": " + e.statusCode + ", \"code\": " + e.code
                        + ", \"message\": " + JSONObject.quote(e.getMessage()) + "}";
            } catch (JSONException e) {
                status = 400;
                body = "{\"status_code\": 400, \"code\": 1000, \"message\": \"Malformed JSON.\"}";
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // No kept-alive connections, so a client never holds one to a stopped server.
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String token(JSONObject request) throws PiggyError {
        if (!"client_credentials".equals(request.optString("grant_type"))
                || !mClientId.equals(request.optString("client_id"))
                || !mClientSecret.equals(request.optString("client_secret"))) {
            throw new PiggyError(401, 55032, "App not found.");
        }
        String token = UUID.randomUUID().toString();
        mTokenExpiries.put(token, System.currentTimeMillis() + mTokenLifetimeSeconds * 1000);
        return "{\"token_type\": \"Bearer\", \"expires_in\": " + mTokenLifetimeSeconds
                + ", \"access_token\": \"" + token + "\"}";
    }

    private void checkToken(String authorization) throws PiggyError {
        String token = authorization != null && authorization.startsWith("Bearer ")
                ? authorization.substring("Bearer ".length()) : "";
        Long expiry = mTokenExpiries.get(token);
        if (expiry == null || expiry <= System.currentTimeMillis()) {
            throw new PiggyError(401, 1001, "Unauthenticated.");
        }
    }

    private static void checkEmail(String email) throws PiggyError {
        if (email == null || !EMAIL.matcher(email).matches()) {
            throw new PiggyError(422, 1003, "The email must be a valid email address.");
        }
    }

    private Contact contact(String email) throws PiggyError {
        Contact contact = mContactsByEmail.get(email);
        if (contact == null) throw new PiggyError(404, 55031, "Contact not found.");
        return contact;
    }

    private static String contactJson(Contact contact) {
        return "{\"uuid\": \"" + contact.uuid + "\", \"email\": " + JSONObject.quote(contact.email)
                + ", \"credit_balance\": {\"balance\": " + contact.creditBalance + "}"
                + ", \"prepaid_balance\": {\"balance_in_cents\": " + contact.prepaidBalanceInCents + "}}";
    }

    private String findOrCreateContact(String email) throws PiggyError {
        checkEmail(email);
        if (!mContactsByEmail.containsKey(email)) addContact(email, 0, 0);
        return "{\"data\": " + contactJson(mContactsByEmail.get(email)) + "}";
    }

    private String sendLoginCode(String email) throws PiggyError {
        checkEmail(email);
        contact(email);
        String code = String.format("%06d", mRandom.nextInt(1000000));
        mLoginCodesByEmail.put(email, code);
        mOutbox.add(email + " " + code);
        System.out.println("[piggy] login code for " + email + ": " + code);
        return "{\"data\": {\"message\": \"A login code was sent to " + email + ".\"}}";
    }

    private String verifyLoginCode(String email, String code) throws PiggyError {
        String expected = mLoginCodesByEmail.get(email);
        if (expected == null) throw new PiggyError(404, 13010, "Verification code not found.");
        if (!expected.equals(code)) throw new PiggyError(422, 1003, "The code is invalid.");
        mLoginCodesByEmail.remove(email);
        return "{\"data\": {\"uuid\": \"" + contact(email).uuid + "\"}}";
    }

    private String identifierJson(String value) {
        String[] identifier = mIdentifiers.get(value);
        return "{\"data\": {\"value\": " + JSONObject.quote(value) + ", \"name\": " + JSONObject.quote(identifier[0])
                + ", \"active\": true, \"contact\": " + contactJson(mContactsByEmail.get(identifier[1])) + "}}";
    }

    private String findIdentifier(String value) throws PiggyError {
        if (value == null || !mIdentifiers.containsKey(value)) {
            throw new PiggyError(400, 60003, "Contact identifier not found.");
        }
        return identifierJson(value);
    }

    private String createIdentifier(JSONObject request) throws PiggyError {
        String uuid = request.optString("contact_uuid");
        String value = request.optString("contact_identifier_value");
        if (value.isEmpty()) throw new PiggyError(422, 1003, "The contact identifier value is invalid.");
        Contact owner = null;
        for (Contact contact : mContactsByEmail.values()) {
            if (contact.uuid.equals(uuid)) owner = contact;
        }
        if (owner == null) throw new PiggyError(404, 55031, "Contact not found.");
        if (mIdentifiers.containsKey(value)) throw new PiggyError(400, 60006, "Contact identifier already exists.");
        mIdentifiers.put(value, new String[] {request.optString("contact_identifier_name"), owner.email});
        return identifierJson(value);
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    /**
     * By hand: mvn -q -B compile exec:java -Dexec.mainClass=io.pridevo.stubs.piggy.PiggyServer
     * -Dexec.args="8089 contacts.txt", where each line of the optional file is "email creditBalance"
     * (optionally followed by the prepaid balance in cents). The client id and secret are the
     * properties piggy.clientId and piggy.clientSecret (default: the app manifest's values).
     */
    public static void main(String[] args) throws IOException {
        PiggyServer server = new PiggyServer(
                System.getProperty("piggy.clientId", "pridevo-piggy-client"),
                System.getProperty("piggy.clientSecret", "pridevo-piggy-secret"),
                3600);
        if (args.length > 1) {
            for (String line : Files.readAllLines(Paths.get(args[1]))) {
                String[] parts = line.trim().split("\\s+");
                if (parts.length < 2) continue;
                server.addContact(parts[0], Integer.parseInt(parts[1]),
                        parts.length > 2 ? Integer.parseInt(parts[2]) : 0);
            }
        }
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("[piggy] listening on http://127.0.0.1:" + server.port()
                + " (run the app with -Dpiggy.server=http://127.0.0.1:" + server.port() + ")");
    }
}

// Stand-in for the study's backend at https://backend.example/, which can't be had here: a real
// HTTPS server on this machine (port 443) that keeps participants, consent forms, reset keys,
// enrollments and answers in memory and answers each endpoint from them. The experiences come from
// stubs/backend/experiences.json. Its key and certificate are the ones the app trusts
// (javax.net.ssl.trustStore, made by build/android.sh).
package example.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {

    /** The links that the backend sends open these screens of the app. */
    public static final String RESET_LINK = "https://backend.example/app/resetPassword?forgotPasswordKey=";
    public static final String EXPERIENCE_LINK = "https://backend.example/app/experience?id=";

    private static Backend running;

    private final Map<String, JsonObject> experiences = new HashMap<>();
    private final Map<String, JsonObject> participants = new HashMap<>();
    private final Map<String, String> consents = new HashMap<>();
    private final Map<String, String> resetKeys = new HashMap<>();
    private final Map<String, Enrollment> enrollments = new HashMap<>();
    private final List<JsonObject> answers = new ArrayList<>();
    private String lastResetLink;

    /** An enrollment: how many of its questionnaires are done, and when the next one is due. */
    private static class Enrollment {
        final JsonObject experience;
        int completed;
        long dueAt;

        Enrollment(JsonObject experience, long now) {
            this.experience = experience;
            scheduleNext(now);
        }

        /** The next questionnaire is due its delay after now. */
        void scheduleNext(long now) {
            if (next() != null) {
                dueAt = now + 60_000L * next().get("delay_minutes").getAsLong();
            }
        }

        JsonArray questionnaires() {
            return experience.getAsJsonArray("questionnaires");
        }

        JsonObject next() {
            return completed < questionnaires().size() ? questionnaires().get(completed).getAsJsonObject() : null;
        }

        boolean availableNow(long now) {
            return next() != null && now >= dueAt;
        }
    }

    /** Starts the backend once per process; a later call returns the running one. */
    public static synchronized Backend start() throws IOException, GeneralSecurityException {
        if (running == null) {
            Backend backend = new Backend();
            backend.listen(443);
            running = backend;
        }
        return running;
    }

    private Backend() throws IOException {
        try (InputStreamReader in = new InputStreamReader(
                Backend.class.getResourceAsStream("/backend/experiences.json"), StandardCharsets.UTF_8)) {
            for (JsonElement experience : JsonParser.parseReader(in).getAsJsonArray()) {
                experiences.put(experience.getAsJsonObject().get("id").getAsString(), experience.getAsJsonObject());
            }
        }
    }

    private void listen(int port) throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server;
        try {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (BindException e) {
            throw new BindException("Port " + port + " is taken: is another backend running?");
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
        for (JsonObject experience : experiences.values()) {
            System.out.println("Backend: link to join " + experience.get("name").getAsString() + ": "
                    + EXPERIENCE_LINK + experience.get("id").getAsString());
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String reply;
        try {
            String endpoint = exchange.getRequestURI().getPath().substring(1);
            String query = exchange.getRequestURI().getQuery();
            String token = query != null && query.startsWith("tk=") ? query.substring(3) : null;
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject data = body.startsWith("data=")
                    ? JsonParser.parseString(URLDecoder.decode(body.substring(5), "UTF-8")).getAsJsonObject()
                    : new JsonObject();
            reply = answer(endpoint, token, data, System.currentTimeMillis());
        } catch (RuntimeException e) {
            reply = "Error: " + e;
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized String answer(String endpoint, String token, JsonObject data, long now) {
        switch (endpoint) {
            case "registrationAnd.php": {
                String email = data.get("email").getAsString();
                if (participants.containsKey(email)) {
                    return "Error: " + email + " is already registered";
                }
                participants.put(email, data);
                return "Success";
            }
            case "getSignatureIOS.php":
                consents.put(data.get("token").getAsString(), data.get("signaturePDFBase64").getAsString());
                return "Success";
            case "recoverAccount.php": {
                JsonObject participant = participants.get(data.get("email").getAsString());
                if (participant == null || !participant.get("password").equals(data.get("password"))) {
                    return "Error: wrong email or password";
                }
                String oldToken = participant.get("token").getAsString();
                String newToken = data.get("token").getAsString();
                participant.addProperty("token", newToken);
                if (consents.containsKey(oldToken)) {
                    consents.put(newToken, consents.remove(oldToken));
                }
                if (enrollments.containsKey(oldToken)) {
                    enrollments.put(newToken, enrollments.remove(oldToken));
                }
                return consents.getOrDefault(newToken, "");
            }
            case "askForEmail.php": {
                String email = data.get("email").getAsString();
                if (!participants.containsKey(email)) {
                    return "Error: no participant with that email";
                }
                String key = UUID.randomUUID().toString();
                resetKeys.put(key, email);
                lastResetLink = RESET_LINK + key;
                System.out.println("Backend: mail to " + email + ": reset your password at " + lastResetLink);
                return "Success";
            }
            case "resetPassword.php": {
                String email = resetKeys.remove(data.get("forgotPasswordKey").getAsString());
                if (email == null) {
                    return "Error: invalid or used reset key";
                }
                participants.get(email).add("password", data.get("password"));
                return "Success";
            }
            case "inscripcionExperiencia.php": {
                JsonObject experience = experiences.get(data.get("id_experiencia").getAsString());
                if (experience == null) {
                    return "Error: no such experience";
                }
                enrollments.put(data.get("token").getAsString(), new Enrollment(experience, now));
                return "Success: enrolled in " + experience.get("name").getAsString();
            }
            case "status.php":
                return status(enrollments.get(token), now);
            case "getSubQ2.php": {
                Enrollment enrollment = enrollments.get(token);
                if (enrollment == null || !enrollment.availableNow(now)) {
                    return "Error:NoHay cuestionarios disponibles";
                }
                JsonObject questionnaire = enrollment.next().deepCopy();
                questionnaire.remove("delay_minutes");
                questionnaire.addProperty("cantidad_preguntas", questionnaire.getAsJsonArray("preguntas").size());
                return questionnaire.toString();
            }
            case "parseAnswers.php": {
                JsonObject answered = JsonParser.parseString(data.get("data").getAsString()).getAsJsonObject();
                Enrollment enrollment = enrollments.get(answered.get("token").getAsString());
                if (enrollment == null || !enrollment.availableNow(now)
                        || !enrollment.next().get("id_subquestionnair").equals(answered.get("id_subquestionnair"))) {
                    return "Error: that questionnaire is not due";
                }
                answers.add(answered);
                enrollment.completed++;
                enrollment.scheduleNext(now);
                return "Success";
            }
            case "withdrawal.php":
                return enrollments.remove(data.get("token").getAsString()) != null
                        ? "Success" : "Error: not enrolled";
            default:
                return "Error: no endpoint " + endpoint;
        }
    }

    private static String status(Enrollment enrollment, long now) {
        if (enrollment == null) {
            return "No hay nada";
        }
        boolean available = enrollment.availableNow(now);
        JsonObject status = new JsonObject();
        status.addProperty("experiencia", enrollment.experience.get("name").getAsString());
        status.addProperty("institucion", enrollment.experience.get("institution").getAsString());
        status.addProperty("surveys_completed", enrollment.completed);
        status.addProperty("surveys_sent", enrollment.completed + (available ? 1 : 0));
        if (enrollment.next() == null) {
            status.add("time_to_next", null);
        } else {
            long minutes = Math.max(0, enrollment.dueAt - now) / 60_000L;
            status.addProperty("time_to_next", minutes / 1440 + ":" + minutes % 1440 / 60 + ":" + minutes % 60);
        }
        status.addProperty("available_now", available);
        JsonArray reply = new JsonArray();
        reply.add(status);
        return reply.toString();
    }

    /** The reset link of the last "sent" mail, as the person running the backend sees it. */
    public synchronized String getLastResetLink() {
        return lastResetLink;
    }

    /** The answers recorded so far. */
    public synchronized List<JsonObject> getAnswers() {
        return new ArrayList<>(answers);
    }
}

/*
 * Stand-in for the key server (Seos TSM), a server that personalises phones and pushes keys to them, which
 * can't be had here. Over HTTPS with its own key (tsm.p12, the key the library's tsm.publicKey setting pins)
 * it serves the paths the key library calls: endpoint setup (CDM, POLL and PERSONALIZE commands and their
 * acknowledgements), the soft-token CDM exchange through the library's own SoftTokenServerSession, endpoint
 * commands (ISSUE, REVOKE, UPDATE, UNINSTALL), properties and challenge/migrate. The APDUs it sends are the library's
 * own Seos commands (ApduCommandFactory, the Seos objects), which the card applet carries out; an endpoint
 * command ends by storing an 8-byte acknowledgement object in the GDF and reading it back, so the last
 * response ends in the octet string the library acknowledges with. Started by main (port as the first
 * argument, default 18443) or in-process by the tests; the backend replacement asks it for keys.
 */
package stubs.tsm;

import com.assaabloy.apdu.ApduCommand;
import com.assaabloy.apdu.ApduCommandFactory;
import com.assaabloy.mobilekeys.cdm.CdmData;
import com.assaabloy.mobilekeys.cdm.CdmType;
import com.assaabloy.mobilekeys.cdm.SoftTokenServerSession;
import com.assaabloy.mobilekeys.common.invitation.InvitationCode;
import com.assaabloy.mobilekeys.common.tools.ByteUtils;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.crypto.HashAlgorithm;
import com.assaabloy.seos.crypto.KeyDiversifier;
import com.assaabloy.seos.crypto.SessionKeys;
import com.assaabloy.seos.objects.AuthenticationKey;
import com.assaabloy.seos.objects.CredentialMetadata;
import com.assaabloy.seos.objects.Diversifier;
import com.assaabloy.seos.objects.Keyset;
import com.assaabloy.seos.objects.KeysetId;
import com.assaabloy.seos.objects.Metadata;
import com.assaabloy.seos.objects.Oid;
import com.assaabloy.util.bytes.TlvWriter;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import stubs.backend.KeyServer;

public final class TsmServer implements KeyServer {

    /** The environment served: PROD (code 0, which the backend's invitation codes carry) and its SNMP user name. */
    private static final int ENVIRONMENT = 0;
    private static final String USERNAME = "2B0601040181E4380101040C0103";
    /** The hotels' site keys, which their door readers hold too: each key's keyset is diversified from the master key. */
    public static final byte[] MASTER_KEY = HexUtils.toBytes("6A6814DB3552FE087EC46EFF72D90CCA");
    public static final byte[] PRIVACY_ENCRYPTION_KEY = HexUtils.toBytes("3C9B21F04E6D875A1F0C2E93B74D5A86");
    public static final byte[] PRIVACY_MAC_KEY = HexUtils.toBytes("91E2C7045BA83D6F20C94E1B7A3D58F2");
    /** Keys' OIDs: this arc, then the key's serial. */
    private static final String KEY_ARC = "2B0601040181E4380102";
    private static final int ACKNOWLEDGEMENT_TAG = 0x04;

    /** A command waiting for the phone, with the acknowledgement code that proves it ran and what it then means. */
    private static final class Command {
        final Map<String, Object> json = new LinkedHashMap<>();
        String acknowledgement, keyId;
        Runnable done = () -> { };
    }

    /** A phone, known by its invitation code; its endpoint id is its SNMP engine id read as a number. */
    private static final class Endpoint {
        final String invitationCode;
        String engineId, endpointId, accessToken, transactionId, challenge;
        SoftTokenServerSession cdm;
        final Deque<Command> setup = new ArrayDeque<>(), commands = new ArrayDeque<>();
        final Map<String, Oid> keys = new HashMap<>();
        Map<String, String> properties = new HashMap<>();

        Endpoint(String invitationCode) {
            this.invitationCode = invitationCode;
        }
    }

    private static final class Refusal extends RuntimeException {
        final int status;

        Refusal(int status) {
            this.status = status;
        }
    }

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    /**
     * Endpoints exist only in these maps, so stopping the server forgets every phone, and each
     * must set up again; the real key server keeps its phones.
     */
    private final Map<String, Endpoint> byCode = new HashMap<>(), byId = new HashMap<>();
    private final HttpsServer https;
    private int serial;

    /** Listens on the loopback address; port 0 takes a free one. */
    public TsmServer(int port) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] password = "tsmstand".toCharArray();
        try (InputStream in = TsmServer.class.getResourceAsStream("tsm.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        // Bound to the loopback address, so only this machine can connect; phones in use reach the
        // real key server over the network.
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/TransportService/", this::handle);
        https.start();
    }

    /** The address the library's tsm.url settings point at. */
    public String baseUrl() {
        return "https://127.0.0.1:" + https.getAddress().getPort() + "/TransportService/";
    }

    public void stop() {
        https.stop(0);
    }

    public static void main(String[] args) throws Exception {
        System.out.println("key server stand-in at " + new TsmServer(args.length > 0 ? Integer.parseInt(args[0]) : 18443).baseUrl());
    }

    // ---- what the backend asks for

    /** Queues the key for the phone of the invitation code (an UPDATE of its metadata when it has the key already). */
    @Override
    public synchronized void issue(String invitationCode, String keyId, String label, long begin, long end, String cardNumber) {
        Endpoint endpoint = endpoint(invitationCode);
        Oid oid = endpoint.keys.get(keyId);
        boolean update = oid != null;
        if (!update) {
            serial++;
            oid = new Oid(HexUtils.toBytes(KEY_ARC + String.format("%02X%02X", serial / 128, serial % 128)));
        }
        Metadata metadata = new Metadata(new CredentialMetadata.MetadataBuilder(CredentialMetadata.MetadataLayout.SEOS_TSM)
                .withExternalId(keyId).withLabel(label).withBeginDate(calendar(begin)).withEndDate(calendar(end))
                .withCardNumber(cardNumber).build());
        byte[] objects = update ? ByteUtils.join(oid.tlvEncode(), metadata.tlvEncode()) : keyObjects(oid, metadata);
        Oid key = oid;
        Command command = queue(endpoint, update ? "UPDATE" : "ISSUE", amr(objects));
        command.keyId = keyId;
        command.done = () -> endpoint.keys.put(keyId, key);
    }

    /** Queues the removal of the key from the phone; a key not yet sent is dropped from the queue. */
    @Override
    public synchronized void revoke(String invitationCode, String keyId) {
        Endpoint endpoint = endpoint(invitationCode);
        Oid oid = endpoint.keys.get(keyId);
        if (oid == null) {
            endpoint.commands.removeIf(c -> keyId.equals(c.keyId));
            return;
        }
        List<String> apdus = new ArrayList<>(List.of(ApduCommandFactory.removeApplicationCommand(oid).toHexString()));
        queue(endpoint, "REVOKE", apdus).done = () -> endpoint.keys.remove(keyId);
    }

    /** Queues the removal of the Seos applet: once the phone acknowledges it, the endpoint is no longer known here. */
    public synchronized void uninstall(String invitationCode) {
        Endpoint endpoint = endpoint(invitationCode);
        queue(endpoint, "UNINSTALL", List.of()).done = () -> byId.remove(endpoint.endpointId);
    }

    /** The key's application: OID, diversifier, privacy keyset (KEY_0), authentication keyset (KEY_1), metadata. */
    private byte[] keyObjects(Oid oid, Metadata metadata) {
        byte[] diversification = new byte[8];
        random.nextBytes(diversification);
        Diversifier diversifier = new Diversifier(diversification);
        SessionKeys keys = new KeyDiversifier(KeysetId.KEY_1, oid, diversifier, EncryptionAlgorithm.AES_128, HashAlgorithm.SHA_256)
                .deriveFromMasterKey(MASTER_KEY);
        Keyset keyset = new Keyset(KeysetId.KEY_1, new AuthenticationKey.AuthenticationKeyBuilder().withContact(true)
                .withContactless(true).withOptional(false).build(), keys.encryptionKey(), keys.macKey());
        keyset.writtenTo(oid, diversifier, EncryptionAlgorithm.AES_128, HashAlgorithm.SHA_256, 0);
        return ByteUtils.join(oid.tlvEncode(), diversifier.tlvEncode(), HexUtils.toBytes("DF303101"), PRIVACY_ENCRYPTION_KEY,
                PRIVACY_MAC_KEY, new byte[16], keyset.tlvEncode(), metadata.tlvEncode());
    }

    /** An application management request in the GDF, chained over APDUs of up to 255 bytes. */
    private static List<String> amr(byte[] objects) {
        byte[] data = new TlvWriter().write((byte) 0x61).writeLength(objects.length, 2).write(objects).toByteArray();
        List<String> apdus = new ArrayList<>();
        for (int offset = 0; offset < data.length; offset += ApduCommand.APDU_DATA_MAX_LENGTH) {
            boolean last = offset + ApduCommand.APDU_DATA_MAX_LENGTH >= data.length;
            ApduCommand amr = ApduCommandFactory.amrCommand();
            apdus.add(new ApduCommand((byte) (last ? 0x00 : 0x10), amr.getHeader()[1], amr.getHeader()[2], amr.getHeader()[3],
                    Arrays.copyOfRange(data, offset, Math.min(data.length, offset + ApduCommand.APDU_DATA_MAX_LENGTH)), null).toHexString());
        }
        return apdus;
    }

    /** Selects the GDF first and ends with the acknowledgement object, last entry (FF) of the command. */
    private Command queue(Endpoint endpoint, String type, List<String> apdus) {
        Command command = new Command();
        command.acknowledgement = HexUtils.toHex(randomBytes(7)) + "FF";
        List<String> script = new ArrayList<>();
        script.add(ApduCommandFactory.selectGlobalAdfCommand().toHexString());
        script.addAll(apdus);
        script.addAll(acknowledgement(command.acknowledgement));
        command.json.put("commandId", UUID.randomUUID().toString());
        command.json.put("seosCommandType", type);
        command.json.put("snmpApdus", script);
        endpoint.commands.add(command);
        return command;
    }

    private static List<String> acknowledgement(String code) {
        ApduCommand put = ApduCommandFactory.putDataCommand();
        put.setData(ByteUtils.join(new byte[]{ACKNOWLEDGEMENT_TAG, 8}, HexUtils.toBytes(code)));
        return List.of(put.toHexString(), ApduCommandFactory.getDataCommand(new byte[]{0x5C, 1, ACKNOWLEDGEMENT_TAG}).toHexString());
    }

    /** A code of another environment, or not in the invitation code format, is unknown here. */
    private Endpoint endpoint(String invitationCode) {
        if (!InvitationCode.validateCodeFormat(invitationCode) || InvitationCode.environmentFromCode(invitationCode) != ENVIRONMENT) {
            throw new Refusal(404);
        }
        return byCode.computeIfAbsent(invitationCode, Endpoint::new);
    }

    // ---- the library's paths

    private synchronized Object route(String method, String[] path, String token, String body) throws Exception {
        JsonObject json = body.isEmpty() ? new JsonObject() : gson.fromJson(body, JsonObject.class);
        switch (method + " " + String.join("/", path).replaceAll("^(invitation|endpoint)/[^/]+", "$1/*").replaceAll("command/.+$", "command/*")) {
            case "POST invitation/*/setup": return setup(endpoint(path[1]), json);
            case "PUT invitation/*/setup/command/*": return acknowledgeSetup(endpoint(path[1]), path[4], token, json);
            case "POST cdm": return cdm(gson.fromJson(body, CdmData.class));
            case "GET endpoint/*/command": return next(personalized(path[1], token));
            case "PUT endpoint/*/command/*": return acknowledge(personalized(path[1], token), path[3], json);
            case "PUT endpoint/*/properties":
                personalized(path[1], token).properties = gson.fromJson(json.get("properties"), Map.class);
                return null;
            case "GET endpoint/*/challenge": return challenge(personalized(path[1], null));
            case "PUT endpoint/*/migrate": return migrate(personalized(path[1], null), json);
            default: throw new Refusal(404);
        }
    }

    /** A new setup starts over with a new engine id: the CDM session replaces the card's file system and its keys. */
    private Object setup(Endpoint endpoint, JsonObject properties) {
        endpoint.properties = gson.fromJson(properties, Map.class);
        endpoint.accessToken = endpoint.properties.get("ACCESS_TOKEN");
        if (endpoint.endpointId != null) {
            byId.remove(endpoint.endpointId);
        }
        endpoint.engineId = String.format("01%06X%08X", ++serial, random.nextInt());
        endpoint.endpointId = new BigInteger(endpoint.engineId, 16).toString();
        endpoint.transactionId = UUID.randomUUID().toString();
        endpoint.keys.clear();
        endpoint.setup.clear();
        setupCommand(endpoint, "CDM").json.put("transactionId", endpoint.transactionId);
        setupCommand(endpoint, "POLL").json.put("pollIntervalMillis", 100);
        Command personalize = setupCommand(endpoint, "PERSONALIZE");
        personalize.json.put("snmpApdus", List.of(ApduCommandFactory.selectGlobalAdfCommand().toHexString(),
                ApduCommandFactory.activateGlobal().toHexString()));
        personalize.done = () -> byId.put(endpoint.endpointId, endpoint);
        return endpoint.setup.peek().json;
    }

    private static Command setupCommand(Endpoint endpoint, String type) {
        Command command = new Command();
        command.json.put("commandType", type);
        command.json.put("commandId", UUID.randomUUID().toString());
        endpoint.setup.add(command);
        return command;
    }

    /** A CDM command is done once its exchange ended; a command the phone could not carry out ends the setup. */
    private Object acknowledgeSetup(Endpoint endpoint, String commandId, String token, JsonObject ack) {
        Command command = endpoint.setup.peek();
        if (command == null || !command.json.get("commandId").equals(commandId) || !endpoint.accessToken.equals(token)) {
            throw new Refusal(409);
        }
        boolean ok = "OK".equals(ack.get("commandStatus").getAsString());
        if (ok && command.json.get("commandType").equals("CDM") && endpoint.transactionId != null) {
            throw new Refusal(409);
        }
        endpoint.setup.poll();
        if (ok) {
            command.done.run();
        } else {
            endpoint.setup.clear();
        }
        return endpoint.setup.isEmpty() ? null : endpoint.setup.peek().json;
    }

    /** The soft-token exchange of the setup's transaction; an empty payload from the server ends it. */
    private Object cdm(CdmData request) throws Exception {
        Endpoint endpoint = null;
        for (Endpoint e : byCode.values()) {
            if (e.transactionId != null && e.transactionId.equals(request.getTransactionUid())) {
                endpoint = e;
            }
        }
        if (endpoint == null) {
            throw new Refusal(404);
        }
        if (request.getType() == CdmType.UNKNOWN) {
            endpoint.cdm = new SoftTokenServerSession(endpoint.engineId, USERNAME);
        }
        String payload = endpoint.cdm.execute(request.getPayload());
        if (payload.isEmpty()) {
            endpoint.cdm = null;
            endpoint.transactionId = null;
        }
        return new CdmData(CdmType.SOFT_TOKEN, payload, request.getTransactionUid());
    }

    private Endpoint personalized(String endpointId, String token) {
        Endpoint endpoint = byId.get(endpointId);
        if (endpoint == null) {
            throw new Refusal(404);
        }
        if (token != null && !token.equals(endpoint.accessToken)) {
            throw new Refusal(403);
        }
        return endpoint;
    }

    private static Object next(Endpoint endpoint) {
        return endpoint.commands.isEmpty() ? null : endpoint.commands.peek().json;
    }

    /** The command counts as carried out when the phone returns its acknowledgement code; else it is dropped. */
    private Object acknowledge(Endpoint endpoint, String commandId, JsonObject ack) {
        Command command = endpoint.commands.peek();
        if (command == null || !command.json.get("commandId").equals(commandId)) {
            throw new Refusal(409);
        }
        endpoint.commands.poll();
        if ("OK".equals(ack.get("commandStatus").getAsString())
                && command.acknowledgement.equalsIgnoreCase(ack.get("acknowledgement").getAsString())) {
            command.done.run();
        }
        return next(endpoint);
    }

    /** Proof that the phone holds the card: it stores and reads back a fresh acknowledgement code. */
    private Object challenge(Endpoint endpoint) {
        endpoint.challenge = HexUtils.toHex(randomBytes(7)) + "FF";
        List<String> apdus = new ArrayList<>();
        apdus.add(ApduCommandFactory.selectGlobalAdfCommand().toHexString());
        apdus.addAll(acknowledgement(endpoint.challenge));
        return Map.of("apdus", apdus);
    }

    /** The proven phone moves to the access token in its properties. */
    private Object migrate(Endpoint endpoint, JsonObject ack) {
        if (endpoint.challenge == null || !endpoint.challenge.equalsIgnoreCase(ack.get("acknowledgement").getAsString())) {
            throw new Refusal(403);
        }
        endpoint.challenge = null;
        endpoint.properties = gson.fromJson(ack.get("properties"), Map.class);
        endpoint.accessToken = endpoint.properties.get("ACCESS_TOKEN");
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/TransportService/v1/".length());
        String query = exchange.getRequestURI().getQuery();
        String token = query != null && query.startsWith("accessToken=") ? query.substring("accessToken=".length()) : null;
        int status = 200;
        byte[] bytes = new byte[0];
        try {
            Object answer = route(exchange.getRequestMethod(), path.split("/"),
                    token, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (answer == null) {
                status = 204;
            } else {
                bytes = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Refusal r) {
            status = r.status;
        } catch (Exception e) {
            status = 400;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    private static Calendar calendar(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar;
    }
}

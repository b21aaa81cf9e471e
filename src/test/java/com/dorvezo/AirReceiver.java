package com.dorvezo;

import com.dd.plist.BinaryPropertyListParser;
import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import org.bouncycastle.crypto.agreement.X25519Agreement;
import org.bouncycastle.crypto.agreement.srp.SRP6Server;
import org.bouncycastle.crypto.agreement.srp.SRP6StandardGroups;
import org.bouncycastle.crypto.agreement.srp.SRP6VerifierGenerator;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CTRModeCipher;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.modes.GCMModeCipher;
import org.bouncycastle.crypto.modes.SICBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.X25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Test stand-in AirPlay receiver (a device) on 127.0.0.1: keep-alive HTTP/1.1, PIN pairing, pair-verify. */
public class AirReceiver {
    /**
     * Synchronized because Conn threads append while the test thread reads; besides "METHOD path"
     * lines it also holds "play <Content-Location>" lines.
     */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Read only in the first pair-setup-pin step, so a change made after that step does not affect
     * the verifier already built.
     */
    public volatile String pin = "1234";
    private final boolean needsAuth;
    private final ServerSocket server;
    /**
     * Hex of each client Ed25519 key decrypted in the third pair-setup step; step 1 of pair-verify
     * answers 470 for a key not in this set.
     */
    private final Set<String> paired = Collections.synchronizedSet(new HashSet<String>());
    private final Ed25519PrivateKeyParameters key = new Ed25519PrivateKeyParameters(new SecureRandom());
    /**
     * In seconds, starting at 30, and shared by all connections, so a seek sent on one socket
     * shows up in GET /scrub on another.
     */
    private volatile double position = 30;

    public AirReceiver(boolean needsAuth) throws IOException {
        this.needsAuth = needsAuth;
        // Port 0 lets the system choose a free port and url() reports it; the backlog is 50 and
        // only loopback is bound.
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // The loop ends when close() makes accept throw.
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    new Thread(new Conn(server.accept())).start();
                }
            } catch (IOException e) {
            }
        });
        // As a daemon thread, the blocked accept does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getLocalPort();
    }

    /**
     * Only new connections stop; Conn threads already running keep serving until their client
     * closes.
     */
    public void close() throws IOException {
        server.close();
    }

    private class Conn implements Runnable {
        final Socket s;
        SRP6Server srp;
        /**
         * k is the SRP session key from step two of pair-setup; clientCurve and serverCurve are
         * the X25519 public keys and clientEd the client's Ed25519 key from pair-verify step 1.
         */
        byte[] k, clientCurve, serverCurve, clientEd;
        CTRModeCipher ctr;
        boolean verified;

        Conn(Socket s) {
            this.s = s;
        }

        public void run() {
            try (Socket c = s) {
                InputStream in = c.getInputStream();
                OutputStream out = c.getOutputStream();
                String line;
                // A null line means the client closed the socket, which ends the loop and closes
                // it through try-with-resources.
                while ((line = readLine(in)) != null) {
                    String[] rl = line.split(" ");
                    int len = 0;
                    String h;
                    // Headers run up to the blank line; if the stream ends inside them, the null
                    // line throws and the connection is dropped.
                    while (!(h = readLine(in)).isEmpty()) {
                        // substring(15) skips "content-length:"; no other header is read.
                        if (h.toLowerCase(Locale.US).startsWith("content-length:")) len = Integer.parseInt(h.substring(15).trim());
                    }
                    byte[] body = new byte[len];
                    new DataInputStream(in).readFully(body);
                    // Logged before handle, so failed requests are recorded too, and ahead of the
                    // "play" line that handle may add.
                    requests.add(rl[0] + " " + rl[1]);
                    byte[] reply = new byte[0];
                    int code = 200;
                    try {
                        reply = handle(rl[0], rl[1], body);
                    } catch (Exception e) {
                        // SecurityException marks the 403 cases; every other failure answers 470
                        // with an empty body.
                        code = e instanceof SecurityException ? 403 : 470;
                    }
                    // Content-Length is always sent, including 0, so a keep-alive client can tell
                    // where this reply ends.
                    out.write(("HTTP/1.1 " + code + " R\r\nContent-Length: " + reply.length + "\r\n\r\n").getBytes("UTF-8"));
                    out.write(reply);
                    out.flush();
                }
            } catch (Exception e) {
            }
        }

        byte[] handle(String method, String path, byte[] body) throws Exception {
            SecureRandom random = new SecureRandom();
            if (path.equals("/server-info")) {
                if (needsAuth) throw new SecurityException();
                return "<?xml version=\"1.0\"?><plist version=\"1.0\"><dict><key>model</key><string>AppleTV2,1</string></dict></plist>".getBytes("UTF-8");
            }
            if (path.equals("/pair-pin-start")) return new byte[0];
            // The three steps are told apart by their keys: "method" opens the exchange, "proof"
            // checks the PIN, and any other dict carries epk and authTag.
            if (path.equals("/pair-setup-pin")) {
                NSDictionary d = (NSDictionary) BinaryPropertyListParser.parse(body), r = new NSDictionary();
                if (d.containsKey("method")) {
                    byte[] salt = new byte[16];
                    random.nextBytes(salt);
                    SRP6VerifierGenerator gen = new SRP6VerifierGenerator();
                    gen.init(SRP6StandardGroups.rfc5054_2048, new SHA1Digest());
                    // Builds the SRP-6a verifier from the salt, the client's user name and the
                    // current pin, over the RFC 5054 2048-bit group with SHA-1.
                    BigInteger v = gen.generateVerifier(salt, d.objectForKey("user").toString().getBytes("UTF-8"), pin.getBytes("UTF-8"));
                    srp = new SRP6Server();
                    srp.init(SRP6StandardGroups.rfc5054_2048, v, new SHA1Digest(), random);
                    r.put("pk", new NSData(BigIntegers.asUnsignedByteArray(srp.generateServerCredentials())));
                    r.put("salt", new NSData(salt));
                } else if (d.containsKey("proof")) {
                    srp.calculateSecret(new BigInteger(1, ((NSData) d.objectForKey("pk")).bytes()));
                    // A wrong PIN makes the evidence check fail, which answers 470.
                    if (!srp.verifyClientEvidenceMessage(new BigInteger(1, ((NSData) d.objectForKey("proof")).bytes()))) throw new Exception("wrong PIN");
                    r.put("proof", new NSData(BigIntegers.asUnsignedByteArray(srp.calculateServerEvidenceMessage())));
                    k = BigIntegers.asUnsignedByteArray(srp.calculateSessionKey());
                } else {
                    // Key and IV are each the first 16 bytes of SHA-512 over a label and k; the
                    // IV's byte 15 is then incremented by one.
                    byte[] iv = sha512("Pair-Setup-AES-IV", k);
                    iv[15]++;
                    GCMModeCipher gcm = GCMBlockCipher.newInstance(AESEngine.newInstance());
                    gcm.init(false, new AEADParameters(new KeyParameter(sha512("Pair-Setup-AES-Key", k)), 128, iv));
                    // GCM decryption expects the ciphertext followed by its 128-bit tag, so epk
                    // and authTag are joined; a bad tag throws and answers 470.
                    byte[] sealed = Arrays.concatenate(((NSData) d.objectForKey("epk")).bytes(), ((NSData) d.objectForKey("authTag")).bytes());
                    byte[] pub = new byte[gcm.getOutputSize(sealed.length)];
                    gcm.doFinal(pub, gcm.processBytes(sealed, 0, sealed.length, pub, 0));
                    paired.add(Hex.toHexString(pub));
                    return new byte[0];
                }
                return BinaryPropertyListWriter.writeToArray(r);
            }
            if (path.equals("/pair-verify")) {
                // Step 1 starts with byte 1, then three more bytes, the client's 32-byte X25519
                // key and its 32-byte Ed25519 key.
                if (body[0] == 1) {
                    clientCurve = Arrays.copyOfRange(body, 4, 36);
                    clientEd = Arrays.copyOfRange(body, 36, 68);
                    if (!paired.contains(Hex.toHexString(clientEd))) throw new Exception("unknown client");
                    X25519PrivateKeyParameters curve = new X25519PrivateKeyParameters(random);
                    serverCurve = curve.generatePublicKey().getEncoded();
                    X25519Agreement agreement = new X25519Agreement();
                    agreement.init(curve);
                    byte[] shared = new byte[32];
                    agreement.calculateAgreement(new X25519PublicKeyParameters(clientCurve, 0), shared, 0);
                    ctr = SICBlockCipher.newInstance(AESEngine.newInstance());
                    // ctr stays on the Conn: encrypting the server signature here uses up 64
                    // keystream bytes, and step 2 decrypts the client signature with the stream
                    // that follows.
                    ctr.init(true, new ParametersWithIV(new KeyParameter(sha512("Pair-Verify-AES-Key", shared)), sha512("Pair-Verify-AES-IV", shared)));
                    Ed25519Signer signer = new Ed25519Signer();
                    signer.init(true, key);
                    // The server signs serverCurve followed by clientCurve; in step 2 the client's
                    // signature is checked over the reverse order.
                    byte[] signed = Arrays.concatenate(serverCurve, clientCurve), sig = new byte[64];
                    signer.update(signed, 0, signed.length);
                    ctr.processBytes(signer.generateSignature(), 0, 64, sig, 0);
                    // The reply is the server's 32-byte X25519 key followed by the 64-byte
                    // encrypted signature.
                    return Arrays.concatenate(serverCurve, sig);
                }
                byte[] sig = new byte[64], signed = Arrays.concatenate(clientCurve, serverCurve);
                // The step 2 body holds the encrypted signature after a 4-byte header.
                ctr.processBytes(body, 4, 64, sig, 0);
                Ed25519Signer verifier = new Ed25519Signer();
                verifier.init(false, new Ed25519PublicKeyParameters(clientEd, 0));
                verifier.update(signed, 0, signed.length);
                if (!verifier.verifySignature(sig)) throw new Exception("bad signature");
                verified = true;
                return new byte[0];
            }
            // Only pairing paths and /server-info come before this point; everything below needs
            // verified when needsAuth is set.
            if (needsAuth && !verified) throw new SecurityException();
            // A plist body is parsed, as a receiver does; its Content-Location is recorded.
            if (path.equals("/play") && body.length > 0 && body[0] == '<') requests.add("play " + ((NSDictionary) PropertyListParser.parse(body)).get("Content-Location"));
            if (path.startsWith("/scrub")) {
                // The value after the first '=' is the new position; for example
                // /scrub?position=50 sets 50.0.
                if (path.contains("position=")) position = Double.parseDouble(path.substring(path.indexOf('=') + 1));
                // Locale.US keeps a decimal point whatever the default locale is, for example
                // "position: 30.000000".
                if (method.equals("GET")) return String.format(Locale.US, "duration: 120.000000\nposition: %f\n", position).getBytes("UTF-8");
            }
            return new byte[0];
        }
    }

    /**
     * Returns 16 bytes, the AES-128 size used for both keys and IVs.
     */
    private static byte[] sha512(String label, byte[] secret) {
        SHA512Digest digest = new SHA512Digest();
        byte[] in = Arrays.concatenate(label.getBytes(), secret), out = new byte[64];
        digest.update(in, 0, in.length);
        digest.doFinal(out, 0);
        return Arrays.copyOf(out, 16);
    }

    /**
     * CR bytes are dropped, so CRLF and LF endings read the same; null only comes at end of stream
     * with nothing read.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b < 0) return line.size() == 0 ? null : line.toString("UTF-8");
            if (b != '\r') line.write(b);
        }
        return line.toString("UTF-8");
    }
}

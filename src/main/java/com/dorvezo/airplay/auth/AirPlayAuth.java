/*
 * Carries out AirPlay PIN pairing and pair-verify, using Bouncy Castle for the cryptography and
 * binary plists for the messages. The constructor fixes the identity. doPairing sends
 * pair-pin-start and three pair-setup-pin steps on one socket, closes it, then calls authenticate,
 * which exchanges the two pair-verify messages on a new socket. Every AES key and IV is the first
 * 16 bytes of SHA-512 over a label followed by a shared secret. askPin waits on a latch for a
 * dialog on the UI thread, so doPairing must not run on the main thread.
 */
package com.dorvezo.airplay.auth;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.InputType;
import android.widget.EditText;

import com.dd.plist.BinaryPropertyListParser;
import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;

import org.bouncycastle.crypto.agreement.X25519Agreement;
import org.bouncycastle.crypto.agreement.srp.SRP6Client;
import org.bouncycastle.crypto.agreement.srp.SRP6StandardGroups;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CTRModeCipher;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.modes.GCMModeCipher;
import org.bouncycastle.crypto.modes.SICBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.X25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Pairs with an AirPlay receiver by PIN and verifies the pairing on a socket that is then used
 * for the receiver's HTTP requests. The token is "clientId@ed25519-private-key-hex"; a token that
 * does not parse gives this object a fresh identity, which the receiver does not know until
 * doPairing has run.
 */
public class AirPlayAuth {

    private final InetSocketAddress address;
    private String clientId;
    /**
     * clientId and authKey are fixed at construction; doPairing registers this pair with the
     * receiver and authenticate signs with authKey, so both must come from the same identity.
     */
    private Ed25519PrivateKeyParameters authKey;
    private final SecureRandom random = new SecureRandom();

    public AirPlayAuth(InetSocketAddress address, String authToken) {
        this.address = address;
        try {
            // A token with no text after "@", such as "ABC@", splits into one element, so token[1]
            // throws and the catch creates a fresh identity.
            String[] token = authToken.split("@");
            // Hex.decode throws on the placeholders, the key parameters on a short key.
            authKey = new Ed25519PrivateKeyParameters(Hex.decode(token[1]), 0);
            clientId = token[0];
        } catch (Exception e) {
            // Padding to 8 bytes gives exactly 16 upper-case hex characters, leading zeros
            // included.
            clientId = Hex.toHexString(BigIntegers.asUnsignedByteArray(8, new BigInteger(64, random))).toUpperCase();
            authKey = new Ed25519PrivateKeyParameters(random);
        }
    }

    /**
     * Runs pair-verify on a new connection and returns it verified. Throws if the receiver
     * refuses, for example because this identity was never paired with it.
     */
    public Socket authenticate() throws Exception {
        // Both pair-verify messages use this one connection, which is then returned for later
        // requests.
        Socket socket = new Socket(address.getAddress(), address.getPort());
        try {
            X25519PrivateKeyParameters curveKey = new X25519PrivateKeyParameters(random);
            byte[] curvePub = curveKey.generatePublicKey().getEncoded();
            byte[] edPub = authKey.generatePublicKey().getEncoded();
            // Message 1 has 68 bytes: a 4-byte header starting with 1, the 32-byte ephemeral
            // X25519 public key and the 32-byte Ed25519 public key.
            byte[] reply = AuthUtils.postData(socket, "/pair-verify", "application/octet-stream",
                    concat(new byte[]{1, 0, 0, 0}, curvePub, edPub), headers());
            // Expected: the receiver's 32-byte X25519 key followed by its 64-byte encrypted
            // signature, 32 + 64 = 96.
            if (reply.length != 96) {
                throw new IOException("Unexpected pair-verify reply of " + reply.length + " bytes");
            }
            byte[] serverCurvePub = Arrays.copyOfRange(reply, 0, 32);
            X25519Agreement agreement = new X25519Agreement();
            agreement.init(curveKey);
            byte[] shared = new byte[agreement.getAgreementSize()];
            agreement.calculateAgreement(new X25519PublicKeyParameters(serverCurvePub, 0), shared, 0);

            CTRModeCipher ctr = SICBlockCipher.newInstance(AESEngine.newInstance());
            // AES-128 in counter mode; one stream covers the receiver's signature and then ours,
            // so the 64 bytes skipped below move the counter to where our signature must start.
            ctr.init(true, new ParametersWithIV(new KeyParameter(sha512("Pair-Verify-AES-Key", shared)),
                    sha512("Pair-Verify-AES-IV", shared)));
            // The receiver's signature takes the first 64 bytes of the key stream; it is passed
            // over, since the token holds no key of the receiver to check it with.
            byte[] skip = new byte[64];
            ctr.processBytes(reply, 32, 64, skip, 0);

            Ed25519Signer signer = new Ed25519Signer();
            signer.init(true, authKey);
            // Our signature covers our ephemeral key followed by the receiver's, in that order.
            byte[] signed = concat(curvePub, serverCurvePub);
            signer.update(signed, 0, signed.length);
            byte[] signature = signer.generateSignature();
            byte[] encrypted = new byte[signature.length];
            ctr.processBytes(signature, 0, signature.length, encrypted, 0);
            // Message 2 is a 4-byte zero header plus the 64 encrypted signature bytes; its reply
            // is not read.
            AuthUtils.postData(socket, "/pair-verify", "application/octet-stream",
                    concat(new byte[]{0, 0, 0, 0}, encrypted), headers());
            return socket;
        } catch (Exception e) {
            // Closed on any failure, so only a verified socket leaves this method.
            socket.close();
            throw e;
        }
    }

    /**
     * Has the receiver show a PIN, asks the user for it on the context's UI thread while this
     * (background) thread waits, pairs this identity with it and returns an authenticated socket.
     */
    public Socket doPairing(Context context) throws Exception {
        // Pairing gets its own socket, closed in the finally whether pairing succeeds or not.
        Socket socket = new Socket(address.getAddress(), address.getPort());
        try {
            // An empty body; this request makes the receiver show the PIN that askPin asks for.
            AuthUtils.postData(socket, "/pair-pin-start", "application/octet-stream", new byte[0], headers());
            String pin = askPin(context);
            // Null means the dialog closed without OK; an empty PIN from OK is passed on to SRP.
            if (pin == null) {
                throw new IOException("No PIN entered");
            }

            NSDictionary step1 = new NSDictionary();
            step1.put("method", "pin");
            // The SRP user name is clientId, the same identity used in generateClientCredentials
            // below.
            step1.put("user", clientId);
            NSDictionary reply1 = plist(AuthUtils.postData(socket, "/pair-setup-pin", "application/x-apple-binary-plist",
                    BinaryPropertyListWriter.writeToArray(step1), headers()));
            byte[] pk = ((NSData) reply1.objectForKey("pk")).bytes();
            byte[] salt = ((NSData) reply1.objectForKey("salt")).bytes();

            SRP6Client srp = new SRP6Client();
            // SRP-6 over the standard 2048-bit group with SHA-1; the password is the PIN's UTF-8
            // bytes.
            srp.init(SRP6StandardGroups.rfc5054_2048, new SHA1Digest(), random);
            BigInteger a = srp.generateClientCredentials(salt, clientId.getBytes("UTF-8"), pin.getBytes("UTF-8"));
            // The signum 1 reads pk as unsigned, so a leading byte of 0x80 or above does not turn
            // the value negative.
            srp.calculateSecret(new BigInteger(1, pk));
            BigInteger m1 = srp.calculateClientEvidenceMessage();
            NSDictionary step2 = new NSDictionary();
            step2.put("pk", new NSData(BigIntegers.asUnsignedByteArray(a)));
            step2.put("proof", new NSData(BigIntegers.asUnsignedByteArray(m1)));
            NSDictionary reply2 = plist(AuthUtils.postData(socket, "/pair-setup-pin", "application/x-apple-binary-plist",
                    BinaryPropertyListWriter.writeToArray(step2), headers()));
            PairSetupPin2Response response = new PairSetupPin2Response(((NSData) reply2.objectForKey("proof")).bytes());
            // Only a receiver that derived the same secret from this PIN produces matching
            // evidence, so a wrong PIN stops here.
            if (!srp.verifyServerEvidenceMessage(new BigInteger(1, response.PROOF))) {
                throw new IOException("Receiver proof does not match");
            }
            byte[] k = BigIntegers.asUnsignedByteArray(srp.calculateSessionKey());

            byte[] iv = sha512("Pair-Setup-AES-IV", k);
            // Only the last IV byte is incremented: 0x07 becomes 0x08, and 0xFF wraps to 0x00 with
            // no carry into byte 14.
            iv[15]++;
            GCMModeCipher gcm = GCMBlockCipher.newInstance(AESEngine.newInstance());
            gcm.init(true, new AEADParameters(new KeyParameter(sha512("Pair-Setup-AES-Key", k)), 128, iv));
            byte[] edPub = authKey.generatePublicKey().getEncoded();
            // 32 key bytes plus a 16-byte tag (128 bits) give 48 bytes, split below into epk
            // (first 32) and authTag (last 16).
            byte[] sealed = new byte[gcm.getOutputSize(edPub.length)];
            int n = gcm.processBytes(edPub, 0, edPub.length, sealed, 0);
            gcm.doFinal(sealed, n);
            NSDictionary step3 = new NSDictionary();
            step3.put("epk", new NSData(Arrays.copyOfRange(sealed, 0, edPub.length)));
            step3.put("authTag", new NSData(Arrays.copyOfRange(sealed, edPub.length, sealed.length)));
            AuthUtils.postData(socket, "/pair-setup-pin", "application/x-apple-binary-plist",
                    BinaryPropertyListWriter.writeToArray(step3), headers());
        } finally {
            socket.close();
        }
        // Runs only after the pairing socket is closed, so a completed pairing can still end in an
        // exception if verification is refused.
        return authenticate();
    }

    private String askPin(final Context context) throws InterruptedException {
        final CountDownLatch entered = new CountDownLatch(1);
        // The dialog callbacks run on the main thread and hand the PIN back through this array;
        // the latch's countDown and await make the write visible here.
        final String[] pin = new String[1];
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final EditText input = new EditText(context);
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                // The context must be able to host a dialog, such as an Activity.
                AlertDialog dialog = new AlertDialog.Builder(context)
                        .setTitle("AirPlay PIN")
                        .setMessage("Enter the PIN shown on the AirPlay device")
                        .setView(input)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                // OK's handler runs before the dismiss that releases the latch, so
                                // pin[0] is set by the time await returns.
                                pin[0] = input.getText().toString().trim();
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .create();
                // Every way out of the dialog releases the waiting thread; only OK sets a PIN.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        entered.countDown();
                    }
                });
                dialog.show();
            }
        });
        // On the main thread this would wait for a dialog that could never be shown.
        entered.await();
        return pin[0];
    }

    private static Map<String, String> headers() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("User-Agent", "AirPlay/320.20");
        return headers;
    }

    private static NSDictionary plist(byte[] data) throws Exception {
        // The root must be a dictionary; any other root throws and ends pairing.
        return (NSDictionary) BinaryPropertyListParser.parse(data);
    }

    private static byte[] sha512(String label, byte[] secret) {
        SHA512Digest digest = new SHA512Digest();
        byte[] l = label.getBytes();
        digest.update(l, 0, l.length);
        digest.update(secret, 0, secret.length);
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        // Keeps the first 16 of the 64 digest bytes: an AES-128 key or a block-sized IV.
        return Arrays.copyOf(out, 16);
    }

    private static byte[] concat(byte[]... parts) {
        // Sizes first, then copies: parts of 4, 32 and 32 bytes give a 68-byte array with offsets
        // 0, 4 and 36.
        int length = 0;
        for (byte[] p : parts) {
            length += p.length;
        }
        byte[] out = new byte[length];
        int off = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, out, off, p.length);
            off += p.length;
        }
        return out;
    }
}

package org.welvitec.androidtest;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.ECPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class InternetIdentity204 {
    static final int KEY_MAX = 128;
    private static final BigInteger P256_ORDER = new BigInteger(
        "ffffffff00000000ffffffffffffffffbce6faada7179e84f3b9cac2fc632551", 16);

    private InternetIdentity204() {}

    static synchronized KeyPair open(File dir)
            throws IOException, GeneralSecurityException {
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("Cannot open the internet identity folder");
        File file = new File(dir, "room-identity-v1");
        try (RandomAccessFile lockFile = new RandomAccessFile(
                new File(dir, "room-identity.lock"), "rw");
                FileLock ignored = lockFile.getChannel().lock()) {
            if (!file.exists()) {
                KeyPair created = RoomWire198.identity();
                File temp = File.createTempFile("identity-", ".part", dir);
                try {
                    try (FileOutputStream output = new FileOutputStream(temp);
                            DataOutputStream out = new DataOutputStream(output)) {
                        out.writeInt(0x53444931); // SDI1
                        field(out, created.getPublic().getEncoded());
                        field(out, created.getPrivate().getEncoded());
                        out.flush();
                        output.getFD().sync();
                    }
                    Files.move(temp.toPath(), file.toPath(),
                        StandardCopyOption.ATOMIC_MOVE);
                } finally {
                    temp.delete();
                }
                return created;
            }
            if (file.length() > 512) throw new IOException("Invalid saved internet identity");
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                if (in.readInt() != 0x53444931)
                    throw new IOException("Invalid saved internet identity");
                PublicKey pub = publicKey(field(in, KEY_MAX));
                PrivateKey pri = KeyFactory.getInstance("EC").generatePrivate(
                    new PKCS8EncodedKeySpec(field(in, 256)));
                if (in.read() != -1
                        || !verify(pub, "identity", new byte[0], sign(pri, "identity", new byte[0])))
                    throw new IOException("Internet identity key pair does not match");
                return new KeyPair(pub, pri);
            }
        }
    }

    static PublicKey publicKey(byte[] encoded) throws GeneralSecurityException {
        // Decode and re-encode: this rejects trailing bytes, non-P-256 keys and
        // other encodings of the same key.
        ECPublicKey key = (ECPublicKey) KeyFactory.getInstance("EC")
            .generatePublic(new X509EncodedKeySpec(encoded));
        if (!Arrays.equals(key.getEncoded(), encoded)
                || key.getParams().getCurve().getField().getFieldSize() != 256
                || !key.getParams().getOrder().equals(P256_ORDER))
            throw new InvalidKeyException("Expected P-256 room key");
        return key;
    }

    static void field(DataOutputStream out, byte[] bytes) throws IOException {
        out.writeShort(bytes.length);
        out.write(bytes);
    }

    static byte[] field(DataInputStream in, int max) throws IOException {
        int length = in.readUnsignedShort();
        if (length < 1 || length > max || length > in.available())
            throw new IOException("Invalid room field length");
        byte[] value = new byte[length];
        in.readFully(value);
        return value;
    }

    static byte[] fingerprint(PublicKey key) throws GeneralSecurityException {
        return RoomWire198.fingerprint(key.getEncoded());
    }

    private static void domain(Signature signature, String value, byte[] message)
            throws SignatureException {
        signature.update(("StarDroid Internet room v1 " + value + '\0')
            .getBytes(StandardCharsets.US_ASCII));
        signature.update(message);
    }

    static byte[] sign(PrivateKey key, String domain, byte[] message)
            throws GeneralSecurityException {
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(key);
        domain(signature, domain, message);
        return signature.sign();
    }

    static boolean verify(PublicKey key, String domain, byte[] message, byte[] value)
            throws GeneralSecurityException {
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initVerify(key);
        domain(signature, domain, message);
        return signature.verify(value);
    }

    static byte[] hash(byte[]... values) throws GeneralSecurityException {
        MessageDigest digest =
            MessageDigest.getInstance("SHA-256");
        for (byte[] value : values) digest.update(value);
        return digest.digest();
    }

    static byte[] gcm(byte[] key, long sequence, byte[] aad, byte[] data, int mode)
            throws GeneralSecurityException {
        byte[] nonce = ByteBuffer.allocate(12).putInt(0).putLong(sequence).array();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"),
            new GCMParameterSpec(128, nonce));
        cipher.updateAAD(aad);
        return cipher.doFinal(data);
    }

    static final class Keys {
        final byte[] tx, rx, proof;

        Keys(PrivateKey self, PublicKey peer, byte[] transcript, boolean host)
                throws GeneralSecurityException {
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(self);
            agreement.doPhase(peer, true);
            byte[] shared = agreement.generateSecret();
            byte[] root = LocalTransport.mac(transcript, shared);
            Arrays.fill(shared, (byte) 0);
            tx = expand(root, host ? "host send" : "guest send");
            rx = expand(root, host ? "guest send" : "host send");
            proof = expand(root, "room admission");
            Arrays.fill(root, (byte) 0);
        }

        private static byte[] expand(byte[] root, String label)
                throws GeneralSecurityException {
            return LocalTransport.mac(root, ("StarDroid Internet v1 " + label + '\u0001')
                .getBytes(StandardCharsets.US_ASCII));
        }
    }
}

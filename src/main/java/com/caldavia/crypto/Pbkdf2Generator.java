/*
 * Derives key bytes with PBKDF2 over HMAC-SHA1 keyed by the password, handing them out as one
 * continuous stream. nextBlock computes one 20-byte block for the current index and advances the
 * index; nextBytes serves leftover bytes of the last block before computing new ones, so
 * successive calls continue the stream instead of restarting it.
 */
package com.caldavia.crypto;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Pbkdf2Generator {
    private byte[] salt;
    private int iterations;
    private Mac mac;
    /**
     * Last computed block; bytes from bufferPos up to bufferEnd have not yet been handed out.
     */
    private byte[] buffer;
    private int bufferPos;
    private int bufferEnd;
    private int blockIndex;

    Pbkdf2Generator(byte[] password, byte[] salt, int iterations) throws InvalidKeyException, NoSuchAlgorithmException {
        this.buffer = new byte[20];
        this.bufferPos = 0;
        this.bufferEnd = 0;
        this.blockIndex = 1;
        // A null or shorter-than-8-byte salt, or a null password, throws InvalidKeyException.
        if (salt != null && salt.length >= 8) {
            if (password == null) {
                throw new InvalidKeyException("Password cannot be null.");
            } else {
                this.salt = salt;
                this.iterations = iterations;
                this.mac = Mac.getInstance("HmacSHA1");
                SecretKeySpec key = new SecretKeySpec(password, "HmacSHA1");
                this.mac.init(key);
            }
        } else {
            throw new InvalidKeyException("salt must be 8 bytes or more.");
        }
    }

    /**
     * U1 is the HMAC of the salt followed by the big-endian block index, and each later Ui is the
     * HMAC of the one before, XORed into u; with one iteration U1 is returned alone.
     */
    private byte[] nextBlock() {
        this.mac.update(this.salt, 0, this.salt.length);
        byte[] u = this.mac.doFinal(this.intToBytes(this.blockIndex));
        this.mac.reset();
        byte[] ui = u;

        // Each doFinal returns a new array, so after the first pass ui no longer shares storage
        // with u and the XOR leaves the chain input intact.
        for (int i = 2; i <= this.iterations; ++i) {
            ui = this.mac.doFinal(ui);

            for (int j = 0; j < 20; ++j) {
                u[j] ^= ui[j];
            }
        }

        if (this.blockIndex == Integer.MAX_VALUE) {
            this.blockIndex = Integer.MIN_VALUE;
        } else {
            ++this.blockIndex;
        }

        return u;
    }

    private byte[] intToBytes(int value) {
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    /**
     * For example nextBytes(25) computes two blocks, returns 20 plus 5 bytes and keeps 15
     * buffered; a following nextBytes(10) is served from the buffer alone.
     */
    public byte[] nextBytes(int numBytes) {
        byte[] bytes = new byte[numBytes];
        int offset = 0;
        int remaining = this.bufferEnd - this.bufferPos;
        if (remaining > 0) {
            if (numBytes < remaining) {
                System.arraycopy(this.buffer, this.bufferPos, bytes, 0, numBytes);
                this.bufferPos += numBytes;
                return bytes;
            }

            System.arraycopy(this.buffer, this.bufferPos, bytes, 0, remaining);
            this.bufferEnd = 0;
            this.bufferPos = 0;
            offset += remaining;
        }

        while (offset < numBytes) {
            remaining = numBytes - offset;
            this.buffer = this.nextBlock();
            if (remaining <= 20) {
                System.arraycopy(this.buffer, 0, bytes, offset, remaining);
                this.bufferPos = remaining;
                this.bufferEnd = 20;
                break;
            }

            System.arraycopy(this.buffer, 0, bytes, offset, 20);
            offset += 20;
        }

        return bytes;
    }

}

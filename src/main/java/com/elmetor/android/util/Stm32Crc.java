package com.elmetor.android.util;

/**
 * The CRC-32 the watch's STM32 CRC unit computes: polynomial 0x04C11DB7, initial value
 * 0xFFFFFFFF, no reflection, no final xor, fed 32-bit words read little-endian from the data.
 *
 * A trailing partial word is padded with zero bytes after the data and fed as one more word, as
 * the watch does when it copies the last bytes into a cleared word.
 */
public class Stm32Crc {

    private static final int POLYNOMIAL = 0x04C11DB7;

    private final boolean mWholeBuffers;
    private final byte[] mWord = new byte[4];
    private int mWordLength = 0;
    private int mCrc = 0xFFFFFFFF;

    /**
     * For data that arrives in chunks of any size: bytes left over after a call are joined with
     * the next call's, and only the last partial word is padded, in finalizeCrc.
     */
    public Stm32Crc() {
        this(false);
    }

    /**
     * @param wholeBuffers true when each addBytes call holds a complete buffer, so its trailing
     *                     partial word is padded at once.
     */
    public Stm32Crc(boolean wholeBuffers) {
        mWholeBuffers = wholeBuffers;
    }

    /**
     * Adds the first length bytes of data.
     */
    public Stm32Crc addBytes(byte[] data, int length) {
        for (int i = 0; i < length; i++) {
            mWord[mWordLength++] = data[i];
            if (mWordLength == 4) {
                addWord();
            }
        }
        if (mWholeBuffers) {
            padPartialWord();
        }
        return this;
    }

    /**
     * Pads any partial word and returns the CRC of everything added.
     */
    public int finalizeCrc() {
        padPartialWord();
        return mCrc;
    }

    private void padPartialWord() {
        if (mWordLength > 0) {
            while (mWordLength < 4) {
                mWord[mWordLength++] = 0;
            }
            addWord();
        }
    }

    private void addWord() {
        int word = (mWord[0] & 0xFF) | ((mWord[1] & 0xFF) << 8) | ((mWord[2] & 0xFF) << 16) | ((mWord[3] & 0xFF) << 24);
        mWordLength = 0;
        mCrc ^= word;
        for (int bit = 0; bit < 32; bit++) {
            if ((mCrc & 0x80000000) != 0) {
                mCrc = (mCrc << 1) ^ POLYNOMIAL;
            } else {
                mCrc <<= 1;
            }
        }
    }
}

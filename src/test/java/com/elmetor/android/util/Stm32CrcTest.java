package com.elmetor.android.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;
import java.util.Random;

public class Stm32CrcTest {

    /** CRC-32/MPEG-2, bit by bit: poly 0x04C11DB7, init 0xFFFFFFFF, most significant bit first, no final xor. */
    private static int mpeg2(byte[] bytes) {
        int crc = 0xFFFFFFFF;
        for (byte b : bytes) {
            crc ^= (b & 0xFF) << 24;
            for (int i = 0; i < 8; i++) {
                crc = crc < 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
            }
        }
        return crc;
    }

    /** The STM32 unit reads little-endian words: MPEG-2 over each word's bytes reversed, the last word zero-padded. */
    private static int reference(byte[] data) {
        byte[] words = Arrays.copyOf(data, (data.length + 3) / 4 * 4);
        byte[] swapped = new byte[words.length];
        for (int i = 0; i < words.length; i++) {
            swapped[i] = words[i ^ 3];
        }
        return mpeg2(swapped);
    }

    @Test
    public void matchesTheWordwiseCrcWhateverTheChunking() {
        assertEquals(0x0376E6E7, mpeg2("123456789".getBytes()));
        byte[] data = new byte[1031];
        new Random(3).nextBytes(data);

        // Chunks that split words are joined; only the last partial word is padded.
        Stm32Crc chunked = new Stm32Crc();
        chunked.addBytes(data, 5);
        chunked.addBytes(Arrays.copyOfRange(data, 5, 1000), 995);
        chunked.addBytes(Arrays.copyOfRange(data, 1000, 1031), 31);
        assertEquals(reference(data), chunked.finalizeCrc());

        // A whole buffer, as data logging checks one.
        assertEquals(reference(data), new Stm32Crc(true).addBytes(data, data.length).finalizeCrc());
    }
}

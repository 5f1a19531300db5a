package com.dorviren.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class LameEncoderTest {

    /**
     * Copies position to limit from the backing array; a null result adds nothing.
     */
    private static void write(ByteArrayOutputStream out, ByteBuffer mp3) {
        if (mp3 != null) {
            out.write(mp3.array(), mp3.arrayOffset() + mp3.position(), mp3.remaining());
        }
    }

    @Test
    public void recordedPcmBecomesMp3FramesOfTheRecordedLength() {
        // Mp3Record.startRecording for a 44100 Hz mono 16-bit AudioRecord
        int rate = 44100;
        LameEncoderSettings settings = new LameEncoderSettings();
        settings.NumChannels = 1;
        settings.SampleRate = rate;
        // Integer math: 44100 / 2 = 22050, / 1000 = 22, times 4 = 88 kbit/s.
        settings.BitRate = rate / 2 / 1000 * 4;
        settings.Mode = 3;
        settings.Quality = 4;
        settings.Scale = 1.0F;
        LameEncoder encoder = new LameEncoder(settings);

        // performRead: a one-second buffer filled by AudioRecord (native order), its limit at the bytes to keep;
        // the last read keeps only its first half (the recording stopped there)
        ByteBuffer buf = ByteBuffer.allocateDirect(rate * 2).order(ByteOrder.nativeOrder());
        ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
        int[] bytesToSave = {rate * 2, rate};
        for (int read = 0; read < bytesToSave.length; read++) {
            buf.rewind();
            for (int i = 0; i < rate; i++) {
                // Counting samples across reads keeps the 440 Hz tone continuous between buffers.
                buf.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * (read * rate + i) / rate)));
            }
            buf.rewind();
            buf.limit(bytesToSave[read]);
            // processBuffer: samples per channel from the bytes read, 2 bytes a sample
            write(mp3, encoder.encode(buf, buf.capacity() / 2));
            // Restores the full limit so a later fill cannot overflow a half limit.
            buf.limit(buf.capacity());
        }
        write(mp3, encoder.flush());
        encoder.close();

        byte[] out = mp3.toByteArray();
        // An MP3 frame starts with 11 set sync bits: all of byte 0 and the top three of byte 1.
        assertEquals(0xFF, out[0] & 0xFF);
        assertEquals(0xE0, out[1] & 0xE0);
        // 1.5 s at the 80 kbit/s LAME takes for 88, plus the encoder's delay and padding frames
        assertTrue(out.length + " bytes", out.length >= 80000 * 1.5 / 8 && out.length <= 80000 * 1.7 / 8);
    }
}

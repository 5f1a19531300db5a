package com.dorviren.mp3;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * Encodes 16-bit PCM (interleaved when stereo, in the device's byte order as AudioRecord writes it) to MP3 frames
 * with jump3r, the pure-Java port of LAME. Its javax.sound based front end is not used: Android has no javax.sound.
 */
public class LameEncoder {

    private final Lame mLame = new Lame();
    private final LameGlobalFlags mFlags;
    private final int mNumChannels;
    private int[] mLeft = new int[0];
    private int[] mRight = new int[0];
    private byte[] mMp3Buffer = new byte[0];

    public LameEncoder(LameEncoderSettings settings) {
        GainAnalysis gainAnalysis = new GainAnalysis();
        BitStream bitStream = new BitStream();
        Presets presets = new Presets();
        QuantizePVT quantizePVT = new QuantizePVT();
        Quantize quantize = new Quantize();
        VBRTag vbrTag = new VBRTag();
        Version version = new Version();
        ID3Tag id3Tag = new ID3Tag();
        Reservoir reservoir = new Reservoir();
        Takehiro takehiro = new Takehiro();
        MPGLib mpgLib = new MPGLib();
        Interface mpgInterface = new Interface();
        Common common = new Common();

        mLame.setModules(gainAnalysis, bitStream, presets, quantizePVT, quantize, vbrTag, version, id3Tag, mpgLib);
        bitStream.setModules(gainAnalysis, mpgLib, version, vbrTag);
        id3Tag.setModules(bitStream, version);
        presets.setModules(mLame);
        quantize.setModules(bitStream, reservoir, quantizePVT, takehiro);
        quantizePVT.setModules(takehiro, reservoir, mLame.enc.psy);
        reservoir.setModules(bitStream);
        takehiro.setModules(quantizePVT);
        vbrTag.setModules(mLame, bitStream, version);
        mpgLib.setModules(mpgInterface, common);
        mpgInterface.setModules(vbrTag, common);

        mNumChannels = settings.NumChannels;
        mFlags = mLame.lame_init();
        mFlags.num_channels = settings.NumChannels;
        mFlags.in_samplerate = settings.SampleRate;
        mFlags.brate = settings.BitRate;
        mFlags.mode = MPEGMode.values()[settings.Mode];
        mFlags.quality = settings.Quality;
        mFlags.scale = settings.Scale;
        id3Tag.id3tag_init(mFlags);
        mFlags.write_id3tag_automatic = false;
        if (mLame.lame_init_params(mFlags) < 0) {
            throw new IllegalArgumentException("LAME rejected " + settings);
        }
    }

    /**
     * Encodes samplesPerChannel frames read from pcm's position on.
     * @return the MP3 bytes made so far (LAME keeps some samples back until the next call or flush)
     */
    public ByteBuffer encode(ByteBuffer pcm, int samplesPerChannel) {
        ShortBuffer samples = pcm.duplicate().order(ByteOrder.nativeOrder()).asShortBuffer();
        // the buffer's limit marks the bytes to keep
        samplesPerChannel = Math.min(samplesPerChannel, samples.remaining() / mNumChannels);
        if (mLeft.length < samplesPerChannel) {
            mLeft = new int[samplesPerChannel];
            mRight = new int[samplesPerChannel];
            // worst case given by LAME: 1.25 * samples + 7200
            mMp3Buffer = new byte[samplesPerChannel * 5 / 4 + 7200];
        }
        for (int i = 0; i < samplesPerChannel; i++) {
            // LAME's int input is full scale 32 bit
            mLeft[i] = samples.get() << 16;
            mRight[i] = mNumChannels == 2 ? samples.get() << 16 : mLeft[i];
        }
        int length = mLame.lame_encode_buffer_int(mFlags, mLeft, mRight, samplesPerChannel, mMp3Buffer, 0, mMp3Buffer.length);
        return output(mMp3Buffer, length);
    }

    /** Encodes what LAME still holds and ends the stream. */
    public ByteBuffer flush() {
        byte[] tail = new byte[7200];
        return output(tail, mLame.lame_encode_flush(mFlags, tail, 0, tail.length));
    }

    public void close() {
        mLame.lame_close(mFlags);
    }

    private static ByteBuffer output(byte[] mp3, int length) {
        if (length < 0) {
            throw new IllegalStateException("LAME error " + length);
        }
        return length == 0 ? null : ByteBuffer.wrap(mp3, 0, length);
    }
}

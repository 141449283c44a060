/*
 * AudioSource reading uncompressed PCM from WAV (RIFF or RF64) or AIFF/AIFC files. open must run
 * before anything else. It chooses a parser by file extension and walks the chunks to fill in
 * channels, sample rate, bit depth, endianness and the data byte range. It then decides whether
 * samples can pass straight through or must become 32-bit little-endian float, and sets encoding,
 * frame size and duration to match. read returns whole frames from the current position, swapping
 * AIFF bytes and converting where needed. seek maps milliseconds to a frame-aligned byte offset.
 */
package app.audio;

import android.os.Build;

import app.support.CommonUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Locale;
import kotlin.collections.ArraysKt;
import kotlin.text.Charsets;
import kotlin.io.FilesKt;
import kotlin.text.StringsKt;

public final class PcmAudioReader implements AudioSource {
    /**
     * Bits per sample as stored in the file; bitDepth holds what getBitsPerSample reports after
     * open's conversion decision.
     */
    public int bitsPerSample;
    /**
     * Bytes per frame in the file. When the header gives zero, open falls back to channels times
     * bytes per sample.
     */
    public int blockAlign;
    public int bitDepth;
    public int channels;
    /**
     * The sample data occupies dataStart up to dataEnd, exclusive; dataStart stays 0 until a data
     * or SSND chunk is found.
     */
    public long dataEnd;
    public long dataStart;
    public long durationMs;
    public final File file;
    public final String formatName;
    public boolean isBigEndian;
    public boolean isFloat;
    public final RandomAccessFile raf;
    public int sampleRate;
    /**
     * File offset of the next frame that read takes; read and seek keep it between dataStart and
     * dataEnd.
     */
    public long position;
    /**
     * Bytes per output frame: blockAlign for pass-through, and channels * 4 whenever the output is
     * 32-bit float.
     */
    public int frameSize;
    public boolean needsConversion;
    /**
     * Starts at 2. open sets it to 4 for float output, to 21 or 22 for 24-bit or 32-bit integer
     * pass-through, and to 2 otherwise.
     */
    public int encoding;
    public int outputSampleRate;
    public boolean convertedToFloat;

    /**
     * Only opens the file; the fields keep 16-bit defaults until open parses the header.
     */
    public PcmAudioReader(File file) throws FileNotFoundException {
        this.file = file;
        this.raf = new RandomAccessFile(file, "r");
        this.bitsPerSample = 16;
        this.encoding = 2;
        this.bitDepth = 16;
        this.formatName = "PCM";
        this.frameSize = 1;
    }

    @Override
    public final void close() {
        try {
            this.raf.close();
        } catch (Exception e) {
        }
    }

    @Override
    public final long getDuration() {
        return this.durationMs;
    }

    @Override
    public final void open() throws IOException, AudioFormatException {
        // The extension alone chooses the parser, compared case-insensitively. aif, aifc and aiff
        // go to the AIFF branch, and every other file must be RIFF or RF64 WAVE.
        String ext = FilesKt.getExtension(this.file).toLowerCase(Locale.ROOT);
        Charset charset = Charsets.US_ASCII;
        if (!ext.equals("aif") && !ext.equals("aifc") && !ext.equals("aiff")) {
            byte[] header = new byte[12];
            this.raf.readFully(header);
            String id2 = new String(header, 0, 4, charset);
            if (!id2.equals("RIFF") && !id2.equals("RF64")) {
                throw new AudioFormatException();
            }
            if (!new String(header, 8, 4, charset).equals("WAVE")) {
                throw new AudioFormatException();
            }
            int fmtFormatCode2 = 1;
            boolean foundFmt2 = false;

            // Walks the chunks while a full 8-byte header remains; each header is a four-character
            // id followed by a little-endian 32-bit size.
            while (this.raf.getFilePointer() + 8 <= this.raf.length()) {
                String id3 = CommonUtils.readFourCc(this.raf);
                long size32 = CommonUtils.readIntLittleEndian(this.raf);
                // The size is treated as unsigned, so sizes of 2 GiB and above stay positive.
                long chunkLength32 = size32 & 0xFFFFFFFFL;
                long chunkPositionAfterHeader = this.raf.getFilePointer();

                if (id3.equals("fmt ")) {
                    if (chunkLength32 < 16L) throw new AudioFormatException();

                    // Format code 1 is integer PCM and 3 is IEEE float; 65534 is the extensible
                    // form, which is resolved below from its sub-format.
                    fmtFormatCode2 = CommonUtils.readShortLittleEndian(this.raf);
                    this.channels = CommonUtils.readShortLittleEndian(this.raf);
                    this.sampleRate = CommonUtils.readIntLittleEndian(this.raf);
                    // Skips the average byte rate field; block align and bits per sample follow
                    // it.
                    this.raf.skipBytes(4);
                    this.blockAlign = CommonUtils.readShortLittleEndian(this.raf);
                    this.bitsPerSample = CommonUtils.readShortLittleEndian(this.raf);

                    // An extensible fmt chunk shorter than 40 bytes keeps code 65534 and is
                    // rejected below.
                    if (fmtFormatCode2 == 65534 && chunkLength32 >= 40L) {
                        this.raf.skipBytes(8); // extension size + valid bits + channel mask

                        byte[] subFormat = new byte[4];
                        this.raf.readFully(subFormat);

                        // Only the first four bytes of the sub-format GUID are read,
                        // little-endian, and they must give 1 for PCM or 3 for float.
                        int firstBytes =
                                (subFormat[0] & 0xFF) |
                                        ((subFormat[1] & 0xFF) << 8) |
                                        ((subFormat[2] & 0xFF) << 16) |
                                        ((subFormat[3] & 0xFF) << 24);

                        if (firstBytes == 1) fmtFormatCode2 = 1;
                        else if (firstBytes == 3) fmtFormatCode2 = 3;
                        else throw new AudioFormatException();
                    }

                    if (fmtFormatCode2 == 1) {
                        this.isFloat = false;
                    } else if (fmtFormatCode2 == 3) {
                        this.isFloat = true;
                    } else {
                        throw new AudioFormatException();
                    }

                    foundFmt2 = true;

                } else if (id3.equals("data")) {
                    // If the data chunk comes before fmt, the loop scans on past it, and dataStart
                    // stays set for the check after the loop.
                    this.dataStart = this.raf.getFilePointer();
                    // An all-ones size is taken to mean that the data runs to the end of the file.
                    long dataLength32 = (chunkLength32 == 4294967295L) ? this.raf.length() - this.raf.getFilePointer() : chunkLength32;
                    this.dataEnd = this.raf.getFilePointer() + dataLength32;

                    // đã gặp fmt thì không cần đọc tiếp
                    if (foundFmt2) {
                        break;
                    }
                }

                // cấu trúc chunk
                long padding32 = size32 & 1L;
                // Chunks are padded to an even length, so an odd size such as 17 moves 18 bytes
                // past the header.
                long newPos32 = chunkPositionAfterHeader + chunkLength32 + padding32;

                // Stops if the position would go back; a zero-length chunk still moves on past its
                // header.
                if (newPos32 < chunkPositionAfterHeader) break;
                // Clamped to the file length, so a truncated last chunk ends the loop.
                this.raf.seek(Math.min(newPos32, this.raf.length()));
            }

            // Both a fmt chunk and a data chunk are required. A data chunk can never start at
            // offset 0, so a dataStart of 0 means none was found.
            if (!foundFmt2 || this.dataStart == 0L) throw new AudioFormatException();
        } else {
            byte[] header = new byte[12];
            this.raf.readFully(header);
            if (!new String(header, 0, 4, charset).equals("FORM")) {
                throw new AudioFormatException();
            }
            String formType = new String(header, 8, 4, charset);
            if (!formType.equals("AIFF") && !formType.equals("AIFC")) {
                throw new AudioFormatException();
            }
            // AIFF samples are big-endian unless the compression type below says otherwise.
            this.isBigEndian = true;
            String compression = "NONE";
            while (this.raf.getFilePointer() + 8 <= this.raf.length()) {
                String id = CommonUtils.readFourCc(this.raf);
                // AIFF chunk sizes are big-endian, unlike WAV's.
                long size = CommonUtils.readIntBigEndian(this.raf);
                long chunkSize = size & 4294967295L;
                long chunkStart = this.raf.getFilePointer();
                if (id.equals("COMM") && chunkSize >= 18L) {
                    this.channels = CommonUtils.readShortBigEndian(this.raf);
                    // Skips the frame count; duration comes from the SSND byte range instead.
                    this.raf.skipBytes(4);
                    this.bitsPerSample = CommonUtils.readShortBigEndian(this.raf);
                    byte[] extended80 = new byte[10];
                    this.raf.readFully(extended80);
                    // The rate is an 80-bit extended float: a 15-bit exponent with the sign bit
                    // masked off and a bias of 16383, followed by a 64-bit mantissa with an
                    // explicit integer bit.
                    int exponent = ((extended80[0] & Byte.MAX_VALUE) << 8) | (extended80[1] & 255);
                    long mantissa = 0;
                    for (int i = 2; i < 10; i++) {
                        mantissa = (mantissa << 8) | ((long) (extended80[i] & 255));
                    }
                    // 16446 is 16383 + 63, so shifting the mantissa by exponent - 16446 gives the
                    // integer rate. For example, 44100 Hz is stored with exponent 16398 and
                    // mantissa 0xAC44 << 48; that is a right shift of 48, giving 0xAC44 = 44100.
                    int it = exponent - 16446;
                    this.sampleRate = (exponent == 0 || mantissa == 0) ? 0 : it >= 0 ? (int) (mantissa << it) : (int) (mantissa >>> (-it));
                    // AIFC adds a compression type after the rate; trimming lets a padded code
                    // such as 'raw ' match raw.
                    if (formType.equals("AIFC") && chunkSize >= 22L) {
                        compression = StringsKt.trim(CommonUtils.readFourCc(this.raf)).toString();
                    }
                } else if (id.equals("SSND") && chunkSize >= 8L) {
                    // SSND begins with an offset and a block size. Samples start offset bytes
                    // after those 8 bytes and run to the end of the chunk.
                    long offset = CommonUtils.readIntBigEndian(this.raf) & 4294967295L;
                    this.raf.skipBytes(4);
                    this.dataStart = this.raf.getFilePointer() + offset;
                    this.dataEnd = chunkStart + chunkSize;
                }
                this.raf.seek(Math.min(chunkStart + chunkSize + (size & 1L), this.raf.length())); // cấu trúc chunk
            }
            // FL32 and fl32 mean big-endian float, sowt means little-endian integers, and the
            // other listed codes stay big-endian. Plain AIFF never reads a code and so stays NONE;
            // an unlisted AIFC code is rejected.
            switch (compression) {
                case "FL32":
                case "fl32":
                    this.isFloat = true;
                    this.isBigEndian = true;
                    break;
                case "in24":
                case "in32":
                case "raw":
                case "NONE":
                case "twos":
                    this.isBigEndian = true;
                    break;
                case "sowt":
                    this.isBigEndian = false;
                    break;
                default:
                    if (formType.equals("AIFC") && !compression.equals("NONE")) {
                        throw new AudioFormatException();
                    }
                    break;
            }
            if (this.dataStart == 0L || this.sampleRate <= 0) {
                throw new AudioFormatException();
            }
        }
        // These checks are shared by both parsers: channels and rate must be positive.
        if (this.channels <= 0 || this.sampleRate <= 0) {
            throw new AudioFormatException();
        }
        if (this.blockAlign <= 0) {
            // For example, 2 channels at 24 bits give 2 * 3 = 6 bytes per frame.
            int bytesPerSampleFallback = (this.bitsPerSample + 7) / 8;
            this.blockAlign = Math.max(1, this.channels * bytesPerSampleFallback);
        }
        boolean directFloat32 = this.isFloat && this.bitsPerSample == 32;
        boolean directInt16 = !this.isFloat && this.bitsPerSample == 16;
        // 24-bit and 32-bit integer pass-through needs API level 31 or higher; on older levels
        // those depths are converted.
        boolean directInt24Or32Android12 = !this.isFloat
                && ((this.bitsPerSample == 24 && Build.VERSION.SDK_INT >= 31)
                || (this.bitsPerSample == 32 && Build.VERSION.SDK_INT >= 31));
        // Every other case becomes 32-bit float in read: 8-bit or 64-bit integers, float that is
        // not 32-bit, and 24-bit or 32-bit integers before API 31.
        boolean needsConversion = !(directFloat32 || directInt16 || directInt24Or32Android12);
        this.needsConversion = needsConversion;
        this.outputSampleRate = this.sampleRate;
        int finalOutputSampleRate = this.sampleRate;
        // Float output reports encoding 4 and depth 32; integer pass-through keeps the file's
        // depth with encoding 21 for 24-bit, 22 for 32-bit or 2 for 16-bit.
        this.encoding = (directFloat32 || needsConversion) ? 4 : (this.bitsPerSample == 24 ? 21 : (this.bitsPerSample == 32 ? 22 : 2));
        this.bitDepth = (directFloat32 || needsConversion) ? 32 : this.bitsPerSample;
        // True only for integer data that read converts; 64-bit float files are also converted but
        // leave this false.
        this.convertedToFloat = needsConversion && !this.isFloat;
        this.frameSize = (!needsConversion && !directFloat32) ? this.blockAlign : (this.channels * 4);
        // Duration is whole frames * 1000 / rate, truncated. For example, 10,584,000 data bytes at
        // blockAlign 4 and 44100 Hz give 2,646,000 frames, which is 60000 ms.
        this.durationMs = ((this.dataEnd - this.dataStart) / ((long) Math.max(1, this.blockAlign))) * 1000 / ((long) finalOutputSampleRate);
        this.position = this.dataStart;
        this.raf.seek(this.dataStart);
    }

    @Override
    public final int read(byte[] outputFloatPcm) throws IOException {
        float sampleValue;
        long j = this.position;
        if (j >= this.dataEnd) {
            return -1;
        }
        // The output buffer limits the frames taken. For example, converting 24-bit stereo has
        // frameSize 8 and blockAlign 6, so a 4096-byte buffer takes 512 frames, which is 3072
        // input bytes and 4096 output bytes.
        int framesThatFit = outputFloatPcm.length / Math.max(1, this.frameSize);
        if (framesThatFit <= 0) {
            return 0;
        }
        int align = Math.max(1, this.blockAlign);
        long remainingBytes = this.dataEnd - j;
        // Clamped so the int cast below cannot overflow for very large data ranges.
        if (remainingBytes > 2147483647L) {
            remainingBytes = 2147483647L;
        }
        int maxReadableBytes = Math.min(framesThatFit * align, (int) remainingBytes);
        // Trims to whole frames; less than one frame remaining counts as end of data.
        int safeReadBytes = maxReadableBytes - (maxReadableBytes % align);
        if (safeReadBytes <= 0) return -1;

        byte[] rawBuffer = new byte[safeReadBytes];

        // Every read starts from position rather than from wherever the file pointer happens to
        // be.
        this.raf.seek(this.position);
        int actualReadBytes = this.raf.read(rawBuffer);

        if (actualReadBytes <= 0) return -1;
        // A short read that ends mid-frame is rolled back: position advances only by whole frames,
        // and the file pointer moves back so the leftover bytes are read again on the next call.
        int usableReadBytes = actualReadBytes - (actualReadBytes % this.blockAlign);
        this.position += actualReadBytes;
        if (actualReadBytes != usableReadBytes) {
            this.position -= (actualReadBytes - usableReadBytes);
            this.raf.seek(position);
        }
        if (usableReadBytes <= 0) return -1;
        // Reverses each sample's bytes in place so all later code sees little-endian data; for
        // example, the 24-bit bytes 12 34 56 become 56 34 12.
        if (this.isBigEndian) {
            int bytesPerSample = Math.max(1, (this.bitsPerSample + 7) / 8);
            int firstIndex = 0;
            while (firstIndex + bytesPerSample <= usableReadBytes) {
                int nextIndex = firstIndex + bytesPerSample;
                int lastIndex = nextIndex - 1;
                while (firstIndex < lastIndex) {
                    byte temp = rawBuffer[firstIndex];
                    rawBuffer[firstIndex] = rawBuffer[lastIndex];
                    rawBuffer[lastIndex] = temp;
                    firstIndex++;
                    lastIndex--;
                }
                firstIndex = nextIndex;
            }
        }
        // Big-endian 32-bit float enters here only because of the swap above; it needs no
        // conversion and is copied as it is.
        if (this.needsConversion || (this.isFloat && this.bitsPerSample == 32 && this.isBigEndian)) {
            if ((this.isFloat && this.bitsPerSample == 32) != true) {
                int bytesPerSample2 = this.bitsPerSample;
                int channelsPerFrame = this.channels;

                int bytesPerSampleSafe = Math.max(1, (bytesPerSample2 + 7) / 8);
                int channelsSafe = Math.max(1, channelsPerFrame);

                // Counts whole frames in the raw bytes; the loop then converts frameCount *
                // channels samples in file order.
                int frameCount = usableReadBytes / (bytesPerSampleSafe * channelsSafe);

                ByteBuffer outputFloatBuffer =
                        ByteBuffer.wrap(outputFloatPcm).order(ByteOrder.LITTLE_ENDIAN);
                // Little-endian view of the raw bytes, used only by the 64-bit case, which is
                // correct because any big-endian input has already been swapped.
                ByteBuffer inputBuffer = ByteBuffer.wrap(rawBuffer).order(ByteOrder.LITTLE_ENDIAN);

                int byteOffset = 0;
                for (int i = 0; i < frameCount * channelsPerFrame; i++) {
                    if (byteOffset + bytesPerSampleSafe > usableReadBytes) break;

                    // The switch is on bits per sample, not bytes. 8-bit WAV data is unsigned and
                    // centred on 128; 8-bit AIFF data (big-endian) is signed.
                    switch (bytesPerSample2) {
                        case 8:
                            sampleValue = this.isBigEndian ? rawBuffer[byteOffset] / 128.0f : ((rawBuffer[byteOffset] & 0xFF) - 128) / 128.0f;
                            break;

                        case 16:
                            short shortSample =
                                    (short) ((rawBuffer[byteOffset] & 0xFF) |
                                            ((rawBuffer[byteOffset + 1] & 0xFF) << 8));
                            // Dividing by 32768 maps -32768 to exactly -1.0 and 32767 to just
                            // under 1.0.
                            sampleValue = shortSample / 32768.0f;
                            break;

                        case 24:
                            int int24Sample =
                                    (rawBuffer[byteOffset] & 0xFF) |
                                            ((rawBuffer[byteOffset + 1] & 0xFF) << 8);
                            int24Sample |= (rawBuffer[byteOffset + 2] & 0xFF) << 16;

                            // mở rộng dấu từ 24 bit lên 32 bit
                            if ((int24Sample & 0x800000) != 0) {
                                int24Sample |= 0xFF000000;
                            }

                            // 8388608 is 2^23, so the sign-extended 24-bit value lands in [-1.0,
                            // 1.0).
                            sampleValue = int24Sample / 8388608.0f;
                            break;

                        case 64:
                            // 8-byte samples: doubles, or 64-bit integers.
                            sampleValue = this.isFloat ? (float) inputBuffer.getDouble(byteOffset) : inputBuffer.getLong(byteOffset) / 9.223372E18f;
                            break;

                        case 32:
                        default:
                            int int32Sample =
                                    (rawBuffer[byteOffset] & 0xFF) |
                                            ((rawBuffer[byteOffset + 1] & 0xFF) << 8);
                            int32Sample |= (rawBuffer[byteOffset + 2] & 0xFF) << 16;
                            // The top byte is not masked, so its sign carries into the int; for
                            // example, bytes 00 00 00 80 give -2^31, which scales to -1.0.
                            int32Sample |= rawBuffer[byteOffset + 3] << 24;

                            sampleValue = int32Sample / 2147483648.0f;
                            break;
                    }

                    // putFloat advances sequentially, so output sample i lands at byte 4 * i.
                    outputFloatBuffer.putFloat(sampleValue);
                    byteOffset += bytesPerSampleSafe;
                }

                // Returns the number of float bytes, 4 per sample; for example, 512 stereo frames
                // give 4096.
                return frameCount * channelsPerFrame * 4;

            }
            // nếu nguyên bản đã là float 32 bit thì nhét trực tiếp
            ArraysKt.copyInto(rawBuffer, outputFloatPcm, 0, 0, usableReadBytes);
        } else {
            ArraysKt.copyInto(rawBuffer, outputFloatPcm, 0, 0, usableReadBytes);
        }
        // Pass-through returns the number of bytes copied, which is always a whole number of
        // frames.
        return usableReadBytes;
    }

    @Override
    public final void seek(long position) throws IOException {
        // The argument is in milliseconds; negative values clamp to 0.
        long positionMs = Math.max(0L, position);
        int bytesPerFrame = Math.max(1, this.blockAlign);
        // Milliseconds become whole frames and then bytes. For example, 1500 ms at 44100 Hz with
        // blockAlign 4 gives 66150 frames, which is byte 264600 past dataStart.
        long audioDataBytePosition = (((positionMs * this.sampleRate) / 1000) * bytesPerFrame) + this.dataStart;
        long calculatedPosition;
        // Positions past the end clamp to dataEnd, so the next read returns -1.
        if (audioDataBytePosition <= this.dataEnd) {
            calculatedPosition = audioDataBytePosition;
        } else {
            calculatedPosition = this.dataEnd;
        }
        this.position = calculatedPosition;
        this.raf.seek(calculatedPosition);
    }

    @Override
    public final boolean isConvertedToFloat() {
        return this.convertedToFloat;
    }

    @Override
    public final int getSampleRate() {
        return this.sampleRate;
    }

    @Override
    public final int getChannels() {
        return this.channels;
    }

    @Override
    public final int getOutputSampleRate() {
        // Equals sampleRate after open, because no resampling happens in this reader.
        return this.outputSampleRate;
    }

    @Override
    public final int getBitsPerSample() {
        // Reports the output depth chosen in open, not the file's bitsPerSample.
        return this.bitDepth;
    }

    @Override
    public final int getEncoding() {
        return this.encoding;
    }

    @Override
    public final String getFormat() {
        return this.formatName;
    }

    @Override
    public final int getFrameSize() {
        return this.frameSize;
    }
}

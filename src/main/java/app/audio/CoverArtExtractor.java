/*
 * Finds cover art for an audio file and returns the absolute path of a cached image file, or an
 * empty string when no image is found or it cannot be written. getEmbeddedCoverPath first looks in
 * a cache directory for a file named by a hash of the audio file's path, modification time and
 * size. On a miss it picks a container parser by file extension (ID3 frames, MP4 atoms, FLAC
 * metadata blocks, base64 picture comments or APE tag items), then tries an image file beside the
 * audio file, and finally MediaMetadataRetriever. Each reader opens its own handle, returns raw
 * bytes or null on any failure, and checks its candidate through the shared isImage, isPng and
 * isWebp signature tests.
 */
package app.audio;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.util.Base64;

import app.support.CommonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import kotlin.collections.ArraysKt;
import kotlin.text.Charsets;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

/**
 * Holds only static members, so nothing here keeps state between calls.
 */
public abstract class CoverArtExtractor {

    /**
     * Returns the cached path when one exists, otherwise extracts, saves and returns a new one;
     * files shorter than 32 bytes, missing paths and directories give an empty string.
     */
    public static String getEmbeddedCoverPath(Context context, String audioPath) {
        File audioFile = new File(audioPath);
        if (!audioFile.isFile() || audioFile.length() < 32L) {
            return "";
        }
        // The stem built below is the unsigned hex form of the key's hashCode, so a hash of -1
        // becomes "ffffffff"; because modification time and size are part of the key, an edited
        // file gets a new stem and its older cache entries are no longer looked up.
        File storageDirectory = new File(context.getCacheDir(), "embedded-covers");
        // The mkdirs result is ignored; if the directory cannot be created, the later write throws
        // and the method returns an empty string.
        storageDirectory.mkdirs();
        // Cache key derived from path, modification time and size of the audio file
        String stem = Long.toString((audioFile.getAbsolutePath() + "|" + audioFile.lastModified() + "|" + audioFile.length()).hashCode() & 0xFFFFFFFFL, 16);
        String[] extensions = {"jpg", "png", "webp"};
        // A cached file must be over 32 bytes, the same floor isImage uses, so a truncated or
        // empty entry is treated as a miss and is regenerated.
        for (int i = 0; i < 3; i++) {
            File candidate = new File(storageDirectory, stem + '.' + extensions[i]);
            if (candidate.isFile() && candidate.length() > 32L) {
                return candidate.getAbsolutePath();
            }
        }
        // Lowercasing lets "MP3" match "mp3"; a name without an extension gives an empty string,
        // which matches no case below.
        String extension = FilesKt.getExtension(audioFile).toLowerCase(Locale.ROOT);
        byte[] imageBytes = null;
        // Extensions with no case skip straight to the sidecar image and MediaMetadataRetriever
        // fallbacks.
        switch (extension) {
            case "mp3":
            case "wav":
            case "wave":
            case "aif":
            case "aiff":
            case "aifc":
            case "dsf":
            case "dff":
                // WAV, AIFF and DSD files go through the ID3 reader, which also follows the tag
                // offset stored in a DSD header.
                imageBytes = readId3CoverPicture(audioFile);
                break;
            case "m4a":
            case "mp4":
            case "alac":
            case "m4b":
            case "aac":
                imageBytes = readMp4CoverPicture(audioFile);
                break;
            case "flac":
            case "fla":
                imageBytes = readFlacCoverPicture(audioFile);
                // When the file lacks the native FLAC marker or has no usable picture block, the
                // text scan for a base64 picture comment is tried next.
                if (imageBytes == null) {
                    imageBytes = readOggCoverPicture(audioFile);
                }
                break;
            case "ogg":
            case "oga":
            case "opus":
                imageBytes = readOggCoverPicture(audioFile);
                break;
            case "ape":
            case "wv":
            case "tak":
                imageBytes = readApeCoverPicture(audioFile);
                break;
        }
        // Fallback order matters: an embedded picture wins over an image in the folder, and the
        // platform retriever is tried last.
        if (imageBytes == null) {
            imageBytes = readImageBesideAudio(audioFile);
        }
        if (imageBytes == null) {
            imageBytes = readMediaRetrieverPicture(audioFile);
        }
        if (imageBytes == null) {
            return "";
        }
        String out;
        // The saved extension follows the image's own signature, not the audio format; any image
        // that is neither PNG nor WebP is the third signature isImage accepts and is saved as jpg.
        if (isPng(imageBytes, 0)) {
            out = "png";
        } else if (isWebp(imageBytes, 0)) {
            out = "webp";
        } else {
            out = "jpg";
        }
        File outputFile = new File(storageDirectory, stem + '.' + out);
        try {
            // If the write throws, closeFinally closes the stream and the rethrown error lands in
            // the catch below, returning an empty string.
            FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
            try {
                fileOutputStream.write(imageBytes);
            } catch (Throwable t) {
                CloseableKt.closeFinally(fileOutputStream, t);
                throw t;
            }
            fileOutputStream.close();
            return outputFile.getAbsolutePath();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Arrays.equals compares length as well as content, so a probe buffer only matches a constant
     * of the same size, such as the 4-byte FLAC probe and the 8-byte APE header.
     */
    public static final byte[] FLAC_MAGIC = "fLaC".getBytes(Charsets.US_ASCII);
    public static final byte[] ID3_MAGIC = "ID3".getBytes(Charsets.US_ASCII);
    public static final byte[] DSD_MAGIC = "DSD ".getBytes(Charsets.US_ASCII);
    public static final byte[] APE_MAGIC = "APETAGEX".getBytes(Charsets.US_ASCII);
    /**
     * Only its length, 23 bytes, is used: readOggCoverPicture needs at least that many bytes and
     * skips that many characters past each match.
     */
    public static final byte[] METADATA_BLOCK_PICTURE_KEY = "METADATA_BLOCK_PICTURE=".getBytes(Charsets.US_ASCII);

    /**
     * Reads an ID3v2 tag from the file start, or from the offset in a DSD header, walks its frames
     * and returns the image found in the first APIC or PIC frame that holds one; any exception
     * gives null.
     */
    private static byte[] readId3CoverPicture(File audioFile) {
        long id3Offset = 0;
        byte[] apicTagBytes = null;
        try {
            RandomAccessFile input = new RandomAccessFile(audioFile, "r");
            try {
                byte[] header = new byte[10];
                byte[] magicProbe = new byte[4];
                input.seek(0L);
                if (input.read(magicProbe) == 4 && Arrays.equals(magicProbe, ID3_MAGIC)) {
                    id3Offset = 0L;
                } else {
                    input.seek(0L);
                    // Tries the 28-byte DSD header; if it does not match, id3Offset stays zero and
                    // the tag is read from the file start.
                    byte[] dsdHeader = new byte[28];
                    if (input.read(dsdHeader) == 28 && Arrays.equals(ArraysKt.copyOfRange(dsdHeader, 0, 4), DSD_MAGIC)) {
                        // DSD header holds the offset of the ID3v2 chunk as a little-endian 64-bit value
                        id3Offset = 0L;
                        for (int i = 27; i >= 20; i--) {
                            id3Offset = (id3Offset << 8) | ((long) dsdHeader[i] & 0xFF);
                        }
                        // An offset outside the file falls back to zero rather than aborting, so
                        // the start of the file is still checked for a tag.
                        if (0L > id3Offset || id3Offset >= input.length()) {
                            id3Offset = 0L;
                        }
                    }
                }
                // The 10-byte tag header must fit before the file end.
                if (id3Offset >= 0L && id3Offset + 10L <= input.length()) {
                    input.seek(id3Offset);
                    if (input.read(header) == 10 && header[0] == 'I' && header[1] == 'D' && header[2] == '3') {
                        int majorVersion = header[3] & 0xFF;
                        // The size in the header is synchsafe and excludes the 10-byte header
                        // itself, so the frames fill exactly tagSize bytes after it.
                        int tagSize = readSynchsafeInt(header, 6);
                        if (tagSize > 0 && id3Offset + 10L + tagSize <= input.length()) {
                            byte[] tagBuffer = new byte[tagSize];
                            // Reading the header left the file pointer just past it, so this reads
                            // the frame area directly.
                            input.readFully(tagBuffer);
                            // ID3v2.2 frames have 6-byte headers, later versions 10-byte headers
                            int headerLength = majorVersion < 3 ? 6 : 10;
                            int offset = 0;
                            // Frames are read while a full frame header still fits; the loop exits
                            // on padding, on a bad size or when a picture is found.
                            while (offset + headerLength < tagSize) {
                                int frameStart = offset + headerLength;
                                int frameTagBytes = majorVersion >= 3 ? 4 : 3;
                                // A zero byte where a frame ID should be marks the padding after
                                // the last frame.
                                if (tagBuffer[offset] == 0) {
                                    break;
                                }
                                String frameId = new String(tagBuffer, offset, frameTagBytes, Charsets.US_ASCII);
                                // Version 4 sizes are synchsafe, version 3 sizes are plain 32-bit
                                // big-endian, and version 2.2 sizes are 24-bit big-endian after a
                                // 3-character ID; for example bytes 00 01 00 at offset+3 give 256.
                                int frameSize = majorVersion >= 4 ? readSynchsafeInt(tagBuffer, offset + 4) : (majorVersion == 3 ? (offset + 8 > tagSize ? -1 : ((tagBuffer[offset + 4] & 0xFF) << 24) | ((tagBuffer[offset + 5] & 0xFF) << 16) | ((tagBuffer[offset + 6] & 0xFF) << 8) | (tagBuffer[offset + 7] & 0xFF)) : ((tagBuffer[offset + 3] & 0xFF) << 16) | ((tagBuffer[offset + 4] & 0xFF) << 8) | (tagBuffer[offset + 5] & 0xFF));
                                // A zero, negative or overrunning size stops the walk, because
                                // later frame positions could not be trusted.
                                if (frameSize <= 0 || frameStart + frameSize > tagSize) {
                                    break;
                                }
                                if (frameId.equals("APIC") || frameId.equals("PIC")) {
                                    // findImageData skips the frame's leading fields by scanning
                                    // for the first image signature instead of parsing them.
                                    byte[] imageData = findImageData(tagBuffer, frameStart, frameSize);
                                    if (imageData != null) {
                                        apicTagBytes = imageData;
                                        break;
                                    }
                                }
                                // The next frame starts right after this frame's header and body.
                                offset += headerLength + frameSize;
                            }
                        }
                    }
                }
                input.close();
            } catch (Throwable t) {
                CloseableKt.closeFinally(input, t);
                throw t;
            }
        } catch (Exception e) {
            return null;
        }
        return apicTagBytes;
    }

    /**
     * Combines the low 7 bits of four bytes, so the largest value is 2^28 - 1; bytes 00 00 02 01
     * give (2 << 7) | 1 = 257. Returns -1 when fewer than four bytes remain.
     */
    public static int readSynchsafeInt(byte[] bytes, int offset) {
        if (offset + 4 > bytes.length) {
            return -1;
        }
        return ((bytes[offset] & 0x7F) << 21) | ((bytes[offset + 1] & 0x7F) << 14) | ((bytes[offset + 2] & 0x7F) << 7) | (bytes[offset + 3] & 0x7F);
    }

    /**
     * Scans forward from offset for the first position where a JPEG, PNG or WebP signature starts
     * and returns everything from there to the end of the range, or null.
     */
    public static byte[] findImageData(byte[] buffer, int offset, int length) {
        int limit = Math.min(buffer.length, offset + length);
        int start = offset;
        // At least nine bytes must remain past start for a position to be tried.
        while (start + 8 < limit) {
            if ((start + 1 < buffer.length && buffer[start] == -1 && buffer[start + 1] == -40) || isPng(buffer, start) || isWebp(buffer, start)) {
                byte[] image = ArraysKt.copyOfRange(buffer, start, limit);
                if (isImage(image)) {
                    return image;
                }
                // Only the first signature position is considered; if the copy fails isImage, for
                // example because it is 32 bytes or fewer, the scan does not continue.
                return null;
            }
            start++;
        }
        return null;
    }

    /**
     * Finds an APEv2 footer at the end of the file or before a trailing 128-byte block, reads the
     * items it describes and returns the image from the first item whose key contains "cover".
     */
    private static byte[] readApeCoverPicture(File audioFile) {
        try {
            RandomAccessFile input = new RandomAccessFile(audioFile, "r");
            try {
                Long footerOffset;
                byte[] header = new byte[8];
                // APE footer sits at the end of the file, or before a trailing 128-byte ID3v1 tag
                long[] footerCandidates = {
                    input.length() - 32L,
                    (input.length() - 128L) - 32L
                };
                int i = 0;
                while (true) {
                    if (i < 2) {
                        long candidate = footerCandidates[i];
                        // For files shorter than the footer the candidate is negative and is
                        // skipped.
                        if (candidate >= 0) {
                            input.seek(candidate);
                            if (input.read(header) == 8 && Arrays.equals(header, APE_MAGIC)) {
                                footerOffset = candidate;
                                break;
                            }
                        }
                        i++;
                    } else {
                        footerOffset = null;
                        break;
                    }
                }
                if (footerOffset == null) {
                    input.close();
                    return null;
                }
                long base = footerOffset;
                input.seek(base);
                byte[] footer = new byte[32];
                if (input.read(footer) != 32) {
                    input.close();
                    return null;
                }
                if (!Arrays.equals(ArraysKt.copyOfRange(footer, 0, 8), APE_MAGIC)) {
                    input.close();
                    return null;
                }
                // Footer fields are little-endian: tag size at byte 12, which counts the items and
                // the footer but not any header, and item count at byte 16.
                int tagBytes = readIntLe(footer, 12);
                int itemCount = readIntLe(footer, 16);
                // Sizes of 32 or less and counts outside 1..256 are rejected, which also covers
                // the -1 readIntLe returns on a short buffer.
                if (tagBytes <= 32 || itemCount <= 0 || itemCount > 256) {
                    input.close();
                    return null;
                }
                // Items end where the footer starts; for a footer at 1000 with tagBytes 532, items
                // start at 500 and the buffer holds 500 bytes.
                long tagOffset = (base + 32) - tagBytes;
                if (tagOffset < 0) {
                    input.close();
                    return null;
                }
                input.seek(tagOffset);
                byte[] buffer = new byte[tagBytes - 32];
                input.readFully(buffer);
                int offset = 0;
                int index = 0;
                while (true) {
                    if (index < itemCount) {
                        int offset2 = offset;
                        // Each item needs 8 bytes for its size and flags before its key.
                        if (offset2 + 8 > buffer.length) {
                            break;
                        }
                        // Item layout: value size, flags, NUL-terminated key, value
                        int size = readIntLe(buffer, offset2);
                        int nameStart = offset2 + 8;
                        int nameEnd = -1;
                        int i2 = nameStart;
                        while (true) {
                            if (i2 >= buffer.length) {
                                break;
                            }
                            if (buffer[i2] == 0) {
                                nameEnd = i2;
                                break;
                            }
                            i2++;
                        }
                        // A key with no NUL terminator or a negative value size ends the walk.
                        if (nameEnd < 0 || size < 0) {
                            break;
                        }
                        int valueStart = nameEnd + 1;
                        int valueEnd = valueStart + size;
                        if (valueEnd > buffer.length) {
                            break;
                        }
                        String key = new String(buffer, nameStart, nameEnd - nameStart, Charsets.UTF_8).toLowerCase(Locale.ROOT);
                        byte[] value = ArraysKt.copyOfRange(buffer, valueStart, valueEnd);
                        // The key was lowercased above, so any letter case of "cover" matches.
                        if (StringsKt.contains(key, "cover", false)) {
                            // Scanning the value skips any text stored ahead of the image data.
                            byte[] image = findImageData(value, 0, value.length);
                            if (image != null) {
                                byte[] image2 = image;
                                input.close();
                                return image2;
                            }
                        }
                        index++;
                        // Items are packed back to back, so the next one starts where this value
                        // ends.
                        offset = valueEnd;
                    } else {
                        break;
                    }
                }
                input.close();
                return null;
            } catch (Throwable t) {
                CloseableKt.closeFinally(input, t);
                throw t;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads a little-endian 32-bit int; bytes 10 02 00 00 give 528. Returns -1 when fewer than
     * four bytes remain, which equals a stored value of FF FF FF FF.
     */
    public static int readIntLe(byte[] bytes, int offset) {
        if (offset + 4 > bytes.length) {
            return -1;
        }
        return (bytes[offset] & 0xFF) | ((bytes[offset + 1] & 0xFF) << 8) | ((bytes[offset + 2] & 0xFF) << 16) | ((bytes[offset + 3] & 0xFF) << 24);
    }

    /**
     * Checks the native FLAC marker, then walks the metadata blocks until the first PICTURE block,
     * the last-block flag or the file end.
     */
    private static byte[] readFlacCoverPicture(File audioFile) {
        try {
            RandomAccessFile input = new RandomAccessFile(audioFile, "r");
            try {
                byte[] magic = new byte[4];
                if (input.read(magic) != 4 || !Arrays.equals(magic, FLAC_MAGIC)) {
                    input.close();
                    return null;
                }
                byte[] pictureBytes = null;
                while (input.getFilePointer() + 4 <= input.length()) {
                    // Metadata block header: last-block flag, 7-bit type, 24-bit length
                    int header = input.readInt();
                    // Header 0x86000100 gives last = true, type 6 and size 256.
                    boolean last = (header & 0x80000000) != 0;
                    int blockType = (header >>> 24) & 0x7F;
                    int blockSize = header & 0xFFFFFF;
                    if (blockSize < 0) {
                        break;
                    }
                    long nextOffset = input.getFilePointer() + blockSize;
                    if (nextOffset > input.length()) {
                        break;
                    }
                    // Type 6 is PICTURE; blocks from 32 bytes up to 8 MiB are read whole and
                    // parsed.
                    if (blockType == 6 && blockSize >= 32 && blockSize < 8388609) {
                        byte[] block = new byte[blockSize];
                        input.readFully(block);
                        pictureBytes = readPictureBlock(block);
                        // The walk stops after the first picture block even if parsing it returns
                        // null.
                        break;
                    } else {
                        // Other blocks are skipped by moving the file pointer past their bodies.
                        input.seek(input.getFilePointer() + blockSize);
                    }
                    if (last) {
                        break;
                    }
                }
                input.close();
                return pictureBytes;
            } catch (Throwable t) {
                CloseableKt.closeFinally(input, t);
                throw t;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Parses a FLAC PICTURE block: big-endian picture type, MIME length and string, description
     * length and text, four 32-bit image fields, then data length and data. Returns the data only
     * when every length fits the block and the data passes isImage.
     */
    public static byte[] readPictureBlock(byte[] block) {
        Ref.IntRef offset = new Ref.IntRef();
        Integer pictureType = readIntAtCursor(offset, block);
        if (pictureType == null) {
            return null;
        }
        Integer mimeLength = readIntAtCursor(offset, block);
        if (mimeLength == null) {
            return null;
        }
        int mimeBytes = mimeLength.intValue();
        // The MIME string is capped at 256 bytes and must fit inside the block.
        if (mimeBytes < 0 || mimeBytes >= 257 || offset.element + mimeBytes > block.length) {
            return null;
        }
        offset.element += mimeBytes;
        Integer subtype = readIntAtCursor(offset, block);
        if (subtype == null) {
            return null;
        }
        int subtypeBytes = subtype.intValue();
        if (subtypeBytes < 0 || subtypeBytes >= 65537 || offset.element + subtypeBytes > block.length) {
            return null;
        }
        offset.element += subtypeBytes;
        // The four image fields are read only to advance the cursor; their values are not used.
        for (int index = 0; index < 4; index++) {
            Integer dimension = readIntAtCursor(offset, block);
            if (dimension == null) {
                return null;
            }
        }
        Integer dataLength = readIntAtCursor(offset, block);
        if (dataLength == null) {
            return null;
        }
        int imageBytes = dataLength.intValue();
        // Image data must be between 32 bytes and 8 MiB and lie entirely within the block.
        if (32 > imageBytes || imageBytes >= 8388609 || offset.element + imageBytes > block.length) {
            return null;
        }
        byte[] imageData = ArraysKt.copyOfRange(block, offset.element, offset.element + imageBytes);
        if (!isImage(imageData)) {
            return null;
        }
        return imageData;
    }

    /**
     * Reads a big-endian int at the cursor and advances it by four; on a short buffer it returns
     * null and leaves the cursor unchanged.
     */
    public static final Integer readIntAtCursor(Ref.IntRef offset, byte[] bytes) {
        int start = offset.element;
        int end = start + 4;
        if (end > bytes.length) {
            return null;
        }
        int value = ((bytes[start] & 0xFF) << 24) | ((bytes[start + 1] & 0xFF) << 16) | ((bytes[start + 2] & 0xFF) << 8) | (bytes[start + 3] & 0xFF);
        offset.element = end;
        return Integer.valueOf(value);
    }

    /**
     * Searches the first 2 MiB of the file as text for "METADATA_BLOCK_PICTURE=" comments and
     * returns the first whose base64 value decodes to a valid picture block.
     */
    public static byte[] readOggCoverPicture(File audioFile) {
        // The buffer is capped at 2 MiB, so comments stored further into the file are not seen.
        byte[] input = new byte[(int) Math.min(audioFile.length(), 2097152L)];
        int limit = 0;
        try {
            FileInputStream fileInputStream = new FileInputStream(audioFile);
            try {
                // A single read may fill less than the buffer; for an empty file it returns -1,
                // which fails the length check below.
                limit = fileInputStream.read(input);
            } catch (Throwable t) {
                CloseableKt.closeFinally(fileInputStream, t);
                throw t;
            }
            fileInputStream.close();
        } catch (Exception e) {
            return null;
        }
        if (limit < METADATA_BLOCK_PICTURE_KEY.length) {
            return null;
        }
        byte[] pictureBytes = null;
        // ISO-8859-1 maps each byte to one char, so string indices equal byte offsets.
        String text = new String(input, 0, limit, Charsets.ISO_8859_1);
        int searchFrom = 0;
        while (searchFrom < text.length()) {
            int tag = StringsKt.indexOf(text, "METADATA_BLOCK_PICTURE=", searchFrom, false);
            if (tag < 0) {
                return null;
            }
            // 23 is the length of the key, so valueStart is the first character of the base64
            // value.
            int valueStart = tag + 23;
            int valueEnd = valueStart;
            // The value ends at a NUL, line feed, carriage return or the end of the read data.
            while (valueEnd < text.length() && text.charAt(valueEnd) != 0 && text.charAt(valueEnd) != '\n' && text.charAt(valueEnd) != '\r') {
                valueEnd++;
            }
            byte[] blockBytes = null;
            try {
                String encodedBlock = text.substring(valueStart, valueEnd).toString();
                // Decoding errors leave blockBytes null and the search moves on to the next match.
                blockBytes = Base64.decode(StringsKt.trim(encodedBlock).toString(), Base64.DEFAULT);
            } catch (Exception e2) {
            }
            if (blockBytes != null) {
                byte[] pictureData = readPictureBlock(blockBytes);
                if (pictureData != null) {
                    return pictureData;
                }
            }
            // valueEnd always lies past the match, so each pass moves forward and the loop ends.
            searchFrom = valueEnd;
        }
        return pictureBytes;
    }

    /**
     * Searches the whole file as the top-level atom range; I/O errors give null.
     */
    private static byte[] readMp4CoverPicture(File audioFile) {
        try {
            RandomAccessFile input = new RandomAccessFile(audioFile, "r");
            try {
                byte[] cover = readMp4CoverAtom(input, 0L, input.length(), 0);
                byte[] result = cover;
                input.close();
                return result;
            } catch (Throwable t) {
                CloseableKt.closeFinally(input, t);
                throw t;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Walks sibling atoms between start and end, descending into moov, udta, meta and ilst up to
     * depth 8, and returns the image from the first covr atom reached.
     */
    public static byte[] readMp4CoverAtom(RandomAccessFile input, long start, long end, int depth) throws IOException {
        // The depth cap stops runaway recursion, and a range under 8 bytes cannot hold an atom
        // header.
        if (depth > 8 || end - start < 8) {
            return null;
        }
        long atomStart = start;
        while (atomStart + 8 <= end) {
            input.seek(atomStart);
            // The 32-bit size is read unsigned so values of 2 GiB and above do not turn negative.
            long size = input.readInt() & 0xFFFFFFFFL;
            byte[] typeBytes = new byte[4];
            input.readFully(typeBytes);
            String type = new String(typeBytes, Charsets.US_ASCII);
            int headerLen = 8;
            // Size 1 means a 64-bit size follows, size 0 means the atom extends to the end
            if (size == 1 && atomStart + 16 <= end) {
                size = input.readLong();
                headerLen = 16;
            } else if (size == 0) {
                size = end - atomStart;
            }
            // A size smaller than its header, including a 64-bit marker with no room for the long
            // size, ends the search.
            if (size < headerLen) {
                return null;
            }
            long atomEnd = atomStart + size;
            // An atom overrunning its parent ends the search, since later positions would be
            // unreliable.
            if (atomEnd > end) {
                return null;
            }
            long content = atomStart + headerLen;
            // The search ends at the first covr atom even when no image is found in it.
            if (type.equals("covr")) {
                int length = (int) (atomEnd - content);
                byte[] atomData = new byte[0];
                // Bodies over 8 MiB are not read; the empty array then makes findImageData return
                // null.
                if (length > 0 && length <= 8388608) {
                    atomData = new byte[length];
                    input.seek(content);
                    input.readFully(atomData);
                }
                // The covr body holds a child data atom, and its header is skipped by the
                // signature scan.
                return findImageData(atomData, 0, length);
            }
            switch (type) {
                case "moov":
                case "udta":
                case "meta":
                case "ilst":
                    // The meta atom carries 4 bytes of version and flags before its children
                    int extra = type.equals("meta") ? 4 : 0;
                    // A container without a cover lets the walk continue with its next sibling.
                    byte[] nested = readMp4CoverAtom(input, content + extra, atomEnd, depth + 1);
                    if (nested == null) {
                        atomStart = atomEnd;
                    } else {
                        return nested;
                    }
                    break;
                default:
                    atomStart = atomEnd;
                    break;
            }
        }
        return null;
    }

    /**
     * Accepts more than 32 bytes that start with a JPEG, PNG or WebP signature.
     */
    public static boolean isImage(byte[] bytes) {
        if (bytes.length <= 32) {
            return false;
        }
        if (bytes.length > 1 && bytes[0] == -1 && bytes[1] == -40) {
            return true;
        }
        return isPng(bytes, 0) || isWebp(bytes, 0);
    }

    /**
     * Returns the first file in the same directory with an image extension and a name such as
     * "cover" or "folder", or the audio file's own base name, between 32 bytes and 6 MiB, that
     * passes isImage.
     */
    private static byte[] readImageBesideAudio(File audioFile) {
        File parent = audioFile.getParentFile();
        if (parent == null) {
            return null;
        }
        Set<String> preferredNames = CommonUtils.setOf(new String[]{"cover", "folder", "album", "front", "albumart"});
        Set<String> imageExtensions = CommonUtils.setOf(new String[]{"jpg", "jpeg", "png", "webp"});
        String audioBase = FilesKt.getNameWithoutExtension(audioFile).toLowerCase(Locale.ROOT);
        File bestMatch = null;
        // listFiles order is unspecified, so with several matching images which one wins can vary.
        File[] siblings = parent.listFiles();
        if (siblings != null) {
            int length = siblings.length;
            for (int i = 0; i < length; i++) {
                File sibling = siblings[i];
                // A 32-byte file passes this size check but fails isImage later.
                if (sibling.isFile() && 32 <= sibling.length() && sibling.length() < 6291457) {
                    String baseName = FilesKt.getNameWithoutExtension(sibling).toLowerCase(Locale.ROOT);
                    String extension = FilesKt.getExtension(sibling).toLowerCase(Locale.ROOT);
                    // Names compare lowercased, so "Cover.JPG" matches.
                    if (imageExtensions.contains(extension) && (preferredNames.contains(baseName) || baseName.equals(audioBase))) {
                        bestMatch = sibling;
                        break;
                    }
                }
            }
        }
        if (bestMatch == null) {
            return null;
        }
        try {
            byte[] candidate = FilesKt.readBytes(bestMatch);
            // Files whose content lacks an image signature are rejected whatever their extension.
            if (!isImage(candidate)) {
                return null;
            }
            return candidate;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Asks the platform MediaMetadataRetriever for its embedded picture and keeps it only if it
     * passes isImage.
     */
    private static byte[] readMediaRetrieverPicture(File audioFile) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(audioFile.getAbsolutePath());
            byte[] picture = retriever.getEmbeddedPicture();
            if (picture != null && isImage(picture)) {
                return picture;
            }
            return null;
        } catch (Exception e) {
            return null;
        } finally {
            // release runs on every path, and errors it raises are ignored so they cannot replace
            // the result.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Compares four fixed bytes at offset; the bounds check returns false when fewer than four
     * bytes remain.
     */
    public static boolean isPng(byte[] bytes, int offset) {
        return offset + 3 < bytes.length && bytes[offset] == -119 && bytes[offset + 1] == 80 && bytes[offset + 2] == 78 && bytes[offset + 3] == 71;
    }

    /**
     * Compares bytes 0 to 3 and 8 to 11 at offset; bytes 4 to 7 are not compared, and at least
     * twelve bytes must remain.
     */
    public static boolean isWebp(byte[] bytes, int offset) {
        return offset + 11 < bytes.length && bytes[offset] == 82 && bytes[offset + 1] == 73 && bytes[offset + 2] == 70 && bytes[offset + 3] == 70 && bytes[offset + 8] == 87 && bytes[offset + 9] == 69 && bytes[offset + 10] == 66 && bytes[offset + 11] == 80;
    }
}

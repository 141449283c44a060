/*
 * Reads DSD audio from either a DFF file (big-endian chunks) or a DSF file (little-endian chunks)
 * and turns it into 24-bit DoP frames. open() must run first: it parses the header, records the
 * channel count, DSD rate, data offset and sample count, then derives the frame rate, block count
 * and duration. read() packs two DSD bytes per channel into each three-byte sample under an
 * alternating marker byte, giving at most two channels. DSF data is fetched per channel block
 * through readSample and readBlock with a one-block cache, while DFF data is read straight from
 * the interleaved file pointer that open() and seek() position.
 */
package app.audio;

import webview.ErrorLog;
import app.support.CommonUtils;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class DsdReader implements AudioSource {
	public final boolean dff;
	public final RandomAccessFile file;

	public int channels;
	public int sampleRate;
	public long dataStart;
	public long sampleCount;

	public int outputChannels;
	public int blocksPerSecond;
	public int bitrate;
	public long blockCount;
	public long position;
	public long durationMs;

	/**
	 * Only used for DSF: bytes in one per-channel block, taken from the fmt chunk, kept at least 1
	 * and clamped to the bytes after dataStart.
	 */
	public int bufferSize = 4096;
	/**
	 * -1 matches no block index, so the first readSample call always loads both channel blocks.
	 */
	public int cachedBlock = -1;
	public byte[] leftBlock = new byte[0];
	public byte[] rightBlock = new byte[0];

	public final int encoding;
	public final int sampleBits;
	public final String formatName;

	public DsdReader(File f, boolean dff) throws FileNotFoundException {
		this.dff = dff;
		this.file = new RandomAccessFile(f, "r");
		this.encoding = 21;
		this.sampleBits = 24;
		this.formatName = "DoP";
	}

	@Override
	public final int getBitsPerSample() {
		return this.sampleBits;
	}

	@Override
	public final int getEncoding() {
		return this.encoding;
	}

	@Override
	public final int getOutputSampleRate() {
		return this.blocksPerSecond;
	}

	@Override
	public final int getChannels() {
		return this.outputChannels;
	}

	@Override
	public final int getFrameSize() {
		// Three bytes per output channel, since each DoP sample is 24 bits.
		return this.outputChannels * 3;
	}

	@Override
	public final String getFormat() {
		return this.formatName;
	}

	@Override
	public final long getDuration() {
		return this.durationMs;
	}

	@Override
	public final boolean isConvertedToFloat() {
		return false;
	}

	@Override
	public final void open() throws IOException, AudioFormatException {
		if (this.dff) {
			if (!CommonUtils.readFourCc(this.file).equals("FRM8")) {
				throw new AudioFormatException();
			}
			CommonUtils.readLongBigEndian(this.file);
			if (!CommonUtils.readFourCc(this.file).equals("DSD ")) {
				throw new AudioFormatException();
			}
			String compression = "DSD";
			while (true) {
				// A chunk header needs 12 bytes, a four-byte id plus an eight-byte size, so fewer
				// remaining bytes end the scan.
				if (this.file.getFilePointer() + 12 > this.file.length()) {
					break;
				}

				String chunkId = CommonUtils.readFourCc(this.file);
				long chunkSize = CommonUtils.readLongBigEndian(this.file);
				long chunkStart = this.file.getFilePointer();
				switch (chunkId) {
					case "DSD ": {
						this.dataStart = this.file.getFilePointer();
						if (this.sampleCount == 0 && this.channels > 0) {
							// Bytes per channel times eight bits, set only if PROP already gave
							// the channel count; for example 1,000,000 bytes over 2 channels gives
							// 4,000,000 samples.
							this.sampleCount = chunkSize / this.channels * 8;
						}
						break;
					}
					case "CMPR": {
						compression = StringsKt.trim(CommonUtils.readFourCc(this.file)).toString();
						break;
					}
					case "PROP": {
						if (CommonUtils.readFourCc(this.file).equals("SND ")) {
							long propertyEnd = chunkStart + chunkSize;
							// Properties are read only up to the PROP chunk end, so a bad property
							// size cannot spill into the next chunk.
							while (this.file.getFilePointer() + 12 <= propertyEnd) {
								String propertyId = CommonUtils.readFourCc(this.file);
								long propertySize = CommonUtils.readLongBigEndian(this.file);
								long propertyStart = this.file.getFilePointer();
								switch (propertyId) {
									case "CHNL": {
										this.channels = CommonUtils.readShortBigEndian(this.file);
										break;
									}
									case "FS  ": {
										this.sampleRate = CommonUtils.readIntBigEndian(this.file);
										break;
									}
									case "CMPR": {
										if (!Intrinsics.areEqual(StringsKt.trim(CommonUtils.readFourCc(this.file)).toString(), "DSD")) {
											ErrorLog.error("DFF 的压缩格式暂不能解码");
											// Returning here leaves blockCount at zero, so later
											// read calls return -1 at once.
											return;
										}
										break;
									}
								}
								// 子块按偶数字节对齐
								this.file.seek(Math.min(propertyStart + propertySize + (propertySize & 1), propertyEnd));
							}
						}
						break;
					}
				}
				// Odd sizes carry one pad byte; clamping to the file length lets the header check
				// above end the loop.
				this.file.seek(Math.min(chunkStart + chunkSize + (chunkSize & 1), this.file.length()));
			}
			if (!Intrinsics.areEqual(compression, "DSD")) {
				ErrorLog.error("DFF 的压缩格式暂不能解码");
				return;
			}
			if (this.dataStart == 0) {
				ErrorLog.error("不是 DFF");
				return;
			}
		} else {
			boolean dataFound = false;
			while (this.file.getFilePointer() + 12 <= this.file.length()) {
				String chunkId = CommonUtils.readFourCc(this.file);
				// 64 位小端块大小：先低 32 位，后高 32 位
				long chunkSize = (CommonUtils.readIntLittleEndian(this.file) & 0xFFFFFFFFL) | ((CommonUtils.readIntLittleEndian(this.file) & 0xFFFFFFFFL) << 32);
				long chunkStart = this.file.getFilePointer();
				// DSF chunk sizes include the 12-byte header, so this requires at least 40 body
				// bytes for the fields read below.
				if (chunkId.equals("fmt ") && chunkSize - 12 >= 40) {
					this.file.skipBytes(4);
					// Any nonzero value in this field is treated as compressed data and rejected.
					if (CommonUtils.readIntLittleEndian(this.file) != 0) {
						ErrorLog.error("DSD 压缩暂不能解码");
						return;
					}
					this.file.skipBytes(4);
					this.channels = CommonUtils.readIntLittleEndian(this.file);
					this.sampleRate = CommonUtils.readIntLittleEndian(this.file);
					this.file.skipBytes(4);
					long countLow = CommonUtils.readIntLittleEndian(this.file) & 0xFFFFFFFFL;
					this.sampleCount = ((CommonUtils.readIntLittleEndian(this.file) & 0xFFFFFFFFL) << 32) | countLow;
					int block = CommonUtils.readIntLittleEndian(this.file);
					// Kept at least 1 so the division and modulo in readSample never divide by
					// zero.
					this.bufferSize = block < 1 ? 1 : block;
				} else if (chunkId.equals("data")) {
					this.dataStart = this.file.getFilePointer();
					dataFound = true;
					break;
				}
				long next = chunkStart + chunkSize - 12;
				// A size that does not move the pointer forward ends the scan instead of rereading
				// the same chunk forever.
				if (next <= this.file.getFilePointer()) {
					break;
				}
				this.file.seek(Math.min(next, this.file.length()));
			}
			if (!dataFound) {
				ErrorLog.error("不是 DSF");
				return;
			}
			long available = this.file.length() - this.dataStart;
			if (this.bufferSize > available) {
				this.bufferSize = (int) Math.max(1L, available);
			}
		}
		// The rate must divide by 16 so each output frame covers exactly 16 DSD bits; for example
		// 2,822,400 gives 176,400 frames per second.
		if (this.channels <= 0 || this.sampleRate <= 0 || this.sampleRate % 16 != 0) {
			ErrorLog.error("无法读取 DSD");
			return;
		}
		this.outputChannels = Math.min(this.channels, 2);
		this.blocksPerSecond = this.sampleRate / 16;
		// bitrate keeps the raw DSD rate for getSampleRate, while getOutputSampleRate reports the
		// frame rate.
		this.bitrate = this.sampleRate;
		this.blockCount = this.sampleCount / 16;
		// For example 5,644,800 samples at 2,822,400 gives 2000 ms.
		this.durationMs = this.sampleRate == 0 ? 0 : this.sampleCount * 1000 / this.sampleRate;
		this.position = 0;
		// Only DFF reads sequentially from the file pointer; DSF seeks on each block load in
		// readBlock.
		if (this.dff) this.file.seek(this.dataStart);
	}

	@Override
	public final void seek(long m) throws IOException {
		if (m < 0) {
			m = 0;
		}
		// Milliseconds become frame blocks: 1500 ms at 176,400 per second gives position 264,600.
		this.position = m * this.blocksPerSecond / 1000;
		if (this.position > this.blockCount) {
			this.position = this.blockCount;
		}
		if (this.dff) {
			// Each block holds two bytes per channel, interleaved, so the byte offset is position
			// times two times channels.
			this.file.seek(this.dataStart + this.position * 2 * this.channels);
		}
	}

	@Override
	public final void close() {
		// Errors on close are ignored.
		try {
			this.file.close();
		} catch (Exception e) {
		}
	}

	@Override
	public final int read(byte[] data) throws IOException {
		int frameSize = this.outputChannels * 3;
		int frames = data.length / (frameSize < 1 ? 1 : frameSize);
		if (frames <= 0) {
			return 0;
		}
		// This also covers a failed open(), where blockCount stays zero.
		if (this.position >= this.blockCount) {
			return -1;
		}
		int blocksToRead = (int) Math.min(frames, this.blockCount - this.position);
		if (!this.dff) {
			int out = 0;
			for (int i = 0; i < blocksToRead; i++) {
				// Index of this frame's first DSD byte within each channel's stream, since every
				// frame uses two bytes per channel.
				int base = (int) (this.position * 2);
				// DoP 标记字节在 0x05 与 0xFA 之间交替
				int marker = (this.position & 1) == 0 ? 5 : 0xFA;
				int left1 = readSample(0, base);
				int left2 = readSample(0, base + 1);
				// The second byte goes lowest, the first in the middle and the marker highest,
				// forming a little-endian 24-bit sample.
				data[out++] = (byte) left2;
				data[out++] = (byte) left1;
				data[out++] = (byte) marker;
				if (this.outputChannels == 2) {
					int right1 = readSample(1, base);
					int right2 = readSample(1, base + 1);
					data[out++] = (byte) right2;
					data[out++] = (byte) right1;
					data[out++] = (byte) marker;
				}
				this.position++;
			}
			return out;
		}
		int fileBlockSize = this.channels * 2;
		if (fileBlockSize <= 0) {
			return -1;
		}
		byte[] fileData = new byte[blocksToRead * fileBlockSize];
		int read = this.file.read(fileData);
		if (read <= 0) {
			return -1;
		}
		// Only whole blocks are converted; a trailing partial block is rewound so the next call
		// starts on a block boundary.
		int blocks = read / fileBlockSize;
		if (blocks <= 0) {
			return -1;
		}
		int remainder = read - blocks * fileBlockSize;
		if (remainder != 0) {
			this.file.seek(this.file.getFilePointer() - remainder);
		}
		int out = 0;
		for (int i = 0; i < blocks; i++) {
			int marker = ((this.position + i) & 1) == 0 ? 5 : 0xFA;
			int block = i * fileBlockSize;
			for (int ch = 0; ch < this.outputChannels; ch++) {
				// Within a block, the first byte for channel ch sits at ch and the second at
				// channels plus ch; channels past the second are dropped.
				int left = fileData[block + ch] & 0xFF;
				int right = fileData[block + this.channels + ch] & 0xFF;
				data[out++] = (byte) right;
				data[out++] = (byte) left;
				data[out++] = (byte) marker;
			}
		}
		this.position += blocks;
		return out;
	}

	@Override
	public final int getSampleRate() {
		return this.bitrate;
	}

	public final int readSample(int channel, int dopIndex) throws IOException {
		if (dopIndex < 0) {
			return 0;
		}
		// For example dopIndex 10,000 with bufferSize 4096 gives block 2, offset 1808.
		int block = dopIndex / this.bufferSize;
		int offset = dopIndex % this.bufferSize;
		if (block != this.cachedBlock) {
			this.leftBlock = readBlock(0, block);
			// Mono files reuse the left block, so both output channels carry the same data.
			this.rightBlock = this.channels >= 2 ? readBlock(1, block) : this.leftBlock;
			this.cachedBlock = block;
		}
		byte[] data = channel == 0 ? this.leftBlock : this.rightBlock;
		// Offsets past a short final block read as 0.
		return offset < 0 || offset >= data.length ? 0 : data[offset] & 0xFF;
	}

	public final byte[] readBlock(int channel, int block) throws IOException {
		byte[] data = new byte[this.bufferSize];
		// DSF stores each block index as one block per channel in turn; block 3, channel 1, 2
		// channels and 4096 bytes land 28,672 bytes past dataStart.
		this.file.seek(((long) block * this.channels + channel) * this.bufferSize + this.dataStart);
		for (int offset = 0; offset < data.length; ) {
			int read = this.file.read(data, offset, data.length - offset);
			// A short read at end of file leaves the rest of the array zero.
			if (read <= 0) {
				break;
			}
			offset += read;
		}
		return data;
	}
}

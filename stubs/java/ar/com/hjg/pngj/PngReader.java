// Stand-in for the pngj 1.x PNG reader (PngReader): really decodes the rows of a non-interlaced PNG (inflate and the five filters), one sample per byte.
package ar.com.hjg.pngj;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Reads the header in the constructor, then inflates and unfilters the image data row by row as
 * the rows are asked for, in increasing order. readRowByte gives one byte per sample: 8-bit
 * samples as they are, the high byte of 16-bit samples, and sub-byte samples unpacked (palette
 * images give their indices). Interlaced images are not read.
 */
public class PngReader {
	private static final byte[] SIGNATURE = { (byte) 137, 'P', 'N', 'G', '\r', '\n', 26, '\n' };
	private static final int IHDR = 0x49484452, IDAT = 0x49444154;

	private final String mFilename;
	private final DataInputStream mStream;
	private final Inflater mInflater = new Inflater();
	private final byte[] mInput = new byte[8192];
	private final int mCols, mRows, mBitDepth, mChannels;
	/** Distance in bytes to the corresponding byte of the pixel to the left (at least 1). */
	private final int mBytesPixel;
	private byte[] mRow, mPrevRow;
	private int mCurrentRow = -1;
	/** Bytes of the current IDAT chunk not read yet, or -1 once the image data has ended. */
	private int mChunkLeft;

	public PngReader(InputStream inputStream, String filename) {
		mFilename = filename;
		mStream = new DataInputStream(inputStream);
		try {
			byte[] signature = new byte[SIGNATURE.length];
			mStream.readFully(signature);
			for (int i = 0; i < SIGNATURE.length; i++) {
				if (signature[i] != SIGNATURE[i]) {
					throw error("not a PNG file");
				}
			}
			int length = mStream.readInt();
			if (mStream.readInt() != IHDR || length != 13) {
				throw error("IHDR chunk expected");
			}
			mCols = mStream.readInt();
			mRows = mStream.readInt();
			mBitDepth = mStream.readUnsignedByte();
			int colorType = mStream.readUnsignedByte();
			int compression = mStream.readUnsignedByte();
			int filter = mStream.readUnsignedByte();
			int interlace = mStream.readUnsignedByte();
			mStream.readInt(); // CRC
			switch (colorType) {
			case 0: case 3: mChannels = 1; break;
			case 4: mChannels = 2; break;
			case 2: mChannels = 3; break;
			case 6: mChannels = 4; break;
			default: throw error("bad colour type " + colorType);
			}
			if (mBitDepth != 1 && mBitDepth != 2 && mBitDepth != 4 && mBitDepth != 8 && mBitDepth != 16) {
				throw error("bad bit depth " + mBitDepth);
			}
			if (compression != 0 || filter != 0 || interlace != 0 || mCols <= 0 || mRows <= 0) {
				throw error("unsupported image (interlaced or bad header)");
			}
			mBytesPixel = Math.max(1, mChannels * mBitDepth / 8);
			int bytesRow = (mCols * mChannels * mBitDepth + 7) / 8;
			mRow = new byte[bytesRow];
			mPrevRow = new byte[bytesRow];
			// Skip the chunks before the image data (PLTE and ancillary chunks).
			while (true) {
				length = mStream.readInt();
				int type = mStream.readInt();
				if (type == IDAT) {
					mChunkLeft = length;
					break;
				}
				skipFully(length + 4L);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(describe("cannot read header"), e);
		}
	}

	/**
	 * Returns row nrow as one byte per sample, in buffer when it is big enough, else in a new
	 * array. Rows must be asked for in increasing order; rows in between are decoded and dropped.
	 */
	public byte[] readRowByte(byte[] buffer, int nrow) {
		if (nrow < mCurrentRow || nrow >= mRows) {
			throw new IllegalArgumentException(describe("row " + nrow + " cannot be read after row " + mCurrentRow + " of " + mRows));
		}
		while (mCurrentRow < nrow) {
			decodeNextRow();
		}
		int samples = mCols * mChannels;
		if (buffer == null || buffer.length < samples) {
			buffer = new byte[samples];
		}
		if (mBitDepth == 8) {
			System.arraycopy(mRow, 0, buffer, 0, samples);
		} else if (mBitDepth == 16) {
			for (int i = 0; i < samples; i++) {
				buffer[i] = mRow[i * 2];
			}
		} else {
			int perByte = 8 / mBitDepth, mask = (1 << mBitDepth) - 1;
			for (int i = 0; i < samples; i++) {
				int shift = 8 - mBitDepth * (i % perByte + 1);
				buffer[i] = (byte) ((mRow[i / perByte] >> shift) & mask);
			}
		}
		return buffer;
	}

	private void decodeNextRow() {
		byte[] swap = mPrevRow;
		mPrevRow = mRow;
		mRow = swap;
		byte[] filterType = new byte[1];
		inflateFully(filterType);
		inflateFully(mRow);
		mCurrentRow++;
		byte[] cur = mRow, prev = mPrevRow;
		int bpp = mBytesPixel;
		switch (filterType[0]) {
		case 0: // None
			break;
		case 1: // Sub
			for (int i = bpp; i < cur.length; i++) {
				cur[i] += cur[i - bpp];
			}
			break;
		case 2: // Up
			for (int i = 0; i < cur.length; i++) {
				cur[i] += prev[i];
			}
			break;
		case 3: // Average
			for (int i = 0; i < cur.length; i++) {
				int left = i >= bpp ? cur[i - bpp] & 0xFF : 0;
				cur[i] += (left + (prev[i] & 0xFF)) >> 1;
			}
			break;
		case 4: // Paeth
			for (int i = 0; i < cur.length; i++) {
				int a = i >= bpp ? cur[i - bpp] & 0xFF : 0;
				int b = prev[i] & 0xFF;
				int c = i >= bpp ? prev[i - bpp] & 0xFF : 0;
				int p = a + b - c, pa = Math.abs(p - a), pb = Math.abs(p - b), pc = Math.abs(p - c);
				cur[i] += (pa <= pb && pa <= pc) ? a : (pb <= pc ? b : c);
			}
			break;
		default:
			throw error("bad filter type " + filterType[0] + " in row " + mCurrentRow);
		}
		if (mCurrentRow == mRows - 1) {
			mInflater.end();
		}
	}

	private void inflateFully(byte[] out) {
		int done = 0;
		try {
			while (done < out.length) {
				int n = mInflater.inflate(out, done, out.length - done);
				done += n;
				if (n == 0 && done < out.length) {
					if (mInflater.finished() || mInflater.needsDictionary()) {
						throw error("image data ends before row " + mCurrentRow);
					}
					if (mInflater.needsInput()) {
						mInflater.setInput(mInput, 0, readImageData(mInput));
					}
				}
			}
		} catch (DataFormatException e) {
			throw error("corrupt image data: " + e.getMessage());
		}
	}

	/** Reads the next bytes of the IDAT chunks into buf; fails when they have ended. */
	private int readImageData(byte[] buf) {
		try {
			while (mChunkLeft == 0) {
				mStream.readInt(); // CRC of the chunk just read
				int length = mStream.readInt();
				mChunkLeft = (mStream.readInt() == IDAT) ? length : -1;
			}
			if (mChunkLeft < 0) {
				throw error("image data ends before row " + mCurrentRow);
			}
			int n = mStream.read(buf, 0, Math.min(buf.length, mChunkLeft));
			if (n < 0) {
				throw error("file ends before row " + mCurrentRow);
			}
			mChunkLeft -= n;
			return n;
		} catch (IOException e) {
			throw new UncheckedIOException(describe("cannot read image data"), e);
		}
	}

	private void skipFully(long count) throws IOException {
		while (count > 0) {
			long n = mStream.skip(count);
			if (n <= 0) {
				mStream.readByte();
				n = 1;
			}
			count -= n;
		}
	}

	private IllegalStateException error(String message) {
		return new IllegalStateException(describe(message));
	}

	private String describe(String message) {
		return "PNG " + (mFilename != null ? mFilename + ": " : "") + message;
	}
}

/*
 * Reads the same two-bytes-per-character gzip text as GzipBookParser, but from files that start
 * with the tag "lwby" and a header that openStream checks and steps over before decompression
 * begins. Counting and window reading follow the same path: computeChapterSize caches the
 * character count, and loadChapters skips to the window and reads it in pieces. Failures are
 * reported through PageTracker with a numeric tag in the message. loadChapters rethrows them as
 * BufferException, while computeChapterSize leaves the count at zero.
 */
package com.welvodor.breader.bookview.view.bookView.parser.loader;

import com.colossus.common.CommonLib;
import com.colossus.common.utils.FileUtil;
import com.welvodor.breader.bookview.view.bookView.parser.element.CharElement;
import com.welvodor.breader.bookview.view.bookView.parser.element.LayoutBlock;
import com.welvodor.breader.bookview.view.bookView.parser.exception.BufferException;
import com.welvodor.breader.commonlib.tracking.PageTracker;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class LwbyBookParser extends BookParser {
    private final String magic = "lwby";
    private final int maxReadChunk = 1000;

    @Override
    public LayoutBlock[] loadChapters() throws Exception {
        InputStream inputStream = null;
        GZIPInputStream gzipInputStream = null;
        int size = 0;
        int realSize = 0;
        int bytes = 0;
        CharElement[] charElements = null;
        try {
            //计算总字符数
            if (chapterCount == 0) {
                chapterCount = computeChapterSize();
            }

            // A zero count, from an empty file or a failed count, ends the read with a
            // BufferException whose second argument is 2 for forward reads and 0 for backward
            // ones.
            if (chapterCount == 0)
                throw new BufferException("chapterSize is zero :" + filePath, readMode == 0 ? 2 : 0);
            // Window sizing matches GzipBookParser: offset 4500 of 5000 characters with chunkSize
            // 1000 reads 1000 bytes after skipping 9000.
            if (readMode == 0) {
                //读取offset之后的内容
                if ((chapterCount - offset) > chunkSize) {
                    realSize = chunkSize * 2;
                } else {
                    realSize = (chapterCount - offset) * 2;
                }

                inputStream = openStream();
                gzipInputStream = new GZIPInputStream(inputStream);
                skipBytes(gzipInputStream, offset);
            } else {
                //读取offset之前的内容
                inputStream = openStream();
                gzipInputStream = new GZIPInputStream(inputStream);

                if (offset >= chapterCount) {
                    offset = 0;//offset超出总字符数时重置为0
                }

                // Backward windows end at offset: offset 3000 reads characters 2000 to 2999, and
                // offset 600 reads 0 to 599. Offset 0, which is also used when offset was past the
                // end, reads the last chunkSize characters.
                if (offset > chunkSize) {
                    realSize = chunkSize * 2;
                    skipBytes(gzipInputStream, offset - chunkSize);
                } else if (offset == 0) {
                    //offset为0时读取末尾的内容
                    if (chapterCount > chunkSize) {
                        realSize = chunkSize * 2;
                        skipBytes(gzipInputStream, chapterCount - chunkSize);
                    } else {
                        realSize = chapterCount * 2;
                    }
                } else {
                    realSize = offset * 2;
                }
            }

            byte[] byteBuf = new byte[realSize];
            size = realSize;
            // Reads at most maxReadChunk bytes per call, appending at bytes until the window is
            // full or the stream ends.
            while (realSize > 0) {
                //最大读取maxReadChunk,循环读取到realSize
                byte[] bufTemp;
                if (realSize > maxReadChunk) {
                    bufTemp = new byte[maxReadChunk];
                } else {
                    bufTemp = new byte[realSize];
                }
                int c = gzipInputStream.read(bufTemp);
                if (-1 == c)
                    break;
                System.arraycopy(bufTemp, 0, byteBuf, bytes, c);//追加数据
                bytes += c;
                realSize -= c;
            }

            // An incomplete window returns null instead of a partial array.
            if (bytes == size) {
                charElements = decodeChars(byteBuf);
            }
            return charElements;
        } catch (Exception e) {
            e.printStackTrace();
            PageTracker.onEvent(CommonLib.appContext, "ERR_BOOKVIEW_PARSER_READ_ERROR", "err_msg", " 40010 ::: " + e.getMessage());
            // A BufferException already carries its own code and is rethrown as is; any other
            // failure is wrapped with the same readMode-based code.
            if(e instanceof BufferException){
                throw e;
            }else {
                throw new BufferException("read error", readMode == 0 ? 2 : 0);
            }
        } finally {
            try {
                if (null != gzipInputStream) {
                    gzipInputStream.close();
                }
                if (null != inputStream) {
                    inputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int computeChapterSize() {
        if (chapterCount == 0) {
            GZIPInputStream gzipInputStream = null;
            InputStream inputStream = null;
            try {
                inputStream = openStream();
                gzipInputStream = new GZIPInputStream(inputStream);
                int total = 0;
                byte[] buf = new byte[1024];
                int c;
                while ((c = gzipInputStream.read(buf, 0, buf.length)) != -1) {
                    total += c;
                }
                // Counts decompressed bytes; an odd leftover byte is dropped by the division. On
                // an error chapterCount stays 0, so the next call counts again.
                chapterCount = total / 2;
            } catch (Exception e) {
                PageTracker.onEvent(CommonLib.appContext, "ERR_BOOKVIEW_PARSER_READ_ERROR", "err_msg", " 40011 ::: " + e.getMessage());

                e.printStackTrace();
            } finally {
                try {
                    if (null != gzipInputStream) {
                        gzipInputStream.close();
                    }
                    if (null != inputStream) {
                        inputStream.close();
                    }
                } catch (Exception e) {
                    PageTracker.onEvent(CommonLib.appContext, "ERR_BOOKVIEW_PARSER_READ_ERROR", "err_msg", " 40012 ::: " + e.getMessage());
                    e.printStackTrace();
                }

            }
        }
        return chapterCount;
    }

    /**
     * Returns a file stream positioned just past the header, so GZIPInputStream starts at the
     * compressed data. A file without the tag is closed and deleted, and null is returned.
     */
    private InputStream openStream() throws Exception {
        InputStream inputStream = new FileInputStream(filePath);
        byte[] buf = new byte[magic.length()];
        inputStream.read(buf, 0, magic.length());//magic num
        String magicNum = new String(buf, "utf-8");
        if (!magic.equals(magicNum)) {
            PageTracker.onEvent(CommonLib.appContext, "ERR_FILE_ERROR");
            inputStream.close();
            FileUtil.delete(filePath);
            return null;
        }
        //跳过文件头
        buf = new byte[4];
        // The header is read as 4 bytes, then an 8-byte field whose first two bytes give the book
        // info length, then that many bytes, then two more 8-byte fields; all of it is read and
        // discarded.
        inputStream.read(buf, 0, buf.length);
        buf = new byte[8];
        inputStream.read(buf, 0, buf.length);
        int bookInfoLen = readLittleEndianInt(buf);
        buf = new byte[bookInfoLen];
        inputStream.read(buf, 0, buf.length);
        buf = new byte[8];
        inputStream.read(buf, 0, buf.length);
        buf = new byte[8];
        inputStream.read(buf, 0, buf.length);

        return inputStream;
    }

    /**
     * Builds an unsigned little-endian value from the first two bytes only: b[0]=0x10 and
     * b[1]=0x01 give 16 + 256 = 272. Adding 256 turns a negative byte such as -1 into 255.
     */
    private int readLittleEndianInt(byte[] b) {
        int value = 0;
        for (int i = 0; i < 2; i++) {
            int shift = i * 8;
            value += (b[i] < 0 ? (b[i] + 256) : b[i]) << shift;
        }
        return value;
    }

    /**
     * Skips offset characters by reading and discarding offset*2 decompressed bytes; end of stream
     * stops it early.
     */
    private void skipBytes(InputStream inputStream, int offset) throws Exception {
        int toSkip = offset * 2;      //byte

        while (toSkip > 0) {
            byte[] buf = new byte[toSkip];
            int read = inputStream.read(buf);
            if (read == -1) {
                break;
            }
            toSkip -= read;
        }
    }

    private CharElement[] decodeChars(byte[] byteBuf) {
        CharElement[] charElements = null;
        try {
            if (byteBuf == null || byteBuf.length == 0) {
                return null;
            }
            // Pairs decode little-endian, so 0x41, 0x00 give 'A'. The 0xff masks stop a negative
            // byte from sign-extending, and an odd last byte is ignored.
            int charCount = byteBuf.length / 2;
            charElements = new CharElement[charCount];
            for (int i = 0; i < charCount; i++) {
                byte lowByte = byteBuf[i * 2];
                byte highByte = byteBuf[i * 2 + 1];
                charElements[i] = new CharElement();
                if (lowByte == -1 && highByte == -2) {
                    //BOM 转换为 ' '
                    charElements[i].setText(' ');
                }else if(lowByte == 0x0D && highByte == 0x00){
                    //'\r' 转换为 ' '
                    charElements[i].setText(' ');
                } else {
                    charElements[i].setText((char) (((highByte << 8) & 0xff00) | (lowByte & 0xff)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            PageTracker.onEvent(CommonLib.appContext, "ERR_BOOKVIEW_PARSER_READ_ERROR", "err_msg", " 40013 ::: " + e.getMessage());
            return null;
        }
        return charElements;
    }
}

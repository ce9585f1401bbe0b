/*
 * Reads a gzip file whose decompressed content is two bytes per character, low byte first, and
 * turns a window of it into CharElement objects. computeChapterSize decompresses the whole file
 * once to count characters and caches the count in chapterCount. loadChapters then reopens the
 * file, skips to the window start, reads the window in pieces and decodes it. loadChapters returns
 * null on any failure instead of throwing, and a failed count leaves chapterCount at zero.
 */
package com.welvodor.breader.bookview.view.bookView.parser.loader;

import com.welvodor.breader.bookview.view.bookView.parser.element.CharElement;
import com.welvodor.breader.bookview.view.bookView.parser.element.LayoutBlock;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class GzipBookParser extends BookParser {
    /**
     * Upper bound in bytes for each read call inside the window loop.
     */
    private final int maxReadChunk = 1000;

    @Override
    public LayoutBlock[] loadChapters() {
        int size = 0, bytes = 0, realSize = 0;
        if (chapterCount == 0) {
            chapterCount = computeChapterSize();
        }
        CharElement[] charElements = null;
        InputStream inputStream = null;
        GZIPInputStream gzipInputStream = null;
        try {
            // A zero count, from an empty file or a failed count, jumps to the catch and the
            // method returns null.
            if (chapterCount == 0) {
                throw new Exception();
            }

            // Forward read: chapterCount 5000, offset 4500 and chunkSize 1000 leave 500
            // characters, so realSize is 1000 bytes, read after skipping 9000 bytes.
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

                // Backward windows end at offset. Offset 3000 with chunkSize 1000 skips 2000
                // characters and reads characters 2000 to 2999; offset 600 reads 0 to 599 with no
                // skip; offset 0 means the last chunkSize characters, e.g. 4000 of 5000 skipped.
                if (offset > chunkSize) {
                    realSize = chunkSize * 2;
                    skipBytes(gzipInputStream, offset - chunkSize);
                } else if (offset == 0) {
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
            // A read may return fewer bytes than asked, so bytes tracks the fill point in byteBuf
            // and realSize what is still missing; end of stream stops the loop early.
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

            // A short read leaves charElements null, so only a whole window is returned.
            if (bytes == size) {
                charElements = decodeChars(byteBuf);
            }
            return charElements;
        } catch (Exception e) {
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
                e.printStackTrace();
            }
        }
        return charElements;
    }

    @Override
    public int computeChapterSize() {
        if (chapterCount == 0) {
            InputStream inputStream = null;
            GZIPInputStream gzipInputStream = null;
            try {
                // Counted from the decompressed stream, two bytes per character, and cached while
                // nonzero.
                inputStream = openStream();
                gzipInputStream = new GZIPInputStream(inputStream);
                int total = 0;
                byte[] buf = new byte[1024];
                int c;
                while ((c = gzipInputStream.read(buf, 0, buf.length)) != -1) {
                    total += c;
                }
                // An odd trailing byte is dropped by the integer division, e.g. 2001 bytes give
                // 1000 characters.
                chapterCount = total / 2;
            } catch (Exception e) {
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
                    e.printStackTrace();
                }
            }
        }
        return chapterCount;
    }

    private InputStream openStream() throws Exception {
        return new FileInputStream(filePath);
    }

    /**
     * offset is in characters; twice that many bytes are read and discarded, stopping early at end
     * of stream.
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
            // Pairs are little-endian: 0x41, 0x00 become (0x00<<8)|0x41 = 'A'. Masking with 0xff
            // keeps a negative low byte from sign-extending, and an odd last byte is ignored.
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
            return null;
        }
        return charElements;
    }
}

/*
 * Base for parsers that read a window of characters from a book file. open records the path,
 * window size, position and direction, and loadChapters then reads that window into layout blocks.
 */
package com.welvodor.breader.bookview.view.bookView.parser.loader;

import com.welvodor.breader.bookview.view.bookView.parser.element.LayoutBlock;

public abstract class BookParser {
    String filePath = null;                         //文件路径
    int chunkSize = 0;                              //一次加载的字符数,读取字节数为chunkSize*2
    int readMode = 0;                               //0: 读取offset之后的内容, 1: 读取offset之前的内容
    int chapterCount = 0;                           //总字符数
    int offset = 0;                                 //读取位置Offset

    /**
     * Only stores its arguments and leaves chapterCount alone, so a count cached by a subclass
     * survives reopening.
     */
    public void open(String filePath, int chunkSize, int offset, int readMode) {
        this.filePath = filePath;
        this.chunkSize = chunkSize;
        this.offset = offset;
        this.readMode = readMode;
    }

    /**
     * 若readMode等于0,读取offset之后的chunkSize个字符,若readMode等于1读取offset之前的chunkSize个字符
     *
     * @return 加载成功返回LayoutBlock 加载失败返回null或抛出异常
     */
    public abstract LayoutBlock[] loadChapters() throws Exception;

    public abstract int computeChapterSize();
}

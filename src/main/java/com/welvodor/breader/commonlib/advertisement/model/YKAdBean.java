/*
 * One ad from the YK response: title, description, click URL and creatives, each holding a URL.
 */
package com.welvodor.breader.commonlib.advertisement.model;

import java.util.List;

public class YKAdBean {
    public String adtitle;
    public String adDescription;
    public String clickUrl;
    public List<Creative> creatives;

    public static class Creative {
        public String url;
    }
}

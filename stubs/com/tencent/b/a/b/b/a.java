// Stand-in for the QQ wallet SDK's pay request (given obfuscated field names): a appId, f callback
// scheme, k time stamp (seconds), e serial number, i token id, g public account, j nonce,
// l bargainor id, n signature, m signature type; c() checks the required ones are set.
package com.tencent.b.a.b.b;

public class a {

    public String a;
    public String f;
    public long k;
    public String e;
    public String i;
    public String g;
    public String j;
    public String l;
    public String n;
    public String m;

    public boolean c() {
        for (String s : new String[]{a, f, e, i, j, l, n, m}) {
            if (s == null || s.isEmpty()) {
                return false;
            }
        }
        return k > 0;
    }
}

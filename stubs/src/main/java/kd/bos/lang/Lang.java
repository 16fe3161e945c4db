// Stand-in of the host platform's language enumeration.
package kd.bos.lang;

public enum Lang {
    zh_CN, zh_TW, en_US
}

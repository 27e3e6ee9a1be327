/*
 * Defines two fixed client kinds, Android (ordinal 0) and IOS (ordinal 1).
 */
package cn.pelmeno.db.jiguang;

public enum ClientType {
    Android,
    IOS;
}

/*
 * Defines an enum with exactly two update modes, strict and loose.
 */
package cn.pelmeno.db.mysql;

public enum UpdateMode {
    strict,
    loose,
}

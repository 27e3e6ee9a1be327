/*
 * Deprecated contract whose single init call passes an IHandle to implementing classes.
 */
package cn.pelmeno.db.core;

/**
 * 用户句柄接口，将用户句柄赋予类使用
 */
@Deprecated
public interface SupportHandle {
    void init(IHandle sess);
}

package cn.pelmeno.db.core;

/**
 * Extends IHandle, so any token manager can also be passed wherever an IHandle is expected.
 */
public interface ITokenManage extends IHandle {
    /**
     * 创建Token记录，如果Token已被创建，则刷新其过期时间；如果未创建，则先创建Token，再刷新其时间
     *
     * @param corpNo   帐套代码
     * @param userCode 用户编号
     * @param password Token密码
     * @param clientIP 客户端IP地址
     * @return Token此前是否已经被创建
     */
    @Deprecated
    boolean createToken(String corpNo, String userCode, String password, String clientIP);

    /**
     * 刷新Token时间，如果Token不存在，则返回false，存在则返回true
     *
     * @param token Token
     * @return Token此前是否已经被创建
     */
    boolean resumeToken(String token);
}

package cn.pelmeno.db.core;

/**
 * Constant names are the stored values, so renaming one changes name() and valueOf() results.
 */
@Deprecated
public enum ServerVersion {

	// 本地开发环境
	develop,

	// 内部研发环境
	beta,

	// 正式线上环境
	master,

	// 外部测试环境
	test;

}

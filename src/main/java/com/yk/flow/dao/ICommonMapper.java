package com.yk.flow.dao;

import com.yk.flow.common.SuperMapper;

import java.util.Map;

/**
 * 通用的数据层交互接口（嵌入到数据层被继承的接口）
 *
 */
public interface ICommonMapper extends SuperMapper {

	/**
	  * 查询空的CLOB，用于获取CLOB引用
	*/
	Map<String, Object> queryBlankClob();
	
	/**
	  * 查询空的BLOB，用于获取BLOB引用
	*/
	Map<String, Object> queryBlankBlob();

}

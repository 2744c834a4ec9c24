package com.yk.flow.dao;

import com.yk.flow.common.SuperMapper;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

public interface IExtResourceMapper extends SuperMapper {

	/**
	 * 增，添加一条流程定义
	 * @param row
	 */
	void save(Map<String, Object> row);
	
	/**
	 * 查，分页查询流程定义数据
	 * @param queryArgs 查询参数
	 */
	List<Map<String, Object>> queryByPage(Map<String, Object> queryArgs);

	/**
	 * 查询出该类型的大版本号
	 * @param bpmnKey
	 */
	int queryMaxVersionRow(@Param("bpmnKey") String bpmnKey);

	/**
	 * 根据id查询出对应的数据对象
	 * @param id
	 */
	Map<String, Object> queryById(@Param("id") String id);
	
	/**
	 * 改，修改一条流程定义
	 * @param row
	 */
	void updateById(Map<String, Object> row);
	
}

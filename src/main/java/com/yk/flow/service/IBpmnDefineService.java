package com.yk.flow.service;

import com.yk.flow.util.Pager;
import com.yk.flow.util.ProcessResult;

import java.util.Map;

import org.activiti.engine.repository.Deployment;

/**
 * Manages locally stored flow resources and deploys them to the Activiti repository. Results are
 * wrapped in ProcessResult.
 */
public interface IBpmnDefineService {

	/**
	 * 新增一条流程资源
	 * @param row
	 */
	ProcessResult<Map<String, Object>> insert(Map<String, Object> row);
	
	/**
	 * 部署一条未部署的本地流程资源定义
	 * @param extResourceId
	 */
	ProcessResult<Deployment> deploy(String extResourceId);
	
	/**
	 * 根据页面分页对数据进行分页查询
	 * @param pager
	 */
	ProcessResult<Pager> queryByPage(Pager pager);

	/**
	 * 根据id查询出对应的数据对象
	 * @param extResourceId
	 */
	ProcessResult<Map<String, Object>> queryById(String extResourceId);
	
}

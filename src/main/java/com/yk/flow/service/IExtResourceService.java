package com.yk.flow.service;

import com.yk.flow.util.Pager;

import java.util.Map;

/**
 * Storage of local flow XML and image rows. queryByPage fills the given Pager in place.
 */
public interface IExtResourceService {

	/**
	 * 增，对本地的流程xml和流程图片进行存储
	 * @param row
	 */
	void save(Map<String, Object> row);
	
	/**
	 * 查，分页查询数据
	 * @param page
	 */
	void queryByPage(Pager page);
	
	/**
	 * 查，根据id查询出对应的数据对象
	 * @param extResourceId
	 */
	Map<String, Object> queryById(String extResourceId);

	/**
	 * 改，对本地的流程资源表记录对应的资源做标志
	 */
	void updateIsDeployTrue(String extResourceId);
	
}

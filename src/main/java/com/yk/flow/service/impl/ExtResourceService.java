/*
 * Stores and reads uploaded flow resource records through the injected mapper, inside Spring
 * transactions. Saving fills in a new id, the next version for the category, the upload time and
 * two status flags set to "0"; updateIsDeployTrue later sets the deploy flag to "1". Lookup by id
 * opens streams over the stored XML CLOB and image BLOB and returns them in the same row map.
 */
package com.yk.flow.service.impl;

import com.yk.flow.dao.IExtResourceMapper;
import com.yk.flow.service.IExtResourceService;
import com.yk.flow.util.GeneralUtil;
import com.yk.flow.util.Pager;

import java.io.InputStream;
import java.io.Reader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 
 * Description:  资源上传处理Service类<br>
 */
@Service
@Transactional
public class ExtResourceService implements IExtResourceService {
	
	@Resource
	private IExtResourceMapper extResourceMapper;
	
	/**
	 * 保存资源信息
	 */
	@Override
	public void save(Map<String, Object> data) {
		String id = GeneralUtil.getUUID();
		data.put("id", id);
		// The version is the category's current maximum plus one, so a category whose highest
		// version is 3 gets 4.
		data.put("version", extResourceMapper.queryMaxVersionRow((String)data.get("category"))+1);
		data.put("uploadtime", GeneralUtil.now());//上传时间
		data.put("status", "0"); //未审批状态
		data.put("isDeploy", "0"); //流程未部署状态
		extResourceMapper.save(data);
	}

	/**
	 * 资源信息分页查询
	 */
	@Override
	public void queryByPage(Pager pager) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("pager", pager);
		// The rows are handed back by setting them on the caller's Pager rather than by a return
		// value.
		List<Map<String, Object>> list = extResourceMapper.queryByPage(params);
		pager.setData(list);
	}

	/**
	 * 根据ID查询数据流
	 */
	@Override
	public Map<String, Object> queryById(String id) {
		Map<String, Object> data = extResourceMapper.queryById(id);
		if(data == null) {
			return null;
		}
		// If FLOWXML or FLOWIMG is null, the stream calls below throw NullPointerException.
		Clob flowxml = (Clob)data.get("FLOWXML");
		Blob flowimg = (Blob)data.get("FLOWIMG");
		Reader flowxmlReader = null;
		InputStream flowimgInputStream = null;
		InputStream flowxmlInputStream = null;
		try {
			flowxmlReader = flowxml.getCharacterStream();
			flowxmlInputStream = flowxml.getAsciiStream();
			flowimgInputStream = flowimg.getBinaryStream();
		} catch (SQLException e) {
			// Wrapping the SQLException unchecked lets Spring's default rule roll back the
			// transaction.
			throw new RuntimeException(e);
		}
		// The open streams are added next to the raw LOB objects under new keys.
		data.put("FLOWXMLREADER", flowxmlReader);
		data.put("FLOWXMLIN", flowxmlInputStream);
		data.put("FLOWIMGIN", flowimgInputStream);
		return data;
	}

	/**
	 * 修改是否部署成功
	 */
	@Override
	public void updateIsDeployTrue(String id) {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("id", id);
		data.put("isDeploy", "1");
		extResourceMapper.updateById(data);
	}

}

/*
 * Manages locally stored BPMN resources and publishes them to the Activiti repository, handing
 * storage, lookup, paging and the deployed flag to IExtResourceService. deploy reads a stored row
 * and refuses one that is missing or already deployed. It then deploys the row's XML and image and
 * marks the row deployed, all within the class-level transaction.
 */
package com.yk.flow.service.impl;

import com.yk.flow.service.IBpmnDefineService;
import com.yk.flow.service.IExtResourceService;
import com.yk.flow.util.GeneralUtil;
import com.yk.flow.util.Pager;
import com.yk.flow.util.ProcessResult;

import java.io.InputStream;
import java.io.Reader;
import java.util.Map;

import javax.annotation.Resource;

import org.activiti.engine.RepositoryService;
import org.activiti.engine.repository.Deployment;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class BpmnDefineService implements IBpmnDefineService {

	@Resource
	private IExtResourceService extResourceService;
	@Resource
	private RepositoryService repositoryService;
	
	@Override
	public ProcessResult<Map<String, Object>> insert(Map<String, Object> row) {
		ProcessResult<Map<String, Object>> pr = new ProcessResult<>();
		// The same row object is returned, so anything save writes into it reaches the caller.
		extResourceService.save(row);
		pr.setData(row);
		return pr;
	}

	@Override
	public ProcessResult<Deployment> deploy(String extResourceId) {
		ProcessResult<Deployment> pr = new ProcessResult<>();
		Map<String, Object> resource = extResourceService.queryById(extResourceId); // 本地资源
		if(resource == null) {
			pr.setSuccess(false).setMessage("该流程定义已经不存在！");
			return pr;
		} else if("1".equals(resource.get("ISDEPLOY"))) {
			pr.setSuccess(false).setMessage("该流程已经发布，不能重复发布！");
			return pr;
		}
		String processKey = (String) resource.get("CATEGORY"); // 流程定义key
		Reader flowxmlReader = (Reader) resource.get("FLOWXMLREADER"); // 流程xml的Reader对象
		InputStream flowImgIn = (InputStream) resource.get("FLOWIMGIN"); // 流程图片的InputStream对象
		// The process key names both resources, so key leave gives leave.bpmn and leave.png; it is
		// also the deployment's category and name. The XML Reader is read fully into a string
		// first.
		Deployment dep = repositoryService.createDeployment()
							  .addString(processKey + ".bpmn", GeneralUtil.readStringFromReader(flowxmlReader))
							  .addInputStream(processKey + ".png", flowImgIn).category(processKey).name(processKey).deploy(); // 手动部署所用需要的资源文件
		// The row is flagged only after deploy() returns, so a deployment that throws leaves the
		// row unmarked.
		extResourceService.updateIsDeployTrue(extResourceId); // 本地资源发布完成后，标注表示已发布
		pr.setSuccess(true).setMessage("执行成功!").setData(dep);
		return pr;
	}

	@Override
	public ProcessResult<Pager> queryByPage(Pager page) {
		ProcessResult<Pager> pr = new ProcessResult<>();
		// queryByPage fills the given Pager in place, and that same object is returned.
		extResourceService.queryByPage(page);
		pr.setData(page);
		return pr;
	}

	@Override
	public ProcessResult<Map<String, Object>> queryById(String extResourceId) {
		ProcessResult<Map<String, Object>> pr = new ProcessResult<>();
		Map<String, Object> row = extResourceService.queryById(extResourceId);
		pr.setData(row);
		return pr;
	}

}

/*
 * Runs the live side of Activiti workflows, keyed by a process key and a business id. It starts
 * instances, lists the outgoing options a user can pick on the current user task, completes a task
 * along a chosen option, and removes instances together with their history. The option lists and
 * auditSingle share one contract: each option carries a JSON string {flowId, taskId}, which the
 * caller passes back unchanged to auditSingle. Failures carry a message and a code in
 * ProcessResult. The two SQL methods only build query text for the caller to run.
 */
package com.yk.flow.service.impl;

import com.yk.flow.dto.SingleProcessOption;
import com.yk.flow.service.IBpmnAuditService;
import com.yk.flow.util.GeneralUtil;
import com.yk.flow.util.JsonUtil;
import com.yk.flow.util.ProcessResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import javax.annotation.Resource;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.FlowElement;
import org.activiti.bpmn.model.FlowElementsContainer;
import org.activiti.bpmn.model.SequenceFlow;
import org.activiti.bpmn.model.UserTask;
import org.activiti.engine.HistoryService;
import org.activiti.engine.IdentityService;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.history.HistoricProcessInstance;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.runtime.Execution;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.task.Task;
import org.activiti.engine.task.TaskQuery;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class BpmnAuditService implements IBpmnAuditService {

	@Resource
	private RuntimeService runtimeService;
	@Resource
	private TaskService taskService;
	@Resource
	private RepositoryService repositoryService;
	@Resource
	private HistoryService historyService;
	@Resource
	private IdentityService identityService;

	@Override
	public ProcessResult<ProcessInstance> startFlow(String processKey, String businessId, Map<String, Object> variables) {
		ProcessResult<ProcessInstance> pr = new ProcessResult<>();
		// A null or empty key fails with code 1001 before any engine query.
		if(processKey == null || "".equals(processKey)) {
			return pr.setSuccess(false).setMessage("流程定义key不能为空！").setCode("1001");
		}
		// Only existence is checked here; startProcessInstanceByKey itself starts the latest
		// deployed version of the key.
		ProcessDefinition processDefinition = repositoryService.createProcessDefinitionQuery()
		                                            .processDefinitionKey(processKey).latestVersion().singleResult();
        if(processDefinition == null) {
            return pr.setSuccess(false).setMessage("指定key的流程定义未找到！").setCode("1002");
        }
        // An execution already running under this key and business id blocks a second start with
        // code 1003. A finished instance leaves no execution, so the same business id can be
        // started again after its earlier instance ends.
        List<Execution> es = runtimeService.createExecutionQuery().processDefinitionKey(processKey)
                                     .processInstanceBusinessKey(businessId).list();
        if(es != null && es.size() > 0) {
            return pr.setSuccess(false).setMessage("同一个工单不能重复启动相同的流程！").setCode("1003");
        }
        ProcessInstance pi = runtimeService.startProcessInstanceByKey(processKey, businessId, variables);
		pr.setData(pi);
		return pr;
	}

	@Override
	public ProcessResult<List<SingleProcessOption>> querySingleSequenceFlow(String processKey, String businessId, String userId) {
		ProcessResult<List<SingleProcessOption>> pr = new ProcessResult<>();
		// Only tasks the user is a candidate for or assigned to are found. When several match,
		// only the first is used, because tasks is seeded with one element and the loop body runs
		// once.
		List<Task> waitdealTasks = taskService.createTaskQuery().processDefinitionKey(processKey)
		                  .processInstanceBusinessKey(businessId).taskCandidateOrAssigned(userId).list();
		List<SingleProcessOption> list = new ArrayList<>();
		if(waitdealTasks != null && waitdealTasks.size() > 0) {
			List<Task> tasks = new ArrayList<>();
			tasks.add(waitdealTasks.get(0));
			for (int i = 0; i < tasks.size(); i++) {
				Task task = tasks.get(i);
				String isHuiqian = "0";
				String taskDesc = task.getDescription();
				// When the task description is set, it is read as a JSON object. If its isHuiqian
				// value is "1", the node gets two fixed options with flow ids "0" and "1" instead
				// of the model's outgoing flows. A missing key leaves isHuiqian null, which falls
				// through to the model flows.
				if(taskDesc != null && !"".equals(taskDesc)) {
					@SuppressWarnings("unchecked")
					Map<String, Object> taskDescMap = JsonUtil.fromJson(taskDesc, HashMap.class);
					isHuiqian = (String) taskDescMap.get("isHuiqian");
					if("1".equals(isHuiqian)) {
						SingleProcessOption spo = new SingleProcessOption();
						spo.setFlowId("0");
						spo.setFlowName("审批通过");
						spo.setDocumentation(null);
						Map<String, String> map = new HashMap<>();
						map.put("flowId", "0");
						map.put("taskId", task.getId());
						spo.setSequenceFlow(JsonUtil.toJson(map));
						list.add(spo);
						SingleProcessOption spo1 = new SingleProcessOption();
						spo1.setFlowId("1");
						spo1.setFlowName("审批不通过");
						spo1.setDocumentation(null);
						Map<String, String> map1 = new HashMap<>();
						map1.put("flowId", "1");
						map1.put("taskId", task.getId());
						spo1.setSequenceFlow(JsonUtil.toJson(map1));
						list.add(spo1);
						continue;
					}
				}
				if("1".equals(isHuiqian)) {
					continue;
				}
				// 查询出该流程节点下所有的迁移线
				List<SequenceFlow> sfs = querySequenceFlowsByTask(task);
				// Each outgoing flow becomes one option whose sequenceFlow JSON pairs the flow id
				// with this task's id, which is the input auditSingle expects.
				for (int m = 0; m < sfs.size(); m++) {
					SequenceFlow sf = sfs.get(m);
					SingleProcessOption spo = new SingleProcessOption();
					spo.setFlowId(sf.getId());
					spo.setFlowName(sf.getName());
					spo.setDocumentation(sf.getDocumentation());
					Map<String, String> map = new HashMap<>();
					map.put("flowId", sf.getId());
					map.put("taskId", task.getId());
					spo.setSequenceFlow(JsonUtil.toJson(map));
					list.add(spo);
				}
			}
		}
		// 对集合中的迁移线选项排序显示（flow1,flow2,flow3...按照迁移线id中第4位之后的数字从小到大排序）
		for (int i = 0; i < list.size(); i++) {
			// This is an exchange sort: for each i, every later entry smaller than entry i is
			// swapped into place. For example, flow3, flow1, flow2 becomes flow1, flow3, flow2
			// after i=0, then flow1, flow2, flow3 after i=1.
			for (int j = i; j < list.size(); j++) {
				String flowid1 = list.get(i).getFlowId();
				String flowid2 = list.get(j).getFlowId();
				// Ids longer than one character drop their first four characters before parsing,
				// so "flow12" sorts as 12. The one-character ids "0" and "1" of the fixed options
				// parse as they are.
				String flowNum1 = flowid1.length() > 1 ? flowid1.substring(4) : flowid1;
				String flowNum2 = flowid2.length() > 1 ? flowid2.substring(4) : flowid2;
				if (Integer.valueOf(flowNum1) > Integer.valueOf(flowNum2)) {
					SingleProcessOption tmp = list.get(i);
					list.set(i, list.get(j));
					list.set(j, tmp);
				}
			}
		}
		pr.setData(list);
		return pr;
	}

	@Override
	public ProcessResult<List<SingleProcessOption>> querySingleSequenceFlow(String taskId) {
		ProcessResult<List<SingleProcessOption>> pr = new ProcessResult<>();
		// Options are built the same way as in the key and business id variant, but for a single
		// task found by id, with no user filter. An unknown id yields an empty list.
		List<Task> waitdealTasks = taskService.createTaskQuery().taskId(taskId).list();
		List<SingleProcessOption> list = new ArrayList<>();
		if(waitdealTasks != null && waitdealTasks.size() > 0) {
			Task task = waitdealTasks.get(0);
			String taskDesc = task.getDescription();
			String isHuiqian = "0";
			if(taskDesc != null && !"".equals(taskDesc)) {
				@SuppressWarnings("unchecked")
				Map<String, Object> taskDescMap = JsonUtil.fromJson(taskDesc, HashMap.class);
				isHuiqian = (String) taskDescMap.get("isHuiqian");
				if("1".equals(isHuiqian)) {
					SingleProcessOption spo = new SingleProcessOption();
					spo.setFlowId("0");
					spo.setFlowName("审批通过");
					spo.setDocumentation(null);
					Map<String, String> map = new HashMap<>();
					map.put("flowId", "0");
					map.put("taskId", task.getId());
					spo.setSequenceFlow(JsonUtil.toJson(map));
					list.add(spo);
					SingleProcessOption spo1 = new SingleProcessOption();
					spo1.setFlowId("1");
					spo1.setFlowName("审批不通过");
					spo1.setDocumentation(null);
					Map<String, String> map1 = new HashMap<>();
					map1.put("flowId", "1");
					map1.put("taskId", task.getId());
					spo1.setSequenceFlow(JsonUtil.toJson(map1));
					list.add(spo1);
				}
			}
			if(!"1".equals(isHuiqian)) {
				// 查询出该流程节点下所有的迁移线
				List<SequenceFlow> sfs = querySequenceFlowsByTask(task);
				for (int m = 0; m < sfs.size(); m++) {
					SequenceFlow sf = sfs.get(m);
					SingleProcessOption spo = new SingleProcessOption();
					spo.setFlowId(sf.getId());
					spo.setFlowName(sf.getName());
					spo.setDocumentation(sf.getDocumentation());
					Map<String, String> map = new HashMap<>();
					map.put("flowId", sf.getId());
					map.put("taskId", task.getId());
					spo.setSequenceFlow(JsonUtil.toJson(map));
					list.add(spo);
				}
			}
		}
		// 对集合中的迁移线选项排序显示（flow1,flow2,flow3...按照迁移线id中第4位之后的数字从小到大排序）
		for (int i = 0; i < list.size(); i++) {
			for (int j = i; j < list.size(); j++) {
				String flowid1 = list.get(i).getFlowId();
				String flowid2 = list.get(j).getFlowId();
				String flowNum1 = flowid1.length() > 1 ? flowid1.substring(4) : flowid1;
				String flowNum2 = flowid2.length() > 1 ? flowid2.substring(4) : flowid2;
				if (Integer.valueOf(flowNum1) > Integer.valueOf(flowNum2)) {
					SingleProcessOption tmp = list.get(i);
					list.set(i, list.get(j));
					list.set(j, tmp);
				}
			}
		}
		pr.setData(list);
		return pr;
	}

	/**
	 * Loads the BPMN model of the task's own definition version and searches its main process. A
	 * missing model and an unmatched task key both give an empty list, never null.
	 */
	private List<SequenceFlow> querySequenceFlowsByTask(Task task) {
		List<SequenceFlow> sequenceFlows = null;
		String processDefId = task.getProcessDefinitionId();
		BpmnModel bpmnModel = repositoryService.getBpmnModel(processDefId);
		if(bpmnModel != null) {
			org.activiti.bpmn.model.Process p = bpmnModel.getMainProcess();
			sequenceFlows = queryOutFlowFromSubProcess(p, task);
		}
		if(sequenceFlows == null) {
			return new ArrayList<>();
		}
		return sequenceFlows;
	}
	
	/**
	 * 递归遍历查询出该任务节点的迁移线
	 * @param p
	 * @param task
	 */
	private List<SequenceFlow> queryOutFlowFromSubProcess(FlowElementsContainer p, Task task) {
		// The search is depth-first: each element is compared with the task's definition key, and
		// any container, such as a subprocess, is searched before the next sibling. The matched
		// element is cast to UserTask, so the key must belong to a user task. null means no match
		// at this level.
		List<SequenceFlow> sequenceFlows = null;
		Collection<FlowElement> flowElements = p.getFlowElements();
		for (FlowElement e : flowElements) {
			if(e.getId().equals(task.getTaskDefinitionKey())) {
				sequenceFlows = ((UserTask) e).getOutgoingFlows();
				return sequenceFlows;
			}
			if(e instanceof FlowElementsContainer) {
				sequenceFlows = queryOutFlowFromSubProcess((FlowElementsContainer) e, task);
				if(sequenceFlows != null) { 
					return sequenceFlows; 
				}
			}
		}
		return sequenceFlows;
	}

	@Override
	public ProcessResult<String> queryWaitdealSql(String processKey, String userId) {
		ProcessResult<String> pr = new ProcessResult<>();
		// Only builds SQL text. The query selects business keys of running executions that have an
		// open task assigned to the user, or whose identity links name the user or one of the
		// user's groups from act_id_membership, limited to definitions of this key.
		String sql = "select business_key_ businessId from act_ru_execution where proc_inst_id_ in (select proc_inst_id_ from act_ru_task "
			 + "where (id_ in (select task_id_ from act_ru_identitylink where user_id_ = '${userId}' or "
			 + "group_id_ in (select group_id_ from act_id_membership where user_id_ = '${userId}')) or assignee_ = '${userId}') "
			 + "and proc_def_id_ in (select id_ from act_re_procdef where key_ = '${processKey}'))";
		// 参数值中的单引号转义后再替换进sql字符串
		sql = sql.replaceAll("\\$\\{processKey\\}", Matcher.quoteReplacement(processKey.replace("'", "''")))
		         .replaceAll("\\$\\{userId\\}", Matcher.quoteReplacement(userId.replace("'", "''")));
		pr.setData(sql);
		return pr;
	}
	
	@Override
	public ProcessResult<String> queryDealedSql(String processKey, String userId) {
		ProcessResult<String> pr = new ProcessResult<>();
		// Same shape as the pending query, but over the history tables; end_time_ is not null
		// keeps only task instances that have been finished.
		String sql = "select business_key_ businessId from act_hi_procinst where proc_inst_id_ in (select proc_inst_id_ from act_hi_taskinst "
			 + "where end_time_ is not null and (id_ in (select task_id_ from act_hi_identitylink where user_id_ = '${userId}' or "
			 + "group_id_ in (select group_id_ from act_id_membership where user_id_ = '${userId}')) or assignee_ = '${userId}') "
			 + "and proc_def_id_ in (select id_ from act_re_procdef where key_ = '${processKey}'))";
		// 参数值中的单引号转义后再替换进sql字符串
		sql = sql.replaceAll("\\$\\{processKey\\}", Matcher.quoteReplacement(processKey.replace("'", "''")))
		         .replaceAll("\\$\\{userId\\}", Matcher.quoteReplacement(userId.replace("'", "''")));
		pr.setData(sql);
		return pr;
	}

	@Override
	public ProcessResult<String> auditSingle(String sequenceFlow, Map<String, Object> variables) {
		ProcessResult<String> pr = new ProcessResult<>();
		Map<String, String> map = null;
		try {
			// Expects the JSON built by querySingleSequenceFlow. Text that cannot be parsed
			// returns code 1001 with the exception detail as data.
			map = JsonUtil.fromJson(sequenceFlow, HashMap.class);
		} catch (Exception e) {
			return pr.setSuccess(false).setMessage("执行失败，所传参数不对！").setCode("1001").setData(GeneralUtil.parseException(e));
		}
		String taskId = map.get("taskId");
		Task task = taskService.createTaskQuery().taskId(taskId).singleResult();
		if (task == null) {
			return pr.setSuccess(false).setMessage("执行失败，任务已不存在 ！").setCode("1002");
		}
		// The chosen flow id is stored as the task variable sequenceFlow before complete, so it is
		// already set when the engine leaves the task. For the fixed options its value is "0" or
		// "1".
		taskService.setVariable(taskId, "sequenceFlow", map.get("flowId"));
		taskService.complete(taskId, variables);
		return pr;
	}

	@Override
	public ProcessResult<String> clearFlow(String processKey, String businessId, Map<String, Object> vars) {
		ProcessResult<String> pr = new ProcessResult<>();
		// Running instances and historic records are gathered separately to choose one of three
		// paths: nothing found fails, only history found deletes those records, and otherwise the
		// running instances are removed.
		List<ProcessInstance> processInstances = runtimeService.createProcessInstanceQuery()
				.processInstanceBusinessKey(businessId, processKey).list();
		List<HistoricProcessInstance> historyList = historyService.createHistoricProcessInstanceQuery()
				.processDefinitionKey(processKey).processInstanceBusinessKey(businessId).list();
		if((processInstances == null || processInstances.size() == 0) && (historyList == null || historyList.size() == 0)) {
			return pr.setSuccess(false).setMessage("对应的流程已不存在！").setCode("1001");
		} else if((processInstances == null || processInstances.size() == 0) && (historyList != null && historyList.size() > 0)){
			for (int i = 0; i < historyList.size(); i++) {
				HistoricProcessInstance hpi = historyList.get(i);
				historyService.deleteHistoricProcessInstance(hpi.getId());
			}
			return pr.setSuccess(true).setMessage("清除了历史流程，执行成功！").setCode("1001");
		}
		List<Task> tasks = taskService.createTaskQuery().processDefinitionKey(processKey)
				.processInstanceBusinessKey(businessId).list();
		if(tasks == null || tasks.size() == 0) {
			return pr.setSuccess(false).setMessage("对应的流程已不存在！").setCode("1001");
		}
		// vars are set on the first task only, before any deletion begins. If no task exists, the
		// method fails with code 1001 first.
		taskService.setVariables(tasks.get(0).getId(), vars);
		for (int i = 0; i < processInstances.size(); i++) {
			ProcessInstance pi = processInstances.get(i);
			// 判断流程是不是已经结束了，结束的流程只需要把历史表记录干掉
			if (pi.isEnded()) {
				historyService.deleteHistoricProcessInstance(pi.getId());
				continue;
			}
			// A running instance is deleted with an empty reason and then its historic record is
			// deleted, so both runtime and history are cleared.
			runtimeService.deleteProcessInstance(pi.getId(), "");
			historyService.deleteHistoricProcessInstance(pi.getId());
		}
		return pr.setSuccess(true).setMessage("清除流程成功！").setCode("1002");
	}

	@Override
	public List<Task> queryTaskInfo(String processKey, String businessId, String userId) {
		List<Task> tasks = taskService.createTaskQuery().processDefinitionKey(processKey)
                 .processInstanceBusinessKey(businessId).taskCandidateOrAssigned(userId).list();
		return tasks;
	}

	@Override
	public List<Task> queryTaskInfo(String taskId) {
		List<Task> tasks = taskService.createTaskQuery().taskId(taskId).list();
		return tasks;
	}

	@Override
	public ProcessDefinition queryLastProcessDefinition(String processKey) {
		// latestVersion yields the newest definition for the key; null is returned when the key
		// has never been deployed.
		List<ProcessDefinition> pds = repositoryService.createProcessDefinitionQuery()
						.processDefinitionKey(processKey).latestVersion().list();
		if(pds != null && pds.size() > 0) {
			return pds.get(0);
		}
		return null;
	}

}

package com.yk.flow.service;

import com.yk.flow.dto.SingleProcessOption;
import com.yk.flow.util.ProcessResult;

import java.util.List;
import java.util.Map;

import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.task.Task;

/**
 * Operations on Activiti process instances, keyed by process definition key plus business id.
 * Calls that can fail return a ProcessResult with success false, a message and a code. The task
 * queries return engine Task lists directly. The sequenceFlow string from querySingleSequenceFlow
 * is the JSON that auditSingle expects back; it holds flowId and taskId.
 */
public interface IBpmnAuditService {

	/**
	 * 创建单个新流程（事务级别）
	 * @param processKey 流程定义key
	 * @param businessId 该流程中唯一标识key（业务主键ID）
	 * @param variables 启动流程携带的变量
	 */
	ProcessResult<ProcessInstance> startFlow(String processKey, String businessId, Map<String, Object> variables);

	/**
	 * 查询出用户userId当前所要操作的流程任务节点对应的所有迁移线
	 * @param processKey 流程定义key
	 * @param businessId 该流程中唯一标识key（业务主键ID）
	 * @param userId 用户id
	 */
	ProcessResult<List<SingleProcessOption>> querySingleSequenceFlow(String processKey, String businessId, String userId);
	
	/**
	 * 查询任务taskId当前所要操作的流程任务节点对应的所有迁移线
	 * @param taskId 任务节点id
	 */
	ProcessResult<List<SingleProcessOption>> querySingleSequenceFlow(String taskId);
	
	/**
	 * 查询待办任务（已签收的任务）的sql串，该sql查询出业务主键ID字段businessId
	 * @param processKey 流程定义key
	 * @param userId 用户id
	 */
	ProcessResult<String> queryWaitdealSql(String processKey, String userId);
	
	/**
	 * 查询已办任务（参与过并且已办的任务）的sql串，该sql查询出业务主键ID字段businessId
	 * @param processKey 流程定义key
	 * @param userId 用户id
	 */
	ProcessResult<String> queryDealedSql(String processKey, String userId);
	
	/**
	 * 根据迁移线对用户任务节点进行审核处理
	 * @param sequenceFlow 迁移线的实体json字符串
	 * @param variables 下一个逻辑节点需要携带的变量
	 */
	ProcessResult<String> auditSingle(String sequenceFlow, Map<String, Object> variables);
	
	/**
	 * （事务级别）干掉该key流程下的业务主键ID为businessId的一个流程实例，清除流程以及其历史流程
	 * @param processKey 流程定义key
	 * @param businessId 该流程中唯一标识key（业务主键ID）
	 * @param vars 需要携带到流程废弃环节的变量
	 */
	ProcessResult<String> clearFlow(String processKey, String businessId, Map<String, Object> vars);

	
	/**
	 * 查询当前流程任务节点数据（businessId为该流程中唯一标识key：业务主键ID）
	 * @param processKey 流程定义key
	 * @param businessId 该流程中唯一标识key（业务主键ID）
	 * @param userId 用户id
	 */
	List<Task> queryTaskInfo(String processKey, String businessId, String userId);
	
	/**
	 * 根据任务节点id查询当前流程任务节点数据
	 * @param taskId 任务节点id
	 */
	List<Task> queryTaskInfo(String taskId);

	/**
	 * 查询出该类型流程的最新版本的流程定义
	 * @param processKey 流程定义key
	 */
	ProcessDefinition queryLastProcessDefinition(String processKey);
	
}

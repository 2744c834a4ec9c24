/*
 * Runs the main path once: it stores the sample leave definition, deploys it, starts a flow for
 * business key order-1, lists zhangsan's transitions, audits along the first one and prints each
 * step's result. Each step feeds the next. The id and version are read from the map given to
 * insert, not from the returned result, and that id is what deploy receives. The chosen option's
 * sequenceFlow string goes to auditSingle unchanged, and try-with-resources closes the context at
 * the end.
 */
package com.yk.flow.example;

import com.yk.flow.dto.SingleProcessOption;
import com.yk.flow.service.IBpmnAuditService;
import com.yk.flow.service.IBpmnDefineService;
import com.yk.flow.util.JsonUtil;
import com.yk.flow.util.ProcessResult;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.activiti.engine.repository.Deployment;
import org.activiti.engine.runtime.ProcessInstance;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * 示例：存储示例流程leave.bpmn，发布，为业务单据启动流程，查询迁移线并按第一条审核
 */
public class FlowExample {

	public static void main(String[] args) throws Exception {
		try (ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("applicationContext.xml")) {
			IBpmnDefineService define = ctx.getBean(IBpmnDefineService.class);
			IBpmnAuditService audit = ctx.getBean(IBpmnAuditService.class);

			Map<String, Object> row = new HashMap<>();
			row.put("category", "leave");
			row.put("flowxml", new String(Files.readAllBytes(Paths.get(FlowExample.class.getResource("/leave.bpmn").toURI())), "UTF-8"));
			row.put("flowimg", Files.readAllBytes(Paths.get(FlowExample.class.getResource("/leave.png").toURI())));
			ProcessResult<Map<String, Object>> inserted = define.insert(row);
			print("insert", inserted, "id=" + row.get("id") + ", version=" + row.get("version"));

			ProcessResult<Deployment> deployed = define.deploy((String) row.get("id"));
			print("deploy", deployed, "deploymentId=" + deployed.getData().getId());

			ProcessResult<ProcessInstance> started = audit.startFlow("leave", "order-1", null);
			print("startFlow", started, "processInstanceId=" + started.getData().getId());

			ProcessResult<List<SingleProcessOption>> options = audit.querySingleSequenceFlow("leave", "order-1", "zhangsan");
			print("querySingleSequenceFlow", options, JsonUtil.toJson(options.getData()));

			// Audits along the first option, which the tests show is flow2 for zhangsan's apply
			// task, so the next task belongs to lisi.
			ProcessResult<String> audited = audit.auditSingle(options.getData().get(0).getSequenceFlow(), null);
			print("auditSingle", audited, "current task=" + audit.queryTaskInfo("leave", "order-1", "lisi").get(0).getName());
		}
	}

	/**
	 * Prints the step name, the success flag and the message, followed by the step-specific
	 * detail.
	 */
	private static void print(String step, ProcessResult<?> pr, String data) {
		System.out.println(step + ": success=" + pr.isSuccess() + ", message=" + pr.getMessage() + ", " + data);
	}

}

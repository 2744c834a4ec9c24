/*
 * Carries one outgoing transition that a task can take: its id, name and description for display,
 * plus the payload string that is passed back unchanged when auditing along that transition.
 */
package com.yk.flow.dto;

/**
 * 任务节点的一个迁移线选项
 *
 */
public class SingleProcessOption {

	private String flowId; // 迁移线id
	private String flowName; // 迁移线名称
	private String documentation; // 迁移线描述
	/**
	 * The tests pass this string straight to auditSingle, which reads it as a JSON object with
	 * flowId and taskId.
	 */
	private String sequenceFlow; // 审核时回传的json串（flowId、taskId）

	public String getFlowId() {
		return flowId;
	}

	public void setFlowId(String flowId) {
		this.flowId = flowId;
	}

	public String getFlowName() {
		return flowName;
	}

	public void setFlowName(String flowName) {
		this.flowName = flowName;
	}

	public String getDocumentation() {
		return documentation;
	}

	public void setDocumentation(String documentation) {
		this.documentation = documentation;
	}

	public String getSequenceFlow() {
		return sequenceFlow;
	}

	public void setSequenceFlow(String sequenceFlow) {
		this.sequenceFlow = sequenceFlow;
	}

}

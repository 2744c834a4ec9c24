/*
 * Integration tests that boot the Spring context from applicationContext.xml and run the
 * definition service (store, page, read, deploy) and the audit service (start, list transitions,
 * audit, to-do and done SQL, clear, task and definition lookups) against the sample leave process.
 * start sets up the shared static state once: the context, both services, a JdbcTemplate over the
 * context's DataSource, and the BPMN XML text and image bytes. Helpers store a copy of the XML
 * under a new process id, deploy it, and audit a user's current task by transition id. Each test
 * starts flows under its own business keys, and all of them use the leave definition that start
 * deploys.
 */
package com.yk.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.yk.flow.dao.ICommonDao;
import com.yk.flow.dao.ICommonMapper;
import com.yk.flow.dto.SingleProcessOption;
import com.yk.flow.service.IBpmnAuditService;
import com.yk.flow.service.IBpmnDefineService;
import com.yk.flow.util.GeneralUtil;
import com.yk.flow.util.Pager;
import com.yk.flow.util.ProcessResult;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.activiti.engine.HistoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.repository.Deployment;
import org.activiti.engine.task.Task;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 通过applicationContext.xml调用各个Service，示例流程见leave.bpmn
 */
public class FlowServiceTest {

	private static ClassPathXmlApplicationContext ctx;
	private static IBpmnDefineService define;
	private static IBpmnAuditService audit;
	private static JdbcTemplate jdbc;
	private static String xml;
	private static byte[] img;

	@BeforeClass
	public static void start() throws Exception {
		ctx = new ClassPathXmlApplicationContext("applicationContext.xml");
		define = ctx.getBean(IBpmnDefineService.class);
		audit = ctx.getBean(IBpmnAuditService.class);
		jdbc = new JdbcTemplate(ctx.getBean(DataSource.class));
		// The BPMN is read as UTF-8 text because store rewrites the process id inside it, while
		// the image is kept as raw bytes.
		xml = new String(Files.readAllBytes(Paths.get(FlowServiceTest.class.getResource("/leave.bpmn").toURI())), "UTF-8");
		img = Files.readAllBytes(Paths.get(FlowServiceTest.class.getResource("/leave.png").toURI()));
		// Deploys the definition once under key leave, and the audit tests start their flows
		// against it.
		assertTrue(deploy("leave").isSuccess());
	}

	@AfterClass
	public static void stop() {
		ctx.close();
	}

	/** 存一条流程资源，流程id即key */
	private static Map<String, Object> store(String key) {
		Map<String, Object> row = new HashMap<>();
		row.put("category", key);
		// Rewriting the process id lets each key deploy as its own definition: store("dep") turns
		// process id="leave" into process id="dep".
		row.put("flowxml", xml.replace("process id=\"leave\"", "process id=\"" + key + "\""));
		row.put("flowimg", img);
		// Returns the row that insert produced, with the generated id, version, status and
		// isDeploy values that the tests assert.
		return define.insert(row).getData();
	}

	private static ProcessResult<Deployment> deploy(String key) {
		// Stores a fresh row first, so each call publishes a new copy of the definition.
		return define.deploy((String) store(key).get("id"));
	}

	private static List<String> flowIds(List<SingleProcessOption> options) {
		List<String> ids = new ArrayList<>();
		for (SingleProcessOption o : options) {
			ids.add(o.getFlowId());
		}
		return ids;
	}

	/** 按迁移线id审核该用户当前的任务 */
	private static ProcessResult<String> choose(String businessId, String userId, String flowId) {
		// Lists the transitions of the user's current task in the leave process and audits with
		// the matching option's sequenceFlow payload and an empty variable map.
		for (SingleProcessOption o : audit.querySingleSequenceFlow("leave", businessId, userId).getData()) {
			if (o.getFlowId().equals(flowId)) {
				return audit.auditSingle(o.getSequenceFlow(), new HashMap<String, Object>());
			}
		}
		// Fails the test when the user has no current task or no transition with that id.
		throw new AssertionError("no option " + flowId);
	}

	private static List<String> businessIds(String sql) {
		// Runs the SQL returned by the audit service and reads the first column of each row as a
		// business id.
		return jdbc.queryForList(sql, String.class);
	}

	@Test
	public void insertGivesNewRowsTheNextVersion() {
		Map<String, Object> first = store("ins");
		// The 32-character id matches GeneralUtil.getUUID, and the first row of a category starts
		// at version 1 with status and isDeploy both "0".
		assertEquals(32, ((String) first.get("id")).length());
		assertEquals(1, first.get("version"));
		assertEquals("0", first.get("status"));
		assertEquals("0", first.get("isDeploy"));
		// A second row in the same category gets version 2.
		assertEquals(2, store("ins").get("version"));
	}

	@Test
	public void queryByPageAnswersOnePageAtATime() {
		String id = (String) store("page").get("id");
		Pager all = new Pager();
		all.setPageSize(1000);
		// A page size of 1000 is large enough to hold the new row, and rows use upper-case column
		// keys such as ID.
		assertTrue(define.queryByPage(all).getData().getData().stream().anyMatch(r -> id.equals(r.get("ID"))));
		Pager one = new Pager();
		one.setPageSize(1);
		List<Map<String, Object>> first = define.queryByPage(one).getData().getData();
		one.setPageNo(2);
		List<Map<String, Object>> second = define.queryByPage(one).getData().getData();
		assertEquals(1, first.size());
		assertEquals(1, second.size());
		// With page size 1, pages 1 and 2 must each hold a different single row, which needs at
		// least two stored rows; start has already stored one.
		assertNotEquals(first.get(0).get("ID"), second.get(0).get("ID"));
	}

	@Test
	public void queryByIdReadsTheStoredRow() {
		String id = (String) store("byid").get("id");
		Map<String, Object> row = define.queryById(id).getData();
		assertEquals("byid", row.get("CATEGORY"));
		assertEquals("0", row.get("ISDEPLOY"));
		// The XML column comes back as a Reader under FLOWXMLREADER, and the stored text holds the
		// rewritten process id.
		assertTrue(GeneralUtil.readStringFromReader((Reader) row.get("FLOWXMLREADER")).contains("process id=\"byid\""));
		// An unknown id gives null data, not an exception.
		assertNull(define.queryById("no-such-id").getData());
	}

	@Test
	public void deployPublishesOnce() {
		String id = (String) store("dep").get("id");
		ProcessResult<Deployment> pr = define.deploy(id);
		assertTrue(pr.isSuccess());
		assertEquals("dep", pr.getData().getName());
		// The deployment named after the category must back the latest definition for that key,
		// and the row's ISDEPLOY becomes "1".
		assertEquals(pr.getData().getId(), audit.queryLastProcessDefinition("dep").getDeploymentId());
		assertEquals("1", define.queryById(id).getData().get("ISDEPLOY"));
		// A second deploy of the same row is refused with a message, and so is a deploy of an
		// unknown id.
		pr = define.deploy(id);
		assertFalse(pr.isSuccess());
		assertEquals("该流程已经发布，不能重复发布！", pr.getMessage());
		pr = define.deploy("no-such-id");
		assertFalse(pr.isSuccess());
		assertEquals("该流程定义已经不存在！", pr.getMessage());
	}

	@Test
	public void startFlowRefusesBadKeysAndRepeats() {
		// The returned instance carries the business key. Code 1001 marks an empty process key,
		// 1002 a key with no definition, and 1003 a second start for the same business key.
		assertEquals("s1", audit.startFlow("leave", "s1", null).getData().getBusinessKey());
		assertEquals("1001", audit.startFlow("", "s2", null).getCode());
		assertEquals("1002", audit.startFlow("nokey", "s2", null).getCode());
		ProcessResult<?> again = audit.startFlow("leave", "s1", null);
		assertFalse(again.isSuccess());
		assertEquals("1003", again.getCode());
	}

	@Test
	public void querySingleSequenceFlowSortsFlowsAndOffersCountersign() {
		audit.startFlow("leave", "q1", null);
		List<SingleProcessOption> options = audit.querySingleSequenceFlow("leave", "q1", "zhangsan").getData();
		// zhangsan's apply task offers flow2 and then flow3; lisi has no task yet, so lisi gets an
		// empty list.
		assertEquals(Arrays.asList("flow2", "flow3"), flowIds(options));
		assertEquals("提交", options.get(0).getFlowName());
		assertTrue(audit.querySingleSequenceFlow("leave", "q1", "lisi").getData().isEmpty());
		String taskId = audit.queryTaskInfo("leave", "q1", "zhangsan").get(0).getId();
		// Querying by task id must give the same transitions as querying by process key, business
		// id and user.
		assertEquals(flowIds(options), flowIds(audit.querySingleSequenceFlow(taskId).getData()));
		// Taking flow2 hands the flow to lisi, whose check task offers transitions 0 and 1.
		choose("q1", "zhangsan", "flow2");
		options = audit.querySingleSequenceFlow("leave", "q1", "lisi").getData();
		assertEquals(Arrays.asList("0", "1"), flowIds(options));
		assertEquals("审批通过", options.get(0).getFlowName());
		taskId = audit.queryTaskInfo("leave", "q1", "lisi").get(0).getId();
		assertEquals(flowIds(options), flowIds(audit.querySingleSequenceFlow(taskId).getData()));
	}

	@Test
	public void auditSingleFollowsTheChosenFlow() {
		audit.startFlow("leave", "a1", null);
		String applyTask = audit.queryTaskInfo("leave", "a1", "zhangsan").get(0).getId();
		assertTrue(choose("a1", "zhangsan", "flow2").isSuccess());
		// Walks the loop: flow2 leads to check for lisi, transition 1 goes back to apply for
		// zhangsan, and flow3 ends the process, so no running instance keeps business key a1.
		assertEquals("check", audit.queryTaskInfo("leave", "a1", "lisi").get(0).getTaskDefinitionKey());
		choose("a1", "lisi", "1");
		assertEquals("apply", audit.queryTaskInfo("leave", "a1", "zhangsan").get(0).getTaskDefinitionKey());
		choose("a1", "zhangsan", "flow3");
		assertEquals(0, ctx.getBean(RuntimeService.class).createProcessInstanceQuery().processInstanceBusinessKey("a1").count());
		// A payload that is not JSON gives code 1001 with the parse exception text in data, and an
		// empty string gives the same code.
		ProcessResult<String> pr = audit.auditSingle("not json", null);
		assertEquals("1001", pr.getCode());
		assertTrue(pr.getData().contains("JsonParseException"));
		assertEquals("1001", audit.auditSingle("", null).getCode());
		// Reusing the apply task id, which is already completed, fails with code 1002.
		pr = audit.auditSingle("{\"flowId\":\"flow2\",\"taskId\":\"" + applyTask + "\"}", null);
		assertFalse(pr.isSuccess());
		assertEquals("1002", pr.getCode());
	}

	@Test
	public void queryWaitdealSqlFindsTheCandidatesRecords() {
		audit.startFlow("leave", "w1", null);
		// A new flow appears only in zhangsan's to-do records, and a user id containing a quote
		// must still produce a query that runs and finds nothing.
		assertTrue(businessIds(audit.queryWaitdealSql("leave", "zhangsan").getData()).contains("w1"));
		assertFalse(businessIds(audit.queryWaitdealSql("leave", "lisi").getData()).contains("w1"));
		assertTrue(businessIds(audit.queryWaitdealSql("leave", "o'neil").getData()).isEmpty());
	}

	@Test
	public void queryDealedSqlFindsTheUsersFinishedRecords() {
		audit.startFlow("leave", "d1", null);
		// A record joins a user's done records only after that user audits it.
		assertFalse(businessIds(audit.queryDealedSql("leave", "zhangsan").getData()).contains("d1"));
		choose("d1", "zhangsan", "flow2");
		assertTrue(businessIds(audit.queryDealedSql("leave", "zhangsan").getData()).contains("d1"));
		assertFalse(businessIds(audit.queryDealedSql("leave", "lisi").getData()).contains("d1"));
		assertTrue(businessIds(audit.queryDealedSql("leave", "o'neil").getData()).isEmpty());
	}

	@Test
	public void clearFlowRemovesRunningAndFinishedFlows() {
		HistoryService history = ctx.getBean(HistoryService.class);
		audit.startFlow("leave", "c1", null);
		Map<String, Object> vars = new HashMap<>();
		vars.put("reason", "废弃");
		// Clearing a running flow removes its tasks and history. Clearing a finished flow (c2,
		// ended through flow3) removes its history with a different message. An unknown business
		// key gives code 1001.
		ProcessResult<String> pr = audit.clearFlow("leave", "c1", vars);
		assertTrue(pr.isSuccess());
		assertEquals("清除流程成功！", pr.getMessage());
		assertTrue(audit.queryTaskInfo("leave", "c1", "zhangsan").isEmpty());
		assertEquals(0, history.createHistoricProcessInstanceQuery().processInstanceBusinessKey("c1").count());
		audit.startFlow("leave", "c2", null);
		choose("c2", "zhangsan", "flow3");
		pr = audit.clearFlow("leave", "c2", vars);
		assertTrue(pr.isSuccess());
		assertEquals("清除了历史流程，执行成功！", pr.getMessage());
		assertEquals(0, history.createHistoricProcessInstanceQuery().processInstanceBusinessKey("c2").count());
		pr = audit.clearFlow("leave", "c3", vars);
		assertFalse(pr.isSuccess());
		assertEquals("1001", pr.getCode());
	}

	@Test
	public void queryTaskInfoAnswersTheCurrentTask() {
		audit.startFlow("leave", "t1", null);
		List<Task> tasks = audit.queryTaskInfo("leave", "t1", "zhangsan");
		assertEquals(1, tasks.size());
		assertEquals("申请", tasks.get(0).getName());
		assertEquals("apply", audit.queryTaskInfo(tasks.get(0).getId()).get(0).getTaskDefinitionKey());
	}

	@Test
	public void queryLastProcessDefinitionAnswersTheLatestVersion() {
		deploy("last");
		deploy("last");
		// After two deploys under one key the latest version is 2, and an unknown key gives null.
		assertEquals(2, audit.queryLastProcessDefinition("last").getVersion());
		assertNull(audit.queryLastProcessDefinition("nokey"));
	}

	@Test
	public void commonMappersAnswerBlankLobs() throws SQLException {
		ICommonMapper mapper = ctx.getBean(ICommonMapper.class);
		ICommonDao dao = ctx.getBean(ICommonDao.class);
		// Both the mapper and the DAO must return an empty CLOB under BLANKCLOB and an empty BLOB
		// under BLANKBLOB.
		for (Map<String, Object> row : Arrays.asList(mapper.queryBlankClob(), dao.queryBlankClob())) {
			assertEquals(0, ((Clob) row.get("BLANKCLOB")).length());
		}
		for (Map<String, Object> row : Arrays.asList(mapper.queryBlankBlob(), dao.queryBlankBlob())) {
			assertEquals(0, ((Blob) row.get("BLANKBLOB")).length());
		}
	}

}

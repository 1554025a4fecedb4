/*
 * Runs FlowPathFinder in a Spring Boot test context on step maps and step records written as
 * single-quoted JSON, which org.json accepts, and checks the resulting path by step name,
 * sequence, handler, date, note and isCurrently.
 */
package com.af.v4.system.common.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest
class FlowPathFinderTest {
    @Autowired
    private FlowPathFinder finder;
    @Autowired
    private JdbcTemplate jdbcTemplate;

    private static final String CONDITION_STEPS = "{'1':{'name':'s1','type':'task','properties':{'actions':[{'type':'submit','to':2}]}},"
            + "'2':{'name':'s2','type':'condition','properties':{'actions':[{'type':'submit','to':3}]}},"
            + "'3':{'name':'s3','type':'task','properties':{'actions':[]}},"
            + "'4':{'name':'s4','type':'task','properties':{'actions':[]}}}";

    private JSONArray find(String steps, String records, String userId) {
        return finder.findPath(new JSONObject(steps), new JSONArray(records), "wf", userId);
    }

    /**
     * Reduces a path to name:sequence pairs, such as s1:1 s2:2, so a whole ordering compares as
     * one string.
     */
    private static String names(JSONArray path) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < path.length(); i++) {
            JSONObject node = path.getJSONObject(i);
            names.append(node.getString("name")).append(':').append(node.getInt("sequence")).append(' ');
        }
        return names.toString().trim();
    }

    @Test
    void pathFollowsSubmitAndRollbackKeepsLatestRecord() {
        // Step 1 lists a back action before submit, yet the expected path is s1, s2, s3, so only
        // submit decides the next step here.
        String steps = "{'1':{'name':'s1','type':'task','properties':{'actions':[{'type':'back','to':3},{'type':'submit','to':2}]}},"
                + "'2':{'name':'s2','type':'task','properties':{'actions':[{'type':'submit','to':3}]}},"
                + "'3':{'name':'s3','type':'task','properties':{'actions':[]}}}";
        // Step 2 has two records and the expected handler is B2, the later one; s3 is expected
        // with an empty handler.
        JSONArray path = find(steps, "[{'id':1,'name':'A','date':'d1','note':'n1'},{'id':2,'name':'B'},"
                + "{'id':3,'name':'C'},{'id':2,'name':'B2'}]", null);
        assertEquals("s1:1 s2:2 s3:3", names(path));
        assertEquals("A", path.getJSONObject(0).getString("handler"));
        assertEquals("d1", path.getJSONObject(0).getString("date"));
        assertEquals("n1", path.getJSONObject(0).getString("note"));
        assertEquals("B2", path.getJSONObject(1).getString("handler"));
        assertEquals("", path.getJSONObject(2).getString("handler"));
    }

    @Test
    void conditionResultChoosesNextStep() {
        // f_data holds a JSON string whose __expressionRs value 4 sends the condition step to s4
        // instead of its submit target s3.
        JSONArray path = find(CONDITION_STEPS, "[{'id':1},{'id':2,'f_data':'{\"__expressionRs\":4}'}]", null);
        assertEquals("s1:1 s2:2 s4:3", names(path));
    }

    @Test
    void conditionWithoutResultAppendsRemainingSteps() {
        // A missing f_data and an unparsable one both leave the condition unresolved, and the
        // expected path then lists the remaining steps s3 and s4 after it.
        for (String record : new String[] {"{'id':2}", "{'id':2,'f_data':'not json'}"}) {
            JSONArray path = find(CONDITION_STEPS, "[{'id':1}," + record + "]", null);
            assertEquals("s1:1 s2:2 s3:3 s4:4", names(path), record);
        }
    }

    @Test
    void pendingStepIsCurrentlyForItsHandlerOnly() {
        // Only flow wf, step 10, user u1 is stored, so changing the user, the flow id or the
        // record's step id each makes isCurrently false, and a null user leaves the field out.
        jdbcTemplate.update("INSERT INTO t_workflow_step_users (f_workflow_id, f_step_id, f_handler_id) VALUES (?, ?, ?)",
                "wf", 10, "u1");
        String steps = "{'1':{'name':'s1','type':'task','properties':{'actions':[]}}}";
        String records = "[{'id':1,'status':'1','t_workflow_step_id':10}]";
        assertEquals(true, find(steps, records, "u1").getJSONObject(0).get("isCurrently"));
        assertEquals(false, find(steps, records, "u2").getJSONObject(0).get("isCurrently"));
        assertEquals(false, finder.findPath(new JSONObject(steps), new JSONArray(records), "wf2", "u1")
                .getJSONObject(0).get("isCurrently"));
        assertEquals(false, find(steps, "[{'id':1,'status':'1','t_workflow_step_id':11}]", "u1")
                .getJSONObject(0).get("isCurrently"));
        assertFalse(find(steps, records, null).getJSONObject(0).has("isCurrently"));
    }

    @Test
    void noRecordsGiveEmptyPath() {
        // An empty record array gives an empty path even though steps exist.
        assertEquals(0, find(CONDITION_STEPS, "[]", "u1").length());
    }
}

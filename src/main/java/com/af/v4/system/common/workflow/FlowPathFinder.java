/*
 * Builds an ordered list of workflow step nodes from the step graph in stepMap and the recorded
 * steps in extraData. The records are first trimmed so that a step seen again drops every record
 * kept after its earlier occurrence. The graph is then walked from the first kept record,
 * following a condition's stored result or else a submit action. Each node reached is changed in
 * place with its record's data and sequence number. When a user id is given and the record's
 * status is "1", a query marks whether that user handles the step. The walk stops at a repeated
 * id, a missing node, a step without actions or an unresolved condition.
 */
package com.af.v4.system.common.workflow;

import com.af.v4.system.common.core.proxy.jpa.IConditionProxy;
import com.af.v4.system.common.jpa.service.EntityService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 工作流路径查找器
 */
@Component
public class FlowPathFinder {
    /**
     * Used only for the current-handler lookup against t_workflow_step_users.
     */
    @Autowired
    private EntityService entityService;
    /**
     * 根据数据生成工作流步骤顺序
     * @param stepMap 流程步骤映射表
     * @param extraData 额外数据列表
     * @return 处理后的工作流数据
     */
    public JSONArray findPath(JSONObject stepMap, JSONArray extraData, String workFlowId, String curUserId) {
        // 存储处理后的结果
        JSONArray path = new JSONArray();
        // 用于检测循环的集合
        Set<String> visited = new HashSet<>();
        // 使用 LinkedHashMap 来保持步骤的处理顺序
        LinkedHashMap<String, JSONObject> filteredSteps = new LinkedHashMap<>();

        // 过滤并整理 extraData 数据
        for (int i = 0; i < extraData.length(); i++) {
            JSONObject step = extraData.getJSONObject(i);
            // optInt gives 0 for a missing or non-numeric id, so all such records share the key
            // "0".
            String id = String.valueOf(step.optInt("id"));
            
            // 检测并处理回退情况
            if (filteredSteps.containsKey(id)) {
                // 移除该id之后的所有元素
                List<String> toRemove = new ArrayList<>();
                // Ids 1,2,3,2 trace as: the second 2 marks only key 3 for removal, leaving 1,2.
                boolean startRemove = false;
                for (String key : filteredSteps.keySet()) {
                    if (startRemove) {
                        toRemove.add(key);
                    }
                    if (key.equals(id)) {
                        startRemove = true;
                    }
                }
                for (String key : toRemove) {
                    filteredSteps.remove(key);
                }
            }
            // Re-putting an existing key replaces its record but keeps its original position, so
            // the latest record for a step wins.
            filteredSteps.put(id, step);
        }

        // 如果没有需要处理的步骤，直接返回空数组
        if (filteredSteps.isEmpty()) {
            return path;
        }

        // 从 extraData 中的第一个步骤开始处理
        String curId = String.valueOf(filteredSteps.values().iterator().next().optInt("id"));

        // 遍历处理步骤顺序
        int i = 1;
        // The visited set ends the walk when the graph loops back to a step already placed.
        while (curId != null && !visited.contains(curId)) {
            JSONObject node = stepMap.optJSONObject(curId);
            if (node == null) {
                break;
            }
            // 设置当前步骤信息
            JSONObject stepInfo = filteredSteps.getOrDefault(curId, new JSONObject());
            node.put("handler", stepInfo.optString("name"));
            node.put("f_handler_id", stepInfo.optString("f_handler_id"));
            node.put("date", stepInfo.optString("date"));
            node.put("note", stepInfo.optString("note"));
            node.put("deadline", stepInfo.optString("deadline"));
            node.put("status", stepInfo.opt("status"));
            node.put("f_data",stepInfo.opt("f_data"));
            // Sequence numbers start at 1 and count walked nodes.
            node.put("sequence", i++);
            if(curUserId!=null&& "1".equals(stepInfo.optString("status"))){
                node.put("isCurrently",false);
                // 流程当前待办人鉴定
                int id = stepInfo.getInt("t_workflow_step_id");
                IConditionProxy ip  = EntityService.getCondition();
                ip = ip.eq("f_step_id",id).and().eq("f_handler_id",curUserId).and().eq("f_workflow_id",workFlowId);
                JSONArray byCondition = entityService.getByCondition("t_workflow_step_users", ip);
                if(!byCondition.isEmpty()){
                    node.put("isCurrently",true);
                }
            }
            path.put(node);
            visited.add(curId);

            // 处理条件步骤
            String type = node.optString("type");
            // A condition with no stored result has no known branch, so the walk ends here and the
            // leftover nodes are added unordered.
            if ("condition".equalsIgnoreCase(type) && !hasConditionResult(stepInfo)) {
                // 处理剩余步骤
                appendRemainingSteps(path, stepMap, visited, curId, i);
                break;
            }

            // 获取下一个步骤
            curId = getNextStep(stepMap, curId, stepInfo);
        }

        return path;
    }

    /**
     * 获取下一个步骤ID
     */
    private static String getNextStep(JSONObject stepMap, String curId, JSONObject stepInfo) {
        JSONObject curStep = stepMap.optJSONObject(curId);
        if (curStep == null) {
            return null;
        }

        JSONObject props = curStep.optJSONObject("properties");
        if (props == null) {
            return null;
        }

        JSONArray actions = props.optJSONArray("actions");
        if (actions == null || actions.isEmpty()) {
            return null;
        }

        String type = curStep.optString("type");
        if ("condition".equalsIgnoreCase(type) && stepInfo != null) {
            // 获取条件判断的结果
            String fData = stepInfo.optString("f_data");
            if (fData != null && !fData.isEmpty()) {
                // From findPath, a condition only reaches this point after hasConditionResult has
                // parsed the same f_data, so the parse here is expected to succeed.
                JSONObject fDataJson = new JSONObject(fData);
                if (fDataJson.has("__expressionRs")) {
                    // 根据表达式结果选择对应的步骤
                    int expressionRs = fDataJson.optInt("__expressionRs");
                    // The expression result is used directly as the next step id, so a result of 5
                    // leads to step "5".
                    return String.valueOf(expressionRs);
                }
            }
        }

        // 查找 submit 类型的 action
        for (int i = 0; i < actions.length(); i++) {
            JSONObject action = actions.getJSONObject(i);
            if ("submit".equalsIgnoreCase(action.optString("type"))) {
                // The first submit action wins, and a missing "to" yields "0", which then usually
                // fails the stepMap lookup.
                return String.valueOf(action.optInt("to"));
            }
        }

        // 如果没有 submit 类型的 action，返回第一个 action 的目标
        return String.valueOf(actions.getJSONObject(0).optInt("to"));
    }

    /**
     * 检查步骤是否有条件判断结果
     */
    private static boolean hasConditionResult(JSONObject stepInfo) {
        if (stepInfo == null) {
            return false;
        }

        // optString returns "" rather than null for a missing key.
        String fData = stepInfo.optString("f_data");
        if (fData == null || fData.isEmpty()) {
            return false;
        }

        try {
            JSONObject fDataJson = new JSONObject(fData);
            // Only the key's presence counts, not its value.
            return fDataJson.has("__expressionRs");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 添加剩余未处理的步骤
     */
    private static void appendRemainingSteps(
            JSONArray path,
            JSONObject stepMap,
            Set<String> visited,
            String startId,
            int startSequence
    ) {
        int sequence = startSequence;
        // Order follows stepMap's key set, which org.json does not keep in graph or insertion
        // order.
        for (String key : stepMap.keySet()) {
            if (!visited.contains(key)) {
                // Entries that are not JSON objects are skipped and get no sequence number.
                JSONObject node = stepMap.optJSONObject(key);
                if (node != null) {
                    node.put("sequence", sequence++);
                    path.put(node);
                    visited.add(key);
                }
            }
        }
    }
}

/*
 * Runs SELECT * queries over a named table, using a condition built through getCondition, and
 * passes the condition's placeholder text and value array to JdbcTemplate; org.json then turns
 * each returned row map into one JSON object in the array.
 */
package com.af.v4.system.common.jpa.service;

import com.af.v4.system.common.core.proxy.jpa.ConditionProxy;
import com.af.v4.system.common.core.proxy.jpa.IConditionProxy;

import org.json.JSONArray;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 实体查询服务
 */
@Service
public class EntityService {
    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * @return 新的空查询条件
     */
    public static IConditionProxy getCondition() {
        return new ConditionProxy();
    }

    /**
     * 按条件查询表中的记录
     * @param tableName 表名
     * @param condition 查询条件
     * @return 每行一个 JSONObject
     */
    public JSONArray getByCondition(String tableName, IConditionProxy condition) {
        // Values are bound by position from getValues, so their count must match the ?
        // placeholders in getWhere.
        String sql = "SELECT * FROM " + tableName + " WHERE " + condition.getWhere();
        return new JSONArray(jdbcTemplate.queryForList(sql, condition.getValues()));
    }
}

/*
 * Accumulates a WHERE clause and its positional values side by side: each eq adds one ? and one
 * value, keeping them aligned in order.
 */
package com.af.v4.system.common.core.proxy.jpa;

import java.util.ArrayList;
import java.util.List;

/**
 * 查询条件实现
 */
public class ConditionProxy implements IConditionProxy {
    private final StringBuilder where = new StringBuilder();
    private final List<Object> values = new ArrayList<>();

    @Override
    public IConditionProxy eq(String column, Object value) {
        where.append(column).append(" = ?");
        values.add(value);
        return this;
    }

    /**
     * eq adds no connector, so and() must come between conditions.
     */
    @Override
    public IConditionProxy and() {
        where.append(" AND ");
        return this;
    }

    @Override
    public String getWhere() {
        return where.toString();
    }

    @Override
    public Object[] getValues() {
        return values.toArray();
    }
}

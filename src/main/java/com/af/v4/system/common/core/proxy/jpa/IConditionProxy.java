package com.af.v4.system.common.core.proxy.jpa;

/**
 * 查询条件
 */
public interface IConditionProxy {
    /**
     * 添加相等条件
     * @param column 列名
     * @param value 值
     * @return 当前条件
     */
    IConditionProxy eq(String column, Object value);

    /**
     * 添加 AND 连接
     * @return 当前条件
     */
    IConditionProxy and();

    /**
     * @return WHERE 条件文本，每个值以 ? 占位
     */
    String getWhere();

    /**
     * @return 按顺序排列的条件值
     */
    Object[] getValues();
}

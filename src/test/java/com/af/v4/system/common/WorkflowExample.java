/*
 * Starts the Spring application, reads a step map JSON object and a step record JSON array from
 * the first two non-option arguments, and prints the path FlowPathFinder builds from them,
 * indented by two, before closing the context.
 */
package com.af.v4.system.common;

import com.af.v4.system.common.workflow.FlowPathFinder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * 示例：参数依次为步骤映射文件、步骤记录文件、流程id、当前用户id，打印生成的路径
 */
@SpringBootApplication
public class WorkflowExample {
    public static void main(String[] args) throws Exception {
        ConfigurableApplicationContext context = SpringApplication.run(WorkflowExample.class, args);
        // Arguments starting with -- are Spring options and are skipped here, so file paths and
        // ids are counted among the rest.
        List<String> plain = Arrays.stream(args).filter(arg -> !arg.startsWith("--")).toList();
        JSONObject stepMap = new JSONObject(Files.readString(Path.of(plain.get(0))));
        JSONArray extraData = new JSONArray(Files.readString(Path.of(plain.get(1))));
        String workFlowId = plain.size() > 2 ? plain.get(2) : null;
        String curUserId = plain.size() > 3 ? plain.get(3) : null;
        JSONArray path = context.getBean(FlowPathFinder.class).findPath(stepMap, extraData, workFlowId, curUserId);
        System.out.println(path.toString(2));
        context.close();
    }
}

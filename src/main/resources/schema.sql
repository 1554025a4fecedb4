CREATE TABLE t_workflow_step_users (
    f_workflow_id VARCHAR(64),
    f_step_id INT,
    f_handler_id VARCHAR(64)
);

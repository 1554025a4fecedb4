INSERT INTO t_workflow_step_users (f_workflow_id, f_step_id, f_handler_id) VALUES ('wf1', 105, 'u3');

package com.pelladex.dbmodel.managers.events;

/**
 * Told of the committed changes of the tasks within its token.
 */
public interface ITaskListener {

	TaskEventToken getToken();

	void addTask(TaskEvent e);

	void updateTask(TaskEvent e);

	void deleteTask(TaskEvent e);
}

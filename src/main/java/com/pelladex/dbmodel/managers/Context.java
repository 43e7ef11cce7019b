package com.pelladex.dbmodel.managers;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import com.pelladex.dbmodel.tables.TaskNG;
import com.pelladex.dbmodel.tables.Tool;

import jakarta.persistence.EntityManager;

/**
 * A unit of work: an entity manager with its active transaction, and the tasks it added, changed and
 * removed (told to the task listeners once it is committed).
 */
public class Context {

	private final EntityManager entityManager;

	/** Where each changed task was before its first change in this unit: tool, start, due. */
	final Map<TaskNG, Object[]> touchedTasks = new IdentityHashMap<>();
	/**
	 * Identity sets, as for the changed tasks: a task is tracked as the very instance changed
	 * here, whatever its equals says.
	 */
	final Set<TaskNG> addedTasks = Collections.newSetFromMap(new IdentityHashMap<>());
	final Set<TaskNG> deletedTasks = Collections.newSetFromMap(new IdentityHashMap<>());

	Context(EntityManager entityManager) {
		this.entityManager = entityManager;
		// A context always starts with its transaction begun.
		entityManager.getTransaction().begin();
	}

	public EntityManager getEntityManager() {
		return entityManager;
	}

	/**
	 * Whether the unit of work may still be committed: its transaction is active and not marked for rollback.
	 */
	public boolean isCommittable() {
		return entityManager.getTransaction().isActive() && !entityManager.getTransaction().getRollbackOnly();
	}

	/**
	 * Records a change of the task, with where it was before (kept from the first change only).
	 */
	void touchTask(TaskNG task, Tool tool, LocalDateTime start, LocalDateTime due) {
		// putIfAbsent keeps the position before the first change; later changes in the same unit
		// do not replace it.
		touchedTasks.putIfAbsent(task, new Object[] { tool, start, due });
	}

	void clearTasks() {
		touchedTasks.clear();
		addedTasks.clear();
		deletedTasks.clear();
	}
}

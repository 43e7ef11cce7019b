package com.pelladex.dbmodel.managers;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeSupport;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.persistence.jpa.PersistenceProvider;

import com.pelladex.dbmodel.PgmParameters;
import com.pelladex.dbmodel.tables.IEditable;
import com.pelladex.exceptions.VDBException;
import com.pelladex.exceptions.VelaException;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.TypedQuery;

/**
 * The operations shared by the factories: units of work on the planning database, the generic entity
 * operations, the "commit" notice and the default data filter of a list.
 *
 * @param <F> the filter of the factory's list
 */
public abstract class AFactory<F> {

	private static EntityManagerFactory emf;

	/** Every factory, told of every commit. */
	private static final List<AFactory<?>> FACTORIES = new CopyOnWriteArrayList<>();

	private final PropertyChangeSupport evtSupport = new PropertyChangeSupport(this);
	private F defaultDataFilter;

	protected AFactory() {
		// A factory is never taken off the list, so it is called at every end of any unit of work
		// for as long as the program runs.
		FACTORIES.add(this);
	}

	/**
	 * Synchronized so that concurrent first calls make a single factory; passing this class loader
	 * lets EclipseLink find the entity classes.
	 */
	protected static synchronized EntityManagerFactory getEntityManagerFactory() {
		if (emf == null)
			emf = new PersistenceProvider().createEntityManagerFactory("vela",
					Map.of("jakarta.persistence.jdbc.url", PgmParameters.DB_URL,
							"jakarta.persistence.jdbc.driver", "org.h2.Driver",
							"eclipselink.classloader", AFactory.class.getClassLoader()));
		return emf;
	}

	/**
	 * The results of a query read outside any unit of work.
	 */
	protected static <T> List<T> read(Class<T> cls, String jpql, Map<String, Object> parms) throws VDBException {
		try {
			// Each read has an entity manager of its own, closed even when the query fails.
			EntityManager em = getEntityManagerFactory().createEntityManager();
			try {
				TypedQuery<T> q = em.createQuery(jpql, cls);
				parms.forEach(q::setParameter);
				return q.getResultList();
			} finally {
				em.close();
			}
		} catch (RuntimeException e) {
			throw new VDBException("Errore nella lettura dei dati: " + e.getMessage(), e);
		}
	}

	public Context startTransaction() throws VelaException {
		try {
			return new Context(getEntityManagerFactory().createEntityManager());
		} catch (RuntimeException e) {
			throw new VDBException("Impossibile aprire la transazione: " + e.getMessage(), e);
		}
	}

	/**
	 * Commits (or rolls back) and closes the unit of work, evicts the given classes from the shared cache
	 * and tells the listeners; a null context is ignored.
	 */
	public void endTransaction(Context ctx, boolean rollback, Class<?>... classes) throws VelaException {
		if (ctx == null)
			return;
		EntityManager em = ctx.getEntityManager();
		try {
			if (em.getTransaction().isActive()) {
				// A transaction marked rollback-only (as discardOrder does) is rolled back even
				// when a commit was asked, and the listeners are then told of a rollback.
				rollback |= em.getTransaction().getRollbackOnly();
				if (rollback)
					em.getTransaction().rollback();
				else
					em.getTransaction().commit();
			}
		} catch (RuntimeException e) {
			throw new VDBException("Errore nel salvataggio dei dati: " + e.getMessage(), e);
		} finally {
			// The entity manager is closed whatever happened, so the context cannot be used again.
			if (em.isOpen())
				em.close();
		}
		// Reached only when the commit or rollback did not fail; the classes are evicted after a
		// rollback too.
		for (Class<?> c : classes)
			getEntityManagerFactory().getCache().evict(c);
		// Every factory, this one included, hears of the end before the "commit" event is fired.
		for (AFactory<?> f : FACTORIES)
			f.transactionEnded(ctx, rollback);
		if (!rollback)
			evtSupport.firePropertyChange(new PropertyChangeEvent(this, "commit", null, null));
	}

	/**
	 * Called on every factory after any unit of work ended.
	 */
	protected void transactionEnded(Context ctx, boolean rollback) {
	}

	/**
	 * The instance of the element managed by the context.
	 */
	public Object edit(Context ctx, IEditable element) throws VelaException {
		EntityManager em = ctx.getEntityManager();
		if (em.contains(element))
			return element;
		// A detached element not yet in the database is merged; otherwise the instance found in
		// the database is returned, without the detached element's changes.
		Object found = em.find(element.getClass(), element.getPrimaryKey());
		return found != null ? found : em.merge(element);
	}

	/**
	 * An element read by its key outside any unit of work, null if there is none.
	 */
	public <T> T find(Class<T> cls, Object key) {
		EntityManager em = getEntityManagerFactory().createEntityManager();
		try {
			return em.find(cls, key);
		} finally {
			em.close();
		}
	}

	public void update(Context ctx, IEditable... elements) throws VelaException {
		// The element passed stays detached; its managed copy is not returned.
		for (IEditable e : elements)
			if (!ctx.getEntityManager().contains(e))
				ctx.getEntityManager().merge(e);
	}

	public void delete(Context ctx, Object element) throws VelaException {
		EntityManager em = ctx.getEntityManager();
		// remove accepts only a managed instance, hence the merge of a detached one.
		em.remove(em.contains(element) ? element : em.merge(element));
	}

	/**
	 * The element as the database holds it now, managed by the context.
	 */
	public Object refresh(Context ctx, IEditable element) throws VelaException {
		Object managed = edit(ctx, element);
		ctx.getEntityManager().refresh(managed);
		return managed;
	}

	/**
	 * Drops every cached element, so that the next reads see the database.
	 */
	public void evictCache() throws VelaException {
		getEntityManagerFactory().getCache().evictAll();
	}

	public PropertyChangeSupport getEvtSupport() throws VelaException {
		return evtSupport;
	}

	public F getDefaultDataFilter() {
		return defaultDataFilter;
	}

	public void setDefaultDataFilter(F filter) {
		this.defaultDataFilter = filter;
	}
}

package com.pelladex.dbmodel.tables;

/**
 * A persistent element of the planning database.
 */
public interface IEditable {

	Object getPrimaryKey();
}

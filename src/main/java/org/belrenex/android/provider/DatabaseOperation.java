package org.belrenex.android.provider;

import android.database.sqlite.SQLiteDatabase;

/**
 * A single unit of work against an open database, returning a result type chosen by each
 * operation.
 */
public interface DatabaseOperation<T> 
	{
	    /**
	     * Performs database operation.
	     * 
	     * @param db database to operate on
	     * @return T
	     */
	    public T execute(SQLiteDatabase db);
	    
	}

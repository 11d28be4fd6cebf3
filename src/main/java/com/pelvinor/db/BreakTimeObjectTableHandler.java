/*
 * Table handler that wraps BreakTimeObjectDao in the DatabaseHandler interface. Each operation
 * opens the connection with initDbConnection, runs the superclass version of the same operation,
 * then makes the DAO call, and then closes the connection. As a result, the shared
 * dbBreakTimeObject DAO is only used between those two calls.
 */
package com.pelvinor.db;

import java.util.List;

public class BreakTimeObjectTableHandler extends DatabaseHandler {

	public static synchronized BreakTimeObjectTableHandler getInstance() {
	    	
	    	return cyPhyBreakTimeObjTableHandler;
	    	
	    
	}

	public void logTable() {
	}

	@Override
	public Long isDataExist(Object object) throws Exception {
		
			
			Long tId=null;
			
			if(object == null) {
				throw new Exception ("DragData is null");
			}
			initDbConnection();
			// Matches on the upper-cased argument, so a lookup for "abc" finds only rows whose
			// EVENT_ID is stored as "ABC". The object must be a String or the cast throws.
			List<BreakTimeObject> entries = dbBreakTimeObject.queryBuilder().where(BreakTimeObjectDao.Properties.EventId.eq( ((String) object).toUpperCase() )).build().forCurrentThread().list();
			
			
			if (entries.size() > 0) {
				tId=entries.get(0).getId();
			}else{
				tId=super.isDataExist(object);
			}
			close();
		
			return tId;
		
	}

	
	@Override
	public void insertData(Object object) throws Exception {
		
			initDbConnection();
			super.insertData(object);
			try {
			dbBreakTimeObject.insert((BreakTimeObject) object);
			} finally {
			close();
			}
	
	}

	@Override
	public void deleteData(Long id) throws Exception {
			
			initDbConnection();
			super.deleteData(id);
			dbBreakTimeObject.deleteByKey(id);
			close();
		
	}

	@Override
	public void updateData(Long id, Object object) throws Exception {
		
			initDbConnection();
			super.updateData(id, object);
			((BreakTimeObject)object).setId(id);
			// The id is written into the entity first because update() locates the row by the
			// entity's key.
			dbBreakTimeObject.update((BreakTimeObject)object);
			close();
		
	}



	@Override
	public void clearData() {
	
			initDbConnection();
			super.clearData();
			dbBreakTimeObject.deleteAll();
			close();
		
	}
	 
	@Override
	public List<BreakTimeObject> getAll(){
		
			initDbConnection();
			List<BreakTimeObject> data= dbBreakTimeObject.loadAll();
			close();
		
			return data;
		
	}

	@Override
	public BreakTimeObject getObjectByKey(Long key) {
		
			initDbConnection();
			BreakTimeObject data= dbBreakTimeObject.load(key);
			close();

			return data;
		
	}

}

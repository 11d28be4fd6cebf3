/*
 * DatabaseHandler implementation for beacon rows, built on the dbCyPhyBeacon DAO. Every operation
 * brackets the superclass call and the DAO call between initDbConnection and close. getInstance
 * returns the shared handler held in the superclass field cyPhyBeaconTableHandler rather than
 * creating one.
 */
package com.pelvinor.db;

import java.util.List;

public class CyPhyBeaconTableHandler extends DatabaseHandler {

	public static synchronized CyPhyBeaconTableHandler getInstance() {
	    	
	    	return cyPhyBeaconTableHandler;
	    	
	    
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
			// The argument is cast to String and upper-cased before the BEACON_ID match, so
			// mixed-case input only finds upper-case stored ids. On no match, the superclass
			// lookup decides the result.
			List<CyPhyBeacon> entries = dbCyPhyBeacon.queryBuilder().where(CyPhyBeaconDao.Properties.BeaconId.eq( ((String) object).toUpperCase() )).build().forCurrentThread().list();
			
			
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
				dbCyPhyBeacon.insert((CyPhyBeacon) object);
			} finally {
				close();
			}
	
	}
 
	@Override
	public void deleteData(Long id) throws Exception{
		
			initDbConnection();
			super.deleteData(id);
			dbCyPhyBeacon.deleteByKey(id);
			close();
		
	}

	@Override
	public void updateData(Long id, Object object) throws Exception {
		
			initDbConnection();
			super.updateData(id, object);
			((CyPhyBeacon)object).setId(id);
			// update() finds the row by the entity's key, which is why the id is set on the object
			// first.
			dbCyPhyBeacon.update((CyPhyBeacon)object);
			close();
		
	}



	@Override
	public void clearData() {
		
			initDbConnection();
			super.clearData();
			dbCyPhyBeacon.deleteAll();
			close();
		
	}
	 
	@Override
	public List<CyPhyBeacon> getAll()  {
		
			initDbConnection();
			List<CyPhyBeacon> data= dbCyPhyBeacon.loadAll();
			close();
		
			return data;
		
	}

	@Override
	public CyPhyBeacon getObjectByKey(Long key) {
		
			initDbConnection();
		 
			CyPhyBeacon data= dbCyPhyBeacon.load(key);
			close();
		
			return data;
		
	}

}

package com.fs.db.interfaces;

import java.sql.ResultSet;

/**
 * A row class that reads what its DbColumn fields leave from the result set.
 */
public interface FieldSet {

	public void fetchResult(ResultSet rs) throws Exception;

}

/*
 * Holds one row of the tusertoken table as a bean whose fields are bound to columns through
 * DbColumn annotations, with Lombok @Data supplying accessors, equals, hashCode and toString. The
 * key it exposes through TokenKeyable comes from useruuid, the only field marked as a key column.
 */
package com.fs.db.model;

import com.fs.api.interfaces.TokenKeyable;
import com.fs.db.interfaces.DbColumn;
import com.fs.db.interfaces.DbTable;
import com.fs.db.interfaces.FieldSet;

import java.io.Serializable;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Time;
import java.sql.Types;

import lombok.Data;

/**
 * The table name must match the one TUserTokenModel passes to its superclass, since that model
 * returns this class as its field set.
 */
@DbTable(name="tusertoken")
@Data
public class TUserToken implements FieldSet, Serializable, TokenKeyable {

	/**
	 * Marked key=true, so this column identifies the row, and getKeyid returns it as the token
	 * key.
	 */
	@DbColumn(name="useruuid",type=Types.VARCHAR,key=true)
	private String useruuid;

	@DbColumn(name="userid",type=Types.VARCHAR)
	private String userid;

	/**
	 * Creation is recorded three ways: a date column, a time column and the long createmillis,
	 * which reads 0 when never set because it is primitive.
	 */
	@DbColumn(name="createdate",type=Types.DATE)
	private Date createdate;

	@DbColumn(name="createtime",type=Types.TIME)
	private Time createtime;

	@DbColumn(name="createmillis",type=Types.BIGINT)
	private long createmillis;

	@DbColumn(name="expiredate",type=Types.DATE)
	private Date expiredate;

	@DbColumn(name="expiretime",type=Types.TIME)
	private Time expiretime;

	/**
	 * Primitive long like createmillis, so an unset value is 0 rather than null.
	 */
	@DbColumn(name="expiretimes",type=Types.BIGINT)
	private long expiretimes;

	@DbColumn(name = "site", type = Types.VARCHAR)
	private String site;

	@DbColumn(name = "code", type = Types.VARCHAR)
	private String code;

	@DbColumn(name = "state", type = Types.VARCHAR)
	private String state;

	@DbColumn(name = "nonce", type = Types.VARCHAR)
	private String nonce;

	@DbColumn(name = "authtoken", type = Types.VARCHAR)
	private String authtoken;

	@DbColumn(name = "prime", type = Types.VARCHAR)
	private String prime;

	@DbColumn(name = "generator", type = Types.VARCHAR)
	private String generator;

	@DbColumn(name = "privatekey", type = Types.VARCHAR)
	private String privatekey;

	@DbColumn(name = "publickey", type = Types.VARCHAR)
	private String publickey;

	@DbColumn(name = "sharedkey", type = Types.VARCHAR)
	private String sharedkey;

	@DbColumn(name = "otherkey", type = Types.VARCHAR)
	private String otherkey;

	@DbColumn(name = "tokentype", type = Types.VARCHAR)
	private String tokentype;

	@DbColumn(name = "tokenstatus", type = Types.VARCHAR)
	private String tokenstatus;

	@DbColumn(name = "factorcode", type = Types.VARCHAR)
	private String factorcode;

	@DbColumn(name="outdate",type=Types.DATE)
	private Date outdate;

	@DbColumn(name="outtime",type=Types.TIME)
	private Time outtime;

	@DbColumn(name="accesscontents",type=Types.VARCHAR)
	private String accesscontents;

	/**
	 * Returns the useruuid column value, which is null until it is set.
	 */
	@Override
	public String getKeyid() {
		return useruuid;
	}

	@Override
	public void fetchResult(ResultSet rset) throws Exception {

	}
}

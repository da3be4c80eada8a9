/*
 * Looks up stored user token records by auth token or user uuid and rebuilds the key state of a
 * Diffie object from them to decrypt incoming request data. expose reads ciphertext and the auth
 * token from the context, loads the matching token row, builds a Diffie from its stored numbers
 * and parses the decrypted text as JSON; when any step yields nothing it falls back to
 * BaseSupply.exposeData. getUserToken and getUserTokenById each have an overload that opens a
 * private connection and one that takes a given connection, and both return the first matching row
 * or null. getModel returns the handler's own TUserTokenModel, which supplies the table name for
 * both queries.
 */
package com.fs.db.handler;

import com.fs.api.BaseSupply;
import com.fs.bean.misc.KnSQL;
import com.fs.db.BaseHandler;
import com.fs.db.model.TUserToken;
import com.fs.db.model.TUserTokenModel;
import com.fs.dev.Diffie;
import com.fs.spi.RecordSet;

import io.datatree.Tree;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.ResultSet;

import services.moleculer.context.Context;

public class UserTokenHandler extends BaseHandler {

	//-------------------------------------------------------------------------
	// members
	//-------------------------------------------------------------------------

	TUserTokenModel model = new TUserTokenModel();

	//-------------------------------------------------------------------------
	// methods
	//-------------------------------------------------------------------------

	public Diffie createDiffie(TUserToken usertoken) {
		// A null token yields null, which expose treats as no way to decrypt.
		if (usertoken == null)
			return null;

		Diffie diffie = new Diffie();
		String value = usertoken.getPrime();
		// Stored values are read as base-10 BigInteger text; a blank one leaves that part of the
		// Diffie unset, and non-numeric text throws NumberFormatException.
		if (value != null && value.trim().length() > 0) {
			diffie.setPrime(new BigInteger(value));
		}
		value = usertoken.getGenerator();
		if (value != null && value.trim().length() > 0) {
			diffie.setGenerator(new BigInteger(value));
		}
		value = usertoken.getPrivatekey();
		if (value != null && value.trim().length() > 0) {
			diffie.setPrivateKey(new BigInteger(value));
		}
		value = usertoken.getPublickey();
		if (value != null && value.trim().length() > 0) {
			diffie.setPublicKey(new BigInteger(value));
		}
		value = usertoken.getSharedkey();
		if (value != null && value.trim().length() > 0) {
			diffie.setSharedKey(new BigInteger(value));
		}
		// otherkey fills the other side's public key, not this side's.
		value = usertoken.getOtherkey();
		if (value != null && value.trim().length() > 0) {
			diffie.setOtherPublicKey(new BigInteger(value));
		}

		return diffie;
	}

	@Override
	public TUserToken doGetting(Tree params) throws Exception {
		// Getting and retrieving are the same single-row lookup by the authtoken parameter.
		return doRetrieving(params);
	}

	@Override
	public TUserToken doRetrieving(Tree params) throws Exception {
		// get authentication token
		String authtoken = params.get("authtoken", (String) null);

		// get usertoken entity
		return getUserToken(authtoken);
	}

	public Tree expose(Context context) throws Exception {

		info(new StringBuilder("cipher:: context:").append(context).toString());

		// get context parameter
		BaseSupply base = new BaseSupply();
		String ciphertext = context.params.get("ciphertext", (String) null);
		String authtoken = base.getAuthToken(context.params);
		// The auth token is masked as "******" in the debug line, while null stays null so its
		// absence still shows.
		debug(new StringBuilder("cipher:: authtoken=").append(authtoken == null ? null : "******").append(", ciphertext=").append(ciphertext)
				.toString());

		// decrypt cipher text
		if (ciphertext != null && authtoken != null) {

			// get diffie
			Diffie dh = getDiffie(authtoken);
			if (dh != null) {

				// decrypt jsonstr
				String jsonstr = dh.decrypt(ciphertext);
				debug(new StringBuilder("jsonstr = ").append(jsonstr).toString());

				// A null or empty decryption falls through to exposeData rather than returning an
				// empty tree.
				if (jsonstr != null && jsonstr.length() > 0) {
					return new Tree(jsonstr);
				}
			}

		}

		// Reached when ciphertext or the token is missing, no token row or Diffie exists, or
		// decryption gives no text.
		return base.exposeData(context);
	}

	public Diffie getDiffie(Connection connection, String authtoken) throws Exception {
		return createDiffie(getUserToken(connection, authtoken));
	}

	public Diffie getDiffie(String authtoken) throws Exception {
		return createDiffie(getUserToken(authtoken));
	}

	/**
	 * Overrides the base model so getModel().getName() in both queries uses the TUserTokenModel
	 * table name.
	 */
	@Override
	public TUserTokenModel getModel() {
		return model;
	}

	public TUserToken getUserToken(Connection connection, String authtoken) throws Exception {

		// call performRetrieving
		RecordSet<TUserToken> result = performRetrieving(connection, authtoken);
		// performRetrieving returns null for blank input, so both null and an empty result map to
		// null here.
		if (result == null || result.rows() == null || result.rows().isEmpty()) {
			return null;
		}

		// return first record
		return result.rows().get(0);
	}

	public TUserToken getUserToken(String authtoken) throws Exception {

		// connection required
		try (Connection connection = getPrivateConnection()) {
			// The private connection is closed by try-with-resources once the single lookup
			// returns or throws.
			return getUserToken(connection, authtoken);
		}
	}

	public TUserToken getUserTokenById(Connection connection, String useruuid) throws Exception {

		// call performRetrievingById
		RecordSet<TUserToken> result = performRetrievingById(connection, useruuid);
		if (result == null || result.rows() == null || result.rows().isEmpty()) {
			return null;
		}

		// return first record
		return result.rows().get(0);
	}

	public TUserToken getUserTokenById(String useruuid) throws Exception {

		// connection required
		try (Connection connection = getPrivateConnection()) {
			return getUserTokenById(connection, useruuid);
		}
	}

	public RecordSet<TUserToken> performRetrieving(Connection connection, String authtoken) throws Exception {

		// is invalid condition ?
		if (connection == null || authtoken == null || authtoken.trim().length() == 0) {
			// Returns null, not an empty set, for a missing connection or blank token; the
			// getUserToken overloads check for this.
			return null;
		}

		KnSQL knsql = new KnSQL(this);
		knsql.append("select * from ");
		knsql.append(getModel().getName());
		// The token is bound as a named parameter rather than joined into the SQL text.
		knsql.append(" where authtoken = ?authtoken ");

		// set parameter
		knsql.setParameter("authtoken", authtoken);

		// execute query
		try (ResultSet rs = knsql.executeQuery(connection)) {

			// create record set
			return createRecordSet(rs, TUserToken.class);
		}
	}

	public RecordSet<TUserToken> performRetrievingById(Connection connection, String useruuid) throws Exception {

		// is invalid condition ?
		if (connection == null || useruuid == null || useruuid.trim().length() == 0) {
			// Same null return as performRetrieving for a missing connection or blank uuid, which
			// getUserTokenById checks for.
			return null;
		}

		KnSQL knsql = new KnSQL(this);
		knsql.append("select * from ");
		knsql.append(getModel().getName());
		knsql.append(" where useruuid = ?useruuid ");

		// set parameter
		knsql.setParameter("useruuid", useruuid);

		// execute query
		try (ResultSet rs = knsql.executeQuery(connection)) {

			// create record set
			return createRecordSet(rs, TUserToken.class);
		}
	}

}

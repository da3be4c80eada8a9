package com.fs.serve.crypto;

import com.fs.api.AppException;
import com.fs.api.BaseSurfer;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.GlobalVariable;
import com.fs.db.handler.DiffieHandler;
import com.fs.db.model.TUserToken;
import com.fs.dev.Diffie;
import com.fs.spi.RecordSet;

import io.datatree.Tree;

import java.math.BigInteger;

import org.json.simple.JSONObject;

import services.moleculer.context.Context;
import services.moleculer.service.Action;

/**
 * Diffie Hellman Key Agreement Protocol <br>
 * Steps: 1. Create diffie instance <br>
 * 2. Other public key creates another diffie instance <br>
 * 3. Create shared key
 * 
 */
public class DiffieService extends BaseSurfer {

	/**
	 * Registers this service under the name "crypto".
	 */
	public DiffieService() {
		super("crypto");
	}

	Action dh = ctx -> {

		// Optional calls answer with an empty map and skip timing and logging.
		if (isOptional(ctx)) { return RecordSet.emptyMap(); }

		time("dh");
		try {

			log(ctx, "dh");

			JSONObject info = diffie(ctx);
			if (info != null) { return info; }

			return notfound(ctx, "dh");

		} catch (Exception e) {
			Trace.error(this, e);
			// Errors are rethrown here rather than passed to handleException as the other actions
			// do, so the caller gets the exception itself.
			throw e;
		} finally {
			timeEnd("dh");
		}

	};

	@SuppressWarnings("unused")
	Action update = ctx -> {

		if (isOptional(ctx)) { return RecordSet.emptyMap(); }

		time("update");
		try {

			info("@@update");
			log(ctx, "update");

			validate(ctx);

			Object info = update(ctx);
			if (info != null) { return response(ctx, info); }

			return response(ctx, notfound(ctx, "update"));

		} catch (Exception e) {
			Trace.error(this, e);
			return handleException(e, ctx);
		} finally {
			timeEnd("update");
		}

	};

	/**
	 * Update the diffie key into database
	 * 
	 * @param context
	 * @param diffie
	 * @throws Exception
	 */
	protected void doSaveDiffie(Context context, final Diffie diffie) throws Exception {

		final String authtoken = getAuthToken(context);
		// Without an auth token nothing is stored, though the caller still receives the generated
		// prime, generator and public key.
		if (authtoken == null || authtoken.trim().length() == 0) { return; }

		final DiffieHandler handler = new DiffieHandler();
		handler.init(this);

		// Saving finishes before doDiffie returns, so a follow-up request sent straight away finds
		// the key; save failures are only logged, never reported to the caller.
		try {
			handler.doSaveDiffie(authtoken, diffie);
		} catch (Exception e) {
			Trace.error(handler, e);
		}

	}

	protected RecordSet<TUserToken> doUpdate(Context context, Tree params) throws Exception {

		// When the global flag is set, updates are refused with status 500 before any handler is
		// created.
		if (isDisableDiffie()) { throw new AppException("Disable diffie-hellman handshake", "handshake", 500); }

		DiffieHandler handler = new DiffieHandler();
		handler.init(this);
		return handler.doUpdate(context, params);

	}

	/**
	 * Check whether set the diffie-hellman handshake is disabled or not
	 * 
	 * @return
	 */
	protected boolean isDisableDiffie() {

		Object value = GlobalVariable.getVariable("DISABLE_DIFFIE");
		// Only the string "true", in any letter case, disables the handshake. A missing variable
		// or any other value leaves it enabled.
		if (value != null && "true".equalsIgnoreCase(value.toString())) { return true; }

		return false;
	}

	/***
	 * 
	 * Create Diffie instance or create shared key if public key has already existed in request params
	 */
	public Diffie createDiffie(Context context) throws Exception {

		// The instance stored for this auth token is reused, so a second call that sends the
		// client's public key completes the same key pair. Without a token or a stored instance, a
		// fresh one is made.
		Diffie diffie = getUserDiffie(context);

		if (diffie == null) {
			diffie = new Diffie();
		}

		String publickey = context.params.get("publickey", (String) null);
		if (publickey != null && publickey.trim().length() > 0) {
			// The public key must be a base-10 integer string, otherwise BigInteger throws
			// NumberFormatException out of the action. A missing or blank key only creates or
			// returns the local keys.
			diffie.setOtherPublicKey(new BigInteger(publickey));
			diffie.createSharedKey();
		}

		return diffie;
	}

	/**
	 * create Diffie info, such as prime, generator and public Key
	 * 
	 * @param diffie
	 * @return
	 * @throws Exception
	 */
	public JSONObject createDiffieInfo(Diffie diffie) throws Exception {

		JSONObject info = new JSONObject();
		// Values go out as decimal strings, so clients can rebuild large integers that would lose
		// precision as JSON numbers.
		info.put("prime", diffie.getPrime().toString());
		info.put("generator", diffie.getGenerator().toString());
		info.put("publickey", diffie.getPublicKey().toString());

		return info;
	}

	/**
	 * Diffie Hellman Key Agreement protocol
	 * 
	 * @param context
	 * @return
	 * @throws Exception
	 */
	public JSONObject diffie(Context context) throws Exception {
		return doDiffie(context);
	}

	/**
	 * Diffie Hellman Key Agreement protocol
	 * 
	 * @param context
	 * @return
	 * @throws Exception
	 */
	public JSONObject doDiffie(Context context) throws Exception {

		info("@doDiffie: context:" + context);

		// create Diffie instance
		Diffie diffie = createDiffie(context);

		// create Diffie info
		JSONObject info = createDiffieInfo(diffie);

		// Json Object body
		JSONObject body = new JSONObject();
		body.put("info", info);

		// save it back
		doSaveDiffie(context, diffie);

		return body;
	}

	/**
	 * Get user diffie object via auth-token
	 * 
	 * @param context
	 * @param authtoken
	 * @return
	 * @throws Exception
	 */
	public Diffie getDiffie(Context context, String authtoken) throws Exception {

		// The token is masked in the log; only null or "***" is written.
		info("@getDiffie: authtoken=" + (authtoken == null ? null : "***"));

		if (authtoken == null || authtoken.trim().length() == 0) { return null; }

		// find diffie model
		DiffieHandler handler = new DiffieHandler();
		handler.init(this);

		// get diffie
		return handler.getDiffie(authtoken);
	}

	/**
	 * Get user diffie instance
	 * 
	 * @param context
	 * @return
	 * @throws Exception
	 */

	public Diffie getUserDiffie(Context context) throws Exception {

		info("@getUserDiffie:: context:" + context);

		String authtoken = getAuthToken(context);

		return getDiffie(context, authtoken);
	}

}

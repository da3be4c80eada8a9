/*
 * Saves Diffie–Hellman key material into a user's tusertoken row. Entry points find the token
 * either from the auth token in the request context or from a token record already in hand. Each
 * ends in updateDiffie, which writes prime, generator, private, public, shared and other-party
 * keys and the token status for the row's useruuid. doUpdate builds fresh key material from the
 * stored token with createDiffie and derives the shared key when the client sends its public key.
 * It then marks the token status C.
 */
package com.fs.db.handler;

import com.fs.api.BaseSupply;
import com.fs.bean.misc.KnSQL;
import com.fs.db.model.TUserToken;
import com.fs.dev.Diffie;
import com.fs.spi.RecordSet;

import io.datatree.Tree;

import java.math.BigInteger;
import java.sql.Connection;

import services.moleculer.context.Context;

public class DiffieHandler extends UserTokenHandler
{
    /**
     * A null diffie returns null before the auth token is read from the context parameters.
     */
    public RecordSet<TUserToken> doSaveDiffie(Context context, Diffie diffie) throws Exception
    {
        if (diffie == null)
        {
            return null;
        }
        BaseSupply base = new BaseSupply();
        String authtoken = base.getAuthToken(context.params);
        return doSaveDiffie(authtoken, diffie);
    }

    public RecordSet<TUserToken> doSaveDiffie(Context context, TUserToken userinfo, Diffie diffie) throws Exception
    {
        if (userinfo != null && diffie != null)
        {
            try (Connection connection = this.getPrivateConnection())
            {
                return updateDiffie(connection, userinfo, diffie);
            }
        }
        else
        {
            return null;
        }
    }

    /**
     * A blank token or a null diffie returns null without opening a connection. An unknown token
     * makes getUserToken's result null, and updateDiffie then returns null.
     */
    public RecordSet<TUserToken> doSaveDiffie(String authtoken, Diffie diffie) throws Exception
    {
        if (diffie == null || authtoken == null || authtoken.trim().length() == 0)
        {
            return null;
        }
        try (Connection connection = getPrivateConnection())
        {
            TUserToken userinfo = getUserToken(connection, authtoken);
            return updateDiffie(connection, userinfo, diffie);
        }
    }

    public RecordSet<TUserToken> doUpdate(Context context, Tree params) throws Exception
    {
        BaseSupply base = new BaseSupply();
        String authtoken = base.getAuthToken(context.params);
        if (authtoken == null || authtoken.trim().length() == 0)
        {
            return null;
        }
        String publickey = params.get("publickey", (String) null);
        return doUpdate(authtoken, publickey);
    }

    public RecordSet<TUserToken> doUpdate(Connection connection, String authtoken, String publickey) throws Exception
    {
        TUserToken userinfo = getUserToken(connection, authtoken);
        if (userinfo != null)
        {
            Diffie diffie = createDiffie(userinfo);
            // The client key is parsed as a decimal BigInteger, so non-numeric text throws.
            // Without a client key, no shared key is derived.
            if (publickey != null && publickey.trim().length() > 0)
            {
                diffie.setOtherPublicKey(new BigInteger(publickey));
                diffie.createSharedKey();
            }
            userinfo.setTokenstatus("C");
            return updateDiffie(connection, userinfo, diffie);
        }
        else
        {
            // An unknown token yields an empty record set here, not null.
            return RecordSet.emptySet();
        }
    }

    public RecordSet<TUserToken> doUpdate(String authtoken, String publickey) throws Exception
    {
        try (Connection connection = getPrivateConnection())
        {
            return doUpdate(connection, authtoken, publickey);
        }
    }

    /**
     * Writes every value as its decimal string form. The returned set carries the number of
     * updated rows, which is 0 when no row has the token's useruuid.
     */
    public RecordSet<TUserToken> updateDiffie(Connection connection, TUserToken userinfo, Diffie diffie) throws Exception
    {
        if (userinfo == null || diffie == null)
        {
            return null;
        }
        KnSQL sql = new KnSQL(this);
        sql.append("update tusertoken set prime=?prime, generator=?generator, privatekey=?privatekey, ");
        sql.append("publickey=?publickey, sharedkey=?sharedkey, otherkey=?otherkey, tokenstatus=?tokenstatus ");
        sql.append("where useruuid=?useruuid ");
        sql.setParameter("prime", diffie.getPrime().toString());
        sql.setParameter("generator", diffie.getGenerator().toString());
        sql.setParameter("privatekey", diffie.getPrivateKey().toString());
        sql.setParameter("publickey", diffie.getPublicKey().toString());
        sql.setParameter("sharedkey", diffie.getSharedKey().toString());
        sql.setParameter("otherkey", diffie.getOtherPublicKey().toString());
        sql.setParameter("tokenstatus", userinfo.getTokenstatus());
        sql.setParameter("useruuid", userinfo.getUseruuid());
        int rows = sql.executeUpdate(connection);
        return RecordSet.recordSet(rows);
    }
}

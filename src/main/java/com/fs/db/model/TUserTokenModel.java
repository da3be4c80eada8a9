/*
 * Binds the tusertoken table, under the TOKEN alias, to TUserToken as its field set.
 */
package com.fs.db.model;

import com.fs.db.DbAlias;
import com.fs.db.DbModel;

public class TUserTokenModel extends DbModel {

    public TUserTokenModel() {
        super("tusertoken");
        this.setAlias(new DbAlias("TOKEN"));
    }

    @Override
    public Class<TUserToken> getFields() {
        return TUserToken.class;
    }
}

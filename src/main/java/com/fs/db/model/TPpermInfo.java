/*
 * Maps one row of the tpperm table, which holds a permission name and value for a group id and
 * program id pair. Lombok generates the accessors and the empty constructor, and no column is
 * flagged as a key.
 */
package com.fs.db.model;

import com.fs.db.interfaces.DbColumn;
import com.fs.db.interfaces.DbTable;
import com.fs.db.interfaces.FieldSet;

import java.io.Serializable;
import java.sql.ResultSet;

import lombok.Data;
import lombok.NoArgsConstructor;

@DbTable(name = "tpperm")
@Data
@NoArgsConstructor
public class TPpermInfo  implements FieldSet, Serializable {

    @DbColumn(name = "groupid", type = java.sql.Types.VARCHAR)
    private String groupid;

    @DbColumn(name = "progid", type = java.sql.Types.VARCHAR)
    private String progid;

    @DbColumn(name = "permname", type = java.sql.Types.VARCHAR)
    private String permname;

    @DbColumn(name = "permvalue", type = java.sql.Types.VARCHAR)
    private String permvalue;

    @Override
    public void fetchResult(ResultSet rs) throws Exception {

    }

}

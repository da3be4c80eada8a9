/*
 * Maps one row of the api_config table to a serializable bean. Each field carries its column name
 * and JDBC type through DbColumn, and Lombok's Data and NoArgsConstructor generate the accessors,
 * equals, hashCode, toString and the empty constructor. Creation and edit stamps are each split
 * into a date column, a time column and a user column. No field here is flagged as a key.
 */
package com.fs.db.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fs.db.interfaces.DbColumn;
import com.fs.db.interfaces.DbTable;
import com.fs.db.interfaces.FieldSet;

import java.io.Serializable;
import java.sql.ResultSet;

import lombok.Data;
import lombok.NoArgsConstructor;

@DbTable(name = "api_config")
@Data
@NoArgsConstructor
public class TApiConfig implements FieldSet, Serializable {

    @DbColumn(name = "apiname", type = java.sql.Types.VARCHAR)
    private String apiname;

    @DbColumn(name = "apiquery", type = java.sql.Types.VARCHAR)
    private String apiquery;

    @DbColumn(name = "apiparams", type = java.sql.Types.VARCHAR)
    private String apiparams;

    @DbColumn(name = "apisection", type = java.sql.Types.VARCHAR)
    private String apisection;

    @DbColumn(name = "inactive", type = java.sql.Types.VARCHAR)
    private String inactive;

    /**
     * The Z in the pattern is quoted, so Jackson writes it as a literal character rather than an
     * offset taken from the value.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern="yyyy-MM-dd'T'HH:mm:ss'Z'")
    @DbColumn(name = "createdate", type = java.sql.Types.DATE)
    private java.sql.Date createdate;

    @DbColumn(name = "createtime", type = java.sql.Types.TIME)
    private java.sql.Time createtime;

    @DbColumn(name = "createuser", type = java.sql.Types.VARCHAR)
    private String createuser;

    /**
     * Uses the same JSON string format as createdate, and the time of day is held in the separate
     * edittime field.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern="yyyy-MM-dd'T'HH:mm:ss'Z'")
    @DbColumn(name = "editdate", type = java.sql.Types.DATE)
    private java.sql.Date editdate;

    @DbColumn(name = "edittime", type = java.sql.Types.TIME)
    private java.sql.Time edittime;

    @DbColumn(name = "edituser", type = java.sql.Types.VARCHAR)
    private String edituser;


    @Override
    public void fetchResult(ResultSet rs) throws Exception {

    }

}

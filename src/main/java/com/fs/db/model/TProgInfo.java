/*
 * Maps one row of the tprog table that describes a program: its product, two pairs of name fields,
 * type, parameters, icon settings, path and last edit stamp. Lombok's Data and NoArgsConstructor
 * generate the accessors, equals, hashCode, toString and the empty constructor.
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

@DbTable(name = "tprog")
@Data
@NoArgsConstructor
public class TProgInfo implements FieldSet, Serializable {


    @DbColumn(name = "product", type = java.sql.Types.VARCHAR)
    private String product;

    /**
     * This is the only field in the class whose DbColumn sets key = true. It marks programid as
     * the identifying column among these fields.
     */
    @DbColumn(name = "programid", type = java.sql.Types.VARCHAR, key = true)
    private String programid;

    @DbColumn(name = "progname", type = java.sql.Types.VARCHAR)
    private String progname;

    @DbColumn(name = "prognameth", type = java.sql.Types.VARCHAR)
    private String prognameth;

    @DbColumn(name = "progtype", type = java.sql.Types.VARCHAR)
    private String progtype;

    @DbColumn(name = "appstype", type = java.sql.Types.VARCHAR)
    private String appstype;

    @DbColumn(name = "description", type = java.sql.Types.VARCHAR)
    private String description;

    @DbColumn(name = "parameters", type = java.sql.Types.VARCHAR)
    private String parameters;

    @DbColumn(name = "progsystem", type = java.sql.Types.VARCHAR)
    private String progsystem;

    @DbColumn(name = "iconfile", type = java.sql.Types.VARCHAR)
    private String iconfile;

    @DbColumn(name = "iconstyle", type = java.sql.Types.VARCHAR)
    private String iconstyle;

    @DbColumn(name = "shortname", type = java.sql.Types.VARCHAR)
    private String shortname;

    @DbColumn(name = "shortnameth", type = java.sql.Types.VARCHAR)
    private String shortnameth;

    @DbColumn(name = "progpath", type = java.sql.Types.VARCHAR)
    private String progpath;

    /**
     * As in the api_config model, the quoted Z is written literally, and the time of day is kept
     * in the separate edittime column.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern="yyyy-MM-dd'T'HH:mm:ss'Z'")
    @DbColumn(name = "editdate", type = java.sql.Types.DATE)
    private java.sql.Date editdate;

    /**
     * Held as a java.sql.Time with Types.TIME apart from editdate, so a full edit timestamp needs
     * both fields.
     */
    @DbColumn(name = "edittime", type = java.sql.Types.TIME)
    private java.sql.Time edittime;

    @DbColumn(name = "edituser", type = java.sql.Types.VARCHAR)
    private String edituser;

    @Override
    public void fetchResult(ResultSet rs) throws Exception {

    }

}

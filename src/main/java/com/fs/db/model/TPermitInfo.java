/*
 * Pairs a program id with a list of permit entries of any type T, and the argument constructors
 * route their values through the setters.
 */
package com.fs.db.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TPermitInfo<T> implements Serializable {

    private String progid;

    private List<T> permits;

    public TPermitInfo()
    {

    }

    public TPermitInfo(String progid) {
        setProgid(progid);
    }

    public TPermitInfo(String progid, List<T> permits) {
        setProgid(progid);
        setPermits(permits);
    }

    public List<T> getPermits() {
        // Creates an empty list on first read when none was set, so callers can add to the
        // returned list; setPermits(null) brings this case back.
        if(permits == null)
        {
            permits = new ArrayList<T>();
        }
        return permits;
    }

    public String getProgid() {
        return progid;
    }

    public void setPermits(List<T> permits) {
        this.permits = permits;
    }

    public void setProgid(String progid) {
        this.progid = progid;
    }

    @Override
    public String toString() {
        // Prints the raw field, so a list that was never read or set shows as null.
        return super.toString() + "{" + "progid=" + progid + ",permits=" + permits + "}";
    }

}

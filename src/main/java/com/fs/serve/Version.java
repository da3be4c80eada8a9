/*
 * Reports this module's version and change log by appending its own text to what the
 * VersionAdapter parent returns. fetchDefinition adds the change entries, fetchVersion adds a
 * revision marker, and main prints both.
 */
package com.fs.serve;

import com.fs.dev.Console;
import com.fs.dev.version.VersionAdapter;

public class Version extends VersionAdapter {

    public Version() {
    }


    /**
     * Returns the parent's definition followed by this class's name and one line per change entry.
     * Each entry holds an identifier and a short summary, in the order they are listed.
     */
    @Override
    public String fetchDefinition(){
        StringBuilder buffer = new StringBuilder();
        buffer.append(Version.class).append("\n");
        buffer.append("FS-20240822-191900 : Initialize.\n");
        buffer.append("FS-20240823-164300 : Support expose cipher text.\n");
        buffer.append("FS-20240825-122000 : Support setting gateway.\n");
        buffer.append("FS-20240827-100700 : Support setting config.\n");
        buffer.append("FS-20240828-092900 : Add more interfaces.\n");
        buffer.append("FS-20240830-080300 : Support more info.\n");
        buffer.append("FS-20240901-085500 : Refactor classes.\n");
        buffer.append("FS-20240903-180800 : Add timer.\n");
        buffer.append("FS-20240908-110500 : Using base interface.\n");
        buffer.append("FS-20241001-091000 : Using generice on data table.\n");
        buffer.append("FS-20241002-101500 : Support transform data.\n");
        buffer.append("FS-20241005-091900 : OperateHandler class added and refactor classes.\n");
        buffer.append("FS-20241007-093300 : ServiceApplication support createServiceBroker.\n");
        buffer.append("FS-20241104-174700 : Add DataService service and handler.\n");
        buffer.append("FS-20241121-145900 : DataService support default parameter knuser,knsite,systemdate,systemtime.\n");
        buffer.append("FS-20241125-140000 : ServiceApplication support template engine freemarker and support $raw meta data checking.\n");
        buffer.append("FS-20241126-095900 : ServiceApplication support custom setting template path and file extension.\n");
        buffer.append("FS-20250114-104100 : Change ApiException to AppException.\n");
        buffer.append("FS-20250116-100500 : Verify context is optional.\n");
        buffer.append("FS-20250118-091900 : DataTableHandler support multiple sections to connect database.\n");
        // The parent's text comes first and this module's block last.
        return super.fetchDefinition() + buffer.toString();
    }

    /**
     * Appends a revision marker that names this class after the parent's version text. The
     * marker's identifier matches the last entry listed in fetchDefinition.
     */
    @Override
    public String fetchVersion() {
        return super.fetchVersion() + Version.class +"=$Revision: FS-20250118-091900 $\n";
    }

    /**
     * A self-test procedure.
     */
    public static void main(String[] args) {
        // Prints the version text and then the change log to the console.
        Version v = new Version();
        Console.out.println(v.fetchVersion());
        Console.out.println(v.fetchDefinition());
    }
}

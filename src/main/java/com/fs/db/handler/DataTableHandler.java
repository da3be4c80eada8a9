/*
 * Builds and runs lookup queries over code tables described by DataTableSetting values, and
 * returns the rows as result sets or as keyed category maps. The request entry points (doGetting,
 * doList, doCategory) turn Tree parameters into settings and open a connection. All paths end in
 * fetchDataCategory, which builds the SQL with buildDataTableQuery and pairs the rows with their
 * setting. The multi-setting paths group settings by section, open one connection per section, and
 * then put the results back in the caller's order. The list overloads only convert to arrays, and
 * they return an empty collection for null or empty input.
 */
package com.fs.db.handler;

import com.fs.api.VerifyException;
import com.fs.bean.misc.ExecuteStatement;
import com.fs.bean.misc.KnSQL;
import com.fs.db.BaseHandler;
import com.fs.db.DbModel;
import com.fs.db.util.DataUtils;
import com.fs.spi.DataMapSetting;
import com.fs.spi.DataTableResultSet;
import com.fs.spi.DataTableSetting;
import com.fs.spi.DataTableStruct;
import com.fs.spi.RecordSet;
import com.fs.spi.ValidateInfo;

import io.datatree.Tree;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class DataTableHandler extends BaseHandler
{
    // a comma-separated list of column or table names, each optionally qualified and ordered
    private static final Pattern NAMES = Pattern.compile("\\s*\\w+(\\.\\w+)?(\\s+(?i:asc|desc))?\\s*(,\\s*\\w+(\\.\\w+)?(\\s+(?i:asc|desc))?\\s*)*");

    /**
     * Hands the base handler a DbModel named tconstant; getSettingsBySection uses that model's
     * private alias as the section for any setting that has none.
     */
    public DataTableHandler()
    {
        super(new DbModel("tconstant"));
    }

    /**
     * Clears and rewrites sql as one select over a single table. For example, table tprov, key
     * provcode, no captions, no addons and the active check on gives "select
     * provcode,nameen,nameth from tprov where (inactive is null or inactive != '1')  order by
     * nameen,nameth".
     */
    protected void buildDataTableQuery(ExecuteStatement sql, DataTableSetting datasetting) throws VerifyException
    {
        // the names a request can set are written into the SQL, so each must be a plain name list
        validateNames(datasetting.getTableName(), datasetting.getKeyField(), datasetting.getCaptionFields(), datasetting.getOrderFields());
        // A blank caption list falls back to nameen,nameth, which also serves as the default sort
        // when no order fields are given.
        String captionFields = datasetting.getCaptionFields() != null && datasetting.getCaptionFields().trim().length() != 0 ? datasetting.getCaptionFields() : "nameen,nameth";
        // Clearing first lets the caller pass a reused statement without old text being left in
        // front of the new query.
        sql.clear();
        sql.append("select ");
        // With a key field, only the key, caption and addon columns are selected; without one,
        // every column of the table is selected plus the addons, and the captions are used only
        // for sorting.
        if (datasetting.getKeyField() != null && datasetting.getKeyField().trim().length() > 0)
        {
            sql.append(datasetting.getKeyField());
            sql.append(",");
            sql.append(captionFields);
            if (datasetting.getAddonFields() != null && datasetting.getAddonFields().trim().length() > 0)
            {
                sql.append(",");
                sql.append(datasetting.getAddonFields());
            }
        }
        else
        {
            sql.append(datasetting.getTableName());
            sql.append(".*");
            if (datasetting.getAddonFields() != null && datasetting.getAddonFields().trim().length() > 0)
            {
                sql.append(",");
                sql.append(datasetting.getAddonFields());
            }
        }
        sql.append(" from ");
        sql.append(datasetting.getTableName());
        if (datasetting.getAddonTables() != null && datasetting.getAddonTables().trim().length() > 0)
        {
            sql.append(" ");
            sql.append(datasetting.getAddonTables());
        }
        // Holds the keyword for the next condition; it becomes "and" once the active check is
        // written, so the addon filters join that check instead of opening a second where.
        String filter = " where";
        if (datasetting.isCheckActive())
        {
            sql.append(filter);
            sql.append(" (inactive is null or inactive != '1') ");
            filter = " and";
        }
        if (datasetting.getAddonFilters() != null && datasetting.getAddonFilters().trim().length() > 0)
        {
            sql.append(filter);
            sql.append(" ");
            sql.append(datasetting.getAddonFilters());
        }

        // Explicit order fields win; otherwise rows sort by the caption fields, so every query has
        // an order by clause.
        if (datasetting.getOrderFields() != null && datasetting.getOrderFields().trim().length() > 0)
        {
            sql.append(" order by ");
            sql.append(datasetting.getOrderFields());
        }
        else
        {
            sql.append(" order by ");
            sql.append(captionFields);
        }
    }

    /**
     * Null and blank names are skipped. Any other name must match NAMES in full, so "a.code desc,
     * b.name" passes while "code;x" fails with status 406 and code -16061.
     */
    protected void validateNames(String... names) throws VerifyException
    {
        for (String name : names)
        {
            if (name != null && name.trim().length() > 0 && !NAMES.matcher(name).matches())
            {
                throw new VerifyException("Invalid name (" + name + ")", 406, -16061);
            }
        }
    }

    /**
     * Groups settings by section. The LinkedHashMap keeps sections in the order they are first
     * seen, and each list keeps the input order. A blank section goes under the model's private
     * alias.
     */
    protected Map<String, List<DataTableSetting>> getSettingsBySection(DataTableSetting... datasettings)
    {
        Map<String, List<DataTableSetting>> dbmap = new LinkedHashMap<String, List<DataTableSetting>>();
        for (DataTableSetting dts : datasettings)
        {
            String section = (dts.getSection() != null && dts.getSection().trim().length() != 0 ? dts.getSection() : getModel().getAlias().privateAlias());
            List<DataTableSetting> list = dbmap.get(section);
            if (list == null)
            {
                list = new ArrayList<DataTableSetting>();
                dbmap.put(section, list);
            }
            list.add(dts);
        }
        return dbmap;
    }

    /**
     * Requires tablename and keyfield. Because a failure throws, any info this method returns is
     * valid.
     */
    @Override
    protected ValidateInfo validateRequireFields(Tree params, String action) throws Exception
    {
        ValidateInfo vi = validateParameters(params, "tablename", "keyfield");
        if (!vi.isValid())
        {
            throw new VerifyException("Parameter not found (" + vi.info + ")", 406, -16061);
        }
        return vi;
    }

    public Map<String, Map<String, Object>> category(Tree params) throws Exception
    {
        return doCategory(params);
    }

    /**
     * Needs valuefield as well as tablename and keyfield. It loads one data set through
     * getDataSet, then passes it with a DataMapSetting built from keyfield and valuefield to
     * DataUtils.createDataEntity.
     */
    public Map<String, Map<String, Object>> doCategory(Tree params) throws Exception
    {
        ValidateInfo vi = validateParameters(params, "tablename", "keyfield", "valuefield");
        if (!vi.isValid())
        {
            throw new VerifyException("Parameter not found (" + vi.info + ")", 406, -16061);
        }
        DataTableResultSet rs = getDataSet(params);
        String valuefield = params.get("valuefield", (String) null);
        String keyfield = params.get("keyfield", (String) null);
        DataMapSetting setting = new DataMapSetting(keyfield, valuefield);
        return DataUtils.createDataEntity(new DataTableResultSet[]{rs}, setting);
    }

    @Override
    public DataTableResultSet doGetting(Tree params) throws Exception
    {
        return getDataSet(params);
    }

    /**
     * Builds one setting per table name, each copying the other request parameters. It runs all of
     * them on a single private connection, so section values in the request are not used here.
     */
    public List<DataTableResultSet> doList(Tree params) throws Exception
    {
        List<DataTableResultSet> results = null;
        String orderfield = params.get("orderfield", (String) null);
        String[] tablenames = this.getParameterArray(params, "tablename");
        info("doList : tablename=" + tablenames + ", orderfield=" + orderfield);
        // A missing or empty tablename array is rejected before any connection is opened.
        if (tablenames == null || tablenames.length == 0)
        {
            throw new VerifyException("Parameter not found (tablename)", 406, -16061);
        }
        try (Connection connection = getPrivateConnection())
        {
            List<DataTableSetting> settings = new ArrayList<DataTableSetting>();
            for (String tablename : tablenames)
            {
                // Blank names are dropped, so "a,,b" yields two settings.
                if (tablename.trim().length() > 0)
                {
                    DataTableSetting setting = new DataTableSetting(params);
                    setting.setTableName(tablename);
                    settings.add(setting);
                }
            }
            debug("doList : settings=" + settings);
            results = getDataLists(connection, settings);
            System.out.println("results = " + results);
            // When nothing comes back, the caller still gets one empty result per requested table,
            // each named after its table.
            if (results == null || results.isEmpty())
            {
                results = new ArrayList<>();
                for (DataTableSetting setting : settings)
                {
                    results.add(new DataTableResultSet(setting.getTableName(), RecordSet.emptySet()));
                }
            }
            return results;
        }
        catch (Exception e)
        {
            error(e);
            throw e;
        }
    }

    /**
     * Runs the query for one setting and keeps the setting with its rows, so later steps can map
     * them with the setting's DataMapSetting. The category name is the table name unless that
     * DataMapSetting gives a non-blank category name. The JDBC result set is closed when this
     * returns, so createRecordSet must read every row inside the try.
     */
    public DataTableStruct fetchDataCategory(Connection connection, DataTableSetting setting) throws Exception
    {
        KnSQL knsql = new KnSQL(this);
        this.buildDataTableQuery(knsql, setting);
        try (ResultSet rs = knsql.executeQuery(connection))
        {
            String category = setting.getTableName();
            if (setting.getSetting() != null && setting.getSetting().getCategoryName() != null && setting.getSetting().getCategoryName().trim().length() > 0)
            {
                category = setting.getSetting().getCategoryName();
            }
            DataTableResultSet resultset = new DataTableResultSet(setting.getTableName(), createRecordSet(rs), category);
            return new DataTableStruct(resultset, setting);
        }
    }

    /**
     * Runs the same query as fetchDataCategory but returns only the rows, without the setting.
     */
    public DataTableResultSet fetchDataTable(Connection connection, DataTableSetting setting) throws Exception
    {
        DataTableStruct result = this.fetchDataCategory(connection, setting);
        return result == null ? null : result.resultset;
    }

    /**
     * Opens one connection per section, builds that section's category maps, and merges them with
     * putAll, so a key already added by an earlier section is replaced by a later one. A failure
     * in any section is logged and stops the whole call.
     */
    public Map<String, Map<String, Object>> getDataCategories(DataTableSetting... datasettings) throws Exception
    {
        if (datasettings != null && datasettings.length > 0)
        {
            Map<String, List<DataTableSetting>> dbmap = getSettingsBySection(datasettings);
            Map<String, Map<String, Object>> results = new LinkedHashMap<String, Map<String, Object>>();
            for (String section : dbmap.keySet())
            {
                try (Connection connection = getConnection(section))
                {
                    List<DataTableSetting> settings = dbmap.get(section);
                    Map<String, Map<String, Object>> map = getDataCategories(connection, settings);
                    if (map != null)
                    {
                        results.putAll(map);
                    }
                }
                catch (Exception e)
                {
                    error(e);
                    throw e;
                }
            }
            return results;
        }
        else
        {
            return new HashMap<String, Map<String, Object>>();
        }
    }

    /**
     * Settings without a DataMapSetting are skipped and run no query. All queries run first, and
     * the maps are built afterwards. The result is a HashMap, so key order is not kept, and a
     * later setting overwrites an earlier one that has the same key.
     */
    public Map<String, Map<String, Object>> getDataCategories(Connection connection, DataTableSetting... datasettings) throws Exception
    {
        Map<String, Map<String, Object>> result = new HashMap<String, Map<String, Object>>();
        List<DataTableStruct> rss = new ArrayList<DataTableStruct>();
        for (DataTableSetting dts : datasettings)
        {
            if (dts.getSetting() != null)
            {
                rss.add(fetchDataCategory(connection, dts));
            }
        }
        for (DataTableStruct dt : rss)
        {
            Map<String, Map<String, Object>> map = DataUtils.createDataEntity(new DataTableResultSet[]{dt.resultset}, dt.setting.getSetting());
            if (map != null)
            {
                result.putAll(map);
            }
        }
        return result;
    }

    public Map<String, Map<String, Object>> getDataCategories(Connection connection, List<DataTableSetting> datasettings) throws Exception
    {
        if (datasettings != null && !datasettings.isEmpty())
        {
            DataTableSetting[] settings = new DataTableSetting[datasettings.size()];
            datasettings.toArray(settings);
            return getDataCategories(connection, settings);
        }
        else
        {
            return new HashMap<String, Map<String, Object>>();
        }
    }

    public Map<String, Map<String, Object>> getDataCategories(List<DataTableSetting> datasettings) throws Exception
    {
        if (datasettings != null && !datasettings.isEmpty())
        {
            DataTableSetting[] settings = new DataTableSetting[datasettings.size()];
            datasettings.toArray(settings);
            return getDataCategories(settings);
        }
        else
        {
            return new HashMap<String, Map<String, Object>>();
        }
    }

    /**
     * Queries each section on its own connection, so results come back grouped by section and must
     * be put back in order afterwards.
     */
    public List<DataTableResultSet> getDataLists(DataTableSetting... datasettings) throws Exception
    {
        if (datasettings != null && datasettings.length > 0)
        {
            Map<String, List<DataTableSetting>> dbmap = getSettingsBySection(datasettings);
            debug("get settings by section: " + dbmap);
            List<DataTableResultSet> results = new ArrayList<DataTableResultSet>();
            List<DataTableStruct> structs = new ArrayList<DataTableStruct>();
            for (String section : dbmap.keySet())
            {
                try (Connection connection = getConnection(section))
                {
                    List<DataTableSetting> settings = dbmap.get(section);
                    List<DataTableStruct> list = getDataStructLists(connection, settings);
                    if (list != null)
                    {
                        structs.addAll(list);
                    }
                }
                catch (Exception e)
                {
                    error(e);
                    throw e;
                }
            }
            // Restores the caller's order by matching each input setting to its struct by
            // reference. For example, settings A(s1), B(s2), C(s1) are queried as A, C, then B;
            // this loop gives A, B, C.
            for (DataTableSetting dts : datasettings)
            {
                for (DataTableStruct ds : structs)
                {
                    if (dts == ds.setting)
                    {
                        results.add(ds.resultset);
                        break;
                    }
                }
            }
            return results;
        }
        else
        {
            return new ArrayList<DataTableResultSet>();
        }
    }

    /**
     * Uses the given connection for every setting and ignores sections. The result has one entry
     * per setting, in input order.
     */
    public List<DataTableResultSet> getDataLists(Connection connection, DataTableSetting... datasettings) throws Exception
    {
        List<DataTableResultSet> results = new ArrayList<DataTableResultSet>();
        if (datasettings != null && datasettings.length > 0)
        {
            for (DataTableSetting dts : datasettings)
            {
                results.add(fetchDataTable(connection, dts));
            }
        }
        return results;
    }

    public List<DataTableResultSet> getDataLists(Connection connection, List<DataTableSetting> datasettings) throws Exception
    {
        if (datasettings != null && !datasettings.isEmpty())
        {
            DataTableSetting[] settings = new DataTableSetting[datasettings.size()];
            datasettings.toArray(settings);
            return getDataLists(connection, settings);
        }
        else
        {
            return new ArrayList<DataTableResultSet>();
        }
    }

    public List<DataTableResultSet> getDataLists(List<DataTableSetting> datasettings) throws Exception
    {
        if (datasettings != null && !datasettings.isEmpty())
        {
            DataTableSetting[] settings = new DataTableSetting[datasettings.size()];
            datasettings.toArray(settings);
            return getDataLists(settings);
        }
        else
        {
            return new ArrayList<DataTableResultSet>();
        }
    }

    /**
     * Builds a single setting from the request and queries it on the private connection. If
     * nothing comes back, it returns an empty result named after the requested table.
     */
    public DataTableResultSet getDataSet(Tree params) throws Exception
    {
        String tablename = params.get("tablename", (String) null);
        info("getDataSet : params=" + params.toString(null, true, false));
        try (Connection connection = getPrivateConnection())
        {
            List<DataTableResultSet> resultsets = getDataLists(connection, new DataTableSetting(params));
            if (resultsets != null && !resultsets.isEmpty())
            {
                return resultsets.get(0);
            }
            else
            {
                return new DataTableResultSet(tablename, RecordSet.emptySet());
            }
        }
        catch (Exception e)
        {
            error(e);
            throw e;
        }
    }

    /**
     * Same flow as the connection-based getDataLists, but each result keeps its setting, which the
     * section-grouped getDataLists needs to restore order.
     */
    public List<DataTableStruct> getDataStructLists(Connection connection, DataTableSetting... datasettings) throws Exception
    {
        List<DataTableStruct> results = new ArrayList<DataTableStruct>();
        if (datasettings != null && datasettings.length > 0)
        {
            for (DataTableSetting dts : datasettings)
            {
                results.add(fetchDataCategory(connection, dts));
            }
        }
        return results;
    }

    public List<DataTableStruct> getDataStructLists(Connection connection, List<DataTableSetting> datasettings) throws Exception
    {
        if (datasettings != null && !datasettings.isEmpty())
        {
            DataTableSetting[] settings = new DataTableSetting[datasettings.size()];
            datasettings.toArray(settings);
            return getDataStructLists(connection, settings);
        }
        else
        {
            return new ArrayList<DataTableStruct>();
        }
    }

}

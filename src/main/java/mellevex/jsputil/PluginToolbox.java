/*
 * Manages which server plugins exist, which users may use them and how per-plugin user limits are
 * enforced, and renders the admin HTML for this. Plugin descriptors are .plx files in the shared
 * plugin directory, optionally with product-type and locale suffixes. getAllPlugins turns them
 * into plugin ids, and getLimitForPlugin reads a MaxUsers header from them. Per-user grants are
 * stored as plugin_<id> keys in each user's settings.cfg, while the static PLUGINPERUSER table
 * marks which unlimited plugins are granted per user at all. The editor forms emit checkbox names
 * built by toInputName; the process methods decode them with fromInputName, count grants across
 * users through getPluginConfig and reject saves that exceed a limit. getPluginsData builds the
 * descriptor listing a viewer downloads, filtered by user rights, limits, platform and viewer
 * version.
 */
package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.exception.IMGeneralException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.FilterNames;
import mellevex.util.Helper;
import mellevex.util.IMMessage;
import mellevex.util.IMProperties;
import mellevex.util.JSHelper;
import mellevex.util.LocalizedMessage;
import mellevex.util.OperLogEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.Format;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Static-only helper; its state is the PLUGINPERUSER table plus files under CONF, USERS_DATA and
 * DOWNLOAD_HOME.
 */
public class PluginToolbox {

    /**
     * Platform values accepted by getPluginsData: x64 and v8 select a subdirectory of the plugin
     * directory, while x86 selects the directory itself.
     */
    public static final String PLATFORM_X86 = "x86";
    public static final String PLATFORM_X64 = "x64";
    public static final String PLATFORM_V8 = "v8";

    /**
     * Maps a plugin id to "true" for unlimited plugins granted per user. processMainPluginForm
     * changes it in place, so every caller in this JVM sees an update at once.
     */
    private static IMProperties PLUGINPERUSER = new IMProperties();
    static {
        // Read once when the class initializes; this class never re-reads the file afterwards,
        // only rewrites it from the in-memory table.
        PLUGINPERUSER.recRead(IMEnvBase.getEnv("CONF") + "/pluginsPerUser.cfg");
    }

    /** Shared plugin directory */
    public static final File PLUGINSDIR = new File(IMEnvBase.getEnv("DOWNLOAD_HOME") + "/plugins");

    /**
     * Returns the MaxUsers value from a plugin's descriptor, or -1 for no limit. The product-type
     * specific .plx is tried before the plain one, and the first line starting with "# MaxUsers:"
     * wins. The text after those 11 characters is trimmed and parsed, so "# MaxUsers: 5" gives 5.
     * Any failure, including no readable descriptor or a non-numeric value, is logged and yields
     * -1.
     */
    public static long getLimitForPlugin(String plugin) {
        String prefix = DicomSrvToolbox.getProductTypePrefix();
        String dir = IMEnvBase.getEnv("DOWNLOAD_HOME") + "/plugins/";
        String name = Helper.readTextFile(dir + plugin + prefix + ".plx");
        if (name == null) name = Helper.readTextFile(dir + plugin + ".plx");
        try {
            StringTokenizer st = new StringTokenizer(name, "\n");
            String one = "";
            while (st.hasMoreTokens()) {
                one = st.nextToken();
                if (one.startsWith("# MaxUsers:")) {
                    long lim = Long.valueOf(one.substring(11).trim()).longValue();
                    // Values of 9999 and above count as unlimited, so "# MaxUsers: 9999" returns
                    // -1 just like a descriptor without the header.
                    if (lim > 9998) lim = -1;
                    return lim;
                }
            }
        }
        catch (Throwable ex) {
            Helper.ERRORLOG("PluginToolbox.getLimitForPlugin", "Could not determine limit for plugin \"" + plugin + "\": " + Helper.toString(ex));
        }
        return -1;
    }

    /**
     * Get a list of plugins that a specific user is allowed to use.
     * Without a user setting, it includes all plugins that are not limited to some number of users.
     *
     * @param user user registration id
     * @return list of plugins
     */
    public static List<String> getPluginsFor(String user) {
        // A plugin directory that cannot be listed is passed on as null rather than as an empty
        // list.
        String[] allPlugins = getAllPlugins();
        if (allPlugins == null) return null;
        IMProperties pinfo = new IMProperties();
        // Without a user id the properties stay empty, so every plugin falls to the unlimited-only
        // branch below.
        if (user != null && user.length() > 0) {
            pinfo.recRead(IMEnvBase.getEnv("USERS_DATA") + "/" + user + "/settings.cfg");
        }
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < allPlugins.length; i++) {
            String allow = pinfo.getProperty("plugin_" + allPlugins[i]);
            if (allow != null) {
                // An explicit "false" takes effect only for plugins handled per user. For a plugin
                // handled across all users, any recorded value grants it.
                if ("true".equals(allow) || !isPluginHandledSeparately(allPlugins[i])) {
                    // Add only allowed plugins
                    list.add(allPlugins[i]);
                }
            }
            else {
                // Add only plugins without a user limit
                if (getLimitForPlugin(allPlugins[i]) < 0) list.add(allPlugins[i]);
            }
        }
        return list;
    }

    /**
     * Assign plugins to a user
     * @param user A user to assign plugins to
     * @param plugins A list of the plugins and enabled true/disabled false. The prop keys
     *          must be "plugin_" followed by the plugin names and prop values must be 'true' or 'false'
     * @throws IMException If for some plugin the number of users would exceed the license limit
     */
    public static synchronized void setPluginsFor(final String user, final Properties plugins) throws IMException {
        // The method is synchronized on the class, so two concurrent saves cannot both pass the
        // count below before either one writes. checkUserDirName keeps the name to a single
        // directory below USERS_DATA.
        if (user == null || user.length() == 0) {
            throw new RuntimeException(LocalizedMessage.getSimpleMessage("EXCEPTION_PLUGIN_NO_USER"));
        }
        checkUserDirName(user);

        final String[] allPlugins = getAllPlugins();
        final Set<String> limitedPlugins = new HashSet<String>();

        for (int i = 0; i < allPlugins.length; i++) {

            final String plugin = allPlugins[i];
            // Only limited plugins that the request turns on need counting. Turning a plugin off,
            // or granting an unlimited one, cannot push any count past a limit.
            if (getLimitForPlugin(plugin) > -1) {
                final Object enable = plugins.get("plugin_" + allPlugins[i]);
                if ("true".equals(enable)) {
                    limitedPlugins.add(plugin);
                }
            }
        }

        if (!limitedPlugins.isEmpty()) {  // Is there some user limited plugin too ?
            //need to check limit
            // build table plugin name - # of users
            final Map<String, Integer> pluginusers = new HashMap<String, Integer>();
            // Counts start at zero so every limited plugin has an entry even when no user holds it
            // yet.
            for (String plugin : limitedPlugins) {
                pluginusers.put(plugin, 0);
            }

            // this is the expensive loop
            for (String cuser : getAllUsers()) {
                // The edited user is counted by the requested values instead of the stored ones.
                // Every other user is counted by their effective grants from getPluginsFor, which
                // reads that user's settings file, so this loop costs one file read per user.
                List<String> usersPlugins = cuser.equals(user) ? null : getPluginsFor(cuser);

                for (String plugin : limitedPlugins) {
                    if (cuser.equals(user)) {
                        final Object active = plugins.get("plugin_" + plugin);
                        if ("true".equals(active)) {
                            pluginusers.put(plugin, pluginusers.get(plugin).intValue() + 1);
                        }
                    } else {
                        if (usersPlugins.contains(plugin)) {
                            pluginusers.put(plugin, pluginusers.get(plugin).intValue() + 1);
                        }
                    }
                }
            }

            for (String plugin : limitedPlugins) {
                long lim = getLimitForPlugin(plugin);
                // Example: with MaxUsers 2 and two other users already holding the plugin,
                // enabling it here gives a count of 3. That exceeds 2 and throws before anything
                // is written.
                if (pluginusers.get(plugin).intValue() > lim) {
                    final Object enable = plugins.get("plugin_" + plugin);
                    if ("true".equals(enable)) {
                        throw new IMException(LocalizedMessage.getCompoundMessage("EXCEPTION_LICENSE_LIMIT", new Format[]{null, null}, new Object[]{Long.valueOf(lim), plugin}, true));
                    }
                }
            }
        }

        // The requested keys are merged over the existing settings instead of replacing them, so
        // unrelated settings and plugins absent from the request keep their stored values.
        IMProperties userPlugins = new IMProperties();
        userPlugins.recRead(IMEnvBase.getEnv("USERS_DATA") + "/" + user + "/settings.cfg");
        userPlugins.putAll(plugins);
        userPlugins.recWrite(IMEnvBase.getEnv("USERS_DATA") + "/" + user + "/settings.cfg");
    }

    /**
     * Lists plugin ids for the current product type and locale, sorted case-insensitively. Returns
     * null when the plugin directory cannot be listed.
     */
    public static String[] getAllPlugins() {
        String productTypePrefix = DicomSrvToolbox.getProductTypePrefix();
        String localeAsNamePostFix = LocalizedMessage.getActualLocaleAsNamePostfix();

        String[] names = PLUGINSDIR.list(new FilterNames(".plx", 2));
        if (names == null) return null;
        List<String> familyList = new ArrayList<String>();
        Set<String> plugins = new HashSet<String>();
        for (String name : names) {
            String nameWithoutPlx = name.substring(0, name.length() - ".plx".length());
            // A stem ending in another product type's suffix belongs to that product and is
            // dropped. A stem ending in the current suffix has the suffix cut off, so "p" plus the
            // current suffix becomes "p". The empty suffix is skipped because every name ends with
            // it.
            for (final String s : DicomSrvToolbox.PRODUCT_TYPE_PREFIXES.values()) {
                if("".equals(s)) continue;

                if(nameWithoutPlx.endsWith(s)) {
                    if(!s.equals(productTypePrefix)) {
                        nameWithoutPlx = null;
                    }
                    else {
                        nameWithoutPlx = nameWithoutPlx.substring(0, nameWithoutPlx.length() - s.length());
                    }

                    break;
                }
            }

            if (nameWithoutPlx != null) {
                plugins.add(nameWithoutPlx);
                // A stem with a locale postfix marks its base name as a localized family. The
                // family is collected so the second pass can keep one variant per family.
                String postfix = LocalizedMessage.getLocalePostfix(nameWithoutPlx);

                if (postfix != null) {
                    Helper.DEBUG("locale found:" + postfix);
                    familyList.add(nameWithoutPlx.substring(0, nameWithoutPlx.length() - postfix.length()));
                    Helper.DEBUG("added to family:" + nameWithoutPlx.substring(0, nameWithoutPlx.length() - postfix.length()));
                }
            }
        }

        // The second pass runs over the raw file names and removes every family member whose
        // locale postfix differs from the current one. The unsuffixed base counts as "_en_US". So
        // with stems "x" and "x" plus the current locale postfix, "x" is removed unless the
        // current locale is _en_US. Family members without a recognised postfix, other than the
        // base, are kept.
        for (String name : names) {
            String nameWithoutPlx = name.substring(0, name.length() - ".plx".length());
            for (int i = 0; i < familyList.size(); i++) {
                if (nameWithoutPlx.startsWith(familyList.get(i))) {
                    String postfix = LocalizedMessage.getLocalePostfix(nameWithoutPlx);
                    if (postfix == null && nameWithoutPlx.equals(familyList.get(i))) {
                        postfix = "_en_US";
                    }
                    if (postfix == null || postfix.equals(localeAsNamePostFix)) continue;
                    Helper.DEBUG("removed from list:" + nameWithoutPlx);
                    plugins.remove(nameWithoutPlx);
                }
            }
        }
        return Helper.sortCaseInSensitive(plugins.toArray(new String[plugins.size()]));
    }

    /**
     * Returns the plugins whose getLimitForPlugin value is not -1; each entry costs one descriptor
     * read.
     */
    public static List<String> getLimitedPlugins() {
        String[] plugins = getAllPlugins();
        List<String> limited = new Vector<String>();
        for (String plugin : plugins) {
            long limit = getLimitForPlugin(plugin);
            if (limit != -1) limited.add(plugin);
        }
        return limited;
    }

    /**
     * Overload that pre-checks the boxes from the users' current grants.
     */
    public static String getEditorForm(final IMSession mainsession, final String localuser,
            final boolean contrast) throws SQLException {
        return getEditorForm(mainsession, localuser, contrast, false);
    }

    /**
     * Builds an HTML table with one column per plugin and one row per user (or just localuser),
     * holding inputs that processEditorForm reads back. In contrast mode only per-user plugins are
     * listed, with select-all and select-none links per column and the submit buttons. Otherwise
     * all plugins are shown, and plugins handled across all users get a fixed check mark. With
     * skipuserrights nothing is pre-checked and no hidden grants are emitted, so a submit records
     * only boxes the admin ticked.
     */
    public static String getEditorForm(final IMSession mainsession, final String localuser,
            final boolean contrast, final boolean skipuserrights) throws SQLException {
        StringBuffer out = new StringBuffer();
        String[] plugins = getAllPlugins();
        if (plugins == null || plugins.length == 0) {
            //no plugins enabled
            return "";
        }
        if (contrast) {
            List<String> configPlugins = new ArrayList<String>();
            for (int i = 0; i < plugins.length; i++) {
                String plugin = plugins[i];
                if (isPluginHandledSeparately(plugin)) configPlugins.add(plugin);
            }
            if (configPlugins.size() == 0) {
                // no configurable plugins found
                out.append(LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_PLUGINS_CONFIGURABLE_NOT_FOUND") + "\n");
                out.append(JSHelper.getJsInputLocalizedButton(mainsession, "BUTTON_BACK", "", ""));
                return out.toString();
            }
            plugins = configPlugins.toArray(new String[0]);
        }
        String rowClass = contrast ? " class=BgMedLight" : "";
        if (contrast) {
            out.append("<table cellpadding=2" + "><tr" + rowClass + ">\n");
        }
        else {
            out.append("<table cellpadding=0 cellspacing=0 border=1><tr" + rowClass + ">\n");
        }
        if (localuser == null) {
            // First cell with "user:" only for all-users
            out.append("<td>" + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_PLUGINS_USER") + "</td>\n");
        }
        //list of the plugins
        final String encodedPlugins = Helper.encodeList(plugins);
        // The plugin and user lists travel in hidden fields so collectAndCheckFormConfigMap knows
        // which plugins to reset to false, since unchecked boxes are not submitted.
        out.append("<input type=hidden name=\"fEditedPlugins\" value=\"" + encodedPlugins + "\" >\n");

        // When the Access table has more than two rows, the cross-user limit scan is skipped and
        // no over-limit warning is shown.
        final Map config = isManyUsers() ? null : getPluginConfig();

        for (int i = 0; i < plugins.length; i++) {
            out.append("<td>&nbsp;" + plugins[i] + "&nbsp;\n");

            //check max limit
            if (config != null && isPluginExceedLimits(plugins[i], config, true)) {
                //plugin license limit not fit to the actual license status
                out.append("<span class=FontError>LICENSED&nbsp;FOR&nbsp;ONLY&nbsp;"
                        + getLimitForPlugin(plugins[i]) + "&nbsp;USERS</span>");
            }
            out.append("</td>");
        }

        List<String> usersList = null;
        if (localuser != null) {
            usersList = new ArrayList<String>();
            usersList.add(localuser);
        }
        else {
            // FolderToolbox.getAllUsers may throw SQLException here, and this method passes it on.
            // The getAllUsers of this class would instead fall back to listing directories.
            usersList = FolderToolbox.getAllUsers();
        }
        String encodedUsers = Helper.encodeList(usersList.toArray(new String[0]));
        out.append("<input type=hidden name=\"fEditedPluginUsers\" " + "value=\"" + encodedUsers + "\" >\n");

        if (contrast) {
            out.append("</tr>\n<tr" + rowClass + ">\n");
            if (localuser == null) {
                // First cell for all-users should be empty
                out.append("<td>&nbsp;</td>\n");
            }
            for (String plugin : plugins) {
                if (!isPluginHandledSeparately(plugin)) {
                    //empty column
                    out.append("<td>&nbsp;</td>\n");
                } else {
                    // The column key is "X" plus the encoded plugin, the same tail toInputName
                    // puts on each checkbox name. It is passed to the page's SelectUsers script.
                    String key = "X" + Helper.encodeByRty(plugin);
                    out.append(""
                            + "<td class=BgContrast><a href=\"JavaScript:SelectUsers(true, '" +  key + "')\">"
                            + "<script language=\"JavaScript\">getImage(\"/cases/art/selectAll.gif\", \"67\", \"19\", \" alt=\\\"Select All\\\"\");</script></a>\n"
                            + "<a href=\"JavaScript:SelectUsers(false, '" + key + "')\">"
                            + "<script language=\"JavaScript\">getImage(\"/cases/art/selectNone.gif\", \"46\", \"19\", \" alt=\\\"Deselect All\\\"\");</script></a>\n");
                }
            }
        }

        for (int i = 0; i < usersList.size(); i++) {
            String usr = usersList.get(i);
            out.append("</tr>\n<tr" + rowClass + ">\n");
            if (localuser == null) {
                // First cell for all-users has user name
                out.append("<td>" + usr + "</td>\n");
            }
            for (int j = 0; j < plugins.length; j++) {
                String plg = plugins[j];
                // Per-user plugins get a real checkbox named by toInputName. getPluginsFor is
                // called again for each cell, so the table costs one settings read per user and
                // plugin.
                if (isPluginHandledSeparately(plg)) {
                    //configurable per user
                    out.append("<td align=\"center\">"
                        + "<input type=checkbox name=\"" + toInputName(usr, plg)
                        + "\" " + "value=\"true\""
                        // pre-check unless user rights are skipped
                        + ((!skipuserrights && getPluginsFor(usr).contains(plg)) ? " checked=\"true\"" : "")
                        + "></td>");
                }
                else {
                    // Global plugins show a fixed check mark. The hidden "true" input keeps the
                    // grant in the submitted form, so processing, which first sets every listed
                    // plugin to false, does not revoke it.
                    out.append("<td align=\"center\"><IMG SRC=\"/imadmin/art/check.gif\" border=0></td>\n");
                    //always selected
                    if (!skipuserrights && getPluginsFor(usr).contains(plg)) {
                        out.append("<input type=hidden name=\""
                            + toInputName(usr, plg) + "\" value=\"true\">\n");
                    }
                }
            }
        }
        //submit button
        if (contrast) {
            // The colspan is the plugin count plus one, so the cell also spans the user-name
            // column.
            out.append("</tr><tr" + rowClass + "><td colspan=" + (plugins.length + 1) + " align=right>"
                + JSHelper.getJsInputLocalizedButton(mainsession, "BUTTON_CHANGE", "p_plugins", "change")
                + "&nbsp;"
                + "<a href=\"/imadmin/dicomsrv.jsp\">"
                + JSHelper.getJsLocalizedButton("BUTTON_CANCEL", "BUTTON_NULL", false)
                + "</a></td>\n");
        }
        out.append("</tr></table>\n");
        return out.toString();
    }

    /**
     * Overload for existing users, whose settings files are read before editing.
     */
    public static void processEditorForm(final IMRequest request) throws IMException, SQLException {
        processEditorForm(request, false);
    }

    /**
     * Checks the submitted grants, including the limits, and writes them only if no exception was
     * thrown. A form without the hidden lists changes nothing.
     */
    public static void processEditorForm(final IMRequest request, final boolean allowMissingUserInProps) throws IMException, SQLException {
        final Map configMap = collectAndCheckFormConfigMap(request, allowMissingUserInProps);
        if (configMap == null) return;
        saveConfigMap(configMap);
    }

    /**
     * Writes each user's properties in full to USERS_DATA/<user>/settings.cfg and propagates the
     * file through DotcomToolbox. The keys are user names already passed through checkUserDirName
     * by the collecting method.
     */
    public static void saveConfigMap(Map<String, IMProperties> configMap) {
        for (String user : configMap.keySet()) {
            IMProperties info = configMap.get(user);
            info.recWrite(IMEnvBase.getEnv("USERS_DATA") + "/" + user + "/settings.cfg");

            //		proliferate this file in DotCom
            DotcomToolbox.proliferateFile(IMEnvBase.getEnv("USERS_DATA") + "/" + user + "/settings.cfg");
        }
    }

    /**
     * Returns true when any submitted input for the listed users names a limited plugin. That
     * decides whether the full cross-user count is needed.
     */
    private static boolean checkForLimitedPlugin(List<String> usersList, final IMRequest request) {
        List plugins = getLimitedPlugins();
        for (String usr : usersList) {
            Enumeration e = request.getPropsWithPrefix("fPlugin" + Helper.encodeByRty(usr) + "X").keys();
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                if (plugins.contains(fromInputName(key)[1])) return true;
            }
        }
        return false;
    }

    public static Map<String, IMProperties> collectAndCheckFormConfigMap(final IMRequest request, final boolean allowMissingUserInProps)
        throws SQLException, IMException {
        final List<String> usersList = Helper.decomposeEncodedList(request.getVal("fEditedPluginUsers"));
        final List<String> plugins = Helper.decomposeEncodedList(request.getVal("fEditedPlugins"));
        // Both hidden fields must decode; otherwise the submit is ignored and null is returned.
        if (usersList == null || plugins == null) return null;
        for (String u : usersList) {
            checkUserDirName(u);
        }
        final IMSession session = IMSession.getSession();

        final Set<String> editedUsers = new HashSet<String>();

        // The audit entries, written once the limits are checked.
        final List<OperLogEntry> eventLogs = new ArrayList<OperLogEntry>();

        //need to check limit
        final boolean hasLimitedPlugins = checkForLimitedPlugin(usersList, request);

        // When a limited plugin is involved, the map holds every user's settings so grants can be
        // counted across all of them. Otherwise only the listed users are loaded.
        final Map<String, IMProperties> map = hasLimitedPlugins ? getPluginConfig()
                : new HashMap<String, IMProperties>();

        if (!hasLimitedPlugins) {
            for (String user : usersList) {
                final IMProperties m = new IMProperties();
                // With allowMissingUserInProps the user may not exist on disk yet, so editing
                // starts from empty properties.
                if (!allowMissingUserInProps) {
                    m.recRead(IMEnvBase.getEnv("USERS_DATA") + "/" + user + "/settings.cfg");
                }
                map.put(user, m);
            }
        }

        for (int i = 0; i < usersList.size(); i++) {
            String user = usersList.get(i);
            String username = user;
            if (allowMissingUserInProps) {
                // In this mode the stored name comes from the qn_ID request value. Input keys
                // below are still matched with the listed user's encoding, and the listed entry is
                // then replaced by this name.
                username = request.getVal("qn_ID");
                checkUserDirName(username);
            }
            editedUsers.add(username);
            //for audit logging
            final String rights = IMAdminToolbox.getRightsForUser(username);

            //for audit logging
            OperLogEntry eventLog = new OperLogEntry(OperLogEntry.LEVEL.ADMIN, "userMODIFY");
            eventLog.setField(OperLogEntry.FIELD.USER, session.regID);
            eventLog.setField(OperLogEntry.FIELD.USER_GROUP_OR_USER, "USER");
            eventLog.setField(OperLogEntry.FIELD.USER_MODIFIED_USER, username);
            eventLog.setField(OperLogEntry.FIELD.USER_CURRENT_RIGHTS, rights);
            eventLog.setField(OperLogEntry.FIELD.USER_MODIFIED, "PLUGIN");
            final String ugroup = IMAdminToolbox.getUserGroup(username);
            if (ugroup != null) {
                eventLog.setField(OperLogEntry.FIELD.USER_CURRENT_GROUP, ugroup);
            }
            try {
                List<String> authTargets = IMAdminToolbox.getAuthTargets(username);
                // A failure here, including an empty target list, only leaves this audit field
                // unset.
                eventLog.setField(OperLogEntry.FIELD.USER_CURRENT_AUTH_AGENT, authTargets.get(0));
            }
            catch (Exception ex) {
                Helper.ERRORLOG(Helper.throwable2String(ex));
            }

            // Users missing from the loaded map, such as a new qn_ID user, get fresh properties so
            // the later lookup by name finds an entry.
            IMProperties m = map.get(username);
            if (m == null) {
                m = new IMProperties();
                map.put(username, m);
            }
            // Snapshot for the audit diff, taken before the reset below overwrites the values.
            IMProperties oldm = new IMProperties();
            oldm.putAll(m);

            for (int k = 0; k < plugins.size(); k++) {
                //set all values to false
                String plugin = plugins.get(k);
                m.setProperty("plugin_" + plugin, "false");
            }
            // Keys have the form fPlugin<encoded user>X<encoded plugin>, and only checked boxes
            // and hidden grants are submitted, so each key present means "true".
            Enumeration e = request.getPropsWithPrefix("fPlugin" + Helper.encodeByRty(user) + "X").keys();
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                m.setProperty("plugin_" + fromInputName(key)[1], "true");
            }
            if (allowMissingUserInProps) {
                usersList.set(i, username);
            }
            //for audit logging
            boolean anychanged = false;
            String mesg = "";
            for (int k = 0; k < plugins.size(); k++) {
                String plugin = plugins.get(k);
                // Missing values count as "false", so a plugin stored for the first time as false
                // is not logged as a change.
                String oldValue = oldm.getProperty("plugin_" + plugin, "false");
                String newValue = m.getProperty("plugin_" + plugin, "false");
                if (!oldValue.equals(newValue)) {
                    mesg += "The plugin " + plugin + " was set to " + newValue + ". ";
                    anychanged = true;
                }
            }

            if (anychanged) {
                //for audit logging
                eventLog.setField(OperLogEntry.FIELD.MESSAGE, mesg);
                eventLogs.add(eventLog);
            }
        }
        //if need check, and all users were modified, we must re-check plugins.
        if (hasLimitedPlugins) {
            // For a single edited user, only plugins that user now has are checked, and no warning
            // mail is sent. With several users every plugin is checked and warnings are mailed.
            // Either way an exceeded limit throws before any audit entry is logged or any settings
            // are returned for saving.
            if (editedUsers.size() == 1) checkPluginLimits(map, editedUsers.iterator().next());
            else checkPluginLimits(map);
        }
        // Audit entries are logged only here, after the limit check, so a rejected save logs no
        // changes.
        for (OperLogEntry eventLog : eventLogs) {
            eventLog.log("PluginToolbox", 0, 6);
        }

        // Only edited users are returned, so saveConfigMap does not rewrite the settings of users
        // loaded just for counting.
        Map<String, IMProperties> ret = new HashMap<String, IMProperties>();
        for (Iterator it = editedUsers.iterator(); it.hasNext();) {
            final String user = (String) it.next();
            ret.put(user, map.get(user));
        }
        return ret;
    }

    /**
     * Reads a .plv version file, trying plugin+loc+addToName, then plugin+addToName, then
     * plugin+loc, then plugin alone. For plugin "p" the first name tried is
     * "p"+loc+addToName+".plv". Returns null when none can be read.
     */
    public static String getVersion(String dir, String plugin, String loc, String addToName) {
        String version = Helper.readTextFile(dir + plugin + loc + addToName + ".plv");
        if (version == null) {
            version = Helper.readTextFile(dir + plugin + addToName + ".plv");
            if (version == null) {
                version = Helper.readTextFile(dir + plugin + loc + ".plv");
                if (version == null) version = Helper.readTextFile(dir + plugin + ".plv");
            }
        }
        return version;
    }

    /**
     * Renders a plugin's descriptor headers as HTML lines, using the same four-step file fallback
     * as getVersion for the .plx. The PluginVersion line shows the .plv content instead of the
     * .plx value, PluginHash lines are hidden, and the plugin id follows PluginShortName. The last
     * line tells whether the plugin is handled per user.
     */
    public static String getInfo(String plugin) {
        StringBuffer out = new StringBuffer("");
        String addToName = DicomSrvToolbox.getProductTypePrefix();
        String loc = LocalizedMessage.getActualLocaleAsNamePostfix();
        String dir = IMEnvBase.getEnv("DOWNLOAD_HOME") + "/plugins/";
        String version = getVersion(dir, plugin, loc, addToName);
        String name = Helper.readTextFile(dir + plugin + loc + addToName + ".plx");
        if (name == null) {
            name = Helper.readTextFile(dir + plugin + addToName + ".plx");
            if (name == null) {
                name = Helper.readTextFile(dir + plugin + loc + ".plx");
                if (name == null) name = Helper.readTextFile(dir + plugin + ".plx");
            }
        }
        // Without any readable descriptor, only a bold error message is returned.
        if (name == null) {
            return "<B>" + LocalizedMessage.getCompoundMessage("EXCEPTION_PLUGIN_PLX_FILE", new Format[]{null},
                    new Object[]{plugin}, true) + "</b>";
        }

        StringTokenizer st = new StringTokenizer(name, "\n");
        while (st.hasMoreTokens()) {
            String one = st.nextToken();
            // Header prefixes are matched including their trailing space; other "#" lines and
            // lines without "#" are not shown.
            if (one.startsWith("#") && !one.startsWith("# PluginHash:")) {
                if (one.startsWith("# PluginVersion: ")) {
                    if (version != null) {
                        out.append(LocalizedMessage.getSimpleMessage("IMADMIN_SRVINFO_PLUGIN_VERSION") + " "
                                + version.trim()).append("<br>\n");
                    }
                } else {
                    if (one.startsWith("# PluginName: ")) {
                        out.append(LocalizedMessage.getSimpleMessage("IMADMIN_SRVINFO_PLUGIN_NAME") + " "
                                + one.replace("# PluginName: ", "")).append("<br>\n");
                    } else {
                        if (one.startsWith("# PluginShortName: ")) {
                            out.append(LocalizedMessage.getSimpleMessage("IMADMIN_SRVINFO_PLUGIN_SHORT_NAME") + " "
                                    + one.replace("# PluginShortName: ", "")).append("<br>\n");
                            out.append(LocalizedMessage.getSimpleMessage("IMADMIN_SRVINFO_PLUGIN_ID") + ": " + plugin).append("<br>\n");
                        } else {
                            if (one.startsWith("# PluginVendor: ")) {
                                out.append(LocalizedMessage.getSimpleMessage("IMADMIN_SRVINFO_PLUGIN_VENDOR") + " "
                                        + one.replace("# PluginVendor: ", "")).append("<br>\n");
                            } else {
                                if (one.startsWith("# Installer: ")) {
                                    out.append(LocalizedMessage.getSimpleMessage("IMADMIN_SRVINFO_PLUGIN_INSTALLER") + " "
                                            + one.replace("# Installer: ", "")).append("<br>\n");
                                } else {
                                    if (one.startsWith("# MaxUsers: ")) {
                                        out.append(LocalizedMessage.getSimpleMessage("IMADMIN_SRVINFO_PLUGIN_MAX_USERS") + " "
                                                + one.replace("# MaxUsers: ", "")).append("<br>\n");
                                    } else {
                                        if (one.startsWith("# IPAddress: ")) {
                                            out.append(LocalizedMessage.getSimpleMessage("IMADMIN_SRVINFO_PLUGIN_IPADRESS") + " "
                                                    + one.replace("# IPAddress: ", "")).append("<br>\n");
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        String isConfigurableStr;
        if (isPluginHandledSeparately(plugin)) {
            isConfigurableStr = LocalizedMessage.getSimpleMessage("termYES");
        } else {
            isConfigurableStr = LocalizedMessage.getSimpleMessage("termNO");
        }
        out.append(LocalizedMessage.getSimpleMessage("IMADMIN_SRVINFO_PLUGIN_PERUSER_CONFIGURED") + " " + isConfigurableStr);
        return out.toString();
    }

    /**
     * Lays out getInfo blocks in a four-column table. The row count is (n - 1) / 4 + 1, so 9
     * plugins give 3 rows, with the last row holding one block and three blank cells.
     */
    public static String getPluginsInfoTable() {
        StringBuffer out = new StringBuffer("&nbsp;<h3>"
                + LocalizedMessage.getSimpleMessage("IMADMIN_SRVINFO_PLUGINS_INFO") + "</h3>");
        String[] plugins = getAllPlugins();
        if (plugins == null || plugins.length == 0) {
            out.append(LocalizedMessage.getSimpleMessage("IMADMIN_SRVINFO_NO_PLUGINS"));
            return out.toString();
        }
        final int COLS = 4;
        int rows = (plugins.length - 1) / COLS + 1;
        out.append("<table cellpadding=2 class=BgMedLight>\n");
        for (int r = 0; r < rows; r++) {
            out.append("<tr>\n");
            for (int c = 0; c < COLS; c++) {
                out.append("<td>\n");
                if (r * COLS + c >= plugins.length) {
                    out.append("&nbsp;\n");
                } else {
                    out.append(getInfo(plugins[r * COLS + c]));
                }
                out.append("</td>\n");
            }
            out.append("</tr>\n");
        }
        out.append("</table>");
        return out.toString();
    }

    /** A user name must denote a single directory directly below USERS_DATA */
    private static void checkUserDirName(String user) throws IMException {
        // Rejects names containing a path separator, since File.getName then differs (for "a/b" it
        // is "b"), and the names "." and "..". A null name passes.
        if (user != null && (!new File(user).getName().equals(user) || ".".equals(user) || "..".equals(user))) {
            throw new IMException("Invalid user name: " + user);
        }
    }

    /** FormInputName */
    private static String toInputName(String aUser, String aPlugin) {
        // Builds fPlugin<encoded user>X<encoded plugin>, the key fromInputName splits back.
        return "fPlugin" + Helper.encodeByRty(aUser) + "X" + Helper.encodeByRty(aPlugin);
    }

    /**
     * Splits a form key into user and plugin. The user part ends at the first "X", so it decodes
     * as intended only when the encoded user contains no "X". A key without the prefix, or a part
     * whose decoding throws NumberFormatException, yields null.
     */
    private static String[] fromInputName(String aProp) {
        String[] rets = null;
        int k;
        if (aProp.startsWith("fPlugin") && (k = aProp.indexOf("X")) > 0) {
            rets = new String[2];
            try {
                rets[0] = Helper.decodeByRty(aProp.substring("fPlugin".length(), k));
                rets[1] = Helper.decodeByRty(aProp.substring(k + 1));
            }
            catch (NumberFormatException nfe) {
                rets = null;
            }
        }
        return rets;
    }

    public static void checkPluginLimits() throws IMException {
        // Null is passed only when no plugin has a limit. Every limit is then -1, so
        // isPluginExceedLimits never reads the config.
        checkPluginLimits(getLimitedPlugins().isEmpty() ? null : getPluginConfig(), null);
    }

    public static void checkPluginLimits(final Map<String, IMProperties> props) throws IMException {
        checkPluginLimits(props, null);
    }

    /**
     * Counts the users whose properties set plugin_<id> to "true" and reports whether that exceeds
     * the limit; 4 holders with MaxUsers 3 gives true. Unlimited plugins are never counted and
     * return false. With sendMail, a warning with subject PluginLicenseProblem-<id> is replaced by
     * a fresh one when the limit is exceeded and deleted otherwise, so the warning clears once the
     * count fits again.
     */
    public static boolean isPluginExceedLimits(final String plugin, final Map<String, IMProperties> config, final boolean sendMail) {
        final long lim = getLimitForPlugin(plugin);
        final String subject = "PluginLicenseProblem-" + plugin;
        if (lim > -1) {
            //count users
            long used = 0;
            for (Object key : config.keySet()) {
                final IMProperties props = config.get(key);
                if ("true".equals(props.getProperty("plugin_" + plugin))) used++;
            }
            //compare actual value with limits.
            if (used > lim) {
                if (sendMail) {
                    List<String> messages = new ArrayList<String>();
                    messages.add("<center>The plugin: " + plugin + " is licensed for " + lim
                            + " users, but " + used + " users have access to it</center>");
                    try {
                        if (IMMessage.exists(subject)) IMMessage.delete(subject);
                        IMMessage.createMessageByRight(subject, messages, "A", 10000000L, 1440L, false);
                    }
                    catch (SQLException sqle) {
                        Helper.ERRORLOG("SQL EXCEPTION:" + Helper.throwable2String(sqle));
                    }
                }
                return true;
            }
        }
        if (sendMail) IMMessage.delete(subject);
        return false;
    }

    /**
     * Throws for the first exceeded plugin, with a message naming it and a link back to the server
     * page. An empty list returns normally.
     */
    private static void checkPluginLimits(final Map<String, IMProperties> props, final String user) throws IMException {
        List<String> list = getExceededPlugins(props, user);
        if (list.size() > 0) {
            String message = LocalizedMessage.getCompoundMessage("EXCEPTION_LICENSE_EXCEEDED", new Format[]{null},
                    new Object[]{list.get(0)}, true);
            throw new IMGeneralException(message, "imadmin/dicomsrv.jsp",
                    LocalizedMessage.getSimpleMessage("EXCEPTION_LICENSE_EXCEEDED_TITLE"), null);
        }
    }

    /**
     * With a user, only plugins that user has set to "true" are checked, and no mail is sent;
     * props must then contain that user. Without one, every plugin is checked and warnings are
     * mailed.
     */
    private static List<String> getExceededPlugins(final Map<String, IMProperties> props, final String user) {
        List<String> lst = new Vector<String>();

        String[] plugins = getAllPlugins();

        for (int i = 0; i < plugins.length; i++) {
            String plugin = plugins[i];
            if (user == null) {
                if (isPluginExceedLimits(plugin, props, true)) lst.add(plugin);
            } else {
                //check only this plugin
                if (!"true".equals(props.get(user).getProperty("plugin_" + plugin))) continue;
                if (isPluginExceedLimits(plugin, props, false)) lst.add(plugin);
            }
        }
        return lst;
    }

    /**
     * Loads the settings.cfg of every user from getAllUsers into a map keyed by user name, at one
     * file read per user.
     */
    public static Map<String, IMProperties> getPluginConfig() {
        final Map<String, IMProperties> cfg = new HashMap<String, IMProperties>();
        final List<String> users = getAllUsers();
        for (int i = 0; i < users.size(); i++) {
            String user = users.get(i);
            IMProperties info = new IMProperties();
            info.recRead(IMEnvBase.getEnv("USERS_DATA") + "/" + user + "/settings.cfg");
            cfg.put(user, info);
        }
        return cfg;
    }

    /**
     * Users come from FolderToolbox. On SQLException the USERS_DATA directory is listed instead,
     * keeping entries that have a settings.cfg and do not start with "@".
     */
    public static List<String> getAllUsers() {
        List<String> list = null;
        try {
            list = FolderToolbox.getAllUsers();
        }
        catch (SQLException ex) {
            list = new ArrayList<String>();
            File f = new File(IMEnvBase.getEnv("USERS_DATA"));
            String[] users = f.list();
            for (int i = 0; i < users.length; i++) {
                if (new File(IMEnvBase.getEnv("USERS_DATA") + "/" + users[i] + "/settings.cfg").exists()) {
                    if (!users[i].startsWith("@")) list.add(users[i]);
                }
            }
        }
        return list;
    }

    public static boolean isManyUsers() {
        boolean manyUsers = false;
        try (Statement select = IMEnv.getDB().createStatement()) {
            ResultSet rs = select.executeQuery("select count(*) from Access");
            rs.next();
            // Returns true when the Access table has more than two rows. A database error goes to
            // Helper.defaultCatch and yields false. Callers use this to skip loading every user's
            // settings.
            manyUsers = rs.getInt(1) > 2;
        }
        catch (SQLException e) {
            Helper.defaultCatch(e);
        }
        return manyUsers;
    }

    /**
     * Form for the per-user configuration of all plugins
     */
    public static String getMainPluginForm(final IMSession mainsession, final boolean contrast) {
        StringBuffer out = new StringBuffer();

        String rowClass = contrast ? " class=BgMedLight" : "";

        if (contrast) {
            out.append("&nbsp;<H3>" + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_PLUGINS_CONFIGURATION") + "</H3><FORM METHOD=POST>\n");
        }
        if (contrast) {
            out.append("<table cellpadding=2" + "><tr" + rowClass + ">\n");
        }
        else {
            out.append("<table cellpadding=0 cellspacing=0 border=1><tr" + rowClass + ">\n");
        }

        // First cell always empty
        out.append("<td>&nbsp;</td>\n");
        // When no plugin exists, the table begun above is discarded and only a heading with a
        // not-found note is returned.
        final String[] aps = getAllPlugins();
        if (aps == null || aps.length == 0) {
            return "&nbsp;<H3>" + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_PLUGINS_CONFIGURATION") + " ("+LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_PLUGINS_CONFIGURATION_NOT_FOUND")+") " + "</H3>" ;
        }
        final String encodedPlgs = Helper.encodeList(aps);
        out.append("<input type=hidden name=\"fEditedPlugins\" value=\"" + encodedPlgs + "\" >\n");

        for (int i = 0; i < aps.length; i++) {
            out.append("<td>" + aps[i] + "</td>\n");
        }
        // The empty user name marks these inputs for processMainPluginForm, which reads keys with
        // the prefix fPluginX.
        final String localuser = "";
        //row of the per user settings
        out.append("</tr>\n<tr" + rowClass + ">\n");
        out.append("<td>"+LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_ACCESS_CONFIGURABLE_PER_USER")+":</td>\n");

        final Map config = isManyUsers() ? null : getPluginConfig();

        for (int i = 0; i < aps.length; i++) {
            final String plugin = aps[i];
            out.append("<td>");
            //check max limit
            if (config != null && isPluginExceedLimits(plugin, config, true)) {
                //plugin license limit not fit to the actual license status
                out.append("<IMG SRC=\"/cases/art/warning.gif\" border=0>&nbsp;\n");
            }
            // Limited plugins are always handled per user, so they show a fixed check mark and
            // submit "true" through a hidden input. Other plugins get a checkbox pre-checked from
            // isPluginHandledSeparately.
            if (getLimitForPlugin(plugin) > -1) {
                out.append("<IMG SRC=\"/imadmin/art/check.gif\" border=0></td>\n");
                out.append("<input type=hidden name=\"" + toInputName(localuser, plugin) + "\" value=\"true\">\n");
            }
            else {
                out.append( "<input type=checkbox name=\"" +  toInputName(localuser, plugin) + "\" "
                         + "value=\"true\"" + (isPluginHandledSeparately(plugin) ? " checked=\"true\"" : "") + ">"
                         + "</td>");
            }
        }
        //submit button
        if (contrast) {
            // This row holds two actions: a link to the per-user editor page and the change button
            // that submits p_main_plugins.
            out.append("</tr><tr" + rowClass + "><td colspan=" + (aps.length + 1) + " align=right>"
                    + "<a href=\"/imadmin/editplugins.jsp\" alt=\"Edit per user access rights for configurable plugins\">"
                    +JSHelper.getJsLocalizedButton("BUTTON_CONFIGURE", "BUTTON_NULL", false)
                    +"</a>&nbsp;"
                    + JSHelper.getJsInputLocalizedButton(mainsession, "BUTTON_CHANGE", "p_main_plugins", "change")
                    + "&nbsp;"  + "</td>\n");
        }
        out.append("</tr></table>\n");
        if (contrast) out.append("</form>\n");
        return out.toString();
    }

    /**
     * Sets each listed plugin's per-user flag to "false", then to "true" for every submitted
     * fPluginX key, and writes and propagates pluginsPerUser.cfg. The shared PLUGINPERUSER table
     * changes in place, so isPluginHandledSeparately sees each value as soon as it is set.
     */
    public static void processMainPluginForm(final IMRequest request) {
        List<String> plugins = Helper.decomposeEncodedList(request.getVal("fEditedPlugins"));
        for (int i = 0; i < plugins.size(); i++) {
            String plugin = plugins.get(i);
            // Only plugins listed in the form are reset; flags for other plugins in the table keep
            // their values.
            PLUGINPERUSER.setProperty(plugin, "false");
        }
        Enumeration e = request.getPropsWithPrefix("fPluginX").keys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            PLUGINPERUSER.setProperty(fromInputName(key)[1], "true");
        }
        PLUGINPERUSER.recWrite(IMEnvBase.getEnv("CONF") + "/pluginsPerUser.cfg");
//      proliferate this file in DotCom
        DotcomToolbox.proliferateFile(IMEnvBase.getEnv("CONF") + "/pluginsPerUser.cfg");
    }

    /**
     * Returns the product type specific file name if such a file exists in the given subdirectory,
     * otherwise the plain file name.
     */
    public static String getPluginFileName(String onlypath, String pluginid, String extension) {
        // PLUGINSDIR + onlypath joins the directory path and the subdirectory. With onlypath
        // "/x64", the code looks in plugins/x64 for pluginid+prefix+extension.
        final String loc = DicomSrvToolbox.getProductTypePrefix();
        if (new File(PLUGINSDIR + onlypath, pluginid + loc + extension).exists()) {
            return pluginid + loc + extension;
        }
        else {
            return pluginid + extension;
        }
    }
    
    /**
     * Returns true if the plugin must be handled separately (per user), and false if it must be handled across all users.
     */
    public static boolean isPluginHandledSeparately(String plugin) {
        // Any limited plugin is handled per user; otherwise the PLUGINPERUSER flag decides,
        // defaulting to "false".
        if (getLimitForPlugin(plugin) > -1) {
            return true;
        }
        return PLUGINPERUSER.getProperty(plugin, "false").equals("true");
    }

    /**
     * Builds the plugin list for the given platform, optionally with version information.
     * @param selected A platform: x86, x64, v8 or empty/null.
     * @return The plugin list, or null on an unknown platform or a missing plugin directory.
     */
    public static String getPluginsData(final IMSession session, final String selected, final boolean addversionsall) {
        final String REAL_VERSION = "# RealVersion: " ;
        final String MIN_VIEWER_VERSION = "# MinViewerVersion: " ;

        //get/check selected plugin platform
        String subdir = "";
        // x64 and v8 read version files from their own subdirectory. x86, empty or null use the
        // base directory. Anything else sets an ERROR header and returns null.
        if (PLATFORM_X64.equals(selected) || PLATFORM_V8.equals(selected)) {
            subdir = "/" + selected;
        }
        else if (selected != null && !"".equals(selected) && !PLATFORM_X86.equals(selected)) {
            session.response.setHeader("ERROR", "Unknown 'platform' parameter:" + selected);
            return null;
        }
        boolean isold = false;
        String oldversioning = "empty" ;
        int[] parsed = null ;
        //prepare check for old/new versioning
        if (addversionsall) { //if versions added, do the old versioning check
            // A viewer reporting a version below this reference gets the old-format version
            // handling further down.
            final String veryoldvviewer = "07.02.60.00";
            String viewerVersion = session.request.getHeader("ViewerVersion");
            Helper.DEBUG("Viewer Version" +": "+ viewerVersion);
            if (viewerVersion != null) {
                parsed = parseViewerVersion(viewerVersion);
                int[] parsedold = parseViewerVersion(veryoldvviewer);
                Helper.DEBUG("viewerversion parsed:" + Helper.toString(parsed));
                Helper.DEBUG("viewerversion parsedold:" + Helper.toString(parsedold));
                if (isViewerVersionOlder(parsed, parsedold)) {
                    isold=true ;
                }
            }
        }
        Helper.DEBUG("isOld:"+Helper.toString(Boolean.valueOf(isold)));

        List plugins = null;
        // Logged-in users get only their granted plugins. Without a regID the list stays null and
        // every plugin is sent.
        if (session.regID != null && session.regID.length() > 0) {
            plugins = getPluginsFor(session.regID);
        }

        // The listing starts with the download path of the selected platform, followed by one
        // block per permitted plugin.
        String listOutput = "# PluginPath: /download/plugins" + subdir + "/\r\n\r\n";

        if (!PLUGINSDIR.exists()) {
            session.response.setHeader("ERROR",
                    "\"plugin\" directory is not present in download component. "
                    + "Restarting the download component solves this problem.");
            return null;
        }

        // get plugins file
        final Map config = isManyUsers() ? null : getPluginConfig();

        // Plugins over their limit are left out, and the check also refreshes the warning message.
        // When the Access table has more than two rows, the check is skipped.
        final String[] aps = getAllPlugins();
        for (int i = 0; i < aps.length; i++) {
            final String plugin = aps[i];
            if (plugins == null || plugins.contains(plugin)) {
                if (config == null || !isPluginExceedLimits(plugin, config, true)) {
                    try {
                        char[] chars = new char[2048];
                        if (addversionsall) {
                            String plugv = PLUGINSDIR + subdir + "/" + getPluginFileName(subdir, plugin, ".plv");
                            File fileplv = new File(plugv);
                            // For x64 and v8, a plugin without a version file in that subdirectory
                            // is not offered at all. In the base directory such a plugin is listed
                            // with an empty RealVersion.
                            if (!"".equals(subdir) && !fileplv.exists()) {
                                continue;
                            }
                            // The .dll name is resolved against the base directory, even for x64
                            // and v8.
                            listOutput += "# PluginFile: " + getPluginFileName("", plugin, ".dll") + "\r\n";
                            if (fileplv.exists()) {
                                String verinfo = Helper.readTextFile(plugv);
                                if (verinfo == null) {
                                    listOutput += REAL_VERSION + "\n";
                                } else {
                                    boolean hasnewversion = verinfo.indexOf(REAL_VERSION) != -1;
                                    boolean hasminversion = verinfo.indexOf(MIN_VIEWER_VERSION) != -1 ;
                                    if (!hasnewversion && !hasminversion) { //plain version, prefix is added
                                        listOutput += REAL_VERSION + verinfo + "\n";
                                    } else if (isold) {
                                        //oldversion viewer
                                        String minvver = null;
                                        String nver = null ;
                                        StringTokenizer st = new StringTokenizer(verinfo, "\n");
                                        boolean isfirst=true ;
                                        while (st.hasMoreTokens()) {
                                            String one = st.nextToken();
                                            if (!hasnewversion && isfirst) { //old plv format, read to mininfo
                                                nver = one.trim();
                                            }
                                            else if( one.startsWith( MIN_VIEWER_VERSION )) {
                                                minvver = one.substring(MIN_VIEWER_VERSION.length());
                                            }
                                            else if( one.startsWith(REAL_VERSION)) {
                                                nver = one.substring(REAL_VERSION.length());
                                            }
                                            isfirst=false;
                                        }
                                        if (minvver != null && parsed != null) { //compare to the viewerversion
                                            int[] parsednew= parseViewerVersion(minvver);
                                            if (isViewerVersionOlder(parsed, parsednew)) {//send a nonvalid value not to allowed to download
                                                listOutput += REAL_VERSION + "0.0.0.1\n";
                                            } else {
                                                listOutput += REAL_VERSION + (nver == null ? "0.0.0.1" : nver) + "\n";
                                            }
                                        } else {
                                            //no such values in the old plv, send a wrong value
                                            listOutput += REAL_VERSION + "0.0.0.1\n";
                                            Helper.ERRORLOG("no minviewerversion in the plv file, though there's realversion");
                                        }
                                    } else {
                                        //newversion viewer
                                        if (!hasnewversion) listOutput += REAL_VERSION;
                                        listOutput += verinfo;
                                    }
                                }
                            } else {
                                listOutput += REAL_VERSION + "\n";
                            }
                        }
                        // The descriptor itself follows the version lines, read as ISO-8859-1 in
                        // 2048-character chunks, with the product-type specific .plx preferred.
                        File fin = new File(PLUGINSDIR, getPluginFileName("", plugin, ".plx"));
                        FileInputStream fis = new FileInputStream(fin);
                        InputStreamReader isr = new InputStreamReader(fis, "ISO-8859-1");

                        int n;
                        while ((n = isr.read(chars, 0, 2048)) > 0) {
                            listOutput += new String(chars, 0, n);
                        }
                        fis.close();
                    }
                    catch (Throwable th) {
                        // Any read error appends a marker and moves on to the next plugin; text
                        // already added for this plugin stays in the output.
                        listOutput += "# Error reading file";
                        continue;
                    }
                }
            }
        }
        return listOutput;
    }

    public static int[] parseViewerVersion(String verstr) {
        int min[]= {0,0,0,0} ;
        Helper.DEBUG("version got:"+verstr);
        String[] splitted = verstr.split("\\.");
        int len = splitted.length;
        if( len > 4 ){
            len = 4 ;
            Helper.ERRORLOG("viewerversion contains more than 4 parts:"+verstr);
        }
        for( int i = 0 ; i < len ; i++ ) {
            final String part =splitted[i].trim();
            Helper.DEBUG("splitted-trimmed ("+i+") :"+part);
            try{
                min[i]= Integer.parseInt(part);
            }catch(NumberFormatException nfe) {
                Helper.ERRORLOG("Not parseable ("+part+") in viewerversion:"+verstr);
                
            }
        }
        return min;
    }

    /**
     * Compares part by part from the left. It returns true at the first smaller part, and false at
     * the first larger part or when all parts are equal; [7,2,59,9] against [7,2,60,0] is true at
     * the third part. Arrays of different length are logged and reported as not older; arrays from
     * parseViewerVersion always have four parts.
     */
    public static boolean isViewerVersionOlder(int[] myVer, int[] toCheckVer) {
        if (myVer.length != toCheckVer.length) {
            Helper.ERRORLOG("viewerversion incorrect check myVer:"+Helper.toString(myVer)+" toCheckVer:"+Helper.toString(toCheckVer));
            return false;
        }
        for (int i = 0; i < myVer.length; i++) {
            if (myVer[i] < toCheckVer[i])
                return true;
            if (myVer[i] > toCheckVer[i])
                return false;
        }
        return false;
    }

}

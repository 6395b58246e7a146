/*
 * Tracks media-image sessions, each kept as a directory under a shared temp directory that holds a
 * parameters file, logs and a completion marker. Static helpers reload limits from a config file,
 * check them against existing session directories, and list sessions. Instances read per-session
 * properties lazily and derive status, progress and logs from them. When a session has a
 * collectInfo file naming hubs, getting logs, getting progress and cleaning up each start one
 * worker thread per hub and join them all before merging the results. Deleting a session first
 * removes hub data, then runs an external cleanup script and writes an operator log entry.
 */
package mellevex.dicom;

import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.FilterCdImageNames;
import mellevex.types.date.IMTypeDA_TM;
import mellevex.util.DualPropsConfigReader;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.OperLogEntry;
import mellevex.util.Syslog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

public class DicomMediaSession
{
    public static final String MEDIA_SESSION_PREFIX = "mediasession_";
    // %CASES_HOME%/cfg/cdburn.conf
    static DualPropsConfigReader BURN_CONFIG = new DualPropsConfigReader(
            IMEnvBase.getEnv("CONF") + "/cdburn.conf",
            IMEnvBase.getEnv("CASES_HOME") + "/cfg/cdburn.conf");
    /**
     * Each session lives in a subdirectory here named MEDIA_SESSION_PREFIX plus its id;
     * checkLimits and getSessions both scan this directory.
     */
    public static File MEDIA_TEMP_DIR = new File (
        IMEnvBase.getEnv("TMP") + "/mediasession");
    /**
     * These limits are reset and reparsed by checkAndReadConfigs whenever the config file is
     * reloaded.
     */
    public static int MAX_IN_PROCESS = 100;
    public static int MAX_BURN = 100;
    /**
     * A value of -1 turns the disk-space check in checkLimits off; it is also the value left when
     * maxspace is absent.
     */
    public static int MAX_SPACE = -1;

    RMISubstitute.RMIContext m_context;
    String m_id;
    File m_sessionDir;
    File m_doneFile;
    /**
     * Stays null until checkAndReadSessionProperties first needs it and is then reused, so this
     * instance never sees later changes to sessionparams.
     */
    IMProperties m_sessionProperties;

    /**
     * Remote entry points build a throwaway instance for the id and validate the id before
     * touching any file under the session directory.
     */
    public static String rmiGetLog(RMISubstitute.RMIContext context,String id) throws IOException
    {
        DicomMediaSession session = new DicomMediaSession(context, id);
        session.checkSessionDir();
        return session.getLog();
    }

    public static CollectorProgress rmiGetProgress(RMISubstitute.RMIContext context, String id) throws IOException
    {
        DicomMediaSession session = new DicomMediaSession(context, id);
        session.checkSessionDir();
        return session.getProgress();
    }

    /**
     * Passing true makes cleanup delete the session directory itself once the hub removers finish,
     * instead of leaving that to the cleanup script.
     */
    public static Boolean rmiDeleteSession(RMISubstitute.RMIContext context, String id) throws IOException
    {
        DicomMediaSession session = new DicomMediaSession(context, id);
        session.checkSessionDir();
        session.cleanup(true);
        return Boolean.TRUE;
    }

    /**
     * Rejects a null id or one containing a forward slash, backslash or the platform separator, so
     * the prefix-plus-id name is a single path component and the session directory is a direct
     * child of MEDIA_TEMP_DIR.
     */
    private void checkSessionDir() throws IOException
    {
        if (m_id == null || m_id.indexOf('/') != -1 || m_id.indexOf('\\') != -1
            || m_id.indexOf(File.separatorChar) != -1)
            throw new IOException("Invalid media session id: " + m_id);
    }

    
    static void checkAndReadConfigs()
    {
        // Values are reparsed only when checkAndLoad returns 1; any other result keeps the limits
        // currently in force.
        if (1 != BURN_CONFIG.checkAndLoad())
            return;

        // Defaults are restored before parsing so that a key removed from the file falls back to
        // its default instead of keeping its previous value.
        MAX_IN_PROCESS = 100;
        MAX_BURN = 100;
        MAX_SPACE = -1;

        String maxInProcess = BURN_CONFIG.getProperty("maxinprocess", "100");
        String maxBurn = BURN_CONFIG.getProperty("maxburn", "100");
        String maxSpace = BURN_CONFIG.getProperty("maxspace", "");
        
        try
        {
            MAX_IN_PROCESS = Integer.parseInt(maxInProcess);
        }
        catch (NumberFormatException ex)
        {
            Helper.ERRORLOG("Can't parse maxinprocess value:" + maxInProcess + " defaulting to 100");
        }

        try
        {
            MAX_BURN = Integer.parseInt(maxBurn);
        }
        catch (NumberFormatException ex)
        {
            // On a bad maxburn value MAX_BURN keeps the default of 100 set above.
            Helper.ERRORLOG("Can't parse maxburn value:" + maxBurn);
        }

        try
        {
            // maxspace defaults to an empty string, which fails to parse and is ignored silently,
            // leaving MAX_SPACE at -1 and the space check off.
            MAX_SPACE = Integer.parseInt(maxSpace);
        }
        catch (NumberFormatException ex) { }
    }

    /**
     * Checks limits in a fixed order (entry count against MAX_BURN, running sessions against
     * MAX_IN_PROCESS, then image space against MAX_SPACE) and returns the first limit reached with
     * the measured value, otherwise NONE with 0.
     */
    public static MCSResult checkLimits()
    {
        checkAndReadConfigs();
        FilterCdImageNames filter = new FilterCdImageNames();
        File [] files = MEDIA_TEMP_DIR.listFiles(filter);
        int inProcess = 0;
        int usedSpaceMb = 0; // in megabytes
        int i = 0;

        if (files == null || files.length == 0)
            return new MCSResult(MCSLimit.NONE, 0);

        // This count uses every entry the filter returns, before any session.log check, so
        // finished entries and entries without a log count against MAX_BURN too.
        if (files.length >= MAX_BURN)
            return new MCSResult(MCSLimit.COUNT, files.length);

        for (i = 0; i < files.length; i++)
        {
            // Only entries that have session.log count toward running sessions and used space; one
            // without the cdimage.done marker counts as still running.
            if ((new File(files[i], "session.log")).exists())
            {
                if (!(new File(files[i], "/cdimage.done")).exists())
                    ++inProcess;

                if (MAX_SPACE != -1)
                {
                    // The ISO image is counted if present, otherwise the ZIP, never both; sizes
                    // round to the nearest decimal megabyte, e.g. 1,499,999 bytes gives 1,999,999
                    // / 1,000,000 = 1 and 1,500,000 bytes gives 2.
                    File f = new File(files[i].getAbsolutePath() + "/content/cdimage.iso");
                    if (f.exists())
                        usedSpaceMb += ((f.length() + 500000L)/1000000L);
                    else
                    {
                        f = new File(files[i].getAbsolutePath() + "/content/media.zip");
                        if (f.exists())
                            usedSpaceMb += ((f.length() + 500000L)/1000000L);
                    }
                }
            }
        }

        if (inProcess >= MAX_IN_PROCESS)
            return new MCSResult(MCSLimit.RUNNING, inProcess);

        // For example, with MAX_SPACE 700 and images of 400 MB and 350 MB the total 750 is at
        // least 700, so SPACE is returned with 750.
        if (MAX_SPACE != -1 && usedSpaceMb >= MAX_SPACE)
            return new MCSResult(MCSLimit.SPACE, usedSpaceMb);

        return new MCSResult(MCSLimit.NONE, 0);
    }

    public static Vector<DicomMediaSession> getSessions()
    {
        FilterCdImageNames filter = new FilterCdImageNames();
        File [] files = MEDIA_TEMP_DIR.listFiles(filter);

        // Returns null, not an empty vector, when the directory is missing, unreadable or has no
        // matching entries, so callers must check for null.
        if (files == null || files.length == 0)
            return null;

        Vector<DicomMediaSession> result = new Vector<DicomMediaSession>(files.length);

        for (File file: files)
        {
            String fileName = file.getName();
            // The id is the entry name minus its first MEDIA_SESSION_PREFIX.length() characters,
            // e.g. "mediasession_42" gives "42"; ids built here are not passed through
            // checkSessionDir.
            String id = fileName.substring(MEDIA_SESSION_PREFIX.length(), fileName.length());
            result.add(new DicomMediaSession(id));
        }

        return result;
    }

    /**
     * Only builds paths; nothing is read and the session directory need not exist yet.
     */
    protected DicomMediaSession(RMISubstitute.RMIContext context, String id)
    {
        m_context = context;
        m_id = id;
        m_sessionDir = new File(MEDIA_TEMP_DIR, MEDIA_SESSION_PREFIX + m_id);
        m_doneFile = new File(m_sessionDir, "cdimage.done");
        m_sessionProperties = null;
    }

    public DicomMediaSession(String id)
    {
        this(null, id);
    }

    void checkAndReadSessionProperties()
    {
        // Reads sessionparams once per instance; every property getter below goes through this.
        if (m_sessionProperties != null)
            return;

        m_sessionProperties = new IMProperties();
        m_sessionProperties.recRead(m_sessionDir.getAbsolutePath() + "/sessionparams");
    }

    public String getId()
    {
        return m_id;
    }

    public boolean doesSessionExist()
    {
        return m_sessionDir.exists();
    }

    public boolean isCompleted()
    {
        return m_doneFile.exists();
    }

    public boolean isRemote()
    {
        checkAndReadSessionProperties();
        // Only the exact string "true" marks a session as remote; a missing property means local.
        return "true".equals(m_sessionProperties.getProperty("Remote"));
    }

    public String getInitiatingServer()
    {
        // Returns null for local sessions even when a Server property is present.
        return isRemote() ? m_sessionProperties.getProperty("Server") : null;
    }

    public String getMediaID()
    {
        checkAndReadSessionProperties();
        return m_sessionProperties.getProperty("MediaID");
    }

    public String getMediaUID()
    {
        checkAndReadSessionProperties();
        return m_sessionProperties.getProperty("MediaUID");
    }

    /**
     * Reads the completion marker: trimmed text "DONE" means success with no message, text
     * starting "ERROR: " means failure with the rest after those seven characters, trimmed; a
     * missing file or any other text means failure with a null message.
     */
    public Result getResult()
    {
        String txt = Helper.readTextFile(m_doneFile.getAbsolutePath());

        if (txt != null)
        {
            if ("DONE".equals(txt.trim()))
                return new Result(true, null);

            // The prefix is tested on the untrimmed text, so leading whitespace before ERROR makes
            // this case fail to match.
            if (txt.startsWith("ERROR: "))
                return new Result(false, txt.substring(7).trim());
        }
        return new Result(false, null);
    }

    /**
     * Chooses one of five progress cases from session.log: ZIP creation, ISO creation, DICOMDIR
     * creation, hub collection, or collection plus local decompression; the expected totals come
     * from sessionparams.
     */
    public ProgressInfo calcProgress() throws IOException
    {
        long NumberOfStudies = -1;
        long NumberOfObjects = -1;
        long localStudies = 0;
        long localObjects = 0;
        int isoFileCreating = 0;
        int zipFileCreating = 0;
        int dicomdirCreating = 0;
        boolean addViewer = false;
        
        
        checkAndReadSessionProperties();

        // A missing or non-numeric count leaves that total at -1; AddViewer is read first so it
        // survives a failed parse, and StudyCount can succeed while ObjectCount stays -1.
        try
        {
            addViewer = "true".equals(m_sessionProperties.getProperty("AddViewer"));
            NumberOfStudies = Integer.parseInt(m_sessionProperties.getProperty("StudyCount"));
            NumberOfObjects = Integer.parseInt(m_sessionProperties.getProperty("ObjectCount"));
        }
        catch (Throwable t)
        {
        }

        BufferedReader logReader = new BufferedReader(new FileReader(new File(m_sessionDir, "session.log")));

        try
        {
            String line = null;
            
            // The loop stops at the first ISO or ZIP marker, so the branches below keep reading
            // from the line after that marker.
            while (null != (line = logReader.readLine()))
            {
                if (line.equals("Creating ISO file"))
                {
                    isoFileCreating = 1;
                    break;
                }

                if (line.equals("Creating ZIP file"))
                {
                    zipFileCreating = 1;
                    break;
                }

                if (line.startsWith("Decompressing study "))
                {
                    ++localStudies;
                    continue;
                }

                if (line.startsWith("Decompressing file: "))
                {
                    ++localObjects;
                    continue;
                }

                if (line.startsWith("Creating DICOMDIR"))
                {
                    dicomdirCreating = 1;
                    continue;
                }
            }

            // If zip file creating progress returns zip contents report of files received...
            if (zipFileCreating != 0)
            {
                // Expected ZIP entries are studies plus objects plus 6 with a viewer or 2 without,
                // e.g. 3 studies and 40 objects without a viewer give 45, compared against the
                // count of "  adding: " lines after the marker.
                long totalObjects = NumberOfStudies + NumberOfObjects + (addViewer ? 6 : 2);
                long zipObjects = 0;

                while (null != (line = logReader.readLine()))
                {
                    if (line.startsWith("  adding: "))
                        ++zipObjects;
                }

                return new ProgressInfo(this,
                    100.0, // Studies
                    100.0, // Objects
                    totalObjects, zipObjects);
            }

            // If iso file creating progress returns report of files sent to ISO file and a total number
            // of files...
            if (isoFileCreating != 0)
            {
                // ... So we just make rough progress bar calculations..
                // Assuming 100 percent of the studies are copied into ISO dir
                // Assuming 100 percent of the objects are copied into ISO dir
                long estimate = 0;
                long isoObjects = 0;

                while (null != (line = logReader.readLine()))
                {
                    // NumberFormat.parse reads only the leading number of the trimmed line and
                    // ignores the rest; on a parse failure the previous estimate stays.
                    if (line.contains("done, estimate finish"))
                    {
                        NumberFormat fmt = NumberFormat.getNumberInstance();
                        try
                        {
                            Number number = fmt.parse(line.trim());
                            estimate = number.longValue();
                            // Resetting to zero and then incrementing for this same line means the
                            // line count restarts at 1 from each estimate line.
                            isoObjects = 0;
                        }
                        catch (ParseException e)
                        {
                        }
                    }
                    ++isoObjects;
                }
                // A positive parsed estimate takes priority; otherwise the count of lines after
                // the ISO marker is passed, with 200.0 in place of 100.0.
                if (estimate > 0)
                {
                    return new ProgressInfo(this, 100.0, 100.0, 100.0, estimate);
                }
                return new ProgressInfo(this, 100.0, 100.0, 200.0, isoObjects);
            }
        }
        finally
        {
            // Closing in finally also covers the early returns from the ZIP and ISO branches.
            logReader.close();
        }

        // A DICOMDIR line with no ISO or ZIP marker after it yields fixed values without querying
        // any hub.
        if (dicomdirCreating != 0)
        {
            return new ProgressInfo(this, 100.0, 100.0,
                100000.0, 1.0);
        }

        // otherwise return aggregated result from MediaStudyCollector(s)
        CollectorProgress result = rmiGetProgress(null, m_id);

        // The result comes from a new instance with a null context and the same id, so hub queries
        // made from here do not carry this session's context.
        long remoteStudies = result.getNumberOfStudies();
        long remoteObjects = result.getNumberOfObjects();

        Helper.DEBUG("NumberOfStudies: " + NumberOfStudies +
                "; Study Count: " + remoteStudies + "; NumberOfObjects: " +
                NumberOfObjects + "; Object Count: " + remoteObjects);

        // Except the case of local work ("Uncompressed" mode)...
        if ("Uncompressed".equals(
            m_sessionProperties.getProperty("Compression")))
        {
            // In Uncompressed mode the totals are doubled and the decompression lines counted
            // above are added to the collected counts, e.g. StudyCount 3 becomes 6 and 3 collected
            // plus 2 decompressed gives 5; -1 doubled is -2, so the unknown-count checks below
            // still hold.
            NumberOfStudies *= 2;
            NumberOfObjects *= 2;
            remoteStudies += localStudies;
            remoteObjects += localObjects;
        }

        // Object counts are preferred, studies are used when only StudyCount is known, and fixed
        // values apply when neither is known.
        if (NumberOfObjects < 0)
        {
            if (NumberOfStudies < 0)
            {
                // The session just starting
                // Let's assume: 50 / 50 %
                return new ProgressInfo(this, 100.0, 50.0);
            }
            return new ProgressInfo(this, NumberOfStudies + 1,
                remoteStudies);
        }

        // The expected total is passed plus one, e.g. 40 objects becomes 41, so the collected
        // count alone never equals it.
        return new ProgressInfo(this, NumberOfObjects + 1,
            remoteObjects);
    }

    /**
     * Reads 1024-byte chunks until one contains a newline, decoding each chunk with the platform
     * default charset, and returns the first line without its first 16 characters; returns null
     * when the log is missing, empty or has no newline.
     */
    String getLogInfo() throws IOException
    {
        File logFile = new File(m_sessionDir, "session.log");

        if (!logFile.exists())
            return null;

        String logStart = null;
        FileInputStream in = new FileInputStream(logFile);

        try
        {
            byte [] buff = new byte[1024];
            StringBuffer sbuff = new StringBuffer();
            int len = 0;

            while (-1 != (len = in.read(buff)))
            {
                String chunk = new String(buff, 0, len);
                sbuff.append(chunk);
                if (chunk.indexOf('\n') > -1)
                    break;
            }
            logStart = sbuff.toString();
        }
        finally
        {
            in.close();
        }

        if (logStart != null)
        {
            int eol = logStart.indexOf("\n");
            if (eol != -1)
                return logStart.substring(16, eol);
        }
        return null;
    }

    public void delete(String user) throws IOException
    {
        Syslog.debugLog("DicomMediaSession[ " + m_id + " ].delete( " + user + " )");

        checkSessionDir();
        cleanup(false); // false - we'll delete it in cleanup.sh
        // The first log line is captured before the cleanup script runs for this id, so the
        // operator entry can still use it.
        String logInfo = getLogInfo();
        String [] cmd = new String [2];
        // HOME is the only entry in the environment array passed to runCommand with the script and
        // the session id.
        String [] env = new String [1];

        cmd[0] = IMEnvBase.getEnv("HOME") + "/component/cd/cleanup.sh";
        cmd[1] = m_id;
        env[0] = "HOME=" + IMEnvBase.getEnv("HOME");

        Helper.runCommand(cmd, env);
        // The operator log entry is written only when a first log line could be read.
        if (logInfo != null)
        {
            Syslog sysLog = new Syslog("cd", 0, IMEnvBase.getEnv(
                "LOG_OPER_FACILITY"));
                
            OperLogEntry lEntry = new OperLogEntry(OperLogEntry.LEVEL.OTHER,
                "endcdsession");

            lEntry.setField(OperLogEntry.FIELD.USER, user);
            lEntry.setField(OperLogEntry.FIELD.MESSAGE, logInfo);
            lEntry.log(sysLog, 6);
        }
    }

    public String getFileName()
    {
        checkAndReadSessionProperties();

        String extension = m_sessionProperties.getProperty("Extension");

        if (extension == null)
            return null;

        // For example, id "42" with Extension "iso" gives "cd42.iso"; null is returned when
        // Extension is not set.
        return "cd" + m_id + "." + extension;
    }

    public String getUser()
    {
        checkAndReadSessionProperties();
        return m_sessionProperties.getProperty("User");
    }

    public String getDateTime()
    {
        checkAndReadSessionProperties();
        String date = m_sessionProperties.getProperty("Date");
        String time = m_sessionProperties.getProperty("Time");
        return new IMTypeDA_TM().displayTextFromTypes(date, time);
    }

    public Vector<String> getStudyList()
    {
        checkAndReadSessionProperties();
        Vector<String> studies = new Vector<String>();
        String study = m_sessionProperties.getProperty("Studies");

        if (study != null)
        {
            // StringTokenizer skips empty tokens, so "a||b" yields two studies; a missing Studies
            // property yields an empty vector, never null.
            StringTokenizer tokens = new StringTokenizer(study, "|");
            while (tokens.hasMoreTokens())
                studies.add(tokens.nextToken());
        }
        return studies;
    }

    public File getBurnLogFile()
    {
        return new File(m_sessionDir, "burn.log");
    }

    public File getISOFile()
    {
        return new File(m_sessionDir, "/content/cdimage.iso");
    }

    public File getZIPFile()
    {
        return new File(m_sessionDir, "/content/media.zip");
    }


    /**
     * Merges logs from every hub listed in collectInfo, each line prefixed with its hub name and
     * framed by header and footer lines; without collectInfo it returns the local collect.log
     * text.
     */
    String getLog() throws IOException
    {
        Map<String, RemoteLogCollector> remoteLogCollectors = new HashMap<String, RemoteLogCollector>();

        Syslog.debugLog("DicomMediaSession[ " + m_id + " ].getLog()");

        if ((new File(m_sessionDir, "collectInfo")).exists())
        {
            IMProperties info = new IMProperties();
            try
            {
                info.recRead((new File(m_sessionDir, "collectInfo")).getAbsolutePath());
                String hubs = info.getProperty("hubs");
                // A missing hubs entry makes the tokenizer constructor throw, which is swallowed,
                // so the result is an empty string; collectors started before any failure are
                // still joined below.
                StringTokenizer tokens = new StringTokenizer(hubs, ";");
    
                while (tokens.hasMoreTokens())
                {
                    String hub = tokens.nextToken();
                    RemoteLogCollector lCollector;

                    Syslog.debugLog("Get log from " + hub);

                    lCollector = new RemoteLogCollector(m_context, m_id, hub);
                    remoteLogCollectors.put(hub, lCollector);
                    // All collectors are started before any is joined, so hubs are queried in
                    // parallel and the total wait is that of the slowest hub.
                    lCollector.start();
                }
            }
            catch (Throwable t)
            {
            }

            StringBuilder builder = new StringBuilder(2048);
            // Iteration follows HashMap order, not the order of the hubs list; a hub named twice
            // keeps only its last collector in the map.
            for (String hub: remoteLogCollectors.keySet())
            {
                RemoteLogCollector lCollector = remoteLogCollectors.get(hub);

                try
                {
                    builder.append(" ===== Logs at ").append(hub).append(" =====\n");
                    lCollector.join();
                    String logs = lCollector.getLog();
                    
                    if (logs == null)
                    {
                        builder.append("     no logs could be get from device\n");
                    }
                    else
                    {
                        BufferedReader reader = new BufferedReader(new StringReader(logs));
                        String line = null;

                        while (null != (line = reader.readLine()))
                            builder.append(hub).append(": ").append(line).append("\n");
                    }
                    builder.append(" ===== End logs at ").append(hub).append(" =====\n\n");
                }
                catch (InterruptedException ex)
                {
                    // An interrupted join leaves that hub's header in the output without its
                    // footer.
                    Helper.DEBUG("getRemoteLog",
                        Helper.throwable2String(ex));
                }
            }

            return builder.toString();
        }

        return Helper.readTextFile((new File(m_sessionDir, "collect.log")).getAbsolutePath());
    }

    // returns aggregated (from all hubs) information about studies and files
    // collected for this session.
    // The most important is flag 'isComplete'.
    // If there is a least one hub that didn't complete it's stuff, this
    // flag will be set to 'false', otherwise it will become 'true'.
    CollectorProgress getProgress() throws IOException
    {
        // Hubs with a done marker are read from collectInfo, the rest are queried through threads
        // started together and joined afterwards; without collectInfo only local collect.log lines
        // are counted.
        Map<String, RemoteProgressCalculator> remoteProgressCalculators = new HashMap<String, RemoteProgressCalculator>();

        Syslog.debugLog("DicomMediaStudyCollector[ " + m_id +
            " ].getProgress()");

        if ((new File(m_sessionDir, "collectInfo")).exists())
        {
            IMProperties info = new IMProperties();
            Vector <CollectorProgress> results = new Vector<CollectorProgress>();

            try
            {
                info.recRead((new File(m_sessionDir, "collectInfo")).getAbsolutePath());
                String hubs = info.getProperty("hubs");
                StringTokenizer tokens = new StringTokenizer(hubs, ";");

                while (tokens.hasMoreTokens())
                {
                    String hub = tokens.nextToken();

                    Syslog.debugLog("Get ProgressInfo for " + hub);

                    // A hub with a collectFrom_<hub>.done marker is not queried: its studies come
                    // from hub_numstudies_<hub> and its objects are the sum of study_<uid> over
                    // hub_studlist_<hub>.
                    if ((new File(m_sessionDir, "collectFrom_" + hub +
                        ".done")).exists())
                    {
                        long hubStudies = 0, hubObjects = 0;
                        String h_studlist = info.getProperty("hub_studlist_" + hub);

                        try
                        {
                            hubStudies = Long.parseLong(info.getProperty(
                                "hub_numstudies_" + hub));
                        }
                        catch (Throwable t)
                        {
                        }

                        // A failed parse stops the summing at that study but keeps the partial
                        // sum, e.g. for list "a;b;c" with study_b missing only the count for a is
                        // used.
                        try
                        {
                            StringTokenizer tks = new StringTokenizer(h_studlist, ";");
                            while (tks.hasMoreTokens())
                            {
                                String study = tks.nextToken();
                                hubObjects += Long.parseLong(info.getProperty("study_" + study));
                            }
                        }
                        catch (Throwable t)
                        {
                        }

                        Helper.DEBUG("getRemoteProgress", "collecting from device " +
                            hub + " completed: studies(" + hubStudies + "); objects(" + hubObjects + "); isComplete: true");
                        results.add(new CollectorProgress(hubStudies, hubObjects, true));
                    }
                    else
                    {
                        RemoteProgressCalculator rpc;

                        rpc = new RemoteProgressCalculator(m_context, m_id, hub);
                        remoteProgressCalculators.put(hub, rpc);
                        rpc.start();
                    }
                }
            }
            catch (Throwable t)
            {
            }

            for (String hub: remoteProgressCalculators.keySet())
            {
                RemoteProgressCalculator rpc = remoteProgressCalculators.get(hub);

                try
                {
                    rpc.join();

                    CollectorProgress progress = rpc.getResult();

                    // A null result is dropped rather than counted as incomplete, so a hub that
                    // returns nothing cannot set isComplete to false.
                    if (progress == null)
                    {
                        Helper.DEBUG("getRemoteProgress", "device " + hub +
                            " returned null");
                        continue;
                    }

                    results.add(progress);
                    Helper.DEBUG("getRemoteProgress", 
                        "device " + hub + " returned : studies(" + 
                        progress.getNumberOfStudies() + "); objects(" + 
                        progress.getNumberOfObjects() + "); isComplete: " + progress.isComplete());
                }
                catch (InterruptedException ex)
                {
                    Helper.DEBUG("getRemoteProgress",
                        Helper.throwable2String(ex));
                }
            }

            // With no results at all the merge returns zero counts with isComplete true.
            boolean isComplete = true;
            long numOfStudies = 0, numOfObjects = 0;

            for (CollectorProgress res: results)
            {
                Helper.DEBUG("getRemoteProgress", 
                    "Add: studies(" + res.getNumberOfStudies() +
                    "); objects(" + res.getNumberOfObjects() +
                    "); isComplete: " + res.isComplete());
                if (!res.isComplete())
                    isComplete = false;
                numOfStudies += res.getNumberOfStudies();
                numOfObjects += res.getNumberOfObjects();
            }

            Helper.DEBUG("getRemoteProgress", "Cummulated progress: studies(" + 
                numOfStudies + "); objects(" + numOfObjects + "); isComplete: " +
                isComplete);
            return new CollectorProgress(numOfStudies, numOfObjects, isComplete);
        }

        // Local counting always reports isComplete false; a missing collect.log makes FileReader
        // throw FileNotFoundException out of this method.
        long studies = 0, objects = 0;
        BufferedReader reader = new BufferedReader(
            new FileReader(new File(m_sessionDir, "collect.log")));

        try
        {
            String line = null;

            Helper.DEBUG("getProgress", "Calculate local progress");
            while (null != (line = reader.readLine()))
            {
                if (line.startsWith("Start preparing study:"))
                {
                    ++studies;
                    continue;
                }

                if (line.startsWith("Preparing File:"))
                {
                    ++objects;
                    continue;
                }
            }
        }
        finally
        {
            reader.close();
        }

        Helper.DEBUG("getProgress", "Local progress: studies(" +
            studies + "); Objects(" + objects + "); isComplete(false)");
        return new CollectorProgress(studies, objects, false);
    }

    /**
     * Starts one remover thread per hub in collectInfo, joins them all, and deletes the session
     * directory only when stopImmediately is true; any failure reading collectInfo or its hubs
     * entry is swallowed and leaves no removers.
     */
    void cleanup(boolean stopImmediately) throws IOException
    {
        Map<String, RemoteSessionRemover> remoteRemovers = new HashMap<String, RemoteSessionRemover>();

        Syslog.debugLog("DicomMediaStudyCollector[ " + m_id +
            " ].cleanup( " + stopImmediately + " )");

        // Start RemoteSessionRemovers to delete session data from
        // collecting hubs and then wait for their termination.
        try
        {
            IMProperties info = new IMProperties();

            info.recRead((new File(m_sessionDir, "collectInfo")).getAbsolutePath());
            String hubs = info.getProperty("hubs");
            StringTokenizer tokens = new StringTokenizer(hubs, ";");
    
            while (tokens.hasMoreTokens())
            {
                String hub = tokens.nextToken();
                RemoteSessionRemover remover;

                Syslog.debugLog("Start RemoteSessionRemover for " + hub);

                remover = new RemoteSessionRemover(m_context, m_id, hub);
                remoteRemovers.put(hub, remover);
                remover.start();
            }
        }
        catch (Throwable t)
        {
        }

        for (String hub: remoteRemovers.keySet())
        {
            RemoteSessionRemover remover = remoteRemovers.get(hub);

            try
            {
                remover.join();
            }
            catch (InterruptedException ex)
            {
                Helper.DEBUG("collectRemoteStudies",
                    Helper.throwable2String(ex));
            }
        }
        // Deletion happens only after every remover has been joined, so hub-side removal finishes
        // before local files go.
        if (stopImmediately)
        {
            Syslog.debugLog("delete " + m_sessionDir.getAbsolutePath() +
                " recursively");
            Helper.removeDirectoryRecursively(
                m_sessionDir.getAbsolutePath());
        }
    }
}

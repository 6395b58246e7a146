/*
 * Streams image file chunks to client connectors on a background thread, and sizes each packet
 * from measured bandwidth. A study table is set up first. Each newTable call then builds an image
 * table in the spare slot of a two-slot array, swaps it in and starts the thread. The thread sends
 * one chunk of B bytes every D ms through nextChunk, rotating over connectors. Ping and
 * PingReturned form the bandwidth loop: a first burst of pongs fixes latency, D and a base rate,
 * and later pongs update a running average that raises or lowers the rate and so B. Benchmark ids
 * make the thread send only pings.
 */
package mellevex.dcprocessing;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.Syslog;

import java.io.File;
import java.util.Random;

public class ImageStreamer implements Runnable {
	private static final String LOGFILENAME = IMEnvBase.getEnv("LOG") + "/streamer.log";	
	private static Logger logger = new Logger(LOGFILENAME);  
  
	/**
	 * information about the last user that requested an OnD
	 */
	Object ONDEMAND_RUNNER_LOCK = new Object();
	/**
	 * Written under ONDEMAND_RUNNER_LOCK by SetOnDemandRunnerID; -1 until one is set.
	 */
	int m_nOnDemandRunnerID = (-1);
	String m_strOnDemandBeingRetrieved = null;
  
	/**
	 * Test-and-set under the lock: returns false when uid equals the one already recorded;
	 * otherwise it records uid as the new target and returns true. A second request for the same
	 * uid is therefore refused until setCurrentRetrieveTarget changes the target. A null uid is
	 * recorded and always passes.
	 */
	boolean isNotCurrentlyBeingRetrieved(String uid) {
		synchronized (ONDEMAND_RUNNER_LOCK) {
			if (  m_strOnDemandBeingRetrieved != null && uid != null && uid.equals(m_strOnDemandBeingRetrieved) )
                return false;
		
			m_strOnDemandBeingRetrieved = uid;
			return true;
		}
	} // end isNotCurrentlyBeingRetrieved
  
	void setCurrentRetrieveTarget(String uid) {
		synchronized (ONDEMAND_RUNNER_LOCK) {
			m_strOnDemandBeingRetrieved = uid;
		}
	}
  
	void SetOnDemandRunnerID(int _id) {
		synchronized (ONDEMAND_RUNNER_LOCK) {
			m_nOnDemandRunnerID = _id;
		}
	} // end SetOnDemandRunnerID
  
	StudyStreamTable studyTable = null;
	static int maxConnectors = 8;
	ImageStreamConnector connectors[] = new ImageStreamConnector[maxConnectors];
	int numConnectors = 0;
	ImageStreamConnector controllerConnector = null;

	// the "pointer to current structure" is kept in an indexed
	// array where the index itself acts as the "pointer".
	ImgStreamTable tables[] = new ImgStreamTable[2];
	/**
	 * Which of the two slots in tables holds the live table; the other slot holds the previous one
	 * until swapTables cleans it up.
	 */
	int currentTableIdx = 0;
  
	static final int maxbuffer = 1048576;
	/**
	 * Reused for every chunk read by the stream thread, so B must not exceed maxbuffer;
	 * SetBW_KBpms clamps it to that.
	 */
	byte[] buffer = new byte[maxbuffer];
  
	Thread runner = null;
	volatile boolean done = false;  // a MUST to watch
	/**
	 * Set before the thread starts and cleared when its loop ends; startStream reads it to decide
	 * whether a new thread is needed.
	 */
	volatile boolean running = false;
	String streamerId = "EMPTY";
  
	/**
	 * Enables the benchmark safety net; BENCHMARK leaves it on and BENCHMARK2 turns it off.
	 */
	boolean BSENDSAFETY = true;
	boolean ISDEBUGGING = Syslog.debugLogEnabled();
  
	ImgStreamTableRow currentRow() {
		return currentTable().currentRow();
	}
  
	ImgStreamTable currentTable() {
		return tables[ currentTableIdx ];
	}
  
	ImgStreamTable otherTable() {
		// weird but correct
		return tables[ ( currentTableIdx + 1 )%2 ];
	}
  
	void setOtherTable( ImgStreamTable table ) {
		// weird but correct
		tables[ ( currentTableIdx + 1 )%2 ] = table;
	}
  
	/**
	 * Flipping the index makes the table just placed in the spare slot current, and the previously
	 * current table, now in the spare slot, is cleaned up. Example: at index 0 with the new table
	 * in slot 1, the index becomes 1 and slot 0 is cleaned.
	 */
	void swapTables() {
		currentTableIdx = ( currentTableIdx + 1 )%2;
		if ( 
                otherTable() != null ) 
            otherTable().cleanUp();
		if ( 
                currentTable() != null )
            currentTable().clearCopiedFlag();
	}
  
	public boolean isValid() {
		return studyTable.isValid();
	}
  
	public String id() {
		return streamerId;
	}
  
	public ImageStreamer(
                ImageStreamConnector _controllerConnector
                ,String streamer_id ) 
    {
		streamerId = streamer_id;
		controllerConnector = _controllerConnector;
	}
  
	/**
	 * Benchmark ids skip the study table and start the thread in ping-only mode, returning true at
	 * once; any other id builds a StudyStreamTable and reports whether it is valid.
	 */
	public boolean initStudyTable( String studyId ) 
    {
		if ( studyId.equals("BENCHMARK") ) 
        {
			BSENDSAFETY = true;
			bBenchmarkMode = true;
			done = false;
			startStream();
			return true;
		}
		
        if ( studyId.equals("BENCHMARK2") ) 
        {
			BSENDSAFETY = false;
			bBenchmarkMode = true;
			done = false;
			startStream();
			return true;
		}
		
        bBenchmarkMode = false;
		studyTable = new StudyStreamTable( this, studyId );
		return studyTable.isValid();
	}
  
	/**
	 * Builds the new table from the current one and the study table before touching the slots, so
	 * a constructor failure returns false and leaves the live table and thread as they were. On
	 * success the new table is swapped in, done is cleared, and the thread starts if it is not
	 * already running.
	 */
	public synchronized boolean newTable( String tableId ) 
    {
		long st = System.nanoTime();
        ImgStreamTable tmpTbl;
        
        try
        {
		    tmpTbl = new ImgStreamTable( this, tableId ,currentTable() ,studyTable );
        }
        catch( Exception e )
        {
            // failed to init the table
            return false;
        }
        tmpTbl.creationTime = st;
		
        synchronized( this ) 
        {
            setOtherTable( tmpTbl );  // once built replace old table
            swapTables();
            done = false;
            startStream();
        }
		return true;
	}
  
	public boolean isDone() {
		return done;
	}
	public void setDone() {
		done = true;
	}
  
	public boolean isRunning() {
		return running;
	}

	/**
	 * The stream thread calls this once per interval with packet size B. It reads up to B bytes of
	 * the current row, sends an R header and then the raw bytes, and moves to the next valid row
	 * when the row is finished. An invalid table, or running out of rows, sets done, which ends
	 * the run loop.
	 */
	synchronized int nextChunk(int B, byte[] buf, ImageStreamConnector connector) 
    {
        if ( !currentTable().isValid() ) 
        {
            done = true;
            return 0;
        }
    
		int bytesread = currentRow().getChunk( B, buf );
        
        // When getChunk returns -10, the client gets a W wait message for this row and the read is
        // tried once more in the same call.
        if( bytesread==-10 )
        {
            String tid = Long.toString( currentTable().tableId ) ;
            String fid = Long.toString( currentRow().id ) ;
            
            /**
             ** Send wait message for file that will soon be streamed.
             **/
            connector.send("W"+tid+";"+fid+";"+"1");
            bytesread = currentRow().getChunk( B, buf );
        }
    
		if ( bytesread > 0 ) 
        {
			String tid = Long.toString( currentTable().tableId ) ;
			String fid = Long.toString( currentRow().id ) ;
			String flen = Long.toString( currentRow().flength ) ;
			// from is the offset just past the bytes read, so the chunk starts at from minus
			// bytesread; for example, from 12288 after 4096 bytes gives a start of 8192.
			String startB = Long.toString( 
                        ( currentRow().from - bytesread )
                        ) ;
			String nBytes = Integer.toString( bytesread ) ;
        
            if (  currentRow().firstchunk ) 
                logger.log( "[" + connector.getIP() + "] START " + currentRow().fileName  );
            
            long cur_time = System.nanoTime();
            // The fields are table id, file id, file length, start offset, chunk length, send time
            // in nanoseconds and the current averaged bandwidth, separated by semicolons.
            String header = "R"+tid+";"+fid+";"+flen+";"+startB+";"+nBytes+";"
                            + Long.toString(cur_time) + ";" 
                            +bwAcc;
           
			connector.send( header );
            
			if ( ISDEBUGGING 
                        && bVerboseStreamDebug )
                Helper.DEBUG("IMAGESTREAM pushing [" + connector.getIP() + "] "+flen+";"+startB+";"+nBytes+";"
			        +currentRow().fileName
				);
        
			connector.send( buf, 0,  bytesread ) ;
		}
   
		// A negative count is sent back as an EI message and the row is dropped; if discarding
		// leaves nothing to stream, done ends the loop. The error code is returned without
		// advancing rows.
		if ( bytesread < 0 )  // errors
        {
			connector.send("EI"  
                + currentTable().tableId +";"+ currentRow().id 
                +";"+ bytesread +";"+ currentRow().fileName 
            );
			Helper.ERRORLOG("IMGSTREAM error streaming file " + bytesread + " for file " + currentRow().id);
            
            if ( !currentTable().discardCurrentRow() ) 
                done = true;
                
			return bytesread;
		}
	
		if ( currentRow().isDone() )	
            nextRow();
	
		return bytesread;
	}
  
	private void nextRow() 
    {
		if( !currentTable().nextValidRow() )
            done = true;
	}
  
	/**
	 * running is set before start, so a second call while the thread lives does nothing; once the
	 * loop has ended and cleared running, a new thread is created.
	 */
	public synchronized void startStream() 
    {
		if (
                runner == null
                || !running 
            )
        {
			runner = new Thread( this ,"imgstream" );
			running = true;
			runner.start(); 
		}
	}
  
	ImageStreamConnector currentConnector() {
		return connectors[ currentConnectorIdx ] ;
	}
  
	/**
	 * Needs at least one connector, since modulo by zero throws ArithmeticException.
	 */
	public void nextConnector() {
		currentConnectorIdx = ( currentConnectorIdx + 1 ) % numConnectors ;
	}
  
	int currentConnectorIdx = 0;
  
	public synchronized int addConnector( ImageStreamConnector conn ) {
		if ( numConnectors == maxConnectors ) return -1;
		connectors[0] = conn ;
		numConnectors = 1;
		return (numConnectors - 1);
	}
  
	//----------------------------------------------------
	// Parameters
	private static final String CFG_FILE = IMEnvBase.getEnv("CONF") + "/stream.cfg";
	private static final String BW_INCREMENT_NAME = "bwIncrement";
	private static final String BW_AGRESSIVE_INCREMENT_NAME = "bwAgIncrement";
	private static final String BW_THRESHOLDINCREMENT_NAME = "bwThresholdIncrement";
	private static final String BW_THRESHOLDDECREMENT_NAME = "bwThresholdDecrement";
	private static final String BW_AVGWEIGHT_NAME = "bwAvgWeight";
	private static final String STREAM_THREADED_JIT = "threadedJIT";
    private static final String STREAM_JIT_WAIT = "waitForJITImage";
	private static final String VERBOSE_STREAM_DEBUG = "verboseDebug";
  
	private float bwIncrement = 1.002F;
	private float bwThresholdIncrement = 0.90F;
	private float bwThresholdDecrement = 0.80F;
	private float bwAvgWeight = 0.98F;
	private float bwAgIncrement = .01F;

	/**
	 * The midpoint of the two thresholds, 0.85 with the defaults. bwAcc is reset to this fraction
	 * of the base rate whenever the rate is set, which places it inside the band where
	 * PingReturned neither raises nor lowers the rate.
	 */
	private float	bwDeadZoneCenter = (bwThresholdIncrement + bwThresholdDecrement) /2.0F;

    boolean bThreadedJIT = false;
    int nWaitForJITImage_ms = 10000;
    
	boolean bVerboseStreamDebug = false;

	/**
	 * Reads stream.cfg only if it exists, and each key overrides its field only when present. The
	 * dead-zone centre is recomputed after the thresholds. A value that is not a number makes
	 * parseFloat or parseInt throw out of this method.
	 */
	void InitParameters() 
    {
		File cfgFile;
		IMProperties p;
		
        cfgFile = new File(CFG_FILE);
		if ( cfgFile.exists() ) 
        {
			// use IMProperties to load CFG_FILE
			String sTemp;
			p = new IMProperties(  );
			p.recRead( CFG_FILE );
		
            // load all parameters values from CFG_FILE
			sTemp = p.getProperty( BW_INCREMENT_NAME );
			bwIncrement = (sTemp != null ? Float.parseFloat( sTemp ) : bwIncrement);

			sTemp = p.getProperty( BW_AGRESSIVE_INCREMENT_NAME );
			bwAgIncrement = (sTemp != null ? Float.parseFloat( sTemp ) : bwAgIncrement);

			sTemp = p.getProperty( BW_THRESHOLDINCREMENT_NAME );
			bwThresholdIncrement = (sTemp != null ? Float.parseFloat( sTemp ) : bwThresholdIncrement);

			sTemp = p.getProperty( BW_THRESHOLDDECREMENT_NAME );
			bwThresholdDecrement = (sTemp != null ? Float.parseFloat( sTemp ) : bwThresholdDecrement);
		
			sTemp = p.getProperty( BW_AVGWEIGHT_NAME );
			bwAvgWeight = (sTemp != null ? Float.parseFloat( sTemp ) : bwAvgWeight);
		
			bwDeadZoneCenter = (bwThresholdIncrement + bwThresholdDecrement) /2.0F;
		
			sTemp = p.getProperty( STREAM_THREADED_JIT );
			bThreadedJIT = (sTemp != null ? "true".equals( sTemp ) : bThreadedJIT);
      
			sTemp = p.getProperty( STREAM_JIT_WAIT );
			nWaitForJITImage_ms = (sTemp != null ? Integer.parseInt( sTemp ) : nWaitForJITImage_ms);
      
			sTemp = p.getProperty( VERBOSE_STREAM_DEBUG );
			bVerboseStreamDebug = ( sTemp != null ? "true".equals( sTemp ) : bVerboseStreamDebug);
		}
	}

	/**
   	* Will set any parameter change from sParam
   	* @param sPar description of parameter list in the form of Name=Value;Name=Value...
   	* @return description of reset parameters list in the form shown above
   	*/
	public String SetParameters( String sPar ) 
    {
		// Each entry is matched by name prefix, and its value is taken after the name and one
		// separator character; for example, bwAvgWeight=0.9 sets 0.9. Entries with other names are
		// passed over, and malformed values are swallowed so the remaining entries still apply.
		String[] paramList = sPar.split( ";" );
		
        for ( int i = 0 ; i < paramList.length ; i++ ) 
        {
			try {
				if ( paramList[i].startsWith( BW_INCREMENT_NAME ) ) 
                    bwIncrement= Float.valueOf( 
                        paramList[i].substring( BW_INCREMENT_NAME.length() +1 )
                    ).floatValue();
				else if ( paramList[i].startsWith( BW_AGRESSIVE_INCREMENT_NAME ) ) 
                    bwAgIncrement= Float.valueOf( 
                        paramList[i].substring( BW_AGRESSIVE_INCREMENT_NAME.length() +1 )
                    ).floatValue();
				else if ( paramList[i].startsWith( BW_THRESHOLDINCREMENT_NAME ) ) 
                    bwThresholdIncrement= Float.valueOf( 
                        paramList[i].substring( BW_THRESHOLDINCREMENT_NAME.length() +1 )
                    ).floatValue();
				else if ( paramList[i].startsWith( BW_THRESHOLDDECREMENT_NAME ) ) 
                    bwThresholdDecrement= Float.valueOf( 
                        paramList[i].substring( BW_THRESHOLDDECREMENT_NAME.length() +1 )
                    ).floatValue();
				else if ( paramList[i].startsWith( BW_AVGWEIGHT_NAME ) ) 
                    bwAvgWeight= Float.valueOf( 
                        paramList[i].substring( BW_AVGWEIGHT_NAME.length() +1 )
                    ).floatValue();
                
				bwDeadZoneCenter = (bwThresholdIncrement + bwThresholdDecrement) /2.0F;
			}
			catch ( Throwable e ) { /* non fatal */  }
		}
		StringBuffer sRet = new StringBuffer();
		sRet.append( BW_INCREMENT_NAME ).append("=").append( Float.toString( bwIncrement ) ).append(";");
		sRet.append( BW_AGRESSIVE_INCREMENT_NAME ).append("=").append( Float.toString( bwAgIncrement ) ).append(";");
		sRet.append( BW_THRESHOLDINCREMENT_NAME ).append("=").append( Float.toString( bwThresholdIncrement ) ).append(";");
		sRet.append( BW_THRESHOLDDECREMENT_NAME ).append("=").append( Float.toString( bwThresholdDecrement ) ).append(";");
		sRet.append( BW_AVGWEIGHT_NAME ).append("=").append( Float.toString( bwAvgWeight ) );
		return sRet.toString();
	}
  
	//----------------------------------------------------
	// Metrics proposal
  
	float metricPing_us = 0;
	float metricBW_KBpms = 0;  // KBytes/ms = MB/s (decimal MB,i.e. 1,000,000)
  
	float bwAcc = 0;
  
	float ping0Time = 0;
	float ping1Time = 0;
  
	final int metric_pongs = 16;
	int needPongs = 0;
	boolean metrics = true;
  
	/**
	 * Starts the latency and bandwidth probe: it reloads the config and sends the first of 16
	 * pings over the controller connector, and PingReturned sends the rest one per pong.
	 */
	public void startMetric() {
		ping0Time = 0;
		ping1Time = 0;
		metrics = true;
		needPongs = metric_pongs;
		InitParameters();
		this.Ping( needPongs, 1024 ); // 1K
	} // end startMetric
  
	/**
	 * Seeds the base rate at 80 percent of a known bandwidth instead of probing; for example, 10
	 * KB/ms becomes 8, with bwAcc at 0.85 × 8 = 6.8 under the default thresholds.
	 */
	public void initMetric( float _metric_BW_KBpms ) {
		InitParameters();
		metricBW_KBpms = 0.8F * _metric_BW_KBpms;
		bwAcc = bwDeadZoneCenter * metricBW_KBpms;
		SetBW_KBpms( metricBW_KBpms );
	}

	public static byte[] rndBuff = new byte[ maxbuffer ];

	static {
		// a random buffer of a somewhat arbitrary size (1MB)
		new Random().nextBytes( rndBuff );
	}
  
	//----------------------------------------------------
	// Control variables
	public volatile int B = 4 * 1024;  // in BYTES; B>0 && B<=maxbuffer
	public volatile int D = 20;  // in MILLIS; D>0
	//----------------------------------------------------
  
	public synchronized void SetD( int d_ms ) {	D = d_ms; }
	public synchronized int GetD_ms() { return D; }
	/**
	 * The packet size is what one interval carries, D ms × rate KB/ms × 1000 bytes. Example: D=20
	 * and 0.5 KB/ms give 10000 bytes; floor(9999/128)=78, so B=79×128=10112.
	 */
	public synchronized void SetBW_KBpms( float bw_KBpms ) 
    {
		double d_bytes = GetD_ms() * bw_KBpms * 1000.0;

        // B is the smallest multiple of 128 >= the clamped d_bytes
        if (d_bytes < 128) d_bytes = 128;
        if (d_bytes > maxbuffer) d_bytes = maxbuffer;
		int aux = (int)Math.floor((d_bytes-1)/128);
		B = ((aux+1)*128);
	}
	public synchronized int GetPacketSizeB() { return B; }
  
	public void Ping( long pongs, int pSize_B ) {
		Ping( controllerConnector, pongs, pSize_B );
	}
  
	/**
	 * Sends pSize_B bytes of random filler, which must not exceed maxbuffer, followed by an A
	 * header holding the remaining pong count, the size and the send time in nanoseconds.
	 */
	public void Ping( 
                ImageStreamConnector connector
                ,long pongs
                ,int pSize_B ) 
    {
        
		long sTime = System.nanoTime();
        
		if ( pSize_B > 0 )  // size zero is ignored
            connector.send( rndBuff, 0, pSize_B ) ;
	
		String header = "A"+pongs+";"+pSize_B+";"+Long.toString( sTime );
		
        connector.send( header ) ;
	}
  
	RollingMaxMeter maxBW_KBpms = new RollingMaxMeter(
				this
				,5000000000L  // 5 second rolling max
				,10  // resolution per second
			);
  
	volatile long lastReportMsg = 0L;
	volatile long lastPong = 0L;
	volatile long lastDelta = 0L;
  
	boolean bBenchmarkMode = false;
  
	/**
	 * The pong payload is read as count;size;send nanos, the same fields as the A header, and the
	 * round trip is converted to microseconds. A count of -1 returns early, after lastPong has
	 * been updated.
	 */
	public void PingReturned( String message ) 
    {
		long pongTime = System.nanoTime();
        lastPong = pongTime;
		String[] payload = message.split(";");
		long pongs = Long.valueOf(payload[0]).longValue();
		if ( pongs == -1 ) return;  // a failed ping
		int B = Integer.valueOf(payload[1]).intValue();
		long delta = (pongTime - Long.valueOf(payload[2]).longValue())/1000;
        lastDelta = delta;
	
		// Burst trace from needPongs 16: pongs at 16..9 add delta/8 to ping0Time and ask for
		// another 1 KB ping. Pongs at 8..1 add delta/8 to ping1Time and ask for 64 KB pings. The
		// pong arriving at 0 falls through to compute the metrics.
		if ( needPongs > ( metric_pongs/2 ) ) 
        {
			ping0Time += delta/(metric_pongs/2);
			needPongs--;
			if ( needPongs >= metric_pongs/2 ) 
                this.Ping( needPongs, 1024 ); // 1K
			return;
		}
	
		if ( needPongs > 0 ) 
        {
			ping1Time += delta/(metric_pongs/2);
			needPongs--;
			if ( needPongs >= 0 ) 
                this.Ping( needPongs, 64*1024 ); // 64K
			return;
		}
	
		if ( metrics ) 
        {
			metrics = false;  // done measuring now
			// About 63 KB more per 64 KB ping, divided by the extra time in ms, gives KB/ms; a
			// difference under 1000 µs uses 64. Example: ping0 2000 µs and ping1 9000 µs give 63/7
			// = 9 KB/ms and a latency of 2000 − 1000/9 ≈ 1889 µs. D is that latency over 5000 but
			// at least 5 ms, here 5.
			if ( ping0Time + 1000.0 > ping1Time ) 
                metricBW_KBpms = 64.0F;  // to avoid divide by <=0
			else 
				metricBW_KBpms = 63.0F /((  ping1Time - ping0Time )/1000);
			metricPing_us = ping0Time - (1000.0F*(1.0F/metricBW_KBpms));
			bwAcc = bwDeadZoneCenter * metricBW_KBpms;
			int lD_ms = Math.max( 5 , (int)metricPing_us/5000  );
			SetD( lD_ms );
			SetBW_KBpms( metricBW_KBpms );
			// report metrics and return
			controllerConnector.send(
                    "M" + ping0Time +";"
                    + ping1Time +";"+ metricPing_us +";"+ lD_ms +";"+ metricBW_KBpms );
		
			return;
		}
	
		// assume a constant ping
		float delay = delta - metricPing_us;  // packet delay in us
	
		float bwMeas;
		if ( delay < 10 )  // pesky negative delays
            bwMeas = 1.5F * B/(metricPing_us);
		else bwMeas = B/(delay);
		// An exponential average of measured rates in bytes per µs, which equals KB/ms; with
		// weight 0.98, each pong moves bwAcc 2 percent toward the new measurement.
		bwAcc = bwAvgWeight * bwAcc + (1-bwAvgWeight)*bwMeas;
	
		maxBW_KBpms.addVal( pongTime, bwMeas );
        
        logme = id()
				+";"+ delta
				+";"+ B
				+";"+ bwMeas
                +";"+ bwAcc 
                +";"+ metricBW_KBpms
                +";"+ maxBW_KBpms.getMax()
                +";";
	
		// A packet that arrived within one interval always raises the rate. Slower packets lower
		// the rate to bwAcc/centre when the average is below the decrement threshold, raise it at
		// or above the increment threshold, and leave it unchanged in between.
		if ( delay < (GetD_ms()*1000) ) 
        { // mas chico que el intervalo, aumentar B
            logme += "B";
			IncreaseBW();
            logme += bwAcc +";"+ metricBW_KBpms+"\n";
			if ( bBenchmarkMode ) Helper.INFOLOG("IMAGESTREMER PONG;" + logme );
			return;
		}

		// now we know that the calculated delay is greater than
		// the set D parameter
	
		if ( bwAcc < bwThresholdDecrement*metricBW_KBpms ) 
        {
            logme += "D;";
			ConsolidateBandwidth();
            logme += bwAcc +";"+ metricBW_KBpms+"\n";
		} 
        else if ( bwAcc >= bwThresholdIncrement*metricBW_KBpms ) 
        {
            logme += "I";
			IncreaseBW();
            logme += bwAcc +";"+ metricBW_KBpms+"\n";
		}
		if ( bBenchmarkMode ) Helper.INFOLOG("IMAGESTREMER PONG;" + logme );
	}
  
	public void ScaleBandwidth( float scale ) {
		bwAcc *= scale;
		metricBW_KBpms *= scale;
		SetBW_KBpms( metricBW_KBpms );
	} // end ScaleBandwidth
  
	/**
	 * Makes the average the new centre of the band; for example, bwAcc 6 with centre 0.85 gives a
	 * base rate of about 7.06 KB/ms.
	 */
	public void ConsolidateBandwidth() {
		metricBW_KBpms = bwAcc/bwDeadZoneCenter;
		SetBW_KBpms( metricBW_KBpms );
	} // end ConsolidateBandwidth
  
    String logme = null;
	/**
	 * Adds the larger of a 0.2 percent step and 1 percent of the gap to the recent maximum,
	 * appending C or A to logme for whichever won. Example: rate 10 and max 20 give a step of 0.02
	 * and a gap share of 0.1, so the rate becomes 10.1.
	 */
	public void IncreaseBW() 
    {
		float step = metricBW_KBpms * ( bwIncrement - 1 );
		float agres = ( maxBW_KBpms.getMax() - metricBW_KBpms ) * bwAgIncrement;
		
        if ( step > agres) 
            logme += "C;";
		else 
            logme += "A;";
        
		metricBW_KBpms = metricBW_KBpms + Math.max( step, agres );
	
		bwAcc = bwDeadZoneCenter * metricBW_KBpms;
		SetBW_KBpms( metricBW_KBpms );
	}
  
	public String GetStatistics(  ) {
		return	"bwAcc="+Float.toString( bwAcc )
				+";bwMax="+Float.toString( maxBW_KBpms.getMax() );
	}
  
	//----------------------------------------------------
	//
	// Thread for actual streaming
	//----------------------------------------------------
  
	public void run() {
		if ( bBenchmarkMode ) {
			//
			// BENCHMARK MODE
			//
			runBenchmarkMode();
			return;
		}
		//
		// STREAMING MODE
		//
		while( !isDone() ) {
			// send one packet of the current size, then sleep
			// for the current interval
		
			int intervalMS = GetD_ms();
		
			nextChunk( GetPacketSizeB(), buffer, currentConnector() );
		
			nextConnector();
		
			try {
				Thread.sleep( intervalMS );
			} 
            catch( InterruptedException e ) { }
		}
		// running is cleared before the final D message so that startStream can launch a new
		// thread.
		running = false;
        currentConnector().send( "D"   + currentTable().tableId );
	}
  
	void runBenchmarkMode() {
		// send pings of the current packet size every interval,
		// holding back while the pongs fall too far behind
	
		currentConnector().send("START BENCHMARK");
	
		int nextID = 0;
		long lastPingTime = -1;
		float avgPingTime = GetD_ms()*1000;
		boolean safetyNet = false;
	
		while( !isDone() ) {
			int intervalMS = GetD_ms();
			int packetSize = GetPacketSizeB();
			// ONLY FOR BENCHMARK ----->>>>>
			long cur_time = System.nanoTime(); 
			long safetyTime = lastPong;
			
			if ( lastPingTime > 0 ) 
                avgPingTime = 0.98F*avgPingTime + 0.02F*( (cur_time-lastPingTime)/1000 );
			lastPingTime = cur_time;
			// keep the safetyTime taking over from the incremental avgPingTime
			if ( safetyNet ) 
            {
				// The net lifts once a pong has arrived within twice the average gap between
				// passes. When BSENDSAFETY is set, it engages when no pong has arrived for longer
				// than that.
				if ( ((cur_time - lastPong)/1000) < (2*avgPingTime) ) 
                    safetyNet = false;
			} 
            else if ( BSENDSAFETY && ((cur_time - lastPong)/1000) > (2*avgPingTime)  ) 
            {
				safetyNet = true;
			}
			// <<<<<<ONLY FOR BENCHMARK -----
			if ( !safetyNet ) 
            {
				Ping( currentConnector(), nextID, packetSize );
				nextConnector();
			} 
            else 
            {
				// While held back, a -1 ping still goes to the controller; its pong refreshes
				// lastPong so the net can lift.
				Ping( -1, 1 );
				controllerConnector.send("--- OVERFLOW DETECTED ---");
			}
			nextID++;
			if ( nextID > 100000000 ) nextID = 0;
		
			if ( intervalMS > 0 ) 
            {
				try {
					Thread.sleep( intervalMS );
				} 
                catch ( Throwable t ) { }
			}
		
			//-----------------------------------------------------
			//--- ONLY FOR BENCHMARK ----->>>>>
			if ( bBenchmarkMode && cur_time - lastReportMsg >= 900000000L ) {
				// Sent at most every 0.9 s; rates in KB/ms are multiplied by 125 for display.
				controllerConnector.send(
						"SAFETY LAST PONG: "+((cur_time - safetyTime)/1000)
						+"  LT: "+avgPingTime
						+"\nLAST ping [ms]: "+(lastDelta/1000)
						+"  packet size [B]: " + GetPacketSizeB()
						+"  BW [Kb/s]: "+metricBW_KBpms*125.0F
						+"\nAVG BW [Kb/s]: "+bwAcc*125.0F
						+"  MAX BW [KB/s]: "+maxBW_KBpms.getMax()*125.0F
					);
				lastReportMsg = cur_time;
			}
			// <<<<<--- ONLY FOR BENCHMARK ------
		} 
        
		running = false;
		currentConnector().send("END BENCHMARK");
	}
  
	public void sendHerpa( String s, int l ) {
	}
  
}

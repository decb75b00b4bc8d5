/*
 * Coordinates patch analysis, patch database build, sequencing, download and install for one
 * target host. Each public task method returns at once and starts an inner thread. That thread
 * drives a PatchProStateMachine built with this model and registers itself on the analyzer,
 * database builder, sequencer, downloader and installer. It folds their percentages into one
 * weighted patchproProgress and ends with a done event, preceded by a failed event on error. The
 * target host comes either from analysis in runTargetInfo or from the caller through setHost or
 * downloadPatches, and hostIsExternal records which. Stage done flags and progress values are
 * plain fields written and read across these threads.
 */
package com.sun.patchpro.model;

import com.sun.patchpro.analysis.DetectorFailedException;
import com.sun.patchpro.analysis.HostAnalyzer;
import com.sun.patchpro.analysis.InteractiveAnalyzer;
import com.sun.patchpro.analysis.NoMoreDetectorsException;
import com.sun.patchpro.database.DBBuilderFailedException;
import com.sun.patchpro.database.GroupPatchDBBuilder;
import com.sun.patchpro.database.PatchDB;
import com.sun.patchpro.database.PatchDBBuilder;
import com.sun.patchpro.host.Host;
import com.sun.patchpro.host.ReadOnlyHost;
import com.sun.patchpro.host.SessionData;
import com.sun.patchpro.interpreter.HostSpecificInterpreter;
import com.sun.patchpro.interpreter.ParseError;
import com.sun.patchpro.log.ApplicationLog;
import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.mail.MailerImpl;
import com.sun.patchpro.patch.GroupPatchSequencer;
import com.sun.patchpro.patch.MalformedPatchException;
import com.sun.patchpro.patch.NoSuchPatchException;
import com.sun.patchpro.patch.Patch;
import com.sun.patchpro.patch.PatchAccumulator;
import com.sun.patchpro.patch.PatchID;
import com.sun.patchpro.patch.PatchImpl;
import com.sun.patchpro.patch.PatchList;
import com.sun.patchpro.patch.PatchListImpl;
import com.sun.patchpro.server.GroupPatchDownloader;
import com.sun.patchpro.server.ServerProxyAuthenticator;
import com.sun.patchpro.util.GroupPatchBundleInstaller;
import com.sun.patchpro.util.InteractionSet;
import com.sun.patchpro.util.LocalizedMessages;
import com.sun.patchpro.util.MalformedStateException;
import com.sun.patchpro.util.NoResultException;
import com.sun.patchpro.util.NoSuchStateException;
import com.sun.patchpro.util.Percentage;
import com.sun.patchpro.util.ProxyServer;

import java.io.File;
import java.net.Authenticator;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This model is used to contain the business logic of patchpro.  The
 * model is driven by a state machine.
 */
public class PatchProModel implements PatchPro, SequencerListener, 
                                RealizationDetectorListener, Messagable {
  /**
   * Built only in the constructor's success branch and handed this model; each inner thread runs
   * its work through start with a pair of numbers, and several getters read results back by
   * number.
   */
  protected PatchProStateMachine stateMachine;
  protected PatchProLog log;
  protected PatchListImpl patchList ;                     // Scratch paper PatchList
  protected GroupPatchBundleInstaller patchInstaller;
  private LocalizedMessages msgcat ;   // localized messages catalog
  
  protected InteractiveAnalyzer interactiveAnalyzer = null;
  /**
   * Accumulates critical failure texts through criticalFailure, separated by newlines; null until
   * the first one arrives.
   */
  protected String criticalFailureMsg;
  protected String[] ccList = { "" };
  /**
   * Latest failure recorded by setPatchProFailure from any thread or listener callback;
   * getPatchProFailure substitutes a generic exception while it is null.
   */
  private Throwable thrownFailure = null;

  protected PatchProProperties properties;
  protected HostAnalyzer hostAnalyzer; 
  private boolean downloadAuthenticate = true;  
  private MailerImpl mailerImpl;
  /**
   * Set from a host's session data when an install thread finishes, or to a one-element Vector
   * when installPatches rejects the host before starting that thread.
   */
  private Collection patchProExceptions;
  /**
   * Set by setInstallHost from an associate lookup, cleared by resetInstallHost, and read only
   * through getInstallHost.
   */
  private Host hostToInstall = null;
  // Host address to install patches on
  private String hostToInstallAddress = null;
  /**
   * True only while an InnerSequencerThread is inside its run; updateAnalyzeHostProgress returns
   * early while it is set.
   */
  private boolean inSeq = false;
  private ServerProxyAuthenticator serverProxyAuthenticator = null;

  protected File patchDirectory ;
  PatchList patchesToInstall;
  protected File backoutDirectory;
  protected GroupPatchSequencer sequencer;
  protected GroupPatchDBBuilder dbBuilder;
  protected GroupPatchDownloader patchDownloader;
  protected Locale locale;
  /**
   * True when the host came from the caller (setHost, or the empty Host made by downloadPatches)
   * rather than from runTargetInfo. installPatches and the install thread use it to choose the
   * host check and where exceptions are read from.
   */
  protected boolean hostIsExternal = false;

  /**
   * targetHost is the writable host produced by analysis, while readOnlyTargetHost is the one
   * every query uses. runTargetInfo sets both to the same object, but setHost sets only the
   * read-only view and nulls targetHost. Code that writes through targetHost therefore needs an
   * analyzed host.
   */
  private Host targetHost;
  private ReadOnlyHost readOnlyTargetHost = null;

  private PatchListImpl sequencerResult;
  private PatchListImpl downloadResult;
  private PatchListImpl installResult;

  /**
   * Combined figure handed out by getPatchProProgress; replaced with a new zero Percentage by
   * initializeProgress at the start of each task and then overwritten by the update methods.
   */
  private Percentage patchproProgress;
  /**
   * Per-stage percentages, copied by the listener callbacks from each source's own progress object
   * and combined by the update methods.
   */
  public Percentage baseDataDetectorProgress;
  public Percentage downloadPatchDBProgress;
  public Percentage downloadDetectorsProgress;
  public Percentage realizationDetectorProgress;
  public Percentage realizationSetProgress;
  public Percentage sequencerProgress;
  public Percentage downloadPatchProgress;
  public Percentage installPatchProgress;

  /**
   * An inner thread that runs the {@link com.sun.patchpro.patch.GroupPatchSequencer}.
   */
  InnerSequencerThread innerSequencerThread;
  /**
   * An inner thread that runs the {@link com.sun.patchpro.server.GroupPatchDownloader}.
   */
  InnerDownloadPatchThread innerDownloadPatchThread;
  /**
   * An inner thread that runs the {@link com.sun.patchpro.util.GroupPatchBundleInstaller}.
   */
  InnerInstallPatchThread innerInstallPatchThread;

  /**
   * Only patchproListeners and sequencerListeners are iterated by the dispatch methods here.
   * downloadDetectorsListeners, downloadPatchListeners and installPatchListeners record
   * registrations that are also forwarded to the component firing those events.
   */
  private Vector patchproListeners = new Vector();
  private Vector downloadDetectorsListeners = new Vector();
  private Vector downloadPatchDBListeners = new Vector();
  private Vector baseDataDetectorListeners = new Vector();
  private Vector realizationDetectorListeners = new Vector();
  private Vector sequencerListeners = new Vector();
  private Vector downloadPatchListeners = new Vector();
  private Vector installPatchListeners = new Vector();

  /**
   * Stage done flags are cleared by the inner threads' setModel and set by listener callbacks or
   * the run and perform methods. The later threads read them in setModel to choose their progress
   * weighting through the restarted flag.
   */
  protected boolean baseDataDetectorsDone = false;
  protected boolean downloadDetectorsDone = false;
  protected boolean downloadSetDone = false;
  protected boolean downloadPatchDBDone = false;
  protected boolean realizationDetectorsDone = false;
  protected boolean sequencerDone = false;
  protected boolean downloadPatchDone = false;
  protected boolean installPatchDone = false;

  /**
   * hostIsAbbreviated is set by every task entry method; buildingDatabaseOnly is true only from
   * initializeDatabase until its thread's finally block.
   */
  protected boolean hostIsAbbreviated = false;
  protected boolean buildingDatabaseOnly = false;

  /**
   * Static, so setInteractive on one model changes every model in the process; when false the
   * install thread sends a status e-mail at the end of its run.
   */
  private static boolean modelIsInteractive = true;

  /**
   * Constructor for <code>PatchPro Model</code> object.
   * 
   * @param properties
   * @exception PatchProException model instantiation returned an exception.
   */

  public PatchProModel(PatchProProperties properties) 
      throws PatchProException
  {
    this.properties = properties;
        // Construction continues when setting the logger fails; the failure is only logged.
        log = PatchProLog.getInstance();  // log
       
    try {
      log.setLogger( ApplicationLog.getInstance() );
    } catch (Exception e) {
      log.printStackTrace(this, 3, e);
    }
    // The message catalog follows the locale from the properties; the model's own locale field is
    // not assigned here.
    this.msgcat = new LocalizedMessages(this.properties.getLocale());  // localized messages catalog

		// Without the patchpro.security.kslocation property the model cannot be created.
		String keystoreLocation = properties.getProperty ( "patchpro.security.kslocation" );

		// A null or empty keystore setting aborts construction before any system property is
		// changed and before the state machine exists.
		if (keystoreLocation == null || keystoreLocation.compareTo("") == 0) {
			throw new PatchProException("Critical failure. Unable to determine keystore location.");
		} else {
					// Add an SSL authentication handler
					System.setProperty("java.protocol.handler.pkgs",
													"com.sun.net.ssl.internal.www.protocol");

					// Add a Sun Security Provider
					java.security.Security.addProvider(new com.sun.net.ssl.internal.ssl.Provider());

					// Truststore location comes from the keystore location property
					System.setProperty("javax.net.ssl.trustStore", keystoreLocation);

					// Proxy credentials default to empty strings. A JVM-wide Authenticator is
					// installed only when both user and password are non-empty, so a user with an
					// empty password leaves the default authenticator untouched.
					String proxyUser = properties.getProperty("patchpro.proxy.user", "");
					String proxyPassword = properties.getProperty("patchpro.proxy.passwd", "");

					if (!(proxyUser == null || proxyUser.compareTo("") == 0) &&
							!(proxyPassword == null || proxyPassword.compareTo("") == 0)) {
						serverProxyAuthenticator = new ServerProxyAuthenticator(proxyUser, proxyPassword);
						Authenticator.setDefault(serverProxyAuthenticator);
					}

					// Host and port must both be present and non-empty; then the same pair is set
					// for both https and http as JVM-wide system properties, which affect every
					// connection in the process.
					String proxyHost = properties.getProperty("patchpro.proxy.host");
					String proxyPort = properties.getProperty("patchpro.proxy.port");
					if (proxyHost != null && proxyPort != null && !proxyHost.equals("") && !proxyPort.equals("")) {
						System.setProperty("https.proxyHost", proxyHost);
						System.setProperty("https.proxyPort", proxyPort);	
						System.setProperty("http.proxyHost", proxyHost);
						System.setProperty("http.proxyPort", proxyPort);
					}

      // Created only after the SSL and proxy setup above, and given this model so the two can work
      // together.
      stateMachine = new PatchProStateMachine(properties, this);
    }
    
    // A mailer failure is logged and leaves mailerImpl null; construction continues.
    try {
    	mailerImpl = new MailerImpl();
    } catch (Exception e) {
    	log.printStackTrace(this, 3, e);
    }
    
    // initializeModel failures become PatchProException: a MalformedStateException is reported as
    // a faulty state, any other exception as an instantiation error, each with the cause's message
    // appended.
    try {
      initializeModel();
    } catch (MalformedStateException e) {
      log.printStackTrace(this, 2, e);
      throw new PatchProException("Critical failure.  State machine has faulty state " + e.getMessage());
    } catch (Exception e) {
      log.printStackTrace(this, 2, e);
      throw new PatchProException("Critical failure.  PatchProModel instantiation error " + e.getMessage());
    }
  }

  /**
   * Do nothing but instantiate needed objects
   */
  public synchronized void initializeModel()
      throws Exception
  {
    // The returned instance is not kept here.
    ProxyServer.getInstance();  // proxy server

    // The analyzer is created once and shared by every task; inner threads add and remove
    // themselves as its listeners around each run.
    hostAnalyzer = new HostAnalyzer();
    // The builder starts bound to no host; it stays that way until resetInstallHost replaces it,
    // and downloadPatchDB passes the host explicitly to buildDB.
    dbBuilder = new GroupPatchDBBuilder(null);
    // The download and install threads register on the downloader before their run creates the
    // host's own, so one exists from the start.
    patchDownloader = new GroupPatchDownloader(this, null);
    // Only the exact string true enables authentication, so a missing property enables it while
    // TRUE or yes disables it.
    downloadAuthenticate = this.properties.getProperty("patchpro.patch.download.authenticate","true").equals("true");  // patch download authentication
    // One installer serves every install run; install listeners are forwarded to it.
    patchInstaller = new GroupPatchBundleInstaller(this);
  }

////////////////////////////////////////////////////////////////////////
//
//  Methods called by PatchProModel for client to initiate PatchPro
//
////////////////////////////////////////////////////////////////////////

  public void initializeDatabase() {
    // Returns at once: the work runs on a new thread and its results arrive as PatchProEvents.
    // buildingDatabaseOnly stays true until that thread's finally block.
    initializeProgress();
    buildingDatabaseOnly= true;
    InnerInitializeDatabaseThread innerInitializeDatabaseThread =
        new InnerInitializeDatabaseThread();
    innerInitializeDatabaseThread.setModel(this);
    innerInitializeDatabaseThread.start();
  }

  /**
   * Starts the thread that performs the abbreviated host task.
   */
  public void generateAbbreviatedHost() {
    // The abbreviated flag is set before the thread starts, so isAbbreviatedHost answers true
    // while it runs.
    initializeProgress();
    hostIsAbbreviated = true;
    InnerAbbreviatedHostThread innerAbbreviatedHostThread =
        new InnerAbbreviatedHostThread();
    innerAbbreviatedHostThread.setModel(this);
    innerAbbreviatedHostThread.start();
  }

  public void analyzeHost() {
    // The thread's setModel clears all four analysis done flags before the run, so the analysis
    // starts from zero.
    initializeProgress();
    hostIsAbbreviated = false;
    InnerAnalyzeHostThread innerAnalyzeHostThread =
        new InnerAnalyzeHostThread();
    innerAnalyzeHostThread.setModel(this);
    innerAnalyzeHostThread.start();
  }

  public void assessNeededPatches() {
    // Only the sequencing step is requested; whether earlier stages are done decides, in the
    // thread's setModel, how progress is weighted.
    initializeProgress();

    hostIsAbbreviated = false;
    innerSequencerThread =
        new InnerSequencerThread();
    innerSequencerThread.setModel(this);
    innerSequencerThread.start();
  }

  /**
   * Downloads a caller-supplied list to a caller-supplied directory without prior analysis.
   */
  public void downloadPatches(PatchList neededPatchList, File downloadDirectory) {
    this.patchDirectory = downloadDirectory;
    hostIsAbbreviated = false;
    
    // Client had no idea what to use for the host.
    if (readOnlyTargetHost == null) {
      // With no host yet, an empty Host becomes the external host. A downloader bound to it
      // replaces the hostless one and takes over its listeners, so registrations made earlier
      // still hear download events.
      targetHost = new Host();
      readOnlyTargetHost = targetHost;
      hostIsExternal = true;
      GroupPatchDownloader previousDownloader = patchDownloader;
      patchDownloader = new GroupPatchDownloader(this, readOnlyTargetHost);
      patchDownloader.takeListeners(previousDownloader);
    }
    
    // Destination and required list are stored in the host's session data rather than handed to
    // the thread.
    readOnlyTargetHost.getSessionData().setLatestDownloadDestination(patchDirectory);
    readOnlyTargetHost.getSessionData().setPatchesRequired(neededPatchList);
    
    // Force the patch list state, since the caller supplied the list.
    stateMachine.forcePatchList();

    // Progress is reset only after the host and list are in place, just before the thread starts.
    initializeProgress();
    innerDownloadPatchThread =
        new InnerDownloadPatchThread();
    innerDownloadPatchThread.setModel(this);
    innerDownloadPatchThread.start();
  }

  /**
   * Downloads to the directory named by patchpro.download.directory. That property must be set,
   * since File rejects a null path with NullPointerException. Passing true forces the patch list
   * state for a host whose list is already known.
   */
  public void downloadPatches(boolean hostAnalyzed) {
    hostIsAbbreviated = false;
    // Force the patch list state when requested.
    if (hostAnalyzed)
      stateMachine.forcePatchList();
    patchDirectory = new File(properties.getProperty("patchpro.download.directory"));
    // Without a host the destination is kept only in patchDirectory.
    if (readOnlyTargetHost != null)
      readOnlyTargetHost.getSessionData().setLatestDownloadDestination(patchDirectory);
    initializeProgress();
    innerDownloadPatchThread =
        new InnerDownloadPatchThread();
    innerDownloadPatchThread.setModel(this);
    innerDownloadPatchThread.start();
  }

  public void downloadPatches() {
    downloadPatches(false);
  }

  /**
   * Uses the host's required list, the configured download directory and no backout directory.
   */
  public void installPatches() {
    installPatches(null, null, null);
  }

  public void installPatches(File backoutDestination) {
    installPatches(null, null, backoutDestination);
  }

  public void installPatches(PatchList neededPatchList,
      File imageDirectory) {
    installPatches(neededPatchList, imageDirectory, null);
  }

  public void installPatches(PatchList neededPatchList,
      File imageDirectory,
      File backoutDestination) {

    // A caller's list wins. Otherwise the host's required list is read, and if that throws, for
    // example with no host set, patchesToInstall keeps whatever it held before.
    if (neededPatchList != null) {
      patchesToInstall = neededPatchList;
    } else {
      try {
        patchesToInstall = getNeededPatches();
      } catch (Exception e) {
        // patchesToInstall keeps its previous value
      }
    }
    // A null image directory falls back to the configured download directory.
    if (imageDirectory == null) {
      patchDirectory = new File(properties.getProperty("patchpro.download.directory"));
    } else {
      patchDirectory = imageDirectory;
    }

    backoutDirectory = backoutDestination;

    // The thread object is created and bound before the host checks, so the failure branches can
    // report through its installPatchFailed without starting it. On those paths no done event
    // follows.
    initializeProgress();
    innerInstallPatchThread =
        new InnerInstallPatchThread();
    innerInstallPatchThread.setModel(this);
    hostIsAbbreviated = false;
    
    // Force the patch list state, since the list is set here.
    stateMachine.forcePatchList();

    // For an external host, the caller's host must match the analyzer's base host on operating
    // system, release, platform and architecture, each compared with compareTo. For example, equal
    // systems with differing releases are rejected.
    if (hostIsExternal) {
      String remedy = "InternalErrorException.REMEDY";

      // With no host at all, an internal error becomes both the recorded failure and the only
      // collected exception, and the method returns without starting the thread.
      if (readOnlyTargetHost == null) {
        String message =  "InternalErrorException.NOHOST_MESSAGE";
        PatchProException e = new InternalErrorException("InternalErrorException", message, remedy, 3);
        InstallPatchEvent event = new InstallPatchEvent(this, message);
        setPatchProFailure(e);
        Vector ex = new Vector();
        ex.add(e);
        setPatchProExceptions ( ex );
        innerInstallPatchThread.installPatchFailed( event );
        return;
      }
      try {
        // A DetectorFailedException from getTargetBase is reported below as an internal error in
        // the same way as the other checks.
        Host analyzedHost = hostAnalyzer.getTargetBase();
        
        if (analyzedHost.getOperatingSystem().compareTo(readOnlyTargetHost.getOperatingSystem()) != 0 ||
            analyzedHost.getOSRelease().compareTo(readOnlyTargetHost.getOSRelease()) != 0 ||
            analyzedHost.getPlatform().compareTo(readOnlyTargetHost.getPlatform()) != 0 ||
            analyzedHost.getArchitecture().compareTo(readOnlyTargetHost.getArchitecture()) != 0) {
          String message =  "InternalErrorException.WRONGHOST_MESSAGE";
          PatchProException e = new InternalErrorException("InternalErrorException", message, remedy, 3);
          InstallPatchEvent event = new InstallPatchEvent(this, message);
          setPatchProFailure(e);
          Vector ex = new Vector();
          ex.add(e);
          setPatchProExceptions ( ex );
          innerInstallPatchThread.installPatchFailed( event );
          return;
        }
        // The list goes into the external host's session data only after the match succeeds.
        readOnlyTargetHost.getSessionData().setPatchesRequired(patchesToInstall);
      } catch (DetectorFailedException e) {
        String message =  "InternalErrorException.DETECTOR_MESSAGE";
        PatchProException internalError = new InternalErrorException("InternalErrorException", message, remedy, 3);
        InstallPatchEvent event = new InstallPatchEvent(this, message);
        setPatchProFailure(internalError);
        Vector ex = new Vector();
        ex.add(internalError);
        setPatchProExceptions ( ex );
        innerInstallPatchThread.installPatchFailed( event );
        return;
      }
    } else {
      // An analyzed host is written through targetHost, which runTargetInfo set to the same object
      // as readOnlyTargetHost.
      targetHost.getSessionData().setPatchesRequired(patchesToInstall);
    }
    // The installer reads the image and backout directories from the session data.
    readOnlyTargetHost.getSessionData().setLatestDownloadDestination(patchDirectory);
    // A null backoutDestination is stored as is.
    readOnlyTargetHost.getSessionData().setBackoutDirectory(backoutDirectory);
    
    // The thread starts only after all session data has been written.
    innerInstallPatchThread.start();
  }
  /**
   * Writes the static flag, so the setting is shared by all models.
   */
  public  void setInteractive(boolean interactive) {modelIsInteractive = interactive;}

  public boolean isInteractive() {return modelIsInteractive;}  
  
  public boolean isAbbreviatedHost() {
    return hostIsAbbreviated;
  }

  public boolean isBuildingDBOnly() {
    return buildingDatabaseOnly;
  }

  /**
   * Return session properties
   */

  public  Properties  getSessionProperties() {return new SessionProperties() ;}


  /**
   * Never returns null: with nothing recorded, a new generic exception is built on each call.
   */
  public Throwable getPatchProFailure() {
    if (thrownFailure == null) {
      return new Exception("Unknown Failure");
    } else {
      return thrownFailure;
    }
  }


  // For internal use
  private synchronized PatchAccumulator getPatchAccumulator(ReadOnlyHost provideHost) {
    // Both public forms end here; a null host raises NoResultException. The accumulator is built
    // with the model's locale field.
    if (provideHost == null)
      throw new NoResultException("Couldn't find the host object");

    return new PatchAccumulator(provideHost, locale);
  }


  /**
   * Get the PatchAccumulator.
   */

  public PatchAccumulator getPatchAccumulator( String realizationIP) throws PatchProException {
    // Needs the main host; the address selects one of its associates, and a failed lookup surfaces
    // as PatchProException.
    if (readOnlyTargetHost == null)
      throw new NoResultException("Couldn't find the host object");
    ReadOnlyHost provideHost = readOnlyTargetHost.getAssociateByAddress(realizationIP);
    
    return getPatchAccumulator(provideHost);
  }

  /**
   * Accumulator for the main host itself.
   */
  public PatchAccumulator getPatchAccumulator() {
    if (readOnlyTargetHost == null)
      throw new NoResultException("Couldn't find the host object");
    return getPatchAccumulator(readOnlyTargetHost);
  }


  /**************************************
   * GET information
   *
  **************************************/

  public PatchList getNeededPatches() {
    // Requires readOnlyTargetHost. The stored list is cast to PatchListImpl, so any other
    // PatchList implementation stored there fails with ClassCastException.
    return (PatchListImpl)readOnlyTargetHost.getSessionData().getPatchesRequired();
  }

  public PatchList getNeededPatches(String realizationIP) throws PatchProException {
    // Reads the required list of the associate whose address matches; the main host must be set.
    ReadOnlyHost provideHost = readOnlyTargetHost.getAssociateByAddress(realizationIP);

    return provideHost.getSessionData().getPatchesRequired();
  }

  public PatchList getUnavailablePatches() {
    // Reads the state machine's result under 9, casts it to a host, and returns the patches its
    // session data records as not downloaded.
    ReadOnlyHost result = 
            (ReadOnlyHost) stateMachine.getActionResult(9);

    return result.getSessionData().getPatchesNotDownloaded();
  }


  public PatchList getUninstalledPatches() {
    // Here the state machine's result under 10 is itself the list.
    return (PatchList)stateMachine.getActionResult(10);
  }


  /***************************************************************
   *
   * A target (imaged) host can set up with these methods,
   * bypassing the analyze steps.
   *
   ***************************************************************/

  public void setHost(ReadOnlyHost initHost) {
    // Order matters: the host is stored before initializeHostData, which binds the new downloader
    // to readOnlyTargetHost. targetHost is cleared, so later code writing through it needs
    // analysis first.
    readOnlyTargetHost = initHost;
    initializeHostData(initHost);
    targetHost = null;
    hostIsExternal = true;
    stateMachine.forceHost(initHost);
  }

  public ReadOnlyHost getAbbreviatedHost() {
    // For an analyzed host, each call replaces the cached host with the state machine's result
    // under 1; an external host is returned unchanged.
    if (!hostIsExternal) {
      readOnlyTargetHost = (ReadOnlyHost)stateMachine.getActionResult(1);
    }
    return readOnlyTargetHost;
  }

  public ReadOnlyHost getHost() {
    if (!hostIsExternal) {
      // Same rule as getAbbreviatedHost.
      readOnlyTargetHost = (ReadOnlyHost)stateMachine.getActionResult(1);
    }
    return readOnlyTargetHost;
  }

  /**
   * Parses the input string representing a mixed set of patch IDs and
   * Boolean operators and returns an enumeration of the patch IDs in that
   * expression, evaluated for the target host.
   * 
   * @param expression A mixture of patch IDs and Boolean operators.
   * 
   * @return an enumeration of the patch IDs found in the expression.
   * 
   * @see PatchID
   */
  public Enumeration evaluatePatchListExpression(String expression) 
      throws ParseError 
  {
    // Delegates with the main host.
    return evaluatePatchListExpression( expression, readOnlyTargetHost );
  }

  /**
   * <p>Parses the input string representing a mixed set of patch IDs and
   * Boolean operators and returns an enumeration of the patch IDs in that
   * expression, evaluated for the associate host specified by the
   * caller-supplied IP address.</p>
   * 
   * @param expression A mixture of patch IDs and Boolean operators.
   * @param targetHostIP address of the associate host.
   * 
   * @return an enumeration of the patch IDs found in the expression.
   * 
   * @see PatchID
   */
  public Enumeration evaluatePatchListExpression(String expression, 
      String targetHostIP) throws PatchProException, ParseError 
  {
    // The associate lookup runs before parsing, so a failed lookup surfaces as PatchProException.
    return evaluatePatchListExpression( expression, 
        readOnlyTargetHost.getAssociateByAddress(targetHostIP) );
  }

  
  private Enumeration evaluatePatchListExpression(String expression,
                                                  ReadOnlyHost provideHost) 
      throws ParseError 
  {
    Vector patchRev = new Vector();
    String[] patchIDString = {};
    PatchID patchID;

    // The interpreter is taken from the host's session data before the expression is checked, so
    // the host must be set even for a null expression.
    HostSpecificInterpreter  interpreter = 
            provideHost.getSessionData().getInterpreter();


    // A null expression is a ParseError. An empty one leaves patchIDString empty and yields an
    // empty enumeration.
    if (expression == null)
      throw new ParseError("Expression is null.");
    if ( expression.compareTo("") != 0) {
      // Any opening parenthesis sends the whole expression to the interpreter to pick out the IDs.
      // Otherwise it is split on single spaces only, so two tokens joined by a space give two
      // entries while two joined by a tab stay one token.
      if (expression.indexOf("(") > -1) {
        patchIDString = interpreter.getPatchList(expression);  // pick off set of PatchIDs from expression
      }
      else {
        StringTokenizer st = new StringTokenizer(expression, " ");
        int ndx = 0;
        patchIDString = new String[st.countTokens()];
        while (st.hasMoreTokens()) {
          patchIDString[ndx++] = st.nextToken();
        }
      }
    }
    
    // Each token becomes a PatchID. A token the constructor rejects is logged and dropped, so the
    // result can be shorter than the token count.
    for (int x = 0; x < patchIDString.length; x++) {
      try {
        patchID = new PatchID(patchIDString[x]);
        patchRev.add(patchID);
      } catch (MalformedPatchException mpe) {
        log.println(this, 4, "PatchProModel.evaluatePatchListExpression(): "+
                "Malformed patch ID on applied Patch. " + mpe.getMessage());
        log.printStackTrace(this, 4, mpe);
        continue;
      }
    }
    return patchRev.elements();
  }

  /** <p>Evaluates the exit code for the caller provided logical
   * expression on the target host.</p>
   *  
   * @param expression A String containing a logical equation to be
   * evaluated
   * 
   * @exception ParseError Thrown to indicate that a syntactically 
   * incorrect form of the expression exists. 
   *  
   */

  public int getExitCode(String expression) throws ParseError {

    return getExitCode(expression, readOnlyTargetHost);
  }
  /** <p>Evaluates the exit code for the caller provided logical
   * expression on the associate host represented by realizationIP.</p>
   * 
   * @exception PatchProException The associate host lookup by
   * realizationIP failed.
   *  
   * @exception ParseError Thrown to indicate that a syntactically 
   * incorrect form of the expression exists. 
   *  
   */

  public int getExitCode(String expression, String realizationIP) throws ParseError, PatchProException {

    return getExitCode(expression, 
                readOnlyTargetHost.getAssociateByAddress(realizationIP));
  }

  /**
   * Evaluation is left entirely to the host's interpreter; the host must be set.
   */
  private int getExitCode(String expression, ReadOnlyHost theHost) throws ParseError {
    HostSpecificInterpreter  interpreter =
            theHost.getSessionData().getInterpreter();

    return interpreter.getExitCode(expression);
  }


  /*************************************************************************
   *
   *
   * Listener management
   *
   *
   **************************************************************************/

  public void addListener(PatchProListener listener) {
    // PatchProListeners are kept only here and reached through the three dispatch methods.
    synchronized (patchproListeners) {
     patchproListeners.addElement(listener);
    }
  }

  /**
   * Recorded locally and also forwarded to the analyzer, which fires these events.
   */
  public void addListener(DownloadDetectorsListener listener) {
    synchronized (downloadDetectorsListeners) {
     downloadDetectorsListeners.addElement(listener);
    }
    hostAnalyzer.addListener(listener);
  }

  /**
   * Goes only to the current dbBuilder; resetInstallHost later replaces that builder without
   * moving listeners.
   */
  public void addListener(DownloadPatchDBListener listener) {
    dbBuilder.addListener(listener);
  };

  /**
   * Forwarded to the analyzer only; nothing is recorded locally.
   */
  public void addListener(BaseDataDetectorListener listener) {
     hostAnalyzer.addListener(listener);
  }

  public void addListener(RealizationDetectorListener listener) {
    hostAnalyzer.addListener(listener);

  }

  /**
   * Sequencer listeners hear the events this model relays from its own SequencerListener methods,
   * so nothing is forwarded to a sequencer.
   */
  public void addListener(SequencerListener listener) {
    synchronized (sequencerListeners) {
     sequencerListeners.addElement(listener);
    }
  }

  /**
   * Recorded and forwarded to the downloader current at this moment. When a host is set the
   * downloader is replaced, and the new one takes over its listeners.
   */
  public void addListener(DownloadPatchListener listener) {
    synchronized (downloadPatchListeners) {
     downloadPatchListeners.addElement(listener);
    }
    patchDownloader.addDownloadPatchListener(listener);
  }

  /**
   * Recorded and forwarded to the single installer built in initializeModel.
   */
  public void addListener(InstallPatchListener listener) {
    synchronized (installPatchListeners) {
     installPatchListeners.addElement(listener);
    }
    patchInstaller.addListener(listener);
  }

  public void removeListener(PatchProListener listener) {
    synchronized (patchproListeners) {
     patchproListeners.removeElement(listener);
    }
  }

  public void removeListener(DownloadDetectorsListener listener) {
    synchronized (downloadDetectorsListeners) {
     downloadDetectorsListeners.removeElement(listener);
    }
    // Removal mirrors addition: the local record and the analyzer's copy are both dropped.
    hostAnalyzer.removeListener(listener);
  }

  public void removeListener(DownloadPatchDBListener listener) {
    dbBuilder.removeListener(listener);
  }

  public void removeListener(BaseDataDetectorListener listener) {
    hostAnalyzer.removeListener(listener);
  }

  public void removeListener(RealizationDetectorListener listener) {
    hostAnalyzer.removeListener(listener);
  }

  public void removeListener(SequencerListener listener) {
    synchronized (sequencerListeners) {
     sequencerListeners.removeElement(listener);
    }
  }

  public void removeListener(DownloadPatchListener listener) {
    synchronized (downloadPatchListeners) {
     downloadPatchListeners.removeElement(listener);
    }
    // Removes from the downloader current now, which holds any listeners it took over from earlier
    // ones.
    patchDownloader.removeDownloadPatchListener(listener);
  }

  public void removeListener(InstallPatchListener listener) {
    synchronized (installPatchListeners) {
     installPatchListeners.removeElement(listener);
    }
    patchInstaller.removeListener(listener);
  }

  /**
   * Must run before the other interactive methods, which use interactiveAnalyzer without a null
   * check. It uses targetHost, which setHost leaves null.
   */
  public void initializeInteractiveDetectors() {
     interactiveAnalyzer = new InteractiveAnalyzer(targetHost);
  }

  /**
   * Each call returns the analyzer's next interaction set, or throws NoMoreDetectorsException when
   * there is none.
   */
  public synchronized InteractionSet nextInteractiveDetector()
                     throws NoMoreDetectorsException,
                            DetectorFailedException {
    return interactiveAnalyzer.nextInteractiveDetector();
  }

  public InteractionSet priorInteractiveDetector() throws NoMoreDetectorsException,
                            DetectorFailedException {
    return interactiveAnalyzer.priorInteractiveDetector();
  }

  public void setInteractionSet (InteractionSet interactionSet)
      throws DetectorFailedException {
    // Hands the caller's answers for the current set back to the analyzer.
    interactiveAnalyzer.setInteractionSet(interactionSet);
  }

  public boolean hasNextInteractiveDetector() {
    return interactiveAnalyzer.hasNextInteractiveDetector();
  }

  public boolean hasPriorInteractiveDetector() {
    return interactiveAnalyzer.hasPriorInteractiveDetector();
  }

  public void finishedInteractiveDetectors() {
    // Ends the interactive pass on the analyzer.
    interactiveAnalyzer.finished();
  }

/*************************************************************************
 *
 *
 *
 *    API Behind the scenes  (called by State machine)
 * 
 *    Called API via various states.
*
***************************************************************************/

////////////////////////////////////////////////////////////////////////////
//
//           PatchProProgress runnable  API
//
////////////////////////////////////////////////////////////////////////////


  public void begin () {} ;

  /**
   * On success the analyzer's base host becomes both host fields, it is marked analyzed, and its
   * session data is prepared. On failure the error is logged and reported as a critical failure
   * rather than thrown, and targetHost is returned as it then stands. That is the previous value
   * if getTargetBase itself failed.
   */
  public synchronized Host runTargetInfo() {
    try {
      targetHost = hostAnalyzer.getTargetBase();
      readOnlyTargetHost = targetHost;
      hostIsExternal = false;
      initializeHostData(readOnlyTargetHost);
    } catch (Exception e) {
      log.printStackTrace(this, 2, e);
      throwCriticalFailure( "Critical failure. " +e.getMessage());
    }

    return targetHost;
  }

  /**
   * The host and every associate get properties, a patch DB builder and an interpreter, in that
   * order; associates are cast to Host and marked as associates first.
   */
  private void initializeHostData(ReadOnlyHost rhost) {
    // Create properties, Interpreter, and Patch DB builder
    SessionData sd = rhost.getSessionData();
    sd.createProperties();
    sd.createPatchDBBuilder();
    sd.createInterpreter();

    Enumeration associates = rhost.getAssociates();
    while (associates.hasMoreElements()) {
      Host associate = (Host) associates.nextElement();
      associate.markAsAssociate(true);
      sd = associate.getSessionData();
      sd.createProperties();
      sd.createPatchDBBuilder();
      sd.createInterpreter();
    }
      // The downloader is bound to readOnlyTargetHost, not rhost. Both callers assign that field
      // first, so the two refer to the same host.
      GroupPatchDownloader previousDownloader = patchDownloader;
      patchDownloader = new GroupPatchDownloader(this, readOnlyTargetHost);
      // A run under way keeps its download listeners on the new downloader.
      patchDownloader.takeListeners(previousDownloader);

  }

  /**
   * Rebuilds only the interpreters of the host and its associates; any failure becomes a critical
   * failure rather than an exception.
   */
  public synchronized void createInterpreter() {
    try {

      SessionData sd = readOnlyTargetHost.getSessionData();
      sd.createInterpreter();

      Enumeration associates = readOnlyTargetHost.getAssociates();
      while (associates.hasMoreElements()) {
        ReadOnlyHost associate = (ReadOnlyHost) associates.nextElement();
        sd = associate.getSessionData();
        sd.createInterpreter();
      }


    } catch (Exception e) {
      log.printStackTrace(this, 2, e);
      throwCriticalFailure( "Critical failure. " +e.getMessage());
    }
  }

////////////////////////////////////////////////////////////////////////////////

  public synchronized void downloadDetectors() throws Exception {

    try {
      // The model listens to the analyzer itself while detectors download. The loop polls once a
      // second until downloadDetectorsDone is true. In this class that flag is set by the model's
      // realizationDetectorDone and by the inner threads' downloadDetectorsDone callbacks. It is
      // not cleared here, so an already-true flag ends the wait at once.
      hostAnalyzer.addListener(this);
      hostAnalyzer.downloadDetectors();
      while(downloadDetectorsDone != true) {
        Thread.sleep(1000);
      }

    } catch (Exception e) {
      // On any failure, an interruption of the sleep included, the failure is recorded, the
      // listener removed and the exception rethrown.
      setPatchProFailure(e);
      hostAnalyzer.removeListener(this);
      throw e;
    }

    hostAnalyzer.removeListener(this);
  }


////////////////////////////////////////////////////////////////////////////////

  public void realizationDetectorProgress(RealizationDetectorEvent rdp) {
    // Takes the analyzer's realization progress, folds it into the analysis average and relays the
    // event's message to PatchProListeners.
    realizationDetectorProgress = ((HostAnalyzer)rdp.getSource()).getRealizationProgress(); 
   updateAnalyzeHostProgress();
   dispatchPatchProProgressEvent(new PatchProEvent(this, rdp.getErrorMessage()));
  }

  public void realizationDetectorDone(RealizationDetectorEvent e) {
    // Sets the flag that downloadDetectors polls on.
    downloadDetectorsDone = true;
   updateAnalyzeHostProgress();
  }

  public void realizationDetectorFailed(RealizationDetectorEvent e) {
    PatchProEvent pe = null;
    Throwable failure = null;

    try {
      // The event's message is wrapped in a Throwable as the recorded failure before
      // PatchProListeners are told; problems while doing so are only logged.
      failure = new Throwable(e.getErrorMessage());
      setPatchProFailure(failure);
      log.println(this, 3, "Realization set failed." + failure.getMessage());
      pe = new PatchProEvent(this);
      dispatchPatchProFailedEvent(pe);
    } catch (Exception ex) {
      log.printStackTrace(this, 3, ex);
    }
  }


////////////////////////////////////////////////////////////////////////////////

  public ReadOnlyHost  downloadPatchDB() throws Exception {
    try {
      // Builds the patch database for the main host. Both catch branches record the failure and
      // rethrow it unchanged.
      dbBuilder.buildDB(readOnlyTargetHost);
    } catch (DBBuilderFailedException dbf) {
      setPatchProFailure(dbf);
      throw dbf;
    } catch (Exception e) {
      setPatchProFailure(e);
      throw e;
    }
    return readOnlyTargetHost;
  }


////////////////////////////////////////////////////////////////////////


  public void runBaseDataDetectors() {
    // Cleared first so a previous run cannot end the wait at once. In this class only the inner
    // threads' baseDataDetectorDone callbacks set it. The loop polls every 100 ms; failures are
    // logged and recorded but not rethrown.
    baseDataDetectorsDone = false;
    try {
       hostAnalyzer.runBaseDataDetectors();
       while (baseDataDetectorsDone != true) {
        Thread.sleep(100);
       }
    }catch (Exception e) {
      log.printStackTrace(this, 2, e);
      setPatchProFailure(e);
    }
  }

////////////////////////////////////////////////////////////////////////////

  public Host runRealizationDetectors() throws DetectorFailedException {
    try {
      hostAnalyzer.addListener(this);
      // The analyzer runs synchronously here; on return the stage is marked done and the host
      // marked analyzed rather than external.
      hostAnalyzer.runRealizationDetectors();
      realizationDetectorsDone = true;
      hostIsExternal = false;
    } catch (Exception e ) {
      // Any exception is recorded and rethrown as DetectorFailedException carrying only its
      // message.
      setPatchProFailure(e);
      hostAnalyzer.removeListener(this);
      throw new DetectorFailedException(e.getMessage());
    }
    hostAnalyzer.removeListener(this);
    // Returns targetHost, which is null after setHost.
    return targetHost;
  }

////////////////////////////////////////////////////////////////////////

  public ReadOnlyHost runSequencer() throws Exception {
    // A new sequencer is built for each run from the current host and the model's locale.
    // Registering the model makes its sequencer methods relay events to sequencerListeners.
    sequencer = new GroupPatchSequencer(readOnlyTargetHost, locale);
    sequencer.addSequencerListener(this);
    // An Error becomes a plain Exception for the state machine. Any other Throwable is logged and
    // rethrown with its message, so the run stops here and sequencerDone stays false.
    try {
      // collect all the patch lists
      sequencer.getPatchLists() ;
      sequencerDone = true;
    } catch (Error ae) {
      log.println(this, 3, "non-descript failure during sequencing. " + ae.getMessage());
      log.printStackTrace(this, 3, ae);
      throw new Exception("Sequencer failed.");
    } catch (Throwable ex ) {
      log.println(this, 3, "non-descript failure while closing database. " + ex.getMessage());
      log.printStackTrace(this, 3, ex);
      throw new Exception(ex.getMessage());
    } finally {
      sequencer.removeSequencerListener(this);
    }
    return readOnlyTargetHost;
  }

////////////////////////////////////////////////////////////////////////////////

  public ReadOnlyHost performPatchDownload()  throws Exception {
    log.println(this, 7, "Entering performPatchDownload...");
    // Exceptions from the downloader propagate to the caller and leave downloadPatchDone false.
    patchDownloader.downloadPatches();
    downloadPatchDone = true;
    return readOnlyTargetHost;
  }
    
  
////////////////////////////////////////////////////////////////////////////////


  public ReadOnlyHost  performPatchInstallation() {
    log.println(this, 7, "Entering performPatchInstallation...");
    try {
      // The host is cast to Host. Any failure here, a ClassCastException included, is only logged;
      // installPatchDone stays false and the host is still returned.
      patchInstaller.install((Host)readOnlyTargetHost);
      installPatchDone = true;
    } catch (Exception e) {
      log.printStackTrace(this, 3, e);
    }
    return readOnlyTargetHost;
  }


////////////////////////////////////////////////////////////////////////////


  public void done() {} ;



////////////////////////////////////////////////////////////////////////////
//
//  PatchProProgress Failure handling
//
////////////////////////////////////////////////////////////////////////////


  public void setPatchProFailure(Throwable failure) {
    // Overwrites any earlier failure; only the latest is kept.
    thrownFailure = failure;
  }



////////////////////////////////////////////////////////////////////////////
//
///        Critical failure functions.
//
///////////////////////////////////////////////////////////////////////////////

  // Appends the message to the accumulated critical failure message.

  public void criticalFailure(String failure) {
    // Appends with a newline unless nothing is stored. For example, A followed by B gives A, a
    // newline, then B, while a stored empty string is simply replaced.
    if (criticalFailureMsg != null && criticalFailureMsg.compareTo("") != 0) {
      criticalFailureMsg = criticalFailureMsg + "\n" + failure;
    } else {
      criticalFailureMsg = failure;
    }
  }



  public String getCriticalFailureMessage() {
    return criticalFailureMsg;
  }


  /**
   * Does not throw: it logs, appends to the accumulated message and sends a failed event to
   * PatchProListeners.
   */
  public void throwCriticalFailure(String failure) {
    log.println(this, 0, failure);
    criticalFailure (failure);
    dispatchPatchProFailedEvent(new PatchProEvent(this)) ;
  }


/////////////////////////////////


  // cancel stuff

  public void cancelRealizationDetectors() {
    // The analyzer is cancelled only while the state machine reports state 6 as running. Otherwise the
    // call only logs.
    try {
      if (stateMachine.getStateResult(6) == PatchProStateMachine.RUNNING)
       hostAnalyzer.cancel();
      else
       log.println(this, 7, "Cancel called for realizationDetection, but not running.");
    } catch (NoSuchStateException nsse) {
      // An unknown state number is logged and otherwise ignored.
      log.printStackTrace(this, 7,nsse);
    }
  }


  public void cancelSequencer() {
    try {
      // Cancels only while the state machine reports 8 as running; a NoSuchStateException is
      // dropped without logging.
      if (stateMachine.getStateResult(8) == PatchProStateMachine.RUNNING) {
        sequencer.cancel();
      } else {
        log.println(this, 7, "Cancel called for Sequencer, but not running.");
      }
    } catch (NoSuchStateException nsse){
    };
  }


  // Cancels the host analyzer and the sequencer.


  public void shutdown() {
    // The analyzer, when present, is cancelled unconditionally; the sequencer only through
    // cancelSequencer's running check. Any exception is logged and swallowed.
    try {
      if (hostAnalyzer != null)
      hostAnalyzer.cancel();
      cancelSequencer();
    } catch (Exception te) {
      log.println(this, 4, "Failed to shutdown."+ te.getMessage());
    }
  }


  /**
   * Database-only thread: listens to dbBuilder, runs the state machine with 0 and 4, and turns the
   * outcome into PatchProEvents.
   */
  private  class InnerInitializeDatabaseThread extends Thread
             implements DownloadPatchDBListener {
    PatchProModel model = null;

    /**
     * Binds the model and clears its database done flag before the thread starts.
     */
    public void setModel(PatchProModel model) {
      this.model = model;
      model.downloadPatchDBDone = false;
    }

    public void run() {
      PatchProEvent pe = null;
      Throwable failure = null;

      try {
        dbBuilder.addListener(this);

        stateMachine.start(0, 4);
      } catch (Throwable thrown) {
        // Any Throwable, errors included, is recorded as the failure and reported as a failed
        // event instead of ending the thread.
        failure = thrown;
        model.setPatchProFailure(failure);
        pe = new PatchProEvent(model);
        model.dispatchPatchProFailedEvent(pe) ;

      } finally {
        // Runs whether or not the run failed: it clears database-only mode, unregisters and sends
        // done, so listeners see failed then done on error.
        buildingDatabaseOnly = false;
        dbBuilder.removeListener(this);
        pe = new PatchProEvent(model);
        model.dispatchPatchProDoneEvent(pe);
      }
    }

    public void downloadPatchDBProgress(DownloadPatchDBEvent dbp) {
      PatchProEvent pe = null;
      PatchDBBuilder dbBuilder = (PatchDBBuilder)dbp.getSource();
      // Overall progress for this task is the database percentage alone, copied before listeners
      // are told.
      model.downloadPatchDBProgress = dbBuilder.percentComplete();
      model.updateInitializeDatabaseProgress();
      pe = new PatchProEvent(model, dbp.getErrorMessage());
      model.dispatchPatchProProgressEvent(pe);
    }

    public void downloadPatchDBDone(DownloadPatchDBEvent dbe) {
      // Only sets the flag; the done event comes from run's finally block.
      model.downloadPatchDBDone = true;
    }

    public void downloadPatchDBFailed(DownloadPatchDBEvent dbe) {
      PatchProEvent pe = null;
      Throwable failure = null;

      try {
        // The builder's message becomes the recorded failure; problems while reporting are only
        // logged.
        failure = new Throwable(dbe.getErrorMessage());
        model.setPatchProFailure(failure);
        log.println(this, 3, "Failure downloading patch database." + failure.getMessage());
        pe = new PatchProEvent(model);
        model.dispatchPatchProFailedEvent(pe);
      } catch (Exception e) {
        log.printStackTrace(this, 3, e);
      }
    }
  }


  /**
   * Abbreviated-host thread: runs the state machine with 0 and 5 and listens only for base data
   * detector events.
   */
  private class InnerAbbreviatedHostThread extends Thread
      implements BaseDataDetectorListener {
    PatchProModel model = null;

    /**
     * Clears the base data flag before the thread starts.
     */
    public void setModel(PatchProModel amodel) {
      model = amodel;
      model.baseDataDetectorsDone = false;
    };

    public void run() {
      PatchProEvent pe = null;
      Throwable failure = null;

      try {
        hostAnalyzer.addListener(this);
        stateMachine.start(0, 5);
      } catch (Throwable thrown) {
         failure = thrown;
         model.setPatchProFailure(failure);
         pe = new PatchProEvent(model);
         model.dispatchPatchProFailedEvent(pe);
      } finally {
        // Whatever the outcome, the host counts as analyzed rather than external afterwards.
        model.hostIsExternal = false;
        hostAnalyzer.removeListener(this);
        pe = new PatchProEvent(model);
        model.dispatchPatchProDoneEvent(pe);
      }
    }

    public void baseDataDetectorProgress(BaseDataDetectorEvent bdp) {
      PatchProEvent pe = null;

      // Overall progress here equals the base data percentage.
      model.baseDataDetectorProgress =
          ((HostAnalyzer)bdp.getSource()).getBaseDataProgress();
      model.updateAbbreviatedHostProgress();
      pe = new PatchProEvent(model, bdp.getErrorMessage());
      model.dispatchPatchProProgressEvent(pe);
    }

    public void baseDataDetectorDone(BaseDataDetectorEvent bde) {
      model.baseDataDetectorsDone = true;
      model.updateAbbreviatedHostProgress();
    }

    public void baseDataDetectorFailed(BaseDataDetectorEvent bde) {
      PatchProEvent pe = null;
      Throwable failure = null;

      try {
        failure = new Throwable(bde.getErrorMessage());
        model.setPatchProFailure(failure);
        log.println(this, 3, "Base Data detectors failed." + failure.getMessage());
        pe = new PatchProEvent(model);
        model.dispatchPatchProFailedEvent(pe);
      } catch (Exception e) {
        log.printStackTrace(this, 3, e);
      }
    }
  }


  /**
   * Full analysis thread: listens to the database builder and to three kinds of analyzer events,
   * runs the state machine with 0 and 7, and averages the four stage percentages.
   */
  private  class InnerAnalyzeHostThread extends Thread
             implements BaseDataDetectorListener,
                        DownloadPatchDBListener,
                        DownloadDetectorsListener,
                        RealizationDetectorListener {
    PatchProModel model = null;

    /**
     * Clears all four analysis flags so an earlier run cannot mark stages done.
     */
    public void setModel(PatchProModel model) {
      this.model = model;
      model.realizationDetectorsDone = false;
      model.baseDataDetectorsDone=false;
      model.downloadPatchDBDone=false;
      model.downloadDetectorsDone=false;
    }

    public void run() {
      PatchProEvent pe = null;
      Throwable failure = null;

      try {
        dbBuilder.addListener(this);
        // The casts select which analyzer addListener overload is used, registering the thread
        // once per event kind; the finally block removes it the same way.
        hostAnalyzer.addListener((BaseDataDetectorListener) this);
        hostAnalyzer.addListener((DownloadDetectorsListener)this);
        hostAnalyzer.addListener((RealizationDetectorListener)this);
        stateMachine.start(0, 7);
      } catch (Throwable thrown) {
        failure = thrown;
        model.setPatchProFailure(failure);
        pe = new PatchProEvent(model);
        model.dispatchPatchProFailedEvent(pe);
      } finally {
        // As with the abbreviated run, the host is marked analyzed whatever the outcome.
        model.hostIsExternal = false;
        hostAnalyzer.removeListener((RealizationDetectorListener)this);
        hostAnalyzer.removeListener((DownloadDetectorsListener)this);
        hostAnalyzer.removeListener((BaseDataDetectorListener)this);
        dbBuilder.removeListener(this);
        pe = new PatchProEvent(model);
        model.dispatchPatchProDoneEvent(pe);
      }
    }

    public void baseDataDetectorProgress(BaseDataDetectorEvent bdp) {
      PatchProEvent pe = null;

      model.baseDataDetectorProgress = ((HostAnalyzer)bdp.getSource()).getBaseDataProgress(); 
      model.updateAnalyzeHostProgress();
      pe = new PatchProEvent(model, bdp.getErrorMessage()); 
      model.dispatchPatchProProgressEvent(pe);
    }

    public void baseDataDetectorDone(BaseDataDetectorEvent bde) {
      model.baseDataDetectorsDone = true;
      model.updateAnalyzeHostProgress();
    }

    public void baseDataDetectorFailed(BaseDataDetectorEvent bde) {
      PatchProEvent pe = null;
      Throwable failure = null;

      try {
        failure = new Throwable(bde.getErrorMessage());
        model.setPatchProFailure(failure);
        log.println(this, 3, "Base Data detectors failed." + failure.getMessage());
        pe = new PatchProEvent(model);
        model.dispatchPatchProFailedEvent(pe);
      } catch (Exception e) {
        log.printStackTrace(this, 3, e);
      }
    }

    public void realizationDetectorProgress(RealizationDetectorEvent rdp) {
      PatchProEvent pe = null;
      model.realizationDetectorProgress = ((HostAnalyzer)rdp.getSource()).getRealizationProgress();
      model.updateAnalyzeHostProgress();
      pe = new PatchProEvent(model, rdp.getErrorMessage());
      model.dispatchPatchProProgressEvent(pe);
    }

    public void realizationDetectorDone(RealizationDetectorEvent rde) {
      // This field is the model's own, reached through the outer instance.
      realizationDetectorsDone = true;
      model.updateAnalyzeHostProgress();
    }

    public void realizationDetectorFailed(RealizationDetectorEvent rde) {
      PatchProEvent pe = null;
      Throwable failure = null;

      try {
        failure = new Throwable(rde.getErrorMessage());
        model.setPatchProFailure(failure);
        log.println(this, 3, "Realization detector failed." + failure.getMessage());
        pe = new PatchProEvent(model);
        model.dispatchPatchProFailedEvent(pe);
      } catch (Exception e) {
        log.printStackTrace(this, 3, e);
      }
    }

    public void downloadPatchDBProgress(DownloadPatchDBEvent dbp) {
      PatchProEvent pe = null;
      PatchDBBuilder dbBuilder = (PatchDBBuilder)dbp.getSource();
      model.downloadPatchDBProgress = dbBuilder.percentComplete();
      model.updateAnalyzeHostProgress();
      pe = new PatchProEvent(model, dbp.getErrorMessage());
      model.dispatchPatchProProgressEvent(pe);
    }

    public void downloadPatchDBDone(DownloadPatchDBEvent dbe) {
      model.downloadPatchDBDone = true;
      model.updateAnalyzeHostProgress();
    }

    public void downloadPatchDBFailed(DownloadPatchDBEvent dbe) {
      PatchProEvent pe = null;
      Throwable failure = null;

      try {
        failure = new Throwable(dbe.getErrorMessage());
        model.setPatchProFailure(failure);
        log.println(this, 3, "Failure downloading patch database." + failure.getMessage());
        pe = new PatchProEvent(model);
        model.dispatchPatchProFailedEvent(pe);
      } catch (Exception e) {
        log.printStackTrace(this, 3, e);
      }
    }

    public void downloadDetectorsProgress(DownloadDetectorsEvent dde) {
      PatchProEvent pe = null;

      HostAnalyzer hostAnalyzer = (HostAnalyzer)dde.getSource();
      model.downloadDetectorsProgress = hostAnalyzer.getDetectorDownloadProgress();
      model.updateAnalyzeHostProgress();
      pe = new PatchProEvent(model, dde.getErrorMessage());
      model.dispatchPatchProProgressEvent(pe);
    }

    public void downloadDetectorsDone(DownloadDetectorsEvent dde) {
      model.downloadDetectorsDone = true;
      model.updateAnalyzeHostProgress();
    }

    public void downloadDetectorsFailed(DownloadDetectorsEvent dde) {
      PatchProEvent pe = null;
      Throwable failure = null;

      try {
        failure = new Throwable(dde.getErrorMessage());
        model.setPatchProFailure(failure);
        log.println(this, 3, "Download detectors failed." + failure.getMessage());
        pe = new PatchProEvent(model);
        model.dispatchPatchProFailedEvent(pe);
      } catch (Exception e) {
        log.printStackTrace(this, 3, e);
      }
    }
  }


  /**
   * Sequencing thread: runs the state machine with 8 and 8 while listening to every earlier stage.
   * It registers on the model's own sequencerListeners, since sequencer events reach it only
   * through the model's relay methods.
   */
  private  class InnerSequencerThread extends Thread
                      implements DownloadPatchDBListener,
                                 RealizationDetectorListener,
                                 DownloadDetectorsListener,
                                 BaseDataDetectorListener,
                                 SequencerListener {
    PatchProModel model = null;
    /**
     * Stays true unless all four analysis stages were done when setModel ran. It chooses between
     * the five-way average and the sequencer's own percentage.
     */
    boolean restarted = true;

    public void setModel(PatchProModel model) {
      this.model = model;
      // Cleared so only runSequencer's success sets it again.
      model.sequencerDone=false;
      if (model.baseDataDetectorsDone && 
          model.downloadPatchDBDone && 
          model.downloadDetectorsDone && 
          realizationDetectorsDone == true) {
        restarted = false;
      }
    }

    public void run() {
      PatchProEvent pe = null;
      Throwable failure = null;

      try {
        dbBuilder.addListener (this);
        hostAnalyzer.addListener((BaseDataDetectorListener) this);
        hostAnalyzer.addListener((DownloadDetectorsListener) this);
        hostAnalyzer.addListener((RealizationDetectorListener) this);
        addListener((SequencerListener)this);
        // While inSeq is set, updateAnalyzeHostProgress is a no-op, so the done callbacks below
        // that call it cannot overwrite the sequencer's combined figure.
        inSeq = true;
        stateMachine.start(8, 8);
      } catch (Throwable thrown) {
        failure = thrown;
        model.setPatchProFailure(failure);
        pe = new PatchProEvent(model);
        model.dispatchPatchProFailedEvent(pe);
      } finally {
        removeListener ((SequencerListener) this);
        hostAnalyzer.removeListener((RealizationDetectorListener)this);
        hostAnalyzer.removeListener((DownloadDetectorsListener)this);
        hostAnalyzer.removeListener((BaseDataDetectorListener) this);
        dbBuilder.removeListener(this);
        inSeq = false;
        pe = new PatchProEvent(model);
        model.dispatchPatchProDoneEvent(pe);
      }
    }

    public void downloadDetectorsProgress(DownloadDetectorsEvent dde) {
      PatchProEvent pe = null;

      HostAnalyzer hostAnalyzer = (HostAnalyzer)dde.getSource();
      model.downloadDetectorsProgress = hostAnalyzer.getDetectorDownloadProgress();
      model.updateSequencerProgress(restarted);
      pe = new PatchProEvent(model, dde.getErrorMessage());
      model.dispatchPatchProProgressEvent(pe);
    }

    public void downloadDetectorsDone(DownloadDetectorsEvent dde) {
      model.downloadDetectorsDone = true;
      log.println(this, 7, " model.downloadDetectorsDone is set to true.");
      // Calls updateAnalyzeHostProgress, which inSeq turns into a no-op during this run.
      model.updateAnalyzeHostProgress();
    }

    public void downloadDetectorsFailed(DownloadDetectorsEvent dde) {
      PatchProEvent pe = null;
      Throwable failure = null;

      try {
        failure = new Throwable(dde.getErrorMessage());
        model.setPatchProFailure(failure);
        log.println(this, 3, "Download detectors failed." + failure.getMessage());
        pe = new PatchProEvent(model);
        model.dispatchPatchProFailedEvent(pe);
      } catch (Exception e) {
        log.printStackTrace(this, 3, e);
      }
    }

   public void baseDataDetectorProgress(BaseDataDetectorEvent bdp) {
      PatchProEvent pe = null;

      model.baseDataDetectorProgress =
          ((HostAnalyzer)bdp.getSource()).getBaseDataProgress();
      model.updateSequencerProgress(restarted);
      pe = new PatchProEvent(model, bdp.getErrorMessage());
      model.dispatchPatchProProgressEvent(pe);
    }

    public void baseDataDetectorDone(BaseDataDetectorEvent bde) {
      model.baseDataDetectorsDone = true;
      model.updateAnalyzeHostProgress();
    }

    public void baseDataDetectorFailed(BaseDataDetectorEvent bde) {
      PatchProEvent pe = null;
      Throwable failure = null;

      try {
        failure = new Throwable(bde.getErrorMessage());
        model.setPatchProFailure(failure);
        log.println(this, 3, "No detectors to download." + failure.getMessage());
        pe = new PatchProEvent(model);
        model.dispatchPatchProFailedEvent(pe);
      } catch (Exception e) {
        log.printStackTrace(this, 3, e);
      }
    }

    public void realizationDetectorProgress(RealizationDetectorEvent rdp) {
      PatchProEvent pe = null;
      model.realizationDetectorProgress =
          ((HostAnalyzer)rdp.getSource()).getRealizationProgress();
      model.updateSequencerProgress(restarted);
      pe = new PatchProEvent(model, rdp.getErrorMessage());
      model.dispatchPatchProProgressEvent(pe);
    }

    public void realizationDetectorDone(RealizationDetectorEvent rde) {
      realizationDetectorsDone = true;
      model.updateSequencerProgress(restarted);
    }

    public void realizationDetectorFailed(RealizationDetectorEvent rde) {
      // Sends the failed event without recording a failure, so getPatchProFailure reports whatever
      // was recorded earlier, or the generic exception.
      model.dispatchPatchProFailedEvent(new PatchProEvent(model));
    }

    public void downloadPatchDBProgress(DownloadPatchDBEvent dbp) {
      PatchProEvent pe = null;
      PatchDBBuilder dbBuilder = (PatchDBBuilder)dbp.getSource();
      model.downloadPatchDBProgress = dbBuilder.percentComplete();
      model.updateSequencerProgress(restarted);
      pe = new PatchProEvent( model, dbp.getErrorMessage());
      model.dispatchPatchProProgressEvent(pe);
    }

    public void downloadPatchDBDone(DownloadPatchDBEvent dbe) {
      model.downloadPatchDBDone = true;
      model.updateSequencerProgress(restarted);
    }

    public void downloadPatchDBFailed(DownloadPatchDBEvent dbe) {
      model.dispatchPatchProFailedEvent(new PatchProEvent(model));
    }

    public void sequencerProgress(SequencerEvent se) {
      PatchProEvent pe = null;
      GroupPatchSequencer sequencer = (GroupPatchSequencer)se.getSource();

      model.sequencerProgress = sequencer.getStatus();
      model.updateSequencerProgress(restarted);
      pe = new PatchProEvent(model, se.getErrorMessage());
      model.dispatchPatchProProgressEvent(pe);
    }

    public void sequencerDone(SequencerEvent se) {
      // Only refreshes the figure; the sequencerDone flag itself is set by runSequencer.
      model.updateSequencerProgress(restarted);
    }

    public void sequencerFailed(SequencerEvent se) {
      PatchProEvent pe = null;
      Throwable failure = null;

      try {
        failure = new Throwable(se.getErrorMessage());
        model.setPatchProFailure(failure);
        log.println(this, 3, "Error with sequencer." + failure.getMessage());
        pe = new PatchProEvent(model);
        model.dispatchPatchProFailedEvent(pe);
      } catch (Exception e) {
        log.printStackTrace(this, 3, e);
      }
    }
  }


  /**
   * Download thread: runs the state machine with 9 and 9, listening to every stage up to patch
   * download.
   */
  private  class InnerDownloadPatchThread extends Thread
             implements DownloadPatchDBListener,
                        RealizationDetectorListener,
                        DownloadDetectorsListener,
                        BaseDataDetectorListener,
                        SequencerListener,
                        DownloadPatchListener {
    PatchProModel model = null;
    /**
     * False only if all five earlier stages were done at setModel; then overall progress is the
     * download percentage alone.
     */
    boolean restarted = true;

    public void setModel(PatchProModel model) {
      this.model = model;
      model.downloadPatchDone = false;
      if(model.baseDataDetectorsDone &&  
         model.downloadPatchDBDone && 
         model.downloadDetectorsDone && 
         realizationDetectorsDone &&
         sequencerDone == true) {
        restarted = false;
      }
    }

    public void run() {
      PatchProEvent pe = null;
      Throwable failure = null;

      try {
        dbBuilder.addListener(this);
        hostAnalyzer.addListener((BaseDataDetectorListener) this);
        hostAnalyzer.addListener((DownloadDetectorsListener)this);
        hostAnalyzer.addListener((RealizationDetectorListener)this);
        addListener((SequencerListener)this);
        // Registered on the downloader current at start. If a host set during the run replaces it,
        // the new one takes this listener over, and the finally block removes it from whichever
        // downloader is current then.
        patchDownloader.addDownloadPatchListener(this);
        stateMachine.start(9, 9);
      } catch (Throwable thrown) {
        failure = thrown;
        model.setPatchProFailure(failure);
        pe = new PatchProEvent(model);
        model.dispatchPatchProFailedEvent(pe);
      } finally {
        patchDownloader.removeDownloadPatchListener(this);
        removeListener ((SequencerListener) this);
        hostAnalyzer.removeListener((RealizationDetectorListener)this);
        hostAnalyzer.removeListener((DownloadDetectorsListener)this);
        hostAnalyzer.removeListener((BaseDataDetectorListener)this);
        dbBuilder.removeListener(this);
        pe = new PatchProEvent(model);
        model.dispatchPatchProDoneEvent(pe);
      }
    }

    public void downloadDetectorsProgress(DownloadDetectorsEvent dde) {
      PatchProEvent pe = null;

      HostAnalyzer hostAnalyzer = (HostAnalyzer)dde.getSource();
      model.downloadDetectorsProgress = hostAnalyzer.getDetectorDownloadProgress();
      model.updateDownloadPatchProgress(restarted);
      pe = new PatchProEvent(model, dde.getErrorMessage());
      model.dispatchPatchProProgressEvent(pe);
    }

    public void downloadDetectorsDone(DownloadDetectorsEvent dde) {
      model.downloadDetectorsDone = true;
      model.updateDownloadPatchProgress(restarted);
    }

    public void downloadDetectorsFailed(DownloadDetectorsEvent dde) {
      PatchProEvent pe = null;
      Throwable failure = null;

      try {
        failure = new Throwable(dde.getErrorMessage());
        model.setPatchProFailure(failure);
        log.println(this, 3, "Download detectors failed." + failure.getMessage());
          pe = new PatchProEvent(model);
          model.dispatchPatchProFailedEvent(pe);
      } catch (Exception e) {
        log.printStackTrace(this, 3, e);
      }     
    }

    public void baseDataDetectorProgress(BaseDataDetectorEvent bdp) {
      PatchProEvent pe = null;

      model.baseDataDetectorProgress =
          ((HostAnalyzer)bdp.getSource()).getBaseDataProgress();
      model.updateDownloadPatchProgress(restarted);
      pe = new PatchProEvent(model, bdp.getErrorMessage());
      model.dispatchPatchProProgressEvent(pe);
    }
    public void baseDataDetectorDone(BaseDataDetectorEvent bde) {
      model.baseDataDetectorsDone = true;
      model.updateDownloadPatchProgress(restarted);
    }

    public void baseDataDetectorFailed(BaseDataDetectorEvent bde) {
      PatchProEvent pe = null;
      Throwable failure = null;

      try {
        failure = new Throwable(bde.getErrorMessage());
        model.setPatchProFailure(failure);
        log.println(this, 3, "No detectors to download." + failure.getMessage());
        pe = new PatchProEvent(model);
        model.dispatchPatchProFailedEvent(pe);       
      } catch (Exception e) {
        log.printStackTrace(this, 3, e);
      }
    }

    public void downloadPatchProgress(DownloadPatchEvent dp) {
      PatchProEvent pe = null;
      GroupPatchDownloader downloader = (GroupPatchDownloader)dp.getSource();

      // The downloader's status becomes the download stage percentage before the weighted total is
      // recomputed.
      model.downloadPatchProgress = downloader.getStatus() ;
      model.updateDownloadPatchProgress(restarted);
      pe = new PatchProEvent(model, dp.getErrorMessage());
      model.dispatchPatchProProgressEvent(pe);
    }

    public void downloadPatchDone(DownloadPatchEvent dp) {
      // Refreshes progress only; the done event comes from run's finally block.
      model.updateDownloadPatchProgress(restarted);
    }

    public void downloadPatchFailed(DownloadPatchEvent dp) {
      PatchProEvent pe = null;
      Throwable failure = null;

      try {
        failure = new Throwable(dp.getErrorMessage());
        model.setPatchProFailure(failure);
        log.println(this, 3, "Error: downloading patches." + failure.getMessage());
        pe = new PatchProEvent(model);
        model.dispatchPatchProFailedEvent(pe);
      } catch (Exception e) {
        log.printStackTrace(this, 3, e);
      }
    }

    public void realizationDetectorProgress(RealizationDetectorEvent rdp) {
      PatchProEvent pe = null;
      model.realizationDetectorProgress =
          ((HostAnalyzer)rdp.getSource()).getRealizationProgress();
      model.updateDownloadPatchProgress(restarted);
      pe = new PatchProEvent(model, rdp.getErrorMessage());
      model.dispatchPatchProProgressEvent(pe);
    }
 
    public void realizationDetectorDone(RealizationDetectorEvent rde) {
      realizationDetectorsDone = true;
      model.updateDownloadPatchProgress(restarted);
    }

    public void realizationDetectorFailed(RealizationDetectorEvent rde) {
      model.dispatchPatchProFailedEvent(new PatchProEvent(model));
    }

    public void downloadPatchDBProgress(DownloadPatchDBEvent dbp) {
      PatchProEvent pe = null;
      PatchDBBuilder dbBuilder = (PatchDBBuilder)dbp.getSource();
      model.downloadPatchDBProgress = dbBuilder.percentComplete();
      model.updateDownloadPatchProgress(restarted);
      pe = new PatchProEvent(model, dbp.getErrorMessage());
      model.dispatchPatchProProgressEvent(pe);
    }

    public void downloadPatchDBDone(DownloadPatchDBEvent dbe) {
      model.downloadPatchDBDone = true;
      model.updateDownloadPatchProgress(restarted);
    }

    public void downloadPatchDBFailed(DownloadPatchDBEvent dbe) {
      model.dispatchPatchProFailedEvent(new PatchProEvent(model));
    }

    public void sequencerProgress(SequencerEvent se) {
      PatchProEvent pe = null;
      GroupPatchSequencer sequencer = (GroupPatchSequencer)se.getSource();

      model.sequencerProgress = sequencer.getStatus() ;
      model.updateDownloadPatchProgress(restarted);
      pe = new PatchProEvent(model, se.getErrorMessage());
      model.dispatchPatchProProgressEvent(pe);
    }

    public void sequencerDone(SequencerEvent se) {
       model.updateDownloadPatchProgress(restarted);
    }

    public void sequencerFailed(SequencerEvent se) {
      model.dispatchPatchProFailedEvent(new PatchProEvent(model));
    }
  }

  /**
   * Thread manager for PatchProModel
   */
  private  class InnerInstallPatchThread extends Thread 
                       implements DownloadPatchDBListener,
                                  RealizationDetectorListener,
                                  DownloadDetectorsListener,
                                  BaseDataDetectorListener,
                                  SequencerListener,
                                  DownloadPatchListener,
                                  InstallPatchListener {
    PatchProModel model = null;
    /**
     * False only if all six earlier stages were done at setModel, in which case overall progress
     * is the install percentage alone.
     */
    boolean restarted = true;

    public void setModel(PatchProModel model) {
      this.model = model;
      model.installPatchDone = false;
      if(model.baseDataDetectorsDone &&  
         model.downloadPatchDBDone && 
         model.downloadDetectorsDone && 
         realizationDetectorsDone &&
         sequencerDone &&
         model.downloadPatchDone == true) {
          restarted = false;
      }
    }

    public void run() {
      PatchProEvent pe = null;
      Throwable failure = null;
      
      try {
        dbBuilder.addListener(this);
        hostAnalyzer.addListener((BaseDataDetectorListener) this);
        hostAnalyzer.addListener((DownloadDetectorsListener)this);
        hostAnalyzer.addListener((RealizationDetectorListener)this);
        addListener((SequencerListener) this);
        patchDownloader.addDownloadPatchListener(this);
        // The installer is the one built in initializeModel and shared by every install run.
        patchInstaller.addListener(this);
        stateMachine.start(10, 10);
      } catch (Throwable thrown) {
        failure = thrown;
        model.setPatchProFailure(failure);
        pe = new PatchProEvent(model);
        model.dispatchPatchProFailedEvent(pe);
      } finally {
        patchDownloader.removeDownloadPatchListener(this);
        patchInstaller.removeListener(this);
        removeListener ((SequencerListener) this);
        hostAnalyzer.removeListener((RealizationDetectorListener)this);
        hostAnalyzer.removeListener((DownloadDetectorsListener)this);
        hostAnalyzer.removeListener((BaseDataDetectorListener)this);
        dbBuilder.removeListener(this);

        // Exceptions are collected from the host the install used: the caller's host when
        // external, otherwise the analyzed one.
        if (model.hostIsExternal) {
          model.setPatchProExceptions(readOnlyTargetHost.getSessionData().getPatchProExceptions());
        } else {
          model.setPatchProExceptions(targetHost.getSessionData().getPatchProExceptions());
        }

        // In non-interactive mode an install status e-mail for the host is sent before the done
        // event.
        if (!modelIsInteractive) {
          StatusEMail sem = new StatusEMail(readOnlyTargetHost);
          sem.sendInstallStatusEMail();
        } 
        
        pe = new PatchProEvent(model);
        model.dispatchPatchProDoneEvent(pe);
      }
    }
    
    public void downloadDetectorsProgress(DownloadDetectorsEvent dde) {
      PatchProEvent pe = null;

      HostAnalyzer hostAnalyzer = (HostAnalyzer)dde.getSource();
      model.downloadDetectorsProgress = hostAnalyzer.getDetectorDownloadProgress();
      model.updateInstallPatchProgress(restarted);
      pe = new PatchProEvent(model, dde.getErrorMessage());
      model.dispatchPatchProProgressEvent(pe);
    }

    public void downloadDetectorsDone(DownloadDetectorsEvent dde) {
      model.downloadDetectorsDone = true;
      model.updateInstallPatchProgress(restarted);
    }

    public void downloadDetectorsFailed(DownloadDetectorsEvent dde) {
      PatchProEvent pe = null;
      Throwable failure = null;

      try {
        failure = new Throwable(dde.getErrorMessage());
        model.setPatchProFailure(failure);
        log.println(this, 3, "Realization detector failed." + failure.getMessage());
        pe = new PatchProEvent(model);
        model.dispatchPatchProFailedEvent(pe);
      } catch (Exception e) {
        log.printStackTrace(this, 3, e);
      }
    }

    public void baseDataDetectorProgress(BaseDataDetectorEvent e) {
      PatchProEvent pe = null;

      model.baseDataDetectorProgress = ((HostAnalyzer)e.getSource()).getBaseDataProgress();
      model.updateInstallPatchProgress(restarted);
      pe = new PatchProEvent(model, e.getErrorMessage());
      model.dispatchPatchProProgressEvent(pe);
    }

    public void baseDataDetectorDone(BaseDataDetectorEvent bde) {
      model.baseDataDetectorsDone = true;
      model.updateInstallPatchProgress(restarted);
    }

    public void baseDataDetectorFailed(BaseDataDetectorEvent bde) {
      PatchProEvent pe = null;
      Throwable failure = null;

      try {
        failure = new Throwable(bde.getErrorMessage());
        model.setPatchProFailure(failure);
        log.println(this, 3, " Base Data detectors failed." + failure.getMessage());
        pe = new PatchProEvent(model);
        model.dispatchPatchProFailedEvent(pe);
      } catch (Exception e) {
        log.printStackTrace(this, 3, e);
      }
    }

    public void downloadPatchProgress(DownloadPatchEvent dp) {
      PatchProEvent pe = null;
      GroupPatchDownloader downloader = (GroupPatchDownloader)dp.getSource();

      model.downloadPatchProgress = downloader.getStatus() ;
      model.updateInstallPatchProgress(restarted);
      pe = new PatchProEvent(model, dp.getErrorMessage());
      model.dispatchPatchProProgressEvent(pe);
    }

    public void downloadPatchDone(DownloadPatchEvent dp) {
      // Unlike the download thread's handler, this one also sends a progress event.
      PatchProEvent pe = null;
      model.updateInstallPatchProgress(restarted);
      pe = new PatchProEvent(model);
      model.dispatchPatchProProgressEvent(pe);
    }

    public void downloadPatchFailed(DownloadPatchEvent dp) {
      PatchProEvent pe = null;
      Throwable failure = null;

      try {
        failure = new Throwable(dp.getErrorMessage());
        model.setPatchProFailure(failure);
        log.println(this, 3, "Problem downloading patches: " + failure.getMessage());
        pe = new PatchProEvent(model);
        model.dispatchPatchProFailedEvent(pe);
        } catch (Exception e) {
        log.printStackTrace(this, 3, e);
      }
    }

    public void realizationDetectorProgress(RealizationDetectorEvent rdp) {
      PatchProEvent pe = null;
      model.realizationDetectorProgress=
          ((HostAnalyzer)rdp.getSource()).getRealizationProgress();
      model.updateInstallPatchProgress(restarted);
      pe = new PatchProEvent(model, rdp.getErrorMessage());
      model.dispatchPatchProProgressEvent(pe);
    }

    public void realizationDetectorDone(RealizationDetectorEvent e) {
      realizationDetectorsDone = true;
      model.updateInstallPatchProgress(restarted);
      PatchProEvent pe = new PatchProEvent(model, e.getErrorMessage());
      model.dispatchPatchProProgressEvent(pe);
    }

    public void realizationDetectorFailed(RealizationDetectorEvent rde) {
      model.dispatchPatchProFailedEvent(new PatchProEvent(model));
    }

    public void downloadPatchDBProgress(DownloadPatchDBEvent dbp) {
      PatchProEvent pe = null;
      PatchDBBuilder dbBuilder = (PatchDBBuilder)dbp.getSource();
      model.downloadPatchDBProgress = dbBuilder.percentComplete();
      model.updateInstallPatchProgress(restarted);
      pe = new PatchProEvent( model, dbp.getErrorMessage());
      model.dispatchPatchProProgressEvent(pe);
    }

    public void downloadPatchDBDone(DownloadPatchDBEvent dbe) {
      model.downloadPatchDBDone = true;
      model.updateInstallPatchProgress(restarted);
    }

    public void downloadPatchDBFailed(DownloadPatchDBEvent dbe) {
      model.dispatchPatchProFailedEvent(new PatchProEvent(model));
    }

    public void sequencerProgress(SequencerEvent se) {
      PatchProEvent pe = null;
      GroupPatchSequencer sequencer = (GroupPatchSequencer)se.getSource();

      model.sequencerProgress = sequencer.getStatus() ;
      model.updateInstallPatchProgress(restarted);
      pe = new PatchProEvent(model, se.getErrorMessage());
      model.dispatchPatchProProgressEvent(pe);
    }

    public void sequencerDone(SequencerEvent se) {
       model.updateInstallPatchProgress(restarted);
    }

    public void sequencerFailed(SequencerEvent se) {
      model.dispatchPatchProFailedEvent(new PatchProEvent(model));
    }

    public void installPatchProgress(InstallPatchEvent ipe) {
      PatchProEvent pe = null;
      GroupPatchBundleInstaller patchInstaller = (GroupPatchBundleInstaller)ipe.getSource();
      // The installer's completion becomes the install stage percentage, the heaviest weight in
      // the restarted total.
      model.installPatchProgress = patchInstaller.percentComplete();
      model.updateInstallPatchProgress(restarted);
      pe = new PatchProEvent(model, ipe.getErrorMessage());
      model.dispatchPatchProProgressEvent(pe);
    }

    public void installPatchDone(InstallPatchEvent ipe) {
      model.updateInstallPatchProgress(restarted);
    }

    public void installPatchFailed(InstallPatchEvent ipe) {
      PatchProEvent pe = null;
      Throwable failure = null;

      try {
        // Install failures are wrapped in NonFatalException, unlike the plain Throwable used for
        // other stages. installPatches also calls this method directly for its host checks.
        failure = new NonFatalException(ipe.getErrorMessage());
        model.setPatchProFailure(failure);
        log.println(this, 3, "Problem installing patches: " + failure.getMessage());
        pe = new PatchProEvent(model);
        model.dispatchPatchProFailedEvent(pe);
      } catch (Exception e) {
        log.printStackTrace(this, 3, e);
      }
    }
  }

  /**
   * Creates fresh zero Percentage objects for every stage and the total, so a Percentage obtained
   * earlier from getPatchProProgress stops changing once a new task begins.
   */
  private void initializeProgress() {
      patchproProgress = new Percentage(0);
      baseDataDetectorProgress = new Percentage(0);
      downloadPatchDBProgress = new Percentage(0);
      downloadDetectorsProgress = new Percentage(0);
      realizationDetectorProgress = new Percentage(0);
      sequencerProgress= new Percentage(0);
      downloadPatchProgress=new Percentage(0);
      installPatchProgress = new Percentage(0);

  }

  private void updateInitializeDatabaseProgress() {
    // Database-only task: the total follows the database percentage.
    patchproProgress.setPercentage(downloadPatchDBProgress.getPercentage());
  }

  private void updateAbbreviatedHostProgress() {
    // Abbreviated host task: the total follows the base data percentage.
    patchproProgress.setPercentage(baseDataDetectorProgress.getPercentage());
  }

  private void updateAnalyzeHostProgress() {
    // the sequencer thread reports its own progress
    if (inSeq == true) {
      return;
    }
    int bddPercentage = baseDataDetectorProgress.getPercentage();
    int dbPercentage = downloadPatchDBProgress.getPercentage();
    int ddPercentage = downloadDetectorsProgress.getPercentage();
    int rdPercentage = realizationDetectorProgress.getPercentage();

    // Plain average with integer division. For example, base 100, database 100, detector download
    // 50 and realization 0 give 250 / 4 = 62.
    int totalPercentage = (bddPercentage + dbPercentage + ddPercentage + rdPercentage) / 4;
    
    patchproProgress.setPercentage(totalPercentage);
  }

  public void updateSequencerProgress(boolean restarted) {
    // When restarted, a five-way average: four stages at 100 and sequencing at 50 give 450 / 5 =
    // 90. Otherwise the sequencer percentage alone is shown.
    if(restarted) {
      int bddPercentage = baseDataDetectorProgress.getPercentage();
      int dbPercentage = downloadPatchDBProgress.getPercentage();
      int ddPercentage = downloadDetectorsProgress.getPercentage();
      int rdPercentage = realizationDetectorProgress.getPercentage();
      int sPercentage = sequencerProgress.getPercentage();
      

      int totalPercentage = (bddPercentage + dbPercentage + ddPercentage +
                  rdPercentage + sPercentage )/5 ;
      
      patchproProgress.setPercentage(totalPercentage);
    } else {
      patchproProgress.setPercentage(sequencerProgress.getPercentage());
    }
  }

  public void updateDownloadPatchProgress(boolean restarted) {
    if(restarted) {
      int bddPercentage = baseDataDetectorProgress.getPercentage();
      int dbPercentage = downloadPatchDBProgress.getPercentage();
      int ddPercentage = downloadDetectorsProgress.getPercentage();
      int rdPercentage = realizationDetectorProgress.getPercentage();
      int sPercentage = sequencerProgress.getPercentage();
      int dpPercentage = downloadPatchProgress.getPercentage();
      

      // Each of the five earlier stages weighs one and download five, over 10. All earlier stages
      // at 100 and download at 40 give (500 + 200) / 10 = 70.
      int totalPercentage = (bddPercentage + dbPercentage + ddPercentage +
                  rdPercentage + sPercentage + dpPercentage*5)/10 ;
      
      patchproProgress.setPercentage(totalPercentage);
    } else {
      patchproProgress.setPercentage(downloadPatchProgress.getPercentage());
    }
  }

  public void updateInstallPatchProgress(boolean restarted) {
    if(restarted) {
      int bddPercentage = baseDataDetectorProgress.getPercentage();
      int dbPercentage = downloadPatchDBProgress.getPercentage();
      int ddPercentage = downloadDetectorsProgress.getPercentage();
      int rdPercentage = realizationDetectorProgress.getPercentage();
      int sPercentage = sequencerProgress.getPercentage();
      int dpPercentage = downloadPatchProgress.getPercentage();
      int ipPercentage = installPatchProgress.getPercentage();

      // Each of the five earlier stages weighs 2, download 15 and install 25, summing to 50.
      // Earlier stages at 100, download at 100 and install at 20 give (1000 + 1500 + 500) / 50 =
      // 60.
      int totalPercentage = (bddPercentage*2 + dbPercentage*2 + ddPercentage*2 +
                  rdPercentage*2 + sPercentage*2 + dpPercentage*15 + 
                  ipPercentage*25)/50 ;
      patchproProgress.setPercentage(totalPercentage);
    } else {
      patchproProgress.setPercentage(installPatchProgress.getPercentage());
       
    }
  }

  public Percentage getPatchProProgress() {
    // Returns the live object, which is replaced at each task start.
    return patchproProgress;
  }


  /*****************************************************
    *
    *  Methods to dispatch events
    *
   *****************************************************/



  public void sequencerProgress(SequencerEvent se) {
    // Relays sequencer events from the current sequencer to every registered SequencerListener,
    // inner threads included.
    Enumeration enumeration = sequencerListeners.elements();
    SequencerListener listener;

    while (enumeration.hasMoreElements()) {
      listener = (SequencerListener)enumeration.nextElement();
      listener.sequencerProgress(se);
    }
  }

  public void sequencerDone(SequencerEvent se) {
    Enumeration enumeration = sequencerListeners.elements();
    SequencerListener listener;

    while (enumeration.hasMoreElements()) {
      listener = (SequencerListener)enumeration.nextElement();
      listener.sequencerDone(se);
    }
  }

  public void sequencerFailed(SequencerEvent se) {
    Enumeration enumeration = sequencerListeners.elements();
    SequencerListener listener;

    while (enumeration.hasMoreElements()) {
      listener = (SequencerListener)enumeration.nextElement();
      listener.sequencerFailed(se);
    }
  }

  /**
   * Each dispatch method calls listeners on the calling thread in registration order; a listener
   * that throws stops delivery to the rest and the exception reaches the caller.
   */
  public void dispatchPatchProProgressEvent(PatchProEvent pe) {
    Enumeration enumeration = patchproListeners.elements();
    PatchProListener listener;

    while (enumeration.hasMoreElements()) {
      listener = (PatchProListener)enumeration.nextElement();
      listener.patchproProgress(pe);
    }
  }

  public void dispatchPatchProDoneEvent(PatchProEvent pe) {
    Enumeration enumeration = patchproListeners.elements();
    PatchProListener listener;

    while (enumeration.hasMoreElements()) {
      listener = (PatchProListener)enumeration.nextElement();
      listener.patchproDone(pe);
    }
  }

  public void dispatchPatchProFailedEvent(PatchProEvent pe) {
    Enumeration enumeration = patchproListeners.elements();
    PatchProListener listener;

    while (enumeration.hasMoreElements()) {
      listener = (PatchProListener)enumeration.nextElement();
      listener.patchproFailed(pe);
    }
  }

  public Collection getPatchProExceptions() {
    // Null until an install thread finishes or installPatches reports a host failure.
    return patchProExceptions;
  }
  
  private void setPatchProExceptions( Collection patchProExceptions ) {
    this.patchProExceptions = patchProExceptions;
  }

    /**
   * Given a PatchID, this method will retrieve the latest corresponding
   * Patch object from the target host's Patch database.
   *
   * @param patchID the unique patch identifier
   *
   * @return Patch object
   *
   * @exception NoSuchPatchException If:<ol>
   *                                 <li>The PatchID was not found in the
   *                                 database.
   *                                 <li>The host is undefined or has no
   *                                 Patch database.
   *                                 <li>The PatchDB object encountered an
   *                                 exception.
   *                                 </ol>
   *
   */
   public Patch getPatch(PatchID patchID) throws NoSuchPatchException {

      // Every failure is logged and becomes NoSuchPatchException: no host, no database, an
      // exception from the lookup, or no matching patch.
      if (readOnlyTargetHost == null) {
         log.println(this, 4, "PatchProModel.getPatch(): Unable to retrieve "+
                     "Patch objectfor patch " +patchID.getPatchID() +" since "+
                     "the host is undefined");
         throw new NoSuchPatchException("Host is undefined");
      }

      PatchDB patchDB = readOnlyTargetHost.getSessionData().getPatchDB();
      if (patchDB == null) {
         log.println(this, 4, "PatchProModel.getPatch(): Unable to retrieve "+
                     "Patch objectfor patch " +patchID.getPatchID() +" since "+
                     "the Patch database does not exists");
         throw new NoSuchPatchException("Patch database does not exists");
      }

      PatchImpl patch;
      try {
         // The latest revision is requested and cast to PatchImpl; a ClassCastException is caught
         // with the other exceptions.
         patch = (PatchImpl)patchDB.getLatestPatch(patchID);
      } catch (Exception ex) {
         log.println(this, 4, "PatchProModel.getPatch(): Unable to "+
                     "retrieve the latest patch for patch " +patchID.getPatchID()+
                     "."+" Exception encountered: "+ex.getMessage());
         log.printStackTrace(this, 7, ex);
         throw new NoSuchPatchException("Unable to retrieve the latest"+
                                        "patch: "+ex.getMessage());
      }
      if (patch == null) {
         log.println(this, 4, "PatchProModel.getPatch(): " +patchID+
                     " could not be found in the Patch database");
         throw new NoSuchPatchException("No such patch found in the Patch"+
                                        "database");
      }
      return patch;
   }

    /**
     * Sets up the host on which to install the patches, looked up
     * among the target host's associates by address.
     * 
     * @param hostnameIP   Host name (or IP address) of the install host
     *
     * @throws PatchProException The associate lookup failed.
     * 
     * @see #resetInstallHost
     *
     */
    public void setInstallHost(String hostnameIP) throws PatchProException {
       // Requires the main host; the address is stored even if the lookup then throws.
       hostToInstallAddress = hostnameIP;
       hostToInstall= readOnlyTargetHost.getAssociateByAddress(hostToInstallAddress);
    }

    /**
     * Sets the install host status to "unset" and recreates the
     * patch database builder for the target host.
     *
     * @see #setInstallHost
     */
    public void resetInstallHost() {
      hostToInstallAddress = null;
      hostToInstall = null;
      // The replacement builder is bound to targetHost, which is null after setHost, and no
      // listeners are carried over from the old builder.
      dbBuilder=new GroupPatchDBBuilder(targetHost);

    }

    /**
     * Returns the install host, or null if none is set.
     *
     * @return the install host.
     *
     * @see #setInstallHost
     *
     */
    public ReadOnlyHost getInstallHost() {
        return hostToInstall;
    }

};

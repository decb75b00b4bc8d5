/*
 * Base for the model tests. Before each test it copies stubs/host into a temporary folder, points
 * the shared properties at that copy, the stub server, the stub patchadd and a download folder,
 * and builds a fresh model with itself as listener. Progress and failure messages are kept in
 * vectors, and patchproDone releases a semaphore that await takes, so each started job needs one
 * await. Helpers build patch lists, hosts as a caller describes them, and an address where nothing
 * listens.
 */
package com.sun.patchpro.model;

import static org.junit.Assert.assertTrue;

import com.sun.patchpro.host.Host;
import com.sun.patchpro.patch.PatchID;
import com.sun.patchpro.patch.PatchImpl;
import com.sun.patchpro.patch.PatchList;
import com.sun.patchpro.patch.PatchListImpl;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * A model on a temporary copy of the sample host, reading the sample patch server, with a
 * listener that records its events.
 */
public abstract class ModelFixture implements PatchProListener {
  /**
   * A fresh folder for each test, which the rule deletes afterwards.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  /**
   * getInstance returns a shared object, so setUpModel clears it each time to keep one test's
   * settings out of the next.
   */
  protected PatchProProperties properties = PatchProProperties.getInstance();
  protected PatchProModel model;
  protected File root;
  protected File downloads;
  protected Vector progress = new Vector();
  protected Vector failures = new Vector();
  protected Runnable onProgress = null;
  private Semaphore done = new Semaphore(0);

  @Before
  public void setUpModel() throws Exception {
    root = tmp.newFolder("host");
    Path stubs = new File("stubs/host").toPath();
    // Files.walk visits a directory before its contents, so each directory is created before the
    // files in it are copied; the start path is skipped because root already exists.
    for (Path p : (Iterable<Path>)Files.walk(stubs)::iterator)
      if (!p.equals(stubs))
        Files.copy(p, root.toPath().resolve(stubs.relativize(p)));
    // Only named here, not created.
    downloads = new File(tmp.getRoot(), "patches");
    properties.clear();
    properties.setProperty("patchpro.security.kslocation", new File(tmp.getRoot(), "ks").getPath());
    properties.setProperty("patchpro.patch.source", "file:" + new File("stubs/server").getAbsolutePath());
    properties.setProperty("patchpro.install.root", root.getPath());
    properties.setProperty("patchpro.patchadd", new File("stubs/bin/patchadd").getAbsolutePath());
    properties.setProperty("patchpro.download.directory", downloads.getPath());
    // Built after every property is set, since construction reads the keystore location and fails
    // without it.
    model = new PatchProModel(properties);
    model.addListener(this);
  }

  /** Waits for the job's patchproDone. */
  protected void await() throws InterruptedException {
    // The sixty-second bound turns a job that never reports done into a failure rather than a
    // hang; a permit left over from an unawaited done would let this return at once.
    assertTrue("the job did not end", done.tryAcquire(60, TimeUnit.SECONDS));
  }

  public void patchproProgress(PatchProEvent event) {
    // String.valueOf records a null message as "null" rather than skipping it, so progress.size
    // counts every event.
    progress.add(String.valueOf(event.getErrorMessage()));
    // onProgress runs on whichever thread delivers the event, which lets a test act in the middle
    // of a job, as the cancel test does.
    if (onProgress != null)
      onProgress.run();
  }

  public void patchproFailed(PatchProEvent event) {
    // The message is read from the model, not from the event.
    failures.add(model.getPatchProFailure().getMessage());
  }

  public void patchproDone(PatchProEvent event) {
    done.release();
  }

  protected static PatchList patches(String ids) throws Exception {
    PatchListImpl list = new PatchListImpl();
    StringTokenizer st = new StringTokenizer(ids);
    while (st.hasMoreTokens())
      list.add(new PatchImpl(new PatchID(st.nextToken()), "", new Vector(), new Vector()));
    return list;
  }

  protected static String list(Enumeration enumeration) {
    return Collections.list(enumeration).toString();
  }

  protected static String uname(String option) throws Exception {
    Process process = new ProcessBuilder("uname", option).start();
    return new String(process.getInputStream().readAllBytes()).trim();
  }

  /** A host as a caller describes it, with these packages and installed patches. */
  protected static Host host(String address, String packages, String patchIDs) throws Exception {
    Host host = new Host();
    host.setAddress(address);
    // A StringTokenizer enumerates the whitespace-separated tokens, so "SUNWcsr SUNWcsl" gives two
    // packages and an empty string gives none.
    host.setPackages(new Vector(Collections.list(new StringTokenizer(packages))));
    Vector installed = new Vector();
    StringTokenizer st = new StringTokenizer(patchIDs);
    while (st.hasMoreTokens())
      installed.add(new PatchID(st.nextToken()));
    host.setInstalledPatches(installed);
    return host;
  }

  /** The sample host described by a caller, as an imaged host with two associates. */
  protected Host imagedHost() throws Exception {
    Host host = host(null, "SUNWcsr SUNWcsl", "113000-03");
    host.setOperatingSystem(uname("-s"));
    host.setOSRelease(uname("-r"));
    host.setPlatform(uname("-i"));
    host.setArchitecture(uname("-p"));
    host.addAssociate(host("127.0.0.2", "SUNWesu", ""));
    host.addAssociate(host("127.0.0.3", "SUNWxwplt", ""));
    return host;
  }

  /** A URL on this machine where nothing answers. */
  protected static String deadSource() throws Exception {
    // Port 0 asks the system for a free port, and the socket closes on leaving the try, so the URL
    // points where nothing listens unless another process takes the port in the meantime.
    try (ServerSocket socket = new ServerSocket(0)) {
      return "http://127.0.0.1:" + socket.getLocalPort();
    }
  }

  protected String pkginfo(String pkg) throws Exception {
    // The path follows the layout copied from stubs/host.
    return Files.readString(new File(root, "var/sadm/pkg/" + pkg + "/pkginfo").toPath());
  }
}

/*
 * Runs four model jobs one after another: host analysis, assessment of needed patches, download
 * and installation, printing what each leaves behind. After starting each job the main thread
 * blocks on a semaphore that only patchproDone releases, so the jobs never overlap and each result
 * is read once its job has ended. Progress events print only when they carry a message, and
 * failures print the model's failure text.
 */
package example;

import com.sun.patchpro.host.ReadOnlyHost;
import com.sun.patchpro.model.PatchPro;
import com.sun.patchpro.model.PatchProEvent;
import com.sun.patchpro.model.PatchProListener;
import com.sun.patchpro.model.PatchProModel;
import com.sun.patchpro.model.PatchProProperties;

import java.io.File;
import java.io.FileInputStream;
import java.util.Collections;
import java.util.concurrent.Semaphore;

/**
 * The start of PatchPro: analyses the host, works out the patches it needs, downloads and
 * installs them, with the settings of a properties file (stubs/example.properties unless one is
 * named).
 */
public class PatchProExample implements PatchProListener {
  /**
   * Starts with no permits, so each acquire waits for exactly one patchproDone; a job that never
   * reports done leaves run blocked for good.
   */
  private Semaphore done = new Semaphore(0);
  private PatchPro model;

  public static void main(String[] args) throws Exception {
    PatchProProperties properties = PatchProProperties.getInstance();
    try (FileInputStream in =
        new FileInputStream(args.length > 0 ? args[0] : "stubs/example.properties")) {
      properties.load(in);
    }
    new PatchProExample().run(properties);
  }

  private void run(PatchProProperties properties) throws Exception {
    model = new PatchProModel(properties);
    // The listener is added before any job starts, so no done event can be missed.
    model.addListener(this);
    model.analyzeHost();
    // getHost is read only after analyzeHost has reported done.
    done.acquire();
    ReadOnlyHost host = model.getHost();
    System.out.println("Host: " + host.getOperatingSystem() + " " + host.getOSRelease() + ", platform " +
        host.getPlatform() + ", architecture " + host.getArchitecture());
    System.out.println("Installed patches: " + Collections.list(host.getInstalledPatches()));
    model.assessNeededPatches();
    done.acquire();
    System.out.println("Needed patches: " + model.getNeededPatches());
    model.downloadPatches(true);
    done.acquire();
    System.out.println("Unavailable patches: " + model.getUnavailablePatches());
    // The properties file must set example.backout.directory, since new File with a null path
    // throws NullPointerException.
    model.installPatches(new File(properties.getProperty("example.backout.directory")));
    done.acquire();
    System.out.println("Uninstalled patches: " + model.getUninstalledPatches());
    System.out.println("Installed patches: " + Collections.list(host.getInstalledPatches()));
  }

  public void patchproProgress(PatchProEvent event) {
    if (event.getErrorMessage() != null)
      System.out.println("  " + event.getErrorMessage());
  }

  public void patchproFailed(PatchProEvent event) {
    // model is assigned in run before this listener is registered, so it is set whenever a failure
    // arrives.
    System.out.println("  FAILED: " + model.getPatchProFailure().getMessage());
  }

  public void patchproDone(PatchProEvent event) {
    done.release();
  }
}

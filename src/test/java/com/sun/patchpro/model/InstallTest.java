/*
 * Tests installation through the stub patchadd, reading the result from the PATCHLIST line of each
 * package's pkginfo under the copied root. They cover installing the needed patches in order,
 * filling a backout directory, per-patch failures for a caller's list, refusing an imaged host
 * whose facts differ from this machine, and picking the install host among a host's associates.
 */
package com.sun.patchpro.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.patchpro.host.Host;
import com.sun.patchpro.patch.PatchID;
import com.sun.patchpro.util.LocalizedMessages;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;
import org.junit.Test;

public class InstallTest extends ModelFixture {
  /**
   * Assessment and then download, each awaited, so installPatches finds both the needed list and
   * the downloaded files.
   */
  private void downloadNeededPatches() throws Exception {
    model.assessNeededPatches();
    await();
    model.downloadPatches(true);
    await();
  }

  @Test
  public void neededPatchesInstallInOrder() throws Exception {
    downloadNeededPatches();
    model.installPatches();
    await();
    assertEquals("", model.getUninstalledPatches().toString());
    // New patches are expected after those already listed: SUNWcsr keeps 113000-03 first, and on
    // SUNWcsl 114400-01 precedes 112233-02, as in the sequenced order.
    assertTrue(pkginfo("SUNWcsl").contains("PATCHLIST=114400-01 112233-02\n"));
    assertTrue(pkginfo("SUNWcsr").contains("PATCHLIST=113000-03 112233-02\n"));
    assertTrue(pkginfo("SUNWesu").contains("PATCHLIST=118000-01\n"));
    assertTrue(model.getPatchProExceptions().isEmpty());
    // Analysing and assessing again after the install is expected to leave nothing needed, so the
    // host must pick up the new patch lists.
    model.analyzeHost();
    await();
    model.assessNeededPatches();
    await();
    assertEquals("", model.getNeededPatches().toString());
    assertEquals("[]", failures.toString());
  }

  @Test
  public void backoutDirectoryFills() throws Exception {
    downloadNeededPatches();
    File backout = new File(tmp.getRoot(), "backout");
    model.installPatches(backout);
    await();
    String[] saved = backout.list();
    Arrays.sort(saved);
    // One backout subdirectory is expected per installed patch, holding saved package files such
    // as SUNWesu.pkginfo.
    assertEquals("[112233-02, 114400-01, 118000-01]", Arrays.asList(saved).toString());
    assertTrue(new File(backout, "118000-01/SUNWesu.pkginfo").isFile());
  }

  @Test
  public void callersListFailuresAreReported() throws Exception {
    model.analyzeHost();
    await();
    File image = new File(tmp.getRoot(), "image");
    File backout = new File(tmp.getRoot(), "backout");
    // 116000-01 and 112233-01 are expected to fail without ending the job; 118000-01 still
    // installs, is downloaded into image and is the only patch backed out.
    model.installPatches(patches("116000-01 112233-01 118000-01"), image, backout);
    await();
    assertEquals("116000-01 112233-01", model.getUninstalledPatches().toString());
    assertEquals(2, model.getPatchProExceptions().size());
    // Per-patch failures are expected as NonFatalException entries in getPatchProExceptions.
    assertTrue(model.getPatchProExceptions().iterator().next() instanceof NonFatalException);
    assertTrue(failures.toString(), failures.toString().contains(
        "Patch 116000-01 not installed: patchadd exited with 1: patchadd: no package"));
    assertTrue(failures.toString().contains("Patch 112233-01 not installed: "));
    assertTrue(pkginfo("SUNWesu").contains("PATCHLIST=118000-01\n"));
    assertTrue(new File(image, "118000-01.zip").isFile());
    assertEquals("[118000-01]", Arrays.asList(backout.list()).toString());
  }

  @Test
  public void imagedHostMustBeThisHost() throws Exception {
    Host wrong = imagedHost();
    // A release that differs from uname -r makes this host unlike the running machine.
    wrong.setOSRelease("5.8");
    model.setHost(wrong);
    File image = new File(tmp.getRoot(), "image");
    // There is no await here: the refusal is expected to be reported at once and without a
    // patchproDone, because a stray done permit would let the later await return before the second
    // install ends.
    model.installPatches(patches("118000-01"), image);
    String text = new LocalizedMessages(null).getMessage("InternalErrorException.WRONGHOST_MESSAGE");
    assertEquals("[" + text + "]", failures.toString());
    assertTrue(((Exception)model.getPatchProExceptions().iterator().next()).getMessage()
        .startsWith(text));

    failures.clear();
    Host host = imagedHost();
    // With SUNWesu among its own packages, the caller's host is expected to install 118000-01 and
    // record it on the same Host object.
    host.setPackages(new Vector(Arrays.asList("SUNWesu")));
    model.setHost(host);
    model.installPatches(patches("118000-01"), image);
    await();
    assertEquals("[]", failures.toString());
    assertTrue(host.isPatchInstalled(new PatchID("118000-01")));
    assertTrue(pkginfo("SUNWesu").contains("PATCHLIST=118000-01\n"));
  }

  @Test
  public void installHostIsTheAssociateWithThatAddress() throws Exception {
    Host host = imagedHost();
    model.setHost(host);
    model.setInstallHost("127.0.0.3");
    // assertSame requires the very associate object held by the host, not a copy with the same
    // address.
    assertSame(host.getAssociateByAddress("127.0.0.3"), model.getInstallHost());
    assertEquals("127.0.0.3", model.getInstallHost().getAddress());
    model.resetInstallHost();
    assertNull(model.getInstallHost());
  }
}

/*
 * Tests the patch database behind the model and the PatchID format. The database is built
 * asynchronously by initializeDatabase. Lookups need both a host and a built database, and a
 * lookup returns the latest revision of the requested patch base.
 */
package com.sun.patchpro.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.patchpro.host.Host;
import com.sun.patchpro.patch.MalformedPatchException;
import com.sun.patchpro.patch.NoSuchPatchException;
import com.sun.patchpro.patch.Patch;
import com.sun.patchpro.patch.PatchID;

import org.junit.Test;

public class PatchDatabaseTest extends ModelFixture {
  /**
   * Passes only if the lookup throws NoSuchPatchException; any returned patch fails the test.
   */
  private void assertNoSuchPatch(String patchID) throws Exception {
    try {
      model.getPatch(new PatchID(patchID));
      fail("patch " + patchID);
    } catch (NoSuchPatchException e) {
      // expected
    }
  }

  @Test
  public void initializedDatabaseGivesTheLatestRevision() throws Exception {
    model.initializeDatabase();
    // Still true right after the call returns, because the build runs in the background until
    // await().
    assertTrue(model.isBuildingDBOnly());
    await();
    assertFalse(model.isBuildingDBOnly());
    assertTrue(progress.contains("Patch database downloaded."));
    Patch patch = model.getPatch(new PatchID("112233-01"));
    // A request for revision 01 returns revision 02, the latest one in the database for base
    // 112233.
    assertEquals("112233-02", patch.getPatchID().getPatchID());
    assertEquals("libc fix, second revision", patch.getSynopsis());
    assertEquals("[SUNWcsl, SUNWcsr]", list(patch.getPackages()));
    assertEquals("[114400-01]", list(patch.getRequiredPatches()));
    assertNoSuchPatch("999999-01");
  }

  @Test
  public void getPatchNeedsAHostAndADatabase() throws Exception {
    // The lookup fails with no host, and also with a new empty Host, as long as no database has
    // been built.
    assertNoSuchPatch("112233-01");
    model.setHost(new Host());
    assertNoSuchPatch("112233-01");
  }

  @Test
  public void sourceThatDoesNotAnswerFails() throws Exception {
    // deadSource() points the download at a source that refuses connections, so the failure
    // message must carry "Connection refused".
    properties.setProperty("patchpro.patch.source", deadSource());
    model.initializeDatabase();
    await();
    assertFalse(failures.isEmpty());
    assertTrue(model.getPatchProFailure().getMessage(),
        model.getPatchProFailure().getMessage().contains("Connection refused"));
  }

  @Test
  public void patchIDRules() throws Exception {
    // Each of these breaks one rule: the base must be six digits, the separator a hyphen, and the
    // revision two digits; empty and null are rejected too.
    for (String malformed : new String[] {"12345-1", "1234567-01", "112233-1", "11223a-01",
        "112233_01", "", null}) {
      try {
        new PatchID(malformed);
        fail(malformed);
      } catch (MalformedPatchException e) {
        // expected
      }
    }
    PatchID patchID = new PatchID("112233-02");
    assertEquals("112233", patchID.getBase());
    // The revision comes back as an int, so "02" reads as 2.
    assertEquals(2, patchID.getRevision());
    // Equality and hashCode follow the ID text, and a different revision of the same base is not
    // equal.
    assertEquals(new PatchID("112233-02"), patchID);
    assertEquals(new PatchID("112233-02").hashCode(), patchID.hashCode());
    assertNotEquals(new PatchID("112233-03"), patchID);
  }
}

package com.sun.patchpro.host;

import com.sun.patchpro.model.PatchProException;
import com.sun.patchpro.patch.PatchID;

import java.util.Enumeration;

/**
 * A host as PatchPro sees it: its facts, packages, installed patches, the realizations of its
 * detectors, its associate hosts and the data of the current session.
 */
public interface ReadOnlyHost {
  public String getOperatingSystem();
  public String getOSRelease();
  public String getPlatform();
  public String getArchitecture();
  /** The host's name or IP address, by which it is found among associates. */
  public String getAddress();
  public SessionData getSessionData();
  /** The associate Hosts. */
  public Enumeration getAssociates();
  /**
   * The associate whose address resolves to the same address as hostnameIP, or null.
   *
   * @exception PatchProException hostnameIP does not resolve.
   */
  public Host getAssociateByAddress(String hostnameIP) throws PatchProException;
  /** The names of the installed packages. */
  public Enumeration getPackages();
  public boolean isPackageInstalled(String pkg);
  /** The PatchIDs of the installed patches. */
  public Enumeration getInstalledPatches();
  /** True when a patch of the same base is installed at that revision or later. */
  public boolean isPatchInstalled(PatchID patchID);
  /** Whether the detector of a patch base found the patch to apply, or null if unknown. */
  public Boolean getRealization(String baseID);
}

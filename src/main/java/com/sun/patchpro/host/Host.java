/*
 * Mutable record of one host, with session data created for it on construction. Its lookups are
 * answered from its own lists: packages by name, patches by base and revision, associates by
 * resolved address, realizations by base id.
 */
package com.sun.patchpro.host;

import com.sun.patchpro.model.PatchProException;
import com.sun.patchpro.patch.PatchID;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A host that can be described: by the analyzer from the running host, or by a caller for an
 * imaged host.
 */
public class Host implements ReadOnlyHost {
  private String operatingSystem = "";
  private String osRelease = "";
  private String platform = "";
  private String architecture = "";
  /**
   * Null means not set; an associate left so is never matched by getAssociateByAddress.
   */
  private String address = null;
  private boolean associate = false;
  private Vector packages = new Vector();
  private Vector installedPatches = new Vector();
  private Vector associates = new Vector();
  /**
   * Keyed by base id; an absent key is what getRealization reports as null, unknown.
   */
  private Hashtable realizations = new Hashtable();
  /**
   * Given this host, which the session's builder and interpreter are later created for.
   */
  private SessionData sessionData = new SessionData(this);

  public String getOperatingSystem() {
    return operatingSystem;
  }

  public void setOperatingSystem(String operatingSystem) {
    this.operatingSystem = operatingSystem;
  }

  public String getOSRelease() {
    return osRelease;
  }

  public void setOSRelease(String osRelease) {
    this.osRelease = osRelease;
  }

  public String getPlatform() {
    return platform;
  }

  public void setPlatform(String platform) {
    this.platform = platform;
  }

  public String getArchitecture() {
    return architecture;
  }

  public void setArchitecture(String architecture) {
    this.architecture = architecture;
  }

  public String getAddress() {
    return address;
  }

  public void setAddress(String address) {
    this.address = address;
  }

  public SessionData getSessionData() {
    return sessionData;
  }

  public Enumeration getAssociates() {
    return associates.elements();
  }

  public void addAssociate(Host host) {
    associates.add(host);
  }

  public void markAsAssociate(boolean associate) {
    this.associate = associate;
  }

  public Host getAssociateByAddress(String hostnameIP) throws PatchProException {
    try {
      // Both names are resolved on every call and compared as InetAddress, so a host name and its
      // IP address match; the first matching associate wins.
      InetAddress wanted = InetAddress.getByName(hostnameIP);
      Enumeration enumeration = associates.elements();
      while (enumeration.hasMoreElements()) {
        Host host = (Host)enumeration.nextElement();
        if (host.getAddress() != null && wanted.equals(InetAddress.getByName(host.getAddress())))
          return host;
      }
    } catch (UnknownHostException e) {
      // A name that fails to resolve, the wanted one or any associate's address reached before a
      // match, ends the search with this exception.
      throw new PatchProException("Unable to resolve host " + e.getMessage());
    }
    return null;
  }

  public Enumeration getPackages() {
    return packages.elements();
  }

  public boolean isPackageInstalled(String pkg) {
    return packages.contains(pkg);
  }

  /** @param packages the names of the installed packages */
  public void setPackages(Vector packages) {
    // Stores the given Vector itself, not a copy.
    this.packages = packages;
  }

  public Enumeration getInstalledPatches() {
    return installedPatches.elements();
  }

  public boolean isPatchInstalled(PatchID patchID) {
    Enumeration enumeration = installedPatches.elements();
    while (enumeration.hasMoreElements()) {
      PatchID installed = (PatchID)enumeration.nextElement();
      // Same base at an equal or later revision counts: with revision 20 installed, asking for 15
      // gives true and asking for 23 gives false.
      if (installed.getBase().equals(patchID.getBase()) &&
          installed.getRevision() >= patchID.getRevision())
        return true;
    }
    return false;
  }

  /** @param installedPatches the PatchIDs of the installed patches */
  public void setInstalledPatches(Vector installedPatches) {
    this.installedPatches = installedPatches;
  }

  public void addInstalledPatch(PatchID patchID) {
    // Adds to whatever Vector setInstalledPatches last stored.
    installedPatches.add(patchID);
  }

  public Boolean getRealization(String baseID) {
    return (Boolean)realizations.get(baseID);
  }

  public void setRealization(String baseID, boolean realized) {
    // Overwrites any earlier result for the same base.
    realizations.put(baseID, Boolean.valueOf(realized));
  }
}

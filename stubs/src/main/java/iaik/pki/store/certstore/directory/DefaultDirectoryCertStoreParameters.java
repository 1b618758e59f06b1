// Stand-in for an outside library class
// (iaik.pki.store.certstore.directory.DefaultDirectoryCertStoreParameters): a cert store kept as a
// folder of certificate and CRL files (DER or PEM, any file name).
package iaik.pki.store.certstore.directory;

import iaik.pki.store.certstore.CertStoreParameters;

public class DefaultDirectoryCertStoreParameters implements CertStoreParameters {

  private final String id;
  private final String rootDirectory;
  private final boolean createNew;
  private final boolean readOnly;

  /**
   * @param createNew create the folder if it is missing
   * @param readOnly no certificates are added to the folder
   */
  public DefaultDirectoryCertStoreParameters(String id, String rootDirectory, boolean createNew,
      boolean readOnly) {
    this.id = id;
    this.rootDirectory = rootDirectory;
    this.createNew = createNew;
    this.readOnly = readOnly;
  }

  public String getId() {
    return id;
  }

  public String getRootDirectory() {
    return rootDirectory;
  }

  public boolean isCreateNew() {
    return createNew;
  }

  public boolean isReadOnly() {
    return readOnly;
  }
}

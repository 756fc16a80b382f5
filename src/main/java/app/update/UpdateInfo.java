/*
 * Holds an announced update as immutable values. ApkVerifier compares versionCode with the archive
 * and signer, the lowercase hex SHA-256 of the signing certificate, with each signer's digest.
 */
package app.update;

/** An update that latest.json announces and its signature vouches for. */
public final class UpdateInfo {
    public final long versionCode;
    public final String versionName;
    public final String sha256;
    public final long size;
    public final String signer;

    public UpdateInfo(long versionCode, String versionName, String sha256, long size, String signer) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.sha256 = sha256;
        this.size = size;
        this.signer = signer;
    }
}

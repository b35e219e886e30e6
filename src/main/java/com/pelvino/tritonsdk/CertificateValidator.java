/*
 * Checks a server's certificate chain that the caller supplies as text. The caller sets a server
 * name, adds certificates leaf first, then calls validateCertificates; reset clears everything for
 * reuse. Each certificate must either match the server name and be in date, or verify against a
 * certificate in the AndroidCAStore whose issuer name equals its own. Only then is the whole chain
 * passed to the platform's default X509 trust manager. The result is a boolean, and the error
 * message and start time of the last run are kept for later reading.
 */
package com.pelvino.tritonsdk;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Class responsible for validation of certificates.
 */
final class CertificateValidator {

    private final String logTag = CertificateValidator.class.getSimpleName();
    /**
     * Empty by default; an empty or null name makes matchesServerName return false, so every
     * certificate must then pass the CA-store check.
     */
    private String serverName;
    /**
     * Order matters: isChainTrusted builds the chain in insertion order and takes the key
     * algorithm of index 0.
     */
    private final List<String> certificates;
    /**
     * An empty string means no message; validateCertificates clears it at the start of each run.
     */
    private String errorMessage;
    /**
     * -1 until the first validateCertificates call, then the System.currentTimeMillis() value from
     * the start of the latest run.
     */
    private long validationTime;

    /**
     * Creates the validator.
     */
    public CertificateValidator() {
        this.serverName = "";
        this.certificates = new ArrayList<String>();
        this.errorMessage = "";
        this.validationTime = -1;
    }

    /**
     * @return The server name.
     */
    protected String getServerName() {
        return serverName;
    }

    /**
     * Sets the server name for the certificate.
     * @param serverName The server name.
     */
    protected void setServerName(String serverName) {
        this.serverName = serverName;
    }

    /**
     * Resets the server name, certificates, error message and validation time.
     */
    protected void reset() {
        this.serverName = "";
        this.certificates.clear();
        this.errorMessage = "";
        this.validationTime = -1;
    }

    /**
     * Adds the given certificate to the list.
     * @param certificate The certificate.
     */
    protected void addCertificate(String certificate) {
        // No parsing happens here; a malformed string only fails later, inside
        // validateCertificates, and ends as "Unknown error".
        this.certificates.add(certificate);
    }

    /**
     * @return The error message.
     */
    public String getErrorMessage() {
        // Never returns null, so callers can compare or display the result directly.
        return errorMessage == null ? "" : errorMessage;
    }

    /**
     * @return The validation time.
     */
    protected long getValidationTime() {
        return validationTime;
    }

    /**
     * Validates the server certificates.
     * @return True if validated, false otherwise.
     */
    protected boolean validateCertificates() {
        errorMessage = "";
        // Recorded before any check, so it is set even when validation fails early.
        validationTime = System.currentTimeMillis();
        try {
            // With one or zero certificates nothing is parsed, and the result is false with "More
            // cert required".
            if (certificates.size() >= 2 ) {
                for (String certificate : certificates) {
                    // The first certificate that fails ends the run; the message is then "Expired"
                    // or stays empty, depending on why it failed.
                    if(!verifyCertificate(certificate, serverName)) {
                        return false;
                    }
                }
                // Reached only when every certificate passed on its own; a rejection by the trust
                // manager throws and ends in the catch below.
                return isChainTrusted();
            } else {
                errorMessage = "More cert required";
            }
        } catch (Exception e) {
            // Parse errors and trust-manager rejections both land here, return false and set this
            // same message.
            errorMessage = "Unknown error";
        }
        return false;
    }

    /**
     * Returns true when cert matches serverName and is in date, or when the key of some
     * AndroidCAStore certificate verifies its signature and the issuer names match. Store and
     * signature errors are swallowed and give false, while parse errors propagate.
     */
    private boolean verifyCertificate(String certificate, String serverName) throws CertificateException {
        X509Certificate cert = parseCertificate(certificate);

        // A certificate whose DNS alternative name or subject CN matches serverName is only checked
        // for its dates. Expiry sets "Expired"; not-yet-valid returns false without a message.
        if(matchesServerName(cert, serverName)) {
            try {
                cert.checkValidity();
                return true;
            } catch (CertificateExpiredException expiredEx) {
                errorMessage = "Expired";
                return false;
            } catch (CertificateNotYetValidException notYetValidEx) {
                return false;
            }
        }

        // Fallback for certificates that do not name the server.
        try {
            KeyStore trustedStore = KeyStore.getInstance("AndroidCAStore");
            if(trustedStore != null) {
                // A keystore must be loaded before its aliases can be read; this store takes no
                // stream or password.
                trustedStore.load(null, null);
                Enumeration<String> aliases = trustedStore.aliases();
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    X509Certificate trustCert = (X509Certificate) trustedStore.getCertificate(alias);

                    try {
                        // Throws when the signature does not verify with this key; the catch below
                        // then moves on to the next alias.
                        cert.verify(trustCert.getPublicKey());

                        // additional check to see if it's really the issuer:
                        if(trustCert.getIssuerDN().getName().equals(cert.getIssuerDN().getName())) {
                            try {
                                // The dates checked here are those of the store certificate. If
                                // that certificate has expired, the method sets "Expired" and
                                // stops searching instead of trying further aliases.
                                trustCert.checkValidity();
                                return true;
                            } catch (CertificateExpiredException expiredEx) {
                                errorMessage = "Expired";
                                return false;
                            } catch (CertificateNotYetValidException notYetValidEx) {
                                return false;
                            }
                        }

                    } catch (Exception ignore) {
                        continue;
                    }
                }
            }
        } catch (Exception ignore) {
        }

        // Reached when no alias both verifies the signature and has a matching issuer name, or
        // when the store cannot be opened.
        return false;
    }

    /**
     * Checks DNS-type subject alternative names first, then every CN in the subject; a match on
     * any one of them is enough.
     */
    private boolean matchesServerName(X509Certificate cert, String serverName) throws CertificateException {
        if (serverName == null || serverName.length() == 0) {
            return false;
        }
        Collection<List<?>> altNames = cert.getSubjectAlternativeNames();
        if (altNames != null) {
            for (List<?> altName : altNames) {
                // Each entry is a [type, value] list; type 2 is dNSName, so IP addresses and other
                // name types are skipped.
                if (altName.size() >= 2 && Integer.valueOf(2).equals(altName.get(0))
                        && altName.get(1) instanceof String && matchesHost((String) altName.get(1), serverName)) {
                    return true;
                }
            }
        }
        // Splits the RFC 2253 subject on commas that are not preceded by a backslash. For example,
        // "CN=a.example.com,O=Org" gives "CN=a.example.com" and "O=Org". The CN value is compared
        // without unescaping.
        for (String part : cert.getSubjectX500Principal().getName().split("(?<!\\\\),")) {
            String rdn = part.trim();
            if (rdn.regionMatches(true, 0, "CN=", 0, 3) && matchesHost(rdn.substring(3), serverName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares without regard to case, and a leading "*." stands for exactly one label.
     * "*.example.com" gives the suffix ".example.com" (12 chars). "a.example.com" (13 chars, first
     * dot at index 1 = 13 - 12) matches. "a.b.example.com" does not, because its first dot is at 1
     * but 15 - 12 = 3. "example.com" does not either, because it is shorter than the suffix.
     */
    private static boolean matchesHost(String pattern, String host) {
        String p = pattern.toLowerCase(Locale.US);
        String h = host.toLowerCase(Locale.US);
        if (p.equals(h)) {
            return true;
        }
        if (p.startsWith("*.") && p.length() > 2) {
            String suffix = p.substring(1);
            return h.length() > suffix.length() && h.endsWith(suffix)
                    && h.indexOf('.') == h.length() - suffix.length();
        }
        return false;
    }

    /**
     * Parses the list again in insertion order and hands it to the first X509TrustManager from the
     * platform default factory. The first certificate's key algorithm (e.g. "RSA") serves as the
     * auth type. A rejected chain throws rather than returning false; false comes back only when
     * no X509TrustManager exists.
     */
    private boolean isChainTrusted() throws Exception {
        X509Certificate[] chain = new X509Certificate[certificates.size()];
        for (int i = 0; i < chain.length; i++) {
            chain[i] = parseCertificate(certificates.get(i));
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore selects the platform's default set of CA certificates.
        tmf.init((KeyStore) null);
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                ((X509TrustManager) tm).checkServerTrusted(chain, chain[0].getPublicKey().getAlgorithm());
                return true;
            }
        }
        return false;
    }

    private X509Certificate parseCertificate(String certificate) throws CertificateException {
        CertificateFactory cf = CertificateFactory.getInstance("X509");
        // getBytes() uses the platform default charset, which makes no difference for ASCII PEM
        // text; input that cannot be parsed throws CertificateException.
        return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certificate.getBytes()));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Returns an empty string, so printing the validator shows none of its fields.
        return "";
    }
}

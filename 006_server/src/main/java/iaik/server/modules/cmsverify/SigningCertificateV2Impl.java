package iaik.server.modules.cmsverify;

import iaik.smime.ess.SigningCertificateV2;

/**
 * The SigningCertificateV2 attribute value the CMS verification decodes (registered for its
 * attribute type by CMSSecurityProvider).
 */
public class SigningCertificateV2Impl extends SigningCertificateV2 {
}

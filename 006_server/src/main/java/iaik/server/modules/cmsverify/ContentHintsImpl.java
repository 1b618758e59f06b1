package iaik.server.modules.cmsverify;

import iaik.smime.ess.ContentHints;

/**
 * The ContentHints attribute value the CMS verification decodes (registered for its attribute
 * type by CMSSecurityProvider).
 */
public class ContentHintsImpl extends ContentHints {
}

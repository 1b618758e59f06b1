/*
 * Models a legal content attestation as a free-text attestation value, an optional-content flag
 * and a map from content type to occurrence count. Two static maps translate in both directions
 * between the enum constants and their names, and both are filled once when the class loads.
 * getContentName and getContentType use these maps, so the two methods are inverses over the
 * twenty content types.
 */
package iaik.pdf.parameters;

import iaik.pdf.signature.PdfSignatureException;

import java.util.HashMap;

/**
 * The legal content attestation.
 */
public class LegalContentAttestation {

  /**
   * The content types that can be listed in a legal content attestation.
   *
   */
  public enum ContentType {
    /**
     * Each constant has a matching name string below. A new constant needs entries in both static
     * maps, or getContentName returns null for it and getContentType rejects its name.
     */
    javaScriptActions,
    launchActions,
    uriActions,
    movieActions,
    soundActions,
    hideAnnotationActions,
    goToRemoteActions,
    alternateImages,
    externalStreams,
    trueTypeFonts,
    externalRefXobjects,
    externalOPIdicts,
    nonEmbeddedFonts,
    devDepGS_OP,
    devDepGS_HT,
    devDepGS_TR,
    devDepGS_UCR,
    devDepGS_BG,
    devDepGS_FL,
    annotations
  }

  /**
   * The attestation value.
   */
  private String attestationValue;
  /**
   * The optional content flag.
   */
  private boolean optionalContentIncluded = false;
  /**
   * The entries of the attestation.
   */
  private HashMap<ContentType, Integer> entries = new HashMap<ContentType, Integer>();

  /**
   * These are the external names of the content types. They mostly differ from the enum constants
   * by an uppercase first letter, but not always: uriActions maps to URIActions and
   * externalRefXobjects keeps its lowercase "obj".
   */
  private static final String javaScriptActions = "JavaScriptActions";
  private static final String launchActions = "LaunchActions";
  private static final String uriActions = "URIActions";
  private static final String movieActions = "MovieActions";
  private static final String soundActions = "SoundActions";
  private static final String hideAnnotationActions = "HideAnnotationActions";
  private static final String goToRemoteActions = "GoToRemoteActions";
  private static final String alternateImages = "AlternateImages";
  private static final String externalStreams = "ExternalStreams";
  private static final String trueTypeFonts = "TrueTypeFonts";
  private static final String externalRefXobjects = "ExternalRefXobjects";
  private static final String externalOPIdicts = "ExternalOPIdicts";
  private static final String nonEmbeddedFonts = "NonEmbeddedFonts";
  private static final String devDepGS_OP = "DevDepGS_OP";
  private static final String devDepGS_HT = "DevDepGS_HT";
  private static final String devDepGS_TR = "DevDepGS_TR";
  private static final String devDepGS_UCR = "DevDepGS_UCR";
  private static final String devDepGS_BG = "DevDepGS_BG";
  private static final String devDepGS_FL = "DevDepGS_FL";
  private static final String annotations = "Annotations";
  /**
   * String representing the optional content flag.
   */
  public static final String optionalContent = "OptionalContent";
  /**
   * String representing the attestation
   */
  public static final String attestation = "Attestation";

  /**
   * Enum-to-name lookup used by getContentName. It is static, shared by every instance, and filled
   * by the static block below.
   */
  private static HashMap<ContentType, String> contentNameMapping = new HashMap<ContentType, String>();

  static {
    // One put per constant, twenty in all. This block and the one after must list the same pairs
    // in opposite directions.
    contentNameMapping.put(ContentType.javaScriptActions, javaScriptActions);
    contentNameMapping.put(ContentType.launchActions, launchActions);
    contentNameMapping.put(ContentType.uriActions, uriActions);
    contentNameMapping.put(ContentType.movieActions, movieActions);
    contentNameMapping.put(ContentType.soundActions, soundActions);
    contentNameMapping.put(ContentType.hideAnnotationActions, hideAnnotationActions);
    contentNameMapping.put(ContentType.goToRemoteActions, goToRemoteActions);
    contentNameMapping.put(ContentType.alternateImages, alternateImages);
    contentNameMapping.put(ContentType.externalStreams, externalStreams);
    contentNameMapping.put(ContentType.trueTypeFonts, trueTypeFonts);
    contentNameMapping.put(ContentType.externalRefXobjects, externalRefXobjects);
    contentNameMapping.put(ContentType.externalOPIdicts, externalOPIdicts);
    contentNameMapping.put(ContentType.nonEmbeddedFonts, nonEmbeddedFonts);
    contentNameMapping.put(ContentType.devDepGS_OP, devDepGS_OP);
    contentNameMapping.put(ContentType.devDepGS_HT, devDepGS_HT);
    contentNameMapping.put(ContentType.devDepGS_TR, devDepGS_TR);
    contentNameMapping.put(ContentType.devDepGS_UCR, devDepGS_UCR);
    contentNameMapping.put(ContentType.devDepGS_BG, devDepGS_BG);
    contentNameMapping.put(ContentType.devDepGS_FL, devDepGS_FL);
    contentNameMapping.put(ContentType.annotations, annotations);
  }

  /**
   * Name-to-enum lookup used by getContentType. It must stay the exact inverse of
   * contentNameMapping, so that a name produced by getContentName maps back to the same constant.
   */
  private static HashMap<String, ContentType> contentTypeMapping = new HashMap<String, ContentType>();

  static {
    contentTypeMapping.put(javaScriptActions, ContentType.javaScriptActions);
    contentTypeMapping.put(launchActions, ContentType.launchActions);
    contentTypeMapping.put(uriActions, ContentType.uriActions);
    contentTypeMapping.put(movieActions, ContentType.movieActions);
    contentTypeMapping.put(soundActions, ContentType.soundActions);
    contentTypeMapping.put(hideAnnotationActions, ContentType.hideAnnotationActions);
    contentTypeMapping.put(goToRemoteActions, ContentType.goToRemoteActions);
    contentTypeMapping.put(alternateImages, ContentType.alternateImages);
    contentTypeMapping.put(externalStreams, ContentType.externalStreams);
    contentTypeMapping.put(trueTypeFonts, ContentType.trueTypeFonts);
    contentTypeMapping.put(externalRefXobjects, ContentType.externalRefXobjects);
    contentTypeMapping.put(externalOPIdicts, ContentType.externalOPIdicts);
    contentTypeMapping.put(nonEmbeddedFonts, ContentType.nonEmbeddedFonts);
    contentTypeMapping.put(devDepGS_OP, ContentType.devDepGS_OP);
    contentTypeMapping.put(devDepGS_HT, ContentType.devDepGS_HT);
    contentTypeMapping.put(devDepGS_TR, ContentType.devDepGS_TR);
    contentTypeMapping.put(devDepGS_UCR, ContentType.devDepGS_UCR);
    contentTypeMapping.put(devDepGS_BG, ContentType.devDepGS_BG);
    contentTypeMapping.put(devDepGS_FL, ContentType.devDepGS_FL);
    contentTypeMapping.put(annotations, ContentType.annotations);
  }

  /**
   * A new attestation starts with an empty string rather than null, the optional-content flag
   * false and no entries.
   */
  public LegalContentAttestation() {
    attestationValue = "";
  }

  /**
   * Adds an entry, replacing any earlier one for the same content type.
   *
   * @param content the content type
   * @param occurrences the number of occurrences
   */
  public void addEntry(ContentType content, int occurrences) {
    // The count is not checked, so zero or negative occurrences are stored as given. A null
    // content is accepted as a map key.
    this.entries.put(content, occurrences);
  }

  /**
   * Sets the attestation string.
   *
   * @param attestation attestation value
   */
  public void setAttestationString(String attestation) {
    // There is no null check, so passing null replaces the empty default and getAttestationString
    // then returns null.
    this.attestationValue = attestation;
  }

  /**
   * Returns the attestation string.
   *
   * @return the attestation string
   */
  public String getAttestationString() {
    return this.attestationValue;
  }

  /**
   * Sets the optional content flag.
   *
   * @param included the flag value
   */
  public void setOptionalContentFlag(boolean included) {
    // Only the stored flag is changed; the entries map is not touched.
    this.optionalContentIncluded = included;
  }

  /**
   * Returns the optional content flag.
   *
   * @return the optional content flag value
   */
  public boolean getOptionalContentFlag() {
    return this.optionalContentIncluded;
  }

  /**
   * Returns all the legal content attestation entries.
   *
   * @return the legal content attestation entries
   */
  public HashMap<ContentType, Integer> getEntries() {
    // The internal map itself is returned, so changes the caller makes alter this attestation's
    // entries directly.
    return this.entries;
  }

  public static String getContentName(ContentType content) {
    // A null argument, or a constant missing from the map, yields null rather than an exception.
    return contentNameMapping.get(content);
  }

  public static ContentType getContentType(String content) throws PdfSignatureException {
    // The lookup is case-sensitive: "URIActions" resolves, but "uriactions" does not.
    ContentType type = contentTypeMapping.get(content);
    // Unknown names and null reach this branch; the message includes the rejected name, e.g.
    // "invalid content type Foo".
    if (type == null) {
      throw new PdfSignatureException("invalid content type " + content);
    }

    return type;
  }

}

package iaik.smime.ess.utils;

import iaik.smime.EncryptedContent;
import iaik.smime.SMimeParameters;
import iaik.smime.SignedContent;

import java.io.IOException;

import javax.activation.DataHandler;

/**
 * This class represents a security layer of an S/MIME message. All signed or
 * enveloped data structures which are found during processing of the S/MIME
 * message are regarded as such a layer.
 * 
 */
public class ESSLayer {
  /**
   * Constant representing a SignedData layer.
   */
  public static final int SIGNED_DATA = 0;
  /**
   * Constant representing an EnvelopedData layer.
   */
  public static final int ENVELOPED_DATA = 1;
  /**
   * Type of this layer.
   */
  protected int type_;
  /**
   * Content of this layer.
   */
  protected Object content_;
  /**
   * DataHandler to get the content of this layer. Depending on the processing
   * demands the content data can be fetched directly from the DataHandler or it
   * has to be parsed. If it is parsed, the parsed content is put to the
   * content_ attribute.
   */
  protected DataHandler dataHandler_;

  private ESSLayerException exception;

  /**
   * Marks the type as unknown, so getType returns -1 until a constructor or subclass sets
   * SIGNED_DATA or ENVELOPED_DATA.
   */
  ESSLayer() {
    type_ = -1;
  }

  /**
   * Creates an ESSLayer for the specified content.
   * 
   * @param content
   *          the content for which an ESSLayer will be created.
   */
  public ESSLayer(Object content) {
    // Chained first so type_ starts at -1; content that is neither SignedContent nor
    // EncryptedContent keeps that value.
    this();
    if (content == null) {
      throw new NullPointerException("Cannot create ESSLayer for null content!");
    }
    this.content_ = content;
    if (this.content_ instanceof SignedContent) {
      type_ = SIGNED_DATA;
    } else if (this.content_ instanceof EncryptedContent) {
      type_ = ENVELOPED_DATA;
    }
  }

  /**
   * Takes content and type as given: no null check and no instanceof test, so a subclass must pass
   * a matching type.
   */
  protected ESSLayer(Object content, int type) {
    this.content_ = content;
    this.type_ = type;
  }

  /**
   * Returns the type of this layer.
   * 
   * @return one of SIGNED_DATA or ENVELOPED_DATA, depending on the type of this
   *         layer.
   */
  public int getType() {
    return type_;
  }

  /**
   * Returns the content of this layer. This method either returns the content
   * that was supplied to the constructor or fetches it from the DataHandler,
   * depending on the source from which this ESSLayer was created.
   * 
   * @return the content of this layer.
   */
  public Object getContent() throws IOException {
    // Content is fetched lazily and cached: the first call asks the DataHandler, and later calls
    // return the stored object even if the handler changes.
    if ((content_ == null) && (dataHandler_ != null)) {
      content_ = dataHandler_.getContent();
    }
    return content_;
  }

  /**
   * Returns the DataHandler of this layer. This may be null if it was created
   * only from the content.
   * 
   * @return this layers DataHandler.
   */
  public DataHandler getDataHandler() {
    return dataHandler_;
  }

  protected void setDataHandler(DataHandler dataHandler) {
    this.dataHandler_ = dataHandler;
    // Each handler set here also gets the S/MIME command map, so getContent on it can parse S/MIME
    // content types.
    SMimeParameters.setDataHandlerCommandMap(dataHandler_);
  }

  /**
   * Set by ESSLayers when processing of this layer fails, before the same exception is thrown.
   */
  void setException(ESSLayerException layerException) {
    this.exception = layerException;
  }

  /**
   * Returns an exception thrown during processing of this layer.
   * 
   * @return an exception thrown during processing of this layer. This may be
   *         null if no exception was thrown.
   */
  public ESSLayerException getException() {
    return exception;
  }
}

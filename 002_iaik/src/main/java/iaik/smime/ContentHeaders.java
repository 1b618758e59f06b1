package iaik.smime;

import javax.mail.Header;
import javax.mail.internet.InternetHeaders;

/**
 * Manager class for MIME headers for all parts of an S/MIME object.
 */
class ContentHeaders {

  /* The MIME headers. */
  private InternetHeaders headers;

  /**
   * Get the headers.
   * 
   * @return the headers.
   */

  InternetHeaders getHeaders () {
    return this.headers;
  }

  /**
   * Sets the headers and returns {@code true} if the new ones differ from the
   * previous one.
   * 
   * @param newHeaders
   *          the new headers to be set.
   * @return {@code true} if the headers have changed, {@code false} otherwise.
   * 
   */
  boolean updateHeaders (Header[] newHeaders) {
    boolean changed = false;
    // A null or empty array clears the headers, and that counts as a change only if headers
    // existed. A non-empty array always replaces the headers and reports a change, even if the
    // headers are the same.
    if (newHeaders != null && newHeaders.length > 0) {
      this.headers = new InternetHeaders ();
      for (int i = 0; i < newHeaders.length; i++)
        this.headers.addHeader (newHeaders[i].getName (), newHeaders[i]
            .getValue ());
      
      changed = true;
    } else {
      if (this.headers != null) {
        changed = true;
        this.headers = null;
      }
    }
    return changed;
  }

  /**
   * Set the content transfer encoding in the header. Insert or replace the
   * value of the header if necessary.
   * 
   * @param contentTransferEncoding
   *          the content transfer encoding to set.
   * @return {@code true} if the header was changed, {@code false} otherwise.
   */
  boolean setContentTransferEncoding (String contentTransferEncoding) {
    boolean changed = false;
    if (this.headers != null) {
      final String[] vals = this.headers
          .getHeader ("Content-Transfer-Encoding");

      if (vals == null) {
        if (contentTransferEncoding != null) {
          this.headers.setHeader ("Content-Transfer-Encoding",
              contentTransferEncoding);
          changed = true;
        }
      } else if (vals.length == 1) {
        if (contentTransferEncoding != null) {
          // The comparison ignores case. The header is still set, so the new spelling is stored.
          if (!contentTransferEncoding.equalsIgnoreCase (vals[0]))
            changed = true;

          this.headers.setHeader ("Content-Transfer-Encoding",
              contentTransferEncoding);
        } else {
          // Passing null removes the single existing header.
          this.headers.removeHeader ("Content-Transfer-Encoding");
          changed = true;
        }
      } else {
        // Several existing values collapse into one or none, which always counts as a change.
        changed = true;
        if (contentTransferEncoding != null)
          this.headers.setHeader ("Content-Transfer-Encoding",
          contentTransferEncoding);
        else
          this.headers.removeHeader ("Content-Transfer-Encoding");
      }
    } else {
      // A headers object is created only when there is a value to store.
      if (contentTransferEncoding != null) {
        this.headers = new InternetHeaders ();
        this.headers.setHeader ("Content-Transfer-Encoding",
            contentTransferEncoding);
        changed = true;
      }
    }

    return changed;
  }

}

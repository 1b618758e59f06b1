// Stand-in for an outside library class: an input stream that feeds every byte read into a Mac.
package iaik.utils;

import java.io.InputStream;

import javax.crypto.Mac;

import org.bouncycastle.jcajce.io.MacOutputStream;
import org.bouncycastle.util.io.TeeInputStream;

public class MacInputStream extends TeeInputStream {
  public MacInputStream(InputStream in, Mac mac) {
    super(in, new MacOutputStream(mac));
  }
}

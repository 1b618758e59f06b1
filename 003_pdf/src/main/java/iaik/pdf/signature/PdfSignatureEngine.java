package iaik.pdf.signature;

import iaik.pdf.itext.PdfSignatureInstanceItext;
import iaik.pdf.pdfbox.PdfSignatureInstancePdfbox;

/**
 * This class provides a factory for PdfSignatureInstance objects. The used library has to be imported in order to be used.
 */
@SuppressWarnings("rawtypes")
public abstract class PdfSignatureEngine {
   
   /**
    * Create an instance of PdfSignatureInstance
    * @return The created PdfSignatureInstance object.
    */
   public static PdfSignatureInstance getInstance() {
      // Each library is probed by loading one of its classes, so no hard link to either is
      // required at run time.
      boolean itext = false;
      boolean pdfbox = false;
      try {
         Class.forName("com.itextpdf.text.pdf.PdfSignature");
         itext = true;
      } catch (ClassNotFoundException e) {
      }
      try {
         Class.forName("org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature");
         pdfbox = true;
      } catch (ClassNotFoundException e) {
      }
      
      // iText takes precedence when both libraries are present.
      if(itext) return new PdfSignatureInstanceItext();
      else if(pdfbox) return new PdfSignatureInstancePdfbox();
      // Null when neither library is found; callers must check for it.
      return null;
   }
}

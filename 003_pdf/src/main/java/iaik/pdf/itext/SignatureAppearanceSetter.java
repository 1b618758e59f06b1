/*
 * Wraps one iText PdfSignatureAppearance and forwards every getter and setter to it unchanged.
 * Callers use it to set where the visible signature goes, how it is rendered (mode, graphic, image
 * and scale, layer texts, font, run direction) and to read back the resulting templates. It keeps
 * no state of its own apart from the wrapped appearance, so each change lands on that object at
 * once and is visible to anyone else holding it.
 */
package iaik.pdf.itext;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfTemplate;

public class SignatureAppearanceSetter {
	
	/**
	 * The single wrapped appearance that every method reads from or writes to; it is set once in
	 * the constructor and never replaced.
	 */
	private PdfSignatureAppearance sigAppearance_;
	
	public SignatureAppearanceSetter(PdfSignatureAppearance sap) {
		// The reference is stored without a check, so passing null makes every later call fail
		// with a NullPointerException.
		sigAppearance_ = sap;
	}

	public String getFieldName() {
		return sigAppearance_.getFieldName();
	}

	public String getNewSigName() {
		return sigAppearance_.getNewSigName();
	}

	public int getPage() {
		return sigAppearance_.getPage();
	}

	public Rectangle getRect() {
		return sigAppearance_.getRect();
	}

	public Rectangle getPageRect() {
		return sigAppearance_.getPageRect();
	}

	public boolean isInvisible() {
		return sigAppearance_.isInvisible();
	}

	/**
	 * Placement is given by a page rectangle and page number, together with the name of the
	 * signature field.
	 */
	public void setVisibleSignature(Rectangle pageRect, int page, String fieldName) {
		sigAppearance_.setVisibleSignature(pageRect, page, fieldName);
	}
	
	/**
	 * Only a field name is given here, with no rectangle or page, unlike the three-argument form.
	 */
	public void setVisibleSignature(String fieldName) {
		sigAppearance_.setVisibleSignature(fieldName);
	}

	public PdfSignatureAppearance.RenderingMode getRenderingMode() {
		return sigAppearance_.getRenderingMode();
	}

	public void setRenderingMode(PdfSignatureAppearance.RenderingMode renderingMode) {
		sigAppearance_.setRenderingMode(renderingMode);
	}

	public Image getSignatureGraphic() {
		return sigAppearance_.getSignatureGraphic();
	}

	public void setSignatureGraphic(Image signatureGraphic) {
		sigAppearance_.setSignatureGraphic(signatureGraphic);
	}

	public boolean isAcro6Layers() {
		return sigAppearance_.isAcro6Layers();
	}

	public void setAcro6Layers(boolean acro6Layers) {
		sigAppearance_.setAcro6Layers(acro6Layers);
	}

	/**
	 * The layer number is passed straight through, so iText decides which numbers are valid.
	 */
	public PdfTemplate getLayer(int layer) {
		return sigAppearance_.getLayer(layer);
	}

	public Image getImage() {
		return sigAppearance_.getImage();
	}

	public void setImage(Image image) {
		sigAppearance_.setImage(image);
	}

	public float getImageScale() {
		return sigAppearance_.getImageScale();
	}

	public void setImageScale(float imageScale) {
		sigAppearance_.setImageScale(imageScale);
	}

	public void setLayer2Text(String text) {
		sigAppearance_.setLayer2Text(text);
	}
	
	public String getLayer2Text() {
		return sigAppearance_.getLayer2Text();
	}

	public Font getLayer2Font() {
		return sigAppearance_.getLayer2Font();
	}

	public void setLayer2Font(Font layer2Font) {
		sigAppearance_.setLayer2Font(layer2Font);
	}

	public void setRunDirection(int runDirection) {
		sigAppearance_.setRunDirection(runDirection);
	}

	public int getRunDirection() {
		return sigAppearance_.getRunDirection();
	}

	public void setLayer4Text(String text) {
		sigAppearance_.setLayer4Text(text);
	}

	public String getLayer4Text() {
		return sigAppearance_.getLayer4Text();
	}

	public PdfTemplate getTopLayer() {
		return sigAppearance_.getTopLayer();
	}

	/**
	 * Any DocumentException from iText while building the appearance reaches the caller unchanged.
	 */
	public PdfTemplate getAppearance() throws DocumentException {
		return sigAppearance_.getAppearance();
	}
}

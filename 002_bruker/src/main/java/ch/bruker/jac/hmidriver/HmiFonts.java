package ch.bruker.jac.hmidriver;

import ch.bruker.util.BUtil;

import java.awt.Font;
import java.io.InputStream;

/**
 * HMI standard font definitions. Invoking 
 * java.awt.Graphics.SetFont() is strongly discouraged. 
 */
public class HmiFonts {

	/**
	 * The default font, an 8 point custom font.
	 */
	public static final Font DEFAULT_FONT;

	/**
	 * The small font, the same 8 point custom font.
	 */
	public static final Font SMALL_FONT;

	public static final Font MARKE_EIGENBAU;


	static {
		InputStream in = null;
		try {
			in = HmiComponent.class.getResourceAsStream("MARKEN__.TTF");
			// Loaded once at class initialization. Any failure, such as a missing resource or an
			// unreadable font, throws an Error, so the class cannot be initialized.
			MARKE_EIGENBAU = Font.createFont(Font.TRUETYPE_FONT, in).deriveFont(8.0F);
			// All three constants refer to the same Font instance.
			DEFAULT_FONT  = MARKE_EIGENBAU;
			SMALL_FONT = MARKE_EIGENBAU;
		} catch (Exception e) {
			throw new Error();
		} finally {
			BUtil.closeIgnoringExceptions(in);
		}
	}

	
}
